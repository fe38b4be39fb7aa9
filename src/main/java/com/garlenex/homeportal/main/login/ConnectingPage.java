/*
 * Shows the connecting step of login and decides when the data loaded after login is ready. Three
 * lists of data singletons are filled when the view is created: major panel data, further panel
 * data, and user data. startConnect starts the login timeout and asks each major item for a quick
 * update. successRunnable then polls until every major item reports completed. After that it
 * updates the other two lists, registers the push token, routes any pending doorbell push and
 * starts the periodic update timer. startConnect is reached through getInstance, so this page's
 * view must be created before it is called.
 */
package com.garlenex.homeportal.main.login;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.automation.AutoDeviceDetailFragment;
import com.garlenex.homeportal.main.component.LoadingDialog;
import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.main.flavor.FlavorFactory;
import com.garlenex.homeportal.main.gcm.GcmMain;
import com.garlenex.homeportal.main.group.Group;
import com.garlenex.homeportal.main.home.HomeFragment;
import com.garlenex.homeportal.main.security.SecurityPage;
import com.garlenex.homeportal.main.timer.LoginTimeout;
import com.garlenex.homeportal.main.timer.UpdateTimer;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.event.PanelEvent;
import com.garlenex.homeportal.parser.ha.SceneList;
import com.garlenex.homeportal.parser.panel.PanelArea;
import com.garlenex.homeportal.parser.panel.PanelDevice;
import com.garlenex.homeportal.parser.panel.PanelInfo;
import com.garlenex.homeportal.parser.panel.PanelMode;
import com.garlenex.homeportal.parser.panel.PanelSetting;
import com.garlenex.homeportal.parser.panel.PanelStatus;
import com.garlenex.homeportal.parser.user.Avatar;
import com.garlenex.homeportal.parser.user.ExtraEmail;
import com.garlenex.homeportal.parser.user.Language;
import com.garlenex.homeportal.parser.user.UserReport;

import java.util.ArrayList;
import java.util.List;

public class ConnectingPage extends Fragment {

	private View rootView = null;
	/**
	 * Set in onCreateView, so it stays null until a view has been created and then points at the
	 * newest instance.
	 */
	private static ConnectingPage mInstance;
	/**
	 * successRunnable is posted and re-posted on this handler, which belongs to the thread that
	 * constructed the fragment.
	 */
	private Handler successHandler = new Handler();

	/**
	 * Every item here must report completed before login counts as finished; successRunnable polls
	 * this list.
	 */
	private List<CmdData> mMajorList = new ArrayList<CmdData>();
	/**
	 * Asked to update only after the whole major list is complete.
	 */
	private List<CmdData> mPanelList = new ArrayList<CmdData>();
	/**
	 * Updated together with the panel list; isUserDataCompleted also checks this list.
	 */
	private List<CmdData> mUserDataList = new ArrayList<CmdData>();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mInstance =  this;

		rootView = inflater.inflate(
				R.layout.login_connecting_fragment, container, false);

		mMajorList.add(PanelMode.getInstance());
		mMajorList.add(PanelArea.getInstance());
		mMajorList.add(PanelDevice.getInstance());
		mMajorList.add(PanelStatus.getInstance());

		mPanelList.add(PanelSetting.getInstance());
		mPanelList.add(PanelEvent.getInstance());
		mPanelList.add(SceneList.getInstance());
		mPanelList.add(Group.getInstance());

		mUserDataList.add(UserReport.getInstance());
		mUserDataList.add(Language.getInstance());
		mUserDataList.add(Avatar.getInstance());
		mUserDataList.add(ExtraEmail.getInstance());
		mUserDataList.add(PanelInfo.getInstance());

		return rootView;
	}

	/**
	 * The shared loading dialog follows this page's visibility: it shows the connecting text with
	 * a fully transparent background when the page becomes visible and stops when the page is
	 * hidden. Both branches skip a null dialog.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    LoadingDialog dlg = MainPagerActivity.getLoadingDialog();
	    if (isVisibleToUser) {
			if (dlg != null)
			{
				dlg.setBackgroundAlpha(0f);
				dlg.startLoading(R.string.trans_006_login_connecting);
			}
	    } else {
	    	if (dlg != null)
				dlg.stopLoading();
	    }
	}

	public static ConnectingPage getInstance()
	{
		return mInstance;
	}

	public void startConnect() {
		LoginTimeout.startCheck();

		// Cancels any pending check from an earlier attempt, so a repeated login does not run two
		// polling chains at once.
		successHandler.removeCallbacks(successRunnable);
		for (int i = 0 ; i < mMajorList.size() ; ++i)
		{
			mMajorList.get(i).quickUpdateData();
		}

		// The first completion check runs 500 ms after the quick updates are requested; later
		// retries come every 100 ms.
		successHandler.postDelayed(successRunnable, 500);
	}

	/**
	 * Clears every cached item in all three lists and drops the selected automation device.
	 */
	public void clearAllData() {
		int i;
		for (i = 0 ; i < mMajorList.size() ; ++i)
		{
			mMajorList.get(i).clearData();
		}
		for (i = 0 ; i < mPanelList.size() ; ++i)
		{
			mPanelList.get(i).clearData();
		}
		for (i = 0 ; i < mUserDataList.size() ; ++i)
		{
			mUserDataList.get(i).clearData();
		}


		AutoDeviceDetailFragment.setTargetDevice(null);
	}

	public boolean isUserDataCompleted() {
		return isCmdListCompleted(mUserDataList);
	}

	/**
	 * An empty list counts as complete. The loop stops at the first item that is not completed.
	 */
	private boolean isCmdListCompleted(List<CmdData> cmdList) {
		boolean complete = true;
		for (int i = 0 ; i < cmdList.size() ; ++i)
		{
			if (!cmdList.get(i).isCompleted()){
				complete = false;
				break;
			}
		}

		return complete;
	}

	/**
	 * Polling example: if the major data completes 820 ms after startConnect, checks run at about
	 * 500, 600, 700, 800 and 900 ms, and the completion work runs on the check at 900 ms.
	 */
	public Runnable successRunnable = new Runnable() {
		@Override
		public void run() {
			boolean allCompleted = isCmdListCompleted(mMajorList);
			if (allCompleted) {
				int i;
				for (i = 0 ; i < mPanelList.size() ; ++i)
				{
					mPanelList.get(i).updateData();
				}
				for (i = 0 ; i < mUserDataList.size() ; ++i)
				{
					mUserDataList.get(i).updateData();
				}

				// Drops any copy still queued, so the completion work cannot run a second time.
				successHandler.removeCallbacks(successRunnable);
				GcmMain.regMobileToken();
				FlavorFactory.getFlavorInstance().onPost_Login_Completed();

				LoadingDialog dlg = MainPagerActivity.getLoadingDialog();
				if(dlg != null) dlg.stopLoading();
				MainPagerActivity.setCurrentPage(MainPagerActivity.HOME_PAGE);

				// init Z1
				if(LoginToken.getInstance().isZ1Device())
					SecurityPage.getInstance().initZ1();


				/* GCM - Push Notification Process */
				if(MainPagerActivity.getPushType() == MainPagerActivity.PUSH_DOORBELL)
					HomeFragment.setCurrentTab(HomeFragment.TAB_CAM);
				else if(MainPagerActivity.getPushType() == MainPagerActivity.PUSH_DOORBELL_EVENT){
					// Only the doorbell-event push clears the push type here; a plain doorbell
					// push selects the camera tab and leaves the type unchanged.
					HomeFragment.setCurrentTab(HomeFragment.getEventTabTag());
					MainPagerActivity.setPushType(MainPagerActivity.PUSH_OTHERS);
				}


				// start update timer when all data is ready
				UpdateTimer.startUpdate();

			} else {
				// Retries until the major list is complete; this loop has no limit of its own, and
				// the only timeout is the LoginTimeout check started in startConnect.
				successHandler.postDelayed(successRunnable, 100);
			}
		}
	};


}
