/*
 * Plain mutable holder for one contact row: row id, phone-book contact ids, names, jid, phone and
 * calling code, avatar urls and creation date. The id constructor is for rows already stored, and
 * the other leaves id at 0. No equals is defined, so two User objects with the same jid are
 * distinct.
 */
package com.pelvonia.sdk.chat.model;

import java.util.Date;

/**
 * A contact of the user, as kept in the users table.
 */
public class User {

    private long id;
    /**
     * All three are ints, so each is 0 when never set.
     */
    private int contactId, rawContactId, callingCode;
    /**
     * The phone-book name and the alias are kept apart; nothing here picks which one to show.
     */
    private String phoneBookName, aliasName, jid, phone, avatarUrl, avatarThumbnailUrl;
    /**
     * Null until set.
     */
    private Date createdDate;

    public User() {
    }

    public User(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public int getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(int rawContactId) {
        this.rawContactId = rawContactId;
    }

    public String getPhoneBookName() {
        return phoneBookName;
    }

    public void setPhoneBookName(String phoneBookName) {
        this.phoneBookName = phoneBookName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getCallingCode() {
        return callingCode;
    }

    public void setCallingCode(int callingCode) {
        this.callingCode = callingCode;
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

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }
}
