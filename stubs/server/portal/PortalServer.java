/*
 * Stand-in for the HomePortal cloud "home portal" server, which can't be had.
 *
 * In-memory, on com.sun.net.httpserver and org.json, seeded from stubs/server/seed.json; replies are
 * computed from that state and calls change it. API under http://127.0.0.1:<port>/REST/api/ (Api.java);
 * the images the app loads (event media, camera snapshots, group images, avatars) are served here too.
 *
 * Seeded account: demo@homeportal.test, password demo1234. Panel user PINs: 1234 and 5678.
 *
 * Run alone:  java -cp <org.json or android-all jar>:<classes> portal.PortalServer [port]   (default 18080)
 * In a test:  PortalServer s = PortalServer.start(18080); ... s.setMode("1", "arm"); ... s.stop();
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class PortalServer {
    public static final int DEFAULT_PORT = 18080;
    static final String API_PATH = "/REST/api/";
    /** Panel modes; a scene's "m=" value indexes this array. */
    static final String[] MODES = {"disarm", "home", "arm"};
    /** How long a relay session or p2p channel lives without being renewed. */
    static final long SESSION_MS = 60000;

    /** A refused call, answered as result false with this code and message. */
    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A change a test makes to the state. */
    public interface Change {
        void apply(JSONObject state) throws Exception;
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);
    private final Api api = new Api(this);
    /** The push service stand-in, served at /push/ beside the API. */
    public final PushService push = new PushService();
    public volatile boolean verbose;
    /** An API whose next call gets an empty reply, as a failed one, or a media file (its f=) whose next download breaks off halfway; null for none. */
    public volatile String failOnce;
    /** An API whose next call gets a success without its data fields; null for none. */
    public volatile String emptyDataOnce;

    JSONObject state;
    final Map<String, JSONObject> sessions = new HashMap<>();       // token -> {user_id, online}
    final Map<String, JSONObject> relays = new HashMap<>();         // relay key id_1 -> {mac, id_2, until}
    final Map<String, JSONObject> channels = new LinkedHashMap<>(); // p2p channel -> {mac, until, ...}
    private final List<String> calls = new ArrayList<>();           // "METHOD api {params}", oldest first
    final Map<String, byte[]> groupImages = new HashMap<>();        // uploaded group images by group id
    long latestReport, latestCapture;                               // latest event times, millis
    private int counter;                                            // last event id

    public static void main(String[] args) throws Exception {
        PortalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.verbose = true;
        System.out.println("Portal stand-in at http://127.0.0.1:" + server.port() + API_PATH);
        DoorbellAp.start(DoorbellAp.DEFAULT_PORT);
        System.out.println("Doorbell access point stand-in at http://127.0.0.1:" + DoorbellAp.DEFAULT_PORT + "/action/");
    }

    /** Starts a server on the port (0: any free one), seeded from -Dportal.seed or stubs/server/seed.json. */
    public static PortalServer start(int port) throws Exception {
        return new PortalServer(port);
    }

    private PortalServer(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.createContext(PushService.PATH, push::serve);
        http.start();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Reseeds the state. Open video channels and relay sessions end; logins stay valid. */
    public synchronized void reset() throws Exception {
        state = new JSONObject(readSeed());
        push.reset();
        relays.clear();
        channels.clear();
        calls.clear();
        groupImages.clear();
        latestReport = latestCapture = counter = 0;
        for (JSONObject e : list(state.getJSONArray("events"))) {
            long t = parseTime(e.optString("time"));
            if (isMedia(e)) latestCapture = Math.max(latestCapture, t);
            else latestReport = Math.max(latestReport, t);
            counter = Math.max(counter, e.optInt("id"));
        }
    }

    /** The live state: change it inside synchronized (server) { ... } or through update(). */
    public synchronized JSONObject state() {
        return state;
    }

    public synchronized void update(Change change) throws Exception {
        change.apply(state);
    }

    /** Changes an area's mode on the panel itself (as at its keypad); logged as an event. */
    public synchronized void setMode(String area, String mode) throws Exception {
        changeMode(area, mode, 1, 0);
    }

    /** Sets a device field on the panel itself (status_open, status_switch ...); logged as an event. */
    public synchronized void setDeviceStatus(String deviceId, String key, Object value) throws Exception {
        JSONObject d = device(deviceId);
        if (d == null) throw new Fail(404, "no device " + deviceId);
        setStatus(d, key, value);
    }

    /** The API calls since the last reset, as "METHOD api {params}". */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** A copy of an open p2p channel ({mac, speaker, answered, keepalives, ...}), or null. */
    public synchronized JSONObject channel(String id) throws JSONException {
        sweep();
        return channels.containsKey(id) ? new JSONObject(channels.get(id).toString()) : null;
    }

    /** The open p2p video channels. */
    public synchronized List<String> openChannels() {
        sweep();
        return new ArrayList<>(channels.keySet());
    }

    // ---------------------------------------------------------------------------------- lookups

    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++)
            if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i));
        return out;
    }

    /** A JSON object from key, value, key, value ... */
    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject find(JSONArray array, String key, String value) {
        for (JSONObject o : list(array))
            if (o.optString(key).equals(value)) return o;
        return null;
    }

    JSONObject panel() {
        return state.optJSONObject("panel");
    }

    JSONArray devices() {
        return state.optJSONArray("devices");
    }

    JSONObject area(String no) {
        return find(panel().optJSONArray("areas"), "area", no);
    }

    JSONObject group(String id) {
        return find(state.optJSONArray("groups"), "id", id);
    }

    JSONObject device(String id) {
        return id == null || id.isEmpty() ? null : find(devices(), "device_id", id);
    }

    JSONObject deviceAt(String area, String zone) {
        for (JSONObject d : list(devices()))
            if (d.optString("area").equals(area) && d.optString("no").equals(zone)) return d;
        return null;
    }

    /** A camera by MAC ("00:1D:94:A1:B2:C3" or "001D94A1B2C3"), as the app takes it from the device id. */
    JSONObject camera(String mac) throws Fail {
        for (JSONObject d : list(devices())) {
            String id = d.optString("device_id");
            if (d.optString("type").matches(".*(ipcam|vdp).*") && id.length() >= 15 && id.substring(3, 15).equalsIgnoreCase(mac.replace(":", "")))
                return d;
        }
        throw new Fail(404, "no camera " + mac);
    }

    JSONObject account(String userId) {
        for (JSONObject a : list(state.optJSONArray("accounts")))
            if (a.optString("user_id").equalsIgnoreCase(userId) || a.optString("mail_address").equalsIgnoreCase(userId)) return a;
        return null;
    }

    JSONObject accountFor(String token) {
        JSONObject session = token == null ? null : sessions.get(token);
        return session == null ? null : account(session.optString("user_id"));
    }

    String newToken(JSONObject account, String pushId) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, obj("user_id", account.optString("user_id"), "online", true));
        if (!pushId.isEmpty()) account.put("push_id", pushId);
        return token;
    }

    /** A device as the app sees it: the seed's device_defaults overlaid by the device's own fields. */
    JSONObject view(JSONObject d) throws JSONException {
        JSONObject v = new JSONObject();
        for (JSONObject src : Arrays.asList(state.optJSONObject("device_defaults"), d))
            for (Iterator<String> it = src.keys(); it.hasNext(); ) {
                String k = it.next();
                v.put(k, src.get(k));
            }
        return v;
    }

    JSONArray deviceViews() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject d : list(devices())) out.put(view(d));
        return out;
    }

    static boolean bypassed(JSONObject d) {
        return "1".equals(d.optString("bypass")) || "1".equals(d.optString("temp_bypass"));
    }

    void needOnline() throws Fail {
        if (!panel().optBoolean("online", true)) throw new Fail(404, "Panel offline");
    }

    boolean pinOk(String pin) {
        return !pin.isEmpty() && find(panel().optJSONArray("pincodes"), "user_code", pin) != null;
    }

    static int level(String s) {
        try {
            return Math.max(0, Math.min(100, Integer.parseInt(s.trim())));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------- events

    static String format(long millis) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(millis);
    }

    static long parseTime(String time) {
        try {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(time).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean isMedia(JSONObject e) {
        return "media".equals(e.optString("event_type"));
    }

    /** Appends an event about a device (or, dev null, about an area) and moves the latest event time. */
    JSONObject addEvent(String cid, JSONObject dev, int area, int user) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject e = obj("id", String.valueOf(++counter), "event_type", cid, "user", String.valueOf(user),
            "name", dev == null ? "" : dev.optString("name"), "type", dev == null ? "" : dev.optString("type"),
            "area", dev == null ? area : dev.optInt("area"), "zone", dev == null ? 0 : dev.optInt("no"),
            "time", format(now), "event_time", format(now));
        state.getJSONArray("events").put(e);
        if (isMedia(e)) latestCapture = Math.max(now, latestCapture + 1);
        else latestReport = Math.max(now, latestReport + 1);
        return e;
    }

    /** A camera capture: a media event whose images or video this server serves. */
    JSONObject capture(JSONObject cam, int images, boolean video) throws JSONException {
        JSONObject e = addEvent("media", cam, 0, 0);
        JSONArray jpg = new JSONArray();
        for (int i = 1; i <= images; i++) jpg.put("/media/get?f=e" + e.optString("id") + "_" + i + ".jpg");
        if (images > 0) e.put("jpg_list", jpg);
        if (video) e.put("video_list", new JSONArray().put("/media/get?f=e" + e.optString("id") + "_1.mp4"));
        return e;
    }

    // ---------------------------------------------------------------------------------- changes

    /** An area's mode change; refused ("Fault") while a door contact in it is open and not bypassed. */
    void changeMode(String areaNo, String mode, int user, int depth) throws Exception {
        JSONObject a = area(areaNo);
        if (a == null) throw new Fail(404, "no area " + areaNo);
        if (!Arrays.asList(MODES).contains(mode)) throw new Fail(400, "unknown mode " + mode);
        for (JSONObject d : list(devices()))
            if (!mode.equals("disarm") && d.optString("area").equals(areaNo) && d.optString("status_open").contains("dc_open") && !bypassed(d))
                throw new Fail(995, "Fault: " + d.optString("name") + " is open");
        if (mode.equals(a.optString("mode"))) return;
        a.put("mode", mode);
        if (mode.equals("disarm")) a.remove("alarm");
        addEvent(mode.equals("disarm") ? "1401" : mode.equals("home") ? "3456" : "3401", null, a.optInt("area"), user);
        runRules("a" + areaNo + ".mode==" + (mode.equals("disarm") ? 0 : mode.equals("arm") ? 1 : 2), depth); // 0 disarm, 1 away, 2 home
    }

    void setStatus(JSONObject d, String key, Object value) throws JSONException {
        String before = d.toString();
        d.put(key, value);
        logChange(d, before, key);
    }

    /** Logs a device's change since before, by the value of key; a door opened in an armed area is a burglary. */
    void logChange(JSONObject d, String before, String key) throws JSONException {
        if (before.equals(d.toString())) return;
        String v = d.optString(key), cid;
        JSONObject a = area(d.optString("area"));
        if (key.equals("status_fault"))
            cid = v.contains("tamper") ? "1383" : v.contains("low_battery") ? "1384" : v.contains("supervision") ? "1381" : "3384";
        else if (key.contains("bypass"))
            cid = "1".equals(v) ? "1570" : "3570";
        else if (v.contains("dc_open") && a != null && !"disarm".equals(a.optString("mode")) && !bypassed(d)) {
            a.put("alarm", "1");
            cid = "1130";
        } else
            cid = v.contains(".on") || v.contains("dc_open") || v.contains("unlock") || v.matches("[1-9]\\d*") ? "1750" : "3750";
        addEvent(cid, d, 0, 0);
    }

    /** panel/device_control: request "1"/"0" is on/off, lock/unlock, capture; shutters "0" down, "1" up or to a level, "2" stop. */
    void control(JSONObject d, String req, String lvl, String hue, String sat) throws Exception {
        String t = d.optString("type"), before = d.toString(), key;
        if (t.matches(".*(ipcam|vdp|ir_cam|out_view).*")) {
            boolean video = req.contains("video") || t.contains("camcoder");
            capture(d, video ? 0 : t.contains("ir_camera") || t.contains("out_view") ? 3 : 1, video);
            return;
        } else if (t.contains("door_lock")) {
            d.put(key = "status_open", new JSONArray().put(req.equals("1") ? "device_status.lock" : "device_status.unlock"));
        } else if (t.contains("shutter") || t.contains("covering")) {
            if (!req.matches("[012]")) throw new Fail(400, "bad shutter request " + req);
            int level = req.equals("0") ? 0 : req.equals("2") ? d.optInt("status_dim_level") : lvl.isEmpty() ? 100 : level(lvl);
            d.put(key = "status_dim_level", String.valueOf(level));
        } else if (t.matches(".*(dimmer|hue|switch).*")) {
            boolean on = req.equals("1");
            if (!lvl.isEmpty() && !t.contains("switch")) d.put("status_dim_level", String.valueOf(level(lvl)));
            if (!hue.isEmpty()) d.put("status_hue", hue);
            if (!sat.isEmpty()) d.put("status_saturation", sat);
            if (d.has("rated_power")) {
                double watts = on ? d.optDouble("rated_power") * (t.contains("dimmer") ? d.optInt("status_dim_level") / 100.0 : 1) : 0;
                d.put("status_power", String.format(Locale.US, "%.1f", watts));
            }
            d.put(key = "status_switch", on ? "device_status.on" : "device_status.off");
        } else {
            throw new Fail(400, d.optString("name") + " can't be controlled");
        }
        logChange(d, before, key);
    }

    /** A scene's "sw=" on a device: on, off, toggle or a level (99 counts as 100). */
    void switchTo(JSONObject d, String sw) throws Exception {
        if (d == null) return;
        if (sw.equals("toggle")) sw = d.optString("status_switch").contains(".on") ? "off" : "on";
        int level = sw.equals("99") ? 100 : level(sw);
        if (sw.matches("on|off")) control(d, sw.equals("on") ? "1" : "0", "", "", "");
        else control(d, level > 0 || d.optString("type").matches(".*(shutter|covering).*") ? "1" : "0", String.valueOf(level), "", "");
    }

    /** Carries out a scene's actions, in the forms the app's Scene.decodeAction reads. */
    void runActions(String actions, int depth) throws Exception {
        for (String token : actions.split("[; ]")) {
            if (token.isEmpty() || token.contains("http")) continue;
            Map<String, String> m = form(token);
            String a = m.get("a"), z = m.get("z"), sw = m.get("sw"), req = m.get("req"), trigger = m.get("trigger");
            if (m.containsKey("g") && sw != null) {
                for (JSONObject d : list(devices()))
                    if (d.optString("group_id").equals(m.get("g"))) switchTo(d, sw);
            } else if (a != null && m.containsKey("m")) {
                changeMode(a, MODES[level(m.get("m")) % 3], 0, depth);
            } else if (z != null && sw != null) {
                switchTo(deviceAt(a, z), sw);
            } else if (req != null) {
                for (JSONObject d : list(devices()))
                    if (d.optString("type").matches(".*(cam|out_view|vdp).*") && d.optString("area").equals(a)
                        && (z == null ? req.contains("all") : d.optString("no").equals(z)))
                        capture(d, req.startsWith("vid") ? 0 : 1, req.startsWith("vid"));
            } else if (z != null && m.containsKey("upic") && deviceAt(a, z) != null) {
                deviceAt(a, z).put("status_upic", m.get("upic"));
            } else if (trigger != null && trigger.startsWith("USR") && depth < 3) {
                applyScene(trigger.substring(3), depth + 1);
            }
        }
    }

    void applyScene(String no, int depth) throws Exception {
        JSONObject scene = find(state.optJSONArray("scenes"), "no", no);
        if (scene == null) throw new Fail(404, "no scene " + no);
        runActions(scene.optString("action"), depth);
    }

    /** Enabled rules (their "cond" starts with 1) holding the clause run their action. */
    void runRules(String clause, int depth) throws Exception {
        for (JSONObject rule : list(state.optJSONArray("rules")))
            if (depth < 3 && rule.optString("cond").startsWith("1") && rule.optString("cond").contains(clause))
                runActions(rule.optString("action"), depth + 1);
    }

    /** Ends p2p channels without keepalive and relay sessions past their time. */
    void sweep() {
        long now = System.currentTimeMillis();
        channels.values().removeIf(c -> c.optLong("until") < now);
        relays.values().removeIf(r -> r.optLong("until") < now);
    }

    // ---------------------------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), host = ex.getRequestHeaders().getFirst("Host");
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody()), out;
            if (path.startsWith(API_PATH)) {
                Api.Req r = new Api.Req(ex.getRequestMethod(), path.substring(API_PATH.length()), ex.getRequestHeaders().getFirst("token"),
                    "http://" + (host != null ? host : "127.0.0.1:" + port()));
                r.params.putAll(query);
                String text = new String(body, UTF_8).trim();
                if (type.startsWith("multipart/")) r.parts = multipart(body, type);
                else if (text.startsWith("{")) r.json = new JSONObject(text);
                else r.params.putAll(form(text));
                if (r.api.equals(failOnce)) {
                    failOnce = null;
                    send(ex, 200, "text/plain", new byte[0]);
                    return;
                }
                if (r.api.equals(emptyDataOnce)) {
                    emptyDataOnce = null;
                    send(ex, 200, "application/json; charset=utf-8", obj("result", true, "code", 0, "message", "", "data", new JSONObject()).toString().getBytes(UTF_8));
                    return;
                }
                synchronized (this) {
                    calls.add(r.method + " " + r.api + " " + new java.util.TreeMap<>(r.params));
                    out = api.handle(r).toString().getBytes(UTF_8);
                }
                if (verbose) System.out.println(r.method + " " + r.api + " " + r.params + " -> " + new String(out, UTF_8));
                send(ex, 200, "application/json; charset=utf-8", out);
            } else {
                synchronized (this) {
                    out = file(path, query);
                }
                if (verbose) System.out.println("GET " + path + " -> " + (out == null ? "404" : out.length + " bytes"));
                if (out != null && String.valueOf(query.get("f")).equals(failOnce)) {
                    failOnce = null;
                    ex.sendResponseHeaders(200, out.length);
                    ex.getResponseBody().write(out, 0, out.length / 2);
                    ex.getResponseBody().flush();
                    ex.close();
                    return;
                }
                if (out == null) send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
                else send(ex, 200, path.endsWith(".png") ? "image/png" : String.valueOf(query.get("f")).endsWith(".mp4") ? "video/mp4" : "image/jpeg", out);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
    }

    /** The bytes at a non-API path, or null: event media, camera snapshots, group images, avatars. */
    private byte[] file(String path, Map<String, String> q) throws Exception {
        sweep();
        Matcher m = Pattern.compile("e(\\d+)_(\\d+)(\\.\\w+)?").matcher(String.valueOf(q.get("f")));
        if (path.equals("/media/get") && m.matches()) {
            JSONObject e = find(state.getJSONArray("events"), "id", m.group(1));
            if (e != null && e.toString().contains("f=" + q.get("f")) && q.get("f").endsWith(".mp4"))
                return VideoClip.make(e.optString("name"));
            if (e != null && e.toString().contains("f=" + q.get("f")))
                return draw(e.optString("name"), e.optString("time") + "  #" + m.group(2), "jpg");
        }
        for (JSONObject r : relays.values())
            if (path.equals("/ipcam/get_image") && r.optString("id_2").equals(q.get("session_id"))
                && r.optString("mac").replace(":", "").equalsIgnoreCase(String.valueOf(q.get("mac")))) {
                r.put("frames", r.optInt("frames") + 1);
                return draw(camera(r.optString("mac")).optString("name"), format(System.currentTimeMillis()) + "  frame " + r.optInt("frames"), "jpg");
            }
        m = Pattern.compile("/group_img/\\w+/(\\w+)\\.jpg").matcher(path);
        if (m.matches() && group(m.group(1)) != null)
            return groupImages.containsKey(m.group(1)) ? groupImages.get(m.group(1)) : draw(group(m.group(1)).optString("name"), "group", "jpg");
        m = Pattern.compile("/avatar/(\\w+)\\.png").matcher(path);
        JSONObject account = m.matches() ? find(state.optJSONArray("accounts"), "id", m.group(1)) : null;
        return account == null ? null : draw(account.optString("user_id").substring(0, 1).toUpperCase(Locale.US), "", "png");
    }

    /** A small picture: a colour from the title, a frame, a disc and the text where the machine has fonts. */
    static byte[] draw(String title, String subtitle, String format) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int c = title.hashCode();
        g.setColor(new Color(40 + (c & 0x7f), 40 + (c >> 8 & 0x7f), 40 + (c >> 16 & 0x7f)));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.drawRect(10, 10, 299, 219);
        g.fillOval(130, 40, 60, 60);
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
            g.drawString(title, 24, 150);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
            g.drawString(subtitle, 24, 180);
        } catch (Throwable noFonts) {
            // shapes only
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Decodes "a=1&b=x%20y"; a name without "=" gets "". */
    static Map<String, String> form(String text) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    /** The parts of a multipart/form-data body, by name. */
    static Map<String, byte[]> multipart(byte[] body, String type) {
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            String content = head < 0 ? "" : part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            if (m.find()) parts.put(m.group(1), content.getBytes(ISO_8859_1));
        }
        return parts;
    }

    private String readSeed() throws IOException {
        for (String p : new String[] {System.getProperty("portal.seed"), "stubs/server/seed.json", "seed.json"})
            if (p != null && new File(p).isFile()) return new String(Files.readAllBytes(new File(p).toPath()), UTF_8);
        try (InputStream in = PortalServer.class.getResourceAsStream("/seed.json")) {
            if (in != null) return new String(readAll(in), UTF_8);
        }
        throw new IOException("seed.json not found (give -Dportal.seed=<path>)");
    }
}
