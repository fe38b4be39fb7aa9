/*
 * Holds the session token and account details as a lazily created singleton, and runs the login
 * and logout requests. login posts account, password and a third value to auth/login, and a
 * successful response fills the token and account fields. logout stops the login timeout check and
 * tells the registered listeners. It then calls auth/logout when a token exists, or else goes
 * straight to the login page, and clears all command data. When the logout request finishes, it
 * empties the token and drops the singleton, so the next getInstance builds a fresh object.
 */
package com.garlenex.homeportal.parser.auth;

import android.util.Log;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.display.P2pDisplay;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.timer.LoginTimeout;
import com.garlenex.homeportal.parser.AsyncCmdDataTask;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.OnTaskCompleted;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginToken extends CmdData {
	/**
	 * Reset to null by LogoutTask, which makes the next getInstance create a new instance with
	 * default fields.
	 */
	static private LoginToken loginToken = null;
	/**
	 * An empty string means no session: logout checks it to decide whether to call the server, and
	 * AsyncGetTask sends it as the request header.
	 */
	private String token = "";
	private String mUserId;
	private String mId;
	private String mMailAddress;
	private String mMac;
	private String mIsAuth;
	private String mMaster;
	private boolean mAgent;
	public static final int XML2 = 2;
	public static final int XML3 = 3;
	/**
	 * Stays 0 until a login response supplies xml_version.
	 */
	private int mXmlVersion = 0;
	/**
	 * Both activation flags default to 1 and keep that value when the server sends no
	 * func_actived_list.
	 */
	private int mIsVideoActivate = 1;
	private int mIsAutoActivate = 1;
	private boolean isZ1 = false;

	public static LoginToken getInstance() {
		if ( loginToken == null ) {
			// The second null check inside the lock stops two threads that both saw null from each
			// creating an instance.
			synchronized ( LoginToken.class ) {
				if ( loginToken == null ) {
					loginToken = new LoginToken();
				}
			}
		}
		return loginToken;
	}

	public void setToken( String value ) {
		token = value;
	}

	public String getToken() {
		return token;
	}

	public static interface OnLogoutListener{
		public void onLogout();
	}

	public int getXmlVersion() {
		return 	mXmlVersion;
	}

	public boolean isZ1Device() {
		return isZ1;
	}

	/**
	 * Static, so it answers false before any instance exists or after logout has dropped it.
	 */
	public static boolean isMultiArea() {
		return 	( loginToken != null ) &&
				( loginToken.mXmlVersion == XML3 );
	}

	public boolean isMaster() {
		// Needs a completed login, because mMaster is unset until a response fills it.
		return mMaster.equals( "1" );
	}

	public String getId() {
		return mId;
	}

	public String getMailAddress() {
		return mMailAddress;
	}

	public String getMAC() {
		return mMac;
	}

	public int isVideoActivate() {
		return mIsVideoActivate;
	}

	public int isAutoActivate() {
		return mIsAutoActivate;
	}

	private List<OnLogoutListener>mListLogoutListener = new ArrayList<OnLogoutListener>();
	/**
	 * Each listener is added at most once, as judged by equals.
	 */
	public void setLogoutListener( OnLogoutListener listener ) {
		if ( mListLogoutListener.contains( listener ) == false )
			mListLogoutListener.add( listener );
	}
	public void notifyLogoutListener() {
		for ( int i = 0; i < mListLogoutListener.size(); i++ )
			mListLogoutListener.get( i ).onLogout();
	}

	@Override
	public AsyncCmdDataTask newCmdTask() {
		return new LoginTask();
	}

	private class LoginTask extends AsyncPostTask {
		@Override
		protected String getAPI() {		return "auth/login"; }

		@Override
		protected String[] getKeys() {
			// Order matters: these pair by position with login's username, password and gcmId.
			String[] keys = { "account", "password", "android"};
			return keys;
		}

		@Override
		protected void doPostExecute( boolean bResult, JSONObject jsonObj ) {
			if ( bResult ) {
				try {
					// Stores the token on the singleton, the object that AsyncGetTask reads for
					// the header.
					loginToken.setToken( jsonObj.getString( "token" ) );
					Log.i( "[LoginMainFragment]", "token received" );
					// Re-parses "data" through its string form to get a JSONObject to read from.
					JSONObject jo = new JSONObject ( jsonObj.get( "data" ).toString() );
					mUserId = jo.getString( "user_id" );
					// get().toString() accepts the id whether the server sends it as a number or
					// as a string.
					mId = jo.get("id").toString();
					mMailAddress = jo.getString("mail_address");
					mMac = jo.getString("mac");
					mIsAuth = jo.getString("is_auth");
					mMaster = jo.getString("master");
					mAgent = jo.getBoolean( "agent" );
					try {
						// Any failure here, such as a missing fw_version, leaves isZ1 at its
						// earlier value.
						if ( jo.getString( "fw_version" ) != null && jo.getString( "fw_version" ).contains( "Z1" ) )
							isZ1 = true;
						else
							isZ1 = false;
					} catch ( Exception e ) {
					}

					try {
						// If this block is absent, both activation flags keep their current values
						// and only a debug line is logged.
						JSONObject func_actived_list = jo.getJSONObject( "func_actived_list" );
						mIsVideoActivate = func_actived_list.getInt( "video" );
						mIsAutoActivate = func_actived_list.getInt( "automation" );
					} catch ( JSONException je ) {
						Log.d( "Login", "Server not support" );
					}

					try {
						// For example "3" gives XML3 and turns on multi-area; non-numeric text
						// falls back to XML2, but a missing key throws JSONException into the
						// outer catch.
						mXmlVersion = Integer.parseInt( jo.getString( "xml_version" ) );
					} catch ( NumberFormatException el ) {
						mXmlVersion = XML2;
					}

				} catch (JSONException e) {
				}
			}

		}
	}

	public void login( String username, String password, String gcmId, OnTaskCompleted listener ) {
		// Calls made while an earlier command is still processing are dropped, not queued.
		if ( isProcessing() )
			return;

		setProcessing();
		AsyncCmdDataTask task = newCmdTask();
		if ( task != null ) {
			task.setOnTaskCompletedListener(listener);
			task.setCmdData(this);
			task.doQuickExecute(username, password, gcmId);
		}
	}

	private void goLoginPage( boolean bFromUser ) {
		int nPage = MainPagerActivity.getCurrentPage();
		// Skips the redirect when already on the connecting or login page; the timeout message
		// appears only for logouts not started by the user.
		if ( nPage != MainPagerActivity.CONNECTING_PAGE && nPage != MainPagerActivity.LOGIN_PAGE ) {
			MainPagerActivity.setCurrentPage( MainPagerActivity.LOGIN_PAGE );
			if ( !bFromUser )
				MessageDialog.show( Resource.getString( R.string.trans_001_common_login_timeout ) );
		}
	}

	private class LogoutTask extends AsyncGetTask {
		private boolean mFromUser;
		LogoutTask( boolean bFromUser ) {
			mFromUser = bFromUser;
		}
		@Override protected String getAPI() {	return "auth/logout";	}
		@Override protected void doPostExecute( boolean bResult, JSONObject jsonObj) {
			// Runs whatever the server's result, so the local session always ends.
			setToken( "" );
			goLoginPage( mFromUser );
			// Drops the singleton reference so the next getInstance starts with default fields.
			loginToken = null;
		}

		// Wait up to 3 seconds for the P2P display to become idle before logging out
		@Override
		protected JSONObject doInBackground(String... params) {
			// After six checks the loop gives up and logs out even if the P2P display never
			// stopped.
			final int RETRY_MAX = 6;
			int retry_count = 0;
			while ( retry_count++ < RETRY_MAX ) {
				if ( P2pDisplay.state == P2pDisplay.P2P_STATE_STOP ) {
					break;
				}
				try {
					Thread.sleep( 500 );
				} catch ( InterruptedException e ) {
					e.printStackTrace();
				}
			}
			return super.doInBackground(params);
		}
	}

	public void logout( boolean bFromUser, String strSrc ) {
		Log.i( "[Logout]", "from " + strSrc );
		LoginTimeout.removeCheck();
		notifyLogoutListener();
		// Without a token there is no server session to end, so it only navigates to the login
		// page.
		if ( token.isEmpty() == false ) {
			LogoutTask at = new LogoutTask( bFromUser );
			at.setOnTaskStatusListener( MainPagerActivity.getOnTaskStatusListener() );
			at.doQuickExecute();
		} else {
			goLoginPage( bFromUser );
		}
		// Runs on both branches, right after the logout task is started.
		CmdData.clearAll();
	}
}
