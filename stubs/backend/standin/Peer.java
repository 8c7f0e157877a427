/*
 * Stand-in for another user's app on the presence websocket of the chat back end (see
 * ChatBackend): a Java-WebSocket client that sends the jid and api-token headers as
 * RtcSocketHandler does, answers "hb" with "hb-ack", and keeps every text it receives.
 */
package standin;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Peer extends WebSocketClient {
    private final List<String> received = new ArrayList<>();
    private volatile boolean open;

    public Peer(String webSocketUrl, String jid, String apiToken) {
        super(URI.create(webSocketUrl), new Draft_17(), headers(jid, apiToken), 10000);
    }

    private static Map<String, String> headers(String jid, String apiToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("jid", jid);
        headers.put("api-token", apiToken);
        return headers;
    }

    /** True once the handshake was accepted and until the socket closes. */
    public boolean isOpen() {
        return open;
    }

    public void typingBegin(String toJid) {
        send("typing:begin:" + toJid);
    }

    public void typingEnd(String toJid) {
        send("typing:end:" + toJid);
    }

    /** Every text received, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Waits until this text has been received (again, counting from the start); false on time-out. */
    public synchronized boolean await(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!received.contains(text)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        open = true;
    }

    @Override
    public void onMessage(String message) {
        if (message.equals("hb")) {
            send("hb-ack");
        }
        synchronized (this) {
            received.add(message);
            notifyAll();
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        open = false;
    }

    @Override
    public void onError(Exception e) {
    }
}
