/*
 * Hub page with four buttons, each replacing the content of the realtabcontent container with a
 * new scene, group, automation or rules fragment tagged "automation". A static instance is kept
 * from onCreateView. A tab change listener registered with HomeFragment removes the tagged page
 * when the user switches tabs, then unregisters itself. removeHAPage is static, so other pages
 * such as the scene list can close the current page without holding this fragment.
 */
package com.garlenex.homeportal.main.automation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.home.HomeFragment;

public class HAMainFragment extends Fragment
{
	/**
	 * Set on each onCreateView; null until the first view is created.
	 */
	private static HAMainFragment mInstance = null;
	private View rootView;
	
	public static HAMainFragment getInstance()
	{
		return mInstance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		mInstance = this;
		rootView = inflater.inflate(R.layout.ha_main_fragment, container, false);	
		
		ImageView scene = (ImageView)rootView.findViewById(R.id.btn_scene);
		if(scene != null)
		{
			scene.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					AutoScenePageFragment autoScenePageFragment = new AutoScenePageFragment(); 
					FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
					// Every button uses the same tag, so removeHAPage finds whichever of these
					// pages was added last; replace drops what the container held before.
					mFragmentManager.beginTransaction().replace(R.id.realtabcontent, autoScenePageFragment, "automation").commit();
				}
			});
		}
		
		ImageView group = (ImageView)rootView.findViewById(R.id.btn_group);
		if(group != null)
		{
			group.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					AutoGroupsFragment autoGroupsFragment = new AutoGroupsFragment(); 
					FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
					mFragmentManager.beginTransaction().replace(R.id.realtabcontent, autoGroupsFragment, "automation").commit();
				}
			});
		}
		
		ImageView automation = (ImageView)rootView.findViewById(R.id.btn_automation);
		if(automation != null)
		{
			automation.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					AutoMainFragment autoMainFragment = new AutoMainFragment(); 
					FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
					mFragmentManager.beginTransaction().replace(R.id.realtabcontent, autoMainFragment, "automation").commit();
				}
			});
		}
		
		ImageView rule = (ImageView)rootView.findViewById(R.id.btn_rule);
		if(rule != null)
		{
			rule.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					AutoRulesFragment autoRulesFragment = new AutoRulesFragment(); 
					FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
					mFragmentManager.beginTransaction().replace(R.id.realtabcontent, autoRulesFragment, "automation").commit();
				}
			});
		}
		
		HomeFragment home = HomeFragment.getInstance();
		// Registered only if HomeFragment already exists; otherwise a tab change won't remove the
		// page.
		if(home != null)
			home.setTabChangeListener(onTabChangeListener);
		
		Button slidingButton = (Button)rootView.findViewById(R.id.slidingButton);
		slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());
		
		return rootView;
	}
	
	/**
	 * The field initializer runs at construction, so the listener exists before onCreateView
	 * registers it.
	 */
	private TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener()
	{
		@Override
		public void onTabChanged(String tabId)
		{
			// Removes the page first, then unregisters, so the listener acts on a single tab
			// change.
			removeHAPage();	
			HomeFragment.getInstance().removeTabChangeListener(onTabChangeListener);
		}
	};
	
	public static void removeHAPage()
	{
		// Needs HomeFragment's instance to be attached to an activity. The fragment manager comes
		// from that activity, not from this fragment, so the method works even when no
		// HAMainFragment exists.
		FragmentManager mFragmentManager = HomeFragment.getInstance().getActivity().getSupportFragmentManager();
		if(mFragmentManager != null)
		{
			Fragment fragment = mFragmentManager.findFragmentByTag("automation");
			// Nothing happens if no fragment carries the tag.
			if(fragment != null)
				mFragmentManager.beginTransaction().remove(fragment).commit();
		}
	}
}
