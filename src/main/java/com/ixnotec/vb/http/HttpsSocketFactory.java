package com.ixnotec.vb.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory of HttpsClient: sockets from the given SSL context, whose trust
 * manager pins the key store, checked by the given host name verifier. It implements the socket
 * factory interface itself, which Android's built-in Apache HTTP classes and httpclient 4.x share.
 */
class HttpsSocketFactory implements LayeredSocketFactory {

    private final javax.net.ssl.SSLSocketFactory factory;
    private final X509HostnameVerifier hostnameVerifier;

    HttpsSocketFactory(SSLContext sslContext, X509HostnameVerifier hostnameVerifier) {
        this.factory = sslContext.getSocketFactory();
        this.hostnameVerifier = hostnameVerifier;
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
        SSLSocket socket = (SSLSocket) (sock != null ? sock : createSocket());
        if (localAddress != null || localPort > 0) {
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        hostnameVerifier.verify(host, socket);
        return socket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return true;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
        hostnameVerifier.verify(host, sslSocket);
        return sslSocket;
    }
}
