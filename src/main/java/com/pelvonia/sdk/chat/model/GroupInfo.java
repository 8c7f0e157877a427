/*
 * Plain holder for a group as the back end describes it: jid, name, picture, icon and its members.
 */
package com.pelvonia.sdk.chat.model;

import java.util.Set;

/**
 * Group data returned by the back end. Fields map from keys such as group_name and group_icon.
 */
public class GroupInfo {

    private String jid, groupName, groupPicture, groupIcon;
    /**
     * A Set of ChatMember, so members with the same jid count once, per ChatMember.equals. It is
     * null until set.
     */
    private Set<ChatMember> members;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupPicture() {
        return groupPicture;
    }

    public void setGroupPicture(String groupPicture) {
        this.groupPicture = groupPicture;
    }

    public String getGroupIcon() {
        return groupIcon;
    }

    public void setGroupIcon(String groupIcon) {
        this.groupIcon = groupIcon;
    }

    public Set<ChatMember> getMembers() {
        return members;
    }

    public void setMembers(Set<ChatMember> members) {
        this.members = members;
    }
}
