/*
 * Builds the Sb control page: the shared control layout is inflated with only its Sb section
 * visible, the title and name come from the arguments, and eight buttons for power, volume, mute,
 * channel, setting and close are bound to one OnControlClickListener. A click sends the button's
 * tag as the control number with the area, zone, page position and device id.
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

public class UpicSbFragment extends Fragment {
	private View rootView;
	private int index;
	private String area;
	private String zone;
	private String deviceId;
	
    /**
     * Kept as a field while the other buttons are locals; it is set in onCreateView.
     */
    private Button vol_down;
    
    private OnControlClickListener onClickListener;
    
    /**
     * Sent as controlNo; here 2 is volume down, whereas the AC and fan pages use 2 for their fan
     * button.
     */
    private static final int CONTROL_SB_POWER 	=1;
    private static final int CONTROL_SB_VOL_DOWN 	=2;
    private static final int CONTROL_SB_MUTE =3;
    private static final int CONTROL_SB_VOL_UP 	=4;
    private static final int CONTROL_SB_CH_DOWN 	=5;
    private static final int CONTROL_SB_CH_UP 	=6;
    private static final int CONTROL_SB_SETTING 	=7;
    private static final int CONTROL_SB_CLOSE 	=8;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView =
                inflater.inflate(R.layout.fragment_upic_main, container, false);

        
		// Hides every other section of the shared layout.
		AutoDeviceDetailUpic.showUpicLayout(rootView, R.id.layout_upic_sb);

		CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.indicator);
		if (indicator != null)
		{
			// The adapter passes a 1-based position and the indicator takes a 0-based one, so page
			// 3 shows dot 2; index stays 0 when there is no indicator.
			index = getArguments().getInt("position");
			indicator.setCurrent(index-1);
		}
		
		area = getArguments().getString("area");
		zone = getArguments().getString("zone");
		deviceId = getArguments().getString("deviceId");
		
		View page = rootView.findViewById(R.id.layout_upic_sb);
		// Created once the values are read, because the listener holds its own copies.
		onClickListener = new OnControlClickListener(area, zone, index, deviceId);
		
		String type = getArguments().getString("type");
		String zoneOrName = getArguments().getString("zoneOrName");
		TextView textType = (TextView) rootView.findViewById(R.id.upic_title);
		if (textType != null) textType.setText(type);
		
		TextView textName = (TextView) rootView.findViewById(R.id.upic_name);
		if (textName != null) textName.setText(zoneOrName);
        
        // Searched within the Sb section only, since upic_vol_up is also used by the audio
        // player's buttons.
        Button sb_power = (Button) page.findViewById(R.id.sb_power);
		if (sb_power != null) {
			sb_power.setTag(CONTROL_SB_POWER);
			sb_power.setOnClickListener(onClickListener);}
		
        vol_down = (Button) page.findViewById(R.id.upic_sb_vol_down);
		if (vol_down != null) {
			vol_down.setTag(CONTROL_SB_VOL_DOWN);
			vol_down.setOnClickListener(onClickListener);}
		
		Button mute = (Button) page.findViewById(R.id.upic_mute);
		if (mute != null) {
			mute.setTag(CONTROL_SB_MUTE);
			mute.setOnClickListener(onClickListener);}
		
        Button vol_up = (Button) page.findViewById(R.id.upic_vol_up);
        if (vol_up != null) {
        	vol_up.setTag(CONTROL_SB_VOL_UP);
        	vol_up.setOnClickListener(onClickListener);}
		
		Button ch_sub = (Button) page.findViewById(R.id.upic_ch_sub);
		if (ch_sub != null) {
			ch_sub.setTag(CONTROL_SB_CH_DOWN);
			ch_sub.setOnClickListener(onClickListener);}
		
		Button tv_ch_add = (Button) page.findViewById(R.id.upic_ch_add);
		if (tv_ch_add != null) {
			tv_ch_add.setTag(CONTROL_SB_CH_UP);
			tv_ch_add.setOnClickListener(onClickListener);}
		
		Button tv_setting = (Button) page.findViewById(R.id.upic_tv_setting);
		if (tv_setting != null) {
			tv_setting.setTag(CONTROL_SB_SETTING);
			tv_setting.setOnClickListener(onClickListener);}
        
		// A button missing from the layout is skipped and sends nothing.
		Button tv_close = (Button) page.findViewById(R.id.upic_close);
		if (tv_close != null) {
			tv_close.setTag(CONTROL_SB_CLOSE);
			tv_close.setOnClickListener(onClickListener);}
        
        return rootView;
    }
}
