/*
 * Wraps a java.security.KeyStore tied to one file path and one password, which is used to load and
 * store the file and to protect and recover private key entries. The constructor loads the file if
 * it exists and otherwise starts an empty store. Setters and deletes change only the in-memory
 * store, so saveKeystore must be called to write them back to the path. openKeystoreFile tries
 * several store types in turn and returns the first that loads.
 */
package com.adventnet.me.opmanager.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Enumeration;

public class OPMKeystore {

    private String keystorePath;
    private String password;
    private String type;
    private KeyStore keyStore;

    /**
     * A missing file is not an error: the store starts empty and the file is only created by a
     * later saveKeystore. With a null password the store loads without an integrity check.
     */
    public OPMKeystore(final String file, final String password, final String type) throws java.security.KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
        this.keystorePath = file;
        this.password = password;
        this.type = type;
        this.keyStore = KeyStore.getInstance(this.type);
        File fl = new File(file);
        if(fl.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                this.keyStore.load(fis, this.password == null ? null : this.password.toCharArray());
            }
        } else {
            this.keyStore.load(null, null);
        }
    }

    public OPMKeystore(final String file, final String password) throws java.security.KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
        this(file, password, KeyStore.getDefaultType());
    }

    /**
     * Each failure is swallowed, so this returns null when no type loads, including for a wrong
     * password or an unreadable file, and callers must check for null. For a path that does not
     * exist, the first attempt already succeeds with an empty JKS store.
     */
    public static OPMKeystore openKeystoreFile(final String keystoreFile, final String keystorePass) {
        OPMKeystore opmKeystore = null;
        final String[] keystoreTypes = new String[] {
                "JKS",
                "PKCS12",
                KeyStore.getDefaultType()
        };

        for(final String keystoreType : keystoreTypes) {
            try {
                opmKeystore = new OPMKeystore(keystoreFile, keystorePass, keystoreType);
                break;
            } catch(final Exception e) {
                // try the next keystore type
            }
        }

        return opmKeystore;
    }

    /**
     * The key is protected with the store password, and getKey recovers it with that same
     * password.
     */
    public void setKeyEntry(final String alias, final PrivateKey privateKey, final Certificate... chain) throws KeyStoreException {
        this.keyStore.setKeyEntry(alias, privateKey, this.password == null ? null : this.password.toCharArray(), chain);
    }

    public void setCertificateEntry(final String alias, final Certificate caCert) throws KeyStoreException {
        this.keyStore.setCertificateEntry(alias, caCert);
    }

    public Certificate getCertificate(final String alias) throws KeyStoreException {
        return this.keyStore.getCertificate(alias);
    }

    /**
     * FileOutputStream truncates the file at the construction path, and then the entire in-memory
     * store is written with the store password.
     */
    public void saveKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
        try (FileOutputStream fos = new FileOutputStream(keystorePath)) {
            this.keyStore.store(fos, this.password == null ? null : this.password.toCharArray());
        }
    }

    public boolean containsAlias(final String alias) throws KeyStoreException {
        return this.keyStore.containsAlias(alias);
    }

    /**
     * KeyStore.getKey returns null for an unknown alias or an entry with no key, and the cast
     * expects the entry to hold a private key.
     */
    public PrivateKey getKey(final String alias) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        return (PrivateKey) this.keyStore.getKey(alias, this.password == null ? null : this.password.toCharArray());
    }

    public void deleteEntry(final String alias) throws KeyStoreException {
        this.keyStore.deleteEntry(alias);
    }

    public Certificate[] getCertificateChain(final String alias) throws KeyStoreException {
        return this.keyStore.getCertificateChain(alias);
    }

    public Enumeration<String> getAliases() throws KeyStoreException {
        return this.keyStore.aliases();
    }

    /**
     * getCertificateAlias matches either a trusted certificate entry equal to cert or a key entry
     * whose chain starts with cert.
     */
    public boolean contains(final Certificate cert) throws KeyStoreException {
        return keyStore.getCertificateAlias(cert) != null;
    }

    public boolean isKeyEntry(final String alias) throws KeyStoreException {
        return this.keyStore.isKeyEntry(alias);
    }

    public boolean isCertificateEntry(final String alias) throws KeyStoreException {
        return this.keyStore.isCertificateEntry(alias);
    }

    public void emptyKeystore() throws KeyStoreException {
        // The aliases are copied into a list first, so deleting entries does not disturb the
        // enumeration being walked.
        final Enumeration<String> aliases = Collections.enumeration(Collections.list(this.keyStore.aliases()));
        while(aliases.hasMoreElements()) {
            this.keyStore.deleteEntry(aliases.nextElement());
        }
    }
}
