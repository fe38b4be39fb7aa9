package com.garlenex.homeportal;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code. Robolectric's stock ShadowTabHost fakes tabs
 * and finds the TabWidget only through the activity, which leaves FragmentTabHost (HomeFragment)
 * without a TabWidget while its view is built.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
