/*
 * Downloads an image from the URL in the first argument and decodes it into a Bitmap, or null on
 * any failure. It can run as an AsyncTask or through doQuickExecute. doQuickExecute runs the
 * download on a private HandlerThread and posts onPostExecute back to the handler created with the
 * task.
 */
package com.garlenex.homeportal.main.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.ssl.UntrustSSLHttpClient;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    /**
     * Bound to the looper of the thread that constructs the task; the quick path delivers its
     * result there.
     */
    private Handler mUI_Handler = new Handler();
    private ThreadRunnable threadRunnable;
    private Handler mThreadHandler;
    private HandlerThread mThread;

    //region Quick execute handler
    public void doQuickExecute(String... strings) {
        // onPreExecute runs synchronously on the calling thread before the worker thread starts.
        onPreExecute();
        mThread = new HandlerThread("ImageLoadTask");
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper());
        mThreadHandler.post(new ThreadRunnable(strings));
    }

    private class ThreadRunnable implements Runnable {
        String[] params = null;

        public ThreadRunnable(String... strings) {
            params = strings;
        }

        @Override
        public void run() {
            Log.d("[CmdTask]", "API=ImageLoadTask quick start");
            Bitmap bmp = doInBackground(params);
            // A null Bitmap is posted as well, so onPostExecute must handle a failed download.
            mUI_Handler.post(new UIRunnable(bmp));

            mThread.quit();
        }
    }

    private class UIRunnable implements Runnable {
        Bitmap mResult;

        public UIRunnable(Bitmap bmp) {
            mResult = bmp;
        }

        @Override
        public void run() {
            ImageLoadTask.this.onPostExecute(mResult);
        }
    }
    //endregion

    //region Download logic
    protected Bitmap downloadBitmap(String url) {
        try {
            InputStream in;

            // Uses the plain URL stream when trusted secure connections are supported, otherwise
            // the client from UntrustSSLHttpClient. Either way the stream is decoded directly,
            // without saving to a file.
            if (MainPagerActivity.isSupportTrustSecureConnect()) {
                in = new java.net.URL(url).openStream();
            } else {
                HttpClient httpclient = UntrustSSLHttpClient.createHttpClient();
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = httpclient.execute(httpGet);
                in = new BufferedInputStream(response.getEntity().getContent());
            }

            // decode the web service response as a bitmap
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap;
        } catch (Exception e) {
            Log.i("[DLIMG]", "Fail to get " + url);
            e.printStackTrace();
            try {
                return null;
            } catch (Exception e2) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first argument is read; an empty argument array throws here.
        String url = params[0];

        Bitmap bmp = downloadBitmap(url);
        return bmp;
    }
    //endregion

}
