/* Stand-in for the licence library's Validation: no licence file is accepted; copying a licence file copies it. */
package com.adventnet.tools.prevalent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Validation {

    private static final Validation INSTANCE = new Validation();

    public static Validation getInstance() {
        return INSTANCE;
    }

    public boolean doValidation(String dir, String user, String licenseFile, boolean showUI) {
        LUtil.setError("NO_LICENSE", "No licence was found", "The licence " + licenseFile + " was not accepted");
        return false;
    }

    /** Copies the licence file into the directory. */
    public void copyLicenseFile(String dir, String licenseFile) throws Exception {
        File source = new File(licenseFile);
        File target = new File(dir, source.getName());
        target.getParentFile().mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
