package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;

/**
 * The credentials of a device as the rules that classify devices read them: its host resource
 * (Windows or CLI) details and the name of its SNMP credential, null when it has none.
 */
public class CredentialObject {

    private final String deviceName;
    private final Long moID;

    public CredentialObject(String deviceName, Long moID) {
        this.deviceName = deviceName;
        this.moID = moID;
    }

    public HRDetails getHRDetails() {
        return HostResourceAPI.getInstance().getHRDetails(deviceName);
    }

    public String getSNMPCredential() {
        // Without a moID there is no map row to look up, so the device reads as having no SNMP
        // credential.
        return moID == null ? null : CredentialsUtil.getInstance().getSnmpCredentialName(moID);
    }
}
