package com.adventnet.me.opmanager.certificate;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A certificate ready to be imported as the server's: the server's certificate, its private key
 * and the intermediate certificates from it up to the root (none for a self-signed one).
 */
public class CertificateChainObject {

    private final Certificate serverCertificate;
    private final PrivateKey serverKey;
    /**
     * Null, not an empty array, when there are no intermediates; callers must test for null.
     */
    private final Certificate[] intermediateCertificate;

    public CertificateChainObject(Certificate serverCertificate, PrivateKey serverKey, Certificate[] intermediateCertificate) {
        this.serverCertificate = serverCertificate;
        this.serverKey = serverKey;
        // The array is stored as passed, not copied, so later changes to it by the caller show
        // here.
        this.intermediateCertificate = intermediateCertificate;
    }

    public Certificate getServerCertificate() {
        return serverCertificate;
    }

    public PrivateKey getServerKey() {
        return serverKey;
    }

    /** The intermediate certificates, the issuer of the server's certificate first; null when there are none. */
    public Certificate[] getIntermediateCertificate() {
        return intermediateCertificate;
    }
}
