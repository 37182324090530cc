package com.adventnet.me.opmanager.server.api;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIDBUtil {

    /**
     * This returns one page of interfaces as a map with page, total, records and rows. Each filter
     * is a JSON object with "field", a key of the column map, and "data".
     */
    public Map getInterfacesList(HttpServletRequest request, JSONArray filters) throws Exception {
        String dbType = PureServerUtils.getDatabaseName();
        ResultSet rs=null;
        ResultSet rs1=null;
        PreparedStatement ps=null;
        PreparedStatement ps1=null;
        long tot=0;
        long currentPage=0;
        long pages=0;
        String searchField="";
        String searchStr="";
        String searchOper="";
        String criteriaStr="";
        String severity = null;
        String intfType = null;
        String isIdleInterface = null;

        // A missing intfProps parameter reads as false, so the three extra columns are neither
        // selected nor returned.
        Boolean intfProps = Boolean.valueOf(request.getParameter("intfProps"));

        // This maps request field names to SQL columns. It is used to build filter conditions, and
        // its key set is the list of accepted sortByColumn values.
        Properties prop = new Properties ();
        prop.setProperty("interfaceDisplayName", "IntfDetails.DISPLAYNAME");
        prop.setProperty("displayName", "ManagedObject.DISPLAYNAME");
        prop.setProperty("adminStatus", "IntfDetails.IFADMINSTATUS");
        prop.setProperty("operStatus", "IntfDetails.IFOPERSTATUS");
        prop.setProperty("ipAddress", "IntfDetails.IPADDRESS");
        prop.setProperty("type", "IntfDetails.TYPENAME");
        prop.setProperty("inSpeed", "IntfDetails.IFSPEEDIN");
        prop.setProperty("outSpeed", "IntfDetails.IFSPEEDOUT");
        prop.setProperty("statusNum", "IntfDetails.STATUS");
        if(intfProps){
            prop.setProperty("physAddr", "IntfDetails.PHYSADDR");
            prop.setProperty("ifName", "IntfDetails.IFNAME");
            prop.setProperty("moid", "IntfDetails.MOID");
        }

        // ORDER BY is applied to the outer select, so sort keys must be the outer column aliases
        // rather than the inner table columns. The interface name sorts by the internal name when
        // intfProps is set and by the display name otherwise.
        Properties sortprop = new Properties ();
        if(intfProps){
            sortprop.setProperty("interfaceDisplayName", "INTFMONAME");
        }else {
            sortprop.setProperty("interfaceDisplayName", "INTFNAME");
        }

        sortprop.setProperty("displayName", "DEVICENAME");
        sortprop.setProperty("ipAddress", "IPADDRESS");
        sortprop.setProperty("inSpeed", "INSPEED");
        sortprop.setProperty("outSpeed", "OUTSPEED");
        sortprop.setProperty("statusNum", "STATUS");
        sortprop.setProperty("adminStatus", "ADMINSTATUS");
        sortprop.setProperty("operStatus", "OPERSTATUS");

        // A non-numeric page or rows value throws NumberFormatException.
        if (request.getParameter("page") != null) {
            currentPage = Long.valueOf(request.getParameter("page")).longValue();
        }
        String sortByType = request.getParameter("sortByType");
        String sortByColumn = request.getParameter("sortByColumn");
        List columnList = new ArrayList(prop.keySet());
        // Only asc or desc get through, because sortByType is concatenated directly into ORDER BY.
        if(sortByType==null || (!"asc".equalsIgnoreCase(sortByType) && !"desc".equalsIgnoreCase(sortByType))){
          sortByType = "asc";
        }
        // An unknown column falls back to displayName. A null column stays null.
        if(sortByColumn!=null && !columnList.contains(sortByColumn)){
          sortByColumn = "displayName";
        }
        long pageLength = 0;
        if (request.getParameter("rows") != null) {
            pageLength = Long.valueOf(request.getParameter("rows")).longValue();
        }
        boolean se = Boolean.valueOf(request.getParameter("_search")).booleanValue();
        if (se) {
            searchField = (String) request.getParameter("searchField");
            searchStr = (String) request.getParameter("searchString");
            searchOper = (String) request.getParameter("searchOper");
        }

        String isFluidic = (String) request.getParameter("isFluidic");
        String classification = (String) request.getParameter("classification");

        String categoryList = null;
        if (classification != null) {
            categoryList = getInCondtion(getCategoryListForClassification(classification));
        }

        String bvUserQuery = "";
        String userName = APIUtil.getInstance().getUserName();
        String intfGrpQuery = "";
        Long intfGrpLoginID = null;

        // A named API user and an interface group user are mutually exclusive. Each filter adds
        // one placeholder, bound first with the user name or the login id.
        if (userName != null) {
            bvUserQuery = getQueryFilterIfBVUser("IpAddress.PARENTNODE");
        } else {
            intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
            intfGrpQuery = intfGrpLoginID != null ? GroupUserUtil.getInstance().getQueryFilterIfGroupUser("ManagedObject.MOID", "interface") : "";
        }
        String intfPropQry = intfProps ? ", IntfDetails.PHYSADDR, IntfDetails.IFNAME, IntfDetails.MOID" : "";
        String intfPropSubQry = intfProps ? ", SnmpInterface.PHYSADDR, SnmpInterface.IFNAME" : "";

        // Multi Site related changes
        String customerID = (String) request.getParameter("selCustomerID");
        String regionID = (String) request.getParameter("regionID");

        String mspCentral="";
        // The customer and region filter applies only on a central server, and only when both ids
        // are non-blank. Customer "-1" selects the all-customers filter. Region "-1" adds no probe
        // condition. Non-numeric ids throw NumberFormatException.
        if((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && customerID!=null && !"".equals(customerID.trim()) && regionID!=null && !"".equals(regionID.trim())){
                mspCentral= "-1".equals(customerID) ? 
                CustomerHandler.getInstance().getCustomerFilter("ManagedObject") : 
                CustomerHandler.getInstance().getCustomerFilter("ManagedObject", Long.valueOf(customerID).longValue());
                StringBuffer stringBuffer = new StringBuffer(" and ManagedObject.probeID=").append(Long.valueOf(regionID));
                mspCentral="-1".equals(regionID) ? mspCentral : mspCentral.concat(stringBuffer.toString());
        }

        // The count query uses the same joins and filters as the page query but has no paging.
        // Every condition added to one must be added to the other, or the record total will not
        // match the rows returned.
        String countQuery = "select IntfDetails.NAME as INTFMONAME, IntfDetails.DISPLAYNAME as INTFNAME, IntfDetails.IPADDRESS as IPADDRESS,IntfDetails.TYPENAME as TYPENAME, IntfDetails.TYPEID as TYPEID, IntfDetails.IMAGEPATH as IMAGEPATH, IntfDetails.IFSPEEDIN as INSPEED, IntfDetails.IFSPEEDOUT as OUTSPEED, IntfDetails.IFADMINSTATUS as ADMINSTATUS, IntfDetails.IFOPERSTATUS as OPERSTATUS, ManagedObject.NAME as DEVICEMONAME, ManagedObject.DISPLAYNAME as DEVICENAME, IntfDetails.STATUS"+intfPropQry+" from ManagedObject right join " +
        "(select distinct ManagedObject.NAME, ManagedObject.MOID, ManagedObject.DISPLAYNAME, TopoObject.IPADDRESS, SnmpInterface.IFSPEEDIN, SnmpInterface.IFSPEEDOUT, SnmpInterface.IFADMINSTATUS, SnmpInterface.IFOPERSTATUS, IpAddress.PARENTNODE, InterfaceDefinitionTemplate.NAME as TYPENAME, InterfaceIDMapper.ID as TYPEID, InterfaceDefinitionTemplate.IMAGEPATH, ManagedObject.STATUS"+intfPropSubQry+" from SnmpInterface inner join ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME inner join IpAddress on SnmpInterface.NAME=IpAddress.NAME"+intfGrpQuery+bvUserQuery+" "+mspCentral+" left join OpManagerObject oo on IpAddress.PARENTNODE=oo.NAME " +
                "inner join TopoObject on TopoObject.NAME=SnmpInterface.NAME left join InterfaceIDMapper on InterfaceIDMapper.ID=SnmpInterface.PHYSMEDIA left join InterfaceDefinitionTemplate on InterfaceDefinitionTemplate.TYPEID=InterfaceIDMapper.TYPEID ";

            if(categoryList!=null){
                countQuery += "WHERE oo.category IN "+categoryList;
                // Each classification narrows the category match further. Any other classification
                // value uses the category list alone.
                if(classification.equalsIgnoreCase("MSSQL")){
                    countQuery += " AND oo.NAME IN (SELECT PARENTDEVICENAME FROM NamedInstanceObject)";
                }else if(classification.equalsIgnoreCase("Exchange")){
                    countQuery += " AND NOT oo.EXCHANGE=-1";
                }else if(classification.equalsIgnoreCase("Linux")){
                    countQuery += " AND oo.VENDORID IN (SELECT VENDORID from VENDORDETAILS WHERE NAME IN ('net-snmp', 'Linux'))";
                }else if(classification.equalsIgnoreCase("Windows")){
                    countQuery += " AND oo.VENDORID = (SELECT VENDORID from VENDORDETAILS WHERE NAME = 'Microsoft')";
                }else if(classification.equalsIgnoreCase("PhysicalServer")){
                    countQuery += " AND (oo.VIRTUALTYPE = '' OR oo.VIRTUALTYPE = 'OPM-DEVICE')";
                }
            }
            countQuery += ") as IntfDetails on IntfDetails.PARENTNODE=ManagedObject.NAME ";
        String query = "";
        // PostgreSQL and MySQL share the count query's text, and their LIMIT is added after the
        // count. Any other database name leaves the query empty.
        if (dbType.equalsIgnoreCase("POSTGRESQL") || dbType.equalsIgnoreCase("MYSQL")) {
            query = "select IntfDetails.NAME as INTFMONAME, IntfDetails.DISPLAYNAME as INTFNAME, IntfDetails.IPADDRESS as IPADDRESS,IntfDetails.TYPENAME as TYPENAME, IntfDetails.TYPEID as TYPEID, IntfDetails.IMAGEPATH as IMAGEPATH, IntfDetails.IFSPEEDIN as INSPEED, IntfDetails.IFSPEEDOUT as OUTSPEED, IntfDetails.IFADMINSTATUS as ADMINSTATUS, IntfDetails.IFOPERSTATUS as OPERSTATUS, ManagedObject.NAME as DEVICEMONAME, ManagedObject.DISPLAYNAME as DEVICENAME, IntfDetails.STATUS as STATUS"+intfPropQry+" from ManagedObject right join " +
        "(select distinct ManagedObject.NAME, ManagedObject.MOID, ManagedObject.DISPLAYNAME, TopoObject.IPADDRESS, SnmpInterface.IFSPEEDIN, SnmpInterface.IFSPEEDOUT, SnmpInterface.IFADMINSTATUS, SnmpInterface.IFOPERSTATUS, IpAddress.PARENTNODE, InterfaceDefinitionTemplate.NAME as TYPENAME, InterfaceIDMapper.ID as TYPEID, InterfaceDefinitionTemplate.IMAGEPATH, ManagedObject.STATUS"+intfPropSubQry+" from SnmpInterface inner join ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME inner join IpAddress on SnmpInterface.NAME=IpAddress.NAME"+intfGrpQuery+bvUserQuery+" "+mspCentral+" left join OpManagerObject oo on IpAddress.PARENTNODE=oo.NAME " +
                "inner join TopoObject on TopoObject.NAME=SnmpInterface.NAME left join InterfaceIDMapper on InterfaceIDMapper.ID=SnmpInterface.PHYSMEDIA left join InterfaceDefinitionTemplate on InterfaceDefinitionTemplate.TYPEID=InterfaceIDMapper.TYPEID ";

            if(categoryList!=null){
                query += "WHERE oo.category IN "+categoryList;
                if(classification.equalsIgnoreCase("MSSQL")){
                    query += " AND oo.NAME IN (SELECT PARENTDEVICENAME FROM NamedInstanceObject)";
                }else if(classification.equalsIgnoreCase("Exchange")){
                    query += " AND NOT oo.EXCHANGE=-1";
                }else if(classification.equalsIgnoreCase("Linux")){
                    query += " AND oo.VENDORID IN (SELECT VENDORID from VENDORDETAILS WHERE NAME IN ('net-snmp', 'Linux'))";
                }else if(classification.equalsIgnoreCase("Windows")){
                    query += " AND oo.VENDORID = (SELECT VENDORID from VENDORDETAILS WHERE NAME = 'Microsoft')";
                }else if(classification.equalsIgnoreCase("PhysicalServer")){
                    query += " AND (oo.VIRTUALTYPE = '' OR oo.VIRTUALTYPE = 'OPM-DEVICE')";
                }
            }
            query += ") as IntfDetails on IntfDetails.PARENTNODE=ManagedObject.NAME ";
        }else if(dbType.equalsIgnoreCase("MSSQL")) {
            // MSSQL has no LIMIT/OFFSET here, so paging nests TOP queries. The inner TOP takes the
            // first page*rows rows, the middle one reverses the order and keeps the last rows of
            // them, and the outer one restores the order. For example, page 3 with 10 rows gives
            // TOP 30, then TOP 10, which is rows 21 to 30. The closing ORDER BY clauses and table
            // aliases are appended only in the paging branch further down.
            query = "select * from (select TOP "+pageLength+" * from (select TOP "+((currentPage-1)*pageLength+pageLength)+" IntfDetails.NAME as INTFMONAME, IntfDetails.DISPLAYNAME as INTFNAME, IntfDetails.IPADDRESS as IPADDRESS,IntfDetails.TYPENAME as TYPENAME, IntfDetails.TYPEID as TYPEID, IntfDetails.IMAGEPATH as IMAGEPATH, IntfDetails.IFSPEEDIN as INSPEED, IntfDetails.IFSPEEDOUT as OUTSPEED, IntfDetails.IFADMINSTATUS as ADMINSTATUS, IntfDetails.IFOPERSTATUS as OPERSTATUS, ManagedObject.NAME as DEVICEMONAME, ManagedObject.DISPLAYNAME as DEVICENAME, IntfDetails.STATUS as STATUS"+intfPropQry+" from ManagedObject right join "+
            "(select distinct ManagedObject.NAME, ManagedObject.MOID, ManagedObject.DISPLAYNAME, TopoObject.IPADDRESS, SnmpInterface.IFSPEEDIN, SnmpInterface.IFSPEEDOUT, SnmpInterface.IFADMINSTATUS, SnmpInterface.IFOPERSTATUS, IpAddress.PARENTNODE, InterfaceDefinitionTemplate.NAME as TYPENAME, InterfaceIDMapper.ID as TYPEID, InterfaceDefinitionTemplate.IMAGEPATH, ManagedObject.STATUS"+intfPropSubQry+" from SnmpInterface inner join ManagedObject ON SnmpInterface.NAME=ManagedObject.NAME inner join IpAddress on SnmpInterface.NAME=IpAddress.NAME"+intfGrpQuery+bvUserQuery+" "+mspCentral+" " +
                    "inner join TopoObject on TopoObject.NAME=SnmpInterface.NAME left join InterfaceIDMapper on InterfaceIDMapper.ID=SnmpInterface.PHYSMEDIA left join InterfaceDefinitionTemplate on InterfaceDefinitionTemplate.TYPEID=InterfaceIDMapper.TYPEID";
            if(categoryList!=null){
                // In the MSSQL form, OpManagerObject is joined only when a category filter needs
                // it.
                query += " left join OpManagerObject ON OpManagerObject.NAME=IpAddress.PARENTNODE WHERE OpManagerObject.CATEGORY IN "+categoryList;
                if(classification.equalsIgnoreCase("MSSQL")){
                    query += " AND OpManagerObject.NAME IN (SELECT PARENTDEVICENAME FROM NamedInstanceObject)";
                }else if(classification.equalsIgnoreCase("Exchange")){
                    query += " AND NOT OpManagerObject.EXCHANGE=-1";
                }else if(classification.equalsIgnoreCase("Linux")){
                    query += " AND OpManagerObject.VENDORID IN (SELECT VENDORID from VENDORDETAILS WHERE NAME IN ('net-snmp', 'Linux'))";
                }else if(classification.equalsIgnoreCase("Windows")){
                    query += " AND OpManagerObject.VENDORID = (SELECT VENDORID from VENDORDETAILS WHERE NAME = 'Microsoft')";
                }else if(classification.equalsIgnoreCase("PhysicalServer")){
                    query += " AND (OpManagerObject.VIRTUALTYPE = '' OR OpManagerObject.VIRTUALTYPE = 'OPM-DEVICE')";
                }
            }
            query += ") as IntfDetails on IntfDetails.PARENTNODE=ManagedObject.NAME ";
        }

        boolean isWhereAdded = false;
        if(isFluidic!=null){
            severity = request.getParameter("severity");
            intfType = request.getParameter("type");
            isIdleInterface = request.getParameter("isIdleInterface");
            String whereClause = " WHERE (";
            String and = "";
            if(severity!=null){
                whereClause += " IntfDetails.STATUS in "+getInCondtionPS(severity);
                and = "AND";
            }
            if(intfType!=null){
                whereClause += and+" TYPENAME in "+getInCondtionPS(intfType);
                and = "AND";
            }
            if(isIdleInterface!=null){
                whereClause += and+" IntfDetails.MOID in (select MOID from IdleInterfaces)";
            }
            // The WHERE is appended only if at least one fluidic filter was given, so an empty "
            // WHERE ( )" never reaches the SQL.
            if(severity!=null || intfType!=null || isIdleInterface!=null){
                isWhereAdded = true;
                countQuery += whereClause+" )";
                query += whereClause+" )";
            }
        }

        Boolean pgres = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL") ? true : false;
        // PostgreSQL uses ilike so the filter match is case-insensitive there. Other databases use
        // plain like.
        String likeStr = pgres ? "ilike" : "like";

        // Counting, sorting and LIMIT are applied only when both page and rows are non-zero.
        // Otherwise total and pages stay 0 and every matching row is returned. A missing page is
        // reported back as page 1.
        if(currentPage==0 || pageLength==0){
            if(currentPage==0){
                currentPage = 1;
            }
        } else {
            // A null sortByColumn also skips the count and the paging, not just the sort.
            if(sortByColumn != null) {
              String andOpr = "";
              if(filters != null && filters.length()!=0){
                  // If the fluidic WHERE was already added, filters are joined onto it with AND
                  // instead of opening a second WHERE.
                  String whereQuery = isWhereAdded ? "and (" : " where(";
                  // The joiner goes between conditions only, never after the last one. Three
                  // filters give "a like ? and b like ? and c like ?".
                  if(filters.length()>1){
                      andOpr = " and";
                  }
                  int i=1;
                  for(int j=0;j < filters.length(); j++)
                  {
                      JSONObject obj = new JSONObject(filters.get(j).toString());
                      // Numeric fields are compared with = and bound as longs. All other fields
                      // use a substring match bound as %data%.
                      if(obj.get("field").equals("statusNum") || obj.get("field").equals("operStatus") || obj.get("field").equals("adminStatus") || obj.get("field").equals("inSpeed") || obj.get("field").equals("outSpeed")){
                        whereQuery += " "+prop.getProperty(obj.getString("field"))+"=?"+(i<filters.length()?andOpr:"");
                      } else {
                        whereQuery += " "+prop.getProperty(obj.getString("field"))+" "+likeStr+" ?"+(i<filters.length()?andOpr:"");
                      }
                      i++;
                  }
                  if(!" where(".equals(whereQuery) && !"and (".equals(whereQuery)){
                      whereQuery+=" )";
                  }else{
                      whereQuery = "";
                  }
                  query += whereQuery;
                  countQuery += whereQuery;
              }
              // Counting over the whole query as a derived table keeps every join and filter in
              // the total. The alias is needed because derived tables must be named.
              countQuery = "Select count(*) from (" + countQuery + ") as Table1 ";
              OpManagerLogger.printLog(4,"InterfaceList Count Query is :::::: "+countQuery);
              NmsUtil.relapi.getConnectionPool();
              ps1 = ConnectionPool.getInstance().getRestAPIPreparedStatement(countQuery);
              int num=1;

              // Parameters must be bound in the order their placeholders appear in the SQL: the
              // user or group filter first, then the fluidic severity and type values, then the
              // column filters. Adding a placeholder anywhere means updating both binding blocks.
              if(userName != null) {
                  ps1.setString(num++, userName);
              } else if (intfGrpLoginID != null) {
                  ps1.setLong(num++, intfGrpLoginID);
              }
              if(isFluidic != null)
              {
                  if(severity!=null){
                      for (String elem : severity.split(",")) {
                          ps1.setInt(num++, Integer.valueOf(elem));
                      }
                  }
                  if(intfType!=null){
                      for (String elem : intfType.split(",")) {
                          ps1.setString(num++, elem);
                      }
                  }
              }
              // This repeats the guard that appended the filter placeholders. Binding filter
              // values when those placeholders were not added would overrun the parameter count.
              if(currentPage != 0 && pageLength != 0 && sortByColumn != null && filters!=null && filters.length()!=0)
              {
                for(int j=0;j < filters.length();j++)
                {
                    JSONObject obj = new JSONObject(filters.get(j).toString());
                    if(obj.get("field").equals("statusNum") || obj.get("field").equals("operStatus") || obj.get("field").equals("adminStatus") || obj.get("field").equals("inSpeed") || obj.get("field").equals("outSpeed")){
                        ps1.setLong(num++, Long.valueOf(obj.getString("data")));
                    } else {
                        ps1.setString(num++, "%"+obj.getString("data")+"%");
                    }
                }
              }
              rs1 = getResultSet(ps1);

              if (rs1.next())
              {
                  tot = rs1.getLong(1);
              }
              if ((pageLength > 0)) {
                  // This is the ceiling of total / rows, with a minimum of one page. For example,
                  // 25 records at 10 rows gives 3 pages, 20 gives 2, and 0 gives 1.
                  pages = ((tot % pageLength) == 0) ? ((int) tot / pageLength) : ((int) tot / pageLength+1);
                  if (pages == 0) {
                      pages = 1;
                  }
              }
              if(dbType.equalsIgnoreCase("POSTGRESQL"))
              {
                // Offset = (page - 1) * rows, so page 3 at 10 rows skips 20 rows.
                query +=" ORDER BY " + sortprop.getProperty(sortByColumn) + " " + sortByType + " limit " + pageLength + " offset " + (currentPage-1) * pageLength;
              }else if(dbType.equalsIgnoreCase("MSSQL")){
                  // This closes the two TOP derived tables opened above. The middle level sorts in
                  // the opposite direction so that its TOP keeps the tail of the inner result.
                  query +=" ORDER BY "+sortprop.getProperty(sortByColumn)+ " "+sortByType+") as table1 " +
                          "ORDER BY "+sortprop.getProperty(sortByColumn)+ " "+(sortByType.equalsIgnoreCase("asc")? "desc" : "asc")+" ) as table2 " +
                          "ORDER BY "+sortprop.getProperty(sortByColumn)+ " "+sortByType;
              }
              else
              {
                // MySQL form: LIMIT offset,count, where the offset is the same (page - 1) * rows.
                query +=" ORDER BY "+sortprop.getProperty(sortByColumn)+ " "+sortByType+" limit "+(currentPage-1)*pageLength+","+pageLength;
              }
            }
        }

        OpManagerLogger.printLog(4,"Query for InterfaceList Search:"+query);
        try {
            List deviceList = new ArrayList();
            Map deviceMap = null;
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIPreparedStatement(query);
            int num=1;

           // The binding sequence here must match the one used for the count statement, because
           // both statements carry the same placeholders.
           if(userName != null) {
                ps.setString(num++, userName);
            }else if(intfGrpLoginID != null) {
                ps.setLong(num++, intfGrpLoginID);
            }
            if(isFluidic != null) {
                if(severity!=null){
                      for (String elem : severity.split(",")) {
                          ps.setInt(num++, Integer.valueOf(elem));
                      }
                  }
                  if(intfType!=null){
                      for (String elem : intfType.split(",")) {
                          ps.setString(num++, elem);
                      }
                  }
            }
              if(currentPage != 0 && pageLength != 0 && sortByColumn != null && filters!=null && filters.length()!=0)
              {
                for(int j=0;j < filters.length();j++)
                {
                    JSONObject obj = new JSONObject(filters.get(j).toString());
                    if(obj.get("field").equals("statusNum") || obj.get("field").equals("operStatus") || obj.get("field").equals("adminStatus") || obj.get("field").equals("inSpeed") || obj.get("field").equals("outSpeed")){
                        ps.setLong(num++, Long.valueOf(obj.getString("data")));
                    } else {
                        ps.setString(num++, "%"+obj.getString("data")+"%");
                    }
                }
            }
            rs = getResultSet(ps);

            // The id is a 1-based position within the returned page, not a database key.
            int i=1;
            while (rs.next()) {
                deviceMap = new LinkedHashMap();
                deviceMap.put("id", String.valueOf(i));
                i++;
                deviceMap.put("interfaceName", rs.getString(1));
                deviceMap.put("interfaceDisplayName", rs.getString(2));
                deviceMap.put("ipAddress", rs.getString(3));
                deviceMap.put("type", rs.getString(4));
                // HTML status images are built only for non-fluidic callers. Fluidic callers get
                // the status strings alone.
                if(isFluidic == null){
                    // A missing template image falls back to the anonymous type icon. Otherwise
                    // the device path prefix is stripped to leave a relative path.
                    if(rs.getString(6)==null){
                        deviceMap.put("iconPath", "images/intfTypes/anonIfType.gif");
                    }else {
                        deviceMap.put("iconPath", rs.getString(6).replace("/webclient/devices/", ""));
                    }
                    deviceMap.put("adminStatusImg", "<img src='"+IntfTemplatesDBUtil.getInstance().getIntfStatusImage(rs.getInt(9))+"' border='0' align='absMiddle'/>");
                    deviceMap.put("operStatusImg", "<img src='"+IntfTemplatesDBUtil.getInstance().getIntfStatusImage(rs.getInt(10))+"' border='0' align='absMiddle'/>");
                }
                deviceMap.put("inSpeed", OpManagerUtil.getInstance().formatIfSpeed(rs.getLong(7)));
                deviceMap.put("outSpeed", OpManagerUtil.getInstance().formatIfSpeed(rs.getLong(8)));
                deviceMap.put("adminStatus", NmsUtil.GetString(IntfTemplatesDBUtil.getInstance().getIntfStatusString(rs.getInt(9))));
                deviceMap.put("operStatus", NmsUtil.GetString(IntfTemplatesDBUtil.getInstance().getIntfStatusString(rs.getInt(10))));
                deviceMap.put("deviceName", rs.getString(11));
                deviceMap.put("displayName", rs.getString(12));
                deviceMap.put("interfaceStatus", rs.getInt(13));
                deviceMap.put("statusNum", rs.getInt(13));
                deviceMap.put("statusStr",  (String) NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(13))));

                // Columns 14 to 16 exist only when intfProps added them to the select list.
                if (intfProps) {
                  deviceMap.put("physAddr", rs.getString(14));
                  deviceMap.put("ifName", rs.getString(15));
                  deviceMap.put("moid", rs.getLong(16));
                }
                deviceList.add(deviceMap);
            }
            // page, total (page count) and records (row count) are returned as strings.
            Map toReturn = new HashMap();
            toReturn.put("page", String.valueOf(currentPage));
            toReturn.put("total", String.valueOf(pages));
            toReturn.put("records", String.valueOf(tot));
            toReturn.put("rows", deviceList);
            return toReturn;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs1, ps1);
        }
    }

}
