/*
 * Wraps one device record from the panel as a string map of fields such as area, zone ("no"),
 * type, name and status values, and turns them into display text, icon resources, type and status
 * checks, and control requests. Status fields such as status_open and status_fault hold JSON array
 * text. The text methods map each entry to a string resource named "trans_004_" plus the entry,
 * with dots turned into underscores. Control methods write the expected state into the map first,
 * then post a DeviceControl request, which sets the hold time that isReadyToUpdate reports on.
 */
package com.garlenex.homeportal.main.device;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.OnTaskStatus;
import com.garlenex.homeportal.parser.auth.LoginToken;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds raw field values by key; a missing key gives null from get, and the plain getters below
 * pass that null on unchanged.
 */
public class Device extends HashMap<String, String> {

    /**
     * Group codes parsed from device_group; GROUP_BOTH makes both isTypeSensor and
     * isTypeAutomation return true.
     */
    public static final int GROUP_SENSOR = 0;
    public static final int GROUP_AUTOMATION = 1;
    public static final int GROUP_BOTH = 2;

    /**
     * Hold time of 30 seconds in milliseconds, set while a control request runs; a successful
     * reply shortens it to a third, 10 seconds.
     */
    public static final long MAX_DEVICE_DELAY_UPDATE = 30 * 1000;


    /**
     * Maps the exact raw type value to its drawable; entries set to 0 make getIconResID return 0,
     * while only types absent from the map fall back to device_unknown.
     */
    private static HashMap<String, Integer> mapDeviceIcon = new HashMap<String, Integer>() {{
        put("device_type.unknown", R.drawable.device_unknown);
        put("device_type.panel", 0);
        put("device_type.remote_controller", R.drawable.device_remote_controller);
        put("device_type.door_contact", R.drawable.device_door_contact);
        put("device_type.wired_sensor", R.drawable.device_wired_sensor);
        put("device_type.pendant", 0);
        put("device_type.ir_sensor", R.drawable.device_pir_sensor);
        put("device_type.smoke_sensor", R.drawable.device_smoke_detector);
        put("device_type.gas", R.drawable.device_icon_gas);
        put("device_type.universal_tx", R.drawable.device_univeral_transmitter);
        put("device_type.remote_keypad", R.drawable.device_remote_keypad_tag);
        put("device_type.glass_sensor", 0);
        put("device_type.water_sensor", R.drawable.device_water_sensor);
        put("device_type.night_switch", R.drawable.device_night_switch);
        put("device_type.fix_panic", R.drawable.device_panic_button);
        put("device_type.co_detector", R.drawable.device_co_detector);
        put("device_type.pic", 0);
        put("device_type.door_lock", R.drawable.device_door_lock);
        put("device_type.ir_camera", R.drawable.device_pir_cam);
        put("device_type.ir_camcoder", R.drawable.device_pir_cam); // same as "device_type.ir_camera"
        put("device_type.power_switch_sensor", R.drawable.device_power_switch);
        put("device_type.temperature_sensor", R.drawable.device_temperature_sensor);
        put("device_type.power_switch_meter", R.drawable.device_power_switch_meter);
        put("device_type.power_meter", R.drawable.device_kwh);
        put("device_type.thermostat", R.drawable.device_thermostat);
        put("device_type.room_sensor", R.drawable.device_room_sensor);
        put("device_type.relative_humidity", 0);
        put("device_type.smoke_detector", R.drawable.device_smoke_detector);
        put("device_type.heater", 0);
        put("device_type.heat_detector", R.drawable.device_heat_detector);
        put("device_type.keypad", R.drawable.device_remote_keypad_tag); // same as "device_type.remote_keypad"
        put("device_type.tag_reader", R.drawable.device_tag_reader);
        put("device_type.bx", R.drawable.device_outdoor_siren);
        put("device_type.siren", R.drawable.device_indoor_siren);
        put("device_type.repeater", R.drawable.device_repeater);
        put("device_type.heat_meter", 0);
        put("device_type.water_meter", 0);
        put("device_type.gas_meter", 0);
        put("device_type.dimmer", R.drawable.device_dimmer_off);
        put("device_type.switch", R.drawable.device_light_switch);
        put("device_type.out_view", R.drawable.device_pir_cam); // same as "device_type.ir_camera"
        put("device_type.fall_sensor", R.drawable.device_fall_sensor);
        put("device_type.dimmer_meter", R.drawable.device_dimmer_meter_off);

        put("device_type.wrist_tx", R.drawable.device_fall_sensor);

        put("device_type.glass", 0);
        put("device_type.radon", 0);
        put("device_type.ep", 0);
        put("device_type.khl", 0);
        put("device_type.pir", R.drawable.device_pir_sensor);
        put("device_type.eir", R.drawable.device_pir_sensor);

        put("device_type.dect", R.drawable.device_voice_satellite);
        put("device_type.pct_r", 0);
        put("device_type.nt", 0);
        put("device_type.ut", R.drawable.device_ut);
        put("device_type.tg9", 0);
        put("device_type.tsh", R.drawable.device_radiator);
        put("device_type.tsl", R.drawable.device_thermostat);
        put("device_type.wtggps", 0);
        put("device_type.718", 0);
        put("device_type.hrrs", 0);
        put("device_type.wtrv", R.drawable.device_voice_satellite);
        put("device_type.falla", R.drawable.device_fall_sensor); // same as "device_type.fall_sensor"
        put("device_type.fallc", R.drawable.device_fall_sensor); // same as "device_type.fall_sensor"
        put("device_type.808rv", R.drawable.device_voice_satellite);
        put("device_type.sdx", R.drawable.device_smoke_detector);
        put("device_type.wtr", R.drawable.device_fall_sensor); // same as "device_type.fall_sensor"
        put("device_type.ipcam", R.drawable.device_pir_camera);

        put("device_type.vdp", R.drawable.device_pir_camera);
        put("device_type.ir", R.drawable.device_pir_sensor);
        put("device_type.door_lock_secure", R.drawable.device_door_lock);
        put("device_type.upic", R.drawable.device_upic5);
        put("device_type.shutter", R.drawable.device_shutter_control);
        put("device_type.hue", R.drawable.device_colorlight);
        put("device_type.light_meter", R.drawable.device_lux);
        put("device_type.glass", R.drawable.device_shatter);
        put("device_type.video_door_phone", R.drawable.device_videodoor);
        put("device_type.wss", R.drawable.device_scn);
        put("device_type.window_covering", R.drawable.device_shutter_control);
        put("device_type.radiator", R.drawable.device_radiator);

    }};

    /**
     * Wall-clock time in milliseconds before which isReadyToUpdate reports false; the starting
     * value 0 means ready at once.
     */
    protected long mDelayUpdateTime = 0;
    /**
     * Short tag naming what set the last hold, such as "ReqCtrl", "ReqCtrl=true" or "DimmerDelay".
     */
    protected String mDelayUpdateHint = "";
    /**
     * Stays GROUP_SENSOR until initValue parses a number from device_group.
     */
    protected int mGroup = GROUP_SENSOR;

    public Device() {
    }

    public void setDelayUpadateTime(long nMilliSecDelay, String hint) {
        // The deadline is absolute: a delay of 5000 set at time T holds until T+5000, and a delay
        // of 0 releases as soon as the clock moves past the current time.
        mDelayUpdateTime = System.currentTimeMillis() + nMilliSecDelay;
        mDelayUpdateHint = hint;
    }

    public boolean isReadyToUpdate() {
        // Strict comparison, so the device is still held during the exact deadline millisecond.
        return System.currentTimeMillis() > mDelayUpdateTime;
    }

    public String getDelayUpdateHint() {
        return mDelayUpdateHint;
    }

    public void initValue() {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so a missing or bad device_group leaves mGroup unchanged.
            mGroup = Integer.parseInt(get("device_group"));
        } catch (NumberFormatException ex) {
            // DO NOTHING
        }

    }

    //--------------------------------------------------------
    //   string
    //--------------------------------------------------------
    public String getStrName() {
        // Never returns null, so getStrNameOrZone can test isEmpty directly.
        String name = get("name");
        if (name == null)
            name = "";
        return name;
    }

    public String getStrArea() {
        // Empty on single-area accounts; getStrAreaNameOrAreaZone and getStrAreaOrType test for
        // that to decide whether to add an area prefix.
        return LoginToken.isMultiArea() ? (Resource.getString(R.string.trans_001_common_area) + ' ' + getArea()) : "";
    }

    public String getEquipTemplates() {
        String templates = get("equipment_templates");
        if (templates == null)
            templates = "";
        return templates;
    }

    public String getStrZone() {
        String zoneText = Resource.getString(R.string.trans_001_common_zone) + ' ' + getZone();
        return zoneText;
    }

    // Return, ex. "Area 1 Zone 3"
    public static String getStrAreaZone(String area, String zone) {
        String zoneText = Resource.getString(R.string.trans_001_common_zone) + ' ' + zone;
        // Only multi-area accounts get the area prefix; otherwise the result is just "Zone 3".
        if ( LoginToken.isMultiArea() )
            zoneText = Resource.getString(R.string.trans_001_common_area) + ' ' + area + ' ' + zoneText;
        return zoneText;
    }

    // Return, ex. "Area 1 Zone 3"
    public String getStrAreaZone() {
        return getStrAreaZone(getArea(), getZone());
    }

    // Return name or zone of device
    public String getStrNameOrZone() {
        String name = getStrName();
        // With no name the zone label stands in, e.g. "Zone 3".
        if (name.isEmpty())
            name = getStrZone();
        return name;
    }

    // Return, ex. "Area 1 Secret Box"
    public String getStrAreaNameOrAreaZone() {
        String nz = getStrNameOrZone();
        String area = getStrArea();
        // Example: on a multi-area account, area "1", no name and zone "3" give "Area 1 Zone 3";
        // single-area gives "Zone 3".
        if ( !area.isEmpty() )
            nz = area + ' ' + nz;
        return nz;
    }

    public String getStrType() {
        // The resource name comes from the type, e.g. "device_type.door_lock" becomes
        // "trans_004_device_type_door_lock"; a type with no matching resource falls back to the
        // unknown-type string.
        String str_type = Resource.getStringResourceByName(("trans_004_" + getType()).replace(".", "_"));
        if ( str_type == null )
            str_type = Resource.getString(R.string.trans_004_device_type_unknown);
        return str_type;
    }

    public String getStrAreaOrType() {
        String type = getStrType();
        String area = getStrArea();
        // Example: "Area 2 / " followed by the type label on multi-area accounts.
        if ( !area.isEmpty() )
            type = area + " / " + type;
        return type;
    }

    //--------------------------------------------------------
    public String getArea() {
        return get("area");
    }

    public String getZone() {
        // The zone number is stored under the key "no".
        return get("no");
    }


    public String getType() {
        return get("type");
    }

    public String getDeviceID() {
        return get("device_id");
    }


    public int getMsgID(byte funcID) {
        int id = -1;
        try {
            // parseInt throws for a null or non-numeric area or zone, and the method then returns
            // -1.
            int area = Integer.parseInt(getArea());
            int zone = Integer.parseInt(getZone());

            // Packs the area from bit 16 up, the zone into bits 8 to 15 and the function code into
            // the low byte, e.g. area 1, zone 3, funcID 5 give 0x010305, which is 66309.
            id = (area << 16) | (zone << 8) | funcID;
        } catch (NumberFormatException e) {
            // DO NOTHING!
        }
        return id;
    }

    public String getGroupId() {
        return get("group_id");
    }

    //--------------------------------------------------------
    //   status
    //--------------------------------------------------------

    public boolean isTypeSensor() {
        // Reads mGroup, so this and isTypeAutomation reflect device_group only after initValue has
        // run.
        return mGroup == GROUP_SENSOR || mGroup == GROUP_BOTH;
    }

    public boolean is24Device() {
        boolean ret = false;
        if (get("schar_24hr").equals("1"))
            ret = true;

        return ret;
    }

    public boolean isTypePowerMeter() {
        String type = getType();
        // Substring tests, so "device_type.power_switch_meter", "device_type.dimmer_meter" and
        // "device_type.power_meter" all match.
        return type.contains("power_switch_meter") || type.contains("dimmer_meter") || type.contains("power_meter");
    }

    public boolean isTypeDimmer() {
        // Matches "device_type.dimmer" and also "device_type.dimmer_meter", since the test is a
        // substring check.
        return getType().contains("dimmer");
    }

    public boolean isTypeThermostat() {
        return getType().contains("thermostat");
    }

    public boolean isTypeRadiator() {
        return getType().contains("radiator");
    }

    public boolean isTypeUpic() {
        return getType().contains("upic");
    }

    public boolean isTypeShutter() {
        return getType().contains("shutter");
    }

    public boolean isTypeHue() {
        return getType().contains("hue");
    }

    public boolean isTypeDoorLock() {
        String type = getType();
        // A missing type gives false.
        return type != null ? type.contains("door_lock") : false;
    }

    public boolean isTypeAutomation() {
        return mGroup == GROUP_AUTOMATION || mGroup == GROUP_BOTH;
    }

    protected void setStatusSwitchOn(boolean bOn) {
        // Stores "device_status.on" or "device_status.off", which isStatusSwitchOn reads back by
        // looking for ".on".
        put("status_switch", "device_status." + (bOn ? "on" : "off"));
    }

    public boolean isStatusSwitchOn() {
        String strSwitch = get("status_switch");
        // Example: "device_status.on" is on, while "device_status.off" or a missing value is off.
        return strSwitch != null ? strSwitch.contains(".on") : false;
    }

    public boolean isStatusDoorOpen() {
        String strSt = get("status_open");
        // A missing status_open counts as open; otherwise the device is open when the text
        // contains "unlock", as doorLockOnOff writes for an unlock.
        return strSt != null ? strSt.contains("unlock") : true;
    }

    public int getTempFormatResID() {
        // "F" selects Fahrenheit and any other value selects Celsius.
        return get("status_temp_format").equals("F") ? R.string.auto_device_degreeF : R.string.auto_device_degreeC;
    }
    //-------------------------------------------------------
    public int getIconResID() {

        int nID = R.drawable.device_unknown;
        if ( mapDeviceIcon != null ) {
            String type = getType();

            Integer result = mapDeviceIcon.get(type);

            if (result != null)
                nID = result.intValue();
        }
        return nID;
    }

    public boolean isLowBattery() {
        String strFault = get("status_fault");
        // Substring check on the raw status_fault text, which the methods below parse as a JSON
        // array such as ["device_status.low_battery"].
        return strFault != null ? strFault.contains("low_battery") : false;
    }

    //-------------------------------------------------------
    // Return st value of device
    public int getSt() {
        String st = get("st");
        int ret = -1;
        if ( st != null && !st.isEmpty() ) {
            try {
                // Only "0x"-prefixed hex is parsed, so "0x1A" gives 26, while a decimal "26", bad
                // hex, or an empty or missing value gives -1.
                if (st.startsWith("0x")) { //HEX
                    ret = Integer.parseInt(st.substring(2), 16);
                }
            } catch (NumberFormatException ex) {
            }
        }
        return ret;
    }

    // Return "bypass" or "temp_bypass" of device
    public boolean isBypass() {
        boolean ret = false;
        String bypass = get("bypass");
        String temp_bypass = get("temp_bypass");

        // && binds tighter than ||, so the device counts as bypassed when either flag is exactly
        // "1".
        if (bypass != null && bypass.equals("1") ||
            temp_bypass != null && temp_bypass.equals("1")) {
            ret = true;
        }

        return ret;
    }

    public boolean isErrorStatus1() {
        String statusFault = get("status_fault");
        String status1 = get("status_open");
        // Any of these words in either status_open or status_fault marks an error; the loop stops
        // at the first hit.
        String[] err = { "low_battery", "tamper_open", "supervision_error", "control_error", "dc_open" };

        boolean ret = false;
        for ( int i = 0; i < err.length; i++ )
            if ( status1!= null && status1.contains(err[i]) ||
                 statusFault != null && statusFault.contains(err[i]) ) {
                ret = true;
                break;
            }
        return ret;
    }

    public boolean isDCOpen() {
        String status1 = get("status_open");
        String err = "dc_open";
        return status1 != null && status1.contains(err);
    }

    public String getStrStatusFault() {
        String strRet = "";
        String status_fault = get("status_fault");
        if (status_fault != null && !status_fault.isEmpty()) {
            try {
                // Only the first array entry is translated, e.g. "device_status.low_battery" looks
                // up "trans_004_device_status_low_battery"; text that is not a JSON array is
                // logged, and the method returns "".
                JSONArray statusArray = new JSONArray(status_fault);
                if (statusArray != null && statusArray.length() > 0) {
                    String strSt = ("trans_004_" + statusArray.get(0).toString()).replace(".", "_");
                    strRet = Resource.getStringResourceByName(strSt);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            strRet = "";
        }
        return strRet;
    }

    public String getAllStrStatusFault() {
        String strRet = "";
        String status_fault = get("status_fault");
        if (status_fault != null && !status_fault.isEmpty()) {
            try {
                JSONArray statusArray = new JSONArray(status_fault);
                if (statusArray != null && statusArray.length() > 0) {
                    for ( int i = 0; i < statusArray.length(); i++ ) {
                        // Each entry is translated and followed by a newline, so a two-entry array
                        // gives two lines, each ending in "\n".
                        String strSt = ("trans_004_" + statusArray.get(i).toString()).replace(".", "_");
                        strRet += Resource.getStringResourceByName(strSt) + "\n";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            strRet = "";
        }
        return strRet;
    }

    public String getStrStatusOpen() {
        String strRet = "";
        String status_open = get("status_open");
        if (status_open != null && !status_open.isEmpty()) {
            try {
                JSONArray statusArray = new JSONArray(status_open);
                if (statusArray != null && statusArray.length() > 0) {
                    // Works the same way on status_open, translating only the first entry.
                    String strSt = ("trans_004_" + statusArray.get(0).toString()).replace(".", "_");
                    strRet = Resource.getStringResourceByName(strSt);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            strRet = "";
        }
        return strRet;
    }

    //-------------------------------------------------------

    public void capture(OnTaskStatus listener) {
        // Sends request value "1" with no dimmer level, the same values switchOnOff sends for on.
        requestCtrl("1", "", listener);
    }

    public void doorLockOnOff(boolean bLockOn, OnTaskStatus listener) {
        // The local status is set before the request is sent, so the UI shows the new state at
        // once, as the JSON array the panel sends. "unlock" in this value makes isStatusDoorOpen
        // report open.
        this.put("status_open", new JSONArray().put("device_status." + (bLockOn ? "lock" : "unlock")).toString());
        requestCtrl(bLockOn ? "1" : "0", "", listener);
    }

    public void switchOnOff(boolean bOn, OnTaskStatus listener) {
        // The map is updated before the request so readers see the new switch state at once; a
        // failed request does not change it back.
        setStatusSwitchOn(bOn);
        requestCtrl(bOn ? "1" : "0", "", listener);
    }


    public void shutterUpDnStop(String strAction, OnTaskStatus listener) {
        // strAction is sent as the request value unchanged.
        requestCtrl(strAction, "", listener);
    }


    public void requestCtrl(String request, String dimmerLevel, OnTaskStatus listener) {

        DeviceControl devCtrl = new DeviceControl();

        if (devCtrl != null) {
            devCtrl.setOnTaskStatusListener(listener);
            // Arguments follow the order of DeviceControl.getKeys: area, zone, device_id as
            // device_sid, type, request value, dimmer level, then empty hue, saturation and mod.
            devCtrl.execute(getArea(), getZone(), getDeviceID(), getType(), request, dimmerLevel, "","", "");
        }
    }

    public void requestHueCtrl(String request, String dimmerLevel, String hue, String saturation, OnTaskStatus listener) {
        DeviceControl devCtrl = new DeviceControl();

        if (devCtrl != null) {
            devCtrl.setOnTaskStatusListener(listener);
            // mod is "2" when the login token reports XML version 3 and "0" otherwise; hue and
            // saturation fill the seventh and eighth positions.
            String mod = LoginToken.getInstance().getXmlVersion() == 3 ? "2" : "0";
            devCtrl.execute(getArea(), getZone(), getDeviceID(), getType(), request, dimmerLevel, hue, saturation, mod);
        }
    }

    //--------------------------------------------------------


    protected class DeviceControl extends AsyncPostTask {

        /**
         * Inner class, so its callbacks set the hold time on the Device that started the request.
         */
        @Override
        protected String getAPI() {
            return "panel/device_control";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Holds the device for the full 30 seconds while the request is in flight.
            Device.this.setDelayUpadateTime(MAX_DEVICE_DELAY_UPDATE, "ReqCtrl");
        }

        @Override
        protected String[] getKeys() {
            // The execute calls in requestCtrl and requestHueCtrl pass their nine values in this
            // same order.
            String[] mKeys = {"area", "zone", "device_sid", "device_type", "request_value", "dimmer_power_level", "hue", "saturation", "mod"};

            return mKeys;
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            // Success leaves a 10-second hold (30000 / 3) counted from the reply; failure sets 0,
            // so the device is ready again almost at once.
            Device.this.setDelayUpadateTime(bOK ? (MAX_DEVICE_DELAY_UPDATE / 3) : 0, "ReqCtrl=" + bOK);
        }
    }
}
