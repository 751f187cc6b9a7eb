package com.ixnotec.vb.http;

import javax.net.ssl.SSLContext;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * The https socket factory of HttpsClient: sockets from the given SSL context, whose trust
 * manager pins the key store, checked by the given host name verifier.
 */
class HttpsSocketFactory extends SSLSocketFactory {

    HttpsSocketFactory(SSLContext sslContext, X509HostnameVerifier hostnameVerifier) {
        super(sslContext, hostnameVerifier);
    }
}
