/*
 * Keeps a process-wide, in-memory list of groups and sends the server requests that create, rename
 * and delete groups and move devices between them. A GET task fetches "group/groups" and hands the
 * "data" array to updateGroupByJSON. That method rebuilds the list, starts each group's image
 * download and device fetch, and then notifies listeners through the base class. Index-based
 * getters read that list and return empty values for indices past its end. Each mutating call runs
 * an async task whose success handler either refetches groups or runs a fresh PanelDevice task, so
 * cached data changes only after that follow-up request returns.
 */
package com.garlenex.homeportal.main.group;

import android.graphics.Bitmap;
import android.os.Handler;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.AsyncDeleteTask;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.AsyncPutTask;
import com.garlenex.homeportal.parser.panel.PanelDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group extends CmdData{

	/**
	 * Rebuilt wholesale by updateGroupByJSON; positions in this list are the indices the getters
	 * below take.
	 */
	private List<GroupDevice> mGroupList = null;
	private static Group mInstance = null;

	@Override
	public void clearData() {
		mGroupList.clear();
		super.clearData();
	}
	
	public static Group getInstance() {
		if (mInstance == null) {
			// Double-checked creation: the outer test skips the lock once the instance exists, and
			// the inner test stops two threads that both saw null from each creating one. The lock
			// object is GroupDevice.class.
			synchronized(GroupDevice.class) {
				if (mInstance == null) {
					mInstance = new Group();
				}
			}
		}
		return mInstance;
	}
	
	public Group() {
		mGroupList = new ArrayList<GroupDevice>();
	}
	
	public void updateGroupByJSON(JSONArray jsonGroupList) {
		// Clearing first means the list holds only the entries of the latest response; an empty
		// array still notifies listeners, with zero groups.
		mGroupList.clear();
		JSONObject group = null;
		
		for(int i = 0 ; i < jsonGroupList.length() ; i++){
			try {
				group = jsonGroupList.getJSONObject(i);
				GroupDevice gdev = new GroupDevice();
				gdev.updateGroupDeviceByJSON(group);
				// Starts an async request for this group's devices; its result goes into
				// PanelDevice, not into this group, and can arrive after the notification below.
				gdev.getGroupDevices();
				mGroupList.add(gdev);
			}catch (JSONException e) {
				// A malformed entry is skipped, so the list can be shorter than the array and
				// later groups shift to lower indices.
				;// just ignore this error
			}
		}
		
		super.notifyDataChanged();
		
	}

	public int getGroupNumber() {
		return mGroupList.size();
	}
	/**
	 * Like the other index getters, an index at or past the list size returns an empty value
	 * instead of reaching List.get.
	 */
	public String getGroupName(int i) {
		return i < mGroupList.size()?mGroupList.get(i).getName():"";
	}
	
	public String getGroupNameById(String id) {
		// Linear scan returning the first group whose ID matches; with no match the text comes
		// from a string resource.
		for (int i = 0; i < mGroupList.size(); i++) {
			if (mGroupList.get(i).getID().equals(id)) {
				return mGroupList.get(i).getName();
			}
		}
		return Resource.getString(R.string.trans_009_menu_notify_none);
	}

	public String getGroupID(int i) {
		return i < mGroupList.size() ? mGroupList.get(i).getID() : "";
	}
	
	public String getGroupImageURL(int i) {
		return i < mGroupList.size()?mGroupList.get(i).getImageURL():"";
	}
	
	public Bitmap getGroupImage(int i) {
		return i < mGroupList.size()?mGroupList.get(i).getImage():null;
	}
	
	public void setGroupImage(int i, Bitmap bitmap) {
		if(i < mGroupList.size()){
			mGroupList.get(i).setImage(bitmap);
		}
	}

	public void addGroup(String groupName) {
		AddGroup task = new AddGroup();
		task.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
		// Arguments follow the order of AddGroup.getKeys, so device_id and group_img are sent as
		// empty strings.
		task.execute(groupName, "", "");
	}
	
	public void deleteGroup(String groups) {
		DeleteGroups deleteGroups = new DeleteGroups();
		deleteGroups.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
		deleteGroups.execute(groups);
	}
	
	public void changeGroupName(String groupId, String groupName) {
		ChangeGroupName changeGroupName = new ChangeGroupName();
		changeGroupName.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
		changeGroupName.execute(groupId, groupName);
	}
	
	public void delDevFromGroup(String groupId, String deviceId) {
		DeleteDevFromGroup delDevFromGroup = new DeleteDevFromGroup();
		delDevFromGroup.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
		delDevFromGroup.execute(groupId, deviceId);
	}
	
	public void addDevToGroup(String groupId, String deviceId) {
		AddDevToGroup addDevToGroup = new AddDevToGroup();
		addDevToGroup.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
		addDevToGroup.execute(groupId, deviceId);
	}
	
	public void devChangeGroup(String groupId, String oldGroupId, String deviceId) {
		DevChangeGroup devChangeGroup = new DevChangeGroup();
		devChangeGroup.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
		// The old group ID goes first to match DevChangeGroup.getKeys, although this method takes
		// the target group as its first parameter.
		devChangeGroup.execute(oldGroupId, groupId, deviceId);
	}
	
	@Override
	public AsyncCmdDataTask newCmdTask() {
		return new GetGroupTask();
	}
	
	private class GetGroupTask extends AsyncGetTask{
		@Override
		protected String getAPI() {
			return "group/groups";
		}

		@Override
		protected void doPostExecute(boolean bOK,JSONObject jsonObj) {
			if (bOK) {
				JSONArray jsonArray;
				try {
					// A response without a "data" array is ignored, leaving the current list
					// untouched and sending no notification.
					jsonArray = jsonObj.getJSONArray("data");
					updateGroupByJSON(jsonArray);
				} catch (JSONException e) {
					; 
				}
			}
		}
	}
	
	private class AddGroup extends AsyncPostTask {
		@Override
		protected String getAPI() {
			return "group/group_data";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void doPostExecute(boolean bOK,JSONObject jsonObj) {
			if(bOK) {
				// Waits 100 ms before refetching groups; the Handler posts to the looper of the
				// thread running this method. This refresh reports to the activity's task-status
				// listener, while DeleteGroups and ChangeGroupName refetch without one.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						AsyncCmdDataTask task = new GetGroupTask();
						task.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
		    			task.execute();
					}
				}, 100);
			}
		}

		@Override
		protected String[] getKeys() {
			String[] strParam = {"group_name", "device_id", "group_img"};
			return strParam;
		}
	}
	
	private class DeleteGroups extends AsyncDeleteTask {
		@Override
		protected String getAPI() {
			return "group/group_data";
		}
		
		@Override
		protected String[] getKeys() {
			String[] strParam = {"group_ids"};
			return strParam;
		}
		
		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
			if (bOK) {
				new GetGroupTask().execute();
			}
		}
	}
	
	private class ChangeGroupName extends AsyncPutTask {
		@Override
		protected String getAPI() {
			return "group/group_data";
		}
		
		@Override
		protected String[] getKeys() {
			String[] strParam = {"group_id", "group_name"};
			return strParam;
		}
		
		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
			if (bOK) {
				new GetGroupTask().execute();
			}
		}
	}
	
	private class DeleteDevFromGroup extends AsyncDeleteTask {

		@Override
		protected String getAPI() {
			return "group/group_devices";
		}

		@Override
		protected String[] getKeys() {
			String[] strParam = {"group_id", "device_id"};
			return strParam;
		}
		
		@Override
		protected void doPostExecute(boolean bOK,JSONObject jsonObj) {
			if (bOK) {
				// Membership changes refresh devices rather than groups: after 100 ms a new
				// PanelDevice fetch task runs with the activity's listener.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						AsyncCmdDataTask task = PanelDevice.getInstance().newCmdTask();
						task.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
		    			task.execute();
					}
				}, 100);
			}							
		}
	}
	
	private class AddDevToGroup extends AsyncPostTask {

		@Override
		protected String getAPI() {
			return "group/group_devices";
		}

		@Override
		protected String[] getKeys() {
			String[] strParam = {"group_id", "device_id"};
			return strParam;
		}
		
		@Override
		protected void doPostExecute(boolean bOK,JSONObject jsonObj) {
			if (bOK) {
				// Runs the device refresh at once and without a task-status listener, unlike
				// DeleteDevFromGroup.
				PanelDevice.getInstance().newCmdTask().execute();
			}
		}	
	}
	
	private class DevChangeGroup extends AsyncPutTask {

		@Override
		protected String getAPI() {
			return "group/group_devices";
		}

		@Override
		protected String[] getKeys() {
			String[] strParam = {"old_group_id", "target_group_id", "device_id"};
			return strParam;
		}
		
		@Override
		protected void doPostExecute(boolean bOK,JSONObject jsonObj) {
			if (bOK) {
				PanelDevice.getInstance().newCmdTask().execute();
			}
		}
	}
	
}
