/*
 * Builds an OkHttp client whose TLS socket factory and hostname verifier both defer to the
 * platform defaults. createHttpClient calls createSslSocketFactory, which stores the trust manager
 * in a field, and then passes that same manager to the builder. The trust manager forwards every
 * check to the first X509TrustManager from the default TrustManagerFactory. The hostname verifier
 * forwards to HttpsURLConnection's default verifier.
 */
package com.valvania.lan.scanner.utils;

import okhttp3.OkHttpClient;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class UnsafeHttpClientProvider {

    private TrustAllCertificateManager trustManager;

    private SSLSocketFactory createSslSocketFactory() {

        SSLSocketFactory ssfFactory = null;

        try {

            trustManager = new TrustAllCertificateManager();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{ trustManager }, new SecureRandom());

            ssfFactory = sc.getSocketFactory();

        } catch (Exception e) {
            // When setup fails, the trace is printed and null is returned.
            e.printStackTrace();
        }

        return ssfFactory;
    }

    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted certificates.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Reached only when the factory returns no X509TrustManager.
        throw new IllegalStateException("No X509TrustManager available");
    }

    public class TrustAllCertificateManager implements X509TrustManager {

        /**
         * Resolved as each manager is constructed. A failure here throws IllegalStateException
         * from the constructor, inside the try block of createSslSocketFactory, where it is
         * caught.
         */
        private final X509TrustManager platform = platformTrustManager();

        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
            platform.checkClientTrusted(arg0, arg1);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
            platform.checkServerTrusted(arg0, arg1);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }
    }

    public OkHttpClient createHttpClient() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Java evaluates arguments left to right, so createSslSocketFactory has set the
        // trustManager field before the field is read.
        builder.sslSocketFactory(createSslSocketFactory(), trustManager);
        builder.hostnameVerifier(new TrustAllHostnameVerifier());

        return builder.build();
    }

    private class TrustAllHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            // The default verifier is looked up on every call, so a later change to
            // HttpsURLConnection's default takes effect here.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
        }
    }
}
