/*
 * Ties an IP camera device to two display paths and a set of server requests. Still images come
 * through a relay display. Passing no listener to dispImage starts a refresh loop:
 * onImageCompleted re-posts mUpdateImage on mhTimer every five seconds until mbStop is set. Live
 * video and audio come through a P2P display that is built lazily inside the inner IPCamVideo. Its
 * status callbacks return to this object and redraw the video and audio badges and the progress
 * text. Capture, answer, speaker and hangup actions are sent as AsyncPostTask requests keyed by
 * the colon-separated MAC that getMAC derives from the device ID.
 */
package com.garlenex.homeportal.main.device;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.display.IPCamDisplay;
import com.garlenex.homeportal.display.P2pDisplay;
import com.garlenex.homeportal.display.RelayDisplay;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.OnTaskCompleted;
import com.garlenex.homeportal.parser.OnTaskStatus;

import org.json.JSONObject;

public class IPCamDevice extends Device{
	private final String TAG = "IPCamDevice";
	/**
	 * mMACid is the device ID without its first three characters, and mMAC is the same text split
	 * into colon-separated pairs. Both stay null until getMAC runs with a non-null device ID.
	 */
	private String mMAC = null, mMACid = null;

	private static final int IMAGE_UPDATE_PERIOD = 5000; 
	/**
	 * Built during field initialisation with this instance, so the display callbacks created
	 * inside it can reach the badge setters.
	 */
	private IPCamVideo ipcam_video = new IPCamVideo(this);
	private ImageView imgVideoStatus = null;
	private ImageView imgAudioStatus = null;
	private TextView txtP2pStatus = null;
	private boolean videoStatus = false;
	private boolean audioStatus = false;
	
	/**
	 * new Handler() binds to the Looper of the thread that constructs the device. mUpdateImage
	 * therefore runs on that thread.
	 */
	private Handler mhTimer = new Handler();
	/**
	 * Starts as true, so image completions are ignored until dispImage without a listener or
	 * startVideo clears it.
	 */
	private boolean mbStop = true;
		
	/**
	 * Redraws the newly attached view straight away from the stored videoStatus, so the badge is
	 * correct before the next status callback arrives.
	 */
	public void setVideoStatusImg(ImageView imgVideo) {
		imgVideoStatus = imgVideo;
		setVideoStatus(videoStatus);
	}
	
	public void setAudioStatusImg(ImageView imgAudio) {
		imgAudioStatus = imgAudio;
		setAudioStatus(audioStatus);
	}
	
	public void setP2pStatusTextView(TextView txtStatus) {
		txtP2pStatus = txtStatus;
	}
	
	/**
	 * Draws a rounded badge, green when on and red when off. The flag is stored even when no view
	 * is attached, so a view attached later shows it.
	 */
	public void setVideoStatus(boolean status) {
		if (imgVideoStatus != null) {
			GradientDrawable gradient_draw = new GradientDrawable();
			gradient_draw.setBounds(0, 0, imgVideoStatus.getWidth(), imgVideoStatus.getHeight());
			gradient_draw.setCornerRadius(50);
			if (status) 
				gradient_draw.setColor(Color.GREEN);
			else
				gradient_draw.setColor(Color.RED);
			imgVideoStatus.setImageDrawable(gradient_draw);
		}
		videoStatus = status;
	}
	
	public void setAudioStatus(boolean status) {
		if (imgAudioStatus != null) {
			GradientDrawable gradient_draw = new GradientDrawable();
			gradient_draw.setBounds(0, 0, imgAudioStatus.getWidth(), imgAudioStatus.getHeight());
			gradient_draw.setCornerRadius(50);
			if (status)
				gradient_draw.setColor(Color.BLUE);
			else
				gradient_draw.setColor(Color.RED);
			imgAudioStatus.setImageDrawable(gradient_draw);		
		}
		audioStatus = status;
	}
	
	public void setTxtP2pStatus(String status) {
		if (txtP2pStatus != null)
			txtP2pStatus.setText(status);
	}
	
	/**
	 * Runs only while either cached value is null. Example: a device ID of "xyzAABBCCDDEEFF" gives
	 * mMACid "AABBCCDDEEFF" and mMAC "AA:BB:CC:DD:EE:FF". The ID must have at least 15 characters,
	 * or substring throws.
	 */
	private void getMAC() {
		if ((mMACid == null) || (mMAC == null)) {
			String devID = getDeviceID();
			if (devID != null) {
				mMACid = devID.substring(3);
				mMAC = mMACid.substring(0, 2) + ":" + 
				       mMACid.substring(2, 4) + ":" +
				       mMACid.substring(4, 6) + ":" +
				       mMACid.substring(6, 8) + ":" +	
					   mMACid.substring(8,10) + ":" +
					   mMACid.substring(10,12);			
			}
		}
	}
	
	/**
	 * Sends the mMAC value currently cached, which getMAC fills only through dispImage,
	 * getP2pVideo or enableP2pAudio.
	 */
	public void captureVideo() {
		CaptureVideo captureVideo = new CaptureVideo();
		captureVideo.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
		captureVideo.execute(mMAC);		
	}
	
	public void captureImage() {
		CaptureImage captureImage = new CaptureImage();
		captureImage.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
		captureImage.execute(mMAC);
	}
	
	/**
	 * These overloads use the inherited requestCtrl with the action "video" or "img" and an empty
	 * value, instead of the MAC-based post task.
	 */
	public void captureVideo(OnTaskStatus listener) {
		requestCtrl("video", "", listener);
	}

	public void captureImage(OnTaskStatus listener) {
		requestCtrl("img", "", listener);
	}
	
	/**
	 * With a listener, fetches a single image and leaves the refresh loop alone. Without one, it
	 * removes any pending refresh, clears mbStop and fetches with onImageCompleted, which keeps
	 * the loop running.
	 */
	public void dispImage(ImageView imgView, OnTaskCompleted listener, boolean retry) {
		if (imgView != null) {
			getMAC();
			mImageCam = imgView;
			if (listener != null) {
				ipcam_video.getImage(imgView, listener, retry);
			} else {
				mhTimer.removeCallbacks(mUpdateImage);
				mbStop = false;
				ipcam_video.getImage(mImageCam, onImageCompleted, true);
			}			
		}
	}
	
	/**
	 * Only clears the stop flag. It posts nothing, so the loop resumes only when a fetch is
	 * already running or dispImage is called again.
	 */
	public void startVideo() {
		mbStop = false;
	}
	
	public void stopVideo() {
		mbStop = true;
		mhTimer.removeCallbacks(mUpdateImage);
	}
	
	public void getP2pVideo(SurfaceView surfaceView, ImageView imageView) {
		if (surfaceView != null) {
			getMAC();
			ipcam_video.getP2pVideo(surfaceView, imageView);			
		}
	}
	
	public void enableP2pAudio(boolean enable) {
		getMAC();
		ipcam_video.enableP2pAudio(enable);
	}
	
	/**
	 * entry 0 sends an answer request and entry 1 sends a speaker unmute, both only when opening a
	 * call that is not yet answered. Any other entry only toggles the microphone.
	 */
	public void openMic(boolean isOpen, int entry, 
			            boolean isAnswered, boolean isHanguped) {
		ipcam_video.openMic(isOpen);
		String p2pChannel = ipcam_video.getP2pChannel();
		switch(entry) {
		case 0:
			if (isOpen && !isAnswered)
				new AnsweringCall().execute(mMAC, p2pChannel);
			break;
		case 1:
			if (isOpen && !isAnswered)
				new SpeakerOperation().execute(mMAC, p2pChannel, "unmute");
			break;
		}
	}
	
	/**
	 * entry 0 sends hangup with an empty channel when none is known. entry 1 sends a speaker mute.
	 * Other values send nothing.
	 */
	public void hangup(int entry) {
		String p2pChannel = ipcam_video.getP2pChannel();
		switch(entry) {
		case 0: 
			if (p2pChannel != null)
				new Hangup().execute(mMAC, p2pChannel);
			else
				new Hangup().execute(mMAC, "");
			break;
		case 1:
			new SpeakerOperation().execute(mMAC, p2pChannel, "mute");
			break;
		}
	}
	
	/**
	 * Stops the P2P display, then forces both flags false and redraws both badges red.
	 */
	public void stopP2pVideo() {
		ipcam_video.stopGetP2pVideo();
		videoStatus = false;
		audioStatus = false;
		setAudioStatus(audioStatus);
		setVideoStatus(videoStatus);
	}
	
	public void pauseP2pVideo() {
		ipcam_video.pauseGetP2pVideo();
	}
	
	public void stopWaitingCursor() {
		ipcam_video.stopWaitingCursor();
	}
	
	public void startWaitingCursor() {
		ipcam_video.startWaitingCursor();
	}
	
	private ImageView mImageCam = null;
	/**
	 * Each run fetches one image. onImageCompleted decides whether another run is scheduled.
	 */
	private Runnable mUpdateImage = new Runnable() {
		@Override
		public void run() {			
			if ( ipcam_video != null ) {
				ipcam_video.getImage(mImageCam, onImageCompleted, true);
			}					
		}
	};	
	
	private OnTaskCompleted onImageCompleted = new OnTaskCompleted() {		
		@Override
		public void onTaskCompleted(boolean bOK, int errCode, String param1) {
			// After stopVideo, a fetch that is still in flight completes without changing the view
			// or re-posting.
			if ( !mbStop ) {
				if ( !bOK ) {
					// On failure, shows the unavailable image and still schedules the next
					// attempt.
					mImageCam.setImageResource(R.drawable.cam_unavailable);
				}
				Log.d("[GridDLIMG]","task no="+param1+"index ="+mImageCam.getTag());
				// Removing before posting keeps at most one refresh pending, even if completions
				// overlap.
				mhTimer.removeCallbacks(mUpdateImage);
				mhTimer.postDelayed(mUpdateImage, IMAGE_UPDATE_PERIOD);
			}
		}
	};
	
	/**
	 * Holds at most one RelayDisplay and one P2pDisplay. Each is created on first use with the MAC
	 * values cached at that moment.
	 */
	private class IPCamVideo {
		RelayDisplay relayDisplay = null;
		P2pDisplay p2pDisplay = null;
		private SurfaceView mSurfaceView = null;
		IPCamDevice mIpCamDevice = null;
		
		IPCamVideo(IPCamDevice ipCamDevice) {
			mIpCamDevice = ipCamDevice;
		}
		
		public void getImage(ImageView imgView, OnTaskCompleted listener, boolean retry) {
			if (relayDisplay == null)
				relayDisplay = new RelayDisplay(mMAC, mMACid);
			relayDisplay.display(imgView, listener, retry);
		}	
		
		/**
		 * The P2pDisplay created here routes video, audio and progress callbacks into the outer
		 * device's setters.
		 */
		public void getP2pVideo(SurfaceView surfaceView, ImageView imageView) {
			if (p2pDisplay == null)
				p2pDisplay = new P2pDisplay(mMAC, mMACid, new IPCamDisplay.OnStatusProgressListener() {					
					@Override
					public void onVideoStatus(boolean status) {
						mIpCamDevice.setVideoStatus(status);
					}
					
					@Override
					public void onAudioStatus(boolean status) {
						mIpCamDevice.setAudioStatus(status);
					}
					
					@Override
					public void onProgress(String vgs_prog) {
						mIpCamDevice.setTxtP2pStatus(vgs_prog);
					}
				});
			p2pDisplay.setAnimationView(imageView);
			p2pDisplay.display(surfaceView, null, false);			
		}
		
		/**
		 * The cursor, mic and channel methods need p2pDisplay to exist first, which means
		 * getP2pVideo or enableP2pAudio must already have run.
		 */
		public void stopWaitingCursor() {
			p2pDisplay.stopWaitingCursor();
		}
		
		public void startWaitingCursor() {
			p2pDisplay.startWaitingCursor();
		}
		
		public void stopGetP2pVideo() {
			if (p2pDisplay != null)
				p2pDisplay.stop();
		}
		
		public void pauseGetP2pVideo() {
			if (p2pDisplay != null)
				p2pDisplay.pause();
		}
		
		/**
		 * Creates the display with the same callbacks as getP2pVideo when needed, so audio can be
		 * switched on before any video is requested.
		 */
		public void enableP2pAudio(boolean enable) {
			if (p2pDisplay == null)
				p2pDisplay = new P2pDisplay(mMAC, mMACid, new IPCamDisplay.OnStatusProgressListener() {					
					@Override
					public void onVideoStatus(boolean status) {
						mIpCamDevice.setVideoStatus(status);
					}
					
					@Override
					public void onAudioStatus(boolean status) {
						mIpCamDevice.setAudioStatus(status);
					}
					
					@Override
					public void onProgress(String vgs_prog) {
						mIpCamDevice.setTxtP2pStatus(vgs_prog);
					}
				});			
			if (p2pDisplay != null)
				p2pDisplay.enableAudio(enable);			
		}
		
		public void openMic(boolean isOpen) {
			p2pDisplay.openMic(isOpen);
		}
		
		public String getP2pChannel() {
			return p2pDisplay.getP2pChannel();
		}
		
	}
	
	/**
	 * Posts the MAC, P2P channel and action, with "mute" or "unmute" coming from the callers. The
	 * result is ignored.
	 */
	private class SpeakerOperation extends AsyncPostTask  {

		@Override
		protected String getAPI() {
			return "ipcam/speak_op";
		}

		@Override
		protected String[] getKeys() {
			String[] strParam = {"ipcam_mac", "p2p_channel", "action"};
			return strParam;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return super.doInBackground(params);
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject param) {			
		}
		
	}
	
	private class Hangup extends AsyncPostTask {

		@Override
		protected String getAPI() {
			return "ipcam/hangup";
		}

		@Override
		protected String[] getKeys() {
			String[] strParam = {"ipcam_mac", "p2p_channel"};
			return strParam;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return super.doInBackground(params);
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject param) {
			// A successful hangup finishes the main activity and then kills the whole app process.
			if (bOK) {
				MainPagerActivity.getInstance().finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		
	}
	
	private class AnsweringCall extends AsyncPostTask {

		@Override
		protected String getAPI() {
			return "ipcam/answer";
		}

		@Override
		protected String[] getKeys() {
			String[] strParam = {"ipcam_mac", "p2p_channel"};
			return strParam;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return super.doInBackground(params);
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject param) {			
		}
		
	}	
	
	/**
	 * Posts only the MAC. On failure it logs the response body when one is present.
	 */
	private class CaptureVideo extends AsyncPostTask {

		@Override
		protected String getAPI() {
			return "ipcam/media/video";
		}

		@Override
		protected String[] getKeys() {
			String[] strParam = {"ipcam_mac"};
			return strParam;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return super.doInBackground(params);
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject result) {			
			if (!bOK) {
				if (result != null) 
					Log.d("IpCam", result.toString());
			}
		}
		
	}
	
	/**
	 * Works like CaptureVideo against the image endpoint: posts the MAC and logs a failure
	 * response if one came back.
	 */
	private class CaptureImage extends AsyncPostTask {
		
		@Override
		protected String getAPI() {
			return "ipcam/media/img";
		}

		@Override
		protected String[] getKeys() {
			String[] strParam = {"ipcam_mac"};
			return strParam;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			return super.doInBackground(params);
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject result) {			
			if (!bOK) {
				if (result != null) 
					Log.d("IpCam", result.toString());
			}
		}
		
	}
	
}
