/*
 * Stores a dim level as text under status_dim_level and reads it back as an int, giving 0 when it
 * is missing or not a number.
 */
package com.garlenex.homeportal.main.device;

/** Device holding a dim level status. */
public class LevelDevice extends Device {

	public void setStatusLevel(String newLevel) {
		put("status_dim_level", newLevel);
					
	}

	public int getStatusLevel() {
		int level = 0;
		String strLevel = get("status_dim_level");
		if ( strLevel != null ) {		
			try {
				level = Integer.parseInt(strLevel);
			} catch (NumberFormatException e) {
			}
		}
		return level;
	}
	
}
