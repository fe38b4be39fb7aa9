/*
 * Shows the new-user and Wi-Fi connect buttons on the login screen. Each click starts
 * GWSetupWizardActivity with a "goWhere" extra naming the chosen step. The fragment is kept in
 * mFragment so the click handlers can reach its activity later.
 */
package com.garlenex.homeportal.main.flavor;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.GWSetupWizardActivity;
import com.garlenex.homeportal.main.login.LoginMainFragment;

public class FlavorHG extends FlavorBase {

	/**
	 * Set before the listeners are attached, so startGWSetupWizard has a fragment once any button
	 * can be clicked.
	 */
	LoginMainFragment mFragment;

	@Override
	public void onPost_LoginMainFragment_onCreateView(LoginMainFragment fragment, View view) {
		super.onPost_LoginMainFragment_onCreateView(fragment ,view);
		this.mFragment = fragment;

		final Button btnNewUser = (Button) view.findViewById(R.id.btn_new_user);
		if ( btnNewUser != null ) {
			btnNewUser.setVisibility(View.VISIBLE);			
			btnNewUser.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {				
					startGWSetupWizard(GWSetupWizardActivity.GW_NEW_USER);					
				}
			});
		}

		final Button btnGWWifiConnect = (Button) view.findViewById(R.id.btn_wifi_connect);
		if( btnGWWifiConnect != null )
		{
			btnGWWifiConnect.setVisibility(View.VISIBLE);
			btnGWWifiConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startGWSetupWizard(GWSetupWizardActivity.GW_CONNECT_WIFI);
				}
			});
		}

	}

	/**
	 * Passes goWhere as an int extra; the callers supply GW_NEW_USER or GW_CONNECT_WIFI.
	 */
	private void startGWSetupWizard(int goWhere)
	{
		Intent intent = new Intent();
		intent.putExtra("goWhere", goWhere);
		intent.setClass(mFragment.getActivity(), GWSetupWizardActivity.class);
		mFragment.getActivity().startActivity(intent);
	}
}
