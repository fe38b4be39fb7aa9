/*
 * Adds a device bypass page for this flavor. The main-menu entry reloads mBypassList from
 * PanelDevice and opens the detail page, where BypassItemAdapter draws one checkbox row per
 * device. Each toggle is stored in mSetBypassList as a device_id/temp_bypass pair and also written
 * onto the Device. The Bypass button opens a four-digit PIN keypad. When four digits are entered,
 * CheckPinCode asks the panel to check them, and only on success does it send the pending changes
 * with requestBypass, together with the warning-beep mute flag. The menu click uses rootView and
 * bypassItemAdapter, which are set when the detail page view is created.
 */
package com.garlenex.homeportal.main.flavor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.data.ErrorMessage;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.drawer.MenuDetailFragment;
import com.garlenex.homeportal.main.drawer.MenuMainFragment;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.garlenex.homeportal.parser.AsyncPutTask;
import com.garlenex.homeportal.parser.OnTaskStatus;
import com.garlenex.homeportal.parser.panel.PanelDevice;
import com.garlenex.homeportal.parser.panel.PanelSetting;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlavorGA extends FlavorBase {
	/**
	 * Shared by every PIN check and bypass request. It shows the activity's loading dialog while a
	 * task runs and hides it when the task completes. It does nothing when no dialog exists, and
	 * it ignores the result arguments.
	 */
	private static OnTaskStatus taskStatusListener = new OnTaskStatus() {
		@Override
		public void onTaskStart() {
			if ( MainPagerActivity.getLoadingDialog() != null )
				MainPagerActivity.getLoadingDialog().startLoading();			
		}
		
		@Override
		public void onTaskCompleted(boolean bOK,int httpResponseCode,String errorMessage) {	
			if ( MainPagerActivity.getLoadingDialog() != null )
				MainPagerActivity.getLoadingDialog().stopLoading();
		}
	};

	/**
	 * Rows shown by BypassItemAdapter. The list is refilled from PanelDevice on each menu click,
	 * and each Device also carries this page's temp_bypass string.
	 */
	private List<Device> mBypassList = new ArrayList<Device>();
	private RelativeLayout mKeypad_layout = null;
	private View rootView = null;

	/**
	 * The four PIN dots; the dot at index n shows the entered image once n+1 digits have been
	 * typed.
	 */
	private ImageView[] pincode = new ImageView[4];
	/**
	 * Digits typed so far, never more than four; CheckPinCode builds its request path from this
	 * buffer.
	 */
	private StringBuffer pincodeString = new StringBuffer();
	/**
	 * Mirrors the warning-beep checkbox and picks the second argument of requestBypass: "1" when
	 * checked, "0" otherwise.
	 */
	private boolean warningBeepMute = false;
	
	/**
	 * Pending changes as {device_id, temp_bypass} objects. There is at most one entry per device,
	 * because bypassListener replaces an existing entry with the same id.
	 */
	private JSONArray mSetBypassList;
	
	private BypassItemAdapter bypassItemAdapter;

	@Override
	public void onPost_MenuMainFragment_onCreateView(MenuMainFragment fragment, View view) {
		super.onPost_MenuMainFragment_onCreateView(fragment, view);

		final RelativeLayout device_pass = (RelativeLayout) view.findViewById(R.id.device_bypass_layout);
		if ( device_pass != null ) {
			device_pass.setVisibility(View.VISIBLE);

			device_pass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final MenuMainFragment menuMain = MenuMainFragment.getInstance();
					if ( menuMain != null ) {
						// Reload the rows and rebuild the page, then start an empty change list so
						// toggles left from an earlier visit are dropped before
						// goMenuDetailPage(5) is called.
						mBypassList.clear();
						mBypassList.addAll(PanelDevice.getInstance().getStatusListExclude24());
						bypassItemAdapter.notifyDataSetChanged();
						// mSetBypassList is used for keeping the changed device's id of bypassed.
						updateBypassPage(rootView);
						mSetBypassList = new JSONArray();
						menuMain.goMenuDetailPage(5);
					}
				}
			});
		}

		// Gives mSetBypassList a value before any row is drawn, since getView and bypassListener
		// read its length.
		mSetBypassList = new JSONArray();
	}

	@Override
	public void onPost_MenuDetailFragment_onCreateView(MenuDetailFragment fragment, View view) {
		super.onPost_MenuDetailFragment_onCreateView(fragment, view);
		// Kept so the menu click can rebuild this page later.
		rootView = view;
		updateBypassPage(rootView);
	}

	/**
	 * Called on each detail-page creation and on each menu click. It resets the keypad, attaches a
	 * new adapter over mBypassList and reloads the beep checkbox from PanelSetting.
	 */
	private void updateBypassPage(View rootView) {
		final ListView listView = (ListView) rootView.findViewById(R.id.bypass_list);
		// init For Keyboard
		this.initKeypadView(rootView);
		
		if ( listView != null ) {
			bypassItemAdapter = new BypassItemAdapter();
			listView.setAdapter(bypassItemAdapter);
		}

		final Button btnBypass = (Button) rootView.findViewById(R.id.btn_bypass);
		if ( btnBypass != null ) {
			btnBypass.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							invokeKeyPad();
						}
					});
		}

		// The checkbox is set from warningSndMute before its listener is attached. The listener
		// only updates warningBeepMute, which takes effect when a PIN check succeeds.
		final CheckBox warningBeep = (CheckBox) rootView.findViewById(R.id.warning_beep);
		if ( warningBeep != null ) {

			if( PanelSetting.getInstance().warningSndMute().equals("1"))
			{
				warningBeepMute = true;
				warningBeep.setChecked(true);
			}
			else
			{
				warningBeep.setChecked(false);
				warningBeepMute = false;
			}

			warningBeep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if ( isChecked ) {
						// disabled set by user manually
						warningBeepMute = true;
					} else {
						// enabled set by user manually
						warningBeepMute = false;
					}
				}
			});
		}
	}
	
	/**
	 * Runs on each toggle. It builds {device_id, temp_bypass}, then either replaces the entry with
	 * that id in mSetBypassList or appends it, so toggling device 7 on, off and on leaves one
	 * entry {7, 1}. It also writes temp_bypass into the Device so redrawn rows keep the state.
	 */
	private CompoundButton.OnCheckedChangeListener bypassListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			JSONObject data;
			BypassTagInfo tagInfo = (BypassTagInfo) buttonView.getTag();

			data = new JSONObject();
			if ( isChecked ) {
				try {
					data.put("device_id", tagInfo.mDeviceId);
					data.put("temp_bypass", 1);

					boolean isExist = false;
					String deviceId = "";
					for ( int i = 0; i < mSetBypassList.length(); i++ ) {
						deviceId = mSetBypassList.getJSONObject(i).getString("device_id");
						if ( deviceId.equals(tagInfo.mDeviceId) ) {
							isExist = true;
							mSetBypassList.put(i, data);
							break;
						}
					}

					if ( !isExist )
						mSetBypassList.put(data);

					// A checked row loses the error background; the unchecked branch puts it back.
					mBypassList.get(tagInfo.mPosition).put("temp_bypass", "1");
					if ( tagInfo.mLayout != null )
						tagInfo.mLayout.setBackgroundColor(Color.TRANSPARENT);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {				
				try {
					data.put("device_id", tagInfo.mDeviceId);
					data.put("temp_bypass", 0);

					boolean isExist = false;
					String deviceId = "";
					for ( int i = 0; i < mSetBypassList.length(); i++ ) {
						deviceId = mSetBypassList.getJSONObject(i).getString("device_id");
						if ( deviceId.equals(tagInfo.mDeviceId) ) {
							isExist = true;
							mSetBypassList.put(i, data);
							break;
						}
					}

					if ( !isExist )
						mSetBypassList.put(data);

					mBypassList.get(tagInfo.mPosition).put("temp_bypass", "0");
					// Unchecking restores the error background only for a device whose
					// isErrorStatus1 is true.
					if ( mBypassList.get(tagInfo.mPosition).isErrorStatus1() && tagInfo.mLayout != null )
						tagInfo.mLayout.setBackgroundColor(Resource.getColor(R.color.device_error_list_bg));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Rows are read straight from mBypassList by position; getItem and getItemId only return
	 * placeholders.
	 */
	class BypassItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			int count = 0;

			if ( mBypassList != null )
				count = mBypassList.size();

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
			// Inflates a new row on each call instead of reusing convertView, so every row gets a
			// fresh checkbox with no listener yet.
			final LayoutInflater inflater = (LayoutInflater) MenuDetailFragment.mInstance.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.menu_bypass_listitem, parent, false);
			String area;
			String zone;
			String deviceId;
			String isBypass;
			String isTempBypass;

			final CheckBox bypass = (CheckBox) view.findViewById(R.id.check_bypass);
			final LinearLayout layoutSensor = (LinearLayout) view.findViewById(R.id.bypass_item);

			if ( bypass != null ) {

				area = mBypassList.get(position).get("area");
				zone = mBypassList.get(position).get("no");
				deviceId = mBypassList.get(position).get("device_id");
				isBypass = mBypassList.get(position).get("bypass");
				isTempBypass = mBypassList.get(position).get("temp_bypass");

				// Checked when the device is either bypassed already or has a pending temp bypass;
				// a change made on this page and not yet sent wins over the panel's state.
				if ( isBypass.equals("1") || isTempBypass.equals("1") )
					bypass.setChecked(true);
				else
					bypass.setChecked(false);
				// For example, bypass "1" with a pending {device_id, temp_bypass: 0} draws the box
				// unchecked.
				for ( int i = 0; i < mSetBypassList.length(); i++ )
					if ( mSetBypassList.optJSONObject(i).optString("device_id").equals(deviceId) )
						bypass.setChecked(mSetBypassList.optJSONObject(i).optInt("temp_bypass") == 1);

				// The tag and listener are set after the checked state, so drawing a row does not
				// record a change.
				bypass.setTag(new BypassTagInfo(position, area, zone, deviceId, layoutSensor));
				bypass.setOnCheckedChangeListener(bypassListener);

			}

			// Error rows get the error background regardless of the checkbox; bypassListener later
			// clears or restores it.
			if ( mBypassList.get(position).isErrorStatus1() && layoutSensor != null )
				layoutSensor.setBackgroundColor(Resource.getColor(R.color.device_error_list_bg));

			TextView deviceName = (TextView) view.findViewById(R.id.device_name);
			if ( deviceName != null )
				deviceName.setText(getStrNameOrAreaZone(mBypassList.get(position)));

			TextView deviceFault = (TextView) view.findViewById(R.id.device_fault);
			if ( deviceFault != null ) {
				// Joins the fault and open texts with ", ". Fault F and open O give "F, O", either
				// one alone gives just that text, and neither gives an empty text.
				String status = "";
				if ( !mBypassList.get(position).getStrStatusFault().equals("") )
					status = mBypassList.get(position).getStrStatusFault();

				if ( !mBypassList.get(position).getStrStatusOpen().equals("") ) {
					if ( !status.equals("") )
						status += ", " + mBypassList.get(position).getStrStatusOpen();
					else
						status = mBypassList.get(position).getStrStatusOpen();
				}
				deviceFault.setText(status);
			}
			return view;
		}
	}

	/**
	 * Falls back to area and zone when the name is null or empty. Area "2" and zone "5" give the
	 * area label, then "2 ", then the zone label, then "5".
	 */
	private String getStrNameOrAreaZone(final Device data) {
		String name = data.get("name");
		if ( name == null || name.equals("") ) {
			String area = data.get("area");
			String zone = data.get("no");

			name =
					(Resource.getString(R.string.trans_001_common_area) + area + " ") +
					(Resource.getString(R.string.trans_001_common_zone) + zone);
		}
		return name;
	}

	/**
	 * Requests panel/device and refreshes the adapter only when the reply holds a data array.
	 */
	private class GetByPassDevice extends AsyncGetTask {
		@Override
		protected String getAPI() {
			return "panel/device";
		}

		@Override
		protected void doPostExecute(boolean bOK, final JSONObject jsonObj) {
			if ( bOK )
				try {
					jsonObj.getJSONArray("data");
					bypassItemAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * PUT to panel/device with no keys and no reply handling.
	 */
	protected class SyncDeviceStatus extends AsyncPutTask {
		@Override
		protected String getAPI() {
			return "panel/device";
		}

		@Override
		protected String[] getKeys() {
			final String[] strParam = {};
			return strParam;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void doPostExecute(boolean bOK, final JSONObject jsonObj) {
		}
	}

	// Keyboard //////////////////////////////////////////////////////////////////////////////////////////////////

	private void initKeypadView(View view) {

		// The keypad starts hidden and disabled until invokeKeyPad shows it.
		this.mKeypad_layout = (RelativeLayout) view.findViewById(R.id.bypass_keypad);
		this.mKeypad_layout.setEnabled(false);
		this.mKeypad_layout.setVisibility(View.GONE);

		// Digit buttons pass their index 0-9, while delete and cancel use 99 and 98, the values
		// KeypadButtonListener tests for.
		final int[] numID = { R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7,
				R.id.num8, R.id.num9 };
		for ( int i = 0; i < numID.length; i++ ) {
			Button btn = (Button) view.findViewById(numID[i]);
			if ( btn != null )
				btn.setOnClickListener(new KeypadButtonListener(i));
		}

		final Button keypadBtn_delete = (Button) view.findViewById(R.id.delete);
		keypadBtn_delete.setOnClickListener(new KeypadButtonListener(99));

		final Button keypadBtn_cancel = (Button) view.findViewById(R.id.cancel);
		keypadBtn_cancel.setOnClickListener(new KeypadButtonListener(98));

		this.pincode[0] = (ImageView) view.findViewById(R.id.pincode1);
		this.pincode[1] = (ImageView) view.findViewById(R.id.pincode2);
		this.pincode[2] = (ImageView) view.findViewById(R.id.pincode3);
		this.pincode[3] = (ImageView) view.findViewById(R.id.pincode4);
	}

	private class KeypadButtonListener implements View.OnClickListener {
		int mPressedValue = -1;

		public KeypadButtonListener(int value) {
			this.mPressedValue = value;
		}

		@Override
		public void onClick(View v) {
			// Input is accepted only below four digits. Cancel (98) clears the dots and digits and
			// hides the keypad. Delete (99) drops the last digit and resets its dot. Any other
			// value is appended and its dot filled. For example, 1, 2, 3, delete, 7, 8 gives
			// "1278".
			if ( pincodeString.length() != 4 ) {
				switch ( mPressedValue ) {
					case 98:
						for ( int i = 0; i < pincode.length; i++ )
							pincode[i].setImageResource(R.drawable.pincode_point);
						pincodeString.delete(0, pincodeString.length());
						mKeypad_layout.setVisibility(View.INVISIBLE);
						break;
					case 99:
						if ( pincodeString.length() != 0 ) {
							pincodeString.delete(pincodeString.length() - 1, pincodeString.length());
							pincode[pincodeString.length()].setImageResource(R.drawable.pincode_point);
						}
						break;
					default:
						pincodeString.append(mPressedValue);
						break;
				}
				if ( mPressedValue != 99 && mPressedValue != 98 ) {
					pincode[pincodeString.length() - 1].setImageResource(R.drawable.pincode_point_entered);
				}
			}
			// Reaching four digits hides the keypad, resets the dots and starts the PIN check.
			// pincodeString stays at four digits until invokeKeyPad clears it.
			if ( pincodeString.length() == 4 ) {

				// real 4 digit
				mKeypad_layout.setVisibility(View.GONE);

				for ( int i = 0; i < pincode.length; i++ )
					pincode[i].setImageResource(R.drawable.pincode_point);

				// update bypass change, and bypass pincode help to check valid or not.
				final CheckPinCode checkPinCode = new CheckPinCode();
				checkPinCode.setOnTaskStatusListener(taskStatusListener);
				checkPinCode.execute();
			}
		}
	}

	/**
	 * Called by the bypass button; it shows the keypad and clears any earlier digits.
	 */
	public void invokeKeyPad() {
		this.mKeypad_layout.setVisibility(View.VISIBLE);
		pincodeString.delete(0, pincodeString.length());
	}

	/**
	 * GETs panel/pin_code/<digits>. Success sends the pending bypass list with the mute flag, and
	 * failure shows the wrong master code message.
	 */
	private class CheckPinCode extends AsyncGetTask {

		@Override
		protected String getAPI() {
			return "panel/pin_code/" + pincodeString.toString();
		}

		@Override
		protected void doPostExecute(boolean bOK, final JSONObject jsonObj) {
			if ( bOK == true )
			{
				if ( warningBeepMute == true )
				{
					PanelDevice.getInstance().requestBypass(mSetBypassList, "1", taskStatusListener);
				}
				else
				{
					PanelDevice.getInstance().requestBypass(mSetBypassList, "0", taskStatusListener);
				}
			}
			else
			{
				ErrorMessage.show(Resource.getString(R.string.trans_003_panel_wrong_master_code));
			}
		}
	}

	/**
	 * Attached to each row's checkbox so bypassListener can find the Device by position, its id
	 * for the change list, and the row layout to recolor.
	 */
	private class BypassTagInfo {
		public int mPosition;
		public String mArea;
		public String mZone;
		public String mDeviceId;
		public View mLayout;

		public BypassTagInfo(int pos, String area, String zone, String deviceId, View layout) {
			this.mArea = area;
			this.mZone = zone;
			this.mDeviceId = deviceId;
			this.mPosition = pos;
			this.mLayout = layout;
		}
	}

}
