/*
 * Text message: the constructor fixes type TEXT with description "Message", and buildData writes
 * the text under the text key.
 */
package com.pelvonia.sdk.chat.model.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text message. Its data is { "text": "..." }.
 */
public class TextChatMessage extends ChatMessage {

    private String text;

    public TextChatMessage() {
        super(ContentType.TEXT, "Message");
    }

    @Override
    protected JSONObject buildData() throws JSONException {
        JSONObject data = new JSONObject();
        // A null text leaves data as an empty object.
        data.put("text", text);
        return data;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
