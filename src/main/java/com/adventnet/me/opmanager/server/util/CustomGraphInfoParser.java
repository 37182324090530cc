package com.adventnet.me.opmanager.server.util;

public class CustomGraphInfoParser {
    private static CustomGraphInfoParser instance = null;
    public static synchronized CustomGraphInfoParser getInstance() {
        if (instance == null) {
            instance = new CustomGraphInfoParser();
        }
        return instance;
    }
}
