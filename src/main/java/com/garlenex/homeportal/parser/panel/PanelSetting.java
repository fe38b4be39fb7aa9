/*
 * Holds the panel's warning-sound mute flag in one shared instance, filled from panel/setting by
 * the task that newCmdTask returns.
 */
package com.garlenex.homeportal.parser.panel;

import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.AsyncGetTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PanelSetting extends CmdData {

	private static PanelSetting panelSetting = null;

	/**
	 * Kept as the server's string; "0" is used until a fetch succeeds.
	 */
	private String warningSndMute = "0"; 

	public PanelSetting() {
		super();

	}

	public static PanelSetting getInstance(){

		if(panelSetting==null){
			synchronized (PanelSetting.class){
				if(panelSetting==null){
					panelSetting = new PanelSetting();
				}
			}
		}

		return panelSetting;
	}

	@Override
	public AsyncCmdDataTask newCmdTask() {
		return new GetPanelSetting();
	}

	public String warningSndMute(){
		return warningSndMute;
	}

	public void setWarningSndMute(String mute){
		this.warningSndMute = mute;
	}

	private class GetPanelSetting extends AsyncGetTask{

		@Override
		protected String getAPI() {
			return "panel/setting";
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
			if(bOK){
				try {
					JSONObject data = jsonObj.getJSONObject("data");
					if(data!=null){
						// The value is stored without a notifyDataChanged call, so readers see it
						// on their next call to warningSndMute(); a failed parse keeps the
						// previous value.
						warningSndMute = data.getString("warning_snd_mute");
					}
				}catch(JSONException e){
					// Do nothing;
				}
			}
		}
	}
}
