/*
 * Extends the dimmer with hue and saturation control. Each switch method stores its own value in
 * the map, reads the other stored values and sends all of them through requestHueCtrl. Each
 * delayed variant stores the value at once, holds updates for 10 seconds and runs the switch 2
 * seconds later through DelayedTask. The hue and saturation getters return 0 when the field is
 * missing or not a number.
 */
package com.garlenex.homeportal.main.device;

import com.garlenex.homeportal.main.component.DelayedTask;
import com.garlenex.homeportal.parser.OnTaskStatus;

public class HueDevice extends DimmerDevice {

    private SwitchHueRunnable mSwitchHueRun = new SwitchHueRunnable();
    private SwitchSatRunnable mSwitchSatRun = new SwitchSatRunnable();

    public int getStatusHue() {
        String strHue = this.get("status_hue");
        int hue = 0;
        if (strHue != null) {
            try {
                hue = Integer.parseInt(strHue);
            } catch (NumberFormatException ex){
                // Empty
            }
        }
        return hue;
    }

    public int getStatusSaturation() {
        String strSat = this.get("status_saturation");
        int sat = 0;
        if (strSat != null) {
            try {
                sat = Integer.parseInt(strSat);
            } catch (NumberFormatException ex){
                // Empty
            }
        }
        return sat;
    }

    private void setHueLevel(int level) {
        if (level >= 0) {
            this.put("status_hue", String.valueOf(level));
        }
    }

    public void switchHue(boolean bOn, int level, OnTaskStatus listener) {
        setHueLevel(level);

        // Dimmer level and saturation come from the stored fields, so this request changes only
        // the hue.
        int dimmerLevel = getStatusLevel();
        int sat = getStatusSaturation();

        // A level of -1 sends an empty hue and leaves the stored hue unchanged.
        requestHueCtrl(bOn ? "1" : "0", dimmerLevel == -1 ? "" : String.valueOf(dimmerLevel),
                level == -1 ? "" : String.valueOf(level), sat == -1 ? "" : String.valueOf(sat), listener);
    }

    public void switchHueDelayed(boolean bOn, int level, OnTaskStatus listener) {
        setHueLevel(level);
        setDelayUpadateTime(10000L, "HueDelay");
        mSwitchHueRun.setData(bOn, level, listener);
        // Uses the same message id as the dimmer's delayed switch, since both pass the same
        // function code to getMsgID.
        DelayedTask.doDelayTask(getMsgID(DelayedTask.DIMMER_SWITCH_DIMMER_FUNCID), mSwitchHueRun, DEFAULT_DELAY_TIMEMS);
    }

    private void setSatLevel(int level) {
        if (level >= 0) {
            this.put("status_saturation", String.valueOf(level));
        }
    }

    public void switchSat(boolean bOn, int sat, OnTaskStatus listener) {
        setSatLevel(sat);

        int dimmerLevel = getStatusLevel();
        // Hue comes from the stored field and defaults to 0 when it is missing.
        int hue = getStatusHue();

        requestHueCtrl(bOn ? "1" : "0", dimmerLevel == -1 ? "" : String.valueOf(dimmerLevel),
                hue == -1 ? "" : String.valueOf(hue), sat == -1 ? "" : String.valueOf(sat), listener);
    }

    public void switchSatDelayed(boolean bOn, int level, OnTaskStatus listener) {
        setSatLevel(level);
        setDelayUpadateTime(10000L, "SatDelay");
        mSwitchSatRun.setData(bOn, level, listener);
        // After 2 seconds the runnable calls switchSat with the values from the latest call, since
        // each call overwrites the data in the one shared runnable.
        DelayedTask.doDelayTask(getMsgID(DelayedTask.DIMMER_SWITCH_DIMMER_FUNCID), mSwitchSatRun, DEFAULT_DELAY_TIMEMS);
    }

    private class SwitchHueRunnable implements Runnable {
        int level;
        boolean on;
        OnTaskStatus listener;

        public void setData(boolean bOn, int lvl, OnTaskStatus l) {
            on = bOn;
            level = lvl;
            listener = l;
        }

        @Override
        public void run() {
            switchHue(on, level, listener);
        }
    }

    private class SwitchSatRunnable implements Runnable {
        boolean on;
        int level;
        OnTaskStatus listener;

        public void setData(boolean bOn, int lvl, OnTaskStatus l) {
            on = bOn;
            level = lvl;
            listener = l;
        }

        @Override
        public void run() {
            switchSat(on, level, listener);
        }
    }
}
