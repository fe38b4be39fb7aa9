/*
 * Hosts the scenes screen as a two-page pager that the user cannot swipe. Page 0 is the scene list
 * and page 1 the scene detail, and both get "from" set to FROM_SCENE_CONTROL. Static methods act
 * on the latest instance to change the page and hold the target device, so they need onCreateView
 * to have run. Back returns to the group detail when AutoMainFragment records that scenes came
 * from a group; otherwise it steps back through the pages.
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

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.NonSwipeableViewPager;
import com.garlenex.homeportal.main.device.Device;

public class AutoMainScenesFragment extends Fragment{
	private View rootView = null;
	private NonSwipeableViewPager mAutoScenePager = null;
	private static AutoMainScenesFragment mInstance = null;
	public final static int FROM_SCENE_CONTROL = 1;
	private AppSectionsPagerAdapter autoPageAdapter;
	private Device device;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInstance = this;
		rootView = inflater.inflate(R.layout.auto_main_scenes, container, false);
		
		LinearLayout back = (LinearLayout) rootView.findViewById(R.id.layoutBack);
		if(back != null){
			back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// A second tap before the replace below runs finds no AutoMainFragment and does
					// nothing.
					if(AutoMainFragment.getInstance() == null)
						return;
					if(AutoMainFragment.getInstance().isFromGroup()){
						Bundle data = new Bundle();
						data.putInt("position", AutoMainFragment.getInstance().getGroupPos());
						AutoGroupDetailFragment autoGroupDetailFragment = new AutoGroupDetailFragment();
						autoGroupDetailFragment.setArguments(data);
						FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
						mFragmentManager.beginTransaction().replace(R.id.realtabcontent, autoGroupDetailFragment, "automation_sub1").commit();
						AutoMainFragment.resetInstance();
					}else{
						// AutoMainFragment's page constants serve as this pager's indices: on 0
						// the parent pager goes back to its device page, and on 1 this pager goes
						// back to the scene list.
						int location = mAutoScenePager.getCurrentItem();
						switch(location){
							case AutoMainFragment.DEVICE_PAGE:
								AutoMainFragment.switchPage(AutoMainFragment.DEVICE_PAGE);
								break;
							case AutoMainFragment.DEVICE_DETAIL_PAGE:
								mAutoScenePager.setCurrentItem(AutoMainFragment.DEVICE_PAGE);
								break;
						}
					}
				}
			});
		}
		
		Button slidingButton = (Button) rootView.findViewById(R.id.slidingButton);
		slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());
		
		// The back listener above reads the pager only when clicked, and by then it has been
		// assigned here.
		mAutoScenePager = (NonSwipeableViewPager) rootView.findViewById(R.id.auto_scene_pager);
		autoPageAdapter = new AppSectionsPagerAdapter(getChildFragmentManager());
		mAutoScenePager.setAdapter(autoPageAdapter);
		
		mAutoScenePager.setCurrentItem(0);
		
		return rootView;
	}
	
	public static AutoMainScenesFragment getInstance(){
		return mInstance;
	}
	
	public static void setCurrentPage(int index){
		mInstance.mAutoScenePager.setCurrentItem(index);
	}
	/**
	 * This adapter keeps the default getItemPosition, so unlike AutoMainFragment's adapter the
	 * notify leaves existing page fragments in place.
	 */
	public static void setTargetDevice(Device device){
		mInstance.device = device;
		mInstance.autoPageAdapter.notifyDataSetChanged();
	}
	public static Device getTargetDevice(){
		return mInstance.device;
	}
	
	private class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {

		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment;
			// One bundle is shared by both pages, so each receives the same "from" value.
			Bundle bundle = new Bundle();
			bundle.putInt("from", AutoMainScenesFragment.FROM_SCENE_CONTROL);
			switch (i) {
			case 0:
				fragment = new AutoScenesFragment();
				fragment.setArguments(bundle);					
				break;
			case 1:
				AutoScenesDetailFragment autoScenesDetailFragment = new AutoScenesDetailFragment();
				autoScenesDetailFragment.setArguments(bundle);
				fragment = autoScenesDetailFragment;
				break;
			default:
				fragment = new AutoDeviceFragment.DummySectionFragment();
				Bundle args = new Bundle();
				args.putInt(AutoDeviceFragment.DummySectionFragment.ARG_SECTION_NUMBER, i + 1);
				fragment.setArguments(args);
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
