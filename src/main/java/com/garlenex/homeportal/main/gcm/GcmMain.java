package com.garlenex.homeportal.main.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.auth.LoginToken;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Push registration with the push service at the string push_service_url: this app instance gets
 * a registration id there (kept in the "gcm" preferences), the login sends it, and regMobileToken
 * hands it to the portal (user/mobile_token) once logged in. Without that address there is no push.
 */
public class GcmMain {
	private static final String TAG = "[GCM]";

	public enum GCMState {
		REGISTERED,
		REGISTERING,
		NO_PUSH_SERVICE
	}

	private static String mRegisterId = "";
	private static SharedPreferences mPrefs = null;
	private static String mApp = "";
	private static String mSenderId = "";

	/**
	 * senderId: the push project to register with, or null for the app's own.
	 */
	public static GCMState startGCM(Activity activity, String senderId) {
		mPrefs = activity.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		mApp = activity.getPackageName();
		mSenderId = (senderId != null) ? senderId : Resource.getStringResourceByName("gcm_sender_id");
		mRegisterId = mPrefs.getString("registration_id", "");
		return regGCM();
	}

	/**
	 * Asks the push service for this instance's registration id. The answer comes later; a new id
	 * is kept and, in a logged-in session, handed to the portal.
	 */
	public static GCMState regGCM() {
		String url = Resource.getStringResourceByName("push_service_url");
		if (mPrefs == null || url == null || url.isEmpty()) {
			Log.i(TAG, "register: no push service");
			return GCMState.NO_PUSH_SERVICE;
		}
		String instance = mPrefs.getString("instance", "");
		if (instance.isEmpty()) {
			instance = UUID.randomUUID().toString();
			mPrefs.edit().putString("instance", instance).apply();
		}
		new RegisterTask(url).execute(mApp, mSenderId, instance);
		return mRegisterId.isEmpty() ? GCMState.REGISTERING : GCMState.REGISTERED;
	}

	/**
	 * The registration id, or "" when there is none.
	 */
	public static String getGCMRegisterId() {
		return mRegisterId;
	}

	/**
	 * Gives the portal this device's registration id; nothing is sent without an id or a session.
	 */
	public static void regMobileToken() {
		if (mRegisterId.isEmpty() || LoginToken.getInstance().getToken().isEmpty()) {
			Log.i(TAG, "no registration id or session, no mobile token sent");
			return;
		}
		new MobileTokenTask().execute(mRegisterId);
	}

	private static class RegisterTask extends AsyncPostTask {
		private final String mUrl;

		RegisterTask(String url) {
			mUrl = url;
		}

		@Override
		protected String getBaseUrl() { return mUrl; }

		@Override
		protected String getAPI() { return "register"; }

		@Override
		protected String[] getKeys() { return new String[] {"app", "sender", "instance"}; }

		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
			JSONObject data = bOK ? jsonObj.optJSONObject("data") : null;
			String id = (data != null) ? data.optString("registration_id") : "";
			Log.i(TAG, "registered: " + !id.isEmpty());
			if (id.isEmpty() || id.equals(mRegisterId))
				return;
			mRegisterId = id;
			mPrefs.edit().putString("registration_id", id).apply();
			regMobileToken();
		}
	}

	private static class MobileTokenTask extends AsyncPostTask {
		@Override
		protected String getAPI() { return "user/mobile_token"; }

		@Override
		protected String[] getKeys() { return new String[] {"android"}; }

		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) { }
	}
}
