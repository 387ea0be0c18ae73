/*
 * Forwards client and server certificate checks to the platform's default X509 trust manager built
 * over a given key store. When no key store is given, or the factory yields no X509TrustManager,
 * both checks return without throwing, so the chain is accepted.
 */
package com.velveza.library.login;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust for NAS HTTPS: NAS units serve their own self-signed certificates. With a key store, a
 * server certificate must chain to it; with null, any server certificate is taken.
 */
public class VelvezaX509TrustManager implements X509TrustManager {
    /**
     * Stays null unless the constructor found an X509TrustManager for the key store.
     */
    private X509TrustManager mStoreTrust;

    public VelvezaX509TrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        if (keyStore != null) {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            // If the factory returns several X509 trust managers, the last one in the array is
            // kept.
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    mStoreTrust = (X509TrustManager) tm;
                }
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (mStoreTrust != null) {
            mStoreTrust.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Returning without an exception is how a trust manager accepts a chain.
        if (mStoreTrust != null) {
            mStoreTrust.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array rather than null when there is no store.
        return mStoreTrust != null ? mStoreTrust.getAcceptedIssuers() : new X509Certificate[0];
    }
}
