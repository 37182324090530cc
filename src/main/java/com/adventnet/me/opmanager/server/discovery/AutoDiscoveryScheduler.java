package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.nms.netwatch.DiscoveryAPI;

/**
 * Runs an automatic discovery of the local network in its own thread: the Windows way (domain,
 * DHCP, DNS, printers, then a scan) or the Linux way (a scan), then clears its state.
 */
public class AutoDiscoveryScheduler extends Thread {

    private final AutoDiscovery discovery;

    public AutoDiscoveryScheduler(AutoDiscovery discovery) {
        super("AutoDiscoveryScheduler");
        this.discovery = discovery;
    }

    public void run() {
        try {
            // Nothing runs without the state directory; this return still passes through the
            // finally below.
            if (!discovery.makeDirectory()) {
                DiscoveryAPI.println("Automatic Discovery--> the discovery state directory could not be made");
                return;
            }
            // os.name is compared in lower case, so every Windows version takes the Windows way.
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                discovery.performAutoDiscoveryForWindows();
            } else {
                discovery.performAutoDiscoveryForLinux();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after a success, a failure or the early return, so the next run starts from
            // cleared state.
            discovery.resetValues();
        }
    }
}
