/*
 * Shows a device's remote-control pages in a ViewPager of five pages, choosing each page's
 * fragment from one letter of the device's template string. updateDeviceDetail stores the device
 * and its templates, then posts a refresh; because getItemPosition returns POSITION_NONE, that
 * refresh makes the pager rebuild every page from the new state. Each page gets a Bundle with its
 * 1-based position and the device's area, zone, type, label and id. Each page's buttons go to
 * OnControlClickListener, which posts a ControlUpic request with those values and the button's
 * control number. initLayout must run before a refresh fires, since the posted task uses
 * upicPageAdapter.
 */
package com.garlenex.homeportal.main.automation.upic;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.automation.AutoDeviceDetail;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.parser.AsyncPostTask;

import org.json.JSONObject;

public class AutoDeviceDetailUpic extends AutoDeviceDetail {

	/**
	 * Read one letter per page by getItem; every letter here equals UPIC_TV_PAGE, so until a
	 * device arrives all five pages are TV pages with empty arguments.
	 */
	private String upicTemplates = "AAAAA";
	private Fragment fragment;
	/**
	 * Last device given to updateDeviceDetail; compared by reference, so a new object for the same
	 * device still rebuilds the pages.
	 */
	private Device mDevice;
	private ViewPager viewPager;
	UpicPageAdapter upicPageAdapter;
	
	/**
	 * Page letters, matched against one-character substrings of upicTemplates in getItem.
	 */
	public static final String UPIC_TV_PAGE = "A";	
	public static final String UPIC_AUDIO_PAGE = "C";
	public static final String UPIC_SB_PAGE = "B";
	public static final String UPIC_AC_PAGE = "D";
	public static final String UPIC_FAN_PAGE = "E";
	
	public AutoDeviceDetailUpic(Fragment autoDetailFragment)
	{
		fragment = autoDetailFragment;
	}

	/** show one layout(nLayout) in all layouts(rootview)
	 * @param rootView rootview page view 
	 * @param nLayout layout needed to show in rootview page view
	 */
	public static void showUpicLayout(View rootView, int nLayout)
	{
		int[] layoutID = {R.id.layout_upic_tv, 
                  R.id.layout_upic_audio_player, 
                  R.id.layout_upic_sb,
                  R.id.layout_upic_ac,
                  R.id.layout_upic_fan};

		// A null rootView skips the loop, and ids missing from the inflated view are passed over;
		// if nLayout is none of the five, every found section is hidden.
		for (int i=0; i<layoutID.length && rootView!=null; i++)
		{	
			View v = rootView.findViewById(layoutID[i]);
			if (v != null) v.setVisibility(layoutID[i]==nLayout ? View.VISIBLE : View.GONE);
		}
	}
	
	public static class OnControlClickListener implements View.OnClickListener {
		private String mArea;
		private String mZone;
		private int mIndex;
		private String mDevieId;

		public OnControlClickListener(String area, String zone, int index, String deviceId)
		{
			super();
			mArea = area;
			mZone = zone;
			mIndex = index;
			mDevieId = deviceId;
		}
		
		@Override
		public void onClick(View v) {
            // Each button using this listener must carry an Integer tag holding its control
            // number; a null tag throws NullPointerException at toString.
            Integer controlNo = (Integer) v.getTag();
            String strControlNo = controlNo.toString();
			String strIndex = String.valueOf(mIndex);

			ControlUpic controlUpic = new ControlUpic();
			controlUpic.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
			// Arguments follow the key order in ControlUpic.getKeys; for example the power button
			// on the third page sends area, zone, "3", "1" and the device id.
			controlUpic.execute(mArea, mZone, strIndex, strControlNo, mDevieId);
		}
		
	}

	public static class ControlUpic extends AsyncPostTask {

		@Override
		protected String getAPI() {
			return "device/upic5_control";
		}

		@Override
		protected String[] getKeys() {
			String[] strParam = {"area", "zone", "deviceIndex", "controlNo", "device_sid"};
			return strParam;
		}

		/**
		 * The reply is not examined here.
		 */
		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
		}
		
	}
	/**
	 * Inner class, so each getItem call reads the outer upicTemplates and mDevice as they are at
	 * that moment.
	 */
	public class UpicPageAdapter extends FragmentStatePagerAdapter {

	    public UpicPageAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	Fragment fragment = null;
	    	if (upicTemplates == null) {
		        // getItem is called to instantiate the fragment for the given page.
		        fragment = new MainPagerActivity.DummySectionFragment();
		        Bundle args = new Bundle();
		        args.putInt(MainPagerActivity.DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
		        fragment.setArguments(args);
	    		
	    	}
	    	else
	    	{
	    		Bundle bundle = new Bundle();
	    		// Without a device the bundle stays empty, so the page reads position 0 and null
	    		// strings.
	    		if (mDevice != null)
	    		{
		    		bundle.putInt("position", position+1);
		    		bundle.putString("area", mDevice.getArea());
		    		bundle.putString("zone", mDevice.getZone());
		    		bundle.putString("type", mDevice.getStrType());
		    		bundle.putString("zoneOrName", mDevice.getStrAreaNameOrAreaZone());
		    		bundle.putString("deviceId", mDevice.getDeviceID());   		
	    		}
	    		// A position past the template's end gets a numbered placeholder; with templates
	    		// "DA", positions 2 to 4 become placeholders.
	    		if ((upicTemplates==null) || (upicTemplates.length() <= position))
	    		{
	    	        fragment = new MainPagerActivity.DummySectionFragment();
	    	        Bundle args = new Bundle();
	    	        args.putInt(MainPagerActivity.DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
	    	        fragment.setArguments(args);
	    			
	    		}
	    		else
	    			// one template letter per page selects the page's control layout
	    			switch (upicTemplates.substring(position, position+1)){
					// With templates "DAE", position 0 takes "D" and builds UpicACFragment,
					// position 1 a TV page and position 2 a fan page.
					case UPIC_TV_PAGE: 
						
						fragment = new UpicTVFragment();
						fragment.setArguments(bundle);
						break;
					case UPIC_AUDIO_PAGE: 
						fragment = new UpicAudioPlayerFragment();
						fragment.setArguments(bundle);
						break;
					case UPIC_SB_PAGE: 
						fragment = new UpicSbFragment();
						fragment.setArguments(bundle);
						break;
					case UPIC_AC_PAGE: 
						fragment = new UpicACFragment();
						fragment.setArguments(bundle);
						break;
					case UPIC_FAN_PAGE: 
						fragment = new UpicFanFragment();
						fragment.setArguments(bundle);
						break;	    		
	    			// An unrecognised letter also falls back to the numbered placeholder.
	    			default: 
				        fragment = new MainPagerActivity.DummySectionFragment();
				        Bundle args = new Bundle();
				        args.putInt(MainPagerActivity.DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
				        fragment.setArguments(args);
						break;
	    			}
		    	}  	
	    	return fragment;
	    }

	    @Override
	    public int getCount() {
	    	// Fixed at five pages. getItem reads the letter at each position, and a page past the
	    	// end of the templates gets a placeholder.
	    	return 5; 
	    }  

	    @Override
	    public int getItemPosition(Object object) {
	        // Marks every existing page as changed, so notifyDataSetChanged makes the pager drop
	        // and re-request all pages.
	        return POSITION_NONE; 
	    }
	    
	}

	@Override
	public void uninitLayout() {
		
	}
	@Override
	public void initLayout(View v) {
		viewPager = (ViewPager) v.findViewById(R.id.upic_pager);
		// The host fragment's child FragmentManager owns the pages, so they are nested inside that
		// fragment.
		upicPageAdapter = new UpicPageAdapter(fragment.getChildFragmentManager());
		viewPager.setAdapter(upicPageAdapter);
	}

	@Override
	public void onShow() {

	}
	@Override
	public void updateDeviceDetail(Device dev)
	{
		// A null device is ignored and the current pages stay.
		if (dev != null)
		{
			String templates = dev.getEquipTemplates();
			// Pages are rebuilt when the device or (a null-safe compare) its templates change, so
			// every page carries the device shown.
			if (dev != mDevice || (upicTemplates == null ? templates != null : !upicTemplates.equals(templates))){
				mDevice = dev;
				upicTemplates = templates;
				// The Handler uses the calling thread's Looper, and the refresh runs about 10 ms
				// later rather than inside this call.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						upicPageAdapter.notifyDataSetChanged();
					}
					
				}, 10);
			}
		}
	}
}
