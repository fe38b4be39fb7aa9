package com.garlenex.homeportal.main.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory for HttpClient. TLS is layered over a connected plain socket with the
 * server's host name, so the handshake sends that name (SNI), and the certificate is then checked
 * against the host name.
 */
public class TlsSniSocketFactory implements LayeredSocketFactory {
    private final SSLSocketFactory mFactory;
    private final X509HostnameVerifier mVerifier;

    /**
     * The platform's trusted certificates and host name check.
     */
    public TlsSniSocketFactory() {
        this((SSLSocketFactory) SSLSocketFactory.getDefault(), new BrowserCompatHostnameVerifier());
    }

    /**
     * A null verifier skips the host name check.
     */
    TlsSniSocketFactory(SSLSocketFactory factory, X509HostnameVerifier verifier) {
        mFactory = factory;
        mVerifier = verifier;
    }

    @Override
    public Socket createSocket() throws IOException {
        return new Socket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
                                int localPort, HttpParams params) throws IOException {
        Socket plain = (sock != null) ? sock : createSocket();
        if (localAddress != null || localPort > 0) {
            plain.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        plain.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        return createSocket(plain, host, port, true);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket ssl = (SSLSocket) mFactory.createSocket(socket, host, port, autoClose);
        ssl.startHandshake();
        if (mVerifier != null) {
            try {
                mVerifier.verify(host, ssl);
            } catch (IOException e) {
                ssl.close();
                throw e;
            }
        }
        return ssl;
    }

    @Override
    public boolean isSecure(Socket sock) throws IllegalArgumentException {
        return sock instanceof SSLSocket;
    }
}
