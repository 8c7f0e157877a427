/*
 * Common base for picture and video messages. Subclasses pass only their type and description, and
 * buildData writes the remote content url and the thumbnail url.
 */
package com.pelvonia.sdk.chat.model.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message with an uploaded file: a picture or a video. The local file path is kept for the
 * upload, and the data is { "url": "...", "thumbnail": "..." }.
 */
public abstract class MediaChatMessage extends ChatMessage {

    /**
     * buildData never writes localContentPath, so it never reaches the message JSON; only
     * contentUrl and thumbnailUrl do.
     */
    private String localContentPath, contentUrl, thumbnailUrl;

    protected MediaChatMessage(ContentType contentType, String description) {
        super(contentType, description);
    }

    @Override
    protected JSONObject buildData() throws JSONException {
        JSONObject data = new JSONObject();
        // While contentUrl is null, the url key is absent from data.
        data.put("url", contentUrl);
        data.put("thumbnail", thumbnailUrl);
        return data;
    }

    public String getLocalContentPath() {
        return localContentPath;
    }

    public void setLocalContentPath(String localContentPath) {
        this.localContentPath = localContentPath;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
