/*
 * Downloads the file named by a URL into a temporary file in the app's external pictures directory
 * and returns the File, or null on failure. It runs either as a normal AsyncTask or through
 * doQuickExecute. doQuickExecute calls onPreExecute on the caller's thread, runs doInBackground on
 * a private HandlerThread, then posts onPostExecute back to the handler created with the task. The
 * name after the last "f=" in the URL supplies the temp file's extension.
 */
package com.garlenex.homeportal.main.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.ssl.UntrustSSLHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileLoadTask extends AsyncTask<String, Void, File> {
  /**
   * Created with the task, so it is bound to the looper of the constructing thread. That thread
   * must have a looper, and in the quick path onPostExecute runs there.
   */
  private Handler mUI_Handler = new Handler();
  private ThreadRunnable threadRunnable;
  private Handler mThreadHandler;
  private HandlerThread mThread;

  //region Quick execute handler
  public void doQuickExecute(String... strings) {
    onPreExecute();
    // Each call starts a new thread that runs one download and then quits.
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
      File file = doInBackground(params);
      mUI_Handler.post(new UIRunnable(file));

      // Quitting after the post ends this thread; the result is already queued on the other
      // handler.
      mThread.quit();
    }
  }

  private class UIRunnable implements Runnable {
    File mResult;

    public UIRunnable(File file) {
      mResult = file;
    }

    @Override
    public void run() {
      FileLoadTask.this.onPostExecute(mResult);
    }
  }
  //endregion

  //region Download logic
  protected Bitmap downloadBitmap(String url) {
    try {
      InputStream in;

      // Opens the URL stream directly when MainPagerActivity reports trusted secure connections,
      // and otherwise goes through UntrustSSLHttpClient. Any exception is logged and yields null,
      // as does a stream BitmapFactory cannot decode.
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
  protected File doInBackground(String... params) {
    String url = params[0];
    HttpClient _client = new DefaultHttpClient();
    String filePath = url;
    // For ".../get?f=clip.mp4" this gives "clip.mp4"; without "f=", lastIndexOf returns -1, so
    // only the first character of the URL is dropped.
    filePath = filePath.substring(filePath.lastIndexOf("f=") + 2, filePath.length());

    File file = null;
    String filename;
    String extension;
    HttpGet request = new HttpGet();
    BufferedOutputStream bout = null;
    try {
      File storageDir = MainPagerActivity.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

      // A name without a dot has no extension.
      int dot = filePath.indexOf(".");
      if (dot < 0) dot = filePath.length();
      filename = filePath.substring(0, dot);
      // The first dot splits the name: "clip.mp4" gives ".mp4", and "a.b.mp4" gives ".b.mp4".
      extension = filePath.substring(dot, filePath.length());
      // createTempFile adds a unique middle part, so repeated downloads of the same name create
      // separate files.
      file = File.createTempFile("temp", extension, storageDir);

      // The output file exists before the request is sent, which is why each caught failure below
      // ends with deleting it.
      bout = new BufferedOutputStream(new FileOutputStream(file));
      request.setURI(new URI(url));
      HttpResponse response = _client.execute(request);
      StatusLine status = response.getStatusLine();
      Log.d("Test", "Statusline: " + status);
      Log.d("Test", "Statuscode: " + status.getStatusCode());
      // Any status other than 200 becomes an IOException and goes through the same cleanup as a
      // network failure.
      if (status.getStatusCode() != HttpStatus.SC_OK)
        throw new IOException("Statuscode: " + status.getStatusCode());

      HttpEntity entity = response.getEntity();
      Log.d("Test", "Length: " + entity.getContentLength());
      Log.d("Test", "type: " + entity.getContentType());

      // The response body is streamed straight into the temp file, which is closed before it is
      // returned.
      entity.writeTo(bout);
      bout.flush();
      bout.close();
      return file;
    } catch (URISyntaxException e) {
      Log.d("FileLoadTask", "URISyntaxException");
    } catch (ClientProtocolException e) {
      Log.d("FileLoadTask", "ClientProtocolException");
    } catch (IOException e) {
      Log.d("FileLoadTask", "IOException");
    }

    // The download failed: its empty or partial temp file is no result.
    try { if (bout != null) bout.close(); } catch (IOException e) { }
    if (file != null) file.delete();
    return null;
  }
  //endregion

}
