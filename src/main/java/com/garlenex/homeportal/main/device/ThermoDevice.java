/*
 * Reads thermostat state from the device's string map and sends changes to the device/thermostat
 * endpoint. Each setter first writes the new values into the local map, then posts all nine
 * thermostat fields through SetThermostat, with a one-letter mode code saying what changed.
 * setSetPointDelayed defers that post through DelayedTask using a single reused SetPointTask.
 * SetThermostat calls setDelayUpadateTime before and after the request.
 */
package com.garlenex.homeportal.main.device;

import android.util.Log;

import com.garlenex.homeportal.main.component.DelayedTask;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.OnTaskStatus;

import org.json.JSONObject;

public class ThermoDevice extends Device {
	private static final String TAG = "[ThermoDev]";
			
	public static final int FAN_MODE_AUTO = 0;
    public static final int FAN_MODE_ON = 1;
    
    public static final int SCHEDULE_MODE_OFF = 0;
    public static final int SCHEDULE_MODE_ON = 1;
    public static final int SCHEDULE_MODE_HOLD = 2;
    
    public static final int THERMO_MODE_OFF = 0;
    public static final int THERMO_MODE_AUTO = 1;
	public static final int THERMO_MODE_COOL = 3;
    public static final int THERMO_MODE_HEAT = 4;
    /**
     * Away mode keeps its own setpoints in the *_away keys, so changing them leaves the normal
     * setpoints untouched.
     */
    public static final int THERMO_MODE_AWAY = 240; 
    /**
     * Mode values at or above this are treated as powered off by isPowerOn.
     */
    public static final int THERMO_MODE_OFF_MASK = 9000;
    
    private SetPointTask mSetPointData = new SetPointTask();
    
    /**
     * Setpoints are stored as integers in hundredths of a degree, the unit the getters divide by
     * 100.
     */
    public void setUserDefineStatus(int thermo_mode, int thmero_setpoint, int thmero_c_setpoint) {
    	updateKeyValue("thermo_mode", thermo_mode);
		if (thermo_mode != THERMO_MODE_AWAY) {
            updateKeyValue("thermo_setpoint", thmero_setpoint);
		    updateKeyValue("thermo_c_setpoint", thmero_c_setpoint);
		} else {
			updateKeyValue("thermo_setpoint_away", thmero_setpoint);
		    updateKeyValue("thermo_c_setpoint_away", thmero_c_setpoint);
		}
    }

	public void updateKeyValue(String key, int value) {
		put(key, String.valueOf(value));		
	}
	
	public boolean isPowerOn() {
		int thermo_mode = getThermoMode();
		// Example: mode 3 gives true, while mode 0 or 9003 gives false.
		if ( thermo_mode < THERMO_MODE_OFF_MASK && thermo_mode != THERMO_MODE_OFF) { // 9000 is power off mask
			return true ;
		} else {
			return false;
		}
	}

    public int getThermoMode() {
    	int thermo_mode = 0;
		try {			
			// A missing or non-numeric value falls back to 0, the same as THERMO_MODE_OFF, and is
			// logged.
			thermo_mode = Integer.parseInt(get("thermo_mode"));			
		} catch (NumberFormatException e) {
			Log.e(TAG, "thermo_mode=" + get("thermo_mode"));
		}
		return thermo_mode;
    }

	public float getTemperature() {
		float temp = 0.0f;
		try {
			temp = Float.parseFloat(get("status_temp"));
		} catch (NumberFormatException e) {
		}
		return temp;
	}
	
	public float getHeatSetPoint() {
		float setpoint = 0.0f;
		try {
			// Example: a stored "2250" reads as 22.5. Text that does not parse gives 0.0.
			setpoint = Integer.parseInt(get("thermo_setpoint")) / 100.0f;
		} catch (NumberFormatException e) {
		}
		return setpoint;
	}
	
	public float getHeatSetPointAway() {
		float setpoint = 0.0f;
		try {
			setpoint = Integer
					.parseInt(get("thermo_setpoint_away")) / 100.0f;
		} catch (NumberFormatException e) {
		}
		return setpoint;
	}
	
	public float getCoolSetPoint() {
		float c_setpoint = 0.0f;
		try {
			c_setpoint = Integer
					.parseInt(get("thermo_c_setpoint")) / 100.0f;
		} catch (NumberFormatException e) {
		}
		return c_setpoint;
	}

	public float getCoolSetPointAway() {
		float c_setpoint = 0.0f;
		try {
			c_setpoint = Integer
					.parseInt(get("thermo_c_setpoint_away")) / 100.0f;
		} catch (NumberFormatException e) {
		}
		return c_setpoint;

	}
	
    public int getFanMode() {
		int fanMode = 0;
		try {
			fanMode = Integer.parseInt(get("thermo_fan_mode"));
		} catch (NumberFormatException e) {
		}
		return fanMode;
	}
    
    /**
     * A request is sent only when the mode differs from the stored one, and the local value
     * changes before the post. Mode code "F" goes with the current mode, setpoints and schedule
     * setting.
     */
    public void setFanMode(int modeFan, OnTaskStatus listener) {
    	
    	if(getFanMode() == modeFan)
    	{
    		Log.i(TAG,"Ignore same fan mode="+modeFan);
    	}
    	else
    	{
    	
	    	updateKeyValue("thermo_fan_mode", modeFan);
			SetThermostat setThermo = new SetThermostat();
			if ( setThermo != null ){
				setThermo.setOnTaskStatusListener(listener);
				setThermo.execute(getArea(), getZone(), getDeviceID(), "F",
						get("thermo_mode"), get("thermo_setpoint"),
						get("thermo_c_setpoint"), String.valueOf(modeFan),
						get("thermo_schd_setting"));
			}
    	}
	}
    
    public int getScheduleMode() {
		int scheduleMode = 0;
		try {
			scheduleMode = Integer.parseInt(get("thermo_schd_setting"));
		} catch (NumberFormatException e) {			
		}
		return scheduleMode;
	}
    
    /**
     * Follows the same pattern as setFanMode, with code "S" and the current fan mode sent
     * alongside the new schedule value.
     */
    public void setSchduleMode(int modeSchedule, OnTaskStatus listener) {
    	
    	if(getScheduleMode() == modeSchedule)
    	{
    		Log.i(TAG,"Ignore same schedule mode="+modeSchedule);
    	}
    	else
    	{    	
	    	updateKeyValue("thermo_schd_setting", modeSchedule);
	    	SetThermostat setThermo = new SetThermostat();
			if ( setThermo != null ){
				setThermo.setOnTaskStatusListener(listener);
				setThermo.execute(getArea(), getZone(), getDeviceID(), "S",
						get("thermo_mode"), get("thermo_setpoint"),
						get("thermo_c_setpoint"), get("thermo_fan_mode"),
						String.valueOf(modeSchedule));
			}
    	}
	}
    
	/**
	 * Code "P" sends fixed fan "0" and schedule "2", which equal FAN_MODE_AUTO and
	 * SCHEDULE_MODE_HOLD, rather than the stored values.
	 */
	public void setSetPoint( int thermo_mode, int thmero_setpoint, int c_setpoint, OnTaskStatus listener ) {		
		setUserDefineStatus(thermo_mode, thmero_setpoint, c_setpoint);
		
		SetThermostat setThermo = new SetThermostat();
		if ( setThermo != null ) {			
			setThermo.setOnTaskStatusListener( listener );
			setThermo.execute( getArea(), getZone(), getDeviceID(), "P",
							   String.valueOf(thermo_mode),
							   String.valueOf(thmero_setpoint),
							   String.valueOf(c_setpoint),
							   "0","2" );			
		}
	}
		
	/**
	 * Writes the local values at once, then posts after 2000 ms. Because mSetPointData is shared,
	 * a run sends whatever the latest call stored.
	 */
	public void setSetPointDelayed(int thermo_mode, int thmero_setpoint, int c_setpoint, OnTaskStatus listener ) {
		setUserDefineStatus(thermo_mode, thmero_setpoint, c_setpoint);		
				
		setDelayUpadateTime(10000, "SetPtDelay");	
				
		mSetPointData.setData(thermo_mode, thmero_setpoint, c_setpoint, listener);
		DelayedTask.doDelayTask(getMsgID(DelayedTask.THERMO_SET_POINT_FUNCID), mSetPointData, 2000);		
	}
	
	private class SetThermostat extends AsyncPostTask {
		@Override
		protected String getAPI() {
			return "device/thermostat";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			// Passes MAX_DEVICE_DELAY_UPDATE before posting, then 10000 after success or 0 after
			// failure in doPostExecute.
			setDelayUpadateTime(MAX_DEVICE_DELAY_UPDATE, "SetPt");
		}

		@Override
		protected String[] getKeys() {
			// The execute calls pass their nine values in this same order.
			String[] mKeys = { "area", "zone", "device_id", "mode",
					"thermo_mode", "thermo_setpoint", "thermo_c_setpoint",
					"thermo_fan_mode", "thermo_schd_mode", };
			return mKeys;
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject param) {					
			setDelayUpadateTime(bOK ? 10000 : 0, "SetPt="+bOK);			
		}
	}
	
	private class SetPointTask  implements Runnable {
		int mode;
		int setpoint;
		int c_setpoint;
		OnTaskStatus listener;
				
		public SetPointTask() {
			
		}
		
		public void setData(int newMode,int newSetpoint,int newCSetpoint,OnTaskStatus newListener){
			mode = newMode;
			setpoint = newSetpoint;
			c_setpoint = newCSetpoint;
			listener = newListener;
		}
		
		@Override
		public void run() {
			setSetPoint( mode, setpoint, c_setpoint, listener );
		}
	}		
}
