/*
 * Reads credential names from the CredentialManager table through ReportUtil queries and returns
 * them either as string arrays or as maps of name lists. The listing methods skip null names. The
 * device lookup runs one joined query per protocol map table and merges the names it finds. The
 * two type methods share group, which buckets names into Vectors keyed by getKind. getKind folds
 * SNMP variants, Windows/WMI and CLI/Linux/telnet/ssh types into three kinds and lowercases every
 * other type.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.server.report.ReportUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The stored credentials (CredentialManager) by name, by type and by the devices they are mapped
 * to.
 */
public class FillCredentialDetails {

    /** The tables mapping a device to its credentials of each protocol. */
    private static final String[] MAP_TABLES = {"SNMPCredentialMap", "WMICredentialMap", "CLICredentialMap"};

    /**
     * The names of all the credentials.
     */
    public String[] getAllCredentials() {
        List<String> names = new ArrayList<String>();
        for (Object row : ReportUtil.getResult("SELECT CREDENTIALNAME FROM CredentialManager ORDER BY CREDENTIALNAME")) {
            Object name = ((List) row).get(0);
            if (name != null) {
                names.add(name.toString());
            }
        }
        return names.toArray(new String[0]);
    }

    public String getCredentialName(long credentialID) {
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(Long.valueOf(credentialID));
        types.add(ReportUtil.LONG);
        List rows = ReportUtil.getResult("SELECT CREDENTIALNAME FROM CredentialManager WHERE CREDENTIALID=?", values, types);
        // Returns null when no credential has the id; otherwise it returns the name in the first
        // row.
        return rows.isEmpty() ? null : (String) ((List) rows.get(0)).get(0);
    }

    /**
     * The names of the credentials mapped to the device, of every protocol.
     */
    public String[] getAssociatedMappingCredentials(long moID) {
        // The LinkedHashSet keeps names in table order (SNMP, WMI, CLI) and then row order. A
        // credential mapped to the device through two tables appears only once.
        Set<String> names = new LinkedHashSet<String>();
        for (String table : MAP_TABLES) {
            ArrayList values = new ArrayList();
            ArrayList types = new ArrayList();
            values.add(Long.valueOf(moID));
            types.add(ReportUtil.LONG);
            // Only the table name from MAP_TABLES is put into the SQL text; the device id is bound
            // as a LONG parameter.
            for (Object row : ReportUtil.getResult("SELECT cm.CREDENTIALNAME FROM " + table + " map INNER JOIN CredentialManager cm ON map.CREDENTIALID=cm.CREDENTIALID WHERE map.MOID=?", values, types)) {
                Object name = ((List) row).get(0);
                if (name != null) {
                    names.add(name.toString());
                }
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * The credential names by kind: "snmp", "windows", "linux" (CLI) and the other types in lower
     * case ("vmware", "citrix", "ucs", ...).
     */
    public HashMap getCredentialsByType() {
        return group(ReportUtil.getResult("SELECT CREDENTIALNAME, TYPE FROM CredentialManager ORDER BY CREDENTIALNAME"));
    }

    /**
     * As getCredentialsByType for the named credentials.
     */
    public HashMap getCredentialsListByType(String[] credentialNames) {
        // A null or empty array returns an empty map without running a query, so an empty "IN ()"
        // clause is never built.
        if (credentialNames == null || credentialNames.length == 0) {
            return new HashMap();
        }
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        StringBuilder in = new StringBuilder();
        for (String name : credentialNames) {
            // Adds one placeholder per name, so three names give "?,?,?". Each trimmed name is
            // bound as a STRING in the same order.
            in.append(in.length() == 0 ? "?" : ",?");
            values.add(name.trim());
            types.add(ReportUtil.STRING);
        }
        return group(ReportUtil.getResult("SELECT CREDENTIALNAME, TYPE FROM CredentialManager WHERE CREDENTIALNAME IN (" + in + ") ORDER BY CREDENTIALNAME", values, types));
    }

    private HashMap group(List rows) {
        HashMap toRet = new HashMap();
        for (Object obj : rows) {
            List row = (List) obj;
            // Rows with a null name or a null type are skipped, so they appear in no group.
            if (row.get(0) == null || row.get(1) == null) {
                continue;
            }
            String key = getKind(row.get(1).toString());
            // The first name of a kind creates that kind's Vector. Because both queries order by
            // CREDENTIALNAME, each Vector ends up in name order.
            Vector names = (Vector) toRet.get(key);
            if (names == null) {
                names = new Vector();
                toRet.put(key, names);
            }
            names.add(row.get(0).toString());
        }
        return toRet;
    }

    static String getKind(String type) {
        String t = type.trim();
        // Any type that starts with SNMP in any case, such as "SNMPv3", maps to "snmp". This test
        // runs before the others.
        if (t.toUpperCase().startsWith("SNMP")) {
            return "snmp";
        }
        if (t.equalsIgnoreCase("Windows") || t.equalsIgnoreCase("WMI")) {
            return "windows";
        }
        // The substring tests also catch compound types, so a type containing "ssh" maps to
        // "linux".
        if (t.equalsIgnoreCase("CLI") || t.equalsIgnoreCase("Linux") || t.toLowerCase().contains("telnet") || t.toLowerCase().contains("ssh")) {
            return "linux";
        }
        // Any other type is trimmed and lowercased, so " VMware " gives "vmware".
        return t.toLowerCase();
    }
}
