/*
 * Holds one process-wide Volley request queue, created on the first getInstance call from the
 * application context rather than the caller's. addToRequestQueue sets a timeout by request method
 * and then queues the request. The instance is registered as a finished-request listener on its
 * queue.
 */
package com.garlenex.homeportal.main.component;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton implements RequestQueue.RequestFinishedListener {
    private RequestQueue mRequestQueue;

    private static VolleySingleton mInstance;

    private VolleySingleton(Context context){
        // The application context lets the queue outlive whichever activity first asked for it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mRequestQueue.addRequestFinishedListener(this);
    }

    /**
     * synchronized, so two threads making the first call can't build two queues.
     */
    public static synchronized VolleySingleton getInstance(Context context){
        if (mInstance == null){
            mInstance = new VolleySingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue(){
        return mRequestQueue;
    }

    /**
     * for post, timeout : 15s
     * for other requests, timeout : 2.5s
     */
    public <T> void addToRequestQueue(Request<T> req){
        // Only the timeout differs between the two branches; the retry count and backoff are
        // Volley's defaults in both.
        if (req.getMethod() == Request.Method.POST) {
            req.setRetryPolicy(new DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        } else {
            req.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
        getRequestQueue().add(req);
    }

    /**
     * Called by the queue for each finished request; it does nothing here.
     */
    @Override
    public void onRequestFinished(Request request) {
    }

}
