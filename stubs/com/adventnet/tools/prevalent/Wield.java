/*
 * Stand-in for the licence library's Wield. No licence is found here, whatever the settings, files
 * or date: validation always fails, there is no product or expiry date (null), the user type,
 * product version and licence type are empty (the callers compare them), no module is present and
 * no evaluation days remain.
 */
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    private Wield() {
    }

    /** Validates the licence of the product under the home: none is found, so false. */
    public boolean validateInvoke(String productName, String home, boolean showUI, String libDir, boolean ismp) {
        LUtil.setError("NO_LICENSE", "No licence was found", "No licence file of " + productName + " was found under " + home);
        return false;
    }

    /** Validates the licence file for the user: none is accepted, so false. */
    public boolean doValidation(String dir, String user, String licenseFile, boolean showUI, boolean ismp) {
        LUtil.setError("NO_LICENSE", "No licence was found", "The licence " + licenseFile + " was not accepted");
        return false;
    }

    public String getUserType() {
        return "";
    }

    public String getProductName() {
        return null;
    }

    public String getProductVersion() {
        return "";
    }

    /** The type of the licence found: none is, so the empty string (the callers compare it). */
    public String getLicenseTypeString() {
        return "";
    }

    /**
     * No expiry date: null. An empty one would count the installation as an evaluation whose date
     * cannot be read, which stops the program's periodic licence check before it enforces anything.
     */
    public String getEvaluationExpiryDate() {
        return null;
    }

    public int getEvaluationDays() {
        return 0;
    }

    public boolean isModulePresent(String moduleName) {
        return false;
    }

    public Properties getModuleProperties(String moduleName) {
        return null;
    }

    /** Days left of the module's licence: -1, expired, as no module is licensed. */
    public int getRemainingDaysForModule(String moduleName) {
        return -1;
    }
}
