/*
 * Fixes Chat to Type.CHAT, with or without a given id, and adds one settable User.
 */
package com.pelvonia.sdk.chat.model;

public final class SingleChat extends Chat {

    private User user;

    public SingleChat() {
        super(Type.CHAT);
    }

    public SingleChat(long id) {
        super(id, Type.CHAT);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User remoteUser) {
        this.user = remoteUser;
    }
}
