/*
 * Holds, in one shared instance, what the last integrity scan flagged, with the scan time kept in
 * a static field. The add methods replace a whole list with a copy, and the getters return copies,
 * so callers never hold the internal lists. Access to the lists synchronizes on the instance.
 * removeBlackListFiles drops handled entries by comparing path-and-name keys that both sides build
 * with File.
 */
package com.adventnet.me.opmanager.server.whitelist.util;

import com.adventnet.me.opmanager.server.whitelist.model.FileIntegrityDetailsModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result of the last file integrity scan: the unknown (blacklisted) files, the changed
 * product (tampered) files and when the scan ran.
 */
public class BlacklistedFiles {

    private static BlacklistedFiles files = null;
    /**
     * Starts at -1 and stays so until setLastScanTime is called.
     */
    private static long lastScanTime = -1;

    private List<FileIntegrityDetailsModel> blackListedFiles = new ArrayList<FileIntegrityDetailsModel>();
    private List<FileIntegrityDetailsModel> tamperedFiles = new ArrayList<FileIntegrityDetailsModel>();

    private BlacklistedFiles() {
    }

    public static synchronized BlacklistedFiles getInstance() {
        if (files == null) {
            files = new BlacklistedFiles();
        }
        return files;
    }

    public static Long getLastScanTime() {
        return Long.valueOf(lastScanTime);
    }

    public static void setLastScanTime(long time) {
        lastScanTime = time;
    }

    public synchronized void addBlackList(List<FileIntegrityDetailsModel> list) {
        // Copying means later changes to the caller's list do not change the stored result.
        blackListedFiles = new ArrayList<FileIntegrityDetailsModel>(list);
    }

    public synchronized void addTamperedFilesList(List<FileIntegrityDetailsModel> list) {
        tamperedFiles = new ArrayList<FileIntegrityDetailsModel>(list);
    }

    public synchronized List<FileIntegrityDetailsModel> getBlackListedFiles() {
        return new ArrayList<FileIntegrityDetailsModel>(blackListedFiles);
    }

    public synchronized List<FileIntegrityDetailsModel> getTamperedFiles() {
        return new ArrayList<FileIntegrityDetailsModel>(tamperedFiles);
    }

    /**
     * Drops the files (fileName and filePath of each) from both lists, once they are handled.
     */
    public synchronized void removeBlackListFiles(JSONArray handled) {
        for (int i = 0; i < handled.length(); i++) {
            // optJSONObject gives null for entries that are not objects, and those are skipped.
            JSONObject obj = handled.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            // A missing filePath or fileName reads as "", so {fileName:"run.sh"} gives the key
            // "/run.sh" on a system whose separator is "/"; File also collapses doubled
            // separators, so "/bin/" and "run.sh" give "/bin/run.sh".
            String key = new File(obj.optString("filePath") + File.separator + obj.optString("fileName")).toString();
            // The file is removed from both lists, since a caller's entry does not say which list
            // it came from.
            remove(blackListedFiles, key);
            remove(tamperedFiles, key);
        }
    }

    private static void remove(List<FileIntegrityDetailsModel> list, String key) {
        // Removing through the iterator lets the loop delete while walking the list, and every
        // matching entry goes, not only the first.
        for (Iterator<FileIntegrityDetailsModel> it = list.iterator(); it.hasNext();) {
            FileIntegrityDetailsModel f = it.next();
            // The key is rebuilt in the same way as in removeBlackListFiles so that equal paths
            // compare equal.
            if (new File(f.getFilePath() + File.separator + f.getFileName()).toString().equals(key)) {
                it.remove();
            }
        }
    }
}
