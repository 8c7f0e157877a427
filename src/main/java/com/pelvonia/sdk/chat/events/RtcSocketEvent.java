package com.pelvonia.sdk.chat.events;

/**
 * When receiving an event through the socket from the web socket
 * this class will parse it and will tell if the notification event is telling us to refresh our app
 * or if it is a typing event so we don't need to refresh the app but notify the chat activity
 */

public final class RtcSocketEvent {
    private static final String NEW_EVENT_NOTIFIER = "poke";
    private static final String IS_TYPING_EVENT = "typing";
    private final String data;

    public RtcSocketEvent(final String eventFromSocket) {
        data = eventFromSocket;
    }

    /**
     * Exact match only, so a payload with extra text or whitespace is not a poke.
     */
    public boolean isPoke() {
        return data.equals(NEW_EVENT_NOTIFIER);
    }

    /**
     * Substring match, so any payload containing typing counts. A null payload throws
     * NullPointerException here and in isPoke.
     */
    public boolean isTypingEvent() {
        return data.contains(IS_TYPING_EVENT);
    }

    public String getData() {
        return data;
    }
}
