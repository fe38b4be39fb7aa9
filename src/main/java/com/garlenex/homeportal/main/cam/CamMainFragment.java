/*
 * Shows the camera tab: a grid of IP cameras taken from PanelDevice and, in the same layout, a
 * list of IR sensors, with two filter labels that switch which one is visible. When the login
 * reports video inactive, only an empty layout with the menu button is built. Otherwise
 * onCreateView stores this fragment as the static instance, registers data-change, tab-change and
 * logout listeners, and sends an "ipcam/limit" request; only its success turns on P2P live
 * thumbnails. Visibility changes, tab changes, pause and logout start, pause or stop each camera's
 * video, and several of them set ipcamList to null so it is fetched again later.
 */
package com.garlenex.homeportal.main.cam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.display.IPCamDisplay;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.SetupWizardActivity;
import com.garlenex.homeportal.main.component.LoadingDialog;
import com.garlenex.homeportal.main.data.OnDataChangeListener;
import com.garlenex.homeportal.main.data.Util;
import com.garlenex.homeportal.main.device.Device;
import com.garlenex.homeportal.main.device.IPCamDevice;
import com.garlenex.homeportal.main.gcm.GcmIntentService;
import com.garlenex.homeportal.main.home.HomeFragment;
import com.garlenex.homeportal.main.security.SensorAdapter;
import com.garlenex.homeportal.parser.AsyncPutTask;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.panel.PanelDevice;

import java.util.List;

import org.json.JSONObject;

public class CamMainFragment extends Fragment
{
	private static final int CAM_STATUS_ENABLE = 0;
	private static final String IPCAM_TYPE_FILTER = "ipcam";
	private final static String TAG = "[CamMain]";
	private View rootView = null;
	private GridView gridView = null;
	/**
	 * Assigned only on the activated path of onCreateView, so the static helpers see null until a
	 * camera layout has been built.
	 */
	private static CamMainFragment instance = null;
	/**
	 * Camera list fetched from PanelDevice; set to null whenever video is torn down, which makes
	 * the adapter report zero items until it is fetched again.
	 */
	private List<Device> ipcamList = null;
	private CamAdapter camAdapter = null;
	private LoadingDialog mLoadingDlg = null;
	/**
	 * Mirrors the last setUserVisibleHint value; it gates live thumbnails, adapter refreshes and
	 * the pause in onPause.
	 */
	private boolean isVisible = false;
	/**
	 * Last tab id passed to the tab-change listener; "3" is treated as this camera tab throughout.
	 */
	private String tabName = null;  //  just for p2p
	/**
	 * Becomes true only after StartP2pService succeeds and is cleared on leaving tab 3 or on
	 * logout; getView starts P2P video only while it is true.
	 */
	private boolean p2pServicePlan = false;
	private View camFilterBar;
	
	public static CamMainFragment getInstance()
	{
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With video inactive, only the menu button is wired: no listeners are registered, the
		// static instance is not set and no request is sent.
		if (LoginToken.getInstance().isVideoActivate() == 0) //  video service is inactivated
		{
			rootView = inflater.inflate(R.layout.cam_empty_fragment, container, false);
			Button slidingButton = (Button)rootView.findViewById(R.id.slidingButton);
			slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());

			return rootView;
		}
		else   //  video service is activated
		{
			rootView = inflater.inflate(R.layout.cam_main_fragment, container, false);
			instance = this;
			Button slidingButton = (Button)rootView.findViewById(R.id.slidingButton);
			slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());
			
			camFilterBar = rootView.findViewById(R.id.cam_filter_bar);
			if (camFilterBar != null){
				camFilterBar.setVisibility(View.VISIBLE);
			}
			
			mLoadingDlg = new LoadingDialog(rootView, R.id.camLoading, R.id.imgLoading, R.id.textStatus, TAG);
			if (mLoadingDlg != null)
			{
				// The spinner runs only while panel data is still loading; the data-change
				// listener stops it on the first callback.
				if (!PanelDevice.getInstance().isDataLoaded())
					mLoadingDlg.startLoading();	
			}
			
			PanelDevice paneldev = PanelDevice.getInstance();
			if (paneldev != null)
			{
				ipcamList = paneldev.getIpcamList();
			}
			
			gridView = (GridView)rootView.findViewById(R.id.gridViewCam);
			if (gridView != null)
			{
				gridView.setNumColumns(2);
				
				camAdapter = new CamAdapter();
				gridView.setAdapter(camAdapter);
				
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{
						if (ipcamList != null)
						{
							// In VDP setup mode getCount appends one extra tile after the cameras,
							// so with 3 cameras position 3 is that tile; it opens the setup wizard
							// instead of indexing past the end of the list.
							if (Util.isSupportP2p() && Util.isSupportVDPSetup() && position == ipcamList.size()){
								startVDPSetupWizard();
								return;
							}
							
							// Hands the chosen camera and its index to the detail fragment before
							// the pager switches to it.
							CamDetailFragment.setCam((IPCamDevice)ipcamList.get(position),position);
						}
						
						if (Util.isSupportP2p())
						{
							CamPageFragment.setCurrentPage(CamPageFragment.CAM_DETAIL_PAGE, false);
						}
						else
						{
							CamPageFragment.setCurrentPage(CamPageFragment.CAM_DETAIL_PAGE, false);
						}
					}
				});
			}
			
			// The listener is keyed by this class's simple name; the grid is refreshed only when
			// CheckIpcamUpdate finds that the panel's camera list differs from the one shown.
			PanelDevice.getInstance().setOnDataChangeListener(getClass().getSimpleName(), new OnDataChangeListener() {
				@Override
				public void onDataChanged() 
				{
					if(camAdapter != null && CheckIpcamUpdate())
						camAdapter.notifyDataSetChanged();
					
					if (mLoadingDlg != null && mLoadingDlg.isLoading()) 
						mLoadingDlg.stopLoading();
					
					// In the "bp" flavor a no-device hint appears exactly when the adapter reports
					// zero items.
					if (MainPagerActivity.getApplicationFlavor().equals("bp")) {
					    
					    TextView textHint = (TextView)rootView.findViewById(R.id.camHintMsg);
	                        
	                    if(textHint != null){
	                        
	                        textHint.setText(R.string.trans_012_ipcam_hint_no_device);
	                        textHint.setVisibility(camAdapter.getCount()==0 ? View.VISIBLE : View.GONE);
	                    }
	                }
					
				}});
			
			
			HomeFragment home = HomeFragment.getInstance();
			if (home != null)
			{
				// Leaving tab "3" fully stops every camera's P2P and regular video and drops both
				// the list and the plan flag, so returning re-fetches the list and needs a fresh
				// plan grant.
				home.setTabChangeListener(new TabHost.OnTabChangeListener() {
					@Override
					public void onTabChanged(String tabId) 
					{
						tabName = tabId;
						
						if (!tabId.equals("3")) //  out of tab3
						{
							p2pServicePlan = false;
							
							if (ipcamList != null)
							{
								for (int i = 0; i < ipcamList.size(); i++)
								{
									IPCamDevice ipcam = (IPCamDevice)ipcamList.get(i);
									if (ipcam != null)
									{
										ipcam.pauseP2pVideo();
										ipcam.stopP2pVideo();
										ipcam.stopVideo();
									}
								}
								
								//  re-get ipcamList for next using
								ipcamList = null;
							}
						}
					}});
			}
			
			LoginToken login = LoginToken.getInstance();
			if (login != null)
			{
				login.setLogoutListener(onLogoutListener);
			}
			
			// The fragment is being built for the camera tab, so tabName starts as "3" before any
			// tab-change callback arrives.
			tabName = "3"; //  tab3
			
			// Asks the server for the camera plan; see StartP2pService for what a success enables.
			new StartP2pService().doQuickExecute();
			
			//*** IR start ***
			irListView = (ListView)  rootView.findViewById(R.id.lv_ir);
			
			if(irListView != null){
		        sensorAdapter = new SensorAdapter(getActivity().getLayoutInflater(), SensorAdapter.SENSOR_FILTER_IR);
		        irListView.setAdapter(sensorAdapter);
		    }
    	    
		    View irFilter = rootView.findViewById(R.id.filter_ir);
		    if(irFilter != null){
		        // Selecting IR highlights its label in cyan, resets the camera label to white and
		        // swaps the grid for the IR list.
		        irFilter.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        TextView irText = (TextView)rootView.findViewById(R.id.text_filer_ir);
                        if(irText != null){
                            irText.setTextColor(0xFF0CF3F4);
                        }
                        
                        TextView ipText = (TextView)rootView.findViewById(R.id.text_filer_cam);
                        if(ipText != null){
                            ipText.setTextColor(0xFFFFFFFF);
                        }
                        
                        gridView.setVisibility(View.GONE);
                        irListView.setVisibility(View.VISIBLE);
                    }
                });
		    }
		    
		    View ipFilter = rootView.findViewById(R.id.filter_cam);
		    // The "el", "sep" and "el_test" flavors hide the camera filter and open on the IR
		    // list; every other flavor opens on the camera grid.
		    if (MainPagerActivity.getApplicationFlavor().equals("el") || MainPagerActivity.getApplicationFlavor().equals("sep") || MainPagerActivity.getApplicationFlavor().equals("el_test")){
	            
		        ipFilter.setVisibility(View.GONE);
		        
            }else if(ipFilter != null){
                ipFilter.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        TextView ipText = (TextView)rootView.findViewById(R.id.text_filer_cam);
                        if(ipText != null){
                            ipText.setTextColor(0xFF0CF3F4);
                        }
                        
                        TextView irText = (TextView)rootView.findViewById(R.id.text_filer_ir);
                        if(irText != null){
                            irText.setTextColor(0xFFFFFFFF);
                        }
                        
                        irListView.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                    }
                });
		    }
		    
		    if (MainPagerActivity.getApplicationFlavor().equals("el") || MainPagerActivity.getApplicationFlavor().equals("sep") || MainPagerActivity.getApplicationFlavor().equals("el_test")){
	            
		        TextView ipText = (TextView)rootView.findViewById(R.id.text_filer_cam);
                if(ipText != null){
                    ipText.setTextColor(0xFFFFFFFF);
                }
                
                TextView irText = (TextView)rootView.findViewById(R.id.text_filer_ir);
                if(irText != null){
                    irText.setTextColor(0xFF0CF3F4);
                }
                
                irListView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
		        
		    }else{
		        
		        TextView ipText = (TextView)rootView.findViewById(R.id.text_filer_cam);
		        if(ipText != null){
		            ipText.setTextColor(0xFF0CF3F4);
		        }
		        
		        TextView irText = (TextView)rootView.findViewById(R.id.text_filer_ir);
		        if(irText != null){
		            irText.setTextColor(0xFFFFFFFF);
		        }
		        
		        irListView.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
		    }
		    
		    // The "bp" and "bp_test" flavors relabel the camera filter with the IP-camera
		    // device-type string.
		    if(MainPagerActivity.getApplicationFlavor().equals("bp") || MainPagerActivity.getApplicationFlavor().equals("bp_test")){
		        TextView ipText = (TextView)rootView.findViewById(R.id.text_filer_cam);
		        if(ipText != null){
		            ipText.setText(R.string.trans_004_device_type_ipcam);
		        }
		    }
		    
			return rootView;
		}
	}

	/**
	 * Opens the setup wizard with the panel MAC from the login token under the "mac" extra.
	 */
	private void startVDPSetupWizard(){
		Intent intent = new Intent();
		intent.putExtra("mac",LoginToken.getInstance().getMAC());
		intent.setClass(getActivity(), SetupWizardActivity.class);
		startActivity(intent);
	}
	
	private ListView irListView;
	private SensorAdapter sensorAdapter;
    //******************************  {{ For Push notification }}  ******************************
	
	Runnable performDoorbell = new Runnable()
	{	 	
		@Override
		public void run()
		{
			MainPagerActivity.setPushType(MainPagerActivity.PUSH_OTHERS);
		}
	};	
	
    /**
     * Opens the detail page for the camera whose area and zone match the pushed device. It
     * simulates a grid click so the item click listener does the work; with no such camera the
     * grid stays. Requires ipcamList and gridView to be set.
     */
    public void enterDetailPage()
    {
        int position = -1;
        for(int i=0;i<ipcamList.size();i++)
        { 
            Device device = ipcamList.get(i);
            if(device != null && GcmIntentService.PushDevice.area.equals(device.getArea()) && 
                    GcmIntentService.PushDevice.zone.equals(device.getZone()))
            {
                position = i;
                break;
            }
        }
        // The simulated click goes through the grid's item click listener, which calls
        // CamDetailFragment.setCam and switches the pager to the detail page.
        if (position != -1)
            gridView.performItemClick(null, position, 0);
        // The push type is reset and the full-screen loading dialog stopped whether or not a
        // matching camera was found.
        performDoorbell.run();
        if(MainPagerActivity.getFullLoadingDialog() != null)
            MainPagerActivity.getFullLoadingDialog().stopLoading();
    }
    /**
     * Logout performs the same teardown as leaving tab 3: the video is paused and stopped, and the
     * list and plan flag are cleared.
     */
    private LoginToken.OnLogoutListener onLogoutListener = new LoginToken.OnLogoutListener()
    {
        @Override
        public void onLogout() 
        {
            p2pServicePlan = false;
            if (ipcamList != null)
            {
                for (int i = 0; i < ipcamList.size(); i++)
                {
                    IPCamDevice ipcam = (IPCamDevice)ipcamList.get(i);
                    if (ipcam != null)
                    {
                        ipcam.pauseP2pVideo();
                        ipcam.stopP2pVideo();
                        ipcam.stopVideo();
                    }
                }
                
                //  re-get ipcamList for next using
                ipcamList = null;
            }
            
        }
    };
    
    /** Hangs up the doorbell call the door-phone dialog announced: the pushed camera's. */
    public void hangup(){
        // Walks PanelDevice's list rather than ipcamList, so it still works after ipcamList has
        // been set to null; only the first camera matching area and zone is hung up.
        for (Device device : PanelDevice.getInstance().getIpcamList()) {
            if (GcmIntentService.PushDevice.area.equals(device.getArea()) &&
                    GcmIntentService.PushDevice.zone.equals(device.getZone())) {
                IPCamDevice ipcam = (IPCamDevice)device;
                ipcam.enableP2pAudio(false); // sets up its MAC and P2P display if not done yet
                ipcam.hangup(CamDetailFragment.P2P_INCOMING_CALL_ENTRY);
                return;
            }
        }
    }
    
    //******************************  {{ END For Push notification }}  ******************************
	 
	@Override
	public void onResume()
	{
		// Only in P2P mode: re-fetches the camera list and, if tab 3 is current and visible,
		// chooses the detail entry mode from the pending push type.
		super.onResume();
		
		if (Util.isSupportP2p())
		{
			Log.d("P2pCam", getClass()+": onResume()");
			PanelDevice paneldev = PanelDevice.getInstance();
			if (paneldev != null)
			{
				ipcamList = paneldev.getIpcamList();
			}
			
	        if(HomeFragment.getInstance().getCurrentTab().equals("3") && isVisible){
	            if (MainPagerActivity.getPushType() == MainPagerActivity.PUSH_DOORBELL)
	            	CamDetailFragment.setEntry(CamDetailFragment.P2P_INCOMING_CALL_ENTRY);
	            else
	            	CamDetailFragment.setEntry(CamDetailFragment.P2P_NORMAL_ENTRY);
	        }
		}    
	}
	
	/**
	 * Static refresh for other screens; it does nothing until an activated instance with an
	 * adapter exists.
	 */
	public static void notifyDataSetChange()
	{
		if (null != instance && null != instance.camAdapter)
		{
			instance.camAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * On show, the filter bar appears; in P2P mode a list set to null is re-fetched only when the
	 * last tab seen was "3", while otherwise each camera's video is started. On hide, the bar is
	 * hidden; P2P cameras are only paused, not stopped, while non-P2P video is stopped.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
		
		Log.d("P2pCam", getClass()+": setUserVisibleHint  visible = "+isVisibleToUser);
		if (isVisibleToUser) //  on current page
		{
		    if (camFilterBar != null){
		        camFilterBar.setVisibility(View.VISIBLE);
		    }
		    
		    if (Util.isSupportP2p())
			{
				if (ipcamList == null) //  go in tab3 at the first time
				{
					if (tabName != null && tabName.equals("3")) // from tab3
					{
						Log.d("P2pCam", getClass()+": [setUserVisibleHint]  re-get ipcamList");
						PanelDevice paneldev = PanelDevice.getInstance();
						if (paneldev != null)
						{
							ipcamList = paneldev.getIpcamList();
						}
					}
				}
			}
		    else
		    {
		    	if (ipcamList != null) //  from tab3 or other tab
				{
					for (int i = 0; i < ipcamList.size(); i++)
					{
						IPCamDevice ipcam = (IPCamDevice)ipcamList.get(i);
						if (ipcam != null)
						{
							ipcam.startVideo();
						}
					}
				}
		    }
		    
		    // Redraws every cell so getView re-evaluates isVisible and starts or skips the live
		    // thumbnails.
		    if (gridView != null)
				gridView.invalidateViews();
		}
		else
		{
		    if (camFilterBar != null){
		        camFilterBar.setVisibility(View.GONE);
		    }
		    
		    if (Util.isSupportP2p())
			{
				if (ipcamList != null) //  from tab3 or other tab
				{
					Log.d("P2pCam", getClass()+": [setUserVisibleHint]:  pauseP2pVideo");
					
					for (int i = 0; i < ipcamList.size(); i++)
					{
						IPCamDevice ipcam = (IPCamDevice)ipcamList.get(i);
						if (ipcam != null)
						{
							ipcam.pauseP2pVideo();
						}
					}
				}
			}
			else
			{
				if (ipcamList != null) //  from tab3 or other tab
				{
					for (int i = 0; i < ipcamList.size(); i++)
					{
						IPCamDevice ipcam = (IPCamDevice)ipcamList.get(i);
						if (ipcam != null)
						{
							ipcam.stopVideo();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when the sizes differ or any index holds a different device ID, and false if
	 * either list is null. For example [A,B] against [A,C] or [B,A] gives true, and [A,B] against
	 * [A,B] gives false.
	 */
	private boolean CheckIpcamUpdate()
	{
		boolean ret = false;
		List<Device> tempList = PanelDevice.getInstance().getIpcamList();
		
		if (tempList != null && ipcamList != null)
		{
			if (ipcamList.size() == tempList.size())
			{
				for (int i = 0; i < ipcamList.size(); i++)
				{
					if (!ipcamList.get(i).getDeviceID().equals(tempList.get(i).getDeviceID()))
					{
						ret = true;
						break;
					}
				}
			}
			else
				ret = true;
		}
		
		return ret;
	}
	
	/**
	 * In P2P mode, pausing while visible fully stops every camera and sets the list to null;
	 * pausing while hidden leaves the already paused cameras as they are.
	 */
	@Override
	public void onPause()
	{
		 super.onPause();
		 
		 if (Util.isSupportP2p())
		 {
			 Log.d("P2pCam", getClass()+": onPause()");
			 if (isVisible)
			 {
				 if (ipcamList != null)
				 {
					 for (int i = 0; i < ipcamList.size(); i++)
					 {
						 IPCamDevice ipcam = (IPCamDevice)ipcamList.get(i);
						 if (ipcam != null)
						 {
							 ipcam.pauseP2pVideo();
							 ipcam.stopP2pVideo();
							 ipcam.stopVideo();
						 }
					 }
			 
					 //  re-get ipcamList for next using
					 ipcamList = null;
				 }
			 }
		 }
	}
	
	public class CamAdapter extends BaseAdapter
	{
	    
		/**
		 * Copies PanelDevice's list into ipcamList before redrawing. In P2P mode the whole
		 * refresh, including the base notification, happens only while visible on tab 3; otherwise
		 * it is skipped.
		 */
		public void notifyDataSetChanged()
		{
			if (Util.isSupportP2p())
			{
				if (isVisible && tabName != null && tabName.equals("3"))
				{
					Log.d("P2pCam", getClass()+": [notifyDataSetChanged]");
					if (ipcamList != null)
					{
						ipcamList.clear();
						ipcamList.addAll(PanelDevice.getInstance().getIpcamList());
					}
					super.notifyDataSetChanged();
				}
			}
			else
			{
				if (ipcamList != null)
				{
					ipcamList.clear();
					ipcamList.addAll(PanelDevice.getInstance().getIpcamList());
				}
				super.notifyDataSetChanged();
			}
		}
		
		@Override
		public Object getItem(int position)
		{
			return ipcamList != null ? ipcamList.get(position) : null;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		/**
		 * In VDP setup mode one setup tile is added, so 4 cameras give 5 items; a null list always
		 * gives 0.
		 */
		@Override
		public int getCount() 
		{
			if (ipcamList != null){
				if(Util.isSupportP2p()&& Util.isSupportVDPSetup()){ // add item for setting vdp device
					return ipcamList.size() + 1;
				}else{
					return ipcamList.size();
				}
			}else{
				return 0;
			}
		}

		/**
		 * Each call inflates a fresh cell and ignores convertView, so status views are rebound to
		 * the camera on every redraw.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.cam_grid_item, parent, false);
			ImageView imgCam = (ImageView)view.findViewById(R.id.imageViewCam);
			
			if (Util.isSupportP2p())
			{
				   // The trailing setup tile shows the new-doorbell image with the status row
				   // hidden and returns before any camera lookup.
				   if (position == ipcamList.size() && Util.isSupportVDPSetup()){
						View camStatus = view.findViewById(R.id.cam_status);
						if (camStatus != null)
							camStatus.setVisibility(View.INVISIBLE);	
						imgCam.setImageResource(R.drawable.btn_db_new);
						return view;
					}
				
				imgCam.setImageBitmap(null);
			}
			IPCamDevice ipcam = (IPCamDevice)getItem(position);
			TextView textCamID = (TextView)view.findViewById(R.id.textViewCamID);
			if (textCamID != null)
				textCamID.setText(ipcam.getStrNameOrZone());
			
			TextView textCamName = (TextView)view.findViewById(R.id.textViewCamName);
			if (textCamName != null && ipcam != null)
				textCamName.setText(ipcam.getStrName());
			
			boolean isCamEnable = true;
		
			if (Util.isSupportP2p())
			{
				SurfaceView remote_view = (SurfaceView) view.findViewById(R.id.remote_view);
				
				View camStatus = view.findViewById(R.id.cam_status);
				if (camStatus != null)
					camStatus.setVisibility(View.VISIBLE);
				
				ImageView imgVideoStatus = (ImageView)view.findViewById(R.id.img_video_status);
				if (imgVideoStatus != null)
					ipcam.setVideoStatusImg(imgVideoStatus);
				
				ImageView imgAudioStatus = (ImageView)view.findViewById(R.id.img_audio_status);
				if (imgAudioStatus != null)
					ipcam.setAudioStatusImg(imgAudioStatus);
				
				TextView txtP2pStatus = (TextView)view.findViewById(R.id.txt_p2p_status);
				if (txtP2pStatus != null)
				{
					ipcam.setP2pStatusTextView(txtP2pStatus);
					// The P2P status text starts at the start-progress message; the camera updates
					// it afterwards through the bound text view.
					txtP2pStatus.setText(IPCamDisplay.PROGRESS_P2P_START);
				}
				
				// Live P2P video into the SurfaceView starts only when tab 3 is current, this page
				// is visible and the plan request has succeeded.
				if (HomeFragment.getInstance().getCurrentTab().equals("3") && isVisible &&
					isCamEnable && remote_view != null && p2pServicePlan)
				{
					remote_view.setVisibility(View.VISIBLE);
					Log.d("P2pCam", getClass()+": GetThumb="+position);
					ipcam.getP2pVideo(remote_view, imgCam);
				}
			}
			else
			{
				if (null != imgCam && isCamEnable) 
				{
					Log.d("[CAM]", "GetThumb="+position);
					// The position is stored as the image tag, and the thumbnail is fetched only
					// while this page is visible.
					imgCam.setTag(position);
					if (isVisible) //  only load live thumbnail on current pager
					   ipcam.dispImage(imgCam, null, false);
				}
			}
			
			return view;
		}
	}
	
	/**
	 * Sends a PUT to "ipcam/limit" with no parameters. On success it sets the plan flag, redraws
	 * the grid so getView can start P2P video, and sets the detail entry to incoming-call for a
	 * doorbell push or normal otherwise. The push type is reset to PUSH_OTHERS on both success and
	 * failure.
	 */
	private class StartP2pService extends AsyncPutTask
	{
		@Override
		protected String getAPI()
		{
			return "ipcam/limit";
		}
		
		@Override
		protected void doPostExecute(boolean bOK, JSONObject jsonObj)
		{
			if (bOK)
			{
				p2pServicePlan = true;
				
				gridView.invalidateViews();
				
				if (MainPagerActivity.getPushType() == MainPagerActivity.PUSH_DOORBELL){
				    CamDetailFragment.setEntry(CamDetailFragment.P2P_INCOMING_CALL_ENTRY);
				}else{
				    CamDetailFragment.setEntry(CamDetailFragment.P2P_NORMAL_ENTRY);
				}
				
			}
			MainPagerActivity.setPushType(MainPagerActivity.PUSH_OTHERS);

		}
		
		@Override
	    protected String[] getKeys()
	    {
			String[] strParam = new String[]{};
	        return strParam;
	    }
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
	}
}
