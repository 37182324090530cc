package com.adventnet.me.opmanager.server.aws;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Finds out at start whether the server runs on an EC2 instance, from what the hypervisor tells
 * the machine (its uuid starts with ec2, or the board vendor is Amazon), and marks the server so
 * (system property isAWSInstance).
 */
public class ITOMAWSInstanceHandler {

    private static ITOMAWSInstanceHandler handler = null;

    private ITOMAWSInstanceHandler() {
    }

    public static synchronized ITOMAWSInstanceHandler getInstance() {
        if (handler == null) {
            handler = new ITOMAWSInstanceHandler();
        }
        return handler;
    }

    public void performAWSInstanceChanges() {
        boolean aws = isAWSInstance();
        // The property is always set, to "true" or "false".
        System.setProperty("isAWSInstance", String.valueOf(aws));
        if (aws) {
            OpManagerLogger.printLog(3, "ITOMAWSInstanceHandler: the server runs on an EC2 instance");
        }
    }

    public boolean isAWSInstance() {
        // Checked in order, and the first file that matches decides.
        return startsWith("/sys/hypervisor/uuid", "ec2") || startsWith("/sys/class/dmi/id/board_vendor", "amazon")
                || startsWith("/sys/class/dmi/id/sys_vendor", "amazon");
    }

    private static boolean startsWith(String path, String prefix) {
        try {
            File f = new File(path);
            // A missing or unreadable file, as on a machine without these files, counts as no
            // match.
            if (!f.canRead()) {
                return false;
            }
            // Trimmed and lower-cased, so a trailing newline and the vendor's capitalisation do
            // not matter.
            String val = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim().toLowerCase();
            return val.startsWith(prefix);
        } catch (Exception e) {
            return false;
        }
    }
}
