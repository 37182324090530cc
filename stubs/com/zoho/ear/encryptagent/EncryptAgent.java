/*
 * Stand-in for the encryption agent: encrypts and decrypts text with AES-GCM under an AES key made
 * from the given key text (its SHA-256 digest), as CryptoUtil lays the text out.
 */
package com.zoho.ear.encryptagent;

import com.zoho.ear.common.util.EARException;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptAgent {

    private static final EncryptAgent INSTANCE = new EncryptAgent();

    public static EncryptAgent getInstance() {
        return INSTANCE;
    }

    public String encrypt(String key, String plainText) throws EARException {
        try {
            return CryptoUtil.encrypt(plainText, toKey(key));
        } catch (Exception e) {
            throw new EARException("Encryption failed", e);
        }
    }

    public String decrypt(String key, String cipherText) throws EARException {
        try {
            return CryptoUtil.decrypt(cipherText, toKey(key));
        } catch (Exception e) {
            throw new EARException("Decryption failed", e);
        }
    }

    private static SecretKey toKey(String key) throws Exception {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("No key");
        }
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
