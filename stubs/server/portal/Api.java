/*
 * Stand-in for the HomePortal cloud "home portal" server, which can't be had: its REST API.
 *
 * A reply is {"result": bool, "code": int, "message": text[, "data": ...]} computed from the PortalServer
 * state (code 0 when done). Calls other than auth/login and register/* need a known "token" header or are
 * answered with code 999 (session over). Runs with the server's lock held.
 */
package portal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import portal.PortalServer.Fail;

import static portal.PortalServer.find;
import static portal.PortalServer.level;
import static portal.PortalServer.list;
import static portal.PortalServer.obj;

class Api {
    /** One call: method, API path after /REST/api/, parameters from query and body, JSON body, multipart parts. */
    static class Req {
        final String method, api, token, base;
        final Map<String, String> params = new HashMap<>();
        JSONObject json;
        Map<String, byte[]> parts = new HashMap<>();

        Req(String method, String api, String token, String base) {
            this.method = method;
            this.api = api;
            this.token = token;
            this.base = base;
        }

        String p(String key) {
            return params.containsKey(key) ? params.get(key).trim() : "";
        }
    }

    private final PortalServer s;

    Api(PortalServer server) {
        s = server;
    }

    static JSONObject reply(boolean ok, int code, String message, Object data) throws Exception {
        return obj("result", ok, "code", code, "message", message, "data", data);
    }

    static JSONObject pick(JSONObject from, String... keys) throws Exception {
        return new JSONObject(from, keys);
    }

    JSONObject handle(Req r) throws Exception {
        s.sweep();
        JSONObject account = s.accountFor(r.token);
        if (r.api.equals("auth/login")) return login(r);
        if (account == null && !r.api.startsWith("register/")) return reply(false, 999, "token unknown, please log in again", null);
        try {
            return reply(true, 0, "OK", route(r, account, s.panel()));
        } catch (Fail f) {
            return reply(false, f.code, f.getMessage(), null);
        }
    }

    private JSONObject login(Req r) throws Exception {
        JSONObject a = s.account(r.p("account")), panel = s.panel();
        if (a == null || !a.optString("password").equals(r.p("password"))) return reply(false, -1, "Wrong account or password", null);
        JSONObject data = pick(a, "user_id", "id", "mail_address", "is_auth", "master", "agent");
        for (String key : new String[] {"mac", "xml_version", "fw_version", "func_actived_list"}) data.put(key, panel.opt(key));
        return reply(true, 0, "OK", data).put("token", s.newToken(a, r.p("android")));
    }

    private Object route(Req r, JSONObject acct, JSONObject panel) throws Exception {
        String api = r.api.replaceFirst("^(panel/pin_code|group/image)/.+", "$1/*"), arg = r.api.substring(r.api.lastIndexOf('/') + 1);
        switch (r.method + " " + api) {
            // ------------------------------------------------------------------ auth, register
            case "GET auth/logout":
                s.sessions.remove(r.token);
                return null;
            case "GET register/forgot":
                if (s.account(r.p("user_id")) == null) throw new Fail(404, "no user data for " + r.p("user_id"));
                return "A reset mail was sent to " + s.account(r.p("user_id")).optString("mail_address");
            case "GET register/check_user_id":
                if (r.p("id").isEmpty() || s.account(r.p("id")) != null) throw new Fail(25, "user id exists");
                return null;
            case "POST register/panel": {
                if (r.p("id").isEmpty() || s.account(r.p("id")) != null) throw new Fail(25, "user id exists");
                if (r.p("passwd").isEmpty() || !r.p("passwd").equals(r.p("passwd_confirm"))) throw new Fail(400, "new passwd error");
                if (!r.p("mac").equalsIgnoreCase(panel.optString("mac"))) throw new Fail(21, "panel " + r.p("mac") + " does not answer");
                int id = 1000;
                for (JSONObject a : list(s.state.getJSONArray("accounts"))) id = Math.max(id, a.optInt("id"));
                s.state.getJSONArray("accounts").put(obj("user_id", r.p("id"), "id", id + 1, "password", r.p("passwd"), "mail_address", r.p("mail"),
                    "is_auth", "1", "master", "0", "agent", false, "send_pn_report", "3", "dealer", r.p("dealer")));
                return null;
            }
            // ------------------------------------------------------------------ panel
            case "GET panel/mode":
                return modes(panel);
            case "POST panel/mode":
                s.needOnline();
                if (!s.pinOk(r.p("pincode"))) throw new Fail(992, "Wrong PIN code");
                s.changeMode(r.p("area"), r.p("mode"), 1, 0);
                return modes(panel);
            case "GET panel/area":
                return panel.optJSONArray("areas");
            case "GET panel/device":
            case "GET panel/device_status":
            case "PUT panel/device":
                return s.deviceViews();
            case "GET panel/status":
                return pick(panel, "acfail", "battery", "tamper");
            case "GET panel/setting":
                return pick(panel, "warning_snd_mute");
            case "GET panel/info":
                return obj("SMS_Balance", panel.optString("sms_balance"));
            case "GET panel/pass_code":
                return pick(panel, "installation_code");
            case "GET panel/online": {
                // "" while the panel's state is what this session was told last
                boolean online = panel.optBoolean("online", true), told = s.sessions.get(r.token).optBoolean("online", true);
                s.sessions.get(r.token).put("online", online);
                return online == told ? "" : online ? "online" : "offline";
            }
            case "GET panel/cycle":
                return obj("model", modes(panel), "device_status", s.deviceViews(),
                    "report_event_latest", obj("time", String.valueOf(s.latestReport)), "capture_latest", obj("time", String.valueOf(s.latestCapture)),
                    "panel_status", pick(panel, "warning_snd_mute", "acfail", "battery", "tamper"));
            case "POST panel/device_control": {
                s.needOnline();
                JSONObject d = device(r, "device_sid");
                s.control(d, r.p("request_value"), r.p("dimmer_power_level"), r.p("hue"), r.p("saturation"));
                return s.view(d);
            }
            case "POST panel/device_set": {
                s.needOnline();
                JSONObject d = device(r, "device_sid");
                for (String k : new String[] {"name", "attr", "latch", "always_on", "normal_open", "reserved_bit0", "reserved_bit3", "reserved_bit4", "reserved_bit7"})
                    if (r.params.containsKey(k)) d.put(k, r.p(k));
                if (!r.p("group").isEmpty()) d.put("device_group", r.p("group"));
                if (!r.p("new_area").isEmpty()) d.put("area", r.p("new_area"));
                if (!r.p("new_zone").isEmpty()) d.put("no", r.p("new_zone"));
                if (r.params.containsKey("bypass")) s.setStatus(d, "bypass", r.p("bypass"));
                return s.view(d);
            }
            case "POST device/bypass":
                s.needOnline();
                if (r.json == null) throw new Fail(400, "JSON body expected");
                for (JSONObject b : list(r.json.optJSONArray("devices"))) {
                    if (s.device(b.optString("device_id")) == null) throw new Fail(404, "no device " + b.optString("device_id"));
                    s.setStatus(s.device(b.optString("device_id")), "temp_bypass", b.optString("temp_bypass"));
                }
                if (r.json.has("warning_snd_mute")) panel.put("warning_snd_mute", r.json.optString("warning_snd_mute"));
                return s.deviceViews();
            case "GET panel/pin_code":
            case "PUT panel/pin_code":
                return panel.optJSONArray("pincodes");
            case "GET panel/pin_code/*":
                if (!s.pinOk(arg)) throw new Fail(992, "Wrong PIN code");
                return null;
            case "POST panel/pin_code":
            case "DELETE panel/pin_code": {
                JSONObject pin = find(panel.optJSONArray("pincodes"), "no", r.p("number"));
                boolean clear = r.method.equals("DELETE");
                if (pin == null && clear) throw new Fail(404, "no user " + r.p("number"));
                if (!clear && !r.p("pincode").matches("\\d{4}")) throw new Fail(400, "a PIN code has 4 digits");
                if (pin == null) panel.getJSONArray("pincodes").put(pin = obj("no", r.p("number")));
                pin.put("area", r.p("area").isEmpty() ? "1" : r.p("area")).put("user_code", clear ? "" : r.p("pincode"))
                    .put("user_name", clear ? "" : r.p("name")).put("latch", clear || r.p("latch").isEmpty() ? "0" : r.p("latch"));
                return panel.optJSONArray("pincodes");
            }
            case "POST panel/trigger/alarm": {
                s.needOnline();
                JSONObject a = s.area(r.p("area"));
                if (a == null) throw new Fail(404, "no area " + r.p("area"));
                // response type (Scene.respString in the app) 5..19 -> Contact ID event
                String[] cids = "1130 1110 1100 1154 1122 1120 1101 1110 1162 1130 1122 1120 1120 1151 1158".split(" ");
                int resp = level(r.p("resp"));
                a.put("alarm", "1");
                return s.addEvent(resp >= 5 && resp < 20 ? cids[resp - 5] : "1120", null, a.optInt("area"), 1);
            }
            // ------------------------------------------------------------------ devices
            case "POST device/thermostat": {
                s.needOnline();
                JSONObject d = device(r, "device_id");
                String before = d.toString(), mode = r.p("mode"), away = r.p("thermo_mode").equals("240") ? "_away" : "";
                if (!d.optString("type").matches(".*(thermostat|radiator).*")) throw new Fail(400, d.optString("name") + " is no thermostat");
                if (mode.equals("P")) {
                    d.put("thermo_setpoint" + away, r.p("thermo_setpoint")).put("thermo_c_setpoint" + away, r.p("thermo_c_setpoint"));
                    d.put("thermo_mode", r.p("thermo_mode"));
                } else if (mode.equals("F")) {
                    d.put("thermo_fan_mode", r.p("thermo_fan_mode"));
                } else if (mode.equals("S")) {
                    d.put("thermo_schd_setting", r.p("thermo_schd_mode"));
                } else {
                    throw new Fail(400, "bad thermostat mode " + mode);
                }
                s.logChange(d, before, "thermo_mode");
                return s.view(d);
            }
            case "POST device/wss_control":
                // button value n is scene 9900 + n (xml 3), or n - 79 (xml 2)
                s.needOnline();
                for (String no : new String[] {String.valueOf(level(r.p("sceneNo")) + 9900), String.valueOf(level(r.p("sceneNo")) - 79), r.p("sceneNo")})
                    if (find(s.state.optJSONArray("scenes"), "no", no) != null) {
                        s.applyScene(no, 0);
                        return null;
                    }
                throw new Fail(404, "no scene for button " + r.p("sceneNo"));
            case "POST device/upic5_control": {
                s.needOnline();
                JSONObject d = device(r, "device_sid");
                if (!d.optString("type").contains("upic")) throw new Fail(400, d.optString("name") + " is no UPIC");
                return s.view(d.put("status_upic", r.p("deviceIndex") + ":" + r.p("controlNo")));
            }
            case "GET device/total_energy":
                return energy(r);
            // ------------------------------------------------------------------ home automation
            case "GET ha/scenes":
                return s.state.optJSONArray("scenes");
            case "POST ha/scene_apply":
                s.needOnline();
                s.applyScene(r.p("sn"), 0);
                return null;
            case "GET ha/rules":
                return s.state.optJSONArray("rules");
            case "PUT ha/rule_enable": {
                JSONObject rule = find(s.state.optJSONArray("rules"), "no", r.p("no"));
                if (rule == null) throw new Fail(404, "no rule " + r.p("no"));
                if (!r.p("enable").matches("[01]")) throw new Fail(400, "enable is 0 or 1");
                return rule.put("cond", r.p("enable") + rule.optString("cond", " ").substring(1));
            }
            // ------------------------------------------------------------------ groups
            case "GET group/groups":
                return groups(r, acct);
            case "POST group/group_data": {
                JSONArray groups = s.state.getJSONArray("groups");
                if (groups.length() >= 5) throw new Fail(409, "You can add at most five groups.");
                if (r.p("group_name").isEmpty()) throw new Fail(400, "group name missing");
                int id = 0;
                for (JSONObject g : list(groups)) id = Math.max(id, g.optInt("id"));
                JSONObject g = obj("id", String.valueOf(id + 1), "name", r.p("group_name"), "img_ver", 1);
                groups.put(g);
                if (s.device(r.p("device_id")) != null) s.device(r.p("device_id")).put("group_id", g.optString("id"));
                return g;
            }
            case "PUT group/group_data":
                if (r.p("group_name").isEmpty()) throw new Fail(400, "group name missing");
                return group(r.p("group_id")).put("name", r.p("group_name"));
            case "DELETE group/group_data": {
                // group_ids is comma-joined, maybe with a trailing comma
                JSONArray groups = s.state.getJSONArray("groups");
                int before = groups.length();
                for (String id : r.p("group_ids").split(","))
                    for (int i = groups.length() - 1; i >= 0; i--)
                        if (groups.getJSONObject(i).optString("id").equals(id.trim())) {
                            groups.remove(i);
                            s.groupImages.remove(id.trim());
                            for (JSONObject d : list(s.devices()))
                                if (d.optString("group_id").equals(id.trim())) d.put("group_id", "");
                        }
                if (groups.length() == before) throw new Fail(404, "no group " + r.p("group_ids"));
                return groups(r, acct);
            }
            case "GET group/group_devices": {
                JSONArray devices = new JSONArray();
                String id = group(r.p("group_id")).optString("id");
                for (JSONObject d : list(s.devices()))
                    if (d.optString("group_id").equals(id)) devices.put(s.view(d));
                return obj("group_id", r.p("group_id"), "devices", devices);
            }
            case "POST group/group_devices":
            case "PUT group/group_devices":
            case "DELETE group/group_devices": {
                // POST adds to group_id, PUT moves from old_group_id to target_group_id, DELETE takes out of group_id
                JSONObject d = s.device(r.p("device_id"));
                if (d == null) throw new Fail(404, "no device " + r.p("device_id"));
                String from = r.method.equals("PUT") ? r.p("old_group_id") : r.p("group_id");
                String to = r.method.equals("DELETE") ? "" : r.method.equals("PUT") ? r.p("target_group_id") : r.p("group_id");
                if (!r.method.equals("POST") && !d.optString("group_id").equals(from)) throw new Fail(400, d.optString("name") + " is not in group " + from);
                return s.view(d.put("group_id", to.isEmpty() ? "" : group(to).optString("id")));
            }
            case "POST group/image/*": {
                JSONObject g = group(arg);
                byte[] img = r.parts.get("group_img");
                if (img == null || img.length == 0) throw new Fail(400, "multipart part group_img missing");
                s.groupImages.put(arg, img);
                return obj("img_url", imageUrl(r, acct, g.put("img_ver", g.optInt("img_ver") + 1)));
            }
            // ------------------------------------------------------------------ events
            case "GET event/all":
                return events(r);
            case "GET event/all_latest":
                return obj("time", String.valueOf(Math.max(s.latestReport, s.latestCapture)));
            // ------------------------------------------------------------------ user
            case "GET user/avatar":
                return obj("avatar", r.base + "/avatar/" + acct.opt("id") + ".png");
            case "GET user/report":
                return pick(acct, "mail_address", "mobile_phone", "send_email_report", "send_pn_report", "send_sms_report");
            case "POST user/pushed":
                return setLevel(acct, "send_pn_report", r.p("level"));
            case "POST user/sms_report":
                return setLevel(acct, "send_sms_report", r.p("main_level"));
            case "POST user/mail_report":
                return setLevel(acct, "send_email_report", r.p("main_level"));
            case "GET user/mail_report": {
                JSONArray mails = new JSONArray();
                List<JSONObject> all = new ArrayList<>(list(acct.optJSONArray("extra_mails")));
                all.add(0, acct);
                for (JSONObject m : all)
                    mails.put(pick(m, "mail_address", "send_email_report").put("mac", panel.optString("mac")).put("is_dealer", m.optString("is_dealer", "0")));
                return mails;
            }
            case "POST user/mobile_token":
                if (s.push.registration(r.p("android")) == null) throw new Fail(400, "NotRegistered: unknown push registration id");
                acct.put("push_id", r.p("android"));
                return null;
            case "GET user/language":
                return acct.optString("language", "en-us");
            case "POST user/password":
                if (!acct.optString("password").equals(r.p("passwd"))) throw new Fail(403, "passwd error: old password is wrong");
                if (r.p("new_passwd").length() < 4 || !r.p("new_passwd").equals(r.p("confirm_passwd")))
                    throw new Fail(400, "new passwd error: new password and confirmation differ or are too short");
                acct.put("password", r.p("new_passwd"));
                return null;
            // ------------------------------------------------------------------ cameras
            case "PUT ipcam/limit":
                return videoAllowed(panel);
            case "GET ipcam/key": {
                // a relay session: id_1 renews it through ipcam/video, id_2 fetches snapshots
                onlineCamera(r);
                JSONObject relay = obj("mac", r.p("ipcam_mac"), "id_1", UUID.randomUUID().toString(),
                    "id_2", UUID.randomUUID().toString(), "until", System.currentTimeMillis() + PortalServer.SESSION_MS);
                s.relays.put(relay.optString("id_1"), relay);
                return pick(relay, "id_1", "id_2");
            }
            case "POST ipcam/video": {
                onlineCamera(r);
                JSONObject relay = s.relays.get(r.p("ipcam_session"));
                if (relay == null || !relay.optString("mac").equalsIgnoreCase(r.p("ipcam_mac"))) throw new Fail(404, "relay session over");
                relay.put("until", System.currentTimeMillis() + PortalServer.SESSION_MS);
                return obj("ipcam_url", r.base + "/ipcam");
            }
            case "POST ipcam/p2p_video": {
                JSONObject cam = onlineCamera(r);
                videoAllowed(panel);
                String channel = "p2p-" + UUID.randomUUID().toString().substring(0, 8);
                s.channels.put(channel, obj("mac", r.p("ipcam_mac"), "device_id", cam.optString("device_id"), "session", r.p("p2p_session"),
                    "role", r.p("p2p_role"), "video", r.p("enable_video"), "audio", r.p("enable_audio"), "speaker", "mute",
                    "until", System.currentTimeMillis() + PortalServer.SESSION_MS));
                return obj("p2p_channel", channel);
            }
            case "PUT ipcam/p2p_video":
                return channel(r).put("until", System.currentTimeMillis() + PortalServer.SESSION_MS);
            case "DELETE ipcam/p2p_video":
                channel(r);
                return s.channels.remove(r.p("p2p_channel"));
            case "POST ipcam/speak_op":
                if (!r.p("action").matches("mute|unmute")) throw new Fail(400, "action is mute or unmute");
                return channel(r).put("speaker", r.p("action"));
            case "POST ipcam/answer":
                s.camera(r.p("ipcam_mac")).put("call_state", "answered");
                return channel(r).put("answered", true);
            case "POST ipcam/hangup":
                s.camera(r.p("ipcam_mac")).put("call_state", "idle");
                s.channels.remove(r.p("p2p_channel"));
                return null;
            case "POST ipcam/media/img":
            case "POST ipcam/media/video":
                return absolute(r, s.capture(onlineCamera(r), api.endsWith("img") ? 1 : 0, api.endsWith("video")));
            default:
                throw new Fail(404, "unknown API " + r.method + " " + r.api);
        }
    }

    // ---------------------------------------------------------------------------------- helpers

    private static JSONArray modes(JSONObject panel) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject a : list(panel.optJSONArray("areas"))) out.put(pick(a, "area", "mode"));
        return out;
    }

    /** The device named by its id parameter, else by area and zone. */
    private JSONObject device(Req r, String idKey) throws Fail {
        JSONObject d = s.device(r.p(idKey)) != null ? s.device(r.p(idKey)) : s.deviceAt(r.p("area"), r.p("zone"));
        if (d == null) throw new Fail(404, "no device " + r.p(idKey) + " (area " + r.p("area") + " zone " + r.p("zone") + ")");
        return d;
    }

    private JSONObject group(String id) throws Fail {
        if (s.group(id) == null) throw new Fail(404, "no group " + id);
        return s.group(id);
    }

    /** A group image URL as the app's GroupPhotoCacher reads it: .../<user id>/<group id>.jpg?_t=<version>. */
    private static String imageUrl(Req r, JSONObject acct, JSONObject g) {
        return r.base + "/group_img/" + acct.opt("id") + "/" + g.optString("id") + ".jpg?_t=" + g.optInt("img_ver");
    }

    private JSONArray groups(Req r, JSONObject acct) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject g : list(s.state.optJSONArray("groups"))) out.put(pick(g, "id", "name").put("img_url", imageUrl(r, acct, g)));
        return out;
    }

    private static JSONObject setLevel(JSONObject acct, String key, String level) throws Exception {
        if (!level.matches("[0-3]")) throw new Fail(400, "report level is 0 to 3");
        return pick(acct.put(key, level), key);
    }

    private JSONObject onlineCamera(Req r) throws Exception {
        JSONObject cam = s.camera(r.p("ipcam_mac"));
        if (!"1".equals(cam.optString("online", "1"))) throw new Fail(404, cam.optString("name") + " is offline");
        return cam;
    }

    private JSONObject channel(Req r) throws Fail {
        JSONObject c = s.channels.get(r.p("p2p_channel"));
        if (c == null || !c.optString("mac").equalsIgnoreCase(r.p("ipcam_mac"))) throw new Fail(404, "p2p channel closed");
        return c;
    }

    /** The video service plan: video activated, and fewer open p2p channels than the panel's p2p_limit. */
    private JSONObject videoAllowed(JSONObject panel) throws Exception {
        int limit = panel.optInt("p2p_limit", 2);
        JSONObject func = panel.optJSONObject("func_actived_list");
        if (func == null || func.optInt("video") != 1) throw new Fail(403, "service plan failed: video not activated");
        if (s.channels.size() >= limit) throw new Fail(409, "service plan failed: " + limit + " video channels in use");
        return obj("limit", limit, "used", s.channels.size());
    }

    /** An event with its media paths turned into URLs on this server. */
    private static JSONObject absolute(Req r, JSONObject e) throws Exception {
        JSONObject out = new JSONObject(e.toString());
        for (String key : new String[] {"jpg_list", "video_list"})
            for (int i = 0; out.optJSONArray(key) != null && i < out.optJSONArray(key).length(); i++)
                if (out.getJSONArray(key).getString(i).startsWith("/")) out.getJSONArray(key).put(i, r.base + out.getJSONArray(key).getString(i));
        return out;
    }

    /** event/all: newest first, page_num pages of event_page_size; is_merge=1 includes media; event_date is yyyy/MM/dd. */
    private JSONArray events(Req r) throws Exception {
        List<JSONObject> all = list(s.state.getJSONArray("events"));
        all.sort((a, b) -> {
            int c = Long.compare(PortalServer.parseTime(b.optString("time")), PortalServer.parseTime(a.optString("time")));
            return c != 0 ? c : Integer.compare(b.optInt("id"), a.optInt("id"));
        });
        int max = Math.max(1, level(r.p("page_num"))) * s.panel().optInt("event_page_size", 10);
        JSONArray out = new JSONArray();
        for (JSONObject e : all)
            if (out.length() < max && (r.p("is_merge").equals("1") || !PortalServer.isMedia(e)) && e.optString("time").startsWith(r.p("event_date")))
                out.put(absolute(r, e));
        return out;
    }

    /** device/total_energy: one bar a day for the last "day" days, today last, from the seed's daily use, as the seed writes each. */
    private JSONArray energy(Req r) throws Exception {
        JSONObject d = device(r, "device_id");
        if (!d.optString("type").contains("meter")) throw new Fail(400, d.optString("name") + " has no meter");
        JSONObject energy = s.state.optJSONObject("energy");
        JSONArray days = energy == null ? null : energy.optJSONArray(d.optString("device_id")), out = new JSONArray();
        int n = Math.max(1, level(r.p("day").isEmpty() ? "6" : r.p("day"))), k = (days == null ? 0 : days.length()) - n;
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1 - n);
        for (int i = 0; i < n; i++, k++, day.add(Calendar.DAY_OF_MONTH, 1))
            out.put(obj("time", String.format("%tF 00:00:00", day), "status_power", String.valueOf(k >= 0 && days != null ? days.opt(k) : 0),
                "status_total_energy", d.optString("status_total_energy", "0")));
        return out;
    }
}
