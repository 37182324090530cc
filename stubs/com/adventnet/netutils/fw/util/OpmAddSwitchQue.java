/* Stand-in for the switch-port add-on's queue of switches to add: the add-on is not installed, so there is no queue to take the switch and adding fails. */
package com.adventnet.netutils.fw.util;

import java.util.HashMap;

public class OpmAddSwitchQue {
    private static final OpmAddSwitchQue INSTANCE = new OpmAddSwitchQue();

    public static OpmAddSwitchQue getInstance() {
        return INSTANCE;
    }

    public void addSwitchInQue(HashMap switchProps) throws Exception {
        throw new Exception("The switch-port add-on is not installed; " + switchProps.get("switchName") + " cannot be added");
    }
}
