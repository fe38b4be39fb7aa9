/*
 * Shows a door-phone ringing panel inside MainPagerActivity's layout, loops a doorbell sound while
 * it is up, and offers answer and hang-up buttons wired to CamMainFragment. setDeviceName stores
 * the area and name that startLoading later writes into the panel. startLoading also starts a
 * 60-second timeout and the looping sound, and stopLoading undoes each of these. finish clears the
 * shared instance, releases the player and finishes the activity, so getInstance builds a fresh
 * dialog afterwards.
 */
package com.garlenex.homeportal.main.component;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.cam.CamMainFragment;
import com.garlenex.homeportal.main.data.Resource;

public class DoorPhoneDialog {
    private static final String TAG = "[LOADING]";

    private Activity mActivity = null;
    private View rootView = null;

    private boolean mIsLoading = false;
    private String mHint = "";
    private String mArea;
    private String mDeviceName;
    private int mIncludeID;
    private Handler mhTimer = new Handler();
    /**
     * Runs when nobody answers or hangs up within the delay posted by startLoading: it hides the
     * panel, then tears down the dialog and the activity.
     */
    private Runnable mTomeoutProc = new Runnable() {
        @Override
        public void run() {
            stopLoading();
            finish();
        }
    };
    private MediaPlayer mp;
    private static DoorPhoneDialog doorPhoneDialog;

    public DoorPhoneDialog(Activity activity) {
        mActivity = activity;
        // The activity's layout must contain R.id.phoneDialog. The panel starts GONE, and
        // stopLoading hides it later as INVISIBLE.
        rootView  = activity.findViewById(R.id.phoneDialog);
        rootView.setVisibility(View.GONE);

        ImageView imgVideo = (ImageView)rootView.findViewById(R.id.makecall);
        imgVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CamMainFragment.getInstance() != null) {
                    CamMainFragment.getInstance().enterDetailPage();
                    // Answering hides the panel and stops the ring but leaves the activity
                    // running.
                    DoorPhoneDialog.this.stopLoading();
                }
            }
        });

        ImageView imgHangup = (ImageView)rootView.findViewById(R.id.hangup);
        imgHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CamMainFragment.getInstance() != null) {
                    CamMainFragment.getInstance().hangup();
                }
                DoorPhoneDialog.this.stopLoading();
                finish();
                // After finish, hang-up also ends the whole app process.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        // One player per dialog. finish releases it, so a released dialog must not be rung again,
        // which is why finish clears the static instance.
        mp = MediaPlayer.create(mActivity, R.raw.doorbell);
    }

    /**
     * Built lazily against MainPagerActivity's current instance, and built again when that
     * instance has changed (a new activity after the old one finished).
     */
    public static DoorPhoneDialog getInstance() {
        // The second check inside the lock stops two threads that passed the first check from both
        // building a dialog.
        if (doorPhoneDialog == null || doorPhoneDialog.mActivity != MainPagerActivity.getInstance()) {
            synchronized (DoorPhoneDialog.class) {
                if (doorPhoneDialog == null || doorPhoneDialog.mActivity != MainPagerActivity.getInstance()) {
                    doorPhoneDialog = new DoorPhoneDialog(MainPagerActivity.getInstance());
                }
            }
        }
        return doorPhoneDialog;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setDeviceName(String strArea, String strDeviceName) {
        mArea = strArea;
        mDeviceName = strDeviceName;
    }

    public void startLoading() {
        mIsLoading = true;
        rootView.setVisibility(View.VISIBLE);

        //update device info: area , deviceName
        TextView txtDeviceInfo = (TextView) rootView.findViewById(R.id.device_info);
        if (txtDeviceInfo != null) {
            txtDeviceInfo.setText(Resource.getString(R.string.trans_001_common_area) + mArea + " " + mDeviceName);
        }
        // 60000 ms is one minute. removeCallbacks in stopLoading drops every pending post of this
        // Runnable, even if startLoading ran twice.
        mhTimer.postDelayed(mTomeoutProc,60000);

        mp.setLooping(true);
        mp.start();
    }

    public void stopLoading() {
        rootView.setVisibility(View.INVISIBLE);
        mhTimer.removeCallbacks(mTomeoutProc);
        mIsLoading = false;
        mp.setLooping(false);
        // paused and rewound, not stopped, so a later ring on this dialog starts it again
        mp.pause();
        mp.seekTo(0);
    }

    public void finish() {
        // Cleared before release, so the next getInstance call builds a new dialog with a new
        // player.
        doorPhoneDialog = null;
        mp.release();
        mActivity.finish();
    }
}
