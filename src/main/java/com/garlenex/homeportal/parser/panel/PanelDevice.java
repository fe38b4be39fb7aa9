/*
 * Keeps the app's cached list of panel devices and merges JSON device lists from panel/device and
 * panel/device_status into it. updateDeviceByJSON first clears the "_exist" marker on every cached
 * device. It then turns each JSON object into a typed Device in addPanelDevice and merges it into
 * the cached device with the same id, or appends it. After that it can drop devices that got no
 * marker, and it calls notifyDataChanged. The query methods scan deviceList; some return clones
 * and others the cached objects themselves. requestBypass posts a bypass request, and on success
 * updates cached temp_bypass values, holds those devices back from merges for a while and sends a
 * PUT to panel/device.
 */
package com.garlenex.homeportal.parser.panel;

import android.os.Handler;
import android.util.Log;

import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.device.DimmerDevice;
import com.garlenex.homeportal.main.device.HueDevice;
import com.garlenex.homeportal.main.device.IPCamDevice;
import com.garlenex.homeportal.main.device.ShutterDevice;
import com.garlenex.homeportal.main.device.ThermoDevice;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.AsyncPutTask;
import com.garlenex.homeportal.parser.OnTaskStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelDevice extends CmdData {
    private final static String TAG = "[DEVLIST]";
    /**
     * Marker key put on each cached device that appears in the current JSON list;
     * updateDeviceByJSON strips it from every device first and, when asked, deletes the devices
     * still lacking it afterwards.
     */
    private static final String KEY_EXIST = "_exist";
    private static PanelDevice panelDevice;
    /**
     * The one cache every method reads and edits; each Device is itself a string map keyed by the
     * JSON field names.
     */
    private List<Device> deviceList ;
    /**
     * Bypass entries from the last requestBypass call, read both when the delayed POST body is
     * built and when a successful reply is applied in changeDevicesBypass.
     */
    private JSONArray mBypassingList = null;
    public PanelDevice(){
        deviceList = new ArrayList<>();
    }

    /**
     * Lazily creates the shared instance; the second check inside the lock keeps two threads that
     * both saw null from each making one.
     */
    public static PanelDevice getInstance() {
        if(panelDevice==null){
            synchronized (PanelDevice.class) {
                if (panelDevice==null){
                    panelDevice = new PanelDevice();
                }
            }
        }
        return panelDevice;
    }

    @Override
    public void clearData() {
        // The device cache is emptied before the base class clears its own state.
        deviceList.clear();
        super.clearData();
    }

    //-------------------------------------------------------------------------
    private boolean jsonToMap(JSONObject jsonObj, Map<String, String> map)
    {
        // Copies each top-level value of jsonObj into map as its string form, so a number 5
        // becomes "5" and a nested object becomes its JSON text. Returns false at the first value
        // that can't be read, leaving the keys copied before it in the map.
        Iterator<String> keys = jsonObj.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            try
            {
                String value = jsonObj.get(key).toString();
                map.put(key,value);
            }
            catch (JSONException e)
            {
                return false;
            }
        }
        return true;
    }
    //-------------------------------------------------------------------------
    private Device findDevice(Device dev){
        // Linear scan returning the first cached device whose getDeviceID equals that of dev; a
        // null id on either side never matches, so such a device is always handled as new.
        if(dev!=null) {
            for (int i = 0; i < deviceList.size(); i++) {
                Device device = deviceList.get(i);

                String id1 = device.getDeviceID();
                String id2 = dev.getDeviceID();
                if (id1 != null && id2 != null && id1.equals(id2)) {
                    return device;
                }
            }
        }
        return null;
    }
    //-------------------------------------------------------------------------
    private void updatOneDevice(Device dev)
    {
        // A null dev is ignored. On a match, putAll adds or overwrites keys but keeps cached keys
        // that the new JSON lacks; with no match, dev itself joins the cache.
        if (dev!=null) {
            //check if exists

            Device devFound = findDevice(dev);

            // The marker goes on the cached object, because dev is discarded. It is set even when
            // the merge below is skipped, so a device held back by isReadyToUpdate is not dropped
            // by the removal pass.
            if (devFound!=null) {

                // there is existed device, we need to update for not override
                // the original field.
                devFound.put(KEY_EXIST,"1");
                //
                if (devFound.isReadyToUpdate() == true) {
                    devFound.putAll(dev);
                } else {
                    Log.i(TAG, devFound.getDeviceID() + " skip update coz "+devFound.getDelayUpdateHint());
                }

            } else {
                deviceList.add(dev);
            }
        }
    }
    //-------------------------------------------------------------------------
    private void addPanelDevice(JSONObject json) {

        // A missing "type" leaves the empty string, which matches no branch and yields a plain
        // Device. Branches test substrings in order and the first hit wins: "zwave_dimmer" gives a
        // DimmerDevice, and a type holding both "dimmer" and "hue" also gives a DimmerDevice
        // because dimmer is tested first. Both thermostat and radiator types become ThermoDevice.
        String type = "";
        Device dev;
        try {
            type = json.getString("type");

        } catch (JSONException e) {

        }

        if(type.contains("ipcam") || type.contains("vdp")){
            dev = new IPCamDevice();
        } else if(type.contains("thermostat")) {
            dev = new ThermoDevice();
        } else if (type.contains("radiator")){
            dev = new ThermoDevice();
        }else if (type.contains("dimmer")){
            dev = new DimmerDevice();
        }else if (type.contains("shutter") || type.contains("covering")){
            dev = new ShutterDevice();
        }else if (type.contains("hue")) {
            dev = new HueDevice();
        }else {
            dev = new Device();
        }
        // If any value can't be copied, the object is dropped without a marker, so a cached device
        // with the same id is deleted when removal is on. Otherwise initValue runs on the filled
        // map and the marker is set before merging.
        if(jsonToMap(json,dev))
        {
            dev.initValue();
            dev.put(KEY_EXIST, "1");
            updatOneDevice(dev);
        }
    }
    //-------------------------------------------------------------------------
    public List<Device> getDeviceList(){

        // Builds a new list of clone() results, so changes to the returned list do not touch
        // deviceList.
        List<Device> devices = new ArrayList<>();

        for(int i=0;i<deviceList.size();i++)
        {
            Device dev = deviceList.get(i);
            devices.add((Device)dev.clone());
        }
        return devices;
    }

    public int getCount() {
        return deviceList.size();
    }

    /**
     * Counts devices whose isErrorStatus1 is true; getFaultDeviceList returns clones of the same
     * set.
     */
    public int getDeviceFaultCount() {
        int count = 0;
        for(int i=0;i<deviceList.size();i++)
        {
            Device dev = deviceList.get(i);
            if(dev.isErrorStatus1()){
                count++;
            }
        }

        return count;
    }

    public List<Device> getFaultDeviceList(){
        List<Device> devices = new ArrayList<>();
        for (int i=0;i<deviceList.size();i++) {
            if(deviceList.get(i).isErrorStatus1()) {
                devices.add((Device)deviceList.get(i).clone());
            }
        }

        return devices;
    }

    /**
     * Counts every device with isDCOpen true, whatever its error state; getDCOpenDeviceList below
     * also requires isErrorStatus1.
     */
    public int getDCOpenCount() {
        int count = 0;
        for(int i=0;i<deviceList.size();i++)
        {
            Device dev = deviceList.get(i);
            if(dev.isDCOpen()) {
                count++;
            }
        }
        return count;
    }




    /**
     * This and the next three counters do substring tests on the "status_fault" text, so a device
     * whose text holds both "tamper_open" and "low_battery" is counted by both getTamperCount and
     * getBatteryLowCount.
     */
    public int getSupervisionFailureCount() {
        int count = 0;

        for(int i=0;i<deviceList.size();i++) {
            if (deviceList.get(i).get("status_fault").contains("supervision_error") ) {
                count++;
            }
        }
        return count;
    }

    public int getTamperCount() {
        int count = 0;
        for(int i=0;i<deviceList.size();i++) {
            if (deviceList.get(i).get("status_fault").contains("tamper_open") ) {
                count++;
            }
        }
        return count;
    }

    public int getBatteryLowCount() {
        int count = 0;
        for(int i=0;i<deviceList.size();i++) {
            if (deviceList.get(i).get("status_fault").contains("low_battery") ) {
                count++;
            }
        }
        return count;
    }

    public int getControlErrorCount() {
        int count = 0;
        for(int i=0;i<deviceList.size();i++) {
            if (deviceList.get(i).get("status_fault").contains("control_error") ) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts devices whose "type" contains "door_contact" anywhere in it.
     */
    public int getDCCount() {
        int count = 0;
        for(int i=0;i<deviceList.size();i++) {
            if (deviceList.get(i).get("type").contains("door_contact")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Lists, as clones, only the devices that are both in error and open.
     */
    public List<Device> getDCOpenDeviceList(){
        List<Device> devices = new ArrayList<>();
        for(int i=0;i<deviceList.size();i++)
        {

            if(deviceList.get(i).isErrorStatus1() && deviceList.get(i).isDCOpen()){
                devices.add((Device)deviceList.get(i).clone());
            }
        }

        return devices;
    }

    //-------------------------------------------------------------------------
    public void updateDevice()
    {
        // Starts a fetch of panel/device. The cache changes only later, when the reply merges in
        // and devices not listed in it are removed.
        PanelDeviceTask task = new PanelDeviceTask();
        task.execute();
    }
    //-------------------------------------------------------------------------
    public void updateDeviceStatus()
    {
        // Works like updateDevice but against panel/device_status, the same task that newCmdTask
        // supplies.
        DeviceStatusTask task = new DeviceStatusTask();
        task.execute();
    }
    //-------------------------------------------------------------------------
    public Device getDevice(String area, String zone) {
        // Returns the cached object itself, not a clone, for the first device whose "area" and
        // "no" strings equal the arguments, e.g. area "1" and zone "3"; returns null when none
        // match.
        Device device = null;
        for(int i=0;i<deviceList.size();i++)
        {
            device = deviceList.get(i);
            if (device.get("area").equals(area) && device.get("no").equals(zone)) {
                return device;
            }
        }
        return null;
    }
    //-------------------------------------------------------------------------
    public List<Device> getDeviceByType(String type) {
        // Matches by substring on "type", so an argument of "door" also picks up "door_contact".
        // The list holds cached objects, so edits to them change the cache.
        List<Device> deviceTypeList = new ArrayList<>();

        for(int i=0;i<deviceList.size();i++)
        {
            Device dev = deviceList.get(i);
            if ( dev.get("type").contains(type) ) {
                deviceTypeList.add(dev);
            }
        }
        return deviceTypeList;
    }

    //-------------------------------------------------------------------------
    public List<Device> getIpcamList() {
        // Uses the same "ipcam" or "vdp" test that addPanelDevice uses to create IPCamDevice
        // objects; the entries are cached objects.
        List<Device> deviceTypeList = new ArrayList<>();

        for(int i=0;i<deviceList.size();i++)
        {
            Device dev = deviceList.get(i);
            if ( dev.get("type").contains("ipcam") || dev.get("type").contains("vdp") ) {
                deviceTypeList.add(dev);
            }
        }
        return deviceTypeList;
    }

    //-------------------------------------------------------------------------
    public List<Device> getDeviceByGroup(String groupId) {
        // Calling equals on groupId means devices with no "group_id" simply fail to match;
        // getGroupDevice below gives the same result.
        List<Device> deviceTypeList = new ArrayList<>();

        for(int i=0;i<deviceList.size();i++)
        {
            Device dev = deviceList.get(i);
            if ( groupId.equals(dev.get("group_id"))) {
                deviceTypeList.add(dev);
            }
        }
        return deviceTypeList;
    }

    //-------------------------------------------------------------------------
    public List<Device> getAutomationDevice(String auto_type) {
        // auto_type is a comma-separated list of substrings, and an automation device is listed
        // once if its type contains any of them. For "dimmer,shutter", a type "zwave_dimmer"
        // matches on the first token. An empty auto_type splits into one empty token, which every
        // type contains, so all automation devices are returned.
        List<Device> deviceTypeList = new ArrayList<>();
        for(int i=0;i<deviceList.size();i++)
        {
            Device dev = deviceList.get(i);
            String[] atype = auto_type.split(",");
            if (dev.isTypeAutomation()) {
                String type = dev.get("type");
                for(int j=0;  j< atype.length;j++) {
                    if (type.contains(atype[j])) {
                        deviceTypeList.add(dev);
                        break;
                    }
                }
            }
        }
        return deviceTypeList;
    }

    //-------------------------------------------------------------------------
    public List<Device> getAutomationOthersDevice(String auto_type) {
        // The complement within automation devices: a device is listed only when its type contains
        // none of the tokens. For the same auto_type, this method and getAutomationDevice together
        // cover every automation device, and an empty auto_type lists none here.
        List<Device> deviceTypeList = new ArrayList<>();
        for(int i=0;i<deviceList.size();i++)
        {
            Device dev = deviceList.get(i);
            String[] atype = auto_type.split(",");
            if (dev.isTypeAutomation()) {
                boolean isOthers = true;
                String type = dev.get("type");
                for(int j=0;  j< atype.length;j++) {
                    if (type.contains(atype[j])) {
                        isOthers = false;
                        break;
                    }
                }

                if(isOthers) {
                      deviceTypeList.add(dev);
                }
            }
        }
        return deviceTypeList;

    }

    //-------------------------------------------------------------------------
    public List<Device> getGroupDevice(String groupid) {
        List<Device> deviceGroupList = new ArrayList<>();
        for (int i = 0; i < deviceList.size(); i++) {
            Device dev = deviceList.get(i);
            if (groupid.equals(dev.get("group_id"))){
                deviceGroupList.add(dev);
            }
        }
        return deviceGroupList;
    }



    //-------------------------------------------------------------------------
    // Sensor status
    //-------------------------------------------------------------------------
    public List<Device> getSensorStatusList(){
        // Each device is cloned before the sensor test, so the result holds copies. The two
        // Exclude24 variants below also clone and drop devices whose is24Device is true, the first
        // among sensors only and the second across all types.
        List<Device> sensorList = new ArrayList<>();
        for (int i=0;i<deviceList.size();i++) {

            Device dev = (Device)deviceList.get(i).clone();
            if(dev.isTypeSensor()){
                sensorList.add(dev);
            }
        }
        return sensorList;
    }
    public List<Device> getSensorStatusListExclude24(){
        List<Device> sensorList = new ArrayList<>();
        for (int i=0;i<deviceList.size();i++) {

            Device dev = (Device)deviceList.get(i).clone();
            if(dev.isTypeSensor() && !dev.is24Device()){
                sensorList.add(dev);
            }
        }
        return sensorList;
    }

    public List<Device> getStatusListExclude24(){
        List<Device> sensorList = new ArrayList<>();
        for (int i=0;i<deviceList.size();i++) {

            Device dev = (Device)deviceList.get(i).clone();
            if (!dev.is24Device()){
                sensorList.add(dev);
            }
        }
        return sensorList;
    }

    //-------------------------------------------------------------------------
    public List<Device> getSensorStatusList(int area){
        // Unlike the no-argument form, this returns cached objects. The area number is compared as
        // text, so 2 matches a getArea of "2".
        String strArea = String.valueOf(area);
        List<Device> sensorList = new ArrayList<>();
        for (int i=0;i<deviceList.size();i++) {
            Device dev  = deviceList.get(i);
            if(dev.isTypeSensor() && dev.getArea().equals(strArea)){
                sensorList.add(dev);
            }
        }
        return sensorList;
    }
    //-------------------------------------------------------------------------
    // Get IR Sensor by Camera Or Camcorder
    //-------------------------------------------------------------------------
    public List<Device> getSensorFilterByIR() {

        // Keeps sensors whose type contains "ir_camera" or "ir_camcoder"; these are cached
        // objects, not clones.
        List<Device> sensorList = new ArrayList<>();
        for (int i=0;i<deviceList.size();i++) {
            Device dev = deviceList.get(i);
            if (dev.isTypeSensor() && (dev.getType().contains("ir_camera") || dev.getType().contains("ir_camcoder"))) {
                sensorList.add(dev);
            }
        }
        return sensorList;
    }

    //-------------------------------------------------------------------------
    public boolean isAllSensorStatusNormal()
    {
        // Stops at the first sensor that is in error and not bypassed. Bypassed faults and
        // non-sensor devices never make the result false, and an empty cache gives true.
        boolean result = true;

        for (int i=0;i<deviceList.size();i++) {
            Device dev = deviceList.get(i);
            if(dev.isTypeSensor()){
                if(dev.isErrorStatus1()){
                    if(dev.isBypass() == false) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }
    //-------------------------------------------------------------------------
    // overload function for those I have JSONArray data.
    public void updateDeviceByJSON(JSONArray jsonDevList) {
        updateDeviceByJSON(jsonDevList, true);
    }
    //-------------------------------------------------------------------------
    // bRemoveUnmatch:  set this to true to remove devices that are not in jsonDevList.

    public void updateDeviceByJSON(JSONArray jsonDevList, boolean bRemoveUnmatch) {
        // A null list changes nothing. The marker is cleared on every cached device first, so only
        // devices matched in this list get it back.
        if(jsonDevList!=null){
            try {

                int dataLength = jsonDevList.length();
                for(int i=0; i<deviceList.size();i++){
                    deviceList.get(i).remove(KEY_EXIST);
                }
                int i;
                for (i = 0 ; i < dataLength; i++) {

                    // A JSONException from a non-object element stops the loop: earlier elements
                    // stay merged, but the removal pass and notifyDataChanged are skipped.
                    JSONObject obj =  jsonDevList.getJSONObject(i);
                    addPanelDevice(obj);
                }

                // remove those not updated parts
                if(bRemoveUnmatch)
                {
                    // Walks from the end so that removing an index does not shift entries not yet
                    // checked.
                    for(i=(deviceList.size()-1);i>=0;i--)
                    {
                        if(deviceList.get(i).containsKey(KEY_EXIST)==false)
                        {
                            deviceList.remove(i);
                        }
                    }
                }

                notifyDataChanged();
            } catch (JSONException e) {
                Log.d("[PanelDev]","JSON exception="+e.getMessage());
            }
        }

    }

    private class PanelDeviceTask extends AsyncGetTask
    {
        @Override
        protected String getAPI() {
            return "panel/device";
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            // Both fetch tasks pass the "data" array to the one-argument updateDeviceByJSON, so
            // devices missing from the reply are removed. A failed request or a reply without
            // "data" leaves the cache as it was.
            if(bOK){
                try {
                    JSONArray jsonDevList = jsonObj.getJSONArray("data");
                    updateDeviceByJSON(jsonDevList);

                } catch (JSONException e) {
                    Log.d("[PanelDev]","JSON exception="+e.getMessage());
                }
            }
        }
    }

    private class DeviceStatusTask extends AsyncGetTask
    {
        @Override
        protected String getAPI() {
            return "panel/device_status";
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            if(bOK){
                try {
                    JSONArray jsonDevList = jsonObj.getJSONArray("data");
                    updateDeviceByJSON(jsonDevList);
                } catch (JSONException e) {
                    Log.d("[PanelDevSt]","JSON exception="+e.getMessage());
                }
            }
        }
    }

    /**
     * Returns a new DeviceStatusTask on each call, so this path reads panel/device_status rather
     * than panel/device.
     */
    @Override
    public AsyncCmdDataTask newCmdTask() {
        DeviceStatusTask task = new DeviceStatusTask();
        return task;
    }


    /**
     * The list is kept in mBypassingList and read 50 ms later by a runnable on the calling
     * thread's Looper. That means this must run on a thread with a Looper, and a second call
     * within that time replaces the list the first request sends. The body is {"devices": list,
     * "warning_snd_mute": value}; if building it throws, the exception is printed and whatever was
     * put is still sent.
     */
    public void requestBypass(JSONArray bypassList, String warningBeepMute, final OnTaskStatus taskStatusListener) {
        mBypassingList = bypassList;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SetBypassDevice setBypassDevice = new SetBypassDevice();
                setBypassDevice.setOnTaskStatusListener(taskStatusListener);
                JSONObject object = new JSONObject();
                try {
                    object.put("devices", mBypassingList);
                    object.put("warning_snd_mute", warningBeepMute);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setBypassDevice.execute(object.toString());
            }
        }, 50L);

    }

    /**
     * Posts to device/bypass. Its success handler applies mBypassingList locally, so the list must
     * still hold the sent entries when the reply arrives.
     */
    protected class SetBypassDevice extends AsyncPostTask {
        @Override
        protected String getAPI() {
            return "device/bypass";
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected String[] getKeys() {
            String[] mKeys = {"devices"};
            return mKeys;
        }

        @Override
        protected boolean isFormData() {
            return true;
        }

        @Override
        protected String getFormData() {
            return "";
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            // Only on success, in order: update cached temp_bypass values, notify listeners, then
            // send the PUT to "panel/device".
            if (bOK) {
                changeDevicesBypass();

                SyncDeviceStatus syncDeviceStatus = new SyncDeviceStatus();
                notifyDataChanged();
                if (syncDeviceStatus != null){
                    syncDeviceStatus.execute();
                }
            }
        }

    }



    /**
     * Sends a PUT to panel/device with an empty key list, and its reply is ignored.
     */
    protected class SyncDeviceStatus extends AsyncPutTask {
        @Override
        protected String getAPI() {
            return "panel/device";
        }
        @Override
        protected String[] getKeys() {
            String[] strParam = new String[0];
            return strParam;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
        }
    }

    /**
     * For each bypass entry, sets "temp_bypass" on every cached device with the same "device_id"
     * and calls setDelayUpadateTime(20000L, ...) on it; updatOneDevice merges only into a device
     * whose isReadyToUpdate is true. An entry lacking either key is skipped, and the loop goes on
     * with the next one.
     */
    private void changeDevicesBypass() {
        if(null !=mBypassingList && mBypassingList.length()>0){
            for (int j = 0; j < mBypassingList.length(); j++) {
                try {
                    String deviceId = mBypassingList.getJSONObject(j).getString("device_id");
                    String tempBypass = mBypassingList.getJSONObject(j).getString("temp_bypass");
                for(int i=0;i<deviceList.size();i++) {
                    if (deviceList.get(i).get("device_id").equals(deviceId)) {
                        deviceList.get(i).put("temp_bypass", tempBypass);
                        deviceList.get(i).setDelayUpadateTime(20000L,"changeDevicesBypass");
                    }
                }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets only the local cache to "0" for every device and then notifies; nothing is sent to
     * the panel.
     */
    public void clearAllTempBypass() {
        for(int i=0;i<deviceList.size();i++) {
            deviceList.get(i).put("temp_bypass", "0");
        }
        notifyDataChanged();
    }

}
