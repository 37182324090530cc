/* Stand-in for the SNMP library's SnmpEngineTable: the remote SNMPv3 engines known to this process,
 * keyed by host:port (or engine name). */
package com.adventnet.snmp.snmp2;

import java.util.concurrent.ConcurrentHashMap;

public class SnmpEngineTable {

    private final ConcurrentHashMap<String, SnmpEngineEntry> entries = new ConcurrentHashMap<>();

    /** Adds or replaces the entry for its host and port; a null entry is ignored. */
    public void addEntry(SnmpEngineEntry entry) {
        if (entry != null) {
            entries.put(entry.key(), entry);
        }
    }

    public SnmpEngineEntry getEntry(String host, int port) {
        return entries.get(host + ":" + port);
    }

    public void removeEntry(String host, int port) {
        entries.remove(host + ":" + port);
    }
}
