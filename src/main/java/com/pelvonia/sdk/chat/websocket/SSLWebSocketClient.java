/*
 * Abstract WebSocketClient whose shorter constructors default to Draft_10, no headers and a zero
 * timeout, and which installs an SSL socket factory from the default SSLContext for secure URIs.
 * Subclasses supply the callbacks, as RtcSocketHandler does.
 */
package com.pelvonia.sdk.chat.websocket;

import com.pelvonia.sdk.utils.PushLog;

import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_10;

public abstract class SSLWebSocketClient extends WebSocketClient {

    public SSLWebSocketClient(URI serverUri) {
        this( serverUri, new  Draft_10() );
    }
    public SSLWebSocketClient(URI serverUri, Draft draft) {
        this( serverUri, draft, null, 0 );
    }
    public SSLWebSocketClient(URI serverUri, Draft draft, Map<String, String> headers, int connectTimeout) {
        super( serverUri, draft, headers, connectTimeout );
        // Matches anywhere in the URI text; if no default SSLContext exists, the stack trace is
        // printed and the client keeps its default factory.
        if(serverUri.toString().contains("wss://") || serverUri.toString().contains("https://")) {
            PushLog.d("WSS", "enforcing DefaultSSLWebSocketClientFactory");


            try {
                setWebSocketFactory(
                        new DefaultSSLWebSocketClientFactory(SSLContext.getDefault()));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }else{
            PushLog.d("WSS", "NO enforcing DefaultSSLWebSocketClientFactory");
        }
    }
}
