/*
 * Holds the SMS balance that the panel reports at panel/info, shared through getInstance.
 * GetPanelInfo stores the "SMS_Balance" string from the response's data object and then calls
 * notifyDataChanged. getSMSBalance returns null until such a response has been stored.
 */
package com.garlenex.homeportal.parser.panel;

import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.AsyncGetTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PanelInfo extends CmdData {

    private String mSmsBalance;
    private static PanelInfo panelInfo = null;

    /**
     * Lazily creates the shared instance; the second check inside the lock stops two threads that
     * both saw null from creating separate instances.
     */
    public static PanelInfo getInstance() {
        if (panelInfo==null)
        {
            synchronized (PanelInfo.class) {
                if (panelInfo==null) {
                    panelInfo = new PanelInfo();
                }
            }
        }
        return panelInfo;

    }
    @Override
    public AsyncCmdDataTask newCmdTask() {
        return new GetPanelInfo();
    }

    public String getSMSBalance() {
        return mSmsBalance;
    }

    private class GetPanelInfo extends AsyncGetTask {

        @Override
        protected String getAPI() {
            return "panel/info";
        }
        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
            // On a failed request or a JSONException, the previous balance stays and no change is
            // notified.
            if (bOK) {
                try {
                    JSONObject rJsonObj = jsonObj.getJSONObject("data");

                    if (null != rJsonObj) {
                        mSmsBalance = rJsonObj.getString("SMS_Balance");
                        notifyDataChanged();
                    }
                } catch (JSONException e) {

                }
            }
        }
    }

}
