/*
 * Stand-in for the startup checks' FileCorruptionHandler: backs files up into the directory named
 * by startup.backup.dir (backup/startup under the server home), checks XML files, and reports the
 * corrupted-file errors the server finds. The files backed up by doFileBackup() are those listed
 * in startup.backup.files (comma separated, relative to the server home).
 */
package com.adventnet.start.checks;

import com.adventnet.mfw.FrameworkSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

public class FileCorruptionHandler {

    private static final FileCorruptionHandler INSTANCE = new FileCorruptionHandler();
    private static final Logger LOGGER = Logger.getLogger("STARTUPLOG");

    public static FileCorruptionHandler getInstance() {
        return INSTANCE;
    }

    /** Reports a corrupted or missing file, by the server's error code for it. */
    public void handleError(int errorCode) {
        LOGGER.severe("A corrupted or missing file was reported, error code " + errorCode);
    }

    public void doFileBackup() {
        List<String> files = new ArrayList<>();
        for (String name : FrameworkSettings.getList("startup.backup.files")) {
            files.add(new File(FrameworkSettings.serverHome(), name).getPath());
        }
        doFileBackup(files);
    }

    /** Copies each existing, non-empty file into the backup directory. */
    public void doFileBackup(List<String> files) {
        File dir = FrameworkSettings.getFile("startup.backup.dir", "backup/startup");
        for (String name : files) {
            File file = new File(name);
            if (!file.isFile() || file.length() == 0) {
                continue;
            }
            try {
                dir.mkdirs();
                Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot back up " + name, e);
            }
        }
    }

    /** True when the file is missing, empty or not well-formed XML. */
    public boolean isXmlFileCorrupted(String fileName) {
        File file = new File(fileName);
        if (!file.isFile() || file.length() == 0) {
            return true;
        }
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
