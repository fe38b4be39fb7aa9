/*
 * Holds the app's four string settings in memory, with defaults, and mirrors them to the private
 * preferences store named "config". Initialize must come first: it stores the Context, and on the
 * first run that lacks the RESET1 flag it wipes the store once. It then loads saved values over
 * the defaults. Getters and setters change only the in-memory table, and saveConfig writes it
 * back.
 */
package com.garlenex.homeportal.main.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Config {
    //region Static
    private static Config ourInstance = null;
    private static final String FILENAME = "config";
    private static Context s_context = null;
    public static final String LANGUAGE = "Language";
    public static final String REMEMBER_USER = "RememberUser";
    public static final String USER_ID = "UserID";
    public static final String PASSWORD = "Password";
    /**
     * Stored as a boolean beside the settings and not in the table, so readConfig and saveConfig
     * never touch it.
     */
    public static final String RESET1 = "reset1";
    //endregion

    private String configDefault[][] = {
            {LANGUAGE, "auto"},
            {REMEMBER_USER, "0"},
            {USER_ID, ""},
            {PASSWORD, ""}
    };

    //region Constructor
    private Config() {
    }

    public static Config getInst() {
        if (ourInstance == null) {
            ourInstance = new Config();
        }
        return ourInstance;
    }
    //endregion

    //region Public API
    public void Initialize(Context context) {
        s_context = context;
        reset();

        readConfig();
    }
    //endregion

    //region Clear
    private void reset() {
        SharedPreferences share = s_context.getSharedPreferences(FILENAME, s_context.MODE_PRIVATE);
        // When the flag is absent, the store is cleared and then the flag is written; every later
        // call finds it true and does nothing.
        boolean hasReset = share.getBoolean(RESET1, false);

        if (hasReset == false) {
            SharedPreferences.Editor edit = share.edit();
            edit.clear().commit();
            edit.putBoolean(RESET1, true).commit();
        }
    }
    //endregion

    //region Setting handlers
    public String getString(String key) {
        // Keys are matched by reference, so callers pass the constants above; a key not found
        // returns an empty string.
        String s = "";

        for (int i = 0; i < configDefault.length; i++) {
            if (configDefault[i][0] == key) {
                s = configDefault[i][1];
                break;
            }
        }

        return s;
    }


    public void setString(String key, String value) {
        for (int i = 0; i < configDefault.length; i++) {
            if (configDefault[i][0] == key) {
                configDefault[i][1] = value;
                break;
            }
        }
    }

    public boolean getBoolean(String key) {
        int value = getInt(key);
        // Any nonzero value is true: REMEMBER_USER "0" gives false and "1" gives true, while an
        // unknown key gives -1 and so true.
        return (value == 0) ? false : true;
    }

    public void setBoolean(String key, boolean value) {
        setInt(key, value ? 1 : 0);
    }

    public int getInt(String key) {
        // Stays -1 when the key is not in the table.
        int value = -1;

        for (int i = 0; i < configDefault.length; i++) {
            if (configDefault[i][0] == key) {
                value = Integer.valueOf(configDefault[i][1]);
                break;
            }
        }

        return value;
    }

    public void setInt(String key, int value) {
        for (int i = 0; i < configDefault.length; i++) {
            if (configDefault[i][0] == key) {
                configDefault[i][1] = Integer.toString(value);
                break;
            }
        }
    }

    public void readConfig() {
        if (s_context == null) {
            Log.d("[Config]", "Null Context");
        } else {
            SharedPreferences share = s_context.getSharedPreferences(FILENAME, s_context.MODE_PRIVATE);
            for (int i = 0; i < configDefault.length; i++) {
                // Each setting takes the stored value when one exists and otherwise keeps its
                // current in-memory value.
                String value = share.getString(configDefault[i][0], configDefault[i][1]);
                configDefault[i][1] = value;
            }
        }
    }

    public void saveConfig() {
        if (s_context == null) {
            Log.d("[Config]", "Null Context");
        } else {
            SharedPreferences share = s_context.getSharedPreferences(FILENAME, s_context.MODE_PRIVATE);
            SharedPreferences.Editor edit = share.edit();

            for (int i = 0; i < configDefault.length; i++) {
                // All four entries are written as strings, including unchanged ones, so the store
                // ends up matching the table.
                edit.putString(configDefault[i][0], configDefault[i][1]);
            }

            edit.commit();
        }
    }
    //endregion

}
