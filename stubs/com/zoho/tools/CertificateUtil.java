/* Stand-in for the tools' CertificateUtil: the certificates of the keystore calvodex.keystore in a directory, and adding certificates to it (PKCS12). */
package com.zoho.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CertificateUtil {

    private static final String KEYSTORE = "calvodex.keystore";

    public static boolean isKeyStoreExists(String dir) {
        return new File(dir, KEYSTORE).isFile();
    }

    public static List<X509Certificate> getCertificates(String dir, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(new File(dir, KEYSTORE), password == null ? null : password.toCharArray());
        List<X509Certificate> certs = new ArrayList<>();
        for (String alias : Collections.list(ks.aliases())) {
            Certificate cert = ks.getCertificate(alias);
            if (cert instanceof X509Certificate) {
                certs.add((X509Certificate) cert);
            }
        }
        return certs;
    }

    public static void importCertificate(String certificateFile, String dir, String password) throws Exception {
        try (InputStream in = new FileInputStream(certificateFile)) {
            importCertificate((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in), dir, password);
        }
    }

    /** Adds the certificate as a trusted entry, making the keystore when there is none. */
    public static void importCertificate(X509Certificate certificate, String dir, String password) throws Exception {
        File file = new File(dir, KEYSTORE);
        char[] pwd = password == null ? null : password.toCharArray();
        KeyStore ks;
        if (file.isFile()) {
            ks = KeyStore.getInstance(file, pwd);
        } else {
            ks = KeyStore.getInstance("PKCS12");
            ks.load(null, pwd);
        }
        String alias = certificate.getSubjectX500Principal().getName() + "#" + certificate.getSerialNumber().toString(16);
        ks.setCertificateEntry(alias, certificate);
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, pwd);
        }
    }
}
