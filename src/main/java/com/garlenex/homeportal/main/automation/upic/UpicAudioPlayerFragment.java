/*
 * Builds the audio-player control page: the shared layout is inflated with only its audio-player
 * section visible, title and name come from the arguments, and eight playback buttons share one
 * OnControlClickListener. A click sends the button's tag as the control number with the area,
 * zone, page position and device id this fragment received.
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

public class UpicAudioPlayerFragment extends Fragment {
	
	private View rootView;
	private int index;
	private String area;
	private String zone;
	private String deviceId;
    
    private OnControlClickListener onClickListener;
    
    /**
     * Playback control numbers; pause and stop take 7 and 8, which the AC and fan pages use for
     * setting and sleep.
     */
    private static final int CONTROL_AU_POWER 	=1;
    private static final int CONTROL_AU_PREV 	=2;
    private static final int CONTROL_AU_PLAY 	=3;
    private static final int CONTROL_AU_NEXT 	=4;
    private static final int CONTROL_AU_VOL_DOWN =5;
    private static final int CONTROL_AU_VOL_UP 	=6;
    private static final int CONTROL_AU_PAUSE 	=7;
    private static final int CONTROL_AU_STOP 	=8;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView =
                inflater.inflate(R.layout.fragment_upic_main, container, false);
        
		// Hides every section of the shared layout except the audio player.
		AutoDeviceDetailUpic.showUpicLayout(rootView, R.id.layout_upic_audio_player);

		CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.indicator);
		if (indicator != null)
		{
			// index comes from the 1-based "position" argument and stays 0 when the layout has no
			// indicator; the listener later sends it as deviceIndex.
			index = getArguments().getInt("position");
			indicator.setCurrent(index-1);
		}
		
		// These are read before the listener is created, because the listener keeps its own
		// copies.
		area = getArguments().getString("area");
		zone = getArguments().getString("zone");
		deviceId = getArguments().getString("deviceId");
		
		// Buttons are searched only within this section, so each lookup finds the audio player's
		// own control and nothing in the hidden sections.
		View page = rootView.findViewById(R.id.layout_upic_audio_player);
		onClickListener = new OnControlClickListener(area, zone, index, deviceId);
		
		String type = getArguments().getString("type");
		String zoneOrName = getArguments().getString("zoneOrName");
		TextView textType = (TextView) rootView.findViewById(R.id.upic_title);
		if (textType != null) textType.setText(type);
		
		TextView textName = (TextView) rootView.findViewById(R.id.upic_name);
		if (textName != null) textName.setText(zoneOrName);
		
        // Every button is optional: one not found in the layout keeps no listener and sends
        // nothing.
        Button btn_power = (Button) page.findViewById(R.id.upic_power);
		if (btn_power != null) {
			btn_power.setTag(CONTROL_AU_POWER);
			btn_power.setOnClickListener(onClickListener);}
		
		Button btn_prev = (Button) page.findViewById(R.id.upic_prev);
		if (btn_prev != null) {
			btn_prev.setTag(CONTROL_AU_PREV);
			btn_prev.setOnClickListener(onClickListener);}
		
        Button btn_play = (Button) page.findViewById(R.id.upic_play);
		if (btn_play != null) {
			btn_play.setTag(CONTROL_AU_PLAY);
			btn_play.setOnClickListener(onClickListener);}
		
		Button btn_next = (Button) page.findViewById(R.id.upic_next);
		if (btn_next != null) {
			btn_next.setTag(CONTROL_AU_NEXT);
			btn_next.setOnClickListener(onClickListener);}
		
        Button btn_vol_down = (Button) page.findViewById(R.id.upic_vol_down);
		if (btn_vol_down != null) {
			btn_vol_down.setTag(CONTROL_AU_VOL_DOWN);
			btn_vol_down.setOnClickListener(onClickListener);}
		
		Button btn_vol_up = (Button) page.findViewById(R.id.upic_vol_up);
		if (btn_vol_up != null) {
			btn_vol_up.setTag(CONTROL_AU_VOL_UP);
			btn_vol_up.setOnClickListener(onClickListener);}
		
		Button btn_pause = (Button) page.findViewById(R.id.upic_pause);
		if (btn_pause != null) {
			btn_pause.setTag(CONTROL_AU_PAUSE);
			btn_pause.setOnClickListener(onClickListener);}
        
		Button btn_stop = (Button) page.findViewById(R.id.upic_stop);
		if (btn_stop != null) {
			btn_stop.setTag(CONTROL_AU_STOP);
			btn_stop.setOnClickListener(onClickListener);}
        
        return rootView;
    }

}
