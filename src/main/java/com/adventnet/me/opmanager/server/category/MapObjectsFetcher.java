/*
 * Builds and runs paged, sorted device listings for one map view (a category, a business view, a
 * network, a site or the devices-to-watch list) and returns each device as a Properties bag with
 * name, address, status, icons and average CPU and memory. A lazily created singleton fills two
 * maps of SQL templates at construction, chosen by database type; getQuery copies one template by
 * group ID and fills its $-placeholders through findAndReplaceAll, while getRecordCountQuery
 * builds the matching count statement. getMapObjectsWithProps runs the count first, returns early
 * on zero, then runs the page query and turns the rows into Properties. getListViewDevices does
 * the same for a category list view with one extra column per snapshot dial, and
 * getDevicesListViewQuery composes that SQL as MessageFormat patterns. The remaining methods are
 * small lookups: bulk-edit groups parsed from a config file, interface and disk-drive counts,
 * graph names and polled-data details.
 */
package com.adventnet.me.opmanager.server.category;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SnapshotDialsHandler;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The constructor is private and the templates live in instance fields, so all callers go through
 * getInstance to reach them.
 */
public class MapObjectsFetcher
{
    /**
     * The single instance, created on the first getInstance call and reused afterwards.
     */
    private static MapObjectsFetcher handle    = null;
    /**
     * SQL templates keyed by Integer group ID (17, 18, 19, 26); getQuery looks them up with new
     * Integer(n), which matches because Integer equality is by value.
     */
    private Properties queriesMap     = null;
    /**
     * Site-filtered templates: group 17 with a $SITEID clause, stored only when the server role is
     * 1 at construction, and group 27, stored on every MySQL, PostgreSQL or MSSQL setup.
     */
    private Properties queriesMapcentral   = null;
	/**
	 * Static although it is filled by the private constructor, so it holds the bulk-edit groups
	 * read by the one instance; it stays null when the config file cannot be parsed.
	 */
	private static Vector operationsList =null;
    
    /**
     * Synchronized so two first callers cannot both see null and build two instances, each
     * reparsing the config and resetting operationsList.
     */
    public static synchronized MapObjectsFetcher getInstance()
    {

        if (handle==null)
        {
        	handle = new MapObjectsFetcher(); 
        }
        return handle;
    }
    
    /**
     * The database name is read once; for any name other than MySQL, PostgreSQL or MSSQL both
     * template maps stay empty, so getQuery later fails on the lookup, prints the error and
     * returns null.
     */
    private MapObjectsFetcher ()
    {
    	queriesMap = new Properties();
    	queriesMapcentral = new Properties();
    	// A parse failure only leaves operationsList null; construction and the query setup go on.
    	operationsList = this.parseXmlAndGetList();
    	
    
            // MySQL and PostgreSQL share one template set paged with limit/offset; MSSQL gets
            // nested TOP queries instead.
            String database=PureServerUtils.getDatabaseName();
            if(database.equalsIgnoreCase("MYSQL")||database.equalsIgnoreCase("POSTGRESQL")) {
    		// Devices of category $CATEGORY with rounded average CPU and memory from today's raw
    		// table ($RAWTABLENAME), matched by policy names containing CPUUtilization or
    		// MemoryUtilization, plus an interface count per device; the LEFT JOINs keep devices
    		// without samples, leaving those columns NULL. The text from getQueryFilterIfBVUser
    		// replaces $APPENDQUERY right after OpManagerObject.
    		String queryForCategory ="select ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,CPU,Memory,IntfCount from OpManagerObject $APPENDQUERY INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as CPU from OpManagerObject , PolledData , $RAWTABLENAME where OpManagerObject.CATEGORY='$CATEGORY' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME like '%CPUUtilization%' and $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as CPUData ON ManagedObject.NAME=CPUData.NAME LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as Memory from OpManagerObject, PolledData , $RAWTABLENAME where OpManagerObject.CATEGORY='$CATEGORY' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME LIKE '%MemoryUtilization%' AND $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as MemData ON ManagedObject.NAME=MemData.NAME LEFT JOIN (select  ManagedObject.NAME,temp.IntfCount from (select count(*) as IntfCount,IpAddress.PARENTNODE as DEVICENAME  from ManagedObject,SnmpInterface,IpAddress where ManagedObject.NAME = IpAddress.NAME and SnmpInterface.NAME = ManagedObject.NAME GROUP BY IpAddress.PARENTNODE ) as temp, ManagedObject where ManagedObject.NAME=temp.DEVICENAME) as Intcount ON ManagedObject.NAME=Intcount.NAME where OpManagerObject.CATEGORY='$CATEGORY' order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO  limit $NUMBEROFRECORDS offset $STARTINDEX";
    	queriesMap.put(new Integer(17), queryForCategory);

    	// On any other role queriesMapcentral has no key 17, which is consistent with getQuery
    	// reading it only when the role is 1.
    	if(NmsUtil.getServerRole() == 1){
    		String queryForCategoryCentral ="select ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,CPU,Memory,IntfCount from OpManagerObject $APPENDQUERY INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as CPU from OpManagerObject , PolledData , $RAWTABLENAME where OpManagerObject.CATEGORY='$CATEGORY' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME like '%CPUUtilization%' and $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as CPUData ON ManagedObject.NAME=CPUData.NAME LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as Memory from OpManagerObject, PolledData , $RAWTABLENAME where OpManagerObject.CATEGORY='$CATEGORY' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME LIKE '%MemoryUtilization%' AND $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as MemData ON ManagedObject.NAME=MemData.NAME LEFT JOIN (select  ManagedObject.NAME,temp.IntfCount from (select count(*) as IntfCount,IpAddress.PARENTNODE as DEVICENAME  from ManagedObject,SnmpInterface,IpAddress where ManagedObject.NAME = IpAddress.NAME and SnmpInterface.NAME = ManagedObject.NAME GROUP BY IpAddress.PARENTNODE ) as temp, ManagedObject where ManagedObject.NAME=temp.DEVICENAME) as Intcount ON ManagedObject.NAME=Intcount.NAME  where OpManagerObject.CATEGORY='$CATEGORY' AND ManagedObject.SITEID=$SITEID order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO  limit $NUMBEROFRECORDS offset $STARTINDEX";
        	queriesMapcentral.put(new Integer(17), queryForCategoryCentral);
    		
        	
    	}
    	
    	// Business-view template: devices placed on map $CATEGORY through MapSymbol.MAPNAME; it
    	// selects eight columns and no interface count, matching getMapObjectsWithProps reading
    	// column 9 only for group 17.
    	String queryForBV = "select ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,CPU,Memory from ManagedObject INNER JOIN MapSymbol ON ManagedObject.NAME=MapSymbol.OBJNAME INNER JOIN OpManagerObject ON MapSymbol.OBJNAME=OpManagerObject.NAME $APPENDQUERY INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME  LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as CPU from PolledData , $RAWTABLENAME,OpManagerObject INNER JOIN MapSymbol ON OpManagerObject.NAME=MapSymbol.OBJNAME where MapSymbol.MAPNAME='$CATEGORY' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME like '%CPUUtilization%' and $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as CPUData ON ManagedObject.NAME=CPUData.NAME LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as Memory from PolledData , $RAWTABLENAME,OpManagerObject INNER JOIN MapSymbol ON OpManagerObject.NAME=MapSymbol.OBJNAME  where MapSymbol.MAPNAME='$CATEGORY' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME LIKE '%MemoryUtilization%' AND $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as MemData ON ManagedObject.NAME=MemData.NAME where MapSymbol.MAPNAME='$CATEGORY' order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO limit $NUMBEROFRECORDS offset $STARTINDEX";
    	queriesMap.put(new Integer(18), queryForBV);

    	// Network template: devices whose IP rows have PARENTNET equal to $CATEGORY and a
    	// non-empty PARENTNODE; the distinct pairs give one row per device even when it has
    	// several addresses on the network.
    	String queryForNetWork = "select ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,CPU,Memory from  Network INNER JOIN (select distinct PARENTNODE PARENTNODE,PARENTNET FROM IpAddress where PARENTNET='$CATEGORY' AND PARENTNODE NOT LIKE '') temp ON Network.NAME=temp.PARENTNET INNER JOIN ManagedObject ON ManagedObject.NAME=temp.PARENTNODE INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME $APPENDQUERY INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME  LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as CPU from PolledData , $RAWTABLENAME, Network INNER JOIN (select distinct PARENTNODE PARENTNODE,PARENTNET FROM IpAddress where PARENTNET='$CATEGORY' AND PARENTNODE NOT LIKE '') temp ON Network.NAME=temp.PARENTNET  INNER JOIN OpManagerObject ON OpManagerObject.NAME=temp.PARENTNODE where OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME like '%CPUUtilization%' AND $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME ) as CPUData ON ManagedObject.NAME=CPUData.NAME LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as Memory from PolledData , $RAWTABLENAME, Network INNER JOIN (select distinct PARENTNODE PARENTNODE,PARENTNET FROM IpAddress where PARENTNET='$CATEGORY' AND PARENTNODE NOT LIKE '') temp ON Network.NAME=temp.PARENTNET  INNER JOIN OpManagerObject ON OpManagerObject.NAME=temp.PARENTNODE where OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME like '%MemoryUtilization%'  AND $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as MemData ON ManagedObject.NAME=MemData.NAME order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO limit $NUMBEROFRECORDS offset $STARTINDEX";
    	queriesMap.put(new Integer(19), queryForNetWork);

 
    	// Devices-to-watch template: devices whose STATUS is not 5, with $CRITERIA after each such
    	// condition so getQuery can add a site clause or nothing.
    	String queryForDevicesToWatch = "select ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,CPU,Memory,IntfCount from OpManagerObject INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME $APPENDQUERY LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN (select ManagedObject.NAME ,ROUND(avg(VAL),0) as CPU from ManagedObject , PolledData , $RAWTABLENAME where ManagedObject.STATUS!=5 $CRITERIA and ManagedObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME like '%CPUUtilization%' and $RAWTABLENAME.POLLID=PolledData.ID group by ManagedObject.NAME) as CPUData ON ManagedObject.NAME=CPUData.NAME LEFT JOIN (select ManagedObject.NAME ,ROUND(avg(VAL),0) as Memory from ManagedObject, PolledData , $RAWTABLENAME where ManagedObject.STATUS!=5 $CRITERIA and ManagedObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME LIKE '%MemoryUtilization%' AND $RAWTABLENAME.POLLID=PolledData.ID group by ManagedObject.NAME) as MemData ON ManagedObject.NAME=MemData.NAME LEFT JOIN (select  ManagedObject.NAME,temp.IntfCount from (select count(*) as IntfCount,IpAddress.PARENTNODE as DEVICENAME  from ManagedObject,SnmpInterface,IpAddress where ManagedObject.NAME = IpAddress.NAME and SnmpInterface.NAME = ManagedObject.NAME GROUP BY IpAddress.PARENTNODE ) as temp, ManagedObject where ManagedObject.NAME=temp.DEVICENAME AND ManagedObject.STATUS!=5 $CRITERIA ) as Intcount ON ManagedObject.NAME=Intcount.NAME where ManagedObject.STATUS!=5 $CRITERIA order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO  limit $NUMBEROFRECORDS offset $STARTINDEX";
    	queriesMap.put(new Integer(26), queryForDevicesToWatch);
    	
    	// Site template: the same columns as the category query but filtered by
    	// ManagedObject.SITEID=$SITEID, in the subqueries as well as the outer WHERE.
    	String queryForSiteView ="select ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,CPU,Memory,IntfCount from OpManagerObject INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME $APPENDQUERY LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN (select ManagedObject.NAME ,ROUND(avg(VAL),0) as CPU from ManagedObject , PolledData , $RAWTABLENAME where ManagedObject.NAME=PolledData.PARENTOBJ AND ManagedObject.SITEID=$SITEID and PolledData.POLICYNAME like '%CPUUtilization%' and $RAWTABLENAME.POLLID=PolledData.ID group by ManagedObject.NAME) as CPUData ON ManagedObject.NAME=CPUData.NAME LEFT JOIN (select ManagedObject.NAME ,ROUND(avg(VAL),0) as Memory from ManagedObject, PolledData , $RAWTABLENAME where  ManagedObject.NAME=PolledData.PARENTOBJ AND ManagedObject.SITEID=$SITEID and PolledData.POLICYNAME LIKE '%MemoryUtilization%' AND $RAWTABLENAME.POLLID=PolledData.ID group by ManagedObject.NAME) as MemData ON ManagedObject.NAME=MemData.NAME LEFT JOIN (select  ManagedObject.NAME,temp.IntfCount from (select count(*) as IntfCount,IpAddress.PARENTNODE as DEVICENAME  from ManagedObject,SnmpInterface,IpAddress where ManagedObject.NAME = IpAddress.NAME and SnmpInterface.NAME = ManagedObject.NAME AND ManagedObject.SITEID=$SITEID GROUP BY IpAddress.PARENTNODE ) as temp, ManagedObject where ManagedObject.NAME=temp.DEVICENAME) as Intcount ON ManagedObject.NAME=Intcount.NAME  where ManagedObject.SITEID=$SITEID order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO  limit $NUMBEROFRECORDS offset $STARTINDEX";
	// Stored in the site map, so getQuery case 27 reads queriesMapcentral whatever the server
	// role.
	queriesMapcentral.put(new Integer(27), queryForSiteView);


    } else if(database.equalsIgnoreCase("MSSQL")){

		// MSSQL paging: the inner TOP $ENDINDEX takes rows 1..end in the requested order, the
		// middle TOP $NUMBEROFRECORDS re-sorts them in reverse and keeps the last page's worth,
		// and the outer select restores the order. With start 11, length 10 and 15 rows, end
		// becomes 15 and length 5, so rows 11 to 15 return. The device name is aliased MONAME so
		// the derived tables do not hold two columns named NAME.
		String queryForCategory ="select * from (select TOP $NUMBEROFRECORDS * from  (select TOP $ENDINDEX ManagedObject.NAME as MONAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,CPU,Memory,IntfCount from OpManagerObject $APPENDQUERY INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as CPU from OpManagerObject , PolledData , $RAWTABLENAME where OpManagerObject.CATEGORY='$CATEGORY' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME like '%CPUUtilization%' and $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as CPUData ON ManagedObject.NAME=CPUData.NAME LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as Memory from OpManagerObject, PolledData , $RAWTABLENAME where OpManagerObject.CATEGORY='$CATEGORY' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME LIKE '%MemoryUtilization%' AND $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as MemData ON ManagedObject.NAME=MemData.NAME LEFT JOIN (select  ManagedObject.NAME,temp.IntfCount from (select count(*) as IntfCount,IpAddress.PARENTNODE as DEVICENAME  from ManagedObject,SnmpInterface,IpAddress where ManagedObject.NAME = IpAddress.NAME and SnmpInterface.NAME = ManagedObject.NAME GROUP BY IpAddress.PARENTNODE ) as temp, ManagedObject where ManagedObject.NAME=temp.DEVICENAME) as Intcount ON ManagedObject.NAME=Intcount.NAME where OpManagerObject.CATEGORY='$CATEGORY' order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO) as table1 order by $ORDERBYCOLUMN $ISASCENDINGREVERSE $DISPLAYNAMETOOINREVERSE) as table2 order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO";
    	queriesMap.put(new Integer(17), queryForCategory);

    	// Same role rule as the MySQL branch: the site-filtered category template exists only on
    	// role 1.
    	if(NmsUtil.getServerRole() == 1){
    		String queryForCategoryCentral ="select * from (select TOP $NUMBEROFRECORDS * from  (select TOP $ENDINDEX ManagedObject.NAME as MONAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,CPU,Memory,IntfCount from OpManagerObject $APPENDQUERY INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as CPU from OpManagerObject , PolledData , $RAWTABLENAME where OpManagerObject.CATEGORY='$CATEGORY' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME like '%CPUUtilization%' and $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as CPUData ON ManagedObject.NAME=CPUData.NAME LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as Memory from OpManagerObject, PolledData , $RAWTABLENAME where OpManagerObject.CATEGORY='$CATEGORY' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME LIKE '%MemoryUtilization%' AND $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as MemData ON ManagedObject.NAME=MemData.NAME LEFT JOIN (select  ManagedObject.NAME,temp.IntfCount from (select count(*) as IntfCount,IpAddress.PARENTNODE as DEVICENAME  from ManagedObject,SnmpInterface,IpAddress where ManagedObject.NAME = IpAddress.NAME and SnmpInterface.NAME = ManagedObject.NAME GROUP BY IpAddress.PARENTNODE ) as temp, ManagedObject where ManagedObject.NAME=temp.DEVICENAME) as Intcount ON ManagedObject.NAME=Intcount.NAME where OpManagerObject.CATEGORY='$CATEGORY' AND ManagedObject.SITEID=$SITEID order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO) as table1 order by $ORDERBYCOLUMN $ISASCENDINGREVERSE $DISPLAYNAMETOOINREVERSE) as table2 order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO";
        	queriesMapcentral.put(new Integer(17), queryForCategoryCentral);
    		
    	}

		// The business-view query from above, wrapped in the same three-level TOP paging.
		String queryForBV = "select * from (select TOP $NUMBEROFRECORDS * from (select TOP $ENDINDEX ManagedObject.NAME AS MONAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,CPU,Memory from ManagedObject INNER JOIN MapSymbol ON ManagedObject.NAME=MapSymbol.OBJNAME INNER JOIN OpManagerObject ON MapSymbol.OBJNAME=OpManagerObject.NAME $APPENDQUERY INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME  LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as CPU from PolledData , $RAWTABLENAME,OpManagerObject INNER JOIN MapSymbol ON OpManagerObject.NAME=MapSymbol.OBJNAME where MapSymbol.MAPNAME='$CATEGORY' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME like '%CPUUtilization%' and $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as CPUData ON ManagedObject.NAME=CPUData.NAME LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as Memory from PolledData , $RAWTABLENAME,OpManagerObject INNER JOIN MapSymbol ON OpManagerObject.NAME=MapSymbol.OBJNAME  where MapSymbol.MAPNAME='$CATEGORY' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME LIKE '%MemoryUtilization%' AND $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as MemData ON ManagedObject.NAME=MemData.NAME where MapSymbol.MAPNAME='$CATEGORY' order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO) as table1 order by $ORDERBYCOLUMN $ISASCENDINGREVERSE $DISPLAYNAMETOOINREVERSE) as table2 order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO";
    	queriesMap.put(new Integer(18), queryForBV);
		
		// The network query wrapped in TOP paging; the device name is again aliased MONAME.
		String queryForNetWork = "select * from (select TOP $NUMBEROFRECORDS * from (select TOP $ENDINDEX ManagedObject.NAME AS MONAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,CPU,Memory from  Network INNER JOIN (select distinct PARENTNODE PARENTNODE,PARENTNET from IpAddress where PARENTNET='$CATEGORY' AND PARENTNODE NOT LIKE '') temp ON Network.NAME=temp.PARENTNET INNER JOIN ManagedObject ON ManagedObject.NAME=temp.PARENTNODE INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME  $APPENDQUERY INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME  LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as CPU from PolledData , $RAWTABLENAME, Network INNER JOIN (select distinct PARENTNODE PARENTNODE,PARENTNET from IpAddress where PARENTNET='$CATEGORY' AND PARENTNODE NOT LIKE '') as temp ON Network.NAME=temp.PARENTNET  INNER JOIN OpManagerObject ON OpManagerObject.NAME=temp.PARENTNODE where OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME like '%CPUUtilization%' AND $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as CPUData ON ManagedObject.NAME=CPUData.NAME LEFT JOIN (select OpManagerObject.NAME ,ROUND(avg(VAL),0) as Memory from PolledData , $RAWTABLENAME, Network INNER JOIN (select distinct PARENTNODE PARENTNODE,PARENTNET from IpAddress where PARENTNET='$CATEGORY' AND PARENTNODE NOT LIKE '') as temp ON Network.NAME=temp.PARENTNET  INNER JOIN OpManagerObject ON OpManagerObject.NAME=temp.PARENTNODE where OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME like '%MemoryUtilization%'  AND $RAWTABLENAME.POLLID=PolledData.ID group by OpManagerObject.NAME) as MemData ON ManagedObject.NAME=MemData.NAME  order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO) as table1 order by $ORDERBYCOLUMN $ISASCENDINGREVERSE $DISPLAYNAMETOOINREVERSE) as table2 order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO";
    	queriesMap.put(new Integer(19), queryForNetWork);

		// The devices-to-watch query wrapped in TOP paging, with $CRITERIA kept in every WHERE.
		String queryForDevicesToWatch ="select * from (select TOP $NUMBEROFRECORDS * from  (select TOP $ENDINDEX ManagedObject.NAME as MONAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,CPU,Memory,IntfCount from OpManagerObject INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME $APPENDQUERY LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN (select ManagedObject.NAME ,ROUND(avg(VAL),0) as CPU from ManagedObject , PolledData , $RAWTABLENAME where ManagedObject.STATUS!=5 $CRITERIA  and ManagedObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME like '%CPUUtilization%' and $RAWTABLENAME.POLLID=PolledData.ID group by ManagedObject.NAME) as CPUData ON ManagedObject.NAME=CPUData.NAME LEFT JOIN (select ManagedObject.NAME ,ROUND(avg(VAL),0) as Memory from ManagedObject, PolledData , $RAWTABLENAME where ManagedObject.STATUS!=5 $CRITERIA and ManagedObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME LIKE '%MemoryUtilization%' AND $RAWTABLENAME.POLLID=PolledData.ID group by ManagedObject.NAME) as MemData ON ManagedObject.NAME=MemData.NAME LEFT JOIN (select  ManagedObject.NAME,temp.IntfCount from (select count(*) as IntfCount,IpAddress.PARENTNODE as DEVICENAME  from ManagedObject,SnmpInterface,IpAddress where ManagedObject.NAME = IpAddress.NAME and SnmpInterface.NAME = ManagedObject.NAME GROUP BY IpAddress.PARENTNODE ) as temp, ManagedObject where ManagedObject.NAME=temp.DEVICENAME AND ManagedObject.STATUS!=5 $CRITERIA ) as Intcount ON ManagedObject.NAME=Intcount.NAME where ManagedObject.STATUS!=5 $CRITERIA order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO) as table1 order by $ORDERBYCOLUMN $ISASCENDINGREVERSE $DISPLAYNAMETOOINREVERSE) as table2 order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO";
    	queriesMap.put(new Integer(26), queryForDevicesToWatch);
    	
    	
    	// Site query wrapped in TOP paging; unlike the MySQL version it places $APPENDQUERY right
    	// after OpManagerObject.
    	String queryForSiteView ="select * from (select TOP $NUMBEROFRECORDS * from  (select TOP $ENDINDEX ManagedObject.NAME as MONAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,CPU,Memory,IntfCount from OpManagerObject $APPENDQUERY INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID LEFT JOIN (select ManagedObject.NAME ,ROUND(avg(VAL),0) as CPU from ManagedObject , PolledData , $RAWTABLENAME where ManagedObject.NAME=PolledData.PARENTOBJ AND ManagedObject.SITEID=$SITEID and PolledData.POLICYNAME like '%CPUUtilization%' and $RAWTABLENAME.POLLID=PolledData.ID group by ManagedObject.NAME) as CPUData ON ManagedObject.NAME=CPUData.NAME LEFT JOIN (select ManagedObject.NAME ,ROUND(avg(VAL),0) as Memory from ManagedObject, PolledData , $RAWTABLENAME where ManagedObject.NAME=PolledData.PARENTOBJ AND ManagedObject.SITEID=$SITEID and PolledData.POLICYNAME LIKE '%MemoryUtilization%' AND $RAWTABLENAME.POLLID=PolledData.ID group by ManagedObject.NAME) as MemData ON ManagedObject.NAME=MemData.NAME LEFT JOIN (select  ManagedObject.NAME,temp.IntfCount from (select count(*) as IntfCount,IpAddress.PARENTNODE as DEVICENAME  from ManagedObject,SnmpInterface,IpAddress where ManagedObject.NAME = IpAddress.NAME and SnmpInterface.NAME = ManagedObject.NAME AND ManagedObject.SITEID=$SITEID GROUP BY IpAddress.PARENTNODE ) as temp, ManagedObject where ManagedObject.NAME=temp.DEVICENAME) as Intcount ON ManagedObject.NAME=Intcount.NAME where ManagedObject.SITEID=$SITEID order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO) as table1 order by $ORDERBYCOLUMN $ISASCENDINGREVERSE $DISPLAYNAMETOOINREVERSE) as table2 order by $ORDERBYCOLUMN $ISASCENDING $DISPLAYNAMETOO";
	queriesMapcentral.put(new Integer(27), queryForSiteView);
    	
    	}
    	
    }
    
    
    /**
     * Overload without a request; it delegates with null, and the request is only passed along in
     * the shown code.
     */
    public Hashtable getMapObjectsWithProps (MapCriteriaObject mCriteriaProps) throws Exception
    {
    	return getMapObjectsWithProps(mCriteriaProps,null);
    }
    
    /**
     * Returns a Hashtable with "TotalRecords" (a Long) and "DeviceVector" (a Vector of Properties
     * in query order). SQL failures are printed and swallowed: a failed count gives TotalRecords 0
     * and an empty vector, and a failed page query gives the real total with the rows read before
     * the error.
     */
    public Hashtable getMapObjectsWithProps (MapCriteriaObject mCriteriaProps,HttpServletRequest request) throws Exception
    {
    	Vector resultVector = new Vector();
        Hashtable toRet = new Hashtable();
        String totalRecords = "0";
       
         ResultSet resultSet = null;
         try{    			
                 // The count runs first so getQuery can clamp the last page to the real total.
                 resultSet = NmsUtil.relapi.executeQuery(getRecordCountQuery(mCriteriaProps,request));
                     
                 // count(*) yields one row, so the else branch only covers an empty result.
                 if(resultSet.next()) {
                     totalRecords = resultSet.getString(1);
                } else {
                     totalRecords = "0";
                }
      	    
      	}catch(Exception e){
      		e.printStackTrace();
      	}
      	finally {
          	OpManagerDBUtil.getInstance().closeResultSetAndStmt(resultSet, null);
        }
        // Put before the zero check so callers receive TotalRecords even when no page is fetched.
        toRet.put ("TotalRecords", Long.valueOf(totalRecords));
        // Zero devices: the page query is skipped and an empty DeviceVector is returned.
        if (totalRecords.equals( "0")) {
            toRet.put("DeviceVector",resultVector);
            return toRet;
        }
        
        // LinkedHashMap keyed by device name keeps the SQL sort order; a second row for the same
        // name replaces the values but keeps the first row's position.
        HashMap<String, Properties>moPropsMap = new LinkedHashMap<String, Properties>();
        ResultSet rs = null;
        try{
            // With 23 devices, start 21 and length 10, getQuery turns end 30 into 23 and length
            // into 3.
            rs  = NmsUtil.relapi.executeQuery( getQuery( mCriteriaProps, Long.valueOf(totalRecords), request));
            
            while(rs.next())
            {		
        	    Properties p = new Properties();
        	    String devName = rs.getString(1);
                p.setProperty("name", devName);
                String tempStr = "";
                p.setProperty( "displayName", getFormattedDisplayName(rs.getString(2),25));
                p.setProperty("IpAddress", rs.getString(3));	
                int severity = 5;
                // severity keeps the raw status code from column 4 for the image path below, while
                // SeverityInfo maps the same code to its name.
                p.setProperty("status", SeverityInfo.getInstance().getName(severity=rs.getInt(4)));
                p.setProperty("severity",String.valueOf(rs.getInt(4)));
                p.setProperty("type",tempStr = rs.getString (5));
                // The icon is chosen from the device type (column 5) and vendor name (column 6);
                // the second call removes the first ".png" match to give a bare icon name.
                p.setProperty("smallIconName", "webclient/common/images/dhtmlTree/" + OpManagerUtil.getInstance().getTypeSmallIcon(tempStr, rs.getString (6) ));
                String typrStr = OpManagerUtil.getInstance().getTypeSmallIcon(tempStr, rs.getString (6) ).replaceFirst(".png","");
                p.setProperty("iphoneSmallIconName", typrStr);
                
              int temp=0;
              // getInt returns 0 for SQL NULL, so devices without CPU or memory samples today get
              // Integer 0; both branches of the ternary carry the same value.
              p.put("CPUUtilization", (temp = (rs.getInt(7)) ) !=0 ? new Integer(temp) : new Integer(0) ); 
              p.put("MemUtilization", (temp = (rs.getInt(8)) ) !=0 ? new Integer(temp) : new Integer(0) );
                
              // Example: status 3 gives /webclient/devices/images/status3.gif.
              p.setProperty( "severityimgsrc", "/webclient/devices/images/status"+severity+".gif");


              // Only group 17 stores an interface count; a NULL count (no interface rows) is
              // stored as "0".
              if( mCriteriaProps.groupID == 17 ) 
              {
                     if(rs.getString( 9) != null ) {
                         p.setProperty("intfCount", rs.getString( 9 ) );
                     }
                    else {
                         p.setProperty("intfCount", "0");
                     }
              }

                moPropsMap.put(rs.getString(1), p);
        	    
            }           
        }catch(Exception e)
	    {
        	e.printStackTrace();
	    }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        // Copies the map values into the Vector in insertion order, which is the SQL sort order.
        for(Iterator itr = moPropsMap.keySet().iterator(); itr.hasNext();) {
            String devName = (String)itr.next();
            Properties moProp = moPropsMap.get(devName);
            
            resultVector.add(moProp);
        }
        
        toRet.put("DeviceVector", resultVector);
        return toRet;
    }
    /**
     * Overload without a request; delegates with null.
     */
    private PreparedStatement getQuery(MapCriteriaObject mCriteriaProps,long total)
    {
    	return getQuery(mCriteriaProps,total,null);
    }
    /**
     * Returns an unexecuted PreparedStatement for one page of the view in mCriteriaProps, or null
     * when any step throws (bad number strings, a missing template, SQL errors). The start index
     * is 1-based and the view length a count, both given as strings; total is the result of the
     * count query.
     */
    private PreparedStatement getQuery(MapCriteriaObject mCriteriaProps,long total,HttpServletRequest request)
    {
    	int groupID = 	mCriteriaProps.groupID;
    	String query = "";
    	// The sort column is pasted into the SQL text, so it must match [A-Za-z0-9_.]+ or the
    	// display name is used instead.
    	String sortByColumn  = columnOrDefault(mCriteriaProps.getSortByColumn(), "ManagedObject.DISPLAYNAME");
    	boolean isAscendingOrder  = mCriteriaProps.getAscendingOrder();
    	// Inclusive 1-based end: start 11 and length 10 give 20.
    	String endIndex = ( Integer.parseInt(mCriteriaProps.getViewLength()) + Integer.parseInt(mCriteriaProps.getStartIndex()) - 1 )+"";
    	int viewLength = Integer.parseInt(mCriteriaProps.getViewLength());
    	// Past the total, the end is clamped and the length shrunk so TOP and limit take only the
    	// remaining rows: total 15 gives end 15 and length 15-11+1=5. A start beyond the total
    	// makes the length zero or negative.
    	if(Long.valueOf(endIndex) > total){
    		endIndex = String.valueOf(total);
    		 viewLength = Integer.valueOf(endIndex) - Integer.valueOf(mCriteriaProps.getStartIndex()) + 1;
    	}
                
    	String selectedsiteIds = "0";
        try
        {
            switch( groupID ) 
            {
            // Category view: the site-filtered template is used only on role 1 with a site other
            // than "0"; the site goes through parseLong, so a non-numeric site throws and null is
            // returned.
            case 17: 
                
            	if(NmsUtil.getServerRole() == 1 && mCriteriaProps.site != null && !(mCriteriaProps.site).equals("0")){
            	
                query = queriesMapcentral.get(new Integer(17)).toString();
                query =  findAndReplaceAll(query,"\\$SITEID", String.valueOf(Long.parseLong(mCriteriaProps.site)) );
                
                }
            	 else
                {
                query = queriesMap.get(new Integer(17)).toString();	    
                }
            	// Single quotes in the category are doubled because the template places it inside
            	// '$CATEGORY'.
            	query =   findAndReplaceAll(query,"\\$CATEGORY", escapeQuotes(mCriteriaProps.reportGroup) );            	
               
            	// Today's raw sample table, so the CPU and memory averages cover only that table.
            	query =  findAndReplaceAll(query,"\\$RAWTABLENAME", ReportUtil.getInstance().getTodayRawTableName());
            	
            	// The limit/offset templates need a 0-based offset: start 11 becomes offset 10.
            	query =  findAndReplaceAll(query,"\\$STARTINDEX",(Integer.parseInt(mCriteriaProps.getStartIndex())-1)+"" );
            	query =  findAndReplaceAll(query,"\\$NUMBEROFRECORDS",String.valueOf(viewLength) );
            	
                query =  findAndReplaceAll(query,"\\$ENDINDEX", endIndex);
                // Order matters: $DISPLAYNAMETOOINREVERSE and $ISASCENDINGREVERSE are filled
                // before $DISPLAYNAMETOO and $ISASCENDING, because the shorter patterns also match
                // the start of the longer names. The inserted "\\$ISASCENDINGREVERSE" is a
                // replaceAll escape that leaves a literal $ISASCENDINGREVERSE for the next line to
                // fill; for any sort column but the display name, DISPLAYNAME becomes a
                // tie-breaker.
                query = findAndReplaceAll(query,"\\$DISPLAYNAMETOOINREVERSE",(sortByColumn.equals("ManagedObject.DISPLAYNAME") ? "" : ",DISPLAYNAME \\$ISASCENDINGREVERSE"));
                // Reverse direction: ascending gives " desc" and descending a blank, which sorts
                // ascending.
                query = findAndReplaceAll(query, "\\$ISASCENDINGREVERSE",(isAscendingOrder ? " desc" : " "));
            	
                // Drops the table prefix so the same name works in the outer MSSQL selects over
                // derived tables: "ManagedObject.STATUS" becomes "STATUS", and a name without a
                // dot stays whole since indexOf gives -1 and -1+1 is 0.
                query =  findAndReplaceAll(query,"\\$ORDERBYCOLUMN", sortByColumn.substring(sortByColumn.indexOf(".")+1,sortByColumn.length()));
            	 
                // Same tie-breaker step for the forward direction; its $ISASCENDING is filled by
                // the next line.
                query =  findAndReplaceAll(query,"\\$DISPLAYNAMETOO",(sortByColumn.equals("ManagedObject.DISPLAYNAME") ? "" : ",DISPLAYNAME \\$ISASCENDING"));
            	// On PostgreSQL findAndReplaceAll turns "" into " NULLS FIRST " and " desc" into "
            	// desc NULLS LAST ".
            	query =  findAndReplaceAll(query, "\\$ISASCENDING",(isAscendingOrder ? "" : " desc"));
                break;
            // Business view: the map name comes from additionalGroups[0], which
            // getMapCriteriaObject sets to the view ID; the rest matches the category case.
            case 18: //BV View
            	
                query = queriesMap.get(new Integer(18)).toString();
            	               
                query =  findAndReplaceAll(query,"\\$CATEGORY", escapeQuotes(mCriteriaProps.additionalGroups[ 0 ]) );
                query = findAndReplaceAll(query,"\\$RAWTABLENAME", ReportUtil.getInstance().getTodayRawTableName());
            	query = findAndReplaceAll(query,"\\$STARTINDEX",(Integer.parseInt(mCriteriaProps.getStartIndex())-1)+"" );
            	query = findAndReplaceAll(query,"\\$NUMBEROFRECORDS",String.valueOf(viewLength) );
            	
                query = findAndReplaceAll(query,"\\$ENDINDEX", endIndex);
                query = findAndReplaceAll(query,"\\$DISPLAYNAMETOOINREVERSE",(sortByColumn.equals("ManagedObject.DISPLAYNAME") ? "" : ",DISPLAYNAME \\$ISASCENDINGREVERSE"));
                query = findAndReplaceAll(query,"\\$ISASCENDINGREVERSE",(isAscendingOrder ? " desc" : " "));
                
            	query =  findAndReplaceAll(query, "\\$ORDERBYCOLUMN", sortByColumn.substring(sortByColumn.indexOf(".")+1,sortByColumn.length()));
            	 
                query = findAndReplaceAll(query, "\\$DISPLAYNAMETOO",(sortByColumn.equals("ManagedObject.DISPLAYNAME") ? "" : ",DISPLAYNAME \\$ISASCENDING"));
                query = findAndReplaceAll(query, "\\$ISASCENDING",(isAscendingOrder ? "" : " desc"));
                break;            
            // Network view: additionalGroups[0] holds the network name with ".netmap" already
            // removed.
            case 19: //Network View
                query  =    queriesMap.get(new Integer(19)).toString();
                query =  findAndReplaceAll(query,"\\$CATEGORY", escapeQuotes(mCriteriaProps.additionalGroups[ 0 ]) );
                query = findAndReplaceAll(query,"\\$RAWTABLENAME", ReportUtil.getInstance().getTodayRawTableName());
                query = findAndReplaceAll(query,"\\$STARTINDEX",(Integer.parseInt(mCriteriaProps.getStartIndex())-1)+"" );
                query = findAndReplaceAll(query,"\\$NUMBEROFRECORDS",String.valueOf(viewLength) );
                
                query = findAndReplaceAll(query,"\\$ENDINDEX", endIndex);
                query = findAndReplaceAll(query,"\\$DISPLAYNAMETOOINREVERSE",(sortByColumn.equals("ManagedObject.DISPLAYNAME") ? "" : ",DISPLAYNAME \\$ISASCENDINGREVERSE"));
                query = findAndReplaceAll(query,"\\$ISASCENDINGREVERSE",(isAscendingOrder ? " desc" : " "));
                
                query =  findAndReplaceAll(query, "\\$ORDERBYCOLUMN", sortByColumn.substring(sortByColumn.indexOf(".")+1,sortByColumn.length()));
                 
                query = findAndReplaceAll(query, "\\$DISPLAYNAMETOO",(sortByColumn.equals("ManagedObject.DISPLAYNAME") ? "" : ",DISPLAYNAME \\$ISASCENDING"));
                query = findAndReplaceAll(query, "\\$ISASCENDING",(isAscendingOrder ? "" : " desc"));
                
                break;
		        // Devices to watch has no $CATEGORY; a site, if given, enters through $CRITERIA.
		        case 26: //Devices To Watch
		        {
		             // new Long parses the site string, so a non-numeric value throws and null is
		             // returned; null or "0" means no site clause.
		             long site = 0;
		             if(mCriteriaProps.site != null){
		                 site = new Long(mCriteriaProps.site);
		             }
		             String criteria = "";

		             if(site != 0){
		                 criteria = " AND ManagedObject.SITEID=" + site;
		             }
                                	
		             query  =    queriesMap.get(new Integer(26)).toString();
		             query =  findAndReplaceAll(query,"\\$RAWTABLENAME", ReportUtil.getInstance().getTodayRawTableName());
	            	query = findAndReplaceAll(query, "\\$STARTINDEX",(Integer.parseInt(mCriteriaProps.getStartIndex())-1)+"" );
	            	query = findAndReplaceAll(query,"\\$NUMBEROFRECORDS",String.valueOf(viewLength) );
	            	
	                query = findAndReplaceAll(query,"\\$ENDINDEX", endIndex);
	                query = findAndReplaceAll(query,"\\$DISPLAYNAMETOOINREVERSE",(sortByColumn.equals("ManagedObject.DISPLAYNAME") ? "" : ",DISPLAYNAME \\$ISASCENDINGREVERSE"));
	                query = findAndReplaceAll(query,"\\$ISASCENDINGREVERSE",(isAscendingOrder ? " desc" : " "));
	                
	            	query = findAndReplaceAll(query, "\\$ORDERBYCOLUMN", sortByColumn.substring(sortByColumn.indexOf(".")+1,sortByColumn.length()));
	            	 
	               
	            	query =  findAndReplaceAll(query, "\\$DISPLAYNAMETOO",(sortByColumn.equals("ManagedObject.DISPLAYNAME") ? "" : ",DISPLAYNAME \\$ISASCENDING"));
	                query =  findAndReplaceAll(query, "\\$ISASCENDING",(isAscendingOrder ? "" : " desc"));
                    // Filled last; no other placeholder starts with $CRITERIA, and the text is
                    // either " AND ManagedObject.SITEID=<n>" or empty.
                    query =  findAndReplaceAll(query,"\\$CRITERIA", criteria);
                    break;
		        }
		                
            // Site view reads queriesMapcentral key 27 and needs a numeric site; a null site makes
            // parseLong throw, so null is returned.
            case 27: //Site Wise Devices

                        query = queriesMapcentral.get(new Integer(27)).toString();
                        query =  findAndReplaceAll(query,"\\$SITEID", String.valueOf(Long.parseLong(mCriteriaProps.site)) );
                        query = findAndReplaceAll(query,"\\$RAWTABLENAME", ReportUtil.getInstance().getTodayRawTableName());
                	query = findAndReplaceAll(query, "\\$STARTINDEX",(Integer.parseInt(mCriteriaProps.getStartIndex())-1)+"" );
                	query = findAndReplaceAll(query,"\\$NUMBEROFRECORDS",String.valueOf(viewLength) );
                	
                        query = findAndReplaceAll(query,"\\$ENDINDEX", endIndex);
                        query = findAndReplaceAll(query,"\\$DISPLAYNAMETOOINREVERSE",(sortByColumn.equals("ManagedObject.DISPLAYNAME") ? "" : ",DISPLAYNAME \\$ISASCENDINGREVERSE"));
                        query = findAndReplaceAll(query,"\\$ISASCENDINGREVERSE",(isAscendingOrder ? " desc" : " "));
                        
                	query = findAndReplaceAll(query, "\\$ORDERBYCOLUMN", sortByColumn.substring(sortByColumn.indexOf(".")+1,sortByColumn.length()));
                	 
                        query = findAndReplaceAll(query, "\\$DISPLAYNAMETOO",(sortByColumn.equals("ManagedObject.DISPLAYNAME") ? "" : ",DISPLAYNAME \\$ISASCENDING"));
                        query = findAndReplaceAll(query, "\\$ISASCENDING",(isAscendingOrder ? "" : " desc"));
                   break;
            }
            // The same user filter as the count query, so the count and the page cover the same
            // devices.
            String appendQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME",APIUtil.getInstance().getUserName());
            // A literal String.replace after the switch, so every case gets the filter; an
            // unmatched groupID leaves query empty.
            query = query.replace("$APPENDQUERY",appendQuery);
            // No parameters are bound; every value is already inlined in the text.
            return NmsUtil.relapi.getPreparedStatement( query );
            
        }catch( Exception e ) {
        	e.printStackTrace();
        }   
    return null;
    }
    
    /**
     * Overload without a request; delegates with null.
     */
    private PreparedStatement getRecordCountQuery(MapCriteriaObject mCriteriaProps) {
    	return getRecordCountQuery(mCriteriaProps,null);
    }
    /**
     * Builds the count(*) statement that matches getQuery's view; category, map and network names
     * are bound as parameters, site IDs are inlined as numbers. Errors inside the try are printed
     * and give null.
     */
    private PreparedStatement getRecordCountQuery(MapCriteriaObject mCriteriaProps,HttpServletRequest request) {
    	PreparedStatement ps  = null;
    	int index = 0;
    	long siteID = 0;
    	// This parse sits outside the try, so a non-numeric site throws straight out to the
    	// caller.
    	if(mCriteriaProps.site != null)
    		siteID = new Long(mCriteriaProps.site);
    	int groupID = 	mCriteriaProps.groupID;
    	String query = "";
    	
    	try {
    		// Same user filter as the page query so the total matches the rows that can be listed.
    		String appendQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME",APIUtil.getInstance().getUserName());
    		switch( groupID ){
    		case 17 : 
    		    // This condition must match the one at the binding step below: the query has two ?
    		    // here and one otherwise.
    		    if(NmsUtil.getServerRole() == 1 && mCriteriaProps.site != null && !(mCriteriaProps.site).equals("0")){
    		         query =  "select count(*) from  OpManagerObject "+appendQuery+" INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME where OpManagerObject.CATEGORY=? AND ManagedObject.SITEID=?";
    		    }
    		    else{
			        query =  "select count(*) from  OpManagerObject "+appendQuery+" INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME where OpManagerObject.CATEGORY=?";
			    }
			    break;
    		case 18:
			    query ="select count(*) from ManagedObject INNER JOIN MapSymbol ON ManagedObject.NAME=MapSymbol.OBJNAME INNER JOIN OpManagerObject ON MapSymbol.OBJNAME=OpManagerObject.NAME "+appendQuery+" where MapSymbol.MAPNAME=?";
			    break;
    		case 19:
                // Network count: devices that have an IP row on the network; a site clause is
                // added only for a non-zero site.
                query ="select count(*) from OpManagerObject "+appendQuery+" where OpManagerObject.NAME in (select distinct PARENTNODE from IpAddress ipa inner join ManagedObject mo on ipa.PARENTNODE=mo.NAME AND PARENTNET=?"+(siteID != 0 ? (" where ManagedObject.SITEID="+siteID) : "") + ")";
			    break;
    		case 26:
			    // Uses the same STATUS!=5 rule as the devices-to-watch template and binds nothing.
			    query = "select count(*) from  OpManagerObject "+appendQuery+" INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME where ManagedObject.STATUS!=5 "+(siteID!=0 ? ("and ManagedObject.SITEID="+siteID) : "");
		        	break;
    		case 27 :
                // With site 0 this counts every device that passes the user filter.
                query = "select count(*) from  OpManagerObject "+appendQuery+" INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME "+(siteID!=0 ? (" where ManagedObject.SITEID="+siteID) : "");
    		    break;
    		}
    		NmsUtil.relapi.getConnectionPool();
    		// Prepared on the REST API connection from ConnectionPool, while getPolledDataDetails
    		// uses getConnection.
    		ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
    		// Binding follows each query's ? count; cases 26 and 27 have none, so nothing is
    		// bound.
    		switch( groupID ) {
		    case 17 :
			    // The site is bound as a string here, while getQuery inlines it as a long.
			    if(NmsUtil.getServerRole() == 1 && mCriteriaProps.site != null && !(mCriteriaProps.site).equals("0")){
			        ps.setString(++index, mCriteriaProps.reportGroup);
			        ps.setString(++index, mCriteriaProps.site);
			    }
			    else{
			        ps.setString(++index, mCriteriaProps.reportGroup);
			    }
			    break;
		    case 18 :
			    ps.setString(++index, mCriteriaProps.additionalGroups[ 0 ]);
			    break;
		    case 19 :
			    ps.setString(++index, mCriteriaProps.additionalGroups[ 0 ]);
			    break;
		}
    		// Handed back unexecuted; getMapObjectsWithProps runs it through NmsUtil.relapi.
    		return ps;
    	}catch( Exception e ) {
    		e.printStackTrace();
    	}
    	return null;
    }
	// Regex replacement of a query placeholder; on PostgreSQL the sort direction placeholders also get NULLS ordering
	private String findAndReplaceAll(String source,String find,String replacement){
            // The database name is read on every call; only PostgreSQL changes the replacement.
            boolean isPgsql = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");
        // Only the sort-direction placeholders are rewritten: a blank becomes " NULLS FIRST " and
        // anything else " desc NULLS LAST ", so NULL values sort first ascending and last
        // descending, as MySQL and MSSQL order them by default.
        if(isPgsql && (find.equals("\\$ISASCENDINGREVERSE") || find.equals("\\$ISASCENDING"))) //No I18N
            replacement = replacement.trim().equals("")?" NULLS FIRST ":" desc NULLS LAST ";//No I18N
	// find is a regex and replacement uses Matcher syntax, so "\\$" in either stands for a literal
	// dollar sign.
	return Pattern.compile(find).matcher(source).replaceAll(replacement);
	}

	// Doubles single quotes so the value can be placed inside a quoted SQL literal
	private String escapeQuotes(String value){
	// Null passes through as null; "O'Neil" becomes "O''Neil".
	return value == null ? null : value.replace("'", "''");
	}

	// Escapes a value for a quoted SQL literal that is placed inside a MessageFormat pattern
	private String escapeForPattern(String value){
	// For text inside a MessageFormat pattern, where a quote starts literal text and '' stands for
	// one quote: "O'Neil" becomes "O''''Neil" in the pattern, which formatting turns back into
	// "O''Neil" inside the SQL literal. Braces become '{' and '}' so they are not read as
	// arguments.
	return value == null ? null : escapeQuotes(value).replace("'", "''").replace("{", "'{'").replace("}", "'}'");
	}

	// Returns the column reference if it is a plain (optionally qualified) column name, otherwise the default
	private String columnOrDefault(String column, String defaultColumn){
	// Example: "ManagedObject.STATUS" passes, "STATUS desc" fails on the space and yields the
	// default, and null yields the default.
	return (column != null && Pattern.matches("[A-Za-z0-9_.]+", column)) ? column : defaultColumn;
	}
	    
	    /**
	     * Reads bulkchangeview.conf from the config directory; any error is printed and null
	     * returned.
	     */
	    private Vector parseXmlAndGetList()
	    {
	    	try
	    	{
	    		Element elem = XmlUtil.getElement(FileConstants.CONF_DIR+"bulkchangeview.conf",false);    		
	    		return getList(elem);
	    		
	    	}catch(Exception e)
	    	{
	    		e.printStackTrace();    		
	    	}
			return null;
	    }
	    /**
	     * Builds one LinkedHashMap per BULK_EDIT_GROUP holding id, displayName (passed through
	     * NmsUtil.GetString), addlParameter and "list", a Vector of Properties with the same three
	     * keys for each BULK_EDIT inside it.
	     */
	    private Vector getList(Element root){
	        
	        // getElementsByTagName searches all descendants, so groups and items nested at any
	        // depth are picked up.
	        NodeList mainList = root.getElementsByTagName("BULK_EDIT_GROUP");
	        Vector v = new Vector();
	        // On role 1, groups whose VISIBILITY is PROBE (trimmed, any case) are left out; other
	        // roles keep them all. A missing attribute reads as "" under DOM and is kept.
	        boolean flag = NmsUtil.getServerRole() == 1;
	        for( int i=0; i<mainList.getLength(); i++){      
	            Node n = mainList.item( i );
	            Element child = (Element) n;
	            
	            NodeList childList = child.getElementsByTagName("BULK_EDIT");            
	            LinkedHashMap lMap = new LinkedHashMap();
	            lMap.put("id",child.getAttribute("id"));
	            lMap.put("displayName",NmsUtil.GetString(child.getAttribute("displayName")));            
	            lMap.put("addlParameter",child.getAttribute("addlParameter"));
	            String visibility = child.getAttribute("VISIBILITY");
	            if(!flag || !visibility.trim().equalsIgnoreCase("PROBE"))
	            {
	            	 // A group without BULK_EDIT children still gets an empty list, so readers of
	            	 // "list" do not meet null.
	            	 if(childList.getLength()==0)
	     	            lMap.put("list",new Vector());
	     	        else
	     	        {
	     	            Vector vec = new Vector();
	     	            for( int j=0; j<childList.getLength(); j++){      
	     	                Node n1 = childList.item( j );
	     	                Element child1 = (Element) n1;
	     	                Properties prop = new Properties();
	     	                prop.setProperty("id",child1.getAttribute("id"));
	     	                prop.setProperty("displayName",NmsUtil.GetString(child1.getAttribute("displayName")));
	     	                prop.setProperty("addlParameter",child1.getAttribute("addlParameter"));
	     	                vec.add(prop);
	     	            }
	     	            lMap.put("list",vec);
	     	        }
	     	        v.add(lMap);
	            }
	           
	        }
	        return v;
	    }
	    /**
	     * Returns the shared static Vector itself; changes by a caller are seen by every other
	     * caller.
	     */
	    public Vector getOperationsList()
	    {
	    	return operationsList;
	    }

    /**
     * Cuts names longer than 20 characters to 20 plus "...", so a 25-character name becomes 23
     * characters; a null name throws NullPointerException.
     */
    private String getFormattedDisplayName(String displayName,int length) {
    return (displayName.length()>20)?displayName.substring(0,20)+"...":displayName;
    }
    
    private String getOrderByString(String orderBy, boolean isAsc) {
        StringBuffer toRet = new StringBuffer(" order by "); 
        String sortStr = isAsc ? "" : " desc";
        String dbType = PureServerUtils.getDatabaseName();
        if( orderBy.equalsIgnoreCase("IPADDRESS") && ! dbType.equalsIgnoreCase("mssql")) {   
            if(dbType.equalsIgnoreCase("mysql")) {
                toRet.append("INET_ATON(IPADDRESS)").append(sortStr);
            } else if  (dbType.equalsIgnoreCase("postgresql")) {
                // NULLIF turns empty strings into NULL so the INET cast accepts them, and the
                // NULLS clause follows the same rule as findAndReplaceAll.
                sortStr =  isAsc ? " NULLS FIRST " : " desc NULLS LAST ";
                toRet.append("INET(NULLIF(IPADDRESS,''))").append(sortStr);
            }
        } else {
            // MSSQL and every other column use the name as given, followed by "" or " desc".
            toRet.append(orderBy).append(sortStr);
        }
        return toRet.toString();
    }

    /**
     * Counts interfaces that have an IP row, right-joined so each such interface counts even
     * without a matching device row; the user filter is applied on IpAddress.PARENTNODE and the
     * count comes back as the string from executeQuery.
     */
    public String getInterfaceCount(String userName) {
    	return OpManagerDBUtil.getInstance().executeQuery("select count(IntfDetails.NAME) from ManagedObject right join (select SnmpInterface.NAME,IpAddress.PARENTNODE from SnmpInterface inner join IpAddress on SnmpInterface.NAME=IpAddress.NAME"+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("IpAddress.PARENTNODE",userName)+") as IntfDetails on IntfDetails.PARENTNODE=ManagedObject.NAME");
    }
/**
 * Builds a MapCriteriaObject for a category, business view, devices to watch, site or network view.
 */
	public MapCriteriaObject getMapCriteriaObject(String mCategoryName,String mObjName,String mIsNetworkView,String mViewId,boolean mIsAscendingOrder,String mSortByColumn,String mStartIndex, String mViewLength,String mSite) {
        // A sort column of "" or the text "null" is treated as absent and left at
        // MapCriteriaObject's own value.
        MapCriteriaObject criteriaProps = new MapCriteriaObject();
		if (mSortByColumn != null) {
			if(!mSortByColumn.equals("") && !mSortByColumn.equals("null"))
			criteriaProps.setSortByColumn(mSortByColumn);
		}
	
		criteriaProps.setAscendingOrder( mIsAscendingOrder );
	
		criteriaProps.setStartIndex( mStartIndex );
	
		criteriaProps.setViewLength( mViewLength );
		  
		// With a category name the view is group 17; otherwise the view ID decides: one containing
		// "_bview.netmap" gives 18, "Failed_Objects_Map.netmap" gives 26, else a site other than
		// "0" gives 27, and anything else 19. mViewId must be non-null on this branch.
		if (mCategoryName == null) {	    
		    if (mViewId.indexOf("_bview.netmap") > -1)
		    { 
			    //Applicable only for Business View
			    criteriaProps.groupID = 18;
			    criteriaProps.additionalGroups = new String[] { mViewId };
		    // reportGroup "12" is set for the non-category groups; the query builders read
		    // reportGroup only for group 17.
		    criteriaProps.reportGroup = "12";
		    }
		    else if(mViewId.indexOf("Failed_Objects_Map.netmap") > -1)
		    {
		    //Applicable only for Devices To Watch
		    criteriaProps.groupID = 26;
		    criteriaProps.additionalGroups = new String[] { mViewId };
		    criteriaProps.reportGroup = "12";
		        // The site is copied so getQuery and the count can add a site clause for devices
		        // to watch.
		        criteriaProps.site = mSite;
	            	  }
	            	  else if(mSite != null && !(mSite).equals("0")){
	                              criteriaProps.groupID = 27;
	                              criteriaProps.additionalGroups = new String[] { mViewId };
	                              criteriaProps.reportGroup = "12";
	                              criteriaProps.site = mSite;
	                        }
		    else
		    {
			    //Applicable only for NetWork View 
			    criteriaProps.groupID = 19;
			    criteriaProps.reportGroup = "12";
			    // Keeps the part before ".netmap": "LAN1.netmap" gives "LAN1"; a view ID without
			    // ".netmap" makes substring throw.
			    mViewId = mViewId.substring(0,mViewId.indexOf(".netmap")); 
			    criteriaProps.additionalGroups = new String[] { mViewId };
		        criteriaProps.site = mSite;
		    }
		} else {
		
		    // Category view: the site is kept so role-1 servers can narrow the list by site.
		    criteriaProps.groupID = 17;
	
		    criteriaProps.reportGroup = mCategoryName;
		        criteriaProps.site = mSite;
	        }
	        return criteriaProps;
	    }
	    
	    /**
	     * Looks up the graph whose GRAPHNAME equals the policy of the polled data for this device
	     * and monitor; quotes in both values are doubled before they go into the literals.
	     */
	    public String getGraphName(String monitorName,String devName)
	    {
	    	
	    return OpManagerDBUtil.getInstance().executeQuery("select GRAPHNAME from GRAPHDETAILS gn Inner join PolledData pd on gn.GRAPHNAME=pd.POLICYNAME and pd.AGENT='"+escapeQuotes(devName)+"' and pd.NAME= '"+escapeQuotes(monitorName)+"'");
	}
    /**
     * Counts polled data for the listed disk-space and partition policies that has at least one
     * sample in today's raw table, with the user filter added on PolledData.AGENT.
     */
    public String getDiskDrivescount(String userName)
    {
        String statsDataTableName = ReportUtil.getInstance().getTodayRawTableName();
    return OpManagerDBUtil.getInstance().executeQuery("select count(*) from PolledData"+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("PolledData.AGENT",userName)+" where Policyname in ('Win-UsedDiskSpaceInMB','Win-UsedDiskSpaceInGB','Win-FreeDiskSpaceInMB','Win-FreeDiskSpaceInGB','Telnet-UsedDiskSpaceInMB','Telnet-UsedDiskSpaceInGB','Telnet-FreeDiskSpaceInMB','Telnet-FreeDiskSpaceInGB','WMI-UsedDiskSpaceInMB','WMI-UsedDiskSpaceInGB','WMI-FreeDiskSpaceInMB','WMI-FreeDiskSpaceInGB','PartitionWiseDiskDetails','CLI-PartitionDetails','WMI-PartitionDetails') and ID in (select POLLID from "+statsDataTableName+") ");
}
    /**
     * Returns a HashMap from poll ID to Properties holding agent, name, oid, thresholdList,
     * interval, graphID and graphType, for polled data of the listed disk policies joined to its
     * graph and graph type.
     */
    public Map getPolledDataDetails()
    {
    	// The policy filter sits in the join condition, which for INNER JOINs restricts rows the
    	// same way a WHERE would.
    	StringBuilder query = new StringBuilder("select ID as pollid,AGENT as devName,NAME as monitorname,POLICYNAME as policyName,OID as oid,THRESHOLDLIST as thresholdList,PERIOD as interval,gd.GRAPHID as graphId,gt.GRAPHTYPENAME as graphType from PolledData pd INNER JOIN GRAPHDETAILS gd on gd.GRAPHNAME=pd.POLICYNAME INNER JOIN GRAPHTYPE gt on gd.GRAPHTYPEID=gt.GRAPHTYPEID and POLICYNAME in ('Win-UsedDiskSpaceInMB','Win-UsedDiskSpaceInGB','Win-FreeDiskSpaceInMB','Win-FreeDiskSpaceInGB','Telnet-UsedDiskSpaceInMB','Telnet-UsedDiskSpaceInGB','Telnet-FreeDiskSpaceInMB','Telnet-FreeDiskSpaceInGB','WMI-UsedDiskSpaceInMB','WMI-UsedDiskSpaceInGB','WMI-FreeDiskSpaceInMB','WMI-FreeDiskSpaceInGB','PartitionWiseDiskDetails','CLI-PartitionDetails','WMI-PartitionDetails')");
    	ResultSet rs = null;
        HashMap map = new HashMap();
        try {
            	rs= ConnectionPool.getInstance().getConnection().createStatement().executeQuery(query.toString());
                 while(rs.next())
                 {
                         Properties prop = new Properties();
                         prop.put("agent",rs.getString("devName"));
                         prop.put("name",rs.getString("monitorname"));
                         prop.put("oid", rs.getString("oid"));
                         prop.put("thresholdList",rs.getString("thresholdList"));
                         prop.put("interval", rs.getString("interval"));
                         prop.put("graphID", rs.getString("graphId"));
                         prop.put("graphType", rs.getString("graphType"));
                         // Keyed by poll ID, so if a poll ID appears in several rows, the last
                         // row's properties are kept.
                         map.put(rs.getString("pollid"),prop);
                 }
         }catch (Exception ex)
         {
                 ex.printStackTrace();
         }
         finally{
             // Closing errors are swallowed; the statement is reached through the result set
             // because it was never kept in a variable.
             try{
            	 if (rs != null) {
                     rs.close();
                 }
                 if (rs.getStatement() != null) {
                     rs.getStatement().close();
                 }
                 } catch(Exception e){}
         }
         return map;
         
    }
        // List view of the devices of a category
        public Map getListViewDevices( Properties inputs )
        {
            // Same result shape as getMapObjectsWithProps plus "monitorDetails". inputs must hold
            // category, startIndex and viewLength, may hold sortByColumn, isAscending (a Boolean)
            // and siteID, and gains totalDevices, mainQuery and subQuery.
            Map toReturn=new Hashtable();
            ResultSet rs = null;
            PreparedStatement ps = null;
            try
            {
                Vector resultVector = new Vector();
                
                // Count first; zero returns at once with an empty DeviceVector and no
                // monitorDetails.
                int totalDevices = getDevicesCountForListView( inputs );
                toReturn.put( "TotalRecords", new Long(totalDevices) );
                
                if( totalDevices == 0 )
                {
                    toReturn.put( "DeviceVector", resultVector );
                    return toReturn;
                }
                // Stored with put as an Integer because getDevicesListViewQuery reads it with get
                // and casts to Integer.
                inputs.put("totalDevices", totalDevices);
                
                getDevicesListViewQuery( inputs );
                String mainQuery = inputs.getProperty("mainQuery");
                String subQuery = inputs.getProperty("subQuery");
                StringBuilder columns = new StringBuilder();
                StringBuilder subQuerySb = new StringBuilder();
                
                String category =inputs.getProperty("category");
                // One extra column per dial; each dial supplies name, displayName, unit and a
                // "pollKey" list of policy names.
                Vector<Properties> dials= SnapshotDialsHandler.getInstance().getDials(category, null);
                List<Properties> monitorDetails = new ArrayList<Properties>();
                Properties monitorProps = null;
                for(Properties prop : dials)
                {
                	monitorProps = new Properties();
                	String monitorName = prop.getProperty("name");
                	// Spaces and parentheses are removed to form the SQL alias: "Memory
                	// Utilization" becomes "MemoryUtilization".
                	String  monitorDisplayName =  monitorName.replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "");
                	String displayName = prop.getProperty("displayName");
                	String unit = prop.getProperty("unit");
                	monitorProps.setProperty("name", monitorName);
                	monitorProps.setProperty("displayName", displayName);
                	monitorProps.setProperty("unit", unit);
                	monitorDetails.add(monitorProps);
                	// Raw names are collected here; the whole list is stripped the same way when
                	// the main query is formatted, so the selected columns match the aliases.
                	columns.append(monitorName).append(",");
                	List<String> pollList =(List<String>)prop.get("pollKey");
                	StringBuilder polls= new StringBuilder();
                	for(String pollKey : pollList)
                	{
                		// Each poll key, stripped the same way, becomes a quoted list item: "Disk
                		// Used" and "Disk Free" give 'DiskUsed','DiskFree',.
                		polls.append("'").append(pollKey.replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "")).append("'").append(",");
                	}
                	// Drops the trailing comma; a dial needs at least one poll key, or
                	// deleteCharAt(-1) throws.
                	polls.deleteCharAt(polls.length()-1);
        		// Fills {0} with the alias, {1} with the policy list and {2} with alias plus
        		// "Data" as the derived-table name, e.g. LEFT JOIN (...) as MemoryUtilizationData
        		// ON ManagedObject.NAME=MemoryUtilizationData.NAME.
        		subQuerySb.append(" LEFT JOIN "+MessageFormat.format(subQuery, monitorDisplayName,polls.toString(),monitorDisplayName+"Data"));
        	}
                toReturn.put("monitorDetails", monitorDetails);
                String upsObject ="";
		// UPS devices also get five UPSOBJECT columns; the INNER JOIN leaves out UPS devices
		// without an UPSOBJECT row.
		if(category.equals("UPS")){
			columns.append("LINKSTATUS,BATTERYSTATUS,BATTERYHEALTH,RUNTIMEREMAINING,OUTPUTVOLTS,");
			upsObject = "INNER JOIN UPSOBJECT ON ManagedObject.NAME=UPSOBJECT.NAME";
		}
                // {0} takes the comma-ended column list, which is why the main query reads
                // "{0}IntfCount"; {1} takes the UPS join or "", {2} the joined subqueries.
                // MessageFormat does not reparse arguments, so the quotes inside the formatted
                // subqueries stay as they are.
                String finalQuery=MessageFormat.format(mainQuery, columns.toString().replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", ""),upsObject,subQuerySb.toString());
                ArrayList psStmtValues = new ArrayList();
                ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
                
                // The category is the only ? in the main query.
                psStmtValues.add( category );
                psStmtValTypes.add(TopoDBUtil.STRING);
                
                // Executes the formatted query with the category bound as a string.
                rs = TopoDBUtil.getInstance().getResultSet(ps,finalQuery,psStmtValues,psStmtValTypes);
                String tempStr = "";
                // Same dedup by device name, in SQL order, as in getMapObjectsWithProps.
                HashMap<String, Properties>moPropsMap = new LinkedHashMap<String, Properties>();
                while(rs.next())
                {        
                    Properties p = new Properties();
                    p.setProperty("name", rs.getString(1));
                    p.setProperty( "displayName", getFormattedDisplayName(rs.getString(2),25));
                    p.setProperty("IpAddress", rs.getString(3));
                     
                    int severity = 5;
                    p.setProperty("status", SeverityInfo.getInstance().getName(severity=rs.getInt(4)));
                    p.setProperty("severity",String.valueOf(rs.getInt(4)));
                    p.setProperty("type",tempStr = rs.getString (5));
                    p.setProperty("smallIconName", "webclient/common/images/dhtmlTree/" + OpManagerUtil.getInstance().getTypeSmallIcon(tempStr, rs.getString (6) ));
                    String typrStr = OpManagerUtil.getInstance().getTypeSmallIcon(tempStr, rs.getString (6) ).replaceFirst(".png","");
                    p.setProperty("iphoneSmallIconName", typrStr);
                    // Dial values keyed by name; getInt gives 0 for devices without samples.
                    HashMap monitors=new HashMap();
                    String monitorName;
		     for(Properties monitorProps1 : monitorDetails)
		     {
        		     monitorName = monitorProps1.getProperty("name");
		     // For Wireless the column is looked up by the stripped alias; other categories use
		     // the raw dial name.
		     if(category.equalsIgnoreCase("Wireless") )
		     {
		     		  monitorName = monitorProps1.getProperty("name").replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "");
		     }
		     	monitors.put( monitorName, rs.getInt(monitorName) );
		    }
	       		p.put("monitors",monitors);
			if(category.equals("UPS")){
			p.setProperty("linkStatus", rs.getString("LINKSTATUS") );
			p.setProperty("batteryStatus", rs.getString("BATTERYSTATUS") );
			p.setProperty("batteryHealth", rs.getString("BATTERYHEALTH") );
			p.setProperty("runtimeRemaining", rs.getString("RUNTIMEREMAINING") );
			p.setProperty("outputVolts", rs.getString("OUTPUTVOLTS") );
			}
                      p.setProperty( "severityimgsrc", "/webclient/devices/images/status"+severity+".gif");
                      // A NULL in column 9 is stored as "0".
                      if( rs.getString( 9) != null ) 
                      {
                       p.setProperty("intfCount", rs.getString( 9 ) );
                      }
                      else 
                      {
                       p.setProperty("intfCount", "0");
                      }
                    moPropsMap.put(rs.getString(1), p);
                }
                for(Iterator itr = moPropsMap.keySet().iterator(); itr.hasNext();) {
                    String devName = (String)itr.next();
                    Properties moProp = moPropsMap.get(devName);
                    
                    resultVector.add(moProp);
                }
                
                toReturn.put( "DeviceVector", resultVector);
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
            finally{
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
            return toReturn;    
        }
        /**
         * Writes the page query templates into inputs as "mainQuery" and "subQuery" MessageFormat
         * patterns; the main query keeps the category as a ? parameter, the subquery inlines it.
         */
        private void getDevicesListViewQuery( Properties inputs )
        {
            String sortByColumn = inputs.getProperty("sortByColumn");
            sortByColumn = columnOrDefault(sortByColumn, "DISPLAYNAME");
            // isAscending must be a Boolean when present; when absent the list sorts ascending.
            boolean isAsc = ((inputs.get( "isAscending" ) != null )  ? ( (Boolean)inputs.get("isAscending") ).booleanValue() : true );
            String isAscending = (isAsc) ? "" : "desc";//No i18n
            String isAscendingReverse = (isAsc) ? "desc" : "";//No i18n
            String category = inputs.getProperty("category");
            String siteID = "";
            // The site clause is added only on role 1, and parseLong makes a non-numeric siteID
            // throw out to getListViewDevices, which prints it and returns only TotalRecords.
            if(inputs.getProperty("siteID") != null && NmsUtil.getServerRole() == 1){
            	siteID = " AND ManagedObject.SITEID="+Long.parseLong(inputs.getProperty("siteID"));
            }
            // 0-based offset: startIndex "11" gives 10 and end 20; with 15 devices end becomes 15
            // and length 5, so MySQL gets "limit 10,5".
            int startIndex = Integer.parseInt(inputs.getProperty("startIndex"))-1;
            int viewLength = Integer.parseInt(inputs.getProperty("viewLength"));
            int endIndex   = viewLength + startIndex;
            int totalDevices = ((Integer)inputs.get("totalDevices")).intValue();
            if( endIndex > totalDevices)
            {
                endIndex = totalDevices;
                viewLength = endIndex - startIndex;
            }            
        String rawTableName = ReportUtil.getInstance().getTodayRawTableName();
        SnapshotDialsHandler.getInstance().getDials(category, null);
        // Escaped for the quoted literals inside the subquery patterns; the main query's category
        // stays a bound parameter.
        category = escapeForPattern(category);
        String database = PureServerUtils.getDatabaseName();
		String mainQuery = null;
		String subQuery = null;
		String userName = APIUtil.getInstance().getUserName();
		// Without a user name no filter is added; the name is wrapped in single quotes before it
		// goes to getQueryFilterIfBVUser.
		String appendQuery = (userName == null) ? "" : OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME", "'"+userName+"'");
		if(database.equalsIgnoreCase("MYSQL"))
		{
			// MySQL paging uses "limit offset,count", and the site clause follows the category
			// parameter.
			mainQuery="select ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,{0}IntfCount from OpManagerObject INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME "+appendQuery+" INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME {1} LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID {2} LEFT JOIN (select  ManagedObject.NAME,temp.IntfCount from (select count(*) as IntfCount,IpAddress.PARENTNODE as DEVICENAME  from ManagedObject,SnmpInterface,IpAddress where ManagedObject.NAME = IpAddress.NAME and SnmpInterface.NAME = ManagedObject.NAME GROUP BY IpAddress.PARENTNODE ) as temp, ManagedObject where ManagedObject.NAME=temp.DEVICENAME) as Intcount ON ManagedObject.NAME=Intcount.NAME where OpManagerObject.CATEGORY=? "+siteID+" order by "+sortByColumn+" "+isAscending+" limit "+startIndex+","+viewLength;
			// Per-dial value on MySQL: the first matching policy from {1}, rounded, from rows with
			// TTIME >= LASTTIMEVALUE; the doubled quotes around the category become single quotes
			// once formatted.
			subQuery="(select OpManagerObject.NAME, ROUND(VAL,0) as {0} from OpManagerObject, PolledData, "+rawTableName+" where OpManagerObject.CATEGORY=''"+category+"'' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME=(select POLICYNAME from Polleddata where POLICYNAME in ({1}) LIMIT 1) and "+rawTableName+".POLLID=PolledData.ID and TTIME >= LASTTIMEVALUE group by OpManagerObject.NAME) as {2} ON ManagedObject.NAME={2}.NAME";
		}
		else if(database.equalsIgnoreCase("POSTGRESQL"))
		{
			// PostgreSQL first finds, per poll ID, the latest sample time in today's table for
			// this category and policy.
			String maxTimesSubQuery="(Select POLLID, MAX(TTIME) as MAXTIME from OpManagerObject inner join PolledData on OpManagerObject.CATEGORY=''"+category+"'' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME=(select POLICYNAME from Polleddata where POLICYNAME in ({1}) LIMIT 1) inner join "+rawTableName+" st on PolledData.ID=st.POLLID group by POLLID) as maxTimes";
			// Same columns as the MySQL query, paged with "limit count offset start".
			mainQuery="select ManagedObject.NAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,{0}IntfCount from OpManagerObject INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME "+appendQuery+" INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME {1} LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID {2} LEFT JOIN (select  ManagedObject.NAME,temp.IntfCount from (select count(*) as IntfCount,IpAddress.PARENTNODE as DEVICENAME  from ManagedObject,SnmpInterface,IpAddress where ManagedObject.NAME = IpAddress.NAME and SnmpInterface.NAME = ManagedObject.NAME GROUP BY IpAddress.PARENTNODE ) as temp, ManagedObject where ManagedObject.NAME=temp.DEVICENAME) as Intcount ON ManagedObject.NAME=Intcount.NAME where OpManagerObject.CATEGORY=? "+siteID+" order by "+sortByColumn+" "+isAscending+" limit "+viewLength+" offset "+startIndex;
			// Averages the samples at or after each poll's latest time, which normally leaves just
			// the latest value, rounded.
			subQuery="(select OpManagerObject.NAME, ROUND(AVG(VAL),0) as {0} from OpManagerObject, PolledData, "+maxTimesSubQuery+", "+rawTableName+" where OpManagerObject.CATEGORY=''"+category+"'' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME=(select POLICYNAME from Polleddata where POLICYNAME in ({1}) LIMIT 1) and maxTimes.POLLID=PolledData.ID and "+rawTableName+".POLLID=PolledData.ID and TTIME >= maxTimes.MAXTIME group by OpManagerObject.NAME) as {2} ON ManagedObject.NAME={2}.NAME";
		}
		else if(database.equalsIgnoreCase("MSSQL"))
		{
			// Same latest-time lookup for MSSQL, with TOP 1 in place of LIMIT 1.
			String maxTimesSubQuery="(Select POLLID, MAX(TTIME) as MAXTIME from OpManagerObject inner join PolledData on OpManagerObject.CATEGORY=''"+category+"'' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME=(select TOP 1 POLICYNAME from Polleddata where POLICYNAME in ({1})) inner join "+rawTableName+" st on PolledData.ID=st.POLLID group by POLLID) as maxTimes";
			// Same three-level TOP paging as the constructor's MSSQL templates, using the already
			// clamped endIndex and viewLength.
			mainQuery="select * from (select TOP "+viewLength+" * from  (select TOP "+endIndex+" ManagedObject.NAME as MONAME,ManagedObject.DISPLAYNAME,TopoObject.IPADDRESS,ManagedObject.STATUS,ManagedObject.TYPE,VENDORDETAILS.NAME,{0}IntfCount from OpManagerObject INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME "+appendQuery+" INNER JOIN TopoObject ON TopoObject.NAME=OpManagerObject.NAME {1} LEFT JOIN VENDORDETAILS ON OpManagerObject.VENDORID=VENDORDETAILS.VENDORID {2} LEFT JOIN (select  ManagedObject.NAME,temp.IntfCount from (select count(*) as IntfCount,IpAddress.PARENTNODE as DEVICENAME  from ManagedObject,SnmpInterface,IpAddress where ManagedObject.NAME = IpAddress.NAME and SnmpInterface.NAME = ManagedObject.NAME GROUP BY IpAddress.PARENTNODE ) as temp, ManagedObject where ManagedObject.NAME=temp.DEVICENAME) as Intcount ON ManagedObject.NAME=Intcount.NAME where OpManagerObject.CATEGORY=? "+siteID+" order by "+sortByColumn+" "+isAscending+") as table1 order by "+sortByColumn+" "+isAscendingReverse+") as table2 order by "+sortByColumn+" "+isAscending;
			// Keeps only samples at exactly the latest time; grouping by VAL as well gives one row
			// per distinct value when several share that time.
			subQuery="(select OpManagerObject.NAME ,ROUND(VAL,0) as {0} from OpManagerObject, PolledData, "+maxTimesSubQuery+", "+rawTableName+" where OpManagerObject.CATEGORY=''"+category+"'' and OpManagerObject.NAME=PolledData.PARENTOBJ and PolledData.POLICYNAME=(select TOP 1 POLICYNAME from Polleddata where POLICYNAME in ({1})) and maxTimes.POLLID=PolledData.ID and "+rawTableName+".POLLID=PolledData.ID and TTIME = maxTimes.MAXTIME group by VAL, OpManagerObject.NAME) as {2} ON ManagedObject.NAME={2}.NAME";
		}
		
		// Returned through inputs; for a database other than the three, both stay null.
		inputs.put("mainQuery", mainQuery);
		inputs.put("subQuery", subQuery);
        }
        /**
         * Counts devices of inputs' category that pass the user filter; returns 0 when there is no
         * row or anything throws.
         */
        public int getDevicesCountForListView( Properties inputs ) 
        {
            ResultSet rs = null;
            PreparedStatement ps = null;
            try
            {
            	// Same user filter as the list query, so the total agrees with the rows that can
            	// be listed.
            	String appendQuery = OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OpManagerObject.NAME",APIUtil.getInstance().getUserName());
                String query = "select count(*) from  OpManagerObject INNER JOIN ManagedObject ON OpManagerObject.NAME=ManagedObject.NAME "+appendQuery+" where OpManagerObject.CATEGORY=?";
                ArrayList psStmtValues = new ArrayList();
                ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
                psStmtValues.add(inputs.getProperty("category"));
                psStmtValTypes.add(TopoDBUtil.STRING);
                
                rs = TopoDBUtil.getInstance().getResultSet(ps,query,psStmtValues,psStmtValTypes);
                // count(*) yields one row; the no-row branch only guards an empty result.
                if(!rs.next()) return 0;
                else return rs.getInt(1);
            }catch(Exception ex)
            {
                ex.printStackTrace();
                return 0;
            }
            finally{
            	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
        }
}
