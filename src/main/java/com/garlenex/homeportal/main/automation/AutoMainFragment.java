/*
 * Hosts the automation tab as a two-page pager that the user cannot swipe. Page 0 is the device
 * list, and page 1 is either device detail or the scenes screen, as secondPageIndex selects. The
 * latest instance is kept statically so other fragments can switch pages, change page 1 through
 * refreshPager, and record whether scenes were opened from a group and which group position to
 * return to.
 */
package com.garlenex.homeportal.main.automation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.NonSwipeableViewPager;

public class AutoMainFragment extends Fragment {
	
	private View rootView = null;
	private AutoPageAdapter autoPageAdapter;
	private NonSwipeableViewPager mAutomationPager = null;
	/**
	 * Set in onCreateView and cleared by resetInstance; getInstance returns null before the first
	 * view is created.
	 */
	private static AutoMainFragment mInstance = null;
	public final static int DEVICE_PAGE = 0;
	public final static int DEVICE_DETAIL_PAGE = 1;
	public final static int DEVICE_SCENES_PAGE = 2;
	private int secondPageIndex = DEVICE_DETAIL_PAGE;
	private boolean fromGroup = false;
	private int groupPos = 0;
	
	public static AutoMainFragment getInstance(){
		return mInstance;
	}
	public static void resetInstance(){
		mInstance = null;
	}
	public void setFromGroup(boolean from){
		fromGroup = from;
	}
	public boolean isFromGroup(){
		return fromGroup;
	}
	public void setGroupPos(int position){
		groupPos = position;
	}
	public int getGroupPos(){
		return groupPos;
	}
	/**
	 * Because getItemPosition returns POSITION_NONE, this notify rebuilds both pages, so page 1 is
	 * created again from the new index. The adapter exists only after onCreateView.
	 */
	public void refreshPager(int pageIndex){
		secondPageIndex = pageIndex;
		autoPageAdapter.notifyDataSetChanged();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInstance = this;
		rootView = inflater.inflate(R.layout.auto_main_fragment, container, false);
		
		mAutomationPager = (NonSwipeableViewPager) rootView.findViewById(R.id.automation_pager);
		
		autoPageAdapter = new AutoPageAdapter(getChildFragmentManager());
		mAutomationPager.setAdapter(autoPageAdapter);
		
		return rootView;
	}
	
	/**
	 * The jump skips the animation. Going to any page other than 1 clears the detail fragment's
	 * target device, and before any instance exists the call does nothing.
	 */
	public static void switchPage(int page){
		if(mInstance != null){
			mInstance.mAutomationPager.setCurrentItem(page, false);
			if(page != AutoMainFragment.DEVICE_DETAIL_PAGE){
				AutoDeviceDetailFragment.setTargetDevice(null);
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	private class AutoPageAdapter extends FragmentStatePagerAdapter {
		public AutoPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment;
			switch (i) {
			case 0:
				fragment = new AutoDeviceFragment();
				break;
			case 1:
				// Any value other than the two page constants gives a dummy section; for i = 1 its
				// section number is 2.
				switch(secondPageIndex){
					case DEVICE_DETAIL_PAGE:
						fragment = new AutoDeviceDetailFragment();
						break;
					case DEVICE_SCENES_PAGE:
						fragment = new AutoMainScenesFragment();
						Bundle bundle = new Bundle();
						bundle.putInt("from", AutoMainScenesFragment.FROM_SCENE_CONTROL);
						fragment.setArguments(bundle);
						break;
					default:
						fragment = new MainPagerActivity.DummySectionFragment();
						Bundle args = new Bundle();
						args.putInt(MainPagerActivity.DummySectionFragment.ARG_SECTION_NUMBER, i + 1);
						fragment.setArguments(args);
						break;
				}
				break;
			default:				
				fragment = new MainPagerActivity.DummySectionFragment();
				Bundle args = new Bundle();
				args.putInt(MainPagerActivity.DummySectionFragment.ARG_SECTION_NUMBER, i + 1);
				fragment.setArguments(args);
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		/**
		 * POSITION_NONE makes every notifyDataSetChanged discard the page fragments and create
		 * them again through getItem.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
		/**
		 * An IllegalStateException while removing a page is printed and swallowed, so paging
		 * carries on.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			try{
				super.destroyItem(container, position, object);
			}catch(IllegalStateException ex){
				ex.printStackTrace();
			}
			
		}
	}
}
