package com.adventnet.me.opmanager.watchdog.dc;

/**
 * The protocols (and monitor kinds) whose polls the data collection watchdog follows. The constant
 * names are the protocol names in upper case, so Protocols.valueOf(protocol.toUpperCase()) finds
 * the constant of a PolledData protocol; getValue gives the name as the PolledData, FailedPolldata
 * and FailedCredentials tables store it.
 */
public enum Protocols {
    SNMP("SNMP"),
    WMI("WMI"),
    CLI("CLI"),
    VIWMI("VIWMI"),
    /**
     * The value differs in case from the constant name. Compare stored protocol names with
     * getValue, not name().
     */
    VIWEBSERVICE("VIWebService"),
    XENSERVICE("XenService"),
    PRISMAPI("PrismAPI"),
    UCS("UCS"),
    IPMI("IPMI"),
    ACI("ACI"),
    HWMON("HWMON"),
    INTF("INTF"),
    URL("URL"),
    SCRIPT("SCRIPT"),
    /** Not a protocol: the key of the per protocol defaults, e.g. of the document links. */
    DEFAULT("DEFAULT");

    private final String value;

    Protocols(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
