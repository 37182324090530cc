package com.calvodex.server.websocket;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Makes the key with which the server's own connection identifies itself to the notification
 * endpoint. The key is random, made once per run and kept in memory only.
 */
public class NSAuthKeyGenerator {

    /**
     * Created on first getInstance and kept for the rest of the run, so every caller sees the same
     * key.
     */
    private static NSAuthKeyGenerator instance = null;
    private final String serverAuthKey;

    private NSAuthKeyGenerator() {
        // 32 random bytes give 43 URL-safe Base64 characters without padding, so the key fits a
        // query parameter.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        serverAuthKey = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static synchronized NSAuthKeyGenerator getInstance() {
        if (instance == null) {
            instance = new NSAuthKeyGenerator();
        }
        return instance;
    }

    public String getServerAuthKey() {
        return serverAuthKey;
    }

    /**
     * A null key gives false.
     */
    public boolean isServerAuthKey(String key) {
        return serverAuthKey.equals(key);
    }
}
