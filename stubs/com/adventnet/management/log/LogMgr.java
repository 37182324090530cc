/*
 * Stand-in for the host framework's LogMgr: hands out the named log users. A name gets its log user
 * on first use, at level 3 unless the logging parameters file given to init sets another level.
 */
package com.adventnet.management.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogMgr {

    private static final int DEFAULT_LEVEL = 3;

    private static final Map<String, LogUser> USERS = new ConcurrentHashMap<>();
    private static final Properties LEVELS = new Properties();

    public static final LogUser MISCUSER = getLogUser("MISCUSER");

    /** Reads the log users' levels from the logging parameters file, relative to rootDir unless absolute. */
    public static void init(String rootDir, String confFile) {
        if (confFile == null) {
            return;
        }
        File file = new File(confFile);
        if (!file.isAbsolute() && rootDir != null) {
            file = new File(rootDir, confFile);
        }
        if (!file.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            Properties levels = new LoggingXMLReader(in).getLogUserProperties();
            synchronized (LEVELS) {
                LEVELS.putAll(levels);
            }
            for (String name : levels.stringPropertyNames()) {
                LogUser user = USERS.get(name);
                if (user != null) {
                    user.setLevel(levelOf(name));
                }
            }
        } catch (Exception e) {
            Logger.getLogger(LogMgr.class.getName()).log(Level.WARNING, "Cannot read " + file, e);
        }
    }

    public static LogUser getLogUser(String name) {
        if (name == null) {
            return null;
        }
        return USERS.computeIfAbsent(name, n -> new DefaultLogUser(n, levelOf(n), null));
    }

    private static int levelOf(String name) {
        try {
            return Integer.parseInt(LEVELS.getProperty(name, String.valueOf(DEFAULT_LEVEL)).trim());
        } catch (NumberFormatException e) {
            return DEFAULT_LEVEL;
        }
    }
}
