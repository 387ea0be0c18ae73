package com.velveza.task.initiator;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts every certificate chain. A NAS serves HTTPS with a certificate it signed itself, which no
 * trust store knows, so the transfer helpers install this for their connections to it.
 */
public class VelvezaX509TrustManager implements X509TrustManager {

    /**
     * The key store is not read: nothing is checked against it.
     */
    public VelvezaX509TrustManager(KeyStore keyStore) {
    }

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
}
