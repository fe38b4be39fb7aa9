/*
 * Shows the detail panel for metered and dimmer devices: a title picked from the device type, the
 * area name, the current power reading, a bar chart of energy history with a total, and a dimmer
 * seek bar. updateDeviceDetail fills these views on each call. When the device is a power meter
 * and ten minutes have passed since the last fetch, it starts GetTotalEnergy, whose result goes
 * through setBarChartData and setTotalUsage. onShow resets the fetch time so the next update
 * fetches again. initLayout must run first so the chart is configured; the fragment's view must
 * exist whenever an update runs.
 */
package com.garlenex.homeportal.main.automation;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.device.DimmerDevice;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ValueFormatter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoDeviceDetailMeter extends AutoDeviceDetail {
	private Device mDev;
	private BarChart  mChart = null;
	/**
	 * Formats left-axis labels with one to two decimals, so 2 shows as "2.0" and 1.234 as "1.23".
	 */
	private DecimalFormat df = new DecimalFormat("0.0#");
	/**
	 * Time in milliseconds of the last energy request; zero forces a request on the next update.
	 */
	private long mLastUsageUpdate = 0;
	
	@Override
	public void initLayout(View v) {
		mChart = (BarChart) v.findViewById(R.id.chart);
		if (mChart != null) {
			initBarChart();
		}
	}

	@Override
	public void uninitLayout() {
        if (mChart != null) {
            mChart.clear();
            mChart.setNoDataText( Resource.getString(R.string.trans_001_common_loding) );
        }
	}

	@Override
	public void onShow() {
		// Resetting to zero makes the next updateDeviceDetail fetch history right away instead of
		// waiting out the ten-minute interval.
		mLastUsageUpdate = 0;
		setTotalUsage( "" );			
	}

	@SuppressWarnings("deprecation")
	@Override
	public void updateDeviceDetail(Device dev) {
		mDev = dev;
		
		// The checks use substring matches, so "power_switch_meter" is tested before
		// "dimmer_meter" and any other type falls back to the plain power-meter title.
		String type = dev.get("type");
		TextView textMeterTitle = (TextView) getView().findViewById(R.id.textMeterTitle);
		if( type!=null && type.contains("power_switch_meter") ) {
			if( textMeterTitle!=null )
				textMeterTitle.setText( R.string.trans_013_automation_device_detail_meter_only_title );
		} else if( type!=null && type.contains("dimmer_meter") ) {
			if( textMeterTitle!=null )
				textMeterTitle.setText( R.string.trans_013_automation_device_detail_meter_title );
		} else {
			if( textMeterTitle!=null )
				textMeterTitle.setText( R.string.trans_013_automation_device_detail_meter_power_meter );
		}
		
		TextView txtName = (TextView)getView().findViewById( R.id.textName );
		if( txtName!=null )
			txtName.setText( mDev.getStrAreaNameOrAreaZone() );

		if( mDev.isTypePowerMeter() ) {
			String strPower = mDev.get("status_power");
			if( strPower!=null ) {
				try {
					// The parse only validates; a non-numeric reading leaves the previous text in
					// place instead of showing garbage.
					Float.parseFloat(strPower);
					TextView txtCurr = (TextView)getView().findViewById(R.id.textCurrentUsage);
					if( txtCurr!=null )
						txtCurr.setText( strPower );
				} catch(NumberFormatException ex){
				}
			}
	        // update power every 10 minutes
	        if(System.currentTimeMillis() - mLastUsageUpdate > 600000) {
	            // The four values map in order onto the keys from getKeys, so "6" is sent as "day"
	            // and "1" as "is_mobile".
	            new GetTotalEnergy().execute(mDev.getArea(), mDev.getZone(), "6", "1");
	            mLastUsageUpdate = System.currentTimeMillis();
	        }
	    }
		
		boolean bShowSeekBar = mDev.isTypeDimmer();
		LinearLayout layoutSeekBar = (LinearLayout) getView().findViewById(R.id.layoutSeekBar);
		if( layoutSeekBar!=null ) {
			layoutSeekBar.setVisibility( bShowSeekBar ? View.VISIBLE : View.GONE );
		}
		
		if( bShowSeekBar ) {
			SeekBar seekBar = (SeekBar) getView().findViewById(R.id.seekBar);
			if( seekBar!=null ) {
				seekBar.setOnSeekBarChangeListener( seekListener );
				// The cast is only reached when isTypeDimmer is true. Integer division maps level
				// 0–100 to progress 0–10, so level 75 gives progress 7.
				int level = ((DimmerDevice)mDev).getStatusLevel();
				seekBar.setProgress( level/10 );
				TextView textSeekBar = (TextView) getView().findViewById(R.id.textSeekBar);
				if( textSeekBar!=null ) {
					// This shows the exact level (75%), while a drag later shows progress times
					// ten.
					textSeekBar.setText( level + "%" );
				}
			}
		}
	}
		
	private class GetTotalEnergy extends AsyncGetTask {
		@Override
		protected String getAPI() {
			return "device/total_energy";
		}

		@Override
		protected String[] getKeys() {
			String[] keys = {"area", "zone", "day", "is_mobile" };
			return keys;
		}
		
		@Override
		protected void doPostExecute(boolean result, JSONObject jsonObj) {
			// Replaces the loading text before parsing, so a failed or empty response leaves the
			// chart showing the no-data message.
			mChart.setNoDataText( Resource.getString(R.string.trans_013_automation_chart_no_data) );
			if (result) {
				try {
					JSONArray data = jsonObj.getJSONArray("data");
					if ( data != null && data.length() > 0 ) {
						float[] fVal = new float[data.length()];
						String[] label = new String[data.length()];
						
						// Times arrive as "yyyy-MM-dd HH:mm:ss" and are shortened to month-day
						// labels for the x axis.
						SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						SimpleDateFormat df2 = new SimpleDateFormat("MM-dd");
						
						for( int i=0; i<data.length(); i++ ) {
							JSONObject jsonEnergy = data.getJSONObject(i);
							// A missing key, a power that is not a number or an unparsable
							// time abandons the whole update through the catch, so no partial
							// chart is drawn.
							fVal[i]  = Float.valueOf( jsonEnergy.getString("status_power") );
							Date date = df1.parse( jsonEnergy.getString("time") );
							label[i] = df2.format(date);
							
							// Only the last entry's running total is shown as the total usage.
							if( i==data.length()-1 ) {
								setTotalUsage( jsonEnergy.getString("status_total_energy") );
							}
						}
						setBarChartData(fVal, label, data.length());
					}
				} catch (JSONException | ParseException | NumberFormatException e) {					
					// Any bad entry drops the whole response and leaves the chart as it was.
					return;
				}				
			}
		}
	}

	private void initBarChart() {
		mChart.setDescription("");
		mChart.setNoDataText( Resource.getString(R.string.trans_001_common_loding) );
		mChart.setDrawGridBackground(false);
		mChart.setDrawBarShadow(false);

		mChart.setPinchZoom(false);
		mChart.setDoubleTapToZoomEnabled(false);
		
		// The three-second vertical animation is set up once here, before any data is attached.
		mChart.animateY(3000);

		XAxis xAxis = mChart.getXAxis();
		xAxis.setDrawGridLines(false);
		xAxis.setSpaceBetweenLabels(1);
		xAxis.setDrawLabels(true);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextColor(Color.WHITE);

		YAxis leftAxis = mChart.getAxisLeft();		
		leftAxis.setTextColor(Color.WHITE);
		// Grid lines are light grey, and axis text is white.
		leftAxis.setGridColor(0xffaaaaaa);
		
		leftAxis.setDrawAxisLine(false);
		ValueFormatter f = new ValueFormatter(){
			@Override
			public String getFormattedValue(float value) {		
				return df.format(value);
			}
		};
		leftAxis.setValueFormatter(f);

		YAxis rightAxis = mChart.getAxisRight();
		// Only the left axis carries values, so the right one is hidden.
		rightAxis.setEnabled(false);
	}

	private void setBarChartData(float[] value, String[] label, int length) {
		float fMin = Float.MAX_VALUE;
		float fMax = -1;
		
		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		ArrayList<BarEntry> entrySet = new ArrayList<BarEntry>();
		
		for(int i=0; i<length; i++) {
			// Each bar's x position is its array index, matching the label at the same index in
			// xVals.
			entrySet.add(new BarEntry(value[i], i));
			if(value[i] > fMax) fMax = value[i];
			if(value[i] < fMin) fMin = value[i];
			
		}
		BarDataSet setComp = new BarDataSet(entrySet, "");
		setComp.setColor(0xffffa729);
		setComp.setBarSpacePercent(40f);
		dataSets.add(setComp);

		ArrayList<String> xVals = new ArrayList<String>();
		for( int i=0; i<length; i++ ) {
			xVals.add(label[i]);
		}

		BarData data = new BarData(xVals, dataSets);
		data.setDrawValues(false);
		
		if( mChart!=null ) {
			// Small readings get fewer axis labels: if every value is below 0.5 (say 0.3), there
			// are 2 labels, otherwise 6. An empty array keeps fMax at -1, which also gives 2.
			mChart.getAxisLeft().setLabelCount( fMax < 0.5 ? 2 : 6 );
			mChart.setData(data);
			Legend legend = mChart.getLegend();
			if( legend!=null ) {
				legend.setEnabled(false);
			}
			mChart.invalidate();
		}
	}

	private void setTotalUsage(String strUsage) {
		// Shared by onShow, which clears the text, and the energy fetch, which sets the latest
		// total.
		TextView txtToday = (TextView)getView().findViewById( R.id.textTotalUsage );
		if( txtToday!=null )
			txtToday.setText( strUsage );
	}
	
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int level = seekBar.getProgress();
			if(mDev instanceof DimmerDevice)
				((DimmerDevice)mDev).switchDimmerDelayed(level>0?true:false, level*10, MainPagerActivity.getOnTaskStatusListener());
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			TextView textSeekBar = (TextView) getView().findViewById(R.id.textSeekBar);
			if( textSeekBar!=null ) {
				// Updates the label for every change, including the programmatic setProgress in
				// updateDeviceDetail, which overwrites the exact level shown there.
				textSeekBar.setText( progress*10 + " " + Resource.getString( R.string.auto_device_percent ) );
			}
		}
	};
}
