/*
 * Shows one selected camera in one of two modes: a P2P video call with mic, hang-up, capture and
 * panic controls, or, without P2P support, a still image fetched again and again by polling. The
 * camera, its index, the entry mode and the call flags are static, so setCam and setEntry can set
 * them before any view exists, and every instance shares them. The visibility hint picks the
 * orientation and starts or pauses P2P or polling. onCreateView repeats that start when the hint
 * came before the view. The poll is a loop: mUpdateImage asks the camera for an image, and
 * onImageCompleted posts it again 500 ms later while mbStop is false.
 */
package com.garlenex.homeportal.main.security;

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
import com.garlenex.homeportal.main.cam.CamPageFragment;
import com.garlenex.homeportal.main.data.Util;
import com.garlenex.homeportal.main.device.IPCamDevice;
import com.garlenex.homeportal.main.home.HomeFragment;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.OnTaskCompleted;

import org.json.JSONObject;

public class CamDetailFragmentZ1 extends Fragment
{
	// For P2P incoming call using
	public static final int P2P_INCOMING_CALL_ENTRY = 0;
	/**
	 * Entry modes, passed through p2pEntry to openMic and to hangup on the selected camera.
	 */
	public static final int P2P_NORMAL_ENTRY = 1;

	/**
	 * The end button resets this to P2P_NORMAL_ENTRY after a hang-up, so a later view starts as a
	 * normal entry unless setEntry is called again.
	 */
	private static int p2pEntry = P2P_NORMAL_ENTRY;
	/**
	 * These two flags record whether the mic was ever opened or closed during the current entry.
	 * openMic passes them to the camera, and setEntry and the end button clear them.
	 */
	private static boolean answeredOrUnMuted = false;
	private static boolean hangupedOrMuted = false;
	/**
	 * Static, so it outlives this fragment's view. startVideo sends the user back to the home page
	 * and startP2p keeps retrying while it is null.
	 */
	private static IPCamDevice mSelectedCam = null;
	private static int mCamID = 0;
	private static CamDetailFragmentZ1 mInstance = null;
	
	private View rootView = null;
	private SurfaceView mVideoCam = null;
	private ImageView mImageCam = null;
	
	/**
	 * Created with the thread that builds the fragment, so polling and its reposts run on that
	 * thread's looper.
	 */
	private Handler mhTimer = new Handler();
	/**
	 * True means polling is stopped. onImageCompleted checks it, so a download still in flight
	 * does not schedule another one.
	 */
	private boolean mbStop = true;
	/**
	 * Holds the last visibility hint, so onCreateView, onPause and onResume can act on it later.
	 */
	private boolean isVisible = false;	
	private boolean mToggleMic = false;
	private boolean mTogglePanic = false;	
	private ImageView imgMic = null;	
	private ImageView imgPanic = null;
	/**
	 * The delay in milliseconds between the end of one image download and the next request. It is
	 * not a fixed rate, so a slow download stretches the cycle.
	 */
	private static final int IMAGE_UPDATE_PERIOD = 500;

	/**
	 * Must be called before the detail page is shown. SecurityCamFragment calls it with index 0
	 * just before it switches pages.
	 */
	public static void setCam(IPCamDevice cam, int index)
	{
		mSelectedCam = cam;		
		mCamID = index;
	}
	
	/**
	 * Starts a new entry with both call flags cleared, so openMic reports a fresh state to the
	 * camera.
	 */
	public static void setEntry(int entry)
	{
		p2pEntry = entry;
		
		// Check for user has answered the call
		answeredOrUnMuted = false;
		hangupedOrMuted = false;
	}	
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Removing pending callbacks first keeps a second call from running two polling loops. With no
	 * camera, it goes back to the home page.
	 */
	private void startVideo()
	{	
        if (mSelectedCam != null)
        {
            mhTimer.removeCallbacks(mUpdateImage);
            TextView camID = (TextView)rootView.findViewById(R.id.textViewCamID);
            if(camID!=null)
            {
            	camID.setText(mSelectedCam.getStrZone());
            }
            TextView camName = (TextView)rootView.findViewById(R.id.textViewCamName);
            if(camName!=null)
            {
            	camName.setText(mSelectedCam.getStrName());
            }
            mbStop = false;
            // A zero delay runs the first fetch on the next pass of the looper, not inside this
            // call.
            mhTimer.postDelayed(mUpdateImage, 0);
        }
        else
        {
        	// no camera chosen: back to the home page
        	MainPagerActivity.setCurrentPage(MainPagerActivity.HOME_PAGE, false);
        }	
	}

	private void stopVideo()
	{
        // Setting mbStop stops a download still in flight from posting again, and removeCallbacks
        // drops a fetch that is already queued.
        mbStop = true;
        mhTimer.removeCallbacks(mUpdateImage);
	}

	private void startP2p()
	{
		// With a camera, this turns on audio, binds the surface and the image view to the P2P
		// video, and restarts the waiting cursor; stopping it first keeps it from being started
		// twice.
		if (mSelectedCam != null)
		{
			mSelectedCam.enableP2pAudio(true);
			mImageCam = (ImageView)rootView.findViewById(R.id.imageViewCam);
			mSelectedCam.getP2pVideo(mVideoCam, mImageCam);		
			mSelectedCam.stopWaitingCursor();
			mSelectedCam.startWaitingCursor();
		}
		else
		{
			// retry until a camera has been selected
			Handler startP2pHandler = new Handler();
			Runnable startP2pCollRunnable = new Runnable(){			
				@Override
				public void run(){
					
					Log.d("tomtest", "startP2p Handler");
					startP2p();
				}
			};
			startP2pHandler.postDelayed(startP2pCollRunnable, 100);
		}
	}

	private void stopH1264Video()
	{
		Log.d("P2pCam", getClass() + ": stopH1264Video()");
		if (mSelectedCam != null)
		{
			mSelectedCam.stopP2pVideo();
		}
	}

	private void pauseH264Video()
	{
		Log.d("P2pCam", getClass() + ": pauseH264Video()");
		if (mSelectedCam != null)
		{
			mSelectedCam.pauseP2pVideo();
			mSelectedCam.enableP2pAudio(false);
		}

		// Audio is turned off above, so the mic toggle and its icon go back to muted to match.
		mToggleMic = false;
		if (imgMic != null)
		{
			imgMic.setImageResource(R.drawable.icon_mute);
		}
	}

	private void openMic(boolean isOpen, int entry)
	{
		if (mSelectedCam != null)
		{
			// The flags are passed as they stood before this tap. For example, a first open sends
			// false/false and then sets answeredOrUnMuted, and a later close sends true/false and
			// then sets hangupedOrMuted.
			mSelectedCam.openMic(isOpen, entry, answeredOrUnMuted, hangupedOrMuted);
			
			// Check for user has Open or Close Mic
			if (isOpen)
			{
				answeredOrUnMuted = true;
			}
			else
			{
				hangupedOrMuted = true;
			}
		}
	}

	/**
	 * Only the visible page pauses its P2P video and audio; hidden pages were paused in
	 * setUserVisibleHint. Without P2P, image polling stops until onResume.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		if (Util.isSupportP2p())
		{
			Log.d("P2pCam", getClass() + ": onPause()");
			if (isVisible)
			{
				pauseH264Video();

				if (mSelectedCam != null)
				{
					mSelectedCam.enableP2pAudio(false);
				}
			}
		}
		else
		{
			stopVideo();
		}
	}

	/**
	 * Resuming re-enables audio only; the paused video is not restarted here. Without P2P, the
	 * visible page polls again.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		if (Util.isSupportP2p())
		{
			Log.d("P2pCam", getClass() + ": onResume()");
			if (isVisible && mSelectedCam != null)
			{
				mSelectedCam.enableP2pAudio(true);
			}
		}
		else if (isVisible && mbStop)
		{
			startVideo();
		}
	}
	
	/**
	 * The hint can arrive before onCreateView, so isVisible is stored and acted on there; a page
	 * shown again with its view kept goes landscape and starts P2P or polling here. Hiding the
	 * page forces portrait, then pauses P2P or stops polling.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUSer)
	{
		super.setUserVisibleHint(isVisibleToUSer);
		isVisible = isVisibleToUSer;
		Log.d("P2pCam", getClass() + ": setUserVisibleHint() =" + isVisibleToUSer);
		if(isVisibleToUSer==false)
		{	
			Activity mainActivity = MainPagerActivity.getInstance();
			if (mainActivity != null) {
				mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			if (Util.isSupportP2p())
			{
				pauseH264Video();				
			}
			else
			{
				stopVideo();
			}
		}
		else if (getView() != null)
		{
			Activity mainActivity = MainPagerActivity.getInstance();
			if (mainActivity != null) {
				mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			if (Util.isSupportP2p())
			{
				startP2p();
			}
			else
			{
				startVideo();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		// Holds the instance whose view was built last.
		mInstance = this;
		rootView = inflater.inflate(R.layout.cam_detail_fragment, container, false);	
		
        LinearLayout layoutBack = (LinearLayout)rootView.findViewById(R.id.layoutBack);
        if (layoutBack != null) {			
			layoutBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainPagerActivity.setCurrentPage(MainPagerActivity.HOME_PAGE, true);
				}
			});
		}
        
        Button slidingButton = (Button) rootView.findViewById(R.id.slidingButton);
	    
	    // This button has no null check, so the layout must contain slidingButton.
	    slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());

		mImageCam = (ImageView)rootView.findViewById(R.id.imageViewCam);

		// With P2P, the surface view, the call controls and the panic button are shown and wired.
		// Otherwise only the still image is used.
		if (Util.isSupportP2p())
		{
			mVideoCam = (SurfaceView)rootView.findViewById(R.id.remote_view);
			mVideoCam.setVisibility(View.VISIBLE);
			mVideoCam.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
				}
			});

			View cam_func = rootView.findViewById(R.id.cam_func);
			if (cam_func != null)
			{
				cam_func.setVisibility(View.VISIBLE);
			}

			imgMic = (ImageView)rootView.findViewById(R.id.p2p_mic);
			if (imgMic != null)
			{
				imgMic.setVisibility(View.VISIBLE);
				imgMic.setImageResource(R.drawable.icon_mute);
				imgMic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						// Each tap flips the mic: the mic icon means open and the mute icon means
						// closed.
						mToggleMic = !mToggleMic;
						openMic(mToggleMic, p2pEntry);
						if (mToggleMic)
						{
							imgMic.setImageResource(R.drawable.icon_mic);
						}
						else
						{
							imgMic.setImageResource(R.drawable.icon_mute);
						}
					}
				});
			}

			Button btn_end = (Button)rootView.findViewById(R.id.btn_end);
			if (btn_end != null)
			{
				btn_end.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Always hang up the video call when the end button is clicked
						if (mSelectedCam != null)
						{
							// Hangs up using the current entry mode, then clears the shared call
							// state so the next view starts as a normal entry with no mic history.
							mSelectedCam.hangup(p2pEntry);
							answeredOrUnMuted = false;
							hangupedOrMuted = false;		
							p2pEntry = P2P_NORMAL_ENTRY;
						}
																	
						MainPagerActivity.setCurrentPage(MainPagerActivity.HOME_PAGE, false);
					}
				});
			}

			ImageView p2p_photo = (ImageView)rootView.findViewById(R.id.p2p_photo);
			if (p2p_photo != null)
			{
				p2p_photo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						if (mSelectedCam != null)
						{
							mSelectedCam.captureImage();
						}
					}
				});
			}

			ImageView p2p_camcoder = (ImageView)rootView.findViewById(R.id.p2p_camcoder);
			if (p2p_camcoder != null)
			{
				p2p_camcoder.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						if (mSelectedCam != null)
						{
							mSelectedCam.captureVideo();
						}
					}
				});
			}

			View panic_func = rootView.findViewById(R.id.panic_func);
			if (panic_func != null)
			{
				panic_func.setVisibility(View.VISIBLE);
			}

			imgPanic = (ImageView)rootView.findViewById(R.id.panic);
			if (imgPanic != null)
			{
				imgPanic.setVisibility(View.VISIBLE);
				imgPanic.setImageResource(R.drawable.btn_panic_off);
				imgPanic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						// A new task is built for each tap. Its status goes to the activity's
						// shared listener, and its result is ignored in doPostExecute.
						TriggerPanic triggerPanic = new TriggerPanic();
						triggerPanic.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
						// The values follow the order of the keys from getKeys: area, then resp.
						String Params[] = { "1", "5" };
						triggerPanic.execute(Params);
					}
				});
			}
		}
		else
		{
			// Without P2P, tapping the still image goes back to the home page.
			mImageCam.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v)
				{
					// back to the home page
					MainPagerActivity.setCurrentPage(MainPagerActivity.HOME_PAGE, false);
				}
			});
		}

        // These capture controls are wired in both modes and report through the activity's task
        // status listener, unlike the P2P capture calls above.
        ImageView photo = (ImageView)rootView.findViewById(R.id.cam_photo);
        if(photo!=null)
        {
	        photo.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					
					if(mSelectedCam!=null)
					{
						mSelectedCam.captureImage(MainPagerActivity.getOnTaskStatusListener());
					}
				}
			});
        }

        ImageView video = (ImageView)rootView.findViewById(R.id.cam_video);
        if(video!=null)
        {
	        video.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					
					if(mSelectedCam!=null)
					{
						mSelectedCam.captureVideo(MainPagerActivity.getOnTaskStatusListener());
					}					
				}
			});
        }

		// Return to the cam list page when another tab is selected
		HomeFragment home = HomeFragment.getInstance();
		if (home != null)
		{
			home.setTabChangeListener(new TabHost.OnTabChangeListener(){

				@Override
				public void onTabChanged(String s)
				{
					// Any tab other than "3" sends the cam page back to its main page.
					if (!s.equals("3"))
					{
						CamPageFragment.setCurrentPage(CamPageFragment.CAM_MAIN_PAGE, false);
					}
				}

			});
		}

		// Handles a visibility hint that arrived before this view existed; setUserVisibleHint
		// skipped the start then because getView was null.
		if (isVisible)
		{
			Activity mainActivity = MainPagerActivity.getInstance();
			if (mainActivity != null) {
				mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			if (Util.isSupportP2p())
			{
				startP2p();
			}
			else
			{
				startVideo();
			}
		}

		return rootView; 
	}	
	
	/**
	 * One step of the polling loop. dispImage fills mImageCam and reports to onImageCompleted,
	 * which decides whether to schedule the next step.
	 */
	private Runnable mUpdateImage = new Runnable()
    {
        @Override
        public void run()
        {
            if (mSelectedCam != null)
            {
                mSelectedCam.dispImage(mImageCam, onImageCompleted, true);
            }
        }
    };    
    
    /**
     * The loop goes on only while mbStop is false. A failed download shows the unavailable image
     * but does not end polling.
     */
    private OnTaskCompleted onImageCompleted = new OnTaskCompleted()
    {
        @Override
        public void onTaskCompleted(boolean result, int status, String taskNo)
        {
        	if(mbStop==false)
        	{
        		if(result==false)
        		{
        			mImageCam.setImageResource(R.drawable.cam_unavailable);	        			
        		}
				
				Log.d("[DLIMG]", "task no=" + taskNo);
	        	mhTimer.postDelayed(mUpdateImage, IMAGE_UPDATE_PERIOD);
        	}
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		Log.d("P2pCam", getClass() + ": onConfigurationChanged newConfig.orientation = " + newConfig.orientation);		
        // Landscape turns on full screen. Portrait and any other orientation value turn it off.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setFullScreen(true);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            setFullScreen(false);
        }
        else
        {
        	setFullScreen(false);
        }

        super.onConfigurationChanged(newConfig);
    }

    private void setFullScreen(boolean isFull)
    {
        // When HomeFragment has no tab host, neither branch changes anything.
        FragmentTabHost tabhost = HomeFragment.getTabHost();
        RelativeLayout slider = (RelativeLayout) rootView.findViewById(R.id.myslide);
        View display = rootView.findViewById(R.id.display);
        // Builds new LinearLayout params with the display's current width and height, so only the
        // top margin changes: 0 px in full screen and 30 px otherwise.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(display.getLayoutParams());

        if (isFull)
        {
            if (null != tabhost)
            {                
                tabhost.getTabWidget().setVisibility(View.GONE);
                slider.setVisibility(View.GONE);
                lp.setMargins(0, 0, 0, 0);
                display.setLayoutParams(lp);
            }
        }
        else
        {
			if (null != tabhost)
            {
                slider.setVisibility(View.VISIBLE);
                tabhost.getTabWidget().setVisibility(View.VISIBLE);
                lp.setMargins(0, 30, 0, 0);
                display.setLayoutParams(lp);
            }        
        }
    }

    // Trigger Panic by calling REST api
	private class TriggerPanic extends AsyncPostTask
	{
		@Override protected String getAPI()
		{
			return "panel/trigger/alarm";
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) 
		{
		}

		@Override
		protected String[] getKeys()
		{
			String [] strParam = { "area","resp" };
			return strParam;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
	}
}
