/*
 * Records audit entries about user and system operations into the current dynamic audit table, and
 * reads them back for display and paging. The doAudit overloads and userMgmtAuditEntry build a
 * Properties map, auditEntry or addBulkAuditEntry turn each map into a Row through
 * auditEntryAddRow, and DataAccess stores the rows. The read side chains three calls:
 * getAuditQueryTemplate builds one parameterised sub-select, getCompleteQuery repeats it over
 * every audit table in a time range, and getAuditData or getAuditDataCount run the result. Both
 * sides rely on psSetValues and psSetValueTypes being filled in the same order as the '?' marks. A
 * lazily built singleton also keeps module id arrays and device category lists that are loaded
 * once in the constructor.
 */
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.dynamictables.AuditTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AuditUtil
{
    /**
     * Single shared instance, created on the first getInstance call and kept for the life of the
     * JVM.
     */
    private static AuditUtil auditUtil = null;
    public static final int CRITICAL = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    /**
     * Static, yet assigned in the instance constructor, so it is set once the first getInstance
     * call has run.
     */
    private static AuditTableHandler auditHandler = null;

    /**
     * Filled once by setFilterCategories in the constructor; networkCategories is built first
     * because filterCategories copies it.
     */
    private List<String> filterCategories = null;
    private List<String> networkCategories = null;

    /**
     * Module ids for each product group, as strings; each array stays null if its query fails or
     * finds no rows.
     */
    private String[] nfaModuleIds = null;
    private String[] ncmModuleIds = null;
    private String[] fwaModuleIds = null;

    private static final String AUDITGROUP = "AuditGroup";
    private static final String OPMMODULE = "OPMModule";
    
    /**
     * Read once from a system property at construction; while true, auditEntry and
     * addBulkAuditEntry return before writing anything.
     */
    private boolean isDataPrePopulationStart = false;

    /**
     * Synchronized so that two threads calling at the same time cannot each build an instance and
     * run the constructor's database reads twice.
     */
    public static synchronized AuditUtil getInstance()
    {
        if(auditUtil == null)
        {
            auditUtil = new AuditUtil();
        }
        return auditUtil;
    }


    /**
     * Private Constructor to ensure that this is a singleton class.
     */
    private AuditUtil()
    {
        // Must be set before any audit write, because auditEntry and addBulkAuditEntry ask this
        // handler for the current table name.
        auditHandler = AuditTableHandler.getInstance();
        setFilterCategories();
        List<String> nfaModules = new ArrayList<String>();
        nfaModules.add("nfa");
        // Each call runs one AuditGroup-OPMModule query filtered by product name;
        // loadAuditModuleIds picks the target array from the list contents.
        loadAuditModuleIds(nfaModules,null);

        List<String> ncmModules = new ArrayList<String>();
        ncmModules.add("ncm");
        loadAuditModuleIds(ncmModules,null);

        List<String> fwaModules = new ArrayList<String>();
        fwaModules.add("general");
        fwaModules.add("fwa");
        // This list holds both "general" and "fwa"; since it has neither "nfa" nor "ncm",
        // loadAuditModuleIds stores the ids of both groups in fwaModuleIds.
        loadAuditModuleIds(fwaModules,null);
        // Any value other than the exact text "true", or a missing property, leaves writes
        // enabled.
        isDataPrePopulationStart = "true".equals(System.getProperty("isDataPrePopulationStart"));
    }

    /**  This method is used to do Auditing the operations <BR>
     * @param String operationId Id of the Operation
     * @param String description Description of the Operation
     * @param int level Criticality Level of the operation
     * @param String moID Moid of the device on which this operation has been performed
     */

    public void doAudit(String operationId,String description,int level,String moID)
    {
        // This variant records the entry as the local "System" user and needs no request context,
        // so it suits background jobs.
        Properties auditProps = null;
        try
        {
            auditProps = new Properties();
            auditProps.put("OPERATIONID",operationId);
            auditProps.put("DESCRIPTION",description);
            // The int is autoboxed to Integer; auditEntryAddRow later casts LEVEL to Integer, so
            // it must not be stored as a String.
            auditProps.put("LEVEL",level);
            auditProps.put("TIME",System.currentTimeMillis()+"");
            auditProps.put("USERNAME","System");
            // The local host's canonical name stands in for a client address; a lookup failure is
            // caught below and nothing is recorded.
            auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
            // The guard is needed because Properties, being a Hashtable, throws
            // NullPointerException on a null value, which would drop the whole entry.
            if(moID != null)
            	auditProps.put("MOID",moID);
            auditEntry(auditProps);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**  This method is used to do Auditing the operations <BR>
     * @param Long operationId Id of the Operation
     * @param String description Description of the Operation
     * @param int level Criticality Level of the operation
     * @param String moID Moid of the device on which this operation has been performed
     */
    public void doAudit(Long operationId,String description,int level,String moID)
    {
    	// Passes a null user name, so the name is taken later from the request's thread-local
    	// properties.
    	doAudit(operationId,description,level,moID,null);
    }

    /**  This method is used to do Auditing the operations <BR>
     * @param Long operationId Id of the Operation
     * @param String description Description of the Operation
     * @param int level Criticality Level of the operation
     * @param String moID Moid of the device on which this operation has been performed
     */
    public void doAudit(Long operationId,String description,int level,String moID,String userName)
    {
    	// A null apiThreadLocal makes the next overload read the current thread's APIThreadLocal
    	// instead.
    	doAudit(operationId, description, level, moID,userName, null);
    }

    /**  This method is used to do Auditing the operations <BR>
     * @param Long operationId Id of the Operation
     * @param String description Description of the Operation
     * @param int level Criticality Level of the opeartion
     * @param String moID Moid of the device on which this operation has been performed
     */
    public void doAudit(Long operationId,String description,int level,String moID,String userName,Properties apiThreadLocal)
    {
        Properties auditProps = null;
        Properties auditMap = null;
        try
        {
        	// A caller on another thread can pass the request properties it captured, since
        	// APIThreadLocal only holds values for the current thread.
        	if(apiThreadLocal==null){
        		auditMap = (Properties) APIThreadLocal.get();
        	}
        	else{
        		auditMap=apiThreadLocal;
        	}
        	
            // Without request properties nothing is recorded at all, not even as "System".
            if(auditMap != null){
                auditProps = new Properties();
                auditProps.put("OPERATIONID",""+operationId);
                auditProps.put("DESCRIPTION",description);
                auditProps.put("LEVEL",level);
                auditProps.put("TIME",System.currentTimeMillis()+"");
                
                // An explicit userName wins over the request's USERNAME; if both are null, the put
                // below throws and the catch drops the entry.
                if (userName==null){
                    userName = (String) auditMap.get("USERNAME");
                }
                auditProps.put("USERNAME", userName);
                // The request map stores the address under lower-case "clientAddress"; a missing
                // value makes put throw, so no entry is written.
                auditProps.put("CLIENTADDRESS", auditMap.get("clientAddress"));
                if(moID != null){
                    auditProps.put("MOID",moID);
                }
                auditEntry(auditProps);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /** This method adds a single auditentry to the current audit table <BR>
     * @param Properties auditProps Properties object of Audit values
     */
    public void auditEntry(Properties auditProps)
    {
    	// Skipped while pre-population runs, so bulk seeding creates no audit rows.
    	if(isDataPrePopulationStart){
    		return;
    	}
    	DataObject dObj =new WritableDataObject();
        // The table name is fetched for every call, so entries go to whichever dynamic table is
        // current at that moment.
        String currentAuditTable  = auditHandler.getCurrentAuditTable();
        try
        {
            auditEntryAddRow(dObj, auditProps, currentAuditTable);
            // If auditEntryAddRow failed, dObj holds no row, yet it is still passed to
            // DataAccess.add.
            DataAccess.add(dObj);
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * Converts one Properties map into a Row of the given table and adds it to dObj. Any failure,
     * such as a non-numeric OPERATIONID or TIME, is printed and the row is left out, so the caller
     * cannot tell from here whether a row was added.
     */
    private void auditEntryAddRow(DataObject dObj, Properties auditProps, String currentAuditTable)
    {
        try
        {
            Row adRow = new Row(currentAuditTable);
            // OPERATIONID and TIME must be decimal strings; for example, an OPERATIONID of "null"
            // makes parseLong throw and the row is skipped.
            adRow.set("OPERATIONID",new Long(Long.parseLong(auditProps.getProperty("OPERATIONID"))));
            adRow.set("TIME",new Long(Long.parseLong(auditProps.getProperty("TIME"))));
            String username = auditProps.getProperty("USERNAME");
            String clientAddress = auditProps.getProperty("CLIENTADDRESS");
            // getProperty returns null both for a missing key and for a non-String value, so
            // either case falls back to the request's thread-local values.
            if(username == null || clientAddress == null) {
            	Properties threadLocalProps = (Properties) APIThreadLocal.get();
            	if(threadLocalProps == null) {
            		// Without a user or address and with no request context, the entry is dropped
            		// after this log line.
            		OpManagerLogger.printLog(INFO, "Audit log failed as threadLocal props is null. Audit props: "+ auditProps);
            		return;
            	}
            	if(username == null) {
            		username = threadLocalProps.getProperty("USERNAME");
            	}
            	if(clientAddress == null) {
            		clientAddress = threadLocalProps.getProperty("clientAddress");
            	}
            }
            adRow.set("USERNAME", username);
            adRow.set("HOSTADDRESS", clientAddress);
            // DESCRIPTION and LEVEL use get, not getProperty, so a non-String value is still
            // accepted.
            if(auditProps.get("DESCRIPTION") == null)
            {
                adRow.set("DESCRIPTION","--NA--");
            }
            else
            {
                adRow.set("DESCRIPTION",auditProps.get("DESCRIPTION"));
            }
            // A missing LEVEL defaults to INFO, that is 3.
            if(auditProps.get("LEVEL") == null)
            {
                adRow.set("CRITICALITYLEVEL",new Integer(INFO));
            }
            else
            {
                // The cast needs an Integer value; a String LEVEL throws ClassCastException and
                // the row is skipped.
                adRow.set("CRITICALITYLEVEL",(Integer)auditProps.get("LEVEL"));
            }
            String moID = auditProps.getProperty("MOID");
            // A MOID of "null", in any letter case, is treated like a missing value.
            // userMgmtAuditEntry puts an Integer -1, which getProperty returns as null, so it also
            // lands in the -1 branch.
            if(moID!=null && !moID.equalsIgnoreCase("null"))
            {
                adRow.set("MOID",new Long(Long.parseLong(moID)));
            }
            else
            {
                // -1 marks an entry tied to no device; the read query's left join keeps such rows
                // with a null device name.
                adRow.set("MOID",new Integer(-1));
            }
            dObj.addRow(adRow);
        }
        catch(Exception e)
        {
            // Only this row is lost; the caller still saves dObj with whatever rows it already
            // holds.
            e.printStackTrace();
        }
    }

    /** This method adds list of auditentries to the current audit table <BR>
     * @param List<Properties> auditPropsList list of Audit Properties
     */
    public void addBulkAuditEntry(List<Properties> auditPropsList)
    {
        // Gathers every row into one DataObject, so all entries in the list are saved with a
        // single DataAccess.add call.
        try
        {
            if(isDataPrePopulationStart){
                return;
            }
            DataObject dObj = new WritableDataObject();
            // The table is resolved once, so the whole batch goes to the same table even if the
            // current table changes during the loop.
            String currentAuditTable = auditHandler.getCurrentAuditTable();
            for (Properties auditProps : auditPropsList)
            {
                auditEntryAddRow(dObj, auditProps, currentAuditTable);
            }
            // Entries that failed conversion are missing from dObj, and the rest are still saved.
            // An empty list reaches this call with an empty DataObject.
            DataAccess.add(dObj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** This method returns a map of the moid/display names of the selected devices <BR>
     * @param String devicesStr comma separated moids of the selected devices
     * @return	Map Map which contains moid,display name of the selected devices*/
    public Map getSelectedDevices(String devicesStr)
    {
        // A LinkedHashMap keeps the rows in the query's DISPLAYNAME order.
        Map map = new LinkedHashMap();
        ResultSet rs = null;
        try
        {
            // Null or empty input returns an empty map without touching the database.
            if(devicesStr == null || devicesStr.equals(""))
            {
                return map;
            }
            // only a plain list of moids may go into the query
            if(!devicesStr.matches("[-0-9,\\s]+"))
            {
                return map;
            }
            // The string is placed into the IN list as it is; for example "12, 15" gives "MOID in
            // (12, 15)". Input such as "12;x" fails the pattern above and returns an empty map.
            rs = NmsUtil.relapi.query("select MOID,DISPLAYNAME from ManagedObject mo, OpManagerObject oo where mo.NAME=oo.NAME and MOID in (" + devicesStr + ") order by DISPLAYNAME");
            while(rs.next())
            {
                // Keys are MOIDs read as strings; a repeated MOID overwrites its earlier entry.
                map.put(rs.getString(1),rs.getString(2));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {if(rs != null) {rs.close();}} catch (Exception se) {se.printStackTrace();}
        }
        return map;
    }

    /**
     * Fills one of nfaModuleIds, ncmModuleIds or fwaModuleIds, checked in that order, so a list
     * holding "nfa" always lands in nfaModuleIds. A list with none of the three names computes ids
     * but stores them nowhere.
     */
    private void loadAuditModuleIds(List<String> productFilters, List<String> moduleFilters)
    {
        try
        {
            DataObject auditGroupVsOPMModuleDO = getAuditGroupVsOPMModuleDO(productFilters, moduleFilters);
            if(!auditGroupVsOPMModuleDO.isEmpty())
            {
                // The array is sized by the number of OPMModule rows, so each module id gets one
                // slot.
                int size = auditGroupVsOPMModuleDO.size(OPMMODULE);
                String[] moduleIdArray = new String[size];
                int position = 0;
                Iterator opmModuleRows = auditGroupVsOPMModuleDO.getRows(OPMMODULE);
                while(opmModuleRows.hasNext())
                {
                    Row opmModuleRow = (Row)opmModuleRows.next();
                    moduleIdArray[position] = String.valueOf(opmModuleRow.get("MODULEID"));
                    position++;
                }

                // The array is replaced only when rows exist, so a field keeps its earlier value,
                // null at first, when the query finds nothing.
                if(productFilters.contains("nfa"))
                {
                    nfaModuleIds = new String[moduleIdArray.length];
                    nfaModuleIds = moduleIdArray;
                }
                else if(productFilters.contains("ncm"))
                {
                    ncmModuleIds = new String[moduleIdArray.length];
                    ncmModuleIds = moduleIdArray;
                }
                else if(productFilters.contains("fwa"))
                {
                    fwaModuleIds = new String[moduleIdArray.length];
                    fwaModuleIds = moduleIdArray;
                }
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the array itself, which may be null; callers should treat null as "no modules".
     */
    public String[] getNFAModuleIds()
    {
        return nfaModuleIds;
    }

    public String[] getNCMModuleIds()
    {
        return ncmModuleIds;
    }

    public String[] getFWAModuleIds()
    {
        return fwaModuleIds;
    }

    /**
     * Builds group display name mapped to a map of MODULEID to module display name, using the same
     * filters as getAuditGroupVsOPMModuleDO. Returns an empty map if nothing matches or on any
     * error.
     */
    public Map getModulesGroupsAndValues(List<String> productFilters, List<String> moduleFilters)
    {
        Map auditGropVsOPMModule = new LinkedHashMap();
        try
        {
            DataObject auditGroupVsOPMModuleDO = getAuditGroupVsOPMModuleDO(productFilters, moduleFilters);
            if(!auditGroupVsOPMModuleDO.isEmpty())
            {
                Iterator auditGroupRows = auditGroupVsOPMModuleDO.getRows(AUDITGROUP);
                while(auditGroupRows.hasNext())
                {
                    Row auditGroupRow = (Row)auditGroupRows.next();
                    // The two-argument getRows returns only the OPMModule rows joined to this
                    // group, which splits the joined result back into groups.
                    Iterator opmModuleRows = auditGroupVsOPMModuleDO.getRows(OPMMODULE,auditGroupRow);
                    Map opmModuleMap = new HashMap();
                    while(opmModuleRows.hasNext())
                    {
                        Row opmModuleRow = (Row)opmModuleRows.next();
                        // NmsUtil.GetString converts the stored display name into the text to show
                        // before it is put in the inner map.
                        opmModuleMap.put(opmModuleRow.get("MODULEID"), NmsUtil.GetString((String)opmModuleRow.get("DISPLAYNAME")));
                    }
                    // Groups whose converted display names are equal share one key, and the later
                    // group's modules replace the earlier ones.
                    auditGropVsOPMModule.put(NmsUtil.GetString((String)auditGroupRow.get("DISPLAYNAME")), opmModuleMap);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return auditGropVsOPMModule;
    }

    /**
     * Runs the AuditGroup inner join OPMModule query with all criteria combined by AND. Null or
     * empty filter lists add no criteria of their own, though the server-role and MSP checks may
     * still add some.
     */
    private DataObject getAuditGroupVsOPMModuleDO(List<String> productFilters, List<String> moduleFilters) throws DataAccessException
    {
        SelectQuery sq = new SelectQueryImpl(new Table(AUDITGROUP));
        sq.addSelectColumn(new Column(AUDITGROUP,"*"));
        sq.addSelectColumn(new Column(OPMMODULE,"*"));
        sq.addJoin(new Join(AUDITGROUP, OPMMODULE, new String[]{"GROUPID"}, new String[]{"GROUPID"}, Join.INNER_JOIN));
        sq.addSortColumn(new SortColumn(AUDITGROUP,"GROUPID", true));
        sq.addSortColumn(new SortColumn(OPMMODULE,"MODULEID", true));

        Criteria criteria = null;

        // On server role 1 the module list acts as an exclusion list; on any other role it acts as
        // an inclusion list. For example, on role 1, ["workflow","script"] gives MODULENAME NOT IN
        // (workflow, script).
        if(moduleFilters!=null && !moduleFilters.isEmpty()){
            if(NmsUtil.getServerRole() ==1 ){
                criteria = new Criteria(new Column(OPMMODULE,"MODULENAME"), moduleFilters.toArray(), QueryConstants.NOT_IN);
            }
            else{
                criteria = new Criteria(new Column(OPMMODULE,"MODULENAME"), moduleFilters.toArray(), QueryConstants.IN);
            }
        }

        // The product names are matched against AuditGroup.GROUPNAME, so "nfa" selects only the
        // modules under the nfa group.
        if(productFilters!=null && !productFilters.isEmpty()){
            Criteria agCriteria = new Criteria(new Column(AUDITGROUP,"GROUPNAME"), productFilters.toArray(), QueryConstants.IN);
            criteria = (criteria != null)?criteria.and(agCriteria):agCriteria;
        }

        // On any role other than 1, the "probe" module is always excluded, on top of any module
        // filter.
        if(NmsUtil.getServerRole() !=1 ){
            Criteria agCriteria = new Criteria(new Column(OPMMODULE,"MODULENAME"), new String[]{"probe"}, QueryConstants.NOT_IN);
            criteria = (criteria != null)?criteria.and(agCriteria):agCriteria;
        }

        // The "Customer" module is excluded unless this is an MSP central server.
        if(!NmsUtil.isMSPCentral){
            Criteria agCriteria = new Criteria(new Column(OPMMODULE,"MODULENAME"), new String[]{"Customer"}, QueryConstants.NOT_IN);
            criteria = (criteria != null)?criteria.and(agCriteria):agCriteria;
        }

        if(criteria != null)
            sq.setCriteria(criteria);
        // The result holds both AuditGroup and OPMModule rows, which callers read per table with
        // getRows.
        DataObject auditGroupVsOPMModuleDO = DataAccess.get(sq);
        return auditGroupVsOPMModuleDO;
    }
//  adds the values to timevalue hashmap for selecting the time in a select box
    public Map getTimeListValues()
    {
        // Keys "0" to "23" are hours of the day, and each maps to the label shown for it. A
        // LinkedHashMap keeps them in hour order for the select box.
        Map timeListHash = new LinkedHashMap();
        timeListHash.put("0","0.00 AM");
        timeListHash.put("1","1.00 AM");
        timeListHash.put("2","2.00 AM");
        timeListHash.put("3","3.00 AM");
        timeListHash.put("4","4.00 AM");
        timeListHash.put("5","5.00 AM");
        timeListHash.put("6","6.00 AM");
        timeListHash.put("7","7.00 AM");
        timeListHash.put("8","8.00 AM");
        timeListHash.put("9","9.00 AM");
        timeListHash.put("10","10.00 AM");
        timeListHash.put("11","11.00 AM");
        timeListHash.put("12","12.00 PM");
        timeListHash.put("13","13.00 PM");
        timeListHash.put("14","14.00 PM");
        timeListHash.put("15","15.00 PM");
        timeListHash.put("16","16.00 PM");
        timeListHash.put("17","17.00 PM");
        timeListHash.put("18","18.00 PM");
        timeListHash.put("19","19.00 PM");
        timeListHash.put("20","20.00 PM");
        timeListHash.put("21","21.00 PM");
        timeListHash.put("22","22.00 PM");
        timeListHash.put("23","23.00 PM");
        return timeListHash;
    }

    /**
     * Returns one parenthesised sub-select that still holds the %AUDIT_TABLE_NAME% placeholder for
     * getCompleteQuery to replace. Each '?' it writes gets a matching value and type appended to
     * psSetValues and psSetValueTypes, in this order: start time, end time, module ids, device
     * ids. startIndex, endIndex and viewLength are not used here.
     */
    public String getAuditQueryTemplate(long startTime,long endTime,String[] moduleArr,String devicesStr,String startIndex,String endIndex,String viewLength,boolean isMSSql,ArrayList psSetValues,ArrayList psSetValueTypes)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("(select au.USERNAME, mo.DISPLAYNAME, au.DESCRIPTION, au.HOSTADDRESS, au.TIME, modu.MODULEID, modu.DISPLAYNAME as MODULENAME, mo.NAME, au.CRITICALITYLEVEL");
        // On MSSQL each sub-select adds a RowNum column numbered by newest TIME first, which
        // getCompleteQuery uses for paging.
        if(isMSSql)
            sb.append(", row_number() over(order by au.TIME desc) RowNum");
        sb.append(" from %AUDIT_TABLE_NAME% au inner join Operation op on au.OPERATIONID=op.OPERATIONID inner join OPMModule modu on op.MODULEID=modu.MODULEID");
        sb.append(" left join ManagedObject mo on au.MOID=mo.MOID where au.TIME > ? and au.TIME < ?");
        // Both time bounds are exclusive, so an entry stamped exactly at startTime or endTime is
        // left out.
        psSetValues.add(startTime);
        psSetValueTypes.add(ReportUtil.LONG);
        psSetValues.add(endTime);
        psSetValueTypes.add(ReportUtil.LONG);

        // For a BVAdmin user the result is limited to that user's own entries, with the name
        // written into the SQL rather than as a parameter.
        if(UserUtil.getInstance().isCurrentUserInRole("BVAdmin")){
            // Single quotes are doubled, for example a'b becomes a''b, so the name stays one SQL
            // literal. String.valueOf turns a missing USERNAME into the text "null".
            String bvUserName = String.valueOf(((Properties) APIThreadLocal.get()).getProperty("USERNAME")).replace("'", "''");
            sb.append(" and au.USERNAME='" + bvUserName + "'");
        }

        // A null or empty module array adds no module filter, so every module matches.
        int moduleArrLen = moduleArr!=null?moduleArr.length:0 ;
        if(moduleArrLen>0){
            sb.append(" and modu.MODULEID in (");
            for(int i=0;i<moduleArrLen;i++){
                sb.append("?");
                psSetValues.add(moduleArr[i]);
                psSetValueTypes.add(ReportUtil.LONG);
                if(i != moduleArrLen-1)
                    sb.append(",");
            }
            sb.append(")");
        }
        if(devicesStr != null && !devicesStr.trim().equals(""))
        {
            // ReportUtil writes one '?' per device id and appends the matching values and types,
            // so the list order stays in step with psSetValues.
            sb.append(" and au.MOID in (" + ReportUtil.getInstance().setQuesCommasSetValuesAndTypes(devicesStr,psSetValues,psSetValueTypes,ReportUtil.INT.intValue()) + ")");
        }
        // Closes the bracket opened at the start, so getCompleteQuery can join several copies with
        // UNION ALL.
        sb.append(")");

        return sb.toString();
    }

    /**
     * Delegates with a null userName, so no business-view filter is added.
     */
    public String getCompleteQuery(String query, long startTime, long endTime, String startIndex, String endIndex,String viewLength,boolean isMSSql,boolean selectAll,ArrayList psSetValues,ArrayList psSetValueTypes)
    {
		return getCompleteQuery(query, startTime, endTime, startIndex, endIndex, viewLength, isMSSql, selectAll, null, psSetValues, psSetValueTypes);
	}
    
    /**
     * Wraps one copy of the template per audit table covering startTime to endTime in a single
     * outer select, which is a count when selectAll is true and a page of rows otherwise. It
     * returns null when no table covers the range, so callers must check for null before running
     * the query.
     */
    public String getCompleteQuery(String query, long startTime, long endTime, String startIndex, String endIndex,String viewLength,boolean isMSSql,boolean selectAll,String userName,ArrayList psSetValues,ArrayList psSetValueTypes)
    {
        // "OPMAudit" names the dynamic table family; each returned entry's toString is used as the
        // table name.
        List ls = DynamicTableHandler.getInstance().getTables("OPMAudit", startTime,endTime);
        int listSize = ls.size();
        if(listSize==0)
            return null;
        StringBuffer sb = new StringBuffer();
        // With selectAll the result is one count(*) row for getAuditDataCount, and no ordering or
        // paging is added.
        if(selectAll)
        {
            sb.append("select count(*) from ( ");
        }
        else
        {
            sb.append("select * from ( ");
        }

        String qryString;
        for(int i=0;i<listSize;i++)
        {
            qryString = query;
            // replace substitutes every occurrence of the placeholder, which is needed because it
            // also appears inside the join conditions.
            qryString = qryString.replace("%AUDIT_TABLE_NAME%",ls.get(i).toString());
            sb.append(qryString);
            if(i!=listSize-1)
                sb.append(" union all ");
        }
        // MSSQL pages by the RowNum column, while the other branch pages with LIMIT and OFFSET.
        if(isMSSql)
        {
            sb.append(") AuditTableResult");
            if(userName!=null){
                sb.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("AuditTableResult.NAME", userName, psSetValues, psSetValueTypes));
            }
            // Paging is applied only when both bounds are given; for example startIndex "21" and
            // endIndex "40" keep RowNum 21 through 40, inclusive.
            if(!selectAll && (startIndex!=null) && (endIndex!=null))
            {
                sb.append(" where RowNum between ? and ?");
                psSetValues.add(startIndex);
                psSetValueTypes.add(ReportUtil.INT);
                psSetValues.add(endIndex);
                psSetValueTypes.add(ReportUtil.INT);
            }
        }
        else
        {
            sb.append(") AuditTableResult ");
            if(userName!=null){
                sb.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("AuditTableResult.NAME", userName, psSetValues, psSetValueTypes));
            }
            // Without paging values, rows are still ordered newest first but none are left out.
            if(!selectAll && (startIndex!=null) && (viewLength!=null))
            {
                sb.append("ORDER BY TIME DESC limit ? offset ?");
                psSetValues.add(Integer.parseInt(viewLength));
                psSetValueTypes.add(ReportUtil.INT);
                // OFFSET counts from zero while startIndex counts from one; startIndex "21" with
                // viewLength "20" gives LIMIT 20 OFFSET 20, which is rows 21 to 40. Non-numeric
                // values make parseInt throw out of this method.
                psSetValues.add(Integer.parseInt(startIndex)-1);
                psSetValueTypes.add(ReportUtil.INT);
            }
            else
                if(!selectAll)
                    sb.append("ORDER BY TIME DESC");
        }
        return sb.toString();
    }

    /**
     * Runs a query from getCompleteQuery and turns each row into a map of display fields. The
     * column positions follow the select order of getAuditQueryTemplate: 1 USERNAME, 2 device
     * DISPLAYNAME, 3 DESCRIPTION, 4 HOSTADDRESS, 5 TIME, 6 MODULEID, 7 module name, 9
     * CRITICALITYLEVEL. On any error the rows read so far are returned.
     */
    public List getAuditData(String finalQry,ArrayList psSetValues,ArrayList psSetValueTypes)
    {
        ResultSet rs = null;
        PreparedStatement ps = null;
        List ls = new ArrayList();
        try
        {
            // setPSValues must bind psSetValues in the same order the '?' marks were written, or
            // values land in the wrong places.
            ps = NmsUtil.relapi.getPreparedStatement(finalQry);
            ReportUtil.getInstance().setPSValues(ps,psSetValues,psSetValueTypes);
            rs = ps.executeQuery();
            while(rs.next())
            {
                Map hm = new LinkedHashMap();
                // TIME holds the formatted text for display, and LONGTIME keeps the raw
                // milliseconds for sorting or comparing.
                hm.put("TIME",ReportUtil.getInstance().formatDefaultTime(rs.getLong(5)));
                hm.put("LONGTIME",rs.getLong(5));
                hm.put("DESCRIPTION",rs.getString(3));
                hm.put("USERNAME",rs.getString(1));
                String displayNameStr = rs.getString(2);
                if(displayNameStr != null)
                    hm.put("ACTIONNAME",displayNameStr);
                else
                    hm.put("ACTIONNAME","-");
                String clientAddr = rs.getString(4);
                hm.put("CLIENTADDRESS",clientAddr);
                // Addresses longer than 18 characters are cut to their first 15 plus "...", so a
                // 25-character host becomes 18 characters, while the full value stays under
                // CLIENTADDRESS.
                if((clientAddr != null) && (clientAddr.length() > 18)){
                    clientAddr = clientAddr.substring(0,15) + "...";
                }
                hm.put("CLIENTADDRESSSHORT",clientAddr);
                // getLong and getInt return 0 for SQL NULL, so a missing module id or level
                // appears as 0.
                hm.put("MODULEID",rs.getLong(6));
                hm.put("MODULENAME",NmsUtil.GetString(rs.getString(7)));
                hm.put("LEVEL",rs.getInt(9));
                ls.add(hm);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {if(rs != null) {rs.close();}} catch (Exception se) {se.printStackTrace();}
            try {if(ps != null) {ps.close();}} catch (Exception e) {e.printStackTrace();}
        }
        return ls;
    }

    /**
     * Expects a query built with selectAll true, which yields one row whose first column is the
     * count. Returns 0 if there are no rows or on any error.
     */
    public int getAuditDataCount(String finalQry,ArrayList psSetValues,ArrayList psSetValueTypes)
    {
        ResultSet rs = null;
        PreparedStatement ps = null;
        int auditDataCnt = 0;
        ArrayList ls = new ArrayList();
        try
        {
            ps = NmsUtil.relapi.getPreparedStatement(finalQry);
            ReportUtil.getInstance().setPSValues(ps,psSetValues,psSetValueTypes);
            rs = ps.executeQuery();
            // If several rows came back, only the last row's first column would be kept.
            while(rs.next())
            {
                auditDataCnt = rs.getInt(1);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try {if(rs != null) {rs.close();}} catch (Exception se) {se.printStackTrace();}
            try {if(ps != null) {ps.close();}} catch (Exception e) {e.printStackTrace();}
        }
        return auditDataCnt;
    }

    /**
     * Records a user-management operation, looking up its id in
     * OpManagerServerUtil.auditOperations by operation name. An unknown name yields "null", which
     * auditEntryAddRow cannot parse, so the entry is dropped.
     */
    public void userMgmtAuditEntry(String message,int auditLevel,String operation)
    {
        HashMap auditOperations = OpManagerServerUtil.auditOperations;
        Properties auditProps = new Properties();
        auditProps.put("OPERATIONID",auditOperations.get(operation)+"");
        auditProps.put("DESCRIPTION", message);
        auditProps.put("LEVEL", auditLevel);
        auditProps.put("TIME", System.currentTimeMillis() + "");
        // The Integer is not a String, so auditEntryAddRow's getProperty reads it as missing and
        // stores MOID -1.
        auditProps.put("MOID",-1);//since its directly provided not by user.-1 is used instead of null
        // Inside a request, USERNAME and CLIENTADDRESS are left unset so auditEntryAddRow fills
        // them from the request's thread-local properties.
        if(APIThreadLocal.get() == null){//if user not available set these generic values.
            auditProps.put("USERNAME", "System");
            auditProps.put("CLIENTADDRESS", "Central");
        }
        auditEntry(auditProps);
    }

    /**
     * Builds the list once, with the network categories first and then the other device
     * categories. A second call leaves the list unchanged.
     */
    private void setFilterCategories(){

        if(filterCategories == null) {
            setNetworkCategories();
            filterCategories= new ArrayList<String>();
            filterCategories.addAll(networkCategories);
            filterCategories.add("Printer");
            filterCategories.add("Wireless");
            filterCategories.add("UCS");
            filterCategories.add("UPS");
            filterCategories.add("Firewall");
        }

    }

    /**
     * Creates the router and switch list once; setFilterCategories calls this first so it can copy
     * the result.
     */
    private void setNetworkCategories(){
        if(networkCategories==null){
            networkCategories = new ArrayList<String>();
            networkCategories.add("Router");
            networkCategories.add("Switch");
        }
    }

    /**
     * Returns the shared list itself, so a change made by a caller is seen by every later caller.
     */
    public List<String> getFilterCategories(){
        return filterCategories;
    }

    public List<String> getNetworkCategories(){
        return networkCategories;
    }


    /**
     * Looks up the time of a 'webclient.audit.nfa.addDevice' entry for the given device across all
     * audit tables up to now. It returns the formatted time of the first row the database returns,
     * or "-1" when there is none or the query fails.
     */
    public String getDeviceAddedTime(long moid){
        // The range starts at 0, so every audit table is searched, not only the current one.
        List ls = DynamicTableHandler.getInstance().getTables("OPMAudit", 0L,System.currentTimeMillis());
        StringBuffer sb = new StringBuffer();
        sb.append("select TIME from ");
        // With more than one table the per-table selects are joined with UNION ALL inside a
        // derived table; with one table the select names it directly.
        if(ls.size()>1){
            sb.append("(");
            for(int i=0;i<ls.size();i++) {
                if(i != 0) {
                    sb.append(" UNION ALL ");
                }
                sb.append("(select TIME from ").append(ls.get(i)).append(" LEFT JOIN OPERATION on ").append(ls.get(i)).append(".OPERATIONID=OPERATION.OPERATIONID where OPERATION.OPERATIONNAME='webclient.audit.nfa.addDevice' and ");
                sb.append(ls.get(i)).append(".MOID=").append(moid).append(")");
            }
            sb.append(") DeviceAddedTimes"); 
        }
        else {
            sb.append(ls.get(0)).append(" LEFT JOIN OPERATION on ").append(ls.get(0)).append(".OPERATIONID=OPERATION.OPERATIONID where OPERATION.OPERATIONNAME='webclient.audit.nfa.addDevice' and ");
            sb.append(ls.get(0)).append(".MOID=").append(moid);
        }
        ResultSet rs = null;
        // "-1" stays the result when no matching entry exists or the query throws.
        String time = "-1";
        try {
            rs = NmsUtil.relapi.query(sb.toString());
            // Only the first row is read; the query has no ORDER BY, so the database decides which
            // match comes first.
            if(rs.next()){
                time = ReportUtil.getInstance().formatDefaultTime(rs.getLong(1));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(rs != null) {rs.close();}
            } catch (Exception se) {
                se.printStackTrace();
            }
        }
        return time;
    }

    /**
     * Returns the MODULEID values that match the given filters, or null when nothing matches or
     * the query fails. Unlike loadAuditModuleIds it stores nothing.
     */
    public String[] getAuditModuleIds(List<String>productFilters,List<String>moduleFilters){
        String[] moduleIdArray=null;
        try{
            DataObject auditGroupVsOPMModuleDO = getAuditGroupVsOPMModuleDO(productFilters, moduleFilters);
            // An empty result leaves moduleIdArray null, not an empty array.
            if(!auditGroupVsOPMModuleDO.isEmpty()){
                int size = auditGroupVsOPMModuleDO.size(OPMMODULE);
                moduleIdArray = new String[size];
                int position = 0;
                Iterator opmModuleRows = auditGroupVsOPMModuleDO.getRows(OPMMODULE);
                while(opmModuleRows.hasNext()){
                    Row opmModuleRow = (Row)opmModuleRows.next();
                    moduleIdArray[position] = String.valueOf(opmModuleRow.get("MODULEID"));
                    position++;
                }
            }
        }
        catch (DataAccessException e) {
            e.printStackTrace();
        }
        return moduleIdArray;
    }

    /**
     * Checks that every requested module id is one the current user and server may see. The
     * allowed set comes from getProductAndModuleFilters and getAuditModuleIds.
     */
    public boolean isValidModuleId(String[] moduleIds){

        Map<String, List<String>> productAndModuleFilters = AuditUtil.getInstance().getProductAndModuleFilters();

        OpManagerLogger.printLog(1,"AuditUtil.isValidModuleId() productFilters :: "+productAndModuleFilters.get("productFilters")+
                " : moduleFilters : "+productAndModuleFilters.get("moduleFilters"));

        // Ids are compared as strings, so a request id such as "07" does not match a stored 7.
        String auditModuleIds[] = getAuditModuleIds(productAndModuleFilters.get("productFilters"),
                productAndModuleFilters.get("moduleFilters"));

        if (auditModuleIds != null)
        {
        	OpManagerLogger.printLog(1,"AuditUtil.isValidModuleId() From DB Module ids :: "+Arrays.asList(auditModuleIds));
        	OpManagerLogger.printLog(1,"AuditUtil.isValidModuleId() From REQ Module ids :: "+Arrays.asList(moduleIds));
            // containsAll gives true only if every requested id is in the allowed list; an empty
            // request array also gives true.
            return Arrays.asList(auditModuleIds).containsAll(Arrays.asList(moduleIds));
        }
        else
        {
            return false;
        }
    }

    /**
     * Turns APIUtil's filter result, a map of per-device maps, into a map of moid to display name,
     * kept in source order. A null or empty source gives an empty map.
     */
    public LinkedHashMap getFilteredDevices(String filterID) {
        Map filteredDevicesWIthMOID = APIUtil.getInstance().getFilteredDevicesWIthMOID(filterID);
        LinkedHashMap filterDevicesMap = new LinkedHashMap();
        if((filteredDevicesWIthMOID!=null) && !filteredDevicesWIthMOID.isEmpty())
        {
            for(Object key:filteredDevicesWIthMOID.keySet())
            {
                LinkedHashMap valueMap = (LinkedHashMap)filteredDevicesWIthMOID.get(key);
                // A repeated moid overwrites its earlier display name.
                filterDevicesMap.put(valueMap.get("moid"), valueMap.get("displayName"));
            }
        }
        return filterDevicesMap;
    }

    /**
     * Works out which audit groups (productFilters) and module names (moduleFilters) apply to the
     * current edition, user and server role. The lists feed getAuditGroupVsOPMModuleDO, where
     * module names are excluded on server role 1 and included elsewhere.
     */
    public Map<String,List<String>> getProductAndModuleFilters()
    {
        Map<String, List<String>> productModuleFilters = new HashMap<String, List<String>>();
        List<String> productFilters = new ArrayList<String>();
        List<String> moduleFilters = new ArrayList<String>();
        // "general" is always included, so a list is never empty. Names may repeat, which the IN
        // criteria tolerates.
        productFilters.add("general");

        // In these editions the groups depend on the modules enabled for the current user: id 1
        // adds opmanager, 2 adds nfa, 4 adds ncm and 3 adds fwa.
        if ((NmsUtil.isOPMPLUS)
                || (FrameworkUtil.isOPM 
                	&& (FrameworkUtil.getProductContext() != 5) 
                	&& (FrameworkUtil.getProductContext() != 1))
                || (FrameworkUtil.isRMM && (FrameworkUtil.getProductContext() == 1))) {
            Set<Integer> enabledModuleIds = OpManagerServerUtil.getEnabledModuleIds(APIUtil.getInstance().getUserId());
            
            OpManagerLogger.printLog(1,"getProductAndModuleFilters() enabledModuleIds :: "+enabledModuleIds);
            if (enabledModuleIds.contains(1)) {
                productFilters.add("opmanager");
            }
            if (enabledModuleIds.contains(2)) {
                productFilters.add("nfa");
            }
            if (enabledModuleIds.contains(4)) {
                productFilters.add("ncm");
            }
            if (enabledModuleIds.contains(3)) {
                productFilters.add("fwa");
            }
        }

        // The edition flags add their groups whatever the user's enabled modules are.
        if(NmsUtil.isNetFlow)
        {
            productFilters.add("nfa");
            productFilters.add("ncm");
        }

        if(NmsUtil.isFWA)
        {
            productFilters.add("fwa");
        }

        if(NmsUtil.isNCM)
        {
            productFilters.add("ncm");
        }

        // On server role 1 "opmanager" is added, and these module names become the exclusion list
        // applied by getAuditGroupVsOPMModuleDO.
        if(NmsUtil.getServerRole() == 1)
        {
            productFilters.add("opmanager");
            moduleFilters.add("workflow");
            moduleFilters.add("script");
            moduleFilters.add("discovery");
            moduleFilters.add("alarmsuppression");
            moduleFilters.add("filefoldertemplate");
            moduleFilters.add("tools");
            moduleFilters.add("url");
            moduleFilters.add("hardware");
            moduleFilters.add("dowtimescheduler");
            moduleFilters.add("ruleengine");
            moduleFilters.add("windowsservice");
            moduleFilters.add("servicemonitor");
            moduleFilters.add("rdpSettings");
            moduleFilters.add("processtemplate");

        }
        productModuleFilters.put("productFilters", productFilters);
        productModuleFilters.put("moduleFilters", moduleFilters) ;
        return productModuleFilters;
    }

    /**
     * Records an INFO entry with no user, address or device set. auditEntryAddRow takes user and
     * address from the request's thread-local properties and stores MOID -1. Outside a request,
     * the entry is dropped after a log line.
     */
    public void addAuditEntry(String module, String descriptionMsg)
    {
   	    Properties auditProps = new Properties();
  	    Map auditOperations = OpManagerServerUtil.auditOperations;
  	    // An unknown module key gives "null", which makes parseLong fail, so the entry is not
  	    // stored.
  	    auditProps.put("OPERATIONID",auditOperations.get(module)+"");
  	    auditProps.put("TIME", System.currentTimeMillis() + "");                 
  	    auditProps.put("DESCRIPTION", descriptionMsg );
  	    auditProps.put("LEVEL", 3);
  	    // Goes through the singleton, which is this same instance once created, so the
  	    // pre-population skip in auditEntry still applies.
  	    AuditUtil.getInstance().auditEntry(auditProps);
    }
}
