/*
 * Provides a lazily created shared X509TrustManager that passes every trust check to a platform
 * trust manager. That trust manager is built from the truststore file whose path and password
 * OPMCertificateManager supplies. reload rebuilds it from the file, so a changed truststore takes
 * effect while callers keep the same instance.
 */
package com.adventnet.me.opmanager.certificate;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class OPMTrustManager implements X509TrustManager {

    private static OPMTrustManager instance = null;
    private X509TrustManager trustManager;

    private OPMTrustManager() throws Exception {
        reload();
    }

    /**
     * If construction throws, the stack trace is printed and null is returned. Because instance
     * stays null, the next call tries again.
     */
    public synchronized static OPMTrustManager getInstance() {
        if(instance == null) {
            try {
                instance = new OPMTrustManager();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * The delegate is replaced only after the file has loaded and the factory is initialised. If
     * any step throws, or no X509TrustManager is found, the previous delegate stays in place.
     */
    public synchronized void reload() throws Exception {
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());
        final KeyStore opmTruststore = KeyStore.getInstance(KeyStore.getDefaultType());
        final OPMCertificateManager certificateManager = OPMCertificateManager.getInstance();
        final String password = certificateManager.getTrustStorePass();
        try (FileInputStream fis = new FileInputStream(certificateManager.getTrustStorePath())) {
            opmTruststore.load(fis, password == null ? null : password.toCharArray());
        }
        // The factory takes its trust anchors only from this loaded store, so certificates that
        // are not in the truststore file fail the checks below.
        trustManagerFactory.init(opmTruststore);
        for (final TrustManager tm: trustManagerFactory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                this.trustManager = (X509TrustManager) tm;
                break;
            }
        }
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        this.trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        this.trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return this.trustManager.getAcceptedIssuers();
    }
}
