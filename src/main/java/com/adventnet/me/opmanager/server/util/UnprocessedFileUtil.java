/*
 * Reports how many files wait in the unprocessed archive directory, grouped by the region
 * subdirectories under it, as a map of strings. Each region is walked with an
 * UnprocessedFileVisitor built from the given dailyData and hourlyData values.
 */
package com.adventnet.me.opmanager.server.util;

import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

public class UnprocessedFileUtil {
    
    private static UnprocessedFileUtil unprocessedUtil = null;

    private UnprocessedFileUtil() {
    }

    public static synchronized UnprocessedFileUtil getInstance() {
        return unprocessedUtil = (unprocessedUtil == null) ? new UnprocessedFileUtil() : unprocessedUtil;
    }
    
    /*
     * Counts the files left in the unprocessed archive directory, per region directory,
     * along with the overall total under "totalFilesCount".
     */
    public HashMap<String, String> getUnprocessedFileList(long dailyData, long hourlyData) {
        
        HashMap<String, String> map = new HashMap<>();
        // Set first so that every return, including the error ones, carries a total.
        map.put("totalFilesCount", "0");
        
        String unProcessDir = FileHandler.getFilePath("archivedata" + File.separator + "unprocessed");
        FileHandler dataDir = new FileHandler(unProcessDir);
        if (!dataDir.exists()) {
            map.put("error", "unprocessed Directory not yet created");
            return map;
        }
        Object[] probeDirs = dataDir.listFiles();
        if (probeDirs == null) {
            map.put("error", "No archive files present for scanning");
            return map;
        }
        try {
            long totalFilesCount = 0;
            for (Object f : probeDirs) {
                // Plain files directly under the directory are ignored; only subdirectories are
                // walked.
                if (f instanceof File && ((File) f).isDirectory()) {
                    FileHandler probeunProcessDir = null;
                    String regionID = ((File) f).getName();
                    probeunProcessDir = new FileHandler(unProcessDir + File.separator + regionID);
                    UnprocessedFileVisitor unprocess = new UnprocessedFileVisitor(dailyData, hourlyData);
                    Files.walkFileTree(((File) probeunProcessDir.getFile()).toPath(), unprocess);
                    long count = unprocess.getCount();
                    // Regions with no counted files get no entry, so regions 1 with 3 files and 2
                    // with none give {totalFilesCount=3, 1=3}.
                    if (count > 0) {
                        totalFilesCount =  totalFilesCount + count;
                        map.put(regionID, count + "");
                    }
                }
            }
            map.put("totalFilesCount", totalFilesCount + "");
        } catch (Exception e) {
            // If a walk throws, the regions already counted stay in the map but totalFilesCount
            // keeps its "0".
            e.printStackTrace();
        }
        return map;
    }

}
