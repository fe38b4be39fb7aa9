/*
 * Base class for camera views, with progress strings a P2P session can report and a listener for
 * progress text and video and audio status. It also holds the two identifiers every subclass
 * receives through its constructor. Subclasses implement display to fill a view and report back
 * through OnTaskCompleted.
 */
package com.garlenex.homeportal.display;

import android.view.View;

import com.garlenex.homeportal.parser.OnTaskCompleted;

public abstract class IPCamDisplay
{
	public static final String PROGRESS_P2P_START           = "p2p start";
	public static final String PROGRESS_P2P_START_CMD_OK    = "start cmd ok";
	
	public static final String PROGRESS_P2P_START_CMD_FAIL  = "start cmd fail";
	public static final String PROGRESS_P2P_ICE_VIDEO_CONNECT_OK = "ice connect ok";
	public static final String PROGRESS_P2P_ICE_VIDEO_CONNECT_FAIL = "ice connect fail";
	
    public static final String PROGRESS_P2P_ICE_AUDIO_CONNECT_OK = "Audio ice connect ok";
    public static final String PROGRESS_P2P_ICE_AUDIO_CONNECT_FAIL = "ice audio connect fail";
    
	public static final String PROGRESS_P2P_PROCESSING_AUDIO = "Audio process ok";
	public static final String PROGRESS_P2P_PROCESSING_VIDEO = "Video process ok";
	public static final String PROGRESS_P2P_ABNORMAL_VIDEO   = "Video process abnormal";
	
	public static final String PROGRESS_P2P_PROCESSING_CAPTURE = "Capture Audio process ok";
	public static final String PROGRESS_P2P_PROCESSING_CAPTURE_FAIL = "Capture Audio process fail";
	public static final String PROGRESS_SERVICE_PLAN_FAIL = "service plan failed";
	
	/**
	 * Set only by the constructor; subclasses read both identifiers when they build requests.
	 */
	protected String mMac = null;
	protected String mMacId = null;
	
   /**
    * Status is reported separately for video and audio, so each stream can succeed or fail on its
    * own.
    */
   public interface OnStatusProgressListener
   {
	   public void  onProgress(String result);
	   public void  onVideoStatus(boolean success);
	   public void  onAudioStatus(boolean success);
   }
   
   public IPCamDisplay(String mac, String macId)
   {
	   mMac = mac;
	   mMacId = macId;
   }
   
   /**
    * The condition flag's meaning is left to each subclass.
    */
   public abstract void display(View view, OnTaskCompleted onTaskCompleted, boolean condition);
}
