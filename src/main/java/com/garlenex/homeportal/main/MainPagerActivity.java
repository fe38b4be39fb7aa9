/*
 * Hosts the app's screens in a five-page pager and offers static helpers so other code can switch
 * pages, read the visible page, and reach the shared loading and image dialogs. onCreate builds
 * the pager and initializes the shared helpers. It then starts GCM, copies the bundled config.json
 * into internal storage, reads push extras from the launching intent and moves to the login page.
 * Push extras from onCreate or onNewIntent are reduced to a static push type. onResume turns that
 * type into a door-phone dialog or an event tab selection. Static fields point at the most
 * recently created instance and its dialogs, so the static helpers rely on onCreate having run.
 */
package com.garlenex.homeportal.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.component.DoorPhoneDialog;
import com.garlenex.homeportal.main.component.EventImageDialog;
import com.garlenex.homeportal.main.component.LoadingDialog;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.component.NonSwipeableViewPager;
import com.garlenex.homeportal.main.component.WaitingDialog;
import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.main.data.Config;
import com.garlenex.homeportal.main.data.ErrorMessage;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.data.Util;
import com.garlenex.homeportal.main.drawer.NavigationDrawerFragment;
import com.garlenex.homeportal.main.gcm.GcmMain;
import com.garlenex.homeportal.main.geofence.GeofanceMain;
import com.garlenex.homeportal.main.home.HomeFragment;
import com.garlenex.homeportal.main.login.ConnectingPage;
import com.garlenex.homeportal.main.login.LoginMainFragment;
import com.garlenex.homeportal.main.security.CamDetailFragmentZ1;
import com.garlenex.homeportal.main.timer.LoginTimeout;
import com.garlenex.homeportal.parser.OnTaskStatus;
import com.garlenex.homeportal.parser.auth.LoginToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainPagerActivity extends FragmentActivity {
	private static final String TAG = "[MAIN]";
	/**
	 * Set in onCreate to the latest created instance. Static helpers that reach the pager or
	 * package info check it for null and fall back to a default result.
	 */
	private static MainPagerActivity mThat = null;
	/**
	 * Static so the task listener and other classes can reach the dialogs without an activity
	 * reference; onCreate replaces mLoadingDlg and mImgDlg each time it runs.
	 */
	private static LoadingDialog mLoadingDlg = null;
	private static LoadingDialog mLoadingFullDlg = null;
	private static EventImageDialog mImgDlg = null;
	/**
	 * Starts true and is flipped by onStart and onStop, so isRunning reports whether the activity
	 * is between start and stop.
	 */
	private static boolean mStop = true;
	private static GeofanceMain mGeofence = null;
	private static boolean mTrustSecureConnect = false;
	AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    public NonSwipeableViewPager mViewPager;
    // push event type
    public static final int PUSH_OTHERS = 0; 
    /**
     * setPushType(String) chooses this value for a category containing "VDP"; any other non-null
     * category gives PUSH_DOORBELL_EVENT.
     */
    public static final int PUSH_DOORBELL = 1;
    public static final int PUSH_DOORBELL_EVENT = 2;
    /**
     * Static, so the value survives activity recreation. onResume acts on it while it is not
     * PUSH_OTHERS; once the push is routed (the login path, the answered doorbell, the Events tab
     * opened while logged in) it is back to PUSH_OTHERS.
     */
    private static int pushType = PUSH_OTHERS;
    
    /**  page index **/
    public static final int DETAIL_CAM_PAGE = 0;
    /**
     * Each index matches the position AppSectionsPagerAdapter.getItem builds, so these constants
     * can be passed straight to setCurrentPage.
     */
    public static final int LOGIN_PAGE = 1;
    public static final int CONNECTING_PAGE = 2;
    public static final int HOME_PAGE = 3;
    public static final int DRAWER_PAGE = 4;
	/**
	 * getCurrentPage returns this when there is no instance or the primary fragment matches none
	 * of its four checks, which includes the camera detail page.
	 */
	public static final int UNKNOWN_PAGE = -1;
    
	/**  shows the loading dialog while a task runs and reports failures **/
	private static OnTaskStatus taskStatusListener = new OnTaskStatus(){
		@Override
		public void onTaskStart() {
			// The dialog is null until onCreate builds it, so a task that starts before then shows
			// no indicator.
			if (mLoadingDlg != null) mLoadingDlg.startLoading();
		}

		@Override
		public void onTaskCompleted(boolean result, int errorType, String error) {
			if (mLoadingDlg != null) mLoadingDlg.stopLoading();
			// The indicator is stopped first whatever the outcome; only a failed task goes on to
			// report its error type and text.
			if (!result) {
				ErrorMessage.show(errorType, error);
			}
		}
	};
	
	static {
		// On API 21 and later both native libraries load when the class is initialized, the shared
		// runtime first. If either fails to load, the error is printed and the process exits with
		// status 1.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
            try {
                    System.loadLibrary("gnustl_shared");
                    System.loadLibrary("network_jni");
            } catch ( UnsatisfiedLinkError e) {
                    System.err.println("Native code library [libnetwork_jni.so] failed to load.\n" + e);
                    System.exit(1);
            }
	    }
	}
	
	public static Activity getInstance() {
		return mThat;
	}
	
	
	/**
	  * Get current page
	 */
	public static int getCurrentPage() {
		// Maps the adapter's primary fragment to a page constant by its type, not by pager
		// position.
		if (mThat != null) {
			Fragment fragment = mThat.getCurrentFragment();
			if(fragment instanceof LoginMainFragment){
				return LOGIN_PAGE;
			}else if(fragment instanceof ConnectingPage){
				return CONNECTING_PAGE;
			}else if(fragment instanceof HomeFragment){
				return HOME_PAGE;
			}else if(fragment instanceof NavigationDrawerFragment){
				return DRAWER_PAGE;
			}
		}
		return UNKNOWN_PAGE;
	}
	
	
	public void notifyDataChanged() {
		// Posts the refresh 100 ms later on a Handler tied to the calling thread's looper. Because
		// getItemPosition returns POSITION_NONE, the refresh makes the pager rebuild every
		// fragment.
		Handler refresh = new Handler();
		refresh.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAppSectionsPagerAdapter.notifyDataSetChanged();
			}
		}, 100);
	}
	
	/**
	 * Uses a smooth scroll by default.
	 */
	public static boolean setCurrentPage(int currentPage) {
		return setCurrentPage(currentPage, true);
	}
	
	public static boolean setCurrentPage(int currentPage, boolean smoothScroll) {
		boolean ret = false;
		// Returns false and moves nothing when no instance or pager exists yet, for example before
		// onCreate.
		if (mThat != null && mThat.mViewPager != null) {
			mThat.mViewPager.setCurrentItem(currentPage, smoothScroll);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Gives the same path copyConfigToFileDir writes: config.json directly under the app's
	 * internal files directory.
	 */
	public static String getConfigPath(Context context) {
		String filePath = context.getApplicationContext().getFilesDir().getAbsolutePath();
        File inFile = new File(filePath, "config.json");  
		return inFile.getAbsolutePath();
	}
    
    /**
     * FileOutputStream truncates the target, so each onCreate overwrites the stored config.json
     * with the bundled asset. Changes made to that file do not survive the next creation.
     */
    private void copyConfigToFileDir() {  
        AssetManager assetManager = getAssets();  
        InputStream in = null;  
        OutputStream out = null;  
        try {  
            in = assetManager.open("config.json");  
            File outFile = new File( getApplicationContext().getFilesDir().getAbsolutePath(), "config.json");
            out = new FileOutputStream(outFile);  
            copyFile(in, out);  
            in.close();  
            out.flush();  
            out.close();  
        } catch(IOException e) {  
        	e.printStackTrace();
        }       
    }  
  
    /**
     * Copies in chunks of up to 1024 bytes until read returns -1, writing only the count actually
     * read. A 2500-byte asset goes out as 1024, 1024 and 452 bytes. Neither stream is closed here;
     * the caller closes them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {  
        byte[] buffer = new byte[1024];  
        int read;  
        while((read = in.read(buffer)) != -1){  
          out.write(buffer, 0, read);  
        }  
    } 
	
	
	@Override
	public void onBackPressed() {
		// The back key never moves between pages; it only asks to exit. OK logs out with reason
		// "back key", finishes the activity and clears CmdData. Cancel has a null listener and so
		// does nothing.
		DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LoginToken.getInstance().logout(true, "back key");
				MainPagerActivity.this.finish();
				CmdData.clearAll();
			}
		};
		
		MessageDialog.showOKCancel(getResources().getString(R.string.trans_001_common_dialog_exit_app), onOK, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else so the static helpers, and GcmMain through getInstance(), see
		// this activity.
		mThat = this;
		
		setContentView(R.layout.main_page_viewer);
		// Create the adapter that will return a fragment
		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());

		mViewPager = (NonSwipeableViewPager) findViewById(R.id.main_pager);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
			@Override
			public void onPageSelected(int pageId) {
				// Coming back to login resets state: the login fragment is notified, the
				// connecting page's data is cleared if that page exists, and the event image
				// dialog is dismissed.
				if(pageId == LOGIN_PAGE){
					LoginMainFragment.notifyOnPageChanged();
					ConnectingPage cp = ConnectingPage.getInstance();
					if(cp != null)
						cp.clearAllData();
					mImgDlg.dismiss();
				}
			}
		});
		
		// These initializers run after the pager is set up because Resource receives it.
		Util.Initialize(this);
		Resource.Initialize(this, mViewPager);
		Config.getInst().Initialize(this);
		WaitingDialog.setContext(this);
		
		// init loading dialog
		mLoadingDlg = new LoadingDialog(this, R.id.mainLoading, R.id.imgLoading, R.id.textStatus, TAG);
		mImgDlg = new EventImageDialog();
		
		// start GCM
		GcmMain.GCMState gcmSt = GcmMain.startGCM(MainPagerActivity.getInstance(), null);
		Log.i("[GCM]", "state=" + gcmSt.toString());
				
		// Runs on every creation, before the intent extras are read.
		copyConfigToFileDir();
		Intent intent = getIntent();
		if(intent != null){
			if(intent.getExtras()!=null){
				String category = intent.getExtras().getString("category");
				String cid_type = intent.getExtras().getString("cid_type");
				// opened from a push: the door-phone dialog names the device, as in onNewIntent
				DoorPhoneDialog.getInstance().setDeviceName(intent.getExtras().getString("area"), intent.getExtras().getString("device_name"));
				
				// Only cid_type "2" changes the push type. Both branches call setPushType(String),
				// which does the VDP split itself.
				if(cid_type != null && cid_type.equals("2")){
					if(category != null && category.contains("VDP")){
						MainPagerActivity.setPushType(category);
					}else{
						MainPagerActivity.setPushType(category);
					}
				}
			}
		}
		// Every creation lands on the login page, even for a push; the push type stored above is
		// acted on later.
		MainPagerActivity.setCurrentPage(LOGIN_PAGE);
	}
	
	public static void setPushType(String category){
		// Resets first, so a null category clears a pending push. A category "VDP_CALL" gives
		// PUSH_DOORBELL, and "ALARM" gives PUSH_DOORBELL_EVENT.
		pushType = PUSH_OTHERS;
		if(category != null){
			if(category.contains("VDP")){
				pushType = PUSH_DOORBELL;
			}else{
				pushType = PUSH_DOORBELL_EVENT;
			}
		}
	}
	
	public static int getPushType(){
		return pushType;
	}
	
	public static void setPushType(int push_type){
		pushType = push_type;
	}
	
	public static boolean isRunning(){
		return !mStop;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Handles a push that arrives while the activity exists. The extras are handled as in
		// onCreate, but the page is left unchanged; the onResume that follows routes the stored
		// type.
		super.onNewIntent(intent);
		
		if(intent != null){
			if(intent.getExtras() != null){
				String category = intent.getExtras().getString("category");
				String cid_type = intent.getExtras().getString("cid_type");
				String area = intent.getExtras().getString("area");
				String device_name = intent.getExtras().getString("device_name");
				
				DoorPhoneDialog.getInstance().setDeviceName(area, device_name);
				if(cid_type != null && cid_type.equals("2")){
					if(category != null && category.contains("VDP")){
						MainPagerActivity.setPushType(category);
					}else{
						MainPagerActivity.setPushType(category);
					}
				}
			}
		}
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
	
	@Override
	protected void onResume() {
		super.onResume();
		
		MessageDialog.setContext(this);
		
		// A doorbell push opens tab "3" and any other push event opens the event tab.
		if(MainPagerActivity.getPushType() != MainPagerActivity.PUSH_OTHERS){
			if(MainPagerActivity.getPushType() == MainPagerActivity.PUSH_DOORBELL){
				// wake the screen and show over the lock screen for the door phone
				Window wind = this.getWindow();  
				// These window flags dismiss the keyguard, show the activity over the lock screen
				// and turn the screen on. They are added before the door-phone dialog starts
				// loading.
				wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);  
				wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); 
				wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); 
				DoorPhoneDialog.getInstance().startLoading();
				HomeFragment.setCurrentTab(HomeFragment.TAB_CAM);
			}else{
				// The event tab is selected on every such resume, whether or not the push is
				// cleared below.
				HomeFragment.setCurrentTab(HomeFragment.getEventTabTag());
				// logged in, the push is routed here; logged out, the login path routes it
				if(mViewPager.getCurrentItem() != LOGIN_PAGE && mViewPager.getCurrentItem() != CONNECTING_PAGE)
					setPushType(PUSH_OTHERS);
			}
		}
	}
	
	public static LoadingDialog getLoadingDialog() {
		return mLoadingDlg;
	}
	
	public static LoadingDialog getFullLoadingDialog() {
		return mLoadingFullDlg;
	}
	
	public static EventImageDialog getImageDialog() {
		return mImgDlg;
	}
	
	public static OnTaskStatus getOnTaskStatusListener() {
		return taskStatusListener;
	}
	
	public static boolean isSupportTrustSecureConnect() {
		return Util.isSupportSSL();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch anywhere in the window counts as user activity for the login timeout, and the
		// event is then dispatched normally.
		LoginTimeout.setUserAction("touch");
		return super.dispatchTouchEvent(ev);
	}
	
	public Fragment getCurrentFragment() {
		return mAppSectionsPagerAdapter.getCurrentFragment();
	}
	
	/**
	 * A dummy fragment representing a section of the app, but that simply
	 * displays dummy text.
	 */
	public static class DummySectionFragment extends Fragment {

		public static final String ARG_SECTION_NUMBER = "section_number";

		public DummySectionFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflate the dummy layout and show the "no setting" text.
			View rootView = inflater.inflate(R.layout.fragment_section_dummy, container, false);
			getArguments();
			// Looks up the framework id text1, so fragment_section_dummy must contain a TextView
			// with that id.
			TextView txt = (TextView)rootView.findViewById(android.R.id.text1);
			txt.setText(R.string.trans_013_automation_upic_no_setting);
			return rootView;
		}
	}

	/**
	 * Toggles the drawer. From HOME_PAGE it opens DRAWER_PAGE; from any other page, including the
	 * drawer, it goes to HOME_PAGE with ViewPager's default smooth scroll.
	 */
	private static View.OnClickListener mOnMenuClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(MainPagerActivity.getInstance() != null){
				if(MainPagerActivity.mThat.mViewPager != null){
					int curr = MainPagerActivity.mThat.mViewPager.getCurrentItem();
					if(curr == HOME_PAGE){
						MainPagerActivity.mThat.mViewPager.setCurrentItem(DRAWER_PAGE);	
					}else{
						MainPagerActivity.mThat.mViewPager.setCurrentItem(HOME_PAGE);
					}
				}
			}
		}
	};
	
	public static View.OnClickListener getMenuDrawerOnClickListener(){
		return mOnMenuClickListener;
	}
	
	public static class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * The pager's current primary fragment, updated in setPrimaryItem. It is null until the
		 * pager sets the first one.
		 */
		private Fragment mCurrentFragment = null;
		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public Fragment getCurrentFragment() {
			return mCurrentFragment;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Stores the fragment before calling super, so getCurrentFragment reports the page as
			// soon as it becomes primary.
			if (getCurrentFragment() != object) {
		           mCurrentFragment = ((Fragment) object);
		    }
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public float getPageWidth(int position) {
	        // Only the drawer page is narrower: it takes 80 percent of the pager width, and every
	        // other page takes the full width.
	        return (position == DRAWER_PAGE)?0.8f:1f;
	    }
		
		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			switch(i){
				case DETAIL_CAM_PAGE:
					fragment = new CamDetailFragmentZ1();
					break;
				case LOGIN_PAGE:
					fragment = new LoginMainFragment();
					break;
				case CONNECTING_PAGE:
					fragment = new ConnectingPage();
					break;
				case HOME_PAGE:
					fragment = new HomeFragment();
					break;
				case DRAWER_PAGE:
					fragment = new NavigationDrawerFragment();
					break;
				// Positions outside 0 to 4 get a placeholder page that carries a one-based section
				// number. Because getCount returns 5, the pager itself never requests them.
				default:
					fragment = new DummySectionFragment();
					Bundle args = new Bundle();
					args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, i + 1);
					fragment.setArguments(args);
					break;
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			// Five pages, one for each index from DETAIL_CAM_PAGE through DRAWER_PAGE.
			return 5;
		}
		
		@Override
		public int getItemPosition(Object object) {
	    	// refresh all fragments when data set changed
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are one-based: position 3 gives "Section 4".
			return "Section " + (position + 1);
		}
	}
	
	
	public static String getVersionName(){
		String versionName = "";
		// Returns an empty string when there is no instance or the package lookup throws.
		if(mThat != null){
			try {
				PackageInfo pinfo = mThat.getPackageManager().getPackageInfo(mThat.getPackageName(), 0);
				versionName = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionName;
	}
	
	public static String getApplicationFlavor(){
		// A fixed value, not read from the build or the package.
		return "bp";
	}
}
