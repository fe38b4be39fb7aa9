/*
 * Adds local dimmer state updates and a delayed switch: switchDimmerDelayed writes the state at
 * once and sends the request 2 seconds later through DelayedTask, reusing one runnable whose data
 * each call overwrites.
 */
package com.garlenex.homeportal.main.device;

import com.garlenex.homeportal.main.component.DelayedTask;
import com.garlenex.homeportal.parser.OnTaskStatus;

public class DimmerDevice extends LevelDevice {

    public static final int DEFAULT_DELAY_TIMEMS = 2000;

    private SwitchDimmerRunnable mSwitchDimmerRun = new SwitchDimmerRunnable();

    private void setUserDefineStatus(boolean bOn, int level) {
        // A negative level leaves the stored level unchanged.
        if (level >= 0) {
            setStatusLevel(String.valueOf(level));
        }

        setStatusSwitchOn(bOn);
    }

    public void switchDimmer(boolean bOn, int level, OnTaskStatus listener) {
        setUserDefineStatus(bOn, level);

        // A level of -1 sends an empty dimmer level.
        requestCtrl(bOn ? "1" : "0", level == -1 ? "" : String.valueOf(level), listener);
    }

    public void switchDimmerDelayed(boolean bOn, int level, OnTaskStatus listener) {
        setUserDefineStatus(bOn, level);
        // Holds status updates for 10 seconds so the local state stays in place until the delayed
        // request has gone out.
        setDelayUpadateTime(10000L, "DimmerDelay");
        mSwitchDimmerRun.setData(bOn, level, listener);
        DelayedTask.doDelayTask(getMsgID(DelayedTask.DIMMER_SWITCH_DIMMER_FUNCID), mSwitchDimmerRun, DEFAULT_DELAY_TIMEMS);
    }

    private class SwitchDimmerRunnable implements Runnable {
        boolean on;
        int level;
        OnTaskStatus listener;

        public void setData(boolean o, int lvl, OnTaskStatus l) {
            on = o;
            level = lvl;
            listener = l;
        }

        @Override
        public void run() {
            switchDimmer(on, level, listener);
        }
    }

}
