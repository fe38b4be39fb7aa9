/*
 * Placeholder detail panel whose lifecycle and update methods all do nothing, so devices with no
 * extra controls show only the base layout.
 */
package com.garlenex.homeportal.main.automation;

import android.view.View;

import com.garlenex.homeportal.main.device.Device;

public class AutoDeviceDetailNormal extends AutoDeviceDetail {
	private Device mDev;
	
	@Override
	public void initLayout(View v) {

	}

	@Override
	public void uninitLayout() {

	}

	@Override
	public void onShow() {
		
	}

	@Override
	public void updateDeviceDetail(Device dev) {
	}

}
