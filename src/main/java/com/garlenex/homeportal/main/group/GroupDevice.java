/*
 * Holds one group's ID, name, image URL and downloaded bitmap, filled from a JSON object by
 * updateGroupDeviceByJSON. That method also starts an image download whose non-null result later
 * replaces the bitmap. getGroupDevices should run after the ID is set, since it sends that ID to
 * fetch the group's devices, whose JSON is handed to the shared PanelDevice instance.
 */
package com.garlenex.homeportal.main.group;

import android.graphics.Bitmap;

import com.garlenex.homeportal.main.data.ImageLoadTask;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.panel.PanelDevice;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDevice {
	
	private String mGroupID;
	private String mGroupName;
	private String mImageURL;
	private Bitmap mImage;
	private List<Device> mDevices = null;
	
	public String getName() {
		return mGroupName;
	}
	public void setName(String name) {
		mGroupName = name;
	}
	public String getImageURL() {
		return mImageURL;
	}
	public Bitmap getImage() {
		return mImage;
	}
	public String getID(){
		return mGroupID;
	}
	public void setID(String id){
		mGroupID = id;
	}
	public void setImage(Bitmap bitmap) {
		mImage = bitmap;
	}
	
	public void updateGroupDeviceByJSON(JSONObject jsonGroup) {
		try {
			// Fields are read in this order; a missing key stops here, keeping the fields already
			// read and skipping the image download.
			mGroupName = jsonGroup.getString("name");
			mGroupID = jsonGroup.getString("id");
			mImageURL = jsonGroup.getString("img_url");
			DownloadImageTask image_task = new DownloadImageTask();
			image_task.execute(mImageURL);
		} catch (JSONException e) {
			;// just ignore this error
		}		
	}
	
	public void getGroupDevices(){
		GetGroupDeviceTask gdev_task = new GetGroupDeviceTask();
		if(gdev_task != null) {
			gdev_task.execute(mGroupID);
		}
	}
	
	private class GetGroupDeviceTask extends AsyncGetTask {
		@Override
		protected String getAPI() {
			return "group/group_devices";
		}
		
		@Override
		protected String[] getKeys() {
			String[] keys = {"group_id"};
			return keys;
		}
		
		@Override
		protected void doPostExecute(boolean bOK,JSONObject jsonObj) {
			if (bOK) {
				try {
					JSONObject data = jsonObj.getJSONObject("data");
					JSONArray devices = data.getJSONArray("devices");
					// Devices land in PanelDevice's shared data; this group's own fields are not
					// changed by the response.
					PanelDevice.getInstance().updateDeviceByJSON(devices, false);
				}catch (JSONException e) {
					; // just ignore this
				}
			}
		}
	}
	public class DownloadImageTask extends ImageLoadTask{
		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
	        return downloadBitmap(urldisplay);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result leaves any earlier bitmap in place.
			if(result != null) {
				mImage = result;
			}
		}
	}
}
