/*
 * Turns a server error into a localized message and shows it in a MessageDialog; the error arrives
 * either as text or as a numeric code with text. For a code, it first tries a string resource
 * named after the code, then the three known codes, and then falls back to text matching. Text is
 * matched against fixed fragments and is shown unchanged when none match.
 */
package com.garlenex.homeportal.main.data;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.component.MessageDialog;

public class ErrorMessage {
    public static final int ERROR_WRONG_PIN_CODE = 992;
    public static final int ERROR_MODE_CHANGE_FAULT = 995;
    public static final int ERROR_WRONG_PIN_CODEBY_APP = 9996;

    //region Show
    public static void show(String strMsg) {
        String strDisplay = null;
        // Checks run in order and the first match wins; strMsg must not be null.
        if (strMsg.contains("command error")) {
            strDisplay = Resource.getString(R.string.trans_001_common_server_not_respond);
        } else if (strMsg.contains("Busy")) {
            strDisplay = Resource.getString(R.string.trans_001_common_device_busy);
        } else if (strMsg.contains("Timeout;")) {
            strDisplay = Resource.getString(R.string.trans_001_common_device_not_respond);
        } else if (strMsg.contains("Fault")) {
            strDisplay = Resource.getString(R.string.trans_017_security_mode_change_fault);
        } else if (strMsg.equals("Error")) {
            strDisplay = Resource.getString(R.string.trans_001_common_panel_error);
        } else if (strMsg.contains("new passwd error")) {
            strDisplay = Resource.getString(R.string.trans_003_panel_error_m_new_password);
        } else if (strMsg.contains("passwd error")) {
            strDisplay = Resource.getString(R.string.trans_003_panel_error_m_password);
        } else if (strMsg.contains("no user data")) {
            strDisplay = Resource.getString(R.string.trans_003_panel_error_m_no_user_data);
        } else if (strMsg.contains("offline")) {
            strDisplay = Resource.getString(R.string.trans_001_common_offline);
        } else if (strMsg.contains("online")) {
            strDisplay = Resource.getString(R.string.trans_001_common_online);
        } else if (strMsg.contains("Guasto")) {
            strDisplay = Resource.getString(R.string.trans_017_security_mode_change_fault);
        } else if (strMsg.contains("Errore")) {
            strDisplay = Resource.getString(R.string.trans_003_panel_wrong_master_code);
        }

        if (strDisplay == null) {
            strDisplay = strMsg;
        }
        MessageDialog.show(strDisplay);
    }

    public static void show(int code, String strMsg) {
        // For code 992 this looks up "trans_003_panel_error_992"; a missing resource gives null,
        // and the switch below takes over.
        String strDisplay = Resource.getStringResourceByName("trans_003_panel_error_" + code);

        if (strDisplay == null) {
            switch (code) {
                case ERROR_WRONG_PIN_CODE:
                case ERROR_WRONG_PIN_CODEBY_APP:
                    strDisplay = Resource.getString(R.string.trans_003_panel_wrong_master_code);
                    break;
                case ERROR_MODE_CHANGE_FAULT:
                    strDisplay = Resource.getString(R.string.trans_017_security_mode_change_fault);
                    break;

                default:
                    // Codes with no resource and no case fall back to text matching, which shows
                    // its own dialog; returning here avoids a second one.
                    show(strMsg);
                    return;
            }
        }

        MessageDialog.show(strDisplay);
    }
    //endregion
}
