/*
 * Looks up VLAN data for switches and shapes it for display: it picks a vendor-specific VLAN
 * retriever, finds a working SNMP credential, and walks VLAN tables over SNMP. It also reads
 * managed object, interface and polled-data rows from the database. The SNMP path runs
 * getVlanSnmpDevice to find a credential the switch answers, then getVlanSnmpTarget, then
 * getOidResultMap or getBulkResultMap, which turn a table walk into an index-to-value map. The
 * graph and monitor methods join PolledData with the statistics tables, or read the polled-data
 * cache, to return time series and last collected values.
 */
package com.calvodex.opmanager.server.vlan.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.opmanager.server.util.SnmpCommonUtil;
import com.calvodex.opmanager.server.util.SnmpDevice;
import com.calvodex.opmanager.server.vlan.discovery.VlanDiscoveryParams;
import com.calvodex.opmanager.server.vlan.discovery.VlanRetriever;
import com.me.opmanager.server.cache.PolledDataCache;
import com.me.opmanager.server.cache.PolledDataCacheHandler;
import com.me.opmanager.server.cache.PolledDataCacheUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Process-wide helper reached only through getInstance; the private constructor fills the shared
 * vendor-to-retriever table and loads the topology API once.
 */
public class VlanUtil {

    /**
     * Volatile so that a thread skipping the synchronized block in getInstance sees a fully
     * constructed instance.
     */
    private static volatile VlanUtil util=null;
    /**
     * Static map from vendor name to retriever class name, filled once by the constructor and read
     * by getVlanRetriever.
     */
    private static final Map<String,String> VLANRETRIERVERS=new HashMap();
    /**
     * Set by initTopoAPI during construction; stays null if the API lookup throws.
     */
    TopoAPI topoAPI=null;

    /**
     * Double-checked locking: the unsynchronized null test keeps later calls cheap, and the second
     * test inside the lock stops two racing threads from each building an instance.
     */
    public static VlanUtil getInstance()
    {
        if(util==null){
            synchronized(VlanUtil.class){
                util=util==null? new VlanUtil():util;
            }
        }
        return util;
    }

    private VlanUtil() {
        VLANRETRIERVERS.put("DEFAULT", "com.calvodex.opmanager.server.vlan.discovery.DefaultVlanRetriever");
        VLANRETRIERVERS.put("Cisco", "com.calvodex.opmanager.server.vlan.discovery.CiscoVlanRetriever");
        VLANRETRIERVERS.put("Force10 Networks", "com.calvodex.opmanager.server.vlan.discovery.Force10VlanRetriever");
        VLANRETRIERVERS.put("3Com", "com.calvodex.opmanager.server.vlan.discovery.HP3ComVlanRetriever");
        Collections.unmodifiableMap(VLANRETRIERVERS);
        // Runs after the vendor table is filled, so a failed topology lookup is only logged and
        // never blocks retriever lookup.
        initTopoAPI();
    }

    /**
     * Initializes the TopoAPI
     */
    private void initTopoAPI(){
        try{
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        }catch(Exception ex){
            OpManagerLogger.printErr(1, "VlanUtil: Error Occurred while loading topo api  : ", ex);
        }
    }


    /**
     * Builds a retriever by reflection from the vendor table, passing params to its constructor;
     * returns null after logging if the class can't be loaded or built.
     */
    public VlanRetriever getVlanRetriever(String vendorName,VlanDiscoveryParams params) {
        try {
            String className = VLANRETRIERVERS.get(vendorName);
            // Any vendor name missing from the table, including null, falls back to the DEFAULT
            // retriever, so there is always a class name to load.
            if (className == null) {
                className = VLANRETRIERVERS.get("DEFAULT");
            }
            Object args[] = new Object[]{params};
            Class cArgs[] = new Class[]{VlanDiscoveryParams.class};
            Class classObject = Class.forName(className);
            // Each retriever class must have a public constructor taking exactly one
            // VlanDiscoveryParams; without one getConstructor throws and the catch returns null.
            VlanRetriever vlanRetriever = (VlanRetriever) classObject.getConstructor(cArgs).newInstance(args);
            return vlanRetriever;
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "VlanUtil: Error Occurred while getting Vlan Retriever  : ", ex);
            return null;
        }
    }

    public DataObject getSnmpCredDO(String[] credential) throws Exception {
        DataObject snmpCredDO = CredentialsUtil.getInstance()
                .getSnmpCredentialDO(credential);
        return snmpCredDO;
    }

    public DataObject getSnmpCredDO(long moId) throws Exception {
        DataObject snmpCredDO = CredentialsUtil.getInstance()
                .getSnmpCredDetailsDO(moId);
        return snmpCredDO;
    }

    /**
     * Tries each CredentialManager row in turn, builds an SnmpDevice for it aimed at
     * switchAddress, and returns the first one for which checkSnmpCredential yields a sysObjectID;
     * returns null when none answers.
     */
    public SnmpDevice getVlanSnmpDevice(String switchAddress, DataObject credentialDO) throws Exception {
        Iterator<Row> itr = credentialDO.getRows("CredentialManager");
        while (itr.hasNext()) {
            Row credMRow = itr.next();
            SnmpDevice snmpDevice = new SnmpDevice();
            snmpDevice.setId((Long) credMRow.get("CREDENTIALID"));
            snmpDevice.setName((String) credMRow.get("CREDENTIALNAME"));
            snmpDevice.setTargetHost(switchAddress);
            // A SnmpCredentialDetails row child of this credential is taken first and sets version
            // 1 with community, port, timeout and retries; only when it is absent is the v3 row
            // consulted.
            Row snmpV2Row = credentialDO.getRow("SnmpCredentialDetails", credMRow);
            if (snmpV2Row != null) {
                snmpDevice.setVersion(1);
                snmpDevice.setTargetPort(Integer.parseInt(snmpV2Row.get("PORT").toString()));
                snmpDevice.setCommunity((String) snmpV2Row.get("READCOMMUNITY"));
                snmpDevice.setTimeout((Integer) snmpV2Row.get("TIMEOUT"));
                snmpDevice.setRetries((Integer) snmpV2Row.get("RETRIES"));
            } else {
                Row snmpV3Row = credentialDO.getRow("SNMPV3CREDENTIALDETAILS", credMRow);
                // A credential with neither a SnmpCredentialDetails nor a SNMPV3CREDENTIALDETAILS
                // row ends the whole search with null, without trying the remaining credentials.
                if(snmpV3Row==null)
                    return null;
                snmpDevice.setVersion(3);
                snmpDevice.setTargetPort(Integer.parseInt(snmpV3Row.get("PORT").toString()));
                snmpDevice.setTimeout((Integer) snmpV3Row.get("TIMEOUT"));
                snmpDevice.setRetries((Integer) snmpV3Row.get("RETRIES"));
                snmpDevice.setUserName((String) snmpV3Row.get("USERNAME"));
                snmpDevice.setContextName((String) snmpV3Row.get("CONTEXTNAME"));

                String authPriv = null;

                // The security level follows which protocols are set: both auth and priv give 3,
                // auth alone gives 1, no auth protocol gives 0, and the priv protocol is only read
                // when an auth protocol exists.
                if (((authPriv = (String) snmpV3Row.get("AUTHPROTOCOL")) != null)) {
                    // An auth protocol name outside the four listed leaves the device's auth
                    // protocol unset, but the password is still copied.
                    if (authPriv.equals("MD5")) {
                        snmpDevice.setAuthProtocol(21);

                    } else if (authPriv.equals("SHA")) {
                        snmpDevice.setAuthProtocol(22);
                    } else if (authPriv.equals("SHA-256")) {
                        snmpDevice.setAuthProtocol(23);
                    } else if (authPriv.equals("SHA-512")) {
                        snmpDevice.setAuthProtocol(24);
                    }

                    snmpDevice.setAuthPassword((String) snmpV3Row.get("AUTHPASSWORD"));

                    if ((authPriv = (String) snmpV3Row.get("PRIVPROTOCOL")) != null) {
                        if (authPriv.equals("DES")) {
                            snmpDevice.setPrivProtocol(50);
                        } else if (authPriv.equals("AES-128")) {
                            snmpDevice.setPrivProtocol(49);
                        } else if (authPriv.equals("AES-192")) {
                            snmpDevice.setPrivProtocol(48);
                        } else if (authPriv.equals("AES-256")) {
                            snmpDevice.setPrivProtocol(47);
                        }

                        snmpDevice.setPrivPassword((String) snmpV3Row.get("PRIVPASSWORD"));
                        snmpDevice.setSecurityLevel(new Integer(3).byteValue());
                    } else {
                        snmpDevice.setSecurityLevel(new Integer(1).byteValue());
                    }
                } else {
                    snmpDevice.setSecurityLevel(new Integer(0).byteValue());
                }
            }
            // The credential counts as working only if this probe returns a sysObjectID; otherwise
            // the loop moves on to the next credential row.
            String sysObjId=SnmpCommonUtil.getInstance().checkSnmpCredential(snmpDevice);
            if(sysObjId!=null)
                return snmpDevice;
        }
        return null;
    }

    /**
     * Check if the snmp agent responds for the given oid.
     * @param snmpDevice
     * @param oid
     * @return
     */
    public boolean isVlanMibImplemented(SnmpDevice snmpDevice,String oid) {
        // Decides support with one GETNEXT from oid: the agent implements the table if the next
        // OID it returns still lies under oid.
        SnmpTarget snmpTarget=null;
        try {                
            snmpTarget=getVlanSnmpTarget(snmpDevice);
            SnmpOID snmpOid = new SnmpOID(oid);
            snmpTarget.setSnmpOID(snmpOid);
            SnmpVarBind varbind = snmpTarget.snmpGetNextVariableBinding();
            if(varbind==null){
                return Boolean.FALSE;
            }
            SnmpOID nextOID = varbind.getObjectID();
            // A GETNEXT past the end of the requested table returns an OID from a later subtree,
            // which is how an empty or missing table is detected.
            if (!SnmpTarget.isInSubTree(snmpOid, nextOID)) {
                return Boolean.FALSE;
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "VlanUtil: Error Occurred while finding vlan implementation  : ", ex);
        }finally{
            if(snmpTarget!=null){
                // Released in finally so the target's resources are freed on the false returns and
                // on exceptions as well.
                snmpTarget.releaseResources();
            }
        }
        return Boolean.TRUE;
    }
    /**
     * Thin wrapper so all VLAN SNMP targets are built the same way by SnmpCommonUtil from the
     * device settings.
     */
    public SnmpTarget getVlanSnmpTarget(SnmpDevice snmpDevice) {
        SnmpTarget vlanSnmpTarget = SnmpCommonUtil.getInstance().getSnmpTarget(snmpDevice);
        return vlanSnmpTarget;
    }

    /**
     * For SNMPv1 - returns index versus oid value.
     * For SNMPv2 &v3 - returns index versus all oid value's separated by comma
     * @param snmpTarget
     * @param oid
     * @return
     */
    public Map<String,String> getOidResultMap(SnmpTarget snmpTarget,String oid){
        // Keyed by the table index left after the OID prefix (or as snmpGetAllList reports it),
        // with the column value; stays empty on failure.
        Map<String,String> portVsVlanIndex=new HashMap();
        try{
            snmpTarget.setObjectID(oid);
            // A target reporting version 0 is walked with snmpGetAllList, whose rows pair an index
            // with a value; other versions go through getBulkResultMap, where values sharing an
            // index are comma-joined.
            if(snmpTarget.getSnmpVersion()==0){
                String[][] result=snmpTarget.snmpGetAllList();
                if(result==null) {
                    return portVsVlanIndex;
                }
                for(int i=0;i<result.length;i++){
                    // Rows with a null index or value are skipped rather than stored as null map
                    // entries.
                    if(result[i][0]==null || result[i][1]==null) {
                        continue;
                    }
                    portVsVlanIndex.put(result[i][0],result[i][1]);
                }
            }else{
                portVsVlanIndex=getBulkResultMap(snmpTarget,new String[]{oid});
            }
        }catch(Exception ex){
            // Any exception returns the map as filled so far, so callers get partial results
            // rather than an error.
            ex.printStackTrace();
        }
        return portVsVlanIndex;
    }


     /**
     * Walks the given oids using GETBULK and returns index versus the values of the
     * first oid, multiple values for the same index separated by comma.
     * @param snmpTarget
     * @param oidList
     * @return
     */
    public Map<String,String> getBulkResultMap(SnmpTarget snmpTarget,String[] oidList){
       // The walk starts at the root OIDs; each GETBULK asks for up to 50 repetitions per OID.
       snmpTarget.setObjectIDList(oidList);
        snmpTarget.setMaxRepetitions(50);
        Map<String,String> resultMap=new HashMap();
        int maxLen=0;
        // rootOIDs keeps the starting OIDs, since oidList is later pointed at the last OID fetched
        // and can no longer be used for the subtree test.
        String[] rootOIDs=oidList; //oidList is replaced while walking, keep the roots for the subtree check
        // Only the last column is checked against its root to decide whether a row is still inside
        // the table; column 0 supplies the stored index and value.
        int lastOidLength=oidList.length - 1;
        while(true){
            boolean isInSubTree=true;
            SnmpVarBind[][] varBinds=snmpTarget.snmpGetBulkVariableBindings();
        
        // A null answer or any SNMP error code ends the walk and returns what has been collected
        // so far.
        if(varBinds==null || snmpTarget.getErrorCode()!=0){
            return resultMap;
        }
        // Rows past the first incomplete one are ignored, so the checks below only touch fully
        // filled rows.
        maxLen=getCollectedRowCount(varBinds,oidList.length);
        if(maxLen==0) {
            return resultMap;
        }
        // Checking only the final row first lets a whole page be accepted in one step when even
        // its last row is still inside the table.
        SnmpVarBind lastVarBind=varBinds[maxLen - 1][lastOidLength];
        String lastOidToCheck=rootOIDs[lastOidLength];
        if(lastVarBind.getErrindex()==0){//Last Variable Bind is perfect
            SnmpOID lastOID = varBinds[maxLen-1][lastOidLength].getObjectID();
            // Example: a 120-row table walked 50 at a time gives two full pages, each added whole,
            // then a third page whose first 20 rows are added before the row-by-row loop below
            // hits the first row outside the subtree and stops.
            if(SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[lastOidLength]), lastOID)){
                for (int i=0;i<maxLen;i++) {
                    addToResultMap(resultMap, varBinds[i][0].getObjectID().toString(),varBinds[i][0].getVariable().toString(),lastOidToCheck);
                }
                // The next GETBULK restarts from column 0's last OID, so from here on a single OID
                // is requested.
                oidList=new String[1];
                oidList[0]=varBinds[maxLen - 1][0].getObjectID().toString();
                snmpTarget.setObjectIDList(oidList);
                continue;
            }else{
                // Adds rows until the first one outside the subtree or carrying an error index;
                // here the last row always fails, so the walk ends.
                for( int j=0;j<maxLen;j++){
                    if(SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[lastOidLength]), varBinds[j][lastOidLength].getObjectID()) && varBinds[j][lastOidLength].getErrindex() == 0){
                        addToResultMap(resultMap, varBinds[j][0].getObjectID().toString(),varBinds[j][0].getVariable().toString(),lastOidToCheck);                        
                    }else{
                        isInSubTree=false;
                        break;
                    }
                }
              }
         }else{
            // The last varbind carries an error index, so the row-by-row check below always fails
            // by the last row and the loop ends after this page.
            for( int j=0;j<maxLen;j++){
                if(SnmpTarget.isInSubTree(new SnmpOID(rootOIDs[lastOidLength]), varBinds[j][lastOidLength].getObjectID()) && varBinds[j][lastOidLength].getErrindex() == 0){
                    addToResultMap(resultMap, varBinds[j][0].getObjectID().toString(),varBinds[j][0].getVariable().toString(),lastOidToCheck);                        
                }else{
                    isInSubTree=false;
                    break;
                }
            }
         }
        // Leaving the loop here returns the collected map; in the full-page case the continue
        // above skips this test.
        if(!isInSubTree){
           break;
        }
      }
        return resultMap;
    }

    
    /**
     * Stores value under the part of key after the oid prefix and its dot; a value already stored
     * for the same index is appended after the new one with a comma.
     */
    private void addToResultMap(Map<String,String> resultMap,String key,String value,String oid){
        // Example: oid "1.2.3" and key "1.2.3.10.4" give keyIndex 5, and substring(6) yields the
        // index "10.4".
        int keyIndex=key.indexOf(oid)+oid.length();
        key=key.substring(keyIndex+1);
        String val=resultMap.get(key);
        // If "7" is already stored and "9" arrives for the same index, the entry becomes "9,7".
        if(val!=null) {
            value=value+','+val;
        }
        resultMap.put(key, value);
    }

    /**
     * Scans the rows of the GETBULK answer ([row][column]) and stops at the first row in which any
     * of the first noOfVarBinds columns is null. An exception while indexing a shorter row ends the
     * scan the same way.
     */
    private int getCollectedRowCount(SnmpVarBind[][] varBinds,int noOfVarBinds) {
      // An empty answer returns 0, so callers stop without reading any rows.
      int maxLen=0;
         for (int i=0;i<varBinds.length;i++) {
            try{
                // maxLen is raised before the row is inspected, and stepped back when the row
                // turns out incomplete, so it always counts complete rows only.
                maxLen=i+1;
                boolean nullVarBindFound = false;
                for (int cnt=0;cnt<noOfVarBinds;cnt++) {
                    if (varBinds[i][cnt] == null) {
                        nullVarBindFound = true;
                        break;
                    }
                }
                if (nullVarBindFound) {
                    // Example: three rows with a null in row index 2 set maxLen to 3 and then back
                    // to 2.
                    maxLen--;
                    break;
                }
            }catch(Exception ex){
                // A row shorter than noOfVarBinds throws while indexing and is excluded the same
                // way as a row holding a null.
                maxLen--;
                break;
            }
         }
         return maxLen;
    }

    /**
     * Returns moName and moId for the first node whose IP address or DNS name equals name; the map
     * stays empty when nothing matches or the query fails.
     */
    public Map<String,Object> getManagedObjectProps(String name){
        Map<String,Object> moProps=new HashMap();
        PureServerUtils.getDatabaseName();
        // Both placeholders get the same value, so one lookup string can be either an IP address
        // or a DNS name.
        String query = "select ManagedObject.NAME,ManagedObject.MOID from ManagedObject, Node, TopoObject WHERE ManagedObject.NAME=Node.NAME and ManagedObject.NAME=TopoObject.NAME and (TopoObject.IPADDRESS = ? OR Node.DNSNAME=?)";
        PreparedStatement ps=null;
        ResultSet rs=null;
        try{
            ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1, name);
            ps.setString(2, name);
            rs = NmsUtil.relapi.executeQuery(ps);
            if(rs.next()){
                moProps.put("moName",rs.getString("NAME"));
                moProps.put("moId",rs.getLong("MOID"));
            }
        }catch(Exception ex){
            OpManagerLogger.printErr(1, "VlanUtil: Error Occurred while getting mo details  : ", ex);
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return moProps;
    }

     /**
      * Returns name, moId and both interface speeds for each interface of parentName whose ifIndex
      * is in ifIndexList.
      */
     public List<Properties> getVlanInterfaceDetails(String parentName,List<Integer> ifIndexList){
         List<Properties> intfList=new ArrayList();
         StringBuilder strBuilder=new StringBuilder();
         boolean temp=false;
         for(Integer ifIndex:ifIndexList){
             // Puts a comma before every index but the first, so [3, 7, 12] becomes "3,7,12"
             // inside the IN clause.
             strBuilder=temp?strBuilder.append(","):strBuilder;
             strBuilder.append(ifIndex);
             temp=true;
         }
         // The index list goes straight into the SQL text because an IN list can't be bound as one
         // parameter; only Integer values reach it.
         String query = "select si.name, si.ifspeedin, si.ifspeedout, mo.moid from SnmpInterface si inner join ipaddress ip on ip.name=si.name inner join ManagedObject mo on mo.name=si.name where ip.parentnode=? and si.ifindex in ("+strBuilder.toString()+")";
         PreparedStatement ps=null;
         ResultSet rs=null;
         try{
            ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1, parentName);
            rs = NmsUtil.relapi.executeQuery(ps);
             while(rs.next()){
                 Properties props=new Properties();
                 props.put("name",rs.getString("name"));
                 // Numeric columns are stored as Long objects in the Properties, so readers must
                 // cast them rather than call getProperty.
                 props.put("moId",rs.getLong("moid"));
                 props.put("ifSpeedIn",rs.getLong("ifspeedin"));
                 props.put("ifSpeedOut",rs.getLong("ifspeedout"));
                intfList.add(props);
            }
         }catch(Exception ex){
            OpManagerLogger.printErr(1, "VlanUtil: Error Occurred while getting vlan interface details  : ", ex);
        }finally{
             OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
         }
        return intfList;
     }

     /**
      * Returns every ifIndex mapped to the named VLAN through VlanInfoMappingDetails; empty when
      * none is mapped or the query fails.
      */
     public List<Integer> getIfIndexesForVlan(String vlanName){
         List<Integer> ifIndexList=new ArrayList();
         String query="select ifindex from VlanInfoMappingDetails map inner join VlanInfo info on info.name=map.name where info.name=?";
         PreparedStatement ps=null;
         ResultSet rs=null;
         try{
             ps = NmsUtil.relapi.getPreparedStatement(query);
             ps.setString(1, vlanName);
             rs = NmsUtil.relapi.executeQuery(ps);
             while(rs.next()){
                 ifIndexList.add(rs.getInt("ifindex"));
             }
         }catch(Exception ex){
            OpManagerLogger.printErr(1, "VlanUtil: Error Occurred while gettimg ifindex for vlans  : ", ex);
         }finally{
             OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
         }
         return ifIndexList;
     }

     /**
      * Returns graphProps, xyTitles and graphData.
      * @param vlanName
      * @param graphName
      * @param period
      * @param startDate
      * @param endDate
      * @return
      * @throws Exception
      */
     public Map getVlanGraphData(String vlanName,String graphName,String period,Date startDate,Date endDate) throws Exception{
         // For VLAN graphs the polled-data name equals the graph name, and instance names are
         // replaced by the VLAN display labels.
         return getGraphData(vlanName,graphName,graphName,period,startDate,endDate,getInstanceDispMap());
     }


    /**
     * Builds graphProps and xyTitles, chooses the statistics tables covering the time range, then
     * reads every value of the polled data named GRAPHNAME under MONAME as time-ordered series per
     * instance.
     */
    public Map getGraphData(String MONAME, String GRAPHNAME,
                String policyName, String period, Date startDate,
                Date endDate,Map instanceDispMap) throws Exception {
            String STATSQUERY;
            Map toReturn = new HashMap();
            // graphProps must carry a "unit" entry; it becomes the y-axis title after the fixed
            // "time" x-axis title.
            Map<String,Object> graphProps=new VlanPDManager().getGraphProps(GRAPHNAME);
            toReturn.put("graphProps",graphProps);
            //For x & y axis
            List unitMap=new ArrayList();
            unitMap.add("time");
            unitMap.add((String)graphProps.get("unit"));
            toReturn.put("xyTitles", unitMap);
        
            Properties toReturnFromGetTime = new Properties();

            // Explicit dates are used only when both are given; otherwise the period alone sets
            // the range.
            if (startDate != null && endDate != null) {
                toReturnFromGetTime = APIUtil.getInstance().getTimeForGraph(period, startDate,
                        endDate);
            } else {
                toReturnFromGetTime = APIUtil.getInstance().getTimeForGraph(period);
            }

            long startTime = Long.valueOf(toReturnFromGetTime.getProperty("startTime"))
                    .longValue();
            long endTime = Long.valueOf(toReturnFromGetTime.getProperty("endTime"))
                    .longValue();
            List tableList = null;
            long currTime = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            cal.set(java.util.Calendar.HOUR, 0);

            cal.set(java.util.Calendar.MINUTE, 0);
            cal.set(java.util.Calendar.SECOND, 0);

            // Table choice: hourly tables when running as MSP central and the start lies inside
            // the cleanup window for type 2; today's raw table for a recent start with no period
            // or "Today"; otherwise the tables named by ReportUtil for the range.
            if (NmsUtil.isMSPCentral
                    && startTime > currTime - DataMgmtHandler.getInstance().getCleanupInterval(2)) {
                tableList = DynamicTableHandler.getInstance().getTables(
                        "STATSDATA_HOURLY", startTime, endTime);
            } else if (startTime > currTime
                    - DataMgmtHandler.getInstance().getCleanupInterval(1)
                    && (period == null || period.equals("") || period
                            .equalsIgnoreCase("Today"))) {
                tableList = new ArrayList();
                tableList.add(ReportUtil.getInstance().getTodayRawTableName());
            } else {
                String tableName = ReportUtil.getInstance().getTable(startTime,
                        endTime);
                tableList = DynamicTableHandler.getInstance().getTables(
                        tableName, startTime, endTime);
            }
            PreparedStatement statsDataValuesPS = null;
            STATSQUERY = "";
            // With several tables each becomes a bounded SELECT joined by UNION ALL, so one query
            // spans the whole range.
            if ((tableList != null) && (tableList.size() > 1)) {// Table List > 1
                for (Iterator itr = tableList.iterator(); itr.hasNext();) {

                    if (STATSQUERY.equals("")) {
                        STATSQUERY = "(SELECT pollid,INSTANCE,TTIME,VAL from "
                                + itr.next() + " where ttime>=" + startTime
                                + " and ttime<=" + endTime + ") ";
                    } else {
                        STATSQUERY += " UNION ALL (SELECT pollid,INSTANCE,TTIME,VAL from "
                                + itr.next()
                                + " where ttime>="
                                + startTime
                                + " and ttime<=" + endTime + ") ";
                    }
                }
            } else if ((tableList != null) && (tableList.size() == 1)) {// Table list =1
                STATSQUERY = "(SELECT pollid,INSTANCE,TTIME,VAL from "
                        + tableList.get(0) + " where ttime>=" + startTime
                        + " and ttime<=" + endTime + ") ";
            } else {
                // No tables for the range returns an empty map, without graphProps or xyTitles.
                return new HashMap();
            }

            // Joining on PolledData keeps only rows of this parent object and polled-data name;
            // ordering by ttime keeps each series in time order.
            String query = "select VAL,TTIME,INSTANCE FROM PolledData pd INNER JOIN ("
                    + STATSQUERY
                    + ") as statsdatatable on statsdatatable.pollid=pd.id and pd.parentobj=? and pd.name=? order by ttime";
            ResultSet statsDataValuesRS = null;
            try {
                NmsUtil.relapi.getConnectionPool();
                statsDataValuesPS = ConnectionPool.getInstance().getRestAPIConnection()
                        .prepareStatement(query);
                statsDataValuesPS.setString(1, MONAME);
                statsDataValuesPS.setString(2, GRAPHNAME);
                statsDataValuesRS = APIDBUtil.getInstance().getResultSet(statsDataValuesPS);
                Map map = new LinkedHashMap();
                List list = null;
                Long[] dataArr = null;
                while (statsDataValuesRS.next()) {
                    String instance = statsDataValuesRS.getString(3);
                    // Instance names are replaced by their display labels; an instance missing
                    // from the map is grouped under a null key.
                    instance=(String)instanceDispMap.get(instance);
                    dataArr = new Long[2];
                // Removing and re-inserting moves the instance to the end of the LinkedHashMap, so
                // series come out ordered by the time each instance last appeared.
                if (map.containsKey(instance)) {
                        list = (List)map.remove(instance);
                    } else {
                        list = new ArrayList();
                    }
                    // Each point is a two-element Long array holding time then value.
                    dataArr[0] = Long.valueOf(statsDataValuesRS.getLong(2));//Time
                    dataArr[1] = Long.valueOf(statsDataValuesRS.getLong(1));//Val
                    list.add(dataArr);
                    map.put(instance, list);
                }
                List dataList=new ArrayList();
                // Each series becomes a map with "seriesname" and "data" entries, the list of
                // points gathered above.
                Iterator itr = map.keySet().iterator();
                while(itr.hasNext()){
                    Map seriesMap=new LinkedHashMap();
                    String seriesName=(String)itr.next();
                    seriesMap.put("seriesname",seriesName);
                    seriesMap.put("data",map.get(seriesName));
                    dataList.add(seriesMap);
                }
                toReturn.put("graphData",dataList);
            } finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(
                        statsDataValuesRS, statsDataValuesPS);
            }
            return toReturn;
        }

        /**
         * Maps raw instance names to localized labels for received, transmitted and total bytes
         * and for receive and transmit utilization.
         */
        private Map getInstanceDispMap() {
            Map map = new HashMap();
            map.put("inOctets",NmsUtil.GetString("webclient.device.vlan.rxbytes"));
            map.put("outOctets",NmsUtil.GetString("webclient.device.vlan.txbytes"));
            map.put("totalOctets",NmsUtil.GetString("webclient.device.vlan.rxtxbytes"));
            map.put("inUtil",NmsUtil.GetString("webclient.device.vlan.rxutil"));
            map.put("outUtil",NmsUtil.GetString("webclient.device.vlan.txutil"));
            return map;
        }



   /**
    * Returns graphName, unit, displayName, period and the last collected value and time for each vlan monitor.
    * @param vlanName
    * @return
    */
   public List<Map<String,Object>> getVlanMonitorProps(String vlanName){
       // For each VLAN monitor defined by VlanPDManager, combines its graph properties, the
       // polling period from PolledData and the last collected value and time.
       List<Map<String,Object>> monitorsList=new ArrayList();
       try {
         ManagedObject obj = getManagedObject(vlanName);
         // MSP central reads the current hourly statistics tables; otherwise today's raw table for
         // the VLAN's probe is used.
         String statsTableName = NmsUtil.isMSPCentral ? DynamicTableHandler.getInstance().getCurrentHourlyStatsTables() : ReportUtil.getInstance().getTodayRawTableName(obj.getProbeID());
         Map<String, Map<String,Object>> lastCollectedValues = getLastCollectedValues(vlanName, statsTableName);
         Map<String, Map<String, Object>> vlanMonitors = new VlanPDManager().getGraphProps();
         Map<String, Map<String,Object>> pdProps = getPolledDataProps(vlanName);
         for (Map.Entry<String, Map<String, Object>> entries : vlanMonitors.entrySet()) {
             Map<String,Object> entry = entries.getValue();
             Map<String,Object> monProp = new HashMap();
             String graphName = (String)entry.get(GraphConstants.GRAPHNAME);
             String oid = (String)entry.get(GraphConstants.OID);

             monProp.put("graphName", graphName);
             monProp.put("unit",(String)entry.get("unit"));
             monProp.put("displayName",(String)entry.get(GraphConstants.DISPLAYNAME));

             Map<String,Object> pdProp = pdProps.get(graphName);
             // A monitor with no PolledData row for this VLAN gets a null period rather than being
             // left out.
             monProp.put("period", pdProp != null ? pdProp.get("period") : null);
             if(lastCollectedValues.get(graphName) != null) {
                 Map<String, Object> dataMap = lastCollectedValues.get(graphName);
                 monProp.put("value", dataMap.get("value"));
                 monProp.put("time", ReportUtil.getInstance().formatDefaultTime((Long)dataMap.get("time")));
             }else {
                 // Monitors with no collected value still appear, with "N/A" for both value and
                 // time.
                 monProp.put("value", "N/A");
                 monProp.put("time", "N/A");
             }
             monitorsList.add(monProp);
         }
       }catch(Exception ex){
           OpManagerLogger.printErr(1, "VlanUtil: Error Occurred while getting VlanMonitorProps for vlan  : ", ex);
         }
       return monitorsList;
   }


   /**
    * Returns period and parentObj for each polled data name of the vlan.
    * @param vlanName
    * @return
    */
   public Map<String,Map<String,Object>> getPolledDataProps(String vlanName){
       // Keyed by polled-data name; a later row with the same name replaces an earlier one. AGENT
       // is stored as "parentObj".
       Map<String,Map<String,Object>> pdProps=new HashMap();
       String query = "SELECT NAME,AGENT,PERIOD,OID FROM PolledData WHERE PARENTOBJ = ? ";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1, vlanName);
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
               Map<String,Object> props=new HashMap();
               String name = rs.getString("NAME");
               String agent = rs.getString("AGENT");
               Long period=rs.getLong("PERIOD");
               String oid = rs.getString("OID");
                props.put("period", period);
                props.put("parentObj",agent);
                pdProps.put(name, props);
            }
        }catch(Exception ex){
          OpManagerLogger.printErr(1, "VlanUtil: Error Occurred while getting PolledDataProps for vlan  : ", ex);
        }finally{
          OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
       return pdProps;
   }

   /**
    * Returns value & time for each graphNames.
    * @param vlanName
    * @param statsTableName
    * @return
    */
   public Map<String, Map<String,Object>> getLastCollectedValues(String vlanName,String statsTableName) {
        // Maps polled-data name to its last value and time, from the polled-data cache when it is
        // enabled or from statsTableName otherwise.
        Map<String, Map<String,Object>> lastRetrivedValue = new HashMap<String, Map<String,Object>>();
        PreparedStatement statsDataValuesPS = null;
        ResultSet statsDataValuesRS = null;
        try {
            String query = null;

            // With the cache on only the identifiers are queried, and values come from
            // PolledDataCacheHandler below.
            if (PolledDataCacheUtil.isCacheEnabled() ) {
                query = "SELECT PolledData.NAME, PolledData.ID, PolledData.PROTOCOL, PolledData.GROUPNAME FROM PolledData WHERE PolledData.PARENTOBJ=?";
            }
            else {
                // The subquery finds each polled data's latest TTIME; joining back on POLLID and
                // TTIME picks the row holding that latest value.
                String subQuery = "(Select PolledData.ID, MAX(TTIME) as MAXTIME from PolledData inner join "+statsTableName+" st on PolledData.ID=st.POLLID and PolledData.PARENTOBJ=? group by PolledData.ID) as maxTimes";

                query = "SELECT PolledData.NAME, PolledData.AGENT, PolledData.OID, A.VAL, A.TTIME  FROM PolledData INNER JOIN " + subQuery + " on PolledData.ID=maxTimes.ID inner join "+statsTableName+" A ON A.POLLID=PolledData.ID AND A.TTIME=maxTimes.MAXTIME";
            }

            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            psStmtValues.add(vlanName);
            psStmtValTypes.add(TopoDBUtil.STRING);

            // The query has one placeholder in either mode, bound to vlanName as a string.
            statsDataValuesRS = TopoDBUtil.getInstance().getResultSet(statsDataValuesPS, query, psStmtValues, psStmtValTypes);
            if (PolledDataCacheUtil.isCacheEnabled() ) {
                while (statsDataValuesRS.next()) {
                    String polledDataName = (statsDataValuesRS.getObject(1) + "");
                    long pollID = statsDataValuesRS.getLong("ID");
                    String protocol = statsDataValuesRS.getString("PROTOCOL");
                    String groupName = statsDataValuesRS.getString("GROUPNAME");
                    PolledDataCache pdc = PolledDataCacheHandler.getInstance().getPolledData(pollID, protocol, groupName);
                    if (pdc != null) {
                        synchronized (pdc) {
                            // Read while holding the cache entry's lock so value and time come
                            // from the same poll; only Long or Double values are kept, so other
                            // cached values are left out.
                            if (pdc.getLastCollectedValue() != null && (pdc.getLastCollectedValue() instanceof Long || pdc.getLastCollectedValue() instanceof Double)) {
                                Map<String,Object> valuesMap=new HashMap(2);
                                valuesMap.put("value", pdc.getLastCollectedValue());
                                valuesMap.put("time", pdc.getLastTimeValue());
                                lastRetrivedValue.put(polledDataName, valuesMap);
                            }
                        }
                    }
                }
            } else {
                while (statsDataValuesRS.next()) {
                    String polledDataName = (statsDataValuesRS.getObject(1) + "");
                    String agent=(statsDataValuesRS.getObject(2)+"");
                    String oid=(statsDataValuesRS.getObject(3)+"");

                    // Without the cache the value and time are stored as the JDBC driver returns
                    // them, without type checks.
                    Map<String,Object> valuesMap=new HashMap(2);
                    valuesMap.put("value", statsDataValuesRS.getObject(4));
                    valuesMap.put("time",statsDataValuesRS.getObject(5));
                    lastRetrivedValue.put(polledDataName, valuesMap);
                }
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "VlanUtil: Error Occurred while getting LastCollectedValues for vlan  : ", ex);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(statsDataValuesRS, statsDataValuesPS);
        }
       return lastRetrivedValue;
   }

   /**
    * Looks the topology API up on every call and returns the managed object for name, or null
    * after logging any failure.
    */
   public ManagedObject getManagedObject(String name){
        TopoAPI topoAPI=null;
        try{
            topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject mObj=topoAPI.getByName(name);
            return mObj;
        }catch(Exception ex){
            OpManagerLogger.printErr(1, "VlanUtil: Error Occurred while fetching topo api  : ", ex);
            return null;
        }
    }

     /**
      * Skips names that can't be resolved, so the result may be shorter than moNames and never
      * contains null.
      */
     public List<ManagedObject> getManagedObjects(List<String> moNames){
       List<ManagedObject> moList=new ArrayList();
       for(String moName:moNames){
           ManagedObject mObj=getManagedObject(moName);
           if(mObj!=null){
               moList.add(mObj);
           }
       }
       return moList;
    }

     public String getMOName(String ipAddress){
        // Only node rows match, and the first matching name is returned; null when no node has
        // this IP address or the query fails.
        String query="select ManagedObject.name from ManagedObject inner join TopoObject on TopoObject .name=ManagedObject.name where isnode='true' and ipaddress=?";
        PreparedStatement ps=null;
        ResultSet rs=null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1, ipAddress);
            rs = NmsUtil.relapi.executeQuery(ps);
            if(!rs.next()){
                return null;
            }
            return rs.getString("name");
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "VlanUtil: Error Occurred while getting Mo Name for ipAddress  : "+ipAddress, ex);
            return null;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
         }
    }

    /**
     * Uses the generic row-status wording, because a null vendor name is not "Cisco".
     */
    public String getVlanRowStatus(int vlanRowStatus) {
        return getVlanRowStatus(vlanRowStatus, null);
    }
    
    /**
     * Cisco maps 1 to 3 to inactive, active and shutdown; other vendors map 1 to 6 to the
     * row-status names listed.
     */
    public String getVlanRowStatus(int vlanRowStatus, String vendorName) {
        if("Cisco".equals(vendorName)) {
            switch(vlanRowStatus) {
                case 1 : return "inactive";
                case 2 : return "active";
                case 3 : return "shutdown";
            }
        } else {
            switch(vlanRowStatus) {
                case 1 : return "active";
                case 2 : return "notInService";
                case 3 : return "notReady";
                case 4 : return "createAndGo";
                case 5 : return "createAndWait";
                case 6 : return "destroy";
            }
        }
            // Any code outside the chosen vendor's range, such as 0 or 7, falls through to
            // "unknown".
            return "unknown";
    }
}
