package com.adventnet.me.opmanager.server;

import com.adventnet.nms.util.NmsUtil;

/**
 * Tells whether this server runs as a remote poller, whose status polls are reported to the
 * server that owns the devices.
 */
public class OpmRemotePoller {

    private static OpmRemotePoller instance = null;

    public static synchronized OpmRemotePoller getInstance() {
        if (instance == null) {
            instance = new OpmRemotePoller();
        }
        return instance;
    }

    public boolean isRemotePollerEnabled() {
        // The flag is read on every call, so a change to it shows at once.
        return NmsUtil.isRemotePoller;
    }
}
