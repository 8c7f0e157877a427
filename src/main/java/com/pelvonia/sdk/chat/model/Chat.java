/*
 * Holds one chat row's fields for single and group chats alike. The type is fixed at construction
 * and read through isGroupChat. Id, jid, names, avatars, unread count, last message id and
 * creation date are plain mutable fields. The id constructor is for rows already stored, and the
 * other leaves id at 0 until setId is called.
 */
package com.pelvonia.sdk.chat.model;

import com.pelvonia.sdk.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of SingleChat and GroupChat: the data kept for a chat in the chat table.
 */
public abstract class Chat {

    /**
     * Stored by name in the type column, so renaming a constant leaves stored rows unreadable.
     */
    public enum Type {
        CHAT, GROUPCHAT
    }

    /**
     * Same pattern as Constants.DateAndTime.ISO8061_DATE_FORMAT, which ChatFactory uses to read
     * created_date back.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(Constants.DateAndTime.ISO8061_Pattern, Locale.getDefault());

    /**
     * Stays 0 until a stored row id is given through the constructor or setId.
     */
    private long id;
    /**
     * Final, so a chat cannot switch between single and group after it is created.
     */
    private final Type type;
    private String jid, name, avatarUrl, avatarThumbnailUrl;
    /**
     * Kept as given; nothing here bounds it or resets it on read.
     */
    private int unreadMessages;
    /**
     * message_id of the last message of the chat.
     */
    private String lastMessage;
    private Date createdDate;

    protected Chat(Type type) {
        this.type = type;
    }

    protected Chat(long id, Type type) {
        this.id = id;
        this.type = type;
    }

    /**
     * An enum comparison by identity, so a chat built as GROUPCHAT always answers true.
     */
    public boolean isGroupChat() {
        return type == Type.GROUPCHAT;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAvatarThumbnailUrl() {
        return avatarThumbnailUrl;
    }

    public void setAvatarThumbnailUrl(String avatarThumbnailUrl) {
        this.avatarThumbnailUrl = avatarThumbnailUrl;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
}
