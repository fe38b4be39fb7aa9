/*
 * Keeps one shared, cached list of scenes fetched from "ha/scenes" and sends scene-apply requests
 * to "ha/scene_apply". newCmdTask hands out a GetScenesTask. When that task succeeds, it rebuilds
 * the list, keeps only scenes with a non-empty action or cond, and calls notifyDataChanged.
 * Whether it succeeds or fails, it clears mbUpdating at the end. Callers read the cached list
 * through getCount and getItem.
 */
package com.garlenex.homeportal.parser.ha;

import android.util.Log;

import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.OnTaskStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneList extends CmdData {

	/**
	 * Created on the first getInstance call and shared after that.
	 */
	private static SceneList mInstance = null;
	private boolean mbUpdating;
	private ArrayList<Scene> mSceneList = null;
	
	private class GetScenesTask extends AsyncGetTask {

		@Override
		protected String getAPI() {
			return "ha/scenes";
		}
		
		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {

			if(bOK) {
				try {
					JSONArray data = jsonObj.getJSONArray("data");			
					
					if(data != null) {
						// The old list is cleared only after a successful response with a data
						// array. A failed request leaves the previous scenes in place. If parsing
						// throws partway through the loop, the scenes already added stay in the
						// list and listeners are still notified.
						mSceneList.clear();
						
						for (int i = 0; i < data.length(); i++) {
							Scene s = new Scene(data.getJSONObject(i));
							
							// Scenes with both action and cond empty are left out of the list.
							if(s.action.length() > 0 || s.cond.length() > 0) mSceneList.add(s);	// add valid element
						}
					}
				} catch (JSONException e) {
					Log.d("[Scene]", "Execption=" + e.getMessage());
				}
				
				Log.d("[Scene]", "list conut=" + mSceneList.size());	
				notifyDataChanged();
			}
			// Reset on both success and failure.
			mbUpdating = false;
		}
	}
	
	private class SceneApplyTask extends AsyncPostTask {

		/**
		 * The single key "sn" is paired with the one value that applyScene passes to execute.
		 */
		private final String[] mKeys = {"sn"};			
		
		@Override
		protected String getAPI() {
			return "ha/scene_apply";
		}

		@Override
		protected String[] getKeys() {
			return mKeys;
		}
		
		@Override 
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
		}
	}
	
	public SceneList() {
		super();
		mSceneList = new ArrayList<Scene>();
	}
	
	public static SceneList getInstance() {
		
		if(mInstance == null) mInstance = new SceneList(); 
		
		return mInstance;
	}
	
	public int getCount() {
		return mSceneList.size();
	}

	/**
	 * index must be below getCount().
	 */
	public Scene getItem(int index) {
		return mSceneList.get(index);
	}
	
	public void applyScene(String scene_number, OnTaskStatus listener) {
		
		SceneApplyTask scene = new SceneApplyTask();				
		if(scene != null) {
			// A null listener falls back to the activity-wide status listener.
			scene.setOnTaskStatusListener(listener == null ? MainPagerActivity.getOnTaskStatusListener() : listener);
			scene.execute(scene_number);			
		}
	}

	@Override
	public AsyncCmdDataTask newCmdTask() {
		return new GetScenesTask();
	}

}
