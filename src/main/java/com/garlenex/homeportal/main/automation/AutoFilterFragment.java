/*
 * Shows the predefined device filters as a list inside the automation slide-up panel. The labels
 * come from AutoFilterType. Tapping a row passes its position to
 * AutoDeviceFragment.setDeviceFilter and collapses the shared panel, and the Done text also
 * collapses it. A static instance lets AutoDeviceFragment measure the filter layout, so it can
 * anchor the panel at that height. An optional list height set through setListHeight takes effect
 * only at the next view creation.
 */
package com.garlenex.homeportal.main.automation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garlenex.homeportal.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.ArrayList;

public class AutoFilterFragment extends Fragment {

	private View rootView = null;
    private static AutoFilterFragment mInstance = null;
    /**
     * Zero leaves the layout's own height; a positive value replaces it when the view is created.
     */
    private int mListHeight = 0;
    /**
     * Shared by the fragment and FilterAdapter; getAllDisplayString clears and refills it in
     * place.
     */
    private ArrayList<String> mList = new ArrayList<String>();
    
    public AutoFilterFragment() {
    	
    }
    
    /**
     * Has no effect on an existing view; it is read only in onCreateView.
     */
    public void setListHeight(int list_height)
    {
    	Log.d("[Filter]", "list height=" + list_height);
    	mListHeight = list_height;
    }
    
    public static AutoFilterFragment getInstance() {
    	return mInstance;
    }

    /**
     * Returns the height from the last measure pass, so it reflects the filter layout only after
     * that layout has been measured.
     */
    public int getLayoutHeight() {
    	View layout = rootView.findViewById(R.id.layoutFilter);
    	return layout.getMeasuredHeight();
    }
    
    public class FilterAdapter extends BaseAdapter {

        @Override
        public void notifyDataSetChanged() {
        	// Rebuilds the labels from AutoFilterType before notifying, so a refresh always shows
        	// the current strings.
        	AutoFilterType.getAllDisplayString(mList);
        	super.notifyDataSetChanged();
        }

        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getCount() {
        	return mList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated on every call, and convertView is ignored.
            View newView = inflater.inflate(R.layout.auto_filter_list_item, parent, false);
            String strItem = (String)this.getItem(position);
            TextView textView = (TextView)newView.findViewById(R.id.textView);
            if (textView != null) {
	            // A null or empty label keeps the text the row layout already has.
	            if (strItem != null && !strItem.isEmpty()) {
	            	textView.setText(strItem);
	            }
            }
            return newView;
        }
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.auto_filter_fragment, container, false);
    	mInstance = this;
    	// The list is filled before the adapter is attached, so the first layout pass already has
    	// every row.
    	AutoFilterType.getAllDisplayString(mList);
    	LinearLayout layoutFilter = (LinearLayout)rootView.findViewById(R.id.layoutFilter);
    	if (mListHeight > 0) {
    		ViewGroup.LayoutParams lp = layoutFilter.getLayoutParams();
    		// The existing params are changed before the view is first laid out, so the new height
    		// applies at attach.
    		lp.height = mListHeight;
    	}
    	
    	TextView textDone = (TextView)rootView.findViewById(R.id.textDone);
    	if (textDone != null) {
    		textDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AutoDeviceFragment.layoutSliding.setPanelState(PanelState.COLLAPSED);
				}
			});
    	}
    	
    	ListView listViewFilter = (ListView)rootView.findViewById(R.id.listViewFilter);
		listViewFilter.setAdapter(new FilterAdapter());
		listViewFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Notify new filter selected.
				AutoDeviceFragment.getInstance().setDeviceFilter(position);
				// Auto collapse filter panel.
				AutoDeviceFragment.layoutSliding.setPanelState(PanelState.COLLAPSED);
			}
		});
		
		// Marks the row of the current filter; a group filter (5 or more) has no row in this list.
		listViewFilter.setItemChecked(AutoFilterType.getFilter(), true);
		
    	return rootView;
    }
}
