/*
 * Plain holder for a listed chat user whose identity is its jid alone. equals and hashCode both
 * read only jid, so a set of members keeps one entry per jid even when the names or avatars
 * differ.
 */
package com.pelvonia.sdk.chat.model;

/**
 * A chat user as the back end lists it in rosters, groups and contact lists. Fields map from keys
 * such as phone_number and avatar_icon. Two members are equal when their jids are equal.
 */
public class ChatMember {

    private String jid, name, phoneNumber, avatarPicture, avatarIcon;
    /**
     * An int, so it is 0 when never set.
     */
    private int callingCode;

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

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getCallingCode() {
        return callingCode;
    }

    public void setCallingCode(int callingCode) {
        this.callingCode = callingCode;
    }

    public String getAvatarPicture() {
        return avatarPicture;
    }

    public void setAvatarPicture(String avatarPicture) {
        this.avatarPicture = avatarPicture;
    }

    public String getAvatarIcon() {
        return avatarIcon;
    }

    public void setAvatarIcon(String avatarIcon) {
        this.avatarIcon = avatarIcon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses and gives false for null.
        if (!(o instanceof ChatMember)) {
            return false;
        }
        ChatMember other = (ChatMember) o;
        // For example, a member with jid a and name X equals one with jid a and name Y. Two
        // members whose jids are both null are also equal.
        return jid == null ? other.jid == null : jid.equals(other.jid);
    }

    @Override
    public int hashCode() {
        // A null jid hashes to 0, which matches equals treating all null-jid members as one.
        return jid == null ? 0 : jid.hashCode();
    }
}
