/*
 * Shows the panel's devices in a list with three filter tabs (all, sensor fault, DC open) whose
 * labels carry counts from PanelDevice. onCreateView picks one of two layouts by the login token's
 * auto-activate flag. Only the full layout gets the adapter, the loading indicator and a
 * PanelDevice data listener; that listener refreshes the list, stops the indicator and rewrites
 * the counts. A filter click passes its constant to the adapter and then to selFilter, so the
 * constants also serve as indexes into the two view-ID arrays. The root view is held in a static
 * field.
 */
package com.garlenex.homeportal.main.devicespage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.component.LoadingDialog;
import com.garlenex.homeportal.main.data.OnDataChangeListener;
import com.garlenex.homeportal.parser.auth.LoginToken;
import com.garlenex.homeportal.parser.panel.PanelDevice;

// ============================================================
// DevicesFragment Class
// ============================================================
public class DevicesFragment extends Fragment {
	private static final String TAG = "[DevicesFragment]";
	
	/**
	 * The filter constants are also positions in mFilterTextResID, mFilterImgResID and the counts
	 * array in showFilterCounts, so all three must keep the same order.
	 */
	public static final int DEVICE_FILTER_BY_ALL = 0;
	public static final int DEVICE_FILTER_BY_SENSOR_FAULT = 1;
	public static final int DEVICE_FILTER_BY_DC_OPEN = 2;
	
	/**
	 * Set to the fragment whose onCreateView ran last; getInstance returns null until then.
	 */
	private static DevicesFragment mInstance 	= null;
    private static View rootView				= null; 

	private DevicesAdapter devicesAdapter = null;
	private LoadingDialog mLoadingDlg = null;
	
	private final int[]mFilterTextResID = {
		R.id.text_filer_all,
		R.id.text_filer_fault,
		R.id.text_filer_dc_open
	};
	private final int[]mFilterImgResID = {
		R.id.img_filter_all,
		R.id.img_filter_fault,
		R.id.img_filter_dc_open
	};
	
	/**
	 * Highlights one filter. The TextView at index gets the highlight color and the others white,
	 * and only the matching ImageView is selected. For example, index 1 marks the fault tab and
	 * clears the all and DC-open tabs, while an index outside 0 to 2 clears all three.
	 */
	public void selFilter(int index) {
		TextView []textLayout = new TextView[mFilterTextResID.length];
		for (int i=0; i<mFilterTextResID.length; i++) {
			textLayout[i] = (TextView) rootView.findViewById(mFilterTextResID[i]);
		}
		for (int i=0; i<mFilterTextResID.length; i++) {
			textLayout[i].setTextColor(index == i ? 0xff0cf3f4 : 0xffffffff);
		}
		ImageView[] imgLayout = new ImageView[mFilterImgResID.length];
		for (int i=0; i<mFilterImgResID.length; i++) {
			imgLayout[i] = (ImageView) rootView.findViewById(mFilterImgResID[i]);
		}
		for (int i=0; i<mFilterImgResID.length; i++) {
			imgLayout[i].setSelected(index == i);
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The data listener holds this view; the next onCreateView registers it again.
        PanelDevice.getInstance().removeOnDataChangeListener(getClass().getSimpleName());
    }
    
    // //////////////////////////////////////////////////////
    // /////////////////// onCreateView /////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
       	mInstance = this;
    	
    	// With auto-activate 0 the empty layout is shown with only the drawer button wired. No
    	// adapter, loading dialog or data listener is set up, and the early return skips
    	// selFilter.
    	if (LoginToken.getInstance().isAutoActivate() == 0) {
    		rootView = inflater.inflate(R.layout.devices_empty_fragment, container, false);

	        Button slidingButton = (Button) rootView.findViewById(R.id.slidingButton);
	        slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());
	        
			return rootView;    		
    	}
    	
    	rootView = inflater.inflate(R.layout.devices_fragment, container, false);
    	
    	// initialize the automation main list
    	initAutomationMainList();
    	
		mLoadingDlg = new LoadingDialog(rootView, R.id.autoLoading, R.id.imgLoading, R.id.textStatus, TAG);
		// The loading indicator runs only while PanelDevice has not loaded its data; the listener
		// below stops it at the first data change.
		if (mLoadingDlg != null && PanelDevice.getInstance().isDataLoaded() == false) {
			mLoadingDlg.startLoading();
		}
		
        // set the data was changed listener
        PanelDevice.getInstance().setOnDataChangeListener(getClass().getSimpleName(), new OnDataChangeListener() {
        	@Override
        	public void onDataChanged() {
        		if (devicesAdapter != null) {
        			devicesAdapter.notifyDataSetChanged();
        		}
        		if (mLoadingDlg != null && mLoadingDlg.isLoading()) {
		    		mLoadingDlg.stopLoading();
		    	}
        		showFilterCounts();
        		
        		// only display in bp
        		if (MainPagerActivity.getApplicationFlavor().equals("bp")) {
		        	TextView textHint = (TextView) rootView.findViewById(R.id.autoHintMsg);
					if (textHint != null) {
						textHint.setText(R.string.trans_013_automation_hint_no_device);
						// The hint is visible only when the panel has no device, whatever the filter.
						textHint.setVisibility(PanelDevice.getInstance().getCount() == 0 ? View.VISIBLE : View.GONE);
					}        			
        		}
 	}});
        
        // 开启抽屉菜单功能
        Button slidingButton = (Button) rootView.findViewById(R.id.slidingButton);
        slidingButton.setOnClickListener(MainPagerActivity.getMenuDrawerOnClickListener());
       
        // Update and set the click listener for the filter buttons
        showFilterCounts();
        View filterALL = rootView.findViewById(R.id.filter_all);
        if (filterALL != null) {
        	filterALL.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			// Filtering the adapter and then calling selFilter with the same constant
        			// keeps the list and the highlighted tab in step.
        			devicesAdapter.notifyDataSetChangedByFilter(DEVICE_FILTER_BY_ALL);
        			selFilter(DEVICE_FILTER_BY_ALL);
        		}
        	});
        }
        View filterFault = rootView.findViewById(R.id.filter_fault);
        if (filterFault != null) {
        	filterFault.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			devicesAdapter.notifyDataSetChangedByFilter(DEVICE_FILTER_BY_SENSOR_FAULT);
        			selFilter(DEVICE_FILTER_BY_SENSOR_FAULT);
        		}
        		
        	});
        }
        View filterDcOpen = rootView.findViewById(R.id.filter_dc_open);
        if (filterDcOpen != null) {
	        	filterDcOpen.setOnClickListener(new View.OnClickListener() {
	        		@Override
	        		public void onClick(View view) {
	        			devicesAdapter.notifyDataSetChangedByFilter(DEVICE_FILTER_BY_DC_OPEN);
	        			selFilter(DEVICE_FILTER_BY_DC_OPEN);
        		}	        		
        	});
        }

    	// A new view starts with the all tab highlighted.
    	selFilter(DEVICE_FILTER_BY_ALL);
    	return rootView;
    }

    /**
     * The counts on the three filters, set when the view is created and at each data refresh.
     */
    private void showFilterCounts() {
    	// Counts in tab order: total, sensor-fault and DC-open devices. With 5, 2 and 1, the three
    	// tab labels read "5", "2" and "1"; a tab whose view is not found is skipped.
    	int[] counts = {PanelDevice.getInstance().getCount(), PanelDevice.getInstance().getDeviceFaultCount(), PanelDevice.getInstance().getDCOpenCount()};
    	for (int i=0; i<mFilterTextResID.length; i++) {
    		TextView txtCount = (TextView) rootView.findViewById(mFilterTextResID[i]);
    		if (txtCount != null) {
    			txtCount.setText("" + counts[i]);
    		}
    	}
    }

    public static DevicesFragment getInstance() {
    	return mInstance;
    }
    
    // Initialize the main list view
    private void initAutomationMainList() {
		// The adapter is kept in a field so the data listener and the filter clicks can refresh
		// it.
		devicesAdapter = new DevicesAdapter(getActivity(), getActivity());

		ListView automation_main_list = (ListView) rootView.findViewById(R.id.automation_main_list);
		automation_main_list.setAdapter(devicesAdapter);
    }
}
