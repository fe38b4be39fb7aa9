/*
 * Performs the network request for body-carrying commands. doInBackground joins getBaseUrl and
 * getAPI into a URL and takes the request object from getAction. It fills the body either as a
 * URL-encoded form pairing getKeys with the call's arguments or as JSON from the first argument.
 * It then adds the token header and runs the request with an SNI client or UntrustSSLHttpClient,
 * depending on MainPagerActivity. The whole response body is parsed into one JSONObject; a failure
 * yields null, with mErrMsg set for timeouts and I/O errors so AsyncCmdDataTask reports them.
 */
package com.garlenex.homeportal.parser;

import android.util.Log;

import com.garlenex.homeportal.R;
import com.garlenex.homeportal.main.MainPagerActivity;
import com.garlenex.homeportal.main.data.Resource;
import com.garlenex.homeportal.main.ssl.UntrustSSLHttpClient;
import com.garlenex.homeportal.parser.auth.LoginToken;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class AsyncEntityEnclosingRequestTask extends AsyncCmdDataTask
{
    private static final String TAG = "[ReqTask]";
    abstract protected String getAPI();
    abstract protected HttpEntityEnclosingRequestBase getAction(String strTempURL);

    @Override
    abstract protected void doPostExecute(boolean bOK, JSONObject jsonObj);

    /**
     * Subclasses override this to send the request to another host.
     */
    protected String getBaseUrl()
    {
        return Resource.getString(R.string.base_url);
    }

    // Support FormData command
    protected boolean isFormData()
    {
        return false;
    }

    protected String getFormData()
    {
        return "";
    }

    // ===========================================================
    // Inherited methods
    // ===========================================================
    @Override
    protected JSONObject doInBackground(String... params)
    {
        StringBuilder sbRet = null;
        JSONObject returnedJSONObject = null;
        HttpResponse response = null;
        HttpClient httpclient;
        InputStream in=null;
        String strTempURL = getBaseUrl() + getAPI();
        HttpEntityEnclosingRequestBase httpRequest = getAction(strTempURL);

        try
        {
            if (! isFormData())
            {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                String[] keys = getKeys();

                // With three keys but two arguments the call is logged and null returned before
                // any request; extra arguments beyond the keys are ignored.
                if (keys.length > params.length)
                {
                    Log.d(TAG, getAPI() + " params not match");
                    return null;
                }

                // Insert parameters
                for (int i=0;i<keys.length;i++)
                {
                    // A null argument drops its key from the form instead of sending it empty.
                    if (params[i] != null)
                        nameValuePairs.add(new BasicNameValuePair(keys[i], params[i]));
                }
                httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            else
            {
                // Support FormData command
                httpRequest.setHeader("Content-Type", "application/json");
                httpRequest.setHeader("Accept", "application/json");
                // In JSON mode the keys are unused and the first argument is the whole body; a
                // call with no arguments ends in the generic catch and returns null.
                httpRequest.setEntity(new StringEntity(params[0].toString(), "UTF-8"));
            }
            // Sent on every request with whatever token is current, including an empty one.
            httpRequest.setHeader("token", LoginToken.getInstance().getToken());

            if (MainPagerActivity.isSupportTrustSecureConnect())
            {
                httpclient = createSNIHttpClient();
            }
            else
            {
                httpclient = UntrustSSLHttpClient.createHttpClient(TIMEOUT_CONNECT, TIMEOUT_SOCKET);
            }

            response = httpclient.execute(httpRequest);
            // Avoid to parse nothing data
            if(response.getEntity().getContentLength() == 0)
               return null;
            in=new BufferedInputStream(response.getEntity().getContent());

            // The \A delimiter makes next() return the whole stream as one token.
            Scanner s = new Scanner(in).useDelimiter("\\A");
            sbRet = new StringBuilder(s.next());
            returnedJSONObject = new JSONObject(sbRet.toString());
            return returnedJSONObject;
        }
        catch(SocketTimeoutException e){
            mErrMsg = Resource.getString(R.string.trans_001_common_timeout);
            e.printStackTrace();
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            mErrMsg = Resource.getString(R.string.trans_003_panel_error_connection);
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        Log.w(TAG, "in="+ ((in != null) ? in.toString() : "null"));
        // Reached only after an exception, so this is null.
        return returnedJSONObject;
    }
}
