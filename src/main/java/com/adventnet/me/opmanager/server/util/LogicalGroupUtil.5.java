package com.adventnet.me.opmanager.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class LogicalGroupUtil {

    public ArrayList getAllLogicalGroups() {
        ArrayList groupsList = new ArrayList();

        PreparedStatement preparedStatement = null;

        try {
            // MO.NAME is aliased as GROUPNAME and LG.GROUPID as ID because *FROM repeats columns
            // across the joined tables. The three LEFT JOINs add per-group member counts, which
            // are null for groups with no rows in that mapping table.
            String query = "SELECT LG.GROUPID AS ID,MO.NAME AS GROUPNAME,*FROM LOGICALGROUP LG INNER JOIN ManagedObject MO ON LG.NAME=MO.NAME LEFT JOIN ((Select GROUPID,count(MOID) AS DeviceCount FROM LOGICALGROUPTODEVICE LGT group by GROUPID)) AS DeviceTable ON DeviceTable.GROUPID=LG.GROUPID LEFT JOIN ((Select GROUPID,count(MOID) AS IntfCount FROM LOGICALGROUPTOINTERFACE LGT group by GROUPID)) AS IntfTable ON IntfTable.GROUPID=LG.GROUPID LEFT JOIN ((SELECT GROUPID,count(MOID) AS SubGroupcount FROM LOGICALGROUPTOSUBGROUP LGT group by GROUPID)) AS SubGroupTable ON SubGroupTable.GROUPID=LG.GROUPID ";
            preparedStatement = ConnectionPool.getInstance().getPreparedStatement(query);
            groupsList = getAllGroups(preparedStatement);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return groupsList;
    }

    /**
     * Turns each row of the group query into display Properties. The statement and result set are
     * closed here, so the caller must not reuse the statement. The statement must expose ID,
     * GROUPNAME, DESCRIPTION, STATUS, GROUPTYPE, DISPLAYNAME and the three count columns.
     */
    public ArrayList getAllGroups(PreparedStatement preparedStatement) {
        ArrayList groupsList = new ArrayList();
        HashMap availability = getAvailabilityForGroups();
        ResultSet rs = null;
        try {
            rs = preparedStatement.executeQuery();
            while (rs.next()) {
                Properties groupProp = new Properties();
                String groupID = String.valueOf(rs.getLong("ID"));
                String groupName = rs.getString("GROUPNAME");
                String groupDescr = rs.getString("DESCRIPTION");
                String groupStatus = String.valueOf(rs.getInt("STATUS"));
                String groupType = rs.getString("GROUPTYPE");

                groupProp.setProperty("groupID", groupID);
                groupProp.setProperty("groupName", groupName);
                groupProp.setProperty("status", groupStatus);
                // Status 7 is labeled as unmanaged instead of going through SeverityInfo. Every
                // other status is resolved as a severity name.
                if(groupStatus.equals("7")){ 
                    groupProp.put("statusLabel",NmsUtil.GetString("webclient.map.view.unmanaged"));
                }
                else{ 
                    groupProp.setProperty("statusLabel",NmsUtil.GetString(SeverityInfo.getInstance().getName(Integer.parseInt(groupStatus))));
                }
                groupProp.setProperty("statusImg","/images/devices/status"+Integer.parseInt(groupStatus)+".gif");
                groupProp.setProperty("groupDisplayName", rs.getString("DISPLAYNAME"));

                // The literal text "NULL" and the empty string count as having no description,
                // just like a real null.
                if (groupDescr != null && !groupDescr.equalsIgnoreCase("NULL") && !groupDescr.equalsIgnoreCase("")) groupProp.setProperty("description", groupDescr);
                else groupProp.setProperty("description", NmsUtil.GetString("webclient.logicalgroup.nodescription"));
                // A null GROUPTYPE makes the switch throw a NullPointerException. The catch then
                // ends the loop, and only the groups read so far are returned.
                switch (groupType) {
                    case "group":
                        groupProp.setProperty("displayGroupType",NmsUtil.GetString("webclient.audit.logicalgroup"));
                        // getInt returns 0 when the LEFT JOIN found no rows, so empty groups show
                        // a count of 0.
                        groupProp.setProperty("count", String.valueOf(rs.getInt("SubGroupcount")));
                        break;
                    case "device": 
                        groupProp.setProperty("displayGroupType",NmsUtil.GetString("webclient.wf.category.device"));
                        groupProp.setProperty("count", String.valueOf(rs.getInt("DeviceCount")));
                        break;
                    case "interface":
                        groupProp.setProperty("displayGroupType",NmsUtil.GetString("webclient.snapshot.desc.interface"));
                        groupProp.setProperty("count", String.valueOf(rs.getInt("IntfCount")));
                        break;
                }

                // A GROUPTYPE of "device" becomes "Device". An empty type would throw here.
                String upperGroupType = groupType.substring(0, 1).toUpperCase() + groupType.substring(1);
                groupProp.setProperty("groupType", upperGroupType);
                // Groups with no availability rows today get "NA".
                groupProp.setProperty("availability", (availability == null || availability.isEmpty() || !availability.containsKey(groupName)) ? "NA" : String.valueOf(availability.get(groupName)));
                groupsList.add(groupProp);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } 
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, preparedStatement);
        }

        return groupsList;
    }
    
    /**
     * Builds a map from group name to today's availability percentage. It returns an empty map,
     * never null, on any failure.
     */
    public HashMap getAvailabilityForGroups(){
        ResultSet rs=null;
        Statement stmt=null;
        HashMap avail=new HashMap();

        try {
            // The window is "Today" as ReportUtil defines it. StartTime and EndTime come back as
            // strings of epoch values, so a missing key makes Long.valueOf throw and the map stays
            // empty.
            HashMap dates = ReportUtil.getInstance().getDates("Today");

            long startTime = Long.valueOf((String) dates.get("StartTime"));
            long endTime = Long.valueOf((String) dates.get("EndTime"));

            List<String> tableList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(startTime, endTime, "ElementAvailabilityHourly");
            StringBuffer sb = new StringBuffer();

            // Each table covering part of today's window contributes one block, and UNION ALL
            // keeps duplicate rows so the outer sums stay complete.
            for (String table : tableList) {
                //evaluate the availability for ALL the available tables
                sb.append(" select DISPLAYNAME,mo.NAME,mo.PARENTKEY,SUM(UPTIME) AS UPTIME,SUM(ONHOLD) AS ONHOLD,SUM(ONMAINTENANCE) AS ONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS DEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS PARENTDOWN,SUM(ELEMENTDOWN) AS ELEMENTDOWN,SUM(NOTMONITORED) AS  NOTMONITORED,ROUND(((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime from ");
                sb.append(table);
                sb.append(" , ManagedObject mo,LogicalGroup LGrp where ELEMENTID=LGrp.GROUPID AND mo.NAME=LGrp.NAME ");
                sb.append(" AND COLLECTIONTIME >= '");
                sb.append(new OpManagerTimeStamp(startTime).toString());
                sb.append("' AND COLLECTIONTIME <= '");
                sb.append(new OpManagerTimeStamp(endTime).toString());
                sb.append("'  group by mo.NAME,mo.DISPLAYNAME,mo.PARENTKEY,PARENTDOWN,ELEMENTDOWN,DEPENDENTUNAVAILABLE,UPTIME");

                // indexOf finds the first equal name, so if a table name appears twice in the
                // list, a UNION ALL is still appended after the last block only when that name
                // first occurs at the end. With an empty table list the inner text is empty and
                // the query fails, so the caught exception leaves the map empty.
                if (tableList.indexOf(table) != tableList.size() - 1) {
                    sb.append(" UNION ALL ");
                }
            }

            // The inner blocks group by the down and uptime columns themselves, so one element can
            // yield many rows per table; this outer query sums those rows per group NAME and
            // recomputes the percentage from the totals. Example: down 30 and up 570 give 1 -
            // 30/600.0001, about 95.000 percent.
            String query = "select NAME,ROUND(((1-(((TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE)*1.0)/(TEMPELEMENTDOWN+TEMPPARENTDOWN+TEMPDEPENDENTUNAVAILABLE+TEMPUPTIME+.0001)))*100), 3) as avail from (select DISPLAYNAME,NAME,PARENTKEY,SUM(UPTIME) AS TEMPUPTIME,SUM(ONHOLD) AS TEMPONHOLD,SUM(ONMAINTENANCE) AS TEMPONMAINTENANCE,SUM(DEPENDENTUNAVAILABLE) AS TEMPDEPENDENTUNAVAILABLE,SUM(PARENTDOWN) AS TEMPPARENTDOWN,SUM(ELEMENTDOWN) AS TEMPELEMENTDOWN,SUM(TOTALTIME) as TEMPTOTALTIME,SUM(NOTMONITORED) AS NOTMONITORED from (" + sb.toString() + " ) as TEMP group by NAME,DISPLAYNAME,PARENTKEY ) as finalBlock";
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs=stmt.executeQuery(query);

            DecimalFormat df = new DecimalFormat("#.##");
            while(rs.next()){
                // Keys are ManagedObject NAME, which is also LOGICALGROUP.NAME. Values are strings
                // capped at two decimals, for example 95.0 becomes "95".
                avail.put(rs.getString("NAME"), df.format(rs.getFloat("AVAIL")));
            }
        } catch (Exception e) {
                e.printStackTrace();
        }finally{
                OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, stmt);
        }
        return avail;
    }
//returns only device and intf group props
    public ArrayList getDeviceAndInterfaceGroupProperty (DataObject dObj){
        ArrayList groupsList = new ArrayList();
        try{
            if(!dObj.isEmpty()){
            Iterator itr = dObj.getRows("LOGICALGROUP");
            while (itr.hasNext()) {
                Properties prop = new Properties();
				Row r = (Row)itr.next();
				String id=String.valueOf(r.get("GROUPID"));
                String name=(String) r.get("NAME");
                String desc=(String) r.get("DESCRIPTION");
                String groupType=(String) r.get("GROUPTYPE");
                prop.setProperty("groupID",id);
                prop.setProperty("groupName",name);
                // A null result here throws, and the catch stops the loop early.
                Row moRow = dObj.getRow("ManagedObject",r);
                String displayName=String.valueOf(moRow.get("DISPLAYNAME"));
                prop.setProperty("groupDisplayName",displayName);
                String status=String.valueOf(moRow.get("STATUS"));//NO I18N
                prop.setProperty("status",status);
                if (groupType.equalsIgnoreCase("device") || groupType.equalsIgnoreCase("interface")) {
                    switch (groupType) {
                        case "device":
                            prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.wf.category.device"));
                            break;
                        case "interface": 
                            prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.snapshot.desc.interface"));
                            break;
                    }
                    String upperGroupType = groupType.substring(0, 1).toUpperCase() + groupType.substring(1);
                prop.setProperty("groupType",upperGroupType);
                groupsList.add(prop);  
                }
            }
            } 
        }catch(Exception e){
            e.printStackTrace();
        }
        return groupsList;
    }

    /**
     * Runs a separate query per group for its status, member count and display name, so the cost
     * grows with the number of groups.
     */
    public ArrayList getGroupPropertyfromDO (DataObject dObj){
        HashMap availability = getAvailabilityForGroups();
        ArrayList groupsList = new ArrayList();
        try{
            if(!dObj.isEmpty()){
            Iterator itr = dObj.getRows("LOGICALGROUP");
            while (itr.hasNext()) {
                Properties prop = new Properties();
				Row r = (Row)itr.next();
				String id=String.valueOf(r.get("GROUPID"));
                String name=(String) r.get("NAME");
                String desc=(String) r.get("DESCRIPTION");
                // A missing ManagedObject gives status 0, which is then passed to SeverityInfo.
                String status = String.valueOf(getGroupStatus(name));
                String groupType=(String) r.get("GROUPTYPE");
                DataObject dObj1 = getGroupDO(Long.parseLong(id),getTableNamefromType(groupType));
                // size returns -1 when the table has no rows, and this is shown as 0. An unknown
                // type gives an empty table name, and a null getGroupDO result throws.
                int count = dObj1.size(getTableNamefromType(groupType));
                if(count == -1){ count = 0;}
                prop.setProperty(groupType+"_Count",String.valueOf(count));
                prop.setProperty("count",String.valueOf(count));
                prop.setProperty("groupID",id);
                prop.setProperty("groupName",name);
                if (desc != null && !desc.equalsIgnoreCase("NULL") && !desc.equalsIgnoreCase("")) prop.setProperty("description", desc);
                else prop.setProperty("description", NmsUtil.GetString("webclient.logicalgroup.nodescription"));
                prop.setProperty("status",status);
                if(status.equals("7")){ 
                    prop.put("statusLabel",NmsUtil.GetString("webclient.map.view.unmanaged"));
                }
                else{ 
                    prop.setProperty("statusLabel",NmsUtil.GetString(SeverityInfo.getInstance().getName(Integer.parseInt(status))));
                }
                prop.setProperty("statusImg","/images/devices/status"+Integer.parseInt(status)+".gif");
                
                prop.setProperty("groupDisplayName",getDisplayName(name));
                switch (groupType) {
                    case "group":
                        prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.audit.logicalgroup"));
                        break;
                    case "device": 
                        prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.wf.category.device"));
                        break;
                    case "interface": 
                        prop.setProperty("displayGroupType",NmsUtil.GetString("webclient.snapshot.desc.interface"));
                        break;
                }
                String upperGroupType = groupType.substring(0, 1).toUpperCase() + groupType.substring(1);
                prop.setProperty("groupType",upperGroupType);
                prop.setProperty("availability", (availability == null || availability.isEmpty() || !availability.containsKey(name)) ? "NA" : String.valueOf(availability.get(name)));
                groupsList.add(prop);    
            }
            } 
        }catch(Exception e){
            e.printStackTrace();
        }
        return groupsList;
    }

    /**
     * Returns 0 when no ManagedObject has this name or the lookup fails.
     */
    public int getGroupStatus(String name){
        int status = 0;
        try{
            Criteria crit = new Criteria(new Column("ManagedObject", "NAME"),(Object)name,0);//NO I18N
            SelectQueryImpl getStatusSQI = new SelectQueryImpl(new Table("ManagedObject"));//NO I18N
            getStatusSQI.addSelectColumn(new Column("ManagedObject","*"));//NO I18N
            getStatusSQI.setCriteria(crit);
            DataObject getStatusDO = DataAccess.get(getStatusSQI);//NO I18N
            if(getStatusDO != null && !getStatusDO.isEmpty()){
                status = (int)getStatusDO.getFirstValue("ManagedObject","STATUS");
            } 
        }catch(Exception e){
            e.printStackTrace();
        }   
        return status;
    }

    /**
     * Returns "" for any type other than device, interface or group. A null type throws a
     * NullPointerException.
     */
    public String getTableNamefromType(String groupType){
        String tableName = "";
        switch (groupType) {
            case "device":
                tableName = "LOGICALGROUPTODEVICE";//NO I18N
                break;
            case "interface":
                tableName = "LOGICALGROUPTOINTERFACE";//NO I18N
                break;
            case "group":
                tableName = "LOGICALGROUPTOSUBGROUP";//NO I18N
                break;
        }
        return tableName;
    }

    /**
     * Inner-joins the mapping table to ManagedObject on MOID, so only members that still have a
     * ManagedObject row are counted. Returns null on failure.
     */
    public DataObject getGroupDO(long groupID,String tableName) {
        try{
			SelectQueryImpl getGroupSQI = new SelectQueryImpl(new Table(tableName));
            getGroupSQI.addSelectColumn(new Column(tableName,"*"));
            getGroupSQI.addSelectColumn(new Column("ManagedObject","*"));
            Criteria crit = new Criteria(new Column(tableName,"GROUPID"),groupID,0);//NO I18N
            getGroupSQI.setCriteria(crit);
            Join join = new Join(tableName,"ManagedObject",new String[] {
                "MOID"//NO I18N
            }, new String[] {
                "MOID"//NO I18N
            }, 2);
            getGroupSQI.addJoin(join);
            DataObject getGroupDO = DataAccess.get(getGroupSQI);//NO I18N
            return getGroupDO;
		} catch (Exception e) {
            e.printStackTrace();
		}
        return null;
	}

    /**
     * Returns 0 when no group has this name.
     */
    public long getGroupId(String groupName) {
        long groupid=0;
        try{
			SelectQueryImpl getGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            getGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP","*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUP","NAME"),(Object)groupName,0);//NO I18N
            getGroupIdSQI.setCriteria(crit);
            DataObject getGroupIdDO = DataAccess.get(getGroupIdSQI);//NO I18N
            if(getGroupIdDO != null && !getGroupIdDO.isEmpty()){
                groupid = (long)getGroupIdDO.getFirstValue("LOGICALGROUP","GROUPID");
            } 
		} catch (Exception e) {
            e.printStackTrace();
		}
        return groupid;
	}
    /**
     * Returns empty Properties when the name is unknown. groupId is stored as a Long, not a
     * String, so getProperty returns null for it.
     */
    public Properties getGroupProperties(String groupName) {
        Properties groupProp=new Properties();
        long groupid=0;
        try{
			SelectQueryImpl getGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
            getGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP","*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUP","NAME"),(Object)groupName,0);//NO I18N
            getGroupIdSQI.setCriteria(crit);
            DataObject getGroupIdDO = DataAccess.get(getGroupIdSQI);//NO I18N
            if(getGroupIdDO != null && !getGroupIdDO.isEmpty()){
                groupProp.put("groupId",(long)getGroupIdDO.getFirstValue("LOGICALGROUP","GROUPID"));
                groupProp.put("groupType",(String)getGroupIdDO.getFirstValue("LOGICALGROUP","GROUPTYPE"));//NO I18N
            } 
		} catch (Exception e) {
            e.printStackTrace();
		}
        return groupProp;
	}
    /**
     * An unknown name leaves getFirstValue with nothing to return. Any exception is caught, and
     * the result falls back to "".
     */
    public String getDisplayName(String moName) {
        String displayName = "";
        try{
			SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject","*"));
            Criteria crit = new Criteria(new Column("ManagedObject","NAME"),moName,0);//NO I18N
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);//NO I18N
            displayName = (String)addGroupIdDO.getFirstValue("ManagedObject","DISPLAYNAME");
		} catch (Exception e) {
            e.printStackTrace();
		}
        return displayName;
	}
    /**
     * The value is matched against ManagedObject.MOID, so the caller must pass an MOID.
     */
    public String getDisplayName(long groupId) {
        String displayName = "";
        try{
			SelectQueryImpl addGroupIdSQI = new SelectQueryImpl(new Table("ManagedObject"));
            addGroupIdSQI.addSelectColumn(new Column("ManagedObject","*"));
            Criteria crit = new Criteria(new Column("ManagedObject","MOID"),(Object)groupId,0);//NO I18N
            addGroupIdSQI.setCriteria(crit);
            DataObject addGroupIdDO = DataAccess.get(addGroupIdSQI);//NO I18N
            displayName = (String)addGroupIdDO.getFirstValue("ManagedObject","DISPLAYNAME");
		} catch (Exception e) {
            e.printStackTrace();
		}
        return displayName;
	}
    /**
     * An unknown group gives type "" and so a table name of "".
     */
    public ArrayList getLogicalGroupMembersList(String groupName) {
        String groupType = getGroupType(groupName);
        ArrayList groupMemberList =  getMembersFromMappingTable(groupName,getTableNamefromType(groupType),groupType);//No I18N
		return groupMemberList;
	}
    /**
     * Returns "" when no group has this name.
     */
    public String getGroupType(String groupName) {
        String groupType = "";
		try{
			SelectQueryImpl getGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
			getGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP","*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUP","NAME"),(Object)groupName,0);//NO I18N
			getGroupIdSQI.setCriteria(crit);
			DataObject getGroupIdDO = DataAccess.get(getGroupIdSQI);//NO I18N
			if(getGroupIdDO != null && !getGroupIdDO.isEmpty()){
                groupType = (String)getGroupIdDO.getFirstValue("LOGICALGROUP","GROUPTYPE");//NO I18N
			} 
		} catch (Exception e) {
            e.printStackTrace();
		}
        return groupType;
	}
    public String getGroupType(long groupID) {
        String groupType = "";
		try{
			SelectQueryImpl getGroupIdSQI = new SelectQueryImpl(new Table("LOGICALGROUP"));
			getGroupIdSQI.addSelectColumn(new Column("LOGICALGROUP","*"));
            Criteria crit = new Criteria(new Column("LOGICALGROUP","GROUPID"),(Object)groupID,0);//NO I18N
			getGroupIdSQI.setCriteria(crit);
			DataObject getGroupIdDO = DataAccess.get(getGroupIdSQI);//NO I18N
			if(getGroupIdDO != null && !getGroupIdDO.isEmpty()){
                groupType = (String)getGroupIdDO.getFirstValue("LOGICALGROUP","GROUPTYPE");//NO I18N
			} 
		} catch (Exception e) {
            e.printStackTrace();
		}
        return groupType;
	}
}
