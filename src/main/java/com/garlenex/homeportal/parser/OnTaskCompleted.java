/*
 * Callback carrying a task's outcome: a success flag, a numeric identifier and a message.
 */
package com.garlenex.homeportal.parser;

public interface OnTaskCompleted {
	public void onTaskCompleted( boolean bOK, int nId, String strMsg );
}
