package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Reads of the credentials: CredentialManager (name, type, description) with the details of each
 * kind (SnmpCredentialDetails, SNMPV3CREDENTIALDETAILS, CommonCredential for user name and
 * password, CredentialProps for the other settings of a storage credential) and the maps that tie
 * credentials to devices (SNMPCredentialMap, WMICredentialMap, CLICredentialMap, the storage maps
 * SAN*CredentialMap, ...), and SNMP targets built from a credential.
 */
public class CredentialsUtil {

    private static CredentialsUtil instance = null;

    /** The tables that tie credentials to devices: table vs its credential id column. */
    private static final Map<String, String> MAP_TABLES = new HashMap<String, String>();

    static {
        for (String table : new String[]{"SNMPCredentialMap", "WMICredentialMap", "CLICredentialMap", "VICredentialMap", "RESTAPICREDENTIALMAP",
                "SANSMICredentialMap", "SANNetAppAPICredentialMap", "SANCLICredentialMap", "SANStorageAPICredentialMap"}) {
            MAP_TABLES.put(table, "CREDENTIALID");
        }
        MAP_TABLES.put("UCSCredentialMap", "CRED_ID");
        MAP_TABLES.put("NXCREDENTIALMAP", "CRED_ID");
    }

    /** Credential types of the device pages. */
    private static final String[] DEVICE_TYPES = {"SNMP v1/v2", "SNMP v3", "Windows", "Linux", "LINUX", "VMware", "Citrix", "Nutanix", "ACI", "UCS", "IPMI"};
    /** Credential types of the storage devices. */
    private static final String[] STORAGE_TYPES = {"SNMP v1/v2", "SNMP v3", "SMI", "NetAppAPI", "CLI", "StorageAPI"};

    public static synchronized CredentialsUtil getInstance() {
        if (instance == null) {
            instance = new CredentialsUtil();
        }
        return instance;
    }

    // ---------------------------------------------------------------- SNMP credentials

    private SelectQuery snmpCredentialQuery() {
        SelectQuery sq = new SelectQueryImpl(new Table("CredentialManager"));
        sq.addSelectColumn(new Column("CredentialManager", "*"));
        sq.addSelectColumn(new Column("SnmpCredentialDetails", "*"));
        sq.addSelectColumn(new Column("SNMPV3CREDENTIALDETAILS", "*"));
        sq.addJoin(new Join("CredentialManager", "SnmpCredentialDetails", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("CredentialManager", "SNMPV3CREDENTIALDETAILS", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
        return sq;
    }

    private Criteria snmpTypes() {
        return new Criteria(new Column("CredentialManager", "TYPE"), "SNMP v1/v2", QueryConstants.EQUAL).or(new Criteria(new Column("CredentialManager", "TYPE"), "SNMP v3", QueryConstants.EQUAL));
    }

    /** Every SNMP credential with its details. */
    public DataObject getAllSNMPCredentialDO() {
        try {
            SelectQuery sq = snmpCredentialQuery();
            sq.setCriteria(snmpTypes());
            return DataAccess.get(sq);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "CredentialsUtil :: Unable to read the SNMP credentials", e);
            return null;
        }
    }

    /** An SNMP credential with its details, by name. */
    public DataObject getSnmpCredentialDO(String credentialName) throws Exception {
        return getSnmpCredentialDO(new String[]{credentialName});
    }

    public DataObject getSnmpCredentialDO(String[] credentialNames) throws Exception {
        SelectQuery sq = snmpCredentialQuery();
        sq.setCriteria(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialNames, QueryConstants.IN).and(snmpTypes()));
        return DataAccess.get(sq);
    }

    /** The SNMP credential of a device with its details. */
    public DataObject getSnmpCredDetailsDO(long moID) throws Exception {
        SelectQuery sq = snmpCredentialQuery();
        sq.addSelectColumn(new Column("SNMPCredentialMap", "*"));
        sq.addJoin(new Join("CredentialManager", "SNMPCredentialMap", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("SNMPCredentialMap", "MOID"), moID, QueryConstants.EQUAL));
        return DataAccess.get(sq);
    }

    /** The row that ties a device to its SNMP credential. */
    public DataObject getSnmpCredMapDO(long moID) throws DataAccessException {
        return DataAccess.get("SNMPCredentialMap", new Criteria(new Column("SNMPCredentialMap", "MOID"), moID, QueryConstants.EQUAL));
    }

    public DataObject getSnmpCredMapDO(Long moID) throws DataAccessException {
        return getSnmpCredMapDO(moID == null ? -1L : moID.longValue());
    }

    /** The name of the SNMP credential of a device, null when it has none. */
    public String getSnmpCredentialName(Long moID) {
        Object name = OpManagerDBUtil.selectValue("select CredentialManager.CREDENTIALNAME from CredentialManager inner join SNMPCredentialMap on SNMPCredentialMap.CREDENTIALID=CredentialManager.CREDENTIALID where SNMPCredentialMap.MOID=?", moID);
        return name == null ? null : String.valueOf(name);
    }

    /** The rows of one of the credential maps (CLICredentialMap, WMICredentialMap, UCSCredentialMap, ...) for a device. */
    public DataObject getnonSnmpCredMapDO(String mapTable, long moID) throws DataAccessException {
        if (!MAP_TABLES.containsKey(mapTable)) {
            throw new IllegalArgumentException(mapTable + " is no credential map");
        }
        return DataAccess.get(mapTable, new Criteria(new Column(mapTable, "MOID"), moID, QueryConstants.EQUAL));
    }

    /**
     * The values of a credential named by "credentialId" and "type": for SNMP v3 userName,
     * contextName, authProtocol, authPassword, privProtocol, privPassword, port, timeout,
     * retries; for SNMP v1/v2 readCommunity, writeCommunity, port, timeout, retries; for the
     * others userName, password and the other settings. Empty when there is no such credential.
     */
    public Properties getCredentialValues(Properties props) {
        Properties values = new Properties();
        Long id;
        try {
            id = Long.valueOf(props.getProperty("credentialId").trim());
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "CredentialsUtil :: No valid credential id in " + props.getProperty("credentialId"));
            return values;
        }
        String type = props.getProperty("type", "");
        if ("SNMP v3".equalsIgnoreCase(type)) {
            List<Object[]> rows = OpManagerDBUtil.selectRows("select USERNAME, CONTEXTNAME, AUTHPROTOCOL, AUTHPASSWORD, PRIVPROTOCOL, PRIVPASSWORD, PORT, TIMEOUT, RETRIES from SNMPV3CREDENTIALDETAILS where CREDENTIALID=?", id);
            put(values, rows, "userName", "contextName", "authProtocol", "authPassword", "privProtocol", "privPassword", "port", "timeout", "retries");
        } else if (type.startsWith("SNMP")) {
            List<Object[]> rows = OpManagerDBUtil.selectRows("select READCOMMUNITY, WRITECOMMUNITY, PORT, TIMEOUT, RETRIES from SnmpCredentialDetails where CREDENTIALID=?", id);
            put(values, rows, "readCommunity", "writeCommunity", "port", "timeout", "retries");
        } else {
            values.putAll(getCredentialProps(id));
        }
        return values;
    }

    private void put(Properties values, List<Object[]> rows, String... keys) {
        if (rows.isEmpty()) {
            return;
        }
        Object[] row = rows.get(0);
        for (int i = 0; i < keys.length; i++) {
            if (row[i] != null) {
                values.setProperty(keys[i], String.valueOf(row[i]));
            }
        }
    }

    /** User name, password and the other settings of a credential that is no SNMP credential. */
    private Properties getCredentialProps(Long credentialID) {
        Properties values = new Properties();
        put(values, OpManagerDBUtil.selectRows("select USERNAME, PASSWORD from CommonCredential where CREDENTIALID=?", credentialID), "userName", "password");
        for (Object[] row : OpManagerDBUtil.selectRows("select PROPNAME, PROPVALUE from CredentialProps where CREDENTIALID=?", credentialID)) {
            if (row[1] != null) {
                values.setProperty(String.valueOf(row[0]), String.valueOf(row[1]));
            }
        }
        return values;
    }

    /**
     * An SNMP target at the device's poll address (or the given name for a device not yet
     * added) with the settings of the SNMP credential; null when there is no such credential.
     */
    public SnmpTarget getTarget(String deviceName, String credentialName) {
        List<Object[]> rows = OpManagerDBUtil.selectRows("select CREDENTIALID, TYPE from CredentialManager where CREDENTIALNAME=?", credentialName);
        if (rows.isEmpty() || rows.get(0)[1] == null || !String.valueOf(rows.get(0)[1]).startsWith("SNMP")) {
            OpManagerLogger.printLog(2, "CredentialsUtil :: No SNMP credential named " + credentialName);
            return null;
        }
        Properties req = new Properties();
        req.setProperty("credentialId", String.valueOf(rows.get(0)[0]));
        req.setProperty("type", String.valueOf(rows.get(0)[1]));
        return getTarget(APIUtil.getInstance().getPollUsing(deviceName, true), getCredentialValues(req), "SNMP v3".equalsIgnoreCase(req.getProperty("type")));
    }

    /**
     * An SNMP target of the host from a credential's settings: port, timeout, retries, and the
     * readCommunity, or for SNMPv3 the user's userName, contextName and authentication and privacy
     * protocols and passwords.
     */
    public SnmpTarget getTarget(String host, Properties cred, boolean v3) {
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(host);
        target.setTargetPort(intValue(cred.getProperty("port"), 161));
        target.setTimeout(intValue(cred.getProperty("timeout"), 5));
        target.setRetries(intValue(cred.getProperty("retries"), 0));
        target.setAttemptPartial(true);
        if (v3) {
            target.setSnmpVersion(3);
            target.setPrincipal(cred.getProperty("userName"));
            target.setContextName(cred.getProperty("contextName", ""));
            setV3Keys(target, cred.getProperty("authProtocol"), cred.getProperty("authPassword"), cred.getProperty("privProtocol"), cred.getProperty("privPassword"));
            if (target.create_v3_tables() == -3) {
                target.manage_v3_tables();
            }
        } else {
            target.setSnmpVersion(1);
            target.setCommunity(cred.getProperty("readCommunity"));
        }
        return target;
    }

    /**
     * Sets the SNMPv3 authentication and privacy protocols and passwords of the target, and the
     * security level they make (none, auth or auth and priv; "None" or empty is no protocol).
     */
    public static void setV3Keys(SnmpTarget target, String authProtocol, String authPassword, String privProtocol, String privPassword) {
        byte level = 0;
        if (authProtocol != null && !"".equals(authProtocol) && !"None".equalsIgnoreCase(authProtocol)) {
            target.setAuthPassword(authPassword);
            target.setAuthProtocol("MD5".equals(authProtocol) ? 21 : "SHA".equals(authProtocol) ? 22 : "SHA-256".equals(authProtocol) ? 23 : 24);
            level = 1;
            if (privProtocol != null && !"".equals(privProtocol) && !"None".equalsIgnoreCase(privProtocol)) {
                target.setPrivPassword(privPassword);
                target.setPrivProtocol("DES".equals(privProtocol) ? 50 : "AES-128".equals(privProtocol) ? 49 : "AES-192".equals(privProtocol) ? 48 : 47);
                level = 3;
            }
        }
        target.setSecurityLevel(level);
    }

    private static int intValue(String value, int def) {
        try {
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---------------------------------------------------------------- credentials of devices

    /** Whether a Windows (WMI) credential is associated with the device. */
    public boolean isWMIPassedDevice(String deviceName) {
        return OpManagerDBUtil.selectValue("select WMICredentialMap.CREDENTIALID from WMICredentialMap inner join ManagedObject on ManagedObject.MOID=WMICredentialMap.MOID where ManagedObject.NAME=?", deviceName) != null;
    }

    public boolean isWMIPassedDevice(OpManagerObject obj) {
        return obj != null && isWMIPassedDevice(obj.getName());
    }

    /**
     * The credentials associated with a device: each map table vs its credentials (credential
     * id vs credential name), so that a device added back (as an external node) gets them again.
     */
    public Map<String, Map> getAssociatedCredentialMap(long moID) {
        Map<String, Map> map = new HashMap<String, Map>();
        for (Map.Entry<String, String> e : MAP_TABLES.entrySet()) {
            Map<Long, String> creds = new LinkedHashMap<Long, String>();
            for (Object[] row : OpManagerDBUtil.selectRows("select m." + e.getValue() + ", c.CREDENTIALNAME from " + e.getKey()
                    + " m left join CredentialManager c on c.CREDENTIALID=m." + e.getValue() + " where m.MOID=?", moID)) {
                if (row[0] != null) {
                    creds.put(((Number) row[0]).longValue(), row[1] == null ? null : String.valueOf(row[1]));
                }
            }
            if (!creds.isEmpty()) {
                map.put(e.getKey(), creds);
            }
        }
        return map;
    }

    /** The names of the credentials associated with any of the devices. */
    public String[] getAssociatedCredentials(List<String> deviceNames) {
        Set<String> names = new LinkedHashSet<String>();
        for (String deviceName : deviceNames) {
            Object moID = OpManagerDBUtil.selectValue("select MOID from ManagedObject where NAME=?", deviceName);
            if (moID == null) {
                continue;
            }
            for (Map creds : getAssociatedCredentialMap(((Number) moID).longValue()).values()) {
                for (Object name : creds.values()) {
                    if (name != null) {
                        names.add(String.valueOf(name));
                    }
                }
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * The credential types offered for an operation: for adding a storage device the SNMP and
     * storage types, else those of the device pages (and the storage ones with all).
     */
    public ArrayList getCredentialsList(String deviceType, String operation, boolean all) {
        ArrayList types = new ArrayList();
        if ("addDevice".equals(operation) || "Storage".equalsIgnoreCase(deviceType)) {
            types.addAll(Arrays.asList(STORAGE_TYPES));
        } else {
            types.addAll(Arrays.asList(DEVICE_TYPES));
        }
        if (all) {
            for (String type : STORAGE_TYPES) {
                if (!types.contains(type)) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    /** The credential types of the device pages; storage types only when the monitoring module is off. */
    public ArrayList<String> getCredentialsListBasedOnModule(boolean isOPMModuleEnabled) {
        return new ArrayList<String>(Arrays.asList(isOPMModuleEnabled ? DEVICE_TYPES : STORAGE_TYPES));
    }

    // ---------------------------------------------------------------- storage credentials

    private DataObject storageCredentialDO(String mapTable, long moID) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("CredentialManager"));
        sq.addSelectColumn(new Column("CredentialManager", "*"));
        sq.addSelectColumn(new Column(mapTable, "*"));
        sq.addJoin(new Join("CredentialManager", mapTable, new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column(mapTable, "MOID"), moID, QueryConstants.EQUAL));
        return DataAccess.get(sq);
    }

    public DataObject getOpStorSMICredentialDO(long moID) throws DataAccessException {
        return storageCredentialDO("SANSMICredentialMap", moID);
    }

    public DataObject getOpStorNetAppCredentialDO(long moID) throws DataAccessException {
        return storageCredentialDO("SANNetAppAPICredentialMap", moID);
    }

    public DataObject getOpStorCLICredentialDO(long moID) throws DataAccessException {
        return storageCredentialDO("SANCLICredentialMap", moID);
    }

    public DataObject getOpStorStorageAPICredentialDO(long moID) throws DataAccessException {
        return storageCredentialDO("SANStorageAPICredentialMap", moID);
    }

    private Properties storageDeviceCredentials(String mapTable, long moID) {
        Properties props = new Properties();
        Object id = OpManagerDBUtil.selectValue("select CREDENTIALID from " + mapTable + " where MOID=?", moID);
        if (id != null) {
            props.putAll(getCredentialProps(((Number) id).longValue()));
            props.setProperty("credentialId", String.valueOf(id));
        }
        return props;
    }

    /** The settings (userName, password, port, ssl, namespace, timeout) of a storage device's SMI credential. */
    public Properties getOpStorSMIDeviceCredentials(long moID) {
        return storageDeviceCredentials("SANSMICredentialMap", moID);
    }

    public Properties getOpStorStorageAPIDeviceCredentials(long moID) {
        return storageDeviceCredentials("SANStorageAPICredentialMap", moID);
    }

    /** The SNMP settings of a storage device, as the SNMP target of the storage module reads them. */
    public Properties getOpStorSNMPDeviceCredentials(long moID) {
        Properties props = new Properties();
        List<Object[]> rows = OpManagerDBUtil.selectRows("select CredentialManager.CREDENTIALID, CredentialManager.TYPE from CredentialManager inner join SNMPCredentialMap on SNMPCredentialMap.CREDENTIALID=CredentialManager.CREDENTIALID where SNMPCredentialMap.MOID=?", moID);
        if (rows.isEmpty()) {
            return props;
        }
        Properties req = new Properties();
        req.setProperty("credentialId", String.valueOf(rows.get(0)[0]));
        req.setProperty("type", String.valueOf(rows.get(0)[1]));
        props.putAll(getCredentialValues(req));
        props.setProperty("snmpVersion", "SNMP v3".equals(req.getProperty("type")) ? "v3" : "v2");
        if (props.getProperty("readCommunity") != null) {
            props.setProperty("community", props.getProperty("readCommunity"));
        }
        return props;
    }
}
