package com.garlenex.homeportal.main.drawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.component.NonSwipeableViewPager;

/**
 * The drawer page of the main pager. It holds the main menu (page 0) and the menu detail pages
 * (page 1) in a pager that moves only from code.
 */
public class NavigationDrawerFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.menu_pager_layout, container, false);

		NonSwipeableViewPager menuPager = (NonSwipeableViewPager) rootView.findViewById(R.id.menu_pager);
		// Child fragment manager, so the two pages live inside this fragment.
		menuPager.setAdapter(new MenuPagerAdapter(getChildFragmentManager()));
		return rootView;
	}

	public static class MenuPagerAdapter extends FragmentPagerAdapter {
		public MenuPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return (position == 0) ? new MenuMainFragment() : new MenuDetailFragment();
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
