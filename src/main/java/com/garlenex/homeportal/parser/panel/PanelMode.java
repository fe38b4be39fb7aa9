/*
 * Keeps the alarm panel's arming mode for two areas in one shared instance, read from and posted
 * to the panel/mode endpoint. A poll from the task that newCmdTask returns reaches
 * updateModeByJSON, which writes each area through setMode. A change started by setModeExecute
 * goes through setMode only after the server accepts it. That opens a ten-second window in which
 * polled modes are dropped. currArea selects the area that the no-argument getters and the
 * next-mode bookkeeping act on.
 */
package com.garlenex.homeportal.parser.panel;

import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.main.data.ErrorMessage;
import com.garlenex.homeportal.main.flavor.FlavorFactory;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.OnTaskCompleted;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelMode extends CmdData {
	public static final int GET_MODE = 0;
	public static final int SET_MODE = 1;

	public static final String DISARM = "disarm";
	public static final String HOMEARM = "home";
	public static final String ARM = "arm";

	public static final int AREA1 = 0;
	public static final int AREA2 = 1;

	private static PanelMode panelMode = null;

	/**
	 * Server-side area identifiers per area index; setModeExecute sends area[currArea], and each
	 * poll overwrites them.
	 */
	private String[] area = {"1", "2"};
	private String[] mode = {"disarm", "disarm"};
	/**
	 * Target and starting mode recorded by setNextMode for the current area; both start empty, so
	 * every is*Next check is false until then.
	 */
	private String[] nextMode = {"", ""};
	private String[] fromMode = {"", ""};

	private int currArea = AREA1;

	/**
	 * Time of the last accepted change; 0 means polled modes are applied from the first poll on.
	 */
	private long setModeTime = 0;

	public static PanelMode getInstance(){
		if(panelMode==null){
			synchronized (PanelMode.class){
				if(panelMode==null){
					panelMode = new PanelMode();
				}
			}
		}
		return panelMode;
	}
	public int getArea(){ return currArea;}
	public void setArea(int area){ currArea = area;}

	public String getMode(){
		return mode[currArea];
	}
	/**
	 * from separates a server-confirmed change (SET_MODE) from a poll (GET_MODE). Example: after a
	 * change accepted at t=0, a poll at t=4s returns early and a poll at t=12s is applied. The
	 * flavor hook may rewrite the mode before it is stored.
	 */
	private void setMode(int area, String mode, int from){

		if(from==SET_MODE){
			setModeTime = System.currentTimeMillis();
		}else{
			// Ignore polled modes for a while after a mode was set
			if((System.currentTimeMillis() - setModeTime)<(10 * 1000)){
				return;
			}
		}
		String s = FlavorFactory.getFlavorInstance().onPre_PanelMode_setMode(this, area, mode, from);
		this.mode[area] = s;
	}

	public void setNextMode(String value){
		fromMode[currArea] = getMode();
		nextMode[currArea] = value;
	}

	public String getNextMode(){
		return nextMode[currArea];
	}
	public String getFromMode(){return fromMode[currArea];}

	public boolean isDisarmNext(){
		return nextMode[currArea].equals(DISARM);
	}
	public boolean isHomeNext(){
		return nextMode[currArea].equals(HOMEARM);
	}
	public boolean isArmNext(){
		return nextMode[currArea].equals(ARM);
	}


	public boolean isDisarmMode(){
		return isDisarmMode(currArea);
	}
	public boolean isDisarmMode(int area){
		return this.mode[area].equals(DISARM);
	}
	static public boolean isDisarmMode(String strMode){
		return strMode.equals(PanelMode.DISARM);
	}
	public boolean isHomeMode(){
		return isHomeMode(currArea);
	}
	public boolean isHomeMode(int area){
		// Matches any mode that contains "home", while disarm and arm need an exact match.
		return this.mode[area].contains(HOMEARM);
	}
	static public boolean isHomeMode(String strMode){
		return strMode.contains(PanelMode.HOMEARM);
	}
	public boolean isArmMode(){
		return isArmMode(currArea);
	}
	public boolean isArmMode(int area){
		return this.mode[area].equals(ARM);
	}
	static public boolean isArmMode(String strMode){
		return strMode.equals(PanelMode.ARM);
	}

	/**
	 * Allowed moves are disarm to anything, home to arm or disarm, and arm to disarm only; any
	 * other current mode gives false. The flavor hook gets the last word and may overturn the
	 * result.
	 */
	public boolean canChangeMode(String nextMode){

		boolean bChange = false;

		if(isDisarmMode()){
			// Disarm to any mode is ok.
			bChange = true;
		}else if(isHomeMode()){

			if(isArmMode(nextMode) || isDisarmMode(nextMode))
				bChange = true;

		}else if(isArmMode()){
			// Arm to disarm current mode is ok
			if (isDisarmMode(nextMode))
				bChange = true;

		}

		bChange = FlavorFactory.getFlavorInstance().onPost_PanelMode_canChangeMode(this, bChange, nextMode);

		return bChange;
	}

	public void updateModeByJSON(JSONArray jsonMode){

		if(jsonMode == null)
			return;

		// At most two entries are read, one per area index; extra entries are ignored.
		int length = 2;
		if(jsonMode.length() < 2)
			length = jsonMode.length();
		JSONObject jsonObj = null;

		for(int i=0;i<length;i++) {
			try{
				// A bad entry is skipped on its own. The mode is written before the area, so an
				// entry without "mode" leaves both unchanged, while one without "area" still
				// updates the mode. The area is updated even when setMode drops the mode inside
				// its ten-second window.
				jsonObj = jsonMode.getJSONObject(i);
				setMode(i, jsonObj.getString("mode"), GET_MODE);
				area[i] = jsonObj.getString("area");
			}catch(JSONException ex){

			}
		}
		// Listeners are notified even when every entry failed.
		notifyDataChanged();
	}

	public void setModeExecute(String mode, String pincode, OnTaskCompleted listener){
		SetModeTask task = new SetModeTask();

		if(task!=null){
			task.setCmdData(this);
			task.setOnTaskCompletedListener(listener);
			// The argument order must match SetModeTask.getKeys: area, mode, pincode.
			task.execute(area[currArea], mode, pincode);
		}
	}

	@Override
	public AsyncCmdDataTask newCmdTask() {
		return new GetModeTask();
	}

	private class GetModeTask extends AsyncGetTask{
		@Override
		protected String getAPI() {
			return "panel/mode";
		}
		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
			if(bOK){
				try {
					JSONArray data = jsonObj.getJSONArray("data");
					updateModeByJSON(data);
				}catch(JSONException e){

				}
			}
		}
	}

	private class SetModeTask extends AsyncPostTask{
		private int 	mArea = -1;
		private String 	mMode = null;

		@Override
		protected String getAPI() {
			return "panel/mode";
		}
		@Override
		protected String[] getKeys() {
			String[] keys = {"area", "mode", "pincode"};
			return keys;
		}
		@Override
		protected JSONObject doInBackground(String... params) {
			// Example: "2" gives index 1, which doPostExecute later passes to setMode.
			mArea = Integer.parseInt(params[0]) - 1;	// App area: 1/2, server area: 0/1
			mMode = params[1];
			return super.doInBackground(params);
		}
		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
			if(bOK){
				// A success is recorded as SET_MODE, which starts the window in which polls are
				// ignored.
				if(mMode!=null && mArea!=-1)
					setMode(mArea, mMode, SET_MODE);
			}else{
				// These defaults stay when the reply lacks fields; a missing message also leaves
				// the code at -1, because the message is read first.
				String strMsg = "";
				int nCode = -1;
				try {
					strMsg = jsonObj.getString("message");
					nCode = jsonObj.getInt("code");
					// Code 996 is shown as 992 only when the message is one of these two strings.
					if(nCode==996 && (strMsg.equals("Error") || strMsg.equals("Errore")))
						nCode = 992;
				} catch (JSONException e) {

				}
				ErrorMessage.show(nCode, strMsg);
			}
		}

	}
}
