/*
 * Holds one chat event as a mutable bean, filled through setters and read through getters, with
 * its event type and chat kind kept as raw strings. The is… predicates classify an event by
 * comparing those strings with the lowercase names of the nested ChatType and EventType enums. So
 * an event typed "picture" reports true for picture, media and chat message at once. Group
 * lifecycle types such as "group_join" never count as chat messages. A generic customData slot and
 * the public custom title, description, thumbnail and sharing fields carry caller-defined data
 * beside the chat content.
 */
package com.pelvonia.sdk.chat.model;

import java.util.Date;
import java.util.Locale;

/**
 * Chat event
 */
public class Event<T> {

    /**
     * Only GROUP is tested, through isGroup; the stored chatType must equal a lowercased name,
     * such as "group", to match.
     */
    public enum ChatType {
        SINGLE, GROUP
    }

    /**
     * Each constant has a predicate that matches eventType against its lowercased name; the
     * underscore stays, so GROUP_LEAVE matches "group_leave".
     */
    public enum EventType {
        TEXT, PICTURE, VIDEO, CONTACT, LOCATION, GROUP_INVITE, GROUP_DESTROY, GROUP_LEAVE, GROUP_JOIN
    }

    // Locale-independent lowercasing so type names match on every device locale
    private static final Locale rootLocale = Locale.ROOT;

    /**
     * chatType and eventType are plain strings, not enums, so the setters keep any value as given;
     * a value outside the enums, or null, makes every matching predicate return false.
     */
    private String eventId, messageId, sourceJid, targetJid, chatType, chatName, eventType, message, pictureUrl, pictureThumbnailUrl, mapUrl;
    /**
     * setPosition stores the given Location object itself, so later changes to that object show
     * through getPosition.
     */
    private Location position;
    private String videoUrl, videoThumbnailUrl, contactName, contactVcard;
    private Date date;
    /**
     * description and sharingUrl, like the custom fields below, are public and also have
     * accessors, so a write through either path changes the same value.
     */
    public String description;
    public String sharingUrl;
    /**
     * The caller's T fixes customData's type; nothing in this class reads it.
     */
    public T customData;
    public String customTitle, customDescription, customThumbnailUrl, customSharingUrl;

    public boolean isGroup() {
        // equals is called on the constant's name, so a null chatType gives false rather than an
        // exception, and "GROUP" does not match because equals is case-sensitive.
        return ChatType.GROUP.name().toLowerCase(rootLocale).equals(chatType);
    }

    public boolean isGroupJoin() {
        return EventType.GROUP_JOIN.name().toLowerCase(rootLocale).equals(eventType);
    }

    public boolean isGroupInvite() {
        return EventType.GROUP_INVITE.name().toLowerCase(rootLocale).equals(eventType);
    }

    public boolean isGroupDeletion() {
        return EventType.GROUP_DESTROY.name().toLowerCase(rootLocale).equals(eventType);
    }

    public boolean isGroupLeft() {
        return EventType.GROUP_LEAVE.name().toLowerCase(rootLocale).equals(eventType);
    }

    public boolean isTextMessage() {
        return EventType.TEXT.name().toLowerCase(rootLocale).equals(eventType);
    }

    /**
     * Covers picture and video only; location and contact messages are not counted as media.
     */
    public boolean isMediaMessage() {
        return isPictureMessage() || isVideoMessage();
    }

    public boolean isPictureMessage() {
        return EventType.PICTURE.name().toLowerCase(rootLocale).equals(eventType);
    }

    public boolean isVideoMessage() {
        return EventType.VIDEO.name().toLowerCase(rootLocale).equals(eventType);
    }

    public boolean isLocationMessage() {
        return EventType.LOCATION.name().toLowerCase(rootLocale).equals(eventType);
    }

    public boolean isContactMessage() {
        return EventType.CONTACT.name().toLowerCase(rootLocale).equals(eventType);
    }

    /**
     * Covers the five content types; the four group lifecycle types and any unknown type return
     * false.
     */
    public boolean isChatMessage() {
        return isTextMessage() || isPictureMessage() || isLocationMessage() || isVideoMessage() || isContactMessage();
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSourceJid() {
        return sourceJid;
    }

    public void setSourceJid(String sourceJid) {
        this.sourceJid = sourceJid;
    }

    public String getTargetJid() {
        return targetJid;
    }

    public void setTargetJid(String targetJid) {
        this.targetJid = targetJid;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public String getChatName() {
        return chatName;
    }

    public void setChatName(String chatName) {
        this.chatName = chatName;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * The value is stored unchanged, so callers must pass the lowercase form, for example "text",
     * for isTextMessage to see it.
     */
    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getPictureThumbnailUrl() {
        return pictureThumbnailUrl;
    }

    public void setPictureThumbnailUrl(String pictureThumbnailUrl) {
        this.pictureThumbnailUrl = pictureThumbnailUrl;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public Location getPosition() {
        return position;
    }

    public void setPosition(Location position) {
        this.position = position;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoThumbnailUrl() {
        return videoThumbnailUrl;
    }

    public void setVideoThumbnailUrl(String videoThumbnailUrl) {
        this.videoThumbnailUrl = videoThumbnailUrl;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactVcard() {
        return contactVcard;
    }

    public void setContactVcard(String contactVcard) {
        this.contactVcard = contactVcard;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Returns the same field as getEventType.
     */
    public String getEventTypeAsString() {
        return eventType;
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

    public T getCustomData() {
        return customData;
    }

    public void setCustomData(T customData) {
        this.customData = customData;
    }

    public String getCustomTitle() {
        return customTitle;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public String getCustomDescription() {
        return customDescription;
    }

    public void setCustomDescription(String customDescription) {
        this.customDescription = customDescription;
    }

    public String getCustomThumbnailUrl() {
        return customThumbnailUrl;
    }

    public void setCustomThumbnailUrl(String customThumbnailUrl) {
        this.customThumbnailUrl = customThumbnailUrl;
    }

    public String getCustomSharingUrl() {
        return customSharingUrl;
    }

    public void setCustomSharingUrl(String customSharingUrl) {
        this.customSharingUrl = customSharingUrl;
    }
}
