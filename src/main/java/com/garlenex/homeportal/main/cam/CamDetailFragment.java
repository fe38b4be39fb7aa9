/*
 * Shows one selected IP camera in one of two modes chosen by Util.isSupportP2p(). In P2P mode it
 * opens a video surface with audio, a mic toggle, an end-call button and capture buttons.
 * Otherwise it shows a still image that is fetched again 500 ms after each fetch completes. The
 * camera, its id and the call-entry state live in static fields, which setCam and setEntry fill
 * before the page is shown. setUserVisibleHint starts or pauses the stream and requests landscape
 * or portrait. onConfigurationChanged then hides or restores the tab bar and slider for full
 * screen. openMic and the end button share the answered and hung-up flags.
 */
package com.garlenex.homeportal.main.cam;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.data.Util;
import com.garlenex.homeportal.main.device.IPCamDevice;
import com.garlenex.homeportal.main.home.HomeFragment;
import com.garlenex.homeportal.parser.OnTaskCompleted;

public class CamDetailFragment extends Fragment {

    // P2P incoming call entry

    public static final int P2P_INCOMING_CALL_ENTRY = 0;
    /**
     * The entry mode decides what the end button does: only a normal entry navigates back to the
     * main camera page.
     */
    public static final int P2P_NORMAL_ENTRY = 1;
    /**
     * Static, so it survives new fragment instances. It is forced back to normal after every
     * end-button press.
     */
    private static int p2pEntry = P2P_NORMAL_ENTRY; // by default, entry = NORMAL

    /**
     * Passed into every openMic call together with hangupedOrMuted. Both flags are cleared by
     * setEntry and by the end button.
     */
    private static boolean answeredOrUnMuted = false;   // whether answer or unmute, no need to do the hangup, mute anymore

    private static boolean hangupedOrMuted = false; // whether hangup or mute

    /**
     * Static, so setCam can run before any view exists. Every method and listener here reads this
     * one camera and skips its work when it is null.
     */
    private static IPCamDevice mSelectedCam = null;

    private static int mCamID = 0;

    private static CamDetailFragment mInstance = null;

    /**
     * Delay in milliseconds between the completion of one image fetch and the next request. It is
     * a gap after each fetch, not a fixed rate.
     */
    private static final int IMAGE_UPDATE_PERIOD = 500;

    private View rootView = null;

    private SurfaceView mVideoCam = null;

    private ImageView mImageCam = null;

    private Handler mhTimer = new Handler();

    /**
     * True means the image polling loop must end. It is checked in the fetch callback, so a fetch
     * already in flight does not schedule another after stopVideo.
     */
    private boolean mbStop = true;

    private boolean isVisible = false;  // whether the fragment is visible

    /**
     * Mirrors the mic icon: true shows the open mic. pauseH264Video resets it to false.
     */
    private boolean mToggleMic = false;

    private ImageView imgMic = null;

    public static void setCam(IPCamDevice selectedCam, final int camid) {
        mSelectedCam = selectedCam;
        mCamID = camid;
    }

    // sets the P2P entry type and resets the call state
    public static void setEntry(int entry) {
        p2pEntry = entry;
        answeredOrUnMuted = false;
        hangupedOrMuted = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Drives the polling loop: each completed fetch posts the next one. A failed fetch shows the
     * unavailable picture, but polling goes on.
     */
    private OnTaskCompleted onImageCompleted = new OnTaskCompleted() {

        public void onTaskCompleted(boolean success, int status, String taskNo) {

            if (!mbStop) {
                if (!success) {
                    //empty cover found when updating image
                    mImageCam.setImageResource(R.drawable.cam_unavailable);
                }
                Log.d("[DLIMG]", "task no=" + taskNo);
                mhTimer.postDelayed(mUpdateImage, IMAGE_UPDATE_PERIOD);
            }
        }
    };

    /**
     * Requests one image from the camera. With no camera set, no request is made and no callback
     * follows, so the loop stops.
     */
    private Runnable mUpdateImage = new Runnable() {
        public void run() {
            if (mSelectedCam != null) {
                mSelectedCam.dispImage(mImageCam, onImageCompleted, true);
            }
        }
    };

    /**
     * Starts image polling for the selected camera. With no camera set, it sends the user back to
     * the main camera page instead.
     */
    private void startVideo() {
        if (mSelectedCam != null) {
            // Clearing pending runs first keeps repeated calls from posting a second queued run.
            mhTimer.removeCallbacks(mUpdateImage);  // delete all the runnable
            TextView camId = (TextView) rootView.findViewById(R.id.textViewCamID);
            if (camId != null)
                camId.setText(mSelectedCam.getStrZone());
            TextView camName = (TextView) rootView.findViewById(R.id.textViewCamName);
            if (camName != null)
                camName.setText(mSelectedCam.getStrName());
            mbStop = false;
            // A delay of 0 makes the first image request run on the next pass of the handler's
            // queue.
            mhTimer.postDelayed(mUpdateImage, 0);
        } else {
            CamPageFragment.setCurrentPage(CamPageFragment.CAM_MAIN_PAGE, false);
        }
    }

    private void stopVideo() {
        mbStop = true;  //set the flag as end of camera client
        mhTimer.removeCallbacks(mUpdateImage);
    }

    /**
     * Starts P2P audio and video into the surface and image views. While no camera is set, it
     * posts itself again every 100 ms for as long as that lasts.
     */
    private void startP2p() {
        if (mSelectedCam != null) {
            mSelectedCam.enableP2pAudio(true);
            mImageCam = (ImageView) rootView.findViewById(R.id.imageViewCam);
            mSelectedCam.getP2pVideo(mVideoCam, mImageCam);
            // start the wait
            mSelectedCam.stopWaitingCursor();
            mSelectedCam.startWaitingCursor();
        } else {
            // retry until a camera has been selected
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Log.d("tomtest", "startP2p Handler");
                    startP2p();
                }
            }, 100);
        }
    }

    private void stopH1264Video() {
        Log.d("P2pCam", CamDetailFragment.this.getClass() + ": stopH1264Video()");
        if (null != mSelectedCam) {
            mSelectedCam.stopP2pVideo();
        }
    }

    /**
     * Pauses the stream and turns audio off. It also resets the mic toggle and icon to muted, so
     * the next tap on the mic opens it.
     */
    private void pauseH264Video() {
        Log.d("P2pCam", CamDetailFragment.this.getClass() + ": pauseH264Video()");
        if (null != mSelectedCam) {
            mSelectedCam.pauseP2pVideo();
            mSelectedCam.enableP2pAudio(false);
        }
        mToggleMic = false;
        if (null != imgMic)
            imgMic.setImageResource(R.drawable.icon_mute);
    }

    /**
     * Hands the camera the flags as they were before this call, then records the action. Example:
     * first tap (open) sends answered=false, then sets it true; second tap (close) sends
     * answered=true, hung-up=false, then sets hung-up true. With no camera set, neither flag
     * changes.
     */
    private void openMic(final boolean isOpen, final int entry) {
        if (mSelectedCam != null) {
            mSelectedCam.openMic(isOpen, entry, answeredOrUnMuted, hangupedOrMuted);
            if (isOpen) {
                answeredOrUnMuted = true;
            } else {
                hangupedOrMuted = true;
            }
        }
    }

    public void onPause() {
        super.onPause();
        // In P2P mode, only a visible page touches the stream, since a hidden page was already
        // paused by setUserVisibleHint.
        if (Util.isSupportP2p()) {
            Log.d("P2pCam", CamDetailFragment.this.getClass() + ": onPause()");
            if (isVisible) {
                pauseH264Video();
                if (mSelectedCam != null) {
                    mSelectedCam.enableP2pAudio(false);
                }
            }
        } else {
            // the image refresh stops with the page and starts again in onResume
            stopVideo();
        }
    }

    public void onResume() {
        super.onResume();
        // P2P resume only turns audio back on for a visible page; video is not restarted here.
        if (Util.isSupportP2p()) {
            Log.d("P2pCam", CamDetailFragment.this.getClass() + ": onResume()");
            if (isVisible) {
                if (mSelectedCam != null) {
                    mSelectedCam.enableP2pAudio(true);
                }
            }
        } else if (isVisible && mbStop) {
            startVideo();
        }
    }

    // triggered when the fragment's visibility to the user changes
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Visibility drives the whole stream lifecycle: shown requests landscape and starts P2P or
        // polling, hidden requests portrait and pauses or stops. isVisible is stored first,
        // because onPause and onResume depend on it.
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        Log.d("P2pCam", CamDetailFragment.this.getClass() + ": setUserVisibleHint() =" + isVisibleToUser);
        Activity activity;
        if (isVisibleToUser) {
            activity = MainPagerActivity.getInstance();
            if (activity != null) {    // activity can be null
                // Set the screen to landscape mode
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if (Util.isSupportP2p()) {
                startP2p();
            } else {
                startVideo();
            }
        } else {
            activity = MainPagerActivity.getInstance();
            if (activity != null) {
                // Set the screen to portrait mode
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (Util.isSupportP2p()) {
                pauseH264Video();
            } else {
                stopVideo();
            }
        }
    }

    //===========================================
    // OnCreateView
    //===========================================
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the view for the current mode. Listeners for the shared photo and video buttons
        // and for tab changes are added in both modes.
        mInstance = this;
        rootView = inflater.inflate(R.layout.cam_detail_fragment, container, false);
        LinearLayout layoutBack = (LinearLayout) rootView.findViewById(R.id.layoutBack);
        if (layoutBack != null) {
            layoutBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {// the back button for camera client
                    CamPageFragment.setCurrentPage(CamPageFragment.CAM_MAIN_PAGE, true);
                }
            });
        }

        Button slidingButton = (Button) rootView.findViewById(R.id.slidingButton);
        slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());

        mImageCam = (ImageView) rootView.findViewById(R.id.imageViewCam);

        if (Util.isSupportP2p()) {
            mVideoCam = (SurfaceView) rootView.findViewById(R.id.remote_view);   // load the video layout
            mVideoCam.setVisibility(View.VISIBLE);    // show this layout now
            // Setting a listener makes the surface clickable, so taps on the video are taken here
            // and do nothing.
            mVideoCam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            View cam_func = rootView.findViewById(R.id.cam_func);   // load the capture image and camcoder layout
            if (cam_func != null) {
                cam_func.setVisibility(View.VISIBLE);
            }

            imgMic = (ImageView) rootView.findViewById(R.id.p2p_mic);  // mic
            if (imgMic != null) {
                imgMic.setVisibility(View.VISIBLE);
                imgMic.setImageResource(R.drawable.icon_mute);
                imgMic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap flips the state and sends it with the current entry mode.
                        // Example: false becomes true and opens the mic with the mic icon; the
                        // next tap closes it and shows mute.
                        mToggleMic = !mToggleMic;
                        openMic(mToggleMic, p2pEntry);
                        if (mToggleMic)
                            imgMic.setImageResource(R.drawable.icon_mic);
                        else
                            imgMic.setImageResource(R.drawable.icon_mute);
                    }
                });
            }
            Button btn_end = (Button) rootView.findViewById(R.id.btn_end);      // end button
            if (btn_end != null) {
                btn_end.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hangs up with the current entry mode and clears both call flags. Only a
                        // normal entry leaves the page. The entry is then reset to normal, so a
                        // later session without setEntry counts as normal.
                        if (mSelectedCam != null) {
                            mSelectedCam.hangup(p2pEntry);
                            answeredOrUnMuted = false;
                            hangupedOrMuted = false;
                        }
                        if (p2pEntry == P2P_NORMAL_ENTRY){      // for p2p call, dont do this
                            CamPageFragment.setCurrentPage(CamPageFragment.CAM_MAIN_PAGE, false);
                        }
                        p2pEntry = P2P_NORMAL_ENTRY;
                    }
                });
            }
            ImageView p2p_photo = (ImageView) rootView.findViewById(R.id.p2p_photo);   // capture image
            if (p2p_photo != null) {
                p2p_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSelectedCam != null) {
                            mSelectedCam.captureImage();
                        }
                    }
                });
            }
            ImageView p2p_camcoder = (ImageView) rootView.findViewById(R.id.p2p_camcoder);  // camcodrer
            if (p2p_camcoder != null) {
                p2p_camcoder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSelectedCam != null) {
                            mSelectedCam.captureVideo();
                        }
                    }
                });
            }
        } else {            // P2P not supported
            // Without P2P, tapping the still image returns to the main camera page.
            mImageCam.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CamPageFragment.setCurrentPage(CamPageFragment.CAM_MAIN_PAGE, false);
                }
            });
        }

        // These capture buttons exist in both modes and report through the activity's status
        // listener. The P2P buttons above call the overloads that take no listener.
        ImageView photo = (ImageView) rootView.findViewById(R.id.cam_photo);         // capture image
        if (photo != null)
            photo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mSelectedCam != null)
                        mSelectedCam.captureImage(MainPagerActivity.getOnTaskStatusListener());
                }
            });

        ImageView video = (ImageView) rootView.findViewById(R.id.cam_video); // capture video
        if (video != null)
            video.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mSelectedCam != null)
                        mSelectedCam.captureVideo(MainPagerActivity.getOnTaskStatusListener());
                }
            });

        HomeFragment home = HomeFragment.getInstance();
        if (home != null) {
            home.setTabChangeListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    // Switching to any tab other than "3" puts the camera section back on its main
                    // page.
                    if (!tabId.equals("3"))
                        CamPageFragment.setCurrentPage(CamPageFragment.CAM_MAIN_PAGE, false);
                }
            });
        }
        return rootView;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("P2pCam", CamDetailFragment.this.getClass() + ": onConfigurationChanged newConfig.orientation = " + newConfig.orientation);
        // Orientation 2 (landscape) turns full screen on. Portrait and any other value, such as
        // undefined, turn it off. The superclass is called only after the layout is adjusted.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {     // Configuration.ORIENTATION_LANDSCAPE:2; ORIENTATION_PORTRAIT:1
            setFullScreen(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setFullScreen(false);
        } else {
            setFullScreen(false);
        }
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Full screen hides the tab widget and slider and sets the display's margins to zero. Leaving
     * it restores both and a 30-pixel top margin. New LinearLayout params are copied from the
     * display's current ones. Nothing changes when there is no tab host.
     */
    private void setFullScreen(boolean b) {
        FragmentTabHost tabhost = HomeFragment.getTabHost();
        RelativeLayout slider = (RelativeLayout) rootView.findViewById(R.id.myslide);
        View display = rootView.findViewById(R.id.display);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(display.getLayoutParams());
        if (b) {
            if (tabhost != null) {
                tabhost.getTabWidget().setVisibility(View.GONE);
                slider.setVisibility(View.GONE);
                lp.setMargins(0, 0, 0, 0);
                display.setLayoutParams(lp);
            }
        } else {
            if (tabhost != null) {
                slider.setVisibility(View.VISIBLE);
                tabhost.getTabWidget().setVisibility(View.VISIBLE);
                lp.setMargins(0, 30, 0, 0);
                display.setLayoutParams(lp);
            }
        }
    }

}
