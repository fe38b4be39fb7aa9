/*
 * Keeps observers keyed by string and calls each one's onDataChanged when notifyDataChanged runs.
 * Registering under an existing key replaces the earlier observer.
 */
package com.garlenex.homeportal.main.data;

import java.util.HashMap;
import java.util.Iterator;

public class DataChangeListener {
    private HashMap<String, OnDataChangeListener> mListener = null;

    public void setOnDataChangeListener(String key, OnDataChangeListener listener) {
        if (mListener == null) {
            mListener = new HashMap<String, OnDataChangeListener>();
        }

        // A null listener is ignored and leaves any existing entry for that key in place.
        if (listener != null) {
            mListener.put(key, listener);
        }
    }

    public void removeAllListener() {
        if (mListener != null) {
            mListener.clear();
        }
    }

    public void removeOnDataChangeListener(String key) {
        if (mListener != null) {
            mListener.remove(key);
        }
    }

    public void notifyDataChanged() {
        if (mListener != null) {
            // HashMap order is unspecified, so listeners must not rely on being called in
            // registration order.
            Iterator<String> iterator = mListener.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();

                OnDataChangeListener listener = mListener.get(key);
                if (listener != null) {
                    listener.onDataChanged();
                }
            }
        }
    }

}
