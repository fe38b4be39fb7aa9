/*
 * Hosts the camera tab as a two-page pager: page 0 is the camera grid and page 1 is a camera's
 * detail. The static setCurrentPage lets other fragments, such as the grid's click handler, switch
 * pages through the most recently created instance.
 */
package com.garlenex.homeportal.main.cam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.component.NonSwipeableViewPager;

public class CamPageFragment extends Fragment
{
	public static final int CAM_MAIN_PAGE = 0;
	public static final int CAM_DETAIL_PAGE = 1;
	
	private View rootView = null;
	private NonSwipeableViewPager mCamPager = null;
	private static boolean fromPush = false; 
	/**
	 * Set on each onCreateView, so setCurrentPage acts on the newest view.
	 */
	private static CamPageFragment mInstance = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mInstance = this;
		rootView = inflater.inflate(R.layout.cam_page_fragment, container, false);
		
		mCamPager = (NonSwipeableViewPager)rootView.findViewById(R.id.cam_pager);
		CamPageAdapter camPageAdapter = new CamPageAdapter(getChildFragmentManager());
		mCamPager.setAdapter(camPageAdapter);
		
		return rootView;
	}
	
	public class CamPageAdapter extends FragmentPagerAdapter
	{
		public CamPageAdapter(FragmentManager fm) 
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position) 
		{
			Fragment fragment = null;
			// Any position other than the two page constants yields null; getCount of 2 keeps
			// positions at 0 and 1.
			switch(position)
			{
			case CAM_MAIN_PAGE:
				fragment = new CamMainFragment();
				break;
				
			case CAM_DETAIL_PAGE:
				fragment = new CamDetailFragment();
				break;
			}
			
			return fragment;
		}

		@Override
		public int getCount() 
		{
			return 2;
		}
	}
	
	/**
	 * Does nothing until a view with its pager has been created.
	 */
	public static void setCurrentPage(int page, boolean bSmooth)
	{
		if (null != mInstance && null != mInstance.mCamPager)
			mInstance.mCamPager.setCurrentItem(page, bSmooth);
	}
}
