package com.adventnet.me.opmanager.certificate;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Builds the chain of an uploaded certificate for its import as the server's: the server's
 * certificate and private key (read by the kind of upload), and the intermediate certificates,
 * from the upload when given, else from the upload's own chain, else downloaded from the issuers'
 * addresses in the certificates (when "isAutoDownloadIntermediateCerts" is not "false"). The key
 * must match the certificate.
 */
public abstract class CertificateChainBuilder {

    /** The most intermediate certificates looked for above the server's. */
    private static final int MAX_CHAIN_DEPTH = 8;

    /**
     * Paths of intermediate files uploaded apart from the certificate. When non-empty, they
     * replace both the bundled chain and any download.
     */
    protected final List<String> uploadedIntermediateCertificates;
    protected final Properties userconfig;

    protected CertificateChainBuilder(List<String> uploadedIntermediateCertificates, Properties userconfig) {
        this.uploadedIntermediateCertificates = uploadedIntermediateCertificates;
        // A null userconfig becomes empty, so the settings read later need no null check and fall
        // back to their defaults.
        this.userconfig = userconfig != null ? userconfig : new Properties();
    }

    /** The server's certificate of the upload. */
    protected abstract X509Certificate getServerCertificate() throws Exception;

    /** The private key of the server's certificate in the upload. */
    protected abstract PrivateKey getServerKey() throws Exception;

    /** The intermediate certificates the upload itself holds (the server's first left out), or none. */
    protected List<Certificate> getBundledIntermediates() throws Exception {
        // The default for uploads that hold a single certificate; store-based builders override
        // it.
        return new ArrayList<Certificate>();
    }

    public CertificateChainObject processRequest() throws Exception {
        // The certificate, the key and their match are all checked before any intermediate is read
        // or downloaded, so a bad upload fails without network access.
        X509Certificate serverCertificate = getServerCertificate();
        if (serverCertificate == null) {
            throw new Exception("The server certificate could not be read from the upload.");
        }
        PrivateKey serverKey = getServerKey();
        if (serverKey == null) {
            throw new Exception("The private key of the certificate could not be read from the upload.");
        }
        if (!CertificateUtil.getInstance().isValidCertificateAndPrivateKey(serverCertificate, serverKey)) {
            throw new Exception("The private key does not match the certificate.");
        }

        List<Certificate> intermediates;
        if (uploadedIntermediateCertificates != null && !uploadedIntermediateCertificates.isEmpty()) {
            intermediates = new ArrayList<Certificate>();
            for (String file : uploadedIntermediateCertificates) {
                // Kept in the order of the list; nothing here sorts them into issuer order.
                intermediates.add(CertificateUtil.getInstance().loadX509CertificateFromFile(new File(file)));
            }
        } else {
            intermediates = getBundledIntermediates();
            // Runs only when the upload carried no chain. The setting allows downloading unless it
            // is "false" in any case, and an absent setting allows it too.
            if (intermediates.isEmpty() && !"false".equalsIgnoreCase(userconfig.getProperty("isAutoDownloadIntermediateCerts"))) {
                intermediates = downloadIntermediates(serverCertificate);
            }
        }

        List<Certificate> chain = new ArrayList<Certificate>();
        chain.add(serverCertificate);
        chain.addAll(intermediates);
        // A self-signed certificate skips the trust check. A failed check is only logged and never
        // stops the import.
        if (!CertificateUtil.getInstance().isCertificateSelfSigned(serverCertificate)
                && !CertificateUtil.getInstance().verifyCertificateChainAgainstCACertsFile(chain)) {
            OpManagerLogger.printLog(2, "CertificateChainBuilder :: the chain of " + serverCertificate.getSubjectX500Principal()
                    + " is not signed by a trusted root; it is imported as given");
        }
        // No intermediates become null rather than an empty array, as CertificateChainObject
        // expects.
        return new CertificateChainObject(serverCertificate, serverKey,
                intermediates.isEmpty() ? null : intermediates.toArray(new Certificate[intermediates.size()]));
    }

    /**
     * The issuers of the certificate, one after the other, each downloaded from the address in
     * the one below it, until a self-signed root, a certificate without an address or a failed
     * download.
     */
    protected List<Certificate> downloadIntermediates(X509Certificate certificate) {
        List<Certificate> intermediates = new ArrayList<Certificate>();
        X509Certificate current = certificate;
        try {
            // The depth limit ends the walk even when issuers refer to one another in a loop of
            // more than one certificate.
            for (int i = 0; i < MAX_CHAIN_DEPTH && !CertificateUtil.getInstance().isCertificateSelfSigned(current); i++) {
                if (CertificateAttributeManager.getInstance().getIntermediateFileLink(current) == null) {
                    break;
                }
                // The nanosecond time gives each download a file of its own.
                String path = PureUtils.rootDir + "temp" + File.separator + "intermediate_" + System.nanoTime() + ".cer";
                HashMap result = CertificateUtil.getInstance().downloadIntermediateFromServerCertificate(current, path);
                // A result without "isSuccess" set to Boolean.TRUE ends the walk and keeps the
                // issuers found so far.
                if (!Boolean.TRUE.equals(result.get("isSuccess"))) {
                    break;
                }
                X509Certificate issuer = CertificateUtil.getInstance().generateCertificateFromFile(path);
                CertificateUtil.getInstance().deleteFile(path);
                // A certificate returned as its own issuer would repeat forever; equality ends the
                // walk.
                if (issuer == null || issuer.equals(current)) {
                    break;
                }
                intermediates.add(issuer);
                current = issuer;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "CertificateChainBuilder :: downloading the intermediate certificates stopped", e);
        }
        return intermediates;
    }
}
