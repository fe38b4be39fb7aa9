/*
 * Base class that wraps every panel command in a common lifecycle. onPreExecute shows the optional
 * waiting dialog, marks the CmdData as processing, notifies the status listener, resets the login
 * timeout and saves the current token; subclasses override doInBackground to perform the request.
 * onPostExecute reads result, code and message, calls doPostExecute, updates CmdData, logs out on
 * an invalid-token reply and hands the translated message to both listeners. doQuickExecute runs
 * the same steps on a private HandlerThread instead of the AsyncTask executor.
 */
package com.garlenex.homeportal.parser;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.garlenex.homeportal.main.component.WaitingDialog;
import com.garlenex.homeportal.main.data.CmdData;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.ssl.TlsSniSocketFactory;
import com.garlenex.homeportal.main.timer.LoginTimeout;
import com.garlenex.homeportal.parser.auth.LoginToken;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class AsyncCmdDataTask extends AsyncTask<String, Void, JSONObject>
{
    public static final int TIMEOUT_CONNECT = 15*1000; // 15 seconds
    public static final int TIMEOUT_SOCKET = 32*1000;  // 32 seconds

    private CmdData mDataStatus = null;
    private OnTaskCompleted mTaskCompletedListener = null;
    private OnTaskStatus mTaskStatusListener = null;
    private boolean mShowWaiting = false;
    /**
     * Set by subclasses when the request fails; used as the message only when no reply object
     * arrived.
     */
    protected String mErrMsg = null;
    /**
     * Token at start, compared at the end so that an invalid-token reply only logs out if no other
     * task has already changed the token.
     */
    private String currentToken;

    private Handler mThreadHandler;
    /**
     * Bound to the looper of the thread constructing the task, which is where doQuickExecute
     * delivers results.
     */
    private Handler mUI_Handler = new Handler();
    private HandlerThread mThread;
    private ThreadRunnable threadRunnable;

    // ===========================================================
    // Abstract methods
    // ===========================================================
    abstract protected void doPostExecute(boolean bOK, JSONObject jsonObj);
    abstract protected String getAPI();
    abstract protected String[] getKeys();

    // ===========================================================
    // Public methods
    // ===========================================================
    public void setCmdData(CmdData dataStatus)
    {
        mDataStatus = dataStatus;
    }

    public void setOnTaskCompletedListener(OnTaskCompleted listener)
    {
        mTaskCompletedListener = listener;
    }

    public void setOnTaskStatusListener(OnTaskStatus listener)
    {
        mTaskStatusListener = listener;
    }

    /**
     * Subclasses return false when success should not mark the CmdData as loaded.
     */
    protected boolean isLoadDataCmd()
    {
        return true;
    }

    public AsyncCmdDataTask showWaitingDialog()
    {
        // Read in onPreExecute, so it must be set before the task starts.
        mShowWaiting = true;
        return this;
    }

    // Runs the task on its own handler thread and posts the result back to the UI thread
    public void doQuickExecute(String... strings)
    {
        // Called directly on the caller's thread, so the dialog and listener calls happen there.
        onPreExecute();

        mThread = new HandlerThread(getAPI());
        mThread.start();
        // A new thread is started for each call, named after the API path.
        mThreadHandler = new Handler(mThread.getLooper());
        mThreadHandler.post(new ThreadRunnable(strings));
    }

    private class UIRunnable implements Runnable
    {
        JSONObject mResult;

        public UIRunnable(JSONObject result)
        {
            mResult = result;
        }

        @Override
        public void run()
        {
            onPostExecute(mResult);
        }
    }

    private class ThreadRunnable implements Runnable
    {
        String[] params = null;

        public ThreadRunnable(String ... _params)
        {
            params = _params;
        }

        @Override
        public void run()
        {
            Log.d("[CmdTask]", "API=" + getAPI() + " quick start");

            JSONObject result = doInBackground(params);
            // The result goes back through the UI handler, then the looper is asked to quit so the
            // thread ends.
            mUI_Handler.post(new UIRunnable(result));
            mThread.quit();
        }
    }

    // ===========================================================
    // Inherited
    // ===========================================================

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        Log.d("[CmdTask]", "API=" + getAPI() + " start");
        if (mShowWaiting) WaitingDialog.show();
        if (mDataStatus != null) mDataStatus.setProcessing();
        if (mTaskStatusListener != null) mTaskStatusListener.onTaskStart();

        LoginTimeout.setUserAction(getAPI()); // Reset login timeout count

        // Save current token
        currentToken = LoginToken.getInstance().getToken();
    }

    @Override
    protected JSONObject doInBackground(String... strings)
    {
        // Left as a stub, a task ends on the no-reply path with bOK false and code -1.
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result)
    {
        super.onPostExecute(result);

        boolean bOK = false;
        String strMsg = "";
        int nCode      = -1;
        if (mShowWaiting) WaitingDialog.hide();

        if(result != null)
        {
            try
            {
                // Every field is optional: a reply without "result" counts as failure and one
                // without "code" keeps -1.
                if (result.has("result")) bOK = result.getBoolean("result");
                if (result.has("code"))   nCode = result.getInt("code");
                // "message" is preferred over "error" when both exist.
                if (result.has("message")) strMsg = result.getString("message");
                else if (result.has("error"))   strMsg = result.getString("error");

                Log.d("[CmdTask]", "API=" + getAPI() + ", result=" + bOK + ", code=" + nCode + ", msg=" + strMsg);

                // Runs before CmdData and the listeners are updated, so subclass state is in place
                // when they fire.
                doPostExecute(bOK, result);

                if (mDataStatus != null)
                {
                    mDataStatus.setSuccess(bOK);
                }

                if (bOK)
                {
                    if ((mDataStatus != null) && isLoadDataCmd())
                    {
                        mDataStatus.setDataLoaded(true);
                    }
                }
                else
                {
                    // Token invalid
                    if (nCode == 999)
                    {
                        Log.d("[TokenError]", "API=" + getAPI());
                        // Two tasks sent with the same token that both get 999 log out once: the
                        // first clears the token, so the second sees it differ from its saved
                        // copy.
                        if (currentToken.equals(LoginToken.getInstance().getToken()) &&
                            ! currentToken.equals(""))
                        {
                            // Clear session state
                            LoginToken.getInstance().setToken("");
                            LoginToken.getInstance().logout(false, getAPI());
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else if (mErrMsg != null && !mErrMsg.isEmpty())
        {
            strMsg = mErrMsg;
        }

        // Both the reply text and the local error text go through Resource.translate before
        // reaching the listeners.
        strMsg = Resource.translate(strMsg);

        if (mDataStatus != null) {
            // Marked completed whether the command succeeded or failed.
            mDataStatus.setCompleted();
        }
        if (mTaskCompletedListener != null) mTaskCompletedListener.onTaskCompleted(bOK, nCode, strMsg);
        if (mTaskStatusListener != null) mTaskStatusListener.onTaskCompleted(bOK, nCode, strMsg);
    }

    protected HttpClient createTimeOutHttpClient(int timeoutConnection, int timeoutSocket)
    {
        HttpParams httpParameters = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // Create the HttpClient
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        return httpClient;
    }

    // HttpClient with SNI support for https
    protected HttpClient createSNIHttpClient()
    {
        // Uses the 15 s connect and 32 s read timeouts.
        HttpClient client = createTimeOutHttpClient(TIMEOUT_CONNECT, TIMEOUT_SOCKET);
        SchemeRegistry sr = client.getConnectionManager().getSchemeRegistry();

        // Registering https replaces that scheme's socket factory, so TLS connections on port 443
        // go through TlsSniSocketFactory.
        sr.register(new Scheme("https", new TlsSniSocketFactory(), 443));
        return client;
    }

}
