/*
 * Stand-in for the push service (Google Cloud Messaging), which can't be had.
 *
 * It serves http://127.0.0.1:<portal port>/push/ beside the portal stand-in and answers as the
 * portal does: {"result", "code", "message", "data"}.
 *   POST push/register   app, sender, instance  -> {"registration_id"}: one id per app instance
 *                                                   and sender; registering again gives the same id
 *   POST push/unregister registration_id
 *   POST push/send       registration_id and the message's fields (what the portal sends)
 *   GET  push/receive    registration_id          -> the messages waiting for it, oldest first;
 *                                                   they leave the queue
 * In a test: server.push.send(id, data), registration(id), idFor(app), unregister(id).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushService {
    static final String PATH = "/push/";

    /** registration id -> {app, sender, instance, messages[]} */
    private final Map<String, JSONObject> registrations = new LinkedHashMap<>();

    public synchronized void reset() {
        registrations.clear();
    }

    /** The registration id of an app instance for a sender; the same instance and sender keep their id. */
    public synchronized String register(String app, String sender, String instance) throws Exception {
        for (Map.Entry<String, JSONObject> r : registrations.entrySet()) {
            JSONObject v = r.getValue();
            if (v.optString("app").equals(app) && v.optString("sender").equals(sender) && v.optString("instance").equals(instance))
                return r.getKey();
        }
        String id = "push-" + UUID.randomUUID().toString().replace("-", "");
        registrations.put(id, new JSONObject().put("app", app).put("sender", sender).put("instance", instance)
            .put("messages", new JSONArray()));
        return id;
    }

    /** The registration, or null for an unknown id. */
    public synchronized JSONObject registration(String id) {
        return id == null ? null : registrations.get(id);
    }

    /** The newest registration id of an app, or null. */
    public synchronized String idFor(String app) {
        String found = null;
        for (Map.Entry<String, JSONObject> r : registrations.entrySet())
            if (r.getValue().optString("app").equals(app)) found = r.getKey();
        return found;
    }

    /** Drops a registration (as the push service does with stale ids); false when unknown. */
    public synchronized boolean unregister(String id) {
        return registrations.remove(id) != null;
    }

    /** Queues a message for a registration; false when the id is not registered. */
    public synchronized boolean send(String id, JSONObject data) {
        JSONObject r = registration(id);
        if (r == null) return false;
        r.optJSONArray("messages").put(data);
        return true;
    }

    /** The waiting messages of a registration, which leave its queue. */
    public synchronized JSONArray receive(String id) throws Exception {
        JSONObject r = registration(id);
        if (r == null) return null;
        JSONArray out = r.optJSONArray("messages");
        r.put("messages", new JSONArray());
        return out;
    }

    JSONObject handle(String method, String call, Map<String, String> p) throws Exception {
        String id = p.containsKey("registration_id") ? p.get("registration_id") : "";
        switch (method + " " + call) {
            case "POST register": {
                String app = p.containsKey("app") ? p.get("app") : "";
                if (app.isEmpty()) return Api.reply(false, 400, "app missing", null);
                String sender = p.containsKey("sender") ? p.get("sender") : "";
                String instance = p.containsKey("instance") ? p.get("instance") : "";
                return Api.reply(true, 0, "OK", new JSONObject().put("registration_id", register(app, sender, instance)));
            }
            case "POST unregister":
                return unregister(id) ? Api.reply(true, 0, "OK", null) : Api.reply(false, 404, "NotRegistered", null);
            case "POST send": {
                JSONObject data = new JSONObject();
                for (Map.Entry<String, String> e : p.entrySet())
                    if (!e.getKey().equals("registration_id")) data.put(e.getKey(), e.getValue());
                return send(id, data) ? Api.reply(true, 0, "OK", null) : Api.reply(false, 404, "NotRegistered", null);
            }
            case "GET receive": {
                JSONArray messages = receive(id);
                return messages == null ? Api.reply(false, 404, "NotRegistered", null) : Api.reply(true, 0, "OK", messages);
            }
            default:
                return Api.reply(false, 404, "unknown call " + method + " " + call, null);
        }
    }

    void serve(HttpExchange ex) throws IOException {
        byte[] bytes;
        try {
            Map<String, String> p = PortalServer.form(ex.getRequestURI().getRawQuery());
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) body.write(buf, 0, n);
            p.putAll(PortalServer.form(new String(body.toByteArray(), StandardCharsets.UTF_8).trim()));
            bytes = handle(ex.getRequestMethod(), ex.getRequestURI().getPath().substring(PATH.length()), p).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            bytes = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
