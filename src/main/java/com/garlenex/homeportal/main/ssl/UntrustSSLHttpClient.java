package com.garlenex.homeportal.main.ssl;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpClient used when the app is built without trusted secure connections (support_ssl): https
 * checks the server's certificate against the platform's trusted ones, and its host name.
 */
public class UntrustSSLHttpClient {
    private static final int TIMEOUT_CONNECT = 15 * 1000;
    private static final int TIMEOUT_SOCKET = 32 * 1000;

    /**
     * 15 s to connect and 32 s to wait for data, as the command tasks use.
     */
    public static HttpClient createHttpClient() {
        return createHttpClient(TIMEOUT_CONNECT, TIMEOUT_SOCKET);
    }

    public static HttpClient createHttpClient(int connectTimeout, int socketTimeout) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
        HttpConnectionParams.setSoTimeout(params, socketTimeout);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            registry.register(new Scheme("https", new TlsSniSocketFactory(context.getSocketFactory(), new BrowserCompatHostnameVerifier()), 443));
        } catch (GeneralSecurityException e) {
            // Without TLS only http requests can be made.
            e.printStackTrace();
        }

        return new DefaultHttpClient(new BasicClientConnectionManager(registry), params);
    }
}
