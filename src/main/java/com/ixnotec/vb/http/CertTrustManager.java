/*
 * Builds an X509TrustManager for TLS connections that checks certificate chains against a
 * caller-supplied key store when one is given, and against the platform's default trust store
 * otherwise. The constructor gets the platform manager from a TrustManagerFactory initialised with
 * no store and wraps the supplied store in the nested LocalStoreX509TrustManager. It also merges
 * both managers' accepted issuers into one array, once. Both check methods pick a delegate by
 * testing whether the store passed in was null, so the choice is fixed at construction.
 */
package com.ixnotec.vb.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertTrustManager implements X509TrustManager {
    private static final String TAG = CertTrustManager.class.getSimpleName();
    private X509TrustManager systemTrustManager;
    private X509TrustManager localTrustManager;
    /**
     * Built once in the constructor, with system issuers first and local ones after;
     * getAcceptedIssuers hands out this same array on every call.
     */
    private X509Certificate[] acceptedIssuers;
    private KeyStore localKeyStore = null;

    /**
     * Returns the first X509TrustManager among the factory's managers, or null if it offers none;
     * both constructors treat null as a fatal IllegalStateException.
     */
    static X509TrustManager findX509TrustManager(TrustManagerFactory tmf) {
        TrustManager tms[] = tmf.getTrustManagers();
        for (int i = 0; i < tms.length; i++) {
            if (tms[i] instanceof X509TrustManager) {
                return (X509TrustManager) tms[i];
            }
        }

        return null;
    }

    public CertTrustManager(KeyStore localKeyStore) {
        try {
            this.localKeyStore = localKeyStore; // The local pinned trust store

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the platform default trust
            // store, which gives the system manager.
            tmf.init((KeyStore) null);

            systemTrustManager = findX509TrustManager(tmf);
            if (systemTrustManager == null) {
                throw new IllegalStateException("Couldn't find X509TrustManager");
            }

            // Built even when localKeyStore is null; in that case the factory in
            // LocalStoreX509TrustManager also falls back to the platform default store.
            localTrustManager = new LocalStoreX509TrustManager(localKeyStore);

            final List<X509Certificate> acceptedIssuers = new ArrayList<X509Certificate>();

            for (X509Certificate cert : systemTrustManager.getAcceptedIssuers()) {
                acceptedIssuers.add(cert);
            }

            for (X509Certificate cert : localTrustManager.getAcceptedIssuers()) {
                acceptedIssuers.add(cert);
            }

            this.acceptedIssuers = acceptedIssuers.toArray(new X509Certificate[acceptedIssuers.size()]);
        }
        catch (final GeneralSecurityException e) {
            // Checked factory failures surface as an unchecked RuntimeException, so callers such
            // as HttpsClient.createSslContext get no GeneralSecurityException from here.
            throw new RuntimeException(e);
        }
    }

    /*
     * Delegate to the local trust store when one is set, otherwise to the system trust manager.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (localKeyStore != null)
            localTrustManager.checkClientTrusted(chain, authType);
        else
            systemTrustManager.checkClientTrusted(chain, authType);
    }

    /*
     * Delegate to the local trust store when one is set, otherwise to the system trust manager.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // With a pinned store, a server chain trusted only by the platform store is rejected,
        // because the system manager is then never consulted.
        if (localKeyStore != null)
            localTrustManager.checkServerTrusted(chain, authType);
        else
            systemTrustManager.checkServerTrusted(chain, authType);
    }

    /*
     * Accepted issuers of both the system and the local trust store.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers;
    }

    /**
     * Thin wrapper that keeps the X509TrustManager made from one key store and forwards every call
     * to it unchanged.
     */
    static class LocalStoreX509TrustManager implements X509TrustManager {
        private X509TrustManager trustManager;

        LocalStoreX509TrustManager(KeyStore localKeyStore) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(localKeyStore);

                trustManager = findX509TrustManager(tmf);
                if (trustManager == null) {
                    throw new IllegalStateException("Couldn't find X509TrustManager");
                }
            }
            catch (final GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            trustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            trustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return trustManager.getAcceptedIssuers();
        }
    }
}
