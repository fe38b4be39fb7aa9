/*
 * Builds the home screen's tab bar as a FragmentTabHost whose tabs host security, device,
 * automation, camera and event fragments, reduced to security and events for four app flavors. The
 * most recently created instance is kept in a static field so static helpers can switch tabs, read
 * the current tab or reach the host; before onCreateView runs they return null or do nothing. Tab
 * changes fan out to listeners registered through setTabChangeListener. Tab tags are the tab's
 * position as a string, so the TAB_ constants name the matching fragment only in the full five-tab
 * layout.
 */
package com.garlenex.homeportal.main.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.automation.HAMainFragment;
import com.garlenex.homeportal.main.cam.CamPageFragment;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.devicespage.DevicesFragment;
import com.garlenex.homeportal.main.event.EventFragment;
import com.garlenex.homeportal.main.security.SecurityPage;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {
	
	public static final String TAB_SECURITY = "0";
	public static final String TAB_DEVICE = "1";
	public static final String TAB_AUTOMATION = "2";
	public static final String TAB_CAM = "3";
	public static final String TAB_EVENT = "4";
	
	private static HomeFragment mInstance = null;
    /**
     * Shared default of 50 returned by getTabHeightPx until onCreateView computes a non-zero
     * height.
     */
    private static int mTabHeightPx = 50; 
    
	private FragmentTabHost mTabHost;
	private List<OnTabChangeListener> mListTabChangeListener = new ArrayList<OnTabChangeListener>();
	
	/**
	 * Indexed by the values in tabSelect; must stay aligned entry for entry with tabImageResource.
	 */
	private Class fragmentArray[] ={
			SecurityPage.class,
			DevicesFragment.class,
			HAMainFragment.class,
			CamPageFragment.class,
			EventFragment.class
	};
	
	private int tabImageResource[]={
			R.drawable.selector_tab_security, //security
			R.drawable.selector_tab_device,  //device
			R.drawable.selector_tab_automation, //automation
			R.drawable.selector_tab_cam, //cams
			R.drawable.selector_tab_event};
	
	public static int getTabHeightPx() {
		return mTabHeightPx;
	} 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Each new view replaces the static instance, so the static helpers act on the last
		// created fragment.
		mInstance = this;
		
		mTabHost = new FragmentTabHost(getActivity());
		
		inflater.inflate(R.layout.home_fragment, mTabHost);
		// The child fragment manager nests tab fragments under this fragment; setup has to run
		// before any addTab call.
		mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        
		// 55 dp converted to pixels; a zero result keeps the previous static height, though the
		// loop below still applies tab_height to each tab.
		int tab_height = Resource.dpToPx(55); 
		if (tab_height != 0) {
			mTabHeightPx = tab_height;
		}
		
		//select wanted tabs
		/*
		 * 0--SECURITY
		 * 1--DEVICES
		 * 2--AUTOMATION
		 * 3--CAM
		 * 4--EVENTS
		 * */
		final int tabSelect[] = {0,1,2,3,4,-1};
		final int tabTitleResources[]={
				R.string.trans_001_common_security,
				R.string.trans_001_common_device,
				R.string.trans_001_common_automation,
				R.string.trans_001_common_cam,
				R.string.trans_001_common_event};
		// For these flavors the list becomes {0, 4, -1, 3, 4, -1}; the -1 at position 2 ends the
		// loop after the security and event tabs.
		if(MainPagerActivity.getApplicationFlavor().equals("th")
				|| MainPagerActivity.getApplicationFlavor().equals("el")
				|| MainPagerActivity.getApplicationFlavor().equals("sep")
				|| MainPagerActivity.getApplicationFlavor().equals("mx8")) {
			tabSelect[0] = 0; //SECURITY
			tabSelect[1] = 4; //EVENTS
			tabSelect[2] = -1;
		}

		int count = tabSelect.length;
		// Walks tabSelect until the first negative entry: with {0,1,2,3,4,-1} positions 0 to 4 add
		// tabs and position 5 breaks. The tag is the position i, while tid picks the fragment and
		// icon.
		for(int i = 0 ; i < count; i++) {
			
			if(tabSelect[i] < 0){
				break;
			}
			int tid = tabSelect[i];
			
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(String.valueOf(i)).setIndicator(
					createTabView(tabImageResource[tid]));
			mTabHost.addTab(tabSpec, fragmentArray[tid], null);
			
			// Child i is the indicator just added, since tabs are added in position order.
			mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = tab_height;
		}

		
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// Forwards to every registered listener in registration order, skipping null
				// entries.
				for (int i = 0; i < mListTabChangeListener.size(); i++) {
					if (mListTabChangeListener.get(i) != null) {
						mListTabChangeListener.get(i).onTabChanged(tabId);
					}
				}
			}
		});
		
		return mTabHost;
	}

	private View createTabView(final int id) {
		
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_bg, null);
		
		ImageView imgView = (ImageView)view.findViewById(R.id.tab_img);
		// The icon is set only if the inflated layout contains tab_img.
		if (imgView != null) {
			imgView.setImageResource(id);
		}		
		
		return view;
	}

	public static HomeFragment getInstance() {
		return mInstance;
	}
	
	public void setTabChangeListener(OnTabChangeListener listener) {
		// Registering the same listener twice has no effect, so it is called once per change.
		if (mListTabChangeListener.contains(listener) == false) {
			mListTabChangeListener.add(listener);
		}
	}
	
	public void removeTabChangeListener(OnTabChangeListener listener) {
		if (mListTabChangeListener.contains(listener) == true) {
			mListTabChangeListener.remove(listener);
		}
	}
	
	/**
	 * Does nothing before onCreateView has run.
	 */
	public static void setCurrentTab(String strTag) {
		if (mInstance != null && mInstance.mTabHost != null) {
			mInstance.mTabHost.setCurrentTabByTag(strTag);
		}
	}
	
	/**
	 * The event tab's tag: the last tab, "4" of the five tabs and "1" of the reduced set; "4"
	 * until onCreateView has run.
	 */
	public static String getEventTabTag() {
		FragmentTabHost tabs = getTabHost();
		return tabs == null ? TAB_EVENT : String.valueOf(tabs.getTabWidget().getTabCount() - 1);
	}
	
	public static String getCurrentTab() {
		if (mInstance != null && mInstance.mTabHost != null) {
			return mInstance.mTabHost.getCurrentTabTag();
		}

		return null;
	}
	
	private View getTabItemView(int index) {
		
		View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.tab_item_view, null);
		
		return view;
	}
	
	public static FragmentTabHost getTabHost() {
		if (mInstance != null && mInstance.mTabHost != null) {
			return mInstance.mTabHost;
		}
		return null;
	}
	
}
