/*
 * Video message: a media message fixed to type VIDEO with description "Video".
 */
package com.pelvonia.sdk.chat.model.message;

/**
 * Video message.
 */
public class VideoChatMessage extends MediaChatMessage {

    public VideoChatMessage() {
        super(ContentType.VIDEO, "Video");
    }
}
