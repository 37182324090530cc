/*
 * Reads and writes monitor graph definitions and their related rows through the persistence
 * layer's DataAccess API. It also covers the vendor and standard lookup tables, add-on monitor
 * listings, default alarm message selection and cleanup of duplicate polled-data entries. A single
 * instance is obtained through getInstance, whose constructor registers two SQL statements with
 * NmsUtil.relapi and keeps their ids in static fields for getExistingMonitorNameOfPolicyName and
 * updatePDwithNewOIDIndex. Creating a graph goes through the addSingleGraphInfo family:
 * getNewMaxID picks an id, private row builders fill one WritableDataObject with GRAPHDETAILS,
 * POLLDATATEMPLATE and optional child rows, and a single DataAccess.add call stores them. Reading
 * goes the other way: getGraphVector joins GRAPHDETAILS to its child tables and flattens each
 * graph into a Properties object that the listing and edit methods reuse.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCache;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCacheHandler;
import com.adventnet.me.opmanager.wmi.CustomWMIDbUtil;
import com.adventnet.me.opmanager.wmi.WMIObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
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

import org.apache.commons.lang.StringUtils;

/**
 * Besides the singleton reference and the two statement ids, the static fields are alarm message
 * arrays fixed at class load; every method builds its own query objects, so calls share no
 * per-call state.
 */
public class GraphInfoDBUtil {
    /**
     * Created lazily by getInstance and null until the first call, so initialize has not run
     * before then.
     */
    private static GraphInfoDBUtil graphInfoDBUtil = null;

    /**
     * Handle returned by relapi.getPreparedStatementID for the select of existing monitors and
     * passed to fetchPreparedStatement on each use; if initialize throws before setting it, it
     * keeps the int default 0.
     */
    private static int prepareStmtGetExistingMonitors;
    /**
     * Handle for the single-row OID update used by updatePDwithNewOIDIndex; it is registered after
     * the select handle, so a failure on the first registration leaves both unset.
     */
    private static int prepareStmtUpdateOIDOfExistingMonitors;

    /**
     * Private so the only way in is getInstance, which means the statement registration in
     * initialize runs once, on the first getInstance call.
     */
    private GraphInfoDBUtil() {
        initialize();
    }

    /**
     * Synchronized so two threads making the first call cannot both see null and each build an
     * instance, which would register the statements twice.
     */
    public static synchronized GraphInfoDBUtil getInstance(){
        if(graphInfoDBUtil == null) {
            graphInfoDBUtil = new GraphInfoDBUtil();
        }
        return graphInfoDBUtil;
    }

    /**
     * Registers the two SQL strings and keeps their ids. The select sorts by name ascending and id
     * descending, so all rows for one monitor name arrive together with the newest id first;
     * getExistingMonitorNameOfPolicyName relies on that order to keep the first row per name and
     * treat the rest as stale.
     */
    private void initialize() {
        try {
            //Prepared statement to fetch the existing monitors of a device for a policy name
            String sqlStringGetExistingMonitors = new String("select id,agent,name,policyname,oid from polleddata where agent=? and policyname=? order by name asc,id desc");
            prepareStmtGetExistingMonitors = NmsUtil.relapi.getPreparedStatementID(sqlStringGetExistingMonitors);

            //Prepared statement to update oid of any stale monitor in PolledData table for Partition
            String sqlStringUpdateOIDOfExistingMonitors = new String("update polleddata set oid=? where id=?");
            prepareStmtUpdateOIDOfExistingMonitors = NmsUtil.relapi.getPreparedStatementID(sqlStringUpdateOIDOfExistingMonitors);
        } catch (Exception ex) {
            // Failure is only logged, so getInstance still returns an instance even when neither
            // statement was registered.
            MonitoringLogger.printErr(1, "GraphInfoDBUtil :: initialize : Exception while initializing prepared statements for Partition re-indexing.", ex);
        }
    }

    /**
     * Inserts a vendor and returns its new VENDORID. The id is getNewMaxID's max plus one, with no
     * range filter for VENDORDETAILS, so with highest existing id 41 the new vendor gets 42, and
     * with an empty table it gets the batch start id plus 1. The vendor cache is updated only
     * after DataAccess.add returns, and when the server role is 2 the same DataObject is also sent
     * with code 318.
     */
    public Long addNewVendor(String vendorName) throws Exception{
        Long id = getNewMaxID("VENDORDETAILS","VENDORID");
        HashMap customMap = new HashMap();
        customMap.put("VENDORID",id);
        customMap.put("NAME",vendorName);
        Row customRow =  new Row("VENDORDETAILS");
        customRow.setAll(customMap);
        DataObject doo = DataAccess.constructDataObject();
        doo.addRow(customRow);
        DataAccess.add(doo);
        OpManagerUtil.addToVendorCache(id, vendorName);
        if(NmsUtil.getServerRole() == 2) {
			MonitorNotifier.sendData(doo, 318);
		}
        return id;
    }

    /**
     * Looks up a vendor by exact NAME match and returns the VENDORID of the first row; returns
     * null both when no vendor matches and when the query throws, since the exception is only
     * printed.
     */
    public Long getVendorID(String name){
        try{
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("VENDORDETAILS"));
            sqi.addSelectColumn(new Column("VENDORDETAILS","*"));
            Criteria selCrit = new Criteria(new Column("VENDORDETAILS","NAME"),name,QueryConstants.EQUAL);
            sqi.setCriteria(selCrit);
            DataObject catDO = DataAccess.get(sqi);
            Iterator catRows = catDO.getRows("VENDORDETAILS");
            if(!catRows.hasNext()){
                return null;
            }
            Row catRow = (Row)catRows.next();
            return (Long)catRow.get("VENDORID");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same max-plus-one insert as addNewVendor, for STANDARDDETAILS with name and description;
     * unlike the vendor path it updates no cache and sends no notification, and exceptions reach
     * the caller.
     */
    public Long addNewStandard(String stdName, String desr) throws Exception{
        Long id = getNewMaxID("STANDARDDETAILS","STANDARDID");
        HashMap customMap = new HashMap();
        customMap.put("STANDARDID",id);
        customMap.put("NAME",stdName);
        customMap.put("DESCRIPTION",desr);
        Row customRow =  new Row("STANDARDDETAILS");
        customRow.setAll(customMap);
        DataObject doo = DataAccess.constructDataObject();
        doo.addRow(customRow);
        DataAccess.add(doo);
        return id;
    }

    /**
     * Exact NAME lookup returning the first STANDARDID; null for no match or for any exception.
     */
    public Long getStandardID(String name){
        try{
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("STANDARDDETAILS"));
            sqi.addSelectColumn(new Column("STANDARDDETAILS","*"));
            Criteria selCrit = new Criteria(new Column("STANDARDDETAILS","NAME"),name,QueryConstants.EQUAL);
            sqi.setCriteria(selCrit);
            DataObject catDO = DataAccess.get(sqi);
            Iterator catRows = catDO.getRows("STANDARDDETAILS");
            if(!catRows.hasNext()){
                return null;
            }
            Row catRow = (Row)catRows.next();
            return (Long)catRow.get("STANDARDID");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Marks a graph id as custom by inserting a CustomGraph row holding only GRAPHID; exceptions
     * from DataAccess.add reach the caller.
     */
    public void addtoCustomGraph(Long graphID) throws Exception{
        HashMap customMap = new HashMap();
        customMap.put("GRAPHID",graphID);
        Row customRow =  new Row("CustomGraph");
        customRow.setAll(customMap);
        DataObject doo = DataAccess.constructDataObject();
        doo.addRow(customRow);
        DataAccess.add(doo);
    }


    /**
     * Returns the raw joined DataObject for every row of the given add-on table, for callers that
     * walk the rows themselves. Monitor, graph and poll template joins are inner, so a graph
     * without a POLLDATATEMPLATE row is left out; threshold template and threshold objects are
     * left joins, so graphs without thresholds still appear. THRESHOLDOBJECTS is matched by
     * threshold name rather than by id.
     */
    public DataObject getAllApplicationMonitorsDAO(String addonTableName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(addonTableName));
        sq.addSelectColumn(new Column(addonTableName, "*"));
        sq.addSelectColumn(new Column("MONITORDETAILS","*"));
        sq.addSelectColumn(new Column("GRAPHDETAILS","*"));
        sq.addSelectColumn(new Column("POLLDATATEMPLATE","*"));
        sq.addSelectColumn(new Column("THRESHOLDTEMPLATE","*"));
        sq.addSelectColumn(new Column("THRESHOLDOBJECTS","*"));
        sq.addJoin(new Join(addonTableName,"MONITORDETAILS",new String[]{"MONITORID"},new String[]{"MONITORID"},Join.INNER_JOIN));
        sq.addJoin(new Join(addonTableName,"GRAPHDETAILS",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
        // The criteria chains add-on GRAPHID to GRAPHDETAILS and GRAPHDETAILS to POLLDATATEMPLATE,
        // which ties the template row to the same graph the add-on row points at.
        sq.addJoin(new Join(addonTableName,"POLLDATATEMPLATE",
                new Criteria(new Column(addonTableName,"GRAPHID"),new Column("GRAPHDETAILS","GRAPHID"),QueryConstants.EQUAL)
                .and(new Column("GRAPHDETAILS","GRAPHID"),new Column("POLLDATATEMPLATE","GRAPHID"),QueryConstants.EQUAL),Join.INNER_JOIN));
        sq.addJoin(new Join(addonTableName,"THRESHOLDTEMPLATE",
                new Criteria( new Column(addonTableName,"GRAPHID"),new Column("GRAPHDETAILS","GRAPHID"),QueryConstants.EQUAL)
                .and(new Column("GRAPHDETAILS","GRAPHID"),new Column("THRESHOLDTEMPLATE","GRAPHID"),QueryConstants.EQUAL),Join.LEFT_JOIN));
        sq.addJoin(new Join("THRESHOLDTEMPLATE","THRESHOLDOBJECTS",new Criteria(new Column("THRESHOLDTEMPLATE", "THRESHOLDNAME"), new Column("THRESHOLDOBJECTS", "NAME"), QueryConstants.EQUAL), Join.LEFT_JOIN));
        // Sorted by monitor name ascending so rows for one monitor come out together.
        sq.addSortColumn( new SortColumn("MONITORDETAILS","NAME",true));
        return DataAccess.get(sq);
    }

    /**
     * A null monitor type means no name filter, so every monitor listed in ADGRAPHS is returned.
     */
    public Map getAllGraphForAD() throws Exception{
        return getAllGraphForAD(null);
    }

    /**
     * Delegates to the generic add-on listing with ADGRAPHS as the add-on table.
     */
    public Map getAllGraphForAD(String monitorType) throws Exception{
        return getAllGraphForAddOn("ADGRAPHS", monitorType);
    }

    public Map getAllGraphForExchange() throws Exception{
        return getAllGraphForExchange(null);
    }

    /**
     * Name-only variant reading XCHGMONITORS through the generic add-on path; the version-aware
     * overloads further down build their own query.
     */
    public Map getAllGraphForExchange(String monitorType) throws Exception{
        return getAllGraphForAddOn("XCHGMONITORS", monitorType);
    }

    public Map getAllGraphForMSSQL() throws Exception{
        return getAllGraphForMSSQL(null);
    }

    /**
     * MSSQLGRAPHS is the one add-on table whose rows also carry an AUTOADD flag, which
     * getAllGraphForAddOn copies into each graph's properties.
     */
    public Map getAllGraphForMSSQL(String monitorType) throws Exception{
        return getAllGraphForAddOn("MSSQLGRAPHS", monitorType);
    }

    /**
     * Builds a two-level map: monitor name to a LinkedHashMap of graph name to that graph's
     * Properties. Insertion order follows the MONITORDETAILS name sort, so callers iterate
     * monitors alphabetically. Each Properties holds graphid, localized DISPLAYNAME and
     * Description, name, the poll template values as strings, and THRESHOLDENABLED plus, when the
     * threshold is known, its name and properties.
     */
    public Map getAllGraphForAddOn (String addonTableName, String monitorType) throws Exception {

        LinkedHashMap mssqlGraphInfo    = new LinkedHashMap();
        SelectQuery sq = new SelectQueryImpl(new Table(addonTableName));
        sq.addSelectColumn(new Column(addonTableName, "*"));
        sq.addSelectColumn(new Column("MONITORDETAILS","*"));
        sq.addSelectColumn(new Column("GRAPHDETAILS","*"));
        sq.addSelectColumn(new Column("POLLDATATEMPLATE","*"));
        sq.addSelectColumn(new Column("THRESHOLDTEMPLATE","*"));
        sq.addJoin(new Join(addonTableName,"MONITORDETAILS",new String[]{"MONITORID"},new String[]{"MONITORID"},Join.INNER_JOIN));
        sq.addJoin(new Join(addonTableName,"GRAPHDETAILS",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
        sq.addJoin(new Join(addonTableName,"POLLDATATEMPLATE",
                new Criteria(new Column(addonTableName,"GRAPHID"),new Column("GRAPHDETAILS","GRAPHID"),QueryConstants.EQUAL)
                .and(new Column("GRAPHDETAILS","GRAPHID"),new Column("POLLDATATEMPLATE","GRAPHID"),QueryConstants.EQUAL),Join.INNER_JOIN));
        sq.addJoin(new Join(addonTableName,"THRESHOLDTEMPLATE",
                new Criteria( new Column(addonTableName,"GRAPHID"),new Column("GRAPHDETAILS","GRAPHID"),QueryConstants.EQUAL)
                .and(new Column("GRAPHDETAILS","GRAPHID"),new Column("THRESHOLDTEMPLATE","GRAPHID"),QueryConstants.EQUAL),Join.LEFT_JOIN));

        // Only a non-null type adds a criteria; the join rules above apply either way.
        if(monitorType != null){
            sq.setCriteria(new Criteria(new Column("MONITORDETAILS","NAME"),monitorType,QueryConstants.EQUAL));
        }
        sq.addSortColumn( new SortColumn("MONITORDETAILS","NAME",true));

        DataObject dobj = DataAccess.get(sq);
        Iterator rowData = dobj.getRows("MONITORDETAILS");

        while(rowData.hasNext()){
            Row row = (Row)rowData.next();
            String monitorName = (String)row.get("NAME");
            // Fetches the add-on rows linked to this monitor row inside the joined DataObject, so
            // each graph is grouped under the monitor it belongs to.
            Iterator graphRows = dobj.getRows(addonTableName,row);
            List graphList      = new ArrayList ();
            while (graphRows.hasNext()){
                Row aRow = (Row) graphRows.next();
                Row gRow = dobj.getRow("GRAPHDETAILS", aRow);

                Long graphID = (Long) gRow.get("GRAPHID");
                String dispName = (String) gRow.get("DISPLAYNAME");
                String descr = (String) gRow.get("DESCRIPTION");
                String gName = (String) gRow.get("GRAPHNAME");
                Properties graphProps = new Properties();
                // Only rows of the MSSQLGRAPHS table carry AUTOADD; the cast unboxes the value, so
                // a null AUTOADD would throw NullPointerException.
                if (aRow.getTableName().equalsIgnoreCase("MSSQLGRAPHS")){
                    boolean autoAdd=(boolean)aRow.get("AUTOADD");
                    graphProps.put("autoadd",autoAdd);
                }


                graphProps.put("graphid", graphID);
                graphProps.put("DISPLAYNAME",NmsUtil.GetString(dispName));
                graphProps.put("Description",NmsUtil.GetString(descr));
                graphProps.put("name",gName);

                // Only the first matching poll template row is read; each value is converted with
                // toString, so every column read must be non-null in that row.
                Iterator itr = dobj.getRows("POLLDATATEMPLATE", gRow);
                if(itr.hasNext()){
                    Row pollDataTemplate = (Row)itr.next();
                    graphProps.put(GraphConstants.OID,pollDataTemplate.get(GraphConstants.getColumnAlias(GraphConstants.OID)).toString());
                    graphProps.put(GraphConstants.TIMEINTERVAL,pollDataTemplate.get(GraphConstants.getColumnAlias(GraphConstants.TIMEINTERVAL)).toString());
                    graphProps.put(GraphConstants.TIMEAVG,pollDataTemplate.get(GraphConstants.getColumnAlias(GraphConstants.TIMEAVG)).toString());
                    graphProps.put(GraphConstants.SAVEABSOLUTES,pollDataTemplate.get(GraphConstants.getColumnAlias(GraphConstants.SAVEABSOLUTES)).toString());
                }
                // The threshold is reported enabled only when a template row exists and
                // ThresholdSupport returns properties for its name; a template naming an unknown
                // threshold is reported as disabled. Only the first template row is looked at
                // here.
                Iterator tdNameData = dobj.getRows("THRESHOLDTEMPLATE", gRow);
                if(tdNameData.hasNext()){
                    Row thresholdRow = (Row)tdNameData.next();
                    String thresholdName = thresholdRow.get("THRESHOLDNAME").toString();
                    Properties threshProp = ThresholdSupport.getInstance().getThresholdObjectProps(thresholdName);
                    if(threshProp!=null){
                        graphProps.put(GraphConstants.THRESHOLDNAME,thresholdName);
                        graphProps.put(GraphConstants.THRESHOLDENABLED,"true");
                        graphProps.put("thresholdProp",threshProp);
                    }else{
                        graphProps.put(GraphConstants.THRESHOLDENABLED, "false");
                    }
                }else{
                    graphProps.put(GraphConstants.THRESHOLDENABLED, "false");
                }
                // Creates the per-monitor map on first use; a second graph with the same name
                // under one monitor replaces the earlier entry.
                LinkedHashMap excModuleGraphs = (LinkedHashMap) mssqlGraphInfo.get(monitorName);
                if(excModuleGraphs == null){
                    excModuleGraphs = new LinkedHashMap();
                    mssqlGraphInfo.put(monitorName,excModuleGraphs);
                }
                excModuleGraphs.put(gName, graphProps);
            }
        }
        return mssqlGraphInfo;
    }

    /**
     * Collects GRAPHNAME for every row of the add-on table joined to GRAPHDETAILS, in result row
     * order; on any exception it prints it and returns whatever names were gathered, possibly
     * none.
     */
    public List<String> getApplicationGraphNames(String addonTableName) {
        List<String> mssqlGraphNames = new LinkedList<String>();
        
        try {
            SelectQuery sq = new SelectQueryImpl(new Table(addonTableName));
            sq.addSelectColumn(new Column(addonTableName, "*"));
            sq.addSelectColumn(new Column("GRAPHDETAILS","*"));
            sq.addJoin(new Join(addonTableName,"GRAPHDETAILS",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
            
            DataObject dobj = DataAccess.get(sq);
            Iterator graphRows = dobj.getRows(addonTableName);
            String gName = "";
            while(graphRows.hasNext()){
                Row aRow = (Row) graphRows.next();
                Row gRow = dobj.getRow("GRAPHDETAILS", aRow);
                gName = (String) gRow.get("GRAPHNAME");
                mssqlGraphNames.add(gName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return mssqlGraphNames;
    }

    /**
     * Collects every GRAPHID in ADGRAPHS, then fetches full details through getGraphVector with an
     * IN criteria. Provider and GROUPNAME are then forced to WMI, overwriting the Provider value
     * getGraphVector took from the Providers table.
     */
    public List getADGraphs() throws Exception{

        List graphList = new ArrayList();
        SelectQuery sq = new SelectQueryImpl(new Table("ADGRAPHS"));
        sq.addSelectColumn(new Column("ADGRAPHS","*"));
        DataObject dobj = DataAccess.get(sq);
        Iterator itr = dobj.getRows("ADGRAPHS");
        int i = 0;
        // The array is sized from the row count before the loop fills it, one slot per ADGRAPHS
        // row.
        long []graphIds = new long[dobj.size("ADGRAPHS")];

        while(itr.hasNext())
        {
            Row row = (Row)itr.next();
            graphIds[i++]   =   (Long)row.get("GRAPHID");
        }

        Vector graphVector = getGraphVector(new Criteria(new Column("GRAPHDETAILS","GRAPHID"),graphIds,QueryConstants.IN));
        Iterator graphItr = graphVector.iterator();
        while (graphItr.hasNext()){
            Properties graphProp = (Properties)graphItr.next();
            graphProp.put("Provider","WMI");
            graphProp.put("GROUPNAME","WMI");
            graphList.add(graphProp);
        }
        return graphList;
    }


    /**
     * Passes excVersion on with no monitor filter; -1 selects every version, as the two-argument
     * overload shows.
     */
    public Map getAllGraphForExchange(int excVersion) throws Exception{
        return getAllGraphForExchange(excVersion, null);
    }
    /**
     * Version-aware listing over XCHGMONITORS with the same result shape as getAllGraphForAddOn.
     * An excVersion of -1 sets no criteria at all, so every version and every monitor is returned
     * and monitorType is not applied. Any other value filters on XCHGMONITORS.VERSION, plus
     * MONITORDETAILS.NAME when monitorType is non-null.
     */
    public Map getAllGraphForExchange(int excVersion, String monitorType) throws Exception{


        LinkedHashMap excGraphInfo  = new LinkedHashMap();
        SelectQuery sq  =   new SelectQueryImpl(new Table("XCHGMONITORS"));
        sq.addSelectColumn(new Column("XCHGMONITORS","*"));
        sq.addSelectColumn(new Column("MONITORDETAILS","*"));
        sq.addSelectColumn(new Column("GRAPHDETAILS","*"));
        sq.addSelectColumn(new Column("POLLDATATEMPLATE","*"));
        sq.addSelectColumn(new Column("THRESHOLDTEMPLATE","*"));
        sq.addJoin(new Join("XCHGMONITORS","MONITORDETAILS",new String[]{"MONITORID"},new String[]{"MONITORID"},Join.INNER_JOIN));
        sq.addJoin(new Join("XCHGMONITORS","GRAPHDETAILS",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
        sq.addJoin(new Join("XCHGMONITORS","POLLDATATEMPLATE",
                new Criteria(new Column("XCHGMONITORS","GRAPHID"),new Column("GRAPHDETAILS","GRAPHID"),QueryConstants.EQUAL)
                .and(new Column("GRAPHDETAILS","GRAPHID"),new Column("POLLDATATEMPLATE","GRAPHID"),QueryConstants.EQUAL),Join.INNER_JOIN));
        sq.addJoin(new Join("XCHGMONITORS","THRESHOLDTEMPLATE",
                new Criteria( new Column("XCHGMONITORS","GRAPHID"),new Column("GRAPHDETAILS","GRAPHID"),QueryConstants.EQUAL)
                .and(new Column("GRAPHDETAILS","GRAPHID"),new Column("THRESHOLDTEMPLATE","GRAPHID"),QueryConstants.EQUAL),Join.LEFT_JOIN));


        if(excVersion == -1 ){
            List<Column> grpByColmnList = new ArrayList<Column>();
            grpByColmnList.add(new Column("XCHGMONITORS","GRAPHID"));
            grpByColmnList.add(new Column("MONITORDETAILS","MONITORID"));
            grpByColmnList.add(new Column("GRAPHDETAILS","GRAPHID"));
            grpByColmnList.add(new Column("POLLDATATEMPLATE","GRAPHID"));
            grpByColmnList.add(new Column("THRESHOLDTEMPLATE","THRESHOLDID"));

        }else{
            if(monitorType != null ){
                sq.setCriteria(new Criteria(new Column("XCHGMONITORS","VERSION"), new Integer(excVersion), QueryConstants.EQUAL)
                .and(new Criteria(new Column("MONITORDETAILS","NAME"),monitorType,QueryConstants.EQUAL)));
            }else{
                sq.setCriteria(new Criteria(new Column("XCHGMONITORS","VERSION"), new Integer(excVersion), QueryConstants.EQUAL));
            }
        }
        sq.addSortColumn( new SortColumn("MONITORDETAILS","NAME",true));

        DataObject dobj = DataAccess.get(sq);
        Iterator iter = dobj.getRows("MONITORDETAILS");

        while(iter.hasNext()){
            Row row = (Row)iter.next();
            String monitorName = (String)row.get("NAME");
            Iterator graphRows = dobj.getRows("XCHGMONITORS",row);
            List graphList      = new ArrayList ();
            while (graphRows.hasNext()){

                Row aRow = (Row) graphRows.next();
                Row gRow = dobj.getRow("GRAPHDETAILS", aRow);

                Long graphID = (Long) gRow.get("GRAPHID");
                String dispName = (String) gRow.get("DISPLAYNAME");
                String descr = (String) gRow.get("DESCRIPTION");
                String gName = (String) gRow.get("GRAPHNAME");
                Properties graphProps = new Properties();

                graphProps.put("graphid", graphID);
                // DISPLAYNAME is trimmed before the resource lookup, so it must be non-null for
                // every XCHGMONITORS graph row.
                graphProps.put("DISPLAYNAME",NmsUtil.GetString(dispName.trim()));
                graphProps.put("Description",NmsUtil.GetString(descr));
                graphProps.put("name",gName);

                Iterator itr = dobj.getRows("POLLDATATEMPLATE", gRow);
                if(itr.hasNext()){
                    Row pollDataTemplate = (Row)itr.next();
                    graphProps.put(GraphConstants.OID,pollDataTemplate.get(GraphConstants.getColumnAlias(GraphConstants.OID)).toString());
                    graphProps.put(GraphConstants.TIMEINTERVAL,pollDataTemplate.get(GraphConstants.getColumnAlias(GraphConstants.TIMEINTERVAL)).toString());
                    graphProps.put(GraphConstants.TIMEAVG,pollDataTemplate.get(GraphConstants.getColumnAlias(GraphConstants.TIMEAVG)).toString());
                    graphProps.put(GraphConstants.SAVEABSOLUTES,pollDataTemplate.get(GraphConstants.getColumnAlias(GraphConstants.SAVEABSOLUTES)).toString());
                }
                Iterator tdNameData = dobj.getRows("THRESHOLDTEMPLATE", gRow);
                if(tdNameData.hasNext()){
                    Row thresholdRow = (Row)tdNameData.next();
                    String thresholdName = thresholdRow.get("THRESHOLDNAME").toString();
                    Properties threshProp = (Properties)ThresholdSupport.getInstance().getThresholdObjectProps(thresholdName);
                    if(threshProp!=null){
                        graphProps.put(GraphConstants.THRESHOLDNAME,thresholdName);
                        graphProps.put(GraphConstants.THRESHOLDENABLED,"true");
                        graphProps.put("thresholdProp",threshProp);
                    }else{
                        graphProps.put(GraphConstants.THRESHOLDENABLED, "false");
                    }
                }else{
                    graphProps.put(GraphConstants.THRESHOLDENABLED, "false");
                }
                // Same grouping as the add-on listing: graph name keys under each monitor, and a
                // repeated graph name keeps the last one read.
                LinkedHashMap excModuleGraphs = (LinkedHashMap) excGraphInfo.get(monitorName);
                if(excModuleGraphs == null){
                    excModuleGraphs = new LinkedHashMap();
                    excGraphInfo.put(monitorName,excModuleGraphs);
                }
                excModuleGraphs.put(gName, graphProps);
            }
        }
        return excGraphInfo;
    }


    /**
     * Returns one HashMap per graph mapped to the vendor, holding graphid, displayname,
     * description and protocol name, sorted by DISPLAYNAME. The protocol row is found in the same
     * result through a probe row keyed on PROTOCOLID.
     */
    public ArrayList getVendorGraphs(Long vendorid) throws Exception{
        ArrayList list  =   new ArrayList();
        SelectQuery sq = new SelectQueryImpl(new Table("VENDORGRAPHDETAILS"));
        sq.addSelectColumn(new Column("VENDORGRAPHDETAILS","*"));
        sq.addSelectColumn(new Column("GRAPHDETAILS","GRAPHID"));
        sq.addSelectColumn(new Column("GRAPHDETAILS","DISPLAYNAME"));
        sq.addSelectColumn(new Column("GRAPHDETAILS","DESCRIPTION"));
        sq.addSelectColumn(new Column("GRAPHDETAILS","PROTOCOLID"));
        sq.addSelectColumn(new Column("PROTOCOLDETAILS","*"));
        sq.addJoin(new Join("VENDORGRAPHDETAILS","GRAPHDETAILS",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS","PROTOCOLDETAILS",new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},Join.LEFT_JOIN));
        Criteria condition = new Criteria(new Column("VENDORGRAPHDETAILS","VENDORID"),vendorid,QueryConstants.EQUAL);
        sq.setCriteria(condition);
        sq.addSortColumn( new SortColumn("GRAPHDETAILS","DISPLAYNAME",true));
        DataObject dobj = DataAccess.get(sq);
        Iterator rowData = dobj.getRows("GRAPHDETAILS");
        while(rowData.hasNext())
        {
            Row row = (Row)rowData.next();
            Long graphID = (Long)row.get("GRAPHID");
            String dispName = (String)row.get("DISPLAYNAME");
            String descr = (String)row.get("DESCRIPTION");
            // A throwaway row carrying only PROTOCOLID acts as a match template; getFirstRow
            // returns the PROTOCOLDETAILS row in the result whose PROTOCOLID equals it.
            Row protocolRow = new Row("PROTOCOLDETAILS");
            protocolRow.set("PROTOCOLID",row.get("PROTOCOLID"));
            protocolRow = dobj.getFirstRow("PROTOCOLDETAILS",protocolRow);
            HashMap map =  new HashMap();
            map.put("graphid",graphID);
            map.put("displayname",dispName);
            map.put("description",descr);
            map.put(GraphConstants.PROTOCOLNAME, protocolRow.get(GraphConstants.getColumnAlias(GraphConstants.PROTOCOLNAME)));
            list.add(map);
        }
        return list;
    }

    /**
     * Same shape and protocol lookup as getVendorGraphs, but filtered by
     * STANDARDGRAPHDETAILS.STANDARDID.
     */
    public ArrayList getStandardGraphs(Long stdid) throws Exception{
        ArrayList list  =   new ArrayList();
        SelectQuery sq = new SelectQueryImpl(new Table("STANDARDGRAPHDETAILS"));
        sq.addSelectColumn(new Column("STANDARDGRAPHDETAILS","*"));
        sq.addSelectColumn(new Column("GRAPHDETAILS","GRAPHID"));
        sq.addSelectColumn(new Column("GRAPHDETAILS","DISPLAYNAME"));
        sq.addSelectColumn(new Column("GRAPHDETAILS","DESCRIPTION"));
        sq.addSelectColumn(new Column("GRAPHDETAILS","PROTOCOLID"));
        sq.addSelectColumn(new Column("PROTOCOLDETAILS","*"));
        sq.addJoin(new Join("STANDARDGRAPHDETAILS","GRAPHDETAILS",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
        sq.addJoin(new Join("GRAPHDETAILS","PROTOCOLDETAILS",new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},Join.LEFT_JOIN));
        sq.addSortColumn( new SortColumn("GRAPHDETAILS","DISPLAYNAME",true));
        Criteria condition = new Criteria(new Column("STANDARDGRAPHDETAILS","STANDARDID"),stdid,QueryConstants.EQUAL);
        sq.setCriteria(condition);
        DataObject dobj = DataAccess.get(sq);
        Iterator rowData = dobj.getRows("GRAPHDETAILS");
        while(rowData.hasNext())
        {
            Row row = (Row)rowData.next();
            Long graphID = (Long)row.get("GRAPHID");
            String dispName = (String)row.get("DISPLAYNAME");
            String descr = (String)row.get("DESCRIPTION");
            Row protocolRow = new Row("PROTOCOLDETAILS");
            protocolRow.set("PROTOCOLID",row.get("PROTOCOLID"));
            protocolRow = dobj.getFirstRow("PROTOCOLDETAILS",protocolRow);
            HashMap map =  new HashMap();
            map.put("graphid",graphID);
            map.put("displayname",dispName);
            map.put("description",descr);
            map.put(GraphConstants.PROTOCOLNAME,protocolRow.get(GraphConstants.getColumnAlias(GraphConstants.PROTOCOLNAME)));
            list.add(map);
        }
        return list;
    }

    /**
     * Deletes the GRAPHDETAILS rows whose name matches exactly and returns true; any exception is
     * printed and rethrown, so false is never returned.
     */
    public boolean deleteSingleGraphInfo(String graphName) throws Exception{
        try{
            Criteria delCrit = new Criteria(new Column("GRAPHDETAILS","GRAPHNAME"),graphName,QueryConstants.EQUAL);
            DataAccess.delete(delCrit);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Deletes by VENDORID; returns true or throws, never false.
     */
    public boolean deleteVendor(Long vendorID) throws Exception {
        try{
            Criteria delCrit = new Criteria(new Column("VENDORDETAILS","VENDORID"),vendorID,QueryConstants.EQUAL);
            DataAccess.delete(delCrit);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Builds THRESHOLDTEMPLATE rows for a new graph only when THRESHOLDENABLED is exactly true.
     * THRESHOLDNAME may list several names separated by commas; when it is missing or blank the
     * graph's name is used. Each token is trimmed, so "cpu, mem" gives two rows, cpu and mem, each
     * with the same FAILURETHRESHOLD, which must be present and an integer or parseInt throws.
     */
    private List<Row> getThresholdTemplateRows(Properties prop, Long newGraphID) throws Exception {
        List<Row> thresTemplRowList = new ArrayList();
        Row thresTemplRow = null;
        String thresholdName  =   prop.getProperty("THRESHOLDNAME");
        String thresholdEnabled =   prop.getProperty("THRESHOLDENABLED");
        if(thresholdName ==null || thresholdName.trim().length()==0){
            thresholdName = prop.getProperty("name");
        }
        if("true".equals(thresholdEnabled))
        {
            StringTokenizer st = new StringTokenizer(thresholdName,",");
            while(st.hasMoreTokens()){
                thresTemplRow        =   new Row("THRESHOLDTEMPLATE");
                thresTemplRow.set(GraphConstants.GRAPHID,newGraphID);
                thresTemplRow.set(GraphConstants.THRESHOLDNAME,st.nextToken().trim());
                thresTemplRow.set(GraphConstants.THRESHOLDENABLED, true);
                thresTemplRow.set("FAILURETHRESHOLD",Integer.parseInt(prop.getProperty("FAILURETHRESHOLD")));
                thresTemplRowList.add(thresTemplRow);
            }
        }
        return thresTemplRowList;
    }

    /**
     * Returns a GRAPHOIDCOLUMNINFO row only when both the Index and DisplayColumn properties are
     * set; otherwise null, and the callers then skip the row.
     */
    public Row getGraphOidColumnInfoRow(Properties newGraph, Long newGraphID) throws Exception {
        Row graphOIDColumInfoRow = null;
        if(newGraph.getProperty("Index") != null && newGraph.getProperty("DisplayColumn") != null){
            graphOIDColumInfoRow = new Row("GRAPHOIDCOLUMNINFO");
            graphOIDColumInfoRow.set("GRAPHID",newGraphID);
            graphOIDColumInfoRow.set(GraphConstants.getColumnAlias(GraphConstants.INDEXCOLUMN), newGraph.getProperty("Index"));
            graphOIDColumInfoRow.set(GraphConstants.getColumnAlias(GraphConstants.DISPLAYCOLUMN), newGraph.getProperty("DisplayColumn"));
        }
        return graphOIDColumInfoRow;
    }
    
    /**
     * Returns null when vendorSubCategoryName is missing or empty, which the callers treat as no
     * subcategory row.
     */
    private Row getSubCategoryVendorRow(Properties newGraph, Long newGraphID) throws Exception{
        Row subCategoryVendorRow = null;
        String subCategoryName = newGraph.getProperty("vendorSubCategoryName");
        if(subCategoryName == null || ("").equals(subCategoryName)){
        	return subCategoryVendorRow;
        }
        subCategoryVendorRow = new Row("VENDORSUBCATEGORYDETAILS");
        subCategoryVendorRow.set("GRAPHID",newGraphID);
        subCategoryVendorRow.set("SUBCATEGORYNAME", subCategoryName);
              
        return subCategoryVendorRow;
          
        
	}

	/**
	 * Lists every vendor as a map of name and id, ordered by name; the id is turned into a String
	 * with String.valueOf.
	 */
	public ArrayList getAllVendorDetailsWithID() throws Exception{
        ArrayList vendorList    =   new ArrayList();
        DataObject td   =   executeVendor(null,null,null);
        Iterator itr    =   td.getRows("VENDORDETAILS");
        while(itr.hasNext()){
            HashMap vMap    =   new HashMap();
            Row venRow  =   (Row)itr.next();
            String name =   (String)venRow.get("NAME");
            String id   =   String.valueOf(venRow.get("VENDORID"));
            vMap.put("name", name);
            vMap.put("id", id);
            vendorList.add(vMap);
        }
        return vendorList;
    }

    /**
     * Returns vendor names only, sorted, with the literal Unknown always appended last, even when
     * the table is empty.
     */
    public ArrayList getAllVendorDetails() throws Exception{
        ArrayList vendorList    =   new ArrayList();
        DataObject td   =   executeVendor(null,null,null);
        Iterator itr    =   td.getRows("VENDORDETAILS");
        while(itr.hasNext()){
            Row venRow  =   (Row)itr.next();
            String name =   (String)venRow.get("NAME");
            String id   =   String.valueOf(venRow.get("VENDORID"));
            vendorList.add(name);
        }
        vendorList.add("Unknown");
        return vendorList;
    }


    public DataObject getAllVendors() throws DataAccessException{
        return executeVendor(null,null,null);
    }

    /**
     * Selects only id, name and description of every standard, sorted by name.
     */
    public DataObject getAllStandards() throws DataAccessException{
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("STANDARDDETAILS"));
        sqi.addSelectColumn(new Column("STANDARDDETAILS","STANDARDID"));
        sqi.addSelectColumn(new Column("STANDARDDETAILS","NAME"));
        sqi.addSelectColumn(new Column("STANDARDDETAILS","DESCRIPTION"));
        sqi.addSortColumn( new SortColumn("STANDARDDETAILS","NAME",true));
        return DataAccess.get(sqi);
    }

    public ArrayList getAllStandardDetails() throws Exception{
        DataObject td   =   getAllStandards();
        ArrayList stdList   =   new ArrayList();
        Iterator itr    =   td.getRows("STANDARDDETAILS");
        while(itr.hasNext()){
            Row stdRow  =   (Row)itr.next();
            String name =   (String)stdRow.get("NAME");
            Long   id   =   (Long)stdRow.get("STANDARDID");
            String descr = (String)stdRow.get("DESCRIPTION");
            HashMap typeProps = new HashMap();
            typeProps.put("name", name);
            typeProps.put("id",id);
            typeProps.put("description",descr);
            stdList.add(typeProps);
        }
        return stdList;
    }


    /**
     * Returns the index keys that have at least one vendor: All when any vendor exists, each
     * letter that some name starts with, and Other for names starting with no letter. The keys
     * come from a HashMap, so the list is in hash order, not alphabetical. Example: vendors alpha
     * and _lab give All, a and Other in some order.
     */
    public ArrayList getAlphaList() throws Exception {

        ArrayList list  = new ArrayList();
        try{
            HashMap criMap  = getCriteriaMap();
            Object[] keyArr = criMap.keySet().toArray();  //To get all the Keys from the map
            int size = keyArr.length;
            for(int i=0;i<size;i++){
                String key = (String)keyArr[i];
                DataObject devDO = executeVendor((Criteria)criMap.get(key),null,null); //To get the vendors matching the key's criteria
                Iterator itr = devDO.getRows("VENDORDETAILS");  //To get the Rows from the Vendor Table
                if(itr.hasNext()){ //Checking if the iterator obj has the row
                    list.add(key);
                }
            }
        }
        catch(Exception ade){
            ade.printStackTrace();
            throw ade;
        }
        return list;

    }

    /**
     * Maps 28 keys to vendor criteria: All to null, meaning no filter; each letter a to z to a
     * LIKE on NAME with that letter followed by *; and Other to getOtherCriteria.
     */
    private HashMap getCriteriaMap() throws Exception{
        HashMap criMap = new HashMap();

        criMap.put("All",null);

        String[] alp = {"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z"};
        int len = alp.length;
        for(int i=0; i<len; i++){
            criMap.put(alp[i],new Criteria(new Column("VENDORDETAILS","NAME"),alp[i]+"*",QueryConstants.LIKE,false));
        }
        criMap.put("Other",getOtherCriteria());

        return criMap;
    }

    /**
     * Runs the vendor query with optional criteria and paging; a Range is applied only when both
     * startIndex and viewLength are non-null, and both must then parse as int. Results are always
     * sorted by NAME.
     */
    private DataObject executeVendor(Criteria cri, String startIndex, String viewLength) throws DataAccessException{

        SelectQueryImpl sqi = new SelectQueryImpl(new Table("VENDORDETAILS"));

        sqi.addSelectColumn(new Column("VENDORDETAILS","VENDORID"));
        sqi.addSelectColumn(new Column("VENDORDETAILS","NAME"));

        if(cri != null){
            sqi.setCriteria(cri);
        }
        if(startIndex != null && viewLength != null){
            sqi.setRange(new Range(Integer.parseInt(startIndex), Integer.parseInt(viewLength)));
        }
        sqi.addSortColumn( new SortColumn("VENDORDETAILS","NAME",true));
        DataObject devDO = DataAccess.get(sqi);

        return devDO;
    }


    /**
     * ANDs NOT LIKE conditions for a* through z*, 26 in all, so a name matches only when it starts
     * with none of those letters, for example one beginning with a digit or an underscore.
     */
    private Criteria getOtherCriteria() throws Exception{
        Criteria cri        =   new Criteria(new Column("VENDORDETAILS","NAME"),"a*",QueryConstants.NOT_LIKE,false);
        String[] alp    =   {"b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z"};
        int len     =   alp.length;

        for(int i=0; i<len; i++){
            cri =   cri.and(new Column("VENDORDETAILS","NAME"),alp[i]+"*",QueryConstants.NOT_LIKE,false);
        }
        return cri;
    }


    /**
     * Pages through vendors for a listing. A searchTerm of Other selects names starting with no
     * letter; otherwise, when selectedSearch is Name, names starting with searchTerm. A null
     * searchTerm or any other selectedSearch means no filter; when searchTerm is set and is not
     * Other, selectedSearch must be non-null. Returns maps of name and Long id.
     */
    public ArrayList getVendorDetails(String startIndex,String viewLength,String searchTerm,String selectedSearch) throws Exception{

        ArrayList vendorList    =   new ArrayList();
        try{
            Criteria cri = null;

            if(searchTerm != null){
                if(searchTerm.equals("Other")){
                    cri = getOtherCriteria();
                }
                else if(selectedSearch.equals("Name")){
                    cri = new Criteria(new Column("VENDORDETAILS","NAME"),searchTerm+"*",QueryConstants.LIKE,false);
                }
            }

            DataObject td   =   executeVendor(cri,startIndex,viewLength);


            Iterator itr    =   td.getRows("VENDORDETAILS");
            while(itr.hasNext()){
                Row venRow  =   (Row)itr.next();
                Long id =   (Long)venRow.get("VENDORID");
                String name =   (String)venRow.get("NAME");
                HashMap typeProps = new HashMap();
                typeProps.put("name", name);
                typeProps.put("id",id);
                vendorList.add(typeProps);
            }
            return vendorList;
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Builds the POLLDATATEMPLATE row from the graph properties, with oid taken from the oid key.
     * TIMEINTERVAL is required and must parse as long. TIMEAVG and SAVEABSOLUTES default to false
     * and are parsed by Boolean, which yields true only for "true" in any case, so "yes" becomes
     * false. sSAVE defaults to true when missing or empty. ISNUMERIC and numericType are set only
     * when present, and numericType must parse as int.
     */
    private Row getPollTemplateRow(Properties newGraph, Long newGraphID, Long protocolID) throws Exception {
        Row newPollTemplateRow = new Row("POLLDATATEMPLATE");
        newPollTemplateRow.set("GRAPHID", newGraphID);
        newPollTemplateRow.set(GraphConstants.getColumnAlias(GraphConstants.OID), newGraph.getProperty("oid"));
        long interval = Long.parseLong(newGraph.getProperty(GraphConstants.TIMEINTERVAL));
        newPollTemplateRow.set(GraphConstants.getColumnAlias(GraphConstants.TIMEINTERVAL), new Long(interval));
        newPollTemplateRow.set(GraphConstants.getColumnAlias(GraphConstants.TIMEAVG), new Boolean(newGraph.getProperty(GraphConstants.TIMEAVG,"false")));
        newPollTemplateRow.set(GraphConstants.getColumnAlias(GraphConstants.PROTOCOLID), protocolID);
        newPollTemplateRow.set(GraphConstants.getColumnAlias(GraphConstants.SAVEABSOLUTES),new Boolean(newGraph.getProperty(GraphConstants.SAVEABSOLUTES,"false")));

        String sSave = newGraph.getProperty(GraphConstants.sSAVE);
        if(sSave == null || sSave.equals("")){
            sSave = "true";
        }
        newPollTemplateRow.set(GraphConstants.getColumnAlias(GraphConstants.sSAVE),Boolean.valueOf(sSave));
        if(newGraph.getProperty(GraphConstants.ISNUMERIC) != null){
            newPollTemplateRow.set(GraphConstants.getColumnAlias(GraphConstants.ISNUMERIC), new Boolean(newGraph.getProperty(GraphConstants.ISNUMERIC)));
        }
        if(newGraph.getProperty("numericType") != null){
            newPollTemplateRow.set(GraphConstants.getColumnAlias("numericType"), new Integer(newGraph.getProperty("numericType")));
        }
        return newPollTemplateRow;
    }

    /**
     * Returns a single GROUPNAME=WMI user property row when wmiclassid is set, else null. The
     * callers add either this row or the rows from addGraphUserProps, never both.
     */
    private Row getGraphUserPropsRow(Properties newGraph, Long newGraphID) {
        Row newGraphUserPropsRow = new Row("GRAPHUSERPROPS");
        if(newGraph.getProperty("wmiclassid") != null )
        {
            newGraphUserPropsRow.set("GRAPHID",newGraphID);
            newGraphUserPropsRow.set("PROPNAME","GROUPNAME");
            newGraphUserPropsRow.set("PROPVALUE","WMI");
            return newGraphUserPropsRow;
        }
        return null;
    }
    /**
     * Adds one GRAPHUSERPROPS row per entry of the userProps map, which is kept in the Properties
     * as an object value rather than a string. Exceptions are printed and swallowed, so rows added
     * before a failure stay in dObj and the caller goes on to store the graph.
     */
    private void addGraphUserProps(Properties newGraph,Long newGraphID,DataObject dObj)
    {
    	try
    	{
    		Map userMap = (Map) newGraph.get("userProps");
    		if(userMap == null||userMap.isEmpty())
    		{
    			return;
    		}
    		Iterator itr = userMap.entrySet().iterator();
    		while(itr.hasNext())
    		{
    			Map.Entry prop = (Map.Entry) itr.next();
    			Row newGraphUserPropsRow = new Row("GRAPHUSERPROPS");
    			newGraphUserPropsRow.set("GRAPHID",newGraphID);
    			newGraphUserPropsRow.set("PROPNAME",prop.getKey());
    			newGraphUserPropsRow.set("PROPVALUE",prop.getValue());
    			dObj.addRow(newGraphUserPropsRow);
    		}
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }

    /**
     * Returns a WMIPolledData row only when a wmiObject is present and the WMI class cache has no
     * entry for this graph name; otherwise null. wmiclassid must then parse as int. EXPRESSION and
     * CRITERIA are those set by getWMIGraphProperties, which the callers run before this when
     * their protocol check passes.
     */
    private Row getWMIPolleddataRow(Properties newGraph)
    {
        Row newWmiPDRow = new Row("WMIPolledData");
        if(newGraph.get("wmiObject")!=null && !doesWMIPDExist(newGraph.getProperty(GraphConstants.GRAPHNAME)))
        {
            newWmiPDRow.set("COLLECTDATANAME",newGraph.getProperty("oid"));
            newWmiPDRow.set("CLASSID",Integer.parseInt(newGraph.getProperty("wmiclassid")));
            newWmiPDRow.set("EXPRESSION",newGraph.getProperty("EXPRESSION"));
            newWmiPDRow.set("CRITERIA",newGraph.getProperty("CRITERIA"));
            return newWmiPDRow;
        }
        return null;
    }

    /**
     * Checks only the in-memory WMI class cache keyed by graph name; no database query is made.
     */
    public boolean doesWMIPDExist(String graphName)
    {
        WMIClassCache wmiCache = WMIClassCacheHandler.getInstance().getWMIClassCache(graphName);
        if(wmiCache == null) {
          return false ;
        }
        return true;
    }

    /**
     * Database check for a WMIPolledData row with this collect-data name and class id; returns
     * false both on no match and on any exception.
     */
    public boolean doesWMIPDExist(String graphName,Long classID)
    {
    try{
        DataObject devDO = DataAccess.get("WMIPolledData",
                (new Criteria(
                        new Column("WMIPolledData","COLLECTDATANAME"), graphName, QueryConstants.EQUAL , false)
                        .and(new Column("WMIPolledData","CLASSID") , classID, QueryConstants.EQUAL , false)
                )
        );
        return !devDO.isEmpty();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
        }

    /**
     * Builds the GRAPHDETAILS row for a new graph. DESCRIPTION defaults to the word Description
     * and is cut to its first 1000 characters, so a 1200-character text keeps characters 0 to 999.
     * The graph type id is looked up by GRAPHTYPENAME, which must exist.
     */
    private Row getGraphDetailsRow(Properties prop, Long newGraphID, Long protocolID) throws Exception{
        Row newGraphDetailRow = new Row("GRAPHDETAILS");
        newGraphDetailRow.set("GRAPHID", newGraphID);
        newGraphDetailRow.set(GraphConstants.getColumnAlias(GraphConstants.GRAPHNAME), prop.getProperty("name"));
        String description = prop.getProperty(GraphConstants.DESCRIPTION,"Description");
        description = description.length() > 1000 ?  description.substring(0,1000) : description;
        newGraphDetailRow.set(GraphConstants.getColumnAlias(GraphConstants.DESCRIPTION), description);
        newGraphDetailRow.set(GraphConstants.getColumnAlias(GraphConstants.PROTOCOLID), protocolID);
        newGraphDetailRow.set(GraphConstants.getColumnAlias(GraphConstants.YAXISTEXT), prop.getProperty("YAXISTEXT"));
        newGraphDetailRow.set(GraphConstants.getColumnAlias(GraphConstants.DISPLAYNAME), prop.getProperty("DISPLAYNAME"));
        newGraphDetailRow.set(GraphConstants.getColumnAlias(GraphConstants.GRAPHTYPEID), getGraphTypeID(prop.getProperty(GraphConstants.GRAPHTYPENAME)));
        return newGraphDetailRow;
    }


    /**
     * Returns the GRAPHNAME for an id, or null when the id is absent; exceptions are printed and
     * rethrown.
     */
    public String getGraphName(Long graphID) throws Exception{

        try{
        Criteria baseCrit = new Criteria(new Column("GRAPHDETAILS","GRAPHID"),graphID,QueryConstants.EQUAL);
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sqi.addSelectColumn(new Column("GRAPHDETAILS","GRAPHID"));
        sqi.addSelectColumn(new Column("GRAPHDETAILS","GRAPHNAME"));
        sqi.setCriteria(baseCrit);
        DataObject graphDO = DataAccess.get(sqi);
        Iterator graphRows = graphDO.getRows("GRAPHDETAILS");
        if(!graphRows.hasNext())
            return null;
        Row graphRow = (Row)graphRows.next();
        return (String)graphRow.get("GRAPHNAME");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns a Properties used as a map from Long graph id to graph name, so entries must be read
     * with get and a Long key; getProperty takes a String key and does not find them. Returns null
     * if the query throws before the map is created.
     */
    public Properties getGraphMap(Long[] graphID) {

        Properties graphNames = null;
        try{
            Criteria baseCrit = new Criteria(new Column("GRAPHDETAILS","GRAPHID"),graphID,QueryConstants.IN);
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("GRAPHDETAILS"));
            sqi.addSelectColumn(new Column("GRAPHDETAILS","GRAPHID"));
            sqi.addSelectColumn(new Column("GRAPHDETAILS","GRAPHNAME"));
            sqi.setCriteria(baseCrit);
            DataObject graphDO = DataAccess.get(sqi);
            Iterator graphRows = graphDO.getRows("GRAPHDETAILS");
            graphNames = new Properties();
            while(graphRows.hasNext()){
                Row graphRow = (Row)graphRows.next();
                graphNames.put((Long)graphRow.get("GRAPHID"), (String)graphRow.get("GRAPHNAME"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return graphNames;
    }



    /**
     * Returns the GRAPHTYPEID of the first GRAPHTYPE row with the given name. The name must exist:
     * with no match row stays null and the get call throws NullPointerException. The initial -1 is
     * always replaced.
     */
    private Long getGraphTypeID(String typeName) throws Exception{
        SelectQuery sq =null;
        Properties prop = null;
        Row row = null;
        Long graphTypeID = new Long(-1L);

        Criteria selCrit = new Criteria(new Column("GRAPHTYPE","GRAPHTYPENAME"),typeName,QueryConstants.EQUAL);
        sq = new SelectQueryImpl(new Table("GRAPHTYPE"));
        sq.setCriteria(selCrit);
        sq.addSelectColumn(new Column("GRAPHTYPE","*"));
        DataObject td   =   DataAccess.get(sq);
        Iterator tdNameData = td.getRows("GRAPHTYPE");
        if(tdNameData.hasNext()){
            row = (Row)tdNameData.next();
        }
        graphTypeID = (Long)row.get("GRAPHTYPEID");
        return graphTypeID;
    }

    /**
     * Same lookup for PROTOCOLDETAILS by PROTOCOLNAME; an unknown name leaves row null and the
     * final get throws NullPointerException.
     */
    public Long getProtocolID(String protocolName) throws Exception{
        SelectQuery sq =null;
        Row row = null;
        Criteria selCrit = new Criteria(new Column("PROTOCOLDETAILS","PROTOCOLNAME"),protocolName,QueryConstants.EQUAL);
        sq = new SelectQueryImpl(new Table("PROTOCOLDETAILS"));
        sq.setCriteria(selCrit);
        sq.addSelectColumn(new Column("PROTOCOLDETAILS","*"));
        DataObject td   =   DataAccess.get(sq);
        Iterator tdNameData = td.getRows("PROTOCOLDETAILS");
        if(tdNameData.hasNext()){
            row = (Row)tdNameData.next();
        }
        return (Long)row.get("PROTOCOLID");
    }

    /**
     * Adds a graph with a freshly computed id and no storage rows.
     */
    public Long addSingleGraphInfo(Properties newGraph) throws Exception{
        return this.addSingleGraphInfo(newGraph, null);
    }

    /**
     * Links a standard to a graph with one STANDARDGRAPHDETAILS row.
     */
    public void addStandardGraphMap(Long stdID, Long graphID) throws Exception{
        HashMap stdMap    =   new HashMap();
        stdMap.put("STANDARDID",stdID);
        stdMap.put("GRAPHID",graphID);
        Row venRow  =   new Row("STANDARDGRAPHDETAILS");
        venRow.setAll(stdMap);
        DataObject doo  =   DataAccess.constructDataObject();
        doo.addRow(venRow);
        DataAccess.add(doo);
    }

    /**
     * Links a vendor to a graph with one VENDORGRAPHDETAILS row.
     */
    public void addVendorGraphMap(Long vendorID, Long graphID) throws Exception{
        HashMap venMap    =   new HashMap();
        venMap.put("VENDORID",vendorID);
        venMap.put("GRAPHID",graphID);
        Row venRow  =   new Row("VENDORGRAPHDETAILS");
        venRow.setAll(venMap);
        DataObject doo  =   DataAccess.constructDataObject();
        doo.addRow(venRow);
        DataAccess.add(doo);
    }

    /**
     * Returns the next Max ID for a table and column
     * @param tableName
     * @param columnName
     * @return maxID Long
     */

    public Long getNewMaxID(String tableName, String columnName) throws Exception{

        // Starts at -1, so if the query returns no row at all the method returns 0.
        long mID = -1L;
        SelectQuery maxIDQuery = null;
        DataSet ds = null;
        Connection conn    =   null;
        try{
            maxIDQuery = new SelectQueryImpl(new Table(tableName));
            Column c1 = (new Column(tableName,columnName)).maximum();
            c1.setColumnAlias("MAXID");
            maxIDQuery.addSelectColumn(c1);
            // For GRAPHDETAILS the max is taken only within an id band. With server role 2 the
            // band runs from the batch start id, exclusive, to batch start plus 10000000000,
            // exclusive; otherwise it is every id below 10000000000. Example: with batch start
            // 20000000000 and ids 20000000005 and 7 present, role 2 gives 20000000006 and other
            // roles give 8.
            if(tableName.equalsIgnoreCase("GRAPHDETAILS")){

                if(NmsUtil.getServerRole()==2){
                    Long maxBatchID =   NmsUtil.getBatch_StartID()+10000000000L;
                    Criteria crit = new Criteria(new Column(tableName,columnName), maxBatchID ,QueryConstants.LESS_THAN);
                    Criteria crit1 = new Criteria(new Column(tableName,columnName), Long.valueOf(NmsUtil.getBatch_StartID()) ,QueryConstants.GREATER_THAN);
                    maxIDQuery.setCriteria(crit1.and(crit));
                }
                else{
                    maxIDQuery.setCriteria(new Criteria(new Column(tableName,columnName), Long.valueOf(10000000000L) ,QueryConstants.LESS_THAN));
                }
            }

            // Runs through RelationalAPI on a connection taken here, which the finally block
            // closes together with the DataSet.
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();

            ds = relAPI.executeQuery(maxIDQuery, conn);
            if(ds.next()){
                // No row in the band or table makes MAXID null; the batch start id is then used as
                // the base, so the first id becomes batch start plus 1.
                if(ds.getValue("MAXID") == null){  // No I18N
                    mID = NmsUtil.getBatch_StartID();
                }
                else{
                    mID = Long.parseLong(ds.getValue("MAXID").toString());  // No I18N
                }
            }
        }
        finally
        {
            // Close errors are printed and not rethrown, so they never replace the result or an
            // exception already thrown by the query.
            try {
                if(ds != null)
                {
                    ds.close();
                }
                if(conn != null)
                {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns max plus one; MAXID 41 gives 42.
        return new Long(mID+1);
    }


    /**
     * Inserts one GRAPHTOPOLLMAP row linking the graph to a polled-data id; exceptions are printed
     * and rethrown.
     */
    public void updateGraphToPollMap(Long graphID, Long pollID) throws Exception{
        try{
            DataObject doo = DataAccess.constructDataObject();
            Row gRow    =   new Row("GRAPHTOPOLLMAP");
            gRow.set("GRAPHID",graphID);
            gRow.set("POLLID",pollID);
            doo.addRow(gRow);
            DataAccess.add(doo);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Adds a graph with the given id, or a computed one when maxID is null, without storage rows.
     */
    public Long addSingleGraphInfo(Properties newGraph,Long maxID) throws Exception{
    	return addSingleGraphInfo(newGraph,maxID,false);
    }
    /**
     * Creates a graph and all its child rows in one WritableDataObject and stores them with a
     * single DataAccess.add. Returns null when a graph with this name already exists, otherwise
     * the stored GRAPHID. When maxID is null the id comes from getNewMaxID. Storage monitors get a
     * STORAGEGRAPHS row; other graphs get the optional vendor subcategory row.
     */
    public Long addSingleGraphInfo(Properties newGraph,Long maxID,boolean isStorageCustomMonitor) throws Exception{
        try
        {
            if(doesGraphExist(newGraph.getProperty("name")))
            {
                System.err.println("GraphInfoDBUtil :: addSingleGraphInfo :: Graph is already found ");
                return null;
            }
            Long newGraphID = maxID;
            if(newGraphID==null)
            {
                newGraphID = getNewMaxID("GRAPHDETAILS","GRAPHID");
            }
            WritableDataObject wdo1 = new WritableDataObject();
            // Protocol must name an existing PROTOCOLDETAILS row, since getProtocolID throws
            // otherwise.
            Long protocolID = getProtocolID((String)newGraph.get("Protocol"));
            Row newGraphDetailRow = getGraphDetailsRow(newGraph, newGraphID, protocolID);
            // The id object from the details row is set on each child row below, so every row
            // added carries the same GRAPHID value.
            Object graphID = newGraphDetailRow.get("GRAPHID");
            wdo1.addRow(newGraphDetailRow);
            if(newGraph.getProperty(GraphConstants.PROTOCOLNAME)=="WMI"){
                newGraph    = getWMIGraphProperties(newGraph);
            }
            Row newPollTemplateRow = getPollTemplateRow(newGraph, newGraphID, protocolID);
            newPollTemplateRow.set("GRAPHID", graphID);
            wdo1.addRow(newPollTemplateRow);

            // The WMI row builder runs after the optional WMI property fill-in above, since it
            // reads EXPRESSION and CRITERIA that step sets; a new WMIPolledData row is also
            // registered in the WMI class cache, so the next doesWMIPDExist call for this name
            // reports true.
            Row newWmiPdRow=getWMIPolleddataRow(newGraph);
            if(newWmiPdRow!=null)
            {
                wdo1.addRow(newWmiPdRow);
                WMIClassCacheHandler.getInstance().addToWMIClassCache(newGraph);
            }
            // Either the fixed WMI group property or the caller's userProps map is stored, chosen
            // by whether wmiclassid is set.
            Row newGraphuserPropsRow = getGraphUserPropsRow(newGraph,newGraphID);
            if(newGraphuserPropsRow!=null)
            {
                newGraphuserPropsRow.set("GRAPHID", graphID);
                wdo1.addRow(newGraphuserPropsRow);
            }
            else
            {
            	addGraphUserProps(newGraph, newGraphID, wdo1);
            }
            // When thresholds are disabled the list is empty and no rows are added.
            List<Row> thresholdTemplateRowList = getThresholdTemplateRows(newGraph, newGraphID);
            for(Row thresholdTemplateRow : thresholdTemplateRowList){
                thresholdTemplateRow.set("GRAPHID",graphID);
                wdo1.addRow(thresholdTemplateRow);
            }

            Row graphOidColumnInfoRow = getGraphOidColumnInfoRow(newGraph,newGraphID);
            if(graphOidColumnInfoRow != null){
                graphOidColumnInfoRow.set("GRAPHID",graphID);
                wdo1.addRow(graphOidColumnInfoRow);
            }
            
            // Storage custom monitors get a STORAGEGRAPHS row instead of the vendor subcategory
            // row; the two are never both added.
            if(isStorageCustomMonitor){
            	addToStorageGraphs(wdo1, graphID);
            }
            else{
            	 Row subCategoryVendorRow = getSubCategoryVendorRow(newGraph,newGraphID);
                 if(subCategoryVendorRow != null){
                	 subCategoryVendorRow.set("GRAPHID",graphID);
                     wdo1.addRow(subCategoryVendorRow);
                 }
            }

            // The id is read back from the result of the add and parsed through its string form
            // into a Long.
            DataObject result = DataAccess.add(wdo1);
            return Long.valueOf(result.getRow("GRAPHDETAILS").get("GRAPHID").toString());
            }
        catch(Exception exp)
        {
            exp.printStackTrace();
            throw exp;
        }
    }


    /*************************
     * Fills in the WMI criteria, group name and expression of the graph
     * from the WMI object held in its properties.
     ****************************/
    private Properties getWMIGraphProperties(Properties graphProps){

        // The same Properties object is filled in and returned, so the caller's object gains the
        // CRITERIA, GROUPNAME and EXPRESSION keys whichever reference it keeps.
        WMIObject wmiObj = (WMIObject)graphProps.get("wmiObject");
        String counterType = wmiObj.getCounterType();
        String monitorName = wmiObj.getName();
        // CRITERIA is set only for objects with an instance: the instance goes through appendSlash
        // and is then wrapped by insertQuotes.
        if(wmiObj.getInstance()!=null)
        {
            String instance1 = DataCollectionForDevice.getInstance().appendSlash(wmiObj.getInstance());
            graphProps.setProperty("CRITERIA",insertQuotes(instance1));
        }
        graphProps.setProperty("GROUPNAME","WMI");
        String expr = graphProps.getProperty("EXPRESSION");
        // An EXPRESSION already in the properties is kept; only a missing one is looked up by
        // monitor name and counter type.
        if(expr == null){
            expr = CustomWMIDbUtil.getInstance().getExpression(monitorName,counterType);
        }
        graphProps.setProperty("EXPRESSION",expr);

        return graphProps;
    }

    /**
     * Wraps the value as a name filter: C: becomes Name='C:'.
     */
    public String insertQuotes(String instance)
    {
        return "Name='"+instance+"'";
    }

    /**
     * Reloads the GRAPHDETAILS row by id and overwrites GRAPHNAME, DESCRIPTION (defaulting to
     * Description), YAXISTEXT and DISPLAYNAME from the GraphConstants keys of prop, then writes it
     * back. A missing id changes nothing and returns null; otherwise the updated row is returned.
     */
    public Row updateGraphDetailsRow(Properties prop, Long newGraphID) throws Exception{
        Row updRow = null;
        SelectQuery sq =null;
        Criteria crit = new Criteria(new Column("GRAPHDETAILS","GRAPHID"),newGraphID,QueryConstants.EQUAL);
        sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sq.setCriteria(crit);
        sq.addSelectColumn(new Column("GRAPHDETAILS","*"));
        DataObject graphDetails = DataAccess.get(sq);
        Iterator itr = graphDetails.getRows("GRAPHDETAILS");
        if(itr.hasNext()){
            updRow = (Row)itr.next();
            updRow.set(GraphConstants.getColumnAlias(GraphConstants.GRAPHNAME), prop.getProperty(GraphConstants.GRAPHNAME));
            updRow.set(GraphConstants.getColumnAlias(GraphConstants.DESCRIPTION), prop.getProperty(GraphConstants.DESCRIPTION,"Description"));
            updRow.set(GraphConstants.getColumnAlias(GraphConstants.YAXISTEXT), prop.getProperty(GraphConstants.YAXISTEXT));
            updRow.set(GraphConstants.getColumnAlias(GraphConstants.DISPLAYNAME), prop.getProperty(GraphConstants.DISPLAYNAME));
            graphDetails.updateRow(updRow);
            DataAccess.update(graphDetails);
        }
        return updRow;
    }

    /**
     * Reloads the POLLDATATEMPLATE row by graph id and overwrites its poll settings; returns null
     * when there is none. protocolID must be non-null, and -1 leaves the stored protocol as it is.
     * The keys timeAvg, SaveAbsolutes and sSave are read by literal name, sSave defaulting to
     * true, and numericType is written only when ISNUMERIC is true and numericType is set.
     */
    public Row updatePollTemplateRow(Properties newGraph, Long newGraphID, Long protocolID) throws Exception {
        Row updRow    =   null;
        SelectQuery sq  =   null;
        Criteria crit = new Criteria(new Column("POLLDATATEMPLATE","GRAPHID"),newGraphID,QueryConstants.EQUAL);
        sq = new SelectQueryImpl(new Table("POLLDATATEMPLATE"));
        sq.setCriteria(crit);
        sq.addSelectColumn(new Column("POLLDATATEMPLATE","*"));
        DataObject pollTempl = DataAccess.get(sq);
        Iterator itr = pollTempl.getRows("POLLDATATEMPLATE");
        if(itr.hasNext()){
            updRow = (Row)itr.next();
            updRow.set(GraphConstants.getColumnAlias(GraphConstants.OID), newGraph.getProperty(GraphConstants.OID));
            // TIMEINTERVAL is required on edit as well; a missing value makes parseLong throw
            // before this row is written.
            long interval = Long.parseLong(newGraph.getProperty(GraphConstants.TIMEINTERVAL));
            updRow.set(GraphConstants.getColumnAlias(GraphConstants.TIMEINTERVAL), new Long(interval));
            updRow.set(GraphConstants.getColumnAlias(GraphConstants.TIMEAVG), new Boolean(newGraph.getProperty("timeAvg","false")));
            updRow.set(GraphConstants.getColumnAlias(GraphConstants.SAVEABSOLUTES), new Boolean(newGraph.getProperty("SaveAbsolutes","false")));
            if(protocolID.longValue() !=-1L){
                updRow.set(GraphConstants.getColumnAlias(GraphConstants.PROTOCOLID), protocolID);
            }
            updRow.set(GraphConstants.getColumnAlias(GraphConstants.sSAVE),Boolean.valueOf(newGraph.getProperty("sSave","true")));
            if(newGraph.getProperty(GraphConstants.ISNUMERIC) != null){
                if(newGraph.getProperty(GraphConstants.ISNUMERIC).equals("true") && newGraph.getProperty("numericType") != null){
                    updRow.set(GraphConstants.getColumnAlias("numericType"), Integer.valueOf(newGraph.getProperty("numericType")));
                }
            }
            pollTempl.updateRow(updRow);
            DataAccess.update(pollTempl);
        }
        return updRow;
    }

    /**
     * Sets only YAXISTEXT on the graph found by name; does nothing when no graph matches, and
     * prints without rethrowing any exception.
     */
    public void updateGraphDetailsRow(String graphName, String yaxisText) {
        Row updRow = null;
        Criteria baseCrit = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), graphName, QueryConstants.EQUAL);
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sqi.addSelectColumn(new Column("GRAPHDETAILS", "*"));
        sqi.setCriteria(baseCrit);
        try {
            DataObject graphDetails = DataAccess.get(sqi);
            Iterator itr = graphDetails.getRows("GRAPHDETAILS");
            if (itr.hasNext()) {
                updRow = (Row) itr.next();
                updRow.set(GraphConstants.getColumnAlias(GraphConstants.YAXISTEXT), yaxisText);
                graphDetails.updateRow(updRow);
                DataAccess.update(graphDetails);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Brings the graph's THRESHOLDTEMPLATE rows in line with the comma-separated THRESHOLDNAME:
     * matching rows get the new FAILURETHRESHOLD, rows whose name is not listed are removed, and
     * names left over are inserted. Example: stored cpu and mem with cpu,disk requested updates
     * cpu, removes mem and adds disk. Tokens are not trimmed, so names must be given without
     * spaces around the commas.
     */
    private void addThresholdTemplateRow(Properties editProp) throws Exception {
        String thName = editProp.get(GraphConstants.THRESHOLDNAME).toString();
        StringTokenizer st = new StringTokenizer(thName, ",");
        List<String> thList = new ArrayList<String>();
        while(st.hasMoreTokens()){
            thList.add(st.nextToken());
        }

        Row updRow = null;
        SelectQuery sq = null;
        // GRAPHID must already be in editProp; editSingleGraphInfo puts it there before calling.
        Criteria crit = new Criteria(new Column("THRESHOLDTEMPLATE", "GRAPHID"), editProp.get(GraphConstants.GRAPHID), QueryConstants.EQUAL);
        sq = new SelectQueryImpl(new Table("THRESHOLDTEMPLATE"));
        sq.setCriteria(crit);
        sq.addSelectColumn(new Column("THRESHOLDTEMPLATE", "*"));
        DataObject graphDetails = DataAccess.get(sq);
        Iterator itr = graphDetails.getRows("THRESHOLDTEMPLATE");
        while(itr.hasNext()){
            updRow = (Row) itr.next();
            thName = (String)updRow.get(GraphConstants.getColumnAlias(GraphConstants.THRESHOLDNAME));
            // Removing a matched name from the list is what keeps it from being inserted again in
            // the add step below.
            if(thList.contains(thName)){
                updRow.set("FAILURETHRESHOLD", Integer.parseInt(editProp.getProperty("FAILURETHRESHOLD")));
                graphDetails.updateRow(updRow);
                thList.remove(thName);
            }else{
                // Rows for names no longer requested are dropped from the DataObject before it is
                // written back by DataAccess.update.
                itr.remove();
            }
        }
        DataAccess.update(graphDetails);

        // The remaining names get new enabled rows with the same FAILURETHRESHOLD, which must
        // parse as int; GRAPHID is cast to Long, so it must be held as a Long.
        WritableDataObject wdo = new WritableDataObject();
        for (String toAdd : thList) {
            Row thresholdTemplateRow = new Row("THRESHOLDTEMPLATE");
            thresholdTemplateRow.set("GRAPHID",(Long)editProp.get(GraphConstants.GRAPHID));
            thresholdTemplateRow.set("THRESHOLDNAME",toAdd);
            thresholdTemplateRow.set(GraphConstants.THRESHOLDENABLED, true);
            thresholdTemplateRow.set("FAILURETHRESHOLD", Integer.parseInt(editProp.getProperty("FAILURETHRESHOLD")));
            wdo.addRow(thresholdTemplateRow);
        }
        DataAccess.add(wdo);
    }

    /**
     * Deletes every threshold template of the graph and clears the threshold keys in editProp,
     * setting THRESHOLDENABLED to false, so the caller's properties match what is stored.
     */
    private void deleteThresholdTemplateRow(Properties editProp) throws Exception {
        DataAccess.delete(new Criteria(new Column("THRESHOLDTEMPLATE", "GRAPHID"), editProp.get(GraphConstants.GRAPHID), QueryConstants.EQUAL));
        editProp.remove(GraphConstants.THRESHOLDNAME);
        editProp.setProperty("THRESHOLDENABLED", "false");
        editProp.remove("FAILURETHRESHOLD");
        editProp.remove("thresholdProp");
    }

    /**
     * Updates an existing graph found by editProp's name. Current values come from
     * getSingleGraphInfo, so the graph must exist, and its GRAPHID and PROTOCOLID are copied into
     * editProp for the helpers. Details and poll template are always updated; thresholds are then
     * synced or deleted unless dataFromCentral is true. THRESHOLDENABLED must be present in
     * editProp. Returns the graph id.
     */
    public Long editSingleGraphInfo(Properties editProp) throws Exception{
        try
        {
            String graphName = editProp.getProperty("name");
            Properties graphProps = getSingleGraphInfo(graphName);
            editProp.put("GRAPHID",graphProps.get(GraphConstants.GRAPHID));
            // PROTOCOLID is copied only when the stored graph has one.
            if(graphProps.containsKey("PROTOCOLID")) {
                editProp.put("PROTOCOLID",graphProps.get(GraphConstants.PROTOCOLID));
            }
            Long graphID = (Long)graphProps.get(GraphConstants.GRAPHID);
            // The protocol comes from the stored graph, not from editProp, with SNMP as the
            // fallback when the stored graph has none.
            Long protocolID = getProtocolID(graphProps.getProperty(GraphConstants.PROTOCOLNAME,"SNMP"));

            updateGraphDetailsRow(editProp, graphID);
            updatePollTemplateRow(editProp, graphID, protocolID);
            String thrEnabled = editProp.get("THRESHOLDENABLED").toString();

            //threshold details are left untouched for data received from central
            boolean isDataFromCentral = "true".equalsIgnoreCase(editProp.getProperty("dataFromCentral", "false"));
            // Returning here, after the details and poll template updates but before any threshold
            // step, keeps stored thresholds as they are while still applying the other edits.
            if(isDataFromCentral) {
                return graphID;
            }

            if(thrEnabled !=null && thrEnabled.equals("true")){
                addThresholdTemplateRow(editProp);
            }else{
                deleteThresholdTemplateRow(editProp);
            }

            return (Long)graphProps.get("GRAPHID");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Returns true when at least one GRAPHDETAILS row has this name; any query exception is
     * printed and treated as not existing.
     */
    public boolean doesGraphExist(String graphName){
        try{
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("GRAPHDETAILS"));
            sqi.addSelectColumn(new Column("GRAPHDETAILS","GRAPHID"));
            sqi.setCriteria(new Criteria(new Column("GRAPHDETAILS","GRAPHNAME"),graphName,QueryConstants.EQUAL,false));
            DataObject devDO = DataAccess.get(sqi);
            Row devTypeRow = devDO.getRow("GRAPHDETAILS");
            return devTypeRow!=null;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Turns each key and value of matchProps into an equality on the column and table that
     * GraphConstants maps the key to, ANDs them, and returns getGraphVector for the result. Values
     * must be Strings. Example: GRAPHNAME=cpu and PROTOCOLNAME=SNMP become two ANDed equalities.
     * With an empty matchProps the criteria stays null.
     */
    public Vector getGraphInfos(Properties matchProps) throws Exception{
        Object[] keyArray = matchProps.keySet().toArray();
        int length = keyArray.length;
        Criteria selCrit = null;
        for(int i=0;i<length;i++){
            String key = (String)keyArray[i];
            String value = (String)matchProps.get(key);
            if(i==0){
                selCrit = new Criteria(new Column(GraphConstants.getTableNameForColumn(key),GraphConstants.getColumnAlias(key)),value,QueryConstants.EQUAL);
            }
            else{
                selCrit = selCrit.and(new Criteria(new Column(GraphConstants.getTableNameForColumn(key),GraphConstants.getColumnAlias(key)),value,QueryConstants.EQUAL));
            }
        }
        return getGraphVector(selCrit);
    }

    /**
     * Same key-to-criteria build as getGraphInfos, handed to the Criteria overload of
     * getGraphOIDColumnInfo.
     */
    public Map<String, Properties> getGraphOIDColumnInfo(Properties matchProps) throws Exception{
        Object[] keyArray = matchProps.keySet().toArray();
        int length = keyArray.length;
        Criteria selCrit = null;
        for(int i=0;i<length;i++){
            String key = (String)keyArray[i];
            String value = (String)matchProps.get(key);
            if(i==0){
                selCrit = new Criteria(new Column(GraphConstants.getTableNameForColumn(key),GraphConstants.getColumnAlias(key)),value,QueryConstants.EQUAL);
            }
            else{
                selCrit = selCrit.and(new Criteria(new Column(GraphConstants.getTableNameForColumn(key),GraphConstants.getColumnAlias(key)),value,QueryConstants.EQUAL));
            }
        }
        return getGraphOIDColumnInfo(selCrit);
    }    

    /**
     * Returns graph name to Properties with basic details plus index and display column when a
     * GRAPHOIDCOLUMNINFO row exists. Both joins are left joins, so graphs without those rows are
     * still listed. A repeated graph name keeps the last one read. Exceptions are printed and
     * rethrown.
     */
    public Map<String, Properties> getGraphOIDColumnInfo(Criteria selCrit) throws Exception{
        try {
            SelectQuery leafQuery = new SelectQueryImpl(new Table("GRAPHDETAILS"));
            leafQuery.setCriteria(selCrit);
            leafQuery.addJoin(new Join(new Table("GRAPHDETAILS"), new Table("POLLDATATEMPLATE"), new String[]{"GRAPHID"},
                    new String[]{"GRAPHID"}, Join.LEFT_JOIN));
            leafQuery.addJoin(new Join(new Table("GRAPHDETAILS"), new Table("GRAPHOIDCOLUMNINFO"), new String[]{"GRAPHID"},
                    new String[]{"GRAPHID"}, Join.LEFT_JOIN));
            leafQuery.addSelectColumn(new Column("GRAPHDETAILS", "*"));
            leafQuery.addSelectColumn(new Column("POLLDATATEMPLATE", "*"));
            leafQuery.addSelectColumn(new Column("GRAPHOIDCOLUMNINFO", "*"));
            DataObject leafData = DataAccess.get(leafQuery);
            Iterator rowData = leafData.getRows("GRAPHDETAILS");
            Map<String, Properties> graphMap = new HashMap<String, Properties>();
            while(rowData.hasNext()) {
                Properties prop = new Properties();
                Row row = (Row) rowData.next();
                prop.put(GraphConstants.GRAPHID, row.get(GraphConstants.getColumnAlias(GraphConstants.GRAPHID)));
                prop.put(GraphConstants.GRAPHNAME, row.get(GraphConstants.getColumnAlias(GraphConstants.GRAPHNAME)));
                prop.put(GraphConstants.DESCRIPTION, row.get(GraphConstants.getColumnAlias(GraphConstants.DESCRIPTION)));
                prop.put(GraphConstants.YAXISTEXT, row.get(GraphConstants.getColumnAlias(GraphConstants.YAXISTEXT)));
                prop.put(GraphConstants.DISPLAYNAME, row.get(GraphConstants.getColumnAlias(GraphConstants.DISPLAYNAME)));
                addOIDColumnInfo(leafData, prop, row);
                graphMap.put(prop.getProperty(GraphConstants.GRAPHNAME), prop);
            }
            return graphMap;
        }
        catch(Exception exp) {
            exp.printStackTrace();
            throw exp;
        }
    }

    /**
     * Exact-name lookup through getGraphVector; returns the first Properties, or null when none
     * matches.
     */
    public Properties getSingleGraphInfo(String graphName) throws Exception{
        Criteria selCrit = new Criteria(new Column("GRAPHDETAILS","GRAPHNAME"),graphName,QueryConstants.EQUAL);
        Vector vect = getGraphVector(selCrit);
        if(vect.isEmpty()){
            return null;
        }
        return (Properties)vect.firstElement();
    }

    /**
     * Full details for several graphs by name through an IN criteria; names with no graph are
     * simply absent from the result.
     */
    public List getGraphDetails(String[] graphNames) throws Exception{
        return getGraphVector(new Criteria(new Column("GRAPHDETAILS","GRAPHNAME"),graphNames,QueryConstants.IN));
    }

    /**
     * 
     * @param graphNames
     * @return a map of  GRAPHNAME  to Properties {@link GraphConstants} -  GRAPHVECTOR
     * @throws Exception
     */
    public Map<String, Properties> getGraphOIDColumnInfo(String[] graphNames) throws Exception{
        // Name-list form of the Criteria overload, giving graph name to basic details and OID
        // column info.
        return getGraphOIDColumnInfo(new Criteria(new Column("GRAPHDETAILS","GRAPHNAME"),graphNames,QueryConstants.IN));
    }


    /**
     * Loads graphs matching selCrit with all their child tables in one query and flattens each
     * into a Properties. The GRAPHTYPE join is inner, so graphs without a type are left out; every
     * other join is left. Per graph it fills details, type name, protocol and provider,
     * thresholds, other OIDs, poll template values, OID column info, diagnostic name and user
     * properties, in that order. Exceptions are printed and rethrown.
     */
    public Vector getGraphVector(Criteria selCrit) throws Exception{
        try{
            SelectQuery leafQuery = new SelectQueryImpl(new Table("GRAPHDETAILS"));
            leafQuery.setCriteria(selCrit);
            leafQuery.addJoin(new Join(new Table("GRAPHDETAILS"), new Table("GRAPHTYPE"),
                    new String[]{"GRAPHTYPEID"},new String[]{"GRAPHTYPEID"},Join.INNER_JOIN));
            leafQuery.addJoin(new Join(new Table("GRAPHDETAILS"), new Table("GRAPHUSERPROPS"),
                    new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.LEFT_JOIN));
            leafQuery.addJoin(new Join(new Table("GRAPHDETAILS"), new Table("GRAPHDIAGNOSTICS"),
                    new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.LEFT_JOIN));
            leafQuery.addJoin(new Join(new Table("GRAPHDETAILS"), new Table("THRESHOLDTEMPLATE"),
                    new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.LEFT_JOIN));
            leafQuery.addJoin(new Join(new Table("GRAPHDETAILS"), new Table("PROTOCOLDETAILS"),
                    new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},Join.LEFT_JOIN));
            leafQuery.addJoin(new Join(new Table("GRAPHDETAILS"), new Table("POLLDATATEMPLATE"),new String[]{"GRAPHID"},
                    new String[]{"GRAPHID"},Join.LEFT_JOIN));
            leafQuery.addJoin(new Join(new Table("GRAPHDETAILS"), new Table("GRAPHOIDCOLUMNINFO"),new String[]{"GRAPHID"},
                    new String[]{"GRAPHID"},Join.LEFT_JOIN));
            leafQuery.addJoin(new Join(new Table("GRAPHDETAILS"), new Table("OTHEROIDDETAILS"),new String[]{"GRAPHID"},
                    new String[]{"GRAPHID"},Join.LEFT_JOIN));
            leafQuery.addJoin(new Join(new Table("PROTOCOLDETAILS"), new Table("Providers"),new String[]{"PROTOCOLNAME"},
                    new String[]{"PROVIDERNAME"},Join.LEFT_JOIN));
            leafQuery.addSelectColumn(new Column("GRAPHDETAILS","*"));
            leafQuery.addSelectColumn(new Column("GRAPHTYPE","*"));
            leafQuery.addSelectColumn(new Column("THRESHOLDTEMPLATE","*"));
            leafQuery.addSelectColumn(new Column("PROTOCOLDETAILS","*"));
            leafQuery.addSelectColumn(new Column("POLLDATATEMPLATE","*"));
            leafQuery.addSelectColumn(new Column("GRAPHOIDCOLUMNINFO","*"));
            leafQuery.addSelectColumn(new Column("GRAPHDIAGNOSTICS","*"));
            leafQuery.addSelectColumn(new Column("OTHEROIDDETAILS","*"));
            leafQuery.addSelectColumn(new Column("GRAPHUSERPROPS","*"));
            leafQuery.addSelectColumn(new Column("Providers","*"));            
            DataObject leafData = DataAccess.get(leafQuery);
            Iterator rowData = leafData.getRows("GRAPHDETAILS");
            Vector graphVector = new Vector();
            while(rowData.hasNext()){
                Properties prop = new Properties();
                Row row = (Row)rowData.next();
                prop.put(GraphConstants.GRAPHID, row.get(GraphConstants.getColumnAlias(GraphConstants.GRAPHID)));
                prop.put(GraphConstants.GRAPHNAME, row.get(GraphConstants.getColumnAlias(GraphConstants.GRAPHNAME)));
                prop.put(GraphConstants.DESCRIPTION, row.get(GraphConstants.getColumnAlias(GraphConstants.DESCRIPTION)));
                prop.put(GraphConstants.YAXISTEXT, row.get(GraphConstants.getColumnAlias(GraphConstants.YAXISTEXT)));
                prop.put(GraphConstants.DISPLAYNAME, row.get(GraphConstants.getColumnAlias(GraphConstants.DISPLAYNAME)));
                Row graphTypeRow = leafData.getFirstRow("GRAPHTYPE", row);
                prop.put(GraphConstants.GRAPHTYPENAME, graphTypeRow.get(GraphConstants.getColumnAlias(GraphConstants.GRAPHTYPENAME)));
                // TIMEINTERVAL is first stored as the raw column value; addPollDataTemplateData
                // below overwrites it with its string form.
                Row pollDataTemplateRow = leafData.getRow("POLLDATATEMPLATE",row);
                if(pollDataTemplateRow!=null){
                    prop.put(GraphConstants.TIMEINTERVAL, pollDataTemplateRow.get(GraphConstants.getColumnAlias(GraphConstants.TIMEINTERVAL)));
                }
                Row protocolRow = leafData.getFirstRow("PROTOCOLDETAILS", row);
                prop.put(GraphConstants.PROTOCOLNAME, protocolRow.get(GraphConstants.getColumnAlias(GraphConstants.PROTOCOLNAME)));
                Row providerRow = leafData.getFirstRow("Providers", protocolRow);
                prop.put("Provider", providerRow.get("PROVIDERNAME"));
	            // The first threshold template decides THRESHOLDENABLED: true only if
	            // ThresholdSupport knows its name. Later templates are appended to THRESHOLDNAME
	            // and thresholdSet whenever known. Example: templates read in the order cpu
	            // (known), mem (unknown), disk (known) give THRESHOLDNAME cpu,disk, two entries in
	            // thresholdSet and THRESHOLDENABLED true.
	            Iterator tdNameData = leafData.getRows("THRESHOLDTEMPLATE", row);
	            String thresholdName = "";
	            String thresholdList = "";
	            if(tdNameData.hasNext()){
	                Row thresholdRow = (Row)tdNameData.next();
	                thresholdName = thresholdRow.get("THRESHOLDNAME").toString();
	                Properties threshProp = ThresholdSupport.getInstance().getThresholdObjectProps(thresholdName);
	                if(threshProp!=null){
	                    prop.put(GraphConstants.THRESHOLDNAME,thresholdName);
	                    prop.put(GraphConstants.THRESHOLDENABLED,"true");
	                    if(thresholdRow.get("FAILURETHRESHOLD") != null){
	                        prop.put(GraphConstants.FAILURETHRESHOLD,thresholdRow.get("FAILURETHRESHOLD").toString());
	                    }
	                    thresholdList = thresholdName;
	                    Set<Properties> thresholdSet = new HashSet<Properties>();
	                    thresholdSet.add(threshProp);
	                    prop.put("thresholdSet", thresholdSet);
	                }else{
	                    prop.put(GraphConstants.THRESHOLDENABLED, "false");
	                }
	            }else{
	                prop.put(GraphConstants.THRESHOLDENABLED, "false");
	            }
	            // If the first template was unknown, thresholdList is still empty, so the first
	            // known later name is written with no leading comma while THRESHOLDENABLED stays
	            // false.
	            while(tdNameData.hasNext()){
	                Row thresholdRow = (Row)tdNameData.next();
	                thresholdName = thresholdRow.get("THRESHOLDNAME").toString();
	                Properties threshProp = ThresholdSupport.getInstance().getThresholdObjectProps(thresholdName);
	                if(threshProp!=null){
	                    if(thresholdList.length() != 0) {
	                        thresholdList += ",";
	                    }
	                    thresholdList += thresholdName;
	                    prop.put(GraphConstants.THRESHOLDNAME,thresholdList);
	                    Set<Properties> thresholdSet = (Set<Properties>)prop.get("thresholdSet");
	                    if(thresholdSet == null) {
	                        prop.put("thresholdSet", thresholdSet = new HashSet<Properties>());
	                    }
	                    thresholdSet.add(threshProp);
	                }
	            }
	            // OTHEROIDS is always present, mapping each OTHEROIDDETAILS graph name to its OID,
	            // and empty when there are none.
	            HashMap oomap = new HashMap();
	            Iterator otherOIDData =  leafData.getRows("OTHEROIDDETAILS", row);
	            while(otherOIDData.hasNext()){
	                Row ooidRow = (Row)otherOIDData.next();
	                String ogName = ooidRow.get("GRAPHNAME").toString();
	                String ooid  = ooidRow.get("OID").toString();
	                oomap.put(ogName,ooid);
	            }
	            prop.put("OTHEROIDS", oomap);
	            addPollDataTemplateData(leafData, prop, row);
	            addOIDColumnInfo(leafData, prop, row);
                    addDiagnosticDetails(leafData,prop,row);
                    // User properties are added last, so a PROPNAME equal to an earlier key, such
                    // as Provider, overwrites that key's value.
                    Iterator graphUserProps = leafData.getRows("GRAPHUSERPROPS",row);
                    while(graphUserProps.hasNext()){
                        Row graphUserRow = (Row)graphUserProps.next();
                        prop.put(graphUserRow.get("PROPNAME").toString(), graphUserRow.get("PROPVALUE").toString());
                    }
	            graphVector.addElement(prop);
            }
            return graphVector;
        }
        catch(Exception exp){
            exp.printStackTrace();
            throw exp;
        }
    }

    /**
     * Copies the first poll template's values as strings; every column read here must be non-null
     * in that row, or toString throws.
     */
    private void addPollDataTemplateData(DataObject leafData, Properties prop, Row graphRow) throws Exception {
        Iterator itr = leafData.getRows("POLLDATATEMPLATE",graphRow);
        if(itr.hasNext()){
            Row pollDataTemplate = (Row)itr.next();
            prop.put(GraphConstants.OID,pollDataTemplate.get(GraphConstants.getColumnAlias(GraphConstants.OID)).toString());
            prop.put(GraphConstants.TIMEINTERVAL,pollDataTemplate.get(GraphConstants.getColumnAlias(GraphConstants.TIMEINTERVAL)).toString());
            prop.put(GraphConstants.TIMEAVG,pollDataTemplate.get(GraphConstants.getColumnAlias(GraphConstants.TIMEAVG)).toString());
            prop.put(GraphConstants.SAVEABSOLUTES,pollDataTemplate.get(GraphConstants.getColumnAlias(GraphConstants.SAVEABSOLUTES)).toString());
            prop.put(GraphConstants.ISNUMERIC,pollDataTemplate.get(GraphConstants.getColumnAlias(GraphConstants.ISNUMERIC)).toString());
            prop.put(GraphConstants.sSAVE,pollDataTemplate.get(GraphConstants.getColumnAlias(GraphConstants.sSAVE)).toString());
            prop.put("numericType",pollDataTemplate.get(GraphConstants.getColumnAlias("numericType")).toString());
        }
    }

    /**
     * Adds INDEXCOLUMN and DISPLAYCOLUMN from the first GRAPHOIDCOLUMNINFO row, if any; both
     * columns must be non-null.
     */
    private void addOIDColumnInfo(DataObject leafData, Properties prop, Row graphRow) throws Exception{
        Iterator itr = leafData.getRows("GRAPHOIDCOLUMNINFO",graphRow);
        if(itr.hasNext()){
            Row oidColInfo = (Row)itr.next();
            prop.put(GraphConstants.INDEXCOLUMN,oidColInfo.get(GraphConstants.getColumnAlias(GraphConstants.INDEXCOLUMN)).toString());
            prop.put(GraphConstants.DISPLAYCOLUMN,oidColInfo.get(GraphConstants.getColumnAlias(GraphConstants.DISPLAYCOLUMN)).toString());
        }
    }
    /**
     * Adds DIAGNOSTICNAME from the first GRAPHDIAGNOSTICS row, if any, keeping the raw value.
     */
    private void addDiagnosticDetails(DataObject leafData, Properties prop, Row graphRow) throws Exception{
    Iterator itr = leafData.getRows("GRAPHDIAGNOSTICS", graphRow);
    if (itr.hasNext()) {
    Row graphDiagnostic = (Row) itr.next();
        prop.put(GraphConstants.DIAGNOSTICNAME, graphDiagnostic.get(GraphConstants.getColumnAlias(GraphConstants.DIAGNOSTICNAME)));
    }
    }

    /**
     * Returns the diagnostic name for a graph name; the inner join yields nothing when the graph
     * has no diagnostic, and null is returned then or on a query error.
     */
    public String getDiagnosticName(String graphName){
        SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sq.addSelectColumn(new Column("GRAPHDETAILS","GRAPHID"));
        sq.addSelectColumn(new Column("GRAPHDIAGNOSTICS","*"));
        sq.addJoin(new Join("GRAPHDETAILS","GRAPHDIAGNOSTICS",new String[]{"GRAPHID"},new String[]{"GRAPHID"},Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("GRAPHDETAILS","GRAPHNAME"),graphName,QueryConstants.EQUAL));
        try{
            DataObject diagDO = DataAccess.get(sq);
            if(diagDO.isEmpty())
            {
                return null;
            }
            return (String)diagDO.getRow("GRAPHDIAGNOSTICS").get("DIAGNOSTICNAME");
        }catch(DataAccessException dae){
            dae.printStackTrace();
            return null;
        }
    }

    /**** System Default Message Parameters ****/
     public static Object[] param ={"$MONITOR","$CURRENTVALUE","$THRESHOLDVALUE", "$INSTANCE", "$UNITS"};

    /** ***** Default System Alarm Messages ***** */
    public static final String[] STRING_ALARM_MESSAGES = {
            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.threshold.stringalarmmsg"),param),  //No I18N
            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.rearm.stringalarmmsg"),param)  //No I18N
    };

    /**
     * Each message array holds two entries, index 0 for the threshold alarm and index 1 for the
     * rearm, built once at class load. MessageFormat replaces {0} to {4} in the localized text
     * with $MONITOR, $CURRENTVALUE, $THRESHOLDVALUE, $INSTANCE and $UNITS, so a text "{0} is {1}"
     * becomes "$MONITOR is $CURRENTVALUE".
     */
    public static final String[] STRING_MULTIPLE_ALARM_MESSAGES = {
            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.threshold.stringmultiplealarmmsg"),param), //No I18N
            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.rearm.stringmultiplealarmmsg"),param)  //No I18N
    };

    /**
     * Used for single-node numeric monitors, the final fallback of getDefaultAlarmMessages.
     */
    private static final String[] NODE_ALARM_MESSAGES = {
            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.threshold.nodealarmmsg"),param),  //No I18N
            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.rearm.nodealarmmsg"),param)       //No I18N
    };

    /**
     * Used for multiple-instance monitors that are not marked as non-numeric.
     */
    private static final String[] MULTIPLE_ALARM_MESSAGES = {
                            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.threshold.multiplealarmmsg"),param),  //No I18N
                            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.rearm.multiplealarmmsg"),param)      //No I18N
                        };

    /**
     * Used for utilization monitors whose protocol is not in VIRTUAL_PROTOCOLS.
     */
    private static final String[] UTIL_ALARM_MESSAGES = {
                            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.threshold.utilalarmmsg"),param),  //No I18N
                            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.rearm.utilalarmmsg"),param)       //No I18N
                        };
 
    /**
     * Returned by getDefaultStatAlarmMessages for the Packet_Loss keyword; the next three arrays
     * serve the Device, Url and fallback cases.
     */
    private static final String[] PACKET_LOSS_MESSAGES = {
                            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.threshold.packetlossalarmmsg"),param),  //No I18N
                            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.rearm.packetlossalarmmsg"),param)       //No I18N
                        };
 
   private static final String[] RESPONSE_TIME_MESSAGES = {
                            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.threshold.responsetimealarmmsg"),param),  //No I18N
                            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.rearm.responsetimealarmmsg"),param)       //No I18N
                        };
 
    private static final String[] URL_RESPONSE_MESSAGES = {
                            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.threshold.urlalarmmsg"),param),  //No I18N
                            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.rearm.urlalarmmsg"),param)       //No I18N
                        };

     private static final String[] SERVICE_RESPONSE_MESSAGES = {
                            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.threshold.serviceresponsealarmmsg"),param),  //No I18N
                            MessageFormat.format(NmsUtil.GetString("webclient.alarmmessage.rearm.serviceresponsealarmmsg"),param)       //No I18N
                        };

    /**
     * Chooses the default threshold and rearm messages. A non-empty policyName different from name
     * counts as multiple; otherwise a name containing CPUUtilization, MemoryUtilization or
     * DiskUtilization gets utilization messages unless Protocol is in VIRTUAL_PROTOCOLS; otherwise
     * type multiple or multiplenode counts as multiple. In the multiple and single cases,
     * checkNumeric or isNumeric equal to false selects the string variant. name is required, and
     * type is required when the last branch is reached.
     */
    public String[] getDefaultAlarmMessages(Properties pollProps){
        String name = pollProps.getProperty("name");
        String isNumeric = pollProps.getProperty("isNumeric");
        String checkNumeric = pollProps.getProperty("checkNumeric");
        // policyName defaults to name and is trimmed, so a missing policyName sends the call past
        // the first branch.
        String policyName = pollProps.getProperty("policyName", name).trim();
        String protocol = pollProps.getProperty("Protocol");
        // check for multiple first.
        if(!policyName.equals("") && !name.equals(policyName)){
            if((checkNumeric!=null && !checkNumeric.equals("") && checkNumeric.equals("false")) || (isNumeric!=null && !isNumeric.equals("") && isNumeric.equals("false"))){
                return STRING_MULTIPLE_ALARM_MESSAGES;
            }
            else{
                return MULTIPLE_ALARM_MESSAGES;
            }
        }
        else if(((name.indexOf("CPUUtilization") != -1) || (name.indexOf("MemoryUtilization") != -1) || (name.indexOf("DiskUtilization") != -1)) && !VIRTUAL_PROTOCOLS.contains(protocol)){
            return UTIL_ALARM_MESSAGES;
        }
        else{
            // Example: name DiskUtilization with Protocol VIWMI skips the utilization branch; with
            // type multiple and isNumeric false it then returns STRING_MULTIPLE_ALARM_MESSAGES.
            boolean isMultiple = pollProps.getProperty("type").equals("multiple") || pollProps.getProperty("type").equals("multiplenode");
            if(isMultiple){
                if((checkNumeric!=null && !checkNumeric.equals("") && checkNumeric.equals("false")) || (isNumeric!=null && !isNumeric.equals("") && isNumeric.equals("false"))){
                    return STRING_MULTIPLE_ALARM_MESSAGES;
                }
                else{
                    return MULTIPLE_ALARM_MESSAGES;
                }
            }
            else{
                if((checkNumeric!=null && checkNumeric.equals("false")) || (isNumeric!=null && isNumeric.equals("false"))){
                    return STRING_ALARM_MESSAGES;
                }
                else {
                    return NODE_ALARM_MESSAGES;
                }
            }
        }
    }
 
    /**
     * Exact-match keywords select packet loss, device response time or URL messages; any other
     * value, including an empty one, gets the service response messages. instance must be
     * non-null.
     */
    public String[] getDefaultStatAlarmMessages(String instance)
    {
        if(instance.equals("Packet_Loss"))		  	  	 
        	return PACKET_LOSS_MESSAGES;
        else if(instance.equals("Device"))
           return RESPONSE_TIME_MESSAGES;
        else if(instance.equals("Url"))
           return URL_RESPONSE_MESSAGES;
        else
           return SERVICE_RESPONSE_MESSAGES;
    }

    /**
     * Protocols that exclude a monitor from the utilization messages in getDefaultAlarmMessages;
     * matched with contains, so the protocol name must match exactly.
     */
    public static final ArrayList<String> VIRTUAL_PROTOCOLS = new ArrayList<String>(Arrays.asList(new String[] {"VIWebService","XenService","PrismAPI","VIWMI"}));
 
    /**
     * Lists every standard-to-graph link as a map of id, holding STANDARDID, and graphId.
     */
    public ArrayList getAllStandardGraphId() throws Exception{
        ArrayList allStandardGraphId    =   new ArrayList();
        
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("STANDARDGRAPHDETAILS"));
        sqi.addSelectColumn(new Column("STANDARDGRAPHDETAILS","STANDARDID"));
        sqi.addSelectColumn(new Column("STANDARDGRAPHDETAILS","GRAPHID"));
        DataObject td   =   DataAccess.get(sqi);
        Iterator itr    =   td.getRows("STANDARDGRAPHDETAILS");
        while(itr.hasNext()){
            Row stdRow  =   (Row)itr.next();
            Long   id   =   (Long)stdRow.get("STANDARDID");
            Long   graphId  =   (Long)stdRow.get("GRAPHID");
            HashMap typeProps = new HashMap();
            typeProps.put("id",id);
            typeProps.put("graphId",graphId);
            allStandardGraphId.add(typeProps);
        }
        return allStandardGraphId;
    }


    /**
     * Removes the graph's links to all standards while the graph itself stays; returns true or
     * rethrows.
     */
    public boolean deleteStandardGraph(Long graphId) throws Exception{
        try{
            Criteria delCrit = new Criteria(new Column("STANDARDGRAPHDETAILS","GRAPHID"),graphId,QueryConstants.EQUAL);
            DataAccess.delete(delCrit);
            return true;
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Gives a graph the description Custom Monitor when its stored description is missing or
     * empty, and always returns true. The stored value is read with getOriginalValue. An unknown
     * id leaves desc empty, so the update runs and matches no row.
     */
    public boolean updateVendorGraphDesc(Long graphId,String descr) throws DataAccessException,Exception{
    String desc = "";
    SelectQuery selectQ = new SelectQueryImpl(new Table("GRAPHDETAILS"));
    selectQ.addSelectColumn(new Column("GRAPHDETAILS","*"));
    Criteria crit = new Criteria(new Column("GRAPHDETAILS","GRAPHID"),graphId,QueryConstants.EQUAL);
    selectQ.setCriteria(crit);
    DataObject graphDetailsDO = DataAccess.get(selectQ);
    Iterator ite = graphDetailsDO.getRows("GRAPHDETAILS");
    while(ite.hasNext())
    {
    Row graphRow = (Row)ite.next();
    if (graphRow.getOriginalValue("DESCRIPTION") != null){
        desc = graphRow.getOriginalValue("DESCRIPTION").toString();
    }
    }

    //Set a default description when the graph has none.
    if (desc == null || desc.equals("")) {
        UpdateQuery graphInfoUpdate = new UpdateQueryImpl("GRAPHDETAILS");
        graphInfoUpdate.setUpdateColumn("DESCRIPTION","Custom Monitor");
        Criteria graphUpdateCrit = new Criteria(new Column("GRAPHDETAILS","GRAPHID"),graphId,QueryConstants.EQUAL);
        graphInfoUpdate.setCriteria(graphUpdateCrit);
        DataAccess.update(graphInfoUpdate);
    }
    return true;
    }
 
    /**
     * Returns the DATATYPE column of the first graph with this name as an Integer, or null when no
     * graph matches; exceptions are printed and rethrown.
     */
    public Integer getDataType(String graphName) throws Exception {
        try {
            Criteria baseCrit = new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), graphName, QueryConstants.EQUAL);
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("GRAPHDETAILS"));

            sqi.addSelectColumn(new Column("GRAPHDETAILS", "*"));

            sqi.setCriteria(baseCrit);
            DataObject graphDO = DataAccess.get(sqi);
            Iterator graphRows = graphDO.getRows("GRAPHDETAILS");
            if (!graphRows.hasNext()) {
                return null;
            }
            Row graphRow = (Row) graphRows.next();
            return (Integer) graphRow.get("DATATYPE");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Uses priority 3 and no storage rows.
     */
    public Long addSingleGraphInfoTemplate(Properties newGraph, Long maxID, Long vendorID,boolean newVendor) throws Exception{
		return addSingleGraphInfoTemplate(newGraph, maxID, vendorID, newVendor, 3);
    }
    /**
     * The priority is passed through to the change notification sent after storing; no storage
     * rows are added.
     */
    public Long addSingleGraphInfoTemplate(Properties newGraph, Long maxID, Long vendorID,boolean newVendor,int priority) throws Exception{
    	return addSingleGraphInfoTemplate(newGraph, maxID, vendorID, newVendor, priority,false);
    }
    
    /**
     * Like addSingleGraphInfo, builds every row in one WritableDataObject and stores it with one
     * add, returning null without a message when the name exists. For non-storage graphs it also
     * adds a VENDORGRAPHDETAILS row for vendorID and a CustomGraph row. After storing, unless
     * newVendor is true, the stored rows are sent as an add with code 320 and the given priority.
     * The returned id is read from wdo1.
     */
    public Long addSingleGraphInfoTemplate(Properties newGraph, Long maxID, Long vendorID,boolean newVendor,int priority,boolean isStorageCustomMonitor) throws Exception{
        try
        {
        	
            if(doesGraphExist(newGraph.getProperty("name")))
            {
                return null;
            }
            Long newGraphID = maxID; 
            if(newGraphID==null) 
            {
                newGraphID = getNewMaxID("GRAPHDETAILS","GRAPHID");
            }
            WritableDataObject wdo1 = new WritableDataObject();
            Long protocolID = getProtocolID((String)newGraph.get("Protocol"));
            Row newGraphDetailRow = getGraphDetailsRow(newGraph, newGraphID, protocolID);
            Object graphID = newGraphDetailRow.get("GRAPHID");
            wdo1.addRow(newGraphDetailRow);
            if(newGraph.getProperty(GraphConstants.PROTOCOLNAME)=="WMI"){
                newGraph    = getWMIGraphProperties(newGraph);
            }
            Row newPollTemplateRow = getPollTemplateRow(newGraph, newGraphID, protocolID);
            newPollTemplateRow.set("GRAPHID", graphID);
            wdo1.addRow(newPollTemplateRow);
            Row newWmiPdRow=getWMIPolleddataRow(newGraph);
            if(newWmiPdRow!=null)
            {
                wdo1.addRow(newWmiPdRow);
                WMIClassCacheHandler.getInstance().addToWMIClassCache(newGraph);
            }
            Row newGraphuserPropsRow = getGraphUserPropsRow(newGraph,newGraphID);
            if(newGraphuserPropsRow!=null)
            {
                newGraphuserPropsRow.set("GRAPHID", graphID);
                wdo1.addRow(newGraphuserPropsRow);
            }
            else
            {
            	addGraphUserProps(newGraph, newGraphID, wdo1);
            }
            List<Row> thresholdTemplateRowList = getThresholdTemplateRows(newGraph, newGraphID);
            for(Row thresholdTemplateRow : thresholdTemplateRowList){
                thresholdTemplateRow.set("GRAPHID", graphID);
                wdo1.addRow(thresholdTemplateRow);
            }
            Row graphOidColumnInfoRow = getGraphOidColumnInfoRow(newGraph,newGraphID);
            if(graphOidColumnInfoRow != null){
                graphOidColumnInfoRow.set("GRAPHID",graphID);
                wdo1.addRow(graphOidColumnInfoRow);
            }
            
            if(isStorageCustomMonitor){
            	addToStorageGraphs(wdo1, graphID);
            }
            else{
	            Row subCategoryVendorRow = getSubCategoryVendorRow(newGraph,newGraphID);
	            if(subCategoryVendorRow != null){
	           	 	subCategoryVendorRow.set("GRAPHID",graphID);
	                wdo1.addRow(subCategoryVendorRow);
	            }
	            HashMap venMap = new HashMap();
	            venMap.put("VENDORID",vendorID);
	            venMap.put("GRAPHID",graphID);
	            Row vendorRow = new Row("VENDORGRAPHDETAILS");
	            vendorRow.setAll(venMap);
	            wdo1.addRow(vendorRow);
	            HashMap customMap = new HashMap();
	            customMap.put("GRAPHID",graphID);
	            Row customRow =  new Row("CustomGraph");
	            customRow.setAll(customMap);
	            wdo1.addRow(customRow);            
            }
            
            DataObject doo = DataAccess.add(wdo1);
            if(!newVendor) {
                GetModuleListener.getInstance().sendData("add", DataObjectUtil.getDataObject(doo),320, null, priority);
            }
            Row graphRow = (Row) wdo1.getRow("GRAPHDETAILS");
            newGraphID = (Long)graphRow.get("GRAPHID");
            return newGraphID;
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
            throw exp;
        }
    }
    
    /**
     * Builds the same core rows as addSingleGraphInfo but does not store them: the
     * WritableDataObject is returned for the caller to use. Rows already carry newGraphID from the
     * builders, so no GRAPHID is set again. No storage, subcategory, vendor or custom rows are
     * added. Returns null when the name exists. The WMI class cache is still updated when a
     * WMIPolledData row is built.
     */
    public DataObject addSingleGraphInfoReplicate(Properties newGraph,Long maxID) throws Exception{
        try
        {
            if(doesGraphExist(newGraph.getProperty("name")))
            {
                return null;
            }
            Long newGraphID = maxID;
            if(newGraphID==null)
            {
                newGraphID = getNewMaxID("GRAPHDETAILS","GRAPHID");
            }
            WritableDataObject wdo1 = new WritableDataObject();
            Long protocolID = getProtocolID((String)newGraph.get("Protocol"));
            // Uses getNewGraphDetailsRow, which keeps the full description.
            Row newGraphDetailRow = getNewGraphDetailsRow(newGraph, newGraphID, protocolID);
            wdo1.addRow(newGraphDetailRow);
            if(newGraph.getProperty(GraphConstants.PROTOCOLNAME)=="WMI"){
                newGraph = getWMIGraphProperties(newGraph);
            }
            Row newPollTemplateRow = getPollTemplateRow(newGraph, newGraphID, protocolID);
            wdo1.addRow(newPollTemplateRow);

            Row newWmiPdRow=getWMIPolleddataRow(newGraph);
            if(newWmiPdRow!=null)
            {
                wdo1.addRow(newWmiPdRow);
                WMIClassCacheHandler.getInstance().addToWMIClassCache(newGraph);
            }
            Row newGraphuserPropsRow = getGraphUserPropsRow(newGraph,newGraphID);
            if(newGraphuserPropsRow!=null)
            {
                wdo1.addRow(newGraphuserPropsRow);
            }
            else
            {
            	addGraphUserProps(newGraph, newGraphID, wdo1);
            }
            List<Row> thresholdTemplateRowList = getThresholdTemplateRows(newGraph, newGraphID);
            for(Row thresholdTemplateRow : thresholdTemplateRowList){
                wdo1.addRow(thresholdTemplateRow);
            }

            Row graphOidColumnInfoRow = getGraphOidColumnInfoRow(newGraph,newGraphID);
            if(graphOidColumnInfoRow != null){
                wdo1.addRow(graphOidColumnInfoRow);
            }
            return wdo1;
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
            throw exp;
        }            
    }    
         
    /**
     * Same as getGraphDetailsRow except DESCRIPTION is stored as given, without the 1000-character
     * cut.
     */
    private Row getNewGraphDetailsRow(Properties prop, Long newGraphID, Long protocolID) throws Exception{
        Row newGraphDetailRow = new Row("GRAPHDETAILS");
        newGraphDetailRow.set("GRAPHID", newGraphID);
        newGraphDetailRow.set(GraphConstants.getColumnAlias(GraphConstants.GRAPHNAME), prop.getProperty("name"));
        newGraphDetailRow.set(GraphConstants.getColumnAlias(GraphConstants.DESCRIPTION), prop.getProperty(GraphConstants.DESCRIPTION,"Description"));
        newGraphDetailRow.set(GraphConstants.getColumnAlias(GraphConstants.PROTOCOLID), protocolID);
        newGraphDetailRow.set(GraphConstants.getColumnAlias(GraphConstants.YAXISTEXT), prop.getProperty("YAXISTEXT"));
        newGraphDetailRow.set(GraphConstants.getColumnAlias(GraphConstants.DISPLAYNAME), prop.getProperty("DISPLAYNAME"));
        newGraphDetailRow.set(GraphConstants.getColumnAlias(GraphConstants.GRAPHTYPEID), getGraphTypeID(prop.getProperty(GraphConstants.GRAPHTYPENAME)));
        return newGraphDetailRow;
    }
    
    /**
     * Raw GRAPHDETAILS rows for the given ids; ids with no graph are absent.
     */
    public DataObject getGraphNames(Object[] graphIds) throws Exception{
        SelectQuery selQ = new SelectQueryImpl(new Table("GRAPHDETAILS") );
        selQ.addSelectColumn(new Column("GRAPHDETAILS", "*"));
        selQ.setCriteria(new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), graphIds, QueryConstants.IN));
        return DataAccess.get(selQ);
    }

   /**
    * 
    * @param protocolName
    * @return Map containing different expression available for the given Protocol type
    * @throws Exception
    */
    public Map functionalExpressionMap(String protocolName)  throws Exception{
        // Joins each mapping row to its expression, expression type and protocol with inner joins,
        // filters by protocol name, sorts by EXPRESSION and splits the results into numeric and
        // string lists of values and display names.
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("FUNCTIONALEXPRESSIONMAPPING"));
        sqi.addSelectColumn(new Column("FUNCTIONALEXPRESSIONMAPPING","*"));
        sqi.addSelectColumn(new Column("FUNCTIONALEXPRESSION","*"));
        sqi.addSelectColumn(new Column("FUNCTIONALEXPRESSIONTYPES","*"));
        sqi.addSelectColumn(new Column("PROTOCOLDETAILS","*"));
        sqi.addJoin(new Join("FUNCTIONALEXPRESSIONMAPPING","FUNCTIONALEXPRESSION",new String[]{"EXPRESSIONID"},new String[]{"EXPRESSIONID"},Join.INNER_JOIN));
        sqi.addJoin(new Join("FUNCTIONALEXPRESSIONMAPPING","FUNCTIONALEXPRESSIONTYPES",new String[]{"EXPRESSIONTYPEID"},new String[]{"EXPRESSIONTYPEID"},Join.INNER_JOIN));
        sqi.addJoin(new Join("FUNCTIONALEXPRESSIONMAPPING","PROTOCOLDETAILS",new String[]{"PROTOCOLID"},new String[]{"PROTOCOLID"},Join.INNER_JOIN));
        sqi.setCriteria(new Criteria(new Column("PROTOCOLDETAILS","PROTOCOLNAME"),protocolName,QueryConstants.EQUAL));
        sqi.addSortColumn( new SortColumn("FUNCTIONALEXPRESSION","EXPRESSION",true));
        DataObject td   =   DataAccess.get(sqi);
        Map finalMap = new HashMap();
        ArrayList numericFunctionalExp = new ArrayList();
        ArrayList numericFunctionalExpDispName = new ArrayList();
        ArrayList stringFunctionalExp = new ArrayList();
        ArrayList stringFunctionalExpDispName = new ArrayList();
        // temp1 and temp2 put a none entry in front of the numeric and string lists once, on the
        // first row of each kind; a kind with no rows gets no none entry and its lists stay empty.
        boolean temp1 = true;
        boolean temp2 = true;
        Iterator itr    =   td.getRows("FUNCTIONALEXPRESSIONMAPPING");
        while(itr.hasNext()){
             Row stdRow         =   (Row)itr.next();
             Row funtionRow     =   (Row)td.getRow("FUNCTIONALEXPRESSION", stdRow);
             String expresion       = (String)funtionRow.get("EXPRESSION");
             String expressionDispName          = (String)funtionRow.get("EXPRESSIONNAME");
             Row funtionTypeRow         =   (Row)td.getRow("FUNCTIONALEXPRESSIONTYPES", stdRow);
             String functionType        = (String)funtionTypeRow.get("EXPRESSIONTYPE");

             // Any type other than NUMERIC, in any case, goes to the string lists. Known numeric
             // display names map to fixed resource keys; others are used as the key themselves.
             // Example: numeric rows for expressions A and B give values none, A, B and three
             // matching display names.
             if(functionType.equalsIgnoreCase("NUMERIC")){
                 if(temp1){
                 numericFunctionalExp.add("none"); //No I18N
                 numericFunctionalExpDispName.add(NmsUtil.GetString("webclient.admin.funtionexpression.none")); //No I18N
                 temp1 = false;
                 }
                 numericFunctionalExp.add(expresion);
                 if(expressionDispName.equals("AverageOfColumnValues")){
                     numericFunctionalExpDispName.add(NmsUtil.GetString("webclient.admin.functionalexpression.averageofcolumnvalues"));
                 }
                 else if(expressionDispName.equals("CelciusToFahrenheit")){
                     numericFunctionalExpDispName.add(NmsUtil.GetString("webclient.admin.functionalexpression.celciustofahrenheit"));
                 }
                 else if(expressionDispName.equals("ColumnMaximumValue")){
                     numericFunctionalExpDispName.add(NmsUtil.GetString("webclient.admin.functionalexpression.columnMax"));
                 }
                 else if(expressionDispName.equals("ColumnMinimumValue")){
                     numericFunctionalExpDispName.add(NmsUtil.GetString("webclient.admin.functionalexpression.columnMin"));
                 }
                 else if(expressionDispName.equals("FahrenheitToCelcius")){
                     numericFunctionalExpDispName.add(NmsUtil.GetString("webclient.admin.functionalexpression.fahrenheittocelcius"));
                 }
                 else if(expressionDispName.equals("NumericToString")){
                     numericFunctionalExpDispName.add(NmsUtil.GetString("webclient.admin.functionalexpression.numerictostring"));
                 }
                 else if(expressionDispName.equals("RowCount")){
                     numericFunctionalExpDispName.add(NmsUtil.GetString("webclient.admin.functionalexpression.rowcount"));
                 }
                 else if(expressionDispName.equals("SumOfColumnValues")){
                     numericFunctionalExpDispName.add(NmsUtil.GetString("webclient.admin.functionalexpression.sumofcolumnvalues"));
                 }
                 else{
                     numericFunctionalExpDispName.add(NmsUtil.GetString(expressionDispName));
                 }
             }
             else{
                 if(temp2){
                 // The string list's none value comes from a resource, while the numeric list uses
                 // the literal none.
                 stringFunctionalExp.add(NmsUtil.GetString("webclient.devicetemplate.bulkedit.nonestringFunctionalExp"));  //No I18N
                 stringFunctionalExpDispName.add(NmsUtil.GetString("webclient.admin.funtionexpression.none")); //No I18N
                 temp2 = false;
                 }
                 stringFunctionalExp.add(NmsUtil.GetString(expresion));
                 stringFunctionalExpDispName.add(NmsUtil.GetString(expressionDispName));
             }
        }
        finalMap.put("numericFunctionalExp", numericFunctionalExp);
        finalMap.put("numericFunctionalExpDispName", numericFunctionalExpDispName);
        finalMap.put("stringFunctionalExp", stringFunctionalExp);
        finalMap.put("stringFunctionalExpDispName", stringFunctionalExpDispName);

        return finalMap;
    }
    /**
     * Reads this agent's polled-data rows for one policy, ordered by name and then newest id
     * first. The first row per name goes into the returned map as oid and pollID; each later row
     * for the same name is stale: staleMonitors gets pollID to name and staleMonitorsProps gets
     * the row appended to that name's Vector. Example: rows C: id 9 and C: id 5 give C: with
     * pollID 9 and staleMonitors 5=C:. Both caller maps are filled in place.
     */
    public Map<String,Properties> getExistingMonitorNameOfPolicyName(String agent,String policyName, Properties staleMonitors, Map staleMonitorsProps) {
        Map<String,Properties> existingMonitor = new LinkedHashMap<String,Properties>();
        // The pooled statement is fetched by id and must be handed back with
        // returnPreparedStatement, which the finally block does whether the query succeeds or
        // fails.
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtGetExistingMonitors);
        ResultSet rs = null;
        PreparedStatement preparedStmt = null;
        try{
            preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1,agent);
            preparedStmt.setString(2,policyName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while(rs.next()){
                String monitorName = rs.getString("name");
                String oid = rs.getString("oid");
                long pollID = rs.getLong("id");
                if(existingMonitor.containsKey(monitorName)){
                    Properties monitorProp = new Properties();
                    Vector staleVector = null;
                    monitorProp.setProperty("oid", oid);
                    monitorProp.setProperty("pollID", String.valueOf(pollID));
                    staleMonitors.setProperty(String.valueOf(pollID), monitorName);
                    // An existing Vector is appended to and put back under the same key; otherwise
                    // a new one is created and stored.
                    if (staleMonitorsProps.containsKey(monitorName)) {
                        staleVector = (Vector)staleMonitorsProps.get(monitorName);
                        staleVector.addElement(monitorProp);
                    } else {
                        staleVector = new Vector();
                        staleVector.addElement(monitorProp);
                    }
                    MonitoringLogger.printLog(4,"GraphInfoDBUtil :: getExistingMonitorNameOfPolicyName :: Stale Monitor PollID :: "+pollID+" | MonitorName : "+monitorName+" | Stale Vector : "+staleVector);
                    staleMonitorsProps.put(monitorName, staleVector);
                }else{
                    Properties monitorProp = new Properties();
                    monitorProp.setProperty("oid", oid);
                    monitorProp.setProperty("pollID", String.valueOf(pollID));
                    existingMonitor.put(monitorName,monitorProp);
                }
            }
        }catch(Exception e){
            // Errors are logged and the rows read so far are returned.
            MonitoringLogger.printErr(1,"GraphInfoDBUtil :: Exception while fetching monitor names from the device - "+agent ,e);
        }finally{
            if(rs!=null){try{rs.close();}catch(Exception e){}}
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return existingMonitor;
    }

    /**
     * Sets the OID of one PolledData row by id using the registered update statement. Returns true
     * when executeUpdate completes without an exception, whatever the number of rows changed, and
     * false after a logged failure. The pooled statement is always handed back.
     */
    public boolean updatePDwithNewOIDIndex(long pollID, String existingOid, String currentOIDFromDevice){
        boolean toReturn = false;
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtUpdateOIDOfExistingMonitors);
        PreparedStatement preparedStmt = null;
        try{
            preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1,currentOIDFromDevice);
            preparedStmt.setLong(2,pollID);
            NmsUtil.relapi.executeUpdate(preparedStmt);
            toReturn = true;
        }catch(Exception e){
            MonitoringLogger.printErr(1,"GraphInfoDBUtil :: Exception while Updating OID for the PolledData entry - "+pollID ,e);
        }finally{
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
     * Collects poll ids to delete for a device and deletes them in one call. Existing monitors
     * whose names are not in monitorsFromDevice are stale, but this check runs only when both
     * collections are non-empty; every key of staleMonitors is added as well. Example: existing A
     * with pollID 1 and B with 2, device list [A] and staleMonitors 5=A give 2,5. Errors are
     * logged, not rethrown.
     */
    public void checkAndDeleteStaleMonitorsForTheDevice(String deviceName, Properties staleMonitors, Map<String,Properties> existingMonitorsProps, List monitorsFromDevice){
        String existingMonitorName = "";
        StringBuffer staleMonitorPollIDs = new StringBuffer("");
        boolean toRemove = false;
        try{
            if(!existingMonitorsProps.isEmpty() && !monitorsFromDevice.isEmpty()){
                MonitoringLogger.printLog(4,"GraphInfoDBUtil :: checkAndDeleteStaleMonitorsForTheDevice : New And Updated Monitors List --> "+monitorsFromDevice+" | Existing Monitors Props --> "+existingMonitorsProps);
                Set<String> existingMonitors = existingMonitorsProps.keySet();
                for(String eachExistingMonitor : existingMonitors){
                    existingMonitorName = eachExistingMonitor;
                    if(!monitorsFromDevice.contains(existingMonitorName)){
                        Properties staleMonitorProp = existingMonitorsProps.get(existingMonitorName);
                        String pollID = staleMonitorProp.getProperty("pollID");
                        staleMonitorPollIDs.append(pollID).append(",");
                        toRemove = true;
                    }
                }
            }
            if(!staleMonitors.isEmpty()){
                toRemove = true;
                Set<String> staleMonitorPropsKeys = staleMonitors.stringPropertyNames();
                for(String polldIDAsKey : staleMonitorPropsKeys){
                    staleMonitorPollIDs.append(polldIDAsKey).append(",");
                }
            }
            // chop removes the trailing comma left by the append loops, turning 2,5, into 2,5.
            String staleMonitorsPollID = StringUtils.chop(staleMonitorPollIDs.toString());
            // The empty string ends only with the empty string, so this passes only when the
            // chopped id list has at least one character.
            if(toRemove && !"".endsWith(staleMonitorsPollID)){
                APIUtil.getInstance().deleteGraphForDevice(deviceName , staleMonitorsPollID);
                MonitoringLogger.printLog(4,"GraphInfoDBUtil :: checkAndDeleteStaleMonitorsForTheDevice : Partition stale monitor has been deleted : "+deviceName+" | Stale Monitors PollID : "+staleMonitorsPollID);
            }
        }catch (Exception ex){
            MonitoringLogger.printErr(1,"GraphInfoDBUtil :: checkAndDeleteStaleMonitorsForTheDevice : Problem while deleting Partition stale monitor for "+deviceName+" | Monitor : "+existingMonitorName,ex);
        }
    }
    
    /**
     * Adds a STORAGEGRAPHS row tying the graph to the fixed MONITORID 78 into the caller's
     * WritableDataObject; nothing is stored until the caller adds that object.
     */
    public void addToStorageGraphs(WritableDataObject wdo1, Object graphId) throws Exception{
    	Row storageGraphs = new Row("STORAGEGRAPHS");
    	storageGraphs.set("MONITORID",Long.valueOf(78));
    	storageGraphs.set("GRAPHID",graphId);
		wdo1.addRow(storageGraphs);
	    
	}

	/**
	 * Lists devices for performance monitor association, optionally filtered by bv (a GROUPTABLE
	 * name), logical group, vendor name or site, excluding the listed device categories. A null
	 * graphID is bulk mode, with no association column; otherwise a left join on the graph's
	 * polled data sets isGraphAssociated true for devices that already have the graph. Exceptions
	 * are printed and the devices read so far are returned.
	 */
	public List<Map> deviceListForPerformanceMonitorAssociation(String filter, String value, String siteID, String graphID) {
		List<Map> filterDeviceList = new ArrayList<Map>();
		ResultSet rs = null;
		boolean isGroup = Boolean.FALSE;
		boolean allDevices = Boolean.FALSE;
		// isBulk depends on graphID alone and decides both the extra select column and the extra
		// join.
		boolean isBulk = graphID == null ? Boolean.TRUE : Boolean.FALSE;
		PreparedStatement ps = null;
		try {
			StringBuilder query = new StringBuilder("SELECT MANAGEDOBJECT.DISPLAYNAME, MANAGEDOBJECT.NAME" + (isBulk ? "" : ", CHECKGRAPH.AGENT") + 
					" FROM MANAGEDOBJECT INNER JOIN OPMANAGEROBJECT ON OPMANAGEROBJECT.NAME=MANAGEDOBJECT.NAME");
			if("bv".equals(filter)) {
				query.append(" INNER JOIN GROUPTABLE ON GROUPTABLE.MEMBERNAME=MANAGEDOBJECT.NAME AND GROUPTABLE.NAME=?");
			} else if("group".equals(filter)) {
				// For group filters value must parse as a long; the child group ids returned by
				// LogicalGroupUtil go into the SQL text, so this branch binds no parameter for
				// value.
				query.append(" INNER JOIN LOGICALGROUPTODEVICE ON LOGICALGROUPTODEVICE.MOID=MANAGEDOBJECT.MOID INNER JOIN LOGICALGROUP ON LOGICALGROUP.GROUPID=LOGICALGROUPTODEVICE.GROUPID AND LOGICALGROUP.GROUPID IN (" + LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(Long.parseLong(value))+")");
				isGroup = Boolean.TRUE;
			} else if("vendor".equals(filter)) {
				query.append(" INNER JOIN VENDORDETAILS ON VENDORDETAILS.VENDORID=OPMANAGEROBJECT.VENDORID AND VENDORDETAILS.NAME=?");
			} else {
				allDevices = Boolean.TRUE;
			}
			if(!isBulk) {
				query.append(" LEFT JOIN (SELECT DISTINCT AGENT FROM POLLEDDATA INNER JOIN GRAPHTOPOLLMAP ON POLLEDDATA.ID=GRAPHTOPOLLMAP.POLLID AND GRAPHTOPOLLMAP.GRAPHID=?) AS CHECKGRAPH ON CHECKGRAPH.AGENT=MANAGEDOBJECT.NAME");
			}
			query.append(" WHERE OPMANAGEROBJECT.CATEGORY NOT IN ('RAID','FCSwitch','TapeLibrary','WirelessAccessPoint','WirelessLANController','MerakiController','IPMI')");
			if(siteID != null) {
				query.append(" AND MANAGEDOBJECT.SITEID=?");
			}
			// Parameters are bound in the order their placeholders were appended: value for bv or
			// vendor, then the graph id when not bulk, then the site id. Example: vendor filter,
			// graphID 12 and siteID 3 bind value, 12 and 3 to positions 1, 2 and 3.
			ps = NmsUtil.relapi.getPreparedStatement(query.toString());
			int i=1;
			if(!allDevices && !isGroup) {
				ps.setString(i++, value);
			}
			if(!isBulk) {
				ps.setLong(i++, Long.parseLong(graphID));
			}
			if(siteID != null) {
				ps.setLong(i++, Long.parseLong(siteID));
			}

			rs = ps.executeQuery();
			while (rs.next()) {
				Map<String, Object> filterDevices = new HashMap<String, Object>();
				filterDevices.put("displayName", rs.getString(1));
				filterDevices.put("value", rs.getString(2));
				// Column 3 exists only in non-bulk mode; a null there means the left join found no
				// polled data for this device, and the key is then left out rather than set to
				// false.
				if(!isBulk) {
					String associatedAgent = rs.getString(3);
					if(associatedAgent != null) {
						filterDevices.put("isGraphAssociated", Boolean.TRUE);
					}
				}
				filterDeviceList.add(filterDevices);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return filterDeviceList;
	}

	/**
	 * Returns pollId=agent strings for the graph's polled data on the given devices. deviceNames
	 * is split on commas with no trimming and gets one placeholder per name; an empty string still
	 * yields one empty name. Example: r1,r2 gives AGENT in (?,?) with r1 bound at position 2 and
	 * r2 at 3. Exceptions are printed and the entries read so far are returned.
	 */
	public List<String> getPollIdsFromGraphID(Long graphID, String deviceNames) {
		List<String> toReturn = new ArrayList<String>();
		List<String> deviceList = Arrays.asList(deviceNames.split(","));
	    StringBuffer buffer = new StringBuffer("SELECT AGENT, POLLID FROM GraphToPollMap a INNER JOIN PolledData b ON a.POLLID = b.ID WHERE GRAPHID = ? and AGENT in (");
	    for(int i=0; i < deviceList.size(); i++) {
	    	buffer.append("?,");
	    }
	    // Removes the last comma of the placeholder list before the closing parenthesis is
	    // appended.
	    buffer.deleteCharAt(buffer.length()-1);
	    buffer.append(")");
	    ResultSet rs = null;
	    PreparedStatement ps = null;
	    try {
	    	int i=1;
			ps = NmsUtil.relapi.getPreparedStatement(buffer.toString());
			ps.setLong(i++, graphID);
			for(String device : deviceList) {
				ps.setString(i++, device);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				String dissString = rs.getString("POLLID")+"="+rs.getString("AGENT");
				toReturn.add(rs.getString("POLLID")+"="+rs.getString("AGENT"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(rs != null) {
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
			}
		}
	    return toReturn;
	}

}
