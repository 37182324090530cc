package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

/**
 * SNMP helpers of the wireless discovery: a target for a controller with its SNMP settings, and
 * the text of a polled value as the wireless tables store it ("NULL" when the agent has no value).
 */
public class WLCSNMPUtils {

    private static WLCSNMPUtils snmpUtils = null;

    public static synchronized WLCSNMPUtils getInstance() {
        if (snmpUtils == null) {
            snmpUtils = new WLCSNMPUtils();
        }
        return snmpUtils;
    }

    private WLCSNMPUtils() {
    }

    /** A target for the node: its address, port, community or v3 user, timeout and retries. */
    public SnmpTarget getSnmpTarget(SnmpNode node) {
        SnmpTarget target = new SnmpTarget();
        // The node name is used when the node has no IP address.
        target.setTargetHost(node.getIpAddress() != null ? node.getIpAddress() : node.getName());
        // 161 is the standard SNMP port, used when none is set.
        target.setTargetPort(node.getSnmpport() > 0 ? node.getSnmpport() : 161);
        // The timeout and retries are set only when valid; otherwise the target keeps its
        // defaults.
        if (node.getSnmpTimeout() > 0) {
            target.setTimeout(node.getSnmpTimeout());
        }
        if (node.getSnmpRetries() >= 0) {
            target.setRetries(node.getSnmpRetries());
        }
        target.setAttemptPartial(true);
        String version = node.getVersion();
        if ("v3".equals(version)) {
            target.setSnmpVersion(3);
            target.setPrincipal(node.getUserName());
            target.setContextName(node.getContextName());
        } else {
            // Version numbers are 0 for v1, 1 for v2c and 3 for v3. Anything but "v3" or "v2",
            // null included, is sent as v1.
            target.setSnmpVersion("v2".equals(version) ? 1 : 0);
            target.setCommunity(node.getCommunity());
        }
        return target;
    }

    /**
     * The value of the varbind as text: null without a varbind, "NULL" when the agent answered no
     * value (noSuchObject, endOfMibView, null); MAC addresses (instanceConvert MACADDRESS) as
     * colon separated hex bytes.
     */
    public String convertVarBind(SnmpVarBind varBind, WLCOIDProps oidProps) {
        if (varBind == null) {
            return null;
        }
        SnmpVar var = varBind.getVariable();
        // Exception values are noSuchObject, noSuchInstance and endOfMibView, which all read as
        // "NULL".
        if (var == null || var.toVariable() == null || var.toVariable().isException() || var.toValue() == null) {
            return "NULL";
        }
        if ("MACADDRESS".equalsIgnoreCase(oidProps.getInstanceConvert())) {
            byte[] bytes = var.toBytes();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xFF keeps bytes above 0x7F from printing as negative; for example, bytes 0,
                // 26 and -85 give 00:1a:ab.
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        }
        return var.toString().trim();
    }
}
