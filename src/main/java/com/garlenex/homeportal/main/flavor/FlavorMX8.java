/*
 * Adjusts the security page for this flavor. On creation it hides the dragView layout and keeps
 * the page view. On each refresh it swaps the disarm button's background and hides the home-arm
 * button.
 */
package com.garlenex.homeportal.main.flavor;

import android.view.View;
import android.widget.Button;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.security.SecurityPage;

public class FlavorMX8 extends FlavorBase {

	/**
	 * Set in onPost_SecurityPage_onCreateView; refreshUI finds its buttons through this view, so
	 * the page must be created first.
	 */
	private View viewPage;

	@Override
	public void onPost_SecurityPage_onCreateView(SecurityPage page, View view) {
		super.onPost_SecurityPage_onCreateView(page, view);

		// remove video drag layout.
		final View dragLayout = view.findViewById(R.id.dragView);
		if ( dragLayout != null ) {
			dragLayout.setVisibility(View.GONE);
		}

		this.viewPage = view;
	}

	/**
	 * Reapplied on every refresh, after the base refresh has run.
	 */
	@Override
	public void onPost_SecurityPage_refreshUI(SecurityPage page) {
		super.onPost_SecurityPage_refreshUI(page);

		// change button.
		final Button disArmButton = (Button) viewPage.findViewById(R.id.disarmButton);
		if ( disArmButton != null ) {			
			disArmButton.setBackgroundResource(R.drawable.security_status_bar_arm_large_disarm_mx8);
		}

		// cut off home arm.
		final Button homeArmButton = (Button) viewPage.findViewById(R.id.homeArmButton);
		if ( homeArmButton != null )
			homeArmButton.setVisibility(View.GONE);
	}

}
