/*
 * Walks the user through a fixed sequence of screens that joins a device to a home Wi-Fi network
 * through the API at DEVICE_AP_URL. Each setupXxx method swaps in its layout, records the step in
 * setuProgress and wires its buttons, and the shared nextListener uses that step to pick the next
 * screen. The network steps chain one request after another: scan for access points, send the
 * chosen network and password, register the device name with the panel MAC, save the network
 * settings, then reset the device. Any failed request shows a dialog whose OK restarts from the
 * scan. The chosen entry, the password field and the scan result are kept in fields so later
 * requests can reuse them.
 */
package com.garlenex.homeportal.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.auth.LoginToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupWizardActivity extends Activity {
	/** The device's own access-point API, which both setup wizards call (here: this machine). */
	static final String DEVICE_AP_URL = "http://127.0.0.1:18081/";

	/**
	 * Step identifiers stored in setuProgress; nextListener and onBackPressed compare against
	 * them, so each value must stay distinct.
	 */
	private static final int SETUP_INFO_1 = 1;
	private static final int SETUP_INFO_2 = 2;
	private static final int SETUP_INFO_3 = 3;
	private static final int SETUP_CONNECTING_VDP = 4;
	private static final int SETUP_LIST_WIFI_AP = 5;
	private static final int SETUP_ENTER_PASSWORD = 6;
	private static final int SETUP_VDP_CONNECTING_WIFI = 7;
	private static final int SETUP_VDP_LEARNING = 8;
	private static final int SETUP_ENTER_DEVICE_NAME = 9;
	private static final int SETUP_FINISHED = 10;

	/**
	 * Current wizard step; it is set by whichever setupXxx method ran last and drives both the
	 * Next button and the back-key handling.
	 */
	private int setuProgress = 0;
	private EditText editTextPassword = null;
	private EditText editTextDeviceName = null;
	/**
	 * Latest scan result from GetWifiAP; it is replaced on every rescan and read by position when
	 * a list row is clicked.
	 */
	private JSONArray apList = null;
	/**
	 * The access point the user picked; its ssid, auth_mode and encryp_type are resent by both the
	 * connect request and the save request.
	 */
	private JSONObject apInfo = null;

	private ListView listView;
	private WifiAPItemAdapter wifiAPItemAdapter;
	/**
	 * MAC passed in by the starting Intent and sent as panel_mac during learning.
	 */
	private String mac = "";
	/**
	 * Waiting image of the current busy screen, kept so the failure handlers of the async tasks
	 * can stop its animation.
	 */
	private ImageView animationImg = null;
	/**
	 * True while the activity is stopped; every failure handler checks it and skips the error
	 * dialog so none is shown on a stopped screen.
	 */
	private boolean mStop = false;
	/**
	 * Retries used for the connect request; it is reset each time a scan starts.
	 */
	private int retryCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the Intent has extras but no "mac" entry, Bundle.getString returns null, so mac
		// becomes null rather than "".
		Intent i = getIntent();
		if (i != null) {
			if (i.getExtras() != null)
				mac = i.getExtras().getString("mac");
		}

		// The wizard always starts on the first info page, whatever step was left before.
		setupPage1();

		mStop = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mStop = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		mStop = true;
	}

	private void setupPage1() {
		setContentView(R.layout.setup_wizard1);

		Button btnNext = (Button) findViewById(R.id.setup_next);
		setuProgress = SETUP_INFO_1;
		if (btnNext != null) {
			btnNext.setOnClickListener(nextListener);
		}

		Button btnReset = (Button) findViewById(R.id.setup_reset);
		if (btnReset != null) {
			// Reset is the only way to reach page 2, because Next on page 1 jumps straight to page
			// 3.
			btnReset.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setupPage2();
				}
			});
		}
	}

	private void setupPage2() {
		setContentView(R.layout.setup_wizard2);

		Button btnNext = (Button) findViewById(R.id.setup_next);
		setuProgress = SETUP_INFO_2;
		if (btnNext != null) {
			btnNext.setOnClickListener(nextListener);
		}
	}

	private void setupPage3() {
		setContentView(R.layout.setup_wizard3);
		// The current login is ended here, before any device requests are made.
		LoginToken token = LoginToken.getInstance();
		token.logout(true, "Timeout");
		Button btnNext = (Button) findViewById(R.id.setup_next);
		setuProgress = SETUP_INFO_3;
		if (btnNext != null) {
			btnNext.setOnClickListener(nextListener);
		}
	}

	private void setupConnectingVDP() {
		// The request is started before the new layout is set; its result arrives later and
		// replaces this waiting screen with either the list or an error dialog.
		retryCount = 0;
		GetWifiAP getWifiAP = new GetWifiAP();
		getWifiAP.execute();

		setContentView(R.layout.setup_wizard_connect_vdp);

		setuProgress = SETUP_CONNECTING_VDP;

		ImageView waiting = (ImageView) findViewById(R.id.setup_waiting);
		animationImg = waiting;
		if (waiting != null) {
			Resource.startAnimation(waiting);
		}
	}

	private void setupShowWifiAP() {
		setContentView(R.layout.setup_list_network_ap);
		setuProgress = SETUP_LIST_WIFI_AP;

		listView = (ListView) findViewById(R.id.setup_wifi_ap_lv);
		if (listView != null) {
			// A fresh adapter is built over the current apList each time, so a rescan shows the
			// new results.
			wifiAPItemAdapter = new WifiAPItemAdapter(apList);
			listView.setAdapter(wifiAPItemAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						// Rows map one to one onto apList entries, so the clicked position indexes
						// the array directly; the adapter's getItem is not used.
						apInfo = apList.getJSONObject(position);
						setupEnterPassword();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			});
		}

		Button refresh = (Button) findViewById(R.id.setup_refresh);
		if (refresh != null) {
			refresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Refresh reruns the whole scan step, including its waiting screen and the
					// reset of the retry counter.
					setupConnectingVDP();
				}
			});
		}
	}

	/**
	 * Shows one row per scanned access point, with its SSID and a signal icon, reading straight
	 * from the JSONArray it was given.
	 */
	class WifiAPItemAdapter extends BaseAdapter {

		private JSONArray mApList;

		WifiAPItemAdapter(JSONArray apList) {
			mApList = apList;
		}

		@Override
		public int getCount() {
			// A null list gives zero rows, so an empty list is shown when the scan reply had no
			// "aps" array.
			int count = 0;
			if (mApList != null)
				count = mApList.length();

			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Recycled rows are reused and only inflated when none is offered; the text and icon
			// are then always overwritten.
			if (v == null) {
				v = inflater.inflate(R.layout.setup_wifi_ap_listitem, parent,
						false);
			}

			TextView ssid = (TextView) v.findViewById(R.id.setup_ssid);
			if (ssid != null) {
				try {
					ssid.setText(mApList.getJSONObject(position)
							.getString("ssid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			ImageView wifiLevel = (ImageView) v.findViewById(R.id.setup_wifi_level);
			try {
				// signal level comes as "value/max"; pick an icon per 25 steps
				String[] strLevel = mApList.getJSONObject(position).getString(
						"signal_level").split("/");
				// Example: "60/100" splits to "60", 60 / 25 = 2, so icon_db_wifi3; "30/100" gives
				// 1 and icon_db_wifi2; "10/100" gives 0 and icon_db_wifi1.
				if (strLevel[0] != null && !strLevel[0].isEmpty()){
					int level = Integer.valueOf(strLevel[0]);
					switch (level / 25) {
						case 0:
							wifiLevel.setImageResource(R.drawable.icon_db_wifi1);
							break;
						case 1:
							wifiLevel.setImageResource(R.drawable.icon_db_wifi2);
							break;
						case 2:
						default: // 75 and more: the strongest icon there is
							wifiLevel.setImageResource(R.drawable.icon_db_wifi3);
							break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return v;
		}
	}

	private void setupEnterPassword() {
		setContentView(R.layout.setup_enter_password);
		setuProgress = SETUP_ENTER_PASSWORD;

		Button btnNext = (Button) findViewById(R.id.setup_next);
		if (btnNext != null) {
			btnNext.setOnClickListener(nextListener);
		}

		editTextPassword = (EditText) findViewById(R.id.setup_password);

		TextView ssid = (TextView) findViewById(R.id.setup_sel_ssid_name);
		if (ssid != null) {
			try {
				ssid.setText(apInfo.getString("ssid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Button notMe = (Button) findViewById(R.id.setup_not_me);
		if (notMe != null) {
			notMe.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setupShowWifiAP();
				}
			});
		}
	}

	private void setupVDPConnectingWifi() {
		try {
			SetVDPConnection connection = new SetVDPConnection();
			// Values are in the same order as the seven keys in getKeys: ip_way "2", ssid,
			// auth_mode, the password as wpapsk, encryp_type, default_key_id "0", and the password
			// again as key.
			String[] strParms = { "2", apInfo.getString("ssid"),
					apInfo.getString("auth_mode"),
					editTextPassword.getText().toString(),
					apInfo.getString("encryp_type"), "0",
					editTextPassword.getText().toString() };
			connection.execute(strParms);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// As in the scan step, the request goes out first and this screen waits for
		// SetVDPConnection.onPostExecute to move on.
		setContentView(R.layout.setup_wizard_vdp_connect_wifi);
		setuProgress = SETUP_VDP_CONNECTING_WIFI;

		ImageView waiting = (ImageView) findViewById(R.id.setup_waiting);
		animationImg = waiting;
		if (waiting != null) {
			Resource.startAnimation(waiting);
		}
	}

	private void setupDeviceName() {
		setContentView(R.layout.setup_enter_device_name);
		setuProgress = SETUP_ENTER_DEVICE_NAME;

		Button btnNext = (Button) findViewById(R.id.setup_next);
		if (btnNext != null) {
			btnNext.setOnClickListener(nextListener);
		}

		// Kept so the Next handler can read the name when it starts learning.
		editTextDeviceName = (EditText) findViewById(R.id.setup_device_name);
	}

	private void setupFinish() {
		setContentView(R.layout.setup_finish);

		Button btnNext = (Button) findViewById(R.id.setup_next);
		setuProgress = SETUP_FINISHED;
		if (btnNext != null) {
			btnNext.setOnClickListener(nextListener);
		}
	}

	/**
	 * Shared by every screen's Next button; setuProgress decides the action, so each setupXxx
	 * method must set it before the user can press Next.
	 */
	private View.OnClickListener nextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (setuProgress) {
			// From page 1 or page 2, Next leads to page 3.
			case SETUP_INFO_1:
				setupPage3();
				break;
			case SETUP_INFO_2:
				setupPage3();
				break;
			case SETUP_INFO_3:
				setupConnectingVDP();
				break;
			case SETUP_LIST_WIFI_AP:
				setupEnterPassword();
				break;
			case SETUP_ENTER_PASSWORD:
				setupVDPConnectingWifi();
				break;
			case SETUP_VDP_CONNECTING_WIFI:
				setupDeviceName();
				break;
			case SETUP_ENTER_DEVICE_NAME:
				// The waiting image is looked up in the device-name layout and shown while
				// learning runs; this screen stays up until the request answers.
				ImageView waiting = (ImageView) findViewById(R.id.setup_waiting);
				if (waiting != null) {
					waiting.setVisibility(View.VISIBLE);
					Resource.startAnimation(waiting);
				}
				VDPLearning learning = new VDPLearning();
				// Lined up with VDPLearning's keys: panel_mac, then dev_name.
				String[] strParams = { mac,
						editTextDeviceName.getText().toString() };
				learning.execute(strParams);
				break;
			case SETUP_FINISHED:
				finish();
				break;
			}
		}

	};

	/**
	 * Sends the panel MAC and the device name; on result 1 it starts SaveVDPCondition with the
	 * same network values used to connect.
	 */
	private class VDPLearning extends AsyncPostTask {

		@Override
		protected String getAPI() {
			return "action/doLearn";
		}

		@Override
		protected String getBaseUrl() {
			return DEVICE_AP_URL;
		}

		@Override
		protected String[] getKeys() {
			String[] strParam = { "panel_mac", "dev_name" };
			return strParam;
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					int ret = result.getInt("result");
					if (ret == 1) {
						try {
							SaveVDPCondition savecondition = new SaveVDPCondition();
							// Same seven values as the connect request, rebuilt from apInfo and
							// the password field, which still hold the user's earlier choices.
							String[] strParms = {
									"2",
									apInfo.getString("ssid"),
									apInfo.getString("auth_mode"),
									editTextPassword.getText().toString(),
									apInfo.getString("encryp_type"),
									"0",
									editTextPassword.getText().toString() };
							savecondition.execute(strParms);
							return;
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Reached on a null reply, a result other than 1, or a missing "result" field.
			MessageDialog.setContext(SetupWizardActivity.this);
			if (!mStop) {
				MessageDialog.showOK(
						null,
						Resource.getString(R.string.trans_018_vdp_setup_wizard_learning_error_msg),
						null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setupConnectingVDP();
							}

						});
			}

		}

	}

	/**
	 * Saves the network settings on the device; on result 1 it goes on to ResetVDP, otherwise it
	 * offers a restart from the scan.
	 */
	private class SaveVDPCondition extends AsyncPostTask {

		@Override
		protected String getAPI() {
			return "action/wirelessPost";
		}

		@Override
		protected String getBaseUrl() {
			return DEVICE_AP_URL;
		}

		@Override
		protected String[] getKeys() {
			String[] strParam = { "ip_way", "ssid", "auth_mode", "wpapsk",
					"encryp_type", "default_key_id", "key" };
			return strParam;
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if (result != null) {
					int ret = result.getInt("result");
					if (ret == 1) {
						ResetVDP reset = new ResetVDP();
						reset.execute();
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			MessageDialog.setContext(SetupWizardActivity.this);
			if (!mStop) {
				MessageDialog.showOK(
						null,
						Resource.getString(R.string.trans_018_vdp_setup_wizard_error_msg),
						null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setupConnectingVDP();
							}

						});
			}
		}

	}

	/**
	 * Last request in the chain; only a result of 1 shows the finish page, and any other outcome
	 * sends the user back to the scan.
	 */
	private class ResetVDP extends AsyncGetTask {

		@Override
		protected String getAPI() {
			return "action/reset";
		}

		@Override
		protected String getBaseUrl() {
			return DEVICE_AP_URL;
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if (result != null) {
					int ret = result.getInt("result");
					if (ret == 1) {
						setupFinish();
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			MessageDialog.setContext(SetupWizardActivity.this);
			if (!mStop) {
				MessageDialog.showOK(
						null,
						Resource.getString(R.string.trans_018_vdp_setup_wizard_error_msg),
						null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setupConnectingVDP();
							}

						});
			}
		}

	}

	/**
	 * Fetches the site survey; on result 1 it shows the list, otherwise it stops the waiting
	 * animation and offers to rescan.
	 */
	private class GetWifiAP extends AsyncGetTask {

		protected String getBaseUrl() {
			return DEVICE_AP_URL;
		}

		protected String getAPI() {
			return "action/wlSiteSurveyList";
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if (result != null) {
					int ret = result.getInt("result");
					if (ret == 1) {
						try {
							// If "aps" is missing, apList keeps its previous value and the list
							// page is still shown.
							apList = result.getJSONArray("aps");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						setupShowWifiAP();
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The animation is stopped only on this failure path; on success the list layout
			// replaces the waiting screen.
			Resource.stopAnimation(animationImg);
			MessageDialog.setContext(SetupWizardActivity.this);
			if (!mStop) {
				MessageDialog.showOK(
						null,
						Resource.getString(R.string.trans_018_vdp_setup_wizard_error_msg),
						null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setupConnectingVDP();
							}

						});
			}
		}

	}

	private class SetVDPConnection extends AsyncPostTask {

		@Override
		protected String getBaseUrl() {
			return DEVICE_AP_URL;
		}

		@Override
		protected String getAPI() {
			return "action/wirelessConnect";
		}

		@Override
		protected String[] getKeys() {
			String[] strParam = { "ip_way", "ssid", "auth_mode", "wpapsk",
					"encryp_type", "default_key_id", "key" };
			return strParam;
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// A reply with a result other than 1 fails at once; only a null reply is retried.
				if (result != null) {
					int ret = result.getInt("result");
					if (ret == 1) {
						setupDeviceName();
						return;
					}
				} else if (result == null && retryCount < 2) {
					// no answer: retry 5 s later, at most twice; a delayed post, so the screen stays live
					retryCount++;

					// Handler() binds to the looper of the thread that calls it, so the retry runs
					// there after the delay and rebuilds the parameters from apInfo and the
					// password field at that moment.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							try {
								SetVDPConnection connection = new SetVDPConnection();
								String[] strParms = { "2",
										apInfo.getString("ssid"),
										apInfo.getString("auth_mode"),
										editTextPassword.getText().toString(),
										apInfo.getString("encryp_type"), "0",
										editTextPassword.getText().toString() };
								connection.execute(strParms);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, 5 * 1000);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached after two retries without a reply, on a non-1 result, or on a malformed
			// reply.
			Resource.stopAnimation(animationImg);
			MessageDialog.setContext(SetupWizardActivity.this);
			if (!mStop) {
				MessageDialog.showOK(
						null,
						Resource.getString(R.string.trans_018_vdp_setup_wizard_error_msg),
						null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setupConnectingVDP();
							}

						});
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Only the first page leaves directly; from any later step the user must confirm, and
		// confirming also ends the login.
		if (setuProgress == SETUP_INFO_1) {
			super.onBackPressed();
		} else {
			DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					LoginToken token = LoginToken.getInstance();
					token.logout(true, "back key");
					finish();
				}
			};

			// The cancel action is null, so cancelling just dismisses the dialog and the wizard
			// stays on its current step.
			MessageDialog.setContext(SetupWizardActivity.this);
			MessageDialog
					.showWizardOKCancel(
							getResources()
									.getString(
											R.string.trans_018_vdp_setup_wizard_dialog_exit_app),
							onOK, null, null, null);
		}
	}
}
