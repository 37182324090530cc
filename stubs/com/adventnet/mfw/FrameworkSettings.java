/*
 * Stand-in for the host framework's own configuration: the settings of the framework stand-ins,
 * read from framework.properties on the classpath. A system property of the same name overrides a
 * value; paths are taken relative to server.home (the working directory when it is not set).
 */
package com.adventnet.mfw;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class FrameworkSettings {

    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = FrameworkSettings.class.getClassLoader().getResourceAsStream("framework.properties")) {
            if (in != null) {
                SETTINGS.load(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private FrameworkSettings() {
    }

    public static String get(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = SETTINGS.getProperty(key);
        }
        return (value == null || value.trim().isEmpty()) ? defaultValue : value.trim();
    }

    public static int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(get(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The comma separated entries of a setting, empty when it is not set. */
    public static List<String> getList(String key) {
        List<String> list = new ArrayList<>();
        String value = get(key, null);
        if (value != null) {
            for (String s : value.split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }

    public static String serverHome() {
        return System.getProperty("server.home", System.getProperty("user.dir"));
    }

    /** The file a path setting names, relative to server.home; null when the setting is not set. */
    public static File getFile(String key, String defaultValue) {
        String path = get(key, defaultValue);
        if (path == null) {
            return null;
        }
        File f = new File(path);
        return f.isAbsolute() ? f : new File(serverHome(), path);
    }
}
