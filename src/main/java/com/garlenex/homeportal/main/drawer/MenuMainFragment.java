package com.garlenex.homeportal.main.drawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.component.NonSwipeableViewPager;
import com.garlenex.homeportal.main.flavor.FlavorFactory;
import com.garlenex.homeportal.parser.auth.LoginToken;

/**
 * The drawer's main menu, page 0 of the menu pager. Each entry opens its page of
 * MenuDetailFragment (page 1); log out goes back to the login page.
 */
public class MenuMainFragment extends Fragment {
	/**
	 * Menu rows in the order of MenuDetailFragment's page numbers.
	 */
	private static final int[] mMenuResID = {
			R.id.personal_info_layout,
			R.id.change_password_layout,
			R.id.notification_setting_layout,
			R.id.about_layout
	};

	/**
	 * Set in onCreateView, so it refers to the most recently created instance.
	 */
	private static MenuMainFragment mInstance = null;

	public static MenuMainFragment getInstance() {
		return mInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInstance = this;
		View rootView = inflater.inflate(R.layout.menu_main_fragment, container, false);

		for (int i = 0; i < mMenuResID.length; i++) {
			View item = rootView.findViewById(mMenuResID[i]);
			if (item != null) {
				final int pageNum = i;
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goMenuDetailPage(pageNum);
					}
				});
			}
		}

		View logout = rootView.findViewById(R.id.logout_layout);
		if (logout != null) {
			logout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoginToken.getInstance().logout(true, "menu");
				}
			});
		}

		FlavorFactory.getFlavorInstance().onPost_MenuMainFragment_onCreateView(this, rootView);
		return rootView;
	}

	/**
	 * Shows page pageNum of the detail fragment (see MenuDetailFragment.setPageNumber) and slides
	 * the menu pager to it.
	 */
	public void goMenuDetailPage(int pageNum) {
		MenuDetailFragment detail = MenuDetailFragment.getInstance();
		if (detail != null)
			detail.setPageNumber(pageNum);

		NonSwipeableViewPager vp = (NonSwipeableViewPager) getActivity().findViewById(R.id.menu_pager);
		if (vp != null) vp.setCurrentItem(1, true);
	}
}
