/*
 * Stand-in for the encryption agent: encrypts and decrypts text with AES (CBC, PKCS5 padding) under
 * an AES key made from the given key text (its SHA-256 digest). The cipher text is the random IV's
 * 32 hex digits followed by the encrypted text in hex, 64 digits for a text of up to 15 bytes (the
 * length by which the callers tell an encrypted community). Decrypting reads that layout first: a
 * text laid out otherwise fails there, a shorter one with StringIndexOutOfBoundsException, and only
 * a failing decryption is an EARException.
 */
package com.zoho.ear.encryptagent;

import com.zoho.ear.common.util.EARException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptAgent {

    private static final EncryptAgent INSTANCE = new EncryptAgent();
    private static final int IV_DIGITS = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static EncryptAgent getInstance() {
        return INSTANCE;
    }

    public String encrypt(String key, String plainText) throws EARException {
        try {
            byte[] iv = new byte[IV_DIGITS / 2];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new IvParameterSpec(iv));
            return HexFormat.of().formatHex(iv) + HexFormat.of().formatHex(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new EARException("Encryption failed", e);
        }
    }

    public String decrypt(String key, String cipherText) throws EARException {
        byte[] iv = HexFormat.of().parseHex(cipherText.substring(0, IV_DIGITS));
        byte[] encrypted = HexFormat.of().parseHex(cipherText.substring(IV_DIGITS));
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, toKey(key), new IvParameterSpec(iv));
            return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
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
