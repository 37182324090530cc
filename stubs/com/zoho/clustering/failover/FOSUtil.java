/*
 * Stand-in for the failover library's FOSUtil: adds and removes the failover's virtual IP address
 * on an interface of this machine with the ip command, answering its exit code, and pings an
 * address (InetAddress.isReachable).
 */
package com.zoho.clustering.failover;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FOSUtil {

    private static final Logger LOGGER = Logger.getLogger(FOSUtil.class.getName());
    private static final FOSUtil INSTANCE = new FOSUtil();

    public static FOSUtil getInst() {
        return INSTANCE;
    }

    /** Adds the address with the netmask (dotted, or a prefix length) to the interface; the ip command's exit code, -1 when it cannot run. */
    public int addIP(String ipAddr, String ifName, String netmask) {
        return run("ip", "addr", "add", ipAddr + "/" + prefixLength(netmask), "dev", ifName);
    }

    /** Removes the address from the interface that holds it; 1 when no interface holds it. */
    public int deleteIP(String ipAddr) {
        try {
            InetAddress address = InetAddress.getByName(ipAddr);
            NetworkInterface nic = NetworkInterface.getByInetAddress(address);
            if (nic == null) {
                return 1;
            }
            int prefix = 32;
            for (InterfaceAddress ia : nic.getInterfaceAddresses()) {
                if (address.equals(ia.getAddress())) {
                    prefix = ia.getNetworkPrefixLength();
                }
            }
            return run("ip", "addr", "del", ipAddr + "/" + prefix, "dev", nic.getName());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot remove " + ipAddr, e);
            return -1;
        }
    }

    public boolean ping(String ipAddr) {
        try {
            return InetAddress.getByName(ipAddr).isReachable(3000);
        } catch (Exception e) {
            return false;
        }
    }

    private static int prefixLength(String netmask) {
        if (netmask == null || netmask.trim().isEmpty()) {
            return 32;
        }
        netmask = netmask.trim();
        if (!netmask.contains(".")) {
            return Integer.parseInt(netmask);
        }
        int bits = 0;
        for (String part : netmask.split("\\.")) {
            bits += Integer.bitCount(Integer.parseInt(part) & 0xff);
        }
        return bits;
    }

    private static int run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes());
            int exit = p.waitFor();
            if (exit != 0) {
                LOGGER.warning(String.join(" ", command) + " ended with " + exit + ": " + output.trim());
            }
            return exit;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot run " + String.join(" ", command), e);
            return -1;
        }
    }
}
