/*
 * Starts and stops the real-time chat connection: start checks that a user is registered and then
 * opens real-time communication through CommunicationService on a new background thread. stop
 * closes the socket directly on the caller's thread.
 */
package com.pelvonia.sdk.chat;

import android.content.Context;

import com.pelvonia.sdk.chat.exception.UnregisteredUserException;
import com.pelvonia.sdk.chat.manager.UserManager;
import com.pelvonia.sdk.chat.service.CommunicationService;
import com.pelvonia.sdk.utils.PushLog;

/**
 * Chat communication manager.
 */
public final class ChatCommunication {

    //region Public methods

    public static void start(final Context context){
        // The registration lookup and the socket start run off the caller's thread, so start
        // returns at once.
        new Thread() {
            @Override
            public void run() {
                try {
                    checkRegisteredUser(context);
                    CommunicationService.startRtcCommunication(context);
                } catch (UnregisteredUserException e) {
                    PushLog.i("webSocket", "The user must be registered before starting real time communication");
                }
            }
        }.start();
    }

    private static void checkRegisteredUser(Context context) throws UnregisteredUserException {
        UserManager um = UserManager.getInstance(context);
        if (!um.isUserRegistered()) {
            throw new UnregisteredUserException();
        }
    }

    public static void stop(Context context){
        CommunicationService.closeSocket();
    }
    //endregion
}
