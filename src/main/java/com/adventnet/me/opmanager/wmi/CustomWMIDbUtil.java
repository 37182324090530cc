/*
 * Holds the lookup data and database steps for adding WMI performance monitors, and is reached
 * through the lazily built single instance from getInstance. The constructor loads three shared
 * static caches: WMI class name to class id, counter type name to numeric code, and numeric code
 * to expression. addWMIMonitors decodes each attribute spec into a WMIObject through getWMIObject.
 * For each one, addWMIGraph either reuses a matching stored graph or builds properties with
 * getNewGraphProps and stores them through addCustomWMIGraph, which also maps the graph to a
 * vendor, associates it with a device and writes an audit entry. Two device-list queries are
 * registered as prepared statement ids at construction and fetched and returned around each use.
 */
package com.adventnet.me.opmanager.wmi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomWMIDbUtil
{
    // counter type values, index-aligned with counterNames
    private static final String counterValues[] = {"0",
    "1073874176",
    "1073939457",
    "1073939458",
    "1073939459",
    "1073939712",
    "1107494144",
    "256",
    "272696320",
    "272696576",
    "2816",
    "591463680",
    "4195238",
    "4195584",
    "4260864",
    "4523008",
    "537003008",
    "541525248",
    "543622400",
    "558957824",
    "542180608",
    "542573824",
    "543229184",
    "549585920",
    "4523264",
    "5571840",
    "541132032",
    "574686464",
    "575735040",
    "592512256",
    "65536",
    "65792",
    "6620416",
    "805438464",
    "807666944",
    "557909248"
    };

    /**
     * cacheCounterTypes loops over this array's length and reads counterValues at the same index,
     * so the two arrays must stay the same length (36 each now) or construction throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String counterNames[] = {"PERF_COUNTER_RAWCOUNT_HEX",
    "PERF_AVERAGE_BULK",
    "PERF_SAMPLE_BASE",
    "PERF_AVERAGE_BASE",
    "PERF_RAW_BASE",
    "PERF_LARGE_RAW_BASE",
    "PERF_COUNTER_MULTI_BASE",
    "PERF_COUNTER_LARGE_RAWCOUNT_HEX",
    "PERF_COUNTER_COUNTER",
    "PERF_COUNTER_BULK_COUNT",
    "PERF_COUNTER_TEXT",
    "PERF_COUNTER_MULTI_TIMER_INV",
    "PERF_COUNTER_DELTA",
    "PERF_COUNTER_LARGE_DELTA",
    "PERF_SAMPLE_COUNTER",
    "PERF_COUNTER_QUELEN_TYPE",
    "PERF_RAW_FRACTION",
    "PERF_PRECISION_SYSTEM_TIMER",
    "PERF_PRECISION_OBJECT_TIMER",
    "PERF_100NSEC_TIMER_INV",
    "PERF_100NSEC_TIMER",
    "PERF_PRECISION_100NS_TIMER",
    "PERF_OBJ_TIME_TIMER",
    "PERF_SAMPLE_FRACTION",
    "PERF_COUNTER_LARGE_QUELEN_TYPE",
    "PERF_COUNTER_100NS_QUELEN_TYPE",
    "PERF_COUNTER_TIMER",
    "PERF_COUNTER_MULTI_TIMER",
    "PERF_100NSEC_MULTI_TIMER",
    "PERF_100NSEC_MULTI_TIMER_INV",
    "PERF_COUNTER_RAWCOUNT",
    "PERF_COUNTER_LARGE_RAWCOUNT",
    "PERF_COUNTER_OBJ_TIME_QUELEN_TYPE",
    "PERF_AVERAGE_TIMER",
    "PERF_ELAPSED_TIME",
    "PERF_COUNTER_TIMER_INV"
    };


    /**
     * getNewGraphProps puts each of these keys with an empty string, so every listed property
     * exists even when nothing later sets it; several, such as Provider and DISPLAYNAME, are then
     * overwritten.
     */
    final String[] graphProps = {"name",
    "DISPLAYNAME",
    "Description",
    "oid",
    "THRESHOLDENABLED",
    "THRESHOLDNAME",
    "YAXISTEXT",
    "type",
    "interval",
    "FAILURETHRESHOLD",
    "timeAvg",
    "Vendor",
    "graphName",
    "Monitor",
    "Provider",
    "isNumeric"};
    /**
     * These keys are seeded the same way into the nested Properties stored under "thresholdProp".
     */
    final String[] thresholdProps = {"thresholdType",
    "severity",
    "message",
    "thresholdValue",
    "rearmValue",
    "sendClear",
    "clrMessage",
    "thresholdTextualType",
    "thresholdTextValue",
    "rearmTextualType",
    "rearmTextValue",
    "oidType",
    "checkNumeric"};


    /**
     * Maps a counter type name such as PERF_COUNTER_RAWCOUNT to its numeric code as a String; it
     * is filled once by the constructor and read by getExpression.
     */
    private static Map counterHash = new Hashtable();

    /**
     * Created on the first getInstance call and reused after that, so the constructor's database
     * loads run only once.
     */
    private static CustomWMIDbUtil customWmiHandle = null;

    /**
     * Id from NmsUtil.relapi.getPreparedStatementID; each use passes it to fetchPreparedStatement
     * and hands the wrapper back with returnPreparedStatement in a finally block.
     */
    private static int prepareStmtForGetDevicesID;

    private static int prepareStmtForGetSpecificDevices;

    /**
     * WMI class name to CLASSID, in load order; getWMIclassVsID hands out this same map, and
     * updateWMIClass adds to it.
     */
    private static Map wmiClassVsID = new LinkedHashMap();

    /**
     * Keyed by whatever object the COUNTERTYPE column yields; getExpression looks up with an
     * Integer, so an entry is found only when the stored key is an Integer of the same value.
     */
    private static Map counterTypeVsExpression  = new HashMap();
	
	private static Pattern monitorPat;
	
	private static Pattern colonPat;

    /**
     * The lock makes concurrent first calls build a single instance; load failures inside the
     * constructor are printed, not thrown, so the instance can come back with partly empty caches.
     */
    public static synchronized CustomWMIDbUtil getInstance()
    {

        if(customWmiHandle == null)
            customWmiHandle = new CustomWMIDbUtil();

        return customWmiHandle;
    }

    /**
     * initialize must run first because it registers the statement ids and compiles the patterns
     * that later methods use.
     */
    private CustomWMIDbUtil()
    {
        initialize();
        cacheWMIClass();
        cacheCounterTypes();
        cacheCounterTypesVsExpression();

    }
    /**
     * Returns the live shared map rather than a copy, so changes made by callers also affect what
     * updateWMIClass sees.
     */
    public Map getWMIclassVsID()
    {
        return wmiClassVsID;
    }

    private static void initialize()
    {
        // Selects devices whose vendor row is named Microsoft, sorted by display name.
        String sqlStringForGetDevices = new String("select DISPLAYNAME,MOID from Managedobject,OpManagerObject where OpManagerObject.NAME=Managedobject.NAME and VENDORID = (select VENDORID from VENDORDETAILS where NAME='Microsoft') order by DISPLAYNAME");
        prepareStmtForGetDevicesID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetDevices);

        // The single parameter is the DevicePackage DEVICETYPEID bound by
        // getWindowsDevicesList(String).
        String sqlForGetSpecificTypeDevices = new String("select DISPLAYNAME,MOID from Managedobject,OpManagerObject,DevicePackage where OpManagerObject.NAME=Managedobject.NAME and ManagedObject.type=DevicePackage.DEVICETYPE and DevicePackage.DEVICETYPEID=? order by DISPLAYNAME");
        prepareStmtForGetSpecificDevices = NmsUtil.relapi.getPreparedStatementID(sqlForGetSpecificTypeDevices);
		
		monitorPat = Pattern.compile("MonitorName");
		colonPat = Pattern.compile("::");
    }

    /**
     * Returns a "selectDevice" prompt entry followed by MOID to DISPLAYNAME pairs in display-name
     * order. typeID is parsed before the prompt is added, so a non-numeric id (e.g. "abc") is
     * caught and printed, and an empty map comes back.
     */
    public Map getWindowsDevicesList(String typeID)
    {

        PreparedStatementWrapper ps1 = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetSpecificDevices);
        ResultSet rs = null;
        Map deviceMap = new LinkedHashMap();
        try
        {

            PreparedStatement preparedStmt = ps1.getPreparedStatement();
            preparedStmt.setLong(1,Long.parseLong(typeID));
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            deviceMap.put("selectDevice",NmsUtil.GetString("webclient.admin.wmimonitor.selectdevicequery"));
            while(rs.next())
            {
                deviceMap.put(rs.getString("MOID"),rs.getString("DISPLAYNAME"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(rs != null)
                {
                    rs.close();
                }
            }
            catch(Exception e)
            {
            }

            // Runs even when the query fails, so the wrapper always goes back.
            NmsUtil.relapi.returnPreparedStatement(ps1);
        }
        return deviceMap;

    }

    /**
     * Same map shape as the typed overload, but covers every device of the Microsoft vendor
     * without a parameter.
     */
    public Map getWindowsDevicesList()
    {

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
        ResultSet rs = null;
        PreparedStatement preparedStmt = ps.getPreparedStatement();
        Map devicesMap = new LinkedHashMap();
        try
        {

            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            devicesMap.put("selectDevice",NmsUtil.GetString("webclient.admin.wmimonitor.selectdevicequery"));
            while(rs.next())
            {
                devicesMap.put(rs.getString("MOID"),rs.getString("DISPLAYNAME"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(rs != null)
                {
                    rs.close();
                }
            }
            catch(Exception e)
            {
            }

            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return devicesMap;
    }

    /**
     * Only puts entries; a second call refreshes ids for names already present but never drops
     * names whose rows were deleted.
     */
    public void cacheWMIClass()
    {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("WMIClass"));
        selectQuery.addSelectColumn(new Column("WMIClass","CLASSNAME"));
        selectQuery.addSelectColumn(new Column("WMIClass","CLASSID"));
        try
        {
            DataObject classdo = DataAccess.get(selectQuery);
            Row classRow = null;
            for (Iterator itr = classdo.getRows("WMIClass"); itr.hasNext();)
            {
                classRow = (Row)itr.next();
                wmiClassVsID.put(classRow.get("CLASSNAME"),classRow.get("CLASSID"));
            }
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
    }

    /**
     * Returns the cached id for a known class. Otherwise it takes a new id from getNewMaxID,
     * inserts a WMIClass row under namespace ROOT\CIMV2, and caches the id only after the insert
     * succeeds. If the insert fails, the map is left unchanged and null is returned.
     */
    public Object updateWMIClass(String wmiClass)
    {
        if (!(wmiClassVsID.containsKey(wmiClass)))
        {
            MonitoringLogger.printLog(1,"CustomWMIDbUtil.updateWMIClass() : adding new wmiClass -> "+wmiClass);
            try
            {
                Long classid = GraphInfoDBUtil.getInstance().getNewMaxID("WMIClass", "CLASSID");
                DataObject wmiClassDO = new WritableDataObject();
                Row classRow = new Row("WMIClass");
                // The row stores an Integer, but the cache keeps the Long from getNewMaxID, so
                // callers may get either type from this map.
                classRow.set("CLASSID",Integer.valueOf(classid.intValue()));
                classRow.set("NAMESPACE","ROOT\\CIMV2");
                classRow.set("CLASSNAME",wmiClass);
                wmiClassDO.addRow(classRow);
                DataAccess.add(wmiClassDO);
                wmiClassVsID.put(wmiClass,classid);
            }
            catch(Exception ee)
            {
                MonitoringLogger.printErr(1,"CustomWMIDbUtil.updateWMIClass() : Failed to add new wmiClass -> "+wmiClass,ee);
            }
        }
        return wmiClassVsID.get(wmiClass);
    }

    private void cacheCounterTypes()
    {
        for (int i = 0; i < counterNames.length; i++)
        {
            counterHash.put(counterNames[i], counterValues[i]);
        }
    }

    private void cacheCounterTypesVsExpression()
    {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("WMICounterTypes"));
        selectQuery.addSelectColumn(new Column("WMICounterTypes","COUNTERTYPE"));
        selectQuery.addSelectColumn(new Column("WMICounterTypes","EXPRESSION"));
        try
        {
            DataObject counterDo = DataAccess.get(selectQuery);
            Row counterRow = null;
            for (Iterator itr = counterDo.getRows("WMICounterTypes"); itr.hasNext();)
            {
                counterRow = (Row)itr.next();
                counterTypeVsExpression.put(counterRow.get("COUNTERTYPE"),counterRow.get("EXPRESSION"));
            }
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
        }
    }
    /**
     * Creates one graph per attribute when no instances are given, and one per attribute and
     * instance pair otherwise, so 2 attributes and 3 instances make 6 addWMIGraph calls. Only the
     * last call's graph id is returned, and it is null if attrArr is empty or that call failed.
     */
    public Long addWMIMonitors(String deviceName,String wmiClassDisplayName,String[] attrArr,String[] instanceArr,String vendorName,String wmiclassid,Object interval,String deviceType)
    {
        Long graphid=null;
        
     	for (int i=0;i<attrArr.length;i++)
     	{
            if(instanceArr.length == 0)
            {
                // The attribute is URL-encoded here and decoded again in getWMIObject before it is
                // split on "::".
                WMIObject wmiObj = getWMIObject(URLEncoder.encode(attrArr[i]),null,wmiClassDisplayName);
                graphid = addWMIGraph(deviceName,wmiObj,vendorName,wmiclassid,interval,deviceType);
            }
			else
            {
                for (int j=0;j<instanceArr.length;j++)
                {
                    WMIObject wmiObj = getWMIObject(URLEncoder.encode(attrArr[i]),instanceArr[j],wmiClassDisplayName);
                    graphid = addWMIGraph(deviceName,wmiObj,vendorName,wmiclassid,interval,deviceType);
                }
            }
        }
        return graphid;
    }


    /**
     * Stores the new graph with the interval in seconds from getNewGraphProps, then replaces
     * TIMEINTERVAL with minutes for the device association. An interval of 5 is stored as "300"
     * and passed on as "5", and a null interval becomes "15".
     */
    private Long addCustomWMIGraph(String deviceName,WMIObject wmiObj,String vendorName,String wmiclassid,Object interval,String deviceType)
    {
        Properties newGraphProps = new Properties();
        Long graphid=null;
        Map auditOperations = OpManagerServerUtil.auditOperations;
        Properties auditProps = new Properties();
        String graphName ="";
        try{
            newGraphProps =  getNewGraphProps(wmiObj,wmiObj.getInstance(),wmiclassid,interval);
            MonitoringLogger.printLog(4,"CustomWMIDbUtil.addCustomWMIGraph() : newGraphProps -> "+newGraphProps);
            // The returned id is written back into the properties so that the device association
            // refers to this graph.
            graphid = GraphInfoDBUtil.getInstance().addSingleGraphInfo(newGraphProps,null);
		 MonitoringLogger.printLog(4,"CustomWMIDbUtil.addCustomWMIGraph() : added new graph graphid -> "+graphid);
            newGraphProps.put(GraphConstants.TIMEINTERVAL,interval != null ? interval.toString() : "15");
            newGraphProps.put(GraphConstants.GRAPHID, graphid);
            GraphInfoDBUtil.getInstance().addVendorGraphMap(GraphInfoDBUtil.getInstance().getVendorID(vendorName), graphid);
            GraphInfoDBUtil.getInstance().addtoCustomGraph(graphid);
            graphName = newGraphProps.getProperty(GraphConstants.GRAPHNAME);
            // With a null deviceName, the graph is only defined and mapped to the vendor, and no
            // device gets it.
            if (deviceName!= null)
            	{
            	  DataCollectionForDevice.getInstance().addGraphForDevice(deviceName, newGraphProps);
            	}
            auditProps.put("OPERATIONID", auditOperations.get("webclient.api.performancemonitors.add.success") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", "-1");
            auditProps.put("DESCRIPTION", graphName + "-" + NmsUtil.GetString("webclient.devices.details.graphconf"));
            auditProps.put("LEVEL", 3);

        }catch (Exception exc)
        {
            exc.printStackTrace();
        }
        finally{
            // In finally, so an audit entry is written even when a step above threw; in that case
            // it carries whichever audit properties were set before the failure, possibly none.
            AuditUtil.getInstance().auditEntry(auditProps);
        }
        return graphid;
    }

    /**
     * Goes by graph name. If no graph has that name, a new one is created. If one exists for this
     * WMI class id, it is reused and attached to the device. If the name belongs to another class,
     * the name is made specific to the device type and a new graph is created. Any exception,
     * including a non-numeric wmiclassid, is printed and null is returned.
     */
    private Long addWMIGraph(String deviceName,WMIObject wmiObj,String vendorName,String wmiclassid,Object interval,String deviceType)
    {
        try
        {
            Properties existGraphProps = null;
            existGraphProps = GraphInfoDBUtil.getInstance().getSingleGraphInfo(wmiObj.getGraphName());
            MonitoringLogger.printLog(4,"CustomWMIDbUtil.addWMIGraph() : deviceName -> "+deviceName+" , graphName -> "+wmiObj.getGraphName()+" , existGraphProps -> "+existGraphProps);
	
            if ( existGraphProps == null ) 
            {
                return addCustomWMIGraph(deviceName,wmiObj,vendorName,wmiclassid,interval,deviceType);
            }
            else
            {
                boolean isGraphExists = GraphInfoDBUtil.getInstance().doesWMIPDExist(wmiObj.getGraphName(),Long.valueOf(Long.parseLong(wmiclassid)));
                MonitoringLogger.printLog(4,"CustomWMIDbUtil.addWMIGraph() : isGraphExists -> "+isGraphExists);			

                if(isGraphExists)
                {
                    // Stored intervals are in seconds, but device association takes minutes: "900"
                    // becomes "15". Integer division truncates, so "90" becomes "1".
                    existGraphProps.setProperty(GraphConstants.TIMEINTERVAL,String.valueOf(Integer.parseInt(existGraphProps.getProperty(GraphConstants.TIMEINTERVAL))/60));
                    // Unboxing assumes GRAPHID holds a non-null Long.
                    long  graphID = (Long) existGraphProps.get(GraphConstants.GRAPHID);
                    if(deviceName != null)
                    {
                	MonitoringLogger.printLog(4,"CustomWMIDbUtil.addWMIGraph() : graph association : deviceName -> "+deviceName+" existGraphProps -> "+existGraphProps);
                        DataCollectionForDevice.getInstance().addGraphForDevice(deviceName, existGraphProps);
                    }		
                    return graphID;					
                }
                else
                {
                    // same graph name exists for another WMI class, so make the name device type specific
                    wmiObj.setGraphName(wmiObj.getGraphName()+"."+deviceType);
                    // The renamed graph name is not checked again before it is created.
                    wmiObj.setDescription(wmiObj.getDescription()+" for "+deviceType);
                    wmiObj.setDisplayName(wmiObj.getDisplayName()+" - "+deviceType);
			return addCustomWMIGraph(deviceName,wmiObj,vendorName,wmiclassid,interval,deviceType);
                }
            }
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
        return null;
    }

    /**
     * If several rows match, the last TYPE read wins; if none match or the query fails, the result
     * is null.
     */
    public String getMOTypeForMoid(Long id)
    {
        String sql = "select TYPE from ManagedObject where MOID = "+id;
        ResultSet rs = null;
        String moType = null;
        try
        {
            rs = NmsUtil.relapi.query(sql);
            while(rs.next())
            {
                try
                {
                    moType = rs.getString(1);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();            
        }
        finally{
            try
            {
                if(rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {}
        }

        return moType;
    }
	
	/**
	 * counterType may be a known name, which is mapped to its numeric code, or a numeric string;
	 * any other text makes the Integer constructor throw NumberFormatException to the caller. When
	 * no expression is stored for the code, the monitor name itself is used. Every "MonitorName"
	 * in the expression is then replaced by monitorName. For example, "PERF_COUNTER_RAWCOUNT"
	 * becomes 65536, and with no stored expression the result is monitorName.
	 */
	public String getExpression(String monitorName, String counterType)
    {
		Integer counter = new Integer(counterHash.containsKey(counterType)? counterHash.get(counterType).toString():counterType);
		String expression = (String)counterTypeVsExpression.get(counter);
		if (expression == null)
		{
			expression = monitorName;
		}
        Matcher matcher = monitorPat.matcher(expression);
        return matcher.replaceAll(monitorName);
    }

    /**
     * Builds the property set for a new graph. Fixed WMI values go over the seeded empty keys, and
     * the WMIObject itself and the nested threshold properties are stored as non-String values
     * through put.
     */
    public Properties getNewGraphProps(WMIObject wmiObj, String instance, String wmiclassid, Object interval)
    {
        Properties prop = new Properties();
        int i = 0;
        for(i=0;i<graphProps.length;i++)
        {
            prop.setProperty(graphProps[i], "");
        }
        Properties threshProp = new Properties();
        for(i=0;i<thresholdProps.length;i++)
        {
            threshProp.setProperty(thresholdProps[i], "");
        }
        prop.put("thresholdProp", threshProp);
        prop.setProperty(GraphConstants.PROTOCOLNAME,"WMI");
        prop.setProperty("Provider","WMI");

        prop.setProperty("checkNumeric","true");
        prop.setProperty(GraphConstants.ISNUMERIC,"true");
        prop.setProperty(GraphConstants.FAILURETHRESHOLD,"1");
        prop.setProperty(GraphConstants.GRAPHTYPENAME,"node");
        prop.setProperty(GraphConstants.THRESHOLDENABLED,"false");
        prop.setProperty(GraphConstants.DESCRIPTION, wmiObj.getDescription());
        prop.setProperty("wmiclassid",wmiclassid);
        prop.setProperty(GraphConstants.YAXISTEXT,NmsUtil.GetString("webclient.snapshot.testlinks.units"));
        // Only DISPLAYNAME depends on the instance, as "display.instance"; OID and GRAPHNAME are
        // the graph name in both branches.
        if (instance != null)
        {
            prop.setProperty(GraphConstants.DISPLAYNAME, wmiObj.getDisplayName() + "." + instance);
            prop.setProperty(GraphConstants.OID,wmiObj.getGraphName());
            prop.setProperty(GraphConstants.GRAPHNAME,wmiObj.getGraphName());
        }
        else
        {
            prop.setProperty(GraphConstants.DISPLAYNAME,wmiObj.getDisplayName());
            prop.setProperty(GraphConstants.OID,wmiObj.getGraphName());
            prop.setProperty(GraphConstants.GRAPHNAME,wmiObj.getGraphName());
        }

        prop.put("wmiObject",wmiObj);
        // interval is taken as minutes and must print as an integer; for example, null becomes 15
        // and then "900" seconds.
        interval = interval != null? interval : Integer.valueOf(15); // default interval in minutes
        String intervalInSecs =String.valueOf(Integer.parseInt(interval.toString())*60);
        prop.setProperty(GraphConstants.TIMEINTERVAL,intervalInSecs);

        return prop;
    }
    /**
     * Splits the decoded spec on "::" into name, counter type and description, plus an optional
     * display name that falls back to the name. A spec with fewer than three parts throws
     * ArrayIndexOutOfBoundsException to the caller.
     */
    public WMIObject getWMIObject(String attrName,String instanceName,String wmiClassDisplayName)
    {
        attrName=URLDecoder.decode(attrName);
        WMIObject wmiObj = new WMIObject();
        String[] tempAttrArr = colonPat.split(attrName);
        if(instanceName != null)
        {
            wmiObj.setName(tempAttrArr[0]);
            // The graph name is class display name, attribute and instance joined by dots, with
            // characters in the class such as +, *, /, parentheses, |, : and commas turned into
            // underscores. For example, Win32_LogicalDisk, FreeSpace and "C:" give
            // "Win32_LogicalDisk.FreeSpace.C_".
            String wmiClsDispNameChk = (wmiClassDisplayName+"."+tempAttrArr[0]+"."+instanceName).replaceAll("['+''-''*''/''^''%''('')''<''>''|'':'',']", "_");
            // Past 250 characters, the instance part is replaced by its String.hashCode, which is
            // not sanitized and may be negative; the raw instance is still stored on the object.
            if(wmiClsDispNameChk.length() > 250)
            {
                wmiClsDispNameChk = (wmiClassDisplayName+"."+tempAttrArr[0]+".").replaceAll("['+''-''*''/''^''%''('')''<''>''|'':'',']", "_")+instanceName.hashCode();
            }
            wmiObj.setGraphName(wmiClsDispNameChk);
            wmiObj.setCounterType(tempAttrArr[1]);
            wmiObj.setDescription(tempAttrArr[2]);
            if (tempAttrArr.length > 3)
            {
                wmiObj.setDisplayName(tempAttrArr[3]);
            }
            else
            {
                wmiObj.setDisplayName(tempAttrArr[0]);
            }
            wmiObj.setInstance(instanceName);
        }
        else
        {
            wmiObj.setName(tempAttrArr[0]);
            // Without an instance, the name is just class display name and attribute, sanitized
            // the same way.
            wmiObj.setGraphName((wmiClassDisplayName+"."+tempAttrArr[0]).replaceAll("['+''-''*''/''^''%''('')''<''>''|'':'',']", "_"));
            wmiObj.setCounterType(tempAttrArr[1]);
            wmiObj.setDescription(tempAttrArr[2]);
            if (tempAttrArr.length > 3)
            {
                wmiObj.setDisplayName(tempAttrArr[3]);
            }
            else
            {
                wmiObj.setDisplayName(tempAttrArr[0]);
            }
            wmiObj.setInstance(null);

        }
        return wmiObj;
    }
	
}
