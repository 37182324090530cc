package com.adventnet.me.opmanager.server.util;

public class PasswordPolicyUtil {
    private static PasswordPolicyUtil instance = null;
    public static synchronized PasswordPolicyUtil getInstance() {
        if (instance == null) {
            instance = new PasswordPolicyUtil();
        }
        return instance;
    }
}
