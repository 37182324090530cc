/* Stand-in for the host framework's CheckLicense: the licence check at start. It finds no licence:
 * no key is made and nothing passes it. */
package com.adventnet.nms.util;

public class CheckLicense
{
    private static final CheckLicense instance = new CheckLicense();

    private volatile boolean licenseUpdated = false;
    private volatile boolean licenseValid = false;

    public static CheckLicense getInstance()
    {
        return instance;
    }

    /** Notes that a licence file has been put in place since the last check. */
    public void setLicenseUpdate(boolean updated)
    {
        licenseUpdated = updated;
    }

    /** Checks the licence: none is found, so the server runs unlicensed. */
    public void doLicenseValidation()
    {
        licenseValid = false;
        licenseUpdated = false;
        NmsLogMgr.MISCERR.fail("No valid licence found; the server runs unlicensed", null);
    }
}
