/*
 * Static helpers for permission checks and feature switches. Features are read from boolean string
 * resources through Resource, so they report false until Resource is initialized. P2P also needs
 * Android 5.0 or later and, in the "ga" flavor, the runtime flag set through setP2pEnable.
 */
package com.garlenex.homeportal.main.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;

public class Util {
    //region Static
    private static Context mContext = null;
    /**
     * Runtime switch consulted only in the "ga" flavor; other flavors use the support_p2p
     * resource.
     */
    private static boolean enableP2p = false;
    //endregion

    public static void Initialize(Context ctx) {
        mContext = ctx;
    }

    public static boolean checkPermission(String permission) {
        boolean granted = false;

        // Without Initialize, every permission reads as not granted.
        if (mContext != null) {
            int res = mContext.checkCallingOrSelfPermission(permission);
            if (res == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            } else {
                granted = false;
            }
        }

        return granted;
    }

    public static boolean isSupportP2p() {
        //region check build feature
        boolean result = false;
        String isSupportP2p = Resource.getString(R.string.support_p2p);
        boolean isSpecificVersion = MainPagerActivity.getApplicationFlavor().equals("ga");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                (isSpecificVersion ? enableP2p : Boolean.valueOf(isSupportP2p))) {
            result = true;
        }
        //endregion

        return result;
    }

    public static boolean isSupportVDPSetup() {
        String isSupportVdp = Resource.getString(R.string.support_vdp_setup);
        return Boolean.valueOf(isSupportVdp);
    }

    public static void setP2pEnable(boolean isOn) {
        enableP2p = isOn;
    }

    public static boolean isSupportSSL() {
        String isSupportSsl = Resource.getString(R.string.support_ssl);
        return Boolean.valueOf(isSupportSsl);
    }

    public static boolean getP2pEnable() {
        return enableP2p;
    }
}
