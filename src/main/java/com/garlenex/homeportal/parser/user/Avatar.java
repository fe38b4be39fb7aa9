/*
 * Holds the user's avatar URL and image in one shared instance. The task from newCmdTask reads the
 * URL from user/avatar and then starts an image download. Listeners are notified only when that
 * download finishes and the bitmap is stored.
 */
package com.garlenex.homeportal.parser.user;

import android.graphics.Bitmap;
import android.util.Log;

import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.main.data.ImageLoadTask;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.AsyncGetTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Avatar extends CmdData {

	
	//normal variable
	
	private String url;
	private Bitmap mIcon = null;
	
	
	private static Avatar avatar;
	
	public Avatar() {
		super();
		
	}

	public static Avatar getInstance(){

		if(avatar==null){
			synchronized (Avatar.class){
				if(avatar==null){
					avatar = new Avatar();
				}
			}
		}

		return avatar;
	}

	public void setUrl(String value){ url = value;}

	public String getUrl(){
		return url;
	}
	
	public void setBitmap(Bitmap value){
		mIcon = value;
	}

	/**
	 * Returns null for a missing bitmap or for one with zero width or height, so callers need only
	 * a null check.
	 */
	public Bitmap getBitmap(){ 
		if(mIcon != null){
			if(mIcon.getWidth() > 0 && mIcon.getHeight() > 0 ){
				return mIcon;
			}else{
				return null;
			}
		}else{
			return null;
		}
	}
	
	@Override
	public AsyncCmdDataTask newCmdTask() {
		return new AvatarTask();
	}

	private class AvatarTask extends AsyncGetTask{
		@Override
		protected String getAPI() {
			return "user/avatar";
		}
		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
			if(bOK){
				try {
					JSONObject data = jsonObj.getJSONObject("data");
					
					Log.d("usr/avatar response",data.getString("avatar"));
					url = data.getString("avatar");
					
					
					// Runs as a second, separate task, and mIcon is replaced by whatever the
					// download returns.
					new ImageLoadTask() {
				   	     @Override
				   	     protected void onPostExecute(Bitmap result) {
				   	         super.onPostExecute(result);
				   	         mIcon = result;
				   	         notifyDataChanged();
				   	     }
				   	}.execute(url);
					

				}catch(JSONException e){
					// Do nothing;
				}
			}
		}		
	}
	
}
