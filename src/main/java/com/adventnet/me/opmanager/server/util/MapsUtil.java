/*
 * File helpers for the maps feature: a hex SHA-256 checksum of a file, a file copy that reports
 * success as a boolean, rewriting a file to append a map key to a fixed query fragment, and
 * screening a map key for markup characters.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import org.apache.commons.io.FileUtils;

public class MapsUtil {

    private static MapsUtil mapsUtil = null;
    /**
     * The query fragment searched for in the file; replaceContentInExistingFile substitutes it
     * with the same text followed by the key.
     */
    private String oldContent = "sensor=false&language=en";

    public static synchronized MapsUtil getInstance() {
        if (mapsUtil == null) {
            mapsUtil = new MapsUtil();
        }
        return mapsUtil;
    }

    /**
     * Returns 64 lowercase hex characters, or an empty string when the path is skipped or any
     * exception occurs, because digits are appended only after the whole file is read.
     */
    public String getFileChecksum(File file) {
        FileInputStream fis = null;
        StringBuilder checkSum = new StringBuilder("");
        try {
            // A path whose canonical form still contains ".." is not read at all.
            if(file.getCanonicalPath().contains("..")){
                OpManagerLogger.printLog(1, "Calculating Filechecksum Skipped, since filepath is invalid/outof scope");
            return "";
            }
            MessageDigest md5Digest = MessageDigest.getInstance("SHA-256");
            fis = new FileInputStream(file);
            byte[] byteArray = new byte[1024];
            int bytesCount = 0;
            while ((bytesCount = fis.read(byteArray)) != -1) {
                md5Digest.update(byteArray, 0, bytesCount);
            }
            byte[] bytes = md5Digest.digest();
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 and dropping the first digit keeps a leading zero: byte 0x0A gives
                // 0x10A, "10a", then "0a".
                checkSum.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }

        } catch (Exception e) {
            OpManagerLogger.printErr(1, "Exception in getFileChecksum()  MapsUtil " + e.getMessage(), e);
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
            }
        }
        return checkSum.toString();
    }

    /**
     * Any exception during the copy is swallowed and reported only as false.
     */
    public boolean copyFile(File source, File dest) {
        try {
            FileUtils.copyFile(source, dest);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void replaceContentInExistingFile(String path, String mapKey) throws Exception {
        // For key "abc" the fragment becomes "sensor=false&language=en&key=abc".
        String newContent = oldContent + "&key=" + mapKey;
        APIUtil.getInstance().replaceContentInExistingFile(path, oldContent, newContent);
    }

    /**
     * Rejects a key that APIUtil recognizes as a JavaScript event, and any key containing <, >, a
     * single quote or a double quote.
     */
    public boolean isValidMapKey(String mapKey) throws Exception {
        if (APIUtil.getInstance().isJSEventExist(mapKey)) {
            return false;
        }
        if (mapKey.contains("<") || mapKey.contains(">") || mapKey.contains("'") || mapKey.contains("\"")) {
            return false;
        }
        return true;
    }

}
