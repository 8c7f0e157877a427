/*
 * Shared state and JSON encoding for every chat message. Each subclass fixes its content type and
 * description in its constructor and supplies only the inner data object through buildData.
 * getData wraps that object in the common title and description envelope. The other fields are
 * plain state set from outside: row id, read flag, message and chat ids, chat type, direction,
 * delivery status and dates.
 */
package com.pelvonia.sdk.chat.model.message;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Base of the six message kinds. getData() gives the JSON body that is stored as message_body
 * and sent as the message body, in the shape ChatMessageFactory reads back:
 * { "title": "IM Message", "description": "...", "data": { ... } }.
 */
public abstract class ChatMessage {

    /**
     * Stored by name in the message_type column.
     */
    public enum ContentType {
        TEXT, PICTURE, VIDEO, LOCATION, CONTACT, CUSTOM
    }

    /**
     * Upper-case forms of the "single" and "group" chat types of events.
     */
    public enum ChatType {
        SINGLE, GROUP
    }

    public enum Direction {
        INCOMING, OUTGOING
    }

    /**
     * Outgoing messages stay PENDING (or UPLOADING while their attachment is uploaded) until
     * MessagingQueue marks them SENT. Messages from history and events are RECEIVED.
     */
    public enum DeliveryStatus {
        PENDING, UPLOADING, SENT, RECEIVED
    }

    /**
     * The same title for every kind; only description and data vary.
     */
    private static final String TITLE = "IM Message";

    /**
     * Final and always passed as an enum constant by the shown subclasses, so the is…Message
     * checks never change after construction.
     */
    private final ContentType contentType;
    private final String description;
    private long id;
    /**
     * False for a new message.
     */
    private boolean readed;
    /**
     * ChatsProvider skips inserting a message whose messageId is already stored as message_id.
     */
    private String messageId, chatJid, fromJid;
    private ChatType chatType;
    private Direction direction;
    /**
     * A new message is PENDING, so MessagingQueue picks it up once stored.
     */
    private DeliveryStatus deliveryStatus = DeliveryStatus.PENDING;
    private Date sentDate, deliveredDate;

    /**
     * @param description the "description" written by getData(), e.g. "Location"
     */
    protected ChatMessage(ContentType contentType, String description) {
        this.contentType = contentType;
        this.description = description;
    }

    /**
     * Null values are left out of the JSON, since JSONObject.put drops a key set to null.
     */
    public String getData() {
        // For a TextChatMessage with text "hi", this gives the keys title "IM Message",
        // description "Message" and data {"text":"hi"}.
        JSONObject body = new JSONObject();
        try {
            body.put("title", TITLE);
            body.put("description", description);
            body.put("data", buildData());
        } catch (JSONException e) {
            // The exception is only printed, and the keys put before it stay, so the returned
            // string can lack data.
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * The "data" object of getData(), with the keys ChatMessageFactory reads for this kind.
     */
    protected abstract JSONObject buildData() throws JSONException;

    public boolean isPictureMessage() {
        // The constant is on the left, so a null contentType would give false rather than throw.
        return ContentType.PICTURE.equals(contentType);
    }

    public boolean isVideoMessage() {
        return ContentType.VIDEO.equals(contentType);
    }

    public boolean isLocationMessage() {
        return ContentType.LOCATION.equals(contentType);
    }

    public boolean isContactMessage() {
        return ContentType.CONTACT.equals(contentType);
    }

    public ContentType getContentType() {
        return contentType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getChatJid() {
        return chatJid;
    }

    public void setChatJid(String chatJid) {
        this.chatJid = chatJid;
    }

    public String getFromJid() {
        return fromJid;
    }

    public void setFromJid(String fromJid) {
        this.fromJid = fromJid;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public DeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(DeliveryStatus deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public Date getDeliveredDate() {
        return deliveredDate;
    }

    public void setDeliveredDate(Date deliveredDate) {
        this.deliveredDate = deliveredDate;
    }
}
