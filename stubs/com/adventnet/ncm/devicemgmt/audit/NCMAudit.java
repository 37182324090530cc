/* Stand-in for the configuration-manager add-on's session audit: a recording that no audit keeps is deleted. */
package com.adventnet.ncm.devicemgmt.audit;

import java.io.File;

public class NCMAudit {
    private static final NCMAudit INSTANCE = new NCMAudit();

    public static NCMAudit getInstance() {
        return INSTANCE;
    }

    /** Deletes the file when it lies under parentPath; returns whether it was deleted. */
    public boolean deleteFile(String parentPath, File file) throws Exception {
        if (file == null || parentPath == null || !file.getCanonicalPath().startsWith(new File(parentPath).getCanonicalPath())) {
            return false;
        }
        return file.delete();
    }
}
