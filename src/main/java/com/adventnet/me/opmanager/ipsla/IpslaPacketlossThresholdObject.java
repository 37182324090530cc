package com.adventnet.me.opmanager.ipsla;

/**
 * Packet loss thresholds of an IP SLA monitor.
 */
public class IpslaPacketlossThresholdObject extends IpslaThresholdObject {

    @Override
    public int getType() {
        // Keeps the base rule: violated at or above the error threshold.
        return IPSLATriggerAction.PACKETLOSS;
    }
}
