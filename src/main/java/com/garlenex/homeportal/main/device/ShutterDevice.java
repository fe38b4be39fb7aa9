/*
 * Adds shutter control to a level device. The level is written locally first, then sent through
 * requestCtrl with action "1", either at once or after a delay.
 */
package com.garlenex.homeportal.main.device;

import com.garlenex.homeportal.main.component.DelayedTask;
import com.garlenex.homeportal.parser.OnTaskStatus;

public class ShutterDevice extends LevelDevice {		
	/**
	 * Delay in milliseconds before the deferred shutter command runs.
	 */
	public static final int DEFAULT_DELAY_TIMEMS=2000;
	private ShutterDimmerRunnable mShutterDimmerRun=new ShutterDimmerRunnable();		
	 
	private void setUserDefineShutterStatus(int shutter_level) {			
    	setStatusLevel(String.valueOf(shutter_level));
	} 
	 
	public void shutterDimmer( int shutter_level, OnTaskStatus listener) {		
		setUserDefineShutterStatus(shutter_level);
		requestCtrl("1", String.valueOf(shutter_level), listener);			
	}
	
	/**
	 * Updates the local level at once, so the UI reflects it, then sends the command after
	 * DEFAULT_DELAY_TIMEMS. The single mShutterDimmerRun is reused, so a run always sends the
	 * level and listener from the most recent call.
	 */
	public void shutterDimmerDelayed(int shutter_level, OnTaskStatus listener) {
		setUserDefineShutterStatus(shutter_level);		
				
		setDelayUpadateTime(10000, "DimmerDelay");	 
		
		mShutterDimmerRun.setData(shutter_level, listener);
		
		DelayedTask.doDelayTask(getMsgID(DelayedTask.DIMMER_SHUTTER_DIMMER_FUNCID), mShutterDimmerRun, DEFAULT_DELAY_TIMEMS);
	}
		
	
	private class ShutterDimmerRunnable implements Runnable {
		int level;
		OnTaskStatus listener;
				
		public ShutterDimmerRunnable() {			
		}
		
		public void setData(int newLevel,OnTaskStatus newListener){
			level=newLevel;
			listener=newListener;
		}
		
		@Override
		public void run() {
			shutterDimmer(level,listener);
		}
	}	
}
