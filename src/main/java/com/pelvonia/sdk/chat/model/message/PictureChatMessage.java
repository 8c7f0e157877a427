/*
 * Picture message: a media message fixed to type PICTURE with description "Picture".
 */
package com.pelvonia.sdk.chat.model.message;

/**
 * Picture message.
 */
public class PictureChatMessage extends MediaChatMessage {

    public PictureChatMessage() {
        super(ContentType.PICTURE, "Picture");
    }
}
