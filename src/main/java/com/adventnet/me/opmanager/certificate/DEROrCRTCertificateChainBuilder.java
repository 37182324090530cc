/*
 * Supplies the server certificate and its private key from two separately uploaded files. Chain
 * building, key matching and the intermediate lookup are left to the inherited processRequest.
 */
package com.adventnet.me.opmanager.certificate;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

/**
 * The chain of a certificate uploaded as files: the server's certificate (DER or PEM, .der, .crt,
 * .cer) and its private key (PEM).
 */
public class DEROrCRTCertificateChainBuilder extends CertificateChainBuilder {

    private final String certificatePath;
    private final String keyPath;

    /**
     * Passes no uploaded intermediates, so processRequest uses the inherited empty bundled list
     * and then downloads the intermediates unless the setting turns this off.
     */
    public DEROrCRTCertificateChainBuilder(String certificatePath, String keyPath, Properties userconfig) {
        this(certificatePath, keyPath, null, userconfig);
    }

    public DEROrCRTCertificateChainBuilder(String certificatePath, String keyPath, List<String> uploadedIntermediateCertificates, Properties userconfig) {
        super(uploadedIntermediateCertificates, userconfig);
        this.certificatePath = certificatePath;
        this.keyPath = keyPath;
    }

    protected X509Certificate getServerCertificate() throws Exception {
        // A null path is reported as a missing upload before any file is opened; processRequest
        // passes this exception on to its caller.
        if (certificatePath == null) {
            throw new Exception("No certificate file was uploaded.");
        }
        return CertificateUtil.getInstance().loadX509CertificateFromFile(new File(certificatePath));
    }

    protected PrivateKey getServerKey() throws Exception {
        if (keyPath == null) {
            throw new Exception("No private key file was uploaded.");
        }
        return CertificateUtil.getInstance().loadPrivateKeyFromFile(new File(keyPath));
    }
}
