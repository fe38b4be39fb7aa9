/*
 * Base for one device-type panel of the detail screen. The fragment gives it the root view, calls
 * initLayout, then calls onShow and updateDeviceDetail as device data arrives.
 */
package com.garlenex.homeportal.main.automation;

import android.view.View;

import com.garlenex.homeportal.main.device.Device;

abstract public class AutoDeviceDetail {
	
	protected View mView = null;
	public void setView(View v) {
		this.mView = v;
	}
	public View getView() {
		return mView;
	}
	
	public abstract void initLayout(View v);
	public abstract void uninitLayout();
	public abstract void updateDeviceDetail(Device dev);
	public abstract void onShow();
}
