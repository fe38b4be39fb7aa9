/*
 * Runs a Runnable after a delay on one shared Handler, keyed by a message id. Posting again under
 * the same id first drops the task still pending for it, so a quick burst of calls runs only the
 * last task.
 */
package com.garlenex.homeportal.main.component;

import android.os.Handler;
import android.os.Message;

public class DelayedTask {
	public static final byte DIMMER_SHUTTER_DIMMER_FUNCID = 2;
	public static final byte THERMO_SET_POINT_FUNCID = 1;
	public static final byte DIMMER_SWITCH_DIMMER_FUNCID = 0;
	private Handler mHandler = null;
	/**
	 * Built in the static initializer, so the Handler binds to the looper of the thread that first
	 * loads this class, and every task runs on that thread.
	 */
	static DelayedTask mInstance = new DelayedTask();
	
	public DelayedTask() {
		mHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.obj instanceof Runnable) {
					((Runnable) msg.obj).run();
				}
				return false;
			}
		});
	}
	
	public static void doDelayTask(int MsgID, Runnable task, int delayMS){
		if (mInstance != null) {
			// Only messages carrying this id are removed, so tasks posted under other ids keep
			// their own timers.
			mInstance.mHandler.removeMessages(MsgID);
			mInstance.mHandler.sendMessageDelayed(mInstance.mHandler.obtainMessage(MsgID, task), delayMS);
		}
	}

}
