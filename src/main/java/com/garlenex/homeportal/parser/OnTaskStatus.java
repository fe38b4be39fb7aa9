/*
 * Adds a start notification to the completion callback, so a listener sees both ends of a task.
 */
package com.garlenex.homeportal.parser;

public interface OnTaskStatus extends OnTaskCompleted {
	public void onTaskStart();
}
