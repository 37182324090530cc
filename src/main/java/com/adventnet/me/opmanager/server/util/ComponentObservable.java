package com.adventnet.me.opmanager.server.util;

public class ComponentObservable {
    private static ComponentObservable instance = null;
    public static synchronized ComponentObservable getInstance() {
        if (instance == null) {
            instance = new ComponentObservable();
        }
        return instance;
    }
}
