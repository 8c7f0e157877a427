/*
 * Stand-in for the two servers the SDK talks to, which can't be had here: the platform API
 * (PlatformRestClient) and the chat back end (RestClient at the chat URL + "/api", uploaded media,
 * and RtcSocketHandler's presence websocket). One in-process server on 127.0.0.1 and a free port,
 * everything kept in memory; HTTP, form and multipart parsing and the websocket come from
 * NanoHTTPD (nanohttpd-websocket).
 *
 *   platformUrl()            <url>/platform   the platform API, see Platform
 *   chatUrl()                <url>            what the app info returns as chat_universe_url;
 *                                             the chat API is <url>/api/v1/..., see ChatBackend
 *   <url>/media/<id>                          uploaded pictures, videos, avatars and their thumbnails
 *   webSocketUrl()           ws://.../presence/app   the presence websocket, see ChatBackend
 *
 * A test starts it, stores platformUrl() as the SDK's platform URL, and reads what arrived through
 * platform() and chat().
 */
package standin;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

public final class Backend {
    static final String HOST = "127.0.0.1";
    static final Gson GSON = new Gson();

    private final Server server = new Server();
    private final Platform platform = new Platform(this);
    private final ChatBackend chat = new ChatBackend(this);
    private final Map<String, Media> media = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    private volatile ScheduledExecutorService heartbeats;
    private volatile long heartbeatSeconds = 20;
    private int nextMediaId = 1;

    /** Binds 127.0.0.1 on a free port and starts the periodic heartbeats of the presence socket. */
    public Backend start() throws IOException {
        // No read timeout: the presence websockets stay open between heartbeats.
        server.start(0, true);
        heartbeats = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-heartbeat");
            t.setDaemon(true);
            return t;
        });
        heartbeats.scheduleAtFixedRate(chat::sendHeartbeats, heartbeatSeconds, heartbeatSeconds,
                TimeUnit.SECONDS);
        return this;
    }

    /** Closes the server and every open connection. */
    public void stop() {
        ScheduledExecutorService h = heartbeats;
        heartbeats = null;
        if (h != null) {
            h.shutdownNow();
        }
        server.stop();
    }

    /** Seconds between the periodic "hb" heartbeats; takes effect on the next start(). */
    public Backend setHeartbeatSeconds(long seconds) {
        heartbeatSeconds = seconds;
        return this;
    }

    public Platform platform() {
        return platform;
    }

    public ChatBackend chat() {
        return chat;
    }

    private int port() {
        return server.getListeningPort();
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String url() {
        return "http://" + HOST + ":" + port();
    }

    /** The URL to store as the SDK's platform URL. */
    public String platformUrl() {
        return url() + "/platform";
    }

    /** The chat URL, as the platform's app info returns it. */
    public String chatUrl() {
        return url();
    }

    /** The presence websocket, as PelvoniaPreferences.getWebSocketUrl derives it from chatUrl(). */
    public String webSocketUrl() {
        return "ws://" + HOST + ":" + port() + "/presence/app";
    }

    /**
     * Opens the presence websocket as the given user, as a second device or user would, and waits
     * until the server counts the socket (it does so only after the client saw the handshake).
     */
    public Peer connect(String jid, String apiToken) throws InterruptedException {
        Peer peer = new Peer(webSocketUrl(), jid, apiToken);
        peer.connectBlocking();
        long end = System.currentTimeMillis() + 5000;
        while (peer.isOpen() && !chat.isOnline(jid) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return peer;
    }

    // ----------------------------------------------------------------------------------
    // Pushes: what GCM would have delivered to a push token or registration id
    // ----------------------------------------------------------------------------------

    /** The extras of every push sent to this GCM token (device push token or registration id). */
    public synchronized List<Map<String, String>> pushesTo(String token) {
        List<Map<String, String>> list = pushes.get(token);
        return list == null ? Collections.<Map<String, String>>emptyList() : new ArrayList<>(list);
    }

    synchronized void recordPush(String token, Map<String, String> extras) {
        pushes.computeIfAbsent(token, k -> new ArrayList<>()).add(extras);
    }

    // ----------------------------------------------------------------------------------
    // Media
    // ----------------------------------------------------------------------------------

    /** Stores the bytes and returns the URL they are served at. */
    synchronized String storeMedia(byte[] bytes, String mimeType) {
        String id = Integer.toString(nextMediaId++);
        media.put(id, new Media(bytes, mimeType));
        return url() + "/media/" + id;
    }

    /** Stores an uploaded picture; returns {url, thumbnail url}. */
    String[] storePicture(Upload picture) {
        byte[] thumbnail = scaledDown(picture.bytes);
        return new String[]{
                storeMedia(picture.bytes, picture.mimeType()),
                thumbnail == null ? storeMedia(picture.bytes, picture.mimeType())
                        : storeMedia(thumbnail, "image/png")};
    }

    /** Stores an uploaded video; its thumbnail is a still image, as no video decoder is at hand. */
    String[] storeVideo(Upload video) {
        return new String[]{storeMedia(video.bytes, video.mimeType()),
                storeMedia(png(96, 72, Color.DARK_GRAY), "image/png")};
    }

    /** The map image of a position. */
    String storeMap(double lat, double lng) {
        // The colour follows the position, so different positions give different images.
        Color color = new Color((int) Math.abs(lat * 1000) % 256, (int) Math.abs(lng * 1000) % 256, 128);
        return storeMedia(png(160, 120, color), "image/png");
    }

    /** The stored bytes served at the URL, or null. */
    public synchronized byte[] mediaAt(String url) {
        String prefix = url() + "/media/";
        Media m = url.startsWith(prefix) ? media.get(url.substring(prefix.length())) : null;
        return m == null ? null : m.bytes;
    }

    private static byte[] scaledDown(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                return null;
            }
            double scale = Math.min(1.0, 96.0 / Math.max(image.getWidth(), image.getHeight()));
            int w = Math.max(1, (int) (image.getWidth() * scale));
            int h = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            return pngBytes(small);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] png(int w, int h, Color color) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return pngBytes(image);
    }

    private static byte[] pngBytes(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Media {
        final byte[] bytes;
        final String mimeType;

        Media(byte[] bytes, String mimeType) {
            this.bytes = bytes;
            this.mimeType = mimeType;
        }
    }

    // ----------------------------------------------------------------------------------
    // Requests and replies
    // ----------------------------------------------------------------------------------

    /** A parsed request: path, headers (lower-case names), query/form/multipart text values, files. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> headers;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        String body;

        Request(NanoHTTPD.IHTTPSession session) throws IOException, NanoHTTPD.ResponseException {
            method = session.getMethod().name();
            path = session.getUri();
            headers = session.getHeaders();
            Map<String, String> parsed = new HashMap<>();
            if (session.getMethod() == NanoHTTPD.Method.POST || session.getMethod() == NanoHTTPD.Method.PUT) {
                session.parseBody(parsed);
            }
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                params.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
            }
            body = parsed.remove("postData");
            for (Map.Entry<String, String> e : parsed.entrySet()) {
                // NanoHTTPD keeps every multipart part that has a Content-Type in a temp file
                // (removed when the request ends, so it is read now), its text value being the
                // file name. A part without a file name, such as Retrofit's TypedString, is text.
                String fileName = params.remove(e.getKey());
                byte[] bytes = Files.readAllBytes(Paths.get(e.getValue()));
                if (fileName == null || fileName.isEmpty()) {
                    params.put(e.getKey(), new String(bytes, StandardCharsets.UTF_8));
                } else {
                    files.put(e.getKey(), new Upload(fileName, bytes));
                }
            }
        }

        String param(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }
    }

    /** An uploaded file. */
    static final class Upload {
        final String fileName;
        final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }

        String mimeType() {
            String type = fileName == null ? null : NanoHTTPD.getMimeTypeForFile(fileName);
            return type == null ? "application/octet-stream" : type;
        }
    }

    /** Thrown by a handler to refuse a request with an error body. */
    static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    static NanoHTTPD.Response json(int status, Object body) {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        return NanoHTTPD.newFixedLengthResponse(status(status), "application/json; charset=utf-8",
                new ByteArrayInputStream(bytes), bytes.length);
    }

    /** The error body BaseApiResponse reads: {message, errors}. */
    static NanoHTTPD.Response error(int status, String message) {
        return json(status, object("message", message, "errors", Collections.singletonList(message)));
    }

    private static NanoHTTPD.Response.IStatus status(final int code) {
        for (NanoHTTPD.Response.Status s : NanoHTTPD.Response.Status.values()) {
            if (s.getRequestStatus() == code) {
                return s;
            }
        }
        return new NanoHTTPD.Response.IStatus() {
            @Override
            public String getDescription() {
                return code + " Status " + code;
            }

            @Override
            public int getRequestStatus() {
                return code;
            }
        };
    }

    private final class Server extends NanoWSD {
        Server() {
            super(HOST, 0);
        }

        @Override
        public Response serve(IHTTPSession session) {
            if (isWebsocketRequested(session)) {
                if (!"/presence/app".equals(session.getUri())) {
                    return error(404, "no websocket at " + session.getUri());
                }
                // Refused before the upgrade, so the client sees a failed handshake.
                if (!chat.acceptsSocket(session.getHeaders().get("jid"), session.getHeaders().get("api-token"))) {
                    // Closing the connection ends the client's handshake wait.
                    Response refused = error(401, "unknown jid or api token");
                    refused.closeConnection(true);
                    return refused;
                }
            }
            return super.serve(session);
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return chat.newSocket(handshake);
        }

        @Override
        protected Response serveHttp(IHTTPSession session) {
            try {
                Request request = new Request(session);
                String path = request.path;
                if (path.startsWith("/platform/")) {
                    return platform.handle(request, path.substring("/platform".length()));
                } else if (path.startsWith("/api/")) {
                    return chat.handle(request, path.substring("/api".length()));
                } else if (path.startsWith("/media/") && "GET".equals(request.method)) {
                    Media m;
                    synchronized (Backend.this) {
                        m = media.get(path.substring("/media/".length()));
                    }
                    if (m == null) {
                        return error(404, "no media at " + path);
                    }
                    return newFixedLengthResponse(Response.Status.OK, m.mimeType,
                            new ByteArrayInputStream(m.bytes), m.bytes.length);
                }
                return error(404, "no route for " + request.method + " " + path);
            } catch (Refused e) {
                return error(e.status, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                return error(500, e.toString());
            }
        }
    }
}
