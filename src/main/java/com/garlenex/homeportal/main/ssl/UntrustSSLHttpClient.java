package com.garlenex.homeportal.main.ssl;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpClient for servers whose certificate cannot be checked: https accepts any certificate and
 * any host name. Used when the app is built without trusted secure connections (support_ssl).
 */
public class UntrustSSLHttpClient {
    private static final int TIMEOUT_CONNECT = 15 * 1000;
    private static final int TIMEOUT_SOCKET = 32 * 1000;

    private static final TrustManager[] TRUST_ALL = { new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    } };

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
            context.init(null, TRUST_ALL, null);
            registry.register(new Scheme("https", new TlsSniSocketFactory(context.getSocketFactory(), null), 443));
        } catch (GeneralSecurityException e) {
            // Without TLS only http requests can be made.
            e.printStackTrace();
        }

        return new DefaultHttpClient(new BasicClientConnectionManager(registry), params);
    }
}
