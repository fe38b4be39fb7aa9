/*
 * Callback run by DataChangeListener.notifyDataChanged when watched data changes.
 */
package com.garlenex.homeportal.main.data;

public interface OnDataChangeListener {
    void onDataChanged();
}
