/*
 * Hosts a two-page pager that cannot be swiped, with the scene list on page 0 and the scene detail
 * on page 1. Other classes switch between the pages through the static `setCurrentPage`, which
 * acts on the most recently created instance.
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
import com.garlenex.homeportal.main.component.NonSwipeableViewPager;

public class AutoScenePageFragment extends Fragment {
	/**
	 * Set in `onCreateView`; until then `setCurrentPage` does nothing.
	 */
	private static AutoScenePageFragment mInstance = null;
	private View rootView = null;
	private NonSwipeableViewPager mScenePager = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInstance = this;
		rootView = inflater.inflate(R.layout.scene_page_fragment, container, false);
		mScenePager = (NonSwipeableViewPager) rootView.findViewById(R.id.scene_pager);
		
		// Uses the child fragment manager so that the two pages are owned by this fragment.
		SecenPagerAdapter scenePageAdapter = new SecenPagerAdapter(getChildFragmentManager());
		mScenePager.setAdapter(scenePageAdapter);
		
		return rootView;
	}

	public static void setCurrentPage(int position, boolean bSmooth) {
		if (mInstance != null && mInstance.mScenePager != null)
			mInstance.mScenePager.setCurrentItem(position, bSmooth);
	}
	
	public class SecenPagerAdapter extends FragmentStatePagerAdapter {

		public SecenPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new AutoScenesFragment();
				break;
			case 1:
				fragment =  new AutoScenesDetailFragment();
				break;
			default:
				// For any other position, a placeholder section fragment gets a 1-based section
				// number, for example 3 for position 2.
				fragment = new AutoDeviceFragment.DummySectionFragment();
				Bundle args = new Bundle();
				args.putInt(AutoDeviceFragment.DummySectionFragment.ARG_SECTION_NUMBER,
						position + 1);
				fragment.setArguments(args);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

	}
}
