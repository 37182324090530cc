/*
 * Stand-in for the update manager's PatchIntegrityVerifier: a patch file (a signed jar) is intact
 * when every entry's signature verifies and every file is signed by a certificate kept in the
 * keystore calvodex.keystore of the given directory.
 */
package com.adventnet.tools.update.installer;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchIntegrityVerifier {

    private static final Logger LOGGER = Logger.getLogger(PatchIntegrityVerifier.class.getName());

    public static PatchIntegrityState verifyPatch(String patchPath, String keyStoreDir, String keyStorePassword) throws Exception {
        KeyStore trusted = KeyStore.getInstance(new File(keyStoreDir, "calvodex.keystore"), keyStorePassword == null ? null : keyStorePassword.toCharArray());
        byte[] buffer = new byte[8192];
        try (JarFile jar = new JarFile(new File(patchPath), true)) {
            boolean signedFileSeen = false;
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // reading the entry through checks its signature
                    }
                }
                if (entry.isDirectory() || entry.getName().toUpperCase().startsWith("META-INF/")) {
                    continue;
                }
                if (!isTrusted(entry.getCodeSigners(), trusted)) {
                    LOGGER.info("Patch " + patchPath + ": " + entry.getName() + " is not signed by a trusted signer");
                    return PatchIntegrityState.FAILURE;
                }
                signedFileSeen = true;
            }
            return signedFileSeen ? PatchIntegrityState.SUCCESS : PatchIntegrityState.FAILURE;
        } catch (SecurityException e) {
            LOGGER.log(Level.INFO, "Patch " + patchPath + " failed its signature check", e);
            return PatchIntegrityState.FAILURE;
        }
    }

    private static boolean isTrusted(CodeSigner[] signers, KeyStore trusted) throws Exception {
        if (signers == null) {
            return false;
        }
        for (CodeSigner signer : signers) {
            for (Certificate cert : signer.getSignerCertPath().getCertificates()) {
                if (trusted.getCertificateAlias(cert) != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
