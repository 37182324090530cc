/*
 * Keeps network path monitors in step across several stores and builds the data their graphs show.
 * A path is a topology ManagedObject of type NetworkPathConstants.MO_TYPE plus a
 * NetworkPathDetails row joined on MONAME = NAME, and it is polled by a PolledData whose parentObj
 * is that object name. Creation must run in order: the ManagedObject comes first because it
 * supplies the MOID and generated name, then the details row, then the poll. Edit, manage and
 * delete methods find the object again through NetworkPathDetails.getNetworkPathDetails(moID). The
 * graph methods read per-day hop, link and STATSDATA tables and sort values into severity series
 * with computeThreshold.
 */
package com.adventnet.me.opmanager.networkpath.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathConstants;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathDBUtils;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathDetails;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ThresholdObject;
import com.adventnet.nms.poll.ThresholdUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.itomee.OpmeeHandler;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no per-request state apart from the lazily built singleton, so all data passes through
 * method arguments, the database and the platform APIs it calls.
 */
public class NetworkPathAPIUtil {

    /**
     * Lazily created shared instance; it is only read and written inside the synchronized
     * getInstance.
     */
    private static NetworkPathAPIUtil networkPathAPIUtil = null;

    /**
     * Synchronizing on the class means two threads making the first call together still share one
     * instance.
     */
    public synchronized static NetworkPathAPIUtil getInstance(){
        if(networkPathAPIUtil == null){
            networkPathAPIUtil  = new NetworkPathAPIUtil();
        }
        return networkPathAPIUtil;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private NetworkPathAPIUtil(){
    }

    /**
     * Passing MOID 0 turns off the self-exclusion clause, so any path with this display name
     * counts as a clash.
     */
    public boolean checkIfPathNameExists(String pathName){
        return checkIfPathNameExists(pathName,0l);
    }

    /**
     * Looks for another network path ManagedObject whose DISPLAYNAME equals pathName. A non-zero
     * moID adds MOID != moID, so an edited path does not clash with its own name. Any query
     * exception is printed and reported as false, which callers read as "no clash".
     */
    public boolean checkIfPathNameExists(String pathName, long moID){
        try{
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("ManagedObject"));
            sqi.addSelectColumn(new Column("ManagedObject","*"));
            Criteria crit = new Criteria(new Column("ManagedObject","DISPLAYNAME"),pathName,QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("ManagedObject","TYPE"),NetworkPathConstants.MO_TYPE,QueryConstants.EQUAL));
            if(moID != 0){
                crit = crit.and(new Criteria(new Column("ManagedObject","MOID"),moID,QueryConstants.NOT_EQUAL));
            }
            sqi.setCriteria(crit);
            DataObject dataObj = DataAccess.get(sqi);
            return(!dataObj.isEmpty());
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same lookup with MOID 0, so every existing row with this source, host and port is a clash.
     */
    public boolean checkIfPathExists(String source, String destinationHost, int destinationPort){
        return checkIfPathExists(source,destinationHost,destinationPort,0l);
    }

    /**
     * Matches NetworkPathDetails rows on SOURCE, DESTINATION and PORT together; a row differing in
     * any one of them is not a duplicate. A non-zero moID leaves out that path's own row, as in
     * checkIfPathNameExists, and an exception gives false.
     */
    public boolean checkIfPathExists(String source, String destinationHost, int destinationPort, long moID){
        try{
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("NetworkPathDetails"));
            sqi.addSelectColumn(new Column("NetworkPathDetails","*"));
            Criteria crit = new Criteria(new Column("NetworkPathDetails","SOURCE"),source,QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column("NetworkPathDetails","DESTINATION"),destinationHost,QueryConstants.EQUAL));
            crit = crit.and(new Criteria(new Column("NetworkPathDetails","PORT"),destinationPort,QueryConstants.EQUAL));
            if(moID != 0){
                crit = crit.and(new Criteria(new Column("NetworkPathDetails","MOID"),moID,QueryConstants.NOT_EQUAL));
            }
            sqi.setCriteria(crit);
            DataObject dataObj = DataAccess.get(sqi);
            return(!dataObj.isEmpty());
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * With MOID 0 and a non-null name, only the NAME clause is added.
     */
    public boolean isNetworkPath(String name){
        return isNetworkPath(name,0l);
    }

    /**
     * A null name makes the three-argument form match on MOID instead of NAME.
     */
    public boolean isNetworkPath(long moID){
        return isNetworkPath(null,moID);
    }

    /**
     * The name clause takes precedence over moID when both are given. With a null name and moID 0
     * only the TYPE clause stays, so the call returns true whenever any network path exists at
     * all; for example isNetworkPath(0L) is true in any system holding a path.
     */
    public boolean isNetworkPath(String name, long moID){
        try{
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("ManagedObject"));
            sqi.addSelectColumn(new Column("ManagedObject","*"));
            Criteria crit = new Criteria(new Column("ManagedObject","TYPE"),NetworkPathConstants.MO_TYPE,QueryConstants.EQUAL);
            if(name!=null){
                crit = crit.and(new Criteria(new Column("ManagedObject","NAME"),name,QueryConstants.EQUAL));
            }else if(moID!=0){
                crit = crit.and(new Criteria(new Column("ManagedObject","MOID"),moID,QueryConstants.EQUAL));
            }
            sqi.setCriteria(crit);
            DataObject dataObj = DataAccess.get(sqi);
            return(!dataObj.isEmpty());
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lists paths for display by inner-joining NetworkPathDetails to ManagedObject, so a details
     * row without a matching object is left out. When NmsUtil.getServerRole() returns 1, a
     * non-null reqProbeID limits the rows to that PROBEID and every entry also gets probe ID,
     * display name and URL. An empty result or any exception returns the list built so far.
     */
    public List<Properties> listNetworkPaths(String reqProbeID){
        List<Properties> toReturn = new ArrayList<Properties> ();
        try{
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("NetworkPathDetails"));
            sqi.addSelectColumn(new Column("NetworkPathDetails","*"));
            sqi.addSelectColumn(new Column("ManagedObject","*"));
            sqi.addJoin(new Join("NetworkPathDetails","ManagedObject",new String[]{"MONAME"},new String[]{"NAME"},Join.INNER_JOIN));
            // The probe filter is applied only for role 1; for other roles reqProbeID is ignored
            // and all paths are returned.
            if( NmsUtil.getServerRole() == 1 && reqProbeID != null){
                Criteria crit = new Criteria(new Column("ManagedObject", "PROBEID"), (Object)reqProbeID, QueryConstants.EQUAL);
                sqi.setCriteria(crit);
            }
            DataObject dataObj = DataAccess.get(sqi);
            if(dataObj.isEmpty()){
                return toReturn;
            }
            // Both maps stay null unless the role is 1, and they are only read inside the later
            // role-1 block, so the null state is never dereferenced.
            Map<Long, String> probeIDvsDisplayName = null;
            Map<Long, String> probeIDvsProbeURL = null;
            if( NmsUtil.getServerRole() == 1){
                probeIDvsDisplayName = OpmeeHandler.getInstance().getProbeIDVsDisplayName();
                probeIDvsProbeURL = new HashMap<Long, String> ();
            }
            // Walking the details rows and fetching the joined ManagedObject row for each gives
            // one Properties per path.
            Iterator<Row> itr = dataObj.getRows("NetworkPathDetails");



            while(itr.hasNext()){
                Row row = itr.next();
                Row moRow = dataObj.getRow("ManagedObject", row);
                Properties prop = new Properties();

                prop.setProperty("name", moRow.get("NAME").toString());
                prop.setProperty("moID", moRow.get("MOID").toString());
                prop.setProperty("pathName",moRow.get("DISPLAYNAME").toString());

                prop.setProperty("status", moRow.get("STATUS").toString());
                prop.setProperty("managed", moRow.get("MANAGED").toString());
                prop.setProperty("destinationHost", row.get("DESTINATION").toString());
                prop.setProperty("destinationPort", row.get("PORT").toString());

                // Probe URLs are cached in probeIDvsProbeURL for the length of this call, so three
                // paths on the same probe call getProbeURL once and reuse the value twice.
                if( NmsUtil.getServerRole() == 1){
                    long probeID = (Long) moRow.get("PROBEID");
                    String probeDisplayName = probeIDvsDisplayName.get(probeID);
                    String probeURL = probeIDvsProbeURL.get(probeID);
                    if(probeURL == null){
                        probeURL = RegionalServerHandler.getInstance().getProbeURL(probeID);
                        probeIDvsProbeURL.put(probeID, probeURL);
                    }
                    prop.setProperty("probeID", probeID+"");
                    prop.setProperty("probeDisplayName", probeDisplayName);
                    prop.setProperty("probeURL", probeURL);
                }

                toReturn.add(prop);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Same join as listNetworkPaths but with no role check or probe filter, and only name, moID
     * and pathName are returned. An exception returns whatever was collected before it.
     */
    public List<Properties> getAllNetworkPaths(){
        List<Properties> toReturn = new ArrayList<Properties> ();
        try{
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("NetworkPathDetails"));
            sqi.addSelectColumn(new Column("NetworkPathDetails","*"));
            sqi.addSelectColumn(new Column("ManagedObject","*"));
            sqi.addJoin(new Join("NetworkPathDetails","ManagedObject",new String[]{"MONAME"},new String[]{"NAME"},Join.INNER_JOIN));

            DataObject dataObj = DataAccess.get(sqi);
            Iterator<Row> itr = dataObj.getRows("NetworkPathDetails");
            while(itr.hasNext()){
                Row row = itr.next();
                Row moRow = dataObj.getRow("ManagedObject", row);
                Properties prop = new Properties();

                prop.setProperty("name", moRow.get("NAME").toString());
                prop.setProperty("moID", moRow.get("MOID").toString());
                prop.setProperty("pathName",moRow.get("DISPLAYNAME").toString());
                toReturn.add(prop);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Creates a path and returns its MOID, or -1 when the ManagedObject could not be created or a
     * later step threw. timeInterval is in minutes and is raised to
     * NetworkPathConstants.TIME_INTERVAL when lower. After the object exists, its MOID and
     * generated name key the details row, the poll is registered against that name, and finally
     * the path count is incremented and the path settings refreshed.
     */
    public long addNetworkPath(String source, String destinationHost, int destinationPort, String pathName, int timeInterval){

        long moID = -1l;
        try{
            if (timeInterval < NetworkPathConstants.TIME_INTERVAL) {
                   timeInterval = NetworkPathConstants.TIME_INTERVAL;
            }

            // The ManagedObject has to exist before the details row because the row stores its
            // MOID and generated name in MOID and MONAME.
            ManagedObject managedObject = addAndGetManagedObject(source, destinationHost, destinationPort, pathName, timeInterval);
            if(managedObject == null){
                return -1L;
            }

            moID = managedObject.getMoID();

            DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row("NetworkPathDetails");
            row.set("MOID", moID);
            row.set("MONAME", managedObject.getName());
            row.set("SOURCE", source);
            row.set("DESTINATION", destinationHost);
            row.set("PORT", destinationPort);

            dataObj.addRow(row);

            // DataAccess.add receives a clone, and the original dataObj is the one handed to
            // MonitorNotifier.sendData when the server role is 2.
            DataAccess.add((DataObject)dataObj.clone());
            if(NmsUtil.getServerRole() == 2) {
               MonitorNotifier.sendData(dataObj, 379, 0, 2);
            }
            // The poll is registered only after the details row is stored; it takes its agent,
            // parent and period from the ManagedObject alone.
            addPolledData(managedObject);

            NetworkPathDBUtils dbUtils = NetworkPathDBUtils.getInstance();
            // Each successful add increments the path count once, matching the single decrement in
            // deleteNetworkPath.
            dbUtils.incrementNetworkPathCount();
            dbUtils.updateNetworkPathSettings();
        }catch(Exception e){
            e.printStackTrace();
            return -1L;
        }
        return moID;
    }

    /**
     * Builds and registers the ManagedObject for a new path, returning null when TopoAPI.addObject
     * refuses it or anything throws. The MOID comes from MODBUtil.addMODetails and the name is
     * "networkpath-" plus that MOID; when the role is 2 the probe ID is appended, so MOID 42 on
     * probe 3 becomes "networkpath-42.3". The poll interval is stored in seconds.
     */
    private ManagedObject addAndGetManagedObject(String source, String destinationHost, int destinationPort, String pathName, int timeInterval){

        ManagedObject managedObject = new ManagedObject();
        try {
            // On role 2 the probe and site IDs are set before addMODetails, so the stored MO
            // details already carry them.
            if(NmsUtil.getServerRole() == 2) {
                long probeID = NmsUtil.getBatch_StartID();
                managedObject.setProbeID(probeID);
                managedObject.setSiteID(DBServer.topodb.getSiteID());
            }
            long moID = MODBUtil.getInstance().addMODetails(managedObject);
            managedObject.setMoID(moID);
            String name = "networkpath-"+moID;
            if(NmsUtil.getServerRole() == 2) {
                long probeID = NmsUtil.getBatch_StartID();
                name = name + "." + String.valueOf(probeID);
            }
            managedObject.setName(name);
            managedObject.setDisplayName(pathName);
            managedObject.setType(NetworkPathConstants.MO_TYPE);
            // Minutes become seconds here, so an interval of 5 is stored as 300; addPolledData
            // copies this seconds value into the poll period.
            managedObject.setPollInterval(timeInterval*60);
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            if(!topoAPI.addObject(managedObject)){
                return null;
            }
            // The availability element is registered only after the topology add succeeded, so a
            // refused object leaves no availability entry.
            AvailabilityHandler.getInstance().addAvailabilityElement(managedObject);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
        return managedObject;
    }

    /**
     * Registers one active PolledData for the path. Its agent and parentObj are the ManagedObject
     * name, which is the key editNetworkPathDetails and saveNetworkPathDetails later use to find
     * it. Thresholds are off on the poll; they are set separately through ThresholdSupport.
     * Exceptions are printed and not reported, so addNetworkPath continues even if no poll was
     * added.
     */
    private void addPolledData(ManagedObject managedObject){
        try{
            String name = managedObject.getName();

            PolledData pd = new PolledData();
            pd.setAgent(managedObject.getName());
            // The DNS name is the host name of the machine running this code, not the destination
            // host.
            String hostName = InetAddress.getLocalHost().getHostName();
            pd.setDnsName(hostName);
            pd.setName(NetworkPathConstants.PD_NAME);
            pd.setPolicyName("NetworkPath");
            pd.setParentObj(name);
            pd.setOid("2.2.1.17"); //HARDCODED.
            pd.setId(PollMgr.getNextPollId());
            // The first poll fires 2500 ms after registration; later polls follow the period set
            // below.
            pd.setTimeVal(System.currentTimeMillis()+2500); //first poll after 2.5 seconds
            pd.setProtocol("NETWORKPATH");
            pd.setActive(true);
            // The period is the object's poll interval, already in seconds.
            pd.setPeriod(managedObject.getPollInterval());
            pd.setThreshold(false);
            pd.setIsMultiplePolledData(true);

            PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
            pollAPI.addPoll(pd);
           }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the map the edit form reads. Path identity and destination come from
     * NetworkPathDetails; pollID and timeInterval come from the first PolledData whose parentObj
     * is the path name, with the period turned back into minutes (300 becomes "5"). If no poll is
     * found, pollID stays 0 and timeInterval is absent. The failure threshold lookup later uses
     * that pollID.
     */
    public Map<Object, Object> editNetworkPathDetails(long moID){
        Map<Object, Object> map = new HashMap<Object, Object>();

        try{
            NetworkPathDetails networkPathDetails = NetworkPathDetails.getNetworkPathDetails(moID);
            String name = networkPathDetails.getPathName();
            map.put("name", name);
            map.put("pathName", networkPathDetails.getPathDisplayName());
            map.put("source", networkPathDetails.getSource());
            map.put("destinationHost", networkPathDetails.getDestination());
            map.put("destinationPort", networkPathDetails.getPort());
            long pollID = 0l;
            try{
                PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                Properties props = new Properties();
                props.setProperty("parentObj", name);
                Vector pdatas = pollAPI.getObjects("PolledData", props);
                if(!pdatas.isEmpty()){
                    PolledData pd = (PolledData) pdatas.get(0);
                    pollID = pd.getId();
                    // Integer division converts seconds to whole minutes before the value is
                    // stored as a string.
                    map.put("timeInterval", pd.getPeriod()/60 + "");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            // populateThresholdProps must run before populateThresholdDetails because it places
            // the "thresholdDetails" buckets that the second call fills.
            populateThresholdProps(map);
            populateThresholdDetails(pollID, name, map);
            populateNotificationProfileDetails(name, map);
        }catch(Exception e){
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Adds the associated notification profiles when there are any: "profile" holds each profile
     * name followed by a comma, so profiles A and B give "A,B,", and "profileList" holds the raw
     * vector. With no profiles neither key is set.
     */
    private void populateNotificationProfileDetails(String name, Map<Object, Object> map){
        try{
            NotificationHandler notificationHandler = NotificationHandler.getInstance();
            Vector v = notificationHandler.getAssociatedProfile(name);
            if (v != null && v.size() > 0) {
                String profileName = "";
                for (int i = 0; i < v.size(); i++) {
                    Properties prop = (Properties) v.elementAt(i);
                    profileName = profileName + prop.getProperty("profileName");
                    profileName = profileName + ",";
                }
                map.put("profile", profileName);
                map.put("profileList", v);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills form defaults that populateThresholdDetails may overwrite. thCondition and
     * thConditionVal are parallel arrays, so ">" pairs with "max", "=" with "equal", "<" with
     * "min" and "!=" with "notEqual"; the "max" / "min" / "equal" / "notEqual" values are the ones
     * getClearThresholdType accepts.
     */
    private void populateThresholdProps(Map<Object, Object> map){
        try{
            String[] thConditions = new String[] { ">", "=", "<", "!=" };
            String[] thConditionVal = new String[] { "max", "equal", "min", "notEqual" };

            map.put("thCondition", thConditions);
            map.put("thConditionVal", thConditionVal);

            map.put("latencyCondition", "max");
            map.put("packetLossCondition", "max");

            map.put("latencyEnabled", "false");
            map.put("packetLossEnabled", "false");


            map.put("latencyFailureThreshold", "1");
            map.put("packetLossFailureThreshold", "1");

            map.put("defaultMessage", "$MONITOR is $CURRENTVALUE $UNITS, threshold value for this monitor is $THRESHOLDVALUE $UNITS");
            map.put("defaultClrMessage", "$MONITOR is now back to normal, current value is $CURRENTVALUE $UNITS");

            // The three empty buckets are keyed by the strings "1", "2" and "3";
            // populateThresholdDetails picks a bucket by the string form of
            // ThresholdObject.getSeverity().
            Map thresholdDetailsMap = new HashMap();
            thresholdDetailsMap.put("1", new HashMap());
            thresholdDetailsMap.put("2", new HashMap());
            thresholdDetailsMap.put("3", new HashMap());
            map.put("thresholdDetails", thresholdDetailsMap);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads saved thresholds for the path, looked up by agent = path name and name = PD_NAME. The
     * result is keyed by instance, each value a set of ThresholdObjects. Per-severity threshold
     * and message go into the matching bucket, while rearm, clear message and condition are
     * written once per object into the flat map, so with several severities the last object in set
     * iteration order sets them. An instance with no entry keeps its defaults.
     */
    private void populateThresholdDetails(long pollID, String networkPathName, Map<Object, Object> map){
        Properties tempProp = new Properties();
        tempProp.setProperty("agent", networkPathName);
        tempProp.setProperty("name", NetworkPathConstants.PD_NAME);

        Properties thresProp = ThresholdSupport.getInstance().getMulThresholdProp(tempProp);
        if(thresProp != null && thresProp.size() > 0){
            // Keys written in this block use the "latency" prefix so they replace the defaults
            // placed by populateThresholdProps.
            String instance = NetworkPathConstants.LATENCY_INSTANCE;
            if(thresProp.containsKey(instance)) {
                Set<ThresholdObject> thresholdSet = (Set<ThresholdObject>) thresProp.get(instance);
                String thresholdName = "latency";
                HashMap<String, Object> thresholdDetailsMap = (HashMap<String, Object>) map.get("thresholdDetails");
                for(ThresholdObject thresObj : thresholdSet){
                    HashMap<String, Object> thresholdMap = (HashMap<String, Object>) thresholdDetailsMap.get(thresObj.getSeverity()+"");
                    thresholdMap.put(thresholdName + "Threshold" ,thresObj.getThresholdValue());
                    map.put(thresholdName + "Rearm", thresObj.getRearmValue());
                    thresholdMap.put(thresholdName + "Message", thresObj.getMessage());
                    map.put(thresholdName + "ClearMessage", thresObj.getClrMessage());
                    map.put(thresholdName + "Condition",thresObj.getThresholdType());
                    map.put(thresholdName + "Enabled", "true");
                }
                // The failure threshold is looked up by the poll ID followed directly by the
                // instance string, so poll ID 12 gives "12" + LATENCY_INSTANCE.
                map.put(thresholdName + "FailureThreshold", ThresholdSupport.getInstance().getFailureThreshold(pollID+instance));
            }

            // Same steps as the latency block, with the packet-loss instance and the "packetLoss"
            // key prefix.
            instance = NetworkPathConstants.PACKETLOSS_INSTANCE;
            if(thresProp.containsKey(instance)) {
                Set<ThresholdObject> thresholdSet = (Set<ThresholdObject>) thresProp.get(instance);
                String thresholdName = "packetLoss";
                HashMap<String, Object> thresholdDetailsMap = (HashMap<String, Object>) map.get("thresholdDetails");
                for(ThresholdObject thresObj : thresholdSet){
                    HashMap<String, Object> thresholdMap = (HashMap<String, Object>) thresholdDetailsMap.get(thresObj.getSeverity()+"");
                    thresholdMap.put(thresholdName + "Threshold" ,thresObj.getThresholdValue());
                    map.put(thresholdName + "Rearm", thresObj.getRearmValue());
                    thresholdMap.put(thresholdName + "Message", thresObj.getMessage());
                    map.put(thresholdName + "ClearMessage", thresObj.getClrMessage());
                    map.put(thresholdName + "Condition",thresObj.getThresholdType());
                    map.put(thresholdName + "Enabled", "true");
                }
                // Same key scheme as the latency failure threshold, built with the packet-loss
                // instance.
                map.put(thresholdName + "FailureThreshold", ThresholdSupport.getInstance().getFailureThreshold(pollID+instance));
            }
        }
    }

    /**
     * Saves the edit form. The path name is read from NetworkPathDetails by moID. The
     * ManagedObject and its polls are touched only when display name or interval changed. The
     * details row is always rewritten with the request's host and port. Both threshold sets are
     * then replaced, and the return value is the result of the profile association. Missing or
     * non-numeric moID, destinationPort or timeInterval parameters throw, which is printed and
     * returned as false.
     */
    public boolean saveNetworkPathDetails(HttpServletRequest request){
        try{
            long moID = Long.parseLong(request.getParameter("moID"));
            NetworkPathDetails networkPathDetails = NetworkPathDetails.getNetworkPathDetails(moID);
            String name = networkPathDetails.getPathName();
            // The source column is always written as the loopback address, whatever the request
            // holds.
            String source = "127.0.0.1";
            String destinationHost = request.getParameter("destinationHost");
            int destinationPort = Integer.parseInt(request.getParameter("destinationPort"));
            String pathName = request.getParameter("pathName");
            // The request gives minutes and the managed object stores seconds, so 5 becomes 300.
            // The floor check below is applied to the minutes value before conversion.
            int timeInterval = Integer.parseInt(request.getParameter("timeInterval"));
            if (timeInterval < NetworkPathConstants.TIME_INTERVAL) {
                   timeInterval = NetworkPathConstants.TIME_INTERVAL;
            }
            timeInterval = timeInterval * 60;

            // The object is fetched by the stored path name, not the new display name, because the
            // display name may be changing in this call.
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject managedObject = topoAPI.getByName(name);
            if(managedObject == null){
                return false;
            }

            // When neither display name nor interval differs, updateObject is skipped completely.
            if(!(pathName.equals(managedObject.getDisplayName()) && (timeInterval == managedObject.getPollInterval()))){
                if(!pathName.equals(managedObject.getDisplayName())){
                    managedObject.setDisplayName(pathName);
                }
                // Every PolledData with this parent gets the new period in seconds; a failure
                // while changing polls is printed and the ManagedObject update still goes ahead.
                if(timeInterval != managedObject.getPollInterval()){
                    managedObject.setPollInterval(timeInterval);

                    try{
                        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                        Properties pollProps = new Properties();
                        pollProps.setProperty("parentObj", name);
                        Vector pds = pollAPI.getObjects("PolledData", pollProps);
                        Enumeration en = pds.elements();
                        while(en.hasMoreElements()){
                            PolledData pData = (PolledData) en.nextElement();
                            pData.setPeriod(timeInterval);
                            pollAPI.modifyPoll(pData, false);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                topoAPI.updateObject(managedObject, false, false);
            }

            // The details row is found by MONAME, the same generated name used as the poll parent.
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("NetworkPathDetails"));
            sqi.addSelectColumn(new Column("NetworkPathDetails","*"));
            sqi.setCriteria(new Criteria(new Column("NetworkPathDetails", "MONAME"), name, QueryConstants.EQUAL));
            DataObject dataObj = DataAccess.get(sqi);

            Row row = dataObj.getRow("NetworkPathDetails");
            row.set("MOID", managedObject.getMoID());
            row.set("MONAME", managedObject.getName());
            row.set("SOURCE", source);
            row.set("DESTINATION", destinationHost);
            row.set("PORT", destinationPort);
            dataObj.updateRow(row);
            DataAccess.update((DataObject)dataObj.clone());
            // On role 2 the update goes through the same notifier used by addNetworkPath, with 1
            // instead of 0 as the third argument.
            if(NmsUtil.getServerRole() == 2) {
               MonitorNotifier.sendData(dataObj, 379, 1, 2);
            }

            // Both threshold updates run before the profile association, and their outcome does
            // not affect the return value.
            updateLatencyThresholdDetails(request);
            updatePacketLossThresholdDetails(request);

            // profileId is a comma-separated ID list; a missing parameter leaves the current
            // associations unchanged.
            String profileID = request.getParameter("profileId");
            return checkAndAssociateNotificationProfile(name, profileID);
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces the latency thresholds of the path. When enableLatency is "on", each non-blank
     * per-severity threshold field adds one threshold definition, and all of them share the
     * request's threshold type, rearm value and clear message. When it is not "on", the instance
     * is saved with thresholds disabled. If any message is longer than 250 characters, the method
     * returns before anything is saved.
     */
    private void updateLatencyThresholdDetails(HttpServletRequest request){
        Properties graphProps = new Properties();
        long moID = Long.parseLong(request.getParameter("moID"));
        NetworkPathDetails networkPathDetails = NetworkPathDetails.getNetworkPathDetails(moID);
        String agent = networkPathDetails.getPathName();
        String latencyThresholdEnabled = request.getParameter("enableLatency");

        String instance = NetworkPathConstants.LATENCY_INSTANCE;
        graphProps.setProperty("name", instance);
        // The failure threshold is passed on as the raw request string in both the enabled and
        // disabled cases.
        graphProps.setProperty("FAILURETHRESHOLD", request.getParameter("latencyFailureThreshold"));

        // "on" is the value a checked HTML checkbox submits; any other value, or no parameter,
        // counts as disabled.
        if("on".equals(latencyThresholdEnabled)){
            graphProps.setProperty("THRESHOLDENABLED", "true");
            Set<Properties> thresholdSet = new HashSet<Properties>();

            String fieldExceeds = "";
            // The clear message length is checked only when a rearm value was submitted.
            if(request.getParameter("latencyRearmValue") != null && request.getParameter("clearMessageForLatency") != null && request.getParameter("clearMessageForLatency").length() > 250){
                fieldExceeds = fieldExceeds + "clearMessageForLatency, ";
            }

            // A missing, empty or whitespace-only field skips this severity, so submitting only
            // the Trouble value saves a single threshold.
            if(request.getParameter("latencyThresholdForCritical") != null && !request.getParameter("latencyThresholdForCritical").toString().trim().equals("")){
                OpmCommonUtil.Severity thSeverity = OpmCommonUtil.Severity.CRITICAL;
                Properties thProp= new Properties();
                String thName=ThresholdSupport.getInstance().getThresholdName(thSeverity.getSeverity());
                thProp.setProperty("THRESHOLDNAME",thName);
                thProp.setProperty("name",thName);
                thProp.setProperty("category","NetworkPath");
                thProp.setProperty("numericType","3");
                thProp.setProperty("severity",thSeverity.getSeverity()+"");
                thProp.setProperty("thresholdType", request.getParameter("latencyThresholdType"));
                thProp.setProperty("thresholdTextValue","Contains");
                thProp.setProperty("thresholdValue",request.getParameter("latencyThresholdForCritical"));
                thProp.setProperty("rearmValue",request.getParameter("latencyRearmValue"));

                // The clear type is derived from the threshold type; a type outside the four known
                // values gives null.
                thProp.setProperty("clearThresholdType",getClearThresholdType(request.getParameter("latencyThresholdType")));
                thProp.setProperty("message",request.getParameter("criticalMessageForLatency"));
                thProp.setProperty("clrMessage", request.getParameter("clearMessageForLatency"));
                thProp.setProperty("checkNumeric","true");
                thProp.setProperty("sendClear","true");
                thresholdSet.add(thProp);
                // The length check runs after the threshold is added to the set, but an overlong
                // message still stops the whole save through the fieldExceeds test below.
                if(request.getParameter("criticalMessageForLatency") != null && request.getParameter("criticalMessageForLatency").length() > 250){
                    fieldExceeds = fieldExceeds + "criticalMessageForLatency, ";
                }
            }
            if(request.getParameter("latencyThresholdForTrouble") != null && !request.getParameter("latencyThresholdForTrouble").toString().trim().equals("")){
                OpmCommonUtil.Severity thSeverity = OpmCommonUtil.Severity.TROUBLE;
                Properties thProp= new Properties();
                String thName=ThresholdSupport.getInstance().getThresholdName(thSeverity.getSeverity());
                thProp.setProperty("THRESHOLDNAME",thName);
                thProp.setProperty("name",thName);
                thProp.setProperty("category","NetworkPath");
                thProp.setProperty("numericType","3");
                thProp.setProperty("severity",thSeverity.getSeverity()+"");
                thProp.setProperty("thresholdType", request.getParameter("latencyThresholdType"));
                thProp.setProperty("thresholdTextValue","Contains");
                thProp.setProperty("thresholdValue",request.getParameter("latencyThresholdForTrouble"));
                thProp.setProperty("rearmValue",request.getParameter("latencyRearmValue"));

                thProp.setProperty("clearThresholdType",getClearThresholdType(request.getParameter("latencyThresholdType")));
                thProp.setProperty("message",request.getParameter("troubleMessageForLatency"));
                thProp.setProperty("clrMessage", request.getParameter("clearMessageForLatency"));
                thProp.setProperty("checkNumeric","true");
                thProp.setProperty("sendClear","true");
                thresholdSet.add(thProp);
                if(request.getParameter("troubleMessageForLatency") != null && request.getParameter("troubleMessageForLatency").length() > 250){
                fieldExceeds = fieldExceeds + "troubleMessageForLatency, ";
                }
            }
            if(request.getParameter("latencyThresholdForAttention") != null && !request.getParameter("latencyThresholdForAttention").toString().trim().equals("")){
                // The form's Attention field is stored with the WARNING severity.
                OpmCommonUtil.Severity thSeverity = OpmCommonUtil.Severity.WARNING;
                Properties thProp= new Properties();
                String thName=ThresholdSupport.getInstance().getThresholdName(thSeverity.getSeverity());
                thProp.setProperty("THRESHOLDNAME",thName);
                thProp.setProperty("name",thName);
                thProp.setProperty("category","NetworkPath");
                thProp.setProperty("numericType","3");
                thProp.setProperty("severity",thSeverity.getSeverity()+"");
                thProp.setProperty("thresholdType", request.getParameter("latencyThresholdType"));
                thProp.setProperty("thresholdTextValue","Contains");
                thProp.setProperty("thresholdValue",request.getParameter("latencyThresholdForAttention"));
                thProp.setProperty("rearmValue",request.getParameter("latencyRearmValue"));

                thProp.setProperty("clearThresholdType",getClearThresholdType(request.getParameter("latencyThresholdType")));
                thProp.setProperty("message",request.getParameter("attentionMessageForLatency"));
                thProp.setProperty("clrMessage", request.getParameter("clearMessageForLatency"));
                thProp.setProperty("checkNumeric","true");
                thProp.setProperty("sendClear","true");
                thresholdSet.add(thProp);
                if(request.getParameter("attentionMessageForLatency") != null && request.getParameter("attentionMessageForLatency").length() > 250){
                fieldExceeds = fieldExceeds + "attentionMessageForLatency, ";
                }
            }

            // A non-empty fieldExceeds means at least one message exceeded 250 characters; the
            // early return drops the whole latency update, including the enable flag and failure
            // threshold.
            if(!"".equals(fieldExceeds)){
                return;
            }

            // The set may be empty if no severity field was filled, in which case an enabled
            // instance with no thresholds is saved.
            graphProps.put("thresholdSet", thresholdSet);
        }else{
            graphProps.setProperty("THRESHOLDENABLED", "false");
        }
        // ThresholdSupport receives a one-element vector of instance settings together with the
        // agent, which is the path name.
        Vector<Properties> thresholdProps = new Vector<Properties>();
        thresholdProps.add(graphProps);
        Properties reqProps = new Properties();
        reqProps.setProperty("agent", agent);
        reqProps.put("ThresholdProps", thresholdProps);
        ThresholdSupport.getInstance().setNetworkPathThresholdProp(reqProps);
    }

    /**
     * Mirrors updateLatencyThresholdDetails for the packet-loss instance, reading parameters with
     * the packetLoss prefix and the ForPacketLoss message suffix. The same rules hold: only
     * non-blank severity fields become thresholds, Attention maps to WARNING, and any message over
     * 250 characters drops the whole update.
     */
    private void updatePacketLossThresholdDetails(HttpServletRequest request){
         Properties graphProps = new Properties();
        long moID = Long.parseLong(request.getParameter("moID"));
        NetworkPathDetails networkPathDetails = NetworkPathDetails.getNetworkPathDetails(moID);
        String agent = networkPathDetails.getPathName();
        String packetLossThresholdEnabled = request.getParameter("enablePacketLoss");

        String instance = NetworkPathConstants.PACKETLOSS_INSTANCE;
        graphProps.setProperty("name", instance);
        graphProps.setProperty("FAILURETHRESHOLD", request.getParameter("packetLossFailureThreshold"));

        if("on".equals(packetLossThresholdEnabled)){
            graphProps.setProperty("THRESHOLDENABLED", "true");
            Set<Properties> thresholdSet = new HashSet<Properties>();

            String fieldExceeds = "";
            // As with latency, the clear message length is checked only when a rearm value was
            // submitted.
            if(request.getParameter("packetLossRearmValue") != null && request.getParameter("clearMessageForPacketLoss") != null && request.getParameter("clearMessageForPacketLoss").length() > 250){
                fieldExceeds = fieldExceeds + "clearMessageForPacketLoss, ";
            }

            if(request.getParameter("packetLossThresholdForCritical") != null && !request.getParameter("packetLossThresholdForCritical").toString().trim().equals("")){
                OpmCommonUtil.Severity thSeverity = OpmCommonUtil.Severity.CRITICAL;
                Properties thProp= new Properties();
                String thName=ThresholdSupport.getInstance().getThresholdName(thSeverity.getSeverity());
                thProp.setProperty("THRESHOLDNAME",thName);
                thProp.setProperty("name",thName);
                thProp.setProperty("category","NetworkPath");
                thProp.setProperty("numericType","3");
                thProp.setProperty("severity",thSeverity.getSeverity()+"");
                thProp.setProperty("thresholdType", request.getParameter("packetLossThresholdType"));
                thProp.setProperty("thresholdTextValue","Contains");
                thProp.setProperty("thresholdValue",request.getParameter("packetLossThresholdForCritical"));
                thProp.setProperty("rearmValue",request.getParameter("packetLossRearmValue"));

                thProp.setProperty("clearThresholdType",getClearThresholdType(request.getParameter("packetLossThresholdType")));
                thProp.setProperty("message",request.getParameter("criticalMessageForPacketLoss"));
                thProp.setProperty("clrMessage", request.getParameter("clearMessageForPacketLoss"));
                thProp.setProperty("checkNumeric","true");
                thProp.setProperty("sendClear","true");
                thresholdSet.add(thProp);
                if(request.getParameter("criticalMessageForPacketLoss") != null && request.getParameter("criticalMessageForPacketLoss").length() > 250){
                    fieldExceeds = fieldExceeds + "criticalMessageForPacketLoss, ";
                }
            }
            if(request.getParameter("packetLossThresholdForTrouble") != null && !request.getParameter("packetLossThresholdForTrouble").toString().trim().equals("")){
                OpmCommonUtil.Severity thSeverity = OpmCommonUtil.Severity.TROUBLE;
                Properties thProp= new Properties();
                String thName=ThresholdSupport.getInstance().getThresholdName(thSeverity.getSeverity());
                thProp.setProperty("THRESHOLDNAME",thName);
                thProp.setProperty("name",thName);
                thProp.setProperty("category","NetworkPath");
                thProp.setProperty("numericType","3");
                thProp.setProperty("severity",thSeverity.getSeverity()+"");
                thProp.setProperty("thresholdType", request.getParameter("packetLossThresholdType"));
                thProp.setProperty("thresholdTextValue","Contains");
                thProp.setProperty("thresholdValue",request.getParameter("packetLossThresholdForTrouble"));
                thProp.setProperty("rearmValue",request.getParameter("packetLossRearmValue"));

                thProp.setProperty("clearThresholdType",getClearThresholdType(request.getParameter("packetLossThresholdType")));
                thProp.setProperty("message",request.getParameter("troubleMessageForPacketLoss"));
                thProp.setProperty("clrMessage", request.getParameter("clearMessageForPacketLoss"));
                thProp.setProperty("checkNumeric","true");
                thProp.setProperty("sendClear","true");
                thresholdSet.add(thProp);
                if(request.getParameter("troubleMessageForPacketLoss") != null && request.getParameter("troubleMessageForPacketLoss").length() > 250){
                fieldExceeds = fieldExceeds + "troubleMessageForPacketLoss, ";
                }
            }
            if(request.getParameter("packetLossThresholdForAttention") != null && !request.getParameter("packetLossThresholdForAttention").toString().trim().equals("")){
                // The form's Attention field is stored with the WARNING severity here as well.
                OpmCommonUtil.Severity thSeverity = OpmCommonUtil.Severity.WARNING;
                Properties thProp= new Properties();
                String thName=ThresholdSupport.getInstance().getThresholdName(thSeverity.getSeverity());
                thProp.setProperty("THRESHOLDNAME",thName);
                thProp.setProperty("name",thName);
                thProp.setProperty("category","NetworkPath");
                thProp.setProperty("numericType","3");
                thProp.setProperty("severity",thSeverity.getSeverity()+"");
                thProp.setProperty("thresholdType", request.getParameter("packetLossThresholdType"));
                thProp.setProperty("thresholdTextValue","Contains");
                thProp.setProperty("thresholdValue",request.getParameter("packetLossThresholdForAttention"));
                thProp.setProperty("rearmValue",request.getParameter("packetLossRearmValue"));

                thProp.setProperty("clearThresholdType",getClearThresholdType(request.getParameter("packetLossThresholdType")));
                thProp.setProperty("message",request.getParameter("attentionMessageForPacketLoss"));
                thProp.setProperty("clrMessage", request.getParameter("clearMessageForPacketLoss"));
                thProp.setProperty("checkNumeric","true");
                thProp.setProperty("sendClear","true");
                thresholdSet.add(thProp);
                if(request.getParameter("attentionMessageForPacketLoss") != null && request.getParameter("attentionMessageForPacketLoss").length() > 250){
                fieldExceeds = fieldExceeds + "attentionMessageForPacketLoss, ";
                }
            }

            // An overlong message returns before setNetworkPathThresholdProp, leaving the stored
            // packet-loss thresholds unchanged.
            if(!"".equals(fieldExceeds)){
                return;
            }

            graphProps.put("thresholdSet", thresholdSet);
        }else{
            graphProps.setProperty("THRESHOLDENABLED", "false");
        }
        Vector<Properties> thresholdProps = new Vector<Properties>();
        thresholdProps.add(graphProps);
        Properties reqProps = new Properties();
        reqProps.setProperty("agent", agent);
        reqProps.put("ThresholdProps", thresholdProps);
        ThresholdSupport.getInstance().setNetworkPathThresholdProp(reqProps);

    }

    /**
     * Maps a threshold type to the type used when clearing: "max" gives "min", "min" gives "max",
     * and both "equal" and "notEqual" give "equal". Any other string gives null, and a null
     * argument throws because equals is called on it.
     */
    private String getClearThresholdType(String thresholdType){
        if (thresholdType.equals("max"))
            return "min";
        else if (thresholdType.equals("equal"))
            return "equal";
        else if (thresholdType.equals("min"))
            return "max";
        else if (thresholdType.equals("notEqual"))
            return "equal";
        else
            return null;
    }

    /**
     * Brings the associated profiles in line with a comma-separated ID list. IDs not yet
     * associated are added one at a time, already-associated IDs are taken out of the current
     * list, and whatever remains is then deleted. With current [1, 2] and input "2,3", profile 3
     * is added, 2 is kept and 1 is removed. A null list changes nothing; an empty string splits
     * into one empty ID, adds nothing, and so removes every association.
     */
    public boolean checkAndAssociateNotificationProfile(String name, String profileID){
        boolean toReturn = true;
        try {
            String[] profileIDs = null;
            if (profileID != null) {
                profileIDs = profileID.split(",");
            }
            if (profileIDs != null) {
                NotificationHandler notificationHandler = NotificationHandler.getInstance();
                Vector profiles = notificationHandler.getAssociatedProfileIds(name);
                for (String id : profileIDs) {
                    // An empty ID goes to the else branch, where removing it from the list has no
                    // effect.
                    if (!profiles.contains(id) && !id.isEmpty()) {
                        String[] temp = {id};
                        notificationHandler.addNetworkPathProfile(temp, name);
                    } else {
                        profiles.remove(id);
                    }
                }
                // Entries left here were associated before but absent from the input, and each is
                // parsed as a long ID for deletion.
                Iterator<String> itr = profiles.iterator();
                while (itr.hasNext()) {
                    notificationHandler.deleteAssociatedProfile(Long.parseLong(itr.next()), name);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            toReturn = false;
        }
        return toReturn;
    }

    /**
     * Deletes the path from the topology and then its details rows by MONAME, returning the path
     * name. A failure while looking up or deleting the ManagedObject returns null with the count
     * unchanged. A failure while deleting the details rows is only printed, and the count is still
     * decremented.
     */
    public String deleteNetworkPath(long moID) {
        String name = null;
        try {
            NetworkPathDetails pathDetails = NetworkPathDetails.getNetworkPathDetails(moID);
            name = pathDetails.getPathName();
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject managedObject = topoAPI.getByName(name);
            topoAPI.deleteObject(managedObject, false, false);

            try {
                Criteria criteria = new Criteria(new Column("NetworkPathDetails", "MONAME"), name, QueryConstants.EQUAL);
                DataAccess.delete(criteria);
                if (NmsUtil.getServerRole() == 2) {
                    // On role 2 the delete criteria, not a data object, is forwarded through the
                    // notifier.
                    MonitorNotifier.sendDeleteCriteria(criteria, 379, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                }

            } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        NetworkPathDBUtils.getInstance().decrementNetworkPathCount();
        return name;
    }

    /**
     * Switches the managed state of a path and adjusts the path count only when the state really
     * changes, so repeating a call with the same state has no effect. Managing increments the
     * count, unmanaging decrements it. Any exception returns false.
     */
    public boolean manageNetworkPath(long moID, boolean managedState) {
        try {
        NetworkPathDetails pathDetails = NetworkPathDetails.getNetworkPathDetails(moID);
            String name = pathDetails.getPathName();
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ManagedObject managedObject = topoAPI.getByName(name);
            if (managedState != managedObject.getManaged()) {
                if (managedState) {
                    NetworkPathDBUtils.getInstance().incrementNetworkPathCount();
                } else {
                    NetworkPathDBUtils.getInstance().decrementNetworkPathCount();
                }
                topoAPI.setManaged(name, managedState);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Builds the hop graph for one collection time. With toTime 0 it uses fromTime's day table and
     * fromTime itself as the collection time. Otherwise it takes the latest TTIME within
     * [fromTime, toTime] across all day tables and remembers the table holding it. No time gives
     * ERROR NO_DATA_FOUND; no hops at that time gives NO_DATA_FOUND_FOR_TIME. The link table name
     * is derived from the hop table name.
     */
    public Map<Object, Object> getPathwayGraph(long moID, long fromTime, long toTime){
        Map<Object, Object> returnMap = new HashMap<Object, Object>();

        NetworkPathDetails pathDetails =  NetworkPathDetails.getNetworkPathDetails(moID);

        Properties networkPathDetails = getNetworkPathDetails(pathDetails);
        returnMap.put("networkPathDetails", networkPathDetails);

        long pollID = pathDetails.getPollID();
        String hopTableName = null; //We need this for link details. link details will be there, therefore no need to check .
        long collectedTime = 0;
        if(toTime == 0){
            // When start and end are the same instant, the list holds one table name, so the loop
            // just picks it.
            List<String> tableNames = getNetworkPathHopTableNames(fromTime, fromTime);
            for(String tableName : tableNames){
                hopTableName = tableName;
            }
            collectedTime = fromTime;
        }else{
            List<String> tableNames = getNetworkPathHopTableNames(fromTime, toTime);
            for(String tableName : tableNames){
                // A table replaces the current choice only when its latest time is strictly later;
                // a table with no rows returns 0 and never wins.
                long lastCollectedTime = getLastCollectedTime(pollID, fromTime, toTime, tableName);
                if(lastCollectedTime>collectedTime){
                    collectedTime = lastCollectedTime;
                    hopTableName = tableName; //This table will have lastCollectedTime entry.
                }
            }
        }

        if(collectedTime == 0){
            returnMap.put("ERROR", "NO_DATA_FOUND");
            return returnMap;
        }
        returnMap.put("pathGraphTime", collectedTime);

        // nodeDetails is keyed by hop IP and includes the source node; an empty map means no
        // non-timed-out hop was stored at collectedTime.
        Map<String, Properties> nodeDetails = getHOPDetails(pathDetails, hopTableName, pollID, collectedTime);
        if(nodeDetails.isEmpty()){
            returnMap.put("ERROR", "NO_DATA_FOUND_FOR_TIME");
            return returnMap;
        }
        //link details
        //based on source, destination
        String linkTableName = new String(hopTableName).replace(NetworkPathConstants.NETWORKPATHHOPDETAILS,NetworkPathConstants.NETWORKPATHLINKDETAILS); //NO I18N
        // getLinkDetails adds link destinations missing from nodeDetails, so the node list has to
        // be copied after this call to include those nodes.
        List<Properties> linkDetails = getLinkDetails(linkTableName, pollID, collectedTime, nodeDetails);

        returnMap.put("pathDetails", linkDetails);
        returnMap.put("nodeDetails", new ArrayList<Properties>(nodeDetails.values()));

        return returnMap;
    }

    /**
     * Lists the daily hop tables covering a range. Each name is "NetworkPathHopDetails_" plus a
     * zero-padded yyyy-MM-dd date with dashes replaced by underscores. For several days the walk
     * starts one millisecond after the start day's midnight plus a day. Starting 10:00 on day D
     * and ending 08:00 on day D+2, tables D and D+1 are added by the first step and the loop, and
     * D+2 by the final step.
     */
    private List<String> getNetworkPathHopTableNames(long startTime, long endTime) {
        List<String> tableList = new ArrayList<String>();
        String startDayStr = getDateString(startTime, false);
        String endDayStr = getDateString(endTime, false);
        String tableName = "NetworkPathHopDetails_" + startDayStr;
        tableName = tableName.replace('-', '_');
        if (startDayStr.equals(endDayStr)) {
            tableList.add(tableName);
        } else {
            long oneDay = 86400*1000l;
            long beginTimeStartDay = getBeginTimeofDay(startTime, false);
            long endTimeStartDay = beginTimeStartDay + oneDay;
            tableList.add(tableName);
            long beginTimeTomorrow = endTimeStartDay + 1;
            long tmp = beginTimeTomorrow;
            // The loop adds a day only while a full day still fits before endTime; the day holding
            // the end time is added after the loop.
            while ((tmp+oneDay) < endTime) {
                tableName = "NetworkPathHopDetails_" + getDateString(tmp, false);
                tableName = tableName.replace('-', '_');
                tableList.add(tableName);
                tmp = tmp + oneDay;
            }
            tableName = "NetworkPathHopDetails_" + getDateString(tmp, false);
            tableName = tableName.replace('-', '_');
            tableList.add(tableName);
        }
        return tableList;
    }

    /**
     * Copies path fields into Properties with put rather than setProperty, so numeric values keep
     * their types. Probe ID and probe display name are added only when the role is 2.
     */
    private Properties getNetworkPathDetails(NetworkPathDetails pathDetails){
        Properties returnProps = new Properties();
        returnProps.put("moID", pathDetails.getMoID());
        returnProps.put("pathName", pathDetails.getPathName());
        returnProps.put("pathDisplayName", pathDetails.getPathDisplayName());
        returnProps.put("pathStatus", pathDetails.getPathStatus());
        returnProps.put("pathDestination", pathDetails.getDestination());
        returnProps.put("pathDestinationPort", pathDetails.getPort());
        returnProps.put("pathSource", pathDetails.getSource());
        if(NmsUtil.getServerRole() == 2){
            String probeDisplayName = OpmeeHandler.getInstance().getProbeDisplayName(pathDetails.getProbeID());
            returnProps.put("probeID", pathDetails.getProbeID());
            returnProps.put("probeDisplayName", probeDisplayName);
        }
        return returnProps;
    }

    /**
     * Reads every link row for the poll at exactly lastCollectedTime. Each row becomes a link with
     * source, destination, timeout hop count, RTTs in ms and packet loss. A destination missing
     * from nodeDetails is added there as an intermediate node with 100 percent packet loss. The
     * result is null if the query fails or finds no rows. Otherwise the links are reordered so
     * that links sharing a source and then a destination sit together.
     */
    private List<Properties> getLinkDetails(String tableName, long pollID, long lastCollectedTime, Map<String, Properties> nodeDetails) {
        List<Properties> srcDestDetails = new ArrayList<Properties>();
        SelectQuery hopDetailsQuery = new SelectQueryImpl(new Table(tableName));
        hopDetailsQuery.addSelectColumn(new Column(tableName, "*"));
        Criteria crit = new Criteria(new Column(tableName, "POLLID"), (Object) pollID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(new Column(tableName, "TTIME"), (Object) lastCollectedTime, QueryConstants.EQUAL));
        hopDetailsQuery.setCriteria(crit);

        Iterator itr = null;
        try {
            DataObject hopDetailsDO = DataAccess.get(hopDetailsQuery);
            itr = hopDetailsDO.getRows(tableName);
        } catch (DataAccessException e) {
            e.printStackTrace();
            return null;
        }
        if(itr != null && itr.hasNext()){
            Map<String, List<Properties>> sortedSrc = new HashMap<String, List<Properties>>();
            Map<String, List<Properties>> sortedDestination = new HashMap<String, List<Properties>>();

            // The request count used as the denominator comes from the TRACETCP_REQUEST_COUNT
            // setting, so it must hold an integer string or parsing throws.
            int requestCount = Integer.parseInt(NetworkPathDBUtils.getInstance().getNetworkPathSettings("TRACETCP_REQUEST_COUNT"));
            while (itr.hasNext()) {
                Row row = (Row) itr.next();

                String source = row.get("SOURCE").toString();
                String destination = row.get("DESTINATION").toString();
                String likelyPathCount = row.get("LIKELYPATHCOUNT").toString();
                String timeOutHopCount = row.get("TIMEOUTHOPCOUNT").toString();

                Properties linkDetails = new Properties();
                linkDetails.setProperty("source", source);
                linkDetails.setProperty("destination", destination);
                linkDetails.setProperty("timeOutHopCount", timeOutHopCount);

                // The likely-path count becomes a percentage of requests, so 3 of 4 requests gives
                // 75.0.
                if(likelyPathCount != null){
                    Double likelyPathCountVal = Double.parseDouble(likelyPathCount);
                    Double percent = (likelyPathCountVal/requestCount)*100;
                    linkDetails.put("likelyPathCount", percent);
                }

                if(row.get("MINRTT") != null){
                    Integer minRTT = Integer.parseInt(row.get("MINRTT").toString());
                    linkDetails.put("minRTT", minRTT+" ms");
                }
                if(row.get("MAXRTT") != null){
                    Integer maxRTT = Integer.parseInt(row.get("MAXRTT").toString());
                    linkDetails.put("maxRTT", maxRTT+" ms");
                }
                if(row.get("AVGRTT") != null){
                    Double avgRTT = Double.parseDouble(row.get("AVGRTT").toString());
                    // Average RTT and packet loss are rounded through
                    // ReportUtil.getGraphDecimalFormat and parsed back to Double so they carry
                    // that format's precision.
                    linkDetails.put("avgRTT", Double.parseDouble(ReportUtil.getGraphDecimalFormat(avgRTT.doubleValue()))+" ms");
                }
                double packetLossPercent = Double.parseDouble(row.get("PACKETLOSS").toString());
                linkDetails.put("packetLossPercent", Double.parseDouble(ReportUtil.getGraphDecimalFormat(packetLossPercent)));

                srcDestDetails.add(linkDetails);

                List<Properties> sameSrc = sortedSrc.get(source);
                if(sameSrc==null){
                    sameSrc = new ArrayList<Properties>();
                    sortedSrc.put(source, sameSrc);
                }
                sameSrc.add(linkDetails);

                List<Properties> sameDest = sortedDestination.get(destination);
                if(sameDest==null){
                    sameDest = new ArrayList<Properties>();
                    sortedDestination.put(destination, sameDest);
                }
                sameDest.add(linkDetails);
                // Destinations are added here because getHOPDetails excludes hops whose IP equals
                // "TimedOut", while link rows may still point at such nodes.
                Properties destinationNodeDetails = nodeDetails.get(destination);
                if(destinationNodeDetails == null){
                    Properties destHopDetails = new Properties();
                    destHopDetails.setProperty("nodeName", destination);

                    // Names starting with "TimedOut_" are shown as plain "TimedOut" while keeping
                    // their distinct node names.
                    if (destination.startsWith("TimedOut_")) {
                        destHopDetails.setProperty("nodeDisplayName", "TimedOut");
                    } else {
                        destHopDetails.setProperty("nodeDisplayName", destination);
                    }
                    destHopDetails.setProperty("nodeLocation", "intermediate");
                    destHopDetails.put("packetLossPercent", 100);
                    nodeDetails.put(destination, destHopDetails);
                }
            }
            // Reordering runs in two passes. With rows A->B, C->D, A->D, grouping by source in
            // order of first appearance gives A->B, A->D, C->D. Taking each link's destination
            // group the first time that destination is met then gives A->B, C->D, A->D. Each link
            // appears once because it belongs to exactly one destination group.
            List<Properties> sortedSrcLinkDetails = new ArrayList<Properties>();
            List<Properties> sortedSrcDestLinkDetails = new ArrayList<Properties>();
            for(Properties properties : srcDestDetails){
                List<Properties> sameSrcLst = sortedSrc.remove(properties.getProperty("source"));
                if(sameSrcLst != null){
                    sortedSrcLinkDetails.addAll(sameSrcLst);
                }
            }
            for(Properties properties : sortedSrcLinkDetails){
                List<Properties> sameDestLst = sortedDestination.remove(properties.getProperty("destination"));
                if(sameDestLst != null){
                    sortedSrcDestLinkDetails.addAll(sameDestLst);
                }
            }
            return sortedSrcDestLinkDetails;
        }
        return null;
    }

    /**
     * Aggregates hop rows for one poll and time into one node per HOPIP. Each node gets the lowest
     * hop number, lowest MINRTT, highest MAXRTT, and averaged AVGRTT and PACKETLOSS. Only the end
     * node is rated against thresholds; other nodes stay clear. The source node is added last, and
     * only when at least one hop was found, so an empty map still tells getPathwayGraph there is
     * no data. The connection and dataset are closed in finally.
     */
    private Map<String, Properties> getHOPDetails(NetworkPathDetails pathDetails, String tableName, long pollID, long lastCollectedTime) {
        Map<String, Properties> returnMap = new HashMap<String, Properties>();
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            Column hopIPColumn = new Column(tableName, "HOPIP");
            sq.addSelectColumn(hopIPColumn);
            // The minimum hop number per IP is used, so an IP seen at hops 3 and -1 groups with -1
            // and is treated as the end node.
            Column hopNumberColumn = new Column(tableName,"HOPNUMBER").minimum();
            hopNumberColumn.setColumnAlias("HOPNUMBER");
            sq.addSelectColumn(hopNumberColumn);
            Column minRTT = new Column(tableName, "MINRTT").minimum();
            minRTT.setColumnAlias("MINRTT");
            sq.addSelectColumn(minRTT);
            Column maxRTT = new Column(tableName, "MAXRTT").maximum();
            maxRTT.setColumnAlias("MAXRTT");
            sq.addSelectColumn(maxRTT);
            Column avgRTT =  new Column(tableName, "AVGRTT").average();
            avgRTT.setColumnAlias("AVGRTT");
            sq.addSelectColumn(avgRTT);
            Column packetLoss = new Column(tableName,"PACKETLOSS").average();
            packetLoss.setColumnAlias("PACKETLOSS");
            sq.addSelectColumn(packetLoss);

            Criteria crit = new Criteria(new Column(tableName, "POLLID"), (Object) pollID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column(tableName, "TTIME"), (Object) lastCollectedTime, QueryConstants.EQUAL));
            // Rows whose HOPIP is exactly "TimedOut" are left out of the node list.
            crit = crit.and(new Criteria(new Column(tableName,"HOPIP"), (Object)"TimedOut", QueryConstants.NOT_EQUAL));
            sq.setCriteria(crit);

            List<Column> groupByColumns = new ArrayList<Column>();
            groupByColumns.add(hopIPColumn);
            GroupByClause groupBy =  new GroupByClause(groupByColumns);

            sq.setGroupByClause(groupBy);
            sq.addSortColumn(new SortColumn(hopNumberColumn, true));

            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);

            // Threshold objects are fetched once per call and reused for every row; an empty map
            // means that metric is not rated.
            Map<Integer, ThresholdObject> latencythresObj = ThresholdUtil.getThresholdObjects(pollID, NetworkPathConstants.LATENCY_INSTANCE);
            Map<Integer, ThresholdObject> packetLossthresObj = ThresholdUtil.getThresholdObjects(pollID, NetworkPathConstants.PACKETLOSS_INSTANCE);

            while(ds.next()){
                String hopIP = ds.getAsString("HOPIP");
                Properties hopDetails = new Properties();
                hopDetails.setProperty("nodeName", hopIP);
                hopDetails.setProperty("nodeDisplayName", hopIP);
                if(ds.getAsLong("MINRTT") != null){
                    hopDetails.put("minRTT", ds.getAsLong("MINRTT")+" ms");
                }
                if(ds.getAsLong("MAXRTT") != null){
                    hopDetails.put("maxRTT", ds.getAsLong("MAXRTT")+" ms");
                }
                if(ds.getAsDecimal("AVGRTT") != null){
                    hopDetails.put("avgRTT", Double.parseDouble(ReportUtil.getGraphDecimalFormat(ds.getAsDecimal("AVGRTT").doubleValue()))+" ms");
                }
                if(ds.getAsDecimal("PACKETLOSS") != null){
                    hopDetails.put("packetLossPercent", Double.parseDouble(ReportUtil.getGraphDecimalFormat(ds.getAsDecimal("PACKETLOSS").doubleValue())));
                }

                SeverityInfo severityInfo = SeverityInfo.getInstance();
                int severity = severityInfo.getClear();
                int packetLossSeverity = severityInfo.getClear();
                int latencySeverity = severityInfo.getClear();

                long hopNumber = ds.getAsLong("HOPNUMBER");
                // hop number -1 marks the end node
                if(hopNumber == -1){
                    if(!latencythresObj.isEmpty() && ds.getAsDecimal("AVGRTT") != null){
                        // Only the end node is rated against the path thresholds. Latency is
                        // rated only when AVGRTT is not null, while PACKETLOSS is assumed not
                        // null here.
                        latencySeverity = computeThreshold(ds.getAsDecimal("AVGRTT").doubleValue(), latencythresObj);
                    }
                    if(!packetLossthresObj.isEmpty()){
                        packetLossSeverity = computeThreshold(ds.getAsDecimal("PACKETLOSS").doubleValue(), packetLossthresObj);
                    }
                    // The smaller of the two numeric severity values becomes the end node status.
                    severity = Math.min(packetLossSeverity, latencySeverity);
                    hopDetails.setProperty("nodeLocation", "end");
                }else{
                    hopDetails.setProperty("nodeLocation", "intermediate");
                }
                hopDetails.setProperty("status",severity+"");
                returnMap.put(hopIP, hopDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try{
                if(ds != null){
                    ds.close();
                }
                if(conn != null){
                    conn.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // The source node carries only name and location, with no RTT or status properties.
        if(!returnMap.isEmpty()){
            Properties sourceNode = new Properties();
            sourceNode.setProperty("nodeName", pathDetails.getSource());
            sourceNode.setProperty("nodeLocation", "start");
            returnMap.put(pathDetails.getSource(), sourceNode);
        }
        return returnMap;
    }

    /**
     * Returns the largest TTIME for the poll within [fromTime, toTime], both ends inclusive. MAX
     * over no rows yields SQL NULL, which the wasNull check turns into 0; a query error also
     * returns 0. getPathwayGraph treats 0 as no data.
     */
    private static long getLastCollectedTime(Long pollID, long fromTime, long toTime, String tableName){
        Connection conn = null;
        DataSet ds = null;
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance(); 
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            Column c1 = new Column(tableName, "TTIME").maximum();
            c1.setColumnAlias("LASTPOLLEDTIME");
            sq.addSelectColumn(c1);
            Criteria crit = new Criteria(new Column(tableName, "POLLID"), (Object) pollID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(new Column(tableName, "TTIME"), (Object) fromTime, QueryConstants.GREATER_EQUAL));
            crit = crit.and(new Criteria(new Column(tableName, "TTIME"), (Object) toTime, QueryConstants.LESS_EQUAL));
            sq.setCriteria(crit);
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            if (ds.next()) {
                long lastPolledTime = ds.getAsLong("LASTPOLLEDTIME");
                if (!ds.wasNull()) {
                    return lastPolledTime;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if(ds != null){
                    ds.close();
                }
                if(conn != null){
                    conn.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Resolves the path's poll ID and delegates; instance picks latency or packet-loss values.
     */
    public Map<Object, Object> getLatencyPacketLossGraph(long moID, String instance, long fromTime, long toTime) {
        NetworkPathDetails pathDetails =  NetworkPathDetails.getNetworkPathDetails(moID);
        return getStatsGraphData(pathDetails.getPollID(), instance, fromTime, toTime);
    }

    /**
     * Builds the latency or packet-loss chart. It lists daily STATSDATA tables covering the range,
     * reads each table's rows for the poll and instance, and sorts the points into four severity
     * series. Table names use the unpadded month-day-year string with dashes replaced by
     * underscores and, for role 2, an underscore plus the probe key. The result holds displayName
     * and data, and data holds chartData and xyTitles.
     */
    private Map<Object, Object> getStatsGraphData(long pollId, String instance , long startTime , long endTime) {
        List<String> tableList = new ArrayList<String>();
        String statsTable = "STATSDATA";
        String startDayStr = getDateString(startTime,true);
        String endDayStr = getDateString(endTime,true);
        String tableName = statsTable + startDayStr;
        tableName = tableName.replace('-', '_');
        String tableSuffix = "_" +NmsUtil.getProbeKey();
        if (NmsUtil.getServerRole() == 2) {
            tableName = tableName + tableSuffix;
        }
        if ( startDayStr.equals(endDayStr))  {
            tableList.add(tableName);
        }
        else
        {
            long oneDay = 86400*1000l;
            long beginTimeStartDay = getBeginTimeofDay(startTime,true);
            long endTimeStartDay = beginTimeStartDay + oneDay;
            tableList.add(tableName);
            long beginTimeTomorrow =  endTimeStartDay  + 1 ;
            long tmp = beginTimeTomorrow;
             // The same day walk as getNetworkPathHopTableNames, with the probe suffix added to
             // every name when the role is 2.
             while ((tmp+oneDay) < endTime){
                 tableName = statsTable + getDateString(tmp,true);
                 tableName = tableName.replace('-', '_');
                 if (NmsUtil.getServerRole() == 2) {
                     tableName = tableName + tableSuffix;
                 }
                 tableList.add(tableName);
                 tmp = tmp + oneDay;
            }
            tableName = statsTable + getDateString(tmp,true);
            tableName = tableName.replace('-', '_');
            if (NmsUtil.getServerRole() == 2) {
                 tableName = tableName + tableSuffix;
             }
            tableList.add(tableName);
     
        }

        // A LinkedHashMap keyed by table name keeps the day order of tableList, so points stay in
        // time order when flattened.
        Map<String, List<List<Object>>> monitorData = new LinkedHashMap<String, List<List<Object>>>();
        for (String nameOfTable : tableList) {
            try {
                Map<String, List<List<Object>>> dataMap = new LinkedHashMap<String, List<List<Object>>>();
                // A day whose table cannot be queried contributes nothing, and the other days are
                // still read.
                dataMap = getRawTableData(nameOfTable, instance, pollId, startTime, endTime);
                if (dataMap != null) {
                    monitorData.putAll(dataMap);
                }
            }catch (SQLException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Map dataMap = new LinkedHashMap();
        List<Map<Object,Object>> severityVsMonitorData = correlateMonitorDataAndThreshold(pollId, instance, monitorData);
        dataMap.put("chartData", severityVsMonitorData );

        String[] xyTitles = new String[2];
        String displayName ="";
        xyTitles[0] = NmsUtil.GetString("webclient.devices.intftypes.time");
        // Any instance other than the packet-loss constant is labelled as latency.
        if(instance.equals(NetworkPathConstants.PACKETLOSS_INSTANCE)){
            xyTitles[1] = "Packet Loss";
            displayName= "Packet Loss";
        }else {
            xyTitles[1] = "Latency";
            displayName= "Latency";
        }
        dataMap.put("xyTitles", xyTitles);

        Map returnMap = new LinkedHashMap();
        returnMap.put("displayName",displayName);

            returnMap.put("data" , dataMap);
        return returnMap;
    }

    /**
     * Turns the per-table value lists into chart series. Each entry [value, time] becomes a point
     * [time, value as double], with Long values converted. When thresholds exist for the poll and
     * instance, computeThreshold picks the series; otherwise every point goes to Clear. Series
     * come out in the order Clear, Attention, Trouble, Critical, and points keep table and row
     * order within each.
     */
    public List<Map<Object,Object>> correlateMonitorDataAndThreshold(long pollID, String instance, Map<String, List<List<Object>>> timeValMap) {

        List<Map<Object,Object>> returnSeverityVsMonitorData = new ArrayList<Map<Object, Object>>();
        Map<Object,Object> clearData = new LinkedHashMap<Object, Object>();
        SeverityInfo severityInfo = SeverityInfo.getInstance();
        // Only these four severity keys are set up; a severity from computeThreshold must be one
        // of them to find a list.
        Map<Integer,List<Object>> severityVsData = new HashMap<Integer,List<Object>>();
        severityVsData.put(severityInfo.getValue("Clear"), new ArrayList<Object>());
        severityVsData.put(severityInfo.getValue("Attention"), new ArrayList<Object>());
        severityVsData.put(severityInfo.getValue("Trouble"), new ArrayList());
        severityVsData.put(severityInfo.getValue("Critical"), new ArrayList<Object>());

        Map<Integer, ThresholdObject> severityVsthresholdObj = ThresholdUtil.getThresholdObjects(pollID, instance);

        for(String tableName : timeValMap.keySet()){
            List<List<Object>> timeValList = timeValMap.get(tableName);
            for (int i = 0; i < timeValList.size(); i++) {
                List<Object> innerList = timeValList.get(i);
                Object[] dataObj = new Object[2];
                dataObj[0] = innerList.get(1);
                Object value = innerList.get(0);
                // getRawTableData stores values as Double, so the Long branch covers value lists
                // built elsewhere.
                if (!(value instanceof Double )) {
                    dataObj[1] = ((Long) value).doubleValue();
                } else {
                    dataObj[1] = value;
                }

                int severity = severityInfo.getClear();
                if(!severityVsthresholdObj.isEmpty()){
                    severity = computeThreshold((Double)dataObj[1], severityVsthresholdObj);
                }

                List<Object> list = severityVsData.get(severity);
                list.add(dataObj);
            }
        }

        clearData.put("seriesname", NmsUtil.GetString("Clear"));
        clearData.put("data" , severityVsData.get(severityInfo.getValue("Clear")));
        returnSeverityVsMonitorData.add(clearData);
        Map<Object, Object> attentionData = new LinkedHashMap<Object, Object>();
        attentionData.put("seriesname", NmsUtil.GetString("Attention"));
        attentionData.put("data" , severityVsData.get(severityInfo.getValue("Attention")));
        returnSeverityVsMonitorData.add(attentionData);
        Map<Object,Object> troubleData = new LinkedHashMap<Object, Object>();
        troubleData.put("seriesname", NmsUtil.GetString("Trouble"));
        troubleData.put("data" , severityVsData.get(severityInfo.getValue("Trouble")));
        returnSeverityVsMonitorData.add(troubleData);
        Map<Object,Object> criticalData = new LinkedHashMap<Object, Object>();
        criticalData.put("seriesname", NmsUtil.GetString("Critical"));
        criticalData.put("data" , severityVsData.get(severityInfo.getValue("Critical")));
        returnSeverityVsMonitorData.add(criticalData);

        return returnSeverityVsMonitorData;
    }

    /**
     * Rates a value against a severity-to-threshold map, visiting entries in the map's own key
     * order. The first threshold that fires returns its severity. If the value is within the first
     * threshold's rearm range, the result is clear before any threshold is tested. If none fires,
     * the result is clear.
     */
    private int computeThreshold(double val, Map<Integer, ThresholdObject> severityVsThreshold) {

        String thresholdType = "";
        double thresholdValue = 0.0;
        double rearmValue = 0.0;

        boolean needToCheckRearm = true;
        for (Integer severityKey : severityVsThreshold.keySet()) {

            ThresholdObject tobj = severityVsThreshold.get(severityKey);
            int severity = tobj.getSeverity();
            thresholdType = tobj.getThresholdType();
            thresholdValue = tobj.getThresholdValue();
            rearmValue = tobj.getRearmValue();

            // Rearm is checked only against the first threshold
            if (needToCheckRearm && OpmCommonUtil.checkRearmValue(val, thresholdType, thresholdValue, rearmValue)) {
                return SeverityInfo.getInstance().getClear();
            }

            // From the second entry on, only threshold tests run, so a later threshold can still
            // fire even if its own rearm check would pass.
            needToCheckRearm = false;

            if (OpmCommonUtil.checkThresholdValue(val, thresholdType, thresholdValue)) {
                return severity;
            }
        }

        return SeverityInfo.getInstance().getClear();
    }

    /**
     * Returns the date as a string, M-d-yyyy for stats tables and yyyy-MM-dd otherwise
     */
    private String getDateString(long time, boolean isStatsTable) {
        // Calendar.getInstance uses the default time zone, so day boundaries and table names
        // follow the server's local time.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        if (isStatsTable) {
            String tmp = ((cal.get(Calendar.MONTH)) + 1) + "-" + cal.get(Calendar.DATE) + "-" + cal.get(Calendar.YEAR);
            return tmp;
        } else {
            int month = (cal.get(Calendar.MONTH)) + 1;
            String monthStr = month+"";
            // Zero-padding applies only to the hop-table format, so month 3 and day 5 give "03"
            // and "05" there and stay "3" and "5" in the stats format.
            if(month<10){
                monthStr = "0"+month;
            }
            int day = (cal.get(Calendar.DATE));
            String dayStr = day+"";
            if(day<10){
                dayStr = "0"+day;
            }
            String tmp = cal.get(Calendar.YEAR) + "-" + monthStr + "-" + dayStr;
            return tmp;
        }
    }

    /**
     * Returns the time value for first second of day
     */
    private long getBeginTimeofDay(long time, boolean isStatsTable) {
        // Builds a date string and parses it back with getBeginTime. The hop-table string here is
        // unpadded, which getBeginTime accepts because it parses each part as an integer.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        if (isStatsTable) {
            String dater = ((cal.get(Calendar.MONTH)) + 1) + "-" + cal.get(Calendar.DATE) + "-" + cal.get(Calendar.YEAR);
            return getBeginTime(dater, isStatsTable);
        } else {
            String dater = (cal.get(Calendar.YEAR)) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE);
            return getBeginTime(dater, isStatsTable);
        }


    }

    /**
     * Returns the time value for the given date
     *
     * @param dater        (Format: For statstables MM-dd-yyyy
     *                          For RawTable yyyy-MM-dd)
     */
    private long getBeginTime(String dater, boolean isStatsTable) {
        // Returns 0 when the string does not split into three dash-separated parts or a part is
        // not a number, logging the input either way.
        long tim1 = 0L;
        StringTokenizer tok = new StringTokenizer(dater, "-");
        if (tok.countTokens() != 3) {
            OpManagerLogger.printLog(4,
                    NmsUtil.GetString(" Cannot get StatsData invalid date format ") + dater
                            + NmsUtil.GetString(" .Valid format is MM-DD-YYYY "));
            return tim1;
        }

        int mon, dat, year;
        try {
            if (isStatsTable) {
                // Calendar months start at 0, so the parsed month is reduced by one before
                // cal.set.
                mon = Integer.parseInt(tok.nextToken()) - 1;
                dat = Integer.parseInt(tok.nextToken());
                year = Integer.parseInt(tok.nextToken());
                Calendar cal = Calendar.getInstance();
                cal.set(year, mon, dat, 0, 0, 0);
                tim1 = cal.getTime().getTime();
            } else {
                year = Integer.parseInt(tok.nextToken());
                mon = Integer.parseInt(tok.nextToken()) - 1;
                dat = Integer.parseInt(tok.nextToken());

                Calendar cal = Calendar.getInstance();
                cal.set(year, mon, dat, 0, 0, 0);
                tim1 = cal.getTime().getTime();
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(4,
                    NmsUtil.GetString(" Cannot get StatsData invalid date format ") + dater
                            + NmsUtil.GetString(" .Valid format is MM-DD-YYYY "));
        }

        return tim1;
    }

    /**
     * Reads the VAL and TTIME pairs for one poll and instance between startTime and endTime, both
     * inclusive under SQL BETWEEN, ordered by TTIME. Each value is read as a float and rounded
     * through ReportUtil.getGraphDecimalFormat. The map holds one entry keyed by table name, even
     * when the list is empty; a query error is printed and leaves the map empty. null is returned
     * only when executeQuery returns null.
     */
    private Map<String, List<List<Object>>> getRawTableData(String tableName, String instance, long pollid, long startTime, long endTime) throws Exception {
        ResultSet rs = null;
        Map<String, List<List<Object>>> map = new LinkedHashMap<String,  List<List<Object>>>();
        List<List<Object>> list = new ArrayList<List<Object>>();
        List<Object> innerList = null;
        PreparedStatement ps = null;
        try {
            String query = "select VAL,TTIME FROM " + tableName + " ST WHERE (ST.POLLID =?  AND ST.INSTANCE=?  AND TTIME BETWEEN  " + startTime + "  AND  " + endTime + " ) order by TTIME";
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setLong(1, pollid);
            if (instance != null) {
                ps.setString(2, instance);
            }

            OpManagerLogger.printLog(4, "Query executed to get RawTableData ::::::::" + ps.toString() + "\npollid:" + pollid + "  devInstance:" + instance);
            rs = ps.executeQuery();

            if (rs == null) return null;
            while (rs.next()) {
                innerList = new LinkedList<Object>();
                // Each inner list is [value, time], which is the order
                // correlateMonitorDataAndThreshold reads.
                innerList.add(Double.parseDouble(ReportUtil.getGraphDecimalFormat(rs.getFloat(1))));
                innerList.add(rs.getLong(2));
                list.add(innerList);
            }
            map.put(tableName,list);
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Builds the availability timeline for a path as text entries of state, start and end. Outage
     * data from five availability tables and the not-monitored data go into toRet, and outage
     * boundary times go into notClearList, which is then sorted. With neither, the whole range is
     * "Not Monitored" when the object was discovered after fromTime and "UP" otherwise; a failed
     * discovery lookup leaves -1 and gives "UP".
     */
    public List getAvailGraphDataForNetworkPath(long moID, long fromTime, long toTime) {
        Timestamp startTime = new Timestamp(fromTime);
        Timestamp endTime = new Timestamp(toTime);
        List toRet = new ArrayList();
        String[] tables = { "ParentDown", "DownTime", "DependentUnavailable", "OnHold", "OnMaintenance" };
        Vector notClearList = new Vector();
        for (String tableName : tables) {
            // Each availability table is split into its own per-period tables for the range before
            // being queried.
            List tableList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(
                    new Long(startTime.getTime()), new Long(endTime.getTime()), tableName);
            APIDBUtil.getInstance().getAvailabilityForDevice(moID, tableName, tableList,
                    startTime, endTime, toRet, notClearList);
        }

        APIDBUtil.getInstance().getNotMonitoredData(moID, toRet, notClearList, startTime, endTime);
        Collections.sort(notClearList);

        if (notClearList.isEmpty() && toRet.isEmpty()) {
            long deviceAddedTime = -1;
            try {
                deviceAddedTime = DiscoveryUtil.getInstance().getDeviceDiscoveredTimeInMilliSec(moID);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // For example, fromTime 1000 with discovery at 1500 gives "Not
            // Monitored,1000,<toTime>".
            if (deviceAddedTime - fromTime > 0) {
                toRet.add("Not Monitored," + fromTime + "," + toTime);
            } else {
                toRet.add("UP,"+fromTime+","+toTime);
            }
        }

        // Boundary times are read in pairs. With sorted times 100, 200, 300, 400 and the range 0
        // to 500, index 0 adds UP 0-100 and UP 400-500, index 1 adds UP 200-300, and the extra
        // increment then ends the loop.
        int notClearSize = notClearList.size();
        for (int i = 0; i < notClearSize - 1; i++) { // -1 because (x, x+1) pattern is used here
            long outageStartTime = (Long) notClearList.get(i);
            long outageEndTime = (Long) notClearList.get(notClearSize - 1);
            if (i == 0) { // if it is the first
                if (outageStartTime > fromTime) {
                    toRet.add("UP," + fromTime + "," + outageStartTime);
                }
                if (outageEndTime != toTime) { // if open entry present for same resid
                    toRet.add("UP," + outageEndTime + "," + toTime);
                }
            } else {
                toRet.add("UP," + notClearList.get(i) + "," + notClearList.get(i + 1));
                i++;
            }
        }
        return toRet;
    }
}
