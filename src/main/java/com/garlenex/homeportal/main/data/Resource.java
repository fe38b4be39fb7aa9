/*
 * Gives static access to app resources, display metrics and a shared loading animation, all
 * resolved through the Context and root View passed to Initialize. Most queries return null, 0 or
 * an empty Point until Initialize has run. Initialize also builds an English-to-resource table.
 * With it, translate can turn a fixed English server message into the same message in the current
 * locale.
 */
package com.garlenex.homeportal.main.data;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.garlenex.homeportal.R;

import java.util.HashMap;
import java.util.Locale;

public class Resource {
    //region Static
    private static Context s_context = null;
    private static View s_view = null;
    /**
     * Maps the English text of five message resources to their ids; stays null until Initialize
     * runs.
     */
    private static HashMap<String, Integer> mMapTranslateTable;
    //endregion

    public static void Initialize(Context context, View view) {
        s_context = context;
        s_view = view;

        buildTranslateTable();
    }

    public static boolean IsInitialized() {
        return (s_context != null) ? true : false;
    }

    //region Query API
    public static String getString(int resID) {
        return (s_context == null) ? null : s_context.getString(resID);
    }

    public static String[] getStringArray(int resID) {
        return (s_context == null) ? null : s_context.getResources().getStringArray(resID);
    }

    public static String getStringResourceByName(String resName) {
        String s = null;

        if (s_context != null) {
            String packageName = s_context.getPackageName();
            Resources resource = s_context.getResources();
            // An unknown name gives id 0, so getString throws and the catch turns that into null;
            // callers treat null as no such string.
            int resId = resource.getIdentifier(resName, "string", packageName);
            try {
                s = s_context.getString(resId);
            } catch (Exception e) {
            }
        }
        return s;
    }

    public static Point getViewSize() {
        // Measured sizes are 0 until the view has been laid out at least once.
        return (s_view != null) ? new Point(s_view.getMeasuredWidth(), s_view.getMeasuredHeight()) : new Point(0, 0);
    }

    public static Point getDisplaySize() {
        Point ptSize = new Point(0, 0);

        if (s_context != null) {
            WindowManager wm = (WindowManager) s_context.getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();
            display.getSize(ptSize);
        }

        return ptSize;
    }

    public static Point getImageResourceSize(int nResID) {
        Point ptSize = new Point(0, 0);

        if (s_context != null) {
            // Read only meta data without loading bitmap buffer.
            BitmapFactory.Options dimensions = new BitmapFactory.Options();
            dimensions.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(s_context.getResources(), nResID, dimensions);

            // Get width, height from resource
            ptSize.x = dimensions.outWidth;
            ptSize.y = dimensions.outHeight;
        }

        return ptSize;
    }

    public static int getResourceId(String resName, String resType) {
        int nResID = 0;
        if (s_context != null) {
            // Returns 0 when the resource is not found or Initialize has not run.
            nResID = s_context.getResources().getIdentifier(resName, resType, s_context.getPackageName());
        }

        return nResID;
    }

    public static RotateAnimation getRotateAnimation() {
        // One full turn about the view's center every 3000 ms at constant speed, repeating until
        // cancelled.
        RotateAnimation rotateAnim = new RotateAnimation(
                0.f,
                360.f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        LinearInterpolator lir = new LinearInterpolator();
        rotateAnim.setInterpolator(lir);
        rotateAnim.setDuration(3000);
        rotateAnim.setRepeatCount(Animation.INFINITE);

        return rotateAnim;
    }

    public static void startAnimation(ImageView imgView) {
        if (imgView != null) {
            imgView.setImageResource(R.drawable.loading_small);
            // The loading image is set on every call; an animation already attached to the view is
            // restarted rather than replaced.
            Animation anim = imgView.getAnimation();
            if (anim == null) {
                anim = getRotateAnimation();
                imgView.setAnimation(anim);
            }

            anim.start();
        }
    }

    public static void stopAnimation(ImageView imgView) {
        if (imgView != null) {
            Animation anim = imgView.getAnimation();

            if (anim != null) {
                anim.cancel();
            }

            // Afterwards the view has no animation, so the next startAnimation builds a fresh one.
            imgView.clearAnimation();
        }
    }

    public static float getDisplayDensity() {
        return (s_context != null) ? s_context.getResources().getDisplayMetrics().density : 0;
    }

    private static void buildTranslateTable() {
        if (s_context != null) {
            Resources res = s_context.getResources();

            // Temporarily change the locale to English so that all the translated strings will be English.
            // Since, we need fixed strings as the keys.
            Configuration conf = res.getConfiguration();
            // The live Configuration object is edited in place, so the saved locale has to be put
            // back afterwards or the app's resources would stay in English.
            Locale savedLocale = conf.locale;
            conf.locale = new Locale("en");
            res.updateConfiguration(conf, null);

            mMapTranslateTable = new HashMap<String, Integer>();
            int[] errCodeID = {
                    R.string.trans_001_common_device_busy,
                    R.string.trans_001_common_server_not_respond,
                    R.string.trans_001_common_device_not_respond,
                    R.string.trans_017_security_mode_change_fault,
                    R.string.trans_001_common_panel_error
            };
            for (int i = 0; i < errCodeID.length; i++) {
                String str = res.getString(errCodeID[i]);
                // Empty English strings are skipped, and two resources with the same English text
                // keep only the later id.
                if (!str.isEmpty()) {
                    mMapTranslateTable.put(str, errCodeID[i]);
                }
            }
            conf.locale = savedLocale;
            res.updateConfiguration(conf, null);
        }
    }

    public static String translate(String strErr) {
        if (mMapTranslateTable != null) {
            // Only an exact English message maps to an id, whose string then comes back in the
            // user's language; any other text, including a partial match, is returned unchanged.
            Integer resId = mMapTranslateTable.get(strErr);

            if (resId != null) {
                strErr = getString(resId);
            }
        }
        return strErr;
    }

    public static Bitmap decodeDrawable(int nResID) {
        return (s_context != null) ? BitmapFactory.decodeResource(s_context.getResources(), nResID) : null;
    }

    public static int getColor(int resID) {
        return (s_context != null) ? s_context.getResources().getColor(resID) : 0;
    }


    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = s_context.getResources().getDisplayMetrics();
        // Uses the screen's horizontal physical dpi over the 160-dpi baseline: at 320 xdpi, 10 dp
        // becomes 20 px. Initialize must run first, because the context is used here without a
        // null check.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    //endregion
}
