package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.cli.CLISession;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.hostresource.CLITelnetHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Network;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.IPv6UtilManager;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.OpManagerPing;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.calvodex.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.calvodex.opmanager.server.discovery.Ipv6CIDRCalculator;
import com.calvodex.opmanager.server.discovery.Ipv6Util;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The settings and helpers that the discoveries share: the discovery properties (the
 * DiscoveryProperties table over their defaults) and the discovery switches of the system
 * settings, the addresses of a range, the names of a found device and whether it is managed
 * already, the credentials tried on it and the maps that tie it to them, its default interface,
 * the external nodes that other modules manage, and the Active Directory domain of a profile.
 */
public class DiscoveryUtil {

    private static DiscoveryUtil discUtil = null;

    /** What a rediscovery may change on a device: IPADDRESS, DISPLAYNAME, DEVICETYPE, RAMSIZE, HARDDISKSIZE ("true"/"false"). */
    public static Properties rediscProps = new Properties();

    /** The rule sets of the groups, reloaded before each discovery. */
    public static List ruleSets = new ArrayList();

    /** Whether devices that only other modules manage are kept as external nodes (DISCOVER_EXTERNAL_NODE). */
    public static boolean discoverExternalNode = false;
    /** Whether two devices may not share a display name (UNIQUE_SYSNAME). */
    public static boolean uniqueSysName = false;
    /** Whether discovered devices are handed to the configuration manager and the address manager. */
    public static boolean addToNCM = false;
    public static boolean addToIPAM = false;
    /** Whether an address counts as taken by any element (interfaces too), not only by nodes. */
    public static boolean uniqueElementIPAddress = false;
    /** Whether the group rules are evaluated for devices and interfaces as they are discovered. */
    public static boolean groupRuleDiscovery = true;
    /** Whether the progress of a discovery is shown to the users (DISCOVERY_PROGRESS_POPUP). */
    public static boolean discoveryProgressPopup = false;

    /** External nodes: their names and DNS names vs their object ids, their names vs their addresses. */
    public static Map deviceMoidMap = Collections.synchronizedMap(new HashMap());
    public static Map externalDNSNameMoidMap = Collections.synchronizedMap(new HashMap());
    public static Map externalDevices = Collections.synchronizedMap(new HashMap());

    /** Addresses whose device the configuration manager asked to be added here. */
    public static List ncmDeviceList = new CopyOnWriteArrayList();

    /** Seconds a discovery waits for its devices, at most, and per SNMP request; SNMP retries. */
    public static int discoveryTimeOut = 300;
    public static int discoveryMaxTimeOut = 3600;
    public static int discoveryTimeOut_SNMP = 5;
    public static int discoveryRetries_SNMP = 1;
    /** Seconds a trap waits before its sender is discovered. */
    public static int trapDiscoveryWaitTime = 60;

    /** Whether addresses ending in .0 or .255 are discovered. */
    public boolean addDeviceIPEnding0 = false;
    public boolean addDeviceIPEnding255 = false;
    /** Whether a CSV device that does not answer a ping is added all the same. */
    public boolean discNonPingCSV = false;
    /** Whether the entries of a device list may be host names, looked up by name. */
    public boolean dnsLookup = false;
    /** Whether interface discovery may follow a discovery of existing devices. */
    public boolean isIntfDiscoveryEnabled = true;
    /** The most VLANs kept; -1 for no limit. */
    public int maxVlansCount = -1;

    /** The settings of a discovery when the DiscoveryProperties table names none. */
    private static final String[][] DEFAULT_PROPERTIES = {
        {"DISCOVERYTIMEOUT", "300"}, {"DISCOVERYMAXTIMEOUT", "3600"}, {"TRAPDISCOVERYWAITTIME", "60"},
        {"MONITORSTIMEOUT", "300"}, {"ADDDEVICEIPENDING0", "false"}, {"ADDDEVICEIPENDING255", "false"},
        {"DISCOVERNONPINGCSV", "false"}, {"INTFDISCOVERY", "true"}, {"MAXVLANSCOUNT", "-1"},
        {"UNIQUEELEMENTIPADDRESS", "false"}, {"GROUPRULEDISCOVERY", "true"}, {"UPDATEINTFDISPLAYNAME", "true"},
        {"IPADDRESS", "true"}, {"DISPLAYNAME", "false"}, {"DEVICETYPE", "true"}, {"RAMSIZE", "true"}, {"HARDDISKSIZE", "true"}};

    /**
     * Each key has an entry in DEFAULT_PROPERTIES, so props always has a value for it.
     * Properties.setProperty throws on a null value.
     */
    private static final String[] REDISCOVERY_KEYS = {"IPADDRESS", "DISPLAYNAME", "DEVICETYPE", "RAMSIZE", "HARDDISKSIZE"};

    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    /** Seconds the monitors of a discovery's devices may take to be added. */
    private int monitorsTimeout = 300;

    /**
     * The settings come first. loadExternalNodes reads nothing unless discoverExternalNode is set,
     * and loadSettings sets it.
     */
    private DiscoveryUtil() {
        loadSettings();
        loadExternalNodes();
    }

    public static synchronized DiscoveryUtil getInstance() {
        if (discUtil == null) {
            discUtil = new DiscoveryUtil();
        }
        return discUtil;
    }

    // ---------------------------------------------------------------- settings

    /**
     * The discovery properties: the DiscoveryProperties rows over the defaults.
     */
    public Properties getDiscoveryProperties() {
        // The defaults go in first, so a row of the table overrides them.
        Properties props = new Properties();
        for (String[] def : DEFAULT_PROPERTIES) {
            props.setProperty(def[0], def[1]);
        }
        for (Object obj : ReportUtil.getResult("SELECT PROPNAME, PROPVAL FROM DiscoveryProperties")) {
            List row = (List) obj;
            if (row.get(0) != null && row.get(1) != null) {
                // Names are trimmed and upper-cased, so the table may use any case. A row with a
                // null name or value is skipped and leaves the default.
                props.setProperty(row.get(0).toString().trim().toUpperCase(), row.get(1).toString().trim());
            }
        }
        return props;
    }

    /**
     * Reads the discovery properties, the SNMP settings of the topology's discovery parameters and
     * the discovery switches of the system settings.
     */
    private void loadSettings() {
        Properties props = getDiscoveryProperties();
        // Every key here has a default, so only a table value that is not a number keeps the
        // current value of the field.
        discoveryTimeOut = intValue(props, "DISCOVERYTIMEOUT", discoveryTimeOut);
        discoveryMaxTimeOut = intValue(props, "DISCOVERYMAXTIMEOUT", discoveryMaxTimeOut);
        trapDiscoveryWaitTime = intValue(props, "TRAPDISCOVERYWAITTIME", trapDiscoveryWaitTime);
        monitorsTimeout = intValue(props, "MONITORSTIMEOUT", monitorsTimeout);
        maxVlansCount = intValue(props, "MAXVLANSCOUNT", maxVlansCount);
        // These keys all have defaults, so parseBoolean never sees null. Anything but "true" (any
        // case) is false.
        addDeviceIPEnding0 = Boolean.parseBoolean(props.getProperty("ADDDEVICEIPENDING0"));
        addDeviceIPEnding255 = Boolean.parseBoolean(props.getProperty("ADDDEVICEIPENDING255"));
        discNonPingCSV = Boolean.parseBoolean(props.getProperty("DISCOVERNONPINGCSV"));
        isIntfDiscoveryEnabled = Boolean.parseBoolean(props.getProperty("INTFDISCOVERY"));
        uniqueElementIPAddress = Boolean.parseBoolean(props.getProperty("UNIQUEELEMENTIPADDRESS"));
        groupRuleDiscovery = Boolean.parseBoolean(props.getProperty("GROUPRULEDISCOVERY"));
        Properties redisc = new Properties();
        for (String key : REDISCOVERY_KEYS) {
            redisc.setProperty(key, props.getProperty(key));
        }
        // The new Properties is filled first and then assigned, so readers of rediscProps never
        // see it half filled.
        rediscProps = redisc;
        // Without TopoAPI or its parameters, the SNMP timeout and retries keep their values.
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            Properties snmp = topoAPI == null ? null : topoAPI.getDiscoveryParameters();
            if (snmp != null) {
                discoveryTimeOut_SNMP = intValue(snmp, "SNMP_TIMEOUT", discoveryTimeOut_SNMP);
                discoveryRetries_SNMP = intValue(snmp, "SNMP_RETRIES", discoveryRetries_SNMP);
            }
        } catch (Exception e) {
            DiscoveryAPI.println(1, "DiscoveryUtil: no SNMP discovery parameters : " + e);
        }
        Map settings = OpManagerServerUtil.systemSettingsProps;
        // Without system settings, these switches keep their last values.
        if (settings != null && !settings.isEmpty()) {
            uniqueSysName = "true".equalsIgnoreCase(String.valueOf(settings.get("UNIQUE_SYSNAME")));
            // Kept false whenever NmsUtil.isNetFlow, isNCM, isFWA or isOpUtils is set, whatever
            // the setting says.
            discoverExternalNode = "true".equalsIgnoreCase(String.valueOf(settings.get("DISCOVER_EXTERNAL_NODE")))
                    && !(NmsUtil.isNetFlow || NmsUtil.isNCM || NmsUtil.isFWA || NmsUtil.isOpUtils);
            addToNCM = "true".equalsIgnoreCase(String.valueOf(settings.get("addDeviceToNCM")));
            addToIPAM = "true".equalsIgnoreCase(String.valueOf(settings.get("addDeviceToIPAM")));
            discoveryProgressPopup = "true".equalsIgnoreCase(String.valueOf(settings.get("DISCOVERY_PROGRESS_POPUP")));
        }
    }

    /**
     * The default is returned for a missing key (getProperty gives null, the trim throws), or for
     * text that is not an int.
     */
    private static int intValue(Properties props, String key, int defaultValue) {
        try {
            return Integer.parseInt(props.getProperty(key).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Milliseconds the monitors of a discovery's devices may take to be added. */
    public long getMonitorsTimeout() {
        // Seconds to milliseconds as a long, so a large setting does not overflow int. For
        // example, 300 gives 300000.
        return monitorsTimeout * 1000L;
    }

    /**
     * Ends a discovery run: its name lookups and its credentials are dropped, and the settings
     * are read again for the next run.
     */
    public void resetValues() {
        // commonCredentialDO is read again on its next use in getUserCredential. linuxPromptDO
        // stays null until setLinuxPromptDO is called, and CLI checks then run without stored
        // prompts.
        dnsLookup = false;
        linuxPromptDO = null;
        commonCredentialDO = null;
        loadSettings();
    }

    /**
     * The threads for a number of tasks: the number itself, at least min and at most max.
     */
    public int getThreadCount(int count, int min, int max) {
        // For example, count 50, min 5, max 20 gives 20, and count 2 gives 5. When min is above
        // max, the result is min.
        return Math.max(min, Math.min(count, max));
    }

    /**
     * The status poll interval (seconds) of a new device: the one of its category.
     */
    public int getPollingInterval(String moName, String type, String category) {
        // A null category is looked up as "Unknown".
        int interval = OIDDataUtil.getInstance().getStatusPollingInterval(category == null ? "Unknown" : category);
        DiscoveryAPI.println(4, "DiscoveryUtil: poll interval of " + moName + " (" + type + ", " + category + ") is " + interval);
        return interval;
    }

    /**
     * The interface filter of a discovery of existing devices: the interface types (ids), admin
     * and oper states its interfaces must have, from the INTFTYPEIDS, INTFADMINSTATUS and
     * INTFOPERSTATUS discovery properties.
     */
    public Map getDefIntfFilterMap() {
        Properties props = getDiscoveryProperties();
        Map toRet = new HashMap();
        // These defaults apply only when the discovery properties do not name the key.
        toRet.put("intfTypeIds", props.getProperty("INTFTYPEIDS", "6"));
        toRet.put("intfAdminStatus", props.getProperty("INTFADMINSTATUS", "1"));
        toRet.put("intfOperStatus", props.getProperty("INTFOPERSTATUS", "1"));
        return toRet;
    }

    // ---------------------------------------------------------------- addresses

    /**
     * The addresses from one IPv4 address to another, both included.
     */
    public List getDevicesIPList(String fromIP, String toIP) {
        CIDRCalculator calc = new CIDRCalculator();
        return calc.getDevicesList(fromIP, calc.checkIP(fromIP, toIP));
    }

    /**
     * The addresses of the network of an address and its netmask.
     */
    public List getDevicesIPListCIDR(String ipAddress, String netMask) {
        CIDRCalculator calc = new CIDRCalculator(ipAddress, netMask);
        String startIP = calc.getStartingIP();
        return calc.getDevicesList(startIP, calc.checkIP(startIP, calc.getFinalIP()));
    }

    /**
     * The IPv6 addresses of a range (isRange) or of the network of an address and its mask
     * length: the interface id of each replaces the lower bytes of the first address.
     */
    public List getIPV6DevicesList(String fromIP, String toIP, String netMask, boolean isRange, int maskBit) {
        List devicesList = new ArrayList();
        try {
            // A range uses both ends. Otherwise the mask length is used, and toIP and netMask only
            // appear in the log.
            Ipv6CIDRCalculator ipv6CIDR = isRange ? new Ipv6CIDRCalculator(fromIP.trim(), toIP.trim()) : new Ipv6CIDRCalculator(fromIP.trim(), maskBit);
            ipv6CIDR.initialize();
            long count = ipv6CIDR.getDeviceCount();
            long interfaceID = ipv6CIDR.getStartIp();
            byte[] address = InetAddress.getByName(fromIP.trim()).getAddress();
            Ipv6Util ipv6Util = new Ipv6Util();
            for (long i = 0; i < count; i++) {
                // For example, interface id 0x1a2 gives "1a2", padded to "01a2", and the bytes 01
                // a2 replace the last two bytes of the address.
                String hex = Long.toHexString(interfaceID++);
                if (hex.length() % 2 != 0) {
                    hex = "0" + hex;
                }
                byte[] idBytes = new byte[hex.length() / 2];
                for (int j = 0; j < idBytes.length; j++) {
                    idBytes[j] = (byte) Integer.parseInt(hex.substring(2 * j, 2 * j + 2), 16);
                }
                // Only as many low bytes as the id needs are replaced. The higher bytes keep those
                // of fromIP, and the ids only grow, so no byte of an earlier id is left over.
                System.arraycopy(idBytes, 0, address, 16 - idBytes.length, idBytes.length);
                devicesList.add(ipv6Util.getIpv6AddressAsString(address));
            }
        } catch (Exception e) {
            // Any failure returns the addresses gathered so far, possibly none.
            DiscoveryAPI.println(1, "DiscoveryUtil: no IPv6 addresses from " + fromIP + " (" + toIP + ", " + netMask + ", /" + maskBit + ") : " + e);
        }
        return devicesList;
    }

    /**
     * Whether the text is an IPv4 or IPv6 address (not a name).
     */
    public boolean isIPAddress(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        // IPv4 is decided by the pattern alone, without a lookup.
        if (IPV4.matcher(v).matches()) {
            return true;
        }
        // Text without a colon, or with other characters, is refused before getByName. A plain
        // host name is never looked up here.
        if (v.indexOf(':') < 0 || !v.matches("[0-9a-fA-F:.%\\[\\]]+")) {
            return false;
        }
        try {
            return InetAddress.getByName(v) instanceof Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether an address may be discovered with the netmask given in the audit properties: not
     * the address of its network (7006) nor its broadcast address (7010) unless those are to be
     * discovered; 0 when it may. A refused address gets the audit description.
     */
    public int validateIPForDiscovery(String ipAddress, Properties auditProps) {
        // Null, or anything that is not a dotted IPv4 address, is allowed (0) without a check.
        if (ipAddress == null || !IPV4.matcher(ipAddress.trim()).matches()) {
            return 0;
        }
        // No netmask in the audit properties means 255.255.255.0.
        String netmask = auditProps.getProperty("netmask", "255.255.255.0");
        try {
            long ip = CIDRCalculator.toLong(ipAddress.trim());
            long mask = CIDRCalculator.toLong(netmask.trim());
            // A /32 or /31 mask has no network or broadcast address to keep out.
            if (mask == 0xFFFFFFFFL || mask == 0xFFFFFFFEL) {
                return 0;
            }
            if ((ip & ~mask & 0xFFFFFFFFL) == 0 && !addDeviceIPEnding0) {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.networkip"), ipAddress));
                auditProps.put("LEVEL", Integer.valueOf(1));
                return 7006;
            }
            if ((ip | ~mask & 0xFFFFFFFFL) == ip && !addDeviceIPEnding255) {
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.broadcastipnotallowed"), ipAddress));
                auditProps.put("LEVEL", Integer.valueOf(1));
                return 7010;
            }
        } catch (Exception e) {
            DiscoveryAPI.println(1, "DiscoveryUtil: could not check " + ipAddress + " with the netmask " + netmask + " : " + e);
        }
        return 0;
    }

    /**
     * Whether the address answers an ICMP echo or a TCP echo within the SNMP timeout.
     */
    public boolean getPingStatus(String ipAddress) {
        try {
            InetAddress inet = InetAddress.getByName(ipAddress);
            // IPv6 goes through OpManagerPing. IPv4 uses isReachable with the SNMP timeout in
            // milliseconds, so 5 gives 5000.
            if (inet instanceof Inet6Address) {
                return OpManagerPing.ping(ipAddress);
            }
            return inet.isReachable(discoveryTimeOut_SNMP * 1000);
        } catch (Exception e) {
            DiscoveryAPI.println(1, "DiscoveryUtil: " + ipAddress + " is not reachable : " + e);
            return false;
        }
    }

    // ---------------------------------------------------------------- names

    /**
     * The name of a new managed object for a device name: without control characters and
     * surrounding blanks, its blanks as '_'.
     */
    public String generateMOName(String name, Properties props) {
        if (name == null) {
            return null;
        }
        // Unwanted characters go before the trim, then each run of blanks becomes one '_'. For
        // example, "core  sw 1" gives "core_sw_1".
        String moName = NmsUtil.removeUnwantedChars(name).trim().replaceAll("\\s+", "_");
        // When nothing is left, the trimmed original name is used.
        return moName.equals("") ? name.trim() : moName;
    }

    /**
     * The names of a device: "DeviceName" (the name the list gave when names are looked up,
     * else the DNS name of the address), "DisplayName" (its sysName when it answered SNMP, or its
     * DNS name when DNS_AS_DISPLAYNAME is set or it has no sysName) and its "ipAddress".
     */
    public Properties getDeviceNameAndDisplayName(SnmpPDU pdu, String host) {
        Properties props = new Properties();
        if (host == null) {
            return props;
        }
        String name = host.trim();
        String ipAddress = name;
        String deviceName = name;
        try {
            // A name that does not resolve keeps itself as both address and device name.
            InetAddress inet = InetAddress.getByName(name);
            ipAddress = inet.getHostAddress();
            // With dnsLookup, a name from the list is kept as given. An address, or any name
            // without dnsLookup, becomes the reverse DNS name, which is the address text when
            // there is none.
            if (dnsLookup && !isIPAddress(name)) {
                deviceName = name;
            } else {
                deviceName = inet.getCanonicalHostName();
                // The trailing dot of a fully qualified name is dropped.
                if (deviceName.endsWith(".")) {
                    deviceName = deviceName.substring(0, deviceName.length() - 1);
                }
            }
        } catch (Exception e) {
            DiscoveryAPI.println(1, "DiscoveryUtil: no address of " + name + " : " + e);
        }
        String displayName = deviceName;
        // Without a PDU, or with DNS_AS_DISPLAYNAME set, the display name stays the device name.
        if (pdu != null && !"true".equalsIgnoreCase(String.valueOf(OpManagerServerUtil.systemSettingsProps.get("DNS_AS_DISPLAYNAME")))) {
            try {
                // Variable 2 of the PDU is read as the sysName. A missing variable ends in the
                // catch and keeps the device name.
                String sysName = NmsUtil.removeUnwantedChars(pdu.getVariable(2).toString());
                if (sysName != null && !sysName.trim().equals("")) {
                    // A sysName over 255 characters is cut to its first 254.
                    displayName = sysName.length() > 255 ? sysName.substring(0, 254) : sysName;
                }
            } catch (Exception e) {
                DiscoveryAPI.println(4, "DiscoveryUtil: no sysName from " + ipAddress);
            }
        }
        props.setProperty("DeviceName", deviceName);
        props.setProperty("DisplayName", displayName);
        props.setProperty("ipAddress", ipAddress);
        return props;
    }

    /**
     * The names of a device that an agent reported: its DNS name, else its display name.
     */
    public Properties getDeviceNameAndDisplayNameVIAAgent(String displayName, String dnsName) {
        Properties props = new Properties();
        // A blank DNS name falls back to the display name. With neither name, the properties stay
        // empty.
        String name = dnsName != null && !dnsName.trim().equals("") ? dnsName.trim() : displayName;
        if (name != null) {
            props.setProperty("DeviceName", name);
            props.setProperty("DisplayName", displayName != null && !displayName.trim().equals("") ? displayName.trim() : name);
        }
        return props;
    }

    /**
     * The managed node with the address, else with the DNS name: "moname", "ipaddress" and
     * "dnsname"; empty when there is none.
     */
    public HashMap getDeviceNameFromIP(String ipAddress, String dnsName) {
        HashMap toRet = new HashMap();
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(ipAddress);
        types.add(ReportUtil.STRING);
        // The DNS name is compared lower-cased on both sides. A null one becomes "", which only
        // matches nodes whose DNS name is empty.
        values.add(dnsName == null ? "" : dnsName.toLowerCase());
        types.add(ReportUtil.STRING);
        values.add(ipAddress);
        types.add(ReportUtil.STRING);
        // The ORDER BY puts an address match before a DNS name match, so the address wins when
        // both exist.
        List rows = ReportUtil.getResult("SELECT ManagedObject.NAME, TopoObject.IPADDRESS, Node.DNSNAME FROM Node INNER JOIN TopoObject ON Node.NAME=TopoObject.NAME"
                + " INNER JOIN ManagedObject ON ManagedObject.NAME=Node.NAME WHERE TopoObject.IPADDRESS=? OR LOWER(Node.DNSNAME)=?"
                + " ORDER BY CASE WHEN TopoObject.IPADDRESS=? THEN 0 ELSE 1 END", values, types);
        if (!rows.isEmpty()) {
            List row = (List) rows.get(0);
            toRet.put("moname", row.get(0));
            toRet.put("ipaddress", row.get(1));
            toRet.put("dnsname", row.get(2));
        }
        return toRet;
    }

    /**
     * The name of the managed node with the address (the first one when several share it).
     */
    public static String getMOName(String ipAddress) {
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(ipAddress);
        types.add(ReportUtil.STRING);
        // ISNODE='true' leaves out interfaces with the same address. When several nodes match, the
        // lowest MOID wins.
        List rows = ReportUtil.getResult("SELECT ManagedObject.NAME FROM ManagedObject INNER JOIN TopoObject ON ManagedObject.NAME=TopoObject.NAME"
                + " WHERE TopoObject.IPADDRESS=? AND TopoObject.ISNODE='true' ORDER BY ManagedObject.MOID", values, types);
        return rows.isEmpty() ? null : (String) ((List) rows.get(0)).get(0);
    }

    /**
     * The name of the managed node with the DNS name or the address, or (with unique display
     * names) the display name; null when there is none.
     */
    public String getNameOfTheDevice(String devName, String ipAddress, String displayName) {
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        StringBuilder where = new StringBuilder();
        // Each given value adds one OR'd test. Blank ones are left out, and with none at all no
        // query runs.
        if (devName != null && !devName.trim().equals("")) {
            where.append("Node.DNSNAME=?");
            values.add(devName.trim());
            types.add(ReportUtil.STRING);
        }
        if (ipAddress != null && !ipAddress.trim().equals("")) {
            where.append(where.length() == 0 ? "" : " OR ").append("TopoObject.IPADDRESS=?");
            values.add(ipAddress.trim());
            types.add(ReportUtil.STRING);
        }
        // The display name counts only when display names must be unique.
        if (uniqueSysName && displayName != null && !displayName.trim().equals("")) {
            where.append(where.length() == 0 ? "" : " OR ").append("ManagedObject.DISPLAYNAME=?");
            values.add(displayName.trim());
            types.add(ReportUtil.STRING);
        }
        if (where.length() == 0) {
            return null;
        }
        String query = "SELECT ManagedObject.NAME FROM Node INNER JOIN TopoObject ON Node.NAME=TopoObject.NAME INNER JOIN ManagedObject ON ManagedObject.NAME=Node.NAME WHERE (" + where + ")";
        // The ISNODE test is dropped when an address must be unique over all elements.
        if (!uniqueElementIPAddress) {
            query += " AND TopoObject.ISNODE='true'";
        }
        // When several objects match, the lowest MOID wins.
        List rows = ReportUtil.getResult(query + " ORDER BY ManagedObject.MOID", values, types);
        return rows.isEmpty() ? null : (String) ((List) rows.get(0)).get(0);
    }

    /**
     * The managed object whose display name is the one the address would get (its DNS name, or
     * the address itself); null when there is none.
     */
    public String checkDisplayName(String ipAddress) {
        if (ipAddress == null) {
            return null;
        }
        // The name this address would get without SNMP. It and the bare address are both matched,
        // since either may be the display name.
        String displayName = getDeviceNameAndDisplayName(null, ipAddress).getProperty("DisplayName", ipAddress);
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(displayName);
        types.add(ReportUtil.STRING);
        values.add(ipAddress.trim());
        types.add(ReportUtil.STRING);
        List rows = ReportUtil.getResult("SELECT NAME FROM ManagedObject WHERE DISPLAYNAME=? OR DISPLAYNAME=? ORDER BY MOID", values, types);
        return rows.isEmpty() ? null : (String) ((List) rows.get(0)).get(0);
    }

    public boolean isDisplayNamePresent(String ipAddress) {
        return checkDisplayName(ipAddress) != null;
    }

    /**
     * The display names of the managed nodes.
     */
    public List getAllExistingDisplayNameList() {
        // A copy-on-write list, so callers may iterate it while others add to it.
        List names = new CopyOnWriteArrayList();
        for (Object obj : ReportUtil.getResult("SELECT ManagedObject.DISPLAYNAME FROM ManagedObject INNER JOIN Node ON ManagedObject.NAME=Node.NAME")) {
            Object name = ((List) obj).get(0);
            if (name != null) {
                names.add(name.toString());
            }
        }
        return names;
    }

    /**
     * The addresses and DNS names of the managed nodes.
     */
    public List<String> getExistingDeviceIPDNSList() {
        List<String> toRet = new ArrayList<String>();
        for (Object obj : ReportUtil.getResult("SELECT TopoObject.IPADDRESS, Node.DNSNAME FROM Node INNER JOIN TopoObject ON Node.NAME=TopoObject.NAME")) {
            for (Object value : (List) obj) {
                // Addresses and DNS names share one list, each value once. Nulls are left out.
                if (value != null && !toRet.contains(value.toString())) {
                    toRet.add(value.toString());
                }
            }
        }
        return toRet;
    }

    /**
     * Whether the topology holds leftovers of the device (by name or address) without its
     * managed object: rows of the topology tables and interfaces of a node that is gone. They are
     * removed so that the device can be added again.
     */
    public boolean isDeviceStrayEntriesFound(String deviceName, String ipAddress) {
        List<String> stray = new ArrayList<String>();
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(ipAddress == null ? "" : ipAddress.trim());
        types.add(ReportUtil.STRING);
        values.add(deviceName == null ? "" : deviceName.trim());
        types.add(ReportUtil.STRING);
        // Topology rows of the name or address without a managed object, leaving out interfaces
        // whose parent node is still managed.
        for (Object obj : ReportUtil.getResult("SELECT TopoObject.NAME FROM TopoObject LEFT JOIN ManagedObject ON ManagedObject.NAME=TopoObject.NAME"
                + " WHERE ManagedObject.NAME IS NULL AND (TopoObject.IPADDRESS=? OR TopoObject.NAME=?)"
                + " AND TopoObject.NAME NOT IN (SELECT IpAddress.NAME FROM IpAddress INNER JOIN ManagedObject ON ManagedObject.NAME=IpAddress.PARENTNODE)", values, types)) {
            stray.add((String) ((List) obj).get(0));
        }
        values = new ArrayList();
        types = new ArrayList();
        values.add(deviceName == null ? "" : deviceName.trim());
        types.add(ReportUtil.STRING);
        // Interfaces whose parent node is the device name and has no managed object.
        for (Object obj : ReportUtil.getResult("SELECT IpAddress.NAME FROM IpAddress LEFT JOIN ManagedObject ON ManagedObject.NAME=IpAddress.PARENTNODE"
                + " WHERE ManagedObject.NAME IS NULL AND IpAddress.PARENTNODE=?", values, types)) {
            String name = (String) ((List) obj).get(0);
            // A name found by both queries is removed only once.
            if (!stray.contains(name)) {
                stray.add(name);
            }
        }
        // Every stray name is deleted, so true means rows were removed, not only found.
        for (String name : stray) {
            DiscoveryAPI.println(1, "DiscoveryUtil: removing the stray topology entry " + name + " of " + deviceName + " (" + ipAddress + ")");
            deleteTopoRows(name);
        }
        return !stray.isEmpty();
    }

    private void deleteTopoRows(String name) {
        // Each table is tried on its own. A failure on one is logged, and the others are still
        // tried.
        for (String table : new String[]{"IpAddress", "SnmpNode", "Node", "TopoObject", "TOPOUSERPROPS"}) {
            try {
                DataAccess.delete(table, new Criteria(new Column(table, "NAME"), name, QueryConstants.EQUAL));
            } catch (Exception e) {
                DiscoveryAPI.println(1, "DiscoveryUtil: could not remove " + name + " from " + table + " : " + e);
            }
        }
    }

    /**
     * When the device was added (milliseconds), from its device details; -1 when unknown.
     */
    public long getDeviceDiscoveredTimeInMilliSec(long moID) {
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(Long.valueOf(moID));
        types.add(ReportUtil.LONG);
        List rows = ReportUtil.getResult("SELECT ADDED_TIME FROM OpmDeviceDetails WHERE MOID=?", values, types);
        // -1 when the device has no details row or no added time.
        if (rows.isEmpty() || ((List) rows.get(0)).get(0) == null) {
            return -1;
        }
        return ((Number) ((List) rows.get(0)).get(0)).longValue();
    }

    // ---------------------------------------------------------------- credentials

    /** The prompts of the Linux (CLI) credentials and the user names and passwords of the others, for one discovery. */
    private DataObject linuxPromptDO = null;
    private DataObject commonCredentialDO = null;

    /** The maps that tie a device to a credential of each protocol. */
    private static final String[] CREDENTIAL_MAPS = {"SNMPCredentialMap", "WMICredentialMap", "CLICredentialMap"};

    /**
     * The SNMP credentials of the names with their details; null when no name is given.
     */
    public DataObject getSnmpCredentials(String[] credentialNames) {
        // Null and blank names are dropped. With none left, the result is null, not an empty
        // object.
        String[] names = trim(credentialNames);
        if (names.length == 0) {
            return null;
        }
        try {
            return CredentialsUtil.getInstance().getSnmpCredentialDO(names);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not read the SNMP credentials " + Arrays.asList(names), e);
            return null;
        }
    }

    /**
     * The Windows and Linux credentials of the names (their CredentialManager rows); null when
     * no name is given.
     */
    public DataObject getNonSnmpCredentials(String[] credentialNames) {
        String[] names = trim(credentialNames);
        if (names.length == 0) {
            return null;
        }
        try {
            // All credentials of the names are read. Any whose kind is neither windows nor linux
            // is then taken out of the result.
            DataObject dObj = DataAccess.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), names, QueryConstants.IN));
            List<Row> others = new ArrayList<Row>();
            for (Iterator<Row> it = dObj.getRows("CredentialManager"); it.hasNext();) {
                Row row = it.next();
                // A row without TYPE has kind "", so it is taken out.
                String kind = row.get("TYPE") == null ? "" : FillCredentialDetails.getKind(row.get("TYPE").toString());
                if (!kind.equals("windows") && !kind.equals("linux")) {
                    others.add(row);
                }
            }
            // Rows are deleted after the iteration, so the iterator is not changed under it.
            for (Row row : others) {
                dObj.deleteRow(row);
            }
            return dObj;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not read the credentials " + Arrays.asList(names), e);
            return null;
        }
    }

    private static String[] trim(String[] names) {
        List<String> list = new ArrayList<String>();
        if (names != null) {
            for (String name : names) {
                if (name != null && !name.trim().equals("")) {
                    list.add(name.trim());
                }
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Reads the prompts of the Linux credentials (LinuxPromptDetails) for this discovery.
     */
    public void setLinuxPromptDO() {
        try {
            // All prompt rows are read once per discovery. A failure leaves null, and CLI checks
            // then use no stored prompts.
            linuxPromptDO = DataAccess.get("LinuxPromptDetails", (Criteria) null);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not read the prompts of the Linux credentials", e);
            linuxPromptDO = null;
        }
    }

    public DataObject getLinuxPromptDO() {
        return linuxPromptDO;
    }

    /**
     * Reads the user names and passwords of the credentials (CommonCredential) for this discovery.
     */
    public void setCommonCredentialDO() {
        try {
            commonCredentialDO = DataAccess.get("CommonCredential", (Criteria) null);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not read the user names of the credentials", e);
            commonCredentialDO = null;
        }
    }

    /** The user name and password of a credential ("userName", "password"); null when it has none. */
    private Properties getUserCredential(Long credentialID) throws Exception {
        // The credentials are read on the first use after resetValues.
        if (commonCredentialDO == null) {
            setCommonCredentialDO();
        }
        // Still null after a failed read gives null, so the credential check fails.
        Row row = commonCredentialDO == null ? null : commonCredentialDO.getRow("CommonCredential", new Criteria(new Column("CommonCredential", "CREDENTIALID"), credentialID, QueryConstants.EQUAL));
        if (row == null) {
            return null;
        }
        Properties props = new Properties();
        props.setProperty("userName", row.get("USERNAME") == null ? "" : row.get("USERNAME").toString());
        props.setProperty("password", row.get("PASSWORD") == null ? "" : row.get("PASSWORD").toString());
        return props;
    }

    /**
     * Whether the Windows credential reads the operating system of the device over WMI; its
     * "type" and, for a domain controller, "isDomainController" YES go into the properties.
     */
    public boolean getTypeUsingWMI(String ipAddress, Long credentialID, Properties props) {
        try {
            Properties cred = getUserCredential(credentialID);
            if (cred == null) {
                return false;
            }
            Properties osProps = OSFinder.getInstance().getTypeUsingWMI(ipAddress, cred);
            // Only the exact text "true" counts as success.
            if (!"true".equals(osProps.getProperty("result"))) {
                DiscoveryAPI.println(1, "DiscoveryUtil: WMI credential " + credentialID + " failed for " + ipAddress + " : " + osProps.getProperty("errMsg"));
                return false;
            }
            props.put("type", osProps.getProperty("TYPE"));
            ArrayList columns = new ArrayList();
            columns.add("DomainRole");
            DefaultTableModel model = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(
                    WMIDataFetcherUtil.getDataFetcherProps(ipAddress, cred, "Win32_ComputerSystem", columns));
            if (model != null && model.getRowCount() > 0 && model.getValueAt(0, 0) != null) {
                int role = Integer.parseInt(model.getValueAt(0, 0).toString().trim());
                // A DomainRole of 4 or more gives YES. A role that is not an integer ends in the
                // catch.
                props.put("isDomainController", role >= 4 ? "YES" : "NO");
            }
            return true;
        } catch (Exception e) {
            DiscoveryAPI.println(1, "DiscoveryUtil: WMI credential " + credentialID + " failed for " + ipAddress + " : " + e);
            // A failure after the type was found still counts as success, without
            // isDomainController.
            return props.get("type") != null;
        }
    }

    /**
     * Whether the Linux credential logs in to the device over Telnet or SSH; the "type" its
     * "uname -s" names goes into the properties.
     */
    public boolean getTypeUsingCLI(String ipAddress, Long credentialID, Properties props) {
        CLISession session = null;
        try {
            Properties cred = getUserCredential(credentialID);
            if (cred == null) {
                return false;
            }
            Properties hostProps = new Properties();
            hostProps.setProperty("agentName", ipAddress);
            hostProps.setProperty("userName", cred.getProperty("userName"));
            hostProps.setProperty("password", cred.getProperty("password"));
            Row prompt = linuxPromptDO == null ? null : linuxPromptDO.getRow("LinuxPromptDetails", new Criteria(new Column("LinuxPromptDetails", "CREDENTIALID"), credentialID, QueryConstants.EQUAL));
            if (prompt != null) {
                // Only non-blank stored values are set. The others stay unset in hostProps.
                put(hostProps, "prompt", prompt.get("PROMPT"));
                put(hostProps, "loginPrompt", prompt.get("LOGINPROMPT"));
                put(hostProps, "passwordPrompt", prompt.get("PASSWORDPROMPT"));
                put(hostProps, "protocol", prompt.get("PROTOCOL"));
                put(hostProps, "port", prompt.get("PORT"));
                put(hostProps, "cliTimeout", prompt.get("TIMEOUT"));
            }
            CLITelnetHandler handler = CLITelnetHandler.getInstance();
            session = handler.getDedicatedSession(hostProps);
            // TIMEOUT is in seconds, 10 when none is stored. A value that is not a number throws,
            // and the check fails.
            int timeout = Integer.parseInt(hostProps.getProperty("cliTimeout", "10")) * 1000;
            // The prompt is "$" when the credential stores none.
            String output = handler.executeCommand(session, "uname -s", false, false, hostProps.getProperty("prompt", "$"), timeout);
            // Any output counts as success, even one that gives "Unknown". setDeviceType then
            // leaves the type as it is.
            props.put("type", getTypeFromUname(output));
            return true;
        } catch (Exception e) {
            DiscoveryAPI.println(1, "DiscoveryUtil: CLI credential " + credentialID + " failed for " + ipAddress + " : " + e);
            return false;
        } finally {
            // The session is closed on every path once it was opened. A failure to close is only
            // logged.
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                    DiscoveryAPI.println(4, "DiscoveryUtil: could not close the CLI session to " + ipAddress);
                }
            }
        }
    }

    private static void put(Properties props, String key, Object value) {
        if (value != null && !value.toString().trim().equals("")) {
            props.setProperty(key, value.toString().trim());
        }
    }

    /** The device type of the kernel name that "uname -s" prints. */
    static String getTypeFromUname(String output) {
        // Matched as lower-case substrings, in this order. For example, "Linux\n" gives Linux, and
        // output naming none of them gives Unknown.
        String out = output == null ? "" : output.toLowerCase();
        if (out.contains("linux")) {
            return "Linux";
        }
        if (out.contains("sunos")) {
            return "Solaris";
        }
        if (out.contains("aix")) {
            return "AIX";
        }
        if (out.contains("hp-ux")) {
            return "HP-UX";
        }
        if (out.contains("freebsd")) {
            return "FreeBSD";
        }
        return "Unknown";
    }

    /**
     * Whether the Windows credential works on the device: it then takes the type (and operating
     * system) WMI names, a domain controller the DomainController category, and its monitors
     * are to be collected over WMI.
     */
    public boolean wmiCheck(long moID, String ipAddress, ManagedObject mo, long credentialID) {
        Properties props = new Properties();
        if (!getTypeUsingWMI(ipAddress, Long.valueOf(credentialID), props)) {
            return false;
        }
        setDeviceType(mo, props);
        // The category is set only when a DomainController category exists.
        if ("YES".equals(props.get("isDomainController")) && CategoryHandler.getInstance().isCategoryPresent("DomainController")) {
            mo.setUserProperty("DefCategory", "DomainController");
        }
        // Each MOID goes into the list once.
        if (!OIDDataUtil.wmiDevicesList.contains(Long.valueOf(moID))) {
            OIDDataUtil.wmiDevicesList.add(Long.valueOf(moID));
        }
        return true;
    }

    /**
     * Whether the Linux credential works on the device: it then takes the type that the CLI
     * names, and its monitors are to be collected over CLI.
     */
    public boolean cliCheck(long moID, String ipAddress, ManagedObject mo, long credentialID) {
        Properties props = new Properties();
        if (!getTypeUsingCLI(ipAddress, Long.valueOf(credentialID), props)) {
            return false;
        }
        setDeviceType(mo, props);
        // Each MOID goes into the list once.
        if (!OIDDataUtil.cliDevicesList.contains(Long.valueOf(moID))) {
            OIDDataUtil.cliDevicesList.add(Long.valueOf(moID));
        }
        return true;
    }

    private void setDeviceType(ManagedObject mo, Properties props) {
        String type = (String) props.get("type");
        // No type, or "Unknown", changes nothing.
        if (type == null || type.equals("Unknown")) {
            return;
        }
        // Only an empty or "Unknown" type is replaced. The OS of an OpManagerObject is set in
        // every case.
        if (mo.getType() == null || mo.getType().equals("") || mo.getType().equalsIgnoreCase("Unknown")) {
            mo.setType(type);
        }
        if (mo instanceof OpManagerObject) {
            ((OpManagerObject) mo).setOS(type);
        }
    }

    /**
     * Tries the Windows and Linux credentials of a discovery on a device and ties it to the first
     * of each protocol that works (which also gives it its type).
     */
    public void addCredentialToMOMappings(String ipAddress, DataObject nonSnmpCredDO, OpManagerObject opmObj, long moID) {
        if (nonSnmpCredDO == null || nonSnmpCredDO.isEmpty()) {
            return;
        }
        boolean wmiDone = false;
        boolean cliDone = false;
        // Windows credentials are tried only when isWinServer is true. Linux credentials are tried
        // either way.
        boolean isWindows = OpManagerUtil.getInstance().isWinServer();
        try {
            // Stops once both a Windows and a Linux credential have worked. Rows are tried in the
            // order the object gives them.
            for (Iterator<Row> it = nonSnmpCredDO.getRows("CredentialManager"); it.hasNext() && !(wmiDone && cliDone);) {
                Row row = it.next();
                long credID = ((Number) row.get("CREDENTIALID")).longValue();
                String kind = FillCredentialDetails.getKind(String.valueOf(row.get("TYPE")));
                // The flags and the kind are tested before wmiCheck, so a protocol already mapped
                // is not checked again.
                if (!wmiDone && isWindows && kind.equals("windows") && wmiCheck(moID, ipAddress, opmObj, credID)) {
                    clearCredentialMap("WMICredentialMap", moID);
                    addToWMICredentialMap(moID, credID);
                    wmiDone = true;
                } else if (!cliDone && kind.equals("linux") && cliCheck(moID, ipAddress, opmObj, credID)) {
                    clearCredentialMap("CLICredentialMap", moID);
                    addToCLICredentialMap(moID, credID);
                    cliDone = true;
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not map the credentials of " + ipAddress, e);
        }
    }

    public void addToSNMPCredentialMap(long moID, Long credentialID) {
        addToCredentialMap("SNMPCredentialMap", moID, credentialID);
    }

    public void addToWMICredentialMap(long moID, long credentialID) {
        addToCredentialMap("WMICredentialMap", moID, Long.valueOf(credentialID));
    }

    public void addToCLICredentialMap(long moID, long credentialID) {
        addToCredentialMap("CLICredentialMap", moID, Long.valueOf(credentialID));
    }

    /**
     * Ties the device to the credential in the map of its protocol, in place of any other.
     */
    private void addToCredentialMap(String table, long moID, Long credentialID) {
        // No credential, or a MOID of 0 or less, changes nothing, not even the old row.
        if (credentialID == null || moID <= 0) {
            return;
        }
        try {
            // The old row goes first, so this path leaves at most one credential per device in the
            // map.
            clearCredentialMap(table, moID);
            Row row = new Row(table);
            row.set("MOID", Long.valueOf(moID));
            row.set("CREDENTIALID", credentialID);
            DataObject dObj = DataAccess.constructDataObject();
            dObj.addRow(row);
            DataAccess.add(dObj);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not tie " + moID + " to the credential " + credentialID + " in " + table, e);
        }
    }

    /**
     * Unties the device from its credential in the map of a protocol.
     */
    public void clearCredentialMap(String table, long moID) {
        // Only the three credential maps may be cleared, since the table name goes into the delete
        // as given.
        if (!Arrays.asList(CREDENTIAL_MAPS).contains(table)) {
            DiscoveryAPI.println(1, "DiscoveryUtil: " + table + " is no credential map");
            return;
        }
        try {
            DataAccess.delete(table, new Criteria(new Column(table, "MOID"), Long.valueOf(moID), QueryConstants.EQUAL));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not clear " + table + " of " + moID, e);
        }
    }

    /**
     * The device type of an SNMP device: the device template of its sysOID (DeviceTypeToSysOID),
     * else a type known to the discovery filters for it, else the Windows version its OID and
     * description name; "Unknown" otherwise.
     */
    public String getDeviceType(String ipAddress, String sysOID, String sysDescr, int version, Row credential) {
        if (sysOID == null || sysOID.trim().equals("")) {
            return "Unknown";
        }
        // The OID is matched both with and without a leading dot, since either form may be stored.
        String oid = sysOID.trim().startsWith(".") ? sysOID.trim().substring(1) : sysOID.trim();
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(oid);
        types.add(ReportUtil.STRING);
        values.add("." + oid);
        types.add(ReportUtil.STRING);
        // When several templates list the OID, the lowest DEVICETYPEID wins.
        List rows = ReportUtil.getResult("SELECT DevicePackage.DEVICETYPE FROM DevicePackage INNER JOIN DeviceTypeToSysOID ON DevicePackage.DEVICETYPEID=DeviceTypeToSysOID.DEVICETYPEID"
                + " WHERE DeviceTypeToSysOID.SYSOID=? OR DeviceTypeToSysOID.SYSOID=? ORDER BY DevicePackage.DEVICETYPEID", values, types);
        String type = rows.isEmpty() ? null : (String) ((List) rows.get(0)).get(0);
        if (type == null) {
            // The filters are asked without the dot, then with it. The Windows check uses the
            // dotted form and the description.
            type = DBServer.filterList.getDeviceType(oid, null);
        }
        if (type == null) {
            type = DBServer.filterList.getDeviceType("." + oid, null);
        }
        if (type == null) {
            type = DBServer.filterList.getWindowsVersion("." + oid, sysDescr);
        }
        DiscoveryAPI.println(4, "DiscoveryUtil: " + ipAddress + " (" + sysOID + ", SNMP " + (version == 3 ? "v3" : version == 0 ? "v1" : "v2") + ") is of type " + type);
        return type == null ? "Unknown" : type;
    }

    // ---------------------------------------------------------------- default interface

    public void addDefaultInterface(String deviceName, String ipAddress, String netmask) {
        addDefaultInterface(deviceName, ipAddress, netmask, NetWatchUtil.getDomainName(""), false);
    }

    public void addDefaultInterface(String deviceName, String ipAddress, String netmask, String domainName) {
        addDefaultInterface(deviceName, ipAddress, netmask, domainName, false);
    }

    /**
     * The interface "IF-" plus the device name, with the device's address, in the network of the
     * address and its netmask (for IPv6 the netmask argument is the network address), which is
     * added when the topology has none. A device that replaces an external node takes over the
     * node's mappings to the other modules.
     */
    public void addDefaultInterface(String deviceName, String ipAddress, String netmask, String domainName, boolean isIPv6) {
        if (deviceName == null || ipAddress == null) {
            return;
        }
        // For IPv6, the netmask argument is the network as given. For IPv4, a null netmask means
        // 255.255.255.0.
        String parentNet = isIPv6 ? netmask : NetWatchUtil.getNetAddr(ipAddress, netmask == null ? "255.255.255.0" : netmask, domainName);
        String name = "IF-" + deviceName;
        try {
            Row topoRow = new Row("TopoObject");
            topoRow.set("NAME", name);
            // Looked up by NAME alone. An existing row is left as it is, even with another
            // address.
            DataObject existing = DataAccess.get("TopoObject", topoRow);
            if (existing.isEmpty()) {
                topoRow.set("IPADDRESS", ipAddress);
                topoRow.set("NETMASK", netmask);
                topoRow.set("ISINTERFACE", "true");
                topoRow.set("ISNODE", "false");
                topoRow.set("ISIPV6", String.valueOf(isIPv6));
                DataObject dObj = DataAccess.constructDataObject();
                dObj.addRow(topoRow);
                DataAccess.add(dObj);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not add the address of the default interface of " + deviceName, e);
        }
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            // The network is added only when missing, with status polling off.
            if (topoAPI.getNet(parentNet) == null) {
                // For IPv6, the mask comes from the address and the network.
                Network net = new Network(parentNet, isIPv6 ? IPv6UtilManager.getIpv6Util().getNetMask(ipAddress, parentNet) : netmask == null ? "255.255.255.0" : netmask, domainName);
                net.setStatusPollEnabled(false);
                topoAPI.addObject(net);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not add the network " + parentNet + " of " + deviceName, e);
        }
        // Each step above catches its own failure, so the IpAddress row and the hand-over still
        // happen when the TopoObject row or the network could not be added.
        storeDefaultInterface(name, deviceName, parentNet, null, isIPv6);
        // A device that took the place of an external node gets that node's module mappings here.
        handOverModuleMappings(deviceName, ipAddress);
    }

    /**
     * The default interface of a device that a probe added (name, device, network, owner).
     */
    public void addDefaultInterfaceInDB(String name, String deviceName, String parentNet, String ownerName) {
        // A colon in the network marks IPv6.
        storeDefaultInterface(name, deviceName, parentNet, ownerName, parentNet != null && parentNet.indexOf(':') >= 0);
    }

    private void storeDefaultInterface(String name, String deviceName, String parentNet, String ownerName, boolean isIPv6) {
        try {
            Row row = new Row("IpAddress");
            row.set("NAME", name);
            DataObject existing = DataAccess.get("IpAddress", row);
            // A new row is added. An existing one is moved to the given network and device and
            // keeps its ISIPV6.
            if (existing.isEmpty()) {
                row.set("PARENTNET", parentNet);
                row.set("PARENTNODE", deviceName);
                row.set("ISIPV6", String.valueOf(isIPv6));
                DataObject dObj = DataAccess.constructDataObject();
                dObj.addRow(row);
                DataAccess.add(dObj);
            } else {
                Row old = existing.getRow("IpAddress");
                old.set("PARENTNET", parentNet);
                old.set("PARENTNODE", deviceName);
                existing.updateRow(old);
                DataAccess.update(existing);
            }
            // A null, empty or "NULL" owner leaves the owner row as it is. "NULL" is the text
            // sendDefaultInterfaceToCentral sends for none.
            if (ownerName != null && !ownerName.equals("") && !ownerName.equals("NULL")) {
                // The old ownerName row goes first, so the interface keeps at most one.
                DataAccess.delete("TOPOUSERPROPS", new Criteria(new Column("TOPOUSERPROPS", "NAME"), name, QueryConstants.EQUAL).and(new Column("TOPOUSERPROPS", "PROPNAME"), "ownerName", QueryConstants.EQUAL));
                Row owner = new Row("TOPOUSERPROPS");
                owner.set("NAME", name);
                owner.set("PROPNAME", "ownerName");
                owner.set("PROPVAL", ownerName);
                DataObject dObj = DataAccess.constructDataObject();
                dObj.addRow(owner);
                DataAccess.add(dObj);
            }
            DiscoveryAPI.println(4, "DiscoveryUtil: default interface " + name + " of " + deviceName + " in " + parentNet);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not add the default interface " + name, e);
        }
    }

    /**
     * Removes a default interface.
     */
    public void delDefaultIntfInDB(String name) {
        if (name != null) {
            deleteTopoRows(name);
        }
    }

    /**
     * The network of a device: the one of its default interface, else the one of its address
     * and netmask.
     */
    public String getParentNet(OpManagerObject opmObj) {
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        // The default interface is "IF-" plus the device name, as addDefaultInterface names it.
        values.add("IF-" + opmObj.getName());
        types.add(ReportUtil.STRING);
        List rows = ReportUtil.getResult("SELECT PARENTNET FROM IpAddress WHERE NAME=?", values, types);
        if (!rows.isEmpty() && ((List) rows.get(0)).get(0) != null) {
            return (String) ((List) rows.get(0)).get(0);
        }
        String ipAddress = opmObj.getIpAddress();
        if (ipAddress == null) {
            return null;
        }
        if (opmObj.getIsIpv6()) {
            // The last group becomes 0. For example, fe80::1:2 gives fe80::1:0.
            return ipAddress.substring(0, ipAddress.lastIndexOf(':')) + ":0";
        }
        String netmask = opmObj.getNetmask();
        // An empty or missing netmask means 255.255.255.0.
        return NetWatchUtil.getNetAddr(ipAddress, netmask == null || netmask.equals("") ? "255.255.255.0" : netmask, NetWatchUtil.getDomainName(""));
    }

    /**
     * On a probe, tells the central server of a default interface added ("add") or removed
     * ("delete").
     */
    public void sendDefaultInterfaceToCentral(String name, String deviceName, String parentNet, String ownerName, String operation) {
        // Only a server whose role is 2 sends. Any other role returns at once.
        if (NmsUtil.getServerRole() != 2) {
            return;
        }
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("DefaultInterface");
        root.setAttribute("probeID", NmsUtil.getBatch_StartID() + "");
        root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
        root.setAttribute("Operation", operation);
        doc.appendChild(root);
        Element element = doc.createElement("Element");
        element.setAttribute("name", name);
        element.setAttribute("deviceName", deviceName);
        // Null values are sent as the text "NULL".
        element.setAttribute("parentNet", parentNet == null ? "NULL" : parentNet);
        element.setAttribute("ownerName", ownerName == null ? "NULL" : ownerName);
        root.appendChild(element);
        try {
            // A failed send is logged and not tried again here.
            GetModuleListener.getInstance().sendData(operation, DataObjectUtil.getDataObject(root), DataTransferID.DEFAULT_INTERFACE, null);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not send the default interface " + name + " to the central server", e);
        }
    }

    // ---------------------------------------------------------------- external nodes

    /** The tables that tie a managed object to a device of another module, with their id column. */
    private static final String[][] MODULE_MAPPINGS = {{"OPMToNCMMapping", "RESOURCEID"}, {"OPMToFWAMapping", "RESOURCEID"},
        {"OPMToNFAMapping", "ROUTERID"}, {"OPMToSPMMapping", "CONFIGID"}};

    /**
     * The class name that external objects are added and looked up under.
     */
    private static final String EXTERNAL_CLASS = ExternalObject.class.getName();

    /** Module mappings of external nodes that a discovered device replaced, by the node's address and name. */
    private final Map<String, Map> pendingModuleMappings = Collections.synchronizedMap(new HashMap<String, Map>());

    /**
     * Whether the name (an object name, address or DNS name) is an external node: a device that
     * other modules manage, kept here as an external object or mapped to one of their devices.
     */
    public static boolean isExternalNode(String name) {
        if (name == null || name.trim().equals("")) {
            return false;
        }
        // The maps are checked first. externalDevices.containsValue matches an address. Only a
        // name in none of them costs a query.
        if (deviceMoidMap.containsKey(name) || externalDNSNameMoidMap.containsKey(name) || externalDevices.containsKey(name) || externalDevices.containsValue(name)) {
            return true;
        }
        StringBuilder mapped = new StringBuilder();
        for (String[] mapping : MODULE_MAPPINGS) {
            // Builds "ManagedObject.MOID IN (SELECT MOID FROM OPMToNCMMapping) OR ..." with one
            // test per mapping table.
            mapped.append(mapped.length() == 0 ? "" : " OR ").append("ManagedObject.MOID IN (SELECT MOID FROM ").append(mapping[0]).append(")");
        }
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(name.trim());
        types.add(ReportUtil.STRING);
        // The query matches the object name only, not an address or DNS name.
        return !ReportUtil.getResult("SELECT ManagedObject.NAME FROM ManagedObject WHERE ManagedObject.NAME=? AND (" + mapped + ")", values, types).isEmpty();
    }

    /**
     * Whether the device of the address is one the configuration manager asked to be added.
     */
    public static boolean isNcmOpmSyncAllowed(String ipAddress) {
        return ipAddress != null && ncmDeviceList.contains(ipAddress);
    }

    /**
     * A device that the configuration manager asked to be added: unmanaged unless that manages
     * its address, and no longer pending.
     */
    public void syncNCMDevDetailsInOPM(OpManagerObject opmObj, String ipAddress) {
        // The object stays managed only when the configuration manager manages the address. The
        // address leaves the pending list either way.
        if (!RESTApiQueryUtil.getInstance().isIpManagedInNCM(ipAddress)) {
            opmObj.setManaged(false);
        }
        ncmDeviceList.remove(ipAddress);
        DiscoveryAPI.println(1, "DiscoveryUtil: " + opmObj.getName() + " (" + ipAddress + ") synced from the configuration manager");
    }

    /** Reads the external objects kept in the topology into the maps. */
    private void loadExternalNodes() {
        // Nothing is loaded when external nodes are not kept. The maps then hold only what
        // addExternalObject adds.
        if (!discoverExternalNode) {
            return;
        }
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            for (Object obj : topoAPI.getObjects(EXTERNAL_CLASS, null)) {
                if (obj instanceof ExternalObject) {
                    remember((ExternalObject) obj);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not read the external nodes", e);
        }
    }

    private void remember(ExternalObject ext) {
        Long moID = Long.valueOf(ext.getMoID());
        // The name and the DNS name both go into deviceMoidMap, so isExternalNode finds either. An
        // object without an address is not put in externalDevices.
        deviceMoidMap.put(ext.getName(), moID);
        if (ext.getDNSName() != null) {
            deviceMoidMap.put(ext.getDNSName(), moID);
            externalDNSNameMoidMap.put(ext.getDNSName(), moID);
        }
        if (ext.getIPAddress() != null) {
            externalDevices.put(ext.getName(), ext.getIPAddress());
        }
    }

    private void forget(ExternalObject ext) {
        // Removal is by key, so a DNS name shared with another external node is removed for that
        // node too.
        deviceMoidMap.remove(ext.getName());
        externalDevices.remove(ext.getName());
        if (ext.getDNSName() != null) {
            deviceMoidMap.remove(ext.getDNSName());
            externalDNSNameMoidMap.remove(ext.getDNSName());
        }
    }

    public void deleteExternalObjectMO(List<String> names) {
        deleteExternalObjectMO(names, false);
    }

    /**
     * Removes the external nodes of the names (object names, addresses or DNS names) with their
     * credential maps and module mappings. With handOver, a device being discovered takes their
     * place: it gets their module mappings when its default interface is added.
     */
    public void deleteExternalObjectMO(List<String> names, boolean handOver) {
        // Skipped only when external nodes are not kept and none are known. Known ones are still
        // removed after the switch is turned off.
        if (names == null || names.isEmpty() || (!discoverExternalNode && deviceMoidMap.isEmpty() && externalDevices.isEmpty())) {
            return;
        }
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            Map<String, ExternalObject> found = new HashMap<String, ExternalObject>();
            for (String name : names) {
                if (name == null || name.trim().equals("")) {
                    continue;
                }
                // Each name is tried as an object name, an address and a DNS name. Keying by
                // object name removes each node once.
                ManagedObject mo = topoAPI.getByName(name.trim());
                if (mo instanceof ExternalObject) {
                    found.put(mo.getName(), (ExternalObject) mo);
                }
                for (String key : new String[]{"ipAddress", "dnsName"}) {
                    Properties criteria = new Properties();
                    criteria.setProperty(key, name.trim());
                    for (Object obj : topoAPI.getObjects(EXTERNAL_CLASS, criteria)) {
                        found.put(((ManagedObject) obj).getName(), (ExternalObject) obj);
                    }
                }
            }
            for (ExternalObject ext : found.values()) {
                if (handOver) {
                    // The mappings are read before deleteExternal, which removes them.
                    Map mappings = fetchExternalMoidMappings(Arrays.asList(ext.getName()));
                    Map nodeMappings = (Map) mappings.get(ext.getName());
                    if (nodeMappings != null) {
                        // Stored under the node's name, address and DNS name, all sharing one Map,
                        // so the new device finds them by its address or its name.
                        for (String key : new String[]{ext.getName(), ext.getIPAddress(), ext.getDNSName()}) {
                            if (key != null) {
                                pendingModuleMappings.put(key, nodeMappings);
                            }
                        }
                    }
                }
                deleteExternal(topoAPI, ext);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not remove the external nodes " + names, e);
        }
    }

    private void deleteExternal(TopoAPI topoAPI, ExternalObject ext) throws Exception {
        // The MOID is read before the object is deleted, because the maps are cleared by it
        // afterwards.
        long moID = ext.getMoID();
        topoAPI.deleteObjectAndSubElements(ext.getName());
        for (String table : CREDENTIAL_MAPS) {
            clearCredentialMap(table, moID);
        }
        for (String[] mapping : MODULE_MAPPINGS) {
            DataAccess.delete(mapping[0], new Criteria(new Column(mapping[0], "MOID"), Long.valueOf(moID), QueryConstants.EQUAL));
        }
        forget(ext);
        DiscoveryAPI.println(1, "DiscoveryUtil: external node " + ext.getName() + " (" + ext.getIPAddress() + ") removed");
    }

    /**
     * Removes the external nodes among the objects of the ids (those no module uses any more).
     */
    public void deleteExternalObject(ArrayList moidList) {
        if (moidList == null) {
            return;
        }
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            for (Object moid : moidList) {
                ArrayList values = new ArrayList();
                ArrayList types = new ArrayList();
                // Each id must be a number as text. One that is not ends in the catch, and the
                // remaining ids are not handled.
                values.add(Long.valueOf(moid.toString().trim()));
                types.add(ReportUtil.LONG);
                for (Object row : ReportUtil.getResult("SELECT NAME FROM ManagedObject WHERE MOID=?", values, types)) {
                    ManagedObject mo = topoAPI.getByName((String) ((List) row).get(0));
                    // Only external objects are removed. Other objects of the ids stay.
                    if (mo instanceof ExternalObject) {
                        deleteExternal(topoAPI, (ExternalObject) mo);
                    }
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not remove the external nodes " + moidList, e);
        }
    }

    /**
     * The mappings of the named objects to the devices of the other modules: name vs (mapping
     * table vs the module's device ids).
     */
    public Map<String, Map> fetchExternalMoidMappings(List<String> names) {
        Map<String, Map> toRet = new HashMap<String, Map>();
        if (names == null) {
            return toRet;
        }
        for (String name : names) {
            ArrayList values = new ArrayList();
            ArrayList types = new ArrayList();
            values.add(name);
            types.add(ReportUtil.STRING);
            Map<String, List<Long>> tables = new HashMap<String, List<Long>>();
            for (String[] mapping : MODULE_MAPPINGS) {
                List<Long> ids = new ArrayList<Long>();
                // The table and column come from MODULE_MAPPINGS. Only the name is a query
                // parameter.
                for (Object row : ReportUtil.getResult("SELECT m." + mapping[1] + " FROM " + mapping[0] + " m INNER JOIN ManagedObject ON ManagedObject.MOID=m.MOID WHERE ManagedObject.NAME=?", values, types)) {
                    Object id = ((List) row).get(0);
                    if (id != null) {
                        ids.add(((Number) id).longValue());
                    }
                }
                // Tables without ids, and names without tables, are left out, so an empty result
                // means no mappings.
                if (!ids.isEmpty()) {
                    tables.put(mapping[0], ids);
                }
            }
            if (!tables.isEmpty()) {
                toRet.put(name, tables);
            }
        }
        return toRet;
    }

    /**
     * Ties the objects of the names, as they are now, to the devices of the other modules again.
     */
    public void insertIntoExternalMoidMappings(Map<String, Map> moidMap) {
        if (moidMap == null) {
            return;
        }
        for (Map.Entry<String, Map> entry : moidMap.entrySet()) {
            ArrayList values = new ArrayList();
            ArrayList types = new ArrayList();
            values.add(entry.getKey());
            types.add(ReportUtil.STRING);
            // The name must be managed by now. The first MOID found is used.
            List rows = ReportUtil.getResult("SELECT MOID FROM ManagedObject WHERE NAME=?", values, types);
            if (rows.isEmpty()) {
                DiscoveryAPI.println(1, "DiscoveryUtil: " + entry.getKey() + " is not managed; its module mappings are dropped");
                continue;
            }
            addModuleMappings(((Number) ((List) rows.get(0)).get(0)).longValue(), entry.getValue());
        }
    }

    private void addModuleMappings(long moID, Map tables) {
        OPMDiscoveryNotifier notifier = new OPMDiscoveryNotifier();
        for (Object key : tables.keySet()) {
            for (Object id : (List) tables.get(key)) {
                Long deviceID = ((Number) id).longValue();
                // Keys other than the four mapping tables are ignored.
                if ("OPMToNCMMapping".equals(key)) {
                    notifier.addOPMToNCMMapping(moID, deviceID);
                } else if ("OPMToFWAMapping".equals(key)) {
                    notifier.addOPMToFWAMapping(moID, deviceID);
                } else if ("OPMToNFAMapping".equals(key)) {
                    notifier.addOPMToNFAMapping(moID, deviceID);
                } else if ("OPMToSPMMapping".equals(key)) {
                    notifier.addOPMToSPMMapping(moID, deviceID);
                }
            }
        }
    }

    /** Gives a new device the module mappings of the external node it replaced. */
    private void handOverModuleMappings(String deviceName, String ipAddress) {
        if (pendingModuleMappings.isEmpty()) {
            return;
        }
        // Both keys are removed. When both are present, the address match wins over the name
        // match.
        Map tables = pendingModuleMappings.remove(ipAddress);
        Map byName = pendingModuleMappings.remove(deviceName);
        tables = tables != null ? tables : byName;
        if (tables == null) {
            return;
        }
        // Every other key that shares this Map, such as the node's DNS name, is removed too, so
        // one node's mappings are handed over once. Iterating a view of a synchronized map needs
        // its lock.
        synchronized (pendingModuleMappings) {
            for (Iterator<Map> it = pendingModuleMappings.values().iterator(); it.hasNext();) {
                // == compares identity, so only keys stored together for this node match.
                if (it.next() == tables) {
                    it.remove();
                }
            }
        }
        Map<String, Map> moidMap = new HashMap<String, Map>();
        moidMap.put(deviceName, tables);
        // Without a managed object of this name, the mappings are logged and dropped, since they
        // have already left the pending map.
        insertIntoExternalMoidMappings(moidMap);
    }

    /**
     * Keeps a device that was deleted here as an external node, for the other modules that
     * manage it, with its credential maps (map table vs credential id vs name) and its module
     * mappings (name vs mapping table vs the module's device ids).
     */
    public void addExternalObject(TopoAPI topoAPI, ManagedObject mo, Map<String, Map> credMap, Map<String, Map> moidMap) {
        if (mo == null) {
            return;
        }
        try {
            ExternalObject ext = new ExternalObject();
            // An object outside the topology classes takes its address from the ipAddress user
            // property. The DNS name falls back to the object name.
            String ipAddress = mo instanceof TopoObject ? ((TopoObject) mo).getIpAddress() : mo.getUserProperty("ipAddress");
            String dnsName = mo instanceof OpManagerObject ? ((OpManagerObject) mo).getDnsName() : mo.getName();
            Properties props = new Properties();
            props.setProperty("name", mo.getName());
            if (ipAddress != null) {
                props.setProperty("ipAddress", ipAddress);
            }
            if (dnsName != null) {
                props.setProperty("dnsName", dnsName);
            }
            ext.setProperties(props);
            ext.setName(mo.getName());
            ext.setDisplayName(mo.getDisplayName());
            ext.setType(mo.getType() == null ? "Unknown" : mo.getType());
            ext.setClassname(EXTERNAL_CLASS);
            ext.setOwnerName(mo.getOwnerName());
            ext.setManaged(false);
            ext.setStatusPollEnabled(false);
            // When the object is not added, no maps are written and nothing is remembered.
            if (!topoAPI.addObject(ext)) {
                DiscoveryAPI.println(1, "DiscoveryUtil: could not keep " + mo.getName() + " as an external node");
                return;
            }
            long moID = ext.getMoID();
            if (credMap != null) {
                for (Map.Entry<String, Map> entry : credMap.entrySet()) {
                    String table = entry.getKey();
                    // These two maps name their credential column CRED_ID. The others use
                    // CREDENTIALID.
                    String column = table.equalsIgnoreCase("UCSCredentialMap") || table.equalsIgnoreCase("NXCREDENTIALMAP") ? "CRED_ID" : "CREDENTIALID";
                    // The credential ids are the keys of each inner map. Its values are not used.
                    for (Object credID : entry.getValue().keySet()) {
                        Row row = new Row(table);
                        row.set("MOID", Long.valueOf(moID));
                        row.set(column, Long.valueOf(((Number) credID).longValue()));
                        DataObject dObj = DataAccess.constructDataObject();
                        dObj.addRow(row);
                        // Each row goes in on its own. A failure stops the rest and skips
                        // remember.
                        DataAccess.add(dObj);
                    }
                }
            }
            if (moidMap != null && moidMap.get(mo.getName()) != null) {
                addModuleMappings(moID, moidMap.get(mo.getName()));
            }
            // The node is remembered only after all its rows are stored.
            remember(ext);
            DiscoveryAPI.println(1, "DiscoveryUtil: " + mo.getName() + " kept as an external node");
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not keep " + mo.getName() + " as an external node", e);
        }
    }

    // ---------------------------------------------------------------- Active Directory profiles

    /**
     * Reads the domain of an Active Directory discovery from the request (domainName,
     * domainControllerName, userName, password) into the profile properties; false, with the
     * error sent, when the domain or its controller is missing.
     */
    public boolean getADDomainDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response, Properties reqProps) {
        String[] keys = {"domainName", "domainControllerName", "userName", "password"};
        for (int i = 0; i < keys.length; i++) {
            String value = request.getParameter(keys[i]);
            if (value == null || value.trim().equals("")) {
                // Only the domain and its controller are required. A missing user name or password
                // becomes "".
                if (i < 2) {
                    params.resp.prop.put("params", keys[i]);
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5003, MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), keys[i])));
                    return false;
                }
                value = "";
            }
            // Only the password is kept untrimmed, since blanks may belong to it.
            reqProps.setProperty(keys[i], i == 3 ? value : value.trim());
        }
        return true;
    }

    /**
     * Stores the domain of an Active Directory discovery profile (domainName,
     * domainControllerName, userName, password of the profile properties), in place of the one
     * it had when update is set.
     */
    public void addDomain(Object profileID, boolean update, Properties reqProperties) {
        try {
            // A profileID that is not a Long ends in the catch, and nothing is stored.
            Long id = Long.valueOf(profileID.toString());
            if (update) {
                // With update, the old row goes first, so the profile keeps one domain row.
                DataAccess.delete("DiscoveryDomainDetails", new Criteria(new Column("DiscoveryDomainDetails", "PROFILEID"), id, QueryConstants.EQUAL));
            }
            String domainName = reqProperties.getProperty("domainName", "");
            Long domainID = Long.valueOf(0L);
            try {
                // When getDomainId throws, the id stays 0.
                domainID = WinDomainDiscoveryUtil.getInstance().getDomainId(domainName);
            } catch (Exception e) {
                DiscoveryAPI.println(1, "DiscoveryUtil: the domain " + domainName + " is not configured for sign-in");
            }
            Row row = new Row("DiscoveryDomainDetails");
            row.set("PROFILEID", id);
            row.set("DOMAINID", domainID);
            row.set("DOMAINNAME", domainName);
            row.set("DOMAINCONTROLLER", reqProperties.getProperty("domainControllerName", ""));
            row.set("USERNAME", reqProperties.getProperty("userName", ""));
            row.set("PASSWORD", reqProperties.getProperty("password", ""));
            DataObject dObj = DataAccess.constructDataObject();
            dObj.addRow(row);
            DataAccess.add(dObj);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not store the domain of the profile " + profileID, e);
        }
    }

    /**
     * The domain of an Active Directory discovery profile: domainID, domainName,
     * domainControllerName, userName and, with withPassword, password (the profile properties'
     * values when none is stored).
     */
    public Map getADDomainDetails(long profileId, boolean withPassword, Properties prp) {
        Map toRet = new HashMap();
        String[] keys = {"domainID", "domainName", "domainControllerName", "userName", "password"};
        String[] values = new String[keys.length];
        try {
            Row row = DataAccess.get("DiscoveryDomainDetails", new Criteria(new Column("DiscoveryDomainDetails", "PROFILEID"), Long.valueOf(profileId), QueryConstants.EQUAL)).getRow("DiscoveryDomainDetails");
            // No stored row leaves every value null, so the profile properties are used instead.
            if (row != null) {
                String[] columns = {"DOMAINID", "DOMAINNAME", "DOMAINCONTROLLER", "USERNAME", "PASSWORD"};
                for (int i = 0; i < columns.length; i++) {
                    // A stored null column gives "", which wins over the profile properties.
                    values[i] = row.get(columns[i]) == null ? "" : row.get(columns[i]).toString();
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not read the domain of the profile " + profileId, e);
        }
        for (int i = 0; i < keys.length; i++) {
            String value = values[i] != null ? values[i] : (prp == null ? null : prp.getProperty(keys[i]));
            // The password is read but left out of the result unless withPassword is set.
            if (i == 4 && !withPassword) {
                continue;
            }
            // A key with no value gets "0" for domainID and "" for the others.
            toRet.put(keys[i], value == null ? (i == 0 ? "0" : "") : value);
        }
        return toRet;
    }

    /**
     * The domains configured for sign-in, to offer for an Active Directory discovery: "domains"
     * (domainID, domainName, domainControllerName of each) and the first one's values.
     */
    public Map getDomainDetails() {
        Map toRet = new HashMap();
        List domains = new ArrayList();
        try {
            WinDomainDiscoveryUtil domainUtil = WinDomainDiscoveryUtil.getInstance();
            DataObject dObj = domainUtil.getAllDomainsInfo();
            if (dObj != null) {
                for (Iterator<Row> it = dObj.getRows(WinDomainDiscoveryUtil.DOMAININFOTABLE); it.hasNext();) {
                    Long domainID = (Long) it.next().get("AD_ID");
                    Map details = domainUtil.getDomainDetails(domainID);
                    Map domain = new HashMap();
                    domain.put("domainID", String.valueOf(domainID));
                    domain.put("domainName", details.get("domainName"));
                    domain.put("domainControllerName", details.get("serverName"));
                    domains.add(domain);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DiscoveryUtil: could not read the domains", e);
        }
        toRet.put("domains", domains);
        if (!domains.isEmpty()) {
            // The first domain's values are also copied to the top level of the result.
            toRet.putAll((Map) domains.get(0));
        }
        return toRet;
    }

    /**
     * The text of a domain credential check: its message, else its result.
     */
    public String formatADMessage(HashMap resultMap) {
        Object message = resultMap.get("MESSAGE");
        if (message != null && !message.toString().trim().equals("")) {
            return message.toString();
        }
        // With no KEY either, the result is the text "null".
        return String.valueOf(resultMap.get("KEY"));
    }

    // ---------------------------------------------------------------- others

    /**
     * One audit entry per device of the comma separated list, its description the text of the
     * key with the device name.
     */
    public void doAuditEntryForMultipleDevices(Properties auditProps, String devices, String messageKey) {
        if (devices == null) {
            return;
        }
        List<Properties> entries = new ArrayList<Properties>();
        // Blank entries are skipped. For example, "a, ,b" gives entries for a and b.
        for (String device : devices.split(",")) {
            if (device.trim().equals("")) {
                continue;
            }
            // Each entry is a clone, so the descriptions do not overwrite one another and the
            // caller's properties stay as they were.
            Properties entry = (Properties) auditProps.clone();
            entry.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString(messageKey), device.trim()));
            // The time is set per entry only when missing, so entries of one call may differ by
            // milliseconds.
            if (entry.get("TIME") == null) {
                entry.put("TIME", System.currentTimeMillis() + "");
            }
            entries.add(entry);
        }
        AuditUtil.getInstance().addBulkAuditEntry(entries);
    }

    /**
     * Starts the monitors built for the discovered devices (a list of monitors per device).
     */
    public void persistMonitorsInBulk(Vector monitorsVec) {
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
        // A null list is skipped. A monitor that fails to be added does not stop the others.
        for (Object monitors : monitorsVec) {
            if (monitors == null) {
                continue;
            }
            for (Object pd : (List) monitors) {
                try {
                    pollAPI.addPoll((PolledData) pd);
                } catch (Exception e) {
                    OpManagerLogger.printErr(1, "DiscoveryUtil: could not add the monitor " + ((PolledData) pd).getKey(), e);
                }
            }
        }
    }

    /**
     * Adds the addresses as devices that do not answer a ping (found on the links of others):
     * unknown, non-SNMP, marked unreachable, with their default interface.
     */
    public void addNonPingableDevices(List ipAddressList, String netmask) {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        String domainName = NetWatchUtil.getDomainName("");
        // Read once for all the addresses.
        Object pollUsingIP = OpManagerServerUtil.getSystemSettings().get("POLL_USING_IPADDRESS");
        for (Object obj : ipAddressList) {
            String ipAddress = String.valueOf(obj).trim();
            try {
                // An address that a managed node already holds is skipped.
                if (getMOName(ipAddress) != null) {
                    continue;
                }
                Properties names = getDeviceNameAndDisplayName(null, ipAddress);
                // The device name is lower-cased before the object name is made from it.
                String deviceName = names.getProperty("DeviceName", ipAddress).toLowerCase();
                String moName = NetWatchUtil.getRealName(generateMOName(deviceName, new Properties()), domainName).toLowerCase();
                // A name already in use is skipped, even when its address differs.
                if (topoAPI.isManagedObjectPresent(moName)) {
                    continue;
                }
                Node node = new Node(moName, ipAddress, netmask, domainName);
                node.setDnsName(deviceName);
                // The Node only serves to get the properties of the new object. It is not added
                // itself.
                ManagedObject mgObj = DBServer.filterList.getMOProperties(node);
                OpManagerObject opmObj = new OpManagerObject();
                opmObj.setProperties(mgObj.getProperties());
                opmObj.setName(moName);
                opmObj.setClassname("com.adventnet.me.opmanager.topodb.OpManagerObject");
                opmObj.setTester("usertest");
                opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
                opmObj.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));
                opmObj.setType("Unknown");
                opmObj.setCategory("Unknown");
                opmObj.setIsSNMP(false);
                opmObj.setDisplayName(names.getProperty("DisplayName", ipAddress));
                if (pollUsingIP != null) {
                    opmObj.setPollUsingIPAddress(pollUsingIP.toString());
                }
                opmObj.setPollInterval(getPollingInterval(moName, "Unknown", "Unknown"));
                // Marked unreachable, since it did not answer a ping.
                opmObj.setUserProperty("DeviceReachable", "no");
                // The MOID is set before addObject. When addObject fails, no default interface is
                // added.
                opmObj.setMoID(MODBUtil.getInstance().addMODetails(opmObj));
                if (topoAPI.addObject(opmObj)) {
                    addDefaultInterface(moName, ipAddress, netmask, domainName, false);
                    DiscoveryAPI.println(1, "DiscoveryUtil: " + ipAddress + " added as " + moName + " without a ping");
                }
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "DiscoveryUtil: could not add " + ipAddress, e);
            }
        }
    }
}
