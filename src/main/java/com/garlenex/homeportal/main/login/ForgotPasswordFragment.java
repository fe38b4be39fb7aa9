/*
 * Provides the forgot-password form, which sits on page 0 of the login screen's sliding-panel
 * pager. When the view is created, the form takes the login page from the activity's current
 * fragment and copies the login page's account text into its user ID field. Submit sends the ID to
 * the "register/forgot" endpoint. On success the pager moves to page 1; on failure an error is
 * shown using the code and message from the response. Cancel collapses the sliding panel.
 */
package com.garlenex.homeportal.main.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.NonSwipeableViewPager;
import com.garlenex.homeportal.main.data.ErrorMessage;
import com.garlenex.homeportal.parser.AsyncGetTask;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment{
	
	/**
	 * Set in onCreateView so that the static notifyUpdateUserID reaches the newest instance; it is
	 * null before any view exists.
	 */
	private static ForgotPasswordFragment mInstance = null;
	private View viewForgot = null;
	/**
	 * Stays null if the activity's current fragment is not the login page, because the failed cast
	 * is swallowed below.
	 */
	private LoginMainFragment pageLogin = null;
	
	/**
	 * The login page calls this when the forgot-password link is tapped, so the form shows the
	 * account text typed so far. It does nothing before a view has been created.
	 */
	public static void notifyUpdateUserID() {
		if (mInstance != null)
			mInstance.updateUserID();
	}
	
	private void updateUserID() {
		TextView textUserID = (TextView) viewForgot.findViewById(R.id.edit_UserID);
		if (textUserID != null) {
			if (pageLogin != null) {
				textUserID.setText(pageLogin.getUserID());
			}
		}			
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInstance = this;
		viewForgot = inflater.inflate(R.layout.login_forgot_password_fragment, container, false);
		
		// If the current fragment cannot be cast, the exception is ignored and the user ID field
		// is not prefilled.
		try {
			pageLogin = (LoginMainFragment) ((MainPagerActivity)getActivity()).getCurrentFragment();
		} catch (Exception e) {}
		
		updateUserID();
		initCancelButton();
		initSubmitButton();
		
		return viewForgot;
	}
	
	private String getUserID() {
		TextView textUserID = (TextView) viewForgot.findViewById(R.id.edit_UserID);
		String strUser = textUserID.getText().toString();
		return strUser;
	}
	
	private void initSubmitButton() {
		Button btnSubmit = (Button) viewForgot.findViewById(R.id.btn_submit);
		if (btnSubmit != null) {
			btnSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty ID sends no request.
					if (!getUserID().isEmpty())
                            new registerForgot().showWaitingDialog().execute(getUserID());
				}
			});
		}			
	}
	
	private void initCancelButton() {
		TextView text_Cancel = (TextView) viewForgot.findViewById(R.id.textViewCancel);
		Button btn_Cancel = (Button) viewForgot.findViewById(R.id.btn_cancel_arrow);
		View.OnClickListener clickCancel = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on pageLogin having been set in onCreateView.
				SlidingUpPanelLayout layoutSliding = pageLogin.getSlidingPanel();
				if (layoutSliding != null) {
					layoutSliding.setPanelState(PanelState.COLLAPSED);
				}
			}
		};
		if (text_Cancel != null)
			text_Cancel.setOnClickListener(clickCancel);
		if (btn_Cancel != null)
			btn_Cancel.setOnClickListener(clickCancel);
	}
	
	/**
	 * The single key user_id pairs with the one argument passed to execute, which is the entered
	 * ID.
	 */
	private class registerForgot extends AsyncGetTask {
		@Override
		protected String getAPI() {
			return "register/forgot";
		}

		@Override
		protected String[] getKeys() {
			String[] strParam = { "user_id" };
			return strParam;
		}

		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
			if (bOK) {
				// Page 1 of this pager is the submit page created by the login page's adapter; the
				// switch is animated.
				NonSwipeableViewPager vp = (NonSwipeableViewPager) getActivity().findViewById(R.id.pagerSlidingPanel);
				if (vp != null)
					vp.setCurrentItem(1, true);
			} else {
				// Defaults for a failure response missing fields. The message is read first, so a
				// response that has a message but no code keeps the message and uses code 0.
				String strMsg = "";
				int code = 0;
				try {
					strMsg = jsonObj.getString("message");
					code = jsonObj.getInt("code");
				} catch (JSONException e) {
				}
				ErrorMessage.show(code, strMsg);
			}
		}
	}
}
