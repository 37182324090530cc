/* Stand-in for the IP-address and switch-port add-on's user scopes: the add-on is not installed, so no user is scoped to it. */
package com.adventnet.netutils.fw.util;

public class OpUtilsUserScopeUtil {
    public boolean isIPAMScopeUser() {
        return false;
    }

    public boolean isSPMScopeUser() {
        return false;
    }
}
