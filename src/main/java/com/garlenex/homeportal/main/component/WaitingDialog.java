/*
 * Keeps one spinner ProgressDialog for the current screen's Context. The dialog is created on the
 * first show or hide, and it is dropped when setContext receives a different Context. Callers set
 * the Context first, then pair show with hide. Hide keeps the dialog for reuse rather than
 * dismissing it.
 */
package com.garlenex.homeportal.main.component;

import android.app.ProgressDialog;
import android.content.Context;

import com.garlenex.homeportal.R;

public class WaitingDialog {
    private static ProgressDialog mInstance = null;
    private static Context mContext = null;

    /**
     * Built lazily with the transparent theme, spinner style and indeterminate progress; later
     * calls return the same dialog until setContext clears it.
     */
    private static ProgressDialog getInstance() {
        if (mInstance == null) {
            mInstance = new ProgressDialog(mContext, R.style.TransparentTheme);

            if (mInstance != null) {
                mInstance.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mInstance.setIndeterminate(true);
            }
        }
        return mInstance;
    }

    public static void setContext(Context ctx) {
        // the cached dialog belongs to the earlier screen: the next show makes one for this one
        if (ctx != mContext) mInstance = null;
        mContext = ctx;
    }

    public static void show() {
        ProgressDialog dlg = getInstance();
        if (dlg != null) {
            dlg.show();
        }
    }

    public static void hide() {
        // Hide also goes through getInstance, so hiding when no dialog is cached creates one just
        // to hide it.
        ProgressDialog dlg = getInstance();
        if (dlg != null) {
            dlg.hide();
        }
    }
}
