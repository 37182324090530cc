/*
 * Reads and writes interface monitoring settings through the persistence DataAccess API and direct
 * SQL: per-type templates (default values plus utilisation, error and discard thresholds per
 * severity) and each interface's own thresholds. Templates flow from interfaceTemplateData, which
 * builds a DOM element, to applyInterfaceTemplateToProbe, which saves the type and can pass the
 * result to applyToInterfaces and updateThresholdValues for chosen interfaces. checkThresholds
 * tests collected counters against an interface's thresholds and keeps consecutive-crossing counts
 * and raised severities in IntfThresholdSeverity, a row that addIntfThresholdSeverity creates. It
 * then raises or clears alarms and recomputes the interface status in checkAndUpdateSeverity.
 * Other methods add and remove polled data, build the device page's interface rows, and assemble
 * graph series by unioning the archive tables chosen for a time range.
 */
package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.npm.CommonUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDCacheHandler;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDConstants;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDDBUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.relational.CommonPollToRelational;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.GenericUtility;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Singleton holder of the interface-template helpers. The constructor is private, so the instance
 * comes from getInstance. The class has no instance fields, so concurrent callers share only the
 * database and the platform APIs.
 */
public class IntfTemplatesDBUtil {
    
    /**
     * Created lazily, the first time getInstance runs, and guarded by the class lock that
     * getInstance takes.
     */
    private static IntfTemplatesDBUtil handle = null;
	/**
	 * When hourly data is requested, the graph methods compare the requested span with this value.
	 * A span below it gets the short-range table selection, and a longer span gets the bar-chart
	 * tables. Example: a 45-minute span is 2,700,000 ms, which is below 3,600,000.
	 */
	private static final long ONE_HOUR_IN_MILLISECONDS = 60L * 60L * 1000L;
    public static Integer synInteger = new Integer(1);
    public static HashMap<Long,HashMap<String,ArrayList>>  interfaceThreshold = new HashMap<Long,HashMap<String,ArrayList>>();

    /**
     * Synchronized on the class, so two threads making the first call cannot each build an
     * instance. Later calls only read the field under the same lock.
     */
    public static synchronized IntfTemplatesDBUtil getInstance(){
        if(handle == null)
        {
            handle = new IntfTemplatesDBUtil();
        }
        return handle;
    }

    private IntfTemplatesDBUtil(){
    }
    
	/**
	 * Loads every mapped interface type, or only the common ones when showMode is
	 * commonInterfaces, and turns them into the type-keyed map from
	 * extractValuesFromInterfaceTemplatesDO. Returns null only when the query itself failed; an
	 * empty result gives an empty map.
	 */
	public Map getValuesFromInterfaceTemplateDO(String showMode){
        
        DataObject dataObj = getInterfaceTemplateDOFromDB(showMode);
        if(dataObj != null){
            return extractValuesFromInterfaceTemplatesDO(dataObj);
        }
        return null;
    }
    
    /**
     * The type definitions are inner-joined to their ID mapping rows, so a type without a mapping
     * is left out. The defaults and the three per-severity template threshold tables are
     * left-joined, so types without defaults or thresholds still appear. Any exception, including
     * one from a null showMode, is logged and gives null.
     */
    private DataObject getInterfaceTemplateDOFromDB(String showMode){
        try{
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("InterfaceDefinitionTemplate"));
            selQuery.addSelectColumn(new Column("InterfaceDefinitionTemplate","*"));
            selQuery.addSelectColumn(new Column("InterfaceIDMapper","*"));
            selQuery.addSelectColumn(new Column("DefaultTemplateValues","*"));
            selQuery.addJoin(new Join("InterfaceDefinitionTemplate","InterfaceIDMapper",new String[] {"TYPEID"},new String[] {"TYPEID"},Join.INNER_JOIN));
            
            // The extra inner join keeps only the types listed in CommonInterfaceTypes. Any other
            // showMode value returns all mapped types.
            if(showMode.equals("commonInterfaces")){
                selQuery.addJoin(new Join("InterfaceDefinitionTemplate","CommonInterfaceTypes",new String[] {"TYPEID"},new String[] {"TYPEID"},Join.INNER_JOIN));
            }
            
            // DefaultTemplateValues.TYPEID holds the mapper's ID, not the definition's TYPEID, so
            // the defaults hang off InterfaceIDMapper.ID. The template threshold tables in turn
            // match that same value through their ID column.
            selQuery.addJoin(new Join("InterfaceIDMapper","DefaultTemplateValues",new String[] {"ID"},new String[] {"TYPEID"},Join.LEFT_JOIN));
            selQuery.addSelectColumn(new Column("IntfTempUtilThreshold","*"));
            selQuery.addSelectColumn(new Column("IntfTempErrorThreshold","*"));
            selQuery.addSelectColumn(new Column("IntfTempDiscThreshold","*"));
            selQuery.addJoin(new Join("DefaultTemplateValues","IntfTempUtilThreshold",new String[] {"TYPEID"},new String[] {"ID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("DefaultTemplateValues","IntfTempErrorThreshold",new String[] {"TYPEID"},new String[] {"ID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("DefaultTemplateValues","IntfTempDiscThreshold",new String[] {"TYPEID"},new String[] {"ID"},Join.LEFT_JOIN));
            return DataAccess.get(selQuery);
            
        }
        catch(Exception e){
            OpManagerLogger.printLog(1, "Error while fetching InterfaceTemplateDO for showmode "+showMode+" :-IntfTemplatesDBUtil - #ET#  " + e);
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Builds a LinkedHashMap from TYPEID to a Properties per type, in the DataObject's row order.
     * Each Properties holds the type's name, description, image path, default flags and threshold
     * details. Types without an InterfaceIDMapper row are skipped. An exception stops the walk,
     * but the types already done are still returned.
     */
    public Map extractValuesFromInterfaceTemplatesDO(DataObject dataObj){
        
        Iterator intfRows = null;
        Iterator utilRows = null;
        Iterator errRows = null;
        Iterator discRows = null;
        Properties props = null;
        Row tempRows = null;
        Row utilRow = null;
        Row errRow = null;
        Row discRow = null;
        Long typeId = null;
        Row idRow = null;
        Row temp = null;
        List thList = null;
        List utilList = null;
        List errList = null;
        List discList = null;
        Properties prop = null;
        Map toReturn = new LinkedHashMap();
        try{
            intfRows = dataObj.getRows("InterfaceDefinitionTemplate");
            while(intfRows.hasNext()){
                props = new Properties();
                temp = (Row)intfRows.next();
                idRow = dataObj.getRow("InterfaceIDMapper",temp);
                if(idRow == null){
                    continue;
                }
                // This row may be null when the type has no default row. Every property read from
                // it is then left unset rather than failing.
                tempRows = dataObj.getRow("DefaultTemplateValues",idRow);
                props.setProperty("typeId",(typeId=(Long)temp.get("TYPEID")).toString());
                props.setProperty("ifName",(String)temp.get("NAME"));
                props.setProperty("ifDescription",(String)temp.get("DESCRIPTION"));
                props.setProperty("imagePath",(String)temp.get("IMAGEPATH"));
                if(tempRows!=null){
                    props.setProperty("statusPollFT",String.valueOf(tempRows.get("STATUSPOLLFT")));
                }
                // The three threshold tables are filtered by the mapper ID, the same key
                // DefaultTemplateValues uses. Each type therefore sees only its own rows, although
                // the DataObject holds the rows of all types.
                utilRows = dataObj.getRows("IntfTempUtilThreshold",new Criteria(new Column("IntfTempUtilThreshold","ID"),idRow.get("ID"),QueryConstants.EQUAL));
                errRows = dataObj.getRows("IntfTempErrorThreshold",new Criteria(new Column("IntfTempErrorThreshold","ID"),idRow.get("ID"),QueryConstants.EQUAL));
                discRows = dataObj.getRows("IntfTempDiscThreshold",new Criteria(new Column("IntfTempDiscThreshold","ID"),idRow.get("ID"),QueryConstants.EQUAL));
                if(tempRows!=null){
                    props.setProperty("utilThEnable",((Boolean)tempRows.get("UTILTHENABLE")).toString());
                    props.setProperty("errThEnable",((Boolean)tempRows.get("ERRTHENABLE")).toString());
                    props.setProperty("discThEnable",((Boolean)tempRows.get("DISCTHENABLE")).toString());
                    props.setProperty("statusPollEnable",((Boolean)tempRows.get("STATUSPOLLENABLE")).toString());
                    props.setProperty("intfEnable",((Boolean)tempRows.get("INTFENABLE")).toString());
                    props.setProperty("pollInterval",((Long)tempRows.get("POLLINTERVAL")).toString());
                    props.setProperty("failureThreshold",((Long)tempRows.get("FAILURETHRESHOLD")).toString());
                }
                // thresholdDetails is a list of lists: utilisation rows, then error rows, then
                // discard rows, and each kind is added only when it has rows. Example: a type with
                // only error rows gets a one-element list holding the error list, so callers
                // cannot rely on fixed positions.
                thList = new ArrayList();
                utilList = new ArrayList();
                errList = new ArrayList();
                discList = new ArrayList();
                while(utilRows.hasNext()){
                    utilRow = (Row)utilRows.next();
                    prop = new Properties();
                    prop.setProperty("utilThreshold",((Float)utilRow.get("THRESHOLDVALUE")).toString());
                    prop.setProperty("utilSeverity",((Integer)utilRow.get("SEVERITY")).toString());
                    utilList.add(prop);
                    // The rearm value and the threshold type are kept once per type, not per row.
                    // When a kind has several severity rows, the last row read sets them.
                    props.setProperty("utilRearm",((Float)utilRow.get("REARMVALUE")).toString());
                    props.setProperty("utilThType",(String)utilRow.get("THRESHOLDTYPE"));
                    }
                if(!utilList.isEmpty())
                    {
                    thList.add(utilList);
                }
                while(errRows.hasNext()){
                    errRow = (Row)errRows.next();
                    prop = new Properties();
                    prop.setProperty("errorThreshold",((Float)errRow.get("THRESHOLDVALUE")).toString());
                    prop.setProperty("errorSeverity",((Integer)errRow.get("SEVERITY")).toString());
                    errList.add(prop);
                    props.setProperty("errorRearm",((Float)errRow.get("REARMVALUE")).toString());
                    props.setProperty("errorThType",(String)errRow.get("THRESHOLDTYPE"));
                    }
                if(!errList.isEmpty())
                    {
                    thList.add(errList);
                }
                while(discRows.hasNext()){
                    discRow = (Row)discRows.next();
                    prop = new Properties();
                    prop.setProperty("discThreshold",((Float)discRow.get("THRESHOLDVALUE")).toString());
                    prop.setProperty("discSeverity",((Integer)discRow.get("SEVERITY")).toString());
                    discList.add(prop);
                    props.setProperty("discRearm",((Float)discRow.get("REARMVALUE")).toString());
                    props.setProperty("discThType",(String)discRow.get("THRESHOLDTYPE"));
                    }
                if(!discList.isEmpty())
                    {
                    thList.add(discList);
                }
                props.put("thresholdDetails",thList);
                toReturn.put(typeId,props);
            }
        }
        catch(Exception e){
            OpManagerLogger.printLog(1, "Error while creating ArrayList from InterfaceTemplateDO:-IntfTemplatesDBUtil - #ET#  " +e);
            e.printStackTrace();
        }
        return toReturn;
    }
    
    /**
     * Runs the same joins as the listing query, without the common-type filter, narrowed to one
     * TYPEID; returns null on failure. applyInterfaceTemplateToProbe edits and saves the
     * DataObject returned here, so its threshold rows are the template tables' rows.
     */
    public DataObject getInterfaceTemplatesDOForTypeId(Long typeId){
        try{
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("InterfaceDefinitionTemplate"));
            selQuery.addSelectColumn(new Column("InterfaceDefinitionTemplate","*"));
            selQuery.addSelectColumn(new Column("InterfaceIDMapper","*"));
            selQuery.addSelectColumn(new Column("DefaultTemplateValues","*"));
            selQuery.addSelectColumn(new Column("IntfTempUtilThreshold","*"));
            selQuery.addSelectColumn(new Column("IntfTempErrorThreshold","*"));
            selQuery.addSelectColumn(new Column("IntfTempDiscThreshold","*"));
            
            selQuery.addJoin(new Join("InterfaceDefinitionTemplate","InterfaceIDMapper",new String[] {"TYPEID"},new String[] {"TYPEID"},Join.INNER_JOIN));
            selQuery.addJoin(new Join("InterfaceIDMapper","DefaultTemplateValues",new String[] {"ID"},new String[] {"TYPEID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("DefaultTemplateValues","IntfTempUtilThreshold",new String[] {"TYPEID"},new String[] {"ID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("DefaultTemplateValues","IntfTempErrorThreshold",new String[] {"TYPEID"},new String[] {"ID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("DefaultTemplateValues","IntfTempDiscThreshold",new String[] {"TYPEID"},new String[] {"ID"},Join.LEFT_JOIN));

            Criteria crit = new Criteria(new Column("InterfaceDefinitionTemplate", "TYPEID"),typeId,QueryConstants.EQUAL);
            selQuery.setCriteria(crit);
            return DataAccess.get(selQuery);
            
        }
        catch(Exception e){
            OpManagerLogger.printLog(1, "Error while creating InterfaceTemplateDO for typeId :-IntfTemplatesDBUtil - #ET#  " + e);
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Fetches one type with the per-interface threshold tables (IntfUtilThreshold and the like)
     * instead of the template ones, joined on the mapper ID. The defaults join is an inner join
     * here, so a type with no DefaultTemplateValues row yields no rows at all.
     */
    public DataObject getInterfaceTemplatesDOForInterfaceAddition(Long typeId){
        try{
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("InterfaceDefinitionTemplate"));
            selQuery.addSelectColumn(new Column("InterfaceDefinitionTemplate","*"));
            selQuery.addSelectColumn(new Column("InterfaceIDMapper","*"));
            selQuery.addSelectColumn(new Column("DefaultTemplateValues","*"));
            selQuery.addSelectColumn(new Column("IntfUtilThreshold","*"));
            selQuery.addSelectColumn(new Column("IntfErrorThreshold","*"));
            selQuery.addSelectColumn(new Column("IntfDiscThreshold","*"));

            selQuery.addJoin(new Join("InterfaceDefinitionTemplate","InterfaceIDMapper",new String[] {"TYPEID"},new String[] {"TYPEID"},Join.INNER_JOIN));
            selQuery.addJoin(new Join("InterfaceIDMapper","IntfErrorThreshold",new String[] {"ID"},new String[] {"ID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("InterfaceIDMapper","IntfUtilThreshold",new String[] {"ID"},new String[] {"ID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("InterfaceIDMapper","IntfDiscThreshold",new String[] {"ID"},new String[] {"ID"},Join.LEFT_JOIN));
            
            selQuery.addJoin(new Join("InterfaceIDMapper","DefaultTemplateValues",new String[] {"ID"},new String[] {"TYPEID"},Join.INNER_JOIN));
            
            Criteria crit = new Criteria(new Column("InterfaceDefinitionTemplate", "TYPEID"),typeId,QueryConstants.EQUAL);
            selQuery.setCriteria(crit);
            return DataAccess.get(selQuery);
            
        }
        catch(Exception e){
            OpManagerLogger.printLog(1, "Error while creating InterfaceTemplateDO for typeId :-IntfTemplatesDBUtil - #ET#  " + e);
            e.printStackTrace();
        }
        return null;
    }
 
    /**
     * Runs a UNION of two selects that expose the same column aliases. The first gives the
     * interface's own thresholds keyed by MANAGEDOBJECTID.MOID; the second gives the type's
     * template defaults keyed by TYPEID, both under the alias ID. showValuesForInterfaceThreshold
     * tells them apart by comparing ID with the MOID. The caller supplies and closes the
     * connection and must close the returned DataSet; null is returned on failure.
     */
    public DataSet getEditIntfThresholdDObjForInterface(Long moID,Long typeID,Connection conn){
        try{
    		SelectQueryImpl selQuery = new SelectQueryImpl(new Table("MANAGEDOBJECTID"));
    		// The aliases here must line up, position by position, with those of the defaults
    		// select below. A UNION pairs columns by position, and the reader fetches values by
    		// these alias names.
    		selQuery.addSelectColumn(new Column("MANAGEDOBJECTID","MOID","ID"));
            selQuery.addSelectColumn(new Column("IntfCommonThresholdDetails","FAILURETHRESHOLD","FAILURETHRESHOLD"));
        
            selQuery.addSelectColumn(new Column("IntfUtilThreshold","THRESHOLDVALUE","uth"));
            selQuery.addSelectColumn(new Column("IntfUtilThreshold","REARMVALUE","utilrearm"));
        	selQuery.addSelectColumn(new Column("IntfUtilThreshold","THRESHOLDTYPE","utilThType"));
        	selQuery.addSelectColumn(new Column("IntfUtilThreshold","SEVERITY","utilSeverity"));
        
            selQuery.addSelectColumn(new Column("IntfErrorThreshold","THRESHOLDVALUE","eth"));
            selQuery.addSelectColumn(new Column("IntfErrorThreshold","REARMVALUE","errrearm"));
        	selQuery.addSelectColumn(new Column("IntfErrorThreshold","THRESHOLDTYPE","errThType"));
        	selQuery.addSelectColumn(new Column("IntfErrorThreshold","SEVERITY","errorSeverity"));
        
            selQuery.addSelectColumn(new Column("IntfDiscThreshold","THRESHOLDVALUE","dth"));
            selQuery.addSelectColumn(new Column("IntfDiscThreshold","REARMVALUE","discrearm"));
        	selQuery.addSelectColumn(new Column("IntfDiscThreshold","THRESHOLDTYPE","discThType"));
        	selQuery.addSelectColumn(new Column("IntfDiscThreshold","SEVERITY","discSeverity"));
    
            selQuery.addJoin(new Join("MANAGEDOBJECTID","IntfErrorThreshold",new String[] {"MOID"},new String[] {"ID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("MANAGEDOBJECTID","IntfUtilThreshold",new String[] {"MOID"},new String[] {"ID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("MANAGEDOBJECTID","IntfDiscThreshold",new String[] {"MOID"},new String[] {"ID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("MANAGEDOBJECTID","IntfCommonThresholdDetails",new String[] {"MOID"},new String[] {"ID"},Join.LEFT_JOIN));
    
    		Criteria crit = new Criteria(new Column("MANAGEDOBJECTID", "MOID"),moID,QueryConstants.EQUAL);
    		selQuery.setCriteria(crit);
        
            //Defaults
            SelectQueryImpl selTypeQuery = new SelectQueryImpl(new Table("InterfaceDefinitionTemplate"));
            selTypeQuery.addSelectColumn(new Column("InterfaceDefinitionTemplate","TYPEID","ID"));
            selTypeQuery.addSelectColumn(new Column("DefaultTemplateValues","FAILURETHRESHOLD","FAILURETHRESHOLD"));
            
            selTypeQuery.addSelectColumn(new Column("IntfTempUtilThreshold","THRESHOLDVALUE","uth"));
            selTypeQuery.addSelectColumn(new Column("IntfTempUtilThreshold","REARMVALUE","utilrearm"));
            selTypeQuery.addSelectColumn(new Column("IntfTempUtilThreshold","THRESHOLDTYPE","utilThType"));
            selTypeQuery.addSelectColumn(new Column("IntfTempUtilThreshold","SEVERITY","utilSeverity"));
            
            selTypeQuery.addSelectColumn(new Column("IntfTempErrorThreshold","THRESHOLDVALUE","eth"));
            selTypeQuery.addSelectColumn(new Column("IntfTempErrorThreshold","REARMVALUE","errrearm"));
            selTypeQuery.addSelectColumn(new Column("IntfTempErrorThreshold","THRESHOLDTYPE","errThType"));
            selTypeQuery.addSelectColumn(new Column("IntfTempErrorThreshold","SEVERITY","errorSeverity"));
            
            selTypeQuery.addSelectColumn(new Column("IntfTempDiscThreshold","THRESHOLDVALUE","dth"));
            selTypeQuery.addSelectColumn(new Column("IntfTempDiscThreshold","REARMVALUE","discrearm"));
            selTypeQuery.addSelectColumn(new Column("IntfTempDiscThreshold","THRESHOLDTYPE","discThType"));
            selTypeQuery.addSelectColumn(new Column("IntfTempDiscThreshold","SEVERITY","discSeverity"));
            
            selTypeQuery.addJoin(new Join("InterfaceDefinitionTemplate","IntfTempErrorThreshold",new String[] {"TYPEID"},new String[] {"ID"},Join.LEFT_JOIN));
            selTypeQuery.addJoin(new Join("InterfaceDefinitionTemplate","IntfTempUtilThreshold",new String[] {"TYPEID"},new String[] {"ID"},Join.LEFT_JOIN));
            selTypeQuery.addJoin(new Join("InterfaceDefinitionTemplate","IntfTempDiscThreshold",new String[] {"TYPEID"},new String[] {"ID"},Join.LEFT_JOIN));
            selTypeQuery.addJoin(new Join("InterfaceDefinitionTemplate","DefaultTemplateValues",new String[] {"TYPEID"},new String[] {"TYPEID"},Join.LEFT_JOIN));
    
            Criteria crit2 = new Criteria(new Column("InterfaceDefinitionTemplate", "TYPEID"),typeID,QueryConstants.EQUAL);
            selTypeQuery.setCriteria(crit2);
        
            UnionQueryImpl uQry = new UnionQueryImpl(selQuery,selTypeQuery,true);
            uQry.union(selTypeQuery,true);

    		RelationalAPI relApi = RelationalAPI.getInstance();
    		DataSet dataSet = relApi.executeQuery(uQry,conn);
  
            return dataSet;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Loads one interface's MANAGEDOBJECTID row with its own utilisation, error and discard
     * threshold rows and its common threshold details. All of them are left-joined, so the row is
     * returned even when none are set. applyToInterfaces passes the result to
     * updateThresholdValues, which edits and saves it.
     */
    public DataObject getInterfaceTemplateDOForInterface(Long intfId){
        try{
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("MANAGEDOBJECTID"));
            selQuery.addSelectColumn(new Column("MANAGEDOBJECTID","*"));
            
            selQuery.addSelectColumn(new Column("IntfUtilThreshold","*"));
            selQuery.addSelectColumn(new Column("IntfErrorThreshold","*"));
            selQuery.addSelectColumn(new Column("IntfDiscThreshold","*"));
            selQuery.addSelectColumn(new Column("IntfCommonThresholdDetails","*"));
            
            selQuery.addJoin(new Join("MANAGEDOBJECTID","IntfErrorThreshold",new String[] {"MOID"},new String[] {"ID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("MANAGEDOBJECTID","IntfUtilThreshold",new String[] {"MOID"},new String[] {"ID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("MANAGEDOBJECTID","IntfDiscThreshold",new String[] {"MOID"},new String[] {"ID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("MANAGEDOBJECTID","IntfCommonThresholdDetails",new String[] {"MOID"},new String[] {"ID"},Join.LEFT_JOIN));
            

            Criteria crit = new Criteria(new Column("MANAGEDOBJECTID", "MOID"),intfId,QueryConstants.EQUAL);
            selQuery.setCriteria(crit);
            return DataAccess.get(selQuery);
            
        }
        catch(Exception e){
            OpManagerLogger.printLog(1, "Error while creating InterfaceTemplateDO for interface name :-IntfTemplatesDBUtil - #ET#  " + e);
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Inserts the threshold state row that checkThresholds reads, with the three failure counts at
     * zero and every kind at the clear severity. checkThresholds returns early for an interface
     * without this row, so the row must exist before thresholds can raise alarms. Add errors are
     * printed and not rethrown.
     */
    public void addIntfThresholdSeverity(long moid){
         
    	try{
    		                        DataObject doObj = new WritableDataObject();
    	                            Row row = new Row("IntfThresholdSeverity");
    	                            row.set("ID",new Long(moid));
    				row.set("UTILFAILURECOUNT",new Integer(0));
    	                            row.set("UTILTHSEVERITY",new Integer(OpManagerUtil.getInstance().getClearSeverity()));
    	                            row.set("ERRFAILURECOUNT",new Integer(0));
    	                            row.set("ERRTHSEVERITY",new Integer(OpManagerUtil.getInstance().getClearSeverity()));
    	                            row.set("DISCFAILURECOUNT",new Integer(0));
    	                            row.set("DISCTHSEVERITY",new Integer(OpManagerUtil.getInstance().getClearSeverity()));
    			doObj.addRow(row);
    			
    			DataAccess.add(doObj);
    		}
    	catch(DataAccessException dex)
    	    		{
    		dex.printStackTrace();
    		}
     }

    /**
     * Reads one type's defaults and template thresholds and flattens them through
     * extractDefaultValuesFromDO. On a query error, the Properties returned is empty.
     */
    public Properties getDefaultDataForTypeId(Long typeId){
        Properties intfProps = new Properties();
        try{
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("DefaultTemplateValues"));
            selQuery.addSelectColumn(new Column("DefaultTemplateValues","*"));
            selQuery.addSelectColumn(new Column("IntfTempUtilThreshold","*"));
            selQuery.addSelectColumn(new Column("IntfTempErrorThreshold","*"));
            selQuery.addSelectColumn(new Column("IntfTempDiscThreshold","*"));
            
            selQuery.addJoin(new Join("DefaultTemplateValues","IntfTempUtilThreshold",new String[] {"TYPEID"},new String[] {"ID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("DefaultTemplateValues","IntfTempErrorThreshold",new String[] {"TYPEID"},new String[] {"ID"},Join.LEFT_JOIN));
            selQuery.addJoin(new Join("DefaultTemplateValues","IntfTempDiscThreshold",new String[] {"TYPEID"},new String[] {"ID"},Join.LEFT_JOIN));
            
            selQuery.setCriteria(new Criteria(new Column("DefaultTemplateValues","TYPEID"),typeId,QueryConstants.EQUAL));
            
            DataObject dataObj = DataAccess.get(selQuery);
            intfProps = extractDefaultValuesFromDO(dataObj);
        }
        catch(Exception e){
            OpManagerLogger.printLog(1, "Error while fetching default data for typeId :-IntfTemplatesDBUtil - #ET#  " + e);
            e.printStackTrace();
        }
        return intfProps;
        
    }
    
    /**
     * Copies the single default row's settings into props. Up to three threshold rows per kind go
     * into a nested Properties under thresholdDetails, keyed by kind and severity, for example
     * utilThresholdForCritical. If the type has no default row, the first read throws, the error
     * is logged, and props comes back without any values.
     */
    private Properties extractDefaultValuesFromDO(DataObject dataObj){
        
        Iterator utilRows=null;
        Iterator errRows=null;
        Iterator discRows=null; 
        Properties props = new Properties();
        Properties prop = null;
        Row intfRow = null;
        try{
            intfRow = dataObj.getRow("DefaultTemplateValues");
            utilRows = dataObj.getRows("IntfTempUtilThreshold");
            errRows = dataObj.getRows("IntfTempErrorThreshold");
            discRows = dataObj.getRows("IntfTempDiscThreshold");
            
            
            props.setProperty("typeId",((Long)intfRow.get("TYPEID")).toString());
            props.setProperty("pollInterval",((Long)intfRow.get("POLLINTERVAL")).toString());
            props.setProperty("failureThreshold",((Long)intfRow.get("FAILURETHRESHOLD")).toString());
            props.setProperty("intfEnable",((Boolean)intfRow.get("INTFENABLE")).toString());
            // The status-poll flag is stored as spEnable here, while
            // extractValuesFromInterfaceTemplatesDO stores it as statusPollEnable. Callers must
            // use the key of the method they called.
            props.setProperty("spEnable",((Boolean)intfRow.get("STATUSPOLLENABLE")).toString());
            props.setProperty("statusPollFT",String.valueOf(intfRow.get("STATUSPOLLFT")));
            props.setProperty("utilThEnable",((Boolean)intfRow.get("UTILTHENABLE")).toString());
            props.setProperty("errThEnable",((Boolean)intfRow.get("ERRTHENABLE")).toString());
            props.setProperty("discThEnable",((Boolean)intfRow.get("DISCTHENABLE")).toString());

            prop = new Properties();
            // Three passes take at most three rows of each kind, one per severity, and any further
            // rows are ignored. A row whose severity is neither critical nor trouble is filed as
            // attention.
            for(int i=0; i<3; i++){
                if(utilRows.hasNext()){
                    Row utilRow = (Row)utilRows.next();
    
        if(((Integer)utilRow.get("SEVERITY")).intValue() == OpManagerUtil.getInstance().getCriticalSeverity()){
            prop.setProperty("utilThresholdForCritical",((Float)utilRow.get("THRESHOLDVALUE")).toString());
        }
        else if(((Integer)utilRow.get("SEVERITY")).intValue() == OpManagerUtil.getInstance().getTroubleSeverity()){
            prop.setProperty("utilThresholdForTrouble",((Float)utilRow.get("THRESHOLDVALUE")).toString());
        }
        else{
            prop.setProperty("utilThresholdForAttention",((Float)utilRow.get("THRESHOLDVALUE")).toString());
                }     
        // The rearm value and threshold type are shared by all severities of a kind, so the last
        // row read wins.
        props.setProperty("utilRearm",((Float)utilRow.get("REARMVALUE")).toString());
        props.setProperty("utilThType",((String)utilRow.get("THRESHOLDTYPE")));
        }
                if(errRows.hasNext()){
                    Row errRow = (Row)errRows.next();
    
        if(((Integer)errRow.get("SEVERITY")).intValue() == OpManagerUtil.getInstance().getCriticalSeverity()){
            prop.setProperty("errorThresholdForCritical",((Float)errRow.get("THRESHOLDVALUE")).toString());
        }
        else if(((Integer)errRow.get("SEVERITY")).intValue() == OpManagerUtil.getInstance().getTroubleSeverity()){
            prop.setProperty("errorThresholdForTrouble",((Float)errRow.get("THRESHOLDVALUE")).toString());
        }
        else{
            prop.setProperty("errorThresholdForAttention",((Float)errRow.get("THRESHOLDVALUE")).toString());
                }     
        props.setProperty("errorRearm",((Float)errRow.get("REARMVALUE")).toString());
        props.setProperty("errorThType",((String)errRow.get("THRESHOLDTYPE")));
                }
                if(discRows.hasNext()){
                    Row discRow = (Row)discRows.next();
    
        if(((Integer)discRow.get("SEVERITY")).intValue() == OpManagerUtil.getInstance().getCriticalSeverity()){
            prop.setProperty("discThresholdForCritical",((Float)discRow.get("THRESHOLDVALUE")).toString());
        }
        else if(((Integer)discRow.get("SEVERITY")).intValue() == OpManagerUtil.getInstance().getTroubleSeverity()){
            prop.setProperty("discThresholdForTrouble",((Float)discRow.get("THRESHOLDVALUE")).toString());
        }
        else{
            prop.setProperty("discThresholdForAttention",((Float)discRow.get("THRESHOLDVALUE")).toString());
                }     
        props.setProperty("discRearm",((Float)discRow.get("REARMVALUE")).toString());
        props.setProperty("discThType",((String)discRow.get("THRESHOLDTYPE")));
    }
            }
            props.put("thresholdDetails",prop);
                }
        catch(Exception e){
            OpManagerLogger.printLog(1, "Error while fetching default data from InterfaceTemplateDO  :-IntfTemplatesDBUtil - #ET#  " + e);
            e.printStackTrace();
        }
        return props;
        }
    
    /**
     * The argument is matched against DefaultTemplateValues.TYPEID. False comes back when the type
     * has no default row and also when the lookup fails, so callers cannot tell those cases from a
     * disabled status poll.
     */
    public boolean getStatusPollForTypeId(Long intfId){
        DataObject dataObj = null;
        Row intfRow = null;
        boolean status;
        try{
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("DefaultTemplateValues"));
            selQuery.addSelectColumn(new Column("DefaultTemplateValues","*"));            
            selQuery.setCriteria(new Criteria(new Column("DefaultTemplateValues","TYPEID"),intfId,QueryConstants.EQUAL));            
            dataObj = DataAccess.get(selQuery);
            intfRow = dataObj.getRow("DefaultTemplateValues");
            if(intfRow == null){
                return (false);
                }
            else{
                status = ((Boolean)intfRow.get("STATUSPOLLENABLE")).booleanValue();
                return (status);
            }
            
        }
        catch(Exception e){
            OpManagerLogger.printLog(1, "Error while fetching statuspoll for typeId  "+intfId+" :-IntfTemplatesDBUtil - #ET#  " + e);
            e.printStackTrace();
        }
        return false;
        }

    
    /**
     * Flattens a per-interface DataObject into plain properties. For each kind that has a row it
     * sets the threshold value, rearm value and type, and from IntfMonitorValues it sets the poll
     * interval and failure threshold. Each group is set only when its row is present, so callers
     * must expect missing keys. Only the first related row of each table is read.
     */
    public Properties extractValuesForInterface(DataObject dataObj){
        Properties props = new Properties();
        Row idRow = null;
        Row discRow = null;
        Row errRow = null;
        Row utilRow = null;
        Row monitorRow = null;
        try{
           idRow = dataObj.getRow("MANAGEDOBJECTID");
           errRow = dataObj.getRow("IntfErrorThreshold",idRow);
           utilRow = dataObj.getRow("IntfUtilThreshold",idRow);
           discRow = dataObj.getRow("IntfDiscThreshold",idRow);
           monitorRow = dataObj.getRow("IntfMonitorValues",idRow);
           
           if(utilRow != null){
               props.setProperty("utilThreshold",((Float)utilRow.get("THRESHOLDVALUE")).toString());
               props.setProperty("utilRearm",((Float)utilRow.get("REARMVALUE")).toString());
               props.setProperty("utilThType",(String)utilRow.get("THRESHOLDTYPE"));
           }
           if(errRow != null){
               props.setProperty("errorThreshold",((Float)errRow.get("THRESHOLDVALUE")).toString());
               props.setProperty("errorRearm",((Float)errRow.get("REARMVALUE")).toString());
               props.setProperty("errorThType",(String)errRow.get("THRESHOLDTYPE"));
           }
           if(discRow != null){
               props.setProperty("discThreshold",((Float)discRow.get("THRESHOLDVALUE")).toString());
               props.setProperty("discRearm",((Float)discRow.get("REARMVALUE")).toString());
               props.setProperty("discThType",(String)discRow.get("THRESHOLDTYPE"));
           }
           if(monitorRow != null){
               props.setProperty("pollInterval",((Long)monitorRow.get("POLLINTERVAL")).toString());
               props.setProperty("failureThreshold",((Long)monitorRow.get("FAILURETHRESHOLD")).toString());
           }
        }
        catch(Exception e){
            OpManagerLogger.printLog(1, "Error while extracting values from InterfaceTemplateDO:-IntfTemplatesDBUtil - #ET#  " + e);
            e.printStackTrace();
        }
        return props;
    }
 
    /**
     * Walks the UNION result of getEditIntfThresholdDObjForInterface. Rows whose ID equals moid
     * are the interface's own thresholds: they are filed by severity and mark the kind's enable
     * flag true. Other rows are the type defaults and only fill a kind for which the interface has
     * no values of its own, marking its flag false. thresholdDetails maps 1, 2 and 3 to the
     * critical, trouble and attention Properties. The DataSet is always closed here.
     */
    public Properties showValuesForInterfaceThreshold(DataSet dataSet,Long moid){
        
        Properties returnProps = new Properties();
        Properties criticalprops;
        Properties troubleprops;
        Properties attentionprops;
        Map thMap = new HashMap();
    String failureThreshold="";
        try{
            // Each flag is set once the interface has its own row for that kind, and from then on
            // default rows for the kind are ignored.
            boolean utilBool = false,errorBool = false,discBool = false;
            criticalprops = new Properties();
            troubleprops = new Properties();
            attentionprops= new Properties();
            while(dataSet.next())
            {
                if(((Long)dataSet.getValue("ID")).equals(moid))
                {
                    if(dataSet.getValue("uth")!=null){
                        if(((Integer)dataSet.getValue("utilSeverity")).intValue() == OpManagerUtil.getInstance().getCriticalSeverity()){
                            criticalprops.setProperty("utilThreshold",((Float)dataSet.getValue("uth")).toString());

                        }
                        else if(((Integer)dataSet.getValue("utilSeverity")).intValue() == OpManagerUtil.getInstance().getTroubleSeverity()){
                            troubleprops.setProperty("utilThreshold",((Float)dataSet.getValue("uth")).toString());
                        }
                        else if(((Integer)dataSet.getValue("utilSeverity")).intValue() == OpManagerUtil.getInstance().getAttentionSeverity()){
                            attentionprops.setProperty("utilThreshold",((Float)dataSet.getValue("uth")).toString());
                        }
                        returnProps.setProperty("utilRearm",((Float)dataSet.getValue("utilrearm")).toString());
                        returnProps.setProperty("utilThType",(String)dataSet.getValue("utilThType"));
                        returnProps.setProperty("enableIntfUtilTemplate","true");
                        utilBool =true;
                        
                    }
                    if(dataSet.getValue("eth")!=null){
                        if(((Integer)dataSet.getValue("errorSeverity")).intValue() == OpManagerUtil.getInstance().getCriticalSeverity()){
                            criticalprops.setProperty("errorThreshold",((Float)dataSet.getValue("eth")).toString());

                        }
                        else if(((Integer)dataSet.getValue("errorSeverity")).intValue() == OpManagerUtil.getInstance().getTroubleSeverity()){
                            troubleprops.setProperty("errorThreshold",((Float)dataSet.getValue("eth")).toString());
                        }
                        else if(((Integer)dataSet.getValue("errorSeverity")).intValue() == OpManagerUtil.getInstance().getAttentionSeverity()){
                            attentionprops.setProperty("errorThreshold",((Float)dataSet.getValue("eth")).toString());
                        }
                        returnProps.setProperty("errorRearm",((Float)dataSet.getValue("errrearm")).toString());
                        returnProps.setProperty("errorThType",(String)dataSet.getValue("errThType"));
                        returnProps.setProperty("enableIntfErrorTemplate","true");
                        errorBool = true;
                    }
                    if(dataSet.getValue("dth")!=null){
                        if(((Integer)dataSet.getValue("discSeverity")).intValue() == OpManagerUtil.getInstance().getCriticalSeverity()){
                            criticalprops.setProperty("discThreshold",((Float)dataSet.getValue("dth")).toString());

                        }
                        else if(((Integer)dataSet.getValue("discSeverity")).intValue() == OpManagerUtil.getInstance().getTroubleSeverity()){
                            troubleprops.setProperty("discThreshold",((Float)dataSet.getValue("dth")).toString());
                        }
                        else if(((Integer)dataSet.getValue("discSeverity")).intValue() == OpManagerUtil.getInstance().getAttentionSeverity()){
                            attentionprops.setProperty("discThreshold",((Float)dataSet.getValue("dth")).toString());
                        }
                        returnProps.setProperty("discRearm",((Float)dataSet.getValue("discrearm")).toString());
                        returnProps.setProperty("discThType",(String)dataSet.getValue("discThType"));
                        returnProps.setProperty("enableIntfDiscTemplate","true");
                        discBool = true;
                    }
                    if(dataSet.getValue("FAILURETHRESHOLD")!=null)
                    {
                      failureThreshold= ((Long)dataSet.getValue("FAILURETHRESHOLD")).toString();
                    }
                    // The same three Properties objects are put back under 1, 2 and 3 on every own
                    // row. The default branch below fetches them from here and adds to them.
                    thMap.put(1,criticalprops);
                    thMap.put(2, troubleprops);
                    thMap.put(3, attentionprops);
                    continue;
                }
                Properties propForCritical = (Properties)thMap.get(1);
                Properties propForTrouble = (Properties)thMap.get(2);
                Properties propForAttention = (Properties)thMap.get(3);
                // Example: the interface has its own error thresholds but no utilisation ones. The
                // default utilisation rows then fill the severity maps, enableIntfUtilTemplate
                // becomes false, and the default rearm value and type are copied once, guarded by
                // the null check.
                if(!utilBool && dataSet.getValue("uth")!=null){
                    if(((Integer)dataSet.getValue("utilSeverity")).intValue() == OpManagerUtil.getInstance().getCriticalSeverity()){
                        propForCritical.setProperty("utilThreshold",((Float)dataSet.getValue("uth")).toString());

                    }
                    else if(((Integer)dataSet.getValue("utilSeverity")).intValue() == OpManagerUtil.getInstance().getTroubleSeverity()){
                        propForTrouble.setProperty("utilThreshold",((Float)dataSet.getValue("uth")).toString());
                    }
                    else if(((Integer)dataSet.getValue("utilSeverity")).intValue() == OpManagerUtil.getInstance().getAttentionSeverity()){
                        propForAttention.setProperty("utilThreshold",((Float)dataSet.getValue("uth")).toString());
                    }
                    if(returnProps.getProperty("enableIntfUtilTemplate") == null)
                    {
                        returnProps.setProperty("enableIntfUtilTemplate","false");
                        returnProps.setProperty("utilRearm",((Float)dataSet.getValue("utilrearm")).toString());
                        returnProps.setProperty("utilThType",(String)dataSet.getValue("utilThType"));	
                    }
                }
                if(!errorBool && dataSet.getValue("eth")!=null){
                    if(((Integer)dataSet.getValue("errorSeverity")).intValue() == OpManagerUtil.getInstance().getCriticalSeverity()){
                        propForCritical.setProperty("errorThreshold",((Float)dataSet.getValue("eth")).toString());
                    }
                    else if(((Integer)dataSet.getValue("errorSeverity")).intValue() == OpManagerUtil.getInstance().getTroubleSeverity()){
                        propForTrouble.setProperty("errorThreshold",((Float)dataSet.getValue("eth")).toString());
                    }
                    else if(((Integer)dataSet.getValue("errorSeverity")).intValue() == OpManagerUtil.getInstance().getAttentionSeverity()){
                        propForAttention.setProperty("errorThreshold",((Float)dataSet.getValue("eth")).toString());
                    }
                    if(returnProps.getProperty("enableIntfErrorTemplate") == null)
                    {
                        returnProps.setProperty("enableIntfErrorTemplate","false");
                        returnProps.setProperty("errorRearm",((Float)dataSet.getValue("errrearm")).toString());
                        returnProps.setProperty("errorThType",(String)dataSet.getValue("errThType"));	
                    }
                }
                if(!discBool && dataSet.getValue("dth")!=null){
                    if(((Integer)dataSet.getValue("discSeverity")).intValue() == OpManagerUtil.getInstance().getCriticalSeverity()){
                        propForCritical.setProperty("discThreshold",((Float)dataSet.getValue("dth")).toString());
                    }
                    else if(((Integer)dataSet.getValue("discSeverity")).intValue() == OpManagerUtil.getInstance().getTroubleSeverity()){
                        propForTrouble.setProperty("discThreshold",((Float)dataSet.getValue("dth")).toString());
                    }
                    else if(((Integer)dataSet.getValue("discSeverity")).intValue() == OpManagerUtil.getInstance().getAttentionSeverity()){
                        propForAttention.setProperty("discThreshold",((Float)dataSet.getValue("dth")).toString());
                    }
                    if(returnProps.getProperty("enableIntfDiscTemplate") == null)
                    {
                        returnProps.setProperty("enableIntfDiscTemplate","false");
                        returnProps.setProperty("discRearm",((Float)dataSet.getValue("discrearm")).toString());
                        returnProps.setProperty("discThType",(String)dataSet.getValue("discThType"));	
                    }
                }
                
                // A failure threshold from the interface's own rows takes priority. A default row
                // supplies one only while none has been found.
                if("".equals(failureThreshold))
            	failureThreshold = ((Long)dataSet.getValue("FAILURETHRESHOLD")).toString();
                    
		thMap.put(1,propForCritical);
                thMap.put(2, propForTrouble);
                thMap.put(3, propForAttention);
                }
            }
            catch(Exception e){
                OpManagerLogger.printLog(1, "Error while extracting values from InterfaceTemplateDO:-IntfTemplatesDBUtil - #ET#  " + e);
                e.printStackTrace();
            }
        finally{
            try{
                dataSet.close();
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        // The results are added after the finally block. Even after an error, the caller gets
        // whatever was filled in, plus the failure threshold, which may be empty.
        returnProps.put("thresholdDetails",thMap);
    returnProps.setProperty("failureThreshold",failureThreshold);
        return returnProps;
    }
    
    /**
     * Removes the polled data and threshold rows of every interface of the given node. Returns
     * quietly when the poll or topology API is unavailable.
     */
    public void clearInterfacePDs(OpManagerObject opmObj){
        try{
            PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
            TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            if( (pollAPI == null) || (topoAPI == null) ){
                return;
            }
            
            Vector moList = topoAPI.getInterfacesOfNode(opmObj.getName());
            clearPDs(moList,pollAPI);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Works like clearInterfacePDs, but for the node's port objects, found by parentKey equal to
     * the node name and classname PortObject.
     */
    public void clearPortPDs(OpManagerObject opmObj){
        try{
            PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
            TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            if( (pollAPI == null) || (topoAPI == null) ){
                return;
            }
            
            Properties matchCrit = new Properties();
            matchCrit.setProperty("parentKey",opmObj.getName());
            matchCrit.setProperty("classname","PortObject");
            Vector moList = topoAPI.getObjectNamesWithProps(matchCrit);
            
            clearPDs(moList,pollAPI);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * For each managed-object name, fetches the polled data whose parentObj is that name, clears
     * each entry's owner and removes it by key. It then deletes the object's threshold rows
     * through removeAllTemplateDataForInterface(String). An exception for one name is printed, and
     * the loop moves on to the next name.
     */
    private void clearPDs(Vector moList, PollAPI pollAPI){
        String parentObj = null;        
        Enumeration en = moList.elements();
        while(en.hasMoreElements()){
            Properties crit = new Properties();
            parentObj = (String)en.nextElement();
            crit.setProperty("parentObj",parentObj);
            try{
                Vector pollVect = pollAPI.getObjects("PolledData",crit);  
                Enumeration enu = pollVect.elements();
                while(enu.hasMoreElements()){
                    PolledData pd = (PolledData)enu.nextElement();
                    pd.setOwnerName(null);
                    pollAPI.removePoll(pd.getKey());
                }
                
                removeAllTemplateDataForInterface(parentObj);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Calls the two-argument form with addIntfTemplateValues set to true.
     */
    public void addPollForInterfaces(OpManagerObject opmObj){
        addPollForInterfaces(opmObj,true);
    }
    
    /**
     * Adds polled data for each interface of the node that the topology API returns as an
     * SnmpInterface. Other object types are skipped, and so are names that resolve to nothing.
     * Errors end the loop and are printed.
     */
    public void addPollForInterfaces(OpManagerObject opmObj,boolean addIntfTemplateValues){
        TopoAPI topoApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
                PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
                try{
                    Vector interfaceVect = topoApi.getInterfacesOfNode(opmObj.getName());  
                    ManagedObject mo = null;
            
            System.out.println(" This is the interfaceVect for migration "+interfaceVect);
                    Enumeration en = interfaceVect.elements();
                    while(en.hasMoreElements())
            {
                                // The assignment inside the condition both resolves the name and
                                // filters on type, so names resolving to null are skipped.
                                if( ((mo = topoApi.getByName((String)en.nextElement())) != null) && (mo instanceof SnmpInterface) )
                {
                    addPollForInterface((SnmpInterface)mo,opmObj,pollAPI);
                    System.out.println("  added poll for interface "+mo.getName()+" with props"+mo.getProperties());
                               
                                }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
    }
    
    /**
     * Looks up the poll API at call time and passes it on.
     */
    public void addPollForInterface(SnmpInterface snmpIntf,OpManagerObject opmObj){
        addPollForInterface(snmpIntf,opmObj,(PollAPI)NmsUtil.getAPI("PollAPI"));
    }
    
    /**
     * Copies the parent device's address, DNS name, node name and SNMP settings onto the interface
     * before asking the poll API to create its polled data. Polls for the interface therefore use
     * the device's SNMP port, version, community, timeout and retries. Returns at once when
     * NmsUtil.leeEnabled is set, and errors are printed.
     */
    public void addPollForInterface(SnmpInterface snmpIntf,OpManagerObject opmObj,PollAPI pollAPI){
        System.out.println(" Adding poll for the interface "+snmpIntf.getProperties());
        if(NmsUtil.leeEnabled){return;}
        
        try{
            snmpIntf.setParentIp(opmObj.getIpAddress()); 
            snmpIntf.setParentDNS(opmObj.getDnsName());
            snmpIntf.setParentNode(opmObj.getName());
            snmpIntf.setSnmpport(opmObj.getSnmpport());
            snmpIntf.setVersion(opmObj.getVersion());
            snmpIntf.setCommunity(opmObj.getCommunity());
            snmpIntf.setSnmpTimeout(opmObj.getSnmpTimeout());
            snmpIntf.setSnmpRetries(opmObj.getSnmpRetries());
            pollAPI.addPolledDataForMO((ManagedObject)snmpIntf);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Adds polling for an interface only when it has no polled data yet. It returns false when the
     * poll API or topology API is missing, when polled data already exists, when the parent node
     * cannot be found, or on error. It returns true when leeEnabled is set, when the object is not
     * an SnmpInterface, or after adding.
     */
    public boolean addPollForInterface(ManagedObject intfObj)
    {
        if(NmsUtil.leeEnabled){
            return true;
        }
        PollAPI pApi = (PollAPI)NmsUtil.getAPI("PollAPI");
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        if( pApi == null ){ return false; }
        try
        {
            Properties pollProps = new Properties();
            pollProps.setProperty("parentObj",intfObj.getName());
            Vector pds = pApi.getObjects("PolledData", pollProps);

            System.out.println(" THis is the vector with all the polledData for "+intfObj.getName()+" vect "+pds);
            // Any existing polled data with this parentObj counts as already polled, so nothing is
            // added.
            if( (pds!= null) && !pds.isEmpty()){
                return false;
            }
            
            if(topo == null){
                return false;
            }
            if(intfObj instanceof SnmpInterface)
            {
                OpManagerObject parentMO= null;
                parentMO = (OpManagerObject)topo.getByName(((SnmpInterface)intfObj).getParentNode());
                if( parentMO != null){
                    addPollForInterface((SnmpInterface)intfObj,parentMO,pApi);
                }else{
                    return false;
                }
            }
            else
            {
                return true;
            }
            return true;
        }
        catch(Exception e)
        {
            OpManagerLogger.printLog(1, "Error while setting poll active for "+intfObj.getName()+" :-IntfTemplatesDBUtil - #ET#  " + e);
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Each single-kind remove deletes the rows keyed by the given ID from one per-interface table.
     * It then passes a criteria on the same table and ID to MonitorNotifier with the fixed code
     * 338.
     */
    public void removeAllUtilDataForInterface(long typeId){
        deleteDataFromDBForTypeId(typeId,"IntfUtilThreshold");
        sendDeleteCriteria(typeId, "IntfUtilThreshold");
    }
    
    public void removeAllErrorDataForInterface(long typeId){
        deleteDataFromDBForTypeId(typeId,"IntfErrorThreshold");
        sendDeleteCriteria(typeId, "IntfErrorThreshold");
    }
    
    public void removeAllDiscDataForInterface(long typeId){
        deleteDataFromDBForTypeId(typeId,"IntfDiscThreshold");
        sendDeleteCriteria(typeId, "IntfDiscThreshold");
    }
    
    /**
     * Clears all three kinds, one table at a time, each database delete followed by its
     * notification. applyToInterfaces and the name-based overload pass an interface's MOID, the
     * value these per-interface tables hold in ID, as their joins on MANAGEDOBJECTID.MOID show.
     */
    public void removeAllTemplateDataForInterface(long typeId){
        deleteDataFromDBForTypeId(typeId,"IntfUtilThreshold");
        sendDeleteCriteria(typeId, "IntfUtilThreshold");
        deleteDataFromDBForTypeId(typeId,"IntfErrorThreshold");
        sendDeleteCriteria(typeId, "IntfErrorThreshold");
        deleteDataFromDBForTypeId(typeId,"IntfDiscThreshold");
        sendDeleteCriteria(typeId, "IntfDiscThreshold");
    }
    
    /**
     * @param intfName
     */
    public void removeAllTemplateDataForInterface(String intfName){
    	// An unknown name gives a null ID, and nothing is deleted.
    	Long typeId = MODBUtil.getInstance().getIdForMOName(intfName);
    	if(typeId == null){
    		return;
    	}
    	removeAllTemplateDataForInterface(typeId.longValue());
    }
    
    /**
     * Builds the criteria ID = typeId on the given table and hands it to MonitorNotifier with the
     * fixed code 338.
     */
    private void sendDeleteCriteria(Long typeId,String tableName){
        MonitorNotifier.sendDeleteCriteria(new Criteria(new Column(tableName,"ID"),typeId,QueryConstants.EQUAL),338);
    }
    
    /**
     * Deletes every row of tableName whose ID column equals the value. Failures are logged and not
     * rethrown, so the remove methods still send their notification afterwards.
     */
    public void deleteDataFromDBForTypeId(Long typeId,String tableName){
        try{
            NmsUtil.relapi.execute("delete from "+tableName+" where ID="+typeId);
        }
        catch(Exception e){
            OpManagerLogger.printLog(1, "Error while deleting data from "+tableName+" for typeId- "+typeId+" :-IntfTemplatesDBUtil - #ET#  " + e);
            e.printStackTrace();
        }
    }
    
    /**
     * Lookup errors are logged and give null.
     */
    public ManagedObject getMOForNameString(String intfName){
        try{
            return (NmsWrapperUtil.getTopoAPI().getByName(intfName));
        }
        catch(Exception e){
            OpManagerLogger.printLog(1, "Error while getting MO for InterfaceName "+intfName+":-IntfTemplatesDBUtil - #ET# "+ e);
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Calls the full form with sub-interfaces and unmanaged interfaces included.
     */
    public List getMODetailsForIDs(String moIDs){
        return getMODetailsForIDs(moIDs,false,false);
    }
    
    /**
     * TopoDBUtil expands moIDs into one placeholder per ID and a matching list of LONG values, so
     * the IN list is bound rather than concatenated. ignoreSubInterface switches to a join with
     * SnmpInterface that keeps only rows with ISSUBINTERFACE 'false'. manage appends
     * MANAGED='true'. executeIntfQuery turns the rows into maps.
     */
    public List getMODetailsForIDs(String moIDs,boolean ignoreSubInterface,boolean manage){
        String sqlQuery;
        ArrayList psStmtValues = new ArrayList();//No i18n
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();//No i18n
        if(ignoreSubInterface){
            sqlQuery = "select mo.NAME,MANAGED,STATUSPOLLENABLED,STATE,MOID,FAILURETHRESHOLD from " +//No i18n
                "ManagedObject mo JOIN SnmpInterface sn ON sn.NAME=mo.NAME AND sn.ISSUBINTERFACE='false' where MOID in ("+TopoDBUtil.getInstance().getQuesCommasforPS(moIDs)+")";//No i18n
            TopoDBUtil.getInstance().addPsValueTypeForList(moIDs, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }
        else{
            sqlQuery = "select NAME,MANAGED,STATUSPOLLENABLED,STATE,MOID,FAILURETHRESHOLD from ManagedObject where MOID in ("+TopoDBUtil.getInstance().getQuesCommasforPS(moIDs)+")";//No i18n
            TopoDBUtil.getInstance().addPsValueTypeForList(moIDs, psStmtValues, psStmtValTypes, TopoDBUtil.LONG);
        }
        if(manage){
            sqlQuery += " AND MANAGED='true'";//No i18n
        }
        return executeIntfQuery(sqlQuery, psStmtValues, psStmtValTypes);
    }
    
    public List getMODetailsForIntfType(String typeID){
        return getMODetailsForIntfType(typeID, false, false);
    }
    
    /**
     * Selects interfaces whose SnmpInterface.PHYSMEDIA equals the template TYPEID. The type ID is
     * bound as the single placeholder. The query has no WHERE clause, so each optional condition
     * extends the ON clause of the last inner join, which filters the rows in the same way.
     */
    public List getMODetailsForIntfType(String typeID,boolean ignoreSubInterface,boolean manage){
        String sqlQuery = "select si.NAME as NAME,MANAGED,STATUSPOLLENABLED,STATE,MOID,FAILURETHRESHOLD from " +//No i18n
                    "InterfaceDefinitionTemplate idt INNER JOIN SnmpInterface si "+//No i18n
                    "ON  si.PHYSMEDIA=idt.TYPEID and TYPEID=? INNER JOIN ManagedObject "+//No i18n
                    "mo on si.NAME=mo.NAME ";//No i18n
        ArrayList psStmtValues = new ArrayList();//No i18n
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();//No i18n
        // A non-numeric typeID throws NumberFormatException to the caller before any query runs.
        psStmtValues.add(Long.valueOf(typeID));
        psStmtValTypes.add(TopoDBUtil.LONG);
        if(ignoreSubInterface){
            sqlQuery += " AND si.ISSUBINTERFACE='false'";//No i18n
        }
        if(manage){
            sqlQuery += " AND mo.MANAGED='true'";//No i18n
        }
        return executeIntfQuery(sqlQuery, psStmtValues, psStmtValTypes);
    }
    
    /**
     * Runs the prepared query and maps each row to intfName, managed, statusPoll, state, moid and
     * failureThreshold. managed and statusPoll stay strings, so callers compare them with "true".
     * A row that fails to map is printed and skipped, and a failing query gives an empty list.
     */
    public List executeIntfQuery(String sqlQuery,ArrayList psStmtValues,ArrayList<Integer> psStmtValTypes){
        ResultSet rs = null;
        PreparedStatement ps = null;
        List intfList = new ArrayList(50);
        
        try{
            rs = TopoDBUtil.getInstance().getResultSet(ps, sqlQuery, psStmtValues, psStmtValTypes);
            while(rs.next()){
                try{
                    Map intfDetails = new HashMap(6);
                    intfDetails.put("intfName", rs.getString("NAME"));//No i18n
                    intfDetails.put("managed", rs.getString("MANAGED"));//No i18n
                    intfDetails.put("statusPoll", rs.getString("STATUSPOLLENABLED"));//No i18n
                    intfDetails.put("state", Integer.valueOf(rs.getInt("STATE")));//No i18n
                    intfDetails.put("moid", Long.valueOf(rs.getLong("MOID")));//No i18n
                    intfDetails.put("failureThreshold", Integer.valueOf(rs.getInt("FAILURETHRESHOLD")));//No i18n
                    intfList.add(intfDetails);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return intfList;
    }
    
    /**
     * Builds a comma-separated, single-quoted list of all WAN type IDs for an SQL IN clause; for
     * example, TYPEIDs 6 and 23 give '6','23'. The trailing comma is cut at the last comma. With
     * no rows there is no comma, so substring throws, the error is logged, and the empty string is
     * returned.
     */
    public String getAllWANTypes(){
    	String idString = "";
    	try{
    		SelectQueryImpl selQuery = new SelectQueryImpl(new Table("WANIntfTypes"));
    		selQuery.addSelectColumn(new Column("WANIntfTypes","*"));
    		DataObject dataObj = DataAccess.get(selQuery);
            Iterator wanRows = dataObj.getRows("WANIntfTypes");
            while(wanRows.hasNext()){
            	Row wanRow = (Row)wanRows.next();
            	idString += "'"+((Long)wanRow.get("TYPEID")).toString()+"',";
            }
            idString = idString.substring(0,idString.lastIndexOf(","));
    	}
    	catch(Exception e){
    		OpManagerLogger.printLog(1, "Error while fetching wanTypes:-IntfTemplatesDBUtil - #ET#  " + e);
            e.printStackTrace();
    	}
    	return idString;
    }

    
    /**
     * True only when WANIntfTypes has a row for typeId. Lookup failures also give false.
     */
    public boolean isWANType(Long typeId){
        try{
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("WANIntfTypes"));
            selQuery.addSelectColumn(new Column("WANIntfTypes","*"));            
            selQuery.setCriteria(new Criteria(new Column("WANIntfTypes","TYPEID"),typeId,QueryConstants.EQUAL));            
            DataObject dataObj = DataAccess.get(selQuery);
            Row intfRow = dataObj.getRow("WANIntfTypes");
            if(intfRow == null){
                return false;
            }
            else{
                return true;
            }            
        }
        catch(Exception e){
            OpManagerLogger.printLog(1, "Error while fetching wan type for typeId  "+typeId+" :-IntfTemplatesDBUtil - #ET#  " + e);
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Calls the full form with a throwaway summary map.
     */
    public Vector getInterfaceData(OpManagerObject opmObj)
    {
	    return getInterfaceData(opmObj,new HashMap());
	}
    
    /**
     * Builds one Properties per interface of the device for the device page, ordered by ifIndex,
     * and fills toRet with interfaceCount, downCount and the rows as a List. The SQL joins each
     * interface with its managed object, its IP address row (which restricts it to this device),
     * its type template and its latest performance sample.
     */
    public Vector getInterfaceData(OpManagerObject opmObj,Map toRet){

        HashMap interfaceMap = new HashMap();
        Map netflowMap = CommonUtil.netflowInterfaceMap;
        Properties opmProp = opmObj.getProperties();
        String routDisplayName =  (String) opmProp.get("displayName"); 

        // NetFlow data is looked up first by the device's display name in lower case, then by its
        // IP address. The resulting map is keyed by ifIndex strings, and an interface whose index
        // it contains is marked nfEnabled.
        if(netflowMap.containsKey(routDisplayName.toLowerCase())){

            interfaceMap =  (HashMap)netflowMap.get(routDisplayName.toLowerCase());

        }else if(netflowMap.containsKey(opmObj.getIpAddress())){
                interfaceMap = (HashMap)netflowMap.get(opmObj.getIpAddress());
        }

       // The latest sample comes from the raw table when one is configured, otherwise from the
       // hourly table.
       String table = IntfDataTableHandler.getInstance().getIfHCRaw();
       if(table == null)
            table = IntfDataTableHandler.getInstance().getIfHCHourly();
     
      Vector toRetVect = new Vector();
      ResultSet rs = null;
      PreparedStatement ps =null;

      // The PerfData subquery finds the maximum COLLECTIONTIME in the chosen table for each
      // interface of this device, then joins back to fetch that row, so each interface carries
      // only its latest sample. Interfaces without samples keep null traffic columns through the
      // left join. Both placeholders take the device name.
      String query = "select IFINDEX, PHYSMEDIA,IFDESCR, IFSPEEDIN, IFSPEEDOUT, IFNAME,IFADMINSTATUS,IFOPERSTATUS,si.NAME,DISPLAYNAME,STATUS,STATE, "+
     "DELTATIME,INOCTETS,OUTOCTETS,ERRORS,MOID,TYPE,iftempl.NAME,iftempl.IMAGEPATH,si.ISSUBINTERFACE,mo.MANAGED from SnmpInterface si INNER JOIN ManagedObject mo "+
     "ON si.NAME=mo.NAME INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME and  ipa.parentnode=? LEFT JOIN  InterfaceDefinitionTemplate iftempl ON "+//No i18n
     "si.PHYSMEDIA=iftempl.TYPEID LEFT JOIN (select PERFID,DELTATIME,INOCTETS,OUTOCTETS,(INERRORS+OUTERRORS) as ERRORS,COLLECTIONTIME from "+//No i18n
     "(select ID as PERFID,MAX(COLLECTIONTIME) as COLTIME from ManagedObject mo, IpAddress ipa,"+table+"  rawT where mo.NAME=ipa.NAME and ipa.PARENTNODE=? "+//No i18n
     "and mo.MOID=rawT.ID group by ID) as PerfData1 INNER JOIN  "+table+" as comm ON PERFID=ID and COLTIME=COLLECTIONTIME) as PerfData ON MOID=PERFID order by IFINDEX";//No i18n

    
      System.out.println(" THis is the query for getting interface data in device page "+query);

      boolean isDeviceManaged = true;
    boolean needPollingStatus = false; 
    Map<String,Long>dcmStatusMap = null;
    DeviceCache moCache= DeviceCacheHandler.getInstance().getDevice(opmObj.getName());
    // Device states 4 and 5 in the device cache mark the device as not managed for the
    // polling-status column.
    if(moCache != null && (moCache.getState().intValue() == 4 || moCache.getState().intValue() == 5)){
        isDeviceManaged = false;
    }
    // Polling status is shown only for devices not monitored by an agent, and only when the column
    // is switched on. Per-interface codes are fetched only when the device is managed and has
    // failed polled data while DCM is disabled.
    if(!APIUtil.getInstance().isAgentMonitoredDevice(opmObj.getName()) && FailedPDConstants.showPollingStatusColumn){
    	if(isDeviceManaged && FailedPDCacheHandler.isDeviceHavingFailedPDsWhenDCMDisabled(opmObj.getName())){
    		dcmStatusMap = FailedPDDBUtil.getInstance().getDeviceInterfacesStatus(opmObj.getName());
    	}
    	needPollingStatus = true;
    }

      int downCount = 0;
      try{
          NmsUtil.relapi.getConnectionPool();
          ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
          ps.setString(1,opmObj.getName());
          ps.setString(2,opmObj.getName());

          rs = APIDBUtil.getInstance().getResultSet(ps);

          while(rs.next()){

        Properties rowData = new Properties();

        String ifIndex=rs.getString(1);

        rowData.setProperty("nfEnabled", "false");
        if(interfaceMap !=null && interfaceMap.containsKey(ifIndex)){
            rowData.setProperty("nfEnabled", "true");
        }
        
        rowData.setProperty("ifIndex", ifIndex);
            // ifIndexNum holds a numeric copy for sorting. A non-numeric IFINDEX throws, which
            // ends the loop through the outer catch and returns the rows built so far.
            rowData.put("ifIndexNum", Long.parseLong(ifIndex));
            

            String ifTypeString = rs.getString(19);
        String imagePath = rs.getString(20);

        // An interface with no matching template row gets the generic icon and NA. Otherwise the
        // stored image path has its /webclient/devices prefix rewritten to /apiclient/ember.
        if(ifTypeString == null || imagePath == null){
            rowData.setProperty("imagePath", "/apiclient/ember/images/intfTypes/anonIfType.gif");
            rowData.setProperty("ifType", "NA");
        }
        else{
            rowData.setProperty("imagePath", imagePath.replace("/webclient/devices", "/apiclient/ember"));
            rowData.setProperty("ifType", ifTypeString);
        }

        String ifDesc = rs.getString(3);
        
        getInterfaceOrPortTypeStringFromIfDesc(ifDesc, rowData);
        
        long inSpeed = rs.getLong(4);
        long outSpeed = rs.getLong(5);
        
        rowData.setProperty("inSpeed", OpManagerUtil.getInstance().formatIfSpeed((double) inSpeed));
        rowData.setProperty("outSpeed", OpManagerUtil.getInstance().formatIfSpeed((double) outSpeed));
        
        int adminStat = rs.getInt(7);
        rowData.setProperty("ifAdminStatus", String.valueOf(adminStat));
        
        int operStat = rs.getInt(8);
        rowData.setProperty("ifOperStatus", String.valueOf(operStat));
        
        String intfName = rs.getString(9);
        // MANAGED is read by column name, while the other columns are read by their position in
        // the select list.
        boolean isInterFaceManaged = rs.getBoolean("MANAGED");
        rowData.setProperty("name",intfName);

        // The checks run in order: a device that is not managed gives 11, an interface that is not
        // managed gives 15, then the device's per-interface code if one was fetched, and 0
        // otherwise.
        if(needPollingStatus){
        	String dcmString = null;
        	if(!isDeviceManaged){
        		dcmString = String.valueOf(11);
        	}else if(!isInterFaceManaged){
        		dcmString = String.valueOf(15);
        	}else if(dcmStatusMap!=null && dcmStatusMap.containsKey(intfName)){
        		dcmString = dcmStatusMap.get(intfName).toString();
        	}else{
        		dcmString = String.valueOf(0);
        	}
        	rowData.setProperty("pollingStatus",dcmString);
        }

        String displayName = rs.getString(10);
        // Keeps a copy trimmed with the limit 25 for narrow display, next to the full display
        // name.
        rowData.setProperty("trimmedDispName",OpManagerDBUtil.getInstance().trimName(displayName, 25));
        rowData.setProperty("displayName",displayName);

        int status = rs.getInt(11);
        
        // Every status other than 5, the value getInterfaceSeverity labels Clear, is counted in
        // downCount.
        if(status != 5) {
      	  downCount ++;
        }
        
        rowData.setProperty("statusString", SeverityInfo.getInstance().getName(status));
        String bgColor       = GenericUtility.getHtmlColor(GenericUtility.getColor( (status)+""));
        // A missing colour, the text null or a blank value falls back to grey 808080.
        if (bgColor == null || bgColor.trim().equals("null") || bgColor.trim().equals("")) {
            bgColor = "808080";
        }
        rowData.setProperty("bgColor",bgColor);
        rowData.setProperty("status",status+"");

        rowData.setProperty("statusNum",rowData.getProperty("status"));
        rowData.setProperty("statusStr",NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));

        int state = rs.getInt(12);

        long deltaTime = rs.getLong(13);
        String inTraffic = rs.getString(14);
        String outTraffic = rs.getString(15);
        
        // Traffic is octets over DELTATIME converted to bits per second, then shown with its share
        // of the interface speed. Example: 7,500,000 octets over 60,000 ms gives 1,000,000 bps,
        // which is 1% of an inSpeed of 100,000,000.
        if(inTraffic != null && !inTraffic.equals("null")) {
      	  double inTraf = calculateValueForTraffic(Long.parseLong(inTraffic), deltaTime);
      	  inTraffic = OpManagerUtil.getInstance().formatIfSpeed(inTraf) + " ("+ (OpManagerServerUtil.roundOff(calculatePercentForUtilisation(inTraf,inSpeed)))+"%)" ;
          rowData.setProperty("inTraffic",inTraffic);
        }
        else {
            rowData.setProperty("inTraffic","NA");
        }
        
        if(outTraffic != null && !outTraffic.equals("null")) {
      	  double outTraf = calculateValueForTraffic( Long.parseLong(outTraffic), deltaTime);
      	  outTraffic = OpManagerUtil.getInstance().formatIfSpeed( outTraf) + " (" +(OpManagerServerUtil.roundOff(calculatePercentForUtilisation(outTraf,outSpeed)))+"%)";
            rowData.setProperty("outTraffic",outTraffic);
        }
        else {
            rowData.setProperty("outTraffic","NA");
        }
        
        // Errors are the in-plus-out error count of the latest sample, shown as stored rather than
        // as a rate.
        String errors = rs.getString(16);
        if(errors != null && !errors.equals("null")) {
      	  rowData.setProperty("errors",errors);
        }
        else {
            rowData.setProperty("errors","NA");
        }
        
        rowData.setProperty("moid",rs.getString(17));
        rowData.setProperty("type",rs.getString(18));

        rowData.setProperty("isSubInterface",rs.getString(21));

        toRetVect.add(rowData);
          }
      }catch(Exception e){
    	  e.printStackTrace();
      }
      finally{
          OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
      }


      // The list copies the Vector's elements, so later changes to either container do not affect
      // the other, though both hold the same Properties objects.
      List ifList = Collections.list(toRetVect.elements());
      toRet.put("interfaceCount", ifList.size()+"");
      toRet.put("downCount", downCount+"");
      toRet.put("interfaces", ifList);

      return toRetVect;
    }
    
    /**
     * Returns traffic as a percentage of speed, clamped to the range 0 to 100; a speed of 0 gives
     * 0. Example: 150,000,000 bps on a 100,000,000 bps link computes 150, which is clamped to 100.
     */
    public double  calculatePercentForUtilisation(double trafficVal,long speed){
	    double val =0.0;
	    if(speed!=0){
	      val = (trafficVal*100)/speed;
	    }
	    val = (val<0.0)?0.0:((val>100.0)?100.0:val);
		   return val;
	  }
    
  /**
   * Turns an octet count over a period in milliseconds into bits per second, computed as octets ×
   * 8 × 1000 / deltaTime. Example: 125,000 octets over 1,000 ms gives 1,000,000. A zero period
   * gives 0, and negative results are raised to 0.
   */
  public double calculateValueForTraffic(long octets, long deltaTime) {
	      double val=0.0;
	      
	      if(deltaTime != 0) {
	              val = (octets * 8.0 * 1000)/deltaTime; //convert to bits as well (network speed is always in bits)
	      }
	      val = (val<0.0)?0.0:val;
	      return val;
	  }
  
  /**
   * Gives a per-second rate of a packet count over a period in milliseconds; for example, 30
   * packets over 60,000 ms gives 0.5. A zero period and negative results both give 0.
   */
  public double calculateErrorDiscardValue(long packets, long deltaTime) {
	      double val=0.0;
	      
	      if(deltaTime != 0) {
	              val = (packets*1000.0)/deltaTime; 
	      }
	      val = (val<0.0)?0.0:val;
	      return val;
  }
  
  /**
   * Sets RouterPortType from the description's prefix only. Ethernet or ethernet gives Eth, and
   * Serial or serial gives Serial. Anything else gives the empty string, including FastEthernet0/1
   * and a null description.
   */
  public void getInterfaceOrPortTypeStringFromIfDesc(String desc, Properties prop) {
      String RouterPortType = "";                  
      if(desc == null){
          prop.setProperty("RouterPortType", RouterPortType);
          return;
      }
      if(desc.startsWith("Ethernet") || desc.startsWith("ethernet") ){
          RouterPortType = "Eth";
      }
      else if(desc.startsWith("Serial") || desc.startsWith("serial")) {
          RouterPortType = "Serial";
      }
      prop.setProperty("RouterPortType", RouterPortType);
  }
  /**
   * Splits the rows from getDataAsArrayList into parallel Times, Values, minValues and maxValues
   * arrays, converting each long value to Double. Returns null, not an empty Properties, when no
   * rows were found.
   */
  public Properties getCollectedDataForDevice(Properties props, long startTime, long endTime,String instance, String pollId, String graphName){

	    Properties prop=null;
	    List valuesList = getDataAsArrayList(props, startTime, endTime, instance, pollId, graphName);
	    Long[] timeArr = new Long[valuesList.size()];
	    Double[] valueArr = new Double[valuesList.size()];
	    Double[] maxArr = new Double[valuesList.size()];
	    Double[] minArr = new Double[valuesList.size()];
	    int i=0;
	    for (Iterator enu = valuesList.iterator(); enu.hasNext();) {
	        // Each element is the four-slot Long array built by getDataArrayFromTableName, holding
	        // time, value, minimum and maximum in that order.
	        Long values[] = new Long[4];
	        values = (Long[])enu.next();
	        timeArr[i]= values[0];
	        valueArr[i] =  Double.valueOf(values[1] + "");
	        minArr[i] =   Double.valueOf(values[2] + "");
	        maxArr[i] =   Double.valueOf(values[3] + "");
	        i++;
	    }
	    if ( (timeArr.length > 0) && (valueArr.length>0) ){
	        prop = new Properties();
	        prop.put("Times", timeArr);
	        prop.put("Values", valueArr);
	        prop.put("maxValues", maxArr);
	        prop.put("minValues", minArr);


	    }


	    return prop;

	}
  
  /**
   * Returns rows of [time, value, min, max] for one poll ID between startTime and endTime. They
   * are read from every hourly statistics table covering the range or, if there are none, from the
   * daily ones. A pollId that does not parse as a long gives an empty list.
   */
  public List getDataAsArrayList(Properties props, long startTime, long endTime,String instance, String pollId, String graphName) {
	    List valuesList = new ArrayList();

	    // A start of -1 means midnight today. An end of -1 means now, whether or not the start
	    // was given.
	    if(startTime == -1){

	        // The hour, minute and second setters work in the JVM's default time zone.
	        Date today = new Date();
	        today.setHours(0);
	        today.setMinutes(0);
	        today.setSeconds(0);
	        startTime = today.getTime();

	    }
	    if(endTime == -1){
	        endTime = System.currentTimeMillis();
	    }

	    String index=props.getProperty("index");
	    String MONAME=props.getProperty("nameOfTheMO");
	    long pollIdValue;
	    try {
	        pollIdValue = Long.parseLong(pollId.trim());
	    }
	    catch(Exception e) {
	        e.printStackTrace();
	        return valuesList;
	    }
	    String condition = "TTIME>= "+startTime+" and TTIME <= "+endTime+" and pollid ="+pollIdValue;
	    // Single quotes in the instance are doubled before it is put into the condition.
	    if(instance!=null) condition += " and instance='"+instance.replace("'", "''")+"'";

	    // Tables are read in the order the handler returns them, and each table's rows are
	    // appended in TTIME order. The combined list is therefore time-sorted only when the tables
	    // themselves come in time order.
	    ArrayList tableList = (ArrayList)DynamicTableHandler.getInstance().getTables("STATSDATA_HOURLY",startTime,endTime);

	    System.out.println(" This is the tableList for the pollID "+pollId);
	  if(tableList.isEmpty()){
	      tableList = (ArrayList)DynamicTableHandler.getInstance().getTables("STATSDATA_DAILY",startTime,endTime);
	    }

	    for (Iterator enu = tableList.iterator(); enu.hasNext();) {
	        String tableName = (String)enu.next();
	        getDataArrayFromTableName(tableName, condition, valuesList);
	    }
	    return valuesList;
	}
  
  /**
   * Appends to valuesList instead of returning a list, so several tables can fill one list.
   * BigDecimal values are cut to long, dropping any fraction. An error stops reading this table
   * but keeps the rows already added.
   */
  public void getDataArrayFromTableName(String tableName,String condition, List valuesList) {
	    ResultSet rs = null;
	    PreparedStatement ps = null;

	    try {
	            String query = "select TTIME, VAL, MINVALUE, MAXVALUE from " + tableName + " where " + condition + "  order by TTIME";

	            System.out.println(" THis is the old data fetching for tableName "+tableName+" with query "+query);
	            ps = NmsUtil.relapi.getPreparedStatement(query);
	            rs = NmsUtil.relapi.executeQuery(ps);
	            while(rs.next()) {
	                Long[] valArr = new Long[4];
	                valArr[0] = new Long(rs.getBigDecimal("TTIME").longValue());
	                valArr[1] = new Long(rs.getBigDecimal("VAL").longValue());
	                valArr[2] = new Long(rs.getBigDecimal("MINVALUE").longValue());
	                valArr[3] = new Long(rs.getBigDecimal("MAXVALUE").longValue());
	                valuesList.add(valArr);
	            }



	    } catch(Exception e) {
	            e.printStackTrace();
	    } finally {
	            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
	    }
	}
  
  /**
   * @return TRUE if any interface stats polled data is present
   */
  public boolean isStatsPolledDataTableEmpty() {
      return isStatsPolledDataTableEmpty(null);
   }
  
  /**
   * @param deviceName device to restrict the check to; all devices if null or empty
   * @return TRUE if any interface stats polled data is present
   */
  public boolean isStatsPolledDataTableEmpty(String deviceName) {
      ResultSet rs = null;
      Statement stmt = null;
      String query = null;
      // A null or blank name counts rows for all devices. Otherwise single quotes in the name are
      // doubled and the count is limited to that agent.
      if(deviceName != null && !deviceName.trim().equals("")) {
          query = "select count(*) from StatsPolledData where policyname in ('InterfaceOutOctets', 'InterfaceInOctets','InterfaceOutUtilization', 'InterfaceInUtilization', 'ReceiveErrors', 'TransmitErrors', 'InDiscards', 'OutDiscards') and agent='"+deviceName.replace("'", "''")+"'";
      }
      else {
          query = "select count(*) from StatsPolledData where policyname in ('InterfaceOutOctets', 'InterfaceInOctets','InterfaceOutUtilization', 'InterfaceInUtilization', 'ReceiveErrors', 'TransmitErrors', 'InDiscards', 'OutDiscards')";
      }
      try {
          stmt = ConnectionPool.getInstance().getConnection().createStatement();
          rs = stmt.executeQuery(query);
          if(rs.next()) {
              if(rs.getInt(1)>0) { 
                  return true;
              }
          }
          return false; 
      }
      catch(SQLException e) {
         return false;
      } catch (Exception e1) {
         e1.printStackTrace();
         return false;
      }
      finally {
         OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,stmt);
      }
  }


    /**
     * Returns the type's NAME, or the empty string when no row exists or the lookup fails.
     */
    public String getIfTypeStringForTypeID(Long typeId){
        try{
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("InterfaceDefinitionTemplate"));
            selQuery.addSelectColumn(new Column("InterfaceDefinitionTemplate","TYPEID"));
            selQuery.addSelectColumn(new Column("InterfaceDefinitionTemplate","NAME"));
            selQuery.setCriteria(new Criteria(new Column("InterfaceDefinitionTemplate","TYPEID"),typeId,QueryConstants.EQUAL));
            DataObject dataObj = DataAccess.get(selQuery);
            Row intfRow = dataObj.getRow("InterfaceDefinitionTemplate");
            if(intfRow == null){
                return "";
            }
            else{
                return (String)intfRow.get("NAME");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Looks up a type's name and image path. If several rows match, the last one read wins, and an
     * empty Properties means no match.
     */
    public Properties getIntfImagePath(int ifType){
        String query = "select NAME,IMAGEPATH from InterfaceDefinitionTemplate where TYPEID='"+ifType+"'";
        Properties props = new Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            ps = NmsUtil.relapi.getPreparedStatement(query);
            rs = NmsUtil.relapi.executeQuery(ps);
            while(rs.next()){
                props.setProperty("name",rs.getString(1));
                props.setProperty("imagePath",rs.getString(2));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
             OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs,ps);
         }
        
        return props;
        
    }
    
    /**
     * Maps interface status codes 1 to 6 to display text; any other value gives NA.
     */
    public String getIntfStatusString(int val) {
        switch (val) {
            case 1:
                return "Up";
            case 2:
                return "Down";
            case 3:
                return "Testing";
            case 4:
                return "Unknown";
            case 5:
                return "Dormant";
            case 6:
                return "Not Present";
            default:
                return "NA";
        }
    }

    /**
     * Codes 1 and 5 share the first image, 2 has its own, and every other code uses the third
     * image.
     */
    public String getIntfStatusImage(int val) {
        switch (val) {
            case 1:
            case 5:
                return "/webclient/devices/images/status5.gif";
            case 2:
                return "/webclient/devices/images/status2.gif";
            default:
                return "/webclient/devices/images/status3.gif";
        }
    }
    
    /**
     * Builds an hour-of-day filter on COMM.COLLECTIONTIME from a "start-end" string, in the syntax
     * of the database in use. The start hour is excluded and the end hour included. Example:
     * "8-18" keeps hours 9 to 18. "22-6" wraps past midnight and becomes hour > 22 OR hour <= 6,
     * keeping hours 23 and 0 to 6.
     */
    public StringBuilder getTimeWindow(String timeWindow)
    {
        StringBuilder toRet = new StringBuilder(" AND");
        String dbType = PureServerUtils.getDatabaseName();
        String timePeriod[] = timeWindow.split("-");
        int startHour = Integer.parseInt(timePeriod[0]);
        int endHour = Integer.parseInt(timePeriod[1]);
        if(dbType.equals("POSTGRESQL")) {
                if(startHour<endHour) {
                    toRet.append(" EXTRACT (HOUR FROM ").append("COMM"+".COLLECTIONTIME").append(") > ").append(startHour).append(" AND EXTRACT (HOUR FROM ").append("COMM"+".COLLECTIONTIME").append(") <= ").append(endHour);
                }
                else {
                    toRet.append(" (EXTRACT (HOUR FROM ").append("COMM"+".COLLECTIONTIME").append(") > ").append(startHour).append(" OR EXTRACT (HOUR FROM ").append("COMM"+".COLLECTIONTIME").append(") <= ").append(endHour).append(")");
                }
        }
        else if(dbType.equals("MSSQL")) {
            if(startHour<endHour) {
                toRet.append(" DATEPART(Hh,").append("COMM"+".COLLECTIONTIME").append(") > ").append(startHour).append(" AND DATEPART(Hh,").append("COMM"+".COLLECTIONTIME").append(") <= ").append(endHour);
            }
            else {
                toRet.append(" (DATEPART(Hh,").append("COMM"+".COLLECTIONTIME").append(") > ").append(startHour).append(" OR DATEPART(Hh,").append("COMM"+".COLLECTIONTIME").append(") <= ").append(endHour).append(")");
            }
        }
        
        return toRet;
    }
    
    /**
     * These overloads pass null archive tables, so the tables are chosen from the time range. They
     * default isXLS, intfReport and isGraphView to false and timeWindow to null.
     */
    public Properties getGraphProperties(Long intfId, String oldExp, String exp,String[] seriesNames, long startTime, long endTime,boolean ifHourly){
        return getGraphProperties(intfId, null,oldExp,exp, seriesNames, startTime, endTime,ifHourly);
    }
    
    public Properties getGraphProperties(Long intfId,Map archiveTables, String oldExp, String exp,String[] seriesNames, long startTime, long endTime,boolean ifHourly){
            return getGraphProperties(intfId, archiveTables,oldExp,exp, seriesNames, startTime, endTime,ifHourly,false);
    }
    
    public Properties getGraphProperties(Long intfId,Map archiveTables, String oldExp, String exp,String[] seriesNames, long startTime, long endTime,boolean ifHourly,boolean isXLS){
            return getGraphProperties(intfId, archiveTables,oldExp,exp, seriesNames, startTime, endTime,ifHourly,isXLS,false);
    }
    
    /**
     * Fetches traffic series for several interfaces in one query. It returns one Properties per
     * interface with CollectionTime, InTraffic, OutTraffic, Total, moid and a unit chosen from the
     * largest value. Returns null when no table covers the range. Only the first three selected
     * value columns are used, in that order.
     */
    public List<Properties> getTrafficGraphProperties(List<Long> intfMoid,Map archiveTables, String oldExp, String exp,String[] seriesNames, long startTime, long endTime,boolean ifHourly,boolean isXLS,boolean intfReport){
        String tableName = null;
        Properties prop = new Properties();
        
        // With no tables given, hourly requests under an hour use the short-range selection and
        // longer ones the bar-chart tables. Other requests use the report selection, with the
        // extra flags when intfReport is set.
        if(archiveTables==null) {
            if(ifHourly) {
                if((endTime - startTime) < ONE_HOUR_IN_MILLISECONDS) {
                    archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime,endTime);
                }
                else {
                    archiveTables = IntfDataTableHandler.getInstance().selectTableForBarCharts(startTime,endTime);
                }
            }
            else {
                if(!intfReport) {
                        archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime,endTime);
                }
                else {
                        archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime,endTime,false,false,true);
                }
            }
        }
        
        List tableList = IntfDataTableHandler.getInstance().getTableList(archiveTables,false);
        if(tableList.isEmpty()){
            return null;
        }
        else {
            int colLength = seriesNames.length;
            Iterator iter = tableList.iterator();
            List dataList = new ArrayList();
            tableName = (String)iter.next();
            String cols = null;
            // Tables whose names lack HC take oldExp when it is given, and all other tables take
            // exp, so one query can mix both column sets.
            if(tableName.indexOf("HC")==-1 && oldExp!=null) {
                cols = oldExp;
            }
            else {
                cols = exp;
            }
            // Builds one placeholder per interface ID; three IDs give (?,?,?). The same list is
            // repeated in each unioned select.
            String intfQuery = "(";
            for(int i=0;i<intfMoid.size();i++){
                if(i == intfMoid.size()-1){
                    intfQuery += "?";
                }
                else{
                    intfQuery += "?,";
                }
            }
            intfQuery += ")";
            
            String query = "select COLLECTIONTIME,id,"+cols+" from "+tableName+" where ID in"+intfQuery+" AND COLLECTIONTIME BETWEEN '"+new OpManagerTimeStamp(startTime).toString()+"' AND '"+new OpManagerTimeStamp(endTime).toString()+"'";
            
            int countMultiTables = 1;
            int k=1;
            while(iter.hasNext()) {
                countMultiTables++;
                tableName = (String)iter.next();
                if(tableName.indexOf("HC")==-1 && oldExp!=null) {
                    cols = oldExp;
                }
                else {
                    cols = exp;
                }
                query += "union all (select COLLECTIONTIME,id,"+cols+" from "+tableName+" where ID in"+intfQuery+" AND COLLECTIONTIME BETWEEN '"+new OpManagerTimeStamp(startTime).toString()+"' AND '"+new OpManagerTimeStamp(endTime).toString()+"')";
            }
            query += "order by ID,COLLECTIONTIME ASC";
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "IntfTemplatesDBUtil.java :: query : "+query);
            PreparedStatement ps = null;
            ResultSet rs = null;
            List time = null;
            List inTraffic=null;
            List outTraffic=null;
            List total=null;
            List interfacesTraffic = new ArrayList();
            try {
                	NmsUtil.relapi.getConnectionPool();
                	ps = ConnectionPool.getInstance().getConnection().prepareStatement(query);
                	
                	// Binding walks the selects in order and the IDs within each. Example: two
                	// tables and three IDs bind parameters 1 to 6 with IDs 1, 2, 3 and then 1, 2,
                	// 3 again.
                	for(int i=0;i<countMultiTables;i++){
		    		for(int j=0;j<intfMoid.size();j++){
		    			ps.setLong(k++, intfMoid.get(j));
		    		}
		    	}
                	
                	rs = ps.executeQuery();
                  	// A sentinel ID makes the first row start a new group. Rows arrive ordered by
                  	// ID and then time, so each change of ID closes the previous interface's
                  	// series.
                  	long groupIntf = Integer.MIN_VALUE;
                	while(rs.next()) {
                            if(rs.getLong(2)==groupIntf){
                            	time.add(new Long(rs.getTimestamp(1).getTime()));	
                            	for(int i=0;i<colLength;i++) {
                            		Double value = new Double(rs.getDouble(i+3));
                            		// Negative samples are shown as 0.
                            		if(value < 0) {
                            			value = (double) 0;
                            		}
                            		if(i==0){
                                                inTraffic.add(value);
                                        }else if(i==1){
                                                outTraffic.add(value);
                                        }else if(i==2){
                                            total.add(value);
                                        }
                                }
                            }
                	    	else{
                                    //Adding data of last Interface to the list
                                    if(time!=null && inTraffic!=null && outTraffic!=null && total!=null){
                                        // The finished group is stored before its lists are
                                        // replaced. Its unit comes from the largest value across
                                        // all three series after sorting.
                                        prop = new Properties();
                                        prop.put("CollectionTime", (Long[])time.toArray(new Long[time.size()]));
                                        prop.put("InTraffic", (Double[])inTraffic.toArray(new Double[0]));
                                        prop.put("OutTraffic", (Double[])outTraffic.toArray(new Double[0]));
                                        prop.put("Total", (Double[])total.toArray(new Double[0]));
                                        prop.put("moid", groupIntf);
                                        dataList = new ArrayList();
                                        dataList.addAll(inTraffic);
                                        dataList.addAll(outTraffic);
                                        dataList.addAll(total);
                                        Collections.sort(dataList);
                                        double max = (Double) dataList.get(dataList.size()-1);
                                        String unit = APIUtil.getInstance().getIfSpeedUnit(max);
                                        prop.put("unit", unit);
                                        interfacesTraffic.add(prop);
                                    }
                                    //Change to new interface
                                    groupIntf = rs.getLong(2);
                                    time = new ArrayList();
                                    inTraffic = new ArrayList();
                                    outTraffic = new ArrayList();
                                    total = new ArrayList();
                                    time.add(new Long(rs.getTimestamp(1).getTime()));
                                    for(int i=0;i<colLength;i++){
                                        Double value = new Double(rs.getDouble(i+3));
                                        if(value < 0) {
                                                value = (double) 0;
                                        }
                                        if(i==0){
                                                inTraffic.add(value);
                                        }else if(i==1){
                                                outTraffic.add(value);
                                        }else if(i==2){
                                            total.add(value);
                                        }
                                    }
                                }
                	    	
                    	}
                	//Adding the last Interface
                	if(time!=null && inTraffic!=null && outTraffic!=null && total!=null){
                    	// The last group is never followed by a change of ID, so it is stored
                    	// after the loop.
                    	prop = new Properties();
                    	prop.put("CollectionTime", (Long[])time.toArray(new Long[time.size()]));
                    	prop.put("InTraffic", (Double[])inTraffic.toArray(new Double[0]));
                    	prop.put("OutTraffic", (Double[])outTraffic.toArray(new Double[0]));
                    	prop.put("Total", (Double[])total.toArray(new Double[0]));
                    	prop.put("moid", groupIntf);
                    	dataList = new ArrayList();
                    	dataList.addAll(inTraffic);
                    	dataList.addAll(outTraffic);
                    	dataList.addAll(total);
                    	Collections.sort(dataList);
                    	double max = (Double) dataList.get(dataList.size()-1);
                    	String unit = APIUtil.getInstance().getIfSpeedUnit(max);
                    	prop.put("unit", unit);
                    	interfacesTraffic.add(prop);
                	}
                }
            catch(Exception e) {
                	e.printStackTrace();
            } finally {
        	OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
            }
            return interfacesTraffic;
        }
   }
    
    /**
     * Passes isGraphView as false, and then a null timeWindow, on to the full form.
     */
    public Properties getGraphProperties(Long intfId,Map archiveTables, String oldExp, String exp,String[] seriesNames, long startTime, long endTime,boolean ifHourly,boolean isXLS,boolean intfReport){
        return getGraphProperties(intfId, archiveTables,oldExp,exp, seriesNames, startTime, endTime,ifHourly,isXLS,intfReport,false);
    }
    
    public Properties getGraphProperties(Long intfId,Map archiveTables, String oldExp, String exp,String[] seriesNames, long startTime, long endTime,boolean ifHourly,boolean isXLS,boolean intfReport,boolean isGraphView){
        return getGraphProperties(intfId, archiveTables,oldExp,exp, seriesNames, startTime, endTime,ifHourly,isXLS,intfReport,isGraphView,null);
    }
    
    /**
     * Builds one UNION ALL over the selected archive tables for one interface between startTime
     * and endTime, ordered by time. It returns CollectionTime plus one Double array per series
     * name, and a unit based on the largest value. With isXLS, times are formatted strings instead
     * of milliseconds. An error key in archiveTables gives only the value 8314 under error; no
     * tables or no rows give an empty Properties.
     */
    public Properties getGraphProperties(Long intfId,Map archiveTables, String oldExp, String exp,String[] seriesNames, long startTime, long endTime,boolean ifHourly,boolean isXLS,boolean intfReport,boolean isGraphView,String timeWindow){
        String timeWindowQuery =  "";
    	String tableName = null;
        Properties prop = new Properties();
        // isGraphView selects the graph table choices. Otherwise the same choices as the report
        // path of getTrafficGraphProperties apply.
        if(archiveTables==null) {
                if(isGraphView) {
                        if(ifHourly) {
                                if((endTime - startTime) < ONE_HOUR_IN_MILLISECONDS) {
                                        archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime,endTime);
                                }
                                else {
                                        archiveTables = IntfDataTableHandler.getInstance().selectTableForBarCharts(startTime,endTime,isGraphView);
                                }
                        }
                        else {
                                archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime,endTime);
                        }
                }
                else {
                        if(ifHourly) {
                                if((endTime - startTime) < ONE_HOUR_IN_MILLISECONDS) {
                                        archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime,endTime);
                                }
                                else {
                                        archiveTables = IntfDataTableHandler.getInstance().selectTableForBarCharts(startTime,endTime);
                                }
                        }
                        else {
                                if(!intfReport) {
                                        archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime,endTime);
                                }
                                else {
                                        archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime,endTime,false,false,true);
                                }
                        }
                }
        }
        
        // The table selection reports a problem through its error key. In that case only the error
        // value is put, and no query runs.
        if(archiveTables.get("error")!=null){
            prop.put("error", 8314);
        }
        else {
            List tableList = IntfDataTableHandler.getInstance().getTableList(archiveTables,false);
            if(tableList.isEmpty()){
                    return prop;
            }
            else {
                    // dataList[i] collects series i, which is filled from result column i+2,
                    // because column 1 is COLLECTIONTIME.
                    Iterator iter = tableList.iterator();
                    List dataList[] = new ArrayList[seriesNames.length];
                    int colLength = seriesNames.length;
                    for(int i=0;i<colLength;i++){
                            dataList[i] = new ArrayList();
                    }
                    List time = new ArrayList();
                    tableName = (String)iter.next();
                    String cols = null;
                    if(tableName.indexOf("HC")==-1 && oldExp!=null) {
                            cols = oldExp;
                    }
                    else {
                            cols = exp;
                    }
                    String query = "select COLLECTIONTIME,"+cols+" from "+tableName+" where ID="+intfId.longValue()+" AND COLLECTIONTIME BETWEEN '"+new OpManagerTimeStamp(startTime).toString()+"' AND '"+new OpManagerTimeStamp(endTime).toString()+"'";
                    
                    // The hour filter is skipped for the full day 0-24 and for IFHCDAILYSUM
                    // tables. getTimeWindow writes it with the COMM. prefix, which is stripped
                    // here because these selects have no table alias.
                    if(timeWindow!=null && !timeWindow.equals("0-24")&&!tableName.contains("IFHCDAILYSUM")){
                        timeWindowQuery =  ""+getTimeWindow(timeWindow);
                        timeWindowQuery = timeWindowQuery.replaceAll("COMM\\.", "");
                        query += timeWindowQuery+ " ";
                    }
                    
                    while(iter.hasNext()){
                            tableName = (String)iter.next();
                            if(tableName.indexOf("HC")==-1 && oldExp!=null) {
                                    cols = oldExp;
                            }
                            else {
                                    cols = exp;
                            }
                            // The hour filter built for the first table is reused for every later
                            // table.
                            if(timeWindow!=null && !timeWindow.equals("0-24")&&!tableName.contains("IFHCDAILYSUM")){
                                 query += "union all (select COLLECTIONTIME,"+cols+" from "+tableName+" where ID="+intfId.longValue()+" AND COLLECTIONTIME BETWEEN '"+new OpManagerTimeStamp(startTime).toString()+"' AND '"+new OpManagerTimeStamp(endTime).toString()+"'";
                                 query += timeWindowQuery+")";
                            }
                            else 
                                 query += "union all (select COLLECTIONTIME,"+cols+" from "+tableName+" where ID="+intfId.longValue()+" AND COLLECTIONTIME BETWEEN '"+new OpManagerTimeStamp(startTime).toString()+"' AND '"+new OpManagerTimeStamp(endTime).toString()+"')";
                    }
                    query += "order by COLLECTIONTIME ASC";
                    DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"IntfTemplatesDBUtil.java :: query : "+query);
                    Statement stmt = null;
                    ResultSet rs = null;
                    try {
                            stmt = ConnectionPool.getInstance().getConnection().createStatement();
                            rs = stmt.executeQuery(query);
                            // The two loops differ only in the time value: a formatted date string
                            // for spreadsheet output, milliseconds otherwise.
                            if(isXLS) {
                                while(rs.next()) {
                                        time.add(millisecondsToDate(new Long(rs.getTimestamp(1).getTime()).longValue()));
                                        for(int i=0;i<colLength;i++){
                                                Double value = new Double(rs.getDouble(i+2));
                                                if(value < 0) {
                                                        value = (double) 0;
                                                }
                                                dataList[i].add(value );
                                        }
                                   }
                            }else {
                                while(rs.next()) {
                                        time.add(new Long(rs.getTimestamp(1).getTime()));
                                        for(int i=0;i<colLength;i++){
                                                Double value = new Double(rs.getDouble(i+2));
                                                if(value < 0) {
                                                        value = (double) 0;
                                                }
                                                dataList[i].add(value );
                                        }
                                   }        
                            }
                    }
                    catch(Exception e) {
                            e.printStackTrace();
                    }
                    finally {
                            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
                    }
                    // When the query found no rows, an empty Properties is returned, so callers
                    // test for CollectionTime.
                    if(time.size()>0) {
                        if(isXLS) {
                                prop.put("CollectionTime", (String[])time.toArray(new String[time.size()]));
                        }else {
                            prop.put("CollectionTime", (Long[])time.toArray(new Long[time.size()]));

                        }
                        List dataArr = new ArrayList();
                        for(int i=0;i<colLength;i++) {
                                dataArr.addAll(dataList[i]);
                                prop.put(seriesNames[i], (Double[])dataList[i].toArray(new Double[0]));
                           }
                        // Sorting the values of all series puts the largest last, and that maximum
                        // chooses the display unit for every series.
                        Collections.sort(dataArr);
                        double max = (Double) dataArr.get(dataArr.size()-1);
                        String unit = APIUtil.getInstance().getIfSpeedUnit(max);
                        prop.put("unit", unit);
                    }
            }
        }
        return prop;
    }
    
     /**
      * Works like getGraphProperties, but for bandwidth. For non-raw tables, each sum table is
      * paired with a rate table, and the query selects in, out and total bits per second plus the
      * min and max columns. For raw tables it selects exp alone. Results come back the same way,
      * with one array per series name.
      */
     public Properties bandwidthGraphProperties(Long intfId,Map archiveTables, String oldExp, String exp,String[] seriesNames, long startTime, long endTime,boolean ifHourly,boolean isXLS,boolean intfReport,boolean isGraphView,String timeWindow){
        String timeWindowQuery =  "";
    	String tableNameSum = null;
        Properties prop = new Properties();
        if(archiveTables==null) {
                if(isGraphView) {
                        if(ifHourly) {
                                if((endTime - startTime) < ONE_HOUR_IN_MILLISECONDS) {
                                        archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime,endTime);
                                }
                                else {
                                        archiveTables = IntfDataTableHandler.getInstance().selectTableForBarCharts(startTime,endTime,isGraphView);
                                }
                        }
                        else {
                                archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime,endTime);
                        }
                }
                else {
                        if(ifHourly) {
                                if((endTime - startTime) < ONE_HOUR_IN_MILLISECONDS) {
                                        archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime,endTime);
                                }
                                else {
                                        archiveTables = IntfDataTableHandler.getInstance().selectTableForBarCharts(startTime,endTime);
                                }
                        }
                        else {
                                if(!intfReport) {
                                        archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime,endTime);
                                }
                                else {
                                        archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime,endTime,false,false,true);
                                }
                        }
                }
        }
        // isRaw decides both the shape of the query and how its columns are spread over the
        // series.
        boolean isRaw = archiveTables.containsKey("IfHCRaw");       
        if(archiveTables.get("error")!=null){
            prop.put("error", 8314);
        }
        else {
            List tableListSum = null;
            List tableListRate = null;
            tableListSum = IntfDataTableHandler.getInstance().getTableList(archiveTables,false);
            tableListRate = !isRaw ? IntfDataTableHandler.getInstance().getTableList(archiveTables,true) : null;
            // An empty sum-table list returns an empty Properties.
            if(tableListSum.isEmpty()){
                    return prop;
            }
            else { 
                    Iterator iterSum = tableListSum.iterator();
                    Iterator iterRate = tableListRate!=null ? tableListRate.iterator() : null;
                    int colLength = seriesNames.length;
                    List dataList[] = new ArrayList[colLength];
                    for(int i=0;i<colLength;i++){
                            dataList[i] = new ArrayList();
                    }
                    List time = new ArrayList();
                    // Rates are octets × 8 × 1000 / DELTATIME rounded to two places; for example,
                    // 750,000 in-octets over 60,000 ms give 100,000.00. The min and max octet
                    // columns are scaled by 8 × 1000 only. The seven columns come in this order:
                    // in, out, total, MAX, MIN, MAXOUT, MINOUT.
                    String mimMaxAppendQuery = iterRate!=null ? "round((INOCTETS*8*1000.0)/DELTATIME,2),round((OUTOCTETS*8*1000.0)/DELTATIME,2),round(((INOCTETS+OUTOCTETS)*8*1000.0)/DELTATIME,2),Round(cast(INOCTETS_MAX as numeric) *8*1000,2) MAX,Round(cast(INOCTETS_MIN  as numeric)*8*1000,2) MIN,Round(cast(OUTOCTETS_MAX as numeric) *8*1000,2) MAXOUT,Round(cast(OUTOCTETS_MIN  as numeric)*8*1000,2) MINOUT" : exp;
                    String query = constructQuery(iterSum,iterRate,mimMaxAppendQuery,intfId,startTime,endTime,oldExp,timeWindow);
                    DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"IntfTemplatesDBUtil.java :: query : "+query);
                    
                    Statement stmt = null;
                    ResultSet rs = null;
                    try {
                            stmt = ConnectionPool.getInstance().getConnection().createStatement();
                            rs = stmt.executeQuery(query);
                            if(isXLS) {
                                while(rs.next()) {
                                        time.add(millisecondsToDate(new Long(rs.getTimestamp(1).getTime()).longValue()));
                                        // Raw rows carry no min or max columns. The first
                                        // colLength-4 series read columns 2 onward, then each of
                                        // the first colLength-5 values is written twice into the
                                        // next pairs of series. Example with seven names: series 0
                                        // to 2 get in, out and total, series 3 and 4 both get in,
                                        // and series 5 and 6 both get out.
                                        if(isRaw) {
                                                int i=0;
                                                for(i=0;i<colLength-4;i++){
                                                        Double value = new Double(rs.getDouble(i+2));
                                                        if(value < 0) {
                                                                value = (double) 0;
                                                        }
                                                        dataList[i].add(value );
                                                }
                                                for(int j=0;j<colLength-5;j++){
                                                        Double value = new Double(rs.getDouble(j+2));
                                                        if(value < 0) {
                                                                value = (double) 0;
                                                        }
                                                        dataList[i++].add(value );
                                                        dataList[i++].add(value);
                                                }
                                        }
                                        else {
                                                for(int i=0;i<colLength;i++){
                                                        Double value = new Double(rs.getDouble(i+2));
                                                        if(value < 0) {
                                                                value = (double) 0;
                                                        }
                                                        dataList[i].add(value );
                                                }

                                        }
                                   }
                            }else {
                                while(rs.next()) {
                                        time.add(new Long(rs.getTimestamp(1).getTime()));
                                        if(isRaw) {
                                                int i=0;
                                                for(i=0;i<colLength-4;i++){
                                                        Double value = new Double(rs.getDouble(i+2));
                                                        if(value < 0) {
                                                                value = (double) 0;
                                                        }
                                                        dataList[i].add(value );
                                                }
                                                for(int j=0;j<colLength-5;j++){
                                                        Double value = new Double(rs.getDouble(j+2));
                                                        if(value < 0) {
                                                                value = (double) 0;
                                                        }
                                                        dataList[i++].add(value );
                                                        dataList[i++].add(value);
                                                }
                                        }
                                        else {
                                                for(int i=0;i<colLength;i++){
                                                        Double value = new Double(rs.getDouble(i+2));
                                                        if(value < 0) {
                                                                value = (double) 0;
                                                        }
                                                        dataList[i].add(value );
                                                }

                                        }
                                   }        
                            }
                    }
                    catch(Exception e) {
                            e.printStackTrace();
                    }
                    finally {
                            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
                    }
                    if(time.size()>0) {
                        if(isXLS) {
                                prop.put("CollectionTime", (String[])time.toArray(new String[time.size()]));
                        }else {
                            prop.put("CollectionTime", (Long[])time.toArray(new Long[time.size()]));

                        }
                        List dataArr = new ArrayList();
                        for(int i=0;i<colLength;i++) {
                                dataArr.addAll(dataList[i]);
                                prop.put(seriesNames[i], (Double[])dataList[i].toArray(new Double[0]));
                           }
                        Collections.sort(dataArr);
                        double max = (Double) dataArr.get(dataArr.size()-1);
                        String unit = APIUtil.getInstance().getIfSpeedUnit(max);
                        prop.put("unit", unit);
                    }
            }
        }
        return prop;
    }
    
    /**
     * Builds the UNION ALL text for bandwidthGraphProperties, ordered by COLLECTIONTIME. Without a
     * rate iterator, each sum table is queried on its own. With one, each sum table is
     * inner-joined on time and ID to the rate table at the same position, under the aliases comm
     * and rate, and pairing stops when either list runs out.
     */
    private String constructQuery(Iterator iterSum,Iterator iterRate,String cols,Long intfId,Long startTime,Long endTime,String oldExp,String timeWindow) {
        String tableNameSum = null;
        String tableNameRate = null;
        String timeWindowQuery = "";
        if(iterRate == null) {
            tableNameSum = (String)iterSum.next();
            tableNameRate = (iterRate!=null) ? (String)iterRate.next() : null;
            String query = "select COLLECTIONTIME,"+cols+" from "+tableNameSum+" where ID="+intfId.longValue()+" AND COLLECTIONTIME BETWEEN '"+new OpManagerTimeStamp(startTime.longValue()).toString()+"' AND '"+new OpManagerTimeStamp(endTime.longValue()).toString()+"'";
            if(timeWindow!=null && !timeWindow.equals("0-24")&&!tableNameSum.contains("IFHCDAILYSUM")){
                timeWindowQuery = ""+getTimeWindow(timeWindow);
                timeWindowQuery = timeWindowQuery.replaceAll("COMM.", "");
                query += timeWindowQuery+ " ";
            }
            while(iterSum.hasNext()){
                    tableNameSum = (String)iterSum.next();
                    if(tableNameSum.indexOf("HC")==-1 && oldExp!=null) {
                            cols = oldExp;
                    }
                    if(timeWindow!=null && !timeWindow.equals("0-24")&&!tableNameSum.contains("IFHCDAILYSUM")){
                        query += "union all (select COLLECTIONTIME,"+cols+" from "+tableNameSum+" where ID="+intfId.longValue()+" AND COLLECTIONTIME BETWEEN '"+new OpManagerTimeStamp(startTime.longValue()).toString()+"' AND '"+new OpManagerTimeStamp(endTime.longValue()).toString()+"'";
                        query += timeWindowQuery+")";
                    }
                    else 
                        query += "union all (select COLLECTIONTIME,"+cols+" from "+tableNameSum+" where ID="+intfId.longValue()+" AND COLLECTIONTIME BETWEEN '"+new OpManagerTimeStamp(startTime.longValue()).toString()+"' AND '"+new OpManagerTimeStamp(endTime.longValue()).toString()+"')";
            }
            query += "order by COLLECTIONTIME ASC";
            return query;
        }
        else {
            tableNameSum = (String)iterSum.next();
            tableNameRate = (String)iterRate.next();
            String query = "select comm.COLLECTIONTIME,"+cols+" from "+tableNameSum+" comm inner join "+tableNameRate+" rate on comm.COLLECTIONTIME=rate.COLLECTIONTIME"+
                    " and comm.ID=rate.ID where comm.ID="+intfId.longValue()+" AND Comm.COLLECTIONTIME BETWEEN '"+new OpManagerTimeStamp(startTime.longValue()).toString()+"' AND '"+new OpManagerTimeStamp(endTime.longValue()).toString()+"'";
            // The COMM. prefix stays here, because these selects alias the sum table as comm.
            if(timeWindow!=null && !timeWindow.equals("0-24")&&!tableNameSum.contains("IFHCDAILYSUM")){
                timeWindowQuery =  ""+getTimeWindow(timeWindow);
                query += timeWindowQuery+ " ";
            }
            while(iterSum.hasNext() && iterRate.hasNext()){
                    tableNameSum = (String)iterSum.next();
                    tableNameRate = (String)iterRate.next();
                    if(timeWindow!=null && !timeWindow.equals("0-24")&&!tableNameSum.contains("IFHCDAILYSUM")){
                        query += " union all (select comm.COLLECTIONTIME,"+cols+" from "+tableNameSum+" comm"+
                            " inner join "+tableNameRate+" rate on comm.COLLECTIONTIME=rate.COLLECTIONTIME and comm.ID=rate.ID where comm.ID="+intfId.longValue()+" AND Comm.COLLECTIONTIME BETWEEN '"+new OpManagerTimeStamp(startTime.longValue()).toString()+"' AND '"+new OpManagerTimeStamp(endTime.longValue()).toString()+"'";
                        query += timeWindowQuery+")";
                    }
                    else
                        query += " union all (select comm.COLLECTIONTIME,"+cols+" from "+tableNameSum+" comm"+
                            " inner join "+tableNameRate+" rate on comm.COLLECTIONTIME=rate.COLLECTIONTIME and comm.ID=rate.ID where comm.ID="+intfId.longValue()+" AND Comm.COLLECTIONTIME BETWEEN '"+new OpManagerTimeStamp(startTime.longValue()).toString()+"' AND '"+new OpManagerTimeStamp(endTime.longValue()).toString()+"')";
            }
            query += "order by COLLECTIONTIME ASC";
            return query;
        }
    }

    /**
     * Formats with the COMMON_TIMEFORMAT system setting when the settings are loaded, and with the
     * built-in pattern otherwise. If the settings lack that key, the pattern is null, the
     * formatter throws, and the empty string is returned.
     */
    public String millisecondsToDate(long milli)
    {
            Date date = new Date(milli);
            String fdate = "";
            try
            {
            String format = "d MMM yyyy hh:mm:ss a z";
            if(OpManagerServerUtil.systemSettingsProps!=null)
            {
                format = (String)OpManagerServerUtil.systemSettingsProps.get("COMMON_TIMEFORMAT");
            }
             DateFormat formatter = new SimpleDateFormat(format);
            fdate = formatter.format(date);
            }
            catch(Exception ee)
            {
                 ee.printStackTrace();
            }
            return fdate;
    }
    /**
     * Builds one Properties per graph title, holding that title's values, the shared
     * CollectionTime array, and the title as axis text and series name. Properties rejects null
     * values, so a title missing from prop throws at the first put. The error is printed, and a
     * Properties without Values is still added.
     */
    public Vector insertArrayDataToVector(String[] graphTitles,Properties prop) throws Exception
    {

                Vector intfVector = new Vector();
                for(int i=0;i<graphTitles.length;i++){
                    String graphName = graphTitles[i];
                    Properties dataProps = new Properties();
                    try{
                        dataProps.put("Values", prop.get(graphName));
                        dataProps.put("Times", prop.get("CollectionTime"));
                        dataProps.put("YAXISTEXT",graphName); 
                        dataProps.put("seriesName",graphName); 
                    }
                    catch(Exception e){
                        System.out.println("Exception while creating vector for graph:"+e);
                        e.printStackTrace();
                    }
                    intfVector.add(dataProps);
                }
                return intfVector;
    }
    
    /**
     * Returns a query with one placeholder, the interface ID, that fetches the interface's latest
     * sample. It yields delta time, in and out octets, and summed in and out packet counters. The
     * hourly table is used when NmsUtil.isMSPCentral is set, the raw table otherwise.
     */
    public String getIntfLastPolledDataQuery(){
        String table = NmsUtil.isMSPCentral ? IntfDataTableHandler.getInstance().getIfHCHourly() : IntfDataTableHandler.getInstance().getIfHCRaw();
        
                String query = "select DELTATIME,INOCTETS,OUTOCTETS,INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST,OUTUCAST+HCOUTMCAST+ HCOUTBCAST from (select ID as PERFID,MAX(COLLECTIONTIME)"+ 
    		" as COLTIME from "+table+"  rawT where ID=? group by ID) as PerfData1 INNER JOIN  "+table+" as comm ON PERFID=ID and COLTIME=COLLECTIONTIME";  
            
        return query;
    }
    
    /**
     * Forwards a changed DataObject for the given monitor ID through MonitorNotifier with the
     * fixed mode 1. Send errors are printed, not rethrown.
     */
    public void sendUpdateDO(DataObject updateDO, int monitorID){
        try {
            MonitorNotifier.sendData(updateDO, monitorID, 1);
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }
    
    /**
     * Loads the three per-interface threshold tables and the IntfThresholdSeverity state row for
     * one MOID. All are left-joined, so missing rows simply do not appear. checkThresholds reads
     * every piece it needs from this one DataObject.
     */
    public DataObject getThresholdDO(Long intfId) throws DataAccessException
    {
	SelectQuery selQuery = new SelectQueryImpl(new Table("MANAGEDOBJECTID"));
	selQuery.addSelectColumn(new Column("IntfErrorThreshold","*"));
	selQuery.addSelectColumn(new Column("IntfUtilThreshold","*"));
	selQuery.addSelectColumn(new Column("IntfDiscThreshold","*"));
	selQuery.addSelectColumn(new Column("IntfThresholdSeverity","*"));
	selQuery.addJoin(new Join("MANAGEDOBJECTID","IntfUtilThreshold",new String[] {"MOID"},new String[] {"ID"},Join.LEFT_JOIN));
	selQuery.addJoin(new Join("MANAGEDOBJECTID","IntfDiscThreshold",new String[] {"MOID"},new String[] {"ID"},Join.LEFT_JOIN));
    	selQuery.addJoin(new Join("MANAGEDOBJECTID","IntfErrorThreshold",new String[] {"MOID"},new String[] {"ID"},Join.LEFT_JOIN));
    	selQuery.addJoin(new Join("MANAGEDOBJECTID","IntfThresholdSeverity",new String[] {"MOID"},new String[] {"ID"},Join.LEFT_JOIN));
	
    	Criteria crit = new Criteria(new Column("MANAGEDOBJECTID", "MOID"),intfId,QueryConstants.EQUAL);
	selQuery.setCriteria(crit);
        return DataAccess.get(selQuery);
    }
    
       /**
        * Looks the interface up by name, with single quotes doubled, and reads only the first
        * matching row. Columns 1 to 3 come from IntfErrorThreshold (A), 4 to 6 from
        * IntfUtilThreshold (B) and 7 to 9 from IntfDiscThreshold (C). A kind's keys are set only
        * when its threshold type is not null. The counts and severities read as 0 when the state
        * row is missing. An unknown name gives an empty map.
        */
       public Map getThresholdPropsForInterface(Long intfId,String intfName){
        
        ResultSet rs = null; 
        PreparedStatementWrapper preSt = null;
        Map threshData = null;
        try{ 
             if( (threshData = null) == null)
             {
                 
                String query = "SELECT A.THRESHOLDTYPE,A.THRESHOLDVALUE,A.REARMVALUE,B.THRESHOLDTYPE,B.THRESHOLDVALUE,B.REARMVALUE,C.THRESHOLDTYPE,"+
                                "C.THRESHOLDVALUE,C.REARMVALUE,D.ID,D.UTILFAILURECOUNT,D.UTILTHSEVERITY,D.ERRFAILURECOUNT,D.ERRTHSEVERITY,D.DISCFAILURECOUNT,"+
                                "D.DISCTHSEVERITY,MO.MOID FROM SnmpInterface SI INNER JOIN ManagedObject MO ON SI.NAME=MO.NAME INNER JOIN IpAddress IPA ON SI.NAME=IPA.NAME"+ 
                                " LEFT JOIN IntfUtilThreshold AS B ON MO.MOID=B.ID LEFT JOIN IntfDiscThreshold As C ON MO.MOID=C.ID LEFT JOIN IntfErrorThreshold As A ON MO.MOID=A.ID"+
                                " LEFT JOIN IntfThresholdSeverity AS D ON MO.MOID=D.ID where SI.NAME='"+String.valueOf(intfName).replace("'", "''")+"'";
                rs = NmsUtil.relapi.query(query);
                if(rs.next()){ 
                    try{
                        Long id = rs.getLong("MOID");
                        Map value = null;
                        if(value == null){
                            threshData = new HashMap();
                            String intfErrThType = rs.getString(1);
                            if(intfErrThType!=null){ 
                                threshData.put("intfErrThType", intfErrThType);
                                threshData.put("intfErrThValue", rs.getFloat(2));  
                                threshData.put("intfErrRearmValue", rs.getFloat(3));
                            }
                            String intfUtilThType = rs.getString(4);
                            if(intfUtilThType!=null){
                                threshData.put("intfUtilThType", intfUtilThType);
                                threshData.put("intfUtilThValue", rs.getFloat(5));
                                threshData.put("intfUtilRearmValue", rs.getFloat(6));
                            }
		    	    String intfDiscThType = rs.getString(7);
                            if(intfDiscThType!=null){
                                threshData.put("intfDiscThType", intfDiscThType);
                                threshData.put("intfDiscThValue", rs.getFloat(8));
                                threshData.put("intfDiscRearmValue", rs.getFloat(9));
                            }
                            threshData.put("utilFailureCount",rs.getInt("UTILFAILURECOUNT"));
                            threshData.put("utilThSeverity",rs.getInt("UTILTHSEVERITY"));
                            threshData.put("errFailureCount",rs.getInt("ERRFAILURECOUNT"));
                            threshData.put("errThSeverity",rs.getInt("ERRTHSEVERITY"));
                            
                            threshData.put("discFailureCount",rs.getInt("DISCFAILURECOUNT"));
                            threshData.put("discThSeverity",rs.getInt("DISCTHSEVERITY"));
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
             }
        }catch(Exception e){ 
            e.printStackTrace();
        }finally{ 
            try{
                if(rs != null){rs.close();}
                if(preSt != null){NmsUtil.relapi.returnPreparedStatement(preSt);}
            }catch(Exception ex){
                ex.printStackTrace();
            }

        }
        return threshData != null ? threshData : new HashMap();
    }
    
    /**
     * Returns the most severe alert severity, which is the lowest number, starting from 5, the
     * value getInterfaceSeverity labels Clear. An empty list gives 5.
     */
    public int getAlertMinSeverity(List<Alert> alertObjs)
    {
        int severity = 5;
        for(Alert alert : alertObjs)
        {
            severity = Math.min(alert.getSeverity(), severity);
        }
        return severity;
    }

    /**
     * Looks the interface up by name; a name that resolves to nothing makes the next call throw.
     */
    public void checkAndUpdateSeverity(TopoAPI tApi,String intfName, int adminStatus, int operStatus) throws Exception {
        SnmpInterface intfObj = (SnmpInterface)tApi.getByName(intfName);
        checkAndUpdateSeverity(tApi, intfObj, adminStatus, operStatus);
    }
    /**
     * Recomputes an interface's status as the most severe of its open alerts and the status
     * derived from its admin and oper status. The status is written back only when it or either of
     * those two values changed. Unmanaged interfaces are left alone.
     */
    public void checkAndUpdateSeverity(TopoAPI tApi, SnmpInterface intf, int adminStatus, int operStatus) throws Exception {
      if(!intf.getManaged()) {
          return;
      }
        int severity = 5;
        Properties matchProps = new Properties();
        // checkThreshold raises its alarms with entities of the form IF_<kind>_<moid>, which is
        // the shape this pattern follows.
        matchProps.setProperty("ENTITY","IF_*_"+intf.getMoID());
        
        AlertAPI alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");

        if(alertAPI!=null)
        {
            Vector alertObjs = alertAPI.getObjects("Alert", matchProps);
            if(alertObjs!=null)
            {
                severity = getAlertMinSeverity(new ArrayList<Alert>(alertObjs));
            }
        }
        // Example: alerts at 3 and a value of 1 from getIntfStatus give 1.
        severity = Math.min(severity,OpManagerUtil.getIntfStatus(adminStatus, operStatus));
        int status = intf.getStatus();
        if(severity!=status || adminStatus!=intf.getIfAdminStatus() || operStatus!=intf.getIfOperStatus())
        {
            // The object is checked out with the topology lock timeout, and managed is tested
            // again on the checked-out copy. The update then stores status, admin status and oper
            // status together.
            SnmpInterface interfaceObject = (SnmpInterface) tApi.checkOut(intf.getName(), DBServer.topodb.getLockTimeout());
            if(interfaceObject != null && interfaceObject.getManaged())
            {
                interfaceObject.setStatus(severity);
                interfaceObject.setIfAdminStatus(adminStatus);
                interfaceObject.setIfOperStatus(operStatus);
                tApi.updateObject(interfaceObject,false, true);
            }
        }
    }

    /**
     * Checks one collected period of an interface against its thresholds: the utilisation (the
     * higher of Rx and Tx, in percent of the interface's in and out speeds), the errors and the
     * discards (in plus out, counted in the period). A value that crosses a threshold, the worst
     * severity first, in as many periods in a row as the interface's failure threshold raises that
     * severity's alarm on the interface's device (entity IF_UTIL_<MOID>, IF_ERROR_ or IF_DISCARD_,
     * code IF_UTIL_DOWN_<MOID>); a value past the re-arm value clears it (IF_UTIL_UP_<MOID>). The
     * counts and raised severities are kept in IntfThresholdSeverity, and the interface's status
     * follows its alarms. A null value is not checked.
     */
    public void checkThresholds(String intfName, long deltaTime, Long inOctets, Long outOctets, Long inErrors, Long outErrors, Long inDiscards, Long outDiscards)
    {
        try{
            TopoAPI tApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            SnmpInterface intf = (SnmpInterface)tApi.getByName(intfName);
            if(intf == null || !intf.getManaged()){
                return;
            }
            DataObject thDO = getThresholdDO(intf.getMoID());
            // An interface without an IntfThresholdSeverity row, as created by
            // addIntfThresholdSeverity, is not checked.
            Row sevRow = thDO.getRow("IntfThresholdSeverity");
            if(sevRow == null){
                return;
            }
            Row commonRow = DataAccess.get("IntfCommonThresholdDetails", new Criteria(new Column("IntfCommonThresholdDetails","ID"),intf.getMoID(),QueryConstants.EQUAL)).getRow("IntfCommonThresholdDetails");
            // Without common threshold details, a single crossing period is enough to raise an
            // alarm.
            int failureThreshold = commonRow == null ? 1 : ((Number)commonRow.get("FAILURETHRESHOLD")).intValue();
            Double util = null;
            // Utilisation is checked when at least one direction is known, and a missing direction
            // counts as 0%. Example: 1,250,000 in-octets over 10,000 ms is 1,000,000 bps, which is
            // 10% of a 10,000,000 bps in-speed. With 5% out, util is 10.
            if(inOctets != null || outOctets != null){
                double rxUtil = inOctets == null ? 0 : calculatePercentForUtilisation(calculateValueForTraffic(inOctets, deltaTime), intf.getIfSpeedIn());
                double txUtil = outOctets == null ? 0 : calculatePercentForUtilisation(calculateValueForTraffic(outOctets, deltaTime), intf.getIfSpeedOut());
                util = Math.max(rxUtil, txUtil);
            }
            // checkThreshold is written before || changed, so every kind is evaluated and its
            // state stored even after an earlier kind changed.
            boolean changed = checkThreshold(intf, thDO, sevRow, "IntfUtilThreshold", "UTIL", "UTIL", util, failureThreshold);
            changed = checkThreshold(intf, thDO, sevRow, "IntfErrorThreshold", "ERROR", "ERR", sum(inErrors, outErrors), failureThreshold) || changed;
            changed = checkThreshold(intf, thDO, sevRow, "IntfDiscThreshold", "DISCARD", "DISC", sum(inDiscards, outDiscards), failureThreshold) || changed;
            // The interface status is recomputed from its alerts only when some alarm was raised
            // or cleared.
            if(changed){
                checkAndUpdateSeverity(tApi, intf.getName(), intf.getIfAdminStatus(), intf.getIfOperStatus());
            }
        }catch(Exception e){
            OpManagerLogger.printLog(1, "Error while checking the thresholds of the interface " + intfName + " :-IntfTemplatesDBUtil - #ET#  " + e);
            e.printStackTrace();
        }
    }

    /**
     * Adds the in and out counts, treating one missing side as 0; for example, 3 and null give
     * 3.0. The result is null only when both are missing, which makes checkThreshold skip that
     * kind.
     */
    private static Double sum(Long inValue, Long outValue){
        if(inValue == null && outValue == null){
            return null;
        }
        return (double)((inValue == null ? 0 : inValue) + (outValue == null ? 0 : outValue));
    }

    /**
     * One kind of threshold (the rows of tableName, the state columns <col>FAILURECOUNT and
     * <col>THSEVERITY); true when its alarm was raised or cleared.
     */
    private boolean checkThreshold(SnmpInterface intf, DataObject thDO, Row sevRow, String tableName, String key, String col, Double value, int failureThreshold) throws Exception
    {
        List<Row> thRows = new ArrayList<Row>();
        Iterator itr = thDO.getRows(tableName);
        while(itr.hasNext()){
            thRows.add((Row)itr.next());
        }
        // With no value, or no threshold rows for the kind, this returns false without touching
        // the state row.
        if(value == null || thRows.isEmpty()){
            return false;
        }
        // Critical (1) first, then Trouble (2) and Attention (3)
        thRows.sort((a, b) -> ((Integer)a.get("SEVERITY")).compareTo((Integer)b.get("SEVERITY")));
        int clear = OpManagerUtil.getInstance().getClearSeverity();
        int failureCount = ((Integer)sevRow.get(col + "FAILURECOUNT")).intValue();
        int thSeverity = ((Integer)sevRow.get(col + "THSEVERITY")).intValue();
        // After sorting, the first row crossed is the most severe one crossed. Example: with
        // Critical 90 and Trouble 80, both of type max, a value of 85 crosses Trouble only.
        Row crossed = null;
        for(Row thRow : thRows){
            if(compareThreshold((String)thRow.get("THRESHOLDTYPE"), value, ((Float)thRow.get("THRESHOLDVALUE")).doubleValue(), false)){
                crossed = thRow;
                break;
            }
        }
        String name = intf.getDisplayName() + " " + (key.equals("UTIL") ? "utilization" : key.toLowerCase() + "s");
        String unit = key.equals("UTIL") ? " %" : "";
        String message = null;
        String code = "DOWN";
        int severity = thSeverity;
        if(crossed != null){
            // The count rises on every crossing period. An alarm is raised when the count reaches
            // failureThreshold and the crossed severity differs from the stored one. Example: with
            // failureThreshold 3, util 92 above a Critical 90 on three periods in a row gives
            // counts 1, 2 and 3, and a Critical alarm on the third. Later crossings at the same
            // severity keep counting but raise nothing new.
            failureCount++;
            if(failureCount >= failureThreshold && thSeverity != ((Integer)crossed.get("SEVERITY")).intValue()){
                severity = ((Integer)crossed.get("SEVERITY")).intValue();
                message = name + " is " + OpManagerServerUtil.roundOff(value) + unit + ", threshold " + crossed.get("THRESHOLDVALUE") + unit;
            }
        }else{
            // Any period without a crossing resets the count, so crossings must be consecutive.
            // Clearing uses the rearm value of the most severe row. Example: with type max and
            // rearm 70, a value of 65 clears, while 75 keeps the raised severity.
            failureCount = 0;
            Row thRow = thRows.get(0);
            if(thSeverity != clear && compareThreshold((String)thRow.get("THRESHOLDTYPE"), value, ((Float)thRow.get("REARMVALUE")).doubleValue(), true)){
                severity = clear;
                code = "UP";
                message = name + " is back to " + OpManagerServerUtil.roundOff(value) + unit + ", rearm value " + thRow.get("REARMVALUE") + unit;
            }
        }
        // The count and severity are written on every checked period, whether or not an alarm
        // changes.
        UpdateQuery updateQry = new UpdateQueryImpl("IntfThresholdSeverity");
        updateQry.setCriteria(new Criteria(new Column("IntfThresholdSeverity","ID"),intf.getMoID(),QueryConstants.EQUAL));
        updateQry.setUpdateColumn(col + "FAILURECOUNT", failureCount);
        updateQry.setUpdateColumn(col + "THSEVERITY", severity);
        DataAccess.update(updateQry);
        if(message == null){
            return false;
        }
        // The event goes to the parent device with the entity IF_<key>_<moid>, the same for raise
        // and clear, so a raise and its clear share one entity. Only the code differs, carrying
        // DOWN or UP.
        OpManagerObject opmObj = (OpManagerObject)((TopoAPI)NmsUtil.getAPI("TopoAPI")).getByName(intf.getParentNode());
        OpManagerServerUtil.generateEvent(opmObj.getName(), severity, "IF_" + key + "_" + intf.getMoID(), opmObj.getCategory(), message,
                "IF_" + key + "_" + code + "_" + intf.getMoID(), opmObj.getDisplayName(), "IF_" + key + "_" + code);
        return true;
    }

    /**
     * The threshold types of the interface settings: max (above), maxequal (at or above), min
     * (below), minequal (at or below); a re-arm value is met the other way round.
     */
    private boolean compareThreshold(String thType, double value, double limit, boolean rearm)
    {
        // Example for maxequal with a limit of 80: a value of 80 crosses, and the rearm check
        // needs a value below 80. An unknown type never crosses and never rearms.
        if("max".equals(thType)){
            return rearm ? value <= limit : value > limit;
        }else if("maxequal".equals(thType)){
            return rearm ? value < limit : value >= limit;
        }else if("min".equals(thType)){
            return rearm ? value >= limit : value < limit;
        }else if("minequal".equals(thType)){
            return rearm ? value > limit : value <= limit;
        }
        return false;
    }
    /**
     * Returns two maps. IntfSeverity maps each InterfaceSeverity row ID to its AdminStatus,
     * OperStatus and Severity. severityStr maps the severities 1, 2, 3 and 5 to localised
     * Critical, Trouble, Attention and Clear.
     */
    public Map getInterfaceSeverity() throws DataAccessException
    {
        Map toRet = new HashMap();
        Map status = new HashMap();
        Map statusStr = new HashMap();
        statusStr.put(1,NmsUtil.GetString("Critical"));
        statusStr.put(2,NmsUtil.GetString("Trouble"));
        statusStr.put(3,NmsUtil.GetString("Attention"));
        statusStr.put(5,NmsUtil.GetString("Clear"));
        DataObject dObj = DataAccess.get("InterfaceSeverity",(Criteria)null);
        Iterator<Row> itr = dObj.getRows("InterfaceSeverity");
        while(itr.hasNext())
        {
            Row row = itr.next();
            Properties prop = new Properties();
            prop.put("AdminStatus", (String)row.get("ADMINSTATUS"));
            prop.put("OperStatus", (String)row.get("OPERSTATUS"));
            prop.put("Severity", row.get("SEVERITY"));
            status.put(row.get("ID"), prop);
        }
        toRet.put("IntfSeverity",status);
        toRet.put("severityStr",statusStr);
        return toRet;
    }

    /**
     * Flattens the severity table to a map from row ID to Severity. It does so only when the entry
     * looked up under the Integer key 1 is a Properties; otherwise the map comes back empty.
     */
    public Map getInterfaceSeverityForPolling() throws DataAccessException {
      Map intfStatusMap = new HashMap();
      Map statusProps = (Map)getInterfaceSeverity().get("IntfSeverity");
      if(statusProps.get(1) instanceof Properties) {
        Iterator itr = statusProps.entrySet().iterator();
        while (itr.hasNext()) {
          Map.Entry mapElement = (Map.Entry) itr.next();
          Properties prop = (Properties) mapElement.getValue();
          intfStatusMap.put(mapElement.getKey(), prop.get("Severity"));
        }
      }

      return intfStatusMap;

    }

    /**
     * Writes severityProps' value for each row ID into SEVERITY and saves all rows in one update.
     * A row whose ID is missing from the map gets null.
     */
    public void saveInterfaceSeverity(Map severityProps) throws DataAccessException {
        DataObject dObj = DataAccess.get("InterfaceSeverity",(Criteria)null);
        Iterator<Row> itr = dObj.getRows("InterfaceSeverity");
        while (itr.hasNext()) {
          Row row = itr.next();
          row.set("SEVERITY", severityProps.get(row.get("ID")));
          dObj.updateRow(row);
        }
        DataAccess.update(dObj);
    }
    public Map getThresholdProperties(Long intfId,String source){
        ResultSet rs = null;
        PreparedStatementWrapper preSt = null;
        Map data = null;
        Map threshData = data;
        try{
        	
        	if((data=threshData) == null)
        	{
                preSt = NmsUtil.relapi.fetchPreparedStatement(CommonPollToRelational.idForGetThresholds);
                
                PreparedStatement psToAddRecoveryPds = preSt.getPreparedStatement();
                
                psToAddRecoveryPds.setString(1,source);
                rs = NmsUtil.relapi.executeQuery((psToAddRecoveryPds));
                while(rs.next()){
                	try{
                		Long id = rs.getLong("MOID");
                		Map value = null;
                		if(value == null){
                			threshData = new HashMap();
                			String intfErrThType = rs.getString(1);
                			if(intfErrThType!=null){
                				threshData.put("intfErrThType", intfErrThType);
                				threshData.put("intfErrThValue", rs.getFloat(2));
                				threshData.put("intfErrRearmValue", rs.getFloat(3));
                			}
                			String intfUtilThType = rs.getString(4);
                			if(intfUtilThType!=null){
                				threshData.put("intfUtilThType", intfUtilThType);
                				threshData.put("intfUtilThValue", rs.getFloat(5));
                				threshData.put("intfUtilRearmValue", rs.getFloat(6));
                			}
                			String intfDiscThType = rs.getString(7);
                			if(intfDiscThType!=null){
                				threshData.put("intfDiscThType", intfDiscThType);
                				threshData.put("intfDiscThValue", rs.getFloat(8));
                				threshData.put("intfDiscRearmValue", rs.getFloat(9));
                			}
                			threshData.put("utilFailureCount",rs.getInt("UTILFAILURECOUNT"));
                			threshData.put("utilThSeverity",rs.getInt("UTILTHSEVERITY"));
                			threshData.put("errFailureCount",rs.getInt("ERRFAILURECOUNT"));
                			threshData.put("errThSeverity",rs.getInt("ERRTHSEVERITY"));
                			threshData.put("discFailureCount",rs.getInt("DISCFAILURECOUNT"));
                			threshData.put("discThSeverity",rs.getInt("DISCTHSEVERITY"));
                		}
                	}catch(Exception ex){
                		ex.printStackTrace();
                	}
                }
                
                return null;
        	}
        	
        }catch(Exception e){
            e.printStackTrace();
        }finally{
        	try{
        		if(rs != null){rs.close();}
        		if(preSt != null){NmsUtil.relapi.returnPreparedStatement(preSt);}
        	}catch(Exception ex){
        		ex.printStackTrace();
        	}
        	
        }
        return null;
    }
    
    /**
     * Returns what an interface threshold edit form needs. First come the operator symbols and
     * their stored names as parallel arrays: >= with maxequal, <= with minequal, > with max and <
     * with min. Then come the values of showValuesForInterfaceThreshold for this MOID, with the
     * type's defaults filled in.
     */
    public Map getInterfaceThresholdProps(ManagedObject intfObj,Long moID,String typeID)
    {
    	Map toReturn = new HashMap();
    	Properties intfProps = null;
    	
    	String[] thConditions = {">=","<=",">","<"};
    	String[] thConditionVal = {"maxequal","minequal","max","min"};
    	
     	try
     	{
	  		 toReturn.put("thCondition", thConditions);
	           toReturn.put("thConditionVal", thConditionVal);
         	
	           
	           // A missing or empty type falls back to type 1, and so does a type above 272 that
	           // is at most 276 or at least 297. For example, 274 and 300 become 1, while 280 is
	           // kept.
	           if(typeID == null || typeID.equals("") || ((typeID != null && (Long.parseLong(typeID) > 272 && (Long.parseLong(typeID) <= 276 || Long.parseLong(typeID) >= 297))))){
	             	
            		typeID = "1";
             	}
	           
	          // The connection is opened here and closed in finally, together with the DataSet.
	          Connection conn = null;
	          DataSet dataSet = null;
	          try{
	    			conn = RelationalAPI.getInstance().getConnection();
	    			dataSet=getEditIntfThresholdDObjForInterface(moID,new Long(typeID),conn);
	          		if(dataSet != null){
						intfProps = getInstance().showValuesForInterfaceThreshold(dataSet,moID);
	        		}
	        	}catch(Exception ex){
	        		ex.printStackTrace();
	        	}finally{
	        		if(dataSet != null)
	        			{dataSet.close();}
	        		if(conn != null)
	        			{conn.close();}
	        	}
	          // If the lookup failed, intfProps is still null, the reads below throw into the
	          // outer catch, and only the two operator arrays are returned.
	          String failureThreshold = intfProps.getProperty("failureThreshold");
	          if(failureThreshold!= null)
	        	  toReturn.put("failureThreshold", failureThreshold);
	          toReturn.put("enableIntfUtilTemplate",intfProps.getProperty("enableIntfUtilTemplate"));
	          toReturn.put("enableIntfErrorTemplate",intfProps.getProperty("enableIntfErrorTemplate"));
	          toReturn.put("enableIntfDiscTemplate",intfProps.getProperty("enableIntfDiscTemplate"));
	          toReturn.put("utilRearm",intfProps.getProperty("utilRearm"));
	          toReturn.put("errorRearm",intfProps.getProperty("errorRearm"));
	          toReturn.put("discRearm",intfProps.getProperty("discRearm"));
	          toReturn.put("utilCondition",intfProps.getProperty("utilThType"));
	          toReturn.put("errorCondition",intfProps.getProperty("errorThType"));
	          toReturn.put("discCondition",intfProps.getProperty("discThType"));
	          toReturn.put("thresholdDetails", (Map)intfProps.get("thresholdDetails"));
	                   
     	}
     	catch(Exception e){
          e.printStackTrace();
     	}
    return toReturn;
    	
   }

    /**
     * Returns a Properties per TYPEID with the type's enable flags, poll interval and status-poll
     * settings, and one utilisation, one error and one discard threshold. The status-poll count is
     * stored under the key statuspollFT. An exception stops the walk, but the types already read
     * are still returned.
     */
    public Map<Long,Properties> getDefaultTemplateValues(){
    	Map<Long,Properties> map = new HashMap<Long,Properties>();
    	try{
    		SelectQuery sqi = new SelectQueryImpl(new Table("DefaultTemplateValues"));
        	
        	sqi.addSelectColumn(new Column("DefaultTemplateValues","*"));
        	sqi.addSelectColumn(new Column("IntfTempUtilThreshold","*"));
        	sqi.addSelectColumn(new Column("IntfTempErrorThreshold","*"));
        	sqi.addSelectColumn(new Column("IntfTempDiscThreshold","*"));
        	sqi.addJoin(new Join("DefaultTemplateValues","IntfTempUtilThreshold",new String[]{"TYPEID"},new String[]{"ID"},Join.LEFT_JOIN));
        	sqi.addJoin(new Join("DefaultTemplateValues","IntfTempErrorThreshold",new String[]{"TYPEID"},new String[]{"ID"},Join.LEFT_JOIN));
        	sqi.addJoin(new Join("DefaultTemplateValues","IntfTempDiscThreshold",new String[]{"TYPEID"},new String[]{"ID"},Join.LEFT_JOIN));
            
        	DataObject dataObj = DataAccess.get(sqi);
    		
        	Iterator<Row> utilIte = dataObj.getRows("IntfTempUtilThreshold");
        	Iterator<Row> errIte = dataObj.getRows("IntfTempErrorThreshold");
        	Iterator<Row> discIte = dataObj.getRows("IntfTempDiscThreshold");
        	Iterator<Row> ite = dataObj.getRows("DefaultTemplateValues");
    		
    		
    		while(ite.hasNext())
    		{
    			Row templatesRow = ite.next();
    			// The threshold rows are looked up by the default row's type. Each type must have
    			// at least one row in each template threshold table, and the first matching row
    			// is used.
    			Row utilRow = dataObj.getRow("IntfTempUtilThreshold",new Criteria(new Column("IntfTempUtilThreshold","ID"),templatesRow.get("TYPEID"),QueryConstants.EQUAL));
    			Row errRow = dataObj.getRow("IntfTempErrorThreshold",new Criteria(new Column("IntfTempErrorThreshold","ID"),templatesRow.get("TYPEID"),QueryConstants.EQUAL));
    			Row discRow = dataObj.getRow("IntfTempDiscThreshold",new Criteria(new Column("IntfTempDiscThreshold","ID"),templatesRow.get("TYPEID"),QueryConstants.EQUAL));
    			
                 Properties prop = new Properties();
                 prop.put("utilEnabled",templatesRow.get("UTILTHENABLE"));
                 prop.put("utilThreshold",utilRow.get("THRESHOLDVALUE"));
                 prop.put("utilRearm",utilRow.get("REARMVALUE"));
                 prop.put("utilThType",utilRow.get("THRESHOLDTYPE"));
                 
                 prop.put("errEnabled",templatesRow.get("ERRTHENABLE"));
                 prop.put("errThreshold",errRow.get("THRESHOLDVALUE"));
                 prop.put("errRearm",errRow.get("REARMVALUE"));
                 prop.put("errThType",errRow.get("THRESHOLDTYPE"));
                 
                 prop.put("discEnabled",templatesRow.get("DISCTHENABLE"));
                 prop.put("discThreshold",discRow.get("THRESHOLDVALUE"));
                 prop.put("discRearm",discRow.get("REARMVALUE"));
                 prop.put("discThType",discRow.get("THRESHOLDTYPE"));
                 
                 prop.put("intfEnable",templatesRow.get("INTFENABLE"));
                 prop.put("spEnable",templatesRow.get("STATUSPOLLENABLE"));
                 prop.put("statuspollFT",templatesRow.get("STATUSPOLLFT"));
                 prop.put("pollInterval",templatesRow.get("POLLINTERVAL"));
                 
                 map.put((Long)templatesRow.get("TYPEID"), prop);
                 
    			
    		}
    	}catch(Exception x){
    		x.printStackTrace();
    	}
    	return map;
    }
    
    /**
     * Builds an InterfaceThreshold element from a template DataObject, such as one from
     * getInterfaceTemplatesDOForTypeId, together with the request's apply flags.
     * applyInterfaceTemplateToProbe reads back these same attribute names. Returns null when there
     * is no default row. Thresholds become one attribute per kind and severity, for example
     * utilThresholdForCritical.
     */
    public Element interfaceTemplateData(DataObject intfDO,HttpServletRequest request)throws Exception
    {
       Iterator intfUtilRows=null;
       Iterator intfErrRows=null;
       Iterator intfDiscRows=null;
    
       Row intfUtilRow = null;
       Row intfErrRow = null;
       Row intfDiscRow = null;
       
       Row thresholdRow = intfDO.getRow("DefaultTemplateValues");
       if(thresholdRow == null)
       {
    	   return null;
       }
       // Each flag is true only for the exact text "true", so a missing parameter gives false.
       boolean checkAllSetting = "true".equals(request.getParameter("checkAllSetting"));
       boolean checkMonitoring = "true".equals(request.getParameter("checkMonitoring"));
       boolean checkApplyUtil = "true".equals(request.getParameter("checkApplyUtil"));
       boolean checkApplyError = "true".equals(request.getParameter("checkApplyError"));
       boolean checkApplyDisc = "true".equals(request.getParameter("checkApplyDisc"));
       boolean checkFailureThreshold = "true".equals(request.getParameter("checkFailureThreshold"));
       boolean checkSP = "true".equals(request.getParameter("checkSP"));
    
       Document doc = XmlParseUtil.createNewDocument();
       Element root = doc.createElement("InterfaceThreshold");
       root.setAttribute("typeID",((Long)thresholdRow.get("TYPEID")).toString());
       root.setAttribute("pollInterval",((Long)thresholdRow.get("POLLINTERVAL")).toString());
       root.setAttribute("failureThreshold",((Long)thresholdRow.get("FAILURETHRESHOLD")).toString());
       root.setAttribute("intfEnable",((Boolean)thresholdRow.get("INTFENABLE")).toString());
       root.setAttribute("spEnable",((Boolean)thresholdRow.get("STATUSPOLLENABLE")).toString());
       root.setAttribute("statusPollFT",String.valueOf(thresholdRow.get("STATUSPOLLFT")));
       root.setAttribute("utilthEnable",((Boolean)thresholdRow.get("UTILTHENABLE")).toString());
       root.setAttribute("errorthEnable",((Boolean)thresholdRow.get("ERRTHENABLE")).toString());
       root.setAttribute("discthEnable",((Boolean)thresholdRow.get("DISCTHENABLE")).toString());
    
       root.setAttribute("checkAllSetting",Boolean.valueOf(checkAllSetting).toString());
       root.setAttribute("checkMonitoring",Boolean.valueOf(checkMonitoring).toString());
       root.setAttribute("checkApplyUtil",Boolean.valueOf(checkApplyUtil).toString());
       root.setAttribute("checkApplyError",Boolean.valueOf(checkApplyError).toString());
       root.setAttribute("checkApplyDisc",Boolean.valueOf(checkApplyDisc).toString());
       root.setAttribute("checkFailureThreshold",Boolean.valueOf(checkFailureThreshold).toString());
       root.setAttribute("checkSP",Boolean.valueOf(checkSP).toString());
    
       intfUtilRows = intfDO.getRows("IntfTempUtilThreshold");
       while(intfUtilRows.hasNext()){
        intfUtilRow = (Row)intfUtilRows.next();
        if(((Integer)intfUtilRow.get("SEVERITY")).intValue() == OpManagerUtil.getInstance().getCriticalSeverity()){
         root.setAttribute("utilThresholdForCritical",((Float)intfUtilRow.get("THRESHOLDVALUE")).toString());
        }
        else if(((Integer)intfUtilRow.get("SEVERITY")).intValue() == OpManagerUtil.getInstance().getTroubleSeverity()){
         root.setAttribute("utilThresholdForTrouble",((Float)intfUtilRow.get("THRESHOLDVALUE")).toString());
        }
        else{
        root.setAttribute("utilThresholdForAttention",((Float)intfUtilRow.get("THRESHOLDVALUE")).toString());
       }     
       // The rearm value and threshold type are one attribute per kind. With several severity
       // rows, the last row read sets them.
       root.setAttribute("utilRearm",((Float)intfUtilRow.get("REARMVALUE")).toString());
       root.setAttribute("utilThType",((String)intfUtilRow.get("THRESHOLDTYPE")));
       }
      intfErrRows = intfDO.getRows("IntfTempErrorThreshold");
       while(intfErrRows.hasNext()){
        intfErrRow = (Row)intfErrRows.next();
        if(((Integer)intfErrRow.get("SEVERITY")).intValue() == OpManagerUtil.getInstance().getCriticalSeverity()){
         root.setAttribute("errorThresholdForCritical",((Float)intfErrRow.get("THRESHOLDVALUE")).toString());
        }
        else if(((Integer)intfErrRow.get("SEVERITY")).intValue() == OpManagerUtil.getInstance().getTroubleSeverity()){
         root.setAttribute("errorThresholdForTrouble",((Float)intfErrRow.get("THRESHOLDVALUE")).toString());
        }
        else{
        root.setAttribute("errorThresholdForAttention",((Float)intfErrRow.get("THRESHOLDVALUE")).toString());
        }     
       root.setAttribute("errorRearm",((Float)intfErrRow.get("REARMVALUE")).toString());
       root.setAttribute("errorThType",((String)intfErrRow.get("THRESHOLDTYPE")));
      }
      intfDiscRows = intfDO.getRows("IntfTempDiscThreshold");
       while(intfDiscRows.hasNext()){
        intfDiscRow = (Row)intfDiscRows.next();
        if(((Integer)intfDiscRow.get("SEVERITY")).intValue() == OpManagerUtil.getInstance().getCriticalSeverity()){
         root.setAttribute("discThresholdForCritical",((Float)intfDiscRow.get("THRESHOLDVALUE")).toString());
        }
        else if(((Integer)intfDiscRow.get("SEVERITY")).intValue() == OpManagerUtil.getInstance().getTroubleSeverity()){
         root.setAttribute("discThresholdForTrouble",((Float)intfDiscRow.get("THRESHOLDVALUE")).toString());
        }
        else{
        root.setAttribute("discThresholdForAttention",((Float)intfDiscRow.get("THRESHOLDVALUE")).toString());
        }     
       root.setAttribute("discRearm",((Float)intfDiscRow.get("REARMVALUE")).toString());
       root.setAttribute("discThType",((String)intfDiscRow.get("THRESHOLDTYPE")));
      }
      doc.appendChild(root);
       
      return root;
    }
    
 
    /**
     * Applies a template element to the stored type template. For each kind that is both enabled
     * and checked, it adds, removes or updates one threshold row per severity. It also updates the
     * flagged default values, saves everything in one DataAccess.update, and then, when userProp
     * asks for it, pushes the template to the selected interfaces. Parse errors in the attributes
     * propagate to the caller.
     */
    public void applyInterfaceTemplateToProbe(Element elem,Properties userProp)throws Exception
    {
     Long typeID = new Long(elem.getAttribute("typeID"));
     DataObject dataObj = getInterfaceTemplatesDOForTypeId(typeID);
    
     Row DefaultTemplateValuesRow = dataObj.getRow("DefaultTemplateValues");
    
     
     boolean intfenable = elem.getAttribute("intfEnable").equals("true") ? true : false;
     

     Float utilThreshold=null,utilRearm=null;
     Float errorThreshold=null,errorRearm=null;
     Float discThreshold=null,discRearm=null;
     String utilthType="" ,errthType="",discthType="";
     // These numbers are parsed up front, so an element missing statusPollFT, pollInterval or
     // failureThreshold fails before anything is saved.
     int statusPollFT = Integer.parseInt(elem.getAttribute("statusPollFT"));
     Long pollInterval = new Long(elem.getAttribute("pollInterval"));
     Long failureThreshold = new Long(elem.getAttribute("failureThreshold"));
     // i is the severity (1 critical, 2 trouble, 3 attention), matching the ForCritical,
     // ForTrouble and ForAttention attributes and the SEVERITY column that rows get.
     for(int i=1;i<=3;i++){
    	 if(elem.getAttribute("utilthEnable").equals("true") && elem.getAttribute("checkApplyUtil").equals("true"))
    	 {
          switch (i) {
    		// An empty attribute means no threshold at this severity, so an existing row is
    		// deleted and none is added. Example: an empty utilThresholdForTrouble with a stored
    		// severity-2 row removes that row.
    		case 1:  utilThreshold = "".equals(elem.getAttribute("utilThresholdForCritical")) ? null: new Float(elem.getAttribute("utilThresholdForCritical"));
    		       break;
    		case 2:  utilThreshold = "".equals(elem.getAttribute("utilThresholdForTrouble")) ? null: new Float(elem.getAttribute("utilThresholdForTrouble"));
                   break;
            case 3:  utilThreshold = "".equals(elem.getAttribute("utilThresholdForAttention")) ? null: new Float(elem.getAttribute("utilThresholdForAttention"));
                   break;
          }
          // The rearm value and type are shared by all severities of the kind and written to every
          // row that is kept or added.
          utilRearm = new Float(elem.getAttribute("utilRearm"));
          utilthType = elem.getAttribute("utilThType");
          Criteria crit1 = new Criteria(new Column("IntfTempUtilThreshold", "SEVERITY"),i,QueryConstants.EQUAL);
          Row utilRow = dataObj.getRow("IntfTempUtilThreshold",crit1);
            if(utilRow == null && utilThreshold != null)
    		{
    			Row rowToAdd = new Row("IntfTempUtilThreshold");
    				rowToAdd.set("ID",typeID);
    				rowToAdd.set("THRESHOLDVALUE", utilThreshold);
    				rowToAdd.set("REARMVALUE",utilRearm);
    				rowToAdd.set("THRESHOLDTYPE",utilthType);
    				rowToAdd.set("SEVERITY",i);
    			dataObj.addRow(rowToAdd);
    		}else if(utilThreshold == null && utilRow != null){
                dataObj.deleteRow(utilRow);
            }else if(utilRow != null && utilThreshold != null){
                // Each field is set only when it differs, and the row is then marked updated.
                // Float.equals compares the exact stored value.
                if(!utilRow.get("THRESHOLDVALUE").equals(utilThreshold))
                {
                    utilRow.set("THRESHOLDVALUE", utilThreshold);
                }
                if(!utilRow.get("REARMVALUE").equals(utilRearm))
                {
                    utilRow.set("REARMVALUE", utilRearm);
                }
                if(!utilRow.get("THRESHOLDTYPE").equals(utilthType))
                {
                    utilRow.set("THRESHOLDTYPE", utilthType);
                }
                dataObj.updateRow(utilRow);
            }
    }
       if(elem.getAttribute("errorthEnable").equals("true") && elem.getAttribute("checkApplyError").equals("true"))
       {
    		switch (i) {
    		case 1:  errorThreshold = "".equals(elem.getAttribute("errorThresholdForCritical")) ? null: new Float(elem.getAttribute("errorThresholdForCritical"));
    		       break;
    		case 2:  errorThreshold = "".equals(elem.getAttribute("errorThresholdForTrouble")) ? null: new Float(elem.getAttribute("errorThresholdForTrouble"));
                   break;
            case 3:  errorThreshold = "".equals(elem.getAttribute("errorThresholdForAttention")) ? null: new Float(elem.getAttribute("errorThresholdForAttention"));
                   break;
          }
          errorRearm = new Float(elem.getAttribute("errorRearm"));
    		errthType = elem.getAttribute("errorThType");
            Criteria crit2 = new Criteria(new Column("IntfTempErrorThreshold", "SEVERITY"),i,QueryConstants.EQUAL);
            Row errRow = dataObj.getRow("IntfTempErrorThreshold",crit2);
            if(errRow == null && errorThreshold != null)
        	{
        		Row rowToAdd = new Row("IntfTempErrorThreshold");
        			rowToAdd.set("ID",typeID);
        			rowToAdd.set("THRESHOLDVALUE", errorThreshold);
        			rowToAdd.set("REARMVALUE",errorRearm);
        			rowToAdd.set("THRESHOLDTYPE",errthType);
        			rowToAdd.set("SEVERITY",i);
        		dataObj.addRow(rowToAdd);
        	}else if(errorThreshold == null && errRow != null){
                dataObj.deleteRow(errRow);
            }else if(errRow != null && errorThreshold != null){
                if(!errRow.get("THRESHOLDVALUE").equals(errorThreshold))
                {
                    errRow.set("THRESHOLDVALUE", errorThreshold);
                }
                if(!errRow.get("REARMVALUE").equals(errorRearm))
                {
                    errRow.set("REARMVALUE", errorRearm);
                }
                if(!errRow.get("THRESHOLDTYPE").equals(errthType))
                {
                    errRow.set("THRESHOLDTYPE", errthType);
                }
                dataObj.updateRow(errRow);
            }
       }
      if(elem.getAttribute("discthEnable").equals("true") && elem.getAttribute("checkApplyDisc").equals("true"))
       {
    	    switch (i) {
    		case 1:  discThreshold = "".equals(elem.getAttribute("discThresholdForCritical")) ? null: new Float(elem.getAttribute("discThresholdForCritical"));
    		       break;
    		case 2:  discThreshold = "".equals(elem.getAttribute("discThresholdForTrouble")) ? null: new Float(elem.getAttribute("discThresholdForTrouble"));
                   break;
            case 3:  discThreshold = "".equals(elem.getAttribute("discThresholdForAttention")) ? null: new Float(elem.getAttribute("discThresholdForAttention"));
                   break;
          }
    		discRearm = new Float(elem.getAttribute("discRearm"));
    	    discthType = elem.getAttribute("discThType");
            Criteria crit3 = new Criteria(new Column("IntfTempDiscThreshold", "SEVERITY"),i,QueryConstants.EQUAL);
            Row discRow = dataObj.getRow("IntfTempDiscThreshold",crit3);
            if(discRow == null && discThreshold != null)
    		{
                Row rowToAdd = new Row("IntfTempDiscThreshold");
    				rowToAdd.set("ID",typeID);
    				rowToAdd.set("THRESHOLDVALUE", discThreshold);
    				rowToAdd.set("REARMVALUE",discRearm);
    				rowToAdd.set("THRESHOLDTYPE",discthType);
    				rowToAdd.set("SEVERITY",i);
    			dataObj.addRow(rowToAdd);
    		}else if(discThreshold == null && discRow != null){
                dataObj.deleteRow(discRow);
            }else if(discRow != null && discThreshold != null){
                if(!discRow.get("THRESHOLDVALUE").equals(discThreshold))
                {
                    discRow.set("THRESHOLDVALUE", discThreshold);
                }
                if(!discRow.get("REARMVALUE").equals(discRearm))
                {
                     discRow.set("REARMVALUE", discRearm);
                }
                if(!discRow.get("THRESHOLDTYPE").equals(discthType))
                {
                     discRow.set("THRESHOLDTYPE", discthType);
                }
                dataObj.updateRow(discRow);
            }
       }
     }
     // The failure threshold and poll interval change only when their check flags are set and the
     // new value differs.
     if(elem.getAttribute("checkFailureThreshold").equals("true") && !DefaultTemplateValuesRow.get("FAILURETHRESHOLD").equals(failureThreshold))
     {
             DefaultTemplateValuesRow.set("FAILURETHRESHOLD",failureThreshold);
     }
     if(elem.getAttribute("checkMonitoring").equals("true") && !DefaultTemplateValuesRow.get("POLLINTERVAL").equals(pollInterval))
     {
        	 DefaultTemplateValuesRow.set("POLLINTERVAL",pollInterval);
     }
    
     if(elem.getAttribute("checkApplyUtil").equals("true")){
      if(elem.getAttribute("utilthEnable").equals("true")){
        DefaultTemplateValuesRow.set("UTILTHENABLE",Boolean.valueOf(true));
      }
      else{
       DefaultTemplateValuesRow.set("UTILTHENABLE",Boolean.valueOf(false));     
      }
     }
     if(elem.getAttribute("checkApplyError").equals("true")){
      if(elem.getAttribute("errorthEnable").equals("true")){
        DefaultTemplateValuesRow.set("ERRTHENABLE",Boolean.valueOf(true));
      }
      else{
       DefaultTemplateValuesRow.set("ERRTHENABLE",Boolean.valueOf(false));     
      }
     }
     if(elem.getAttribute("checkApplyDisc").equals("true")){
      if(elem.getAttribute("discthEnable").equals("true")){
        DefaultTemplateValuesRow.set("DISCTHENABLE",Boolean.valueOf(true));
      }
      else{
       DefaultTemplateValuesRow.set("DISCTHENABLE",Boolean.valueOf(false));     
      }
     }
     // The interface-enable flag is always written from the element, unlike the other settings,
     // which need a check flag.
     if(intfenable){
        DefaultTemplateValuesRow.set("INTFENABLE",Boolean.valueOf(true));
      }
      else{
       DefaultTemplateValuesRow.set("INTFENABLE",Boolean.valueOf(false));     
      }
     if(elem.getAttribute("checkSP").equals("true")){
      if(elem.getAttribute("spEnable").equals("true")){
        DefaultTemplateValuesRow.set("STATUSPOLLENABLE",Boolean.valueOf(true));
      }
      else{
       DefaultTemplateValuesRow.set("STATUSPOLLENABLE",Boolean.valueOf(false));     
      }
      if(!DefaultTemplateValuesRow.get("STATUSPOLLFT").equals(statusPollFT))
      {
          DefaultTemplateValuesRow.set("STATUSPOLLFT",statusPollFT);
      }
     }
    
     dataObj.updateRow(DefaultTemplateValuesRow);
     // One update saves the added, deleted and changed threshold rows and the default row
     // together.
     DataAccess.update(dataObj);
     
     // moidForSelectedInterfaces is the ID list handed to getMODetailsForIDs, and the saved
     // DataObject supplies the interfaces' new values.
     if(!userProp.isEmpty() && userProp.getProperty("applyToInterfaces") != null && userProp.getProperty("applyToInterfaces").equals("true")){
         String moidForSelectedInterfaces = userProp.getProperty("moidForSelectedInterfaces");
         applyToInterfaces(moidForSelectedInterfaces,dataObj,elem);
     }
    }
    
    /**
     * Pushes a saved type template onto each listed interface. It manages or unmanages the
     * interface according to INTFENABLE, toggles status polling when checkSP is set, and copies
     * the poll interval and failure threshold when flagged. It then saves the object and copies
     * the threshold values. Names the topology API cannot resolve are collected and logged at the
     * end.
     */
    private void applyToInterfaces(String moidForSelectedInterfaces,DataObject ifTypeDO,Element elem) throws Exception{
        List failedList = new ArrayList();
        Map parentNodeHash = null;
        List intfList = (moidForSelectedInterfaces!= null && !moidForSelectedInterfaces.equals(""))? getMODetailsForIDs(moidForSelectedInterfaces): null;
        // Stays 1 when the template has no default row.
        int failureThreshold = 1;
        Row row = ifTypeDO.getFirstRow("DefaultTemplateValues");
        if(row != null){
            failureThreshold = ((Integer)row.get("STATUSPOLLFT")).intValue();
        }
        TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        if(intfList != null && !intfList.isEmpty()){
            Set<Long> interfacesMOID = new HashSet<Long>();
            for(int i=0; i<intfList.size();i++){
                ManagedObject intfObj = null;
                Map intfDetails = (Map)intfList.get(i);
                String intfName = (String)intfDetails.get("intfName");
                boolean intfManaged = ((String)intfDetails.get("managed")).equals("true")?true:false;
                boolean statusPoll = ((String)intfDetails.get("statusPoll")).equals("true")?true:false;
                boolean manageChanged = false;
                int state = ((Integer)intfDetails.get("state")).intValue();
                int failureTh = ((Integer)intfDetails.get("failureThreshold")).intValue();
                Long intfMoID = (Long)intfDetails.get("moid");
                try{
                    intfObj = topoAPI.getByName(intfName);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                if(intfObj==null){
                    failedList.add(intfName);
                }
                else{
                    String deviceName = ((SnmpInterface)intfObj).getParentNode();
                    // With the template disabled, a managed interface is unmanaged, its threshold
                    // rows are removed, and the device's interface count drops by one.
                    if(!((Boolean)row.get("INTFENABLE")).booleanValue()){
                        if(intfManaged){
                        	 manageChanged = true;
                             intfObj.setManaged(((Boolean)row.get("INTFENABLE")).booleanValue());
                             removeAllTemplateDataForInterface(intfMoID.longValue());
                             InterfaceHandlingDBUtil.decrementDevIntfCount(deviceName);   
                        }   
                    }
                    else{
                    	// With the template enabled, an unmanaged interface is skipped outright,
                    	// with no further updates, when its device already holds the maximum
                    	// number of interfaces.
                    	if(!intfManaged && InterfaceHandlingDBUtil.isDevIntfExceedsMax(deviceName)){
                    		DefaultLogger.INTF_DEBUG.printLog(Level.INFO, "applyToInterfaces() >>> Interfaces count per device exceeded the MAX_INTFCOUNT_PER_DEVICE for the device : "+deviceName+" >>> Unmanage / Delete some interfaces to manage this interface ::: "+intfName);
                    		continue;
                    	}
                    	// Only an unmanaged interface in state 4 is managed again. It then gets
                    	// polling, joins the set later passed to removeIdleInterfaces, and raises
                    	// the device's count.
                    	if(!intfManaged && state == 4){
                    	   manageChanged = true;
                    	   intfObj.setManaged(((Boolean)row.get("INTFENABLE")).booleanValue());
                    	   addPollForInterface(intfObj);
                    	   interfacesMOID.add(intfMoID);
                    	   InterfaceHandlingDBUtil.incrementDevIntfCount(deviceName);

                    	}
                    	// Status polling is changed only when it differs from the template's flag.
                    	if(elem.getAttribute("checkSP").equals("true")){
                            if(!((Boolean)row.get("STATUSPOLLENABLE")).booleanValue()){
                                if(statusPoll){
                                    intfObj.setStatusPollEnabled(((Boolean)row.get("STATUSPOLLENABLE")).booleanValue());
                                }
                            }
                            else{
                                if(!statusPoll){
                                    intfObj.setStatusPollEnabled(((Boolean)row.get("STATUSPOLLENABLE")).booleanValue());
                                }
                            }
                    }
                    }
                    Long pollInterval = (Long)row.get("POLLINTERVAL");
                    if(elem.getAttribute("checkMonitoring").equals("true") && intfObj.getPollInterval() != pollInterval.longValue()){
                        intfObj.setPollInterval(pollInterval.intValue());
                    }
                    if(elem.getAttribute("checkFailureThreshold").equals("true") && failureThreshold != failureTh){
                        intfObj.setFailureThreshold(failureThreshold);
                    }
                    // The topology object is saved before the threshold rows are compared and
                    // saved.
                    topoAPI.updateObject(intfObj);
                    DataObject intfDO = getInterfaceTemplateDOForInterface(intfMoID);
                    updateThresholdValues(ifTypeDO,intfDO,((SnmpInterface)intfObj).getParentNode(),intfName,intfMoID,elem);
                    
        	      try{
        	    	  // A watchdog background action with code 15 and a managed or unmanaged
        	    	  // suffix is queued only when the manage state changed and failure handling
        	    	  // is on. Its errors are logged and do not stop the loop.
        	    	  if(FailedPDUtil.isWatchDogEnabled() && FailedPDConstants.handleInterfaceFailures && manageChanged){
        	    		  FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(intfName,15,FailedPDUtil.getResumePollPreference(),(((Boolean)row.get("INTFENABLE")).booleanValue()?"_DeviceIsManaged":"_DeviceIsUnManaged")));
        	    	  }
        		  }catch(Exception e){
        			  FailedPDLogger.printErr(1, "IntfTemplatesDBUtil :: Exception :: applyToInterfaces ::"+e.getMessage(),e);
        		  }
                }

            }
            // Runs once after the loop, with the MOIDs of the interfaces managed here and
            // fromManaged set to true.
            Properties idleIntfProps = new Properties();
            idleIntfProps.setProperty("fromManaged", "true");
            APIDBUtil.getInstance().removeIdleInterfaces(interfacesMOID, idleIntfProps);
        }

        if(!failedList.isEmpty()){
            OpManagerLogger.printLog(1, "Interfaces not present and failed to update :-IntfTemplatesDBUtil --  " + failedList);
        }
        
    }
    
    /**
     * Compares the interface's DataObject with the type template for each flagged part. It saves
     * the interface DataObject and updates the device cache only when at least one comparison
     * reports a change. Errors are printed and not rethrown.
     */
    private void updateThresholdValues(DataObject ifTypeDO,DataObject intfDO,String deviceName,String intfName,Long intfId,Element elem){
        try{    
            boolean updateInDB = false;
            boolean checkUtilThreshold = "true".equals(elem.getAttribute("checkApplyUtil")) ? true : false;
            boolean checkErrorThreshold = "true".equals(elem.getAttribute("checkApplyError")) ? true : false;
            boolean checkDiscThreshold = "true".equals(elem.getAttribute("checkApplyDisc")) ? true : false;
            updateInDB = APIDBUtil.getInstance().compareAndSaveIntervalData("true".equals(elem.getAttribute("checkMonitoring")) ? true:false,
                                                                            "true".equals(elem.getAttribute("checkFailureThreshold")) ? true:false,
                                                                            intfId, intfDO, ifTypeDO, intfName,
                                                                            checkUtilThreshold,checkErrorThreshold,checkDiscThreshold);
            if(checkUtilThreshold){
                // Each compare call comes first in its ||, so it always runs and stages its
                // changes even when an earlier part already set updateInDB.
                updateInDB = APIDBUtil.getInstance().compareAndSaveUtilThresholdValues(intfId, intfDO, ifTypeDO,"IntfUtilThreshold","IntfTempUtilThreshold")  || updateInDB;
            }
            if(checkErrorThreshold){
                updateInDB =APIDBUtil.getInstance().compareAndSaveErrorThresholdValues(intfId, intfDO, ifTypeDO,"IntfErrorThreshold","IntfTempErrorThreshold")  || updateInDB;
            }
            if(checkDiscThreshold){
                updateInDB = APIDBUtil.getInstance().compareAndSaveDiscThresholdValues(intfId, intfDO, ifTypeDO,"IntfDiscThreshold","IntfTempDiscThreshold")   || updateInDB;
            }
            if(updateInDB) {
                DataAccess.update(intfDO);
                DeviceCacheHandler.getInstance().updateIntfThresholdDetails(deviceName, intfId, intfDO);
              }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Runs one InterfaceThresholdRunnable per index of intfList on a pool of three threads, each
     * given the shared list and its own index, then waits for the pool to finish.
     */
    public void updateInterfaceTemplateThresholdInBulk(HttpServletRequest reqParams,List intfList,Map parentNodeHash,boolean templateEnabled,boolean statusPollEnabled,int failureThreshold,DataObject ifTypeDO){
        ThreadPoolExecutor intfTemplateExecutor = (ThreadPoolExecutor)Executors.newFixedThreadPool(3);
        int intfListSize = intfList.size();
        for(int i=0;i<intfListSize;i++){
            intfTemplateExecutor.execute(new InterfaceThresholdRunnable(reqParams,intfList,i,parentNodeHash,templateEnabled,statusPollEnabled,failureThreshold,ifTypeDO));
        }
        // shutdown accepts no new tasks but lets queued ones run, so tasks still pending when the
        // wait ends keep running after this method returns.
        intfTemplateExecutor.shutdown();
        // wait at most two minutes for the queued updates to finish
        long timeInMillis = System.currentTimeMillis() + 120000L;
        boolean inTermination = true;
        OpManagerLogger.printLog(4, "updateInterfaceTemplateThresholdInBulk:::: executor shutdown. Going to wait for executor termination for interfacetemplate - "+reqParams.getParameter("typeName"));
        // inTermination makes the waiting message log only on the first pass of the loop.
        while(!intfTemplateExecutor.isTerminated() && timeInMillis > System.currentTimeMillis()){
            if(inTermination){
                OpManagerLogger.printLog(4, "updateInterfaceTemplateThresholdInBulk:::: In while loop waiting for termination - "+reqParams.getParameter("typeName"));
            }
            inTermination = false;
        }
        OpManagerLogger.printLog(4, "updateInterfaceTemplateThresholdInBulk:::: executor shutdown. Executor terminatedfor interfacetemplate - "+reqParams.getParameter("typeName"));
    }
    
    /**
     * Starts the group update on its own thread and returns at once. Only errors from building or
     * starting it are logged here, not errors from the update itself.
     */
    public void updateInterfaceGroupThresholdInBulk(HttpServletRequest request,String groupName,String pollInterval,String failureThreshold){
        try{
            InterfaceGroupThresholdUpdate thresholdUpdate = new InterfaceGroupThresholdUpdate(request,groupName,pollInterval,failureThreshold);
            new Thread(thresholdUpdate).start();
        }
        catch(Exception e){
            OpManagerLogger.printErr(1, "InterfaceGroupThresholdUpdate :: Error occured while trying to update interface threshold for groups - "+groupName,e);
        }
    }
}
