/*
 * Shared singleton helper for layer-2 topology maps, built on the inherited Layer2Cache state. One
 * path turns stored credential rows into SNMP sessions and probes a device through sysObjectID,
 * sysName, IP forwarding and the bridge table. It then records the device's properties per map in
 * the inherited devicePropsDO cache. Another path reads a map's configuration and mapping rows
 * through Layer2DBHandler into device and link Properties lists, lays them out as a tree with
 * prefuse from a generated GraphML string, and stores the coordinates. Those lists feed the XML
 * export; the connection query collects addresses in countOfDevices, which getLayer2DevInBVCount
 * reports.
 */
package com.calvodex.opmanager.server.layer2;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.snmp.OPMSNMPUtils;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.util.ConvertToAndFromXML;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.FoundFilterList;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.snmp.beans.ResultListener;
import com.adventnet.snmp.beans.SnmpRequestServer;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.DataSizeAction;
import prefuse.action.layout.graph.BalloonTreeLayout;
import prefuse.action.layout.graph.NodeLinkTreeLayout;
import prefuse.action.layout.graph.RadialTreeLayout;
import prefuse.data.Graph;
import prefuse.data.io.GraphMLReader;
import prefuse.visual.VisualItem;

/**
 * Utility methods for layer2 topology maps.
 *
 */
public class Layer2Util extends Layer2Cache {
    /**
     * Lazily created single instance; volatile so the unsynchronized first check in getInstance
     * sees a fully built object published by another thread.
     */
    private static volatile Layer2Util l2Util=null;

    /**
     * Read once when the singleton is built; getDeviceType resolves device types and Windows
     * versions through it.
     */
    protected FoundFilterList fFilterList = DBServer.filterList;

    /**
     * Addresses found by getLayer2Connections, keyed by a running counter. The map lives as long
     * as the singleton and is shared by every caller of that method; getLayer2DevInBVCount reports
     * its size.
     */
    private HashMap<Integer,String> countOfDevices = new HashMap<Integer,String>();

    /**
     * Returns the singleton instance.
     *
     * @return the shared {@code Layer2Util}
     */
    public static Layer2Util getInstance() {
        // Double-checked locking: the unlocked test skips the monitor once the instance exists,
        // and the test repeated inside the lock keeps two racing threads from both constructing
        // one.
        if (l2Util == null) {
            synchronized (Layer2Util.class) {
                l2Util = (l2Util == null) ? new Layer2Util() : l2Util;
            }
        }
        return l2Util;
    }

    /**
     * Private so getInstance is the only way to obtain an instance.
     */
    private Layer2Util() {

    }

    /**
     * Tries each CredentialManager row in turn and returns the first credential whose sysObjectID
     * read succeeds, with host, port, timeout, retries and version copied from its detail row.
     * Null comes back for a null or empty DataObject, when every credential fails, or as soon as
     * one credential has neither a v1/v2 nor a v3 detail row; later credentials are then not
     * tried.
     */
    public Layer2SnmpDevice getLayer2SnmpDevice(Long mapId,String switchAddress,DataObject credDO) throws Exception {
        if(credDO == null || credDO.isEmpty()) {
            return null;
        }
        Iterator<Row> itr = credDO.getRows("CredentialManager");
        while(itr.hasNext()) {
            Row credMRow = itr.next();
            // A new device object per credential, so settings from a failed attempt do not leak
            // into the next one.
            Layer2SnmpDevice l2SnmpDevice = new Layer2SnmpDevice();
            l2SnmpDevice.setMapId(mapId);
            l2SnmpDevice.setId((Long)credMRow.get("CREDENTIALID"));
            l2SnmpDevice.setName((String)credMRow.get("CREDENTIALNAME"));
            l2SnmpDevice.setTargetHost(switchAddress);

            //SNMP v1/v2
            Row snmpV2Row = credDO.getRow("SnmpCredentialDetails", credMRow);
            // A community-detail row marks the credential as version 1; checkSnmpCredential may
            // lower this to 0 if only a version-0 request answers.
            if(snmpV2Row!=null) {
                l2SnmpDevice.setVersion(1);
                l2SnmpDevice.setTargetPort(Integer.parseInt(snmpV2Row.get("PORT").toString()));
                l2SnmpDevice.setCommunity((String)snmpV2Row.get("READCOMMUNITY"));
                l2SnmpDevice.setTimeout((Integer)snmpV2Row.get("TIMEOUT"));
                l2SnmpDevice.setRetries((Integer)snmpV2Row.get("RETRIES"));
            }else {
                //SNMP v3
                Row snmpV3Row = credDO.getRow("SNMPV3CREDENTIALDETAILS", credMRow);
                // A credential with neither detail row ends the whole search here instead of
                // moving to the next credential.
                if(snmpV3Row == null) {
                    return null;
                }else {
                    l2SnmpDevice.setVersion(3);
                    l2SnmpDevice.setTargetPort(Integer.parseInt(snmpV3Row.get("PORT").toString()));
                    l2SnmpDevice.setTimeout((Integer)snmpV3Row.get("TIMEOUT"));
                    l2SnmpDevice.setRetries((Integer)snmpV3Row.get("RETRIES"));
                    l2SnmpDevice.setUserName((String)snmpV3Row.get("USERNAME"));
                    l2SnmpDevice.setContextName((String)snmpV3Row.get("CONTEXTNAME"));
                    String authPriv = (String)snmpV3Row.get("AUTHPROTOCOL");
                    // The security level follows which protocols are present: no auth protocol
                    // gives level 0 and no passwords are copied; auth only gives level 1; auth
                    // plus privacy gives level 3. An auth or privacy name outside the listed
                    // strings still copies the password but leaves the protocol code at whatever
                    // the device object defaults to.
                    if(authPriv!=null) {
                        if(authPriv.equals("MD5")){
                            l2SnmpDevice.setAuthProtocol(21);
                        }
                        else if(authPriv.equals("SHA")){
                            l2SnmpDevice.setAuthProtocol(22);
                        }
                        else if(authPriv.equals("SHA-256")){
                            l2SnmpDevice.setAuthProtocol(23);
                        }
                        else if(authPriv.equals("SHA-512")){
                            l2SnmpDevice.setAuthProtocol(24);
                        }
                        l2SnmpDevice.setAuthPassword((String)snmpV3Row.get("AUTHPASSWORD"));

                        authPriv = (String)snmpV3Row.get("PRIVPROTOCOL");
                        if(authPriv!=null) {
                            if(authPriv.equals("DES")){
                                l2SnmpDevice.setPrivProtocol(50);
                            }
                            else if(authPriv.equals("AES-128")){
                                l2SnmpDevice.setPrivProtocol(49);
                            }
                            else if(authPriv.equals("AES-192")){
                                l2SnmpDevice.setPrivProtocol(48);
                            }
                            else if(authPriv.equals("AES-256")){
                                l2SnmpDevice.setPrivProtocol(47);
                            }
                            l2SnmpDevice.setPrivPassword((String)snmpV3Row.get("PRIVPASSWORD"));
                            // authentication and privacy
                            l2SnmpDevice.setSecurityLevel(new Integer(3).byteValue());
                        }else {
                            // authentication without privacy
                            l2SnmpDevice.setSecurityLevel(new Integer(1).byteValue());
                        }
                    }else {
                        // no authentication, no privacy
                        l2SnmpDevice.setSecurityLevel(new Integer(0).byteValue());
                    }
                }
            }

            // The probe also sets the device's error to "SysnameExist" when the sysName is already
            // known for this map; such a device is still returned, because only a null sysObjectID
            // rejects a credential.
            String sysObjId = checkSnmpCredential(mapId,l2SnmpDevice);
            if(sysObjId != null) {
                return l2SnmpDevice;
            }
        }
        return null;
    }

    /**
     * Configures the shared request server from OPMSNMPUtils with the device's host, port, timing
     * and security settings. Only versions 3, 0 and 1 set the SNMP version; any other value leaves
     * the server's own version untouched.
     */
    public SnmpRequestServer getSnmpRequestServer(Layer2SnmpDevice snmpDevice) {
        SnmpRequestServer requestServer = OPMSNMPUtils.getSnmpReqServer();
        requestServer.setTargetHost(snmpDevice.getTargetHost());
        requestServer.setTargetPort(snmpDevice.getTargetPort());
        requestServer.setTimeout(snmpDevice.getTimeout());
        requestServer.setRetries(snmpDevice.getRetries());
        if (snmpDevice.getVersion() == 3) { //User Security model
            requestServer.setSnmpVersion(3);
            requestServer.setPrincipal(snmpDevice.getUserName());
            requestServer.setContextName(snmpDevice.getContextName());
            requestServer.setAuthProtocol(snmpDevice.getAuthProtocol());
            requestServer.setAuthPassword(snmpDevice.getAuthPassword());
            requestServer.setPrivProtocol(snmpDevice.getPrivProtocol());
            requestServer.setPrivPassword(snmpDevice.getPrivPassword());
        } else if (snmpDevice.getVersion() == 0) { //Snmp Community based security model
            requestServer.setSnmpVersion(0);
            requestServer.setCommunity(snmpDevice.getCommunity());
        } else if (snmpDevice.getVersion() == 1) {
            requestServer.setSnmpVersion(1);
            requestServer.setCommunity(snmpDevice.getCommunity());
        }
        // Timeout events are turned on so listeners hear about requests that get no answer, not
        // only responses.
        requestServer.setSendTimeoutEvents(true);
        return requestServer;
    }

    /**
     * Builds a synchronous target for the device. Unlike getSnmpRequestServer, any version other
     * than 1 or 0 falls into the user-based branch, so an unexpected value is treated as version
     * 3.
     */
    public SnmpTarget getSnmpTarget(Layer2SnmpDevice l2SnmpDevice) {
        SnmpTarget target = OPMSNMPUtils.getSNMPTargetInstance();
        target.setTargetHost(l2SnmpDevice.getTargetHost());
        target.setTargetPort(l2SnmpDevice.getTargetPort());
        target.setTimeout(l2SnmpDevice.getTimeout());
        target.setRetries(l2SnmpDevice.getRetries());
        if (l2SnmpDevice.getVersion() == 1) {
            target.setSnmpVersion(1); //Snmp Community based security model
            target.setCommunity(l2SnmpDevice.getCommunity());
        } else if (l2SnmpDevice.getVersion() == 0) {
            target.setSnmpVersion(0); //Snmp Community based security model
            target.setCommunity(l2SnmpDevice.getCommunity());
        } else {
            target.setSnmpVersion(3); //User Security model
            target.setPrincipal(l2SnmpDevice.getUserName());
            target.setContextName(l2SnmpDevice.getContextName());
            target.setAuthProtocol(l2SnmpDevice.getAuthProtocol());
            target.setAuthPassword(l2SnmpDevice.getAuthPassword());
            target.setPrivProtocol(l2SnmpDevice.getPrivProtocol());
            target.setPrivPassword(l2SnmpDevice.getPrivPassword());
        }
        return target;
    }

    /**
     * Verifies the SNMP credential of the device by reading its sysObjectID.
     *
     * @return the sysObjectID, or null if the device did not answer
     */
    public String checkSnmpCredential(long mapId,Layer2SnmpDevice l2SnmpDevice) {
        // Kept outside the try so the finally block can release whatever target was obtained, on
        // success, early return or exception.
        SnmpTarget target = null;
        int discoveryResult = 0;
        try {
            target = OPMSNMPUtils.getSNMPTargetInstance();
            target.setTargetHost(l2SnmpDevice.getTargetHost());
            target.setTargetPort(l2SnmpDevice.getTargetPort());
            target.setTimeout(l2SnmpDevice.getTimeout());
            target.setRetries(l2SnmpDevice.getRetries());

            if (l2SnmpDevice.getVersion() == 1) {
                target.setSnmpVersion(1); //Snmp Community based security model
                target.setCommunity(l2SnmpDevice.getCommunity());
            } else if (l2SnmpDevice.getVersion() == 0) {
                target.setSnmpVersion(0); //Snmp Community based security model
                target.setCommunity(l2SnmpDevice.getCommunity());
            } else {
                target.setSnmpVersion(3); //User Security model
                target.setPrincipal(l2SnmpDevice.getUserName());
                target.setContextName(l2SnmpDevice.getContextName());
                target.setAuthProtocol(l2SnmpDevice.getAuthProtocol());
                target.setAuthPassword(l2SnmpDevice.getAuthPassword());
                target.setPrivProtocol(l2SnmpDevice.getPrivProtocol());
                target.setPrivPassword(l2SnmpDevice.getPrivPassword());

                // For version 3, stale USM engine entries are dropped before the v3 tables are
                // created, so discovery starts from the current credential.
                OPMSNMPUtils.removeOldUsmEngineStaticEntries(target);
                discoveryResult = target.create_v3_tables();
                boolean alreadyExists = false;
                // A -3 result from create_v3_tables is handled by calling manage_v3_tables and
                // logged as the tables already existing; other results are only logged through the
                // error code.
                if (discoveryResult == -3) {
                    target.manage_v3_tables();
                    alreadyExists = true;
                }
                OpManagerLogger.printLog(1,  "Layer2Util checkSnmpCredential SNMP v3 alreadyExists ::::"+alreadyExists);
                OpManagerLogger.printLog(1,  "Layer2Util checkSnmpCredential SNMP v3 errorcode ::::"+target.getErrorCode());
            }

            // sysObjectID
            target.setObjectID(".1.3.6.1.2.1.1.2.0");
            String result = target.snmpGet();

            // A read counts as failed when it returns null or leaves an error code other than -1
            // or 0. Only a version-1 device gets a second try, switching the same target to
            // version 0. If that answers, the device is downgraded to 0, so later sessions built
            // from it use version 0.
            if (result == null || (target.getErrorCode()!=-1 && target.getErrorCode()!=0)) {
                if (l2SnmpDevice.getVersion() == 1) {
                    target.setSnmpVersion(0);// retry as v1
                    result = target.snmpGet();
                    if (result != null) {
                        l2SnmpDevice.setVersion(0);
                        if(checkSysNameExist(mapId,target)) {
                            l2SnmpDevice.setError("SysnameExist");
                        }
                        return result;
                    }
                }
                OpManagerLogger.printLog(1,  "Layer2Util checkSnmpCredential : SNMP errorcode ::::"+target.getErrorCode());
                // Returns the first read's result here; that is null when nothing answered, but
                // can be non-null when a value came back along with an error code.
                return result;
            }else {
                // A successful read still checks the sysName against this map; a clash only marks
                // the device and does not change the returned sysObjectID.
                if(checkSysNameExist(mapId,target)) {
                    l2SnmpDevice.setError("SysnameExist");
                }
            }
            return result;
        } finally {
            // Resources are released in every case, so callers must not reuse the target after
            // this method returns.
            if (target != null) {
                target.releaseResources();
            }
        }
    }

    /**
     * Looks up an inventoried device by IP address with one parameterized join. When several rows
     * match, later rows overwrite earlier keys, so the last row wins. Any error is printed and
     * whatever was collected so far is returned; the result is never null but is empty when
     * nothing matched.
     */
    public Map getDeviceDetails(String ip){
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map toRet = new HashMap();
        try{
            // SnmpNode is left-joined, so devices without SNMP details still match, with null
            // SYSDESCR and SYSOID.
            String query ="SELECT MO.DISPLAYNAME,MO.NAME,MO.TYPE,MO.POLLINTERVAL,MO.MANAGED,T.IPADDRESS,N.DNSNAME,OO.DEPENDENT,OO.CATEGORY,SN.SYSDESCR,SN.SYSOID FROM ManagedObject AS MO INNER JOIN TopoObject AS T ON MO.NAME=T.NAME INNER JOIN Node AS N ON T.NAME=N.NAME INNER JOIN OpManagerObject AS OO ON N.NAME=OO.NAME LEFT JOIN SnmpNode AS SN ON OO.NAME=SN.NAME  WHERE T.IPADDRESS=?";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            ps.setString(1, ip);
            rs = APIDBUtil.getInstance().getResultSet(ps);
            while(rs.next()){
                toRet.put("type", rs.getString("TYPE"));
                toRet.put("ipAddress", rs.getString("IPADDRESS"));
                toRet.put("displayName", rs.getString("DISPLAYNAME"));
                toRet.put("category",rs.getString("CATEGORY"));
                String sysDesc = rs.getString("SYSDESCR");
                String sysOID = rs.getString("SYSOID");
                // Null system description and OID become "unknown" so callers such as
                // updateDeviceProps can take their length without a null check.
                sysDesc = (sysDesc != null)?sysDesc:"unknown";
                sysOID = (sysOID != null)?sysOID:"unknown";
                toRet.put("sysDescr", sysDesc);
                toRet.put("sysOid", sysOID);
                toRet.put("Name",rs.getString("NAME"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

    /**
     * Reads sysName through the caller's target, replacing the OID it had set, and asks the
     * inherited isSysNameExist whether that name is already present for the map; the third
     * argument is true here, while toSkipThis passes false.
     */
    public boolean checkSysNameExist(long mapId,SnmpTarget target) {
        //get sysname
        SnmpOID sysnameOID = new SnmpOID(".1.3.6.1.2.1.1.5.0");
        target.setSnmpOID(sysnameOID);
        String sysname = target.snmpGet();
        return isSysNameExist(mapId, sysname, true);
    }

    /**
     * Adds a device-properties row for the device to the per-map DataObject in devicePropsDO.
     * Details come from inventory when getDeviceDetails finds the host; otherwise they are read
     * over SNMP. A null SNMP answer writes nothing, and any exception is printed rather than
     * thrown.
     */
    public void updateDeviceProps(Layer2SnmpDevice l2SnmpDevice) {
        SnmpTarget target = null;
        String category = null;
        String sysOid = null;
        String sysName = null;
        String sysDescr = null;
        String deviceType = null;
        try {
        	String hostIp = l2SnmpDevice.getTargetHost();
        	Map deviceDetails = getDeviceDetails(hostIp);
        	// Inventory wins over SNMP: a host already known to the database is not queried, and
        	// its display name is stored as SYSNAME.
        	if(deviceDetails != null && !deviceDetails.isEmpty()){
        		category = (String) deviceDetails.get("category");
        		sysOid = (String) deviceDetails.get("sysOid");
        		sysDescr = (String) deviceDetails.get("sysDescr");
        		sysName =  (String) deviceDetails.get("displayName");
        		deviceType = (String) deviceDetails.get("type");
        	}
        	else{
                target = getSnmpTarget(l2SnmpDevice);
                
                SnmpOID[] snmpoidList = new SnmpOID[3];
                snmpoidList[0]= new SnmpOID(".1.3.6.1.2.1.1.2");
                snmpoidList[1]= new SnmpOID(".1.3.6.1.2.1.1.5");
                snmpoidList[2]= new SnmpOID(".1.3.6.1.2.1.1.1");
                target.setSnmpOIDList(snmpoidList);
                
                // One get for sysObjectID, sysName and sysDescr; only the first returned row is
                // used, with columns in the order the OIDs were listed.
                String[][] result = target.snmpGetAllList();
                if(result == null) {
                    return;
                }
                
                sysOid = result[0][0] != null ? result[0][0] : "unknown";
                sysName = result[0][1] != null ? result[0][1] : "unknown";
                sysDescr = result[0][2] != null ? result[0][2] : "unknown";
                
                // Without a sysObjectID the type cannot be matched, so it is stored as "unknown"
                // and the category then falls back by the device's layer-2 type.
                if(!"unknown".equals(sysOid)){
                    deviceType = getDeviceType(sysOid,sysDescr,target);
				}else{
					deviceType = "unknown";
				}
                
                // An unknown or missing category falls back to Router for devices of type
                // Layer2Constants.ROUTER and to Switch for every other type.
                category = OIDDataUtil.getInstance().getCategoryName(deviceType);
                category = (category != null && !category.equalsIgnoreCase("unknown"))?category: l2SnmpDevice.getType()==Layer2Constants.ROUTER ? "Router": "Switch"; //type 17 falls back to Router, everything else to Switch
        	}
            // Descriptions longer than 500 characters are cut to their first 499 characters, so a
            // 600-character text keeps 499 and a text of exactly 500 is stored whole.
            int sysDescrlen = sysDescr.length();
            sysDescr = sysDescrlen>500 ? sysDescr.substring(0, 499):sysDescr;
            Row devicePropsRow = new Row(Layer2Constants.LAYER2DEVICEPROPS);
            devicePropsRow.set("MAPID",l2SnmpDevice.getMapId());
            devicePropsRow.set("DEVICEADDRESS", l2SnmpDevice.getTargetHost());
            devicePropsRow.set("CREDENTIALID", l2SnmpDevice.getId());
            devicePropsRow.set("SYSOID", sysOid);
            devicePropsRow.set("SYSNAME", sysName);
            devicePropsRow.set("SYSDESCR", sysDescr);
            devicePropsRow.set("DEVICETYPE", deviceType);
            devicePropsRow.set("CATEGORY", category);
            // Rows are collected per map id in the inherited cache; the DataObject is created on
            // the first device of a map and put back each time.
            DataObject dObj = devicePropsDO.get(l2SnmpDevice.getMapId());
            if(dObj == null) {
                dObj = new WritableDataObject();
            }
            dObj.addRow(devicePropsRow);
            devicePropsDO.put(l2SnmpDevice.getMapId(),dObj); //NO I18N
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if (target != null) {
                target.releaseResources();
            }
        }
    }
    
    /**
     * Two fixed OID patterns are resolved as Windows versions from the description; any other OID
     * is reduced to its nearest known OID in the filter list and typed with the help of the live
     * target.
     */
    public String getDeviceType(String sysOID, String sysDesc,SnmpTarget target){
    	if(sysOID.startsWith(".1.3.6.1.4.1.311.1.1.3.") || sysOID.equals(".1.3.6.1.4.1.8072.3.2.13")){ //No I18N
			return fFilterList.getWindowsVersion(sysOID,sysDesc);
		}else{
			return fFilterList.getDeviceType(fFilterList.getNearestOID(sysOID),target);
		}
	}
    
    /**
     * Detaches the listener and releases the request server; a null server means nothing is
     * released.
     */
    public void removeResultListener(ResultListener rslListener, SnmpRequestServer reqSvr){
    	if(reqSvr != null){
   		 	reqSvr.removeResultListener(rslListener);
			rslListener=null;
    		reqSvr.releaseResources();
    	}
    }
    
    /**
     * Builds the OIDs for the next bulk request: for each column, the OID of its varbind in the
     * last row whose first column is still inside the requested subtree. With 3 columns and 3 such
     * rows, indices 6, 7 and 8 are read.
     */
    public SnmpOID[] getResendOidsList(Vector varBinds,SnmpOID[] oidList){
	 	int instanceCount = getVarBindsCountInSubTree(varBinds, oidList);
	 	SnmpOID[] resendOIDList = new SnmpOID[oidList.length];
	 	int varBindSize = varBinds.size();
	 	int oidLength = oidList.length;
	 	for(int oidIndex=0;oidIndex < oidLength;oidIndex++){
			// Position of this column in the last counted row: column plus row width times (rows -
			// 1).
			int index=oidIndex+(oidLength*(instanceCount-1));
			if(index >= varBindSize){
		 		 // An index at or past varBindSize is stepped back one row at a time until it lies
		 		 // inside the list.
		 		 while(index >= varBindSize){ 
		 			 index = index - oidLength;
		 			// Stepping back stops once the index reaches zero or below, leaving that
		 			// column's slot null. Example: 3 columns, 7 varbinds, 3 rows counted; column 1
		 			// starts at 7 and steps back to 4, and column 2 starts at 8 and ends at 5.
		 			if(index <= 0){
		 				break;
		 			}
		 			if(index < varBindSize){
		 				SnmpVarBind varBind = (SnmpVarBind)varBinds.get(index);
		 				resendOIDList[oidIndex]= varBind.getObjectID();
		 			}
		 		 }
		 	 }else{
		 		SnmpVarBind varBind = (SnmpVarBind)varBinds.get(index);
		 		resendOIDList[oidIndex]= varBind.getObjectID();
		 	 }
		 }
     return resendOIDList;
    }
    
    /**
     * Checks the last complete row of a multi-column walk: roundRes is the largest multiple of the
     * column count not above the size. With 3 columns and 7 varbinds, roundRes is 6 and varbinds 3
     * and 4 are compared with OIDs 0 and 1; the row's final column is not compared.
     */
    public boolean isInSubTree(Vector varBinds,SnmpOID[] oidList){
    	 int varBindSize = varBinds.size();
    	 // At most one row's worth of results is treated as outside the subtree.
    	 if(varBindSize <= oidList.length){
			return false;
		 }
    	 int roundRes = (varBindSize/oidList.length)*oidList.length;
		 // Counts down so that i = length - 1 pairs the earliest checked varbind with OID 0. With
		 // a single OID the loop does not run and any list longer than one is accepted.
		 for(int i=oidList.length-1;i>0;i--){
			 SnmpVarBind snmpVarBind = (SnmpVarBind)varBinds.get(roundRes-(i+1));
			 if(!SnmpTarget.isInSubTree(oidList[oidList.length-i-1], snmpVarBind.getObjectID())){
				 return false;
			 }
		 }
    	 return true;
    }
    
    /**
     * For a get-next answer the first varbinds must lie, position by position, under the requested
     * OIDs; fewer varbinds than OIDs fails at once.
     */
    public boolean isInSubTreeForGetNext(Vector varBinds,SnmpOID[] oidList){
    	 int j=0;
    	 if(varBinds.size() < oidList.length){
			return false;
		 }
		 for(int i=oidList.length;i>0;i--){
			 SnmpVarBind snmpVarBind = (SnmpVarBind)varBinds.get(j);
			 if(!SnmpTarget.isInSubTree(oidList[j], snmpVarBind.getObjectID())){
				 return false;
			 }
			 j++;
		 }
    	 return true;
    }
    
    /**
     * Counts how many rows of a walk still lie under the first OID by checking only the first
     * varbind of each row. Example: 2 columns, 5 varbinds, with entries 0 and 2 inside and entry 4
     * outside, gives 2. An empty vector gives 0.
     */
    public int getVarBindsCountInSubTree(Vector varBinds,SnmpOID[] oidList){
		 int varBindSize = varBinds.size();
		 int oidLength = oidList.length;
		 SnmpOID rootOID = oidList[0];
		 SnmpVarBind snmpVarBind;
		 SnmpOID snmpOid;
		 int i=0;
		 int count = 0;
		 for(i=0;i<varBindSize;){
			 snmpVarBind = (SnmpVarBind)varBinds.get(i);
			 snmpOid = snmpVarBind.getObjectID();
			 if(!SnmpTarget.isInSubTree(rootOID, snmpOid)){
				 break;
			 }  
			 i=i+oidLength;
			 count++;
		 }
    	return count;
    }
    
    /**
     * Decides whether a device routes. A device type on the discovery ignore list counts as a
     * router without any SNMP query. Otherwise IP forwarding must be on, and then either at least
     * two interface addresses must fail the own-address check, or a seed device must answer a
     * route-table read. Any exception is printed and gives false.
     */
    public boolean isRouterDevice(SnmpTarget target,String deviceAddress,boolean isSeedDevice){
		try {
			// The inventory lookup is only done when the ignore list has entries, and only for an
			// address already known as a device.
			if(Layer2DiscoveryHandler.layer2DeviceTypesToIgnore.size()>0){
				String moName = OpManagerUtil.getInstance().isDeviceExist(deviceAddress, deviceAddress) ? OpManagerUtil.getInstance().getDeviceMOName(deviceAddress) : null;
				if(moName != null){
				String deviceType = DeviceDetailsUtil.getDeviceType(moName);
					OpManagerLogger.printLog(1,"Layer2Util : isRouterDevice : Device IP : "+deviceAddress+" exists and the moName is :: "+moName+" the deviceType is : "+deviceType);
				if(Layer2DiscoveryHandler.layer2DeviceTypesToIgnore.contains(deviceType)){
						OpManagerLogger.printLog(1,"Layer2Util : isRouterDevice : Device IP : "+deviceAddress+" type : "+deviceType+" considered as a Router device since the "+deviceType+" type is added in ignoreList");
					return true;
				}
			}
			}
			target.setSnmpOID(Layer2Constants.IPFORWARDING);
			String ipFwding = target.snmpGet();
			if(ipFwding == null){
				return false;
			}
			// The forwarding value is accepted both as the labeled "forwarding(1)" and as the bare
			// number "1"; any other value skips to the final false.
			if("forwarding(1)".equals(ipFwding) || "1".equals(ipFwding)){
			target.setSnmpOID(Layer2Constants.IPADENTADDRESS);    	    	
	    	SnmpVarBind[][] varbinds = target.snmpGetAllVariableBindings();
	    	if(varbinds == null || varbinds.length == 0){
	    		return false;
	    	}
	    	int count=0;
	    	// Only the first varbind of each returned row is read, and addresses matching the
	    	// device's own address or starting 127 or 128 are not counted; the second counted
	    	// address returns true at once.
	    	for(int i=0,len=varbinds.length ; i<len ;i++) { 
				if(!checkOwnAddress(deviceAddress, varbinds[i][0].getVariable().toString())){
				  ++count;
			      if(count >= 2){
					return true;
				  }
				}
	    	}
	    	// A seed device with just one counted address is still treated as a router when a read
	    	// of the first route-table OID gives any value.
	    	if(isSeedDevice){
		    	target.setSnmpOID(Layer2Constants.IPROUTEOIDLIST[0]);
		    	String routeTable = target.snmpGet();
		    	return routeTable != null;
	    	}
	    	return false;
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return false;
    }
    
    /**
     * Tests for a bridge forwarding table by a get-next on its first column: an empty answer or
     * one outside that subtree means not a switch. An exception is printed and the method still
     * returns true.
     */
    public boolean isSwitchDevice(SnmpTarget target) throws Exception{
    	try{
        	target.setSnmpOID(Layer2Constants.FDBOIDLIST[0]);
        	SnmpVarBind dot1dTpFdbAddress = target.snmpGetNextVariableBinding();
        	if(dot1dTpFdbAddress == null || !SnmpTarget.isInSubTree(Layer2Constants.FDBOIDLIST[0], dot1dTpFdbAddress.getObjectID())){
        		return false;
        	}		
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return true;
    }
    
    /**
     * Returns the last position at which the first noOfVarBinds columns are all non-null, using
     * the length of column 1 as the bound. Example: with columns of length 5 whose first null
     * appears at position 3, the result is 2; with no nulls it is 4.
     */
    public int getCollectedRowCount(SnmpVarBind[][] varBinds, int noOfVarBinds) {
    	int maxLen = 0;
		for(int i=0;i<varBinds[1].length;i++){
			try{
				maxLen = i;
				boolean nullVarBindFound = false;
				for(int cnt=0;cnt<noOfVarBinds;cnt++){
					if(varBinds[cnt][i] == null){
						nullVarBindFound = true;
						break;
					}
				}
				// A null, or an exception such as a shorter column, backs off to the previous
				// position and stops the scan.
				if(nullVarBindFound){--maxLen;break;}
			}catch(Exception ex){
				--maxLen;
				break;
			}
		}
		return maxLen;
    }

    
    public String convertToIpAddress(String ciscoAddress){
		String[] address = ciscoAddress.split("\\s");
		String networkAddress = "";
		for(int i=0;i<address.length;i++){
			if( i == (address.length-1) ){
				networkAddress = networkAddress.concat(Integer.valueOf(address[i],16).toString());
			}else{
				networkAddress = networkAddress.concat(Integer.valueOf(address[i],16).toString()+".");
			}
		}
		return networkAddress;
	}

    /**
     * Decodes a capability value into labels. Only the last space-separated token is used; one
     * that fails isNumeric gives "Host". The token is read as hexadecimal and its lowest seven
     * bits map to labels, lowest first; higher bits are ignored and a zero value gives "".
     */
    public String getStringCapabilityForCdp(String str){
		int index = str.lastIndexOf(" ");
		if(index != -1) {
			str = str.substring(index).trim();
		}
		if(!isNumeric(str.trim())) {
			return "Host";
		}
		// capability bits, lowest bit first
		int value = Integer.parseInt((str.trim()), 16);
		// Example: "29" is 41, binary 101001; bits 1, 4 and 6 give "Router Switch IGMP". Each
		// label is appended after trimming the text so far, so a trailing space can remain, and a
		// first label after bit 1 keeps its leading space.
		String bin = Integer.toBinaryString(value);
		char[] arr = bin.toCharArray();
		int j=1;
		String capability = "";
		for (int i=arr.length-1;i>=0;i--) {
			if (j == 1 && arr[i] == '1') {
				capability =  " Router";
			}
			if (j == 2 && arr[i] == '1') {
				capability = capability.trim()+ " Transparent Bridge ";
			}
			if (j == 3 && arr[i] == '1') {
				capability = capability.trim()+ " Source Route bridge";
			}
			if (j == 4 && arr[i] == '1') {
				capability = capability.trim()+ " Switch ";
			}
			if( j== 5 && arr[i] == '1'){
				capability = capability.trim()+ " Host";
			}
			if (j == 6 && arr[i] == '1') {
				capability = capability.trim()+ " IGMP";
			}
			if (j == 7 && arr[i] == '1') {
				capability = capability.trim()+ " Repeater ";
			}
			j++;
		}
		return capability;
	}
	
	/**
	 * True when the address begins with 127 or 128, or when the whole address matches the local
	 * address used as a regular expression.
	 */
	public boolean checkOwnAddress(String localIp, String entAddress){
		String pattern = "^(127|128)|^"+localIp+"$";
		Pattern ptn = Pattern.compile(pattern);
		Matcher m = ptn.matcher(entAddress);
		return m.find();
	}

	/**
	 * Delegates to OpManagerUtil.NUMBERPATTERN, which must match the whole string.
	 */
	public boolean isNumeric(String value) {
		if(OpManagerUtil.NUMBERPATTERN.matcher(value).matches()) {
			return true;
		}else {
			return false;
		}
    }
	
	/**
	 * Takes the second line of the text and returns what follows its first colon, trimmed.
	 * Example: "header\nAddress: 00 11 22" gives "00 11 22"; a second line without a colon is
	 * returned whole and trimmed.
	 */
	public String getFdbAddressValue(String tagString){
		String[] str = tagString.split("\n");
		String returnString = str[1];
		int index = returnString.indexOf(":");
		return str[1].substring(index+1).trim();
	}
	
    /**
     * Filters the caller's set in place and returns that same set: nulls, devices already in the
     * map's list from mapIdVsDeviceList, and router interface addresses are removed. A null set
     * gives null.
     */
    public Set removeElems(long mapId,Set nextDevices,Set routerIntf) throws Exception{
    	Set deviceList = mapIdVsDeviceList.get(mapId);
    	if(nextDevices == null) {
    		return null;
    	}
    	nextDevices.remove(null);
		if(deviceList != null){
			nextDevices.removeAll(deviceList);
		}
		if(routerIntf != null){
			nextDevices.removeAll(routerIntf);
		}
		return nextDevices;
    }
    
    /**
     * Builds a parent-to-children map from forwarding entries and keeps only direct children. Each
     * child that is itself a parent has its children removed from the parent's set. Example: A to
     * B, C, D, E with B to D and C to E leaves A with B and C. A parent with two or more such
     * children is recorded, and removeSubParentInLoop then removes it from those children's sets.
     */
    public Map<String,Set<String>> getElemsAfterRemoved(Set<Map> fdbMapping){
    	Map<String,Set<String>> fromEndNodes = new HashMap<String,Set<String>>();
    	try{
    		Set<String> valueSet;
    		Map<String,Set<String>> maxSubParent = new HashMap<String,Set<String>>();
    		Set compEndNodes;
    		Set tempSet;
    		String fromAddress;
    		String endAddress;
    		/**
    		 * Collect the from and endnodes address.
    		 */
    		for(Map fdbMap : fdbMapping){
    			// Entries with the same fromAddress merge into one set, so duplicate pairs
    			// collapse.
    			fromAddress = (String) fdbMap.get("fromAddress");
    			endAddress = (String) fdbMap.get("endAddress");
    			compEndNodes = fromEndNodes.get(fromAddress);
    			if(compEndNodes == null){
    				tempSet = new HashSet();
    				tempSet.add(endAddress);
    				fromEndNodes.put(fromAddress, tempSet);
    			}
    			else{
    				compEndNodes.add(endAddress);
    				fromEndNodes.put(fromAddress, compEndNodes);
    			}
    		}
    		/**
    		 * Get the common parents and their subparents.
    		 */
    		for(Map.Entry<String,Set<String>> entry : fromEndNodes.entrySet()){
    			valueSet = entry.getValue();
    			Set<String> removeSet = new HashSet<String>();
    			Set maxSubparentSet = new HashSet();
    			int count=0;
    			for(String value : valueSet){
    				// Sets are trimmed in place while the outer loop runs, so a parent reached
    				// later sees child sets already reduced by earlier parents, and HashMap
    				// iteration order decides which parent goes first.
    				if(fromEndNodes.containsKey(value)) {
    					++count;
    					removeSet.addAll(fromEndNodes.get(value));
    					maxSubparentSet.add(value);
    				}
    				// Recording starts only once a second child-parent is found, and the same set
    				// object is put again for each later one, so the final entry holds all
    				// child-parents of that parent.
    				if(count > 1){
    					if((maxSubparentSet != null) && (!maxSubparentSet.isEmpty())){
    						maxSubParent.put(entry.getKey(), maxSubparentSet);
    					}
    				}
    			}
    			// removeSet holds the children of every child-parent, so grandchildren stop
    			// appearing as direct children of this parent.
    			valueSet.removeAll(removeSet);
    		}
    		/**
    		 * The common parent will be the only parent of the subparent and it shall be removed from the others. 
    		 */
    		if((maxSubParent != null) && (!maxSubParent.isEmpty())){
    			// Only needed when some parent had two or more child-parents; otherwise the
    			// trimmed map is returned as is.
    			fromEndNodes = removeSubParentInLoop(maxSubParent,fromEndNodes);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		return fromEndNodes;
    }
    
    /**
     * For each recorded parent, removes the parent's address from each of its child-parents' sets,
     * so a two-way link between them keeps only the parent-to-child direction. Works in place on
     * fromEndNodes and returns it; errors are printed.
     */
    public Map removeSubParentInLoop(Map<String,Set<String>> maxSubParent,Map<String,Set<String>> fromEndNodes){
    	try{
    		Set<String> valueSet;
    		String key;
    		Set<String> toRemoveSet;
				for(Map.Entry<String,Set<String>> entry : maxSubParent.entrySet()){
					valueSet = entry.getValue();
					key = entry.getKey();
					toRemoveSet = new HashSet<String>();
					for(String value : valueSet){
						// Every value here was a key of fromEndNodes when it was recorded, so the
						// lookup finds a set to edit in place.
						toRemoveSet = fromEndNodes.get(value);
						toRemoveSet.remove(key);
						fromEndNodes.put(value,toRemoveSet);
					}
				}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		return fromEndNodes;
    }
    
    /**
     * Decides whether an edge from fromAddress to endAddress is skipped during discovery. Checks
     * run in order: LLDP system names are decided by the name check alone; then the subnet range,
     * reachability for ARP entries, multiple addresses, edges already seen in either direction,
     * and self-edges. A kept edge is recorded in completedMaps.
     */
    public boolean toSkipThis(long mapId,String fromAddress,String endAddress,Set completedMaps,boolean isArp){

    	 getMapConfigProps(mapId);
    	// For an LLDP system name the answer is whether that name already exists, so the subnet,
    	// reachability and duplicate checks below are not reached.
    	if(isLLDPSysName(mapId, endAddress)){
    		boolean exist = isSysNameExist(mapId, endAddress, false);
			OpManagerLogger.printLog(1,"Is LLDP SysName = true & is sysname exist = "+exist+"for fromAddress - "+fromAddress+"and endAddress - "+endAddress);
			return exist;
		}
    	if(!isInTheSubnetRange(mapId, endAddress)){
    		return true;
    	}
		// Reachability is only tested for ARP entries, through the shared singleton rather than
		// this.
		if(isArp && !l2Util.isDeviceReachable(mapId, endAddress)) {
			return true;
		}
		if(isMultipleIPAddress(mapId, endAddress) || completedMaps.contains(endAddress+"_"+fromAddress) || completedMaps.contains(fromAddress+"_"+endAddress) || endAddress.equals(fromAddress)) {
			return true;
		}
		// Adding here makes the first sighting of a pair count, so later repeats are skipped.
		completedMaps.add(fromAddress+"_"+endAddress);
		return false;
    }


    /**
     * Flattens a map's stored configuration into nested maps: configuration fields, a list of
     * subnet ranges, visual properties, protocol numbers, and credential names. The configuration
     * row must be present, since its fields are read without a null check.
     */
    public Map getCompleteL2Configuration(String mapName) throws DataAccessException {
    	DataObject dObj=Layer2DBHandler.getInstance().getCompleteL2Configuration(mapName);
    	Row confRow=dObj.getRow(Layer2Constants.LAYER2CONFIGURATION);
    	Map l2Config = new HashMap();
    	Map<String,Object> configMap = new HashMap<String,Object>();
    	configMap.put("mapId", confRow.get("MAPID"));
    	configMap.put("mapName", confRow.get("MAPNAME"));
    	configMap.put("seedDevice", confRow.get("SEEDDEVICE"));
    	configMap.put("scheduleInterval",confRow.get("SCHEDULEINTERVAL"));
    	configMap.put("autoDependency", confRow.get("AUTODEPENDENCY"));
    	configMap.put("autoDiscovery", confRow.get("AUTODISCOVERY"));
    	l2Config.put("LAYER2CONFIGURATION", configMap);
    	Iterator subnetItr = dObj.getRows(Layer2Constants.LAYER2SUBNETCONFIGURATION);
    	List<Map> subnetList = new ArrayList<Map>();
    	while (subnetItr.hasNext()) {
    		Row subnetRow = (Row) subnetItr.next();
    		Map<String,Object> subnetMap = new HashMap<String,Object>(3);
    		subnetMap.put("startIp", subnetRow.get("STARTIP"));
    		subnetMap.put("endIp", subnetRow.get("ENDIP"));
    		subnetMap.put("subnetMask", subnetRow.get("SUBNETMASK"));
    		subnetList.add(subnetMap);
    	}
    	l2Config.put("LAYER2SUBNETCONFIGURATION", subnetList);
    	Row visualRow=dObj.getRow(Layer2Constants.LAYER2VISUALPROPS);
    	Map<String,Object> visualMap = getVisualProps(visualRow);
    	l2Config.put("LAYER2VISUALPROPS", visualMap);
    	List<Integer> protList = new ArrayList<Integer>();
    	Iterator<Row> protItr = dObj.getRows(Layer2Constants.LAYER2PROTOCOLMAPPING);
    	while (protItr.hasNext()) {
    		Row protRow = protItr.next();
    		protList.add((Integer) protRow.get("PROTOCOL"));
    	}
    	// Credential names are joined with commas, the separator added before every name but the
    	// first. Example: "a" and "b" give "a,b". The StringBuilder itself, not a String, is
    	// stored under CredentialManager.
    	StringBuilder credStr = new StringBuilder();
        String prefix = "";
        Map<String,Object> credMap = new HashMap<String,Object>();
        Iterator<Row> ite = dObj.getRows("CredentialManager");
        while(ite.hasNext()) {
            Row credRow = ite.next();
            credStr.append(prefix); prefix = ","; //No I18N
            credStr.append(credRow.get("CREDENTIALNAME"));
        }
        credMap.put("CredentialManager", credStr);
        l2Config.put("CredentialManager", credMap);
        l2Config.put("LAYER2PROTOCOLMAPPING", protList);
        return l2Config;
    }

    /**
     * Returns null when the map has no visual-properties row.
     */
    public Map getVisualProps(Long mapId) throws DataAccessException {
        DataObject dObj=Layer2DBHandler.getInstance().getVisualProps(mapId);
        if (!dObj.isEmpty()) {
            return getVisualProps(dObj.getRow(Layer2Constants.LAYER2VISUALPROPS));
        }
        return null;
    }

    public boolean updateVisualProps(Long mapId, Properties visualProps) throws DataAccessException {
        return Layer2DBHandler.getInstance().updateVisualProps(mapId, visualProps);
    }

    /**
     * Picks the zoom column by layout: radial and balloon layouts have their own columns and any
     * other layout name updates NODELINKZOOM.
     */
    public boolean updateLayer2Zoom(Long mapId, String layout , double zoomVal) throws DataAccessException {
        String columnName = "";
        if (layout.equals(Layer2Constants.RADIALTREE)) {
            columnName = "RADIALZOOM";
        }else if (layout.equals(Layer2Constants.BALLOONTREE)) {
            columnName = "BALLOONZOOM";
        }else {
            columnName = "NODELINKZOOM";
        }
        return Layer2DBHandler.getInstance().updateLayer2Zoom(mapId, columnName, zoomVal);
    }

    /**
     * Copies one visual-properties row into a map. Zoom entries are added only when their column
     * is non-null, so readers must allow for missing zoom keys.
     */
    Map getVisualProps(Row mapRow) {
        Map visualProps = new HashMap();
        visualProps.put("mapId", (Long) mapRow.get("MAPID")); 
        visualProps.put("layOut", (String) mapRow.get("LAYOUT"));
        visualProps.put("radialRadius",(Integer) mapRow.get("RADIALRADIUS"));
        if (mapRow.get("RADIALZOOM") != null) {
            visualProps.put("radialZoom",(Double) mapRow.get("RADIALZOOM"));
        }
        visualProps.put("balloonRadius",(Integer) mapRow.get("BALLOONRADIUS"));
        if (mapRow.get("BALLOONZOOM") != null) {
            visualProps.put("balloonZoom",(Double) mapRow.get("BALLOONZOOM"));
        }
        visualProps.put("orientation", (String) mapRow.get("ORIENTATION"));
        visualProps.put("depthSpace", (Integer) mapRow.get("DEPTHSPACE"));
        visualProps.put("siblingSpace",(Integer) mapRow.get("SIBLINGSPACE"));
        visualProps.put("subtreeSpace", (Integer) mapRow.get("SUBTREESPACE"));
        if (mapRow.get("NODELINKZOOM") != null) {
            visualProps.put("nodeLinkZoom",(Double) mapRow.get("NODELINKZOOM"));
        }
        return visualProps;
    }
    /**
     * Writes the map as an XML download with a Header element, one MapSymbol per device and one
     * MapLink per parented link. It returns false when the map has no discovered mapping or
     * building fails. Device coordinates come from getDiscoveredLayer2Mapping, so this call can
     * also compute and store a layout.
     */
    public boolean exportToVisio(Long mapId, HttpServletResponse response, HttpServletRequest request)throws Exception
    {
       
        try {
            Map mapEntry = getDiscoveredLayer2Mapping(mapId);
            if (mapEntry == null || mapEntry.isEmpty()) {
                return false;
            }
            String mapName = getL2MapName(mapId);
            Map mapDetails = (Map) mapEntry.get("mapDetails");
            // XmlUtil's document builder is used to create the empty document that the symbols and
            // links are appended to.
            DocumentBuilder docBuilder = XmlUtil.getSafeDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element root = doc.createElement("VisioModuleInputFile");
            response.setContentType("text/xml;charset=UTF-8");
            doc.appendChild(root);
            Element Elm = doc.createElement("Header");
            root.appendChild(Elm);
            Elm.setAttribute("FileName", "OpManagerGenVisioInputFile" + new Date());
            Elm.setAttribute("FileType", "OpManagerGeneratedVisioInput");
            Elm.setAttribute("StartDate", new Date() + "");
            Elm.setAttribute("StartTime", new Date() + "");
            Elm.setAttribute("SoftwareVersion", "1.0");
            Elm.setAttribute("MapName", mapName);
            appendMapSymbol(mapDetails, doc, root);
            appendMapLink(mapDetails, doc, root);
            // The download file name is encoded for the requesting browser's user agent before it
            // goes into the Content-Disposition header.
            String fileName = APIUtil.getInstance().getEncodedFileName(request.getHeader("user-agent"), mapName + ".xml"); //No I18N
            response.setHeader("Content-Disposition","attachment;filename=\"" + fileName+"\"");
            // When NmsUtil.isMSPProbe is set, the document is serialized through a JAXP
            // Transformer onto the response writer, with external DTD and stylesheet access turned
            // off and output indented. Errors in that branch are printed and the method still
            // returns true.
            if (NmsUtil.isMSPProbe) {
                try {
                    TransformerFactory tf = TransformerFactory.newInstance();
                    tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                	tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                    PrintWriter os = response.getWriter();
                    String charSet = "UTF-8";//No I18N
                    Transformer trans = tf.newTransformer();
                    trans.setOutputProperty(OutputKeys.INDENT, "yes");//No I18N 
                    trans.setOutputProperty(OutputKeys.ENCODING, charSet !=null? charSet :"ISO-8859-1");//No I18N
                    DOMSource domSource = new DOMSource(doc.getDocumentElement());
                    trans.transform(domSource, new StreamResult(os));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The default branch writes through ConvertToAndFromXML straight to the response
                // output stream in UTF-8.
                ConvertToAndFromXML.getInstance().saveDocument(doc, response.getOutputStream(), "UTF-8"); //No I18N
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * One MapSymbol element per device, carrying the names, icon path and the xVal and yVal
     * coordinates stored in the device Properties.
     */
    private void appendMapSymbol(Map props, Document doc, Element root) {
        Map<String,String> visioIconMap = getVisioIconMap();
            List<Properties> devProp = (List) props.get("deviceProperties");
            for (Iterator<Properties> prop = devProp.iterator(); prop.hasNext();) {
                Properties msProp = prop.next();
                Element mapSymbolElm = doc.createElement("MapSymbol");
                root.appendChild(mapSymbolElm);
                String dispName = msProp.getProperty("sysName"); //No I18N
                // Long names are shortened to fixed widths: 20 or more characters keep 17 plus
                // "...", and 10 or more keep 7 plus "...". Example: "core-switch-building-7" gives
                // "core-switch-build..." and "core-sw...".
                String smartName = dispName.length() >= 20 ? dispName.substring(0, 17) + "..." : dispName;
                String compactName = dispName.length() >= 10 ? dispName.substring(0, 7) + "..." : dispName;
                String name = msProp.getProperty("endnodename");
                String category = msProp.getProperty("category");
                String type = msProp.getProperty("type");
                mapSymbolElm.setAttribute("displayName",dispName);
                mapSymbolElm.setAttribute("smartName",smartName);
                mapSymbolElm.setAttribute("iconName", getVisioIconName(category,type,visioIconMap));
                mapSymbolElm.setAttribute("pinY",msProp.getProperty("yVal"));
                mapSymbolElm.setAttribute("pinX", msProp.getProperty("xVal"));
                mapSymbolElm.setAttribute("menuName", "null");
                mapSymbolElm.setAttribute("label", dispName);
                mapSymbolElm.setAttribute("smartLabel", smartName);
                mapSymbolElm.setAttribute("objName", msProp.getProperty("endnodename"));
                mapSymbolElm.setAttribute("compactName", compactName);
                mapSymbolElm.setAttribute("groupName", "null");
                mapSymbolElm.setAttribute("objType", "-1");
                mapSymbolElm.setAttribute("mapName", "TopoMap.netmap");  //No I18N
                mapSymbolElm.setAttribute("name", name);
            }
    }
    /**
     * Writes one MapLink per link that has a source address, indexing devices by endnodeaddress to
     * find the destination's display name.
     */
    private void appendMapLink(Map props, Document doc, Element root) {
        List<Properties> devList = (List) props.get("deviceProperties");
        Map devMap = new HashMap();
        // A later device with the same address replaces an earlier one in the index.
        for (Properties devProp : devList) {
            devMap.put(devProp.getProperty("endnodeaddress"), devProp);
        }
        List<Properties>linkList = (List) props.get("linkProperties");
        for(Iterator<Properties> prop=linkList.iterator();prop.hasNext();){
            Properties msProp = prop.next();
            String parentName = msProp.getProperty("source"); //No I18N
            String name = msProp.getProperty("destination");
            Properties devProp = (Properties) devMap.get(name);
            // The destination is looked up before the empty-source test, so each link's
            // destination must be present in the device list.
            String dispName = devProp.getProperty("sysName");
            String smartName = dispName.length()>=20?dispName.substring(0, 17)+"..."  :dispName;
                // The seed device's own link has an empty source and produces no element.
                if ((parentName != null) && !(parentName.trim().isEmpty())) {
                    Element mapLinkElm = doc.createElement("MapLink");
                    root.appendChild(mapLinkElm);
                    mapLinkElm.setAttribute("objName", "IF-"+dispName);
                    mapLinkElm.setAttribute("smartName", name+"_"+parentName);
                    mapLinkElm.setAttribute("compactName", smartName);
                    mapLinkElm.setAttribute("name", name+"_"+parentName);
                    mapLinkElm.setAttribute("intfDisplayName", msProp.getProperty("ifname"));
                    mapLinkElm.setAttribute("thickness", "2");  //No I18N
                    // The source attribute carries the link's destination address and dest carries
                    // its source.
                    mapLinkElm.setAttribute("source", name);
                    mapLinkElm.setAttribute("displayName", name+"_"+parentName);
                    mapLinkElm.setAttribute("dest", parentName);
                    mapLinkElm.setAttribute("smartLabel", name+"_"+parentName);
                    mapLinkElm.setAttribute("desc", msProp.getProperty("ifname"));
                    mapLinkElm.setAttribute("label", name+"_"+parentName);
                    mapLinkElm.setAttribute("mapName", "TopoMap.netmap");
                    mapLinkElm.setAttribute("viewType","NetworkMap");
                    mapLinkElm.setAttribute("parentName",parentName);
                }
            }
    }
    /**
     * Maps category and device type to an icon path. Only server and desktop categories look at
     * the type: Windows types are matched by substring in the order vista, 95, 2000, xp, 2003, nt,
     * 98, so "Windows 2000 NT" gives the win2k icon. Other categories use their own entry or the
     * pc icon.
     */
    private String getVisioIconName(String categoryName,String type,Map<String, String>visioIconMap){
        String imageName = visioIconMap.get(categoryName.toLowerCase());
            if (categoryName.toLowerCase().equals("server") || categoryName.toLowerCase().equals("desktop")) {
                if (type.toLowerCase().startsWith("win")) {
                    if (type.toLowerCase().indexOf("vista") != -1) {
                        return visioIconMap.get("winVista");
                    }
                    if (type.toLowerCase().indexOf("95") != -1) {
                        return visioIconMap.get("win95");
                    }
                    if (type.toLowerCase().indexOf("2000") != -1) {
                         return visioIconMap.get("win2k");
                    }
                    if (type.toLowerCase().indexOf("xp") != -1) {
                         return visioIconMap.get("winxp");
                    }
                    if (type.toLowerCase().indexOf("2003") != -1) {
                         return visioIconMap.get("win2003");
                    }
                    if (type.toLowerCase().indexOf("nt") != -1) {
                         return visioIconMap.get("winnt");
                    }
                    if (type.toLowerCase().indexOf("98") != -1) {
                         return visioIconMap.get("win98");
                    }
                    return visioIconMap.get("windows");
                }
                if (type.toLowerCase().indexOf("linux") != -1) {
                    return visioIconMap.get("linux");
                } else if (type.toLowerCase().indexOf("solaris") != -1) {
                    return visioIconMap.get("solaris");
                }
            }
        // Unknown categories, and server or desktop types matching none of the tests, fall back to
        // the category's icon or the pc icon.
        return (imageName != null) ? imageName : visioIconMap.get("pc");
    }
    /**
     * Built fresh on every call; keys are lower-case category names plus the Windows, Linux and
     * Solaris type keys used by getVisioIconName.
     */
    private Map<String,String> getVisioIconMap(){
        Map<String,String> visioIconMap = new HashMap<String,String>();
        visioIconMap.put("router","/images/router.png");
        visioIconMap.put("switch","/images/switch.png");
        visioIconMap.put("firewall", "/images/firewall.png");
        visioIconMap.put("printer", "/images/printer.png");
        visioIconMap.put("pc", "/images/pc.png");
        visioIconMap.put("linux","/images/linux.png");
        visioIconMap.put("solaris","/images/solaris.png");
        visioIconMap.put("win95","/images/win95.png");
        visioIconMap.put("win2k","/images/win2k.png");
        visioIconMap.put("winnt","/images/winnt.png");
        visioIconMap.put("winxp","/images/winxp.png");
        visioIconMap.put("win98","/images/win98.png");
        visioIconMap.put("win2003","/images/win2003.png");
        visioIconMap.put("winVista","/images/winVista.png");
        visioIconMap.put("windows","/images/windows.png");
        return visioIconMap;
    }
    /**
     * Uses the stored layout, and keeps stored coordinates unless they are incomplete.
     */
    public Map getDiscoveredLayer2Mapping(Long mapId) throws Exception {
        return getDiscoveredLayer2Mapping(mapId, null);
    }

    /**
     * Overrides the layout name only; stored coordinates are kept when complete.
     */
    public Map getDiscoveredLayer2Mapping(Long mapId, String layOut) throws Exception {
        return getDiscoveredLayer2Mapping(mapId, layOut, false);
    }

    /**
     * Passes false for both update flags, so stored coordinates are used when complete.
     */
    public Map getDiscoveredLayer2Mapping(Long mapId,String layOut, boolean isL2ToBV) throws Exception {
    	return getDiscoveredLayer2Mapping(mapId, layOut, isL2ToBV, false,false);
    }

    /**
     * Builds the device and link lists for a map and attaches coordinates. The seed device is node
     * 1 with parent_id 0, and each mapping row gets the next id. Stored coordinates for the chosen
     * layout are used unless updateLayoutProps is set or any device lacks them; otherwise all
     * three layouts are recomputed through getResponseWithCoordinates. Returns null when the map
     * has no mapping data.
     */
    public Map getDiscoveredLayer2Mapping(Long mapId, String layOut, boolean isL2ToBV,boolean isUpdate, boolean updateLayoutProps) throws Exception {
        String mapName = getL2MapName(mapId);
        DataObject mappingDO = Layer2DBHandler.getInstance().getLayer2Mapping(mapName);
        DataObject devicePropsdObj = Layer2DBHandler.getInstance().getLayer2DeviceProps(mapId);
        // An empty mapping DataObject ends here with null, before the configuration row is read.
        if (mappingDO.isEmpty()) {
            return null;
        }
        // Inventory details per IP address replace stored names, categories and types, and supply
        // the monitoring status and object id.
        Map<String, Map<String,String>> ipVsDeviceDetails = OpManagerDBUtil.getInstance().getIpVsDeviceDetails();
        List notMonitoredDev = OpManagerDBUtil.getInstance().getNotMonitoredDevices();
        Map responseMap = new HashMap();
        Map resp = new HashMap();
        String seedDevice = "";
        Row mappingRow = null;
        Map<String, Integer> entityMapping = new HashMap();
        List deviceList = new ArrayList();
        List existingDevices = new ArrayList(); 
        int i;
        List<Properties> device = new ArrayList<Properties>();
        List<Properties> link = new ArrayList<Properties>();
        mappingRow = mappingDO.getRow(Layer2Constants.LAYER2CONFIGURATION);
        seedDevice = mappingRow.get("SEEDDEVICE").toString();
        Row visualRow = mappingDO.getRow(Layer2Constants.LAYER2VISUALPROPS);
        // 0 is the equal comparator
        Criteria crit = new Criteria(new Column(Layer2Constants.LAYER2DEVICEPROPS,"DEVICEADDRESS"),seedDevice,QueryConstants.EQUAL);
        // Only the seed device's stored properties are selected here; the iterator tests for a row
        // and the first match is read through a fresh iterator.
        Iterator devPropItr = devicePropsdObj.getRows(Layer2Constants.LAYER2DEVICEPROPS,crit);
        String deviceType = "Unknown";
        String category = "Unknown";
        String sysName = seedDevice;
        String moName = seedDevice;
        String status = "7";
        long moid = 0;
        resp.put("mapName", mapName);
        resp.put("mapId", mapId);
        // Without a stored row, the seed keeps the "Unknown" type and category and its own address
        // as the name.
        if(devPropItr.hasNext()) {
            Row propRow = (Row) devicePropsdObj.getRows(Layer2Constants.LAYER2DEVICEPROPS,crit).next();
            deviceType = (String) propRow.get("DEVICETYPE");
            category = (String) propRow.get("CATEGORY");
            sysName = (String) propRow.get("SYSNAME");
        }
        // Id 1 is reserved for the seed, so the mapping rows below start at 2.
        i = 1;
        Properties deviceProp = new Properties();
        Properties linkProp = new Properties();
        deviceProp.setProperty("endnodeid", i+ "");
        linkProp.setProperty("endnodeid", i+ "");
        deviceProp.setProperty("category", category);
        deviceProp.setProperty("mapName", mapName); //No i18N
        deviceProp.setProperty("sysName", sysName);
        deviceProp.setProperty("endnodename", seedDevice);
        linkProp.setProperty("destination", seedDevice);
        deviceProp.setProperty("endnodeaddress",seedDevice);
        existingDevices.add(seedDevice);
        linkProp.setProperty("ifname" , "");
        linkProp.setProperty("source" , "");
        deviceProp.setProperty("ifname", "");
        deviceProp.setProperty("parentName", "");
        // When inventory knows the seed, its display name, category and type replace the stored
        // ones wherever they are non-null, and its status and object id are taken.
        Map<String,String> seedDeviceDetails = ipVsDeviceDetails.get(seedDevice);
        if(seedDeviceDetails != null && !seedDeviceDetails.isEmpty()) {
        moName = seedDeviceDetails.get("moName");
	if(moName != null && !moName.trim().equals("")){
		deviceProp.setProperty("moName" , moName);
	}
        String dispName = seedDeviceDetails.get("dispName");
        String cateName = seedDeviceDetails.get("category");
        String dtName = seedDeviceDetails.get("deviceType");
        status = seedDeviceDetails.get("status");
        moid = Long.parseLong(seedDeviceDetails.get("moid"));
        sysName = (dispName == null)?sysName:dispName;
        category = (cateName == null)?category:cateName;
        deviceType = (dtName == null)?deviceType:dtName;
        }
	// A device listed as not monitored gets the same default status as a device missing from
	// inventory.
	if(notMonitoredDev!=null && notMonitoredDev.contains(moid)){
		status = "7";
	}
        deviceProp.setProperty("category", category);
        deviceProp.setProperty("displayname" , sysName);
        deviceProp.setProperty("type" , deviceType);
        deviceList.add(deviceType);
        linkProp.setProperty("parent_id", "0");
        deviceProp.setProperty("parent_id", "0");
        deviceProp.setProperty("status", status);
       	// "discovered" tells the client whether the address exists in the inventory map.
       	deviceProp.setProperty("discovered", (!ipVsDeviceDetails.isEmpty() && ipVsDeviceDetails.containsKey(seedDevice))?"true":"false");
        device.add(deviceProp);
        link.add(linkProp);
        entityMapping.put(mappingRow.get("SEEDDEVICE").toString(), i);
        // Ids follow row order and are keyed by end address, so a repeated address keeps the id of
        // its last row. Example: end addresses X, Y, X give Y 3 and X 4, and id 2 is unused.
        Iterator<Row> itr = mappingDO.getRows(Layer2Constants.LAYER2MAPPING);
        while(itr.hasNext()) {
            mappingRow=itr.next();
            String s = mappingRow.get("ENDNODEADDRESS").toString();
            i++;
            entityMapping.put(s, i);
        }
        OpManagerLogger.printLog(4,  "Layer2Util EntityMapping::::"+entityMapping); //No I18N
        // A second pass over the same rows builds one link per row but only one device per
        // distinct end address.
        Iterator<Row> mappingItr = mappingDO.getRows(Layer2Constants.LAYER2MAPPING);
        while(mappingItr.hasNext()) {
            mappingRow = mappingItr.next();
            deviceProp = new Properties();
            linkProp = new Properties();
            status = "7";
            moid = 0;
            String endNodeAddress = mappingRow.get("ENDNODEADDRESS").toString();
            // A null from-address becomes an empty source, which has no id and gives parent_id -1.
            String parentName = mappingRow.get("FROMNODEADDRESS")!=null?mappingRow.get("FROMNODEADDRESS").toString():"";
            String ifName = mappingRow.get("IFNAME").toString();
            linkProp.setProperty("source", parentName);
            linkProp.setProperty("endnodeid", entityMapping.get(endNodeAddress)+"");
            linkProp.setProperty("destination", endNodeAddress);
            linkProp.setProperty("ifname" , ifName);
            // A source address that is neither the seed nor an end node has no id, so the link and
            // device get parent_id -1.
            Integer parentId = entityMapping.get(parentName);
            if(parentId == null) {
                parentId=-1;
            }
            linkProp.setProperty("parent_id", parentId+"");
            link.add(linkProp);
            // Repeated end addresses still add their link above but skip the device entry, so a
            // device's parent and interface come from its first row.
            if(existingDevices.contains(endNodeAddress)) {
                continue;
            }else {
                existingDevices.add(endNodeAddress);
            }
            // Stored properties are found through the mapping row's related row; without one, the
            // end address serves as its name and the type and category stay "Unknown".
            Row devicePropsRow = mappingDO.getRow(Layer2Constants.LAYER2DEVICEPROPS, mappingRow);
            deviceType = "Unknown";
            category = "Unknown";  
            moName = endNodeAddress;
            sysName = mappingRow.get("ENDNODEADDRESS").toString();
            if(devicePropsRow != null) {
                deviceType = (String) devicePropsRow.get("DEVICETYPE");
                category = (String) devicePropsRow.get("CATEGORY");
                sysName = (String) devicePropsRow.get("SYSNAME");
            }
            deviceProp.setProperty("endnodeid", entityMapping.get(endNodeAddress) + "");
            deviceProp.setProperty("category", category);
            deviceProp.setProperty("sysName", sysName);
            deviceProp.setProperty("endnodename", endNodeAddress);
            deviceProp.setProperty("endnodeaddress", endNodeAddress);
            deviceProp.setProperty("mapName", mapName);
            deviceProp.setProperty("mapId", String.valueOf(mapId));
			// The same inventory override as for the seed; status and object id were reset at the
			// top of the loop, so no values carry over from the previous device.
			Map<String,String> endDeviceDetails = ipVsDeviceDetails.get(endNodeAddress);
			if(endDeviceDetails != null && !endDeviceDetails.isEmpty()) {
			moName = endDeviceDetails.get("moName");
			if(moName != null && !moName.trim().equals("")){
				deviceProp.setProperty("moName" , moName);
			}
			String dispName = endDeviceDetails.get("dispName");
			String cateName = endDeviceDetails.get("category");
			String dtName = endDeviceDetails.get("deviceType");
			status = endDeviceDetails.get("status");
			moid = Long.parseLong(endDeviceDetails.get("moid"));
			sysName = (dispName == null)?sysName:dispName;
			category = (cateName == null)?category:cateName;
			deviceType = (dtName == null)?deviceType:dtName;
			}
			if(notMonitoredDev!=null && notMonitoredDev.contains(moid)){
				status = "7";
			}
            deviceProp.setProperty("displayname" , sysName);
            deviceProp.setProperty("category", category);
            deviceProp.setProperty("type" , deviceType);
            deviceList.add(deviceType);
            deviceProp.setProperty("parent_id", parentId+"");
            deviceProp.setProperty("ifname" , ifName);
            deviceProp.setProperty("parentName", parentName);
            deviceProp.setProperty("status", status);
           	deviceProp.setProperty("discovered", (!ipVsDeviceDetails.isEmpty() && ipVsDeviceDetails.containsKey(endNodeAddress))?"true":"false");
            device.add(deviceProp);
        }

        // The device list is passed through Layer2DBHandler.getDeviceIcon together with the type
        // list collected in the same order.
        responseMap.put("deviceProperties", Layer2DBHandler.getInstance().getDeviceIcon(device , deviceList));
        responseMap.put("linkProperties", link);
        OpManagerLogger.printLog(1, "Layer2 Discovery Output: "+responseMap);
        // A layout passed by the caller overrides the stored one for this response only; it is not
        // saved here.
        Map<String,Object> visualProps = getVisualProps(visualRow);
        if (layOut != null) {
            visualProps.put("layOut", layOut);
        }
        visualProps.put("updateLayout", updateLayoutProps);
        Map<String,Properties> coordinates = new HashMap<String, Properties>();
        // With updateLayoutProps the empty map is kept, which forces new layouts below.
        if(!updateLayoutProps) {
           coordinates = Layer2DBHandler.getInstance().getLayoutCoordinates(mapId, (String)visualProps.get("layOut"));
        }
        // Stored coordinates are merged into each device until one device has none; that stops the
        // merge and forces a recomputation.
        if(coordinates != null && !coordinates.isEmpty()){
        	List<Properties> devList = (List<Properties>) responseMap.get("deviceProperties");
        	for(Properties prop : devList){
        		if(coordinates.containsKey(prop.getProperty("endnodename")) && (coordinates.get(prop.getProperty("endnodename"))!=null)){
        			prop.putAll(coordinates.get(prop.getProperty("endnodename")));
        		}else{
        			isUpdate=true;
        			break;
        		}
        	}
        }
        // A null or empty coordinate set, or any device without coordinates, recomputes and stores
        // layouts instead of answering from storage.
        if(coordinates == null || coordinates.isEmpty() || isUpdate){
            return getResponseWithCoordinates(responseMap, visualProps, mapId);
        }else{
            // The zoom value for the selected layout is added only when stored; a layout name
            // outside the three constants gets no zoom.
            String selLayOut = (String)visualProps.get("layOut");
            resp.put("layout",selLayOut);
            if(selLayOut.equals(Layer2Constants.RADIALTREE) && visualProps.get("radialZoom") != null){
                resp.put("zoomVal", visualProps.get("radialZoom"));
            }else if (selLayOut.equals(Layer2Constants.BALLOONTREE) && visualProps.get("balloonZoom") != null){
                resp.put("zoomVal", visualProps.get("balloonZoom"));
            }else if (selLayOut.equals(Layer2Constants.NODELINK) && visualProps.get("nodeLinkZoom") != null){
                resp.put("zoomVal", visualProps.get("nodeLinkZoom"));
            }
            resp.put("mapDetails", responseMap);
            return resp;
        }
    }

    /**
     * Serializes the device list as a GraphML graph for prefuse: one node per distinct device name
     * with a name, type and size attribute, and one edge from each positive parent_id to the
     * device's endnodeid. Devices with parent_id -1 are left out of the graph.
     */
    public Map getResponseWithCoordinates(Map<String,List> respList, Map visualProps, long mapId) {
        StringBuilder layoutXML = new StringBuilder();
        layoutXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n\r");
        layoutXML.append("<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\"> \n\r");
        layoutXML.append("<graph edgedefault=\"undirected\"> \n\r"); //No i18N
        layoutXML.append(" <key id=\"name\" for=\"node\" attr.name=\"name\" attr.type=\"string\"/> \n\r");
        layoutXML.append(" <key id=\"type\" for=\"node\" attr.name=\"type\" attr.type=\"string\"/> \n\r");
        layoutXML.append(" <key id=\"size\" for=\"node\" attr.name=\"size\" attr.type=\"int\"/> \n\r");
        Map<String, Integer> ipVsDevice = new LinkedHashMap<String, Integer>();
        Set completedList = new HashSet();
        List<Properties> devLis = (List<Properties>)respList.get("deviceProperties");
        for( Properties prop :  devLis){
            String deviceName=prop.getProperty("endnodename");
            String parent_id = prop.getProperty("parent_id");
            // Devices with an unresolved parent get no node, so they receive no coordinates from
            // the layouts.
            if( "-1".equals(parent_id)) continue;
            if(!completedList.contains(deviceName)){
                layoutXML.append("<node id=").append("\"").append(prop.getProperty("endnodeid")).append("\">");  // NO I18N
                layoutXML.append(" \n\r");
                layoutXML.append("<data key=\"name\">").append(deviceName).append("</data>"); //No I18N
                layoutXML.append("\n\r");
                layoutXML.append("<data key=\"type\">").append("images/ip_network.png").append("</data>"); // No I18N          
                layoutXML.append("\n\r");
                layoutXML.append("<data key=").append("\"size\">").append("100").append("</data>"); //No I18N
                layoutXML.append("\n\r");
                layoutXML.append("</node>");
                layoutXML.append("\n\r");
                completedList.add(deviceName);
            }
        }
        // The seed has parent_id 0 and gets no incoming edge, which leaves it as the tree root.
        for(Properties prop : devLis){ 
            String parent = prop.getProperty("parent_id"); //No I18N
            if( (parent != null) && (Integer.parseInt(parent) > 0)){
                layoutXML.append("<edge source=").append("\"").append(parent).append("\" target=").append("\"").append(prop.getProperty("endnodeid")).append("\"> </edge>");  // NO I18N
                layoutXML.append("\n\r");
            }
        }
        layoutXML.append("</graph> \n\r </graphml>");
        layoutXML.append("\n\r");
        OpManagerLogger.printLog(1,  "The layout graph xml string. \n "+layoutXML.toString());
        // The string is parsed three times in getCoordinates, once per layout.
        return getCoordinates(layoutXML.toString(), respList, visualProps, mapId);
    }

    
    /**
     * Runs all three tree layouts, which also store their coordinates, then merges the selected
     * layout's coordinates into each device. Names other than radial or balloon use the node-link
     * result. Any exception, including a device with no coordinates, is printed and gives null.
     */
    public Map getCoordinates(String xmlString, Map<String,List> respList, Map visualProps, long mapId) {
        try {
            Map<String,Properties> coordinates = new HashMap<String, Properties>();
            Map respMap = null;
            String selLayOut = (String)visualProps.get("layOut");
            double zoom = 0.0;
            // All three layouts are computed on every call, so switching layouts later can use
            // stored coordinates.
            Map<String,Properties> radial=getCoordinatesForRadialTree(mapId,respList,visualProps,xmlString);
            Map<String,Properties> balloon=getCoordinatesForBalloonTree(mapId,respList,visualProps,xmlString);
            Map<String,Properties> node=getCoordinatesForNodeLink(mapId,respList,visualProps,xmlString);
            if(selLayOut.equals(Layer2Constants.RADIALTREE)){
                coordinates.putAll(radial);
                zoom = (visualProps.get("radialZoom") != null) ? (Double)visualProps.get("radialZoom") :0.0;
            }else if(selLayOut.equals(Layer2Constants.BALLOONTREE)){
                coordinates.putAll(balloon);
                zoom = (visualProps.get("balloonZoom") != null) ? (Double)visualProps.get("balloonZoom") :0.0;
            }else{
                coordinates.putAll(node);
                zoom = (visualProps.get("nodeLinkZoom") != null) ? (Double)visualProps.get("nodeLinkZoom") :0.0;
            }
            // An empty layout result means there is nothing to place, so the caller gets null.
            if(coordinates == null || coordinates.isEmpty()){
                return null;
            }
            List<Properties> devList = (List<Properties>) respList.get("deviceProperties");
            // Each device's coordinates are merged into its Properties in place, so the caller's
            // list now carries xVal and yVal.
            for(Properties prop : devList){
                prop.putAll(coordinates.get(prop.getProperty("endnodename")));
            }
            respMap = new HashMap();
            respMap.put("layout", selLayOut);
            // A zoom of 0.0, which is also the value used when no zoom is stored, omits the
            // zoomVal key.
            if(zoom != 0.0)
            	respMap.put("zoomVal", zoom);
            respMap.put("mapName", getL2MapName(mapId));
            respMap.put("mapId", mapId);
            respMap.put("mapDetails", respList);
            return respMap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs the layout and returns coordinates keyed by node name, shifted so every x and y is at
     * least 25. The smallest coordinate, capped at 0, is subtracted: nodes at x -40 and 10 get 25
     * and 75, and all-positive coordinates are only moved by 25.
     */
    public Map getCoordinatesForLayout(ActionList layout, Visualization vis)throws Exception{
        Display d = new Display(vis); // create a new Display with the visualization

        // The draw action sizes nodes from their size attribute before the layout runs; then the
        // method waits, because prefuse actions run asynchronously.
        vis.putAction("layout", layout);
        vis.run("draw");
        vis.run("layout");
        /**
         * waiting till the  cell position value is found for all nodes
         */
        waitTillFindCellPosition(vis);
        Iterator it = vis.getGroup("graph.nodes").tuples();
        // Both minima start at 0, so only negative coordinates move the drawing.
        double addX = 0, addY = 0;
        while(it.hasNext()) {
            VisualItem item = (VisualItem)it.next();
            double x=item.getX();
            double y=item.getY();
            if(x < addX){
            	addX = x;
            }
            if(y < addY){
            	addY = y;
            }
        }
        Map<String,Properties> deviceName2NodeIdMap = new HashMap<String,Properties>();
        it = vis.getGroup("graph.nodes").tuples();
        while(it.hasNext()) {
            VisualItem item = (VisualItem)it.next();
            Properties prop=new Properties();
            // Two nodes with the same name keep only the last one's coordinates.
            prop.setProperty("xVal", (item.getX()-addX+25)+"");
            prop.setProperty("yVal", (item.getY()-addY+25)+"");
            deviceName2NodeIdMap.put(item.getString("name"), prop);

        }
        return deviceName2NodeIdMap;
    }

    /**
     * Computes radial-tree coordinates with the stored radius and saves them in the radial mapping
     * table through addEntriesinDB, whose result is returned. The radius must be present in
     * visualProps.
     */
    public Map getCoordinatesForRadialTree(long mapId,  Map<String,List> respList , Map visualProps , String xmlString) throws Exception{
        Graph graph = new GraphMLReader().readGraph(new ByteArrayInputStream(xmlString.getBytes()));
        Visualization vis = new Visualization();
        vis.add("graph", graph);
        vis.setInteractive("graph.edges", null, false);
        ActionList draw = new ActionList();
        DataSizeAction dsa=new DataSizeAction("graph.nodes","size");
        draw.add(dsa);
        vis.putAction("draw", draw);
        // The layout list runs as a prefuse activity with a 15 ms duration.
        ActionList layout = new ActionList(15L);
        int radialRadius=0;
        String selLayOut = (String)visualProps.get("layOut");
        radialRadius = (Integer) visualProps.get("radialRadius");
        // The table is updated rather than filled only when radial is the selected layout and
        // updateLayout is true.
        boolean isUpdate = Layer2Constants.RADIALTREE.equals(selLayOut)?(Boolean) visualProps.get("updateLayout"):false;
        RadialTreeLayout radialLayOut = new RadialTreeLayout("graph",radialRadius );
        layout.add(radialLayOut);
        layout.add(new RepaintAction());
        Map<String,Properties> radial = getCoordinatesForLayout(layout, vis);
        // The stored coordinates come back from addEntriesinDB and are used as this layout's
        // result.
        radial = Layer2DBHandler.getInstance().addEntriesinDB(mapId, respList, Layer2Constants.LAYER2RADIALTREEMAPPING,radial,isUpdate);
        return radial;
    }

    /**
     * Same steps as the radial tree but with the balloon radius, saving to the balloon mapping
     * table.
     */
    public Map getCoordinatesForBalloonTree(long mapId,  Map<String,List> respList , Map visualProps , String xmlString) throws Exception{
        Graph graph = new GraphMLReader().readGraph(new ByteArrayInputStream(xmlString.getBytes()));
        Visualization vis = new Visualization();
        vis.add("graph", graph);
        vis.setInteractive("graph.edges", null, false);
        ActionList draw = new ActionList();
        DataSizeAction dsa=new DataSizeAction("graph.nodes","size");
        draw.add(dsa);
        vis.putAction("draw", draw);
        String selLayOut = (String)visualProps.get("layOut");
        ActionList layout = new ActionList(15L);
        int balloonRadius=0;
        balloonRadius = (Integer) visualProps.get("balloonRadius");
        // The update flag applies only when balloon is the selected layout.
        boolean isUpdate = Layer2Constants.BALLOONTREE.equals(selLayOut)?(Boolean) visualProps.get("updateLayout"):false;
        BalloonTreeLayout balloonLayOut=new BalloonTreeLayout("graph",balloonRadius );
        layout.add(balloonLayOut);
        layout.add(new RepaintAction());
        Map<String,Properties> balloon = getCoordinatesForLayout(layout, vis);
        balloon  =  Layer2DBHandler.getInstance().addEntriesinDB(mapId, respList, Layer2Constants.LAYER2BALLOONTREEMAPPING,balloon,isUpdate);
        return balloon;
    }

    /**
     * Node-link tree with the stored orientation and depth, sibling and subtree spacing, saved to
     * the node-link mapping table.
     */
    public Map getCoordinatesForNodeLink(long mapId,  Map<String,List> respList , Map visualProps , String xmlString) throws Exception{
        Graph graph = new GraphMLReader().readGraph(new ByteArrayInputStream(xmlString.getBytes()));
        Visualization vis = new Visualization();
        vis.add("graph", graph);  
        vis.setInteractive("graph.edges", null, false);
        ActionList draw = new ActionList();
        DataSizeAction dsa=new DataSizeAction("graph.nodes","size");
        draw.add(dsa);
        vis.putAction("draw", draw); 
        ActionList layout = new ActionList(15L);
        // 0 = left to right, 2 = top to bottom
        int orientation = Layer2Constants.LEFTTORIGHT.equals((String) visualProps.get("orientation")) ? 0 : 2;
        // All three spacings must be present in visualProps, since each is unboxed to an int.
        int depthSpace = (Integer) visualProps.get("depthSpace");
        int siblingSpace = (Integer) visualProps.get("siblingSpace");
        int subtreeSpace = (Integer) visualProps.get("subtreeSpace");
        String selLayOut = (String)visualProps.get("layOut");
        // The update flag applies only when node-link is the selected layout.
        boolean isUpdate = Layer2Constants.NODELINK.equals(selLayOut)?(Boolean) visualProps.get("updateLayout"):false;
        NodeLinkTreeLayout nodeLinkLayOut =new NodeLinkTreeLayout("graph",orientation , depthSpace,siblingSpace,subtreeSpace);
        layout.add(nodeLinkLayOut);
        layout.add(new RepaintAction());
        Map<String,Properties> node = getCoordinatesForLayout(layout, vis);
        node =  Layer2DBHandler.getInstance().addEntriesinDB(mapId, respList, Layer2Constants.LAYER2NODELINKMAPPING,node,isUpdate);
        return node;
    }

    /**
     * Waits until the layout has placed nodes, checking the first and second node of the graph. It
     * returns once either has both x and y non-zero, or at once for an empty graph. Otherwise it
     * checks again every second, up to 60 times, about a minute in all.
     */
    public void waitTillFindCellPosition(Visualization vis){
        try{
            int iter=60;
            while(iter > 0){
                Iterator it = vis.getGroup("graph.nodes").tuples();
                if(!it.hasNext()) {
                    return;
                }
                VisualItem item =(VisualItem)it.next();
                double x=item.getX();
                double y=item.getY();
                // A node counts as placed only when neither coordinate is zero, so a node placed
                // on an axis does not end the wait.
                if(x != 0 && y != 0){
                    return;
                }
                if(it.hasNext()){
                    item =(VisualItem)it.next();
                    x=item.getX();
                    y=item.getY();
                    if(x != 0 && y != 0){
                        return;
                    }
                }
                Thread.sleep(1000);
                iter--;
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Creates a synthetic map for testing layouts: a configuration seeded with the first address
     * of a fixed range, default visual properties, one subnet, and a generated tree of mapping
     * rows. Returns false when no rows were generated or an exception occurs.
     */
    public boolean simulateAndInsert(String mapName, int numberOfLevels, int numberOfNodesPerParent) {
        try{
            String startIp="10.0.0.1";
            String endIp = "10.50.0.255";
            // The address list must hold at least one more entry than the tree has end nodes,
            // since entries are consumed in order.
            List deviceList = getDeviceList(startIp, endIp);
            // The first address of the range becomes the seed device and the root of the generated
            // tree.
            long mapId = Layer2DBHandler.getInstance().addLayer2Configuration(mapName, (String)deviceList.get(0), 1000, true, false);
            DataObject dObj = new WritableDataObject();
            Layer2DBHandler.getInstance().addDefaultVisualProps(mapId, dObj);
            Layer2DBHandler.getInstance().addSubnetConfiguration(mapId, startIp, startIp, "255.255.255.0", dObj); //No I18N
            Layer2DBHandler.getInstance().addDOToDB(dObj);
            // The tree is built from the same address list whose first entry became the seed, so
            // its root matches the stored seed device.
            DataObject mappingDO = constructDOForMap(mapId, numberOfLevels, numberOfNodesPerParent, deviceList);
            if (mappingDO.isEmpty()) {
                return false;
            }
            Layer2DBHandler.getInstance().addDOToDB(mappingDO);
            return true;
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Generates a tree level by level: each node of the current level gets a properties row and
     * numberOfNodesPerParent children taken in order from deviceList. With 2 levels and 3 children
     * per parent, 3 plus 9 mapping rows and 4 properties rows result; the last level's nodes get
     * no properties row.
     */
    private DataObject constructDOForMap(long mapId, int numberOfLevels, int numberOfNodesPerParent, List deviceList) throws DataAccessException{
        int currPos=0;
        DataObject dObj = new WritableDataObject();
        List dupList = new ArrayList();
        dupList.add((String)deviceList.get(currPos));
        ArrayList nodeList =  new ArrayList();
        // The list of nodes created by one level becomes the parent list for the next.
        for(int i=0; i < numberOfLevels; i++){
            if(!nodeList.isEmpty()){
                dupList = (List)nodeList.clone();
            }
            nodeList.clear();
            for(Object node:dupList){
                String upNode = node.toString();
                Row mapPrRow = new Row(Layer2Constants.LAYER2DEVICEPROPS);
                mapPrRow.set("MAPID", mapId); //No I18N
                mapPrRow.set("DEVICEADDRESS", upNode); //No I18N
                mapPrRow.set("CREDENTIALID", -1); //No I18N
                mapPrRow.set("SYSOID", -1); //No I18N
                mapPrRow.set("SYSNAME", upNode+"simulated"); //No I18N
                mapPrRow.set("SYSDESCR", upNode+"simulated"); //No I18N
                // Odd levels are given a switch category and even levels, including the root, a
                // router category.
                if(i%2 != 0) {
                    mapPrRow.set("DEVICETYPE", "HP Switch J8698A"); //No I18N
                    mapPrRow.set("CATEGORY", "Switch"); //No I18N
                }else {
                    mapPrRow.set("DEVICETYPE", "Cisco 2801"); //No I18N
                    mapPrRow.set("CATEGORY", "Router"); //No I18N
                }
                dObj.addRow(mapPrRow);
                // currPos walks deviceList once across all levels, so every child address is
                // distinct.
                for(int j=0; j < numberOfNodesPerParent; j++){
                    currPos++; 
                    String enNode = (String)deviceList.get(currPos);
                    Row mapRow = new Row(Layer2Constants.LAYER2MAPPING);
                    mapRow.set("MAPID", mapId); //No I18N
                    mapRow.set("FROMNODEADDRESS", upNode); //No I18N
                    mapRow.set("IFINDEX",j); //No I18N
                    mapRow.set("IFNAME", j+"simulated"); //No I18N
                    mapRow.set("ENDNODEADDRESS", enNode); //No I18N
                    mapRow.set("ENDPHYSADDRESS", enNode+"simulated"); //No I18N
                    mapRow.set("DISCOVERTYPE","CDP"); //No I18N
                    nodeList.add(enNode);
                    dObj.addRow(mapRow);
                }
            }
        }
        return dObj;
    }

    /**
     * Returns the stored layer-2 links whose two ends are both among the given devices, each with
     * both device names and ids and an interface name. Every address found at either end is also
     * added to countOfDevices. Errors are printed and give null, and a list without devices ends
     * that way too.
     */
    public List getLayer2Connections(List addedDevices)throws Exception{

        ResultSet rs=null, rs2 = null;
        PreparedStatement ps = null, ps1 = null;
        try
        {
            List<Properties> toRet = new ArrayList();
            StringBuffer detectDuplicate = new StringBuffer("");
            HashMap<String,List<String>> add_Dev = new HashMap<String,List<String>>();
            List draggedDev = new ArrayList();
            List<String> list=new ArrayList<String>();
            // Each entry must hold "name" and "id"; the name is resolved to an IP address, which
            // keys the name and id for the rows below.
            for(int i=0; i<addedDevices.size(); i++)
            {
                Properties device = (Properties)addedDevices.get(i);
		OpManagerDBUtil.getInstance();
                String devName = OpManagerDBUtil.getIPAddress((String)device.get("name"));
                List<String> devDetails = new ArrayList<String>();
                devDetails.add((String)device.get("name"));
                devDetails.add((String)device.get("id"));
                add_Dev.put(devName,devDetails);
                list.add(devName);
                draggedDev.add(devName);
            }

            // One placeholder per device; the same list fills both IN clauses, so parameters 1 to
            // size bind the from-addresses and size+1 to 2*size the end-addresses.
            int size=draggedDev.size();
            StringBuffer sb=new StringBuffer("Select Distinct FROMNODEADDRESS,ENDNODEADDRESS,IFNAME,IFINDEX from LAYER2MAPPING WHERE FROMNODEADDRESS IN (");
            String allDevice="";
            for(int i=0; i<size; i++)
            {
                allDevice+="?,";
            }
            // Trims the final comma; with no devices the string is empty and this call throws.
            allDevice=allDevice.substring(0,allDevice.length()-1);
            sb.append(allDevice).append(") AND ENDNODEADDRESS IN (").append(allDevice).append(")");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(sb.toString());
            for(int k=0; k<size; k++)
            {
                ps.setString(k+1,(String)draggedDev.get(k));
            }

            for(int l=0; l<size; l++)
            {
                ps.setString(l+size+1,(String)draggedDev.get(l));
            }

            String [] deviceNameArr = list.toArray(new String[list.size()]);

            rs = NmsUtil.relapi.executeQuery(ps);
            int j = 0;
            while(rs.next())
            {
                String fromNodeIP = rs.getString(1);
                String endNodeIP = rs.getString(2);
                // The query already restricts both ends to the given addresses, so each row
                // records both endpoints in countOfDevices before its link is built.
                if(add_Dev.containsKey(fromNodeIP))
                {
                    // The counter restarts at 0 on each call while the map persists, so a later
                    // call overwrites earlier entries key by key; containsValue keeps an address
                    // from being added twice within the map.
                    if(!countOfDevices.containsValue(fromNodeIP)){
                        countOfDevices.put(j, fromNodeIP);
                        j++;
                    }
                    if(add_Dev.containsKey(endNodeIP)){
                        if(!countOfDevices.containsValue(endNodeIP)){
                            countOfDevices.put(j, endNodeIP);
                            j++;
                        }
                        Properties Result = new Properties();

                        List<String> values = add_Dev.get(fromNodeIP);

                        Result.put("FromNode" , values.get(0));
                        Result.put("FromNodeID" , values.get(1));
                        values = add_Dev.get(endNodeIP);
                        Result.put("EndNode" , values.get(0));
                        Result.put("EndNodeID" , values.get(1));
                        long ifIndex = Long.valueOf(rs.getLong(4));
                        // The interface is found by its index and an interface name containing "-"
                        // followed by the from address and another "-".
                        String query = "Select NAME,IFNAME from snmpinterface where IFINDEX = ? and Name like ?";  //NO I18N
                        if(rs2!=null) rs2.close();
                        if(ps1!=null) ps1.close();
                        NmsUtil.relapi.getConnectionPool();
                        ps1 = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
                        ps1.setLong(1, ifIndex);
                        ps1.setString(2, "%-"+fromNodeIP+"-%");
                        rs2 = NmsUtil.relapi.executeQuery(ps1);
                        // Without a matching interface the name from the mapping row is used and
                        // InterfaceName is empty.
                        if(rs2.next()) {
                            Result.put("InterfaceName" , rs2.getString(1));
                            Result.put("IntfName", rs2.getString(2));
                        }else {
                            Result.put("InterfaceName", "");
                            Result.put("IntfName", rs.getString(3));
                        }

                        if(detectDuplicate.indexOf("|"+rs.getString(1)+rs.getString(2)+"|") == -1)
                        {
                            detectDuplicate.append("|"+rs.getString(1)+rs.getString(2)+"|");
                            toRet.add(Result);
                        }
                    }
                    }else if(add_Dev.containsKey(endNodeIP)){
                    if(!countOfDevices.containsValue(endNodeIP)){
                        countOfDevices.put(j, endNodeIP);
                        j++;
                    }
                    }
            }

            return toRet;
              }
        catch(Exception e)
        {
                e.printStackTrace();
        }
        finally
        {
                // Result sets and statements are closed here on both normal and failed paths.
                if(rs!=null) rs.close();
                if(rs2!=null) rs2.close();
                if(ps!=null) ps.close();
                if(ps1!=null) ps1.close();
        }
        return null;
    }
    /**
     * Picks the coordinate table from the layout name, with anything other than node-link or
     * balloon going to the radial table. The update itself is delegated to Layer2DBHandler. A map
     * id of -1 returns false without touching the database.
     */
    public boolean updateLayer2Coordinates(Long mapId,String layout,Map coordinates) throws Exception {
    String tablename = "";
       if (mapId == -1) {
           return false;
       }
       if (layout.equals(Layer2Constants.NODELINK)) {
           tablename = Layer2Constants.LAYER2NODELINKMAPPING;
       }else if (layout.equals(Layer2Constants.BALLOONTREE)) {
           tablename = Layer2Constants.LAYER2BALLOONTREEMAPPING;
       }else {
           tablename = Layer2Constants.LAYER2RADIALTREEMAPPING;
       }
       return Layer2DBHandler.getInstance().updateLayoutEntries(mapId, tablename, coordinates);
    }
    /**
     * Counts distinct addresses gathered so far by getLayer2Connections; the map is shared by all
     * callers of the singleton.
     */
    public int getLayer2DevInBVCount(){
    	return countOfDevices.size();
    }
}
