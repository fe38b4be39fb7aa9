/*
 * Shows the three language choices in a single-choice list inside the login sliding panel. Each
 * label comes from a string resource named "language_" plus the language id. The list's height is
 * set to two and a half rows, and that height is also passed to the login page. Tapping a row
 * stores its id in Config and collapses the panel.
 */
package com.garlenex.homeportal.main.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.data.Config;
import com.garlenex.homeportal.main.data.Resource;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

public class LanguageFragment extends Fragment {
	
	private View viewLang = null;
	private LoginMainFragment pageLogin = null;
	/**
	 * A list position is an index into this array, and the chosen entry is the value stored in
	 * Config.
	 */
	private String[] LanguageID = {"auto", "en", "zh_TW"};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		viewLang = inflater.inflate(R.layout.login_language_list_fragment, container, false);
		// Assumes the activity's current fragment is the login page; any other fragment makes this
		// cast throw.
		pageLogin = (LoginMainFragment) ((MainPagerActivity)getActivity()).getCurrentFragment();
		
		initListViewLanguage();
		
		return viewLang;
	}
	
	/**
	 * Example: "en" looks up the string resource named "language_en".
	 */
	private String getLanguageString(String strLangID) {
		return Resource.getStringResourceByName("language_" + strLangID);
	}
	
	private void initListViewLanguage() {
		String[] list = new String[LanguageID.length];
		
		for (int i = 0; i < LanguageID.length; i++) {
			list[i] = getLanguageString(LanguageID[i]);
		}
		
		ListView listViewLang = (ListView)viewLang.findViewById(R.id.listViewLanguage);
		
		ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(
			getActivity(),
			android.R.layout.simple_list_item_single_choice,
			list);
		listViewLang.setAdapter(listAdapter);
		
		// To get height of contents inside listview
		View listItem = listAdapter.getView(0, null, listViewLang);
		// measure(0,0) uses unspecified specs, so the row reports its natural height. This relies
		// on the list having at least one entry.
		listItem.measure(0,0);
		int item_height = listItem.getMeasuredHeight() + listViewLang.getDividerHeight();
		// Example: a 48 px row plus a 1 px divider gives 49 px, and 49 × 2.5 = 122.5, which the
		// cast truncates to 122.
		int panel_height = (int)(item_height * 2.5);
		pageLogin.setLanguagePanelHeight(panel_height);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, panel_height);
		listViewLang.setLayoutParams(params);
		
		listViewLang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("[Lang]", "Click = " + position);
				// The choice is written before the null check, so it is stored even when there is
				// no login page to collapse.
				Config.getInst().setString(Config.LANGUAGE, LanguageID[position]);
				
				// set this language and back to Login Page
				if (pageLogin == null)
					return;
				
				SlidingUpPanelLayout layoutSliding = pageLogin.getSlidingPanel();
				if (layoutSliding != null)
					layoutSliding.setPanelState(PanelState.COLLAPSED);
			}
		});
	}
}
