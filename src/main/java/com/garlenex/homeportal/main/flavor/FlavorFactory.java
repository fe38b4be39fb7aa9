package com.garlenex.homeportal.main.flavor;

import com.garlenex.homeportal.BuildConfig;

/**
 * Gives the hooks of the flavor this app was built as. One instance serves the whole life of the
 * app; a flavor with no class of its own gets a plain FlavorBase.
 */
public class FlavorFactory {
	private static FlavorBase mInstance = null;

	public static synchronized FlavorBase getFlavorInstance() {
		if (mInstance == null) {
			switch (BuildConfig.FLAVOR) {
				case "el":
					mInstance = new FlavorEL();
					break;
				case "ga":
					mInstance = new FlavorGA();
					break;
				case "gpbm":
					mInstance = new FlavorGPBM();
					break;
				case "hg":
					mInstance = new FlavorHG();
					break;
				case "mx8":
					mInstance = new FlavorMX8();
					break;
				default:
					mInstance = new FlavorBase();
					break;
			}
		}
		return mInstance;
	}
}
