/*
 * Shows the automation detail screen for one device, picking one of six type-specific panels, and
 * lets the user add the device to a group, move it or remove it. onCreateView stores the live
 * instance in a static field, builds every panel on the inflated view, and hooks back navigation
 * and tab changes. The static setTargetDevice goes through that instance to register an
 * UpdateTimer listener and render the device. Each timer tick then re-renders mTargetDevice once
 * it reports ready. Group edits go through the Group singleton, after which the group label and
 * button image are updated locally.
 */
package com.garlenex.homeportal.main.automation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.automation.upic.AutoDeviceDetailUpic;
import com.garlenex.homeportal.main.data.OnDataChangeListener;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.group.Group;
import com.garlenex.homeportal.main.home.HomeFragment;
import com.garlenex.homeportal.main.timer.UpdateTimer;

public class AutoDeviceDetailFragment extends Fragment {
	/**
	 * Set in onCreateView. While it is null, setTargetDevice does nothing, so the view must exist
	 * before a device is targeted.
	 */
	private static AutoDeviceDetailFragment mInstance;
 	private final static String TAG = "[AutoDetail]";
	private AutoDeviceDetailMeter mMeter = new AutoDeviceDetailMeter();
	private AutoDeviceDetailThermostat mThermostate = new AutoDeviceDetailThermostat();
	private AutoDeviceDetailUpic mUpic;
	private AutoDeviceDetailShutter mShutter = new AutoDeviceDetailShutter();
	private AutoDeviceDetailHue mHue = new AutoDeviceDetailHue();
	private AutoDeviceDetailNormal mNormal = new AutoDeviceDetailNormal();
    /**
     * Static, so the timer callback and the dialogs all read the current device. Every
     * updateDeviceDetail call replaces it, including with null.
     */
    private static Device mTargetDevice = null;
    private ImageView addToGroup;
	private TextView groupName;
	/**
	 * Read from the "fromGroup" argument at the end of onCreateView. It decides where the back
	 * button returns.
	 */
	private boolean fromGroup = false;
	/**
	 * Used only when fromGroup is true. It is passed back as "position" to the group detail
	 * screen.
	 */
	private int groupPos = -1;
	
	public  static void setTargetDevice(Device dev) {
		if(mInstance != null) {
			// A null device removes the listener, and updateDeviceDetail then only clears
			// mTargetDevice.
			mInstance.startListenDeviceStatus(dev != null);
			mInstance.updateDeviceDetail(dev);
		}
	}
	/**
	 * The listener key is this class's simple name. The tab listener below removes it under the
	 * same key, naming the class explicitly since it runs inside an anonymous class.
	 */
	protected  void startListenDeviceStatus(boolean bStart) {
		if(bStart) {
			UpdateTimer.getInstance().setOnDataChangeListener(getClass().getSimpleName(), new OnDataChangeListener() {
				@Override
				public void onDataChanged() {
					if(mTargetDevice != null) {
						// A device that is not ready skips this tick, so the previous content
						// stays on screen.
						if(!mTargetDevice.isReadyToUpdate())
							return;
						updateDeviceDetail(mTargetDevice);
					}
				}
			});
			// Every panel gets onShow each time listening starts. mUpic is built in onCreateView,
			// which has already run whenever mInstance is set.
			mNormal.onShow();
			mMeter.onShow();
			mThermostate.onShow();
			mUpic.onShow();
			mShutter.onShow();
			mHue.onShow();
		} else {
			UpdateTimer.getInstance().removeOnDataChangeListener(getClass().getSimpleName());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Stored first, so static calls from elsewhere reach this fragment.
		mInstance = this;
		
		View v = inflater.inflate(R.layout.auto_device_detail_fragment, container,false);
		groupName = (TextView)v.findViewById(R.id.group_name);
		addToGroup=(ImageView)v.findViewById(R.id.add_to_group);
		if(addToGroup!=null) {
   		   addToGroup.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Null, empty and the literal "null" all mean the device has no group. In that
	            	// case the user picks a group directly; otherwise they choose between removing
	            	// and changing.
	            	if ((mTargetDevice.getGroupId()==null) ||
	            		(mTargetDevice.getGroupId().equals("")) ||
	            	    (mTargetDevice.getGroupId().equals("null"))) 
	            		showChangeGroupDialog();
	            	else 
	            	    showRemoveOrChangeGroupDialog();								    					    			   
	            }
	        });	        
        }
        
        LinearLayout back = (LinearLayout)v.findViewById(R.id.layoutBack);
        if(back != null) {
        	back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// From a group, back opens the group detail for groupPos in realtabcontent and
					// resets AutoMainFragment. Otherwise it switches AutoMainFragment to its
					// device page.
					if(fromGroup) {				    				    		
	    		        Bundle data = new Bundle();
	    		        data.putInt("position", groupPos);
	    		        AutoGroupDetailFragment autoGroupDetailFragment = new AutoGroupDetailFragment();
	    		        autoGroupDetailFragment.setArguments(data);	
	    		        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
				        mFragmentManager.beginTransaction().replace(R.id.realtabcontent, autoGroupDetailFragment, "automation").commit();
				        AutoMainFragment.resetInstance();
					} else {
						AutoMainFragment.switchPage(AutoMainFragment.DEVICE_PAGE);

				    	// Only the meter and thermostat panels are uninitialised when leaving.
				    	mMeter.uninitLayout();
				    	mThermostate.uninitLayout();
					}
				}
        	});
        }
        Button slidingButton = (Button)v.findViewById(R.id.slidingButton);
        slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());
        
        // The Upic panel takes this fragment as its argument, so it is built here rather than
        // where the field is declared.
        mUpic = new AutoDeviceDetailUpic(this);
        showLayout(0);
        mNormal.setView(v);
        mNormal.initLayout(v);
        mMeter.setView(v);
        mMeter.initLayout(v);
        mThermostate.setView(v);
        mThermostate.initLayout(v);
        mUpic.setView(v);
        mUpic.initLayout(v);
        mShutter.setView(v);
        mShutter.initLayout(v);
        mHue.setView(v);
        mHue.initLayout(v);
        
        HomeFragment home = HomeFragment.getInstance();
        if(home != null) {
        	// Leaving the automation tab stops updates and resets the page, the same as the
        	// non-group back path.
        	home.setTabChangeListener(new TabHost.OnTabChangeListener() {
    			@Override
    			public void onTabChanged(String s) {
    				if(!s.equals(HomeFragment.TAB_AUTOMATION)) {
    					// leaving this tab: stop listening for device updates
						UpdateTimer.getInstance().removeOnDataChangeListener(AutoDeviceDetailFragment.class.getSimpleName());

						AutoMainFragment.switchPage(AutoMainFragment.DEVICE_PAGE);
						
				    	mMeter.uninitLayout();
				    	mThermostate.uninitLayout();
    				}
    			}
        	});
        }
        // Without arguments, or without these keys, the defaults false and -1 remain.
        Bundle data = getArguments();
	    if(data!=null) {
	       fromGroup = data.getBoolean("fromGroup", false);	
	       groupPos = data.getInt("groupPos", -1);	
	    }
        return v;
	}

    /**
     * Records the device as the current target, fills the group label and button, and shows
     * exactly one panel chosen by device type. A null device only clears the target.
     */
    private void updateDeviceDetail(Device dev) {
    	mTargetDevice = dev;
        if(dev != null) {
        	if(groupName!=null) {
				// The label comes from looking up the device's group id in Group.
				groupName.setText(Group.getInstance().getGroupNameById(dev.getGroupId()));
		    }	
        	if(addToGroup!=null) {
        		String gruopId=dev.getGroupId();       		  		
        		// Uses the same three "no group" forms as the click handler, so the add icon and
        		// the add-or-change icon match the dialog that opens.
        		if((gruopId==null) ||
        			(gruopId.equals("")) ||
        			(gruopId.equals("null"))) {
        			addToGroup.setImageResource(R.drawable.btn_add_to_group);      			
           	    }   else
           	       addToGroup.setImageResource(R.drawable.btn_add_change_group);
            } 
			Log.i(TAG, "Target devid=" + dev.getDeviceID());
			// The order of these checks picks the panel: meter, then thermostat or radiator, Upic,
			// Hue, shutter, and finally the normal panel. A device that matches several checks
			// gets the first one.
			if(dev.isTypePowerMeter()) {
				showLayout(R.id.layoutMeter);
				mMeter.updateDeviceDetail(dev);
			} else if(dev.isTypeThermostat() || dev.isTypeRadiator()) {
				showLayout(R.id.layoutThermo);
				mThermostate.updateDeviceDetail(dev);
			} else if(dev.isTypeUpic()) {
				showLayout(R.id.layout_upic);
				mUpic.updateDeviceDetail(dev);
			} else if(dev.isTypeHue()) {
				showLayout(R.id.layout_hue);
				mHue.updateDeviceDetail(dev);
			} else if(dev.isTypeShutter()){
				showLayout(R.id.layout_shutter);
				mShutter.updateDeviceDetail(dev);
			} else {
				showLayout(R.id.layoutNormal);
				mNormal.updateDeviceDetail(dev);
			}
		}
    }
    
    /**
     * Hides every panel except the one whose id equals nLayout, and an id not in the list hides
     * them all. Nothing changes until the fragment's view is attached, that is, until getView() is
     * non-null.
     */
    public void showLayout(int nLayout) {
    	int[] layoutID = {R.id.layoutNormal, R.id.layoutMeter, R.id.layoutThermo, R.id.layout_upic, R.id.layout_shutter, R.id.layout_hue};
    	for(int i = 0; i < layoutID.length; i++) {
    		if(getView() != null) {
        		View v = getView().findViewById(layoutID[i]);
        		if(v != null) {
        			v.setVisibility(layoutID[i] == nLayout ? View.VISIBLE : View.GONE);
        		}
    		}
    	}
    }
    
    private void showRemoveOrChangeGroupDialog() {		
    	 android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
         // Index 0 is remove and index 1 is change, which the click handler below relies on.
         String[] choices={getString(R.string.trans_020_group_remove_from_group), getString(R.string.trans_020_group_change_group)};
         builder.setItems(choices, new android.content.DialogInterface.OnClickListener() {            	
        	 @Override
        	 public void onClick(android.content.DialogInterface dialog, int which) {
	             if (which==0) doDeleteFromGroup();	
	             else
	                 showChangeGroupDialog();
        	 }
         });

         Dialog dialog = builder.create();
         dialog.setCancelable( true );
         dialog.setCanceledOnTouchOutside(true);
         dialog.show();
    }
    
    private void doDeleteFromGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setMessage(R.string.trans_008_message_confirm_delete_device_from_group);
    	builder.setPositiveButton(R.string.trans_001_common_ok, new android.content.DialogInterface.OnClickListener() {            	
            public void onClick(android.content.DialogInterface dialog, int which) {
            	// Removes the device using its current group id. The label and button are then
            	// reset locally without re-reading Group.
            	Group.getInstance().delDevFromGroup(mTargetDevice.getGroupId(), 
									    			mTargetDevice.getDeviceID());
				groupName.setText(R.string.trans_009_menu_notify_none);
				addToGroup.setImageResource(R.drawable.btn_add_to_group);
            }
        });

        Dialog dialog = builder.create();
        dialog.setCancelable( true );
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    private void showChangeGroupDialog() {		 
    	LayoutInflater myInflater = getActivity().getLayoutInflater();
    	// The dialog body is inflated without a parent and passed to the builder below. The
    	// selection is held by the adapter's radio buttons; this item-click handler is empty.
    	View convertView = myInflater.inflate(R.layout.auto_change_group_fragment, null);
    	final AutoChangeGroupListAdapter autoChangeGroupListAdapter = new AutoChangeGroupListAdapter(getActivity());
    	ListView listView = (ListView)convertView.findViewById(R.id.groups_lv);
    	if(listView!=null) {
    		listView.setAdapter(autoChangeGroupListAdapter);
    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			}
    		});		
    	}
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setPositiveButton(R.string.trans_001_common_ok, new android.content.DialogInterface.OnClickListener() {            	
            public void onClick(android.content.DialogInterface dialog, int which) {
            	// -1 means no radio was clicked, and pressing OK then changes nothing.
            	int groupPos = autoChangeGroupListAdapter.getSelectPos();
            	if (groupPos>=0) {
            		String currentGroupId = mTargetDevice.getGroupId();
            		// A device with no group is added to the chosen group. Otherwise it is moved,
            		// with devChangeGroup given the new id, the old id and the device id.
            		if (currentGroupId == null || currentGroupId.equals("") || currentGroupId.equals("null"))
            			Group.getInstance().addDevToGroup(Group.getInstance().getGroupID(groupPos), 
        						                          mTargetDevice.getDeviceID());
            		else
            			Group.getInstance().devChangeGroup(Group.getInstance().getGroupID(groupPos), 
        						                           mTargetDevice.getGroupId(), 
        						                           mTargetDevice.getDeviceID());
        			if(groupName!=null) {
    				   // The name is read by the same position that supplied the group id above.
    				   groupName.setText(Group.getInstance().getGroupName(groupPos));
    		    	}	
            		addToGroup.setImageResource(R.drawable.btn_add_change_group);    			
            	}
            }
        });
    	builder.setView(convertView);
        Dialog dialog = builder.create();
        dialog.setCancelable( true );
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
   
}
