/*
 * Stand-in for the video doorbell's own access-point API, which can't be had: in setup mode the
 * doorbell opens a Wi-Fi network of its own and answers plain HTTP at its address there
 * (SetupWizardActivity.DEVICE_AP_URL, this machine here). The app's setup wizards call:
 *   GET  action/wlSiteSurveyList  the networks the doorbell sees: {"result":1,"aps":[{ssid,signal_level,auth_mode,encryp_type}]}
 *   POST action/wirelessConnect   join one (ip_way, ssid, auth_mode, wpapsk, encryp_type, default_key_id, key)
 *   POST action/doLearn           name the doorbell and learn it to the panel (panel_mac, dev_name)
 *   POST action/wirelessPost      save the joined network for after the restart (same keys as wirelessConnect)
 *   GET  action/reset             restart into normal mode
 *   GET  action/xmppGet           the cloud link: {"updates":{"status":"Connected"|"Disconnected"}}
 * Each answers {"result":1} or {"result":0,"message":...} from this object's own state.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorbellAp {
    public static final int DEFAULT_PORT = 18081;

    private final HttpServer http;
    /** The networks the doorbell sees, by ssid: {ssid, signal_level, auth_mode, encryp_type, password}. */
    private final Map<String, JSONObject> networks = new LinkedHashMap<>();
    private String joined;        // ssid of the network it joined, or null
    private String saved;         // ssid saved for after the restart, or null
    private String name;          // the name it was given
    private String panelMac;      // the panel it was learned to
    private int resets;
    /** Every call as "METHOD action/name". */
    private final List<String> calls = new ArrayList<>();
    /** An action whose next call gets an empty reply, as one the doorbell never answered; null for none. */
    public volatile String failOnce;

    public static DoorbellAp start(int port) throws IOException {
        return new DoorbellAp(port);
    }

    private DoorbellAp(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Back to a doorbell fresh from the box, seeing three networks. */
    public synchronized void reset() {
        networks.clear();
        addNetwork("HomeNet", 70, "WPA2PSK", "AES", "homepass1");
        addNetwork("Neighbour", 40, "WPA2PSK", "AES", "secret99");
        addNetwork("Cafe", 10, "OPEN", "NONE", "");
        joined = saved = name = panelMac = null;
        resets = 0;
        calls.clear();
    }

    public synchronized void addNetwork(String ssid, int level, String auth, String enc, String password) {
        try {
            networks.put(ssid, new JSONObject().put("ssid", ssid).put("signal_level", level + "/100")
                    .put("auth_mode", auth).put("encryp_type", enc).put("password", password));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String joined() { return joined; }
    public synchronized String saved() { return saved; }
    public synchronized String name() { return name; }
    public synchronized String panelMac() { return panelMac; }
    public synchronized int resets() { return resets; }
    public synchronized List<String> calls() { return new ArrayList<>(calls); }

    private void serve(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().replaceFirst("^/", "").equals(failOnce)) {
            failOnce = null;
            ex.sendResponseHeaders(200, -1);
            ex.close();
            return;
        }
        JSONObject reply;
        try {
            String action = ex.getRequestURI().getPath().replaceFirst("^/", "");
            Map<String, String> form = PortalServer.form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            synchronized (this) {
                calls.add(ex.getRequestMethod() + " " + action);
                reply = answer(action, form);
            }
        } catch (Exception e) {
            reply = fail(String.valueOf(e));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String action, Map<String, String> form) throws JSONException {
        switch (action) {
            case "action/wlSiteSurveyList": {
                JSONArray aps = new JSONArray();
                for (JSONObject n : networks.values()) {
                    JSONObject ap = new JSONObject(n.toString());
                    ap.remove("password");
                    aps.put(ap);
                }
                return ok().put("aps", aps);
            }
            case "action/wirelessConnect": {
                JSONObject n = networks.get(form.get("ssid"));
                if (n == null) return fail("no network " + form.get("ssid"));
                if (!n.getString("password").equals(form.getOrDefault("wpapsk", ""))) {
                    joined = null;
                    return fail("wrong password");
                }
                joined = n.getString("ssid");
                return ok();
            }
            case "action/doLearn": {
                if (joined == null) return fail("not on a network");
                String devName = form.get("dev_name");
                if (devName == null || devName.trim().isEmpty()) return fail("no name");
                name = devName;
                panelMac = form.get("panel_mac");
                return ok();
            }
            case "action/wirelessPost": {
                if (joined == null || !joined.equals(form.get("ssid"))) return fail("not joined to " + form.get("ssid"));
                saved = joined;
                return ok();
            }
            case "action/reset":
                resets++;
                return ok();
            case "action/xmppGet":
                return ok().put("updates", new JSONObject().put("status", joined != null ? "Connected" : "Disconnected"));
            default:
                return fail("unknown " + action);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", 1);
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("result", 0).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
