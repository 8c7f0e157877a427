/*
 * Stand-in for the Pelvonia platform API that PlatformRestClient calls (PlatformServices,
 * MetricServices), served by Backend under platformUrl(). Every call needs an app added with
 * addApp and its secret in "Authorization: Token token=<secret>" (a wrong one gets 401):
 *   GET  /v1/apps/{appId}                       app info: {app: {id, name, chat_enabled, chat_universe_url}}
 *   POST /v1/apps/{appId}/devices               form type, device_uuid, device_push_token: {id}
 *   GET  /v1/apps/{appId}/deliveries/{id}       {push_delivery: {id, campaign_id, type, title, text, url, thumbnail_url}}
 *   POST /v1/device_metrics                     one metric as form fields device_metric[...], or a batch
 *                                               as a JSON body {device_metrics: [...]}; app_id and
 *                                               device_id from the query string or the form
 * A run creates deliveries with createDelivery, which gives back the push extras GCM would deliver.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public final class Platform {

    public static final class App {
        public final String id;
        public final String secret;
        public final String name;
        public final boolean chatEnabled;
        /** False: chat is enabled but has no chat universe yet, so app info gives no chat URL. */
        public volatile boolean chatProvisioned = true;

        App(String id, String secret, String name, boolean chatEnabled) {
            this.id = id;
            this.secret = secret;
            this.name = name;
            this.chatEnabled = chatEnabled;
        }
    }

    public static final class Device {
        public final String id;
        public final String appId;
        public final String uuid;
        public volatile String type;
        public volatile String pushToken;

        Device(String id, String appId, String uuid) {
            this.id = id;
            this.appId = appId;
            this.uuid = uuid;
        }
    }

    public static final class Delivery {
        public final String id, appId, deviceId, campaignId, type, title, text, url, thumbnailUrl;

        Delivery(String id, String appId, String deviceId, String campaignId, String type, String title,
                 String text, String url, String thumbnailUrl) {
            this.id = id;
            this.appId = appId;
            this.deviceId = deviceId;
            this.campaignId = campaignId;
            this.type = type;
            this.title = title;
            this.text = text;
            this.url = url;
            this.thumbnailUrl = thumbnailUrl;
        }
    }

    /** A metric as the platform received it; batch tells whether it came in a JSON batch. */
    public static final class ReceivedMetric {
        public final String appId, deviceId, date, category, type, subtype, value;
        public final Double latitude, longitude;
        public final boolean batch;

        ReceivedMetric(String appId, String deviceId, String date, Double latitude, Double longitude,
                       String category, String type, String subtype, String value, boolean batch) {
            this.appId = appId;
            this.deviceId = deviceId;
            this.date = date;
            this.latitude = latitude;
            this.longitude = longitude;
            this.category = category;
            this.type = type;
            this.subtype = subtype;
            this.value = value;
            this.batch = batch;
        }
    }

    private final Backend backend;
    private final Map<String, App> apps = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Delivery> deliveries = new LinkedHashMap<>();
    private final List<ReceivedMetric> metrics = new ArrayList<>();
    private int metricsRefusal;
    private int nextId = 1;

    Platform(Backend backend) {
        this.backend = backend;
    }

    // ----------------------------------------------------------------------------------
    // What a run sets up and reads
    // ----------------------------------------------------------------------------------

    /** Adds an app with chat enabled. */
    public App addApp(String appId, String secret) {
        return addApp(appId, secret, true);
    }

    public synchronized App addApp(String appId, String secret, boolean chatEnabled) {
        App app = new App(appId, secret, "App " + appId, chatEnabled);
        apps.put(appId, app);
        return app;
    }

    /**
     * From now on the metrics endpoint refuses with this HTTP status (500, say), or, with 200,
     * answers a MetricResponse listing an error; 0 accepts again.
     */
    public synchronized void refuseMetrics(int httpStatus) {
        metricsRefusal = httpStatus;
    }

    /** Every metric accepted so far, oldest first. */
    public synchronized List<ReceivedMetric> metrics() {
        return new ArrayList<>(metrics);
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized Device device(String deviceId) {
        return devices.get(deviceId);
    }

    public synchronized Delivery delivery(String deliveryId) {
        return deliveries.get(deliveryId);
    }

    /**
     * Creates a campaign delivery of type "url" (or "text" without a url) for a registered device
     * and returns the extras GCM would deliver; the push is also kept under the device's token.
     */
    public Map<String, String> createCampaignDelivery(String deviceId, String campaignId, String title,
                                                      String text, String url) {
        return createDelivery(deviceId, campaignId, url == null ? "text" : "url", title, text, url, null);
    }

    /**
     * Creates a delivery for a registered device (campaignId null or empty for one that belongs to
     * no campaign; type one of PushDelivery.Type's names in any case) and returns the push extras:
     * {"message_details": "{\"notification_url\": \"<platform>/v1/apps/<app>/deliveries/<id>\"}"}.
     */
    public synchronized Map<String, String> createDelivery(String deviceId, String campaignId, String type,
                                                           String title, String text, String url,
                                                           String thumbnailUrl) {
        Device device = devices.get(deviceId);
        if (device == null) {
            throw new IllegalArgumentException("no device " + deviceId);
        }
        String id = Integer.toString(nextId++);
        deliveries.put(id, new Delivery(id, device.appId, deviceId, campaignId, type, title, text, url,
                thumbnailUrl));
        String notificationUrl = backend.platformUrl() + "/v1/apps/" + device.appId + "/deliveries/" + id;
        Map<String, String> extras = new HashMap<>();
        extras.put("message_details", Backend.GSON.toJson(Backend.object("notification_url", notificationUrl)));
        backend.recordPush(device.pushToken, extras);
        return extras;
    }

    // ----------------------------------------------------------------------------------
    // HTTP
    // ----------------------------------------------------------------------------------

    NanoHTTPD.Response handle(Backend.Request r, String path) {
        String[] p = path.substring(1).split("/");
        if (p.length >= 3 && p[0].equals("v1") && p[1].equals("apps")) {
            App app = authorize(r, p[2]);
            if (p.length == 3 && r.method.equals("GET")) {
                return appInfo(app);
            } else if (p.length == 4 && p[3].equals("devices") && r.method.equals("POST")) {
                return registerDevice(app, r);
            } else if (p.length == 5 && p[3].equals("deliveries") && r.method.equals("GET")) {
                return showDelivery(app, p[4]);
            }
        } else if (path.equals("/v1/device_metrics") && r.method.equals("POST")) {
            return receiveMetrics(r);
        }
        return Backend.error(404, "no route for " + r.method + " " + path);
    }

    private synchronized App authorize(Backend.Request r, String appId) {
        App app = apps.get(appId);
        if (app == null) {
            throw new Backend.Refused(404, "no app " + appId);
        }
        if (!("Token token=" + app.secret).equals(r.headers.get("authorization"))) {
            throw new Backend.Refused(401, "wrong application secret");
        }
        return app;
    }

    private NanoHTTPD.Response appInfo(App app) {
        return Backend.json(200, Backend.object("app", Backend.object(
                "id", app.id,
                "name", app.name,
                "chat_enabled", app.chatEnabled,
                "chat_universe_url", app.chatEnabled && app.chatProvisioned ? backend.chatUrl() : null)));
    }

    private synchronized NanoHTTPD.Response registerDevice(App app, Backend.Request r) {
        String uuid = r.param("device_uuid");
        String token = r.param("device_push_token");
        if (token == null) {
            return Backend.error(422, "device_push_token is required");
        }
        // A device is known by its uuid, or by its push token when it sends no uuid (ANDROID_ID
        // is null under Robolectric).
        Device device = null;
        for (Device d : devices.values()) {
            if (d.appId.equals(app.id) && (uuid != null ? uuid.equals(d.uuid) : token.equals(d.pushToken))) {
                device = d;
            }
        }
        if (device == null) {
            device = new Device("device-" + nextId++, app.id, uuid);
            devices.put(device.id, device);
        }
        device.type = r.param("type");
        device.pushToken = token;
        return Backend.json(200, Backend.object("id", device.id));
    }

    private synchronized NanoHTTPD.Response showDelivery(App app, String deliveryId) {
        Delivery d = deliveries.get(deliveryId);
        if (d == null || !d.appId.equals(app.id)) {
            return Backend.error(404, "no delivery " + deliveryId);
        }
        return Backend.json(200, Backend.object("push_delivery", Backend.object(
                "id", d.id,
                "campaign_id", d.campaignId,
                "type", d.type,
                "title", d.title,
                "text", d.text,
                "url", d.url,
                "thumbnail_url", d.thumbnailUrl)));
    }

    private synchronized NanoHTTPD.Response receiveMetrics(Backend.Request r) {
        String appId = r.param("app_id");
        App app = null;
        if (appId != null) {
            app = authorize(r, appId);
        } else {
            for (App a : apps.values()) {
                if (("Token token=" + a.secret).equals(r.headers.get("authorization"))) {
                    app = a;
                }
            }
            if (app == null) {
                return Backend.error(401, "wrong application secret");
            }
        }
        if (metricsRefusal == 200) {
            return Backend.json(200, Backend.object("errors", Collections.singletonList("metrics refused")));
        } else if (metricsRefusal != 0) {
            return Backend.error(metricsRefusal, "metrics refused");
        }
        String deviceId = r.param("device_id");
        Device device = deviceId == null ? null : devices.get(deviceId);
        if (device == null || !device.appId.equals(app.id)) {
            return Backend.error(422, "unknown device " + deviceId);
        }
        List<ReceivedMetric> received = new ArrayList<>();
        if (r.body != null) {
            JsonElement list = new JsonParser().parse(r.body).getAsJsonObject().get("device_metrics");
            if (list == null || !list.isJsonArray()) {
                return Backend.error(422, "device_metrics is required");
            }
            for (JsonElement e : (JsonArray) list) {
                JsonObject m = e.getAsJsonObject();
                JsonObject geo = m.has("geolocation") && m.get("geolocation").isJsonObject()
                        ? m.getAsJsonObject("geolocation") : new JsonObject();
                received.add(new ReceivedMetric(app.id, deviceId, string(m, "date"), number(geo, "latitude"),
                        number(geo, "longitude"), string(m, "category"), string(m, "type"),
                        string(m, "subtype"), string(m, "value"), true));
            }
        } else {
            String category = r.param("device_metric[category]");
            if (category == null) {
                return Backend.error(422, "device_metric is required");
            }
            received.add(new ReceivedMetric(app.id, deviceId, r.param("device_metric[date]"),
                    parseDouble(r.param("device_metric[geolocation][latitude]")),
                    parseDouble(r.param("device_metric[geolocation][longitude]")), category,
                    r.param("device_metric[type]"), r.param("device_metric[subtype]"),
                    r.param("device_metric[value]"), false));
        }
        metrics.addAll(received);
        return Backend.json(200, Backend.object("message", received.size() + " metrics saved"));
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Double number(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsDouble();
    }

    private static Double parseDouble(String s) {
        return s == null ? null : Double.valueOf(s);
    }
}
