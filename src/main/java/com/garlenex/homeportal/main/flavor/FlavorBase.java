package com.garlenex.homeportal.main.flavor;

import android.view.View;

import com.garlenex.homeportal.main.drawer.MenuDetailFragment;
import com.garlenex.homeportal.main.drawer.MenuMainFragment;
import com.garlenex.homeportal.main.login.LoginMainFragment;
import com.garlenex.homeportal.main.security.SecurityPage;
import com.garlenex.homeportal.parser.panel.PanelMode;

/**
 * The hooks a flavor may override. Each default leaves the caller's own behaviour unchanged: the
 * onPost and onPre view hooks do nothing, value hooks hand back the value they were given, and
 * onExecute returns false so the caller runs its own code. A flavor with no class of its own uses
 * this class as is.
 */
public class FlavorBase {

	public void onPost_LoginMainFragment_onCreateView(LoginMainFragment fragment, View view) {
	}

	public void onPost_Login_Completed() {
	}

	public void onPost_MenuMainFragment_onCreateView(MenuMainFragment fragment, View view) {
	}

	public void onPost_MenuDetailFragment_onCreateView(MenuDetailFragment fragment, View view) {
	}

	public void onPost_SecurityPage_onCreateView(SecurityPage page, View view) {
	}

	public void onPost_SecurityPage_refreshUI(SecurityPage page) {
	}

	public void onPost_SecurityPage_updateModeButton() {
	}

	/**
	 * Returns the mode to store for the area.
	 */
	public String onPre_PanelMode_setMode(PanelMode panelMode, int area, String mode, int from) {
		return mode;
	}

	/**
	 * Returns the mode to store as next.
	 */
	public String onPre_SecurityPage_changeNextMode(PanelMode panelMode, String nextMode) {
		return nextMode;
	}

	/**
	 * Returns whether the mode may change; bCanChange is the panel's own decision.
	 */
	public boolean onPost_PanelMode_canChangeMode(PanelMode panelMode, boolean bCanChange, String nextMode) {
		return bCanChange;
	}

	/**
	 * Returns true when the flavor has sent the mode change itself.
	 */
	public boolean onExecute_SecurityPage_setMode(PanelMode panelMode, String strPinCode) {
		return false;
	}

	public void onPre_SensorAdapter_getView(View rootView) {
	}
}
