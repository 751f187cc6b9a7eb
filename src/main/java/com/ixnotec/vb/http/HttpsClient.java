/*
 * Extends Apache's DefaultHttpClient so that its connection manager uses TLS sockets checked by
 * CertTrustManager, with optional NTLM credentials. The constructors only store the HTTP
 * parameters, pinned key store and credentials. createClientConnectionManager reads those fields
 * to build the SSL context, register the http and https schemes, register NTLM and set
 * credentials. It then returns a thread-safe connection manager.
 */
package com.ixnotec.vb.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpsClient extends DefaultHttpClient {

    /**
     * Default timeouts in milliseconds, applied only when no HttpParams were passed to a
     * constructor.
     */
    static final int CONNECTION_TIMEOUT = 60000;
    static final int SOCKET_TIMEOUT = 60000;
    /**
     * Stays null for the constructors without HttpParams, which makes
     * createClientConnectionManager build a default set.
     */
    private HttpParams params = null;
    private KeyStore keystore = null;
    private String username = null;
    private String password = null;
    /**
     * Where the NTLM credentials are offered; the callers narrow it to the host they call.
     */
    private AuthScope authScope = AuthScope.ANY;

    public HttpsClient() {
        super();
    }

    public HttpsClient(String username, String password) {
        super();
        this.username = username;
        this.password = password;
    }

    public HttpsClient(String username, String password, KeyStore keystore){
        super();
        this.username = username;
        this.password = password;
        this.keystore = keystore;
    }

    public HttpsClient(HttpParams params) {
        super(params);
        this.params = params;
    }

    public HttpsClient(HttpParams params, String username, String password) {
        super(params);
        this.params = params;
        this.username = username;
        this.password = password;
    }

    public HttpsClient(HttpParams params, String username, String password, KeyStore keystore){
        super(params);
        this.params = params;
        this.username = username;
        this.password = password;
        this.keystore = keystore;
    }

    public HttpsClient(HttpParams params, KeyStore keystore){
        super(params);
        this.params = params;
        this.keystore = keystore;
    }

    public void setAuthScope(AuthScope authScope) {
        this.authScope = authScope;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        if (this.params == null) {
            this.params = new BasicHttpParams();

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
        }
        ThreadSafeClientConnManager mgr = null;

        try {
            // Create a new socket factory that trusts the pinned key store
            SSLContext sslContext = createSslContext(keystore);
            BrowserCompatHostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
            final HttpsSocketFactory sslSocketFactory = new HttpsSocketFactory(sslContext, hostnameVerifier);

            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.unregister("https");

            // Plain http on port 80 and pinned https on port 443 are the only schemes this manager
            // can open.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            schemeRegistry.register(new Scheme("https",sslSocketFactory ,443));

            // Create an HttpClient with the ThreadSafeClientConnManager.
            // This connection manager must be used if more than one thread will
            // be using the HttpClient.
            mgr = new ThreadSafeClientConnManager(this.params, schemeRegistry);

            // Registered whether or not credentials exist; without them no NTCredentials are set
            // for the scheme to use.
            getAuthSchemes().register("NTLM", new NTLMSchemeFactory());

            if (username != null && password != null) {
                // A "DOMAIN\\user" name is split into domain and user
                int backslashIndex = username.indexOf("\\");
                String domain = backslashIndex != -1 ? username.substring(0, backslashIndex) : "";
                username = backslashIndex != -1 ? username.substring(backslashIndex + 1, username.length()) : username;
                // The workstation is left empty, and the credentials are offered only within
                // authScope.
                NTCredentials ntCredentials = new NTCredentials(username, password, "", domain);
                getCredentialsProvider().setCredentials(authScope, ntCredentials);
            }

            this.setParams(params);

        } catch (Exception er) {
            er.printStackTrace();
        }
        return mgr;
    }

    private SSLContext createSslContext(final KeyStore keystore)
            throws GeneralSecurityException {
        TrustManager[] trustManagers = new TrustManager[] { new CertTrustManager(keystore) };
        // Null key managers and a null random source let the provider defaults fill in, so only
        // the trust side is customised.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagers, null);
        return sslContext;
    }

    /**
     * Creates a fresh NTLMScheme backed by a new NTLMEngineImpl each time the client asks for one;
     * the params argument is not used.
     */
    private class NTLMSchemeFactory implements AuthSchemeFactory {
        public AuthScheme newInstance(final HttpParams params) {
            return new NTLMScheme(new NTLMEngineImpl());
        }
    }
}
