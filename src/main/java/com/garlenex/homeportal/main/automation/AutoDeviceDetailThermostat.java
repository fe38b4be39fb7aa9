/*
 * Drives the thermostat or radiator detail panel of the automation screen. updateDeviceDetail
 * binds a ThermoDevice, reads its power, mode, fan and schedule state and wires listeners.
 * switchMode then redraws the mode labels, the current temperature and the visible set point
 * fields. Mode arrows cycle through the four rows of mOnMode, set point buttons go through
 * adjustPoint, which clamps the values and sends them, and the schedule popup and fan radios send
 * their own commands. All handlers share mCurrOnModeIndex, mPowerOff, mSetPoint and the cached
 * text views, and set point or mode clicks rely on mDev and views that only updateDeviceDetail
 * sets.
 */
package com.garlenex.homeportal.main.automation;

import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.device.ThermoDevice;

/**
 * Each instance keeps the selected mode and set points for the device last passed to
 * updateDeviceDetail.
 */
public class AutoDeviceDetailThermostat extends AutoDeviceDetail {
    private static final String TAG = "[THERMO]";
    /**
     * Smallest gap, in degrees, kept between the heat and cool set points in auto and away modes;
     * both the clamp in checkSetPointMinMax and the guard on the mode arrows use it.
     */
    private static final float mHeatCoolDiff = 2.0f;

    private ThermoDevice mDev = null;

    /**
     * Row of mOnMode currently selected; it keeps its value while power is off, and switchMode
     * checks mPowerOff separately to show the off layout.
     */
    private int		mCurrOnModeIndex;
	// index 0: heat set point, index 1: cool set point
	private float[] mSetPoint = { 0.0f, 0.0f };
	private TextView mTextSet = null;
	private TextView mTextHeat = null;
	private TextView mTextCool = null;

	/**
	 * True when the device reports power off; the power toggle compares it with the new checked
	 * state so that only a real change sends a command.
	 */
	private boolean mPowerOff;
	private boolean mRadiator = false;
	/**
	 * Step for each set point click and also the format switch in getTempString: 1.0 shows whole
	 * numbers, 0.5 (radiators) shows one decimal.
	 */
	private float mDeltaTemp = 1.0f;

	//mode, text, drawable resource id
	private int[][] mOnMode = 
		{
		  {ThermoDevice.THERMO_MODE_COOL, R.string.trans_013_automation_thermostat_cool, R.drawable.auto_thermostat_cool },
		  {ThermoDevice.THERMO_MODE_HEAT, R.string.trans_013_automation_thermostat_heat, R.drawable.auto_thermostat_heat },
		  {ThermoDevice.THERMO_MODE_AUTO, R.string.trans_013_automation_thermostat_auto, R.drawable.auto_thermostat_auto },
		  {ThermoDevice.THERMO_MODE_AWAY, R.string.trans_013_automation_thermostat_away, R.drawable.auto_thermostat_away },
		};

	/**
	 * Attaches listeners only and reads no device state, so the wired views act on whatever
	 * updateDeviceDetail last bound.
	 */
	@Override
	public void initLayout(View v) {
        if (v != null) {
        	TextView txtL = (TextView)v.findViewById(R.id.textModeLeft);
        	TextView txtR = (TextView)v.findViewById(R.id.textModeRight);
        	if (txtL != null) {
        		txtL.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			            // Steps back one row with wrap-around, so from cool (row 0) it lands on
			            // away (row 3). Entering auto or away is refused with a dialog while the
			            // current heat and cool set points are less than mHeatCoolDiff apart, e.g.
			            // heat 24 and cool 25.
			            int nextMode = getSafeModeIndex(mCurrOnModeIndex-1);
			            if(isAutoAdjustMode(nextMode) && !isValidHeatCoolDiff())
			            	MessageDialog.show(R.string.trans_013_automation_thermostat_heat_cool_apart);
			            else {
				        	// switchMode reloads set points from the device for the new mode, then
				        	// updateCurrentMode clamps and sends them with that mode.
				        	mCurrOnModeIndex = nextMode;
				        	switchMode();
			        		updateCurrentMode();
			            }
					}
				});
        	}
        	if (txtR != null) {
        		txtR.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
			            // Mirrors the left arrow, wrapping from away (row 3) back to cool (row 0).
			            int nextMode = getSafeModeIndex(mCurrOnModeIndex+1);
			            if(isAutoAdjustMode(nextMode) && !isValidHeatCoolDiff())
			            	MessageDialog.show(R.string.trans_013_automation_thermostat_heat_cool_apart);
			            else {
				        	mCurrOnModeIndex = getSafeModeIndex(mCurrOnModeIndex+1);
				        	switchMode();
			        		updateCurrentMode();
			            }
					}
				});
        	}
        	
        	// In heat or cool mode this pair moves the single shown set point; in auto or away the
        	// step lands in the lower argument of adjustPoint, which there is the heat set point.
        	ImageView imgHigh = (ImageView)v.findViewById(R.id.imageThermoHigh);
        	if (imgHigh != null) {
        		imgHigh.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adjustPoint(0, mDeltaTemp);
					}
				});
        	}
        	ImageView imgLow = (ImageView)v.findViewById(R.id.imageThermoLow);
        	if (imgLow != null) {
        		imgLow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adjustPoint(0, -mDeltaTemp);
					}
				});
        	}
        	// Heat buttons pass the step as the lower argument, so they change the heat set point
        	// in heat, auto and away modes, and the cool set point in cool mode.
        	ImageView imgHeatHigh = (ImageView)v.findViewById(R.id.imageThermoHeatInc);
        	if (imgHeatHigh != null) {
        		imgHeatHigh.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adjustPoint(0, +mDeltaTemp);
					}
				});
        	}
        	ImageView imgHeatLow = (ImageView)v.findViewById(R.id.imageThermoHeatDec);
        	if (imgHeatLow != null) {
        		imgHeatLow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adjustPoint(0, -mDeltaTemp);
					}
				});
        	}
        	// Cool buttons pass the step as the upper argument, which adjustPoint adds to the cool
        	// set point only in auto and away modes; in heat or cool mode the values are unchanged
        	// but still clamped and sent.
        	ImageView imgCoolHigh = (ImageView)v.findViewById(R.id.imageThermoCoolInc);
        	if (imgCoolHigh != null) {
        		imgCoolHigh.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adjustPoint(+mDeltaTemp, 0);
					}
				});
        	}
        	ImageView imgCoolLow = (ImageView)v.findViewById(R.id.imageThermoCoolDec);
        	if (imgCoolLow != null) {
        		imgCoolLow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adjustPoint(-mDeltaTemp, 0);
					}
				});
        	}
        	
        	// One listener serves both schedule buttons; it builds a fresh popup on each click, so
        	// the radiator check below uses the device bound at that moment.
        	View.OnClickListener OnClickPopMenu = new View.OnClickListener() {
				public void onClick(View v) {
					PopupMenu popupMenu = new PopupMenu(MainPagerActivity.getInstance(), v);
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Any item not matched below keeps this off default.
							int mode = ThermoDevice.SCHEDULE_MODE_OFF;
							switch (item.getItemId()) {
							case R.id.autoThermoScheduleOff:
								mode = ThermoDevice.SCHEDULE_MODE_OFF;
								break;
							case R.id.autoThermoScheduleOn:
								mode = ThermoDevice.SCHEDULE_MODE_ON;
								break;
							case R.id.autoThermoScheduleHold:
								mode = ThermoDevice.SCHEDULE_MODE_HOLD;
								break;
							}
							// The button label is updated locally before the command is sent, so
							// it shows the choice at once.
							updateSchedule(mode);
							if (mDev != null)
								mDev.setSchduleMode(mode, MainPagerActivity.getOnTaskStatusListener());
							return false;
						}
					});
					popupMenu.inflate(R.menu.auto_thermo_schedule_menu);
					// Radiators get no hold option, so that item is removed after inflating and
					// before showing.
					if (mRadiator) {
						Menu menuSchedule = popupMenu.getMenu();
						if (menuSchedule != null)
							menuSchedule.removeItem(R.id.autoThermoScheduleHold);
					}
					popupMenu.show();
				}
        	};
        	
        	Button btnScheduleMenu = (Button)v.findViewById(R.id.buttonThermoScheduleMenu);
        	if (btnScheduleMenu != null)
        		btnScheduleMenu.setOnClickListener(OnClickPopMenu);
        	Button btnSchedule = (Button)v.findViewById(R.id.buttonThermoSchedule);
        	if (btnSchedule != null)
        		btnSchedule.setOnClickListener(OnClickPopMenu);
        }
	}

	@Override
	public void uninitLayout() {
	}

	@Override
	public void onShow() {
	}

	/**
	 * Binds a device and redraws the panel, resetting the mode index, power flag and step size
	 * from the device before any view is updated.
	 */
	@Override
	public void updateDeviceDetail(Device dev) {
        View v = getView();

		mDev = (ThermoDevice) dev;
		// The step also decides the number format: a radiator uses 0.5 degree steps and one
		// decimal, other devices whole degrees.
		mRadiator = (mDev != null)? mDev.isTypeRadiator(): false;
		mDeltaTemp = mRadiator? 0.5f: 1.0f;
        int mode = mDev.getThermoMode();
        // Only the remainder of the mode below 1000 is matched against mOnMode; a value that
        // matches no row selects row 0, cool.
        mCurrOnModeIndex = getModeIndex(mode % 1000);
        mPowerOff = !mDev.isPowerOn();
        Log.i(TAG, "id=" + dev.getDeviceID() +  ", mode=" + mode);

		// Cached because adjustPoint and switchMode write these three views on every click without
		// searching the layout again.
		mTextSet = (TextView) v.findViewById(R.id.textThermoTempSet);
		mTextHeat= (TextView) v.findViewById(R.id.textThermoTempHeat);
		mTextCool= (TextView) v.findViewById(R.id.textThermoTempCool);

        TextView txtName = (TextView) v.findViewById(R.id.textThermoName);
        if (txtName != null) {
        	txtName.setText(mDev.getStrAreaNameOrAreaZone());
        }

        ToggleButton togglePower = (ToggleButton)v.findViewById(R.id.toggleThermoPower);
        if (togglePower != null) {
        	togglePower.setChecked(!mPowerOff);
        	togglePower.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean bOn) {
		            // Acts only when the checked state differs from the stored power state, so
		            // repeated callbacks with the same state send nothing.
		            if (mDev != null && mPowerOff == bOn) {
		    			mPowerOff = !bOn;
		            	int nMode = mOnMode[mCurrOnModeIndex][0];
		            	// a radiator always turns on in heat mode
		            	if (mRadiator && bOn) {
		            		// A radiator switching on is forced to heat, so both the selected row
		            		// and the mode sent are set to heat here.
		            		mCurrOnModeIndex = getModeIndex(nMode = ThermoDevice.THERMO_MODE_HEAT);
		            	}
		            	switchMode();
		            	// Set points are sent as integer hundredths, e.g. 21.5 becomes 2150;
		            	// switchMode just before refreshes mSetPoint from the device, so the
		            	// values sent are those the device object returns for the selected mode.
		            	mDev.setSetPoint(bOn? nMode: ThermoDevice.THERMO_MODE_OFF, 
		            			(int)(mSetPoint[0]*100),
		            			(int)(mSetPoint[1]*100), MainPagerActivity.getOnTaskStatusListener());
		            }
				}
			});
        }
        
        LinearLayout layoutFan = (LinearLayout) v.findViewById(R.id.layoutThermoFan);
        if (layoutFan != null) {
        	layoutFan.setVisibility(mRadiator? View.INVISIBLE: View.VISIBLE);
        }
        RadioGroup rgFan = (RadioGroup) v.findViewById(R.id.radioThermoFan);
        if (rgFan != null) {
        	// Child 0 is checked when the device reports fan on, otherwise child 1; a later change
        	// sends on for radioOn and auto for any other child.
        	int fanID = rgFan.getChildAt(
        			(mDev.getFanMode() == ThermoDevice.FAN_MODE_ON)? 0: 1).getId();
        	rgFan.check(fanID);
        	rgFan.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    			public void onCheckedChanged(RadioGroup group, int checkid) {
    				if (mDev != null) {
    					mDev.setFanMode((checkid == R.id.radioOn)? ThermoDevice.FAN_MODE_ON: ThermoDevice.FAN_MODE_AUTO,
								MainPagerActivity.getOnTaskStatusListener());
    				}
    			}
    		});
        }
        
        // Without a device the schedule label falls back to off.
        updateSchedule(mDev != null? mDev.getScheduleMode(): ThermoDevice.SCHEDULE_MODE_OFF);

        // Runs after mPowerOff and mRadiator are set, because both decide which layouts switchMode
        // shows.
        switchMode();
        
        TextView textTitle = (TextView) v.findViewById(R.id.textThermoTitle);
        if (textTitle != null)
        	textTitle.setText(mRadiator? R.string.trans_004_device_type_radiator: R.string.trans_004_device_type_thermostat);
	}
	
	/**
	 * Linear search of the mode column; returns 0 rather than -1 when nothing matches, so callers
	 * can always index mOnMode with the result.
	 */
	private int getModeIndex(int mode) {
		int idx = 0;
		for (int i = 0; i < mOnMode.length; ++i)
			if (mOnMode[i][0] == mode) {
				idx = i; 
				break;
			}
		return idx;
	}
	/**
	 * Adds the table length before the modulo so negative steps wrap: -1 gives 3 and 4 gives 0;
	 * this holds only for indexes no lower than minus the table length.
	 */
	private int getSafeModeIndex(int index) {
		return (mOnMode.length + index) % mOnMode.length;
	}
	/**
	 * Empty text for a NaN reading; with whole-degree steps the value is truncated, e.g. 21.7
	 * shows 21, otherwise one decimal with the default locale's separator, e.g. 21.5.
	 */
	private String getTempString(int index) {
		return Float.isNaN(mSetPoint[index])? "": 
			(mDeltaTemp == 1.0f)? String.format("%d", (int)mSetPoint[index]):
				String.format("%.1f", mSetPoint[index]);
	}
	/**
	 * Maps a schedule mode to its label; an unknown mode leaves textResID at 0 and the button text
	 * unchanged.
	 */
	private void updateSchedule(int nScheduleMode) {
    	int textResID = 0;
    	switch (nScheduleMode) {
    	case ThermoDevice.SCHEDULE_MODE_OFF: 
    		textResID = R.string.trans_013_automation_thermostat_schedule_off; 
    		break;
    	case ThermoDevice.SCHEDULE_MODE_ON:
    		textResID = R.string.trans_013_automation_thermostat_schedule_on; 
    		break;
    	case ThermoDevice.SCHEDULE_MODE_HOLD:
    		textResID = R.string.trans_013_automation_thermostat_schedule_hold; 
    		break;
    	}
        View v = this.getView();
        if (v != null) {
        	Button btnScheduleMenu = (Button)v.findViewById(R.id.buttonThermoScheduleMenu);
        	if (btnScheduleMenu != null && textResID != 0)
        		btnScheduleMenu.setText(textResID);
        }

	}
	/**
	 * Redraws the whole mode area from mCurrOnModeIndex and mPowerOff and reloads set points on
	 * the way, so mSetPoint ends up holding whatever the device object returns for the selected
	 * mode.
	 */
	private void switchMode() {
        View v = this.getView();
        TextView txtL = (TextView)v.findViewById(R.id.textModeLeft);
        TextView txtM = (TextView)v.findViewById(R.id.textModeMiddle);
        TextView txtR = (TextView)v.findViewById(R.id.textModeRight);
        
        // Left and right labels show the neighbouring rows with wrap-around, so each arrow reads
        // as the mode a click on it would select.
        int idx = mCurrOnModeIndex;
        if (txtL != null)
        	txtL.setText(mOnMode[getSafeModeIndex(idx-1)][1]);
		if (txtM != null)
			txtM.setText(mOnMode[idx][1]);
        if (txtR != null)
        	txtR.setText(mOnMode[getSafeModeIndex(idx+1)][1]);
        
        ImageView imgNow = (ImageView)v.findViewById(R.id.imageThermoNow);
        if (imgNow != null)
        	imgNow.setImageResource(mOnMode[idx][2]);

        // The current temperature is always truncated to whole degrees, even on radiators.
        TextView txtNow = (TextView)v.findViewById(R.id.textThermoTempNow);
        if (txtNow != null) {
        	float fTemp = mDev.getTemperature();
        	txtNow.setText(Float.isNaN(fTemp)? "": String.valueOf((int)fTemp));
        }
        
        getSetPoint();
        LinearLayout layoutMode = (LinearLayout)v.findViewById(R.id.layoutMode);
        RelativeLayout layoutNow = (RelativeLayout)v.findViewById(R.id.layoutThermoNow);
        LinearLayout layoutSet   = (LinearLayout)v.findViewById(R.id.layoutThermoSet);
        RelativeLayout layoutLow = (RelativeLayout)v.findViewById(R.id.layoutThermoCool);
        RelativeLayout layoutHigh = (RelativeLayout)v.findViewById(R.id.layoutThermoHeat);

        String tempSet = "";
        String tempCool = "";
        int showMode = View.VISIBLE;
        int showLowHigh = View.INVISIBLE;
        int showSet     = View.INVISIBLE;
        // Power off overrides the selected row; the switch then hides the mode and
        // current-temperature areas and shows no set point fields.
        int nMode = mPowerOff? ThermoDevice.THERMO_MODE_OFF: mOnMode[idx][0];  
        switch (nMode) {
        	case ThermoDevice.THERMO_MODE_OFF:
        		showMode = View.INVISIBLE;
	            break;
	        case ThermoDevice.THERMO_MODE_HEAT:
	        	showSet = View.VISIBLE;
	        	tempSet = getTempString(0);
	            break;
	        case ThermoDevice.THERMO_MODE_COOL:
	        	showSet = View.VISIBLE;
	        	tempSet = getTempString(1);
	            break;
	        case ThermoDevice.THERMO_MODE_AUTO:
	        // Auto and away show both fields: mTextHeat receives the heat value through tempSet
	        // and mTextCool the cool value.
	        case ThermoDevice.THERMO_MODE_AWAY:
	        	showLowHigh = View.VISIBLE;
	        	tempCool = getTempString(1);
	        	tempSet = getTempString(0);
	            break;
        }
        // Radiators have the mode selector removed from layout (GONE) regardless of power or mode.
        if (layoutMode != null)
        	layoutMode.setVisibility(mRadiator? View.GONE: showMode);
        if (layoutNow != null)
        	layoutNow.setVisibility(showMode);
        if (layoutSet != null)
        	layoutSet.setVisibility(showSet);
        if (layoutLow != null)
        	layoutLow.setVisibility(showLowHigh);
        if (layoutHigh != null)
        	layoutHigh.setVisibility(showLowHigh);
        if (mTextSet != null)
        	mTextSet.setText(tempSet);
        if (mTextHeat != null)
        	mTextHeat.setText(tempSet);
        if (mTextCool != null)
        	mTextCool.setText(tempCool);
        
        // Every temperature unit label takes the same format resource from the device.
        int[] tempFormat = {
        	R.id.textThermoTempHeatFormat,
        	R.id.textThermoTempCoolFormat,
        	R.id.textThermoTempSetFormat,
        	R.id.textThermoTempNowFormat,
        };
        for (int i = 0; i < tempFormat.length; ++i) {
            TextView text = (TextView)v.findViewById(tempFormat[i]);
            if (text != null) {
            	text.setText(mDev.getTempFormatResID());
            }
        }
	}
	
	/**
	 * Away mode reads the device's away set points; every other row reads the normal pair. The
	 * array is returned too, but callers here use the field.
	 */
	private float[] getSetPoint() {
		switch(mOnMode[mCurrOnModeIndex][0]) {
		case ThermoDevice.THERMO_MODE_OFF:
		case ThermoDevice.THERMO_MODE_AUTO:
		case ThermoDevice.THERMO_MODE_HEAT:
		case ThermoDevice.THERMO_MODE_COOL:
			mSetPoint[0] = mDev.getHeatSetPoint();
			mSetPoint[1] = mDev.getCoolSetPoint();
			break;
		case ThermoDevice.THERMO_MODE_AWAY:
			mSetPoint[0] = mDev.getHeatSetPointAway();
			mSetPoint[1] = mDev.getCoolSetPointAway();
			break;
		}
		return mSetPoint;
	}
	
	/**
	 * Clamps heat to 9..30 and cool to 11..32, whose ends lie exactly mHeatCoolDiff apart, so the
	 * push below stays in range. In auto or away a gap under 2 moves the other set point: heat
	 * changed to 25 with cool 26 raises cool to 27; cool changed to 20 with heat 19 lowers heat to
	 * 18.
	 */
	private void checkSetPointMinMax(int changing_idx) {
		mSetPoint[0] = Math.max(Math.min(mSetPoint[0], 30.0f), 9.0f);
		mSetPoint[1] = Math.max(Math.min(mSetPoint[1], 32.0f), 11.0f);
		// keep heat and cool set points apart in auto and away modes
		if(isAutoAdjustMode(mCurrOnModeIndex) && !isValidHeatCoolDiff()) {
			// With changing_idx -1, as from updateCurrentMode in auto or away, only the clamp runs
			// and a small gap is left as it is.
			if(changing_idx == 0)
				mSetPoint[1] = Math.max(mSetPoint[0]+mHeatCoolDiff, mSetPoint[1]);
			else if(changing_idx == 1)
				mSetPoint[0] = Math.min(mSetPoint[1]-mHeatCoolDiff, mSetPoint[0]);
		}
	}
	
	/**
	 * Takes a row of mOnMode, not a device mode value.
	 */
	private boolean isAutoAdjustMode(int nOnModeIdx) {
		return (mOnMode[nOnModeIdx][0] == ThermoDevice.THERMO_MODE_AUTO || mOnMode[nOnModeIdx][0] == ThermoDevice.THERMO_MODE_AWAY);
	}
	
	/**
	 * True when cool is at least mHeatCoolDiff above heat: 20 and 22 pass, 20 and 21.5 do not.
	 */
	private boolean isValidHeatCoolDiff() {
		return (mSetPoint[0]+mHeatCoolDiff <= mSetPoint[1]);
	}
	
	/**
	 * A zero step re-clamps the current set points and sends them with the newly selected mode.
	 */
	private void updateCurrentMode() {
		adjustPoint(0,0);
	}
	
	/**
	 * upper feeds the cool set point only in auto and away; lower feeds the single set point of
	 * heat or cool mode, and the heat set point in auto and away. changing_idx records which one
	 * moved, heat winning when both are non-zero, and stays -1 when neither moves in auto or away.
	 */
	private void adjustPoint(float upper, float lower) {
		int changing_idx = -1;
        switch(mOnMode[mCurrOnModeIndex][0]) {
        case ThermoDevice.THERMO_MODE_COOL:
        	mSetPoint[1] += lower;
			changing_idx = 1;
        	break;
        case ThermoDevice.THERMO_MODE_HEAT:
        	mSetPoint[0] += lower;
			changing_idx = 0;
        	break;
        case ThermoDevice.THERMO_MODE_AUTO:
        case ThermoDevice.THERMO_MODE_AWAY:
				mSetPoint[1] += upper;
				mSetPoint[0] += lower;
				if (lower != 0)
					changing_idx = 0;
				else if (upper != 0)
					changing_idx = 1;
				break;
			}
		// Clamping runs before display and sending, so the text and the command both carry clamped
		// values.
		checkSetPointMinMax(changing_idx);
        if (mTextHeat != null)
    		mTextHeat.setText(getTempString(0));
        if (mTextCool != null)
    		mTextCool.setText(getTempString(1));
        // Shows the set point that moved with the same format rule as getTempString but no NaN
        // check; with changing_idx -1 the field keeps its old text.
        if (mTextSet != null && changing_idx >= 0) {
            if (mDeltaTemp == 1.0f)
            	mTextSet.setText(String.format("%d", (int)mSetPoint[changing_idx]));
            else
            	mTextSet.setText(String.format("%.1f", mSetPoint[changing_idx]));
        }

        // Sends the selected row's mode with set points as hundredths truncated toward zero, e.g.
        // 21.5 gives 2150.
        mDev.setSetPointDelayed(mOnMode[mCurrOnModeIndex][0], (int)(mSetPoint[0]*100.0f),
        		(int)(mSetPoint[1]*100.0f), MainPagerActivity.getOnTaskStatusListener());
	}
}
