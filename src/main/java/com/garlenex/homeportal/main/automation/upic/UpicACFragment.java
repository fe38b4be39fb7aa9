/*
 * Builds the air-conditioner control page: it inflates the layout shared by all control pages,
 * shows only its AC section, fills the title and name from the arguments, and binds eight buttons
 * to one OnControlClickListener. Each button's tag holds its control number, which the listener
 * sends along with area, zone, page position and device id.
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

public class UpicACFragment extends Fragment {
	private View rootView;
	private int index;
	private String area;
	private String zone;
	private String deviceId;
	
    private OnControlClickListener onClickListener;
    
    /**
     * Sent as controlNo; other pages reuse the numbers 1 to 8 for different buttons.
     */
    private static final int CONTROL_AC_POWER 	= 1;
    private static final int CONTROL_AC_FAN 	= 2;
    private static final int CONTROL_AC_DIRECTION =3;
    private static final int CONTROL_AC_TIME 	= 4;
    private static final int CONTROL_AC_TEMP_DOWN = 5;
    private static final int CONTROL_AC_TEMP_UP 	= 6;
    private static final int CONTROL_AC_SETTING 	= 7;
    private static final int CONTROL_AC_SLEEP 	= 8;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView =
                inflater.inflate(R.layout.fragment_upic_main, container, false);

        
		// The shared layout holds all five control sections, so every section but the AC one is
		// hidden.
		AutoDeviceDetailUpic.showUpicLayout(rootView, R.id.layout_upic_ac);

		CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.indicator);
		if (indicator != null)
		{
			// Position is 1-based from the adapter while the indicator counts from 0; if the
			// indicator is missing, index stays 0 and is sent as the page index.
			index = getArguments().getInt("position");
			indicator.setCurrent(index-1);
		}
		
		area = getArguments().getString("area");
		zone = getArguments().getString("zone");
		deviceId = getArguments().getString("deviceId");
		
        View page = rootView.findViewById(R.id.layout_upic_ac);
		// The listener copies these values when built, so it must be created after they are read.
		onClickListener = new OnControlClickListener(area, zone, index, deviceId);
			
		String type = getArguments().getString("type");
		String zoneOrName = getArguments().getString("zoneOrName");
		// Both text views are optional in the layout; a missing one is skipped.
		TextView textType = (TextView) rootView.findViewById(R.id.upic_title);
		if (textType != null) textType.setText(type);
		
		TextView textName = (TextView) rootView.findViewById(R.id.upic_name);
		if (textName != null) textName.setText(zoneOrName);
        
        // Buttons are looked up inside the AC section, not the whole view, so matching ids in
        // other sections are not bound; a missing button is skipped.
        Button btn_power = (Button) page.findViewById(R.id.upic_power);
		if (btn_power != null) {
			btn_power.setTag(CONTROL_AC_POWER);
			btn_power.setOnClickListener(onClickListener);}
		
		Button upic_temp_down = (Button) page.findViewById(R.id.upic_temp_down);
		if (upic_temp_down != null) {
			upic_temp_down.setTag(CONTROL_AC_TEMP_DOWN);
			upic_temp_down.setOnClickListener(onClickListener);}
		
        Button upic_fan = (Button) page.findViewById(R.id.upic_fan);
		if (upic_fan != null) {
			upic_fan.setTag(CONTROL_AC_FAN);
			upic_fan.setOnClickListener(onClickListener);}
		
		Button upic_temp_up = (Button) page.findViewById(R.id.upic_temp_up);
        if (upic_temp_up != null) {
        	upic_temp_up.setTag(CONTROL_AC_TEMP_UP);
        	upic_temp_up.setOnClickListener(onClickListener);}
		
		Button upic_direction = (Button) page.findViewById(R.id.upic_direction);
		if (upic_direction != null) {
			upic_direction.setTag(CONTROL_AC_DIRECTION);
			upic_direction.setOnClickListener(onClickListener);}
		
		Button upic_time = (Button) page.findViewById(R.id.upic_time);
		if (upic_time != null) {
			upic_time.setTag(CONTROL_AC_TIME);
			upic_time.setOnClickListener(onClickListener);}
		
		Button upic_setting = (Button) page.findViewById(R.id.upic_setting);
		if (upic_setting != null) {
			upic_setting.setTag(CONTROL_AC_SETTING);
			upic_setting.setOnClickListener(onClickListener);}
		
		Button upic_sleep = (Button) page.findViewById(R.id.upic_sleep);
		if (upic_sleep != null) {
			upic_sleep.setTag(CONTROL_AC_SLEEP);
			upic_sleep.setOnClickListener(onClickListener);}
        
        return rootView;
    }
}
