/*
 * Reads an IPMI device's hardware information and managed servers over its Redfish API, and writes
 * those servers to IPMIManagedServers. discoverIPMIDetails looks up the device id and its mapped
 * credential name, then calls addorUpdateIPMIManagedServerEntities. That method resolves the
 * vendor and polling address, calls getIPMIDetailsusingRESTAPI, and passes the result to
 * storeManagedServers. Each REST read logs in, runs processRequest and logs out on one connector.
 * Failures come back as an "error" entry or a false result instead of an exception. The class
 * keeps one shared instance, created on first use.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;
import com.calvodex.opmanager.server.restapi.RESTAPIConstants;
import com.calvodex.opmanager.server.restapi.RESTAPIInstanceBuilder;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the hardware information and the managed servers of an IPMI device over its Redfish API,
 * and keeps the managed servers of the device in IPMIManagedServers.
 */
public class IPMIDiscoveryHandler {

    /**
     * Created lazily by getInstance; the synchronized getter makes sure only one instance, and so
     * one connector initialisation, is made.
     */
    private static IPMIDiscoveryHandler handler = null;

    private IPMIDiscoveryHandler() {
        // Runs once, because the private constructor is reached only through getInstance.
        RESTAPIConstants.initializeConnectors();
    }

    public static synchronized IPMIDiscoveryHandler getInstance() {
        if (handler == null) {
            handler = new IPMIDiscoveryHandler();
        }
        return handler;
    }

    /**
     * Logs in to the device with the REST API credential and reads its hardware information
     * ("HardwareInformation") and managed servers ("ManagedServer"). A failed login or request
     * gives a map whose "error" is the HTTP response code.
     */
    public Map<String, Object> getIPMIDetailsusingRESTAPI(String deviceName, String credentialName, String vendorName) {
        // Error codes end up in "error": "401" when the credential is unknown, the builder's
        // response code on a failed login, and on an exception that code, or "500" if the builder
        // was never made.
        Map<String, Object> ipmiProps = new HashMap<>();
        IPMIRESTAPIDiscoveryConnector connector = null;
        RESTAPIInstanceBuilder builder = null;
        try {
            Map<String, Object> credProps = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(credentialName);
            if (credProps.isEmpty()) {
                ipmiProps.put("error", "401");
                return ipmiProps;
            }
            Map<String, String> connectionProps = new HashMap<>();
            connectionProps.put("host", deviceName);
            // String.valueOf turns a missing port or timeout into the text "null" rather than
            // leaving out the key.
            connectionProps.put("port", String.valueOf(credProps.get("port")));
            connectionProps.put("protocol", (String) credProps.get("protocol"));
            connectionProps.put("apiDeviceType", IPMIConstants.ipmi_CATEGORY);
            Map<String, String> authParams = new HashMap<>();
            authParams.put("authType", (String) credProps.get("authType"));
            authParams.put("timeout", String.valueOf(credProps.get("timeout")));
            // A user name takes precedence over an API key; when neither is present, no secret is
            // added to authParams.
            if (credProps.get("userName") != null) {
                authParams.put("userName", (String) credProps.get("userName"));
                authParams.put("password", (String) credProps.get("password"));
            } else if (credProps.get("apiKey") != null) {
                authParams.put("apiKey", (String) credProps.get("apiKey"));
            }
            Map<String, Object> addnlProps = new HashMap<>();
            addnlProps.put("vendor", vendorName);
            addnlProps.put("credentialName", credentialName);
            builder = RESTAPIUtil.getInstance().createInstanceBuilder(connectionProps, authParams, addnlProps);
            connector = new IPMIRESTAPIDiscoveryConnector();
            connector.setInstanceBuilder(builder);
            // processRequest is called only after a successful login; any other login answer is
            // reported by the builder's response code.
            String loginMessage = connector.login();
            if ("success".equalsIgnoreCase(loginMessage)) {
                ipmiProps.putAll(connector.processRequest());
            } else {
                ipmiProps.put("error", String.valueOf(builder.responseCode));
                // Clearing the connector keeps the finally block from logging out of a session
                // that was never opened.
                connector = null;
            }
        } catch (Exception ex) {
            HardwareLogger.error("IPMIDiscoveryHandler :: getIPMIDetailsusingRESTAPI : Exception while reading IPMI details of " + deviceName + " - " + ex.getMessage(), ex);
            ipmiProps.put("error", builder != null ? String.valueOf(builder.responseCode) : "500");
        } finally {
            // Logout runs after both success and failure; a logout failure is only logged and
            // leaves ipmiProps as it is.
            try {
                if (connector != null) {
                    connector.logout();
                }
            } catch (Exception ex) {
                HardwareLogger.error("IPMIDiscoveryHandler :: getIPMIDetailsusingRESTAPI : Exception while logging out of " + deviceName + " - " + ex.getMessage(), ex);
            }
        }
        return ipmiProps;
    }

    /**
     * Reads the details of an IPMI device again with its mapped REST API credential and updates
     * its managed servers. Devices of the vendors monitored over SNMP and IPMI only (no REST API
     * credential) have nothing to read and succeed.
     */
    public boolean discoverIPMIDetails(String moName, String type, String category, String virtualType) {
        try {
            Long moid = IPMIDBUtil.getInstance().getMOIDFromDeviceCache(moName);
            if (moid == null) {
                return false;
            }
            String credentialName = getMappedCredentialName(moid);
            if (credentialName == null) {
                HardwareLogger.critical("IPMIDiscoveryHandler :: discoverIPMIDetails : No REST API credential mapped to " + moName);
                // Returns false only for the Dell Redfish, HP iLO and Supermicro virtual types,
                // which are read over REST; for example an IBM IMM device returns true and an HP
                // iLO device false.
                return !IPMIConstants.dell_HIGHER_VERSION_VTYPE.equals(virtualType) && !IPMIConstants.hp_ILO_VTYPE.equals(virtualType)
                        && !IPMIConstants.sm_IPMI_VTYPE.equals(virtualType);
            }
            // The callee looks up the device id and credential again by name, rather than taking
            // the values found here.
            return addorUpdateIPMIManagedServerEntities(moName, type, virtualType);
        } catch (Exception ex) {
            HardwareLogger.error("IPMIDiscoveryHandler :: discoverIPMIDetails : Exception while rediscovering " + moName + " - " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Reads the managed servers of the IPMI device and adds the new ones to IPMIManagedServers,
     * updating the host name and power state of the known ones (matched by their unique value).
     * New servers whose host name is a monitored device are mapped to it.
     */
    public boolean addorUpdateIPMIManagedServerEntities(String moName, String type, String vType) {
        try {
            Long moid = IPMIDBUtil.getInstance().getMOIDFromDeviceCache(moName);
            // A device missing from the cache is treated like one with no credential, so the REST
            // read is never attempted.
            String credentialName = moid != null ? getMappedCredentialName(moid) : null;
            if (credentialName == null) {
                return false;
            }
            String vendor = IPMIUtil.getInstance().getIPMIVendorName(type, vType);
            // The REST read goes to the address the device is polled with, not necessarily its
            // display name.
            String host = com.adventnet.me.opmanager.server.api.APIUtil.getInstance().getPollUsing(moName);
            Map<String, Object> ipmiProps = getIPMIDetailsusingRESTAPI(host, credentialName, vendor);
            // Any error returned by the REST read stops the method before anything is written to
            // the database.
            if (ipmiProps.get("error") != null) {
                HardwareLogger.critical("IPMIDiscoveryHandler :: addorUpdateIPMIManagedServerEntities : " + moName + " answered " + ipmiProps.get("error"));
                return false;
            }
            storeManagedServers(moid, ipmiProps);
            return true;
        } catch (Exception ex) {
            HardwareLogger.error("IPMIDiscoveryHandler :: addorUpdateIPMIManagedServerEntities : Exception while updating the managed servers of " + moName + " - " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Returns null when no credential is mapped or the mapped id has no CredentialManager row;
     * when several are mapped, only the first row's id is used.
     */
    String getMappedCredentialName(Long moid) throws Exception {
        DataObject credDO = RESTAPIUtil.getInstance().getRESTAPICredentialMapDO(moid);
        if (credDO.isEmpty()) {
            return null;
        }
        Long credentialId = (Long) credDO.getFirstValue("RESTAPICREDENTIALMAP", "CREDENTIALID");
        DataObject managerDO = DataAccess.get("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALID"), credentialId, QueryConstants.EQUAL));
        return managerDO.isEmpty() ? null : (String) managerDO.getFirstValue("CredentialManager", "CREDENTIALNAME");
    }

    /**
     * Writes the managed servers found in ipmiProps ("ManagedServer", by index) under the IPMI
     * device's IPMI_ID.
     */
    void storeManagedServers(Long ipmiMoid, Map<String, Object> ipmiProps) throws Exception {
        // Nothing is written when the REST answer has no ManagedServer map or the device has no
        // IPMIToMOMapping row, since IPMI_ID comes from that row.
        Object msObj = ipmiProps.get("ManagedServer");
        if (!(msObj instanceof Map)) {
            return;
        }
        DataObject mapDO = DataAccess.get("IPMIToMOMapping", new Criteria(new Column("IPMIToMOMapping", "IPMI_MOID"), ipmiMoid, QueryConstants.EQUAL));
        if (mapDO.isEmpty()) {
            return;
        }
        Long ipmiId = (Long) mapDO.getFirstValue("IPMIToMOMapping", "IPMI_ID");
        DataObject serverDO = DataAccess.get("IPMIManagedServers", new Criteria(new Column("IPMIManagedServers", "IPMI_ID"), ipmiId, QueryConstants.EQUAL));
        DataObject newDO = new WritableDataObject();
        // Only the map's values are used; the index keys play no part in matching or storing.
        Map<Object, Map> servers = (Map<Object, Map>) msObj;
        for (Map server : servers.values()) {
            if (server == null) {
                continue;
            }
            String hostName = (String) server.get("HostName");
            String uniqueValue = (String) server.get("UniqueValue");
            String powerState = (String) server.get("PowerState");
            Row existing = null;
            // Each new server scans all the stored rows, so the work grows with the number of new
            // servers times the number of stored rows.
            Iterator<Row> itr = serverDO.getRows("IPMIManagedServers");
            while (itr.hasNext()) {
                Row row = itr.next();
                Object known = row.get("UniqueValue");
                // A stored row that has a unique value matches only on it; a row without one
                // matches on host name. For example, a stored row with no UniqueValue and HostName
                // "srv1" is updated by a new server named "srv1".
                if (known != null ? known.equals(uniqueValue) : (hostName != null && hostName.equals(row.get("HostName")))) {
                    existing = row;
                    break;
                }
            }
            if (existing != null) {
                existing.set("HostName", hostName);
                existing.set("PowerState", powerState);
                // Only marks the row as changed; everything is written together by the single
                // update further down.
                serverDO.updateRow(existing);
            } else {
                Row row = new Row("IPMIManagedServers");
                row.set("IPMI_ID", ipmiId);
                row.set("HostName", hostName);
                row.set("UniqueValueType", mapDO.getFirstValue("IPMIToMOMapping", "UniqueValueType"));
                row.set("UniqueValue", uniqueValue);
                row.set("PowerState", powerState);
                // New servers start unmonitored, even when they are mapped to a device below.
                row.set("IsMonitored", Boolean.FALSE);
                newDO.addRow(row);
            }
        }
        // The update runs whenever the device already had stored servers, whether or not any of
        // them matched.
        if (!serverDO.isEmpty()) {
            DataAccess.update(serverDO);
        }
        if (!newDO.isEmpty()) {
            // The rows are read back from the object that add returns, because that is where
            // ManagedServer_ID is read below.
            newDO = DataAccess.add(newDO);
            Iterator<Row> itr = newDO.getRows("IPMIManagedServers");
            while (itr.hasNext()) {
                Row row = itr.next();
                String hostName = (String) row.get("HostName");
                // Only servers added in this call are mapped automatically; servers whose host
                // name does not resolve to an address are skipped.
                String ip = hostName != null ? WatchUtil.getIP(hostName) : null;
                if (ip == null) {
                    continue;
                }
                Map<String, String> present = IPMIDBUtil.checkIfDevicePresentInOPM(ip);
                // The server is mapped only when a monitored device already has the resolved
                // address.
                if (present.get("moid") != null) {
                    IPMIDBUtil.getInstance().insertManagedServerMOID((Long) row.get("ManagedServer_ID"), Long.valueOf(present.get("moid")));
                }
            }
        }
    }
}
