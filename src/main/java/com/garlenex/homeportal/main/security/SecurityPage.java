/*
 * Drives the security screen: it shows the current arm mode, lets the user ask for home-arm,
 * disarm or arm, takes a four-digit code on a keypad, then shows a countdown, a success badge and
 * a sliding mode indicator. A mode button sets PanelMode's next mode and opens the keypad. The
 * fourth digit starts LoadingProcess and sends the change; LoadingProcess polls PanelMode every
 * 100 ms, and on success EndOfSuccess and then TranslateRunnable finish the animation and unlock
 * the buttons. Listeners on PanelMode, PanelDevice and PanelStatus refresh the indicator, the
 * sensor bar and the fault dashboard, and Z1 devices also get a camera ViewPager fed by the ipcam
 * device list. Most views sit in static fields that each onCreateView overwrites, and
 * mIsChangingMode, shared by the listeners, holds back refreshes during a change.
 */
package com.garlenex.homeportal.main.security;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.CircleIndicator;
import com.garlenex.homeportal.main.component.MessageDialog;
import com.garlenex.homeportal.main.data.OnDataChangeListener;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.flavor.FlavorFactory;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.panel.PanelArea;
import com.garlenex.homeportal.parser.panel.PanelDevice;
import com.garlenex.homeportal.parser.panel.PanelMode;
import com.garlenex.homeportal.parser.panel.PanelSetting;
import com.garlenex.homeportal.parser.panel.PanelStatus;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.List;

public class SecurityPage extends Fragment {
	
	private static final String TAG = "SecurityPage";
	
	private ListView sensorListView;
	private ArrayAdapter<String> listAdapter;
	protected SensorAdapter sensorAdapter;
	private Handler mTranslateHandler;
	/**
	 * Both handlers are created with the fragment and post to the Looper of the thread that
	 * constructs it; loadingTimerHandler drives LoadingProcess and terminateSuccessViewHandler
	 * drives EndOfSuccess.
	 */
	private Handler loadingTimerHandler = new Handler();
	private Handler terminateSuccessViewHandler = new Handler();
    /**
     * Mode indicators: the plain names are the vertical set and the H suffix marks the horizontal
     * set; updateModeButton keeps at most one of the six visible.
     */
    private static TextView homeArmImageH;	
    private static TextView disarmImageH;
    private static TextView armImageH;
    private static TextView homeArmImage;
    private static TextView disarmImage;
    private static TextView armImage;
    private static Button successImageButton;
    private static Button homeArmButton;
    private static RelativeLayout loadingLayout;
    private static RotateAnimation loadingAnimation;
	private static DisplayMetrics displaymetrics;
	private static Button homeArmButtonH;
	private static Button disArmButtonH;
	private static Button armButtonH;
	private static Button disArmButton;
	private static Button armButton;
	private static ImageView loadingView;
	private static TextView loadingStatusText;
	private static RelativeLayout mBackLayout;
	private static SlidingUpPanelLayout dragView;	
	protected static LinearLayout dragLayout;	
	protected SlidingUpPanelLayout mSlidingUpPanelLayout;	
	private RelativeLayout area1Layout;
	private RelativeLayout area2Layout;
    private ImageView area1Light;
    private ImageView area2Light;
	private TranslateAnimation downTranslate, upTranslate, leftTranslate, rightTranslate;
	private ViewPager viewPager;
	private View rootView;
	protected static Button sensorButton;	
	/**
	 * Length in ms of each indicator slide, and also the delay before TranslateRunnable runs, so
	 * the indicator is swapped just as its slide ends.
	 */
	private static final int ANIMATION_MOVING = 500;
	/**
	 * Latest instance whose view was built; onCreateView sets it and getInstance returns it.
	 */
	private static SecurityPage that;
	/**
	 * Static, so all instances share it; ModeButtonListener resets it to false, and while it is
	 * true LoadingProcess stops at its next poll.
	 */
	static boolean breakLoading = false;
	protected static RelativeLayout mHorizontalLayout; //landscape
	protected static RelativeLayout mVerticalLayout; //portrait
	/**
	 * onResume, getTopMargin and refreshUI all set this back to false, so the horizontal
	 * indicators are the ones normally picked.
	 */
	protected boolean isVerticalMode=false;
	private boolean [] slidingPageOn = {false,false};
	
	
	protected int getLayoutId() {
		return R.layout.security_page;
	}
	
	public static SecurityPage getInstance() {
		return that;
	}
	
	/**
	 * Turns the density factor into dots per inch, e.g. a density of 2.0 gives 2.0 * 160 = 320; it
	 * also replaces the shared displaymetrics object.
	 */
	private int getDpi() {
   	 	displaymetrics = new DisplayMetrics();
   	 	getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
   	 	return (int)(displaymetrics.density * 160);	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG , "onResume ");
		// Each return to the page collapses the sensor panel and resets the orientation and
		// sliding flags before redrawing, so the page resumes with the sensor list closed.
		if (mSlidingUpPanelLayout != null) {
			mSlidingUpPanelLayout.setPanelState(PanelState.COLLAPSED);
		}
		this.isVerticalMode = false;
		this.slidingPageOn[0] = false;
		this.slidingPageOn[1] = false;
		refreshUI();

		checkSensorBarWarning();
	}	
	
	/**
	 * Shows the warning version of the sensor bar whenever PanelDevice reports that not all
	 * sensors are normal; it runs on resume and on every PanelDevice change.
	 */
	public void checkSensorBarWarning() {
		boolean bNormal = PanelDevice.getInstance().isAllSensorStatusNormal();
		sensorButton.setBackgroundResource( (bNormal ? R.drawable.security_sensorbar : R.drawable.security_sensorbar_warning) );		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Any menu item first switches the pager to the drawer page and then goes on to normal
		// handling.
		MainPagerActivity.setCurrentPage(MainPagerActivity.DRAWER_PAGE);
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The PanelArea, PanelMode and LoginToken singletons are captured when the fragment is
	 * constructed.
	 */
	private PanelArea panelArea = PanelArea.getInstance();
	protected PanelMode panelMode = PanelMode.getInstance();
	protected LoginToken loginToken = LoginToken.getInstance();
	
	private View pagerLayout;
	private static final String IPCAM_TYPE_FILTER = "ipcam";
	
    private static SlidingUpPanelLayout mKeypad_layout;
    /**
     * True from an accepted mode button tap until the change succeeds, fails or is cancelled, or a
     * new keypad view is built; while it is set, PanelMode updates do not call refreshUI.
     */
    private boolean mIsChangingMode=false;

	
	/**
	 * Tells whether the current ipcam devices differ from ipcamList. It returns true if the sizes
	 * differ or any device ID differs at the same index, and false if either list is null. E.g. a
	 * stored [A,B] against a current [A,C] gives true at index 1, while [A,B] against [A,B] gives
	 * false.
	 */
	private boolean CheckIpcamUpdate() {
	
		boolean ret = false;
		List<Device> tempList = PanelDevice.getInstance().getDeviceByType(IPCAM_TYPE_FILTER);
		
		if (tempList == null || ipcamList == null)
			return ret;
		
		if ( ipcamList.size() != tempList.size())
			ret = true;
		
		for (int i = 0; ret!=true && i < ipcamList.size(); i++)
		{
			if (!ipcamList.get(i).getDeviceID().equals(tempList.get(i).getDeviceID()))
				ret = true;
		}
	
		return ret;
	
	}
	
	/**
	 * Cameras shown by the pager; it is null until initZ1, and null gives zero pages.
	 */
	private List<Device> ipcamList = null;
	
	SecurityCamPageAdapter securityCamPageAdapter;
	
	/**
	 * Shows the camera pager and the sensor drag area for Z1 devices and wires the pager to the
	 * ipcam list. It reads rootView, so it must run after onCreateView has assigned that field.
	 */
	public void initZ1() {

		// ipcamList stays null if PanelDevice has no instance, and the adapter then reports no
		// pages.
		PanelDevice paneldev = PanelDevice.getInstance();
		if (paneldev != null)
			ipcamList = paneldev.getDeviceByType(IPCAM_TYPE_FILTER);
		
		pagerLayout = rootView.findViewById(R.id.pager_layout);
		pagerLayout.setVisibility(View.VISIBLE);

		if (dragLayout != null) {
			dragLayout.setVisibility(View.VISIBLE);
		}
			
		viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		viewPager.setVisibility(View.VISIBLE);
		securityCamPageAdapter = new SecurityCamPageAdapter(getActivity().getSupportFragmentManager());
		viewPager.setAdapter(securityCamPageAdapter);
		
		// Registered under the class name plus ".cams", a key apart from the plain-name
		// PanelDevice listener set in onCreateView. When the camera list changes, it refills
		// ipcamList in place, which the adapter reads for its count, then rebuilds the pages and
		// resets the number of indicator dots.
		PanelDevice.getInstance().setOnDataChangeListener(this.getClass().getSimpleName() + ".cams", new OnDataChangeListener() {
			@Override
			public void onDataChanged() {
				
				if (securityCamPageAdapter != null && CheckIpcamUpdate()) {
					ipcamList.clear();
					ipcamList.addAll(PanelDevice.getInstance().getDeviceByType(IPCAM_TYPE_FILTER));
					securityCamPageAdapter.notifyDataSetChanged();
					((CircleIndicator) rootView.findViewById(R.id.indicator)).setCount(ipcamList.size());
				}
			}
		});
		
		final CircleIndicator indicator = (CircleIndicator) rootView.findViewById(R.id.indicator);
		if (indicator != null) {

			// The dot count starts at the camera count, and each page selection moves the current
			// dot.
			if (ipcamList != null)
				indicator.setCount(ipcamList.size());
			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					indicator.setCurrent(position);
				}
			});
			int currentPostion = viewPager.getCurrentItem();
		}

		
		// Asks the adapter to rebuild its pages once more, 100 ms after setup, on the calling
		// thread's Looper.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				securityCamPageAdapter.notifyDataSetChanged();
			}
		}, 100);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Publishes this instance for getInstance before any view exists.
		that = this;
		Log.i(TAG, "onCreateView()");
		
		View view = inflater.inflate(getLayoutId(), container, false);
		
		// The camera pager starts hidden; only initZ1 makes it visible.
		View pager = view.findViewById(R.id.pager_layout);
		pager.setVisibility(View.GONE);
		viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		viewPager.setVisibility(View.GONE);
		
		Button slidingButton = (Button) view.findViewById(R.id.slidingButton);
		// The slide button reuses the activity's drawer click listener.
		slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());

		mVerticalLayout = (RelativeLayout) view.findViewById(R.id.layoutVerticalMode);
		mHorizontalLayout = (RelativeLayout) view.findViewById(R.id.layoutHorizontalMode);
		loadingStatusText = (TextView) view.findViewById(R.id.loadingStatusText);
		loadingLayout = (RelativeLayout) view.findViewById(R.id.loading);
		loadingLayout.setVisibility(View.GONE);
		loadingView = (ImageView)view.findViewById(R.id.loadingView);
		successImageButton = (Button) view.findViewById(R.id.successImageButton);
		successImageButton.setVisibility(View.GONE);
		homeArmButton = (Button) view.findViewById(R.id.homeArmButton);
		// The vertical and horizontal mode buttons share ModeButtonListener, one listener per
		// target mode.
		homeArmButton.setOnClickListener(new ModeButtonListener(PanelMode.HOMEARM));
		disArmButton = (Button) view.findViewById(R.id.disarmButton);
		disArmButton.setOnClickListener(new ModeButtonListener(PanelMode.DISARM));
		armButton = (Button) view.findViewById(R.id.armButton);
		armButton.setOnClickListener(new ModeButtonListener(PanelMode.ARM));		
		homeArmImage = (TextView) view.findViewById(R.id.homeArmImage);
		// Indicators start hidden until refreshUI picks one.
		homeArmImage.setVisibility(View.INVISIBLE);
		disarmImage = (TextView) view.findViewById(R.id.disarmImage);
		disarmImage.setVisibility(View.INVISIBLE);
		armImage = (TextView) view.findViewById(R.id.armImage);
		armImage.setVisibility(View.INVISIBLE);
		
		// Order matters here. initDragView sets sensorButton, whose height is read further down,
		// and the horizontal indicator fields that the layout listener reads are set before layout
		// runs.
		initHorizontalButton(view);
		initHorizontalImage(view);
		initAreaButton(view);
		initDragView(view);
		
		mBackLayout = (RelativeLayout) view.findViewById(R.id.backLayout);
		mBackLayout.setGravity(Gravity.CENTER);		
		
		dragLayout = (LinearLayout) view.findViewById(R.id.dragView);
		if (dragLayout != null) {
			dragLayout.setVisibility(View.INVISIBLE);
		}

        // Runs once, after the first layout, when on-screen positions are known, and then removes
        // itself; API levels below 16 only have the older removal method.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getView()!=null){
                    if (Build.VERSION.SDK_INT < 16) {
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    int[] locations = new int[2];

                    // The vertical slide length is the on-screen gap between the disarm and arm
                    // indicators. E.g. disarm at y=400 and arm at y=600 give diff 200, so
                    // downTranslate moves 200 px down and upTranslate moves 200 px up.
                    disarmImage.getLocationOnScreen(locations);
                    int y_disarm = locations[1];
                    armImage.getLocationOnScreen(locations);
                    int y_arm = locations[1];
                    int diff = y_arm - y_disarm;

                    upTranslate = createTranslateAnimation(0, 0, 0, -diff);
                    downTranslate = createTranslateAnimation(0, 0, 0, diff);


                    // The same is done for the horizontal layout using x positions: leftTranslate
                    // moves by -diff and rightTranslate by +diff.
                    disarmImageH.getLocationOnScreen(locations);
                    int x_disarm = locations[0];
                    armImageH.getLocationOnScreen(locations);
                    int x_arm = locations[0];
                    diff = x_arm - x_disarm;

                    leftTranslate = createTranslateAnimation(0, -diff, 0, 0);
                    rightTranslate = createTranslateAnimation(0, diff, 0, 0);
                }
            }
	    });
		
		initLoadingRotateAnimation();
		// The height set in initDragView from the sensor bar image; it becomes the collapsed panel
		// height, so only the bar shows.
		int btn_height = sensorButton.getLayoutParams().height;
		
		Point dispSize = Resource.getDisplaySize();
		// The drag area takes 1/2.5 of the display height, e.g. a 1920 px display gives 768 px.
		double cy = dispSize.y/ 2.5;
		dragLayout.getLayoutParams().height= (int)(cy);		
		mSlidingUpPanelLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
		// A fade color of 0 is fully transparent, so the content behind the panel is not dimmed.
		mSlidingUpPanelLayout.setCoveredFadeColor(0); 
		mSlidingUpPanelLayout.setPanelHeight(btn_height);
		mSlidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// Area buttons are hidden while the panel moves; the expanded and collapsed
				// callbacks bring them back through refreshUI.
				showAreaButton(false);
			}

			@Override
			public void onPanelExpanded(View panel) {
				refreshUI();				
			}

			@Override
			public void onPanelCollapsed(View panel) {
				refreshUI();	
			}

			@Override
			public void onPanelAnchored(View panel) {
				
			}

			@Override
			public void onPanelHidden(View panel) {
				
			}
		});			

		initKeypadView(view);
				
		mTranslateHandler = new Handler();
		
		PanelMode.getInstance().setOnDataChangeListener(this.getClass().getSimpleName(), 
				new OnDataChangeListener() {
					@Override
					public void onDataChanged() {
						
						// While a mode change is running, panel mode updates are ignored. This
						// keeps them from resetting the indicator in the middle of the animation.
						// TranslateRunnable, a cancel, a refused change or a new view clears the flag.
						if (!mIsChangingMode) {
							refreshUI();
						}
					}
				});
		
		// A device change updates both the sensor bar and the dashboard; updateDashboard does
		// nothing while rootView is still null.
		PanelDevice.getInstance().setOnDataChangeListener(this.getClass().getSimpleName(), 
				new OnDataChangeListener() {
					@Override
					public void onDataChanged() {
						checkSensorBarWarning();
						updateDashboard(rootView);
					}
				});

		
		PanelStatus.getInstance().setOnDataChangeListener(this.getClass().getSimpleName(), 
				new OnDataChangeListener() {
					@Override
					public void onDataChanged() {
						updateDashboard(rootView);
					}
				});

		
		// The flavor hook runs after all base views and listeners exist but before rootView is
		// set.
		FlavorFactory.getFlavorInstance().onPost_SecurityPage_onCreateView(this, view);
			
		rootView = view;

		//Z1 devices show the camera pager
        if(LoginToken.getInstance().isZ1Device()){
    	    initZ1();
        }

    
        // First fill of the dashboard; later fills come from the PanelDevice and PanelStatus
        // listeners.
        updateDashboard(rootView);
		
		return rootView;
	}
	
    /**
     * Fills the fault dashboard from the PanelStatus and PanelDevice counts; a Z1 device hides the
     * standard dashboard and fills the Z1 one instead. Each fault badge shows its count only when
     * it is above zero, and each status icon is fault or ok by the same test. E.g. a fail count of
     * 3 shows "3" and the fault icon, while 0 hides the badge and shows the ok icon. Missing child
     * views are skipped.
     */
    private void updateDashboard(View view) {
    	if (view != null) {
			View dashboard;

			if(LoginToken.getInstance().isZ1Device()){
				dashboard = view.findViewById(R.id.dashboard);
				if (dashboard != null)
					dashboard.setVisibility(View.GONE);
				View z1Dashboard = view.findViewById(R.id.z1_security_dashboard);
				dashboard = z1Dashboard;
			} else {
				dashboard = view.findViewById(R.id.dashboard);
				if (dashboard != null)
					dashboard.setVisibility(View.VISIBLE);
			}
			
			TextView panelFaultCount = (TextView) dashboard.findViewById(R.id.panel_fault_count);
			if (panelFaultCount != null)
			{
				if (PanelStatus.getInstance().getFailCount() > 0) {
					panelFaultCount.setVisibility(View.VISIBLE);
					panelFaultCount.setText("" + PanelStatus.getInstance().getFailCount());					
				} else {
					panelFaultCount.setVisibility(View.GONE);
				}
			}
			ImageView panelStatus = (ImageView) dashboard.findViewById(R.id.panel_status);
			if (panelStatus != null)
			{
				if (PanelStatus.getInstance().getFailCount() > 0) {
					panelStatus.setImageResource(R.drawable.status_icon_fault);
				} else {
					panelStatus.setImageResource(R.drawable.status_icon_ok);
				}
			}
			
			View panelLayout = dashboard.findViewById(R.id.panel_fault_lay);
			if (panelLayout != null)
			{
				// Click listeners are set anew on every refresh; the panel row opens a dialog only
				// when at least one fault exists at tap time.
				panelLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (PanelStatus.getInstance().getFailCount() > 0) {
							MessageDialog.showFaultWithCount(Resource.getString(R.string.trans_001_common_panel_fault), PanelStatus.getInstance().getPanelFailStatus());
						}
					}
				});
			}
			
			TextView dcCount = (TextView) dashboard.findViewById(R.id.dc_count);
			if (dcCount != null)
			{
				// The DC total is shown as "Total: n"; the open count drives the DC badge and icon
				// below.
				dcCount.setText(Resource.getString(R.string.trans_001_common_total) + ": " + PanelDevice.getInstance().getDCCount());
			}
			TextView dcOpenCount = (TextView) dashboard.findViewById(R.id.dc_fault_count);
			if (dcOpenCount != null)
			{
				if (PanelDevice.getInstance().getDCOpenCount() > 0) {
					dcOpenCount.setVisibility(View.VISIBLE);
					dcOpenCount.setText("" + PanelDevice.getInstance().getDCOpenCount());					
				} else {
					dcOpenCount.setVisibility(View.GONE);
				}
			}
			ImageView dcStatus = (ImageView) dashboard.findViewById(R.id.dc_status);
			if (dcStatus != null)
			{
				if (PanelDevice.getInstance().getDCOpenCount() > 0) {
					dcStatus.setImageResource(R.drawable.status_icon_fault);
				} else {
					dcStatus.setImageResource(R.drawable.status_icon_ok);
				}
			}
			
			TextView deviceCount = (TextView) dashboard.findViewById(R.id.device_count);
			if (deviceCount != null)
			{
				deviceCount.setText(Resource.getString(R.string.trans_001_common_total) + ": " + PanelDevice.getInstance().getCount());
			}
			TextView deviceFaultCount = (TextView) dashboard.findViewById(R.id.device_fault_count);
			if (deviceFaultCount != null)
			{
				if (PanelDevice.getInstance().getDeviceFaultCount() > 0) {
					deviceFaultCount.setText("" + PanelDevice.getInstance().getDeviceFaultCount());
					deviceFaultCount.setVisibility(View.VISIBLE);
				} else {
					deviceFaultCount.setVisibility(View.GONE);				
				}
			}
			ImageView deviceStatus = (ImageView) dashboard.findViewById(R.id.device_status);
			if (deviceStatus != null)
			{
				if (PanelDevice.getInstance().getDeviceFaultCount() > 0) {
					deviceStatus.setImageResource(R.drawable.status_icon_fault);
				} else {
					deviceStatus.setImageResource(R.drawable.status_icon_ok);
				}
			}
			
			View deviceLayout = dashboard.findViewById(R.id.device_fault_lay);
			if (deviceLayout != null)
			{
				deviceLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Builds a four-line summary, one count per fault kind, read when the row
						// is tapped rather than when the dashboard was filled.
						String msg =
						Resource.getString(R.string.trans_004_device_status_supervision_error) + ": " + PanelDevice.getInstance().getSupervisionFailureCount() + "\n" +
						Resource.getString(R.string.trans_004_device_status_tamper_open) + ": " + PanelDevice.getInstance().getTamperCount() + "\n" +
						Resource.getString(R.string.trans_004_device_status_low_battery) + ": " + PanelDevice.getInstance().getBatteryLowCount() + "\n" +
						Resource.getString(R.string.trans_004_device_status_control_error) + ": " + PanelDevice.getInstance().getControlErrorCount();

						MessageDialog.showFaultWithCount(Resource.getString(R.string.trans_001_common_device_fault), msg);
					}
				});
			}
			
		}
    }

    /**
     * Labels the two area buttons and makes each tap select its area in both PanelMode and
     * PanelArea, then redraws; a missing layout or label is skipped.
     */
    private void initAreaButton(View view) {
        String strArea1 = view.getResources().getString(R.string.trans_001_common_area)  + " 1";
        String strArea2 = view.getResources().getString(R.string.trans_001_common_area)  + " 2";

        //Area 1
		area1Layout = (RelativeLayout) view.findViewById(R.id.layoutArea1);
		area1Light = (ImageView) view.findViewById(R.id.area1_light);
		TextView area1Text = (TextView) view.findViewById(R.id.area1_text);
		if (area1Text != null) {
			area1Text.setText(strArea1);
		}
		if (area1Layout != null) {
			area1Layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					panelMode.setArea(PanelMode.AREA1);
					panelArea.setPanelArea(1);
					refreshUI();
				}
			});
		}
			
		//Area 2
		area2Layout = (RelativeLayout) view.findViewById(R.id.layoutArea2);
		area2Light = (ImageView) view.findViewById(R.id.area2_light);
		TextView area2Text = (TextView) view.findViewById(R.id.area2_text);
		if (area2Text != null) {
			area2Text.setText(strArea2);
		}
		if (area2Layout != null) {
			area2Layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					panelMode.setArea(PanelMode.AREA2);
					panelArea.setPanelArea(2);
					refreshUI();
				}
			});
		}
	}	
	
	private void initHorizontalButton(View view) {
        homeArmButtonH = (Button) view.findViewById(R.id.homeArmButtonH);
        disArmButtonH = (Button) view.findViewById(R.id.disArmButtonH);
        armButtonH = (Button) view.findViewById(R.id.armButtonH);   
        
        homeArmButtonH.setOnClickListener(new ModeButtonListener(PanelMode.HOMEARM));
        disArmButtonH.setOnClickListener(new ModeButtonListener(PanelMode.DISARM));
        armButtonH.setOnClickListener(new ModeButtonListener(PanelMode.ARM));
    }
	
	private void initHorizontalImage(View view) {
		homeArmImageH = (TextView) view.findViewById(R.id.homeArmImageH);
		disarmImageH = (TextView) view.findViewById(R.id.disarmImageH);
		armImageH = (TextView) view.findViewById(R.id.armImageH);
		
		homeArmImageH.setVisibility(View.INVISIBLE);
		disarmImageH.setVisibility(View.INVISIBLE);
		armImageH.setVisibility(View.INVISIBLE);		
	}
	
	private void initDragView(View view) {
		dragView = (SlidingUpPanelLayout)view.findViewById(R.id.sliding_layout);
		// Touch dragging is off, so only the sensor button below toggles the panel between
		// expanded and collapsed.
		dragView.setTouchEnabled(false);

		sensorButton = (Button)view.findViewById(R.id.sensorButton);		
		Point dispSize = Resource.getDisplaySize();
		Point imgSize = Resource.getImageResourceSize(R.drawable.security_sensorbar); 
		// Scales the bar so it keeps the image's aspect ratio at full display width, e.g. a 720x96
		// image on a 1080 px wide display gives 96 * 1080 / 720 = 144 px.
		int btn_height = (imgSize.y * dispSize.x) / imgSize.x;
		ViewGroup.LayoutParams lp =  sensorButton.getLayoutParams();
		
		lp.height = btn_height;
		
		sensorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if ( dragView.getPanelState() == PanelState.EXPANDED)
					dragView.setPanelState(PanelState.COLLAPSED);
				else
					dragView.setPanelState(PanelState.EXPANDED);
			}
		});
	}
	
	/**
	 * Shows the indicator for the given mode in the current orientation and hides the five others;
	 * a mode that matches none of the three checks hides all six. The flavor hook runs afterward.
	 */
	protected void updateModeButton(String mode) {
		String nextMode = mode;
		TextView [] listImg = new TextView[] {homeArmImage,disarmImage,armImage,homeArmImageH,disarmImageH,armImageH};
		TextView imgVisible = null;
		
		if (PanelMode.isHomeMode(nextMode)) {
			if (isVerticalMode == true) {
				imgVisible = homeArmImage;
			} else {
				imgVisible = homeArmImageH;
			}
		} else if (PanelMode.isDisarmMode(nextMode)) {
			if (isVerticalMode == true) {
				imgVisible = disarmImage;
			} else {
				imgVisible = disarmImageH;
			}
		} else if (PanelMode.isArmMode(nextMode)) {
			if (isVerticalMode == true) {
				imgVisible = armImage;
			} else {
				imgVisible = armImageH;
			}
		}
		
		for (int i=0;i < listImg.length;i++) {
			listImg[i].setVisibility( (imgVisible == listImg[i] ? View.VISIBLE : View.INVISIBLE) );
		}
		
		FlavorFactory.getFlavorInstance().onPost_SecurityPage_updateModeButton();
	}

	/**
	 * For a Z1 device the result is 0 in either panel state; otherwise it sets isVerticalMode to
	 * false and returns 32 dp converted to pixels.
	 */
	public int getTopMargin() {
		int topMargin = 0;
        if(LoginToken.getInstance().isZ1Device()) {
        	if (mSlidingUpPanelLayout.getPanelState() == PanelState.EXPANDED) {
        		topMargin = topMargin/2 ; 
        	} else {
        		topMargin = topMargin/2;
        	}
        } else {
			this.isVerticalMode= false;
			if (this.isVerticalMode == false )
				topMargin = Resource.dpToPx(32);
        }
        
        return topMargin;
	}
	
	/**
	 * Sets the camera pager's top margin to getTopMargin plus 10 dp while the sensor panel is not
	 * expanded; e.g. at density 2.0 a Z1 device gets 0 + 20 px. The value is written into the
	 * pager's existing layout params, and any exception is swallowed.
	 */
	private void updateZ1CamPager() {
    	
        try {
              DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
              float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
              int pixels = Math.round(px);
              int topMargin = getTopMargin();
              // extra gap only while the sensor panel is collapsed
              if (mSlidingUpPanelLayout.getPanelState() != PanelState.EXPANDED) {
              	  topMargin += pixels;
              }
            
              if (pagerLayout != null) {
            	  ViewGroup.LayoutParams params= pagerLayout.getLayoutParams();
            	  
            	  if (params instanceof ViewGroup.MarginLayoutParams)
            	  {
            		  ((ViewGroup.MarginLayoutParams) params).topMargin = topMargin; 

            	  }

              }
	      }
	      catch (Exception e)
	      {
	      }
	}
	
	/**
	 * Showing recolors the area buttons and applies getTopMargin to both; hiding uses INVISIBLE,
	 * so the buttons keep their space in the layout.
	 */
	protected void showAreaButton(boolean bShow) {
		int topMargin = getTopMargin();
		
        ViewGroup.LayoutParams param;
        if (bShow == true) {
        	setAreaButtonColor();
        }
        
        if (area1Layout != null) {
        	if (bShow == true) {
	           	  param = area1Layout.getLayoutParams();
	           	  if (param instanceof ViewGroup.MarginLayoutParams)
	           	  {
	           		  ((ViewGroup.MarginLayoutParams) param).topMargin = topMargin; 
	           	  }
        	}
        	area1Layout.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
        }
        
        if (area2Layout != null) {
        	if (bShow == true) {
	           	  param = area2Layout.getLayoutParams();
	           	  if (param instanceof ViewGroup.MarginLayoutParams)
	           	  {
	           		  ((ViewGroup.MarginLayoutParams) param).topMargin = topMargin; 
	           	  }
        	}
        	area2Layout.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
        }
	}
	
	/**
	 * The selected area's button is green when PanelMode reports that area disarmed and red
	 * otherwise. The other area's button is gray, and its small light is green or red by the same
	 * test; the selected area's light is hidden.
	 */
	private void setAreaButtonColor() {
    	if(panelMode.getArea()==PanelMode.AREA1) {
    		area1Layout.setBackgroundResource(panelMode.isDisarmMode(PanelMode.AREA1) ? R.drawable.area_green : R.drawable.area_red);
    		area2Layout.setBackgroundResource(R.drawable.area_gray);
    		area1Light.setVisibility(View.INVISIBLE); 
    		area2Light.setVisibility(View.VISIBLE);
    		area2Light.setImageResource(panelMode.isDisarmMode(PanelMode.AREA2) ? R.drawable.area_status_green : R.drawable.area_status_red);
    	} else {
    		area2Layout.setBackgroundResource(panelMode.isDisarmMode(PanelMode.AREA2) ? R.drawable.area_green : R.drawable.area_red);
    		area1Layout.setBackgroundResource(R.drawable.area_gray);
    		area2Light.setVisibility(View.INVISIBLE);
    		area1Light.setVisibility(View.VISIBLE);
    		area1Light.setImageResource(panelMode.isDisarmMode(PanelMode.AREA1) ? R.drawable.area_status_green : R.drawable.area_status_red);
    	}
	}
	
	/**
	 * Redraws the mode area from PanelMode, and both branches set isVerticalMode to false, so only
	 * the horizontal indicators are picked. On Z1 the horizontal layout is GONE while the sensor
	 * panel is expanded and the camera pager margin is updated. Otherwise the horizontal layout
	 * stays VISIBLE and a flavor hook runs last. Area buttons show only for XML3 logins.
	 */
	public void refreshUI() {
        if(LoginToken.getInstance().isZ1Device()) {

			isVerticalMode=false;
			boolean isShow;
			
            isShow = mSlidingUpPanelLayout.getPanelState() != PanelState.EXPANDED;
            mHorizontalLayout.setVisibility((isShow)? View.VISIBLE:View.GONE);
			mVerticalLayout.setVisibility(isVerticalMode ? View.VISIBLE:View.GONE);
			
			updateModeButton(panelMode.getMode());
			updateZ1CamPager();
			
			if (loginToken.getXmlVersion() == LoginToken.XML3) {
				showAreaButton(true);
			} else {
				showAreaButton(false);
			}

		} else {
			this.isVerticalMode = false;
			mHorizontalLayout.setVisibility( (isVerticalMode == false? View.VISIBLE:View.INVISIBLE));
			mVerticalLayout.setVisibility(isVerticalMode ? View.VISIBLE:View.INVISIBLE);
			updateModeButton(panelMode.getMode());
			
			if (loginToken.getXmlVersion() == LoginToken.XML3) {
				showAreaButton(true);
			} else {
				showAreaButton(false);
			}
			
			FlavorFactory.getFlavorInstance().onPost_SecurityPage_refreshUI(this);
        }
	}
		
	
	/**
	 * Four digit dots and the digits typed so far; the buffer holds at most four digits, because
	 * digits are only taken while its length is not 4.
	 */
	private ImageView [] pincode = new ImageView[4];
    private StringBuffer pincodeString = new StringBuffer();
    
    /**
     * Digit buttons get the values 0 to 9 from their index in numID, delete gets 99 and cancel
     * gets 98, and KeypadButtonListener tells them apart by these values. The keypad starts GONE
     * with touch dragging off.
     */
    private void initKeypadView(View view) {
        mKeypad_layout = (SlidingUpPanelLayout)view.findViewById(R.id.keypad_layout);
        mKeypad_layout.setTouchEnabled(false);
        mKeypad_layout.setVisibility(View.GONE);
        // a new view has no keypad up, so a keypad left open on the old one changes no mode
        mIsChangingMode = false;
        int [] numID = {R.id.num0,R.id.num1,R.id.num2,R.id.num3,R.id.num4,R.id.num5,R.id.num6,R.id.num7,R.id.num8,R.id.num9};
        for (int i=0;i<numID.length;i++) {
        	Button btn = (Button) view.findViewById(numID[i]);
        	if (btn != null) {
        		btn.setOnClickListener(new KeypadButtonListener(i));
        	}
        }

        Button keypadBtn_delete = (Button) view.findViewById(R.id.delete);
        keypadBtn_delete.setOnClickListener(new KeypadButtonListener(99));  //for delete
        Button keypadBtn_cancel = (Button) view.findViewById(R.id.cancel);
        keypadBtn_cancel.setOnClickListener(new KeypadButtonListener(98));  //for cancel
        
        pincode[0] = (ImageView) view.findViewById(R.id.pincode1);
        pincode[1] = (ImageView) view.findViewById(R.id.pincode2);
        pincode[2] = (ImageView) view.findViewById(R.id.pincode3);
        pincode[3] = (ImageView) view.findViewById(R.id.pincode4);
    }
    
	/**
	 * Every panel, protocol version 8 too, takes the user's own code on the keypad. All mode
	 * buttons and the sensor bar stay disabled until the change ends or is cancelled.
	 */
	public void invokeKeyPad() {
		mKeypad_layout.setPanelState(PanelState.EXPANDED);
		mKeypad_layout.setVisibility(View.VISIBLE);
		setAllButtonsEnabled(false);
		// Clears any code left from the previous entry, since the buffer still holds the four
		// digits after they were sent.
		pincodeString.delete(0, pincodeString.length());
	}
	
    /**
     * Locks or unlocks all six mode buttons and the sensor bar together.
     */
    public void setAllButtonsEnabled(boolean enabled) {
        homeArmButton.setEnabled(enabled);
        disArmButton.setEnabled(enabled);
        armButton.setEnabled(enabled);
        homeArmButtonH.setEnabled(enabled);
        disArmButtonH.setEnabled(enabled);
        armButtonH.setEnabled(enabled);
		sensorButton.setEnabled(enabled);
    }
    
	/**
	 * Handles one keypad key. Below four digits, 98 clears the code and closes the keypad, 99
	 * removes the last digit and resets its dot, and any other value is appended as a digit and
	 * fills its dot. E.g. typing 7 after "12" gives "127" and fills dot index 2.
	 */
	private class KeypadButtonListener implements View.OnClickListener {
		int mPressedValue = -1;
        public KeypadButtonListener(int value)
        {
            mPressedValue = value;
        }

		@Override
        public void onClick(View view) {
            if(pincodeString.length()!=4) {
			    switch(mPressedValue)  
			    {  
			        case 98:
			            for(int i=0;i<pincode.length;i++) {
			            	pincode[i].setImageResource(R.drawable.pincode_point);
			            }
			            pincodeString.delete(0, pincodeString.length());
			            // Cancel hides the keypad and unlocks the buttons without sending
			            // anything.
			            mKeypad_layout.setVisibility(View.INVISIBLE);
        				setAllButtonsEnabled(true);
        				mIsChangingMode = false;
			            break;
			        case 99:
			            if(pincodeString.length()!=0) {
			                pincodeString.delete(pincodeString.length()-1, pincodeString.length());
			                // After the delete, the length equals the index of the removed digit's
			                // dot, e.g. "127" becomes "12" and dot 2 is reset.
			                pincode[pincodeString.length()].setImageResource(R.drawable.pincode_point);
			            }
			            break;
			        default:
			            pincodeString.append(mPressedValue);
			            break;
				}

				if( mPressedValue!=99&&mPressedValue!=98) {
					pincode[pincodeString.length()-1].setImageResource(R.drawable.pincode_point_entered);  //update pincode
				}
		    }

			// The fourth digit hides the keypad, resets the dots and starts the countdown. Disarm
			// gets 0 s, which LoadingProcess raises to 1 s, and the arm modes get PanelArea's home
			// or away exit delay. If none of the next-mode checks matches, no countdown starts.
			// The flavor may send the change itself; if it returns false, PanelMode sends it with
			// the code.
			if( pincodeString.length()==4 ) {
				
				
			    mKeypad_layout.setVisibility(View.GONE);

			    for(int i=0;i<pincode.length;i++) {  //initial pincode
	            	pincode[i].setImageResource(R.drawable.pincode_point);
	            }

			    if( panelMode.isDisarmNext() ) {
			        startLoading(0);
			    } else if( panelMode.isHomeNext() ) {
                    startLoading( panelArea.getHomeExitDelay());
			    } else if( panelMode.isArmNext() ) {
					startLoading( panelArea.getAwayExitDelay());
			    }
			    
				if( !FlavorFactory.getFlavorInstance().onExecute_SecurityPage_setMode(panelMode, pincodeString.toString()) ) {
				    panelMode.setModeExecute(panelMode.getNextMode(), pincodeString.toString(), null);
				}
			}
			
        }
    }
    
	/**
	 * Starts a change to the mode it was built with. It resets breakLoading, asks PanelMode
	 * whether that mode is allowed and lets the flavor replace the next mode. Permission is
	 * checked for the original mode, but the flavor's mode is the one stored. When the change is
	 * refused, nothing is set and the keypad is not opened.
	 */
	private class ModeButtonListener implements View.OnClickListener {
        private String mNextMode = "";
		private String mSourceMode = "";
		private boolean canChange = false;

		public ModeButtonListener(String changeMode)
        {
            mNextMode = changeMode;
        }

		@Override
        public void onClick(View view) {
			String newNextMode="";

			mSourceMode = panelMode.getMode();
			breakLoading = false;
			canChange = panelMode.canChangeMode(mNextMode);
			newNextMode = FlavorFactory.getFlavorInstance().onPre_SecurityPage_changeNextMode(panelMode, mNextMode);

			if (canChange == true) { 
				mIsChangingMode = true;
				panelMode.setNextMode(newNextMode);
	            invokeKeyPad();
			}
        }
    }
	
    public void setLoadingStatusText() {
    	loadingStatusText.setText(getActivity().getResources().getString(R.string.trans_001_common_loding));
    }
    
	/**
	 * Shows the spinner and posts a LoadingProcess at once with the given exit delay in seconds;
	 * the overload below shows only the spinner, with no polling.
	 */
	public void startLoading(int loadingTime) {
		loadingLayout.setVisibility(View.VISIBLE);
		loadingView.setImageResource(R.drawable.loading);
		loadingView.setAnimation(loadingAnimation);
		loadingAnimation.start();
		loadingTimerHandler.postDelayed(new LoadingProcess(loadingTime), 0);
    }
	
	public void startLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		loadingView.setImageResource(R.drawable.loading);
		loadingView.setAnimation(loadingAnimation);
		loadingAnimation.start();
    }
	
	/**
	 * Hides the loading overlay with INVISIBLE and cancels the shared rotation.
	 */
	public void stopLoading() {
		loadingLayout.setVisibility(View.INVISIBLE);
		loadingAnimation.cancel();
	}
	
	/**
	 * A linear slide lasting ANIMATION_MOVING ms; fill-after keeps the view at its end position
	 * until TranslateRunnable clears the animation.
	 */
	private TranslateAnimation createTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
   		TranslateAnimation anim = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
   		anim.setInterpolator(new LinearInterpolator());
   		anim.setFillAfter(true);
   		anim.setDuration(ANIMATION_MOVING);
   		return anim;
	}
	
	/**
	 * Final step of a successful change, run as the slide ends. It hides the old mode's indicator
	 * for the current orientation and clears its animation, which would otherwise keep it at the
	 * translated spot. On disarm it also clears temporary bypasses and sets the warning mute to
	 * "0". It then shows the new indicator, unlocks the buttons and clears mIsChangingMode.
	 */
	private class TranslateRunnable implements Runnable {
		@Override
		public void run() {
			String nextMode = panelMode.getNextMode();
			String fromMode = panelMode.getFromMode();
			
			if (isVerticalMode == true) {
				
				if (PanelMode.isDisarmMode(fromMode)) {
					disarmImage.setVisibility(View.INVISIBLE);
					disarmImage.clearAnimation();
				} else if (PanelMode.isHomeMode(fromMode)) {
					homeArmImage.setVisibility(View.INVISIBLE);
					homeArmImage.clearAnimation();
				} else if (PanelMode.isArmMode(fromMode)) {
					armImage.setVisibility(View.INVISIBLE);
					armImage.clearAnimation();
				}
			} else if (isVerticalMode == false) {
				
				if (PanelMode.isDisarmMode(fromMode)) {
					disarmImageH.setVisibility(View.INVISIBLE);
					disarmImageH.clearAnimation();
				} else if (PanelMode.isHomeMode(fromMode)) {
					homeArmImageH.setVisibility(View.INVISIBLE);
					homeArmImageH.clearAnimation();
				} else if (PanelMode.isArmMode(fromMode)) {
					armImageH.setVisibility(View.INVISIBLE);
					armImageH.clearAnimation();
				}
			}
			
			if (PanelMode.isDisarmMode(nextMode)) {
				PanelDevice.getInstance().clearAllTempBypass();
				PanelSetting.getInstance().setWarningSndMute("0");
			}
			
			updateModeButton(nextMode);
			setAllButtonsEnabled(true);
			mIsChangingMode = false;
		}
	}
	/**
	 * Runs 1 s after the success badge appears. It slides the old indicator toward the new mode's
	 * position, hides the badge and schedules TranslateRunnable after ANIMATION_MOVING ms. Only
	 * changes into or out of disarm slide; e.g. horizontal home to disarm moves the home indicator
	 * right by the measured disarm-to-arm distance. A change between home and arm has no slide but
	 * still gets the swap.
	 */
	private class EndOfSuccess implements Runnable {
		@Override
		public void run() {
			String nextMode = panelMode.getNextMode();
			String fromMode = panelMode.getFromMode();
			if (isVerticalMode == true) {
				
				if (PanelMode.isDisarmMode(nextMode)) {
					if (PanelMode.isHomeMode(fromMode)) { //from home to disarm mode
						homeArmImage.startAnimation(downTranslate);
					} else if (PanelMode.isArmMode(fromMode)) { //from away arm to disarm mode
						armImage.startAnimation(upTranslate);
					}
				} else if (PanelMode.isHomeMode(nextMode)) {
					if (PanelMode.isDisarmMode(fromMode)) { //from disarm to home mode
						disarmImage.startAnimation(upTranslate);
					}
				} else if (PanelMode.isArmMode(nextMode)) {
					if (PanelMode.isDisarmMode(fromMode)) { //from disarm to away arm mode
						disarmImage.startAnimation(downTranslate);
					}
				}
			} else if (isVerticalMode == false){
				
				if (PanelMode.isDisarmMode(nextMode)) {
					if (PanelMode.isHomeMode(fromMode)) { //from home to disarm mode
						homeArmImageH.startAnimation(rightTranslate);
					} else if (PanelMode.isArmMode(fromMode)) { //from away arm to disarm mode
						armImageH.startAnimation(leftTranslate);
					}
				} else if (PanelMode.isHomeMode(nextMode)) {
					if (PanelMode.isDisarmMode(fromMode)) { //from disarm to home mode
						disarmImageH.startAnimation(leftTranslate);
					}
				} else if (PanelMode.isArmMode(nextMode)) {
					if (PanelMode.isDisarmMode(fromMode)) { //from disarm to away arm mode
						disarmImageH.startAnimation(rightTranslate);
					}
				}
			}

			// Drops any further pending copy of this runnable from the success handler.
			terminateSuccessViewHandler.removeCallbacks(this);
			successImageButton.setVisibility(View.GONE);
			mTranslateHandler.postDelayed(new TranslateRunnable(), ANIMATION_MOVING);
		}
	}

	/**
	 * Polls PanelMode every 100 ms on loadingTimerHandler while showing an arming or disarming
	 * countdown. It stops and unlocks on breakLoading or a completed failure. On a completed
	 * success it waits until the countdown has reached 0, then shows the armed or disarmed badge
	 * and hands off to EndOfSuccess.
	 */
	public class LoadingProcess implements Runnable {
    	private long tmStart = 0;
    	private int delayMS = 1000;
    	/**
    	 * Starts at 100 so the success branch cannot fire before the first pass has computed a
    	 * real countdown.
    	 */
    	private long countdown = 100;
    	private String nowStatus;
    	private String mNextMode;
    	
    	public LoadingProcess(int delay) {
    		Log.d("[Mode]","Delay=" + delay);
    		// The delay arrives in seconds; anything under 1 s, including 0 for disarm, becomes
    		// 1000 ms.
    		delayMS = delay*1000;
    		if (delayMS < 1000) {
    			delayMS = 1000;
    		}
    		tmStart = System.currentTimeMillis();
    		// The next mode is captured now, so the status text and badge follow the mode that was
    		// requested.
    		mNextMode = panelMode.getNextMode();
    		loadingStatusText.setText("");
    	}
    	
        public void run() {
        	// A failure ends the wait at once, even in the middle of the countdown, and releases
        	// the mode-change flag.
        	if( breakLoading || ( panelMode.isCompleted() && !panelMode.isSuccess() ) ) {
        		stopLoading();
        		setAllButtonsEnabled(true);
        		mIsChangingMode = false;
    		} else if ( panelMode.isCompleted() && panelMode.isSuccess() && countdown <= 0 ) {
        		stopLoading();
				loadingTimerHandler.removeCallbacks(this);
				
				if (PanelMode.isDisarmMode(mNextMode)) {
					successImageButton.setBackgroundResource(R.drawable.disarmed);
					successImageButton.setText(R.string.trans_017_security_disarmed);
				} else {
					successImageButton.setBackgroundResource(R.drawable.armed);
					successImageButton.setText(R.string.trans_017_security_armed);
				}
				
   				successImageButton.setVisibility(View.VISIBLE);
   				// The badge stays up for 1 s before EndOfSuccess runs.
   				terminateSuccessViewHandler.postDelayed(new EndOfSuccess(), 1000);
            } else {
            	if (PanelMode.isDisarmMode(mNextMode)) {
	        		nowStatus = Resource.getString(R.string.trans_017_security_disarming);
            	} else {
	        		nowStatus = Resource.getString(R.string.trans_017_security_arming);
            	}
    			
        		// Remaining seconds rounded to the nearest second, e.g. a 30 s delay after 12.3 s
        		// gives (30000 - 12300 + 500) / 1000 = 18. Once the delay has passed it reaches 0
        		// or less, and the finish text is shown instead.
        		countdown = (delayMS - (System.currentTimeMillis() - tmStart) + 500L)/1000;
        		if (countdown > 0L) {
        			loadingStatusText.setText(nowStatus +"\n"+ countdown +"\n"+ Resource.getString(R.string.trans_017_security_countdown_second));
        		} else {
        			loadingStatusText.setText(nowStatus +"\n"+ Resource.getString(R.string.trans_017_security_countdown_finish));
        		}

        		// Re-posts itself; the two ending branches do not, which ends the polling.
        		loadingTimerHandler.postDelayed(this, 100);
            }
        }
    }

    private void initLoadingRotateAnimation() {
    	// The rotation comes from Resource and is shared by both startLoading overloads and
    	// stopLoading.
    	loadingAnimation = Resource.getRotateAnimation();
    }
	
	
	/**
	 * Page adapter for the camera pager, with one SecurityCamFragment per ipcam that gets its
	 * index under "position". getItemPosition returns POSITION_NONE, so every notifyDataSetChanged
	 * rebuilds all pages, and saveState returns null, so no page state is saved.
	 */
	public class SecurityCamPageAdapter extends FragmentPagerAdapter {

		public SecurityCamPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			fragment = new SecurityCamFragment();
			Bundle args = new Bundle();
			args.putInt("position", position);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			// Zero pages while ipcamList is null.
			int count = 0;
			if (ipcamList != null)
				count = ipcamList.size();
			return count;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
	
}
