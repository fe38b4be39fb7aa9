/*
 * Drives the login screen. It fills the account fields from remembered settings. The login button
 * saves or clears the remembered credentials, switches to the connecting page and calls
 * LoginToken.login. loginLisener accepts only panel XML versions 2, 3 and 8 and hands those to
 * ConnectingPage.startConnect; any other result returns to the login page with a message. The
 * screen hosts a sliding-up panel whose non-swipeable pager holds the forgot-password and submit
 * pages. onResume schedules an automatic login when the app was opened from a doorbell push.
 */
package com.garlenex.homeportal.main.login;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.AESCrypt;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.component.NonSwipeableViewPager;
import com.garlenex.homeportal.main.data.Config;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.data.Util;
import com.garlenex.homeportal.main.flavor.FlavorFactory;
import com.garlenex.homeportal.main.gcm.GcmMain;
import com.garlenex.homeportal.main.home.HomeFragment;
import com.garlenex.homeportal.parser.OnTaskCompleted;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

public class LoginMainFragment extends Fragment {

	/**
	 * Pager index of the forgot-password page, also used as the adapter's case label; index 1 is
	 * the submit page.
	 */
	private static final int SHOW_FORGOT_PASSWORD = 0;

	/**
	 * Set in onCreateView; notifyOnPageChanged uses it to refill the fields.
	 */
	private static LoginMainFragment mInstance;
	/**
	 * pushRunnable is posted here in onResume and removed in onPause.
	 */
	private Handler pushHandler = new Handler();
	
	private View rootView=null;
	private SlidingUpPanelLayout layoutSliding = null;
	/**
	 * Default height until LanguageFragment reports its measured height through
	 * setLanguagePanelHeight.
	 */
	private int nLanguagePanelHeight = 200;
	private String[] LanguageID = {"auto", "en", "zh_TW"};
	
	private LoginToken loginToken = LoginToken.getInstance();

	Button btn_Login = null;

	public SlidingUpPanelLayout getSlidingPanel()
	{
		return layoutSliding;
	}
	
	public void setLanguagePanelHeight(int nHeight) {
		nLanguagePanelHeight = nHeight;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInstance = this;
		
		rootView = inflater.inflate(R.layout.login_main_fragment, container, false);
		initSlidingUpPanel();
		
		initForgotPassword();
		// Must come after inflation because it reads widgets from rootView.
		recallPassword();	// show remembered user data
		
		////////////////////////////////////////////////////////////
		// Show Logo or string from resource
		////////////////////////////////////////////////////////////
		int LogoResID = Resource.getResourceId("login_logo", "drawable");
		// A nonzero id for a drawable named login_logo replaces the text title with that image.
		if (LogoResID != 0) {
			TextView textLogin1 = (TextView) rootView.findViewById(R.id.textViewLoginTitle1);
			if (textLogin1 != null) {
				textLogin1.setVisibility(View.GONE);
			}
			ImageView imgLogin = (ImageView) rootView.findViewById(R.id.imageViewLoginTitle);
			if (imgLogin != null) {
				imgLogin.setImageResource(LogoResID);
				imgLogin.setVisibility(View.VISIBLE);
			}
		}
		////////////////////////////////////////////////////////////
		
		TextView textVer = (TextView) rootView.findViewById(R.id.textViewVer);
		if(textVer!=null)
			textVer.setText( MainPagerActivity.getVersionName() +"."+MainPagerActivity.getApplicationFlavor());
		
		btn_Login = (Button)rootView.findViewById(R.id.btn_login);
		if (btn_Login!=null)
		{
			btn_Login.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					performLogin();
					// These run right after the login request starts, so a manual login always
					// lands on the security tab and clears any pending push routing.
					HomeFragment.setCurrentTab(HomeFragment.TAB_SECURITY);
					MainPagerActivity.setPushType(MainPagerActivity.PUSH_OTHERS);
				}
				
			});
		}

		ToggleButton tRemember = (ToggleButton) rootView
				.findViewById(R.id.toggle_remember_me);
		if (tRemember != null) {
			tRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Any toggle change immediately saves the current field contents along with
					// the flag.
					rememberPassword();
				}
			});
		}
		
		// Runs after the shared setup, so a flavor can change any view configured above.
		FlavorFactory.getFlavorInstance().onPost_LoginMainFragment_onCreateView(this, rootView);
		
		// p2p
		if (MainPagerActivity.getApplicationFlavor().equals("ga")) {
			ImageView logo = (ImageView) rootView.findViewById(R.id.app_logo);
			if (logo != null) {
				logo.setVisibility(View.VISIBLE);
			}
			View p2pLayout = rootView.findViewById(R.id.p2p_layout);
			if (p2pLayout != null) {
				p2pLayout.setVisibility(View.VISIBLE);
			}
			
			ToggleButton toggleP2p = (ToggleButton) rootView.findViewById(R.id.toggle_p2p);
			if (toggleP2p != null) {
				toggleP2p.setVisibility(View.VISIBLE);
				toggleP2p.setChecked(Util.getP2pEnable());
				toggleP2p.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Util.setP2pEnable(isChecked);
					}
				});
			}
		}
		return rootView;
	}
	
	/**
	 * Reads the fields through rememberPassword, so remember-me state is saved on every login
	 * attempt. It switches to the connecting page before the request so that page shows while
	 * login runs; the result arrives in loginLisener.
	 */
	private void performLogin() {
		String[] userPass = rememberPassword();
		MainPagerActivity.setCurrentPage(MainPagerActivity.CONNECTING_PAGE);
		String gcmId =GcmMain.getGCMRegisterId();
		
		LoginToken.getInstance().login(userPass[0], userPass[1],gcmId, loginLisener);
	}

	public void onResume() {
		 Log.e("DEBUG", "onResume of HomeFragment");
		 super.onResume();
		 // Waits 500 ms before checking whether a push opened the app.
		 pushHandler.postDelayed(pushRunnable, 500);
	}

	@Override
	public void onPause() {
		super.onPause();
		// the next onResume posts it again
		pushHandler.removeCallbacks(pushRunnable);
	}
	public Runnable pushRunnable = new Runnable() {
		@Override
		public void run() {
				// log in automatically when opened from a push notification
				if ((MainPagerActivity.getPushType() == MainPagerActivity.PUSH_DOORBELL) || (MainPagerActivity.getPushType() == MainPagerActivity.PUSH_DOORBELL_EVENT)) {
					performLogin();
				}
		}
	};
	
	public OnTaskCompleted loginLisener = new OnTaskCompleted() {
		@Override
		public void onTaskCompleted(boolean success, int code, String message) {
			if (success) {
				int nVer = LoginToken.getInstance().getXmlVersion();

				// Supported panel XML versions; for example, version 5 shows the unsupported-panel
				// message and returns to the login page.
				if (nVer == 2 || nVer == 3 || nVer == 8) {
					ConnectingPage.getInstance().startConnect();
					// Returning skips the switch back to the login page; ConnectingPage later
					// moves to the home page.
					return;
				}
				else {
					MessageDialog.show(R.string.trans_003_panel_error_unsupported_panel);
					// Push Notification: Clear Flag While Login Failed
					MainPagerActivity.setPushType(MainPagerActivity.PUSH_OTHERS);
				}

			} else {
				// A code of -1 with a non-empty message shows the server's text; otherwise the
				// generic failure string is shown.
				if (code == -1 && !message.isEmpty())
					MessageDialog.show(message);
				else
					MessageDialog.show(R.string.trans_006_login_failed);

				// Push Notification: Clear Flag While Login Failed
				MainPagerActivity.setPushType(MainPagerActivity.PUSH_OTHERS);
			}
			// Reached after a failed login and after an unsupported panel version.
			MainPagerActivity.setCurrentPage(MainPagerActivity.LOGIN_PAGE);
		}
	};

	
	
	private String getLanguageString(String strLangID) {
		return Resource.getStringResourceByName("language_" + strLangID);
	}
	
	////////////////////////////////////////
	// Show Sliding Panel from down to up
	// for ForgotPassword
	////////////////////////////////////////
	private void initSlidingUpPanel() {
		
		layoutSliding = (SlidingUpPanelLayout) rootView.findViewById(R.id.login_sliding_layout);
		
		if (layoutSliding != null) {
			layoutSliding.setCoveredFadeColor(0x20000000);
			// With touch disabled, the panel opens and closes only from code: the forgot-password
			// link, the cancel buttons and a language choice.
			layoutSliding.setTouchEnabled(false);
		}
		
		// The child fragment manager makes the pager's pages belong to this fragment.
		AppSectionsPagerAdapter mSlidingPanelPagerAdapter = new AppSectionsPagerAdapter(getChildFragmentManager());
		NonSwipeableViewPager mViewPager = (NonSwipeableViewPager)rootView.findViewById(R.id.pagerSlidingPanel);
		mViewPager.setAdapter(mSlidingPanelPagerAdapter);
	}
	
	private void setSlidingPanelMode(int nShow) {
		// Finds the pager through the activity rather than rootView and switches pages without
		// animation.
		NonSwipeableViewPager vp = (NonSwipeableViewPager) getActivity().findViewById(R.id.pagerSlidingPanel);
		if (vp != null)
			vp.setCurrentItem(nShow, false);
	}
	
	private void initForgotPassword() {
		if (rootView != null) {
			TextView text_ForgotPassword = (TextView) rootView.findViewById(R.id.textViewForgotPassword);
			if (text_ForgotPassword != null) {
				text_ForgotPassword.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (layoutSliding != null) {
							// The user ID is copied before the page is shown, so the form opens
							// with the current account text.
							ForgotPasswordFragment.notifyUpdateUserID();
							setSlidingPanelMode(SHOW_FORGOT_PASSWORD);
							layoutSliding.setPanelState(PanelState.EXPANDED);
						}
					}
				});
			}
		}
	}
	
	////////////////////////////////////////
	// UserID & Password
	////////////////////////////////////////
	private void recallPassword() {
		if (rootView != null) {
			EditText editAccount = (EditText) rootView.findViewById(R.id.edit_account);
			EditText editPassword = (EditText) rootView.findViewById(R.id.edit_password);
			
			boolean bRememberMe = Config.getInst().getBoolean(Config.REMEMBER_USER);
			
			ToggleButton tRemember = (ToggleButton) rootView.findViewById(R.id.toggle_remember_me);
			if (tRemember != null)
				tRemember.setChecked(bRememberMe);

			String strUser = "";
			String strPass = "";
			if (bRememberMe) {
				strUser = Config.getInst().getString(Config.USER_ID);
				String strCrypt = Config.getInst().getString(Config.PASSWORD);
                // If decryption fails, the password field stays empty.
                try { strPass = AESCrypt.decrypt(strCrypt); }
                catch (Exception e) { e.printStackTrace(); }
			}
			
			if (editAccount != null)
				editAccount.setText(strUser);
			if (editPassword != null)
				editPassword.setText(strPass);
		}
	}
	
	/**
	 * Returns the typed user and password whether or not remember-me is on; when it is off, the
	 * stored user and password are overwritten with empty strings. With no view, it saves nothing
	 * and returns two empty strings.
	 */
	private String[] rememberPassword() {
		String[] userPass = {"", ""};
		boolean bRememberMe = false;
		if (rootView != null) {
			EditText editAccount = (EditText) rootView.findViewById(R.id.edit_account);
			EditText editPassword = (EditText) rootView.findViewById(R.id.edit_password);
			
			if (editAccount != null)
				userPass[0] = editAccount.getText().toString();
			if (editPassword != null)
				userPass[1] = editPassword.getText().toString();
			
			ToggleButton tRemember = (ToggleButton) rootView.findViewById(R.id.toggle_remember_me);
			if (tRemember != null)
				bRememberMe = tRemember.isChecked();

	        String encryptedData = "";
	        // If encryption fails, an empty password is stored.
	        try { encryptedData = AESCrypt.encrypt(userPass[1]); }
	        catch (Exception e) { e.printStackTrace(); }
			
			Config.getInst().setBoolean(Config.REMEMBER_USER, bRememberMe);
			Config.getInst().setString(Config.USER_ID, bRememberMe ? userPass[0] : "");
			Config.getInst().setString(Config.PASSWORD, bRememberMe ? encryptedData : "");
			Config.getInst().saveConfig();
		}
		return userPass;
	}
	
	public String getUserID() {
		if (rootView != null) {
			EditText editUserID = (EditText) rootView.findViewById(R.id.edit_account);
			if (editUserID != null)
				return editUserID.getText().toString();
		}
		// Null when no view exists or the account field is missing.
		return null;
	}
	
	/**
	 * Creates a new page on each getItem call. Positions 0 and 1 are the only ones used because
	 * getCount is 2; any other index would return null.
	 */
	public static class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {
		
		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			switch(i) {
			case SHOW_FORGOT_PASSWORD:
				fragment = new ForgotPasswordFragment();
				break;
			case 1:
				fragment = new SubmitFragment(); 
				break;
			}
			return fragment;
		}
		
		@Override
		public int getCount() {
			return 2;
		}		
	}
	
	/**
	 * Reloads the remembered user and password into the fields of the newest login page; it does
	 * nothing before that page's view exists.
	 */
	public static void notifyOnPageChanged() {
		if (mInstance != null)
			mInstance.recallPassword();
	}
}
