/*
 * Custom message: the constructor fixes type CUSTOM with description "Custom". buildData writes
 * the four string fields under snake_case keys, plus the custom data when it is set. The title and
 * description fields here sit inside data and are apart from the envelope title and description
 * that ChatMessage writes.
 */
package com.pelvonia.sdk.chat.model.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom message: a title, a description, a thumbnail, a sharing url and any custom data. Its
 * data is { "thumbnail_url": "...", "title": "...", "description": "...", "sharing_url": "...",
 * "custom_object": ... }.
 */
public class CustomChatMessage extends ChatMessage {

    /**
     * description here is this message's own field; the private description in ChatMessage stays
     * "Custom".
     */
    private String thumbnailUrl, title, description, sharingUrl;
    /**
     * Any JSON value: a JSONObject when read from the db, or what Gson made of it.
     */
    private Object customData;

    public CustomChatMessage() {
        super(ContentType.CUSTOM, "Custom");
    }

    @Override
    protected JSONObject buildData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("thumbnail_url", thumbnailUrl);
        data.put("title", title);
        data.put("description", description);
        data.put("sharing_url", sharingUrl);
        // wrap turns maps and lists (as Gson gives them) into JSON; null is left out.
        if (customData != null) {
            // For example, a Map {a=1} becomes {"a":1}, and a JSONObject read from the db is
            // written back as it is.
            data.put("custom_object", JSONObject.wrap(customData));
        }
        return data;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSharingUrl() {
        return sharingUrl;
    }

    public void setSharingUrl(String sharingUrl) {
        this.sharingUrl = sharingUrl;
    }

    public Object getCustomData() {
        return customData;
    }

    /**
     * Any type is accepted; how it is written depends on JSONObject.wrap in buildData.
     */
    public void setCustomData(Object customData) {
        this.customData = customData;
    }
}
