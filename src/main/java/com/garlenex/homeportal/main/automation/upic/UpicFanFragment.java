/*
 * Builds the fan control page: the shared control layout is inflated with only its fan section
 * visible, the title and name are filled from the arguments, and eight buttons are bound to one
 * OnControlClickListener. The buttons, ids and control numbers match the AC page, but lookups run
 * inside the fan section, and a click sends the tag with the area, zone, page position and device
 * id.
 */
package com.garlenex.homeportal.main.automation.upic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.automation.upic.AutoDeviceDetailUpic.OnControlClickListener;
import com.garlenex.homeportal.main.component.CircleIndicator;

public class UpicFanFragment extends Fragment {
	View rootView;
	private int index;
	private String area;
	private String zone;
	private String deviceId;
	
    private OnControlClickListener onClickListener;
    
    /**
     * Numbered 1 to 8 exactly like the AC page's controls, including the temperature buttons.
     */
    private static final int CONTROL_FAN_POWER 	=1;
    private static final int CONTROL_FAN_FAN 	=2;
    private static final int CONTROL_FAN_DIRECTION =3;
    private static final int CONTROL_FAN_TIME 	=4;
    private static final int CONTROL_FAN_TEMP_DOWN =5;
    private static final int CONTROL_FAN_TEMP_UP 	=6;
    private static final int CONTROL_FAN_SETTING 	=7;
    private static final int CONTROL_FAN_SLEEP 	=8;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView =
                inflater.inflate(R.layout.fragment_upic_main, container, false);
        
		// Leaves only the fan section of the shared layout visible.
		AutoDeviceDetailUpic.showUpicLayout(rootView, R.id.layout_upic_fan);

		CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.indicator);
		if (indicator != null)
		{
			// The indicator counts from 0 while the adapter's position starts at 1, so page 2
			// shows dot 1; without an indicator index stays 0.
			index = getArguments().getInt("position");
			indicator.setCurrent(index-1);
		}
		
		area = getArguments().getString("area");
		zone = getArguments().getString("zone");
		deviceId = getArguments().getString("deviceId");
		
        View page = rootView.findViewById(R.id.layout_upic_fan);
		// Built after area, zone, deviceId and index are set, since the listener copies them when
		// constructed.
		onClickListener = new OnControlClickListener(area, zone, index, deviceId);
			
		String type = getArguments().getString("type");
		String zoneOrName = getArguments().getString("zoneOrName");
		// Title and name views are optional; either one missing is skipped.
		TextView textType = (TextView) rootView.findViewById(R.id.upic_title);
		if (textType != null) textType.setText(type);
		
		TextView textName = (TextView) rootView.findViewById(R.id.upic_name);
		if (textName != null) textName.setText(zoneOrName);
        
        // Looked up within the fan section only; the AC section stays in the view while hidden,
        // and its buttons with the same ids are not bound here.
        Button btn_power = (Button) page.findViewById(R.id.upic_power);
		if (btn_power != null) {
			btn_power.setTag(CONTROL_FAN_POWER);
			btn_power.setOnClickListener(onClickListener);}
		
		// The listener is shared, so only the tag tells buttons apart; for example this one sends
		// controlNo "5".
		Button upic_temp_down = (Button) page.findViewById(R.id.upic_temp_down);
		if (upic_temp_down != null) {
			upic_temp_down.setTag(CONTROL_FAN_TEMP_DOWN);
			upic_temp_down.setOnClickListener(onClickListener);}
		
        Button upic_fan = (Button) page.findViewById(R.id.upic_fan);
		if (upic_fan != null) {
			upic_fan.setTag(CONTROL_FAN_FAN);
			upic_fan.setOnClickListener(onClickListener);}
		
		Button upic_temp_up = (Button) page.findViewById(R.id.upic_temp_up);
        if (upic_temp_up != null) {
        	upic_temp_up.setTag(CONTROL_FAN_TEMP_UP);
        	upic_temp_up.setOnClickListener(onClickListener);}
		
		Button upic_direction = (Button) page.findViewById(R.id.upic_direction);
		if (upic_direction != null) {
			upic_direction.setTag(CONTROL_FAN_DIRECTION);
			upic_direction.setOnClickListener(onClickListener);}
		
		Button upic_time = (Button) page.findViewById(R.id.upic_time);
		if (upic_time != null) {
			upic_time.setTag(CONTROL_FAN_TIME);
			upic_time.setOnClickListener(onClickListener);}
		
		Button upic_setting = (Button) page.findViewById(R.id.upic_setting);
		if (upic_setting != null) {
			upic_setting.setTag(CONTROL_FAN_SETTING);
			upic_setting.setOnClickListener(onClickListener);}
		
		Button upic_sleep = (Button) page.findViewById(R.id.upic_sleep);
		if (upic_sleep != null) {
			upic_sleep.setTag(CONTROL_FAN_SLEEP);
			upic_sleep.setOnClickListener(onClickListener);}
        
        return rootView;
    }
}
