/*
 * Holds the panel's AC, battery and tamper status codes in one shared instance, filled from
 * panel/status by the task that newCmdTask returns. getFailCount counts the codes other than
 * "main.normal". getPanelFailStatus turns those codes into text through the three static maps from
 * code to string resource.
 */
package com.garlenex.homeportal.parser.panel;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.AsyncGetTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PanelStatus extends CmdData {

	private static PanelStatus panelInfo = null;

	/**
	 * Keys are the codes the server sends for this status; getPanelFailStatus looks the current
	 * code up here to find its text resource.
	 */
	private static HashMap<String, Integer> mapAcStatus = new HashMap<String, Integer>() {
        { put("main.normal", R.string.trans_001_common_panel_status_normal); }
        { put("main.abnormal", R.string.trans_001_common_panel_error_ac_fail); }
	};


	private static HashMap<String, Integer> mapBatteryStatus = new HashMap<String, Integer>() {
        { put("main.normal", R.string.trans_001_common_panel_status_normal); }
        { put("main.lowbattery", R.string.trans_001_common_panel_error_low_battery); }
        { put("main.deadbattery", R.string.trans_001_common_panel_error_dead_battery); }
	};

	private static HashMap<String, Integer> mapTamperStatus = new HashMap<String, Integer>() {
        { put("main.normal", R.string.trans_001_common_panel_status_normal); }
        { put("main.abnormal", R.string.trans_004_device_status_tamper_open); }
	};
	
	/**
	 * All three stay null until the first successful fetch.
	 */
	private String acStatus;
	private String batteryStatus;
	private String tamperStatus;

	public PanelStatus() {
		super();
	}

	public static PanelStatus getInstance(){

		if(panelInfo==null){
			synchronized (PanelStatus.class){
				if(panelInfo==null){
					panelInfo = new PanelStatus();
				}
			}
		}

		return panelInfo;
	}


	/**
	 * Null codes are not counted. Example: acfail "main.abnormal", battery "main.lowbattery" and
	 * tamper "main.normal" give 2.
	 */
	public int getFailCount(){
		int count = 0;
		if (acStatus!=null && !acStatus.equals("main.normal")){
			count++;
		}

		if (batteryStatus!=null && !batteryStatus.equals("main.normal")){
			count++;
		}

		if (tamperStatus!=null && !tamperStatus.equals("main.normal")){
			count++;
		}
		return count;
	}

	/**
	 * Expects all three codes to be set, so call it after a fetch has completed. Lines come out in
	 * the order tamper, AC, battery, each ending in a newline; when all three are normal the
	 * result is an empty string.
	 */
	public String getPanelFailStatus(){
		String resultStr = "";
		
		if (!tamperStatus.equals("main.normal")){
			resultStr = Resource.getString(mapTamperStatus.get(tamperStatus)) + "\n";
		}

		if (!acStatus.equals("main.normal")){
			resultStr = resultStr + Resource.getString(mapAcStatus.get(acStatus)) + "\n";
		}

		if (!batteryStatus.equals("main.normal")){
			resultStr = resultStr + Resource.getString(mapBatteryStatus.get(batteryStatus)) + "\n";
		}
		return resultStr;
	}

	@Override
	public AsyncCmdDataTask newCmdTask() {
		return new GetPanelStatus();
	}

	private class GetPanelStatus extends AsyncGetTask{

		@Override
		protected String getAPI() {
			return "panel/status";
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
			if(bOK){
				try {
					JSONObject data = jsonObj.getJSONObject("data");
					if(data!=null){
						// Fields are assigned one at a time, so a reply missing "battery" keeps
						// the new AC code, leaves the other two as they were and skips the
						// notification.
						acStatus = data.getString("acfail");
						batteryStatus = data.getString("battery");
						tamperStatus = data.getString("tamper");
						notifyDataChanged();
					}
				}catch(JSONException e){
					// Do nothing;
				}
			}
		}
	}

}
