/*
 * Caches the alarm panel's area number and its home and away entry and exit delay and beep
 * settings, as read from the panel/area endpoint. One shared instance comes from getInstance, and
 * newCmdTask hands out an AreaTask. That task's result handler overwrites the fields from the
 * first element of the response's data array. Until a successful response arrives, each setting
 * keeps its starting value of 10 and the area stays 1.
 */
package com.garlenex.homeportal.parser.panel;

import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.AsyncGetTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PanelArea extends CmdData {

    private static PanelArea panelArea;
    private int area = 1;
    private int homeExitBeep = 10;
    private int awayExitDelay = 10;
    private int awayExitBeep = 10;
    private int awayEntryDelay = 10;
    private int awayEntryBeep = 10;
    private int homeEntryBeep = 10;
    private int homeEntryDelay = 10;
    private int homeExitDelay = 10;

    public PanelArea(){
    }

    /**
     * Lazily creates the shared instance; the second null check inside the lock keeps two threads
     * that both saw null from each creating one.
     */
    public static PanelArea getInstance() {
        if(panelArea==null){
            synchronized (PanelArea.class) {
                if (panelArea==null){
                    panelArea = new PanelArea();
                }
            }
        }
        return panelArea;
    }

    public int getHomeExitDelay(){
        return homeExitDelay;
    }

    public int getHomeEntryBeep(){
        return homeEntryBeep;
    }

    public int getAwayEntryBeep() { return awayEntryBeep; }

    public int getAwayExitBeep() {
        return awayExitBeep;
    }

    public int getAwayExitDelay() {
        return awayExitDelay;
    }

    public int getHomeExitBeep() {
        return homeExitBeep;
    }

    public int getHomeEntryDelay() {
        return homeEntryDelay;
    }

    public int getAwayEntryDelay() {
        return awayEntryDelay;
    }

    /**
     * Changes only the cached value here; nothing sends it to the panel, and the next AreaTask
     * result overwrites it.
     */
    public void setPanelArea(int value) { area = value; }

    public int getPanelArea() {
        return area;
    }

    private class AreaTask extends AsyncGetTask
    {

        @Override
        protected String getAPI() {
            return "panel/area";
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            // Each value is read as a string and parsed to int in the order below, and a
            // JSONException midway keeps the fields already assigned. For example, if
            // "away_exit_beep" is missing, homeExitBeep, awayExitDelay and area take new values
            // while the other six keep their old ones. A failed request changes nothing.
            if(bOK){
                try {
                    JSONObject areaObj = jsonObj.getJSONArray("data").getJSONObject(0);

                    homeExitBeep = Integer.parseInt(areaObj.getString("home_exit_beep"));
                    awayExitDelay = Integer.parseInt(areaObj.getString("away_exit_delay"));
                    area = Integer.parseInt(areaObj.getString("area"));
                    awayExitBeep = Integer.parseInt(areaObj.getString("away_exit_beep"));
                    awayEntryBeep = Integer.parseInt(areaObj.getString("away_entry_beep"));
                    awayEntryDelay = Integer.parseInt(areaObj.getString("away_entry_delay"));
                    homeEntryDelay = Integer.parseInt(areaObj.getString("home_entry_delay"));
                    homeEntryBeep = Integer.parseInt(areaObj.getString("home_entry_beep"));
                    homeExitDelay = Integer.parseInt(areaObj.getString("home_exit_delay"));

                } catch (JSONException e) {
                }
            }
        }
    }


    /**
     * Returns a new AreaTask on each call, so every refresh runs its own request against
     * panel/area.
     */
    @Override
    public AsyncCmdDataTask newCmdTask() {
        return new AreaTask();
    }



}
