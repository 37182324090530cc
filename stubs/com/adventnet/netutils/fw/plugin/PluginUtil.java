/* Stand-in for the IP-address and switch-port add-on's plug-in link: the add-on is not installed, so it takes no switch, no discovered subnet and no mail settings. */
package com.adventnet.netutils.fw.plugin;

import java.util.HashMap;

public class PluginUtil {
    public static void addSwitchParams(String ipAddress, HashMap params) {
    }

    public void updateSMTPSettings() {
    }

    public void addSubnetAsDiscovered(String ipAddress, String netmask, javax.servlet.http.HttpServletRequest request) {
    }
}
