/*
 * Shows the home-automation device screen and its slide-up panel. If automation is not activated
 * it shows only an empty layout with the menu button. Otherwise it builds a list backed by
 * AutoMainAdapter, with a loading indicator until PanelDevice reports data. A PanelDevice listener
 * refreshes the list on each data change. The filter and scenes buttons pick a page of a
 * three-page pager inside the panel and anchor the panel at a height for that page. The static
 * mInstance and layoutSliding let AutoFilterFragment apply a chosen filter and collapse the panel.
 */
package com.garlenex.homeportal.main.automation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.LoadingDialog;
import com.garlenex.homeportal.main.component.NonSwipeableViewPager;
import com.garlenex.homeportal.main.data.OnDataChangeListener;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.panel.PanelDevice;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

public class AutoDeviceFragment extends Fragment {
	private static final String TAG = "[AutoDev]";	
	/**
	 * Anchor point, as a fraction of the panel layout's height, used when the scenes page is
	 * opened.
	 */
	private static final float SCENE_EXPAND_RATIO = 0.8f;
	private static float FILTER_EXPAND_RATIO = 0.4f; 
	
	private AutoMainAdapter autoMainAdapter = null;
	private Button filter_button = null;
	
	/**
	 * Overwritten on every onCreateView in either branch, so getInstance returns the most recently
	 * created fragment.
	 */
	private static AutoDeviceFragment mInstance = null;	
	/**
	 * Static so the data-change listener can find the hint view in whichever layout was inflated
	 * last.
	 */
	private static View rootView =null;
	private LoadingDialog mLoadingDlg = null;
	
	/**
	 * Assigned only in the activated branch, by initSlidingUpPanel; AutoFilterFragment reads it
	 * directly to collapse the panel.
	 */
	public static SlidingUpPanelLayout layoutSliding = null;
    @Override
    public void onResume() {
    	// Collapsing on every resume means the user comes back to the list rather than to a panel
    	// left open.
    	super.onResume();
    	// Collapse sliding panel
    	if (layoutSliding != null)
    	{
    		layoutSliding.setPanelState(PanelState.COLLAPSED);
    	}
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// The data listener holds this view; the next onCreateView registers it again.
    	PanelDevice.getInstance().removeOnDataChangeListener(getClass().getSimpleName());
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// mInstance is set before the activation check, so the empty branch still registers this
    	// fragment, but with autoMainAdapter null, which makes setDeviceFilter a no-op.
    	super.onCreateView(inflater, container, savedInstanceState);    	
    	mInstance = this;
    	if (LoginToken.getInstance().isAutoActivate() == 0) {
    		// Auto function not activated, show empty fragment.
    		rootView = inflater.inflate(R.layout.auto_empty_fragment, container, false);
    		Button slidingButton = (Button)rootView.findViewById(R.id.slidingButton);
			slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());
    		return rootView;
    	}
    	else {
    		// rootView must be inflated before the init calls, because each of them looks up its
    		// views in rootView.
    		rootView = inflater.inflate(R.layout.auto_device_fragment, container, false);
    		initSlidingUpPanel();
    		initFilterUpPanel();
    		initScenesUpPanel();
    		initAutomationMainList();
    		// The spinner starts only if PanelDevice has no data yet; if data is already loaded,
    		// the list shows at once and no data event is needed.
    		mLoadingDlg = new LoadingDialog(rootView, R.id.autoLoading, R.id.imgLoading, R.id.textStatus, TAG);
    		if (mLoadingDlg!=null && !PanelDevice.getInstance().isDataLoaded()) {
    			mLoadingDlg.startLoading();
    		}
    		// Registered under the simple class name, the same key onDestroyView removes, so each
    		// view creation pairs with one removal.
    		PanelDevice.getInstance().setOnDataChangeListener(
    		        this.getClass().getSimpleName(),     		        
    		        new OnDataChangeListener() {    		    
    		        @Override
    		        public void onDataChanged() {
    		        	if (autoMainAdapter != null) {
    		        		// Re-queries the adapter, so the rows reflect the new PanelDevice data
    		        		// and the current filter.
    		        		autoMainAdapter.notifyDataSetChanged();
    		        	}
			    		if (mLoadingDlg!=null) {
		    				// Stops the spinner on the first data event; later events find it
		    				// already stopped and skip this.
		    				if (mLoadingDlg.isLoading()) {
		    					mLoadingDlg.stopLoading();
		    				}
			        	}
			    		
			    		// Only the "bp" flavor changes the hint, and only if the inflated layout
			    		// contains it.
			    		if (MainPagerActivity.getApplicationFlavor().equals("bp")) {
			    			TextView textHint = (TextView)rootView.findViewById(R.id.autoHintMsg);
	    					// Update hint string to indicate no configured device
	    					if (textHint != null) {
	    						textHint.setText(R.string.trans_013_automation_hint_no_device);
	    						// The hint shows only when the adapter has no rows: a count of 0
	    						// gives VISIBLE, and any other count gives GONE.
	    						textHint.setVisibility(autoMainAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	    					}
		    			}
    		        }
    		    });
    		LinearLayout back = (LinearLayout)rootView.findViewById(R.id.layoutBack);
    		if (back != null) {
    			back.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// The back row removes the home-automation page through HAMainFragment,
						// not through the fragment back stack.
						HAMainFragment.removeHAPage();
					}
				});
    		}
    		
    		// Both layouts wire the same menu-drawer button, so the drawer can be opened whether
    		// or not automation is active.
    		Button slidingButton = (Button)rootView.findViewById(R.id.slidingButton);
			slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());
    		return rootView;
    	}
    }
	
	public static AutoDeviceFragment getInstance() {
		return mInstance;
	}

	/**
	 * Called with a filter-list position from AutoFilterFragment. Choosing the filter that is
	 * already active does nothing. A change updates the shared filter first, then the button
	 * label, then the list, which reads that filter.
	 */
	public void setDeviceFilter(int filter) {
		if (autoMainAdapter == null) {
			return;
		}
		int prevFilter = AutoFilterType.getFilter();
		if (prevFilter != filter) {
			AutoFilterType.setFilterType(filter);
	    	updateFilterButton();
	    	autoMainAdapter.notifyDataSetChanged();
		}
	}

	private void initAutomationMainList() {
		NonSwipeableViewPager pager = (NonSwipeableViewPager)getActivity().findViewById(R.id.automation_pager);
		autoMainAdapter = new AutoMainAdapter(getActivity(), getActivity());
    	ListView automation_main_list = (ListView)rootView.findViewById(R.id.automation_main_list);
    	automation_main_list.setAdapter(autoMainAdapter);
	}
	
	private void initSlidingUpPanel()
	{
    	// Must run before the filter and scenes buttons are used, because their click handlers act
    	// only when this field is non-null.
    	layoutSliding = (SlidingUpPanelLayout)rootView.findViewById(R.id.automation_sliding_layout);
    	if (layoutSliding != null) {
    		// A translucent black ARGB color fades the content behind the panel when it opens.
    		layoutSliding.setCoveredFadeColor(0x20000000);
            // Dragging is disabled, so the panel moves only through the buttons, onResume and the
            // collapse calls from the filter page.
            layoutSliding.setTouchEnabled(false);
    	}
    	
    	// The child fragment manager is used because the panel pages are nested inside this
    	// fragment.
    	AppSectionsPagerAdapter mSlidingPanelPagerAdapter = new AppSectionsPagerAdapter(this.getChildFragmentManager());
    	NonSwipeableViewPager mViewPager = (NonSwipeableViewPager)rootView.findViewById(R.id.autoPagerSlidingPanel);
        mViewPager.setAdapter(mSlidingPanelPagerAdapter);
	}
	
	private void updateFilterButton() {
		if (filter_button != null) {
			// The label is the "filter:" prefix followed by the display string of the current
			// filter, whether predefined or a group.
			filter_button.setText(Resource.getString(R.string.trans_013_automation_filter_colon)+AutoFilterType.getDisplayString());
		}
	}

	private void initFilterUpPanel()
	{
    	filter_button = (Button)rootView.findViewById(R.id.filter_button);
    	updateFilterButton();
    	filter_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (layoutSliding != null)
				{
					setSlidingPanelMode(0);
					// Expand just enough to show the filter layout
					int s = layoutSliding.getMeasuredHeight();
					// Needs the filter page to already exist; AutoFilterFragment sets its static
					// instance when the pager creates its view.
					int f = AutoFilterFragment.getInstance().getLayoutHeight();
					// The panel opens just tall enough for the filter layout: a 1000 px panel and
					// a 400 px filter layout give an anchor of 0.4.
					float fRatio = (float)f/s;
					layoutSliding.setAnchorPoint(fRatio);
					layoutSliding.setPanelState(PanelState.ANCHORED);
				}
			}
		});
    	
	}
	
	private void initScenesUpPanel()
	{
		Button scenes_button = (Button)rootView.findViewById(R.id.scenes_button);
    	scenes_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (layoutSliding != null)
				{
					// Page 1 of the panel pager is the scenes list.
					setSlidingPanelMode(1);
					layoutSliding.setAnchorPoint(SCENE_EXPAND_RATIO);
					layoutSliding.setPanelState(PanelState.ANCHORED);
				}
			}
		});
	}

	/**
	 * Switches between the scene detail (page 2) and the scenes list (page 1). The single-argument
	 * setCurrentItem scrolls smoothly, unlike setSlidingPanelMode.
	 */
	public void showSceneDetailPanel(boolean bShow) {
		NonSwipeableViewPager vp = (NonSwipeableViewPager)getActivity().findViewById(R.id.autoPagerSlidingPanel);
		if (vp != null)
		{
			vp.setCurrentItem(bShow ? 2 : 1);
		}
	}
	
	/**
	 * nShow is a pager position as mapped in AppSectionsPagerAdapter: 0 filter, 1 scenes, 2 scene
	 * detail. The page jumps without animation.
	 */
	private void setSlidingPanelMode(int nShow)
	{
		NonSwipeableViewPager vp = (NonSwipeableViewPager)getActivity().findViewById(R.id.autoPagerSlidingPanel);
		if (vp != null)
		{
			vp.setCurrentItem(nShow, false);
		}
	}
	
	/**
	 * Creates a fresh fragment for each position the pager asks for, and FragmentStatePagerAdapter
	 * saves and destroys pages that go off screen.
	 */
	public static class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
            case 0:
                return new AutoFilterFragment();

            case 1:
                return new AutoScenesFragment();

            case 2:
            	return new AutoScenesDetailFragment();

            default:
                // The other sections are dummy placeholders.
                Fragment fragment = new DummySectionFragment();
                Bundle args = new Bundle();
                // Labels are 1-based, so position 3 would show as section 4.
                args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, i + 1);
                fragment.setArguments(args);
                return fragment;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
	
	/**
	 * Shows a placeholder text with the section number. It expects arguments holding
	 * ARG_SECTION_NUMBER, as set by AppSectionsPagerAdapter.
	 */
	public static class DummySectionFragment extends Fragment {

        public static final String ARG_SECTION_NUMBER = "section_number";

        public DummySectionFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_section_dummy, container, false);
            Bundle args = getArguments();
            ((TextView) rootView.findViewById(android.R.id.text1)).setText("Dummy Section " + args.getInt(ARG_SECTION_NUMBER));
            return rootView;
        }
    }
}
