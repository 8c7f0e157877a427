package com.pelvonia.sdk.chat.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelvonia.sdk.chat.events.RtcSocketEvent;
import com.pelvonia.sdk.chat.exception.SendMessageException;
import com.pelvonia.sdk.chat.model.Chat;
import com.pelvonia.sdk.chat.model.GroupChat;
import com.pelvonia.sdk.chat.model.User;
import com.pelvonia.sdk.chat.model.message.ChatMessage;
import com.pelvonia.sdk.chat.receiver.RtcSocketAlarmBroadcastReceiver;
import com.pelvonia.sdk.chat.task.queue.MessagingQueue;
import com.pelvonia.sdk.chat.task.queue.SyncTaskQueue;
import com.pelvonia.sdk.chat.task.rest.roster.GetUserRosterTask;
import com.pelvonia.sdk.chat.utils.TypingEventsCounter;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;
import com.pelvonia.sdk.chat.websocket.RtcSocketHandler;
import com.pelvonia.sdk.events.ApiRequestErrorEvent;
import com.pelvonia.sdk.events.ApiRequestResponseEvent;
import com.pelvonia.sdk.model.PushDelivery;
import com.pelvonia.sdk.task.RestServiceTask;
import com.pelvonia.sdk.task.queue.RestTaskQueue;
import com.pelvonia.sdk.utils.NetworkUtils;
import com.pelvonia.sdk.utils.PushLog;
import com.pelvonia.sdk.utils.task.TaskFinishedListener;

import java.util.LinkedList;

/**
 * Handles incoming communications and notifies whoever is listening for these events, for example
 * when a new chat has been received or when a contact is typing.
 */
public final class CommunicationService extends Service {
    /**
     * Used to schedule the socket alarm
     */
    private static final RtcSocketAlarmBroadcastReceiver rtcSocketAlarmBroadcastReceiver = new RtcSocketAlarmBroadcastReceiver();
    /**
     * The handler to run code on the UI thread
     */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    /**
     * Handles the rest requests added through {@link #addNewTask}
     */
    private static final RestTaskQueue restTaskQueue = RestTaskQueue.getInstance();
    /**
     * Used to schedule task to get the new chats, chat messages or other events
     */
    private static final SyncTaskQueue syncQueue = SyncTaskQueue.getInstance();
    /**
     * Callbacks registered through {@link #addNewTask} whose task has not finished yet
     */
    private static final LinkedList<OnRequestFinishedListener> callbacks = new LinkedList<>();
    /**
     * Used to send outgoing messages of the current user
     */
    private static final MessagingQueue messagingQueue = MessagingQueue.getInstance(new MessagingQueue.OnMessagesSentListener() {
        // Messaging queue results are forwarded to the main-thread notifications below.
        @Override
        public void messageSent(ChatMessage chatMessage) {
            notifyMessageSent(chatMessage);
        }

        @Override
        public void sendingMessageError(SendMessageException e) {
            notifySendMessageError(e);
        }

    });
    /**
     * Object that can register as listener of campaigns
     */
    private static CampaignReceivedListener campaignReceivedListener;

    /**
     * Created during class initialization, which also registers the manager as the socket event
     * listener before any static method runs.
     */
    private static final RtcCommunicationManager rtcCommunicationManager = new RtcCommunicationManager();

    /**
     * Objects that can register as listeners for all the different chat events
     */
    private static ChatEventsListener chatEventsListener;

    private static boolean justSyncing = false;
    private static Context syncContext;


    /**
     * Used to make async requests, the callback receives the response or the error
     */
    @SuppressWarnings("unchecked")
    public static synchronized void addNewTask(RestServiceTask task, final OnRequestFinishedListener callback) {
        // The callback is added to this list but is called directly through the wrapping listener
        // below, which takes it out of the list again.
        synchronized (callbacks) {
            callbacks.add(callback);
        }
        // The raw type lets the listener pass the response to the generic callback without a type
        // check.
        TaskFinishedListener listener = new TaskFinishedListener<ApiRequestResponseEvent, ApiRequestErrorEvent>() {
            @Override
            public void onSuccess(ApiRequestResponseEvent response) {
                synchronized (callbacks) {
                    callbacks.remove(callback);
                }
                // The callback receives the unwrapped response, not the event.
                callback.onSuccess(response.getResponse());
            }

            @Override
            public void onError(ApiRequestErrorEvent error) {
                synchronized (callbacks) {
                    callbacks.remove(callback);
                }
                callback.onError(error.getException());
            }
        };
        restTaskQueue.add(task, listener);
    }

    /**
     * Starts the real-time socket communication so the user is notified of new chats or
     * messages etc, to send new messages call
     * {@link CommunicationService#sendNewMessages(Context)}
     */
    public static synchronized void startRtcCommunication(Context context) {
        startRtcCommunication(context, false);
    }

    public static synchronized void startRtcCommunication(final Context context, boolean needsPreviousSync) {
        // The outbox is sent before new events are synced, and only when the caller asks for a
        // sync and justSyncing is false. The socket is started afterwards in every case.
        if (!justSyncing && needsPreviousSync) {
            justSyncing = true;
            sendNewMessages(context);
            syncNewEvents(context);
        }
        PushLog.d("webSocket", "startRtcCommunication");
        rtcCommunicationManager.startRtcCommunication(context);
    }

    public static synchronized boolean appWasInBackground(Context context) {
        SharedPreferences sp = context.getSharedPreferences("PREFS_APP", Context.MODE_PRIVATE);

        // A missing key counts as background, so this returns true until something stores false.
        return sp.getBoolean("APP_IS_IN_BACKGROUND", true);
    }

    /**
     * Schedules the socket alarm if the device is online
     */
    public static synchronized void stopRtcCommunication(Context context) {
        // This does not close the socket itself. It only schedules the alarm, and when the device
        // is offline nothing is scheduled.
        if (NetworkUtils.isOnline(context)) {
            rtcSocketAlarmBroadcastReceiver.setAlarm(context);
        }
    }

    /**
     * Stops the websocket if it is listening for push events
     *
     * @return always true
     */
    public static boolean closeSocket() {
        // The handler field is final and assigned in the manager's constructor, but the disconnect
        // itself is static.
        if (rtcCommunicationManager.rtcSocketHandler != null) {
            RtcSocketHandler.forceDisconnect();
        }
        // Callers cannot use the result to tell whether a socket was open.
        return true;
    }

    /**
     * Sets an object to listen for the incoming campaigns, must implement
     * {@link com.pelvonia.sdk.chat.service.CommunicationService.CampaignReceivedListener}
     */
    public static void setOnCampaignReceivedListener(CampaignReceivedListener campaignReceivedListener) {
        CommunicationService.campaignReceivedListener = campaignReceivedListener;
    }

    /**
     * Sets an object to listen for all chat events (new chats, new messages etc)
     *
     * @param chatEventsListener the object that will implement {@link com.pelvonia.sdk.chat.service.CommunicationService.ChatEventsListener}
     *                           in order to receive all chat events
     */
    public static void setOnChatEventsListener(ChatEventsListener chatEventsListener) {
        CommunicationService.chatEventsListener = chatEventsListener;
    }

    /**
     * Notifies the listeners that a contact is typing a message
     */
    public static synchronized void notifyContactIsTyping(final String contactJid) {
        // The listener is checked when the runnable runs, not when it is posted. A listener
        // cleared in between receives nothing, and one set in between receives the event.
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                // The same run-time listener check applies to every notification posted below.
                if (chatEventsListenerExists()) {
                    chatEventsListener.contactIsTyping(contactJid);
                }
            }
        });
    }

    /**
     * Notifies the listeners that the contact stopped typing
     */
    public static synchronized void notifyContactStoppedTyping(final String contactJid) {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                if (chatEventsListenerExists()) {
                    chatEventsListener.contactStoppedTyping(contactJid);
                }
            }
        });
    }

    /**
     * Notifies the campaign listener of a campaign that has arrived
     */
    public static synchronized void notifyCampaignReceived(final PushDelivery newPush) {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                if (campaignReceivedListener != null) {
                    campaignReceivedListener.newCampaignReceived(newPush);
                }
            }
        });
    }

    /**
     * Notifies the listeners that the message has been successfully sent. Not synchronized, as
     * this and notifySendMessageError are called by a MessagingQueue pass holding the queue's
     * lock, which sendNewMessages waits for while holding this class's lock.
     */
    public static void notifyMessageSent(final ChatMessage chatMessage) {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                if (chatEventsListenerExists()) {
                    chatEventsListener.messageSent(chatMessage);
                }
            }
        });
    }

    /**
     * Posts the send failure to the chat listener on the main thread.
     */
    public static void notifySendMessageError(final SendMessageException exception) {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                if (chatEventsListenerExists()) {
                    chatEventsListener.sendingMessageError(exception);
                }
            }
        });
    }

    /**
     * Sends a message that the current user is typing to the recipient
     */
    public static synchronized void sendUserIsTypingToUser(Context context, String toUserJid) {
        rtcCommunicationManager.sendUserIsTyping(toUserJid);
    }

    /**
     * Sends a message that the current user stopped typing to the recipient
     */
    public static synchronized void sendUserStoppedTypingToUser(Context context, String toUserJid) {
        PushLog.d("webSocket", "sendUserStoppedTypingToUser--->" + toUserJid);

        rtcCommunicationManager.sendUserStoppedTyping(toUserJid);
    }

    /**
     * Checks if any callback has been registered
     */
    private static boolean hasCallback() {
        return callbacks.size() > 0;
    }

    /**
     * Syncs the new chats, messages etc
     */
    public static void syncNewEvents(Context context) {
        // No sync-specific listener is passed, so only the global chat listener is notified.
        syncNewEvents(context, null, null);
    }

    /**
     * Syncs the new chats, messages etc, the listener is notified on the main thread
     */
    public static void syncNewEvents(Context context, SyncTaskQueue.OnSyncFinishedListener listener) {
        // The listener's callbacks are posted to the UI thread.
        syncNewEvents(context, listener, MAIN_THREAD);
    }

    /**
     * Syncs the new chats, messages etc, the listener is notified on the given handler
     */
    public static synchronized void syncNewEvents(Context context, SyncTaskQueue.OnSyncFinishedListener listener, Handler notificationThread) {
        // Overwritten on every sync. The value passed to the queue is read when add is called,
        // under this method's lock.
        syncContext = context;
        PushLog.d("webSocket", "Start syncc");
        startSync(syncContext, listener, notificationThread);
    }

    private static void startSync(final Context context, final SyncTaskQueue.OnSyncFinishedListener listener, final Handler notificationThread) {
        // Without stored user data nothing is queued, and the caller's listener is never called.
        if (UserPreferences.getUserData(context) != null) {
            GetUserRosterTask getUserRosterTask = new GetUserRosterTask(UserPreferences.getUserData(context).getApiToken());
            // Every callback from the queue is forwarded to the caller's listener.
            syncQueue.add(getUserRosterTask, new SyncTaskQueue.OnSyncFinishedListener() {

                @Override
                public void onSuccess(final ApiRequestResponseEvent response) {
                    if (listener != null) {
                        notificationThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(response);
                            }
                        });
                    }
                }

                @Override
                public void onError(final ApiRequestErrorEvent error) {
                    if (listener != null) {
                        notificationThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(error);
                            }
                        });
                    }
                }

                @Override
                public void newChat(final Chat newChat) {
                    // Each synced event goes to the global chat listener on the main thread, then
                    // to the caller's listener on notificationThread.
                    notifyNewChat(newChat);
                    // The one-argument syncNewEvents passes a null listener, so the null
                    // notificationThread is never posted to.
                    if (listener != null) {
                        notificationThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.newChat(newChat);
                            }
                        });
                    }
                }

                @Override
                public void friendJoinedGroup(final User friendWhoJoined, final GroupChat group) {
                    notifyFriendHasJoinedGroup(friendWhoJoined, group);
                    if (listener != null) {
                        notificationThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.friendJoinedGroup(friendWhoJoined, group);
                            }
                        });
                    }
                }

                @Override
                public void friendLeftGroup(final User friendWhoLeft, final String groupJid) {
                    notifyFriendHasLeftGroup(friendWhoLeft, groupJid);
                    if (listener != null) {
                        notificationThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.friendLeftGroup(friendWhoLeft, groupJid);
                            }
                        });
                    }
                }

                @Override
                public void deletedChat(final Chat deletedChat) {
                    notifyDeletedChat(deletedChat);
                    if (listener != null) {
                        notificationThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.deletedChat(deletedChat);
                            }
                        });
                    }
                }

                @Override
                public void newMessage(final ChatMessage chatMessage) {
                    notifyMessageReceived(chatMessage);
                    if (listener != null) {
                        notificationThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.newMessage(chatMessage);
                            }
                        });
                    }
                }

                @Override
                public void syncFinished() {
                    // Clears the flag checked by startRtcCommunication before it triggers a sync.
                    justSyncing = false;
                    if (listener != null) {
                        notificationThread.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.syncFinished();
                            }
                        });
                    }
                }
            }, notificationThread, syncContext);
        }
    }

    /**
     * Sends the messages from the outbox
     */
    public static synchronized void sendNewMessages(Context context) {
        messagingQueue.sendNewMessages(context);

    }

    public static synchronized void notifyNewChat(final Chat newChat) {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                if (chatEventsListenerExists()) {
                    chatEventsListener.newChat(newChat);
                }
            }
        });

    }

    public static synchronized void notifyFriendHasJoinedGroup(final User friendWhoJoined, final GroupChat group) {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                if (chatEventsListenerExists()) {
                    chatEventsListener.friendHasJoinedGroup(friendWhoJoined, group);
                }
            }
        });
    }

    public static synchronized void notifyFriendHasLeftGroup(final User friendWhoLeft, final String groupJid) {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                if (chatEventsListenerExists()) {
                    chatEventsListener.friendHasLeftGroup(friendWhoLeft, groupJid);
                }
            }
        });
    }

    public static synchronized void notifyDeletedChat(final Chat deletedChat) {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                if (chatEventsListenerExists()) {
                    chatEventsListener.deletedChat(deletedChat);
                }
            }
        });
    }

    public static synchronized void notifyMessageReceived(final ChatMessage chatMessage) {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                if (chatEventsListenerExists()) {
                    chatEventsListener.messageReceived(chatMessage);
                }
            }
        });
    }

    private static boolean chatEventsListenerExists() {
        return chatEventsListener != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through its static methods.
        return null;
    }

    /**
     * Callback for the requests added through {@link #addNewTask}
     **/
    public interface OnRequestFinishedListener<T> {
        /**
         * the task was executed successfully
         *
         * @param response the object that you requested
         */
        void onSuccess(T response);

        /**
         * the request failed
         */
        void onError(Exception errorType);
    }

    /**
     * Use if you want to receive the campaign objects
     */
    public interface CampaignReceivedListener {
        /**
         * A new campaign object has been received
         */
        void newCampaignReceived(PushDelivery newPush);
    }

    /**
     * Receive a notification when someone is typing, for example for the conversation
     */
    public interface ContactIsTypingListener {
        /**
         * Invoked when a contact started typing
         *
         * @param contactJid the user typing
         */
        void contactIsTyping(String contactJid);

        /**
         * Invoked on the main thread when a typing event whose type is not "begin" arrives.
         */
        void contactStoppedTyping(String contactJid);
    }

    /**
     * Implement to receive all chat events that may occur while the app is running
     */
    public interface ChatEventsListener extends ContactIsTypingListener {
        /**
         * Invoked when a new chat was received
         *
         * @param newChat the new chat
         */
        void newChat(Chat newChat);

        /**
         * Invoked when a new message has been received
         *
         * @param chatMessage the message received
         */
        void messageReceived(ChatMessage chatMessage);

        /**
         * Invoked on the main thread after the messaging queue reports a message as sent.
         */
        void messageSent(ChatMessage chatMessage);

        /**
         * Invoked on the main thread when the messaging queue fails to send a message.
         */
        void sendingMessageError(SendMessageException sendMessageException);

        /**
         * Invoked on the main thread when a sync reports that a friend joined a group.
         */
        void friendHasJoinedGroup(User friendWhoJoined, GroupChat group);

        /**
         * Receives the group JID reported by the sync.
         */
        void friendHasLeftGroup(User friendWhoLeft, String groupJid);

        /**
         * Invoked when a chat was deleted
         *
         * @param deletedChat the deleted chat
         */
        void deletedChat(Chat deletedChat);
    }

    private static class RtcCommunicationManager implements RtcSocketHandler.OnRtcEventListener{

        private final RtcSocketHandler rtcSocketHandler;
        private Context context;

        private RtcCommunicationManager(){
            rtcSocketHandler = new RtcSocketHandler();
            // The listener is set through a static method, so this single manager receives every
            // socket event.
            RtcSocketHandler.setOnRtcSocketEventListener(this);
        }

        private void startRtcCommunication(Context context) {
            // Kept for the syncs started by later socket events.
            this.context = context;

            rtcSocketHandler.buildSocket(context);
            RtcSocketHandler.tryConnect();
        }



        @Override
        public void gotSocketData(String eventFromSocket) {
            handleRtcPushEvent(eventFromSocket);
        }

        @Override
        public void socketError(Exception e) {
        }

        /**
         * Handles the incoming packets: typing events notify the listeners, any other event starts a sync
         *
         * @param eventFromSocket the data of the packet
         */
        private synchronized void handleRtcPushEvent(String eventFromSocket) {
            // Any socket event that is not a typing event starts a full sync, whatever its data
            // contains.
            RtcSocketEvent socketEvent = new RtcSocketEvent(eventFromSocket);
            if (!socketEvent.isTypingEvent()) {
                PushLog.d("webSocket", "POKE POKE" + socketEvent.getData());
                // Uses the context from the most recent startRtcCommunication call.
                CommunicationService.syncNewEvents(context);
            } else {
                notifyContactTypingEvent(socketEvent.getData());
            }
        }

        private static void notifyContactTypingEvent(String typingEvent) {
            // Nothing is parsed when no chat listener is set, so typing events are dropped rather
            // than queued.
            if (chatEventsListenerExists()) {
                // The typing payload is split on ':' and must have at least three fields; field 1
                // is the event type and field 2 the contact JID. For example, "typing:begin:user1"
                // reports user1 as typing. Any type other than "begin" is reported as stopped
                // typing.
                String typingEventType = typingEvent.split(":")[1];
                String contactJid = typingEvent.split(":")[2];
                if (typingEventType.equals("begin")) {
                    CommunicationService.notifyContactIsTyping(contactJid);
                } else {
                    CommunicationService.notifyContactStoppedTyping(contactJid);
                }
            }
        }

        private synchronized void sendUserIsTyping(final String toUserJid) {
            // TypingEventsCounter is static, so one count is shared by all recipients. Only the
            // first call in a burst sends "started typing". Every call schedules its own decrement
            // 1500 ms later, and "stopped typing" goes out when the count returns to zero. For
            // example, calls at 0, 500 and 1000 ms raise the count to 3, and the stop is sent at
            // 2500 ms.
            TypingEventsCounter.increment();
            if (TypingEventsCounter.getCount() == 1) {
                PushLog.d("webSocket", "sendUserIsTypingToUser--->" + toUserJid);

                rtcSocketHandler.sendUserStartedTyping(toUserJid);
            }
            // Runs on the main thread outside this method's lock; the counter is the only state
            // shared between the call and its delayed decrement.
            MAIN_THREAD.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TypingEventsCounter.decrement();
                    if (TypingEventsCounter.getCount() == 0) {
                        sendUserStoppedTyping(toUserJid);
                    }
                }
            }, 1500);
        }

        /**
         * Sent directly, without touching the typing counter.
         */
        private synchronized void sendUserStoppedTyping(String toUserJid) {
            rtcSocketHandler.sendUserStoppedTyping(toUserJid);
        }
    }
}
