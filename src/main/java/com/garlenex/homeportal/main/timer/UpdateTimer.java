/*
 * Polls the panel every ten seconds while a login token exists. startUpdate creates the single
 * instance and schedules mUpdateProc, which starts a CycleTask and a GetPanelOnline request
 * together. On success CycleTask writes mode, device, latest-event and setting data into their
 * singletons and then notifies data listeners, and it schedules the next run itself;
 * GetPanelOnline only shows a message when the online status text changes. runLater ends the loop
 * once the token is empty.
 */
package com.garlenex.homeportal.main.timer;

import android.os.Handler;
import android.util.Log;

import com.garlenex.homeportal.main.data.DataChangeListener;
import com.garlenex.homeportal.main.data.ErrorMessage;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.event.PanelEvent;
import com.garlenex.homeportal.parser.panel.PanelDevice;
import com.garlenex.homeportal.parser.panel.PanelMode;
import com.garlenex.homeportal.parser.panel.PanelSetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTimer extends DataChangeListener
{
    public static final long UPDATE_PERIOD = 10*1000;
    private static UpdateTimer mInstance = null;

    private Handler mhTimer;
    /**
     * Last non-empty online status; it starts empty, so the first non-empty status received is
     * shown.
     */
    private String panelStatus = "";

    public UpdateTimer()
    {
        mhTimer = new Handler();
    }

    private class GetPanelOnline extends AsyncGetTask
    {
        @Override
        protected String getAPI()
        {
            return "panel/online";
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj)
        {
            try
            {
                String data = jsonObj.getString("data");

                // A missing or empty data value leaves panelStatus unchanged, so the same status
                // arriving after it is not shown again.
                if ((data != null) && ! data.equals(""))
                {
                    if (! data.equals(panelStatus))
                    {
                        ErrorMessage.show(data);
                    }

                    panelStatus = data;
                }
            }catch(JSONException e){}
        }
    }

    // ===========================================================
    // CycleTask
    // ===========================================================
    private class CycleTask extends AsyncGetTask
    {
        @Override
        protected String getAPI()
        {
            return "panel/cycle";
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj)
        {
            if (bOK)
            {
                try
                {
                    JSONObject data = jsonObj.getJSONObject("data");

                    // Each update method catches its own JSONException, so a missing section skips
                    // only that update and listeners are still notified.
                    updateModeByJSON(data);
                    updateDeviceByJSON(data);
                    updateLatestEventTimeByJSON(data);
                    updatePanelSetting(data);
                    notifyDataChanged();
                }
                catch (JSONException e){}
            }

            // Rescheduled whatever bOK is; GetPanelOnline never reschedules, so this reply path is
            // what keeps the loop going.
            runLater();
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            super.onPostExecute(result);
            // with no reply doPostExecute is skipped: the next cycle is scheduled here
            if (result == null) runLater();
        }

        void updatePanelSetting(JSONObject data)
        {
            try
            {
                JSONObject panel_status = data.getJSONObject("panel_status");
                // The mute value is passed on as the raw string from panel_status.
                String warning_snd_mute = panel_status.getString("warning_snd_mute");

                PanelSetting.getInstance().setWarningSndMute(warning_snd_mute);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        void updateModeByJSON(JSONObject data)
        {
            try
            {
                JSONArray model = data.getJSONArray("model");

                PanelMode.getInstance().updateModeByJSON(model);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        void updateDeviceByJSON(JSONObject data)
        {
            try
            {
                JSONArray device_status = data.getJSONArray("device_status");

                PanelDevice.getInstance().updateDeviceByJSON(device_status);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        void updateLatestEventTimeByJSON(JSONObject data)
        {
            try
            {
                JSONObject report_event_latest = data.getJSONObject("report_event_latest");
                JSONObject capture_event_latest = data.getJSONObject("capture_latest");
                JSONObject object;

                // Get latest event
                object = (Long.valueOf(report_event_latest.getString("time")) >
                          Long.valueOf(capture_event_latest.getString("time"))) ?
                         report_event_latest : capture_event_latest;

                // With report time "120" and capture time "95" the report object is passed on;
                // equal times pick the capture object.
                PanelEvent.getInstance().updateLatestEventTimeByJSON(object);
            }
            catch (JSONException e)
            {
                // When either section is missing, PanelEvent is asked to fetch more data instead.
                PanelEvent.getInstance().getMoreData(null);
                e.printStackTrace();
            }
        }
    }

    // ===========================================================
    // Private methods
    // ===========================================================
    private void runLater()
    {
        if (LoginToken.getInstance().getToken().isEmpty())
        {
            // Removing the pending run stops polling after logout; startUpdate must be called
            // again to resume.
            mhTimer.removeCallbacks(mUpdateProc);
        }
        else
        {
            mhTimer.postDelayed(mUpdateProc, UPDATE_PERIOD);
        }
    }

    private Runnable mUpdateProc = new Runnable() {
        @Override
        public void run()
        {
            CycleTask cycle = new CycleTask();
            // Both requests are started back to back; their replies are handled independently.
            if (cycle != null) cycle.execute();

            GetPanelOnline getPanelOnline = new GetPanelOnline();
            getPanelOnline.execute();
        }
    };

    // ===========================================================
    // class public static methods
    // ===========================================================
    public static UpdateTimer getInstance()
    {
        // Created lazily; its Handler binds to the looper of the thread making the first call,
        // which is where mUpdateProc then runs.
        if (mInstance == null)
        {
            mInstance = new UpdateTimer();
        }

        return mInstance;
    }

    public static void startUpdate()
    {
        getInstance();
        if (mInstance != null)
        {
            Log.d("[Cycle]", "Start");
            // Calling startUpdate while a run is already pending posts one more run alongside it.
            mInstance.runLater();
        }
    }
}
