/*
 * Shows camera snapshots fetched through a relay, in three chained steps. ipcamKey fetches two
 * session ids, ipcamVideo turns them into an image URL, and DownloadImageTask loads bitmaps from
 * that URL into the bound ImageView. Each repeated call to display or getImage checks how old the
 * URL is, starts whichever step is due, and otherwise downloads one new frame. All tasks share
 * mState, the ids, mVideoURL, tmValid, mBmpCache and mImgView, and they write mState in
 * onPreExecute so that later calls do not start the same request twice.
 */
package com.garlenex.homeportal.display;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.cam.CamMainFragment;
import com.garlenex.homeportal.main.data.ImageLoadTask;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.OnTaskCompleted;

import org.json.JSONException;
import org.json.JSONObject;

public class RelayDisplay extends IPCamDisplay
{
	/**
	 * Each task's onPreExecute sets mState on start, and its result handler moves it to a
	 * completed, offline or failed state.
	 */
	private static final int STATE_IDLE           = 0;
	private static final int STATE_GETKEY         = 1;
	private static final int STATE_VIDEO          = 2;
	private static final int STATE_DOWNLOAD       = 3;
	private static final int STATE_DOWNLOAD_COMPLETE = 4;
	private static final int STATE_OFFLINE           = 5;
	private static final int STATE_DOWNLOAD_FAIL = 6;
	
	private ImageView mImgView         = null;
	private SurfaceView mSurfaceView      = null;
	private String mVideoID1              = null;
	private String mVideoID2              = null;
	private String mVideoURL              = null;
	/**
	 * Time of the last successful video reply; zero until then, so the first interval is huge and
	 * forces a key request.
	 */
	private long   tmValid             = 0;
	/**
	 * Appended to URLs as "&_=" so each request differs; the download task reads it back as strno.
	 */
	private long   no                  = 0;
	
	/**
	 * Last good frame, shown at once when a new view is bound so the view is not blank while
	 * downloading.
	 */
	private Bitmap mBmpCache = null;
	private int mState = STATE_IDLE;
	
	/**
	 * Last listener given to display; a download task falls back to it when it has no listener of
	 * its own.
	 */
	private OnTaskCompleted onTaskCompleted = null;
	
	public RelayDisplay(String mac, String macId)
	{
		super(mac, macId);
	}

	@Override
	public void display(View imgView, OnTaskCompleted listener, boolean condition) {
		Log.d("CamTest2","Relay execute time ="+System.currentTimeMillis());
		onTaskCompleted = listener;
		
		// After an offline or failed state, a false condition only shows the placeholder; a true
		// one resets to idle and retries below.
		if (mState == STATE_OFFLINE || mState == STATE_DOWNLOAD_FAIL)
		{
			if ( !condition)
			{
				((ImageView)imgView).setImageResource(mState == STATE_OFFLINE ? R.drawable.cam_offline : R.drawable.cam_unavailable);
				return;
			}
			mState = STATE_IDLE;
		}
		
		
		// Rebinding a view shows the cached frame, or a loading animation until the first frame
		// arrives.
		if (mImgView != imgView)
		{
			mImgView = (ImageView)imgView;
			
			if (mBmpCache != null)
			{
				if (imgView.getAnimation() != null)
				{
					Resource.stopAnimation(mImgView);
					
				}
				mImgView.setImageBitmap(mBmpCache);
			}
			else
			{
				Resource.startAnimation(mImgView);
			}
		}
		
		
		
		long now = System.currentTimeMillis();
		// Example: with tmValid 45 s ago the interval is 45000, so the URL is refreshed and a
		// frame is also fetched from the current URL.
		long interval = (now - tmValid); //snapshot interval
		
		// The session is renewed when there are no ids yet or the URL is over 60 s old, unless a
		// key request is still running.
		if (mVideoID1 == null || interval > 60000)
		{
			if (mState != STATE_GETKEY)
			{
				Log.d("CamTest2","ipcamKey execute time ="+System.currentTimeMillis());
				new ipcamKey().doQuickExecute(mMac);
			}
		}
		else
		{
			// Between 30 and 60 s the URL is refreshed ahead of expiry while frames keep loading
			// from the old one.
			if (interval > 30000 && mState != STATE_VIDEO)
			{
				new ipcamVideo().doQuickExecute(mMac, mVideoID1);
			}
			
			if (interval<60000)
			{
				// Within 100 ms of a new URL no frame is fetched, because ipcamVideo has just
				// started its own download; the listener is told "wait" instead.
				if (interval > 100)
				{
					DownloadImageTask download = new DownloadImageTask();
				    if(download != null )
				    {
						download.setOnTaskCompletedListener(listener);
						// mVideoURL already ends in "&_=N", so this adds a second counter, and the
						// task reads the last one.
						download.doQuickExecute(mVideoURL+"&_="+(no++));
				    }
						
				}
				else if (listener != null)
					listener.onTaskCompleted(true, 1, "wait");
			}
		}
	}
	
	/**
	 * Same steps as display, but it takes an ImageView directly and starts the key request with
	 * execute.
	 */
	public void getImage(ImageView imgView, OnTaskCompleted listener, boolean condition) {
		
		if (mState == STATE_OFFLINE || mState == STATE_DOWNLOAD_FAIL)
		{
			if ( !condition)
			{
				imgView.setImageResource(mState == STATE_OFFLINE ? R.drawable.cam_offline : R.drawable.cam_unavailable);
				return;
			}
			mState = STATE_IDLE;
		}
		
		
		if (mImgView != imgView)
		{
			mImgView = imgView;
			
			if (mBmpCache != null)
			{
				if (imgView.getAnimation() != null)
				{
					Resource.stopAnimation(imgView);
					
				}
				imgView.setImageBitmap(mBmpCache);
			}
			else
			{
				Resource.startAnimation(imgView);
			}
		}
		
		
		
		long now = System.currentTimeMillis();
		long interval = (now - tmValid); //snapshot interval
		
		if (mVideoID1 == null || interval > 60000)
		{
			if (mState != STATE_GETKEY)
			{
				new ipcamKey().execute(mMac);
			}
		}
		else
		{
			if (interval > 30000 && mState != STATE_VIDEO)
			{
				new ipcamVideo().doQuickExecute(mMac, mVideoID1);
			}
			
			if (interval<60000)
			{
				if (interval > 100)
				{
					DownloadImageTask download = new DownloadImageTask();
				    if(download != null )
				    {
						download.setOnTaskCompletedListener(listener);
						download.doQuickExecute(mVideoURL+"&_="+(no++));
				    }
						
				}
				else if (listener != null)
					listener.onTaskCompleted(true, 1, "wait");
			}
		}
	}
	
	/**
	 * Needs mImgView to be bound by an earlier display or getImage call.
	 */
	private void setImage(int id)
	{
		Resource.stopAnimation(mImgView);
		mImgView.setImageResource(id);
	}
	
	private class  DownloadImageTask extends ImageLoadTask
	{
		private OnTaskCompleted mTaskCompletedListener = null;
		private String strno;
		public void setOnTaskCompletedListener(OnTaskCompleted taskCompletedListener)
		{
		    mTaskCompletedListener = taskCompletedListener;
		}
		@Override
	    protected Bitmap  doInBackground(String... urls) {
			String urldisplay = urls[0];
			
			// Example: ".../get_image?...&_=3&_=7" gives strno "7". Without the marker, strno
			// stays null.
			int idx = urldisplay.lastIndexOf("&_=");
			
			if (idx > 0)
				strno = urldisplay.substring(idx+3);
			
			return downloadBitmap(urldisplay);
		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			mState = STATE_DOWNLOAD;
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
	 		if (result != null)
			{
	 			// The previous bitmap is not recycled: a view bound before may still show it. On
	 			// the first bitmap, a task without a listener falls back to the last display()
	 			// listener.
	 			if (mBmpCache == null)
				{
					if (mTaskCompletedListener == null)
						mTaskCompletedListener = onTaskCompleted;
				}
				mBmpCache = result;
			}
			
			// A running animation means this is the first frame for the view, so the fragment is
			// told to refresh.
			if (mImgView.getAnimation() != null)
			{
			   CamMainFragment.notifyDataSetChange();
			   Resource.stopAnimation(mImgView);
			   
			}
				
			
			if (result != null)
			{
				mImgView.setImageBitmap(result);
				mState = STATE_DOWNLOAD_COMPLETE;
			}
			else
			{
				mImgView.setImageResource(R.drawable.cam_unavailable);
				// The next display call sees this state and shows the unavailable image unless its
				// condition is true.
				mState = STATE_DOWNLOAD_FAIL;
			}
			
			if (mTaskCompletedListener != null)
				mTaskCompletedListener.onTaskCompleted(result != null, 0,strno);
		}

	}
	
	/**
	 * getKeys names ipcam_mac and ipcam_session, and callers pass mMac and mVideoID1 in that
	 * order. On success it builds the image URL, restarts the 60 s validity window and starts a
	 * download; on failure the view shows offline.
	 */
	private class ipcamVideo extends AsyncPostTask
	{
		@Override
	    protected String getAPI()
		{
			return "ipcam/video";
		}
	    
	    @Override
	    protected String[] getKeys()
	    {
	    	String [] strParam = {"ipcam_mac","ipcam_session"};
	    	return strParam;
	    }
	    
	    @Override
	    protected void onPreExecute()
	    {
	    	super.onPreExecute();
	    	
	    	mState = STATE_VIDEO;
	    }
	    
	    @Override
	    protected void doPostExecute(boolean bOK, JSONObject jsonObj)
	    {
	    	if (bOK)
	    	{
	    		try 
		 		{
	    			
	    			JSONObject data = jsonObj.getJSONObject("data");
	    			// The URL uses mMacId and the second id, not mMac and the first, together with
	    			// the host from the reply.
	    			mVideoURL = data.getString("ipcam_url") + "/get_image?mac="+ mMacId + "&session_id=" + mVideoID2 + "&_=" + (no++);
	    			tmValid = System.currentTimeMillis();
	    			
	    			new DownloadImageTask().doQuickExecute(mVideoURL);
		 		}
	    		catch(JSONException e)
		 		{
	    			
		 		}
	    	}
	    	else
	    	{
	    		setImage(R.drawable.cam_offline);
	    		mState = STATE_OFFLINE;
	    	}
	    }
	}
	
	/**
	 * Fetches the two session ids for mMac; on success it chains straight into ipcamVideo, so one
	 * call runs the whole renewal.
	 */
	private class ipcamKey extends AsyncGetTask
	{
		@Override
	    protected String getAPI()
		{
			return "ipcam/key";
		}
	    
	    @Override
	    protected String[] getKeys()
	    {
	    	String [] strParam = {"ipcam_mac"};
	    	return strParam;
	    }
	    
	    
	    @Override
	    protected JSONObject doInBackground(String... params)
	    {
	    	
	    	Log.d("CamTest2","ipcamKey doInBackground time ="+System.currentTimeMillis());
	    	return super.doInBackground(params);
	    }
	    @Override
	    protected void onPreExecute()
	    {
	    	super.onPreExecute();
	    	
	    	mState = STATE_GETKEY;
	    }
	    
	    @Override
	    protected void doPostExecute(boolean bOK, JSONObject jsonObj)
	    {
	    	if (bOK)
	    	{
	    		try 
		 		{
	    			
	    			JSONObject data = jsonObj.getJSONObject("data");
	    			mVideoID1 = data.getString("id_1");
	    			mVideoID2 = data.getString("id_2");

	    			// The video step must follow the key step, because it needs mVideoID1, and the
	    			// URL it builds needs mVideoID2.
	    			new ipcamVideo().doQuickExecute(mMac, mVideoID1);
		 		}
	    		catch(JSONException e)
		 		{
	    			// a reply without the key is a failed request
	    			setImage(R.drawable.cam_offline);
	    			mState = STATE_OFFLINE;
		 		}
	    	}
	    	else
	    	{
	    		setImage(R.drawable.cam_offline);
	    		// A false result from the request is handled the same way as a reply missing the
	    		// ids.
	    		mState = STATE_OFFLINE;
	    	}
	    }
	}
}
