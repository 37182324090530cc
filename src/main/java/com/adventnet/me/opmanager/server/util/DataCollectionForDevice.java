/*
 * Manages the polling entries (PolledData) that link a device to its performance graphs, and reads
 * back their settings and collected values. Add, remove and edit requests arrive as one Properties
 * per graph. They become PolledData objects handed to the poll API, and threshold objects,
 * adaptive-threshold records and audit entries are kept in step. The read side joins
 * GRAPHTOPOLLMAP with PolledData to build two maps per device: display key to policy name, and
 * display key to poll key. The private getAllDataCollPropsAssociatedWithAgent resolves these
 * through getPolledData into per-graph Properties. Static helpers read today's raw statistics
 * table, the polled-data cache and the VMACHINE and DCObject tables for last values, percentiles
 * and VM state.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdUtil;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.me.opmanager.wireless.topoobject.WLCAPDetails;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.nms.poll.NmsPollException;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.cache.PolledDataCache;
import com.me.opmanager.server.cache.PolledDataCacheHandler;
import com.me.opmanager.server.cache.PolledDataCacheUtil;
import com.me.opstor.performance.testconnection.MonitorInstanceCacheHandler;
import com.me.opstor.utils.SANUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class DataCollectionForDevice{

    /**
     * Singleton reference. getInstance sets it on its first call and returns it afterwards;
     * instance methods rely on the pollAPI handle it carries.
     */
    public static DataCollectionForDevice dataCollForDevice=null;
    /**
     * Poll API handle, resolved once when the instance is built. Every instance method that adds,
     * checks out, modifies, unlocks or removes a PolledData goes through this handle. The static
     * methods do not use it.
     */
    private PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
    /**
     * Database name, read once when the class loads. It is compared case-insensitively with MSSQL,
     * MYSQL and POSTGRESQL to choose SQL syntax. That choice covers the ESCAPE clause of the LIKE
     * criteria and the form of the percentile query.
     */
    private static String database = PureServerUtils.getDatabaseName();
    /**
     * Shared map from audit resource keys to operation ids. The add path appends the value to a
     * string, while the edit path casts it to Long. So the entry used by editAssociationsForDevice
     * must hold a Long.
     */
    Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * Creates the single instance lazily. Because the method is synchronized, two threads making
     * the first call at the same time cannot each build an instance.
     */
    public static synchronized DataCollectionForDevice getInstance(){
        if( dataCollForDevice == null ){
            dataCollForDevice = new DataCollectionForDevice();
        }
        return dataCollForDevice;
    }


    /**
     *Adds the device association specified in the properties.
     */
    public void addAssociationForDevice(String agentName,Properties p) throws Exception {

            // Delegates to addGraphForDevice and drops its boolean. A failure still reaches the
            // caller as the exception that method rethrows.
            addGraphForDevice(agentName,p);
    }

    /**
     *Adds the graph association specified in the properties.
     */

    public boolean  addGraphForDevice(String agentName,Properties assProp) throws Exception {
        // Stays true unless the catch block runs. The finally block writes the audit entry only
        // while it is still true.
        boolean flag=true;
        // Each setting is taken out of assProp with remove rather than read. So the caller's
        // Properties loses these keys after this call, and passing the same object again would
        // find them missing.
        String name=(String)assProp.remove(GraphConstants.GRAPHNAME);
        TopoAPI topo = null;
        Node mo = null;
        Properties auditProps = new Properties();
        String auditDescription="";
        //wlc changes
        String wlcDeviceName = null;
        try{
            // Resolves the device in the topology. The cast requires it to be a Node. A failed
            // lookup or a ClassCastException is printed and rethrown before any poll is added.
            topo = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            ManagedObject agentMO = topo.getByName(agentName);
            mo = (Node)agentMO;
            // Returns details only when the device is an AP. Their report server, the WLC, then
            // supplies the SNMP connection settings and the reporting server further down.
            WLCAPDetails apDetails = WLCTopoUtil.getInstance().getAPDetailsIfAPMO(agentMO);
            if (apDetails!=null) {
                wlcDeviceName=apDetails.getReportServer();
            }
        }catch( Exception e){
            e.printStackTrace();
            System.out.println("Exception occured while getting graph properties for "+agentName);
            throw e;
        }

        // GRAPHID and GRAPHTYPENAME are required. Calling toString on a missing value throws a
        // NullPointerException outside the try, so no poll is added and no audit entry is written.
        String graphid = assProp.remove(GraphConstants.GRAPHID).toString();
        String policyName = (String)assProp.remove("policyName");
        String oid = (String)assProp.remove(GraphConstants.OID);
        String interval = (String)assProp.remove(GraphConstants.TIMEINTERVAL);
        String type=assProp.remove(GraphConstants.GRAPHTYPENAME).toString();
        String timeAvg=(String)assProp.remove(GraphConstants.TIMEAVG);
        String parent=(String)assProp.remove("PARENT");
        // User, context, timeout and retries start as the device's own SNMP settings. The WLC
        // block below may replace the user and context, but timeout and retries stay those of this
        // device.
        String userName=mo.getUserName();
        String contextName=mo.getContextName();
        int snmpTimeout=mo.getSnmpTimeout();
        int snmpRetries=mo.getSnmpRetries();
        String failureThreshold = (String)assProp.remove(GraphConstants.FAILURETHRESHOLD);
        String Provider = assProp.getProperty("Provider");
        // Request-level adaptive-threshold flag, compared case-insensitively with true. It only
        // counts further down when thresholds are enabled and a non-empty threshold set was
        // supplied.
        boolean is_AT_Enabled = "true".equalsIgnoreCase(assProp.getProperty("isAtEnabled"));
        String dnsName=mo.getDnsName();
        boolean managed=mo.getManaged();
        String saveAbsolutes = assProp.getProperty("SaveAbsolutes");
        String suffix = assProp.getProperty("suffix");
        OpManagerLogger.printLog(4,"Provider###"+Provider);
        OpManagerLogger.printLog(4,"Failure threshold :::"+failureThreshold);

        String thresholdEnabled = (String)assProp.remove("THRESHOLDENABLED");
        String sSave = assProp.getProperty("sSave");
        String numericType = assProp.getProperty("numericType");

        // SNMP port defaults to 161. The default stays when the port property is absent or not a
        // number: a port of "abc" prints the parse error and polling uses 161, while "1161" gives
        // 1161.
        int port = 161;
        if ( assProp.getProperty("port") != null ) {
            try {
                port = Integer.parseInt( assProp.getProperty("port") );
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The port key is removed whether or not it parsed, in line with the other consumed keys.
        assProp.remove("port");
        String community = (String)assProp.remove("community");
        String snmpVersion = (String)assProp.remove("snmpVersion");
        String yaxistext = (String)assProp.remove(GraphConstants.YAXISTEXT);
        String displayName = (String)assProp.remove(GraphConstants.DISPLAYNAME);
        String groupName =  (String)assProp.remove("GROUPNAME");
        String parentObj = (String)assProp.remove("parentObj");
        if(wlcDeviceName !=null){
            //for an AP, poll through the connection details of its WLC
            OpManagerObject wlcOpmObj = (OpManagerObject)topo.getByName(wlcDeviceName);
            community = wlcOpmObj.getCommunity();
            dnsName=wlcOpmObj.getDnsName();
            port=wlcOpmObj.getSnmpport();
            snmpVersion=wlcOpmObj.getVersion();
            userName=wlcOpmObj.getUserName();
            contextName=wlcOpmObj.getContextName();
        }

        // Starts at 1 and is replaced by the parsed failure threshold when one is given. Here it
        // is only used for logging.
        int failureCount = 1;
        if(type.equals("multiple") || type.equals("interface") ){
            //use the graph name as policy name to keep the association names unique
            policyName =name;
        }

        // OTHEROIDS maps extra poll names to their OIDs. Each entry becomes its own PolledData
        // through addPolledData, with the same policy, interval, type, graph id and connection
        // settings. These polls are added before the main poll, and entries are removed from the
        // map as they are added.
        HashMap otherOIDMap = (HashMap)assProp.remove("OTHEROIDS");
        try{
            if (otherOIDMap != null && !otherOIDMap.isEmpty()) {
                Object[] keyArr = otherOIDMap.keySet().toArray();
                for (int i = 0; i < keyArr.length; i++) {
                    String o_name = (String) keyArr[i];
                    String o_oid = (String) otherOIDMap.remove(o_name);
                    addPolledData(o_name, policyName, agentName, o_oid, interval, type, graphid, snmpVersion, community, port, userName, contextName, snmpTimeout, snmpRetries, dnsName);
                }
            }

            // Main PolledData for the graph. It starts active and is filled from the request, then
            // registered by pollAPI.addPoll at the end of this try block.
            PolledData pd = new PolledData();
            pd.setActive(true);

            pd.setAgent(agentName);
            pd.setDnsName(dnsName);
            pd.setName(name);
            pd.setOid(oid);
            pd.setPort(port);
            pd.setSnmpTimeout(snmpTimeout);
            pd.setSnmpRetries(snmpRetries);
            pd
            .setProtocol(assProp.getProperty(GraphConstants.PROTOCOLNAME,"SNMP"));
            if (timeAvg != null) {
                // new Boolean returns true only for a case-insensitive "true". Any other text,
                // such as "yes", sets time averaging to false.
                pd.setTimeAvg(new Boolean(timeAvg));
            }

            // Only the exact string false turns saving off. Any other value, or none, leaves the
            // PolledData default in place.
            if (sSave != null && sSave.equals("false")) {
                pd.setSave(false);
            }
            // numericType "2" also sets the statistics table name to the STRINGDATA% pattern. "3"
            // and "1" only set the type, and any other value keeps the default type.
            if (numericType != null && numericType.equals("2")) {
                pd.setNumericType(2);
                pd.setStatsDataTableName("STRINGDATA%");
            }
            else if (numericType != null && numericType.equals("3")) {
                pd.setNumericType(3);
            }
            else if (numericType != null && numericType.equals("1")) {
                pd.setNumericType(1);
            }

            // An empty Provider counts as SNMP. For example, Provider "" sets protocol SNMP, while
            // an absent Provider keeps the protocol taken from PROTOCOLNAME.
            if (Provider!=null) {
                if (Provider.equals("")) {
                    Provider="SNMP";
                }
                pd.setProtocol(Provider);
            }

            if (groupName != null) {
                pd.setGroupName(groupName);
            }
            if (saveAbsolutes != null) {
                pd.setSaveAbsolutes(saveAbsolutes.equals("true"));
            }
            if(suffix != null){
                pd.setSuffix(suffix);
            }

            // For multiple and interface types the policy name is already the graph name. Other
            // types fall back to the graph name only when the request gave no policy, so the
            // policy set on the poll always has a value.
            if (policyName == null)
            {
                policyName = name;
            }
            pd.setPolicyName(policyName);

            String setProtocol = assProp.getProperty("Protocol");
            String reportServer = assProp.getProperty("reportServer");
            // Reporting server selection, first match wins. The options are an explicit or WLC
            // report server; a VirtualMachine community under the VIWMI protocol, where the name
            // is not HyperV-; a non-empty parentObj under one of three listed protocols; and an
            // agent-monitored device reporting to itself. Otherwise only the parent object is set.
            // Every branch sets the parent object to agentName.
            if(wlcDeviceName !=null){
                reportServer = wlcDeviceName;
            }
            if(reportServer != null && !"".equals(reportServer)){
                pd.setReportingServer(reportServer);
                pd.setParentObj(agentName);
            }
            else if(name.indexOf("HyperV-") == -1 && community != null && community.equals("VirtualMachine")&& setProtocol.equalsIgnoreCase("VIWMI")){
                // In the virtual-machine case the poll is renamed and reassigned. For example,
                // parentObj host1 and name cpu give the poll name host1_cpu with agent host1. The
                // parent object stays the requested agent.
                pd.setName(parentObj+"_"+name);
                pd.setParentObj(agentName);
                pd.setAgent(parentObj);
            }
            else if(parentObj != null && !parentObj.equals("") && ( setProtocol.equals("VIWebService") || setProtocol.equals("VIWMI") || setProtocol.equals("XenService"))){
            	pd.setParentObj(agentName);
                pd.setReportingServer(parentObj);
            }else if(APIUtil.getInstance().isAgentMonitoredDevice(agentName)){
                pd.setParentObj(agentName);
                pd.setReportingServer(agentName);
            }else{
                //remaining parent device monitoring cases
                pd.setParentObj(agentName);
            }

            // Interval arrives in minutes and the period is stored in seconds, so "5" becomes 300.
            // An empty or missing interval keeps the PolledData default. A non-numeric one throws
            // NumberFormatException into the catch below.
            if (interval != null && interval.length() != 0) {
                pd.setPeriod(Integer.parseInt(interval) * 60);
            }
            // multiple marks a multi-instance poll, and interface explicitly marks a single one.
            // Other types leave the PolledData default.
            if (type.equals("multiple")) {
                pd.setIsMultiplePolledData(true);
            }
            if (type.equals("interface")) {
                pd.setIsMultiplePolledData(false);
            }
            // Sets the threshold flag through new Boolean, which accepts only "true". So "Enabled"
            // gives false here, but the check further down still treats "Enabled" as switched on
            // and sets true.
            if (thresholdEnabled != null) {
                pd.setThreshold(new Boolean(thresholdEnabled));
            }
            // Empty community and SNMP version strings are skipped, so the PolledData defaults
            // stay in place for those fields.
            if (community!=null && (!(community.equals("")))) {
                pd.setCommunity(community);
            }
            if (snmpVersion != null && !snmpVersion.equals("")) {
                pd.setSnmpVersion(snmpVersion);
            }
            pd.setUserName(userName);
            pd.setContextName(contextName);
            // A failure threshold, when present, must be numeric. A bad value throws
            // NumberFormatException into the catch and the poll is not added.
            if (failureThreshold != null) {
                pd.setFailureThreshold(Integer.parseInt(failureThreshold));
                OpManagerLogger.printLog(4,"Set Failure Threshold ::: "+Integer.parseInt(failureThreshold));
                failureCount = Integer.parseInt(failureThreshold);
                OpManagerLogger.printLog(4,"failure Count :::"+failureCount);
            }

            // thresholdSet holds one Properties per threshold object. Only their name values are
            // recorded on the poll; the threshold objects themselves are not created by this
            // method.
            Set<Properties> thSet = (Set)assProp.remove("thresholdSet"); // Threshold properties

            boolean isAtEnabled = false;
            // Thresholds are attached only when the flag is "true" or "Enabled" and the set is
            // non-empty. isAtEnabled turns true if any threshold has category ML_Threshold, or if
            // the request flag was true. Once true it stays true for the remaining entries.
            if (thresholdEnabled != null && (thresholdEnabled.equals("true") || thresholdEnabled.equals("Enabled")) && thSet != null && !thSet.isEmpty()) { /* Adding threshold */
                pd.setThreshold(true);
                Vector thresholdList = new Vector();
                for (Properties thProp : thSet) {
                    thresholdList.addElement(thProp.getProperty("name"));
                    if (!isAtEnabled && thProp.getProperty("category", "").equals("ML_Threshold")) {
                        isAtEnabled = true;
                    } else if (!isAtEnabled && is_AT_Enabled) {
                        isAtEnabled = true;
                    }
                }
                pd.setThresholdNames(thresholdList);
            }
            pd.setGraphID(graphid);
            // A device that is not managed still gets its poll registered, but set inactive.
            if(!managed){
                pd.setActive(managed);
            }
            // The success audit entry is prepared before addPoll. It is written in the finally
            // block only if nothing in this try threw.
            auditProps.put("OPERATIONID", auditOperations.get("webclient.api.performancemonitors.add.success")+"");
            auditProps.put("TIME", System.currentTimeMillis()+"");
            auditProps.put("MOID", MODBUtil.getInstance().getMoID(agentName)+""); //No i18n
            // The description starts with the name, plus the policy when the two differ. For
            // example, name cpu with policy CPU gives "cpu-CPU-" followed by the localized success
            // text; name equal to policy gives "cpu-".
            if(name.equals(policyName)) {
                auditDescription=name+"-";
            } else {
                auditDescription=name+"-"+policyName+"-";
            }
            auditProps.put("DESCRIPTION", auditDescription+NmsUtil.GetString("webclient.audit.dtgraph.associate.success")); //No I18N
            auditProps.put("LEVEL", 3);
            Properties auditMap = (Properties) APIThreadLocal.get();
            // Falls back to user System and client localhost when the per-thread API properties
            // are absent, or hold neither USERNAME nor CLIENTADDRESS.
            if (auditMap == null || (auditMap != null && !auditMap.containsKey("USERNAME") && !auditMap.containsKey("CLIENTADDRESS"))) {
                auditProps.setProperty("USERNAME", "System");
                auditProps.put("CLIENTADDRESS", "localhost");
            }
            // Logs a copy of the poll's properties with the community removed, so the community
            // string does not appear in the log. The poll itself keeps it.
            Properties pr = (Properties)pd.getProperties().clone();
            pr.remove("community");
            OpManagerLogger.printLog(4,"Going to add polled data with properties :::: "+pr);
            pollAPI.addPoll(pd);
            
            // Adaptive-threshold registration runs only after addPoll returned, and takes the id
            // from the same PolledData object. It is skipped for the Win-MemoryUtilization policy
            // when the poll name starts with hrStorage.
            if (isAtEnabled) {
            	if (policyName == null || !(policyName.equals("Win-MemoryUtilization") && name != null && name.startsWith("hrStorage"))) {
            		Map<Long, String> pdIDVsInstance = new HashMap<>();
                    pdIDVsInstance.put(pd.getId(), name); //Add the newly associated PolledDatas to ATUniqueIDs table, which is to be cleared from the base model
                    AdaptiveThresholdDBUtil.getInstance().addNewlyAssociatedPDsToATDetails(pdIDVsInstance, false);
            	}
            }
        }catch(Exception exp){
            exp.printStackTrace();
            OpManagerLogger.printLog(1,"Exception while adding  polled data  for "+
            agentName + " "+exp.getMessage());
            // Clearing the flag suppresses the audit write in finally, and the exception then
            // reaches the caller.
            flag = false;
            auditProps.put("DESCRIPTION", auditDescription+NmsUtil.GetString("webclient.audit.dtgraph.associate.failure")+name);
            auditProps.put("LEVEL", 1);
            throw exp;
        }finally {
            if (flag) {
                AuditUtil.getInstance().auditEntry(auditProps);
            }
        }
        // Returns true whenever it returns at all; failures leave by the rethrown exception
        // instead of a false result.
        return flag;
    }

    /**
     * Adds each association in Vector order through addGraphForDevice. The first exception stops
     * the loop, and entries added before it stay registered.
     */
    public void addAssociationsForDevice(String agentName,Vector assVect) throws Exception {
        List debugList = new ArrayList();
        Enumeration e = assVect.elements();
        while (e.hasMoreElements()) {
            // Clones each entry and strips community before logging, so the log holds no community
            // strings. The original entries are left intact until addGraphForDevice consumes their
            // keys.
            Properties props = (Properties)((Properties)e.nextElement()).clone();
            props.remove("community");
            debugList.add(props);
        }
        OpManagerLogger.printLog(4,"Inside class DataCollectionForDevice--> method -->addAssociationsForDevice paramters -->"+agentName+" ----> addVect -->"+debugList);
        Enumeration e1 = assVect.elements();
        while(e1.hasMoreElements()) {
            Properties assProp = (Properties)e1.nextElement();
            addGraphForDevice(agentName,assProp);
        }
    }

    /**
     * Registers one extra-OID poll with the connection settings of the main request. Unlike the
     * main poll, it sets no protocol, thresholds, timing average or reporting server, and its
     * parent object is agentName. The interval is in minutes, so "10" becomes a period of 600
     * seconds.
     */
    private void addPolledData (String name, String policyName, String agentName, String oid, String interval, String type, String graphid, String snmpVersion, String community, int port, String userName, String contextName,int snmpTimeout, int snmpRetries, String dnsName) throws Exception {
        PolledData pd = new PolledData();
        pd.setActive(true);
        pd.setAgent(agentName);
        pd.setDnsName(dnsName);
        pd.setName(name);
        pd.setOid(oid);
        pd.setPolicyName(policyName);
        pd.setParentObj(agentName);
        if ( interval != null && interval.length() != 0 ) {
            pd.setPeriod( Integer.parseInt(interval) * 60 );
        }
		if (community != null && (!(community.equals("")))) {
			pd.setCommunity(community);
		}
        pd.setPort(port);
        pd.setSnmpTimeout(snmpTimeout);
        pd.setSnmpRetries(snmpRetries);
        if (snmpVersion != null && !snmpVersion.equals(""))
        {
            pd.setSnmpVersion(snmpVersion);
        }
        if ( type.equals("multiple") ) {
            pd.setIsMultiplePolledData( true );
        }
        if ( type.equals("interface") ) {
            pd.setIsMultiplePolledData( false );
        }
        pd.setUserName( userName );
        pd.setContextName( contextName );
        pd.setGraphID(graphid);
        try{
            // On failure the error is logged and rethrown. addGraphForDevice then stops before the
            // main poll is added.
            pollAPI.addPoll(pd);
        }catch(Exception exp){
            OpManagerLogger.printLog(4,"Exception while adding  polled data  for "+
            agentName);
            exp.printStackTrace();
            throw exp;
        }
    }

    /**
     * Removes one extra-OID poll by its poll key and always writes an audit entry: level 3 with
     * the success text, or level 1 with the failure text. The key is name, agent and OID joined by
     * tab characters, with the agent used as given.
     */
    private void deletePolledData(String name,String agentName,String oid){
        String key =  name + "\t" + agentName + "\t" + oid ;
        PolledData toRemovePd = null;
        Properties auditProps = new Properties();
        try {
            // Fetches the poll under the tab-joined key. Any error in the steps that follow lands
            // in the catch, which switches the audit description and level to failure.
            toRemovePd = pollAPI.checkOutIfAvailable(key);
            Properties pr = (Properties)toRemovePd.getProperties().clone();
            pr.remove("community");
            OpManagerLogger.printLog(4,"Going to delete the polled data --->"+pr);
            pollAPI.removePoll(toRemovePd, true);
            // After the poll is removed, its graph-to-poll mapping row is deleted by poll id.
            OIDDataUtil.getInstance().deleteGraphToPollMap(new Long(toRemovePd.getId()));
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deletedt")+""); //No I18n
            auditProps.put("TIME", System.currentTimeMillis()+"");
            auditProps.put("DESCRIPTION", name+" - "+NmsUtil.GetString("webclient.api.opmanager.ipsla.deletemonitorsuccess")); //No I18N
            auditProps.put("LEVEL", 3);
            auditProps.put("MOID", MODBUtil.getInstance().getMoID(agentName)+""); //No I18n
        } catch( Exception exp ){
            OpManagerLogger.printLog(4,"Exception while removing polled data  for "+
            agentName);
            exp.printStackTrace();
            auditProps.put("DESCRIPTION", name+"-"+NmsUtil.GetString("webclient.audit.dtgraph.remove.failure"));
            auditProps.put("LEVEL", 1);
        } finally {
            // Auditing runs in finally so that both outcomes are recorded. An error while auditing
            // is printed and not rethrown, so this method never throws from its audit step.
            try {
                Properties auditMap = (Properties) APIThreadLocal.get();
                if (auditMap == null || (auditMap != null && !auditMap.containsKey("USERNAME") && !auditMap.containsKey("CLIENTADDRESS"))) {
                    auditProps.setProperty("USERNAME", "System");
                    auditProps.put("CLIENTADDRESS", "localhost");
                }
                AuditUtil.getInstance().auditEntry(auditProps);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queries the poll API for PolledData whose policyName and agent match, and whose name matches
     * too when pdName is given. Returns null if the query throws. policyName and agentName must be
     * non-null, because Properties rejects null values before the try is reached.
     */
    public Vector getRequiredPolledData(String agentName,String pdName,String policyName){
        Vector polledDatas = null;
        Properties matchProp = new Properties();
        matchProp.put("policyName", policyName);
        matchProp.put("agent", agentName);
        if( pdName != null ) matchProp.put("name", pdName);

        try{
            polledDatas = pollAPI.getObjects( "PolledData", matchProp);
        }catch(Exception exp){
            OpManagerLogger.printLog(4,"Exception while getting the polledDatas"+exp);
            exp.printStackTrace();
        }
        return polledDatas;
    }

    public void removeAssociationForDevice(String agentName,Properties p){
        // Single-entry form: the boolean from removeGraphForDevice is dropped.
        removeGraphForDevice(agentName,p);
    }

    /**
     * Removes each listed association through removeGraphForDevice. Entries whose
     * vendorSubCategory is "VPN Monitors" are taken out of deAssVect itself, so the caller's
     * Vector shrinks and those monitors are not removed by this call.
     */
    public void removeAssociationsForDevice(String agentName,Vector deAssVect){
        List debugList = new ArrayList();
        //vendor changes : start
        Vector removeMonitors=new Vector();
        Enumeration e = deAssVect.elements();
        while (e.hasMoreElements()) {
            Properties props = (Properties) e.nextElement();
            if(props.getProperty("vendorSubCategory")!=null && "VPN Monitors".equals(props.getProperty("vendorSubCategory"))){
               removeMonitors.add(props);
            }else{
               // community is removed from the caller's Properties themselves, not from a copy,
               // before they are logged and processed.
               props.remove("community");
               debugList.add(props);
            }
        }
        if(!removeMonitors.isEmpty()){
            deAssVect.removeAll(removeMonitors);
        }   
        //End of vendor changes
        OpManagerLogger.printLog(4,"Inside class DataCollectionForDevice--> method -->addAssociationsForDevice paramters -->"+agentName+" ----> delectVect -->"+debugList);

        Enumeration e1 = deAssVect.elements();
        while(e1.hasMoreElements()) {
            Properties deAssProp = (Properties)e1.nextElement();
            removeGraphForDevice(agentName,deAssProp);
        }
    }

    /**
     * Removes one graph association. It returns false when the poll name cannot be resolved or the
     * main removal throws, and true otherwise. Steps run in this order: resolve the name, delete
     * store details for two disk-space names, delete extra-OID polls, delete agent-specific
     * thresholds, remove the main poll, audit, unlock, then clear the storage cache.
     */
    public boolean  removeGraphForDevice(String agentName,Properties deAssProp){
        boolean flag = true;
        Properties debugProps=(Properties)deAssProp.clone();
        debugProps.remove("community");
        OpManagerLogger.printLog(4,"Inside class DataCollectionForDevice--> method -->removeAssociationForDevice paramters -->"+agentName+" ----> deAssProp -->"+debugProps);
        // When NmsUtil.leeEnabled is set, the agent's entry in APIUtil.dialsMap is dropped first.
        if( com.adventnet.nms.util.NmsUtil.leeEnabled )
            APIUtil.dialsMap.remove(agentName);

        String name=deAssProp.getProperty("name");

        Properties auditProps = new Properties();

        // Without a name, the request must carry the poll id as a Long under id, otherwise the
        // cast fails. The name is then read from the PolledData table. A missing row ends the call
        // with false before anything is deleted or audited.
        if( name == null){
            long pollId = ((Long)deAssProp.get("id")).longValue();
            name = getPollDataNameFromPollID(pollId);
            if( name == null){
                OpManagerLogger.printLog(2,"No data present in PolledData for pollid"
                + pollId);
                return false;
            }
        }

        String graphID=deAssProp.getProperty("graphID");
        String oid=deAssProp.getProperty("oid");
        // These two poll names also delete the per-store details recorded for the device's MO id
        // and this OID.
        if(name.equals("ISPUsedDiskSpace")){
          XchgUtil.getInstance().deletePublicStoreDetails(MODBUtil.getInstance().getMoID(agentName),oid);
        }
        if(name.equals("ISMUsedDiskSpace")){
          XchgUtil.getInstance().deleteMailboxStoreDetails(MODBUtil.getInstance().getMoID(agentName),oid);
        }
        String interval = deAssProp.getProperty("interval");

        String thresholdList = deAssProp.getProperty("thresholdList"); // Threshold object names are sent here

        // The poll key is name, agent and OID joined by tabs. The agent is used exactly as given,
        // not lowercased as in editAssociationsForDevice.
        String key =  name + "\t" + agentName + "\t" + oid ;
        PolledData toRemovePd = null;
        String graphType = deAssProp.getProperty("graphType");

        // Extra-OID polls of this graph are deleted first, each with its own audit entry. This
        // happens whether or not the main removal later succeeds.
        deleteAdditionalPolledDatas(name, agentName);

        // thresholdList is comma separated. Only names containing an underscore followed by the
        // agent name are deleted: with agent sw1, "cpu_sw1" is deleted and "cpu_default" is kept.
        if (thresholdList != null ) {
            StringTokenizer strTok = new StringTokenizer(thresholdList, ",");
            while (strTok.hasMoreTokens()) {
                String thresholdName = strTok.nextToken();
                if (thresholdName.indexOf("_"+agentName) != -1 ) {
                    ThresholdSupport.getInstance().deleteThresholdObject(thresholdName);
                }
            }
        }

        // The audit defaults to success at level 3. The catch below switches the description and
        // level to failure and clears the flag.
        auditProps.put("OPERATIONID", auditOperations.get("webclient.api.performancemonitors.add.success")+"");
        auditProps.put("TIME", System.currentTimeMillis()+"");
        auditProps.put("DESCRIPTION", name + " - " + NmsUtil.GetString("webclient.api.opmanager.ipsla.deletemonitorsuccess")); //No I18n
        auditProps.put("LEVEL", 3);
        auditProps.put("MOID", MODBUtil.getInstance().getMoID(agentName)+""); //No I18n

        try{

            toRemovePd = pollAPI.checkOutIfAvailable(key);
            pollAPI.removePoll(toRemovePd,true);
            // For multiplenode graphs the removed poll is recorded in DeletedMultipleNodeGraphs.
            // An error there is printed and does not change the result.
            if(toRemovePd!=null && graphType!=null && graphType.equalsIgnoreCase("multiplenode")){
                try{
                    addEntryInDeletedMultipleNodeGraphs(graphID,toRemovePd);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }catch(Exception exp){
            OpManagerLogger.printLog(4,"Exception while removing polled data  for "+
            agentName);
            exp.printStackTrace();
            auditProps.put("DESCRIPTION", name+"-"+NmsUtil.GetString("webclient.audit.dtgraph.remove.failure"));
            auditProps.put("LEVEL", 1);
            flag = false;
        }finally {
            try {
                // Here the user and client address come from the request itself. Both must be
                // present to be used; if either is missing, System and localhost are recorded.
                String userName = (String) deAssProp.get("USERNAME");
                String clientAdd = (String) deAssProp.get("CLIENTADDRESS");
                if (userName == null || clientAdd == null) {
                    auditProps.setProperty("USERNAME", "System");
                    auditProps.put("CLIENTADDRESS", "localhost");
                } else {
                    auditProps.put("USERNAME", userName);
                    auditProps.put("CLIENTADDRESS", clientAdd);
                }
                AuditUtil.getInstance().auditEntry(auditProps);
                // The checked-out poll is unlocked after the audit, inside the same guarded block.
                // An error in either step is printed and not rethrown.
                if(toRemovePd != null){
                    pollAPI.unlock(toRemovePd);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // For storage devices, the monitor-instance cache entry of the removed poll id is cleared
        // as well.
        if(toRemovePd != null && SANUtil.isStorageDevice(agentName)) {
            MonitorInstanceCacheHandler.getInstance().clearCacheByPollId(toRemovePd.getId());
        }
        return flag;
    }

     /**
      * Inserts one DeletedMultipleNodeGraphs row holding the device's MO id, the graph id as a
      * long and the poll name. A missing or non-numeric graphID makes Long.valueOf throw, which
      * removeGraphForDevice catches and prints.
      */
     private void addEntryInDeletedMultipleNodeGraphs(String graphID,PolledData pollData) throws Exception{
        long moId = MODBUtil.getInstance().getMoID(pollData.getAgent());
        String pdName = pollData.getName();
        DataObject dataObj = DataAccess.constructDataObject();

        Row npRow = new Row("DeletedMultipleNodeGraphs");
        npRow.set("MOID",moId);
        npRow.set("GRAPHID",Long.valueOf(graphID).longValue());
        npRow.set("NAME",pdName);

        dataObj.addRow(npRow);
        DataAccess.add(dataObj);
    }

    /**
     * Looks up a poll name by id. Returns null when no row matches or the query fails. pollId is a
     * long, so the concatenated query text holds only digits at that spot.
     */
    private String getPollDataNameFromPollID(long pollId){
        String query = "select NAME from PolledData where ID="+pollId;

        ResultSet rs = null;
        Statement stmt = null;
        try{
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            if(rs.next()){
                return rs.getString(1);
            }else{
                return null;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
        finally{
            // Both the result set and the statement are closed by the DB utility in every outcome,
            // including the early returns.
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
    }

    /**
     * Deletes every extra-OID poll recorded for this graph and agent, with one deletePolledData
     * call per name-to-OID entry. An empty map deletes nothing.
     */
    private void deleteAdditionalPolledDatas (String graphName, String agentName) {
        HashMap pollmap = getAdditionalPolledDatas (graphName, agentName);
        Object [] keyArr = pollmap.keySet().toArray ();
        for (int i = 0; i < keyArr.length; i++) {
            String name = (String) keyArr[i];
            String oid = (String) pollmap.remove (name);
            deletePolledData (name, agentName, oid);
        }
    }

    /**
     * Maps extra-OID poll names to their OIDs for one graph and agent. OTHEROIDDETAILS is joined
     * to GRAPHDETAILS by graph id and to PolledData by graph name. Both filters use LIKE, and the
     * graph name is first passed through the utility's encodeString. On a query error the map
     * built so far is returned.
     */
    private HashMap getAdditionalPolledDatas (String graphName, String agentName) {
        java.util.HashMap names = new java.util.HashMap ();
        String queryToExecute = "select OTHEROIDDETAILS.GRAPHNAME,OTHEROIDDETAILS.OID" +
                                " from OTHEROIDDETAILS" +
                                " INNER JOIN GRAPHDETAILS ON OTHEROIDDETAILS.GRAPHID = GRAPHDETAILS.GRAPHID" +
                                " INNER JOIN PolledData ON PolledData.NAME = GRAPHDETAILS.GRAPHNAME and GRAPHDETAILS.GRAPHNAME LIKE ? and PolledData.AGENT LIKE ?";
        ResultSet rs = null;
        java.sql.PreparedStatement stmt = null; 

        try {
            stmt = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement(queryToExecute);
            stmt.setString(1,OpManagerUtil.getInstance().encodeString(graphName));
	        stmt.setString(2,agentName);
            rs = stmt.executeQuery();

            while (rs.next()) {
                    String name = rs.getString (1);
                    String oid = rs.getString (2);
                    // A later row with the same name replaces the earlier OID, so each name ends
                    // up with a single OID.
                    names.put (name, oid);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) rs.close ();
            }catch(Exception e){
                //continue
            }
            try {
                if (stmt != null) stmt.close ();
            }catch(Exception e){
                //continue
            }            
        }
        return names;
    }

    /**
     * Edits with toReplace true, so the save flag, numeric type and thresholds are rewritten as
     * well.
     */
    public void editAssociationsForDevice(String agentName,Vector editAssocVect) {
        editAssociationsForDevice(agentName, editAssocVect, true);
    }

     /**
      * Edits each listed association in turn. An exception on one entry is logged and the loop
      * continues with the next. With toReplace false, only the new OID, y-axis text, failure
      * threshold, community, interval and extra-OID intervals are applied.
      */
     public void editAssociationsForDevice(String agentName,Vector editAssocVect, boolean toReplace) {
        Enumeration e = editAssocVect.elements();
        while(e.hasMoreElements()) {
            Properties editProp = (Properties) e.nextElement();
            OpManagerLogger.printLog(1, "Properties -->" + NmsUtil.getLogMOProps(editProp) );
            String name=editProp.getProperty(GraphConstants.GRAPHNAME);
            String oid = editProp.getProperty(GraphConstants.OID);
            String newoid = editProp.getProperty("newoid");
            String interval = editProp.getProperty(GraphConstants.TIMEINTERVAL);
            String type = editProp.getProperty(GraphConstants.GRAPHTYPENAME);
            String thresholdEnabled = editProp.getProperty("THRESHOLDENABLED");
            String failureThreshold = editProp.getProperty("FAILURETHRESHOLD");
            boolean isDataFromCentral = "true".equalsIgnoreCase(editProp.getProperty("dataFromCentral"));
            String community = editProp.getProperty("community"); // NO I18N
            // GRAPHNAME and OID are required. trim on a missing one throws a NullPointerException
            // outside the try, which ends the whole loop instead of only this entry.
            name = name.trim();
            agentName = agentName.trim();
            oid = oid.trim();
            // This key uses the lowercased agent name. For example, name cpu, agent SW1 and OID x
            // give "cpu", "sw1" and "x" joined by tabs.
            String key =  name + "\t" + agentName.toLowerCase() + "\t" + oid ;
            OpManagerLogger.printLog(4,"Key -->" + key );
            PolledData toEditPd = null;
            try {
                toEditPd = pollAPI.checkOutIfAvailable(key);
                if ( newoid != null ) {
                    // newoid is stored as a user property on the poll; the poll's OID itself is
                    // not changed here.
                    toEditPd.setUserProperty("newoid", newoid);
                }
                OpManagerServerUtil.printLog("PERFORMANCE",4,"PolledData-->"+toEditPd);
                Properties pr = (Properties)toEditPd.getProperties().clone();
                pr.remove("community");
                OpManagerLogger.printLog(4,"Before  modifying the properties---->"+pr);
                // graphName is the poll's current policy name. It is used for the y-axis update
                // and for the central-data check below.
                String graphName = toEditPd.getProperties().getProperty("policyName");
                String yaxisText = editProp.getProperty("YAXISTEXT");
                if(yaxisText != null) {
                    GraphInfoDBUtil.getInstance().updateGraphDetailsRow(graphName,yaxisText);
                }
                if (failureThreshold != null) {
                    toEditPd.setFailureThreshold(Integer.parseInt(failureThreshold));
                }
				if (community != null) {
					toEditPd.setCommunity(community);
				}
                if ( interval != null && interval.length() != 0 ) {
                    toEditPd.setPeriod( Integer.parseInt(interval) * 60 );
                }
                // Under toReplace, saving is turned off only by the exact string false. Anything
                // else, including absence, switches saving back on.
                if (toReplace) {
                    if (editProp.getProperty(GraphConstants.sSAVE) != null
                            && editProp.getProperty(GraphConstants.sSAVE)
                                    .equals("false")) {
                        toEditPd.setSave(false);
                    } else {
                        toEditPd.setSave(true);
                    }
                    // A poll of numeric type 2 keeps its type. Other polls become type 3 when the
                    // request says "3", and type 1 otherwise, even when the request omits
                    // numericType.
                    if (toEditPd.getNumericType() != 2) {
                        if (editProp.getProperty("numericType") != null
                                && editProp.getProperty("numericType")
                                        .equals("3")) {
                            toEditPd.setNumericType(3);
                        } else {
                            toEditPd.setNumericType(1);
                        }
                    }
                    Vector thresholdNames = toEditPd.getThresholdNames();
                    // Threshold changes are skipped only for data from central on a graph whose
                    // policy contains cpuutilization or memoryutilization, case-insensitively, and
                    // whose poll already has adaptive thresholds enabled. For example, a policy
                    // containing CPUUtilization passes the name test.
                    boolean skipThresholdAssociation = isDataFromCentral
                            && ((graphName.toLowerCase()
                                    .indexOf("cpuutilization") != -1)
                                    || (graphName.toLowerCase()
                                                    .indexOf("memoryutilization") != -1))
                            && (AdaptiveThresholdDBUtil.getInstance()
                                    .isAtEnabledForPD(toEditPd.getId()));
                    MonitoringLogger
                            .printLog(
                                    4,
                                    "DataCollectionForDevice :: skipThresholdAssociation for Device Name : "
                                            + toEditPd.getAgent()
                                            + " and GraphName : "
                                            + graphName
                                            + " -->"
                                            + skipThresholdAssociation
                                            + " | isDataFromCentral => "
                                            + isDataFromCentral);
                    if (!skipThresholdAssociation) {
                        if (thresholdNames != null && thresholdNames.size() > 0) {
                            //OM AT: Check isEnabled for the polledData and backup the thresholds associated to it.
                            AdaptiveThresholdUtil.getInstance()
                                    .checkAndBackupExistingDeviceThresholds(
                                            toEditPd.getId(),
                                            toEditPd.getName(),
                                            toEditPd.getFailureThreshold(),
                                            thresholdNames,
                                            (Set) editProp.get("thresholdSet"));
                            // An old threshold object is deleted only when all three hold: its
                            // name does not contain the poll's policy name, it is not a device
                            // package threshold, and no other poll uses it.
                            Enumeration thEn = thresholdNames.elements();
                            while (thEn.hasMoreElements()) {
                                String oldThresholdName = (String) thEn
                                        .nextElement();
                                if (oldThresholdName.indexOf(toEditPd
                                        .getPolicyName()) == -1
                                        && (!DevicePackageUtil.getInstance()
                                                .isDevicePackageThreshold(oldThresholdName))
                                        && (!DevicePackageHandler.getInstance()
                                                .isThresholdUsedByOtherPDs(oldThresholdName))) {
                                    ThresholdSupport
                                            .getInstance()
                                            .deleteThresholdObject(oldThresholdName);
                                }
                            }

                        }

                        // Rebuilds the threshold list from thresholdSet. A threshold named like
                        // the graph is listed as is. Every other threshold is first adjusted and
                        // then created through addThresholdObject before being listed.
                        Set<Properties> thresholdSet = (Set) editProp.get("thresholdSet"); // Threshold properties
                        boolean isAtEnabled = false;
                        if (thresholdSet != null && !thresholdSet.isEmpty()) { /* Adding threshold */
                            Vector thresholdList = new Vector();
                            for(Properties thresholdProperties : thresholdSet) {
                                String threshold = (String) (thresholdProperties.get("THRESHOLDNAME"));
                                if (!isAtEnabled && thresholdProperties.getProperty("category", "").equals("ML_Threshold")) {
                                    isAtEnabled = true;
                                }
                                // The continue skips category, numericType and creation for this
                                // entry. It was already checked for ML_Threshold just above.
                                if(threshold.equals(name)) {
                                    thresholdList.addElement(threshold);
                                    continue;
                                }
                                Properties graphProps = CustomGraphInfoParser.getInstance().getSingleGraphInfo(name);
                                if(graphProps != null) {
                                    String graphOID = graphProps.getProperty("oid");
                                    if (thresholdProperties != null) {
                                        // The category is chosen by the graph OID's prefix among
                                        // three fixed prefixes. Graphs with other OIDs, or with no
                                        // graph definition, keep the category sent in the request.
                                        if (graphOID != null && graphOID.startsWith("Exchange")) {
                                            thresholdProperties.put("category", "Exchange_Threshold");
                                        } else if (graphOID != null && graphOID.startsWith("AD.")) {
                                            thresholdProperties.put("category", "AD_Threshold");
                                        } else if (graphOID != null && graphOID.startsWith("MSSQL")) {
                                            thresholdProperties.put("category", "MSSQL_Threshold");
                                        }
                                    }
                                }
                                if(editProp.getProperty("numericType") != null) {
                                    thresholdProperties.put("numericType", editProp.getProperty("numericType"));
                                }
                                if (isDataFromCentral) {
                                    String kind = thresholdProperties.getProperty("kind");
                                    // kind must be present for data from central, since startsWith
                                    // on a missing kind throws and the edit of this entry is
                                    // abandoned.
                                    thresholdProperties.setProperty("isMultipleThreshold", kind.startsWith("multiple") ? "true" : "false");
                                }
                                ThresholdSupport.getInstance().addThresholdObject(threshold, thresholdProperties);
                                thresholdList.addElement(threshold);
                            }
                            toEditPd.setThreshold(true);
                            OpManagerLogger.printLog(4,"Threshold enabled");
                            toEditPd.setThresholdNames(thresholdList);
                            if (isAtEnabled) {//AT may have been disabled for this PD instance
                                Map<Long, String> pdIDVsInstance = new HashMap<>();
                                String policyName = toEditPd.getPolicyName();
                                if (!(policyName != null && policyName.equals("Win-MemoryUtilization") && name != null && name.startsWith("hrStorage"))) {
                                    pdIDVsInstance.put(toEditPd.getId(), name); //Add the newly associated PolledDatas to ATUniqueIDs table, which is to be cleared from the base model
                                    AdaptiveThresholdDBUtil.getInstance().addNewlyAssociatedPDsToATDetails(pdIDVsInstance, false);
                                }
                            } else {
                                // Without ML thresholds, an existing model for the poll is
                                // cleared. The model key is the poll id and instance joined by an
                                // underscore, with instance Device for a poll named stat and -1
                                // otherwise. For example, poll 42 named stat gives "42_Device",
                                // and poll 43 named cpu gives "43_-1".
                                Long pdID = toEditPd.getId();
                                String pdName = toEditPd.getName();
                                String instance = pdName.equals("stat") ? "Device" : "-1";
                                String adaptiveThresholdKey = pdID + "_" + instance;
                                if (AdaptiveThresholdUtil.pdVsModel.get(adaptiveThresholdKey) != null) {
                                    AdaptiveThresholdUtil.getInstance().clearATDataForRemovedPD(pdID, pdName);
                                }
                            }
                        }else{
                            // An empty or missing set disables thresholds and empties the name
                            // list. The previous severity is reset to the clear severity, except
                            // for a SCRIPT poll whose previous severity is 4.
                            toEditPd.setThreshold(false);
                            if (!(toEditPd.getProperties().getProperty("protocol").equals("SCRIPT") && toEditPd
                                    .getPreviousSeverity() == 4)) {
                                toEditPd.setPreviousSeverity(SeverityInfo
                                        .getInstance().getClear());
                            }
                            toEditPd.setThresholdNames(new Vector());
                            OpManagerLogger.printLog(4,"Threshold disabled");
                        }
                    }
                }
                // Extra OIDs in the edit only get their interval changed, through editPolledData.
                // They are keyed with the agent name as given, not lowercased.
                HashMap otherOIDMap = (HashMap)editProp.remove("OTHEROIDS");
                if (otherOIDMap != null && !otherOIDMap.isEmpty()) {
                    Object [] keyArr = otherOIDMap.keySet().toArray ();
                    for (int i = 0; i < keyArr.length; i++) {
                        String o_name = (String) keyArr[i];
                        String o_oid = (String) otherOIDMap.remove (o_name);
                        editPolledData(o_name, agentName, o_oid, interval);
                    }
                }
                Properties p = (Properties)toEditPd.getProperties().clone();
                p.remove("community");
                OpManagerLogger.printLog(4,"After  modifying the properties---->"+p);
                // modifyPoll applies all collected changes at once. The audit text after it names
                // the policy too when it differs from the graph name: policy P and name n give "P
                // n - " followed by the success text.
                pollAPI.modifyPoll(toEditPd,true);

                String desc="";
                String policyName= editProp.getProperty("policyName");
                if(policyName!=null && !policyName.equals(name)){
                    desc=editProp.getProperty("policyName")+" ";
                }
                desc += name + " - " + NmsUtil.GetString("webclient.api.monitor.update.success"); //No I18n
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.api.performancemonitors.add.success"), desc, 3, Long.toString(MODBUtil.getInstance().getMoID(agentName)));
            }catch(Exception exp){
                OpManagerLogger.printLog(4,"Exception while modifing polled data  for "+
                agentName);
                exp.printStackTrace();
            } finally {
                // The poll is unlocked in finally whenever checkout returned one, whether or not
                // the edit succeeded.
                try {
                    if(toEditPd != null){
                        pollAPI.unlock(toEditPd);
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

     /**
      * Changes only the period of one extra-OID poll, found by trimmed name, agent and OID. A
      * missing interval still calls modifyPoll with nothing changed. Failures are logged or
      * printed and not rethrown.
      */
     private void editPolledData (String name, String agentName, String oid, String interval) {
        name = name.trim();
        agentName = agentName.trim();
        oid = oid.trim();
        String key =  name + "\t" + agentName + "\t" + oid ;

        try{
            PolledData toEditPd = pollAPI.checkOutIfAvailable(key);
            OpManagerServerUtil.printLog("PERFORMANCE",4,"PolledData-->"+toEditPd);
            Properties pr = (Properties)toEditPd.getProperties().clone();
            pr.remove("community");
            OpManagerLogger.printLog(4,"Before  modifying the properties---->"+pr);
            if ( interval != null && interval.length() != 0 ) {
                // Minutes to seconds, as in the add path: "15" gives 900.
                toEditPd.setPeriod( Integer.parseInt(interval) * 60 );
            }
            Properties p = (Properties)toEditPd.getProperties().clone();
            p.remove("community");
            OpManagerLogger.printLog(4,"After  modifying the properties---->"+p);
            pollAPI.modifyPoll(toEditPd,true);

        }catch(NmsPollException npe){
            OpManagerLogger.printLog(4,"Exception while modifing polled data  for "+npe);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * All graph associations of the agent: with no policy or poll name, the resolver returns every
     * entry that resolves.
     */
    public Properties getAllDataCollPropsAssociatedWithAgent(String agentName){
        return getAllDataCollPropsAssociatedWithAgent(agentName,null);
    }

    /**
     * With a policy name, only entries whose policy equals it are returned; a policy not present
     * yields an empty Properties.
     */
    public Properties getAllDataCollPropsAssociatedWithAgent(String agentName,String policyName){
        return getAllDataCollPropsAssociatedWithAgent(agentName,policyName,null);
    }
    /**
     * Variant of getDataCollNamesAssociatedWithAgent without the ADGRAPHS, XCHGMONITORS,
     * MSSQLGRAPHS and SCRIPT exclusions, so those graphs are included. It maps a display key to
     * the policy name. The key is the trimmed policy and name joined by a dash when they differ,
     * e.g. policy CPU and name cpu0 give "CPU-cpu0", and just the name when they are equal.
     */
    public HashMap getDataCollNamesAssociatedWithAgent_New_Temp(String deviceName, String query, java.util.Properties polledDataMatchProps) {
        java.util.HashMap names = new java.util.HashMap();

        StringBuffer sql = new StringBuffer("select NAME,POLICYNAME from GRAPHTOPOLLMAP " +
                "INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID " +
				"where NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') and PolledData.AGENT=?");

        // Adds one LIKE condition per match column, in sorted key order. The binding loop below
        // sorts the same keys, so values line up with their placeholders starting at index 2.
        sql.append(getCriteriaSQLStringForPolledDataTable_Temp(polledDataMatchProps));     
        sql.append(" order by NAME ");           

        String queryToExecute = sql.toString();
        // A caller-supplied query replaces the built one but is still bound with the device at
        // index 1 and any match values from index 2, so it must carry those placeholders.
        if( query != null )
            queryToExecute = query;

        ResultSet rs = null;
        java.sql.PreparedStatement stmt = null;
        try{
            stmt = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement(queryToExecute);
            stmt.setString(1, deviceName);
            if(polledDataMatchProps != null){
                String[] keyArr = polledDataMatchProps.keySet().toArray(new String[]{});
                java.util.Arrays.sort(keyArr);
                for (int ind = 0; ind < keyArr.length; ind++) {
                    stmt.setString(ind+2, polledDataMatchProps.getProperty(keyArr[ind]));
                }
            }
            rs = stmt.executeQuery();
            while( rs.next() ){
                String name=rs.getString(1);
                String policyname=rs.getString(2);
                // Later rows with the same display key overwrite earlier ones, so each key maps to
                // a single policy name.
                if(!name.equals(policyname))
                    name=policyname.trim()+"-"+name.trim();
                names.put(name,policyname);
            }

        } catch( Exception e){
             e.printStackTrace();
        }
         finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,stmt);
        }
         return names;
    }
    
    /**
     * Same selection as getDataCollNamesAssociatedWithAgent_New_Temp plus the OID. It maps each
     * display key to the poll key: poll name, lowercased trimmed device name and OID joined by
     * tabs. getPolledData can resolve that key.
     */
    private HashMap getDataCollNamesKeyAssociatedWithAgent_New_Temp(String deviceName, String query, java.util.Properties polledDataMatchProps) {
        java.util.HashMap names = new java.util.HashMap();

        StringBuffer sql = new StringBuffer("select NAME,POLICYNAME,OID from GRAPHTOPOLLMAP " +
                "INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID " +
				"where NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') and PolledData.AGENT=?");

        sql.append(getCriteriaSQLStringForPolledDataTable_Temp(polledDataMatchProps));     
        sql.append(" order by NAME ");           

        String queryToExecute = sql.toString();
        if( query != null )
            queryToExecute = query;

        ResultSet rs = null;
        java.sql.PreparedStatement stmt = null;
        try{
            stmt = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement(queryToExecute);
            stmt.setString(1, deviceName);
            if(polledDataMatchProps != null){
                String[] keyArr = polledDataMatchProps.keySet().toArray(new String[]{});
                java.util.Arrays.sort(keyArr);
                for (int ind = 0; ind < keyArr.length; ind++) {
                    stmt.setString(ind+2, polledDataMatchProps.getProperty(keyArr[ind]));
                }
            }
            rs = stmt.executeQuery();
            while( rs.next() ){
                String name=rs.getString(1);
                String policyname=rs.getString(2);
                String oid=rs.getString(3);
                String name_key=null;
                if(!name.equals(policyname))
                    name_key=policyname.trim()+"-"+name.trim();
                else
                    name_key=name;
                
                // For example, device " SW1 " with poll cpu0 and OID x gives cpu0, sw1 and x
                // joined by tabs.
                names.put(name_key,name+"\t"+deviceName.toLowerCase().trim()+"\t"+oid );
            }
         } catch( Exception e){
             e.printStackTrace();
        }
         finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,stmt);
        }
         return names;
    }

    /**
     * Builds the criteria tail from the match properties. Keys are sorted, and each adds " AND col
     * LIKE ? ". Column names come from the keys and go into the SQL text, while values are bound
     * later from index 2. On MSSQL one ESCAPE '!' clause follows the last condition. Keys name and
     * oid give " AND name LIKE ?  AND oid LIKE ? ", and null properties give an empty string.
     */
    private String getCriteriaSQLStringForPolledDataTable(java.util.Properties polledDataMatchProps){
        String criteriaSQLStringForPolledDataTable = "";
        if(polledDataMatchProps != null){
            String[] keyArr = polledDataMatchProps.keySet().toArray(new String[]{});
            java.util.Arrays.sort(keyArr);
            for (int ind = 0; ind < keyArr.length; ind++) {
                String polledDataMatchCol = keyArr[ind];
                criteriaSQLStringForPolledDataTable = criteriaSQLStringForPolledDataTable + " AND "+ polledDataMatchCol + " LIKE ? ";
            }
            if (database.equalsIgnoreCase("MSSQL")) {
                criteriaSQLStringForPolledDataTable+="ESCAPE '!' ";
            }
        }
        return criteriaSQLStringForPolledDataTable;
    }    
    
    /**
     * Same as getCriteriaSQLStringForPolledDataTable except that no space follows each
     * placeholder.
     */
    private String getCriteriaSQLStringForPolledDataTable_Temp(java.util.Properties polledDataMatchProps){
        String criteriaSQLStringForPolledDataTable = "";
        if(polledDataMatchProps != null){
            String[] keyArr = polledDataMatchProps.keySet().toArray(new String[]{});
            java.util.Arrays.sort(keyArr);
            for (int ind = 0; ind < keyArr.length; ind++) {
                String polledDataMatchCol = keyArr[ind];
                criteriaSQLStringForPolledDataTable = criteriaSQLStringForPolledDataTable + " AND "+ polledDataMatchCol + " LIKE ?";                
            }
            if (database.equalsIgnoreCase("MSSQL")) {
                criteriaSQLStringForPolledDataTable+="ESCAPE '!' ";
            }
        }
        return criteriaSQLStringForPolledDataTable;
    } 

    /**
     * Uses no match properties, so only the agent filter and the fixed exclusions apply.
     */
    public HashMap getDataCollNamesAssociatedWithAgent(String deviceName, String query) {
        return getDataCollNamesAssociatedWithAgent(deviceName, query, null);
    }
    
    /**
     * Maps display key to policy name for the agent's graphs. It excludes graphs listed in
     * ADGRAPHS, XCHGMONITORS or MSSQLGRAPHS, SCRIPT polls, and a fixed list of helper poll names.
     * Unlike the _New_Temp form, policy and name are joined untrimmed. Match values are bound only
     * for the built query; a caller-supplied query gets just the agent.
     */
    public HashMap getDataCollNamesAssociatedWithAgent(String deviceName, String query, java.util.Properties polledDataMatchProps) {
        java.util.HashMap names = new java.util.HashMap();

        StringBuffer sql = new StringBuffer("select NAME,POLICYNAME from GRAPHTOPOLLMAP " +
                "INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID " +
                "LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID " +
                "LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID " +
                "LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID " +
                "where ADGRAPHS.GRAPHID is NULL and XCHGMONITORS.GRAPHID is NULL and MSSQLGRAPHS.GRAPHID is NULL and PROTOCOL!='SCRIPT' and NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') and PolledData.AGENT= ? ");

        sql.append(getCriteriaSQLStringForPolledDataTable(polledDataMatchProps));     
        sql.append(" order by NAME ");           

        String queryToExecute = sql.toString();
        if( query != null )
            queryToExecute = query;

        ResultSet rs = null;
        java.sql.PreparedStatement stmt = null;
        try{
            stmt = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement(queryToExecute);
            stmt.setString(1, deviceName);
            if(query == null && polledDataMatchProps != null){
                String[] keyArr = polledDataMatchProps.keySet().toArray(new String[]{});
                java.util.Arrays.sort(keyArr);
                for (int ind = 0; ind < keyArr.length; ind++) {
                    stmt.setString(ind+2, polledDataMatchProps.getProperty(keyArr[ind]));
                }
            }
            rs = stmt.executeQuery();
            while( rs.next() ){
                String name=rs.getString(1);
                String policyname=rs.getString(2);
                // Policy CPU and poll cpu0 give the key "CPU-cpu0"; a poll named like its policy
                // is keyed by the name alone.
                if(!name.equals(policyname))
                    name=policyname+"-"+name;
                names.put(name,policyname);
            }
        } catch( Exception e){
             e.printStackTrace();
        }
         finally{
            try {
                if (rs != null) rs.close();
            }catch(Exception e){
            }
            try {
                if (stmt != null) stmt.close();
            }catch(Exception e){
            }
        }
         return names;
    }
    
    private HashMap getDataCollNamesKeyAssociatedWithAgent(String deviceName, String query) {
        return getDataCollNamesKeyAssociatedWithAgent(deviceName,query,null);
    } 
    /**
     * Poll-key counterpart of getDataCollNamesAssociatedWithAgent with the same filters. Both maps
     * build identical display keys, so the resolver can look up a poll key from a name-map key.
     */
    private HashMap getDataCollNamesKeyAssociatedWithAgent(String deviceName, String query, java.util.Properties polledDataMatchProps) {
        java.util.HashMap names = new java.util.HashMap();
        StringBuffer sql = new StringBuffer("select NAME,POLICYNAME,OID from GRAPHTOPOLLMAP " +
                "INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID " +
                "LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID " +
                "LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID " +
                "LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID " +
                "where ADGRAPHS.GRAPHID is NULL and XCHGMONITORS.GRAPHID is NULL and MSSQLGRAPHS.GRAPHID is NULL and PROTOCOL!='SCRIPT' and NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') and PolledData.AGENT= ? ");

        sql.append(getCriteriaSQLStringForPolledDataTable(polledDataMatchProps));
        sql.append(" order by NAME ");

        String queryToExecute = sql.toString();
        if( query != null )
            queryToExecute = query;

        ResultSet rs = null;
        java.sql.PreparedStatement stmt = null;
        try{
            stmt = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement(queryToExecute);
            stmt.setString(1, deviceName);
            if(query == null && polledDataMatchProps != null){
                String[] keyArr = polledDataMatchProps.keySet().toArray(new String[]{});
                java.util.Arrays.sort(keyArr);
                for (int ind = 0; ind < keyArr.length; ind++) {
                    stmt.setString(ind+2, polledDataMatchProps.getProperty(keyArr[ind]));
                }
            }
            rs = stmt.executeQuery();
            while( rs.next() ){
                String name=rs.getString(1);
                String policyname=rs.getString(2);
                String oid=rs.getString(3);
                String name_key=null;
                if(!name.equals(policyname))
                    name_key=policyname+"-"+name;
                else
                    name_key=name;
                names.put(name_key,name+"\t"+deviceName.toLowerCase().trim()+"\t"+oid );
            }
        } catch( Exception e){
             e.printStackTrace();
        }
         finally{
            try {
                if (rs != null) rs.close();
            }catch(Exception e){
            }
            try {
                if (stmt != null) stmt.close();
            }catch(Exception e){
            }
        }
         return names;
    }
    
    /**
     * Reads first-column-to-second-column pairs from a statement the caller has already bound. It
     * then closes both the result set and the statement, so each statement serves one call.
     */
    private HashMap getAddOnDataCollNamesAssociatedWithAgent(String deviceName, PreparedStatement stmt) {
        java.util.HashMap names = new java.util.HashMap();
        
        ResultSet rs = null;
        try{
            rs = stmt.executeQuery();
            while( rs.next() ){
                String name=rs.getString(1);
                String policyname=rs.getString(2);
                names.put(name,policyname);
            }
        } catch( Exception e){
             e.printStackTrace();
        } finally{
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }catch(Exception e){
            }
        }
        return names;
    }
    /**
     * Poll-key form for add-on graphs. The first column is the poll name, used as the key and
     * inside the tab-joined poll key; the second column is the OID.
     */
    private HashMap getAddOnDataCollNamesKeyAssociatedWithAgent(String deviceName, PreparedStatement stmt) {
        HashMap names = new HashMap();
        ResultSet rs = null;
        try{
            rs = stmt.executeQuery();
            while( rs.next() ){
                String name=rs.getString(1);
                String oid=rs.getString(2);
                String name_key=name;
                names.put(name_key,name+"\t"+deviceName.toLowerCase().trim()+"\t"+oid );
            }
        } catch( Exception e){
             e.printStackTrace();
        } finally{
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }catch(Exception e){
            }
        }
        return names;
    }
    
    /**
     * Resolves the polls of one named monitor through ADGRAPHS and MONITORDETAILS. Three queries
     * give name to policy, name to OID and name to monitor name, and the last fills each entry's
     * Monitor property. Each query is registered with relapi for an id that the helper overloads
     * fetch and return. Returns null if anything throws.
     */
    public java.util.Properties getADDataCollectionProps( String agentName, String monitorName ) {
        try{
            String query1 = "select PolledData.NAME,POLICYNAME from GRAPHTOPOLLMAP "+
                    "inner join PolledData on GRAPHTOPOLLMAP.POLLID=PolledData.ID " +
                    "inner join ADGRAPHS on ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID " +
                    "inner join MONITORDETAILS on MONITORDETAILS.MONITORID=ADGRAPHS.MONITORID " +
                    "where PolledData.AGENT LIKE ? and MONITORDETAILS.NAME=? order by PolledData.NAME";
            int psID1 = com.adventnet.nms.util.NmsUtil.relapi.getPreparedStatementID( query1 );

            String query2 ="select PolledData.NAME,OID from GRAPHTOPOLLMAP "+
                    "inner join PolledData on GRAPHTOPOLLMAP.POLLID=PolledData.ID "+
                    "inner join ADGRAPHS on ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID "+
                    "inner join MONITORDETAILS on MONITORDETAILS.MONITORID=ADGRAPHS.MONITORID "+
                    "where PolledData.AGENT LIKE ? and MONITORDETAILS.NAME=? order by PolledData.NAME";
            int psID2 = com.adventnet.nms.util.NmsUtil.relapi.getPreparedStatementID( query2 );

            String query3 ="select PolledData.NAME,MONITORDETAILS.NAME from GRAPHTOPOLLMAP "+
                    "inner join PolledData on GRAPHTOPOLLMAP.POLLID=PolledData.ID "+
                    "inner join ADGRAPHS on ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID "+
                    "inner join MONITORDETAILS on MONITORDETAILS.MONITORID=ADGRAPHS.MONITORID "+
                    "where PolledData.AGENT LIKE ? and MONITORDETAILS.NAME=? order by PolledData.NAME";
            int psID3 = com.adventnet.nms.util.NmsUtil.relapi.getPreparedStatementID( query3 );

            HashMap graphNames = getAddOnDataCollNamesAssociatedWithAgent(agentName,monitorName,psID1);
            HashMap keyMap = getAddOnDataCollNamesKeyAssociatedWithAgent(agentName,monitorName,psID2);
            HashMap graphMonitorMap = getAddOnDataCollNamesAssociatedWithAgent(agentName,monitorName,psID3);
            return getAllDataCollPropsAssociatedWithAgent(agentName,null,null,graphNames,keyMap,graphMonitorMap);
        }catch(Exception exp){
            exp.printStackTrace();
            return null;
        }
    }
    
    /**
     * Fetches the statement registered under psID and binds device and monitor name. It maps the
     * first column to the second. The statement is handed back to relapi in finally rather than
     * closed.
     */
    private HashMap getAddOnDataCollNamesAssociatedWithAgent(String deviceName,String monitorType, int psID) {
        java.util.HashMap names = new java.util.HashMap();
        
        ResultSet rs = null;
        PreparedStatementWrapper ps = null; 
        try {
            ps = com.adventnet.nms.util.NmsUtil.relapi.fetchPreparedStatement(psID);
            java.sql.PreparedStatement preparedStmt = ps.getPreparedStatement();
            if (preparedStmt != null) {
                preparedStmt.setString(1,deviceName);
                preparedStmt.setString(2,monitorType);
                rs = NmsUtil.relapi.executeQuery(preparedStmt);
                while (rs.next()) {
                    String name = rs.getString(1);
                    String policyname = rs.getString(2);
                    names.put(name, policyname);
                }                
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    com.adventnet.nms.util.NmsUtil.relapi.returnPreparedStatement(ps);
                }
            } catch (java.sql.SQLException se) {
                se.printStackTrace();
            }
        }
        return names;
    }
    /**
     * Same fetch-and-return handling as the map helper above. It builds tab-joined poll keys from
     * poll name, lowercased trimmed device name and OID.
     */
    private HashMap getAddOnDataCollNamesKeyAssociatedWithAgent(String deviceName, String monitorType, int psID) {
        HashMap names = new HashMap();
        ResultSet rs = null;
        PreparedStatementWrapper ps = null; 
        try {
            ps = NmsUtil.relapi.fetchPreparedStatement(psID);
            java.sql.PreparedStatement preparedStmt = ps.getPreparedStatement();
            if (preparedStmt != null) {
                preparedStmt.setString(1,deviceName);
                preparedStmt.setString(2,monitorType);
                rs = NmsUtil.relapi.executeQuery(preparedStmt);
                while (rs.next()) {
                    String name = rs.getString(1);
                    String oid = rs.getString(2);
                    String name_key = name;
                    names.put(name_key, name + "\t" + deviceName.toLowerCase().trim() + "\t" + oid);
                }        
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    com.adventnet.nms.util.NmsUtil.relapi.returnPreparedStatement(ps);
                }
            } catch (java.sql.SQLException se) {
                se.printStackTrace();
            }
        }
        return names;
    }

    /**
     * All ADGRAPHS polls of the agent, with no monitor filter. The agent is matched with LIKE, so
     * % or _ in a device name act as wildcards.
     */
    public java.util.Properties getADDataCollPropsAssociatedWithAgent(String agentName){
        java.sql.PreparedStatement stmt1 = null;
        java.sql.PreparedStatement stmt2 = null;
        java.sql.PreparedStatement stmt3 = null;
        try{
            StringBuffer sql = new StringBuffer("select NAME,POLICYNAME from GRAPHTOPOLLMAP,PolledData,ADGRAPHS " +
                "where GRAPHTOPOLLMAP.POLLID=PolledData.ID and ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID " +
                "and PolledData.AGENT LIKE ?");              
            sql.append(" order by NAME ");
            stmt1 = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement( sql.toString());     
            stmt1.setString(1,agentName);

            StringBuffer sql2 = new StringBuffer("select NAME,OID from GRAPHTOPOLLMAP,PolledData,ADGRAPHS " +
                "where GRAPHTOPOLLMAP.POLLID=PolledData.ID and ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID " +
                "and PolledData.AGENT LIKE ?");                        
            sql2.append(" order by NAME ");          
            stmt2 = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement(sql2.toString());
            stmt2.setString(1,agentName);

            StringBuffer sql3 = new StringBuffer("select PolledData.NAME,MONITORDETAILS.NAME from GRAPHTOPOLLMAP,PolledData,ADGRAPHS,MONITORDETAILS " +
                " where GRAPHTOPOLLMAP.POLLID=PolledData.ID and ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID and MONITORDETAILS.MONITORID=ADGRAPHS.MONITORID " +
                "and PolledData.AGENT LIKE ?");          
            sql3.append(" order by PolledData.NAME ");           
            stmt3 = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement(sql3.toString());
            stmt3.setString(1,agentName);

            HashMap graphNames = getAddOnDataCollNamesAssociatedWithAgent(agentName,stmt1);
            HashMap keyMap = getAddOnDataCollNamesKeyAssociatedWithAgent(agentName,stmt2);
            HashMap graphMonitorMap = getAddOnDataCollNamesAssociatedWithAgent(agentName,stmt3);
            return getAllDataCollPropsAssociatedWithAgent(agentName,null,null,graphNames,keyMap,graphMonitorMap);
        }catch(Exception exp){
            exp.printStackTrace();
            return null;
        }
    }
    
    /**
     * Polls of one named monitor, joined through XCHGMONITORS instead of ADGRAPHS. Otherwise it
     * follows the same three-query pattern as getADDataCollectionProps.
     */
    public Properties getExchangeDataCollectionProps( String agentName, String monitorName ) {
        try{            
            String query1 = "select PolledData.NAME,POLICYNAME from GRAPHTOPOLLMAP "+
                    "inner join PolledData on GRAPHTOPOLLMAP.POLLID=PolledData.ID "+
                    "inner join XCHGMONITORS on XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID "+                    
                    "inner join MONITORDETAILS on MONITORDETAILS.MONITORID=XCHGMONITORS.MONITORID "+
                    "where PolledData.AGENT LIKE ? and MONITORDETAILS.NAME=? order by PolledData.NAME";
            int psID1 = NmsUtil.relapi.getPreparedStatementID( query1 );
            
            String query2 ="select PolledData.NAME,OID from GRAPHTOPOLLMAP "+
                    "inner join PolledData on GRAPHTOPOLLMAP.POLLID=PolledData.ID "+
                    "inner join XCHGMONITORS on XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID "+                    
                    "inner join MONITORDETAILS on MONITORDETAILS.MONITORID=XCHGMONITORS.MONITORID "+
                    "where PolledData.AGENT LIKE ? and MONITORDETAILS.NAME=? order by PolledData.NAME";
            int psID2 = NmsUtil.relapi.getPreparedStatementID( query2 );
            
            String query3 ="select PolledData.NAME,MONITORDETAILS.NAME from GRAPHTOPOLLMAP "+
                    "inner join PolledData on GRAPHTOPOLLMAP.POLLID=PolledData.ID "+
                    "inner join XCHGMONITORS on XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID "+                                        
                    "inner join MONITORDETAILS on MONITORDETAILS.MONITORID=XCHGMONITORS.MONITORID "+
                    "where PolledData.AGENT LIKE ? and MONITORDETAILS.NAME=? order by PolledData.NAME";
            int psID3 = NmsUtil.relapi.getPreparedStatementID( query3 );
            
            HashMap graphNames = getAddOnDataCollNamesAssociatedWithAgent(agentName,monitorName,psID1);
            HashMap keyMap = getAddOnDataCollNamesKeyAssociatedWithAgent(agentName,monitorName,psID2);
            HashMap graphMonitorMap = getAddOnDataCollNamesAssociatedWithAgent(agentName,monitorName,psID3);
            
            return getAllDataCollPropsAssociatedWithAgent(agentName,null,null,graphNames,keyMap,graphMonitorMap);
        }
        catch(Exception exp){
            exp.printStackTrace();
            return null;
        }
    }
    
     /**
      * All XCHGMONITORS polls of the agent, matched with LIKE. The three statements are closed by
      * the add-on helpers after each has run once.
      */
     public java.util.Properties getExchangeDataCollPropsAssociatedWithAgent(String agentName){
        java.sql.PreparedStatement stmt1 = null;
        java.sql.PreparedStatement stmt2 = null;
        java.sql.PreparedStatement stmt3 = null;
        try{
            StringBuffer sql = new StringBuffer("select NAME,POLICYNAME from GRAPHTOPOLLMAP,PolledData,XCHGMONITORS where GRAPHTOPOLLMAP.POLLID=PolledData.ID and XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID and PolledData.AGENT LIKE ");              
            sql.append("?");
            sql.append(" order by NAME ");
            stmt1 = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement( sql.toString());     
            stmt1.setString(1,agentName);

            StringBuffer sql2 = new StringBuffer("select NAME,OID from GRAPHTOPOLLMAP,PolledData,XCHGMONITORS where GRAPHTOPOLLMAP.POLLID=PolledData.ID and XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID and PolledData.AGENT LIKE ");              
            sql2.append("?");              
            sql2.append(" order by NAME ");          
            stmt2 = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement(sql2.toString());
            stmt2.setString(1,agentName);

            StringBuffer sql3 = new StringBuffer("select PolledData.NAME,MONITORDETAILS.NAME from GRAPHTOPOLLMAP,PolledData,XCHGMONITORS,MONITORDETAILS  where GRAPHTOPOLLMAP.POLLID=PolledData.ID and XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID and MONITORDETAILS.MONITORID=XCHGMONITORS.MONITORID and PolledData.AGENT LIKE ");              
            sql3.append("?");
            sql3.append(" order by PolledData.NAME ");          
            stmt3 = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement(sql3.toString());
            stmt3.setString(1,agentName);

            HashMap graphNames = getAddOnDataCollNamesAssociatedWithAgent(agentName,stmt1);
            HashMap keyMap = getAddOnDataCollNamesKeyAssociatedWithAgent(agentName,stmt2);
            HashMap graphMonitorMap = getAddOnDataCollNamesAssociatedWithAgent(agentName,stmt3);
            return getAllDataCollPropsAssociatedWithAgent(agentName,null,null,graphNames,keyMap,graphMonitorMap);
        }catch(Exception exp){
            exp.printStackTrace();
            return null;
        }
    }

     public java.util.Properties getMSSQLDataCollPropsAssociatedWithAgent(String agentName){
         // No match properties: only the agent filter applies.
         return getMSSQLDataCollPropsAssociatedWithAgent(agentName,null);
     }
     
    /**
     * MSSQLGRAPHS polls of the agent. The same criteria tail is appended to all three statements.
     * The same sorted values are then bound to each from index 2, after the agent at index 1.
     */
    public java.util.Properties getMSSQLDataCollPropsAssociatedWithAgent(String agentName, java.util.Properties polledDataMatchProps){
        java.sql.PreparedStatement stmt1 = null;
        java.sql.PreparedStatement stmt2 = null;
        java.sql.PreparedStatement stmt3 = null;
        try{
            String polledDataCriStr = getCriteriaSQLStringForPolledDataTable_Temp(polledDataMatchProps);
            StringBuffer sql = new StringBuffer("select NAME,POLICYNAME from GRAPHTOPOLLMAP,PolledData,MSSQLGRAPHS " +
                "where GRAPHTOPOLLMAP.POLLID=PolledData.ID and MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID " +
                "and PolledData.AGENT=");              
            sql.append(" ? ");
            sql.append(polledDataCriStr);             
            sql.append(" order by NAME ");
            stmt1 = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement( sql.toString());     
            stmt1.setString(1,agentName);
            
            StringBuffer sql2 = new StringBuffer("select NAME,OID from GRAPHTOPOLLMAP,PolledData,MSSQLGRAPHS " +
                "where GRAPHTOPOLLMAP.POLLID=PolledData.ID and MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID " +
                "and PolledData.AGENT=");              
            sql2.append(" ? ");
            sql2.append(polledDataCriStr);             
            sql2.append(" order by NAME ");          
            stmt2 = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement(sql2.toString());
            stmt2.setString(1,agentName);

            StringBuffer sql3 = new StringBuffer("select PolledData.NAME,MONITORDETAILS.NAME from GRAPHTOPOLLMAP,PolledData,MSSQLGRAPHS,MONITORDETAILS " +
                " where GRAPHTOPOLLMAP.POLLID=PolledData.ID and MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID and MONITORDETAILS.MONITORID=MSSQLGRAPHS.MONITORID " +
                "and PolledData.AGENT=");
            sql3.append(" ? ");
            sql3.append(polledDataCriStr);              
            sql3.append(" order by PolledData.NAME ");          
            stmt3 = com.adventnet.management.transaction.ConnectionPool.getInstance().getPreparedStatement(sql3.toString());
            stmt3.setString(1,agentName);
            
            if (polledDataMatchProps != null) {
                String[] keyArr = polledDataMatchProps.keySet().toArray(new String[]{});
                java.util.Arrays.sort(keyArr);
                for (int ind = 0; ind < keyArr.length; ind++) {
                    stmt1.setString(ind + 2, polledDataMatchProps.getProperty(keyArr[ind]));
                    stmt2.setString(ind + 2, polledDataMatchProps.getProperty(keyArr[ind]));
                    stmt3.setString(ind + 2, polledDataMatchProps.getProperty(keyArr[ind]));
                }
            }

            HashMap graphNames = getAddOnDataCollNamesAssociatedWithAgent(agentName,stmt1);
            HashMap keyMap = getAddOnDataCollNamesKeyAssociatedWithAgent(agentName,stmt2);
            HashMap graphMonitorMap = getAddOnDataCollNamesAssociatedWithAgent(agentName,stmt3);
            return getAllDataCollPropsAssociatedWithAgent(agentName,null,null,graphNames,keyMap,graphMonitorMap);
        }catch(Exception exp){
            exp.printStackTrace();
            return null;
        }
    }    
    
    public java.util.Properties getAllDataCollPropsAssociatedWithAgent_New(String agentName, String policyName, String polledName) {
        // Shortcut with no match properties.
        return getAllDataCollPropsAssociatedWithAgent_New_Temp(agentName, policyName, polledName, null);
    }
    /**
     * Uses the _New_Temp name maps, so graphs of the add-on tables and SCRIPT polls are included.
     * No Monitor property is set. Returns null only if the resolver call throws.
     */
    public java.util.Properties getAllDataCollPropsAssociatedWithAgent_New_Temp(String agentName, String policyName, String polledName, java.util.Properties polledDataMatchProps){
        try{
            HashMap graphNames = getDataCollNamesAssociatedWithAgent_New_Temp(agentName,null, polledDataMatchProps);
            HashMap keyMap = getDataCollNamesKeyAssociatedWithAgent_New_Temp(agentName,null, polledDataMatchProps);
            return getAllDataCollPropsAssociatedWithAgent(agentName,policyName,polledName,graphNames,keyMap,null);
        }catch(Exception exp){
            exp.printStackTrace();
            return null;
        }
    }
    public java.util.Properties getAllDataCollPropsAssociatedWithAgent(String agentName, String policyName, String polledName){
        // Shortcut with no match properties.
        return getAllDataCollPropsAssociatedWithAgent(agentName,policyName,polledName,null);
    }
    
    public java.util.Properties getAllDataCollPropsAssociatedWithAgent(String agentName,String policyName,String polledName, java.util.Properties polledDataMatchProps){
        try{
            // Uses the filtered name maps, so add-on table graphs and SCRIPT polls are left out.
            // No Monitor property is set.
            HashMap graphNames = getDataCollNamesAssociatedWithAgent(agentName,null, polledDataMatchProps);
            HashMap keyMap = getDataCollNamesKeyAssociatedWithAgent(agentName,null, polledDataMatchProps);
            return getAllDataCollPropsAssociatedWithAgent(agentName,policyName,polledName,graphNames,keyMap,null);
        }catch(Exception exp){
            exp.printStackTrace();
            return null;
        }
    }
    /**
     * Turns the name and key maps into per-graph Properties through getPolledData. With neither
     * name given, every display key whose poll resolves is included. With a poll name, the direct
     * key is tried and then policy-dash-name, and the entry is stored under the poll name.
     * Otherwise only a policy present as a value in graphNames matches. Entries for which
     * getPolledData returns null are left out.
     */
    private java.util.Properties getAllDataCollPropsAssociatedWithAgent(String agentName,String policyName,String polledName,HashMap graphNames,HashMap keyMap, HashMap graphMonitorMap){

        java.util.Properties toBeReturned = new java.util.Properties();
        try{
            java.util.Properties prp = null;

            if(policyName==null && polledName == null){
                Object[] keyArray=graphNames.keySet().toArray();
                for(int i=0;i<keyArray.length;i++){
                    String name=(String)keyArray[i];
                    prp=getPolledData((String)keyMap.get(name));
                    if( prp != null ){
                        if (graphMonitorMap != null) {
                            prp.setProperty("Monitor",(String)graphMonitorMap.get(name));
                        }
                        toBeReturned.put(name,prp);
                    }
                }
            }
            else if(polledName != null ){
                if(graphNames.containsKey(polledName)){
                    prp = getPolledData((String)keyMap.get(polledName));
                }else{
                    // For example, poll name cpu0 with policy CPU tries the key cpu0 first and
                    // then "CPU-cpu0".
                    prp = getPolledData((String)keyMap.get(policyName+"-"+polledName));
                }
                if(prp != null){
                    if (graphMonitorMap != null) {
                        prp.setProperty("Monitor",(String)graphMonitorMap.get(polledName));
                    }
                    toBeReturned.put(polledName,prp);
                }
            }
            else if( policyName != null && graphNames.containsValue(policyName) ){
                // Each key whose policy equals the requested one is resolved and stored under its
                // display key, so a multi-instance policy yields several entries.
                String pollName=null;
                String poliName = null;
                Object[] keyArray=graphNames.keySet().toArray();
                for(int i=0;i<keyArray.length;i++){
                    String name=(String)keyArray[i];
                    String value=(String)graphNames.get(name);
                    poliName = value;
                    if(value.equals(policyName)){
                        pollName=name;
                        prp = getPolledData((String)keyMap.get(pollName));
                        if(prp != null){
                            if (graphMonitorMap != null) {
                                prp.setProperty("Monitor",(String)graphMonitorMap.get(pollName));
                            }
                            toBeReturned.put(pollName,prp);
                        }
                    }
                }
            }

        }catch(Exception exp){
            exp.printStackTrace();
        }
        return toBeReturned;
    }

    /**
     *Returns the properties of the polled data with the given key, together with the details of its graph.
     */
    public Properties getPolledData(String pkey){
        // Starts empty and is returned empty when the key matches no poll or an error occurs
        // early. A poll other than stat with no matching graph definition returns null instead.
        Properties pdInfoProp = new Properties();
        try{
            PolledData tempPD = pollAPI.getPolledData(pkey); //Thro NmsPollException
            if (tempPD != null) {
            String pdName=tempPD.getName();
                String pkeyThis=tempPD.getKey();
            String pollingObjName=tempPD.getPolicyName();
            String interval =String.valueOf(tempPD.getPeriod());
            String oid=tempPD.getOid();

            String type = "";
            if(tempPD.getIsMultiplePolledData())
                type = "multiple";
            else
                type = "node";

            Vector thresholdVect = (Vector) tempPD.getThresholdNames();
            String thresholdEnabled=String.valueOf(tempPD.getThreshold());
            String thresholdName = "";
            Set thresholdSet = null;



            String failureThreshold=String.valueOf(tempPD.getFailureThreshold());
            OpManagerLogger.printLog(4,"PolledData ::: "+ tempPD.getName()+"  FailureThreshold ::::"+failureThreshold);

            // Converts the period in seconds back to whole minutes by integer division: 300 gives
            // 5 and 90 gives 1.
            int inter= (Integer.parseInt(interval)/60);
            interval=String.valueOf(inter);
            String id=String.valueOf(tempPD.getId());

            pdInfoProp.setProperty( "interval", interval );
            pdInfoProp.setProperty( "name", pdName );
            pdInfoProp.setProperty( "policyName", pollingObjName);
            pdInfoProp.setProperty( "oid", oid);
            pdInfoProp.setProperty( "id", id);
            pdInfoProp.setProperty("sSave",tempPD.getSave()+"");
            pdInfoProp.setProperty("active",tempPD.getActive()+"");
            // Threshold objects are fetched only when the poll names some, and the set is added
            // only if that lookup returned one.
            if ( thresholdVect != null && thresholdVect.size() > 0 ) {
                OpManagerLogger.printLog(4,"Threshold vector --->"+thresholdVect);
                thresholdSet = ThresholdSupport.getInstance().getRequiredThresholdObjects(thresholdVect);
                OpManagerLogger.printLog(4,"Threshold set --->"+thresholdSet);
                if ( thresholdSet != null ) {
                    pdInfoProp.put("thresholdSet", thresholdSet);
                }
            }
            pdInfoProp.setProperty("THRESHOLDENABLED", thresholdEnabled);
            pdInfoProp.setProperty("type", type);
            // The stat poll gets a fixed OID text, display name and y-axis text instead of a graph
            // definition. It also skips the PREVIOUSSEVERITY, Id, Instance and isMultiple keys
            // that other polls receive.
            if(pdName.equals("stat")){
                pdInfoProp.setProperty("oid", "<No OID>");
                pdInfoProp.setProperty("DISPLAYNAME", NmsUtil
                    .GetString("opmanagerclient.list.graphsmenu.ResponseTimes"));
                pdInfoProp.setProperty("YAXISTEXT",NmsUtil
                    .GetString("Response Time (in ms)"));
            }
        else{
        //get the graph properties from xml
        Properties matchProps= new Properties();
        matchProps.setProperty(GraphConstants.GRAPHNAME, pollingObjName);

        // Graph definitions are matched by policy name first, then by poll name when the policy
        // finds none.
        Vector matchedGraphs = CustomGraphInfoParser.getInstance().getGraphInfos(matchProps);

        if(matchedGraphs == null || matchedGraphs.size() < 1){
            matchProps = new Properties();
            matchProps.setProperty(GraphConstants.GRAPHNAME, pdName);
            matchedGraphs = CustomGraphInfoParser.getInstance().getGraphInfos(matchProps);
        }

        if( matchedGraphs == null || matchedGraphs.size() < 1 )
          return null;

        if(matchedGraphs.size() != 1){
            // In case of multiple graphs(ex CPUUtilization) with same name
            // for Win/Linux/Solaris, we will get matched graph vector as size > 1

            for(int k=0;k<matchedGraphs.size();k++){
                    Properties graphProp = (Properties) matchedGraphs.elementAt(k);
                    String provider = graphProp.getProperty("Provider", "");

                    // Takes the first definition whose Provider matches the poll's protocol. For
                    // an SNMP poll both sides are emptied, so definitions with no Provider or with
                    // Provider SNMP match. A poll with protocol X matches only Provider X. If none
                    // matches, no graph keys are set.
                    String protocol = tempPD.getProtocol();
                    if ( protocol.equals("SNMP") ) {
                        if ( provider.equals(protocol) ) {
                            provider = "";
                        }
                        protocol = "";
                    }
                    if ( protocol.equals( provider ) ) {
                    String displayName = NmsUtil.GetString(graphProp.getProperty(
                    "DISPLAYNAME",""));

                    String yaxisText = NmsUtil.GetString(graphProp.getProperty(
                            "YAXISTEXT","" ));

                    String graphID = String.valueOf(graphProp.get("GRAPHID"));
                    pdInfoProp.setProperty( "GRAPHID", graphID);

                    String graphType= graphProp.getProperty("type");

                    // type may be stored as a non-String value, so get().toString() is used when
                    // getProperty finds nothing.
                    if (graphType == null) {
                        graphType = graphProp.get("type").toString(); // No i18n
                    }


                    String displayColumn= graphProp.getProperty("DisplayColumn","");
                    // Multi-instance entries append the poll name to the display name: display CPU
                    // and poll cpu0 give "CPU-cpu0".
                    if(!pdName.equals(pollingObjName)){
                        pdInfoProp.setProperty("DISPLAYNAME", displayName+"-"+pdName);
                    }else{
                        pdInfoProp.setProperty("DISPLAYNAME", displayName);
                    }
                    // numericType is set only when the definition carries isNumeric. false gives
                    // 2; otherwise the result is 3 when the poll is type 3, else 1.
                    String checkNumeric = graphProp.getProperty("isNumeric");
                    if ( checkNumeric != null ) {
                        pdInfoProp.setProperty("checkNumeric", checkNumeric);
                        if(checkNumeric.equals("false")){
                            pdInfoProp.setProperty("numericType","2");
                        }
                        else if(tempPD.getNumericType() == 3) {
                            pdInfoProp.setProperty("numericType","3");
                        }
                        else{
                            pdInfoProp.setProperty("numericType","1");
                        }
                    }
                    pdInfoProp.setProperty( "GRAPHID", graphID);
                    pdInfoProp.setProperty( "YAXISTEXT", yaxisText);
                    pdInfoProp.setProperty( "Protocol", tempPD.getProtocol());
                    pdInfoProp.setProperty( "Description", graphProp.getProperty(
                            "Description", ""));
                    pdInfoProp.setProperty("DisplayColumn", displayColumn);
                    pdInfoProp.setProperty("graphType", graphType);
                    break;
                    }
            }
        }else{
            //single matched graph
            Properties graphProp = (Properties) matchedGraphs.elementAt(0);

            String displayName="";
            String yaxisText="";
            String provider = graphProp.getProperty("Provider","");
            
            // The display name goes through NmsUtil.GetString except for SCRIPT graphs, whose
            // display name is used as stored. The y-axis text goes through GetString in both
            // cases.
            if(!("SCRIPT".equals(graphProp.getProperty("Protocol")))) {
            
             displayName = NmsUtil.GetString(graphProp.getProperty(
            "DISPLAYNAME",""));
            
            
             yaxisText = NmsUtil.GetString(graphProp.getProperty(
                    "YAXISTEXT",""));
            }else{
               displayName = graphProp.getProperty(
            "DISPLAYNAME","");
            
            
             yaxisText = NmsUtil.GetString(graphProp.getProperty(
                    "YAXISTEXT",""));
            }
            String displayColumn= graphProp.getProperty("DisplayColumn","");
            // GRAPHID must be present in the single definition. toString on a missing one throws,
            // and the catch returns the partly filled Properties.
            String graphID = graphProp.get("GRAPHID").toString(); // No i18n
            String graphType= graphProp.getProperty("type");

            String checkNumeric = graphProp.getProperty("isNumeric");
            if(checkNumeric!=null){
                pdInfoProp.setProperty("checkNumeric",checkNumeric);
                if(checkNumeric.equals("false")){
                    pdInfoProp.setProperty("numericType","2");
                }
                else if(tempPD.getNumericType() == 3 ){
                    pdInfoProp.setProperty("numericType","3");
                }
                else{
                    pdInfoProp.setProperty("numericType","1");
                }
            }

            pdInfoProp.setProperty( "GRAPHID", graphID);
            if(!pdName.equals(pollingObjName)){
                pdInfoProp.setProperty("DISPLAYNAME", displayName+"-"+pdName);
            }else{
                pdInfoProp.setProperty("DISPLAYNAME", displayName);
            }
            pdInfoProp.setProperty("YAXISTEXT", yaxisText);
            pdInfoProp.setProperty( "Protocol", tempPD.getProtocol());
            pdInfoProp.setProperty("DisplayColumn",displayColumn);
            pdInfoProp.setProperty( "Description", graphProp.getProperty(
                            "Description", ""));
            pdInfoProp.setProperty("graphType", graphType);
        }

            pdInfoProp.setProperty("PREVIOUSSEVERITY", tempPD.getPreviousSeverity()+"" );
            pdInfoProp.setProperty("Id",tempPD.getId()+"");
            pdInfoProp.setProperty("Instance", tempPD.getInstance());
            pdInfoProp.setProperty("isMultiple",tempPD.getIsMultiplePolledData()+"");
        }
            // Failure threshold and group name are set for every poll that was found, stat
            // included.
            pdInfoProp.setProperty("FAILURETHRESHOLD", failureThreshold);
            pdInfoProp.setProperty("groupName", tempPD.getGroupName());
            OpManagerLogger.printLog(4,"Polled Data Props --->"+pdInfoProp);
        }
        }catch(Exception exp){
            exp.printStackTrace();
        }
        return pdInfoProp;
    }

    /**
     * Builds the statement that returns the percentile value of each instance of the given polled data.
     * An index query first finds, per poll id and instance, the position of the percentile value;
     * the percentile query then selects the value at that position. MSSQL uses TOP with a descending
     * order, MySQL and PostgreSQL use LIMIT with OFFSET.
     *
     * @param statsDataTableName
     * @param deviceName 
     * @param oid
     * @param polledName
     * @param instanceName
     * @param percentile
     * @return PreparedStatement, or null when no data is found
     */
    private PreparedStatement getPercentileQuery (String statsDataTableName, String deviceName, String oid, String polledName, String instanceName, int percentile) {
        // ptile is the share above the percentile and is used only by the MSSQL form: percentile
        // 95 gives 5.
        int ptile = 100-percentile;
        PreparedStatement indexPS = null,percentileQueryPS=null;
        ResultSet indexRS = null;
        StringBuffer percentileQuery=new StringBuffer();
        boolean first=true;
        String indexQuery = null;
        List<String> percentileQueryValues=new ArrayList<>();
        try {
            if (database.equalsIgnoreCase("MYSQL") || database.equalsIgnoreCase("POSTGRESQL")) {
                if (instanceName == null) {
                    //Index Query
                    indexQuery = "SELECT ST.POLLID,ST.INSTANCE,ROUND(" + percentile + "*COUNT(ST.VAL)/100)-1 AS IND FROM "
                            + statsDataTableName + " ST INNER JOIN PolledData "
                            + "PD ON PD.ID=ST.POLLID WHERE PD.AGENT=? AND PD.NAME=? AND PD.OID=?"
                            + " GROUP BY ST.INSTANCE,ST.POLLID";
                } else {
                    //Index Query
                    indexQuery = "SELECT ST.POLLID,ST.INSTANCE,ROUND(" + percentile + "*COUNT(ST.VAL)/100)-1 AS IND FROM "
                            + statsDataTableName + " ST INNER JOIN PolledData "
                            + "PD ON PD.ID=ST.POLLID WHERE PD.AGENT=? AND PD.NAME=? AND ST.INSTANCE=? AND PD.OID=?"
                            + " GROUP BY ST.INSTANCE,ST.POLLID";
                }
                indexPS = ConnectionPool.getInstance().getPreparedStatement(indexQuery);                                
                indexPS.setString(1, deviceName);
                indexPS.setString(2, polledName);
                if (instanceName == null) {
                    indexPS.setString(3, oid);
                } else {
                    indexPS.setString(3, instanceName);
                    indexPS.setString(4, oid);
                }
                indexRS = indexPS.executeQuery();
                // Builds one parenthesised SELECT per index row, joined by UNION ALL. Each binds a
                // poll id and then an instance, which fixes the order of percentileQueryValues.
                percentileQuery.append("SELECT * FROM(");
                while (indexRS.next()) {
                    if (first) {
                        percentileQuery.append("(SELECT INSTANCE,VAL FROM ");
                        first = false;
                    } else {
                        percentileQuery.append("UNION ALL (SELECT INSTANCE,VAL FROM ");
                    }
                    percentileQuery.append(statsDataTableName);
                    percentileQuery.append(" WHERE POLLID=?");
                    percentileQueryValues.add(indexRS.getString(1));
                    percentileQuery.append(" AND INSTANCE=?");
                    percentileQueryValues.add(indexRS.getString(2));
                    percentileQuery.append(" ORDER BY VAL LIMIT 1");
                    // A negative index contains a dash and gets no OFFSET, so the smallest value
                    // is taken. For example, percentile 40 over one value gives ROUND of 0.4 or 0,
                    // minus 1, which is -1.
                    if (indexRS.getString(3)!= null && indexRS.getString(3).indexOf("-") == -1) {  //No I18N
                        // Integer.valueOf parses the index before it is appended, so only a number
                        // enters the SQL text.
                        percentileQuery.append(" OFFSET " + Integer.valueOf(indexRS.getString(3)));
                    }                    
                    percentileQuery.append(")");
                }
                percentileQuery.append(") AS TEST");
            } else if (database.equalsIgnoreCase("MSSQL")) {
                if (instanceName == null) {
                    //Index Query
                    indexQuery = "SELECT (COUNT(ST.VAL)*" + ptile + "/100)+1 AS IND,ST.POLLID,ST.INSTANCE FROM "
                            + statsDataTableName + " ST INNER JOIN PolledData PD "
                            + "ON PD.ID=ST.POLLID WHERE PD.AGENT=? AND PD.NAME=? AND PD.OID=?"
                            + " GROUP BY ST.INSTANCE,ST.POLLID";
                } else {
                    //Index Query
                    indexQuery = "SELECT (COUNT(ST.VAL)*" + ptile + "/100)+1 AS IND,ST.POLLID,ST.INSTANCE FROM "
                            + statsDataTableName + " ST INNER JOIN PolledData PD "
                            + "ON PD.ID=ST.POLLID WHERE PD.AGENT=? AND PD.NAME=? AND ST.INSTANCE=? AND PD.OID=?"
                            + " GROUP BY ST.INSTANCE,ST.POLLID";
                }
                indexPS = ConnectionPool.getInstance().getPreparedStatement(indexQuery);                             
                indexPS.setString(1, deviceName);
                indexPS.setString(2, polledName);
                if (instanceName == null) {
                    indexPS.setString(3, oid);
                } else {
                    indexPS.setString(3, instanceName);
                    indexPS.setString(4, oid);
                }
                indexRS = indexPS.executeQuery();
                while (indexRS.next()) {
                    if (first) {
                        percentileQuery.append("SELECT INSTANCE,MIN(VAL) FROM (SELECT TOP ");
                        first = false;
                    } else {
                        percentileQuery.append(" UNION ALL SELECT INSTANCE,MIN(VAL) FROM (SELECT TOP ");
                    }
                    percentileQuery.append(Integer.valueOf(indexRS.getString(1))); //parsed as a number before it is appended
                    percentileQuery.append(" INSTANCE,VAL FROM ");
                    percentileQuery.append(statsDataTableName);
                    percentileQuery.append(" WHERE POLLID=?");
                    percentileQueryValues.add(indexRS.getString(2));
                    percentileQuery.append(" AND INSTANCE=?");
                    percentileQueryValues.add(indexRS.getString(3));
                    percentileQuery.append(" ORDER BY VAL DESC) AS TBL GROUP BY INSTANCE");
                }
            }
            // No index rows means no percentile statement, so null is returned and getGraphStats
            // leaves percentiles out of its lookup map.
            if (first) { //Result not found no percentile query needed
                percentileQuery = new StringBuffer();
            }            

            if (percentileQuery.length() > 0) {
                OpManagerLogger.printLog(4,"DataCollectionForDevice : getPercentileQuery : percentileQueryValues for PS --->"+percentileQueryValues);
                percentileQueryPS = ConnectionPool.getInstance().getPreparedStatement(percentileQuery.toString());
                // Values alternate between poll id and instance. Even positions are bound as longs
                // and odd ones as strings: two rows bind parameters 1 and 3 as ids and 2 and 4 as
                // instances.
                for (int i = 0; i < percentileQueryValues.size(); i++) {
                    if(i%2==0){
                       percentileQueryPS.setLong(i+1, Long.parseLong(percentileQueryValues.get(i)));
                    }else{
                       percentileQueryPS.setString(i+1, percentileQueryValues.get(i));
                    }
                }
            }
            OpManagerLogger.printLog(4,"DataCollectionForDevice : getPercentileQuery : Index Query --->"+indexQuery);
            OpManagerLogger.printLog(4,"DataCollectionForDevice : getPercentileQuery : Percentile Query --->"+percentileQuery);
            OpManagerLogger.printLog(4,"DataCollectionForDevice : getPercentileQuery : Percentile Query PS--->"+percentileQueryPS);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the index statement and its results are closed here. The percentile statement
            // is returned open, for getGraphStats to run and close.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(indexRS,indexPS);
        }
        return percentileQueryPS;
    }    

    /**
     * Chooses the label for an instance. For stat, Device and Packet_Loss get fixed labels.
     * Instance -1 takes the graph display name, otherwise the InstanceData value when present,
     * else the raw instance.
     */
    private String getInstanceName(String instance,String displayName,String instanceValue,String polledName){
      if (polledName.equalsIgnoreCase("stat")) {
        if (instance.equalsIgnoreCase("Device")) {
           return "Response Time";
        } else if (instance.equalsIgnoreCase("Packet_Loss")) {
           return "Packet Loss";
        }
      }
     
      if (instance.equals("-1")) {
       return displayName;
      } else if (instanceValue != null) {
         return instanceValue;
      } else {
          return instance;
      }
    }

    /**
     * Builds one Properties per instance with maximum, minimum, average, last polled value and
     * percentile, taken from the device's raw table for today. Name and OID are encoded here, so
     * callers pass them raw. An instance without statistics yields instance NULL, and an empty
     * result yields a single such entry. Errors are printed and the list built so far is returned.
     */
    public List getGraphStats(String displayName, String deviceName, String oid, String polledName, String instanceName, int percentile) {
        PreparedStatement statsPS=null,lastPolledValuePS=null,percentilePS=null;
        ResultSet statsRS=null,lastPolledValueRS=null,percentileRS=null;
        List graphStats=new ArrayList();
        try {
            polledName = OpManagerUtil.getInstance().encodeString(polledName);
            oid = OpManagerUtil.getInstance().encodeString(oid);
            String statsDataTableName = ReportUtil.getInstance().getTodayRawTableName(deviceName);
            String statsQuery = null;
            String lastPolledValueQuery = null;
            String percentileQuery=null;
            if (instanceName == null) {
                OpManagerLogger.printLog(4,"--- When no Instance Name Passed ---");
                // PolledData is on the left of the join, so a matching poll with no statistics
                // rows still returns one row with count 0.
                statsQuery = "SELECT ST.INSTANCE,COUNT(ST.VAL),MAX(ST.VAL),MIN(ST.VAL),AVG(ST.VAL),ST.POLLID,ID.VALUE,PD.NUMERICTYPE FROM PolledData PD LEFT JOIN "
                        + statsDataTableName+" ST ON PD.ID=ST.POLLID "
                        + "LEFT JOIN InstanceData ID ON ST.POLLID=ID.POLLID AND ST.INSTANCE=ID.INSTANCE "
                        + "WHERE PD.NAME=? AND PD.AGENT=? AND PD.OID=? "
                        + "GROUP BY ST.INSTANCE,ST.POLLID,ID.VALUE,PD.NUMERICTYPE "
                        + "ORDER BY ID.VALUE,ST.INSTANCE";
         // The last value per poll and instance is the row at its maximum TTIME, found by joining
         // back on poll, instance and that time.
         lastPolledValueQuery = "SELECT INSTANCE,VAL FROM ( SELECT POLLID AS ID,INSTANCE AS "
                        + "INST,MAX(TTIME) AS MAXTTIME FROM " + statsDataTableName
                        + " ST INNER JOIN PolledData PD ON PD.ID=ST.POLLID WHERE PD.AGENT=? AND "
                        + "PD.NAME=? AND PD.OID=? GROUP BY POLLID,INSTANCE) AS TABLEA "
                        + "INNER JOIN " + statsDataTableName + " ON ID=POLLID AND INST=INSTANCE AND MAXTTIME=TTIME";
            } else {
                OpManagerLogger.printLog(4,"--- When Instance Name Passed ---");
                statsQuery = "SELECT ST.INSTANCE,COUNT(ST.VAL),MAX(ST.VAL),MIN(ST.VAL),AVG(ST.VAL),ST.POLLID,ID.VALUE,PD.NUMERICTYPE FROM PolledData PD LEFT JOIN "
                        + statsDataTableName+" ST ON PD.ID=ST.POLLID "
                        + "LEFT JOIN InstanceData ID ON ST.POLLID=ID.POLLID AND ST.INSTANCE=ID.INSTANCE "
                        + "WHERE PD.NAME=? AND PD.AGENT=? AND ST.INSTANCE=? AND PD.OID=? "
                        + "GROUP BY ST.INSTANCE,ST.POLLID,ID.VALUE,PD.NUMERICTYPE "
                        + "ORDER BY ID.VALUE,ST.INSTANCE";
                lastPolledValueQuery = "SELECT INSTANCE,VAL FROM ( SELECT POLLID AS ID,INSTANCE AS "
                        + "INST,MAX(TTIME) AS MAXTTIME FROM " + statsDataTableName
                        + " ST INNER JOIN PolledData PD ON PD.ID=ST.POLLID WHERE PD.AGENT=? AND PD.NAME=? AND "
                        + "PD.OID=? AND ST.INSTANCE=? GROUP BY POLLID,INSTANCE) AS TABLEA "
                        + "INNER JOIN " + statsDataTableName + " ON ID=POLLID AND INST=INSTANCE AND MAXTTIME=TTIME";
            }

            statsPS=ConnectionPool.getInstance().getPreparedStatement(statsQuery);
            lastPolledValuePS=ConnectionPool.getInstance().getPreparedStatement(lastPolledValueQuery);
            
            // Parameter order differs between the two statements. The statistics query binds name
            // then agent, while the last-value query binds agent then name, with the OID before
            // the instance.
            if (instanceName == null) {
                statsPS.setString(1, polledName);
                statsPS.setString(2, deviceName);
                statsPS.setString(3, oid);
                
                lastPolledValuePS.setString(1, deviceName);
                lastPolledValuePS.setString(2, polledName);
                lastPolledValuePS.setString(3, oid);
            } else {
                statsPS.setString(1, polledName);
                statsPS.setString(2, deviceName);
                statsPS.setString(3, instanceName);
                statsPS.setString(4, oid);
                
                lastPolledValuePS.setString(1, deviceName);
                lastPolledValuePS.setString(2, polledName);
                lastPolledValuePS.setString(3, oid);
                lastPolledValuePS.setString(4, instanceName);
                
            }

            percentilePS=getPercentileQuery(statsDataTableName,deviceName,oid,polledName,instanceName,percentile);            


            OpManagerLogger.printLog(4,"DataCollectionForDevice : getGraphStats : Statistics Query --->"+statsQuery);
            OpManagerLogger.printLog(4,"DataCollectionForDevice : getGraphStats : Last Polled Query --->"+lastPolledValueQuery);
            
            lastPolledValueRS=lastPolledValuePS.executeQuery();
            Map lastPolledValueMap=new HashMap();
            while(lastPolledValueRS.next()){
                lastPolledValueMap.put(lastPolledValueRS.getString(1),lastPolledValueRS.getString(2));
            }            

            Map percentileMap=new HashMap();            
            if (percentilePS != null) {
                percentileRS = percentilePS.executeQuery();
                while (percentileRS.next()) {
                    percentileMap.put(percentileRS.getString(1), percentileRS.getString(2));
                }              
            }                           

            int check = 0;
            statsRS=statsPS.executeQuery();
            while (statsRS.next()) {
                check = 1;
                Properties pr = new Properties();                                
                String instance = statsRS.getString(1);
                long count=statsRS.getLong(2);
                
                String instanceValue=null;
                if(count==0){
                   pr.setProperty("instance", "NULL");
                } else {
                    // For type 3 the values are decimal-formatted. Other types show maximum,
                    // minimum and last value as longs, so a last value of "12.7" shows as 12.
                    if (statsRS.getInt(8) == 3) {
                        //For float
                        pr.setProperty("maximumValue", ReportUtil.getGraphDecimalFormat(statsRS.getDouble(3)));
                        pr.setProperty("minimumValue", ReportUtil.getGraphDecimalFormat(statsRS.getDouble(4)));
                        pr.setProperty("lastPolledValue",ReportUtil.getGraphDecimalFormat(Double.parseDouble((String) lastPolledValueMap.get(instance))));
                    } else {
                        //For Integer
                        pr.setProperty("maximumValue", statsRS.getLong(3) + "");
                        pr.setProperty("minimumValue", statsRS.getLong(4) + "");
                        pr.setProperty("lastPolledValue", (long) (Double.parseDouble((String) lastPolledValueMap.get(instance))) + "");
                    }
                    pr.setProperty("averageValue", ReportUtil.getGraphDecimalFormat(statsRS.getDouble(5)));                    
                    // Last value and percentile are looked up by instance string. Their maps are
                    // keyed from separate queries on the same table, so the keys must match the
                    // statistics rows.
                    pr.setProperty("percentile", ReportUtil.getGraphDecimalFormat(Double.parseDouble((String) percentileMap.get(instance))));
                    String pollID = statsRS.getString(6);
                    instanceValue = statsRS.getString(7);
                    pr.setProperty("instance", getInstanceName(instance,displayName,instanceValue,polledName));
                }
                graphStats.add(pr);
                OpManagerLogger.printLog(4,"DataCollectionForDevice : getGraphStats : Graph Statistics Props --->"+pr);                
            }
            if (check == 0) {
                Properties pr = new Properties();
                pr.setProperty("instance", "NULL");                                
                graphStats.add(pr);
            }                                  
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(statsRS,statsPS);
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(lastPolledValueRS,lastPolledValuePS);
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(percentileRS,percentilePS);
        }
        return graphStats;
    }    

    /**
     * Returns Last Polled data values of all polled datas associated to the specified device
     * @return Map
     *           keys - polled data name, agent and oid joined by "-"
     *           Values - Map(keys - Instances, values - Last Polled values of those instances)
     */
    public static Map getLastCollectedValuesForAllMonitors(String deviceName)
    {
        // Uses the raw table name for today for this device.
        String statsDataTableName = ReportUtil.getInstance().getTodayRawTableName(deviceName);
        return getLastCollectedValuesForAllMonitors(deviceName, statsDataTableName);
    }
    
    /**
     * Maps "name-agent-oid" of each saved poll to a map from instance to last value. With the
     * polled-data cache on, values come from the cache, only polls whose numeric type is not 2 are
     * read, and the table name is not used. Otherwise values come from the table rows at each
     * poll's latest TTIME.
     */
    public static Map getLastCollectedValuesForAllMonitors(String deviceName, String statsDataTableName){
        Map lastValues = new HashMap();
        PreparedStatement statsDataValuesPS = null;
        ResultSet statsDataValuesRS = null;
        String query = "SELECT PolledData.NAME, PolledData.AGENT, PolledData.OID, PolledData.PROTOCOL, PolledData.GROUPNAME, PolledData.ID FROM PolledData WHERE PolledData.AGENT=? and NUMERICTYPE!=2 and SSAVE='true'"; //No I18N
        try {
            if (!PolledDataCacheUtil.isCacheEnabled()) {
                // One MAX(TTIME) per poll is computed first, then every row at that time is joined
                // back, so a multi-instance poll yields one row per instance.
                String subQuery = "Select POLLID, MAX(TTIME) as MAXTIME from PolledData pd inner join " + statsDataTableName + " st on pd.ID=st.POLLID and pd.AGENT=? and pd.SSAVE='true' group by POLLID"; //No I18N
                query = "SELECT PolledData.NAME, PolledData.AGENT, PolledData.OID, A.INSTANCE, A.VAL, PolledData.NUMERICTYPE FROM (" + subQuery + ") as maxTimes inner join PolledData on maxTimes.POLLID=PolledData.ID INNER JOIN " + statsDataTableName + " A ON A.POLLID=PolledData.ID and A.TTIME=maxTimes.MAXTIME"; // No I18N
            }
            statsDataValuesPS = NmsUtil.relapi.getPreparedStatement(query);
            statsDataValuesPS.setString(1, deviceName);
            statsDataValuesRS = statsDataValuesPS.executeQuery();
            if (PolledDataCacheUtil.isCacheEnabled()) {
                while (statsDataValuesRS.next()) {
                    String polledDataName = statsDataValuesRS.getObject(1) + ""; // No I18N
                    String polledDataKey = null;
                    String agent = statsDataValuesRS.getObject(2) + ""; // No I18N
                    String oid = statsDataValuesRS.getObject(3) + ""; // No I18N
                    String protocol = statsDataValuesRS.getString("PROTOCOL"); // No I18N
                    String groupName = statsDataValuesRS.getString("GROUPNAME"); // No I18N
                    long pollId = statsDataValuesRS.getLong("ID"); // No I18
                    polledDataKey = polledDataName + "-" + agent + "-" + oid;
                    Map<String, String> instanceMap = new HashMap<String, String>();
                    PolledDataCache pdc = PolledDataCacheHandler.getInstance().getPolledData(pollId, protocol, groupName);
                    if (pdc != null) {
                        // The cache entry is read under its own lock, so the value's null check,
                        // type test and read all see the same value.
                        synchronized (pdc) {
                            if (pdc.getLastCollectedValue() != null) {
                                if (pdc.getLastCollectedValue() instanceof Map) {
                                    instanceMap = PolledDataCacheUtil.getInstanceValuesStringMapWithReportDoubleFormat(pdc);
                                } else if (pdc.getNumericType() == 3 && (pdc.getLastCollectedValue() instanceof Double)) {
                                    // A single value is stored under instance -1. A type 3 Double
                                    // is decimal-formatted, and anything else uses toString.
                                    instanceMap.put("-1", ReportUtil.getGraphDecimalFormat((Double) pdc.getLastCollectedValue()));
                                } else { //For String PolledDatas
                                    instanceMap.put("-1", pdc.getLastCollectedValue().toString());
                                }
                            }
                        }
                    }
                    // Polls without a cached value are left out of the result instead of mapping
                    // to an empty map.
                    if (!instanceMap.isEmpty()) {
                        lastValues.put(polledDataKey, instanceMap);
                    }
                }
            } else {
                while (statsDataValuesRS.next()) {
                    String polledDataName = statsDataValuesRS.getObject(1) + ""; // No I18N
                    String polledDataKey = null;
                    String agent = statsDataValuesRS.getObject(2) + ""; // No I18N
                    String oid = statsDataValuesRS.getObject(3) + ""; // No I18N
                    polledDataKey = polledDataName + "-" + agent + "-" + oid;
                    // Rows of the same poll share one inner map, created on that poll's first row.
                    Map lastRetrivedValue = (Map) lastValues.get(polledDataKey);
                    if (lastRetrivedValue == null) {
                        lastRetrivedValue = new HashMap();
                        lastValues.put(polledDataKey, lastRetrivedValue);
                    }
                    // Type 3 values are decimal-formatted; others are read as long, dropping any
                    // fraction.
                    if (statsDataValuesRS.getInt(6) == 3) {
                        lastRetrivedValue.put(statsDataValuesRS.getObject(4) + "", ReportUtil.getGraphDecimalFormat(statsDataValuesRS.getDouble(5)));
                    } else {
                        lastRetrivedValue.put(statsDataValuesRS.getObject(4) + "", statsDataValuesRS.getLong(5) + "");
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(statsDataValuesRS, statsDataValuesPS);
        }
        return lastValues;
    } 

    /**
     * Returns the last polled database size values of the specified device
     * @return HashMap
     *           keys - Instances
     *           Values - Properties(keys - polled data names, values - Last Polled values of that instance)
     */
    public static HashMap getLastCollectedValuesForDrives(String deviceName)
    {
        // Maps each instance to Properties holding the display values of the four database space
        // polls for the device. DatabaseUsedSpacePercen values are shown as percentages, and the
        // others as MB or GB.
        HashMap hashMap = new HashMap();
        PreparedStatement statsDataValuesPS = null;
        ResultSet statsDataValuesRS = null;
        String query = "SELECT PolledData.NAME, PolledData.PROTOCOL, PolledData.GROUPNAME, PolledData.ID FROM PolledData WHERE PolledData.AGENT=? and NUMERICTYPE!=2 AND ( Name ='DatabaseSize' or Name='DatabaseFreeSpace' or Name='DatabaseUsedSpacePercen' or Name='DatabaseFileSize') and SSAVE='true'"; //No I18N
        try {
            if (!PolledDataCacheUtil.isCacheEnabled()) {
                // The non-cache path uses the raw table name for today without the device
                // argument.
                String statsDataTableName = ReportUtil.getInstance().getTodayRawTableName();
                String subQuery = "Select POLLID, MAX(TTIME) as MAXTIME from PolledData pd inner join " + statsDataTableName + " st on pd.ID=st.POLLID and pd.AGENT=? AND ( Name ='DatabaseSize' or Name='DatabaseFreeSpace' or Name='DatabaseUsedSpacePercen' or Name='DatabaseFileSize') and pd.SSAVE='true' group by POLLID"; //No I18N
                // The third column divides VAL by 1048576, that is 1024 times 1024; the loop below
                // labels the result MB.
                query = "SELECT PolledData.NAME,A.VAL,(A.VAL/1048576),A.INSTANCE FROM (" + subQuery + ") as maxTimes inner join PolledData on PolledData.ID=maxTimes.POLLID INNER JOIN " + statsDataTableName + " A ON A.POLLID=PolledData.ID WHERE A.TTIME=maxTimes.MAXTIME"; // No I18N
            }
            statsDataValuesPS = NmsUtil.relapi.getPreparedStatement(query);
            statsDataValuesPS.setString(1, deviceName);
            statsDataValuesRS = NmsUtil.relapi.executeQuery(statsDataValuesPS);
            if (PolledDataCacheUtil.isCacheEnabled()) {
                while (statsDataValuesRS.next()) {
                    String key = statsDataValuesRS.getObject(1) + ""; // No I18N
                    String protocol = statsDataValuesRS.getString("PROTOCOL"); // No I18N
                    String groupName = statsDataValuesRS.getString("GROUPNAME"); // No I18N
                    long pollId = statsDataValuesRS.getLong("ID"); // No I18
                    Map<String, String> instanceMap = new HashMap<String, String>();
                    PolledDataCache pdc = PolledDataCacheHandler.getInstance().getPolledData(pollId, protocol, groupName);
                    if (pdc != null) {
                        synchronized (pdc) {
                            if (pdc.getLastCollectedValue() != null) {
                                if (pdc.getLastCollectedValue() instanceof Map) {
                                    instanceMap = PolledDataCacheUtil.getInstanceValuesStringMapWithReportDoubleFormat(pdc);
                                } else {
                                    instanceMap.put("-1", pdc.getLastCollectedValue().toString());
                                }
                            }
                        }
                        if (!instanceMap.isEmpty()) {
                            // DatabaseUsedSpacePercen values get " % Used" appended. The others
                            // are divided by 1048576 and shown in MB, or in GB once above 1023 MB:
                            // 2147483648 gives 2048 MB, shown as "2.0 GB".
                            if ("DatabaseUsedSpacePercen".equals(key)) { //No I18N
                                for (String instanceName : instanceMap.keySet()) {
                                    String value = instanceMap.get(instanceName);
                                    value += " % Used";
                                    // Replacing the value of an existing key while iterating
                                    // keySet is not a structural change to the HashMap, so the
                                    // iteration continues.
                                    instanceMap.put(instanceName, value);
                                    Properties insProp = null;
                                    // Each instance gathers one entry per poll name, so all four
                                    // space values of a database end up in the same Properties.
                                    if (hashMap.containsKey(instanceName)) {
                                        insProp = (Properties) hashMap.get(instanceName);
                                    } else {
                                        insProp = new Properties();
                                    }
                                    insProp.setProperty(key, value);
                                    hashMap.put(instanceName, insProp);
                                }
                            } else {
                                for (String instanceName : instanceMap.keySet()) {
                                    double valueInDouble = Double.parseDouble(instanceMap.get(instanceName));
                                    valueInDouble = valueInDouble / 1048576;
                                    String value = valueInDouble > 1023 ? valueInDouble / 1024 + " GB" : valueInDouble + " MB";
                                    instanceMap.put(instanceName, value);
                                    Properties insProp = null;
                                    if (hashMap.containsKey(instanceName)) {
                                        insProp = (Properties) hashMap.get(instanceName);
                                    } else {
                                        insProp = new Properties();
                                    }
                                    insProp.setProperty(key, value);
                                    hashMap.put(instanceName, insProp);
                                }
                            }
                        }
                    }
                }
            } else {
                while (statsDataValuesRS.next()) {
                    String key = statsDataValuesRS.getObject(1) + ""; // No I18N
                    String value = "";

                    String instance = statsDataValuesRS.getObject(4) + ""; // No I18N
                    if ("DatabaseUsedSpacePercen".equals(key)) { //No I18N
                        value = statsDataValuesRS.getObject(2) + " % Used";
                    } else {
                        Double valueInDouble = statsDataValuesRS.getDouble(3);
                        // The third column is already in MB: 1536 stays "1536.0 MB", and 2048
                        // becomes "2.0 GB".
                        value = valueInDouble > 1023 ? valueInDouble / 1024 + " GB" : valueInDouble + " MB";
                    }

                    Properties insProp = null;
                    if (hashMap.containsKey(instance)) {
                        insProp = (Properties) hashMap.get(instance);
                    } else {
                        insProp = new Properties();
                    }
                    insProp.setProperty(key, value);
                    hashMap.put(instance, insProp);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(statsDataValuesRS, statsDataValuesPS);
        }
        return hashMap;
    } 

    /**
     * Returns Last Polled data values of device centric properties(pdcEmulator,infrastructureMaster,ridMaster,domainNamingMaster,schemaMaster,servicePack,versionNumber,adStoreDrive,adStoreFilePath)
     * @param deviceName
     * @return Properties
     *            keys - properties names
     *            values - respective values for the above mentioned properties
     */ 
    public static java.util.Properties getLastCollectedValuesForDCProps(String deviceName) {
        // Reads the DCObject row of the device. With several rows the last one read wins; with
        // none the result is empty.
        java.util.Properties lastValues = new java.util.Properties();
        PreparedStatement dcPropValuesPS = null;
        ResultSet dcPropValuesRS = null;
        String query = "SELECT  PDCEMULATOR,INFRASTRUCTUREMASTER,RIDMASTER,DOMAINNAMINGMASTER,SCHEMAMASTER,SERVICEPACK,VERSIONNUMBER,ADSTOREDRIVE,ADSTOREFILE FROM DCObject  WHERE NAME=?"; //No I18N
        try {
            ReportUtil.getInstance().getTodayRawTableName();
            dcPropValuesPS = NmsUtil.relapi.getPreparedStatement(query);
            dcPropValuesPS.setString(1, deviceName);
            dcPropValuesRS = NmsUtil.relapi.executeQuery(dcPropValuesPS);
            while (dcPropValuesRS.next()) {
                // The five master fields pass through modifyValue. True becomes YES, NA is kept,
                // and anything else becomes NO, including a SQL NULL, which arrives as the string
                // null.
                lastValues.setProperty("pdcEmulator", modifyValue(dcPropValuesRS.getObject(1) + "")); // No I18N
                lastValues.setProperty("infrastructureMaster", modifyValue(dcPropValuesRS.getObject(2) + "")); //No I18N
                lastValues.setProperty("ridMaster", modifyValue(dcPropValuesRS.getObject(3) + "")); //No I18N
                lastValues.setProperty("domainNamingMaster", modifyValue(dcPropValuesRS.getObject(4) + "")); //No I18N
                lastValues.setProperty("schemaMaster", modifyValue(dcPropValuesRS.getObject(5) + "")); //No I18N
                lastValues.setProperty("servicePack", (dcPropValuesRS.getObject(6) + "")); //No I18N
                lastValues.setProperty("versionNumber", dcPropValuesRS.getObject(7) + ""); //No I18N
                lastValues.setProperty("adStoreDrive", dcPropValuesRS.getObject(8) + ""); //No I18N
                lastValues.setProperty("adStoreFilePath", dcPropValuesRS.getObject(9) + ""); //No I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            try{
                if (dcPropValuesPS != null) {
                    dcPropValuesPS.close();
                }
                if (dcPropValuesRS != null) {
                    dcPropValuesRS.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lastValues;
    }
    
    /**
     * Returns the counts of the vMachine power states of the specified host
     * @return Properties
     *          keys - powerOn, powerOff, suspended, total
     *          values - respective counts for the above mentioned keys
     */
    public static Properties getVMStatus(String deviceName)
    {
        // Counts the VMACHINE rows whose esxid is the MO id of the named device, by state. States
        // other than the three listed are not counted, so total is their sum and not the number of
        // rows.
        PreparedStatement vmStatusPS = null;
        Properties status = new Properties();
        ResultSet vmStatusRS = null;
        int powerOn = 0;
        int powerOff = 0;
        int suspended = 0;
        int total = 0;
        try{
            String query = "SELECT  VmState from ManagedObject mo, VMACHINE vm where mo.moid = vm.esxid and mo.name = ?;";
            vmStatusPS = NmsUtil.relapi.getPreparedStatement(query);
            vmStatusPS.setString(1, deviceName);
            vmStatusRS = NmsUtil.relapi.executeQuery(vmStatusPS);
            while(vmStatusRS.next())
            {
                String vmState = vmStatusRS.getObject(1)+"";
                Properties vmValues = null;
                if(vmState.equals("poweredOn")) powerOn++;
                if(vmState.equals("poweredOff")) powerOff++;
                if(vmState.equals("suspended")) suspended++;
            }
            total = powerOn + powerOff + suspended;
            status.setProperty("powerOn",powerOn+"");
            status.setProperty("powerOff",powerOff+"");
            status.setProperty("suspended",suspended+"");
            status.setProperty("total",total+"");
        }catch(Exception e) {
            e.printStackTrace();
        }finally{
            try{
                if (vmStatusPS != null) {
                    vmStatusPS.close();
                }
                if (vmStatusRS != null) {
                    vmStatusRS.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return status;
    }
    
    /**
     * Sets one VMACHINE column for a row id and returns true when no exception was thrown. The
     * column name goes into the SQL text as given, so it must be an existing VMACHINE column;
     * value and ID are bound as strings.
     */
    public static boolean updateVMachine(String ID, String column ,String value)
    {
        boolean bool = false;
        PreparedStatement vmachinePS = null;
        try{
            String query ="UPDATE VMACHINE set "+column+" = ? WHERE ID=?";
            vmachinePS = NmsUtil.relapi.getPreparedStatement(query);
            vmachinePS.setString(1, value);
            vmachinePS.setString(2, ID);
            NmsUtil.relapi.executeUpdate(vmachinePS);
            bool = true;
        }catch(Exception e) {
            e.printStackTrace();
        }finally{
            try{
                if (vmachinePS != null) {
                    vmachinePS.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bool;
    }
    
    /**
     * Deletes the VMACHINE row with this id. true means the statement ran without error, even when
     * no row matched.
     */
    public static boolean removeVMachine(String ID)
    {
        boolean bool = false;
        PreparedStatement vmachinePS = null;
        try{
            String query = "DELETE  FROM  VMACHINE  WHERE ID=?";
            vmachinePS = NmsUtil.relapi.getPreparedStatement(query);
            vmachinePS.setString(1, ID);
            NmsUtil.relapi.executeUpdate(vmachinePS);
            bool = true;
        }catch(Exception e) {
            e.printStackTrace();
        }finally{
            try{
                if (vmachinePS != null) {
                    vmachinePS.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bool;
    }
    
    /**
     * Updates the vm status based on performed operation
     * @param vmid
     * @param operation
     * @return  true if the update succeeded
     */
    public static boolean updateVmStatus(String vmid, String operation)
    {
        boolean bool = false;
        PreparedStatement vmStatePS = null;
        String state = null;
        System.out.println("## updateVm operation ##"+operation);
        // on, off and suspend map to the stored states poweredOn, poweredOff and suspended. Any
        // other operation leaves state null before it is bound.
        if(operation.equals("on")) state = "poweredOn";
        if(operation.equals("off")) state = "poweredOff";
        if(operation.equals("suspend")) state = "suspended";
        System.out.println("## updateVm state ##"+state);
        try{
            String query =  "UPDATE VMACHINE set VmState = ? WHERE ID=?";
            vmStatePS = NmsUtil.relapi.getPreparedStatement(query);
            vmStatePS.setString(1, state);
            vmStatePS.setString(2, vmid);
            NmsUtil.relapi.executeUpdate(vmStatePS);
            bool = true;
        }catch(Exception e) {
            e.printStackTrace();
        }finally{
            try{
                if (vmStatePS != null) {
                    vmStatePS.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bool;
    }
    
    /**
     * Returns the CPU and Memory polledData values of all the VM's associated with
     * specified host.
     * @param deviceName
     * @return Vector of two Properties, CPU values first and Memory values second
     *                  keys - instance name.
     *                  values - value of respective instance.
     */
    public static Vector getVMMonitors(String deviceName){
        HashMap vMonMon = new HashMap();
        Properties memProps = new Properties();
        Properties cpuProps = new Properties();
        Vector vMon = new Vector();
        String statsDataTableName = ReportUtil.getInstance().getTodayRawTableName();
        String name = null;
        String cpuUtil = null;
        String memUtil = null;
        String instance = null;
        PreparedStatement vmMonitorsPS = null;
        ResultSet vmMonitorsRS = null;
        
        
        try {
            // Selects rows at or after each poll's LASTTIMEVALUE. When one instance has several
            // such rows, the last row read overwrites the earlier ones.
            String query = "SELECT PolledData.NAME, PolledData.PARENTOBJ, A.INSTANCE,A.VAL FROM PolledData INNER JOIN " + statsDataTableName + " A ON A.POLLID=PolledData.ID WHERE A.TTIME>=PolledData.LASTTIMEVALUE and PolledData.AGENT=? AND PolledData.NAME IN ('VMCPUUsed','VMMemoryUsed'); ";
            vmMonitorsPS = NmsUtil.relapi.getPreparedStatement(query);
            vmMonitorsPS.setString(1, deviceName);
            vmMonitorsRS = NmsUtil.relapi.executeQuery(vmMonitorsPS); 
            while (vmMonitorsRS.next()) {
                name = (vmMonitorsRS.getObject(1)+"");
                // Any name other than VMCPUUsed goes to the memory map; the query selects only the
                // two names.
                if(name.equals("VMCPUUsed")) {
                    instance = (vmMonitorsRS.getObject(3)+"");
                    cpuUtil = (vmMonitorsRS.getObject(4)+"");
                    cpuProps.put(instance,cpuUtil);
                }
                else {
                    instance = (vmMonitorsRS.getObject(3)+"");
                    memUtil = (vmMonitorsRS.getObject(4)+"");
                    memProps.put(instance,memUtil);  
                }
            }
            // CPU values come first and memory values second. If the query fails, the Vector is
            // returned empty.
            vMon.add(cpuProps);
            vMon.add(memProps);
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try{
                if (vmMonitorsPS != null) {
                    vmMonitorsPS.close();
                }
                if (vmMonitorsRS != null) {
                    vmMonitorsRS.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return vMon;
    }
    
    /**
     *Returns all the disk objects list of the vmachine with values.
     */
    public static HashMap getLastCollectedValuesForStorageAdapter(String deviceName, OpManagerTimeStamp time1){
        HashMap hashMap = new HashMap();
        Properties storageProps = new Properties();
        PreparedStatement vmStorageValuesPS = null;
        ResultSet vmStorageValuesRS = null;
        // time1 is moved forward by one second in place, so the caller's timestamp changes. The
        // window then runs from one second before to one second after the original time: 12:00:00
        // gives 11:59:59 to 12:00:01.
        time1.setTime(time1.getTime()+1000);
        java.sql.Timestamp time2 = new OpManagerTimeStamp(time1.getTime()-2000);
        String storageTable= VMwareDBUtil.getInstance().getCurrentTable("VMStorageAdapters");

        try{
            // The table name comes from VMStorageAdapters' current table. The window bounds enter
            // the SQL text through their toString form.
            String query = "select VMACHINE.ID,VMACHINE.VmName, "+storageTable+".STORAGENAME, "+storageTable+".STORAGEID, "+storageTable+".NUMREADS, "+storageTable+".NUMWRITES, "+storageTable+".KBREADS, "+storageTable+".KBWRITES from "+storageTable+" INNER JOIN VMACHINE ON "+storageTable+".ID=VMACHINE.ID and "+storageTable+".COLLECTIONTIME between '"+time2+"' and '"+time1+"' ";
            vmStorageValuesPS = NmsUtil.relapi.getPreparedStatement(query);
            vmStorageValuesRS = NmsUtil.relapi.executeQuery(vmStorageValuesPS);
            while(vmStorageValuesRS.next())
            {
                String id = vmStorageValuesRS.getObject(1)+"";
                String vmName = vmStorageValuesRS.getObject(2)+"";
                String storageName = vmStorageValuesRS.getObject(3)+"";
                String storageId = vmStorageValuesRS.getObject(4)+"";
                String numReads = vmStorageValuesRS.getObject(5)+"";
                String numWrites = vmStorageValuesRS.getObject(6)+"";
                String kbReads = vmStorageValuesRS.getObject(7)+"";
                String kbWrites = vmStorageValuesRS.getObject(8)+"";
                System.out.println("data coll kbread :: "+kbReads);
                System.out.println("data coll kbwrite :: "+kbWrites);
                int kbRead = Integer.parseInt(kbReads);
                int kbWrite = Integer.parseInt(kbWrites);
                // Disk I/O is KB read plus KB written: 300 and 200 give 500. Both columns must
                // parse as int.
                int diskio = kbRead+kbWrite;
                
                Vector v = new Vector();
                v.addElement(vmStorageValuesRS.getObject(1));
                v.addElement(vmStorageValuesRS.getObject(2));
                v.addElement(vmStorageValuesRS.getObject(3));
                v.addElement(vmStorageValuesRS.getObject(4));
                v.addElement(vmStorageValuesRS.getObject(5));
                v.addElement(vmStorageValuesRS.getObject(6));
                v.addElement(vmStorageValuesRS.getObject(7));
                v.addElement(vmStorageValuesRS.getObject(8));
                v.addElement(new Integer(diskio));
                
                // Results are grouped by VM name (element 1). Each VM maps storage id (element 3)
                // to the row's nine-element Vector: the eight columns, then the I/O sum.
                if(hashMap.containsKey(v.elementAt(1)))
                    storageProps = (Properties)(hashMap.get(v.elementAt(1)));
                else
                    storageProps = new Properties();
                storageProps.put(v.elementAt(3), v);
                hashMap.put(v.elementAt(1),storageProps);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(vmStorageValuesPS != null)
                    vmStorageValuesPS.close();
                if(vmStorageValuesRS != null)
                    vmStorageValuesRS.close();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return hashMap;
    }
    
    /**
     *Returns all the network adapters list of the vmachine with values.
     */
    public static HashMap getLastCollectedValuesForNetworkAdapter(String deviceName, OpManagerTimeStamp time1){
        HashMap hashMap = new HashMap();
        Properties networkProps = new Properties();
        PreparedStatement vmNetworkValuesPS = null;
        ResultSet vmNetworkValuesRS = null;
        String networkTable = VMwareDBUtil.getInstance().getCurrentTable("VMNetworkAdapters");
        // Same in-place shift of time1 and the same two-second window as the storage adapter
        // method.
        time1.setTime(time1.getTime()+1000);
        java.sql.Timestamp time2 = new OpManagerTimeStamp(time1.getTime()-2000);
        try{
            String query = "select VMACHINE.ID,VMACHINE.VmName, "+networkTable+".NETWORKNAME, "+networkTable+".NETWORKID, "+networkTable+".PKTSSENT, "+networkTable+".PKTSRECEIVED, "+networkTable+".KBSENT, "+networkTable+".KBRECEIVED from "+networkTable+" INNER JOIN VMACHINE ON "+networkTable+".ID=VMACHINE.ID where "+networkTable+".COLLECTIONTIME between '"+time2+"' and '"+time1+"' ";
            vmNetworkValuesPS = NmsUtil.relapi.getPreparedStatement(query);
            vmNetworkValuesRS = NmsUtil.relapi.executeQuery(vmNetworkValuesPS);
            while(vmNetworkValuesRS.next())
            {
                String id = vmNetworkValuesRS.getObject(1)+"";
                String vmName = vmNetworkValuesRS.getObject(2)+"";
                String networkName = vmNetworkValuesRS.getObject(3)+"";
                String networkId = vmNetworkValuesRS.getObject(4)+"";
                String pktsSent = vmNetworkValuesRS.getObject(5)+"";
                String pktsReceived = vmNetworkValuesRS.getObject(6)+"";
                String kbSent = vmNetworkValuesRS.getObject(7)+"";
                String kbReceived = vmNetworkValuesRS.getObject(8)+"";
                Vector v = new Vector();
                int sent = Integer.parseInt(kbSent);
                int received = Integer.parseInt(kbReceived);
                // Network I/O is KB sent plus KB received: 120 and 80 give 200. Both columns must
                // parse as int.
                int netio = sent+received;
                v.addElement(vmNetworkValuesRS.getObject(1));
                v.addElement(vmNetworkValuesRS.getObject(2));
                v.addElement(vmNetworkValuesRS.getObject(3));
                v.addElement(vmNetworkValuesRS.getObject(4));
                v.addElement(vmNetworkValuesRS.getObject(5));
                v.addElement(vmNetworkValuesRS.getObject(6));
                v.addElement(vmNetworkValuesRS.getObject(7));
                v.addElement(vmNetworkValuesRS.getObject(8));
                v.addElement(new Integer(netio));
                
                // Grouped by VM name (element 1). Each VM maps network id (element 3) to the row's
                // Vector, with the I/O sum last.
                if(hashMap.containsKey(v.elementAt(1)))
                    networkProps = (Properties)(hashMap.get(v.elementAt(1)));
                else
                    networkProps = new Properties();
                networkProps.put(v.elementAt(3), v);
                hashMap.put(v.elementAt(1),networkProps);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(vmNetworkValuesPS != null)
                    vmNetworkValuesPS.close();
                if(vmNetworkValuesRS != null)
                    vmNetworkValuesRS.close();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return hashMap;
    }
    
    /**
     * Maps a stored flag to display text. null and NA are returned unchanged, a case-insensitive
     * "true" gives YES, and anything else gives NO.
     */
    private static String modifyValue(String value)
    {
        if(value == null || value.equals("NA")) {
            return value;
        }
        else if (value.equalsIgnoreCase("True")) {
            return "YES";
        }
        else {
            return "NO";
        }
    }

    /**
     * Returns the ADSTOREFILE value of the device's DCObject row. It returns null when there is no
     * row or the query fails; a SQL NULL becomes the string null.
     */
    public static String getADStoreFilePath(String deviceName)
    {
        String adStoreFilePath = null;
        PreparedStatement adStoreFilePS = null;
        ResultSet adStoreFileRS = null;
        try {
            adStoreFilePS = ConnectionPool.getInstance().getPreparedStatement("SELECT ADSTOREFILE FROM DCObject  WHERE NAME=?");
            adStoreFilePS.setString(1, deviceName);
            adStoreFileRS = adStoreFilePS.executeQuery();
            if (adStoreFileRS.next()) {
                adStoreFilePath = adStoreFileRS.getObject(1) + "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (adStoreFilePS != null) {
                    adStoreFilePS.close();
                }
                if (adStoreFileRS != null) {
                    adStoreFileRS.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }    
        return adStoreFilePath;
    }
    
    /**
     * Doubles every backslash: a\b becomes a\\b. Other characters are copied unchanged, and null
     * gives an empty string.
     */
    public static String appendSlash(String fp)
    {
         StringBuffer stBuff = new StringBuffer();
         Character bsc = new Character('\\');
         int len= 0;
         if(fp != null) {
            len = fp.length();
         }
        for (int i = 0; i < len; i++) {
            char ch = fp.charAt(i);
            if (ch == bsc.charValue()) {
                stBuff.append(ch);
                stBuff.append(ch);
            } else {
                stBuff.append(ch);
            }
        }
        return stBuff.toString();
    }
    
    /**
     * Maps an OS description to an icon name by case-insensitive substring, with the first match
     * winning in the order windows, linux, solaris, hp-ux. null, empty or unmatched input gives
     * unknown.
     */
    public static String getDeviceIcon(String os){
        String devIcon = "unknown"; //NO I18N
        if (os != null && !os.equals("")) {
            if (os.toLowerCase().indexOf("windows") != -1) {//NO I18N
                devIcon = "xp"; //NO I18N
            } else if (os.toLowerCase().indexOf("linux") != -1) {//NO I18N
                devIcon = "Linux"; //NO I18N
            } else if (os.toLowerCase().indexOf("solaris") != -1) {//NO I18N
                devIcon = "solaris"; //NO I18N
            } else if (os.toLowerCase().indexOf("hp-ux") != -1) {//NO I18N
                devIcon = "hp"; //NO I18N
            }
        }
        return devIcon;
    }
    
      /**
     * Gets the instances for a particular Graph to display in a DataSet.
     * @param prop
     * @return
     */
    public java.util.Vector getInstanceForDevice(Properties prop) {
        Properties p = new Properties();
        Vector reqVec = new Vector();
        java.util.Properties polledDataProps = new java.util.Properties();
        try {
            String graphName = prop.getProperty("graphName"); // No I18N
            String nameOfTheMO = prop.getProperty("nameOfTheMO"); // No I18N
            String userName = prop.getProperty("userName"); // No I18N
            String index = prop.getProperty("index"); // No I18N
            String instanceSpecific = prop.getProperty("instanceSpecific"); // No I18N
            String vmName = prop.getProperty("vmName"); // No I18N
            String oid = prop.getProperty("oid"); // No I18N
            String startTime = prop.getProperty("startTime"); // No I18N
            String endTime = prop.getProperty("endTime"); // No I18N
            java.util.Properties matchProps = null;
            // For OIDs starting with MSSQL, the lookup is narrowed by a LIKE match on the oid
            // column.
            if(oid != null && !oid.trim().equals("") && oid.startsWith("MSSQL")){
                matchProps = new java.util.Properties();
                matchProps.setProperty("oid", oid);
            }
            // Gets the entries of the graph's policy, keyed by display key. More than one entry
            // means a multi-instance graph, where each entry is requested separately.
            polledDataProps = DataCollectionForDevice.getInstance().getAllDataCollPropsAssociatedWithAgent_New_Temp(nameOfTheMO, graphName, null, matchProps);
            OpManagerLogger.printLog(4,"PolledData Properties of " + nameOfTheMO + " " + polledDataProps); // No I18N
            if (polledDataProps.size() > 1) {
                Enumeration enu = polledDataProps.keys();
                while (enu.hasMoreElements()) {
                    String key = (String) enu.nextElement();
                    Properties polledData = (Properties) polledDataProps.get(key);
                    // With index set, only the entry whose poll name equals it is processed.
                    if (index != null) {
                        if (!index.equals(polledData.getProperty("name"))) { // To get only the graph with required instance name.
                            continue;
                        }
                    }
                    // Missing y-axis and display texts fall back first to top-level keys of the
                    // lookup result. If those are absent too, the poll name and the graph name are
                    // used.
                    if (polledData.getProperty("YAXISTEXT") == null) {
                        if (polledDataProps.getProperty("YAXISTEXT") != null) {
                            polledData.setProperty("YAXISTEXT", polledDataProps.getProperty("YAXISTEXT"));
                        } else {
                            polledData.setProperty("YAXISTEXT", polledData.getProperty("name"));
                        }
                    }
                    if (polledData.getProperty("DISPLAYNAME") == null) {
                        if (polledDataProps.getProperty("DISPLAYNAME") != null) {
                            polledData.setProperty("DISPLAYNAME", polledDataProps.getProperty("DISPLAYNAME"));
                        } else {
                            polledData.setProperty("DISPLAYNAME", graphName);
                        }
                    }
                    Properties tempProp = new Properties();

                    tempProp.setProperty("AgentName", nameOfTheMO); // No I18N
                    if (startTime != null && startTime.contains("-") && endTime != null && endTime.contains("-")) { //to convert a time period which was in string format into long value
                        long sttime = this.convertDateintoMilliseconds(startTime);
                        long entime = this.convertDateintoMilliseconds(endTime);
                        tempProp.setProperty("StartTime", String.valueOf(sttime)); // No I18N
                        tempProp.setProperty("EndTime", String.valueOf(entime)); // No I18N
                    } else {
                        tempProp.setProperty("StartTime", startTime); // No I18N
                        tempProp.setProperty("EndTime", endTime); // No I18N
                    }
                    // The stat poll of OpManagerServerObjectStatusPoll is requested by fixed name
                    // and OID. Node graphs are requested by poll name and OID. Other graphs use
                    // the policy name with the poll id and display column.
                    if (polledData.getProperty("policyName").equals("OpManagerServerObjectStatusPoll") && polledData.getProperty("name").equals("stat")) {
                        tempProp.setProperty("PolledDataName", "stat"); // No I18N
                        tempProp.setProperty("OID", "2.2.1.16"); // No I18N
                    } else if (polledData.getProperty("type").equals("node")) {
                        tempProp.setProperty("PolledDataName", polledData.getProperty("name")); // No I18N
                        tempProp.setProperty("OID", polledData.getProperty("oid")); // No I18N
                    } else {
                        tempProp.setProperty("PolledDataName", polledData.getProperty("policyName")); // No I18N
                        tempProp.setProperty("OID", polledData.getProperty("oid")); // No I18N
                        tempProp.setProperty("ID", polledData.getProperty("id")); // No I18
                        String dispCol = polledData.getProperty("DisplayColumn");
                        if (dispCol != null) {
                            tempProp.setProperty("DisplayColumn", polledData.getProperty("DisplayColumn")); // No I18N
                        }
                    }
                    // The request goes to the dispatcher with code 116. Only a result whose Vector
                    // is non-empty is kept, tagged with the entry's y-axis and display texts.
                    p = com.adventnet.me.opmanager.server.commlayer.RequestDispatcher.getInstance().getResultForRequest(tempProp, 116, 0);
                    if (p != null && p.get("Vector") != null) {
                        Vector propVec = (Vector) p.get("Vector");
                        if (propVec.size() > 0) {
                            p.setProperty("YAXISTEXT", polledData.getProperty("YAXISTEXT"));
                            p.setProperty("DISPLAYNAME", polledData.getProperty("DISPLAYNAME"));
                            reqVec.addElement(p);
                        }
                    }
                }
            } else {
                Enumeration enu = polledDataProps.keys();
                while (enu.hasMoreElements()) {
                    String key = (String) enu.nextElement();
                    Properties polledData = (Properties) polledDataProps.get(key);
                    Properties tempProp = new Properties();

                    tempProp.setProperty("AgentName", nameOfTheMO); // No I18N
                    if (startTime != null && startTime.contains("-") && endTime != null && endTime.contains("-")) {
                        long sttime = this.convertDateintoMilliseconds(startTime);
                        long entime = this.convertDateintoMilliseconds(endTime);
                        tempProp.setProperty("StartTime", String.valueOf(sttime)); // No I18N
                        tempProp.setProperty("EndTime", String.valueOf(entime)); // No I18N
                    } else {
                        tempProp.setProperty("StartTime", startTime); // No I18N
                        tempProp.setProperty("EndTime", endTime); // No I18N
                    }
                    // In the single-entry case a poll named stat is recognised by its name alone.
                    if (polledData.getProperty("name").equals("stat")) {
                        tempProp.setProperty("PolledDataName", "stat"); // No I18N
                        tempProp.setProperty("OID", "2.2.1.16"); // No I18N
                    } else if (polledData.getProperty("type").equals("node")) {
                        tempProp.setProperty("PolledDataName", polledData.getProperty("name")); // No I18N
                        tempProp.setProperty("OID", polledData.getProperty("oid")); // No I18N
                    } else {
                        tempProp.setProperty("PolledDataName", polledData.getProperty("policyName")); // No I18
                        tempProp.setProperty("OID", polledData.getProperty("oid")); // No I18N
                        tempProp.setProperty("ID", polledData.getProperty("id")); // No I18
                        String dispCol = polledData.getProperty("DisplayColumn");
                        if (dispCol != null) {
                            tempProp.setProperty("DisplayColumn", dispCol); // No I18N
                        }
                    }
                    // With instanceSpecific set, no request is sent. A one-element Vector for that
                    // instance, titled with vmName, is put into p.
                    if (instanceSpecific != null) {
                        Properties pr = new Properties();
                        pr.setProperty("instance", instanceSpecific);
                        pr.setProperty("DISPLAYNAME", vmName);
                        pr.setProperty("name", polledData.getProperty("name"));
                        pr.setProperty("oid", polledData.getProperty("oid"));
                        Vector v = new Vector();
                        v.addElement(pr);
                        p.put("Vector", v);
                    } else {
                        p = com.adventnet.me.opmanager.server.commlayer.RequestDispatcher.getInstance().getResultForRequest(tempProp, 116, 0);
                    }
                    if (p != null && p.get("Vector") != null) {
                        Vector statVec = (Vector) p.get("Vector");
                        int size = statVec.size();
                        // Stops at the first row without an instance. A row whose instance is
                        // Device replaces the Vector with just that row.
                        for (int i = 0; i < size; i++) {
                            Properties temp = (Properties) statVec.elementAt(i);
                            if (temp.getProperty("instance") == null) {
                                break;
                            }
                            String ins = temp.getProperty("instance"); // No I18
                            if (ins.equals("Device")) {
                                Properties statProp = temp;
                                Vector tempVec = new Vector();
                                tempVec.addElement(statProp);
                                p.put("Vector", tempVec);
                            }
                        }
                        p.setProperty("YAXISTEXT", polledData.getProperty("YAXISTEXT"));
                        p.setProperty("DISPLAYNAME", polledData.getProperty("DISPLAYNAME"));
                        if(instanceSpecific != null) {
                            // Instance-specific results get vmName appended to the display name.
                            p.setProperty("DISPLAYNAME", polledData.getProperty("DISPLAYNAME")+" "+vmName); // No I18N
                        }
                        reqVec.addElement(p);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any error discards the partial results and returns null.
            return null;
        }
        return reqVec;
    }
    /**
     * Parses "yyyy-MM-dd HH:mm" in the JVM default time zone into epoch milliseconds; null or
     * unparseable input gives 0. A new SimpleDateFormat is made per call, so no formatter is
     * shared between threads.
     */
    public long convertDateintoMilliseconds(String dateTime) {
        long longDate = 0;
        try {
            DateFormat formatter;
            Date date;
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");// No I18N
            if (dateTime != null) {
                date = formatter.parse(dateTime);
                longDate = date.getTime();                
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
        return longDate;
    }

    /**
     * STORAGEGRAPHS counterpart of the MSSQL method. Its statements come from relapi, and the
     * criteria use the spaced form. Each statement is closed by the add-on helper after use.
     * Returns null if anything throws.
     */
    public Properties getStorageDataCollPropsAssociatedWithAgent(String agentName, java.util.Properties polledDataMatchProps) {
        PreparedStatement ps = null;
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        try {
            String polledDataCriStr = getCriteriaSQLStringForPolledDataTable(polledDataMatchProps);
            StringBuffer sql = new StringBuffer("select NAME,POLICYNAME from GRAPHTOPOLLMAP,PolledData,STORAGEGRAPHS " +
                    "where GRAPHTOPOLLMAP.POLLID=PolledData.ID and STORAGEGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID " +
                    "and PolledData.AGENT= ? ");
            sql.append(polledDataCriStr);
            sql.append(" order by NAME ");
            ps = com.adventnet.nms.util.NmsUtil.relapi.getPreparedStatement(sql.toString());
            ps.setString(1, agentName);

            StringBuffer sql2 = new StringBuffer("select NAME,OID from GRAPHTOPOLLMAP,PolledData,STORAGEGRAPHS " +
                    "where GRAPHTOPOLLMAP.POLLID=PolledData.ID and STORAGEGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID " +
                    "and PolledData.AGENT= ? ");
            sql2.append(polledDataCriStr);
            sql2.append(" order by NAME ");
            ps1 = com.adventnet.nms.util.NmsUtil.relapi.getPreparedStatement(sql2.toString());
            ps1.setString(1, agentName);

            StringBuffer sql3 = new StringBuffer("select PolledData.NAME,MONITORDETAILS.NAME from GRAPHTOPOLLMAP,PolledData,STORAGEGRAPHS,MONITORDETAILS " +
                    " where GRAPHTOPOLLMAP.POLLID=PolledData.ID and STORAGEGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID and MONITORDETAILS.MONITORID=STORAGEGRAPHS.MONITORID " +
                    "and PolledData.AGENT= ? ");
            sql3.append(polledDataCriStr);
            sql3.append(" order by PolledData.NAME ");
            ps2 = com.adventnet.nms.util.NmsUtil.relapi.getPreparedStatement(sql3.toString());
            ps2.setString(1, agentName);

            // The same sorted match values are bound to all three statements from index 2, in the
            // order of the criteria built above.
            if (polledDataMatchProps != null) {
                String[] keyArr = polledDataMatchProps.keySet().toArray(new String[]{});
                java.util.Arrays.sort(keyArr);
                for (int ind = 0; ind < keyArr.length; ind++) {
                    ps.setString(ind + 2, polledDataMatchProps.getProperty(keyArr[ind]));
                    ps1.setString(ind + 2, polledDataMatchProps.getProperty(keyArr[ind]));
                    ps2.setString(ind + 2, polledDataMatchProps.getProperty(keyArr[ind]));
                }
            }

            HashMap graphNames = getAddOnDataCollNamesAssociatedWithAgent(agentName, ps);
            HashMap keyMap = getAddOnDataCollNamesKeyAssociatedWithAgent(agentName, ps1);
            HashMap graphMonitorMap = getAddOnDataCollNamesAssociatedWithAgent(agentName, ps2);
            return getAllDataCollPropsAssociatedWithAgent(agentName, null, null, graphNames, keyMap, graphMonitorMap);
        } catch (Exception exp) {
            exp.printStackTrace();
            return null;
        }
    }

}
