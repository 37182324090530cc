/* Stand-in for the SNMP library's SnmpEngineEntry: what is known of one remote SNMPv3 engine (its ID,
 * boots and time), keyed by host and port or by engine name. */
package com.adventnet.snmp.snmp2;

public class SnmpEngineEntry {

    private final String host;
    private final int port;
    private final String name;
    private byte[] engineID;
    private int engineBoots;
    private int engineTime;
    private long localTime;
    private int latestReceived;

    public SnmpEngineEntry(String host, int port) {
        this.host = host;
        this.port = port;
        this.name = null;
    }

    public SnmpEngineEntry(String name) {
        this.host = null;
        this.port = -1;
        this.name = name;
    }

    public int getPort() {
        return port;
    }

    public byte[] getEngineID() {
        return engineID;
    }

    public void setEngineID(byte[] engineID) {
        this.engineID = engineID;
    }

    public void setEngineBoots(int engineBoots) {
        this.engineBoots = engineBoots;
    }

    public void setEngineTime(int engineTime) {
        this.engineTime = engineTime;
    }

    public void setLocalTime(long localTime) {
        this.localTime = localTime;
    }

    public void setLatestReceived(int latestReceived) {
        this.latestReceived = latestReceived;
    }

    String key() {
        return name != null ? name : host + ":" + port;
    }
}
