/*
 * The phone side of the push stand-in (PushService is the service side): Google's push client,
 * which can't be had, wakes the app for a message and starts its GcmIntentService with the
 * message's data as extras (action com.google.android.c2dm.intent.RECEIVE), as GCM's receiver does.
 * deliver() does that inside the Robolectric host; doorbell() and event() build the messages the
 * portal sends: a doorbell ring (category "VDP call", cid_type "2", marked ringing) and an alarm.
 */
package portal;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.garlenex.homeportal.main.gcm.GcmIntentService;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

public class PushDelivery {
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Starts the app's GcmIntentService with the message, as the push service does on the phone. */
    public static void deliver(Map<String, String> message) {
        Intent intent = new Intent(RECEIVE);
        for (Map.Entry<String, String> e : message.entrySet())
            intent.putExtra(e.getKey(), e.getValue());
        ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
        try { // let the service's worker thread handle the message before the service ends
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            Shadows.shadowOf((Looper) looper.get(service.get())).idle();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        service.destroy();
    }

    /** The doorbell at deviceId rings: the portal marks the call and pushes this message. */
    public static Map<String, String> doorbell(PortalServer server, String deviceId) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        server.update(state -> {
            JSONObject d = device(state, deviceId);
            d.put("call_state", "ringing");
            m.put("category", "VDP call");
            m.put("cid_type", "2");
            m.put("area", d.optString("area"));
            m.put("zone", d.optString("no"));
            m.put("device_name", d.optString("name"));
            m.put("message", d.optString("name") + " is ringing");
        });
        return m;
    }

    /** An alarm event from the device at deviceId. */
    public static Map<String, String> event(PortalServer server, String deviceId, String category) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        server.update(state -> {
            JSONObject d = device(state, deviceId);
            m.put("category", category);
            m.put("cid_type", "2");
            m.put("area", d.optString("area"));
            m.put("zone", d.optString("no"));
            m.put("device_name", d.optString("name"));
            m.put("message", category + ": " + d.optString("name"));
        });
        return m;
    }

    private static JSONObject device(JSONObject state, String deviceId) throws Exception {
        for (int i = 0; i < state.getJSONArray("devices").length(); i++) {
            JSONObject d = state.getJSONArray("devices").getJSONObject(i);
            if (deviceId.equals(d.optString("device_id"))) return d;
        }
        throw new IllegalArgumentException("no device " + deviceId);
    }
}
