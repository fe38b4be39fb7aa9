/*
 * Drives a Hue light's detail panel with three seek bars: brightness, hue and saturation. Loading
 * a device sets each bar from the device's status. Releasing a bar sends its value through a
 * delayed switch call. The hue and saturation bars carry the brightness bar as a tag, so their
 * commands turn the light on only when brightness is above zero. Moving the hue bar repaints the
 * saturation bar's gradient toward the chosen hue.
 */
package com.garlenex.homeportal.main.automation;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.device.DimmerDevice;
import com.garlenex.homeportal.main.device.HueDevice;

public class AutoDeviceDetailHue extends AutoDeviceDetail {
	private Device mDev;
	private View hue;
	private SeekBar device_seek_bar;
	private SeekBar second_seek_bar;
	private SeekBar third_seek_bar;
	
	private SeekBar.OnSeekBarChangeListener hueSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) { 
			// The raw progress is sent as the hue level. The on flag comes from the tagged
			// brightness bar, and devices that are not HueDevice are ignored.
			int level = seekBar.getProgress();					
			SeekBar dev_dimmer_bar = (SeekBar)seekBar.getTag(R.id.device_seek_bar);
			final boolean bOn;
			if(dev_dimmer_bar!=null && dev_dimmer_bar.getProgress()>0)
				bOn = true;
			else
				bOn = false;
			Device dev = mDev;
			if(dev instanceof HueDevice) {
				((HueDevice)dev).switchHueDelayed(bOn, level, MainPagerActivity.getOnTaskStatusListener());
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if(fromUser) {
				// Progress divided by 254 gives the hue fraction, so 254 gives 1.0 and 0 gives
				// 0.0. Saturation and value are fixed at 0.8 for the preview.
				float[] hsv = new float[] {(float)progress/(float)254, (float)0.8, (float)0.8};
			    setSaturationBackground(third_seek_bar, hsv);
			}
		}
	};
	private SeekBar.OnSeekBarChangeListener satSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int level = seekBar.getProgress();
			SeekBar dev_dimmer_bar = (SeekBar)seekBar.getTag(R.id.device_seek_bar);
			final boolean bOn;
			if(dev_dimmer_bar!=null && dev_dimmer_bar.getProgress()>0)
				bOn = true;
			else
				bOn = false;
			Device dev = mDev;
			if(dev instanceof HueDevice) {
				((HueDevice)dev).switchSatDelayed(bOn, level, MainPagerActivity.getOnTaskStatusListener());
			}	
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
	};
	private SeekBar.OnSeekBarChangeListener dimmerSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The brightness bar is scaled by ten: progress 5 sends level 50, and progress 0 sends
			// off with level 0.
			int level = seekBar.getProgress() * 10;			
			Device dev = mDev;
			if(dev instanceof DimmerDevice) 
				((DimmerDevice)dev).switchDimmerDelayed(level > 0, level, MainPagerActivity.getOnTaskStatusListener());
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
	};
	@Override
	public void onShow() {}
	
	public void initLayout(View v) {
		this.hue = v.findViewById(R.id.layout_hue);
		device_seek_bar = (SeekBar)hue.findViewById(R.id.device_seek_bar);
		if(device_seek_bar!=null)
		   device_seek_bar.setOnSeekBarChangeListener(dimmerSeekListener);
		second_seek_bar = (SeekBar)hue.findViewById(R.id.second_seek_bar);
		
		if(second_seek_bar!=null) {
			// The tag is keyed by the brightness bar's id, and the hue and saturation listeners
			// read it back with that same key.
			second_seek_bar.setTag(R.id.device_seek_bar, device_seek_bar);
		    second_seek_bar.setOnSeekBarChangeListener(hueSeekListener);
		}
		third_seek_bar = (SeekBar)hue.findViewById(R.id.third_seek_bar);
		if(third_seek_bar!=null) {
			third_seek_bar.setTag(R.id.device_seek_bar, device_seek_bar);
		    third_seek_bar.setOnSeekBarChangeListener(satSeekListener);
		}
	}
    public void uninitLayout() {
    	
    }
    
	public void updateDeviceDetail(Device dev) {
		mDev = dev;
		// hue is the container found in initLayout, so initLayout must run before any update.
		TextView title = (TextView)hue.findViewById(R.id.detail_title);
		if(title != null && mDev != null) {
			title.setText(mDev.getStrAreaOrType());
		}
		setHueDevice(hue, mDev);
		if(device_seek_bar != null) {
			int level = ((DimmerDevice)dev).getStatusLevel();
			// Integer division reverses the ×10 scaling, so level 55 shows as progress 5.
			device_seek_bar.setProgress(level / 10);
		}
	}
    
    	
    private GradientDrawable gradient_draw;
    private void setHueDevice(View v, Device dev) {  
    	setDimmer(v, dev);
    	if(dev instanceof HueDevice) {
       	    int hue = ((HueDevice)dev).getStatusHue();
    		int sat = ((HueDevice)dev).getStatusSaturation();    								
    		
    		if(second_seek_bar!=null)
    		   second_seek_bar.setProgress(hue); 	
    		if(third_seek_bar!=null)
     		   third_seek_bar.setProgress(sat);  
    		
    		// Uses the same progress-to-hue mapping as the hue listener, so the gradient matches
    		// the bar's position on load.
    		float[] hsv = new float[] {(float)hue/(float)254, (float)0.8, (float)0.8};
		    setSaturationBackground(third_seek_bar, hsv);
    	}
    } 

    
    private void setSaturationBackground(final SeekBar satSeekBar, final float[] hsv) {
    	int[] rgb = hsvToRgb(hsv);
    	// The gradient runs from this fixed low-end colour to the full colour converted from hsv.
    	int color_low = 0xff505150;
        int color_high = Color.argb(255, rgb[0], rgb[1], rgb[2]);
        int[] colors = {color_low, color_high};
        
        if(satSeekBar != null) {
        	Drawable old_draw = satSeekBar.getProgressDrawable(); 
        	// An existing GradientDrawable is recoloured in place. Any other drawable is replaced
        	// by a new gradient kept in gradient_draw. Below Jelly Bean, neither branch changes
        	// anything.
        	if(old_draw != null && old_draw instanceof GradientDrawable) {
        		GradientDrawable gdraw = ((GradientDrawable)old_draw);
        		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        			gdraw.setColors(colors);
        	} else {
        		gradient_draw = new GradientDrawable(); 
        		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		            gradient_draw.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		            gradient_draw.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
   	                // The bounds come from the bar's current size.
   	                gradient_draw.setBounds(0, 0, satSeekBar.getWidth(), satSeekBar.getHeight());
		            gradient_draw.setCornerRadius(50); 
		            gradient_draw.setColors(colors);
		            satSeekBar.setProgressDrawable(gradient_draw);
        		}
        	}
        }
    }
    private void setDimmer(View v, Device dev) {
    	if(dev instanceof DimmerDevice) {
    		int level = ((DimmerDevice)dev).getStatusLevel();
    		if(device_seek_bar != null) {
        	   device_seek_bar.setProgress(level / 10);   
    		}
    	}  	  	
    }
	
    /**
     * HSV to RGB with all inputs in 0..1. h picks one of six colour sectors and f is the position
     * within it. For example, hue 0.5 gives h = 3 and f = 0, so the result is (p, q, v) = (0.16,
     * 0.8, 0.8). Hue 1.0 gives h = 6, the red of h = 0.
     */
    private int[] hsvToRgb(float[] hsv) {
        int h = (int)(hsv[0] * 6);
        float f = hsv[0] * 6 - h;
        float p = hsv[2] * (1 - hsv[1]);
        float q = hsv[2] * (1 - f * hsv[1]);
        float t = hsv[2] * (1 - (1 - f) * hsv[1]);

        switch (h) {
            case 0:
            case 6:
                return rgbToInt(hsv[2], t, p);
            case 1: 
                return rgbToInt(q, hsv[2], p);
            case 2: 
            	return rgbToInt(p, hsv[2], t);
            case 3: 
            	return rgbToInt(p, q, hsv[2]);
            case 4: 
            	return rgbToInt(t, p, hsv[2]);
            case 5: 
            	return rgbToInt(hsv[2], p, q);
        }  
        // Reached only when hsv[0] is below 0 or at least 7/6, and the result is then black.
        int[] colors = {0,0, 0};
        return colors;
    }
    
    private int[] rgbToInt(float r, float g, float b) {   
    	// Each channel is truncated, so 0.8 becomes 204.
    	int[] colors = {(int)(r*255), (int)(g*255), (int)(b*255)};    	
    	return colors;
    } 
}
