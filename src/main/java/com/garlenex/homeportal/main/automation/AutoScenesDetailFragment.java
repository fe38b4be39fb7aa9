/*
 * Shows one scene's icon, name and decoded list of actions, and lets the user apply the scene.
 * Other code supplies the scene through the static `setScene`, which works only after a view
 * exists and then redraws at once. The "from" argument selects the layout. Back calls
 * `showDetail(false)`, which closes the sliding panel when the parent is `AutoDeviceFragment` and
 * otherwise turns the Scenes pager back to page 0.
 */
package com.garlenex.homeportal.main.automation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.parser.ha.Scene;
import com.garlenex.homeportal.parser.ha.SceneList;

import java.util.ArrayList;

public class AutoScenesDetailFragment extends Fragment {
	/**
	 * Points at the most recently created instance, so `setScene` updates only that one.
	 */
	private static AutoScenesDetailFragment mInstance = null;
	private View rootView = null; 
	private Scene mScene = null;
	private ArrayList<Scene.SceneContent> mDetailList = new ArrayList<Scene.SceneContent>();
	private boolean fromSceneControl = false;
	
	/**
	 * A scene passed before any view has been created is dropped and not stored for later.
	 */
	public static void setScene(final Scene s) {
		if (mInstance != null) {
			mInstance.mScene = s;
			mInstance.updateView();
		}
	}

	/**
	 * In the Devices page's sliding panel, true shows its scene detail and false its scenes;
	 * elsewhere page 1 or 0 of the Scenes page.
	 */
	static void showDetail(Fragment from, boolean bShow) {
		if (from.getParentFragment() instanceof AutoDeviceFragment)
			((AutoDeviceFragment) from.getParentFragment()).showSceneDetailPanel(bShow);
		else
			AutoScenePageFragment.setCurrentPage(bShow ? 1 : 0, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mInstance = this;
		
		// Without arguments the fragment keeps the standard detail layout.
		if(getArguments()!=null){
			int from = getArguments().getInt("from");
			if(from == AutoMainScenesFragment.FROM_SCENE_CONTROL){
				fromSceneControl = true;
			}
		}
		
		if(fromSceneControl)
			rootView = inflater.inflate(R.layout.auto_scene_control_detail, container, false);
		else
			rootView = inflater.inflate(R.layout.auto_scene_detail_fragment, container, false);
		
		View back = rootView.findViewById(R.id.layoutBack);
		if(back!=null)
			back.setOnClickListener(clickBack);
		
		
		TextView apply = (TextView)rootView.findViewById(R.id.textApply);
		if(apply!=null)
			apply.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Apply does nothing until a scene has been set.
					if (mScene != null) {
						SceneList.getInstance().applyScene(mScene.no, null);
					}
				}
				
			});
		
		Button slidingButton = (Button) rootView.findViewById(R.id.slidingButton);
		if (slidingButton != null) {
			slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());
		}
			
		return rootView;		
	}
		
	/**
	 * Needs `rootView`, which is why it is reached only through `setScene` after `onCreateView`
	 * has run.
	 */
	private void updateView() {
		if (mScene != null) {
			ImageView icon = (ImageView)rootView.findViewById(R.id.imageIcon);
			if (icon != null) {
				icon.setImageResource(mScene.getIconResID());
			}
			
			TextView name = (TextView) rootView.findViewById(R.id.textName);
			if(name!=null){
				name.setText(mScene.name);
			}
			
			decodeScene();
			
			initListViewSceneDetail();
		}
	}

	/**
	 * A new adapter is set on each update, so the list shows the freshly decoded `mDetailList`.
	 */
	private void initListViewSceneDetail() {
		ListView listViewDetail = (ListView) rootView.findViewById(R.id.listViewDetail);
		SceneDetailAdapter listAdapter = new SceneDetailAdapter();
		listViewDetail.setAdapter(listAdapter);		 	
	}
	
	private void decodeScene(){
		if (mScene != null) {
			// The list is cleared first so that actions from a previously shown scene do not
			// remain.
			mDetailList.clear();
			mDetailList.addAll(mScene.decodeAction());	
		}
	}
	
	public class SceneDetailAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
            return mDetailList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return mDetailList.size();
		}

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and `convertView` is ignored.
            View view = inflater.inflate(R.layout.auto_scene_detail_list_item, parent,
                    false);
            
            Scene.SceneContent sceneContent = (Scene.SceneContent) getItem(position);
            // Index 0 holds the note text and index 1 the status text.
            String[] strItem = sceneContent.action;
                        
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layoutItem);
            
            ImageView deviceIcon = (ImageView) view.findViewById(R.id.device_icon);
            if(deviceIcon!=null){
            	// An action with no device shows the generic group icon.
            	if(sceneContent.device!=null)
            		deviceIcon.setImageResource(sceneContent.device.getIconResID());
            	else
            		deviceIcon.setImageResource(R.drawable.icon_group_wo_pic);
            }
            
            TextView note = (TextView) view.findViewById(R.id.textNote);
            if(note!=null && strItem!=null && strItem[0]!=null)
            	note.setText(strItem[0]);
            
            TextView status = (TextView) view.findViewById(R.id.textStatus);
            if(status!=null && strItem!=null){
            	if(strItem[1]!=null){
            		status.setText(strItem[1]);
            	} else {
            		if(layout!=null){
            			layout.setBackgroundColor(0xff999999);
            			note.setTextColor(0xff000000);
            		}
            	}
            }
            
            return view;
        }	
	}
	
	private View.OnClickListener clickBack = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Back returns to the scene list.
			showDetail(AutoScenesDetailFragment.this, false);
		}
	};
}
