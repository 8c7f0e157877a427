/*
 * Contact message: the constructor fixes type CONTACT with description "Contact", and buildData
 * writes the vCard text and the name.
 */
package com.pelvonia.sdk.chat.model.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact card message: a vCard as text and the contact's name. Its data is
 * { "vcard": "...", "name": "..." }.
 */
public class ContactVCardChatMessage extends ChatMessage {

    private String name;
    private String vCard;

    public ContactVCardChatMessage() {
        super(ContentType.CONTACT, "Contact");
    }

    @Override
    protected JSONObject buildData() throws JSONException {
        JSONObject data = new JSONObject();
        // The key is lower-case vcard, while the field is vCard.
        data.put("vcard", vCard);
        data.put("name", name);
        return data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVCard() {
        return vCard;
    }

    public void setVCard(String vCard) {
        this.vCard = vCard;
    }
}
