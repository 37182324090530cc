package com.adventnet.me.opmanager.server.api;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIDBUtil
{
    /**
     * Filter DB query based on user
     * 
     * @param columnName - columns which is used to filter the query
     *                   For Eg., when writing a query - OpManagerObject.NAME,
     *                   IpAddress.PARENTNODE
     * @return "inner join" sql query for bv users
     */
    public String getQueryFilterIfBVUser(final String columnName) {
        return " inner join GroupTable on " + columnName + "=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME " +
        		"inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID " +
        		"inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ";
    }
    
    public String getQueryFilterForBV(final String columnName) {
        return " inner join GroupTable on " + columnName + "=GroupTable.NAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME " +
                "inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID " +
                "inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ";
    }
            
    public int setDevicesWhereClause(Map<String, String> filters, PreparedStatement ps, int i){
        try{
            if(filters.isEmpty() || ( (filters.get("bvName")!=null) && filters.size() == 1 ) || ( (filters.get("getInterfaces")!=null) && filters.size() == 1 )){
                //Nothing to add to WHERE clause
                return i;
            }

            //Check for Category listFilter
            if(filters.get("categoryName")!=null){
                String str = filters.get("categoryName");
                if("AccessPoints".equalsIgnoreCase(str)){
                    str = getAllAccessPoints();
                } else if("Meraki".equalsIgnoreCase(str)) {
                    str = getMerakiDevices();
                }

                String[] strArray = str.split(",");
                for(String elem:strArray){
                    ps.setString(i++, elem);
                }
            }
            //Check for Device Type Filter
            if(filters.get("deviceType")!=null){
                String str = filters.get("deviceType");
                String[] strArray = str.split(",");
                for(String elem:strArray){
                    ps.setString(i++, elem);
                }
            }
            if(filters.get("severity")!=null){
                String str = filters.get("severity");
                String[] strArray = str.split(",");
                for(String elem:strArray){
                    ps.setInt(i++, Integer.valueOf(elem));
                }
            }
            if(filters.get("vendor")!=null){
                List<String> tempList = new ArrayList<String>();

                String str = filters.get("vendor");
                String[] strArray = str.split("#");
                for(String elem:strArray){
                    if(!"Unknown".equals(elem)){
                        tempList.add(elem);
                    }
                }
                for(String temp:tempList){
                    ps.setString(i++, temp);
                }
            }
            //Check for Subnet Filter
            if(filters.get("subnet")!=null){
                String str = filters.get("subnet");
                String[] strArray = str.split(",");
                for(String elem:strArray){
                    ps.setString(i++, elem);
                }
            }
            //Check for Device Search Filter
            if(filters.get("deviceName")!=null){
                ps.setString(i++, "%" + filters.get("deviceName") + "%");
                ps.setString(i++, "%" + filters.get("deviceName")+ "%");
            }
            //Check for FileFolder Template Filter
            if(filters.get("fileFolderTemplate")!=null){
                String templateid = filters.get("fileFolderTemplate");
                ps.setLong(i++, Long.valueOf(templateid));
            }
            //Check for VirtualType Filter
            if(filters.get("selectedVTypes")!=null){
                String vtype = filters.get("selectedVTypes");
                if(!"all".equals(vtype) && !"VMware".equals(vtype) && !"HyperV".equals(vtype) && !"Xen".equals(vtype) && !"Nutanix".equals(vtype)){
                    String[] strArray = vtype.split(",");
                    for(String elem:strArray){
                        ps.setString(i++, elem);
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return i;
    }

    public int getAllDeviceCount(){
    	return getAllDeviceCount(null, null, null);
    }

    public int getAllDeviceCount(String categoryList,String classification,String customerID){
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
    	StringBuilder sb = new StringBuilder("Select Count(OpManagerObject.NAME) from OpManagerObject ");
        String userName = APIUtil.getInstance().getUserName();
        if(userName!=null){
            sb.append(getQueryFilterIfBVUser("OpManagerObject.NAME"));
            psStmtValues.add(userName);
            psStmtValTypes.add(TopoDBUtil.STRING);
        }

        if(categoryList!=null || (customerID != null && !"".equals(customerID.trim()))) {
            sb.append(" INNER JOIN ManagedObject ON ManagedObject.NAME=OpManagerObject.NAME");
            if(customerID != null && !"".equals(customerID.trim())){
            	String mspCentral = "-1".equals(customerID) ? CustomerHandler.getInstance().getCustomerFilter("ManagedObject") : CustomerHandler.getInstance().getCustomerFilter("ManagedObject",Long.valueOf(customerID));
            	sb.append(mspCentral);
            }
                  if(categoryList != null){
                     if("Meraki".equalsIgnoreCase(categoryList)) {
                         categoryList = getMerakiDevices();
                     }else if("AccessPoints".equalsIgnoreCase(categoryList)){
                         categoryList = getAllAccessPoints();
                     }
                     sb.append(" WHERE OpManagerObject.CATEGORY IN (" + TopoDBUtil.getInstance().getQuesCommasforPS(categoryList) + ")");
                     TopoDBUtil.getInstance().addPsValueTypeForList(categoryList, psStmtValues, psStmtValTypes, TopoDBUtil.STRING);
                     if(classification != null){
                         if(classification.equalsIgnoreCase("MSSQL")){
                             sb.append( " AND OpManagerObject.NAME IN (SELECT PARENTDEVICENAME FROM NamedInstanceObject)");
                         }else if(classification.equalsIgnoreCase("Exchange")){
                             sb.append( " AND NOT OpManagerObject.EXCHANGE=-1");
                         }else if(classification.equalsIgnoreCase("Linux")){
                             sb.append(" AND OpManagerObject.VENDORID IN (SELECT VENDORID from VENDORDETAILS WHERE NAME IN ('net-snmp', 'Linux'))");
                         }else if(classification.equalsIgnoreCase("Windows")){
                             sb.append(" AND OpManagerObject.VENDORID = (SELECT VENDORID from VENDORDETAILS WHERE NAME = 'Microsoft')");
                         }else if(classification.equalsIgnoreCase("PhysicalServer")){
                             sb.append(" AND (OpManagerObject.VIRTUALTYPE = '' OR OpManagerObject.VIRTUALTYPE = 'OPM-DEVICE')");
                         } else if(classification.equalsIgnoreCase("IPMI")){
                             sb.append(" AND ManagedObject.MOID IN (SELECT IPMI_MOID FROM IPMIToMOMapping)");
                         }
                     }
                  }
        }
    	return TopoDBUtil.getInstance().execAndReturnCount(sb.toString(), psStmtValues, psStmtValTypes);
    }

    /**
     * Returns number of devices filtered by the selected criteria
     */
    public int getDevicesCount(Map<String,String> filters){
        String cfJoin = ""; String custQuery = "";  String wlcQuery = "";String selectedCFs = "";
        ResultSet rs = null;
        PreparedStatement ps = null;
        StringBuilder query = new StringBuilder();
        try{
            String dbType = PureServerUtils.getDatabaseName();
            String bv = "";String probeName="";String central="";String mspCentral="";
            Map<String, String> cfMap = null;
            if(NmsUtil.getServerRole() == 1){
                probeName = ",ProbeDetails.PROBENAME";
                central = OpmeeHandler.getInstance().getProbeJoin("ManagedObject.SITEID");
            }
            if(NmsUtil.isMSPCentral && (filters.get("customerID") != null) && (filters.get("regionID") != null)){
            	mspCentral = "-1".equals(filters.get("customerID")) ? CustomerHandler.getInstance().getCustomerFilter("ManagedObject") : CustomerHandler.getInstance().getCustomerFilter("ManagedObject",Long.valueOf(filters.get("customerID")));
            	StringBuffer stringBuffer = new StringBuffer(" and ManagedObject.probeID=").append(Long.valueOf(filters.get("regionID")));
            	mspCentral = "-1".equals(filters.get("regionID")) ? mspCentral : mspCentral.concat(stringBuffer.toString());
            	central = central.concat(" and ProbeDetails.PROBEID=ManagedObject.PROBEID ");
            }
            if(filters.get("bvName")!=null){
                bv = " inner join GroupTable gt on ManagedObject.Name=gt.MEMBERNAME and gt.name IN " + getInCondtionPS(filters.get("bvName"));
            }
            if(filters.get("fileFolderTemplate")!=null){
                bv = bv + " inner join filemonitorsvsmoid on ManagedObject.moid=filemonitorsvsmoid.deviceid inner join filemonitorsvstemplateid on filemonitorsvstemplateid.monitorid=filemonitorsvsmoid.filefoldermonitorid";
            }
            if("Meraki".equalsIgnoreCase(filters.get("categoryName"))){
                wlcQuery = " LEFT JOIN (SELECT * FROM TOPOUSERPROPS where propname='MACADDRESS') as MacAddr on MacAddr.NAME=ManagedObject.NAME ";
            }

            String nullFunction = dbType.equalsIgnoreCase("mysql")?"IFNULL":dbType.equalsIgnoreCase("mssql")?"ISNULL":"COALESCE";

            String searchCon = null;
            if(filters.get("searchCondition")!=null)
                searchCon = filters.get("searchCondition");

            String whereCon = getDevicesWhereClause(filters);
            if(!"".equals(whereCon)){
                whereCon=whereCon+(searchCon==null?"":" AND "+searchCon);
            } else {
                whereCon=whereCon+(searchCon==null?"":" WHERE "+searchCon);
            }

            String BVUserQuery1 = "";String BVUserQuery2 = "";
            // Update query to filter devices based on business view assigned IF API user is BV user
            String userName = APIUtil.getInstance().getUserName();
            if(userName != null){
                BVUserQuery1 = getQueryFilterIfBVUser("OpManagerObject.NAME");
                BVUserQuery2 = getQueryFilterIfBVUser("IpAddress.PARENTNODE");
            }
            String logicalGroup = "";
            if(filters.get("groupName")!=null && filters.get("groupDevicesNames")!=null){
                logicalGroup = "inner join LOGICALGROUPTODEVICE lgd on ManagedObject.MOID=lgd.MOID inner join LOGICALGROUP lg on lg.GROUPID=lgd.GROUPID and ManagedObject.NAME IN " + getInCondtionPS(filters.get("groupDevicesNames"));
            }
            if(filters.get("customFields")!=null){
                cfMap = CustomFieldsDBUtil.getInstance().getEnabledCustomFieldsWithAliasNames();
                if(cfMap != null){
                    String[] custArr = filters.get("customFields").split(",");
                    for(String tempCF : custArr){
                        if(cfMap.containsKey(tempCF)){
                            custQuery = custQuery + ", "+cfMap.get(tempCF)+" as \""+tempCF+"\" ";
                            selectedCFs = selectedCFs + ", " + cfMap.get(tempCF);
                        }
                    }
                    cfJoin =  " Left JOIN CustomFieldsForDevices cfd on cfd.DEVICENAME = ManagedObject.NAME ";
                }
            }
            query.append("SELECT COUNT(*) FROM (SELECT ManagedObject.NAME as MONAME, ManagedObject.DISPLAYNAME as DEVICENAME, CategoryDefinition.MAPNAME as MAPNAME, CategoryDefinition.MAPDISPLAY as CATEGORY, TopoObject.IPADDRESS as IPADDRESS, ManagedObject.STATUS as STATUS, ManagedObject.TYPE as TYPE, VENDORDETAILS.NAME as VENDORNAME, ")
            .append(nullFunction).append("(IntfDetails.INTFCOUNT,0) as INTFCOUNT").append(custQuery).append(probeName).append(" from OpManagerObject")
            .append(BVUserQuery1)
            .append(" inner join ManagedObject on OpManagerObject.NAME=ManagedObject.NAME inner join TopoObject on TopoObject.NAME=OpManagerObject.NAME")
            .append(central)
            .append(mspCentral)
            .append(" left join CategoryDefinition on CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY ")
            .append("left join VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID ")
            .append("left join (select IpAddress.PARENTNODE, count(IpAddress.NAME) as INTFCOUNT from IpAddress inner join SnmpInterface on SnmpInterface.NAME=IpAddress.NAME ")
            .append(BVUserQuery2).append(" group by IpAddress.PARENTNODE) as IntfDetails on IntfDetails.PARENTNODE=ManagedObject.NAME ")
            .append(" LEFT JOIN IPAddress on ManagedObject.NAME=IpAddress.PARENTNODE ")
            .append(" LEFT JOIN OPMNetwork on IpAddress.parentnet=OPMNetwork.name ").append(wlcQuery).append(logicalGroup).append(cfJoin).append(bv).append(whereCon)
            .append(" group by ManagedObject.NAME, ManagedObject.DISPLAYNAME, CategoryDefinition.MAPNAME, CategoryDefinition.MAPDISPLAY, TopoObject.IPADDRESS, ManagedObject.STATUS, ManagedObject.TYPE, VENDORDETAILS.NAME, IntfDetails.INTFCOUNT ").append(selectedCFs).append(probeName)
            .append(") as table1");
            boolean getInterfaces = (filters.get("getInterfaces")!=null && filters.get("getInterfaces").equalsIgnoreCase("true"));
            String hideEmptyDevices = filters.get("hideEmptyDevices");

            if(getInterfaces && hideEmptyDevices!=null && hideEmptyDevices.equals("true")){
                query.append(" where table1.INTFCOUNT>0");
            }

            // Perform DB Query
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query.toString());
            int i=1;
            if(userName!=null){
                ps.setString(i++, userName);
                ps.setString(i++, userName);
            }
            if(filters.get("bvName")!=null){
                String str = filters.get("bvName");
                String[] strArray = str.split(",");
                for(String elem:strArray){
                    ps.setString(i++, elem + "_bv");
                }
            }
            if(filters.get("groupName")!=null && filters.get("groupDevicesNames")!=null){
                String groupDevices = filters.get("groupDevicesNames");
                String[] arr = groupDevices.split(",");
                for(String device : arr){
                    ps.setString(i++, device);
                }
            }
            JSONArray searchFilters = new JSONArray();
            if(filters.get("rulesList")!=null){
                searchFilters = new JSONArray(String.valueOf(filters.get("rulesList")));
            }

            i = setDevicesWhereClause(filters,ps,i);
            if(searchFilters != null && searchFilters.length() != 0){
                for(int j = 0; j< searchFilters.length(); j++){
                    JSONObject obj = new JSONObject(String.valueOf(searchFilters.get(j)));
                    if(obj.get("field").equals("interfaceCount") || obj.get("field").equals("statusNum")){
                        ps.setLong(i++, Long.valueOf(obj.getString("data")));
                    } else {
                        if(obj.getString("field").equals("vendorName") && "unknown".contains(obj.getString("data").toLowerCase())){
                            ps.setString(i++, "%"+obj.getString("data")+"%");
                        } else if(obj.getString("field").equals("category"))  {
                                ps.setString(i++, CategoryHandler.getInstance().getMapDisplay(obj.getString("data")));
                        }else {
                            ps.setString(i++, "%"+obj.getString("data")+"%");
                        }
                    }
                }
            }
            rs = getResultSet(ps);
            if (!rs.next())
                return 0;

            return rs.getInt(1);
        }catch(Exception ex){
            OpManagerLogger.printErr(1, "OpManager API:: getDevicesCount : " + query, ex);
            return 0;
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }
    
    public int getInterfacesCount(){
        return getInterfacesCount(null,null,null,null);
    }
    /**
     * To Get interfaces Count based on filters 
     */
    public int getInterfacesCount(String categoryList, String classification,String customerID,String regionID){
        ResultSet rs = null;
        PreparedStatement ps = null;
        try{
        	ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            // Count the monitored interfaces
            StringBuilder sb = new StringBuilder("SELECT COUNT(distinct ManagedObject.NAME) FROM ManagedObject INNER JOIN SnmpInterface ON ManagedObject.NAME=SnmpInterface.NAME INNER JOIN IpAddress on SnmpInterface.NAME=IpAddress.NAME inner join TopoObject on TopoObject.NAME=SnmpInterface.NAME ");
            if((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && (customerID != null && !"".equals(customerID.trim()) && regionID != null && !"".equals(regionID.trim()))){
            	String mspCentral = "-1".equals(customerID) ? CustomerHandler.getInstance().getCustomerFilter("ManagedObject") : CustomerHandler.getInstance().getCustomerFilter("ManagedObject",Long.valueOf(customerID));
            	StringBuffer stringBuffer = new StringBuffer(" and ManagedObject.probeID=").append(Long.valueOf(regionID));
            	mspCentral = "-1".equals(regionID) ? mspCentral : mspCentral.concat(stringBuffer.toString());
            	sb.append(mspCentral);
            }
            
            // Update query to filter devices based on business view assigned IF API user is BV user
            String userName = APIUtil.getInstance().getUserName();
            if(userName != null) {
                sb.append(getQueryFilterIfBVUser("IpAddress.PARENTNODE"));
                psStmtValues.add(userName);
                psStmtValTypes.add(TopoDBUtil.STRING);
            }else{
                // Update query to filter devices based on interface group assigned IF API user is interface group user
                Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
                if(intfGrpLoginID!=null){
                    sb.append(GroupUserUtil.getInstance().getQueryFilterIfGroupUser("ManagedObject.MOID", "interface"));
                    psStmtValues.add(intfGrpLoginID);
                    psStmtValTypes.add(TopoDBUtil.LONG);
                }
            }
            if(categoryList != null){
                sb.append(" INNER JOIN OpManagerobject ON IpAddress.PARENTNODE=OpManagerobject.NAME WHERE OpManagerObject.CATEGORY IN ("+TopoDBUtil.getInstance().getQuesCommasforPS(categoryList)+") AND TYPE = 'Interface'");
                TopoDBUtil.getInstance().addPsValueTypeForList(categoryList, psStmtValues, psStmtValTypes, TopoDBUtil.STRING);
                if(classification != null){
                    if(classification.equalsIgnoreCase("MSSQL")){
                        sb.append( " AND OpManagerObject.NAME IN (SELECT PARENTDEVICENAME FROM NamedInstanceObject)");
                    }else if(classification.equalsIgnoreCase("Exchange")){
                        sb.append( " AND NOT OpManagerObject.EXCHANGE=-1");
                    }else if(classification.equalsIgnoreCase("Linux")){
                        sb.append(" AND OpManagerObject.VENDORID IN (SELECT VENDORID from VENDORDETAILS WHERE NAME IN ('net-snmp', 'Linux'))");
                    }else if(classification.equalsIgnoreCase("Windows")){
                        sb.append(" AND OpManagerObject.VENDORID = (SELECT VENDORID from VENDORDETAILS WHERE NAME = 'Microsoft')");
                    }else if(classification.equalsIgnoreCase("PhysicalServer")){
                        sb.append(" AND (OpManagerObject.VIRTUALTYPE = '' OR OpManagerObject.VIRTUALTYPE = 'OPM-DEVICE')");
                    }
                }
            }else{
                sb.append(" where TYPE = 'Interface'");
            }
            rs =TopoDBUtil.getInstance().getResultSet(ps, sb.toString(),psStmtValues, psStmtValTypes);

            if (!rs.next())
                return 0;

            return rs.getInt(1);
        }catch(Exception ex){
            OpManagerLogger.printErr(1, "OpManager API:: getInterfacesCount : ", ex);
            return 0;
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }
    
    // Get the count of subnets
    public int getSubnetsCount(){
    	LinkedHashMap map = new LinkedHashMap();
        try {
        	new IPAMAPIUtil().getIPv4NodesWithSubnetCount(map);
        	if(map.isEmpty()) {
        		return 0;
        	}
        	JSONArray array = (JSONArray) map.get("ipv4Nodes");
        	if(array.length() <= 0) {
        		return 0;
        	}
        	JSONObject obj = array.getJSONObject(0);
        	String count = obj.getString("subnet-count");
        	if(count == null) {
        		return 0;
        	}
        	return Integer.valueOf(count);
        	
        }catch(Exception e) {
        	e.printStackTrace();
        	return 0;
        }
        
    }
    
}
