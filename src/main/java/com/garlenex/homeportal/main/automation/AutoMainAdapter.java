/*
 * Builds the rows of the automation device list. Devices are pulled from the shared PanelDevice
 * singleton, selected either by a group id or by the current AutoFilterType filter. getView
 * inflates a row for each device, picks which controls to show from the device type string and
 * fills them from the device status. Row controls carry their row position and sibling views as
 * tags, so the shared listeners can look the device up in deviceList on a tap or drag and send
 * commands through the device methods. Tapping a row opens the detail or scenes page, either in
 * the existing pager or, when a group id is set, by replacing the current fragment and setting the
 * target after a short delay.
 */
package com.garlenex.homeportal.main.automation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.device.DimmerDevice;
import com.garlenex.homeportal.main.device.HueDevice;
import com.garlenex.homeportal.main.device.ShutterDevice;
import com.garlenex.homeportal.main.device.ThermoDevice;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.OnTaskStatus;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.panel.PanelDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AutoMainAdapter extends BaseAdapter
{
    private static final String TAG = "[AutoMainAdapter]";

    /**
     * Widget references for the row getView is building; each getView call overwrites them. The
     * helper methods write through these fields, so they must run inside the getView call that
     * assigned them. Listeners use view tags instead, because by the time a tap arrives these
     * fields point at the newest row.
     */
    private ImageView next_page, bypass_img;
    private TextView device_name, device_position, device_content, device_percent;
    private ImageView device_icon, device_icon_overlay, icon_state;
    private ToggleButton device_toggle_button;
    private SeekBar device_seek_bar, second_seek_bar, third_seek_bar;
    View shutter_btn_layout, applyScenes;
    private ImageView img_shutter_down, img_shutter_up, img_shutter_stop;
    private GradientDrawable gradient_draw = null;

    /**
     * Bit flags for setVisible. Each is a distinct power of two, so they can be OR'd together,
     * e.g. SEEK_BAR | SEEK_BAR_PERCENT | TOGGLE_BUTTON is 0x85.
     */
    private final int NONE            = 0x0;
    private final int TOGGLE_BUTTON   = 0x1;
    private final int CONTENT_TEXT    = 0x2;
    private final int SEEK_BAR        = 0x4;
    private final int NEXT_PAGE       = 0x8;
    private final int SHUTTER         = 0x10;
    private final int SEEK_BAR2       = 0x20;
    private final int SEEK_BAR3       = 0x40;
    private final int SEEK_BAR_PERCENT= 0x80;
    private final int SCENES_APPLY    = 0x100;

    /**
     * Rows in display order. A position stored as a view tag indexes into this list, so it refers
     * to whatever device sits at that index when the listener runs.
     */
    private List<Device> deviceList = new ArrayList<>();
    private PanelDevice panelDevice = PanelDevice.getInstance();

    private Context mContext = null;
    private FragmentActivity mActivity = null;

    /**
     * isFromGroup selects the group source in updateList. mGroupId is also tested by nextListener;
     * it stays null with the two-argument constructor, which sends row taps down the pager path.
     */
    private boolean isFromGroup = false;
    private String mGroupId;

    /**
     * Shows the devices chosen by the current AutoFilterType setting.
     */
    public AutoMainAdapter(Context ctx, FragmentActivity activity)
    {
        mContext = ctx;
        mActivity = activity;
        updateList();
    }

    /**
     * Passing fromGroup false still lists devices by the filter, but the non-null groupId makes
     * row taps take the group path in nextListener.
     */
    public AutoMainAdapter(Context ctx, FragmentActivity activity, boolean fromGroup, String groupId)
    {
        mContext = ctx;
        mActivity = activity;
        isFromGroup = fromGroup;
        mGroupId = groupId;
        updateList();
    }

    /**
     * Refills deviceList in place; clearing first keeps repeated calls from duplicating rows.
     */
    private void updateList()
    {
        deviceList.clear();

        if(isFromGroup)
        {
            deviceList.addAll(panelDevice.getGroupDevice(mGroupId));
        }
        else
        {
            // With an automation filter, the OTHERS value uses its own PanelDevice query and every
            // other value queries automation devices by pattern. A non-automation filter passes
            // its pattern to getGroupDevice.
            if(AutoFilterType.isAutomationFilter())
            {
                if(AutoFilterType.getFilter() != AutoFilterType.FILTER.OTHERS.getValue()){
                    deviceList.addAll(panelDevice.getAutomationDevice(AutoFilterType.getFilterPattern()));
                } else {
                    deviceList.addAll(panelDevice.getAutomationOthersDevice(AutoFilterType.getFilterPattern()));
                }

            }
            else
            {
                deviceList.addAll(panelDevice.getGroupDevice(AutoFilterType.getFilterPattern()));
            }

        }
    }

    /**
     * Overridden so every data change refetches from PanelDevice. The list must be rebuilt before
     * super triggers the redraw, or the rows would be built from the old list.
     */
    @Override
    public void notifyDataSetChanged() {
        updateList();
        super.notifyDataSetChanged();
    }

    public int getCount() {
        // A list with no devices gives zero rows; getItem still throws for an index outside the
        // list.
        return deviceList != null ? deviceList.size() : 0;
    }

    public Object getItem(int i) {
        return deviceList != null ? deviceList.get(i) : null;
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Row tag: the row position plus the AutoMainFragment page that a tap on the row opens.
     */
    private class DetailPageInfo
    {
        public int nDevice;
        public int nPageIndex;
    }

    private View.OnClickListener nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The tag is the DetailPageInfo that getView stored on the row, or on the next-page
            // arrow for wss rows.
            final DetailPageInfo detailPageInfo = (DetailPageInfo)view.getTag();

            final int nDevIndex = detailPageInfo.nDevice;
            final int nPageIndex = detailPageInfo.nPageIndex;

            // Without a group id the pager is already on screen, so the target page is refreshed,
            // given its device, then shown. Page indexes other than the two handled cases still
            // reach switchPage.
            if(mGroupId == null)
            {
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
            }
            else
            {
                // In a group the pager is not showing, so the content container is replaced with a
                // new fragment.
                FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();

                switch(nPageIndex){
                    case AutoMainFragment.DEVICE_DETAIL_PAGE:
                        AutoDeviceDetailFragment autoDeviceDetailFragment = new AutoDeviceDetailFragment();
                        Bundle data = new Bundle();
                        data.putBoolean("fromGroup", true);
                        data.putInt("groupPos", AutoGroupDetailFragment.getInstance().getGroupPos());
                        autoDeviceDetailFragment.setArguments(data);
                        mFragmentManager.beginTransaction()
                                .replace(R.id.realtabcontent, autoDeviceDetailFragment, "automation")
                                .commit();

                        // commit() runs the transaction later, so the target device is set after a
                        // 50 ms delay, once the new detail fragment exists. nDevIndex is final so
                        // the runnable can read it.
                        Handler Delayed = new Handler();
                        Delayed.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AutoDeviceDetailFragment.setTargetDevice(deviceList.get(nDevIndex));
                            }
                        }, 50);
                        break;
                    case AutoMainFragment.DEVICE_SCENES_PAGE:
                        AutoMainFragment autoMainFragment = new AutoMainFragment();
                        mFragmentManager.beginTransaction()
                                .replace(R.id.realtabcontent, autoMainFragment, "automation")
                                .commit();

                        // The scenes path waits 100 ms before configuring the fragment through
                        // getInstance, which must by then return the newly created one. It is
                        // marked as coming from a group, given the group position, and then
                        // switched to the scenes page.
                        Handler Delayed2 = new Handler();
                        Delayed2.postDelayed(new Runnable() {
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
     * Read once when the adapter is built and handed to the device commands that the row listeners
     * send.
     */
    private OnTaskStatus taskStatusListener = MainPagerActivity.getOnTaskStatusListener();

    /**
     * Door lock icon tap: the tag is the row position, and the current open state is passed to
     * doorLockOnOff. Devices that are not door locks are ignored.
     */
    private View.OnClickListener stateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int nDevIndex = (Integer)view.getTag();
            Device dev = deviceList.get(nDevIndex);
            if(dev != null && dev.isTypeDoorLock()) {
                dev.doorLockOnOff(dev.isStatusDoorOpen(), taskStatusListener);
            }
        }
    };

    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int nDevIndex = (Integer)v.getTag();
            Device dev = deviceList.get(nDevIndex);
            // After the click, isChecked holds the state the user asked for.
            boolean bChecked = ((ToggleButton)v).isChecked();
            Log.d(TAG, "Click toggle idx=" + nDevIndex + ", check=" + bChecked);
            if(dev != null)
            {
                // Dimmers go through switchDimmer with level -1. Their overlay fades to the stored
                // level when switched on (level 40 gives alpha 0.4) and is hidden when switched
                // off. Every other device just switches on or off.
                if(dev instanceof DimmerDevice){
                    DimmerDevice dimdev = (DimmerDevice)dev;
                    dimdev.switchDimmer(bChecked, -1, taskStatusListener);
                    ImageView icon_overlay = (ImageView)v.getTag(R.id.icon_overlay);
                    if(icon_overlay != null){
                        icon_overlay.setAlpha(bChecked ? (float)dimdev.getStatusLevel()/100 : 0);
                    }
                }
                else{
                    dev.switchOnOff(bChecked, taskStatusListener);
                }
            }
        }
    };

    /**
     * The three shutter buttons share one pattern: the tag is the row position and shutterUpDnStop
     * gets a fixed code. It is "0" for this down button, "1" for up and "2" for stop.
     */
    private View.OnClickListener shutterDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int nDevIndex = (Integer)v.getTag();
            Device dev = deviceList.get(nDevIndex);
            if(dev != null) {
                dev.shutterUpDnStop("0", taskStatusListener);
            }
        }
    };

    private View.OnClickListener shutterUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int nDevIndex = (Integer)v.getTag();
            Device dev = deviceList.get(nDevIndex);
            if(dev != null) {
                dev.shutterUpDnStop("1", taskStatusListener);
            }
        }
    };

    private View.OnClickListener shutterStopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int nDevIndex = (Integer)v.getTag();
            Device dev = deviceList.get(nDevIndex);
            if(dev != null) {
                dev.shutterUpDnStop("2", taskStatusListener);
            }
        }
    };

    /**
     * The dimmer bar works in tenths: each progress step stands for 10 percent of level.
     */
    private SeekBar.OnSeekBarChangeListener dimmerSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int nDevIndex = (Integer)seekBar.getTag();
            // On release, progress 7 is sent as level 70 with the on flag, and progress 0 sends
            // level 0 with the off flag. Only DimmerDevice rows send anything.
            int level = seekBar.getProgress() * 10;
            Log.d(TAG, "Seek bar stop:" + level);
            Device dev = deviceList.get(nDevIndex);
            if (dev instanceof DimmerDevice){
                ((DimmerDevice) dev).switchDimmerDelayed(level > 0, level, taskStatusListener);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Only user drags update the row live, so setProgress calls from setDimmer are ignored
            // here. Alpha, toggle state and percent text go to sibling views tagged on the bar,
            // e.g. progress 3 gives alpha 0.3, toggle on and "30%".
            if (fromUser) {
                ImageView icon_overlay = (ImageView) seekBar.getTag(R.id.icon_overlay);
                if (icon_overlay != null) {
                    icon_overlay.setAlpha((float) progress / 10);
                }
                ToggleButton toggle_btn = (ToggleButton) seekBar.getTag(R.id.toggle_button);
                if (toggle_btn != null) {
                    toggle_btn.setChecked(progress > 0);
                }
                TextView text_percent = (TextView)seekBar.getTag(R.id.device_percent);

                int realProgress = progress * 10;
                if(text_percent != null) {
                    text_percent.setText(String.valueOf(realProgress) + "%");
                }
            }
        }
    };

    /**
     * The hue bar sends its raw progress on release. While dragging, progress over 254 becomes a
     * hue fraction that recolours the saturation bar.
     */
    private SeekBar.OnSeekBarChangeListener hueSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int nDevIndex = (Integer)seekBar.getTag();
            int level = seekBar.getProgress();
            Log.d(TAG, "Seek bar stop:"+level);
            Device dev = deviceList.get(nDevIndex);
            SeekBar dimmer_bar = (SeekBar)seekBar.getTag(R.id.device_seek_bar);
            boolean bOn;
            if(dimmer_bar != null && dimmer_bar.getProgress() > 0) {
                bOn = true;
            } else {
                bOn = true;
            }
            if (dev instanceof HueDevice){
                ((HueDevice) dev).switchHueDelayed(bOn, level, taskStatusListener);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // set background of third_seek_bar
                float[] hsv = new float[3];
                // Example: progress 127 gives hue 0.5, which hsvToRgb turns into (40, 204, 204).
                hsv[0] = (float) progress / 254;
                hsv[1] = 0.8f;
                hsv[2] = 0.8f;
                // The target is the third_seek_bar field rather than a view tagged on this bar, so
                // it acts on whatever that field holds when the drag happens.
                setSaturationBackground(third_seek_bar, hsv);
            }
        }
    };

    /**
     * Sends the raw saturation progress to HueDevice rows on release; dragging updates nothing
     * else.
     */
    private SeekBar.OnSeekBarChangeListener satSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int nDevIndex = (Integer) seekBar.getTag();
            int level = seekBar.getProgress();
            Log.d(TAG, "Seek bar stop:" + level);
            SeekBar dimmer_bar = (SeekBar) seekBar.getTag(R.id.device_seek_bar);
            boolean bOn;
            if (dimmer_bar != null && dimmer_bar.getProgress() > 0) {
                bOn = true;
            } else {
                bOn = true;
            }
            Device dev = deviceList.get(nDevIndex);
            if (dev instanceof HueDevice) {
                ((HueDevice) dev).switchSatDelayed(bOn, level, taskStatusListener);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    /**
     * setShutter installs this listener in place of the dimmer one. Unlike the dimmer bar, its
     * progress is already a percent, so it is sent and shown without scaling.
     */
    private SeekBar.OnSeekBarChangeListener shutterSeekListener = new SeekBar.OnSeekBarChangeListener()
    {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int nDevIndex = (Integer) seekBar.getTag();
            int level = seekBar.getProgress();
            Log.d(TAG, "Seek bar stop:" + level);
            // The cast relies on setShutter being the only place that attaches this listener, and
            // its rows are treated as shutter devices.
            Device dev = deviceList.get(nDevIndex);
            ((ShutterDevice) dev).shutterDimmerDelayed(level, taskStatusListener);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // e.g. dragging to 45 shows "45%", and setShutterIcon switches to the icon for the 40
            // to 59 bucket.
            if (fromUser) {
                TextView text_percent = (TextView) seekBar.getTag(R.id.device_percent);
                if (text_percent != null) {
                    text_percent.setText(String.valueOf(progress) + "%");
                }
                ImageView icon = (ImageView) seekBar.getTag(R.id.icon);
                setShutterIcon(icon, progress);
            }
        }
    };

    /**
     * Fault icon tap: finds the device by its tagged position through getItem and shows its fault
     * details in a MessageDialog.
     */
    private View.OnClickListener faultClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            int position = (int)v.getTag();
            Device device = (Device)getItem(position);
            if(device != null)
                MessageDialog.showFault(device,inflater);
        }
    };

    /**
     * Tag for one scene apply button: the device's area and zone and the scene number the button
     * triggers.
     */
    private class WSSInfo
    {
        public String mArea;
        public String mZone;
        public String mSceneNo;

        WSSInfo(String area,String zone,String sceneNo)
        {
            mArea = area;
            mZone = zone;
            mSceneNo = sceneNo;
        }
    }

    private View.OnClickListener applyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WSSInfo wssInfo = (WSSInfo)v.getTag();
            // A null or "0" scene number sends nothing. Otherwise the task posts area, zone and
            // scene number in the same order as its keys.
            if(wssInfo.mSceneNo != null && !wssInfo.mSceneNo.equals("0"))
            {
                WSSApplyTask wssApplyTask = new WSSApplyTask();
                wssApplyTask.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
                wssApplyTask.execute(wssInfo.mArea,wssInfo.mZone,wssInfo.mSceneNo);
            }
        }
    };

    /**
     * Builds a fresh row on every call; the recycled view argument is not reused, so the fields
     * above refer to this row until the next call. All optional controls are first hidden and
     * tagged. The first matching type branch then shows and fills the controls it needs. Last come
     * name, position and the battery, bypass and fault markers. Branch order matters because the
     * tests use contains, so a "dimmer_meter" type must reach the meter branch before the plain
     * dimmer one.
     */
    @Override
    public View getView(int pos, View view, final ViewGroup viewGroup)
    {
        final Device dev = deviceList.get(pos);
        final String type = dev.get("type");
        view = LayoutInflater.from(mContext).inflate(R.layout.auto_device_list_item, null);

        device_icon = (ImageView)view.findViewById(R.id.icon);
        device_icon_overlay = (ImageView)view.findViewById(R.id.icon_overlay);
        bypass_img = (ImageView)view.findViewById(R.id.bypass_img);
        device_name = (TextView)view.findViewById(R.id.device_name);
        device_position = (TextView)view.findViewById(R.id.device_position);
        device_percent = (TextView)view.findViewById(R.id.device_percent);
        if(device_percent != null) device_percent.setVisibility(View.GONE);
        applyScenes = view.findViewById(R.id.apply_scene);
        if(applyScenes != null) applyScenes.setVisibility(View.GONE);

        device_toggle_button = (ToggleButton)view.findViewById(R.id.toggle_button);
        device_toggle_button.setVisibility(View.GONE);
        // Tags hold the row position plus sibling views under resource-id keys. This lets the
        // shared listeners reach this row's views after the fields have moved on to another row.
        device_toggle_button.setTag(pos);
        device_toggle_button.setTag(R.id.icon_overlay, device_icon_overlay);
        device_toggle_button.setOnClickListener(toggleListener);

        device_content = (TextView)view.findViewById(R.id.device_content);
        device_content.setVisibility(View.GONE);

        device_seek_bar = (SeekBar)view.findViewById(R.id.device_seek_bar);
        device_seek_bar.setVisibility(View.GONE);

        device_seek_bar.setTag(pos);
        device_seek_bar.setTag(R.id.icon_overlay, device_icon_overlay);
        device_seek_bar.setTag(R.id.icon, device_icon);
        device_seek_bar.setTag(R.id.toggle_button, device_toggle_button);
        device_seek_bar.setTag(R.id.device_percent, device_percent);
        device_seek_bar.incrementProgressBy(10);
        // The dimmer listener is the default; setShutter swaps it out for shutter rows.
        device_seek_bar.setOnSeekBarChangeListener(dimmerSeekListener);

        // This same object becomes the row's tag, so a later change to it, such as the wss branch
        // switching to the scenes page, also changes where a row tap goes.
        DetailPageInfo detailPageInfo = new DetailPageInfo();
        detailPageInfo.nDevice = pos;
        detailPageInfo.nPageIndex = AutoMainFragment.DEVICE_DETAIL_PAGE;  // type detail page

        next_page = (ImageView)view.findViewById(R.id.next_page);
        view.setTag(detailPageInfo);
        view.setOnClickListener(nextListener);

        icon_state = (ImageView)view.findViewById(R.id.icon_state);
        icon_state.setVisibility(View.GONE);
        icon_state.setTag(pos);

        shutter_btn_layout = view.findViewById(R.id.shutter_layout);
        shutter_btn_layout.setVisibility(View.GONE);

        img_shutter_down = (ImageView)view.findViewById(R.id.img_shutter_down);
        img_shutter_down.setTag(pos);
        img_shutter_down.setOnClickListener(shutterDownListener);

        img_shutter_up = (ImageView)view.findViewById(R.id.img_shutter_up);
        img_shutter_up.setTag(pos);
        img_shutter_up.setOnClickListener(shutterUpListener);

        img_shutter_stop = (ImageView)view.findViewById(R.id.img_shutter_stop);
        img_shutter_stop.setTag(pos);
        img_shutter_stop.setOnClickListener(shutterStopListener);

        device_icon.setImageResource(dev.getIconResID());

        // Example: "power_meter" shows the content text and next page without a toggle. A
        // "dimmer_meter" type shows toggle, bar and percent in place of the text.
        if (type.contains("power_switch_meter") || type.contains("dimmer_meter")|| type.contains("power_meter"))
        {
            boolean isDimmer = type.contains("dimmer");
            boolean isPowerMeter = type.contains("power_meter");
            setVisible(NEXT_PAGE | (isPowerMeter ? 0 : TOGGLE_BUTTON) | (isDimmer ? 0 : CONTENT_TEXT) | (isDimmer ? SEEK_BAR : 0) | (isDimmer ? SEEK_BAR_PERCENT : 0));
            if(isDimmer) {
                device_icon_overlay.setImageResource(R.drawable.device_dimmer_meter_on);
                device_icon_overlay.setVisibility(View.VISIBLE);
                setDimmer(view, dev);
            }
            toggleSwitch(dev);
            // Power and total energy are written even for dimmer meters, whose content text is
            // hidden.
            showContent2(dev, "status_power", R.string.auto_device_power_watt, "status_total_energy", R.string.auto_device_power_kwh);
        }
        else if (type.contains("dimmer"))
        {
            device_icon_overlay.setImageResource(R.drawable.device_dimmer_on);
            device_icon_overlay.setVisibility(View.VISIBLE);
            setVisible(SEEK_BAR| SEEK_BAR_PERCENT | TOGGLE_BUTTON);
            toggleSwitch(dev);
            setDimmer(view, dev);
        }
        else if (type.contains("power_switch_sensor") || type.equals("device_type.switch"))
        {
            setVisible(TOGGLE_BUTTON);
            toggleSwitch(dev);
        }
        else if (type.contains("room_sensor"))
        {
            setVisible(CONTENT_TEXT);
            showContent2(dev, "status_temp", dev.getTempFormatResID(), "status_humi", R.string.auto_device_percent);
        }
        else if (type.contains("thermostat"))
        {
            // The overlay shows a Fahrenheit or Celsius icon chosen by status_temp_format. When
            // the device is off, the temperature text gets the off string and a slash in front.
            setVisible(NEXT_PAGE | CONTENT_TEXT);
            device_icon_overlay.setVisibility(View.VISIBLE);
            String tempFmt = dev.get("status_temp_format");
            if(tempFmt.equals("F")){
                device_icon_overlay.setImageResource(R.drawable.icon_ther_f);
            }else{
                device_icon_overlay.setImageResource(R.drawable.icon_ther_c);
            }
            boolean bPowerOn = ((ThermoDevice) dev).isPowerOn();
            if(bPowerOn)
            {
                showContent(dev, "status_temp", dev.getTempFormatResID());
            }else{
                showContent(dev, "status_temp", dev.getTempFormatResID());
                device_content.setText(Resource.getString(R.string.trans_013_automation_off) +" / "+device_content.getText());
            }
        }
        else if (type.contains("radiator"))
        {
            // Radiators follow the thermostat steps with their own overlay icons.
            setVisible(NEXT_PAGE | CONTENT_TEXT);
            device_icon_overlay.setVisibility(View.VISIBLE);
            String tempFmt = dev.get("status_temp_format");
            if(tempFmt.equals("F")){
                device_icon_overlay.setImageResource(R.drawable.device_radiator);
            }else{
                device_icon_overlay.setImageResource(R.drawable.device_radiator_c);
            }
            boolean bPowerOn = ((ThermoDevice) dev).isPowerOn();
            if(bPowerOn)
            {
                showContent(dev, "status_temp", dev.getTempFormatResID());
            }else{
                showContent(dev, "status_temp", dev.getTempFormatResID());
                device_content.setText(Resource.getString(R.string.trans_013_automation_off) +" / "+device_content.getText());
            }
        }
        else if (type.contains("temperature_sensor"))
        {
            setVisible(CONTENT_TEXT);
            showContent(dev, "status_temp", dev.getTempFormatResID());
        }
        else if (type.contains("light_meter"))
        {
            // A unit id of 0 makes showContent2 show the lux value with no unit.
            setVisible(CONTENT_TEXT);
            showContent(dev, "status_lux", 0);
        }
        else if (type.contains("door_lock"))
        {
            // Unlike the other rows, the state icon is clickable and toggles the lock. Its image
            // and the content text both follow the current open flag.
            setVisible(CONTENT_TEXT);
            boolean isOpen = dev.isStatusDoorOpen();
            int nResID = isOpen ? R.drawable.door_unlock : R.drawable.door_lock;
            icon_state.setImageResource(nResID);
            icon_state.setVisibility(View.VISIBLE);
            icon_state.setOnClickListener(stateListener);
            device_content.setText(view.getResources().getString(isOpen ? R.string.trans_013_automation_unlock : R.string.trans_013_automation_lock));
        }
        else if (type.contains("window_covering"))
        {
            // Window coverings show only the buttons. setShutter still loads the bar and percent,
            // which stay hidden.
            setVisible(SHUTTER);
            setShutter(view, dev);
        }
        else if (type.contains("shutter"))
        {
            // Shutters show the buttons and percent text but not the bar, because SEEK_BAR is not
            // in the mask.
            setVisible(NEXT_PAGE | SHUTTER | SEEK_BAR_PERCENT);
            setShutter(view, dev);
        }
        else if (type.contains("hue"))
        {
            // Hue rows reuse the dimmer controls; setDimmer does nothing unless the device is also
            // a DimmerDevice.
            setVisible(NEXT_PAGE | SEEK_BAR| TOGGLE_BUTTON | SEEK_BAR_PERCENT);
            toggleSwitch(dev);
            setDimmer(view, dev);
        }
        else if (type.contains("upic"))
        {
            setVisible(NEXT_PAGE);
        }
        else if (type.contains("wss"))
        {
            setVisible(NEXT_PAGE | SCENES_APPLY);
            int nVer = LoginToken.getInstance().getXmlVersion();
            // Each of the four apply buttons gets its own WSSInfo, holding the scene number stored
            // under sresp_button_1 to sresp_button_4.
            Button apply1= (Button) applyScenes.findViewById(R.id.scene_apply_1);
            Button apply2= (Button) applyScenes.findViewById(R.id.scene_apply_2);
            Button apply3= (Button) applyScenes.findViewById(R.id.scene_apply_3);
            Button apply4= (Button) applyScenes.findViewById(R.id.scene_apply_4);

            if(apply1 != null){
                WSSInfo wssInfo = new WSSInfo(dev.getArea(),dev.getZone(),"");
                wssInfo.mSceneNo = dev.get("sresp_button_1");
                apply1.setTag(wssInfo);
                apply1.setOnClickListener(applyListener);
            }

            if(apply2 != null){
                WSSInfo wssInfo = new WSSInfo(dev.getArea(),dev.getZone(),"");
                wssInfo.mSceneNo = dev.get("sresp_button_2");
                apply2.setTag(wssInfo);
                apply2.setOnClickListener(applyListener);
            }

            if(apply3 != null){
                WSSInfo wssInfo = new WSSInfo(dev.getArea(),dev.getZone(),"");
                wssInfo.mSceneNo = dev.get("sresp_button_3");
                apply3.setTag(wssInfo);
                apply3.setOnClickListener(applyListener);
            }

            if(apply4 != null){
                WSSInfo wssInfo = new WSSInfo(dev.getArea(),dev.getZone(),"");
                wssInfo.mSceneNo = dev.get("sresp_button_4");
                apply4.setTag(wssInfo);
                apply4.setOnClickListener(applyListener);
            }

            if(nVer == 2){ //wss XML v2, support just 1 trigger
                WSSInfo wssInfo = new WSSInfo(dev.getArea(),dev.getZone(),"");
                wssInfo.mSceneNo = dev.get("scene_trigger");
                apply1.setTag(wssInfo);
                if(apply2 != null) apply2.setVisibility(View.GONE);
                if(apply3 != null) apply3.setVisibility(View.GONE);
                if(apply4 != null) apply4.setVisibility(View.GONE);
            }
            // Changing nPageIndex on the shared object sends both a row tap and the next-page
            // arrow to the scenes page.
            detailPageInfo.nPageIndex = AutoMainFragment.DEVICE_SCENES_PAGE;
            next_page.setTag(detailPageInfo);
        }

        device_name.setText(dev.getStrNameOrZone());
        device_position.setText(dev.getStrAreaOrType());

        // Markers are only ever set, never cleared, which is enough because each row is freshly
        // inflated.
        if(dev.isLowBattery()){
            ImageView img_lb = (ImageView)view.findViewById(R.id.img_auto_low_battery);
            if (img_lb != null) {
                img_lb.setImageResource(R.drawable.low_battery);
            }
        }

        if(dev.isBypass()){
            bypass_img.setImageResource(R.drawable.icon_by_pass);
        }

        // A fault shows a fault background and a clickable fault icon that opens the fault details
        // for this row.
        if (dev.isErrorStatus1()) {
            RelativeLayout layoutAudoDev = (RelativeLayout)view.findViewById(R.id.layoutAutoDevice);
            if(layoutAudoDev != null){
                layoutAudoDev.setBackgroundResource(R.drawable.fault_background);
            }

            ImageView faultImg = (ImageView)view.findViewById(R.id.icon_fault);
            if(faultImg != null){
                faultImg.setImageResource(R.drawable.icon_fault);
                faultImg.setTag(pos);
                faultImg.setOnClickListener(faultClickListener);
            }
        }

        return view;
    }

    /**
     * Single-value form of showContent2.
     */
    private void showContent(Device dev, String status1, int nRes1){
        showContent2(dev, status1, nRes1, null, 0);
    }

    /**
     * Each value is parsed only to check that it is numeric; the text shown is the raw string plus
     * its unit string. Example: power "12.5" and energy "3.2" give "12.5", the watt unit, the
     * slash string, "3.2" and the kWh unit. If the first value fails to parse the content stays
     * empty; if only the second fails, the first part is kept.
     */
    private void showContent2(Device dev, String status1, int nRes1, String status2, int nRes2){
        String strContent = "";

        try {
            String strNum = dev.get(status1);
            float f = Float.parseFloat(strNum);
            strContent = strNum + (nRes1 != 0 ? Resource.getString(nRes1) : "");

            if (status2 != null && !status2.isEmpty()){
                String strNum1 = dev.get(status2);
                float f1 = Float.parseFloat(strNum1);
                strContent += Resource.getString(R.string.auto_device_slash) + strNum1 + Resource.getString(nRes2);
            }
        } catch (NumberFormatException e) {
        }

        device_content.setText(strContent);
    }

    /**
     * Applies a flag mask to this row's controls: a set bit shows a control and a clear bit hides
     * it, so each call decides all six controls read here. NEXT_PAGE, SEEK_BAR2 and SEEK_BAR3 have
     * no effect in this method.
     */
    private void setVisible(int flag){
        applyScenes.setVisibility((flag & SCENES_APPLY) != 0 ? View.VISIBLE : View.GONE);
        device_toggle_button.setVisibility((flag & TOGGLE_BUTTON) != 0 ? View.VISIBLE : View.GONE);
        device_content.setVisibility((flag & CONTENT_TEXT) != 0 ? View.VISIBLE : View.GONE);
        device_seek_bar.setVisibility((flag & SEEK_BAR) != 0 ? View.VISIBLE : View.GONE);
        device_percent.setVisibility((flag & SEEK_BAR_PERCENT) != 0 ? View.VISIBLE : View.GONE);
        shutter_btn_layout.setVisibility((flag & SHUTTER) != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Bar progress is the level in tenths by integer division, e.g. level 65 gives progress 6,
     * alpha 0.65 when on, and text "65%". A device that is off keeps its bar and text but hides
     * the overlay.
     */
    private void setDimmer(View v, Device dev){
        if (dev instanceof DimmerDevice) {
            int level = ((DimmerDevice) dev).getStatusLevel();
            if(device_seek_bar != null)
                device_seek_bar.setProgress(level / 10);
            if(dev.isStatusSwitchOn()) {
                device_icon_overlay.setAlpha(level / 100f);
            } else {
                device_icon_overlay.setAlpha(0f);
            }
            if(device_percent != null) {
                device_percent.setText(String.valueOf(level) + "%");
            }
        }
    }

    /**
     * Loads the shutter level unscaled into bar, percent text and icon. It also switches the bar
     * to the shutter listener, so a release sends a shutter level rather than a dimmer command.
     */
    private void setShutter(View v, Device dev){
        int level = ((ShutterDevice)dev).getStatusLevel();
        if(device_seek_bar != null) {
            device_seek_bar.setOnSeekBarChangeListener(shutterSeekListener);
            device_seek_bar.setProgress(level);
        }
        if(device_percent != null) {
            device_percent.setText(String.valueOf(level) + "%");
        }
        setShutterIcon(device_icon, level);
    }

    /**
     * Fills the dimmer values first. For a HueDevice it then loads hue and saturation into the
     * second and third bars when those fields are set, and colours the saturation bar from the hue
     * with saturation and value fixed at 0.8.
     */
    private void setHueDevice(View v, Device dev) {
        setDimmer(v, dev);

        if (dev instanceof HueDevice) {

            int hue = ((HueDevice) dev).getStatusHue();
            int sat = ((HueDevice) dev).getStatusSaturation();

            // set hue
            if(second_seek_bar != null)
                second_seek_bar.setProgress(hue);

            // set sat
            if(third_seek_bar != null)
                third_seek_bar.setProgress(sat);

            float[] hsv = new float[3];
            hsv[0] = (float) hue / 254;
            hsv[1] = 0.8f;
            hsv[2] = 0.8f;
            setSaturationBackground(third_seek_bar, hsv);
        }
    }

    /**
     * Draws the saturation bar as a left-to-right gradient from dark grey to the given colour. An
     * existing GradientDrawable is recoloured in place; otherwise a new rounded drawable, sized to
     * the bar, replaces the progress drawable. The colour setters are only called on API 16 and
     * later, so on older releases the bar keeps its drawable.
     */
    private void setSaturationBackground(SeekBar satSeekBar, float hsv[]) {
        int[] rgb = hsvToRgb(hsv);
        int[] colors = new int[2];
        colors[0] = Color.argb(255, 0x50, 0x50, 0x50);
        colors[1] = Color.argb(255, rgb[0], rgb[1], rgb[2]);
        if(satSeekBar != null) {

            Drawable old_draw = satSeekBar.getProgressDrawable();
            if (old_draw != null && old_draw instanceof GradientDrawable) {
                GradientDrawable gdraw = (GradientDrawable) old_draw;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    gdraw.setColors(colors);
                }
            } else {
                // The field keeps the most recently created drawable.
                gradient_draw = new GradientDrawable();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    gradient_draw.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                    gradient_draw.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                    gradient_draw.setBounds(0, 0, satSeekBar.getWidth(), satSeekBar.getHeight());
                    gradient_draw.setCornerRadius(50f);
                    gradient_draw.setColors(colors);

                    satSeekBar.setProgressDrawable(gradient_draw);
                }
            }
        }
    }

    /**
     * Six-sector HSV to RGB: hue times 6 picks the sector h, f is the fraction within that sector,
     * and p, q and t are the low, falling and rising channel values.
     */
    private int[] hsvToRgb(float[] hsv) {
        // hsv[0] is Hue [0 .. 1]
        // hsv[1] is Saturation [0..1]
        // hsv[2] is Value [0..1]
        int[] rgb = {0, 0, 0};

        float hue = hsv[0];
        float saturation = hsv[1];
        float value = hsv[2];

        int h = (int)(hue * 6);
        float f = hue * 6 - h;
        float p = value * (1 - saturation);
        float q = value * (1 - f * saturation);
        float t = value * (1 - (1 - f) * saturation);

        // Example with hue 0.5 and saturation and value 0.8: h is 3, f is 0, p is 0.16 and q is
        // 0.8, so case 3 gives (0.16, 0.8, 0.8). A hue of exactly 1 gives h 6, which matches no
        // case, so black is returned.
        switch (h) {
            case 0:
                rgb = rgbToInt(value, t, p);
                break;
            case 1:
                rgb = rgbToInt(q, value, p);
                break;
            case 2:
                rgb = rgbToInt(p, value, t);
                break;
            case 3:
                rgb = rgbToInt(p, q, value);
                break;
            case 4:
                rgb = rgbToInt(t, p, value);
                break;
            case 5:
                rgb = rgbToInt(value, p, q);
                break;
        }
        return rgb;
    }

    /**
     * Scales channels from the 0 to 1 range to 0 to 255 by truncation, e.g. 0.16 becomes 40 and
     * 0.8 becomes 204.
     */
    private int[] rgbToInt(float r, float g, float b) {
        int[] rgb = {(int)(r * 255), (int)(g * 255), (int)(b * 255)};
        return rgb;
    }

    /**
     * setChecked does not fire the click listener, so loading a row's state sends no command.
     */
    private void toggleSwitch(Device device){
        if(device_toggle_button != null){
            boolean bOn = device.isStatusSwitchOn();
            device_toggle_button.setChecked(bOn);
        }
    }

    /**
     * Buckets the percent by tens into five icons, e.g. 45 is bucket 4 and gets icon 3, while 100
     * gets icon 1. Integer division maps -9 to 9 into bucket 0; values outside -9 to 109 match no
     * case and leave the icon unchanged.
     */
    private void setShutterIcon(ImageView icon, int percent){
        if(icon != null) {
            switch(percent/10){
                case 10:
                case 9:
                case 8:
                    icon.setImageResource(R.drawable.icon_shutter_1); break;
                case 7:
                case 6:
                    icon.setImageResource(R.drawable.icon_shutter_2); break;
                case 5:
                case 4:
                    icon.setImageResource(R.drawable.icon_shutter_3); break;
                case 3:
                case 2:
                    icon.setImageResource(R.drawable.icon_shutter_4); break;
                case 1:
                case 0:
                    icon.setImageResource(R.drawable.icon_shutter_5); break;
            }
        }
    }

    /**
     * Posts a scene command to the device/wss_control endpoint. The three execute arguments pair
     * with area, zone and sceneNo in the order getKeys lists them.
     */
    private class WSSApplyTask extends AsyncPostTask
    {
        @Override
        protected String getAPI()
        {
            return "device/wss_control";
        }

        @Override
        protected String[] getKeys()
        {
            String[] strParam = {"area","zone","sceneNo"};
            return strParam;
        }

        @Override
        protected void doPostExecute(boolean bOK, JSONObject jsonObj)
        {
        }
    }
}
