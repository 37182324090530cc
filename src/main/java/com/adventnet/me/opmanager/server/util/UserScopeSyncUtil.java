package com.adventnet.me.opmanager.server.util;

public class UserScopeSyncUtil {
    private static UserScopeSyncUtil instance = null;
    public static synchronized UserScopeSyncUtil getInstance() {
        if (instance == null) {
            instance = new UserScopeSyncUtil();
        }
        return instance;
    }
}
