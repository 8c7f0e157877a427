/*
 * Group chat data: the Chat base with the type fixed to group, plus an occupant count and the
 * member users, both set from outside.
 */
package com.pelvonia.sdk.chat.model;

import java.util.List;

/**
 * Group chat. Both constructors always pass Type.GROUPCHAT to Chat. users may hold members that
 * carry only a jid, as read from the membersIds column.
 */
public final class GroupChat extends Chat {

    /**
     * Stored apart from users, so nothing here keeps it equal to users.size().
     */
    private int occupants;
    private List<User> users;

    public GroupChat() {
        super(Type.GROUPCHAT);
    }

    public GroupChat(long id) {
        super(id, Type.GROUPCHAT);
    }

    public int getOccupants() {
        return occupants;
    }

    public void setOccupants(int occupants) {
        this.occupants = occupants;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }
}
