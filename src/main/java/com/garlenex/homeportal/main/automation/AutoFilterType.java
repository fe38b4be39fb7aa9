/*
 * Holds the automation device filter as one static int and maps it to a match pattern and a
 * display label. Values below FILTER.MAX_TYPE (5) are the predefined types; each has a string
 * resource and a comma-separated list of type names. Values from 5 up select the group at index
 * filter minus 5 from the Group singleton; the pattern is then the group ID and the label is the
 * word "group" plus the group name. Only the five predefined labels are offered by
 * getAllDisplayString.
 */
package com.garlenex.homeportal.main.automation;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.group.Group;

import java.util.List;

public class AutoFilterType {
	public static enum FILTER {
	    ALL(0), 
	    SWITCH(1), 
	    LOCK(2), 
	    HVAC(3),
	    OTHERS(4),
	    /**
	     * MAX_TYPE marks the count of predefined types and has no entry in either array; each
	     * other constant's value is its index into both.
	     */
	    MAX_TYPE(5);
	    
	    // Change filter strings resource ID here.
	    int[] mStringResID = {
	    		R.string.trans_013_automation_filter_all,
	    		R.string.trans_013_automation_filter_switch,
	    		R.string.trans_013_automation_filter_lock,
	    		R.string.trans_013_automation_filter_hvac,
	    		R.string.trans_013_automation_filter_others
		};
	    // Change filter pattern string here.
	    String[] mFilterPattern = {
	    		"",
	    		"switch,shutter",
	    		"lock",
	    		"thermostat,room_sensor,temperature_sensor",
	    		"switch,shutter,lock,thermostat,room_sensor,temperature_sensor"
		};
		/**
		 * Index into mStringResID and mFilterPattern, so the order of the constants must match the
		 * order of the array entries.
		 */
		private int type;
		private FILTER(int value) {
	        type = value;
	    }
		public int getValue() {
	        return type;
	    }
	    /**
	     * Searches linearly; any value without a constant, such as 7 or -1, falls back to ALL.
	     */
	    public static FILTER fromInt(int i) {
	    	FILTER filters[] = FILTER.values();
	        for (FILTER c : filters) {
	            if (c.getValue() == i) {
	                return c;
	            }
	        }
	        return ALL;
	    }
	    public int getStringResID() {
	    	return mStringResID[type];
	    }
	    /**
	     * ALL has an empty pattern; the other patterns are comma-separated type names.
	     */
	    public String getFilterPattern() {
	    	return mFilterPattern[type];
	    }
	}
	
	/**
	 * Shared by every screen for as long as the class is loaded, and starts as ALL (0).
	 */
	private static int mFilter = FILTER.ALL.getValue();
	
	/**
	 * There is no range check: any value of 5 or more is later treated as a group index.
	 */
	public static void setFilterType(int f)
	{
		mFilter = f;
	}
	
	public static int getFilter()
	{
		return mFilter;
	}
	
	public static boolean isAutomationFilter() {
		return mFilter < getMaxFilterNum();
	}
	
	// Filters beyond the pre-defined types select a group.
	public static String getFilterPattern() {
		String filterPattern; 
		// Negative values also take this branch, and fromInt maps them to ALL, which gives an
		// empty pattern.
		if (mFilter < getMaxFilterNum()) {
			filterPattern = FILTER.fromInt(mFilter).getFilterPattern();
		}
		else {
			filterPattern = "";
			Group group = Group.getInstance();
			if (group != null) {
				// For example, a filter of 7 gives the ID of group index 2; with no Group instance
				// the pattern stays empty.
				int idx = mFilter - getMaxFilterNum();
				filterPattern = group.getGroupID(idx);
			}
		}
		return filterPattern;
	}
	
	private static int getMaxFilterNum() {
		return FILTER.MAX_TYPE.getValue();
	}
	
	public static String getDisplayString() {
		return getDisplayString(mFilter);
	}
	
	private static String getDisplayString(int f)
	{
		String string;
		if (f < getMaxFilterNum()) {
			string = Resource.getString(FILTER.fromInt(f).getStringResID());
		}
		else {
			string = "";
			Group group = Group.getInstance();
			if (group != null) {
				int idx = f - getMaxFilterNum();
				// For example, f = 6 gives the common "group" string, a space, and the name of
				// group index 1.
				string += Resource.getString(R.string.trans_001_common_group)+" "+ group.getGroupName(idx);
			}
		}
		return string;
	}
	
	/**
	 * Clears the caller's list and adds labels 0 to 4 in order, so list positions match FILTER
	 * values and no groups are included.
	 */
	public static void getAllDisplayString(List<String> stringList) {
		int m = getMaxFilterNum();
		stringList.clear();
		// Add all pre-defined filter strings.
		for (int i=0; i<m; i++) {
			stringList.add(getDisplayString(i));
		}
	}
}
