/*
 * Shows a list of scenes in one of two modes, picked from the "from" argument: the full scene
 * list, or, in scene control mode, the scenes mapped to the target device's buttons.
 * SceneListAdapter builds each row and wires its apply and detail controls; applying a scene
 * highlights its button until the task reports back. A header shows the target device's group and
 * offers dialogs that add, change or remove that group through Group, then updates the label and
 * icon. The target device is read statically from AutoMainScenesFragment, so it must be set before
 * the delayed header updates and any group action run.
 */
package com.garlenex.homeportal.main.automation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.data.OnDataChangeListener;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.group.Group;
import com.garlenex.homeportal.parser.OnTaskStatus;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.ha.Scene;
import com.garlenex.homeportal.parser.ha.SceneList;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

public class AutoScenesFragment extends Fragment
{	
	/**
	 * Inflated layout; initListViewScenes and every findViewById here read from it, so it must be
	 * assigned before them.
	 */
	private View rootView = null;	
	private ListView listViewScenes;			
	SceneListAdapter sceneListAdapter;
	
	private TextView groupName;
	private ImageView addToGroup;
	/**
	 * True only when the "from" argument equals FROM_SCENE_CONTROL; it picks the layouts, the row
	 * count and how getItem finds scenes. Stays false when there are no arguments.
	 */
	private boolean fromSceneControl = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (getArguments() != null) 
		{
			int from = getArguments().getInt("from");
			
			// 1: opened from scene control
			if(from == AutoMainScenesFragment.FROM_SCENE_CONTROL)
				fromSceneControl = true;
		}
		
		if(fromSceneControl)
		{
			rootView = inflater.inflate(R.layout.auto_scene_control, container, false);
		}
		else
		{
		    rootView = inflater.inflate(R.layout.auto_scene_fragment, container, false);
		 		
			// The clickDown area collapses AutoDeviceFragment's sliding panel, and only when that
			// fragment and its panel exist.
			RelativeLayout clickDown = (RelativeLayout)rootView.findViewById(R.id.clickDown);
			if(clickDown != null)
			{
				clickDown.setOnClickListener(new View.OnClickListener() 
				{	
					@Override
					public void onClick(View view) 
					{
						if(AutoDeviceFragment.getInstance() != null && AutoDeviceFragment.layoutSliding != null)
							AutoDeviceFragment.getInstance().layoutSliding.setPanelState(PanelState.COLLAPSED);
					}
				});
			}
		}
		
		groupName = (TextView)rootView.findViewById(R.id.group_name);
		if(groupName != null)
		{
			// Posted to the main thread's queue with a 10 ms delay, so the label is filled after
			// onCreateView returns, from whatever target device is set by then; with none it stays
			// unchanged.
			new Handler().postDelayed(new Runnable()
	  		{
	  			public void run()
	  			{
	  				if(AutoMainScenesFragment.getTargetDevice() != null)
	  					groupName.setText(Group.getInstance().getGroupNameById(AutoMainScenesFragment.getTargetDevice().getGroupId()));
	  			}
	  		}, 10);
		}
		
		addToGroup = (ImageView)rootView.findViewById(R.id.add_to_group);
		if(addToGroup != null)
		{
			if(addToGroup != null)
			{
				// Same delay; a group id that is null, empty or the text "null" counts as no group
				// and shows the add icon, and any other id shows the change icon.
				new Handler().postDelayed(new Runnable()
		  		{
		  			public void run()
		  			{
					  	if(AutoMainScenesFragment.getTargetDevice().getGroupId() == null || AutoMainScenesFragment.getTargetDevice().getGroupId().equals("") || AutoMainScenesFragment.getTargetDevice().getGroupId().equals("null")) 
					  		addToGroup.setImageResource(R.drawable.btn_add_to_group);
				  		else
				  			addToGroup.setImageResource(R.drawable.btn_add_change_group);
		  			}
		  		}, 10);
			}
			
			// The tap repeats the no-group test at click time: with no group the group picker
			// opens straight away, otherwise a menu to remove or change comes first.
			addToGroup.setOnClickListener(new View.OnClickListener()
		    {
				@Override
		    	public void onClick(View v)
		    	{
					if(AutoMainScenesFragment.getTargetDevice().getGroupId() == null || AutoMainScenesFragment.getTargetDevice().getGroupId().equals("") || AutoMainScenesFragment.getTargetDevice().getGroupId().equals("null")) 
						showChangeGroupDialog();
					else 
						showRemoveOrChangeGroupDialog();
		    	}
		    });
		}
		
		LinearLayout back = (LinearLayout)rootView.findViewById(R.id.layoutBack);
		if(back != null)
		{
			back.setOnClickListener(new View.OnClickListener() 
			{		
				@Override
				public void onClick(View view) 
				{
					// Removes whatever fragment HAMainFragment finds under the "automation" tag.
					HAMainFragment.removeHAPage();
				}
			});
		}
		
		Button slidingButton = (Button)rootView.findViewById(R.id.slidingButton);
		if(slidingButton != null)
			slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());
		
		// Must run before the data change listener below, which calls notifyDataSetChanged on the
		// adapter created here.
		initListViewScenes();
		
		// 當 xml 有變動時要換場景名稱位置
		SceneList.getInstance().setOnDataChangeListener(getClass().getSimpleName(), new OnDataChangeListener() {
			@Override
			public void onDataChanged()
			{
				sceneListAdapter.notifyDataSetChanged();
			}
		});
		
		return rootView;
	}
	
	private void initListViewScenes()
	{
		listViewScenes = (ListView)rootView.findViewById(R.id.listViewScenes);
		sceneListAdapter = new SceneListAdapter();		
		listViewScenes.setAdapter(sceneListAdapter);
		
		if(fromSceneControl)
		{
			// Scene control rows are drawn with no divider.
			listViewScenes.setDivider(null);
			listViewScenes.setDividerHeight(0);
		}
		
		listViewScenes.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// Reads the scene the row shows: in scene control mode the one its button maps to,
				// whose detail is this page's own, as its > opens it.
				Scene scene = (Scene)sceneListAdapter.getItem(position);
				AutoScenesDetailFragment.setScene(scene);
				
				// In scene control mode the detail opens as page 1 of AutoMainScenesFragment;
				// otherwise showDetail is called on this fragment.
				if(fromSceneControl)
					AutoMainScenesFragment.setCurrentPage(1);
				else
					AutoScenesDetailFragment.showDetail(AutoScenesFragment.this, true);
			}
		});
	}	
	
	/**
	 * Two-item menu: position 0 removes the device from its group after a confirmation, and
	 * position 1 opens the group picker. Tapping outside or pressing back dismisses it with no
	 * change.
	 */
	private void showRemoveOrChangeGroupDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	final CharSequence[] delete_menu = {getString(R.string.trans_020_group_remove_from_group), getString(R.string.trans_020_group_change_group)};
    	builder.setItems(delete_menu, new DialogInterface.OnClickListener()
    			{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(which == 0) doDeleteFromGroup();
						else showChangeGroupDialog();
					}
    				
    			});
    	
    	Dialog menu = builder.create();
    	menu.setCancelable(true);
    	menu.setCanceledOnTouchOutside(true);
    	menu.show();
    }
    
    /**
     * Asks for confirmation; only OK deletes the target device from its current group and resets
     * the label to the none string and the icon to add. Cancelling leaves everything as it was.
     */
    private void doDeleteFromGroup()
    {
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setMessage(R.string.trans_008_message_confirm_delete_device_from_group);
		dlg.setPositiveButton(R.string.trans_001_common_ok, new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Group.getInstance().delDevFromGroup(AutoMainScenesFragment.getTargetDevice().getGroupId(), AutoMainScenesFragment.getTargetDevice().getDeviceID());
				groupName.setText(R.string.trans_009_menu_notify_none);
				addToGroup.setImageResource(R.drawable.btn_add_to_group);
			} 
		});
		   
    	Dialog dialog = dlg.create();
    	dialog.setCancelable(true);
    	dialog.setCanceledOnTouchOutside(true);
    	dialog.show();
    }
    
    private void showChangeGroupDialog()
    {
		LayoutInflater mInflater = getActivity().getLayoutInflater();
        // Inflated with no parent because it becomes the dialog's content through setView.
        View convertView = mInflater.inflate(R.layout.auto_change_group_fragment, null);
        
        // The adapter keeps the chosen row, read back with getSelectPos when OK is pressed; the
        // list's own item click listener does nothing.
        final AutoChangeGroupListAdapter autoChangeGroupListAdapter = new AutoChangeGroupListAdapter(getActivity());		
		ListView listView = (ListView)convertView.findViewById(R.id.groups_lv);
		if(listView != null)
		{
			listView.setAdapter(autoChangeGroupListAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
								
				}
			});
		}
        
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setPositiveButton(R.string.trans_001_common_ok, new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				int groupPos = autoChangeGroupListAdapter.getSelectPos();
				// A negative position means no group was chosen, and OK then just closes the
				// dialog.
				if(groupPos >= 0)
				{
					// With no group (the same test as the icon) the device is added; any other id
					// is passed to devChangeGroup as the group being left.
					if(AutoMainScenesFragment.getTargetDevice().getGroupId() == null || AutoMainScenesFragment.getTargetDevice().getGroupId().equals("") || AutoMainScenesFragment.getTargetDevice().getGroupId().equals("null"))
						Group.getInstance().addDevToGroup(Group.getInstance().getGroupID(groupPos), AutoMainScenesFragment.getTargetDevice().getDeviceID());
					else
						Group.getInstance().devChangeGroup(Group.getInstance().getGroupID(groupPos), AutoMainScenesFragment.getTargetDevice().getGroupId(), AutoMainScenesFragment.getTargetDevice().getDeviceID());
					
					// The same position indexes both the id passed to Group and the name shown:
					// position 2 uses getGroupID(2) and getGroupName(2).
					if(groupName != null)
						groupName.setText(Group.getInstance().getGroupName(groupPos));
					
					addToGroup.setImageResource(R.drawable.btn_add_change_group);
				}
			} 
		});
		   
        dlg.setView(convertView);
        
    	Dialog dialog = dlg.create();
    	dialog.setCancelable(true);
    	dialog.setCanceledOnTouchOutside(true);
    	dialog.show();
    }
	
    /**
     * Inner adapter, so it reads fromSceneControl and uses the fragment's activity and resources;
     * those calls need the fragment attached.
     */
    public class SceneListAdapter extends BaseAdapter 
	{
    	/**
    	 * The apply button last tapped; it is held until its task completes so its text colour can
    	 * be reset.
    	 */
    	private TextView mApplyTextView = null;
    	/**
    	 * Row layout last marked selected, so that only one row stays selected at a time.
    	 */
    	private View mPrevSelect = null;
		/**
		 * Forwards start and completion to MainPagerActivity's listener, then restores the normal
		 * text colour of the held button and drops it.
		 */
		private OnTaskStatus applyListener = new OnTaskStatus()
		{	
			@Override
			public void onTaskStart() 
			{			
				MainPagerActivity.getOnTaskStatusListener().onTaskStart();
			}
			
			@Override
			public void onTaskCompleted(boolean bSuccess, int errorCode, String errorMessage)  
			{
				MainPagerActivity.getOnTaskStatusListener().onTaskCompleted(bSuccess, errorCode, errorMessage);
				
				if(mApplyTextView != null)
				{
					mApplyTextView.setTextColor(AutoScenesFragment.this.getResources().getColor(R.color.auto_scene_list_text));					
					mApplyTextView = null;
				}
			}
	    };
    	
		@Override
		public Object getItem(int position)
		{
			// Stays null when no scene matches, which getView turns into a hidden row.
			Scene scene = null;
					
			if(fromSceneControl)
			{
				Device dev = AutoMainScenesFragment.getTargetDevice();
				if(dev != null)
				{	
					// With xml version 2, the device's single "scene_trigger" value minus 79 gives
					// the scene number: "80" gives "1", which is matched against each scene's no.
					// The position is not used, so the one row shows that scene.
					if(LoginToken.getInstance().getXmlVersion() == 2)
					{
						String scene_trigger = dev.get("scene_trigger");
						if(scene_trigger != null)
						{
							Integer iScene = Integer.valueOf(scene_trigger);
							if(iScene != null)
							{
								String strMapNo = String.valueOf(iScene.intValue() - 79);
								if(strMapNo != null)
								{
									for(int j = 0; j < SceneList.getInstance().getCount(); j++)
									{
										if(strMapNo.equals(SceneList.getInstance().getItem(j).no))
											return SceneList.getInstance().getItem(j);
									}
								}
							}
						}
					}
					else
					{
						// Otherwise row n reads "sresp_button_" plus n+1 and adds 9900: position 1
						// reads sresp_button_2, and a value of "5" looks for the scene numbered
						// "9905".
						String sresp_button = dev.get("sresp_button_" + (position + 1));
						if(sresp_button != null && sresp_button != null)
						{
							Integer iScene = Integer.valueOf(sresp_button);
							if(iScene != null)
							{
								String strMapNo = String.valueOf(iScene.intValue() + 9900);
								if(strMapNo != null)
								{
									for(int j = 0; j < SceneList.getInstance().getCount(); j++)
									{
										if(strMapNo.equals(SceneList.getInstance().getItem(j).no))
											return SceneList.getInstance().getItem(j);
									}
								}
							}
						}
					}
				}
			}
			else
			{
				// Outside scene control mode, the row position is the index into SceneList.
				scene = SceneList.getInstance().getItem(position);
			}
			
			return scene;
		}
	
		@Override
		public long getItemId(int position)
		{
			return position;
		}
	
		@Override
		public int getCount()
		{
			// Scene control shows 1 row for xml version 2 and 4 rows otherwise, one per
			// sresp_button_1 to 4; rows with no matching scene are hidden by getView.
			if(fromSceneControl)
			{
				if(LoginToken.getInstance().getXmlVersion() == 2)
					return 1;
				else
					return 4;
			}
			else
			{
				return SceneList.getInstance().getCount();
			}
		}
		
		/**
		 * Reads the scene number from the button's plain tag and its row layout from the
		 * layoutSceneList key, both set in getView.
		 */
		private View.OnClickListener clickApply = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{	
				TextView button = (TextView)view;
				// Shown in the selected colour until applyListener's completion resets it.
				button.setTextColor(AutoScenesFragment.this.getResources().getColor(R.color.auto_scene_list_text_selected));				
				mApplyTextView = button;
				
				View layoutSceneList = (View)view.getTag(R.id.layoutSceneList);
				// The previous row is deselected only when it is a different one, so tapping the
				// same row twice keeps it selected.
				if(mPrevSelect != null && mPrevSelect != layoutSceneList)
					mPrevSelect.setSelected(false);
				if(layoutSceneList != null)
					layoutSceneList.setSelected(true);
				mPrevSelect = layoutSceneList;
				
				String scene_no = (String)view.getTag();				
				// Progress of applying the scene is reported to applyListener.
				SceneList.getInstance().applyScene(scene_no, applyListener);
			}
		};
		
		private View.OnClickListener clickNext = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{	
				// The scene comes from the tag that getView stored under the imageViewNext key.
				Scene scene = (Scene)view.getTag(R.id.imageViewNext);
				AutoScenesDetailFragment.setScene(scene);
				
				AutoScenesDetailFragment.showDetail(AutoScenesFragment.this, true);
			}
		};
		
		private View.OnClickListener clickNext1 = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{	
				Scene scene = (Scene)view.getTag(R.id.next_page);
				AutoScenesDetailFragment.setScene(scene);
				
				// clickNext goes to the detail page through showDetail. This path goes through
				// AutoMainScenesFragment instead.
				AutoMainScenesFragment.setCurrentPage(1);
			}
		};
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Each call inflates a new row from the mode's layout, so every tag and listener below
			// is set anew.
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = null;
			
			if(fromSceneControl)
				view = inflater.inflate(R.layout.auto_scene_control_list_item, parent, false);
			else
				view = inflater.inflate(R.layout.auto_scene_list_item, parent, false);
			
			View layoutSceneList = view.findViewById(R.id.layoutSceneList);
			Scene scene = (Scene)getItem(position);
			
			// A null scene, where no button mapping was found, hides the row's content but keeps
			// the row, so getCount still holds.
			if(scene == null)
			{
				layoutSceneList.setVisibility(View.GONE);
			}
			else
			{
				ImageView index = (ImageView)view.findViewById(R.id.scene_index);
				if(index != null)
					index.setImageResource(Resource.getResourceId("icon_wss_" + position, "drawable"));
				
				ImageView icon = (ImageView)view.findViewById(R.id.imageIcon);
				if(icon != null)
					icon.setImageResource(scene.getIconResID());
				
				TextView name = (TextView)view.findViewById(R.id.textSceneName);
				if(name != null)
					name.setText(scene.name);
				
				Button apply = (Button)view.findViewById(R.id.textApply);
				if(apply != null)
				{
					// The plain tag carries scene.no for clickApply; the keyed tag links the
					// button to its row for selection.
					apply.setTag(scene.no);
					apply.setTag(R.id.layoutSceneList, layoutSceneList);
					apply.setOnClickListener(clickApply);					
				}			
				
				ImageView next = (ImageView)view.findViewById(R.id.imageViewNext);
				if(next != null)
				{
					next.setTag(R.id.imageViewNext, scene);
					next.setOnClickListener(clickNext);
				}
				
				// Whichever of the two arrows the layout has gets the scene as a keyed tag and its
				// own listener.
				ImageView next1 = (ImageView)view.findViewById(R.id.next_page);
				if(next1 != null)
				{
					next1.setTag(R.id.next_page, scene);
					next1.setOnClickListener(clickNext1);
				}				
			}
			
			return view;
		}
    }
}
