/*
 * Sends an authenticated HTTP GET to a base URL plus the path from getAPI, and parses the response
 * body into a JSONObject. When getKeys returns names, they are paired in order with the positional
 * params and appended as a URL-encoded query string. The request carries the current login token
 * as a "token" header and uses one of two HTTP clients, picked by
 * MainPagerActivity.isSupportTrustSecureConnect. doInBackground returns null on a key/param
 * mismatch, an empty body or any caught exception. A timeout or other I/O error also sets mErrMsg
 * to a localized message.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncGetTask extends AsyncCmdDataTask {

	protected abstract void doPostExecute(boolean bResult, JSONObject jsonObj);
	protected abstract String getAPI();
	/**
	 * Returning null means no query string is built, and any params passed in are ignored.
	 */
	protected String[] getKeys() { return null; }
	
	protected String getBaseUrl() {
		return Resource.getString(R.string.base_url);
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		String strUrl = getBaseUrl() + getAPI();
		try {			
			String[] keys = getKeys();
			if ( keys != null ) {
				// Extra params beyond the key count are ignored, but too few abort the request:
				// keys {"a","b"} with params {"x"} returns null before any network call.
				if ( keys.length > params.length ) {
					Log.d( "[PostTask]", getAPI() + " params not match" );
					return null;
				}
			
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				for( int i = 0; i < keys.length; i++)
					nameValuePairs.add( new BasicNameValuePair( keys[i], params[i] ) );
				
				// Form-encodes each pair, so keys {"a"} with params {"x y"} gives "?a=x+y".
				String paramString = URLEncodedUtils.format( nameValuePairs, "UTF-8" );			
				strUrl += ( "?" + paramString );
			}
			
	 		HttpGet httpGet = new HttpGet( strUrl );
			// The token is an empty string until a login succeeds and again after logout.
			httpGet.setHeader("token", LoginToken.getInstance().getToken());
			HttpClient httpclient = null;

     		if ( MainPagerActivity.isSupportTrustSecureConnect() ) {
     			httpclient = createSNIHttpClient();     			
     		} else {
    			httpclient = UntrustSSLHttpClient.createHttpClient( TIMEOUT_CONNECT, TIMEOUT_SOCKET );
     		}
			
	 		HttpResponse response = httpclient.execute( httpGet );
			// Only an explicit length of 0 stops here; an unknown length (-1) still goes on to
			// read the body.
			if ( response.getEntity().getContentLength() == 0 )
				return null;
			
			InputStream in = new BufferedInputStream( response.getEntity().getContent());
			// The "\\A" delimiter makes Scanner return the whole stream as one token; an empty
			// stream throws, and the generic catch turns that into null.
			String result = new Scanner(in).useDelimiter("\\A").next();
			JSONObject jResult =  new JSONObject(result);
			return jResult;

		} catch (SocketTimeoutException e) { 
			mErrMsg = Resource.getString( R.string.trans_001_common_timeout );
			e.printStackTrace();
		} catch (ClientProtocolException e) {			
			e.printStackTrace();
		} catch (IOException e) {			
			mErrMsg = Resource.getString( R.string.trans_003_panel_error_network );
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	    return null;
	}
}
