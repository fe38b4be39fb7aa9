/*
 * Builds the rows of a device list from the devices held by the PanelDevice singleton, filtered to
 * all, faulty or DC-open devices, and turns taps on those rows into device commands or page
 * changes. getView inflates a fresh row for each position and picks the row's content from
 * substrings of the device's "type" value, filling status text, icon overlays and shutter or
 * dimmer levels. The row view fields are shared: each getView call overwrites them, and the helper
 * methods write into whatever row was bound last, so they must run after the fields are looked up.
 * Click and seek listeners read the device position from the view tag and look it up in
 * deviceList, then call command methods with the activity-wide task status listener. The next-page
 * listener either switches pages through AutoMainFragment's static accessors or, inside a group,
 * replaces the fragment and hands over the device after a short delay.
 */
package com.garlenex.homeportal.main.devicespage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.automation.AutoDeviceDetailFragment;
import com.garlenex.homeportal.main.automation.AutoGroupDetailFragment;
import com.garlenex.homeportal.main.automation.AutoMainFragment;
import com.garlenex.homeportal.main.automation.AutoMainScenesFragment;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.device.DimmerDevice;
import com.garlenex.homeportal.main.device.HueDevice;
import com.garlenex.homeportal.main.device.ShutterDevice;
import com.garlenex.homeportal.main.device.ThermoDevice;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.OnTaskStatus;
import com.garlenex.homeportal.parser.panel.PanelDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DevicesAdapter extends BaseAdapter {
	private static final String TAG = "[AutoMainAdapter]";
	/**
	 * Bit flags that getView ORs together to describe which controls a device type's row uses,
	 * e.g. TOGGLE_BUTTON | SEEK_BAR | SEEK_BAR_PERCENT = 0x0085 for a dimmer.
	 */
	private final int NONE = 0x0000;
	private final int TOGGLE_BUTTON = 0x0001;
	private final int CONTENT_TEXT = 0x0002;
	private final int SEEK_BAR = 0x0004;
	private final int NEXT_PAGE = 0x0008;
	private final int SHUTTER = 0x0010;
	private final int SEEK_BAR2 = 0x0020;
	private final int SEEK_BAR3 = 0x0040;
	private final int SEEK_BAR_PERCENT = 0x0080;
	private final int SCENES_APPLY = 0x0100;
	
	/**
	 * Rebuilt in place by updateList; row tags store positions into this list, so a click is
	 * resolved against the list's contents at click time, not at bind time.
	 */
	private List<Device> deviceList = new ArrayList<Device>();
    private PanelDevice panelDevice = PanelDevice.getInstance();
    private Context mContext = null;
    private FragmentActivity mActivity = null;
    private boolean isFromGroup = false;
    /**
     * Per-row view references, overwritten on every getView call; helpers such as showContent2,
     * setVisible and setDimmer act on the row currently being built.
     */
    private TextView device_name;
    private ImageView device_icon;
    private ImageView device_icon_overlay;
    private ImageView icon_state;
    private TextView device_position;
    private ImageView next_page;
    private ToggleButton device_toggle_button;
    private TextView device_content;
    private TextView device_percent;
    private SeekBar device_seek_bar;
    private SeekBar second_seek_bar;
    private GradientDrawable gradient_draw;
    private SeekBar third_seek_bar;
    private ImageView img_shutter_down;
    private ImageView img_shutter_up;
    private ImageView img_shutter_stop;
    private ImageView bypass_img;
    private View applyScenes;

    /**
     * Null when the adapter was built without a group, which makes the next-page listener navigate
     * inside the main pager instead of replacing the fragment.
     */
    private String mGroupId;
    
    View shutter_btn_layout;
    /**
     * Tag payload for a next-page button: the device position in deviceList and the page index to
     * open.
     */
    private class DetailPageInfo{
    	public int nDevice;
    	public int nPageIndex;
    }
    
    private View.OnClickListener nextListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			
			DetailPageInfo detailPageInfo = (DetailPageInfo)view.getTag();
			final int nDevIndex = detailPageInfo.nDevice;
			final int nPageIndex = detailPageInfo.nPageIndex;
			// Outside a group the pager is refreshed for the page, the target device is handed to
			// the page's fragment through its static setter, and then the pager switches to the
			// page.
			if(mGroupId == null){
				switch(nPageIndex){
					case AutoMainFragment.DEVICE_DETAIL_PAGE:
						AutoMainFragment.getInstance().refreshPager(nPageIndex);
						AutoDeviceDetailFragment.setTargetDevice(deviceList.get(nDevIndex));
						break;
					case AutoMainFragment.DEVICE_SCENES_PAGE:
						AutoMainFragment.getInstance().refreshPager(nPageIndex);
						AutoMainScenesFragment.setTargetDevice(deviceList.get(nDevIndex));
						break;
				}
				AutoMainFragment.switchPage(nPageIndex);
			}else{
				// Inside a group the current content fragment is replaced; the commit is
				// asynchronous, so the device is handed over from a delayed runnable rather than
				// directly.
				FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
				
				final Handler handler = new Handler();
				switch(nPageIndex){
					case AutoMainFragment.DEVICE_DETAIL_PAGE:
						final AutoDeviceDetailFragment autoDeviceDetailFragment = new AutoDeviceDetailFragment();
						Bundle data = new Bundle();
						data.putBoolean("fromGroup", true);
						// The group position is read from the AutoGroupDetailFragment singleton
						// before the replace, while that fragment is still the shown one.
						data.putInt("groupPos", AutoGroupDetailFragment.getInstance().getGroupPos());
						autoDeviceDetailFragment.setArguments(data);
						mFragmentManager
                        .beginTransaction()
                        .replace(R.id.realtabcontent, autoDeviceDetailFragment,
                                "automation").commit();
                        
						// wait for the new fragment before handing over the device
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								AutoDeviceDetailFragment.setTargetDevice(deviceList.get(nDevIndex));
							}
						}, 50);
						break;
					case AutoMainFragment.DEVICE_SCENES_PAGE:
						final AutoMainFragment autoMainFragment = new AutoMainFragment();

						mFragmentManager
	                    .beginTransaction()
	                    .replace(R.id.realtabcontent, autoMainFragment,
	                            "automation").commit();
						
						// The runnable works through AutoMainFragment.getInstance() rather than
						// the local autoMainFragment, so it configures whichever instance the
						// static accessor returns after the 100 ms delay; group flags are set
						// before refreshPager and switchPage so the pager sees them.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								AutoMainFragment.getInstance().setFromGroup(true);
								AutoMainFragment.getInstance().setGroupPos(AutoGroupDetailFragment.getInstance().getGroupPos());
								AutoMainFragment.getInstance().refreshPager(nPageIndex);
								AutoMainScenesFragment.setTargetDevice(deviceList.get(nDevIndex));
								AutoMainFragment.switchPage(nPageIndex);
							}
						}, 100);
						break;
				}
				

			}
		}
	};
	/**
	 * Activity-wide status listener shared by every device command sent from this adapter; it is
	 * read once when the adapter is built.
	 */
	private OnTaskStatus taskStatusListener = MainPagerActivity.getOnTaskStatusListener();
	private OnClickListener stateListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int nDevIndex = (Integer)view.getTag();
			Device dev = deviceList.get(nDevIndex);
			if(dev == null){
				return;
			}
			// Only door locks react; the current open state is passed so the lock command is
			// chosen from it.
			if(dev.isTypeDoorLock()){
				dev.doorLockOnOff(dev.isStatusDoorOpen(), taskStatusListener);
			}
		}
	};
	
	private View.OnClickListener toggleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int nDevIndex = (Integer)v.getTag();
			Device dev = deviceList.get(nDevIndex);
			boolean bChecked = ((ToggleButton)v).isChecked();
			Log.d(TAG, "Click toggle idx=" + nDevIndex + ", check=" + bChecked);
			if(dev == null){
				return;
			}
			// Dimmers are switched with a level of -1 and other devices through switchOnOff. The
			// overlay alpha follows the stored level while checked, e.g. a level of 40 gives 0.4,
			// and is 0 when unchecked.
			if(dev instanceof DimmerDevice){
				DimmerDevice dimdev = (DimmerDevice)dev;
				dimdev.switchDimmer(bChecked, -1, taskStatusListener);
				
				ImageView icon_overlay = (ImageView) v.getTag(R.id.icon_overlay);
				if (icon_overlay != null) {
					icon_overlay.setAlpha(bChecked ? (float)dimdev.getStatusLevel() / 100 : 0F);
				}
			}else{
				dev.switchOnOff(bChecked, taskStatusListener);
			}
		}
	};

	private OnClickListener shutterDownListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The three shutter listeners differ only in the command string: "0" for down, "1" for
			// up and "2" for stop.
			int nDevIndex = (Integer)v.getTag();
			Device dev = deviceList.get(nDevIndex);
			if(dev != null){
				dev.shutterUpDnStop("0", taskStatusListener);
			}
		}
	};
	
	private OnClickListener shutterUpListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int nDevIndex = (Integer)v.getTag();
				Device dev = deviceList.get(nDevIndex);
				if(dev != null){
					dev.shutterUpDnStop("1", taskStatusListener);
				}
			}
		};
			
	private OnClickListener shutterStopListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int nDevIndex = (Integer)v.getTag();
			
			Device dev = deviceList.get(nDevIndex);
			if(dev != null){
				dev.shutterUpDnStop("2", taskStatusListener);
			}
		}
	};
	
	
	/**
	 * The dimmer seek bar works in steps of ten percent: progress is scaled by 10 for display and
	 * for the command, and by 1/10 for the overlay alpha.
	 */
	private SeekBar.OnSeekBarChangeListener dimmerSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// Only user drags update the row, so programmatic setProgress calls during binding
			// leave the overlay, toggle and percent text alone. Progress 7 gives alpha 0.7, a
			// checked toggle and "70%".
			if (fromUser) {
				ImageView icon_overlay = (ImageView) seekBar.getTag(R.id.icon_overlay);
				if (icon_overlay != null) {
					icon_overlay.setAlpha((float)progress / 10);
				}

				ToggleButton toggle_btn = (ToggleButton) seekBar.getTag(R.id.toggle_button);
				if (toggle_btn != null) {
					toggle_btn.setChecked(progress > 0);
				}

				TextView text_percent = (TextView) seekBar.getTag(R.id.device_percent);
				int realProgress = progress * 10;
				if (text_percent != null) {
					text_percent.setText(String.valueOf(realProgress) + "%");
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// The level is sent once, when the drag ends; progress 0 becomes level 0 with the
			// switch off, and progress 5 becomes level 50 with the switch on.
			int nDevIndex = (Integer)seekBar.getTag();
			int level = seekBar.getProgress();
			level = level * 10;
			Log.d(TAG, "Seek bar stop:" + level);
			
			Device dev = deviceList.get(nDevIndex);
			if(dev instanceof DimmerDevice){
				boolean bOn = level > 0;
				((DimmerDevice)dev).switchDimmerDelayed(bOn, level, taskStatusListener);
			}
		}
	};
	
	/**
	 * Hue progress is mapped onto 0..1 by dividing by 254, and the saturation bar's gradient is
	 * recoloured to that hue at fixed saturation and value 0.8.
	 */
	private SeekBar.OnSeekBarChangeListener hueSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				float[] hsv = {(float)progress / 254, (float)0.8, (float)0.8};
				// Writes to the shared third_seek_bar field, not to a bar taken from the dragged
				// seek bar's tags.
				setSaturationBackground(third_seek_bar, hsv);
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// The raw progress is sent as the hue level without scaling; the linked dimmer bar,
			// when tagged, is read from the R.id.device_seek_bar tag.
			int nDevIndex = (Integer)seekBar.getTag();
			int level = seekBar.getProgress();
			Log.d(TAG, "Seek bar stop:" + level);

			Device dev = deviceList.get(nDevIndex);
			SeekBar dimmer = (SeekBar)seekBar.getTag(R.id.device_seek_bar);
			boolean bOn;
			if(dimmer != null && dimmer.getProgress() > 0){
				bOn = true;
			}else{
				bOn = true;
			}
			if(dev instanceof HueDevice){
				((HueDevice)dev).switchHueDelayed(bOn, level, taskStatusListener);
			}
		}
	};
	
	private SeekBar.OnSeekBarChangeListener satSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Saturation is sent unscaled when the drag ends; nothing is updated while dragging.
			int nDevIndex = (Integer)seekBar.getTag();
			int level = seekBar.getProgress();
			Log.d(TAG, "Seek bar stop:" + level);

			SeekBar dimmer = (SeekBar)seekBar.getTag(R.id.device_seek_bar);
			boolean bOn;
			if(dimmer != null && dimmer.getProgress() > 0){
				bOn = true;
			}else{
				bOn = true;
			}
			Device dev = deviceList.get(nDevIndex);
			if(dev instanceof HueDevice){
				((HueDevice)dev).switchSatDelayed(bOn, level, taskStatusListener);
			}
		}
	};
	
	/**
	 * Shutter progress is already a percentage, so it is shown and sent unscaled, and the row icon
	 * is swapped while the user drags.
	 */
	private SeekBar.OnSeekBarChangeListener shutterSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			if (fromUser) {
				TextView text_percent = (TextView) seekBar.getTag(R.id.device_percent);
				if (text_percent != null) {
					text_percent.setText(String.valueOf(progress) + "%");
				}

				ImageView icon = (ImageView) seekBar.getTag(R.id.icon);
				setShutterIcon(icon, progress);
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			int nDevIndex = (Integer)seekBar.getTag();
			int level = seekBar.getProgress();
			
			Log.d(TAG, "Seek bar stop:" + level);
			
			// The cast assumes the tagged position holds a ShutterDevice.
			Device dev = deviceList.get(nDevIndex);
			((ShutterDevice)dev).shutterDimmerDelayed(level, taskStatusListener);
		}
	};

	/**
	 * The tag holds the row position; the fault dialog is built with an inflater from the
	 * adapter's context.
	 */
	private View.OnClickListener faultClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			int position = ((Integer)v.getTag()).intValue();
			Device device = (Device)getItem(position);
			if(device != null){
				MessageDialog.showFault(device, inflater);
			}
		}
	};
	
	//WSS Device...
	
	private class WSSInfo{
		/**
		 * Values passed to the WSS control call when the row's apply button is pressed.
		 */
		public String mArea;
		public String mZone;
		public String mSceneNo;
		
		WSSInfo(String area, String zone, String sceneNo){
			mArea = area;
			mZone = zone;
			mSceneNo = sceneNo;
		}
	}
	
	/**
	 * Posts the area, zone and scene number to the device/wss_control API; the result is not
	 * handled here beyond the task status listener.
	 */
	private class WSSApplyTask extends AsyncPostTask {
	  
	        @Override
	        protected String getAPI() {
	                return "device/wss_control";
	        }
	  
	        @Override
	        protected String[] getKeys() {
	                // Key order matches the execute arguments in applyListener: area, zone,
	                // sceneNo.
	                String[] strParam = {"area", "zone", "sceneNo"};
	                return strParam;
	        }
	  
	        @Override
	        protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
	        }
	  
	}

	private OnClickListener applyListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			WSSInfo wssInfo = (WSSInfo)v.getTag();
			// Scene "0" or a missing scene number sends nothing.
			if(wssInfo.mSceneNo != null && !wssInfo.mSceneNo.equals("0")){
				WSSApplyTask wssApplyTask = new WSSApplyTask();
				wssApplyTask.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
				wssApplyTask.execute(wssInfo.mArea, wssInfo.mZone, wssInfo.mSceneNo);
			}
			
		}
	};

	/**
	 * Without a group id, next-page taps navigate inside the main pager; the list starts
	 * unfiltered.
	 */
	public DevicesAdapter(Context ctx, FragmentActivity activity) {
		super();
		mContext = ctx;
		mActivity = activity;
		updateList(DevicesFragment.DEVICE_FILTER_BY_ALL);
	}
	
	public DevicesAdapter(Context ctx, FragmentActivity activity, boolean bFromGroup, String groupId) {
		super();
		mContext = ctx;
		mActivity = activity;
		
		isFromGroup = bFromGroup;
		mGroupId = groupId;
		updateList(DevicesFragment.DEVICE_FILTER_BY_ALL);
	}
	
	private int mFilter = DevicesFragment.DEVICE_FILTER_BY_ALL;
	/**
	 * The list is cleared first so repeated calls do not duplicate entries. Filter 0 selects all
	 * devices, 1 faulty ones and 2 DC-open ones. Any other value leaves the list empty. The filter
	 * is kept so notifyDataSetChanged re-reads the devices with it.
	 */
	private void updateList(int filter)
	{
		mFilter = filter;
		deviceList.clear();
		switch(filter){
		case DevicesFragment.DEVICE_FILTER_BY_ALL:
			deviceList.addAll(panelDevice.getDeviceList());
			break;
		case DevicesFragment.DEVICE_FILTER_BY_SENSOR_FAULT:
			deviceList.addAll(panelDevice.getFaultDeviceList());
			break;
		case DevicesFragment.DEVICE_FILTER_BY_DC_OPEN:
			deviceList.addAll(panelDevice.getDCOpenDeviceList());
			break;
		}
	}
	
	/**
	 * updateList runs here and again inside the overridden notifyDataSetChanged with the same
	 * filter, so the list is read twice with one result.
	 */
	public void notifyDataSetChangedByFilter(int filter)
	{
		updateList(filter);
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		updateList(mFilter);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// The list is created at construction and only cleared, so the null checks here and in
		// getItem fall back to 0 and null.
		return deviceList != null ? deviceList.size() : 0;
    }

	@Override
	public Object getItem(int i) {
		return deviceList != null ? deviceList.get(i): null;
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// A new row is inflated on every call and the recycled view is ignored; the shared row
		// fields are then pointed at this row's widgets.
		Device dev = deviceList.get(i);
		String type = dev.get("type");
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View rowView = inflater.inflate(R.layout.device_list_item, null);

		device_icon = (ImageView) rowView.findViewById(R.id.icon);
		device_icon_overlay = (ImageView) rowView.findViewById(R.id.icon_overlay);
		bypass_img = (ImageView) rowView.findViewById(R.id.bypass_img);
		device_name = (TextView) rowView.findViewById(R.id.device_name);
		device_position = (TextView) rowView.findViewById(R.id.device_position);
		device_percent = (TextView) rowView.findViewById(R.id.device_percent);
		if (device_percent != null) {
			device_percent.setVisibility(View.GONE);
		}
		applyScenes = rowView.findViewById(R.id.apply_scene);
		if (applyScenes != null) {
			applyScenes.setVisibility(View.GONE);
		}
		device_content = (TextView) rowView.findViewById(R.id.device_content);
		device_content.setVisibility(View.GONE);

		DetailPageInfo detailPageInfo = new DetailPageInfo();
		detailPageInfo.nDevice = i;
		detailPageInfo.nPageIndex = AutoMainFragment.DEVICE_DETAIL_PAGE;
		
		device_icon.setImageResource(dev.getIconResID());
		// Meter types are tested before plain "dimmer" because "dimmer_meter" also contains
		// "dimmer", and the chain takes the first match. For "power_meter" the flags are
		// TOGGLE_BUTTON | CONTENT_TEXT | NEXT_PAGE = 0x000B, then the mask clears TOGGLE_BUTTON,
		// leaving 0x000A.
		if(type.contains("power_switch_meter") || type.contains("dimmer_meter") || type.contains("power_meter")){
			boolean isDimmer = type.contains("dimmer");
			int nVisible = 0;
			nVisible |= NONE;
			nVisible |= TOGGLE_BUTTON;
			nVisible |= (isDimmer? 0 : CONTENT_TEXT);
			nVisible |= (isDimmer ? SEEK_BAR : 0);
			nVisible |= NEXT_PAGE;
			nVisible |= (isDimmer ? SEEK_BAR_PERCENT : 0);
			nVisible &= (type.contains("power_meter") ? (~ TOGGLE_BUTTON) : -1);
			setVisible(nVisible);
			if(isDimmer){
				device_icon_overlay.setImageResource(R.drawable.device_dimmer_meter_on);
				device_icon_overlay.setVisibility(View.VISIBLE);
				setDimmer(rowView, dev);
			}
			toggleSwitch(dev);
			// Shows power and total energy joined by a slash, e.g. "12.5W/3.1kWh" with the unit
			// strings from resources.
			showContent2(dev, "status_power", R.string.auto_device_power_watt, 
					"status_total_energy", R.string.auto_device_power_kwh);
		}else if(type.contains("dimmer")){
			device_icon_overlay.setImageResource(R.drawable.device_dimmer_on);
			device_icon_overlay.setVisibility(View.VISIBLE);
			setVisible(TOGGLE_BUTTON | SEEK_BAR | SEEK_BAR_PERCENT);

			toggleSwitch(dev);
			setDimmer(rowView, dev);
		}else if(type.contains("power_switch_sensor")){
			setVisible(TOGGLE_BUTTON);
			toggleSwitch(dev);
		}else if(type.contains("room_sensor")){
			// Room sensors show temperature with the device's own unit resource, then humidity as
			// a percent.
			setVisible(CONTENT_TEXT);
			showContent2(dev, "status_temp", dev.getTempFormatResID(), "status_humi", R.string.auto_device_percent);
		}else if(type.contains("thermostat") || type.contains("radiator")){

			setVisible(CONTENT_TEXT | NEXT_PAGE);
			device_icon_overlay.setVisibility(View.VISIBLE);
			// The overlay picks an icon by temperature format: "F" gives the Fahrenheit variant,
			// any other value the Celsius variant.
			if(type.contains("thermostat")){
				String tempFmt = dev.get("status_temp_format");
				if(tempFmt.equals("F")){
					device_icon_overlay.setImageResource(R.drawable.icon_ther_f);
				}else{
					device_icon_overlay.setImageResource(R.drawable.icon_ther_c);
				}
			}
			else if(type.contains("radiator")){
				String tempFmt = dev.get("status_temp_format");
				if(tempFmt.equals("F")){
					device_icon_overlay.setImageResource(R.drawable.device_radiator);
				}else{
					device_icon_overlay.setImageResource(R.drawable.device_radiator_c);
				}
			}
			// The cast assumes every thermostat or radiator type is a ThermoDevice.
			ThermoDevice thermo_dev = (ThermoDevice) dev;
			boolean isOn = thermo_dev.isPowerOn();
			if(isOn){
				showContent(dev, "status_temp", dev.getTempFormatResID());
			}else{
				// When powered off, the localized "off" label is put in front of the temperature
				// text already written, giving "<off> / <temp>".
				showContent(dev, "status_temp", dev.getTempFormatResID());
				device_content.setText(
						Resource.getString(R.string.trans_013_automation_off) + " / " + device_content.getText());
			}
		}else if(type.contains("temperature_sensor")){
			setVisible(CONTENT_TEXT);
			showContent(dev, "status_temp", dev.getTempFormatResID());
		}else if(type.contains("light_meter")){
			setVisible(CONTENT_TEXT);
			showContent(dev, "status_lux", 0);
		}else if(type.contains("door_lock")){
			setVisible(CONTENT_TEXT);
			boolean isOpen = dev.isStatusDoorOpen();
			// The text is picked from the door's open state: open shows unlock, closed shows lock.
			device_content.setText(rowView.getResources().getString(isOpen? R.string.trans_013_automation_unlock : R.string.trans_013_automation_lock));
		}else if(type.contains("window_covering")){
			setVisible(SHUTTER);
			setShutter(rowView, dev);
		}else if(type.contains("shutter")){
			setVisible(NEXT_PAGE | SEEK_BAR_PERCENT | SHUTTER);
			setShutter(rowView, dev);
		}else if(type.contains("hue")){
			setVisible(TOGGLE_BUTTON | NEXT_PAGE | SEEK_BAR | SEEK_BAR_PERCENT);
			toggleSwitch(dev);
			setDimmer(rowView, dev);
		}else if(type.contains("upic")){
			setVisible(NEXT_PAGE);
		}else if(type.contains("wss")){
			setVisible(NEXT_PAGE | SCENES_APPLY);
		}
		
		// Name and area are set for every type, including types that match no branch above.
		device_name.setText(dev.getStrNameOrZone());
		device_position.setText(dev.getStrAreaOrType());

		if(dev.isLowBattery()){
			ImageView img_lb = (ImageView)rowView.findViewById(R.id.img_auto_low_battery);
			if(img_lb != null){
				img_lb.setImageResource(R.drawable.low_battery);
			}
		}if(dev.isBypass()){
			
			bypass_img.setImageResource(R.drawable.icon_by_pass);
		}
		
		//Fault Message
		if(dev.isErrorStatus1()){
			// A faulty row gets a fault background, and its fault icon is tagged with the position
			// so faultClickListener can open the fault dialog for it.
			RelativeLayout layoutAudoDev = (RelativeLayout)rowView.findViewById(R.id.layoutAutoDevice);
			if(layoutAudoDev != null){
				layoutAudoDev.setBackgroundResource(R.drawable.fault_background);
			}
			ImageView faultImg = (ImageView)rowView.findViewById(R.id.icon_fault);
			if(faultImg != null){
				faultImg.setImageResource(R.drawable.icon_fault);
				faultImg.setTag(i);
				faultImg.setOnClickListener(faultClickListener);
			}
		}
		
		return rowView;
	}

	private void showContent(Device dev, String status1, int nRes1)
	{
		showContent2(dev, status1, nRes1, null, 0);
	}
	
	/**
	 * Each value is shown only if it parses as a float. If the first does not, the text is empty;
	 * if only the second does not, the exception is caught after the first part was built, so that
	 * part alone is shown.
	 */
	private void showContent2(Device dev, String status1, int nRes1, String status2, int nRes2)
	{
		String strContent = "";
		try{
			String strNum = dev.get(status1);
			// only numeric values are shown
			Float.parseFloat(strNum);
			// A resource id of 0 appends no unit, as used for lux readings.
			strContent = strNum + (nRes1 != 0 ? Resource.getString(nRes1) : "");
			if(status2 != null && !status2.isEmpty()){
				String strNum1 = dev.get(status2);
				Float.parseFloat(strNum1);
				strContent += Resource.getString(R.string.auto_device_slash) + strNum1 + Resource.getString(nRes2);
			}
		}catch(NumberFormatException ex){
		}
		device_content.setText(strContent);
	}

	private void setVisible(int flag)
	{
		// only the content text visibility is applied
		device_content.setVisibility((flag & CONTENT_TEXT) != 0 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The device level is a percentage while the seek bar uses tenths, e.g. level 65 gives
	 * progress 6, alpha 0.65 when switched on, and "65%". Devices that are not DimmerDevice leave
	 * the row unchanged.
	 */
	private void setDimmer(View v, Device dev)
	{
		if(dev instanceof DimmerDevice){
			int level = ((DimmerDevice)dev).getStatusLevel();
			if (device_seek_bar != null) {
				device_seek_bar.setProgress(level / 10);
			}
			if (dev.isStatusSwitchOn()) {
				device_icon_overlay.setAlpha((float)level / 100);
			} else {
				device_icon_overlay.setAlpha(0.0f);
			}
			if(device_percent != null){
				device_percent.setText(String.valueOf(level) + "%");
			}
		}
	}
	
	/**
	 * The stored level is used directly as seek bar progress and percent text, and it also picks
	 * the row's main icon, replacing the one set from getIconResID.
	 */
	private void setShutter(View v, Device dev) {
		int level = ((ShutterDevice)dev).getStatusLevel();
		if (device_seek_bar != null) {
			device_seek_bar.setOnSeekBarChangeListener(shutterSeekListener);
			device_seek_bar.setProgress(level);
		}
		if (device_percent != null) {
			device_percent.setText(String.valueOf(level) + "%");
		}
		setShutterIcon(device_icon, level);
	}
	
	/**
	 * Binds the dimmer level first, then the hue and saturation bars with raw values, and
	 * recolours the saturation bar for the current hue.
	 */
	private void setHueDevice(View v, Device dev) {
		setDimmer(v, dev);
		if(dev instanceof HueDevice){
			int hue = ((HueDevice)dev).getStatusHue();
			int sat = ((HueDevice)dev).getStatusSaturation();
			if (second_seek_bar != null) {
				second_seek_bar.setProgress(hue);
			}
			if (third_seek_bar != null) {
				third_seek_bar.setProgress(sat);
			}
			float[] hsv = {(float)hue / 254, (float)0.8, (float)0.8};
			setSaturationBackground(third_seek_bar, hsv);
		}
	}
	
	/**
	 * The gradient runs from dark gray to the hue's colour. An existing GradientDrawable is
	 * recoloured in place; otherwise a rounded left-to-right gradient is built and installed, and
	 * on versions before JELLY_BEAN nothing is applied to the bar.
	 */
	private void setSaturationBackground(SeekBar satSeekBar, float[] hsv) {
		int rgb[] = hsvToRgb(hsv);
		int[] colors = {
				0xFF505050,
				Color.argb(255, rgb[0], rgb[1], rgb[2])};
		
		if (satSeekBar != null) {
			Drawable old_draw = satSeekBar.getProgressDrawable();
			if (old_draw != null && old_draw instanceof GradientDrawable) {
				GradientDrawable gdraw = (GradientDrawable) old_draw;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    gdraw.setColors(colors);
                }
			} else {
				gradient_draw = new GradientDrawable();

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    gradient_draw.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                    gradient_draw.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                    gradient_draw.setBounds(0, 0, satSeekBar.getWidth(), satSeekBar.getHeight());
                    gradient_draw.setCornerRadius(50);
                    gradient_draw.setColors(colors);
                    satSeekBar.setProgressDrawable(gradient_draw);
                }
			}
		}
	}
	
	/**
	 * Standard sector-based HSV to RGB: the hue is split into six sectors and f is the position
	 * within one. For hue 0.5, s 0.8 and v 0.8, h is 3 and f is 0, so p is 0.16 and q 0.8, giving
	 * (p, q, v) = (40, 204, 204). A hue of exactly 1.0 gives h = 6, which matches no case, so {0,
	 * 0, 0} is returned.
	 */
	private int[] hsvToRgb(float[] hsv) {
		int rgb[] = {0, 0, 0};
		
		float h1 = hsv[0];
		int h = (int) (h1 * 6);
		float f = h1 * 6 - h;
		float s1 = hsv[1];
		float v1 = hsv[2];
		float p = v1 * (1 - s1);
		float q = v1 * (1 - f * s1);
		float t = v1 * (1 - (1-f) * s1);
		
		switch (h) {
		case 0:
			rgb = rgbToInt(v1, t, p);
			break;
		case 1:
			rgb = rgbToInt(q, v1, p);
			break;
		case 2:
			rgb = rgbToInt(p, v1, t);
			break;
		case 3:
			rgb = rgbToInt(p, q, v1);
			break;
		case 4:
			rgb = rgbToInt(t, p, v1);
			break;
		case 5:
			rgb = rgbToInt(v1, p, q);
			break;
		}
		return rgb;
	}
	
	private int[] rgbToInt(float r, float g, float b) {
		// Each channel is scaled to 0..255 and truncated, e.g. 0.16 * 255 = 40.8 becomes 40.
		int[] rgb = {(int)(r*255), (int)(g*255), (int)(b*255)};
		
		return rgb;
	}
	
	private void toggleSwitch(Device device)
	{
		// Acts only when a toggle button reference is present, setting its checked state from the
		// device's switch status.
		if(device_toggle_button != null){
			boolean bOn = device.isStatusSwitchOn();
			device_toggle_button.setChecked(bOn);
		}
	}

	private void setShutterIcon(ImageView icon, int percent)
	{
		if (icon != null) {
			// Icons change in steps of twenty percent, e.g. 45 gives sector 4 and icon_shutter_3,
			// while 100 gives icon_shutter_1. A quotient outside 0 to 10 leaves the icon
			// unchanged.
			switch (percent / 10) {
			case 0:
			case 1:
				icon.setImageResource(R.drawable.icon_shutter_5);
				break;
			case 2:
			case 3:
				icon.setImageResource(R.drawable.icon_shutter_4);
				break;
			case 4:
			case 5:
				icon.setImageResource(R.drawable.icon_shutter_3);
				break;
			case 6:
			case 7:
				icon.setImageResource(R.drawable.icon_shutter_2);
				break;
			case 8:
			case 9:
			case 10:
				icon.setImageResource(R.drawable.icon_shutter_1);
				break;
			}
		}
	}
}
