/*
 * Builds the detail side of the drawer menu: one inflated view holds seven page layouts, and
 * setPageNumber shows one of them. onCreateView wires the personal-info, password, notification
 * and about pages, then hands the view to the flavor hook. Avatar, UserReport and PanelInfo each
 * get a data listener, keyed by this class's simple name, that redraws the matching views. Radio
 * changes post report levels back through UserReport, and the password button posts through the
 * ChangePassword task. Flavor strings from MainPagerActivity decide which rows are hidden, and
 * setPageNumber needs onCreateView to have filled mPageLayout first.
 */
package com.garlenex.homeportal.main.drawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.component.NonSwipeableViewPager;
import com.garlenex.homeportal.main.data.OnDataChangeListener;
import com.garlenex.homeportal.main.flavor.FlavorFactory;
import com.garlenex.homeportal.main.gcm.GcmMain;
import com.garlenex.homeportal.parser.AsyncPostTask;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.panel.PanelInfo;
import com.garlenex.homeportal.parser.user.Avatar;
import com.garlenex.homeportal.parser.user.ExtraEmail;
import com.garlenex.homeportal.parser.user.UserReport;

import org.json.JSONObject;

public class MenuDetailFragment extends Fragment{
	private View rootView;
	public int pageNumber;
  	private LoginToken loginToken = LoginToken.getInstance();
   	private UserReport userReport = UserReport.getInstance();
   	private Avatar avatar = Avatar.getInstance();
   	private ExtraEmail extraEmail = ExtraEmail.getInstance();
  	
   	ExtraEmailAdapter infoAdapter;
   	/** Set while setReportRadio checks a button, so the radio listeners post no level. */
   	private boolean mSettingRadio = false;
	/**
	 * Page order is personal info 0, change password 1, notification 2, about 3, installer 4,
	 * bypass 5 and pincode 6; setPageNumber's index follows it.
	 */
	private final int[] mLayoutResID = {
			R.id.menu_personal_info_layout,
			R.id.menu_change_password_layout,
			R.id.menu_notification_setting_layout,
			R.id.menu_about_layout,
			R.id.menu_installer,
			R.id.menu_bypass,
			R.id.menu_pincode_setting
	};
	
	/**
	 * Public and static; it is set on each onCreateView, so it refers to the most recently created
	 * fragment and is null before any.
	 */
	public static MenuDetailFragment mInstance;
	
	private LinearLayout[] mPageLayout = new LinearLayout[mLayoutResID.length];
	
	public static MenuDetailFragment getInstance() {
		return mInstance;
	}
	
	/**
	 * Shows only the layout at pageNum. For example, 2 shows the notification page and hides the
	 * other six, while any value outside 0 to 6 hides all seven. Every entry must already be
	 * filled by onCreateView.
	 */
	public void setPageNumber(int pageNum) {
		for (int i=0; i<mPageLayout.length; i++) {
			mPageLayout[i].setVisibility(pageNum == i ? View.VISIBLE : View.GONE);
		}
	}
	
    private LayoutInflater mInflater;
    private ViewGroup mContainer;
	
	@Override
  	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInstance = this;
        mInflater = inflater;
        mContainer = container;

		rootView = inflater.inflate(R.layout.menu_detail_fragment, container, false);
		
		// Same IDs in the same order as mLayoutResID, which only sizes mPageLayout, so a change
		// must be made in both lists.
		int []nLayoutResID = {
			R.id.menu_personal_info_layout,
			R.id.menu_change_password_layout,
			R.id.menu_notification_setting_layout,
			R.id.menu_about_layout,
			R.id.menu_installer,
			R.id.menu_bypass,
			R.id.menu_pincode_setting
		};
		
		for (int i=0; i<nLayoutResID.length; i++) {
			mPageLayout[i] = (LinearLayout) rootView.findViewById(nLayoutResID[i]);
		}

		initBackButton(rootView);
		initPersonalLayout(rootView);
		initChangePasswordLayout(rootView);
		initNotificationLayout(rootView);
		initAboutLayout(rootView);
		
		// The flavor hook runs after every init step, so it sees the finished view and may change
		// it.
		FlavorFactory.getFlavorInstance().onPost_MenuDetailFragment_onCreateView(this, rootView);
		return rootView;
	}
	
	/**
	 * Uses the Avatar bitmap when there is one and the default logo otherwise; it is also run by
	 * the Avatar listener.
	 */
	private void updateAvatar() {
        ImageView personalIcon = (ImageView) rootView.findViewById(R.id.personal_icon);
		if (personalIcon != null && avatar.getBitmap() != null) {
    		personalIcon.setImageBitmap(avatar.getBitmap());
    	} else {
    		personalIcon.setImageResource(R.drawable.default_logo_2);
    	}
	}
	
	/**
	 * Returns the activity's menu pager to page 0 with animation and does nothing without a pager;
	 * the back row uses it.
	 */
	public void goMenuMainPage()
	{
		// back to main menu page
		NonSwipeableViewPager vp = (NonSwipeableViewPager)getActivity().findViewById(R.id.menu_pager);
		if(vp != null) vp.setCurrentItem(0, true);
	}
	
	private void initBackButton(View rootView) {
		LinearLayout back = (LinearLayout) rootView.findViewById(R.id.trans_001_common_back);
		if (back != null) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goMenuMainPage();
				}
			});
		}
	}
	
	/**
	 * Fills the SMS row from UserReport's mobile phone; it is called at setup and again from the
	 * UserReport listener.
	 */
	private void updatePersonalSMSNumber() 
	{
		TextView  smsContent = (TextView) rootView.findViewById(R.id.personal_sms_content);
    	smsContent.setText(userReport.getMobilePhone());
	}
	
	private void initPersonalLayout(View rootView) {
    	// Get the data and and change the profile page
		updateAvatar();
        // Redraws the icon whenever Avatar reports new data, so an avatar loaded after this view
        // is built still shows.
        avatar.setOnDataChangeListener(getClass().getSimpleName(), new OnDataChangeListener() {
			@Override
			public void onDataChanged() {
				updateAvatar();
			}
        });
        
    	TextView userIdContent = (TextView) rootView.findViewById(R.id.user_id_content);
    	userIdContent.setText(loginToken.getId());

    	TextView emailContent = (TextView) rootView.findViewById(R.id.personal_email_content);
    	emailContent.setText(loginToken.getMailAddress());
    	
    	updatePersonalSMSNumber();
    	
    	// Flavors el, sep and el_test hide the SMS number row; its text is still set above.
    	if (MainPagerActivity.getApplicationFlavor().equals("el") || 
    		MainPagerActivity.getApplicationFlavor().equals("sep") || 
    		MainPagerActivity.getApplicationFlavor().equals("el_test")) {
	    	RelativeLayout layoutSMS = (RelativeLayout) rootView.findViewById(R.id.personal_sms_layout);
	    	if (layoutSMS != null) {
	    		layoutSMS.setVisibility(View.GONE);
	    	}   			
    	}
	}

	private void initChangePasswordLayout(View rootView) {
		final EditText oldPassword = (EditText) rootView.findViewById(R.id.old_pass_edit);
    	final EditText newPassword = (EditText) rootView.findViewById(R.id.new_pass_edit);
    	final EditText confirmPassword = (EditText) rootView.findViewById(R.id.confirm_pass_edit);
    	final Button changePassButton = (Button) rootView.findViewById(R.id.change_password_button);
		
    	// Each click builds a new ChangePassword task with the three fields' current text. The
    	// values are passed in the same order as the keys from getKeys: old, new and confirm. The
    	// result goes to the activity's task status listener and to doPostExecute.
    	changePassButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
	            ChangePassword chg_pass = new ChangePassword();
	            if (chg_pass != null) {
		        	chg_pass.setOnTaskStatusListener(MainPagerActivity.getOnTaskStatusListener());
	            	chg_pass.execute(oldPassword.getText().toString(),
	            			newPassword.getText().toString(),
	            			confirmPassword.getText().toString());       
	            }
			}
		});
	}
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	/*-------------------------------------*/
	/*-----private function for display----*/
	/*-------------------------------------*/
	private void showNotificationSubLayout(int clickID)
	{
		LinearLayout clicked_layout = (LinearLayout) rootView.findViewById(clickID);
		
		LinearLayout push = (LinearLayout) rootView.findViewById(R.id.sub_push_setting_layout);
		LinearLayout sms = (LinearLayout) rootView.findViewById(R.id.sub_sms_setting_layout);
		LinearLayout email = (LinearLayout) rootView.findViewById(R.id.sub_email_setting_layout);
		
		LinearLayout[] sub_layout = {push,sms,email};
		
		if(clicked_layout.getVisibility() != View.VISIBLE)
		{
			for(int i = 0; i < sub_layout.length; i++)
				sub_layout[i].setVisibility(sub_layout[i].getId() == clickID ? View.VISIBLE:View.GONE);
		}
		else
		{
			clicked_layout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Maps a report level to a child index (ALL 0, BURGLAR 1, NONE or any other value 2) and
	 * checks that child. Each group's first three children must therefore be radio buttons in all,
	 * burglar, none order; a missing group is skipped.
	 */
	private void setReportRadio(int RadioGroupID, int report){
		RadioGroup rgroup = (RadioGroup) rootView.findViewById(RadioGroupID);
		if(rgroup != null)
		{
			int idx;
			switch(report)
			{
			case UserReport.REPORT_ALL:
				idx = 0;
				break;
			case UserReport.REPORT_BURGLAR:
				idx = 1;
				break;
			case UserReport.REPORT_NONE:
			default:
				idx = 2;
				break;
			}
			// RadioGroup.check notifies the group's OnCheckedChangeListener when the selection
			// changes; mSettingRadio keeps the init*RadioGroup listeners from posting a level that
			// only came from UserReport.
			mSettingRadio = true;
			rgroup.check(((RadioButton)rgroup.getChildAt(idx)).getId());
			mSettingRadio = false;
		}
		
	}
	
	/**
	 * Copies the UserReport e-mail, phone and three report levels into the page; it runs at setup
	 * and on each UserReport change.
	 */
	private void updateNotificationSetting()
	{
		TextView email_address = (TextView) rootView.findViewById(R.id.email_address);
		if(email_address != null) email_address.setText(userReport.getMailAddress());
		

		TextView phone_number = (TextView) rootView.findViewById(R.id.sms_phone_number);
		if (phone_number != null) {
			String strPhone = userReport.getMobilePhone();
			phone_number.setVisibility(strPhone != null && strPhone.isEmpty() == false ? View.VISIBLE : View.GONE);
			phone_number.setText(strPhone);
		}

		setReportRadio(R.id.push_rgroup, userReport.getSendPnReport());
		setReportRadio(R.id.sms_rgroup, userReport.getSendSmsReport());
		setReportRadio(R.id.email_rgroup, userReport.getSendEmailReport());
	}
	
	/**
	 * Shows PanelInfo's SMS balance text and is rerun by the PanelInfo listener.
	 */
	private void updateSMSBalance() {
		TextView sms_balance = (TextView) rootView.findViewById(R.id.sms_balance);
		if (sms_balance != null) {
			sms_balance.setText(PanelInfo.getInstance().getSMSBalance());
		}
	}
	
	private void initPushRadioGroup() {
        final RadioGroup push_rgroup = (RadioGroup) rootView.findViewById(R.id.push_rgroup);
        if (push_rgroup != null) {
        	push_rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        		public void onCheckedChanged(RadioGroup radioGroup, int checkid) {
        			// Ignores checks made by setReportRadio, so only user taps post a level.
        			if (mSettingRadio) return;
        			// A checked id outside the three cases posts level 0.
        			int level = 0;
        			switch (checkid) {
        			case R.id.push_all:
        				level = UserReport.REPORT_ALL;
        				break;
        			case R.id.push_burglar:
        				level = UserReport.REPORT_BURGLAR;
        				break;
        			case R.id.push_none:
        				level = UserReport.REPORT_NONE;
        				break;
        			}
        			
        			UserReport.getInstance().setPushReportLevel(level, MainPagerActivity.getOnTaskStatusListener());
        		}
        	});  	
        }
		
	}
	
	private void initSMSRadioGroup() {
        final RadioGroup sms_rgroup = (RadioGroup) rootView.findViewById(R.id.sms_rgroup);
        if (sms_rgroup != null) {
		    sms_rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
	        {
	        	public void onCheckedChanged(RadioGroup radioGroup, int checkid)
	        	{
	        		// Same guard as the push group; the SMS level is posted with a null status
	        		// listener.
	        		if (mSettingRadio) return;
	        		int level = 0;
					switch(checkid)
					{
					case R.id.sms_all:
						level = UserReport.REPORT_ALL;
						break;
					case R.id.sms_burglar:
						level = UserReport.REPORT_BURGLAR;
						break;
					case R.id.sms_none:
						level = UserReport.REPORT_NONE;
						break;
					}
					UserReport.getInstance().setSMSReportLevel(level, null);
	        	}
	        });
        }
	}
	
	private void initEmailRadioGroup() {
        final RadioGroup email_rgroup = (RadioGroup) rootView.findViewById(R.id.email_rgroup);
        if (email_rgroup != null) {
        	email_rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	        	public void onCheckedChanged(RadioGroup radioGroup, int checkid)
	        	{
	        		if (mSettingRadio) return;
	        		int level = 0;
					switch(checkid)
					{
					case R.id.email_all:
						level = UserReport.REPORT_ALL;
						break;
					case R.id.email_burglar:
						level = UserReport.REPORT_BURGLAR;
						break;
					case R.id.email_none:
						level = UserReport.REPORT_NONE;
						break;
					}
					UserReport.getInstance().setEmailReportLevel(level, MainPagerActivity.getOnTaskStatusListener());
	        	}
	        });
        }
	}
	
	private void initNotificationLayout(View rootView) {
        LinearLayout push_setting_layout = (LinearLayout) rootView.findViewById(R.id.push_setting_layout);
        LinearLayout push = (LinearLayout) rootView.findViewById(R.id.sub_push_setting_layout);
        // The ga flavor starts with the push sub-layout open.
        if (MainPagerActivity.getApplicationFlavor().equals("ga")) {
        	push.setVisibility(View.VISIBLE);
        }	
    	push_setting_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showNotificationSubLayout(R.id.sub_push_setting_layout);
			}
        });
		
        LinearLayout sms_setting_layout = (LinearLayout) rootView.findViewById(R.id.sms_setting_layout);
        // SMS settings are hidden for el, ga, bp, bp_test, sep and el_test; the click listener is
        // set anyway.
        if (MainPagerActivity.getApplicationFlavor().equals("el") || 
        	MainPagerActivity.getApplicationFlavor().equals("ga") || 
        	MainPagerActivity.getApplicationFlavor().equals("bp") || 
        	MainPagerActivity.getApplicationFlavor().equals("bp_test") || 
        	MainPagerActivity.getApplicationFlavor().equals("sep") ||
        	MainPagerActivity.getApplicationFlavor().equals("el_test")) {
        	sms_setting_layout.setVisibility(View.GONE);
        }
        sms_setting_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showNotificationSubLayout(R.id.sub_sms_setting_layout);
			}
		});
        
        LinearLayout email_setting_layout = (LinearLayout) rootView.findViewById(R.id.email_setting_layout);
        LinearLayout email = (LinearLayout) rootView.findViewById(R.id.sub_email_setting_layout);
        // For ga, bp and bp_test, both the e-mail header and its sub-layout are hidden.
        if (MainPagerActivity.getApplicationFlavor().equals("ga") || 
        	MainPagerActivity.getApplicationFlavor().equals("bp") || 
        	MainPagerActivity.getApplicationFlavor().equals("bp_test")) {
        	email_setting_layout.setVisibility(View.GONE);
        	email.setVisibility(View.GONE);
        }
        
        email_setting_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showNotificationSubLayout(R.id.sub_email_setting_layout);
			}
		});
        
        // The listeners are installed before the first updateNotificationSetting, so that first
        // fill already relies on the mSettingRadio guard.
        initPushRadioGroup();
        initSMSRadioGroup();
        initEmailRadioGroup();
        updateNotificationSetting();

        // A UserReport change redraws both the notification page and the personal SMS row.
        UserReport.getInstance().setOnDataChangeListener(getClass().getSimpleName(), new OnDataChangeListener() {
			@Override
			public void onDataChanged() {
				updateNotificationSetting();
				updatePersonalSMSNumber();
			}
		});	   
        
        updateSMSBalance();
        
		PanelInfo.getInstance().setOnDataChangeListener(getClass().getSimpleName(), new OnDataChangeListener() {
			@Override
			public void onDataChanged() {
				updateSMSBalance();
			}
		});        
        ListView extra_email_list = (ListView) rootView.findViewById(R.id.extra_email_list);
        // The adapter reads ExtraEmail directly; since no ExtraEmail listener is set here,
        // setUserVisibleHint refreshes it.
        infoAdapter = new ExtraEmailAdapter(getActivity().getLayoutInflater());
        extra_email_list.setAdapter(infoAdapter);
        
        TextView push_setting_title = (TextView)rootView.findViewById(R.id.sub_push_setting_title);
        push_setting_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GcmMain.regGCM(); 
			}
        });
	}
	
	private void initAboutLayout(View rootView) {
		TextView version = (TextView) rootView.findViewById(R.id.about_version);
		if (version != null) {
			// Shows the version name, a dot and the flavor, so flavor bp ends the text with ".bp".
			version.setText(MainPagerActivity.getVersionName() + "." + MainPagerActivity.getApplicationFlavor());
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// Refreshes the extra e-mail list each time the page becomes visible. infoAdapter is null
		// until onCreateView, so an earlier call does nothing.
		if(isVisibleToUser)
		{
			if(infoAdapter != null)infoAdapter.notifyDataSetChanged();
		}
	}
	// /////////////////////////////////////////////////////////
	// posts the password change request
	private class ChangePassword extends AsyncPostTask
	{
		@Override
		protected String getAPI()
		{			
			// Endpoint path given to AsyncPostTask for this request.
			return "user/password";
		}
		
		@Override
		protected String[] getKeys()
		{
			// Key order matches the execute arguments in initChangePasswordLayout: old, new and
			// confirm passwords.
			String[] keys = {"passwd","new_passwd","confirm_passwd"};
			return keys;
		}
		
		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj) {
			// On success, a confirmation is shown and the pager returns to the main menu page. On
			// failure, or when the screen has gone meanwhile, nothing is done here.
			if(bOK && getActivity() != null)
			{
				String response = getActivity().getResources().getString(R.string.trans_009_menu_passwd_changed);
				MessageDialog.show(response);
				// back to main menu page
				NonSwipeableViewPager vp = (NonSwipeableViewPager)getActivity().findViewById(R.id.menu_pager);
				if(vp != null) vp.setCurrentItem(0, true);
			}
				
			return;
		}
	}
	// ///////////////////////////////////////////////////
}
// end of Class MenuDetailFragment
