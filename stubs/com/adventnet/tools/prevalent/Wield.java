/*
 * Stand-in for the licence library's Wield. No licence is found here, whatever the settings, files
 * or date: validation always fails, there is no product (null), the user type, product version,
 * expiry date and licence type are empty (the callers compare them), no module is present and no
 * evaluation days remain.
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

    public String getEvaluationExpiryDate() {
        return "";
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
