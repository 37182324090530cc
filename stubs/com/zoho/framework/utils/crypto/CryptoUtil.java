/*
 * Stand-in for the framework's CryptoUtil: encrypts and decrypts text with AES-GCM (javax.crypto).
 * The key is the installation's key: the base64 AES key in the file named by the crypto.key.file
 * setting (conf/crypto.key under the server home), made with a random key on first use. A tag,
 * when given, selects a key of its own, derived from the installation key and the tag. The text
 * is the base64 of a random IV followed by the cipher text. Mode 2 is the only mode.
 */
package com.zoho.framework.utils.crypto;

import com.adventnet.mfw.FrameworkSettings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private static final int MODE_AES = 2;
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKey installationKey;

    public static String encrypt(String plainText, int mode) throws Exception {
        return encrypt(plainText, mode, null);
    }

    public static String encrypt(String plainText, int mode, String cryptTag) throws Exception {
        checkMode(mode);
        return encrypt(plainText, keyFor(cryptTag));
    }

    public static String decrypt(String cipherText, int mode) throws Exception {
        return decrypt(cipherText, mode, null);
    }

    public static String decrypt(String cipherText, int mode, String cryptTag) throws Exception {
        checkMode(mode);
        return decrypt(cipherText, keyFor(cryptTag));
    }

    /** AES-GCM encryption of the text with the key: base64 of IV and cipher text. */
    private static String encrypt(String plainText, SecretKey key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] ct = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static String decrypt(String cipherText, SecretKey key) throws Exception {
        byte[] in = Base64.getDecoder().decode(cipherText.trim());
        if (in.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Not an encrypted text");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static void checkMode(int mode) {
        if (mode != MODE_AES) {
            throw new IllegalArgumentException("Unknown encryption mode " + mode);
        }
    }

    private static SecretKey keyFor(String cryptTag) throws Exception {
        SecretKey key = getInstallationKey();
        if (cryptTag == null) {
            return key;
        }
        return deriveKey(key, cryptTag);
    }

    /** A key of its own for the label: HMAC-SHA256 of the label under the base key. */
    public static SecretKey deriveKey(SecretKey base, String label) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(base.getEncoded(), "HmacSHA256"));
        return new SecretKeySpec(mac.doFinal(label.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    /** The installation's key, read from the key file, which is made with a random key when missing. */
    public static synchronized SecretKey getInstallationKey() throws Exception {
        if (installationKey == null) {
            File file = FrameworkSettings.getFile("crypto.key.file", "conf/crypto.key");
            if (file.isFile()) {
                byte[] raw = Base64.getDecoder().decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
                installationKey = new SecretKeySpec(raw, "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256, RANDOM);
                installationKey = generator.generateKey();
                File dir = file.getAbsoluteFile().getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                Files.write(file.toPath(), Base64.getEncoder().encodeToString(installationKey.getEncoded()).getBytes(StandardCharsets.US_ASCII));
                try {
                    Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
                } catch (UnsupportedOperationException e) {
                    // not a POSIX file system; the file keeps its default permissions
                }
            }
        }
        return installationKey;
    }
}
