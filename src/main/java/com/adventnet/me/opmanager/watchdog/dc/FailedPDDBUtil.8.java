package com.adventnet.me.opmanager.watchdog.dc;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Builds parameterised SQL for the failed-poll views: monitors and interfaces of one device, and
 * failed credentials. Each builder returns a map with the query text and an ordered "psParams" map
 * whose keys "string_0", "string_1", ... match the "?" placeholders in the order they appear.
 */
public class FailedPDDBUtil {
    
    /**
     * Operator used by every partial-match filter; the bound value is always wrapped in "%" on
     * both sides.
     */
    private static String like = "like";
	/**
	 * When true and the server version is below 2012, queries are wrapped in a ROW_NUMBER()
	 * subquery so rows can be paged without OFFSET/FETCH.
	 */
	private static boolean isMSSQL = true;
   
   /**
    * Get the sql query for failed monitors of a device.
    * @param  devName             device name
    *              page                   current page
    *              rowsLimit              size of page
    *              sortByColumn           column to sort by
    *              sortByType             sort type
    *              searchFilters          search filters string
    *              reqFrom                number specifying about what should be the 'select' part of query
    * @return HashMap                     has query and parameter values for executing the query
    */
   public HashMap getDeviceSpecificFailedMoniorsListQuery(String devName, String page, String rowsLimit, String sortByColumn, String sortByType, String searchFilters, int reqFrom)
   {
       // A null or empty device name yields null rather than a query, so callers must check for
       // null before reading "query".
       if(!isNotNullOrEmptyCheck(devName))
       {
            return null;
       }
       HashMap queryProps = null;
       // LinkedHashMap keeps insertion order; each key is built from the current size, so
       // parameters must be added in the same order as their "?" in the SQL.
       Map<String, String> psParams = new LinkedHashMap();
       try
       {
           StringBuilder query = new StringBuilder();
           
           query.append("SELECT");
           // reqFrom 2 asks for the bare query without paging, so the ROW_NUMBER() wrapper is
           // skipped; otherwise the opening "(" must be closed later by getOtherQueryProps.
           if(reqFrom != 2 && isMSSQL && getMSSQLServerVersion() < 2012)
           {
               query.append(" * FROM (SELECT ROW_NUMBER() OVER ( ").append(getSortColumn(sortByColumn, sortByType)).append(") AS rowNum,");
           }
           // The DISTINCT subqueries on ADGRAPHS, XCHGMONITORS and MSSQLGRAPHS keep one row per
           // graph so a graph listed many times does not repeat the poll row. msins only matches
           // devices with more than one named instance.
           query.append(" mo.name AS devName, mo.displayname AS devDispName, oo.category AS devCategory,parentMO.name AS parDevName,parentMO.displayname AS parDevDispName,parentOO.category AS parDevCategory, mo.type AS devType, fpd.pollID as pollID, fpd.monitortype AS monTypeID, gd.displayname AS monDispName, gt.graphtypename AS graphType, pd.policyname AS policyName, pd.name AS graphName, pd.active, fpd.status, fpd.failurereason, pd.oid AS pdOID, pd.protocol, mt.mondisplayname AS monTypeName, fpd.starttime as lasttimevalue, ad.graphid AS adgid, xch.graphid AS xchgid, ms.graphid AS msgid, msins.PARENTDEVICENAME FROM ")
                   .append(" FailedPolldata fpd ")
                   .append(" INNER JOIN PolledData pd on fpd.pollid=pd.id ")
                   .append(" LEFT JOIN GRAPHTOPOLLMAP gmap ON pd.ID=gmap.POLLID  ")  
                   .append(" LEFT JOIN GRAPHDETAILS gd ON gmap.GRAPHID = gd.GRAPHID")
		   .append(" LEFT JOIN GRAPHTYPE gt ON gd.GRAPHTYPEID = gt.GRAPHTYPEID")
		   .append(" LEFT JOIN (SELECT DISTINCT GRAPHID FROM ADGRAPHS) ad ON gmap.GRAPHID = ad.GRAPHID  ")  
                   .append(" LEFT JOIN (SELECT DISTINCT GRAPHID FROM XCHGMONITORS) xch ON gmap.GRAPHID = xch.GRAPHID  ")  
                   .append(" LEFT JOIN (SELECT DISTINCT GRAPHID FROM MSSQLGRAPHS) ms ON gmap.GRAPHID = ms.GRAPHID  ")  
                   .append(" LEFT JOIN Managedobject mo ON pd.parentobj=mo.name ")
                   .append(" LEFT JOIN OpManagerObject oo ON mo.name=oo.name")
                   .append(" LEFT JOIN Managedobject parentMO ON mo.parentkey=parentMO.name")
                   .append(" LEFT JOIN OpManagerObject parentOO ON parentMO.name=parentOO.name")
                   .append(" LEFT JOIN (SELECT PARENTDEVICENAME FROM NamedInstanceObject GROUP BY PARENTDEVICENAME HAVING COUNT(PARENTDEVICENAME)>1) msins on mo.name=msins.PARENTDEVICENAME")
                   .append(" LEFT JOIN MonitorTypes mt on pd.protocol=mt.monitortypename");
           
           
           //Exclude SPOLL and INTF polls and the listed storage and RAM polls
           query.append(" WHERE protocol NOT IN ('SPOLL','INTF') AND pd.name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')");
           
           // Limits the list to entries whose monitor type is 1; interface polls are excluded
           // above and listed by the interface query instead.
           query.append(" AND monitortype=1");
           
           //set device name
           query.append(" and  (mo.name=? or mo.parentkey=?)");
           // Two entries for the two placeholders in "mo.name=? or mo.parentkey=?", so polls of
           // the device and of its child objects both match.
           psParams.put("string_"+psParams.size(), devName);
           psParams.put("string_"+psParams.size(), devName);           
           
           if(isNotNullOrEmptyCheck(searchFilters))
           {
               // Search filters are parsed into properties; only the keys checked below affect the
               // query and any other key is ignored.
               Properties searchProps = DevicePackageHandler.getInstance().getDTFilters(searchFilters);
               
               if(searchProps.getProperty("devDispName") != null)
               {
                   query.append(" AND mo.displayname "+like+" ?");
                   psParams.put("string_"+psParams.size(), "%"+searchProps.getProperty("devDispName")+"%");
               }

               String policyName = searchProps.getProperty("monDispName");
               if(policyName != null)
               {
                   query.append(" AND gd.displayname "+like+" ?");
                   psParams.put("string_"+psParams.size(), "%"+policyName+"%");
               }

               String devCategory = null;
               if((devCategory = searchProps.getProperty("devCategory")) != null)
               {
                   query.append(" AND oo.category = ?");
                   psParams.put("string_"+psParams.size(), devCategory);
               }           

               String monTypeName = null;
               if((monTypeName = searchProps.getProperty("monTypeName")) != null)
               {
                   // The helper appends the SQL fragment and adds its own parameters to psParams,
                   // so it must run after all earlier placeholders have been added.
                   query.append(getProtocolTypeQueryFilterProps(MonitorTypes.getLastUsedMonitorType(), monTypeName, psParams, true));
               }
           }
                            
           // Paging and sorting are added only when reqFrom is not 2; for 2 the query has no ORDER
           // BY or row limit.
           if(reqFrom != 2)
           {
               queryProps = getOtherQueryProps(query, page, rowsLimit, sortByColumn, sortByType, psParams, false);
           }
           else
           {
               queryProps = new HashMap();
               queryProps.put("query", query.toString());
           }
           
           // Added after queryProps exists in both branches, since getOtherQueryProps may also
           // have added parameters to the same map.
           queryProps.put("psParams", psParams);
           
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1, "DBUtil :: getDeviceSpecificFailedMoniorsListQuery :: queryProps :: "+queryProps);
           }
       }
       catch(Exception e)
       {
           // Any failure is logged and swallowed; the method then returns null, or a partly filled
           // map if the failure came after queryProps was set.
           FailedPDLogger.printErr(1, "DBUtil :: Exception :: getDeviceSpecificFailedMoniorsListQuery :: "+e.getMessage(), e);
       }
       
       return queryProps;
   }
   
   /**
    * Get the sql query for failed interfaces of a device.
    * @param  devName             device name
    *              page                   current page
    *              rowsLimit              size of page
    *              sortByColumn           column to sort by
    *              sortByType             sort type
    *              searchFilters          search filters string
    *              reqFrom                number specifying about what should be the 'select' part of query
    * @return HashMap                     has query and parameter values for executing the query
    */
   public HashMap getDeviceSpecificFailedIntfListQuery(String devName, String page, String rowsLimit, String sortByColumn, String sortByType, String searchFilters, int reqFrom)
   {
       if(!isNotNullOrEmptyCheck(devName))
       {
            return null;
       }
       HashMap queryProps = null;
       try
       {
           StringBuilder query = new StringBuilder();
           Map<String, String> psParams = new LinkedHashMap();
           
           // Defaults the sort to interface display name so both the ROW_NUMBER() ordering and the
           // final ORDER BY have a column.
           sortByColumn = sortByColumn == null ? "intfDispName" : sortByColumn;
           
           query.append("SELECT");
           if(reqFrom != 2 && isMSSQL && getMSSQLServerVersion() < 2012)
           {
               query.append(" * FROM (SELECT ROW_NUMBER() OVER ( ").append(getSortColumn(sortByColumn, sortByType)).append(") AS rowNum, ");
           }
           query.append(" intfmo.DISPLAYNAME AS intfDispName, it.NAME AS intfType, mo.DISPLAYNAME AS devDispName, intfmo.NAME intfName, mo.NAME AS devName, mo.type AS devType, fpd.pollid AS pollID, fpd.status, fpd.failurereason, oo.category AS devCategory, pd.active, fpd.starttime as lasttimevalue FROM")
                   .append(" FailedPolldata fpd")
                   .append(" INNER JOIN PolledData pd on fpd.pollid=pd.id ")
                   .append(" INNER JOIN SnmpInterface si on pd.parentobj=si.name")
                   .append(" INNER JOIN ManagedObject intfmo ON si.NAME=intfmo.NAME")
                   .append(" INNER JOIN IpAddress ip on si.NAME=ip.NAME")
                   .append(" INNER JOIN ManagedObject mo ON ip.PARENTNODE=mo.NAME ")
                   .append(" LEFT JOIN OpManagerObject oo on mo.NAME =oo.NAME")
                   .append(" INNER JOIN InterfaceIDMapper im on im.ID=si.PHYSMEDIA")
                   .append(" LEFT JOIN InterfaceDefinitionTemplate it on it.TYPEID=im.TYPEID");
           
           //Only interface polls
           query.append(" WHERE protocol='INTF'");
           
           //set device name
           query.append(" AND mo.name=?");
           psParams.put("string_"+psParams.size(), devName);
           
           if(isNotNullOrEmptyCheck(searchFilters))
           {
               Properties searchProps = DevicePackageHandler.getInstance().getDTFilters(searchFilters);
               
               if(searchProps.getProperty("devDispName") != null)
               {
                   query.append(" AND mo.displayname "+like+" ?");
                   psParams.put("string_"+psParams.size(), "%"+searchProps.getProperty("devDispName")+"%");
               }

               String intfDispName = searchProps.getProperty("intfDispName");
               if(intfDispName != null)
               {
                   query.append(" AND intfmo.DISPLAYNAME "+like+" ?");
                   psParams.put("string_"+psParams.size(), "%"+intfDispName+"%");
               }

               String intfType = searchProps.getProperty("intfType");
               if(intfType != null)
               {
                   query.append(" AND it.NAME "+like+" ?");
                   psParams.put("string_"+psParams.size(), "%"+intfType+"%");
               }           

               String devCategory = searchProps.getProperty("devCategory");
               if(devCategory != null)
               {
                   query.append(" AND oo.category = ?");
                   psParams.put("string_"+psParams.size(), devCategory);
               }
           }
           
           if(reqFrom != 2)
           {
               queryProps = getOtherQueryProps(query, page, rowsLimit, sortByColumn, sortByType, psParams, false);
           }
           else
           {
               queryProps = new HashMap();
               queryProps.put("query", query.toString());
           }
           
           queryProps.put("psParams", psParams);
           
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1, "DBUtil :: getDeviceSpecificFailedIntfListQuery :: queryProps :: "+queryProps);
           }
       }
       catch(Exception e)
       {
           FailedPDLogger.printErr(1, "DBUtil :: Exception :: getDeviceSpecificFailedIntfListQuery :: "+e.getMessage(), e);
       }
       
       return queryProps;
   }
   
   /**
    * Get the sql query for failed credentials.
    * @param  devCategory         device category
    *              devType                device type
    *              bvName                 business view name
    *              devGroup               device group id
    *              protoTypeID            credential type id
    *              page                   current page
    *              rowsLimit              page size
    *              sortByColumn           column to sort by
    *              sortByType             sort type
    *              searchFilters          search filters string
    * @return HashMap                     has query and parameter values for executing the query
    */
   public HashMap getFailedCredentialsListQuery(String devCategory, String devType, String bvName, String devGroup, String protoTypeID, String page, String rowsLimit, String sortByColumn, String sortByType, String searchFilters)
   {
       HashMap queryProps = null;
       try
       {
           StringBuilder query = new StringBuilder();
           Map<String, String> psParams = new LinkedHashMap();
           
           boolean isCategFilterSet = false;
           boolean isDevTypFilterSet = false;
           boolean isCredTypeFilterSet = false;
           
           sortByColumn = sortByColumn == null ? "credDispName" : sortByColumn;
           
           query.append("SELECT");
           // Always paged: there is no reqFrom here, so the ROW_NUMBER() wrapper depends only on
           // the database and its version.
           if(isMSSQL && getMSSQLServerVersion() < 2012)
           {
               query.append(" * FROM (SELECT ROW_NUMBER() OVER ( ").append(getSortColumn(sortByColumn, sortByType)).append(") AS rowNum,");
           }
           query.append(" mo.name AS devName, mo.displayname AS devDispName, oo.category AS devCategory, mo.type AS devType, fc.protocol, mt.mondisplayname AS monTypeName, fc.failurereason FROM")
                   .append(" FailedCredentials fc")
                   .append(" INNER JOIN Managedobject mo ON fc.devicename=mo.name")
                   .append(" LEFT JOIN OpManagerObject oo ON mo.name=oo.name")
                   .append(" LEFT JOIN MonitorTypes mt on fc.protocol=mt.monitortypename");
                   
           //BV User related filter
           query.append(getQueryFilterIfBVUser(psParams));
           
           //Business view filter
           if(isNotNullOrEmptyCheck(bvName)&&(!bvName.equalsIgnoreCase("all"))){
               // Filtering by business view is done in the join condition; "all" (any case) means
               // no view filter.
               query.append(" INNER JOIN GroupTable bv ON mo.NAME=bv.MEMBERNAME AND bv.NAME=?");
               psParams.put("string_"+psParams.size(), bvName);
           }

           // Device Group filter
            if(isNotNullOrEmptyCheck(devGroup)) {
                                                // The group id must parse as a long or the whole
                                                // method fails into the catch. The child group list
                                                // is placed straight into the SQL, not bound.
                                                String groupids = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(Long.parseLong(devGroup));
                                                // An empty group list adds no join, so an unknown or
                                                // childless group leaves results unfiltered by
                                                // group.
                                                if(!"".equals( groupids) ) {
                                                         query.append(" INNER JOIN LOGICALGROUPTODEVICE lg ON mo.MOID=lg.MOID AND lg.GROUPID IN (").append(groupids).append(")");
                                                }
           }

           // Conditions are collected separately because the JOINs above must all be appended
           // before the WHERE keyword.
           StringBuilder whereCon = new StringBuilder();
           //Device category filter
           if(isNotNullOrEmptyCheck(devCategory))
           {
               whereCon.append(" AND oo.category = ?");
               psParams.put("string_"+psParams.size(), devCategory);
               isCategFilterSet = true;
           }
           
           //Device type filter
           if(isNotNullOrEmptyCheck(devType))
           {
               whereCon.append(" AND mo.type = ?");
               psParams.put("string_"+psParams.size(), devType);;
               isDevTypFilterSet = true;
           }
           
           //Credential type filter
           String protocol = null;
           // The credential type filter applies only when the id maps to a known type name; an
           // unknown id is silently ignored. A non-numeric id throws and ends in the catch.
           if(isNotNullOrEmptyCheck(protoTypeID) && ((protocol = MonitorTypes.getInstance().getTypeNameFromID(Integer.valueOf(protoTypeID))) != null))
           {
               whereCon.append(" AND fc.protocol = ?");
               psParams.put("string_"+psParams.size(), protocol);
               isCredTypeFilterSet = true;
           }
           
           //Other filters
           if(isNotNullOrEmptyCheck(searchFilters))
           {
               Properties searchProps = DevicePackageHandler.getInstance().getDTFilters(searchFilters);
               
               if(searchProps.getProperty("devDispName") != null)
               {
                   whereCon.append(" AND mo.displayname "+like+" ?");
                   psParams.put("string_"+psParams.size(), "%"+searchProps.getProperty("devDispName")+"%");
               }

                           
               // Search-filter category, type and credential type apply only when the matching
               // explicit argument was not given, so the argument wins and the same column is not
               // filtered twice.
               if(!isCategFilterSet && (devCategory = searchProps.getProperty("devCategory")) != null)
               {
                   whereCon.append(" AND oo.category = ?");
                   psParams.put("string_"+psParams.size(), devCategory);
               }
                           
               if(!isDevTypFilterSet && (devType = searchProps.getProperty("devType")) != null)
               {
                   // Type from the search filter is a partial match, whereas the devType argument
                   // above is an exact match.
                   whereCon.append(" AND mo.type "+like+" ?");
                   psParams.put("string_"+psParams.size(), "%"+devType+"%");
               }

               String credTypeName = null;
               if(!isCredTypeFilterSet && (credTypeName = searchProps.getProperty("credTypeName")) != null)
               {
                   whereCon.append(getProtocolTypeQueryFilterProps(MonitorTypes.getLastUsedCredType(), credTypeName, psParams, false));
               }
           }
           
           // Every condition starts with " AND", so the first one is stripped to form a valid
           // WHERE; with no conditions no WHERE is added.
           if(!"".equals(whereCon.toString()))
           {
               String condition = whereCon.toString();
               if(condition.startsWith(" AND"))
               {
                   condition = condition.substring(4);
               }
               query.append(" WHERE").append(condition);
           }
                   
           // The last argument is true here and false in the device queries; it changes how
           // getOtherQueryProps finishes the query.
           queryProps = getOtherQueryProps(query, page, rowsLimit, sortByColumn, sortByType, psParams, true);
           queryProps.put("psParams", psParams);
           
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedCredentialsListQuery :: queryProps :: "+queryProps);
           }
       }
       catch(Exception e)
       {
           FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedCredentialsListQuery :: "+e.getMessage(), e);
       }
       
       return queryProps;
   }
}
