/* Stand-in for the SNMP library's USMUserTable: the SNMPv3 users known to this process, by agent host.
 * Each entry added is also given to SNMP4J's USM: with its engine ID and keys as localised keys, with
 * its engine ID and passwords localised by SNMP4J, or without an engine ID for SNMP4J to localise on
 * discovery. */
package com.adventnet.snmp.snmp2.usm;

import java.util.Vector;

import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

import com.adventnet.snmp.snmp2.SnmpAPI;

public class USMUserTable {

    private final Vector<USMUserEntry> entries = new Vector<>();

    /** Adds the entry for the given agent host, replacing one for the same host, port and user.
     *  A null entry is ignored. */
    public synchronized void addEntry(USMUserEntry entry, String host) {
        if (entry == null) {
            return;
        }
        entry.host = host;
        USMUserEntry old = getEntry(host, entry.getPort(), new String(entry.getUserName()));
        if (old != null) {
            entries.remove(old);
        }
        entries.add(entry);
        register(entry);
    }

    public synchronized void removeEntry(USMUserEntry entry) {
        if (entry == null || !entries.remove(entry)) {
            return;
        }
        byte[] engineID = entry.getEngineID();
        if (engineID != null && engineID.length > 0) {
            SnmpAPI.usm().removeUser(new OctetString(engineID), new OctetString(entry.getUserName()));
        }
    }

    /** The entries for the agent at host and port (entries whose port is not known match any). */
    public synchronized Vector getEntries(String host, int port) {
        Vector<USMUserEntry> res = new Vector<>();
        for (USMUserEntry e : entries) {
            if (e.host != null && e.host.equals(host) && (e.getPort() < 0 || e.getPort() == port)) {
                res.add(e);
            }
        }
        return res;
    }

    public synchronized USMUserEntry getEntry(String host, int port, String userName) {
        for (Object o : getEntries(host, port)) {
            USMUserEntry e = (USMUserEntry) o;
            if (new String(e.getUserName()).equals(userName)) {
                return e;
            }
        }
        return null;
    }

    private static void register(USMUserEntry e) {
        USM usm = SnmpAPI.usm();
        OctetString name = new OctetString(e.getUserName());
        OID auth = (e.getSecurityLevel() & 1) != 0 ? USMUserEntry.authOID(e.getAuthProtocol()) : null;
        OID priv = auth != null && (e.getSecurityLevel() & 2) != 0 ? USMUserEntry.privOID(e.getPrivProtocol()) : null;
        byte[] engineID = e.getEngineID();
        boolean hasEngine = engineID != null && engineID.length > 0;
        if (hasEngine && notEmpty(e.getAuthKey(), null)) {
            byte[] privKey = priv != null && notEmpty(e.getPrivKey(), null) ? e.getPrivKey() : null;
            usm.updateUser(new UsmUserEntry(engineID, name, auth, e.getAuthKey(), privKey == null ? null : priv, privKey));
            return;
        }
        OctetString authPass = auth != null && notEmpty(e.getAuthPassword(), null) ? new OctetString(e.getAuthPassword()) : null;
        OctetString privPass = priv != null && notEmpty(e.getPrivPassword(), null) ? new OctetString(e.getPrivPassword()) : null;
        UsmUser user = new UsmUser(name, authPass == null ? null : auth, authPass, privPass == null ? null : priv, privPass);
        if (hasEngine) {
            usm.addUser(name, new OctetString(engineID), user);
        } else {
            usm.addUser(name, user);
        }
    }

    private static boolean notEmpty(byte[] a, byte[] b) {
        return a != null && a.length > 0 || b != null && b.length > 0;
    }
}
