/*
 * Keeps one shared WebSocket connection in static fields and reconnects it after closes and
 * errors. buildSocket must run first: it stores the Context that isInternetActive dereferences and
 * fills the jid and api-token headers that connectWs sends. The client answers "hb" with "hb-ack"
 * and hands every other message to the listener. Unless forceDisconnect() was called, onClose and
 * onError call retryConnection, which posts tryConnect to the main thread and doubles the delay
 * while offline.
 */
package com.pelvonia.sdk.chat.websocket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.pelvonia.sdk.chat.model.UserData;
import com.pelvonia.sdk.chat.utils.preferences.UserPreferences;
import com.pelvonia.sdk.utils.PushLog;
import com.pelvonia.sdk.utils.preferences.PelvoniaPreferences;

import java.net.URI;
import java.util.HashMap;

import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

/** Web Socket manager class */
public final class RtcSocketHandler {

    /**
     * First reconnect delay after a close or error; retryConnection doubles it only while the
     * device is offline.
     */
    public static final long RETRY_CONNECTION_TIME_IN_MILLIS = 6120L;
    private static final String TAG = RtcSocketHandler.class.getName();

    /**
     * Ceiling for a retry delay: from 6120 the waits go 6120, 12240, 24480, 48960, 97920, 195840,
     * then 391680 is clamped to 367200 and stays there.
     */
    public static final long MAX_CONNECTION_RETRY_DELAY = 367200L;
    /**
     * Reconnects are posted here, so tryConnect runs on the main thread, and clearing this handler
     * removes only pending retries.
     */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    public static final String IS_TYPING_EVENT = "typing";
    public static final String STARTED_TYPING = "begin";
    public static final String STOPPED_TYPING = "end";
    public static final String TYPING_EVENT_CONTENT_SEPARATOR = ":";

    /**
     * Only ever replaced by a non-null listener, so once set it cannot be cleared.
     */
    private static OnRtcEventListener listener;
    private static SSLWebSocketClient mSocket;

    /**
     * Typing events are this prefix followed by the target JID, e.g. "typing:begin:" + jid or
     * "typing:end:" + jid.
     */
    private static final String STARTED_TYPING_EVENT = IS_TYPING_EVENT + TYPING_EVENT_CONTENT_SEPARATOR + STARTED_TYPING + TYPING_EVENT_CONTENT_SEPARATOR;
    private static final String STOPPED_TYPING_EVENT = IS_TYPING_EVENT + TYPING_EVENT_CONTENT_SEPARATOR + STOPPED_TYPING + TYPING_EVENT_CONTENT_SEPARATOR;

    private static ConnectionStatus mConnectionStatus = ConnectionStatus.DISCONNECTED;
    private static Context context;

    /**
     * Set by forceDisconnect() so the close and error callbacks skip reconnecting; connectWs
     * resets it to false.
     */
    private static boolean forceDisconnect = false;

    /**
     * Static and shared by every client built afterwards; setUpSocketHeaders overwrites its two
     * entries.
     */
    private static final HashMap<String, String> socketHeaders = new HashMap<>();

    public static void setOnRtcSocketEventListener(final OnRtcEventListener onRtcEventlistener) {
        if (onRtcEventlistener != null) {
            listener = onRtcEventlistener;
        }
    }

    /**
     * Replaces mSocket with a new client for the URL stored in preferences and starts connecting;
     * the callbacks below report the outcome.
     */
    public static synchronized void connectWs() {

        forceDisconnect = false;

        String socketURL = PelvoniaPreferences.getInstance(context).getWebSocketUrl();
        URI webSocketUri = URI.create(socketURL);

        PushLog.d("webSocket", "URI--->" + webSocketUri.toString());

        // Ten-second connect timeout, sending the jid and api-token headers set up by buildSocket.
        mSocket = new SSLWebSocketClient(webSocketUri, new Draft_17(), socketHeaders, 10000) {
            //Heartbeats Messages
            private static final String HEARTBEAT_MSG = "hb";
            private static final String HEARTBEAT__ACK_MSG = "hb-ack";

            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                PushLog.d("webSocket", "open socket");
            }

            // this callback method is called when the WS receives any message
            @Override
            public void onMessage(final String message) {

                PushLog.d("webSocket", "On Messages --->" + message);

                //Emit heartbeat if it received
                //Don't use instance variables, mSocket can be null when the instance is created.
                //Instance variables will only be assigned when the construct ends.
                if (message.equals(HEARTBEAT_MSG) && !forceDisconnect) {
                    mSocket.send(HEARTBEAT__ACK_MSG);
                } else {
                    // Also reached by a heartbeat that arrives after forceDisconnect(), which the
                    // listener then receives as data.
                    if (listener != null) {
                        PushLog.d("webSocket", "On Messages ---> SYNC" + message);
                        listener.gotSocketData(message);
                    }
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                PushLog.d("webSocket", "onClose code: " + code + " reason -->" + reason + " , remote " + remote);
                PushLog.d("webSocket", "onClose --->" + forceDisconnect);

                // A close after forceDisconnect() ends here; any other close schedules a reconnect
                // at the base delay.
                if (!forceDisconnect) {
                    retryConnection(RtcSocketHandler.RETRY_CONNECTION_TIME_IN_MILLIS);
                }
            }

            @Override
            public void onError(final Exception exception) {
                exception.printStackTrace();
                PushLog.d("webSocket", "onError --->" + exception.getMessage());
                // Closing and nulling the socket first lets the scheduled tryConnect build a fresh
                // client instead of reusing this one.
                RtcSocketHandler.disconnectWs();

                if (!forceDisconnect) {
                    retryConnection(RtcSocketHandler.RETRY_CONNECTION_TIME_IN_MILLIS);
                }

                if (listener != null) {
                    listener.socketError(exception);
                }
            }
        };

        mSocket.connect();
    }

    /**
     * Does not set forceDisconnect, so an onClose that follows still schedules a reconnect.
     */
    public static synchronized void disconnectWs() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    /**
     * The flag is set before closing so the resulting onClose sees it and does not reconnect.
     */
    public static synchronized void forceDisconnect() {
        forceDisconnect = true;
        disconnectWs();
    }

    public static void retryConnection(final long delayMillis) {
        final long delay = delayMillis < MAX_CONNECTION_RETRY_DELAY ? delayMillis : MAX_CONNECTION_RETRY_DELAY;

        // A reconnect still waiting is replaced by this one, so an error and the close that
        // follows it open one socket.
        MAIN_THREAD.removeCallbacksAndMessages(null);
        MAIN_THREAD.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Online: connect now and stop doubling; offline: try again after twice the
                // clamped delay.
                if (isInternetActive()) {
                    tryConnect();
                } else {
                    retryConnection(delay * 2);
                }
            }
        }, delay);
    }

    public static void tryConnect() {

        // A client that exists but is not open is closed and dropped so initConnection builds a
        // new one.
        if (mSocket != null && !isSocketConnected()) {
            disconnectWs();
        }

        initConnection();
    }

    private static synchronized void initConnection() {
        PushLog.d("WSS", "initConnection");
        updateConnectionStatus(ConnectionStatus.CONNECTED);

        if (mSocket == null || !isSocketConnected()) {
            if (mSocket != null) {
                PushLog.d("WSS", "initConnection conect now: " + mSocket.getURI());
            } else {
                PushLog.d("WSS", "initConnection conect now: null");
            }
            connectWs();
        }
    }

    private static void updateConnectionStatus(ConnectionStatus connectionStatus) {
        if (connectionStatus != mConnectionStatus) {
            mConnectionStatus = connectionStatus;
        }
    }

    // Interface to pass the information from the socket connection.
    public interface OnRtcEventListener {
        void gotSocketData(final String message);

        void socketError(final Exception e);
    }


    public SSLWebSocketClient getSocket() {
        return mSocket;
    }

    /**
     * Takes effect only while no client exists; otherwise the Context and headers stay as they
     * were and an error is logged.
     */
    public void buildSocket(final Context c) {
        if (mSocket == null) {
            context = c;
            setUpSocketHeaders(c);
        } else {
            PushLog.e("webSocket", "mSocket must be null");
        }
    }

    /**
     * Headers capture the stored user data at this moment; later changes reach the socket only
     * through another buildSocket while mSocket is null.
     */
    private void setUpSocketHeaders(final Context c) {
        UserData userData = UserPreferences.getUserData(c);

        socketHeaders.put("jid", userData.getJid());
        socketHeaders.put("api-token", userData.getApiToken());

        PushLog.d("webSocket", "setUpSocketHeaders---> [jid]: [" + userData.getJid() + "]   [api-token]:[***]");
    }

    /**
     * Sends only while the socket is open; otherwise the event is dropped.
     */
    public void sendUserStartedTyping(final String toUserJid) {
        if (isSocketConnected()) {
            mSocket.send(RtcSocketHandler.STARTED_TYPING_EVENT + toUserJid);
        }
    }

    private static boolean isSocketConnected() {
        return mSocket != null && mSocket.getConnection() != null && mSocket.getConnection().isOpen();
    }

    /**
     * Counts a connecting network as online; needs the Context stored by buildSocket.
     */
    private static boolean isInternetActive() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public void sendUserStoppedTyping(final String toUserJid) {
        if (isSocketConnected()) {
            mSocket.send(RtcSocketHandler.STOPPED_TYPING_EVENT + toUserJid);
        }
    }

    public enum ConnectionStatus {
        DISCONNECTED, CONNECTED
    }
}
