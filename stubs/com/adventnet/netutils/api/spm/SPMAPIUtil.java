/* Stand-in for the switch-port add-on's API: the add-on is not installed, so it has no switch whose
   sample port data could be shown. */
package com.adventnet.netutils.api.spm;

public class SPMAPIUtil {

    /** Whether the add-on's sample port data is shown for the switch: never, the add-on is not here. */
    public boolean isShowOpUtilsSPMSampleData(String ipAddress, String dnsName) {
        return false;
    }
}
