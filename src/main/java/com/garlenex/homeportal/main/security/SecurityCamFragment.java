/*
 * Shows a still image of one IP camera, chosen from the panel's "ipcam" devices by the "position"
 * argument. It fetches the image again every 1000 ms while the home or drawer page is selected.
 * The poll is a loop: mUpdateImage requests an image and onImageCompleted posts it again while
 * mbStop is false. Tab and page listeners stop the loop, and onDestroy also pauses and stops the
 * camera's P2P video. Tapping the image passes the camera to CamDetailFragmentZ1 and opens the
 * detail page.
 */
package com.garlenex.homeportal.main.security;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.device.IPCamDevice;
import com.garlenex.homeportal.main.home.HomeFragment;
import com.garlenex.homeportal.parser.OnTaskCompleted;
import com.garlenex.homeportal.parser.panel.PanelDevice;

import java.util.List;

public class SecurityCamFragment extends Fragment 
{	
	SurfaceView surfaceView = null;
    ImageView imgCam = null;
    private View rootView;
	private IPCamDevice ipcam;

    private static final String IPCAM_TYPE_FILTER = "ipcam";
	private static final int IMAGE_UPDATE_PERIOD = 1000;		
	private boolean mbStop = true;	
    private Handler mhTimer = new Handler();
	private List<Device> ipcamList = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_security_cam, container, false);
		imgCam = (ImageView)rootView.findViewById(R.id.imageViewCam);
		imgCam.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Always passes index 0, whatever this page's position is.
				CamDetailFragmentZ1.setCam(ipcam, 0);
				MainPagerActivity.setCurrentPage(MainPagerActivity.DETAIL_CAM_PAGE, false);
				stopVideo();
			}
		});
		surfaceView = (SurfaceView)rootView.findViewById(R.id.remote_view);
		
		// The arguments must include "position", and it must be less than the size of the camera
		// list, or get() below throws.
		int position = getArguments().getInt("position");
		PanelDevice paneldev = PanelDevice.getInstance();
        if(paneldev!=null)
        {
        	ipcamList = paneldev.getDeviceByType(IPCAM_TYPE_FILTER);	                
        }
        
        // With no panel or no cameras, ipcam stays null. startVideo then does nothing and the
        // image is never filled.
        if(ipcamList!=null&&ipcamList.size()>0)
		{
			ipcam = (IPCamDevice)ipcamList.get(position);
			TextView textCamID = (TextView)rootView.findViewById(R.id.txt_cam_id);
	        if(textCamID!=null)
	        {
	        	textCamID.setText(ipcam.getStrNameOrZone());
	        }
		}

        HomeFragment home = HomeFragment.getInstance();
        if(home!=null)
        {
        	home.setTabChangeListener(new TabHost.OnTabChangeListener() {
				
				@Override
				public void onTabChanged(String s) {
					// Any tab other than "0" stops polling and also pauses and stops P2P video.
					if(!s.equals("0"))
					{
						stopVideo();
						if(ipcam!=null)
						{
							ipcam.pauseP2pVideo();
							ipcam.stopP2pVideo();
						}
					}
				}
			});
        }
		
		MainPagerActivity mainPagerActivity = ((MainPagerActivity)MainPagerActivity.getInstance());
		// setOnPageChangeListener keeps a single listener, so the instance created last replaces
		// the listener of any earlier one.
		mainPagerActivity.mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int position) {
				// Pages 3 and 4 keep polling, and coming back to them with this view kept polls
				// again. Any other page stops it but leaves P2P as is.
				if((position != MainPagerActivity.HOME_PAGE) && (position != MainPagerActivity.DRAWER_PAGE)){
					stopVideo();
				} else if (mbStop && getView() != null) {
					startVideo();
				}
			}
		});

		startVideo();
		return rootView;
    }

	private void startVideo()
	{
		if (ipcam != null)
		{
			mhTimer.removeCallbacks(mUpdateImage);

			mbStop = false;
			mhTimer.postDelayed(mUpdateImage, 0);

			// Binds the surface to P2P video with a new ImageView that is never attached, then
			// pauses the stream at once, so only the polled still image is shown here.
			ipcam.getP2pVideo(surfaceView, new ImageView(getActivity()));
			ipcam.pauseP2pVideo();
		}
	}
	
	private void stopVideo()
	{
        mbStop = true;
        mhTimer.removeCallbacks(mUpdateImage);
	}

	private Runnable mUpdateImage = new Runnable()
    {
        @Override
        public void run()
        {
			if (ipcam != null)
            {
                // Each step fetches one image into imgCam. The next step is scheduled from
                // onImageCompleted, not here.
                ipcam.dispImage(imgCam, onImageCompleted, true);
            }
        }
    };

	private OnTaskCompleted onImageCompleted = new OnTaskCompleted()
    {
        @Override
        public void onTaskCompleted(boolean result, int status, String taskNo)
        {	
        	if(mbStop==false)
        	{
        		if(result==false)
        		{
        			imgCam.setImageResource(R.drawable.cam_unavailable);	        			
        		}				
				Log.d("[DLIMG]", "task no=" + taskNo);
				// a download of a loop restarted meanwhile joins the new loop, not a second one
				mhTimer.removeCallbacks(mUpdateImage);
	        	mhTimer.postDelayed(mUpdateImage, IMAGE_UPDATE_PERIOD);
        	}
        }
    };

	@Override
    public void onDestroy() {
        super.onDestroy();
        // Stops polling first, so a download that finishes later does not post again.
        stopVideo();
        if(ipcam!=null)
        {
        	ipcam.pauseP2pVideo();
        	ipcam.stopP2pVideo();
        }        
    }
}
