/*
 * Shows a shutter's position as a seek bar plus a percent label and sends the dragged position to
 * the device when the drag ends. initLayout must run before updateDeviceDetail, because the latter
 * reads from the shutter layout it stores.
 */
package com.garlenex.homeportal.main.automation;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.device.ShutterDevice;
import com.garlenex.homeportal.parser.OnTaskStatus;

public class AutoDeviceDetailShutter extends AutoDeviceDetail {
    private TextView device_percent;
    private SeekBar device_seek_bar;
	private Device mDev;
	private View shutter;
	/**
	 * Captured once when the panel is created and reused for every shutter command.
	 */
	private OnTaskStatus taskStatusListener = MainPagerActivity.getOnTaskStatusListener();
	
	@Override
	public void initLayout(View v) {
        shutter = v.findViewById(R.id.layout_shutter);
        device_seek_bar = (SeekBar) shutter.findViewById(R.id.device_seek_bar);
        device_percent = (TextView) shutter.findViewById(R.id.device_percent);
        
        if(device_seek_bar != null) {
            // The percent label is stored on the seek bar itself, so the listener can reach it
            // from the SeekBar argument alone.
            device_seek_bar.setTag(R.id.device_percent, device_percent);
        }
	}

	@Override
	public void uninitLayout() {

	}

	@Override
	public void onShow() {
		
	}

	@Override
	public void updateDeviceDetail(Device dev) {
		mDev = dev;
		setShutter(mDev);
		
		TextView title = (TextView)shutter.findViewById(R.id.detail_title);
		if( title!=null && mDev!=null ) {
			title.setText( mDev.getStrAreaOrType() );
		}
	}
	
    private void setShutter(Device dev) {
        // Any device passed in must be a ShutterDevice. Level 0–100 becomes progress 0–10 by
        // integer division, so 75 gives 7.
        int level = ((ShutterDevice)dev).getStatusLevel();
        
        if(device_seek_bar != null) {
            device_seek_bar.setOnSeekBarChangeListener(shutterSeekListener);
            device_seek_bar.setProgress(level/10);
        }
        
        if(device_percent != null) {
            device_percent.setText(String.valueOf(level) + "%");
        }
    }
    
    private SeekBar.OnSeekBarChangeListener shutterSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags rewrite the label, so setProgress from setShutter keeps the exact level
			// (75%) instead of replacing it with 70%.
			if(fromUser) {
				TextView text_percent = (TextView) seekBar.getTag(R.id.device_percent);
				if(text_percent != null) {
					progress *= 10;
					text_percent.setText(String.valueOf(progress) + "%");
				}
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Progress 0–10 is scaled back to 0–100 for the command, so progress 4 sends 40.
			int progress = seekBar.getProgress() * 10;
			((ShutterDevice)mDev).shutterDimmerDelayed(progress, taskStatusListener);
		}
	};
}
