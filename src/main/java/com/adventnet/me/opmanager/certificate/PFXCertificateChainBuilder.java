package com.adventnet.me.opmanager.certificate;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * The chain of a certificate uploaded as a certificate store (a PFX/PKCS12 or JKS file and its
 * password): the key entry named by "alias" in the settings, else the first key entry of the
 * store; the intermediate certificates are those stored with it unless others are uploaded.
 */
public class PFXCertificateChainBuilder extends CertificateChainBuilder {

    private final String storePath;
    private final String password;
    /**
     * Opened on first use and shared by the three getters, which processRequest calls certificate
     * first, then key, then intermediates.
     */
    private OPMKeystore keystore = null;
    private String alias = null;

    public PFXCertificateChainBuilder(String storePath, String password, Properties userconfig) {
        this(storePath, password, null, userconfig);
    }

    public PFXCertificateChainBuilder(String storePath, String password, List<String> uploadedIntermediateCertificates, Properties userconfig) {
        super(uploadedIntermediateCertificates, userconfig);
        this.storePath = storePath;
        this.password = password;
    }

    /** Opens the store and finds the key entry; fails when the store cannot be opened or holds no key. */
    private void open() throws Exception {
        // Later calls reuse the open store and the alias already found.
        if (keystore != null) {
            return;
        }
        keystore = OPMKeystore.openKeystoreFile(storePath, password);
        if (keystore == null) {
            throw new Exception("The certificate store could not be opened: wrong password or not a certificate store.");
        }
        String wanted = userconfig.getProperty("alias");
        // A configured alias is used only if the store holds it as a key entry. Otherwise the scan
        // below chooses, without an error.
        if (wanted != null && keystore.containsAlias(wanted) && keystore.isKeyEntry(wanted)) {
            alias = wanted;
        } else {
            // The first key entry in the store's alias order wins; with several keys, the "alias"
            // setting picks one.
            for (Enumeration<String> aliases = keystore.getAliases(); aliases.hasMoreElements();) {
                String each = aliases.nextElement();
                if (keystore.isKeyEntry(each)) {
                    alias = each;
                    break;
                }
            }
        }
        // A store holding only trusted certificates, with no key entry, fails here.
        if (alias == null) {
            throw new Exception("The certificate store holds no private key.");
        }
    }

    protected X509Certificate getServerCertificate() throws Exception {
        open();
        return (X509Certificate) keystore.getCertificate(alias);
    }

    protected PrivateKey getServerKey() throws Exception {
        open();
        return keystore.getKey(alias);
    }

    protected List<Certificate> getBundledIntermediates() throws Exception {
        open();
        List<Certificate> intermediates = new ArrayList<Certificate>();
        Certificate[] chain = keystore.getCertificateChain(alias);
        if (chain != null) {
            // Entry 0 of a key entry's chain is the certificate itself, so copying starts at 1. A
            // null chain gives no intermediates.
            for (int i = 1; i < chain.length; i++) {
                intermediates.add(chain[i]);
            }
        }
        return intermediates;
    }
}
