/*
 * Stand-in for the sign-in framework's Coding: a reversible coding of stored secrets. The same
 * text always gives the same coding, so coded values can be compared: AES-CBC under a key derived
 * from the installation key, with the IV taken from an HMAC of the text; written as hex.
 */
package com.adventnet.security.authorization;

import com.zoho.framework.utils.crypto.CryptoUtil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Coding {

    public static String convertToNewBase(String text) throws Exception {
        SecretKey key = CryptoUtil.deriveKey(CryptoUtil.getInstallationKey(), "Coding");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
        byte[] iv = new byte[16];
        System.arraycopy(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), 0, iv, 0, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] ct = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : iv) {
            sb.append(String.format("%02x", b));
        }
        for (byte b : ct) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String convertFromBase(String coded) throws Exception {
        SecretKey key = CryptoUtil.deriveKey(CryptoUtil.getInstallationKey(), "Coding");
        byte[] all = new byte[coded.length() / 2];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) Integer.parseInt(coded.substring(2 * i, 2 * i + 2), 16);
        }
        if (all.length <= 16) {
            throw new IllegalArgumentException("Not a coded text");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }
}
