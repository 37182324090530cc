package com.adventnet.me.opmanager.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class LogicalGroupUtil {
	   
	/**
	 * On failure, or for a group with no interfaces, this returns an empty vector, never null.
	 */
	public Vector getInterfaceNames(String groupName){
		
		long groupID=getGroupId(groupName);
		
		Vector interfaceNames=new Vector();
		try{
			DataObject addGroupIdDO=getInterfaceDO(groupID);
	        if (addGroupIdDO!=null && !addGroupIdDO.isEmpty()){
	            Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
		        while (groupRow.hasNext()){
		            Row r = (Row)groupRow.next();
		            interfaceNames.add(String.valueOf(r.get("NAME")));
		        }   
	        } 
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return interfaceNames;
	}
	
	/**
	 * @param groupName:String  
	 * @return 
	 * get the groupStatus from the data base
	 */
	public boolean getIsEnabled(String groupName){
		// With no matching group, or on failure, the group counts as enabled.
		boolean isEnable=true;
		try{
			Criteria crit = new Criteria(new Column("LOGICALGROUP","NAME"),groupName,0);
			SelectQueryImpl getStatusSQI=new SelectQueryImpl(new Table("LOGICALGROUP"));
			getStatusSQI.addSelectColumn(new Column("LOGICALGROUP","*"));
			getStatusSQI.setCriteria(crit);
			DataObject getStatusDO=DataAccess.get(getStatusSQI);
			if (getStatusDO!=null && !getStatusDO.isEmpty()){
				// This reads only the first matching row, so only one group name is expected to
				// match.
				isEnable=(Boolean)getStatusDO.getFirstValue("LOGICALGROUP", "ISENABLED");
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isEnable;
	}
	
	/**
	 * Each call writes one LOGICALGROUPTODEVICE row. Failures, such as a row that already exists,
	 * are only printed, so the caller cannot tell whether the row was added.
	 */
	public void adddeviceToMapTable(long moid, long groupID)
    { 
	   try
	   {
		    DataObject addGroupDO=new WritableDataObject(); 
		    Row addGroupRow1=new Row("LOGICALGROUPTODEVICE");
            addGroupRow1.set("GROUPID",new Long(groupID));
            addGroupRow1.set("MOID",new Long(moid));
            addGroupDO.addRow(addGroupRow1);
            DataAccess.add(addGroupDO);     
     }catch (Exception e){
         e.printStackTrace();
     }
   }
	
	
	/**
	 * @param moid:long  groupID:long  
	 * @return void
	 * adds the interface map to the MapTable
	 */
	public void addInterfaceToMapTable(long moid, long groupID)
    { 
	   try
	   {
		    DataObject addGroupDO=new WritableDataObject(); 
		    Row addGroupRow1=new Row("LOGICALGROUPTOINTERFACE");
            addGroupRow1.set("GROUPID",new Long(groupID));
            addGroupRow1.set("MOID",new Long(moid));
            addGroupDO.addRow(addGroupRow1);
            DataAccess.add(addGroupDO);     
     }catch (Exception e){
         e.printStackTrace();
     }
   }
	
	public String getInterfaceMoid(String groupName,long typeId)
    {
        String [] groupNameArr=groupName.split(",");
        long[] groupIDArr = new long[groupNameArr.length];
        String param="";
        for(int i=0;i<groupNameArr.length;i++){
            long groupID = getGroupId(groupNameArr[i]);
            groupIDArr[i]=groupID;
            param = param+"?,";
        }   
        String query= "select LOGICALGROUPTOINTERFACE.MOID from ManagedObject"
        +" inner join LOGICALGROUPTOINTERFACE on LOGICALGROUPTOINTERFACE.MOID=ManagedObject.MOID"
        +" inner join SnmpInterface on ManagedObject.NAME=SnmpInterface.NAME"
        +" where LOGICALGROUPTOINTERFACE.GROUPID IN ( ";
        // Trimming the trailing comma leaves one placeholder per group name, so "a,b" gives "?,?"
        // and the clause reads "IN ( ?,?)". A name list always yields at least one placeholder
        // because split never returns an empty array here.
        query=query+param.substring(0,param.length()-1)+")";
        // A typeId of -1 means no media filter, so the PHYSMEDIA placeholder is added only for
        // other values.
        if(typeId != -1)
        {
        	query=query+" and SnmpInterface.PHYSMEDIA=?"  ;	
        }
        int index=1;
        String moid="";
        int prepareStmtForGetDevicesID=NmsUtil.relapi.getPreparedStatementID(query);
        PreparedStatementWrapper ps=NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
        PreparedStatement preparedStmt=null;
        ResultSet rs = null;
        try{
             preparedStmt=ps.getPreparedStatement(); 
           
            // Group ids are bound in the same order as the names in the list, filling placeholders
            // 1 to n.
            for(long groupID:groupIDArr)
            {
            	preparedStmt.setLong(index++,groupID);
            }
            // After the loop, index already points at the placeholder after the last group id. The
            // same -1 check decides whether it is bound, so the bound count always matches the
            // query text.
            if(typeId != -1)
            {
            preparedStmt.setLong(index,typeId);	
            }
            rs=APIDBUtil.getInstance().getResultSet(preparedStmt);
            
           if (rs!=null){
                   while (rs.next()){
                   // Each MOID is prefixed with a comma, so two rows 12 and 15 build ",12,15". The
                   // leading comma is cut below to give "12,15".
                   moid=moid+","+rs.getString(1);
                 
                   }
           }
        } 
        
       catch(Exception e){ 
            e.printStackTrace();
        }
        finally{
                // The statement wrapper goes back to the pool even when the query fails, so that
                // it can be fetched again.
                try{
                    if(rs!=null) 
                    rs.close();
                    NmsUtil.relapi.returnPreparedStatement(ps);
                }catch (Exception ee){
                   ee.printStackTrace();
                }
        }
        // With no rows, or on failure, the result stays "" and nothing is cut.
        if(!moid.equals("")){
            moid=moid.substring(1);
        }
        return moid;
    }
	
	/**
	 * Gets the groups, optionally filtered by status and group type
	 * @param severity
	 * @param groupType
	 * @return ArrayList
	 */
	public ArrayList getInventoryViewOfGroups(String severity,String groupType)
    {
        PreparedStatement preparedStatement = null;
        ArrayList groupsList = new ArrayList();
        try
        {
      
            String query = "SELECT LG.GROUPID AS ID,MO.NAME AS GROUPNAME,"
                +"*"+
                "FROM LOGICALGROUP LG INNER JOIN ManagedObject MO ON LG.NAME=MO.NAME LEFT JOIN ((Select GROUPID,count(MOID) AS DeviceCount FROM LOGICALGROUPTODEVICE LGT group by GROUPID)) "
                +"AS DeviceTable ON DeviceTable.GROUPID=LG.GROUPID LEFT JOIN ((Select GROUPID,count(MOID) AS IntfCount FROM LOGICALGROUPTOINTERFACE LGT group by GROUPID)) "
                +"AS IntfTable ON IntfTable.GROUPID=LG.GROUPID LEFT JOIN ((SELECT GROUPID,count(MOID) AS SubGroupcount FROM LOGICALGROUPTOSUBGROUP LGT group by GROUPID)) "
                +"AS SubGroupTable ON SubGroupTable.GROUPID=LG.GROUPID ";
            
           // Empty and null severities are both treated as "no filter".
           boolean hasSeverity = (severity != null) && !(severity.equals(""));
           if (hasSeverity)
                        query = query + " WHERE MO.STATUS = ?";
           if ((groupType != null) && !(groupType.equals("")))
               query = query + (hasSeverity ? " AND" : " WHERE") + " GROUPTYPE = ?";

           preparedStatement = ConnectionPool.getInstance().getPreparedStatement(query);
           // Parameters are bound in the order the conditions were appended, so the index moves on
           // only after a severity is set.
           int paramIndex = 1;
           if (hasSeverity)
               preparedStatement.setInt(paramIndex++, Integer.parseInt(severity));
           if ((groupType != null) && !(groupType.equals("")))
               preparedStatement.setString(paramIndex, groupType);
           groupsList = getAllGroups(preparedStatement);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return groupsList;
    }
	

	/**
	 * Builds one Properties object per RelationshipTable row, with keys ruleKey, ruleName and
	 * datatype. The method prints its own errors, so although it declares Exception, it returns
	 * what was collected so far.
	 */
	public ArrayList getColumnNameCFs(int objectType) throws Exception{
		ArrayList tempList = new ArrayList();
		try{
			SelectQueryImpl sqi=new SelectQueryImpl(new Table("CustomFieldsDefinition"));
			sqi.addSelectColumn(new Column("CustomFieldsDefinition","*"));
			sqi.addSelectColumn(new Column("FieldsMetaData","*"));
			sqi.addSelectColumn(new Column("RelationshipTable","*"));
			Criteria crit=new Criteria(new Column("CustomFieldsDefinition","OBJECTTYPE"),objectType,0);
			sqi.setCriteria(crit);
			sqi.addJoin(new Join("CustomFieldsDefinition", "RelationshipTable",
					 				new String[]{"CUSTOMFIELDID"}, new String[]{"CUSTOMFIELDID"}, 1));
			sqi.addJoin(new Join("RelationshipTable", "FieldsMetaData",
									new String[]{"ID"}, new String[]{"ID"}, 1));
			DataObject dobj = DataAccess.get(sqi);
			if(!dobj.isEmpty()){
				Iterator groupRow = dobj.getRows("RelationshipTable");
		        while (groupRow.hasNext()){
		        	Properties prop = new Properties();
		            Row r = (Row)groupRow.next(); 
		            // The FieldsMetaData and CustomFieldsDefinition rows are looked up from the
		            // same RelationshipTable row through the joins above.
		            Row field = dobj.getRow("FieldsMetaData",r);
		            prop.put("ruleKey", String.valueOf(field.get("ALIASNAME")));
		            Row alias = dobj.getRow("CustomFieldsDefinition",r);
		            prop.put("ruleName", NmsUtil.GetString((String)alias.get("FIELDNAME")));
		            String datatype = (String) alias.get("DATATYPE");
		            // The datatype key is set only for "Numeric", in any letter case. For every
		            // other type the key is absent, not empty.
		            if(datatype.equalsIgnoreCase("Numeric")){
		            	prop.put("datatype", datatype);
		            }
		            tempList.add(prop);
		        }
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return tempList;
	}
	
	/**
	 * @param groupID:Long
	 * @return 
	 * @Gets the members of the groups based on the group id & type
	 */
	public ArrayList getGroupMembersNameVsDisplayName(long groupID,String groupType){   
	    // The table name is derived before the type check but is used only by the non-interface
	    // branch.
	    String tableName= getTableNamefromType(groupType);  
	    ArrayList memberList= new ArrayList();
	    
	    try{
	    	// Interface members come from a direct SQL query, so that each entry can also carry
	    	// PARENTNODE as deviceName. Other types have only key and value.
	    	if(groupType.equals("interface")){
	    		String query= 
					"select mo.NAME,DISPLAYNAME,PARENTNODE from ManagedObject mo"
					+" inner join IpAddress on IpAddress.NAME=mo.NAME"
					+" inner join LOGICALGROUPTOINTERFACE ON LOGICALGROUPTOINTERFACE.MOID=mo.MOID"
					+" where LOGICALGROUPTOINTERFACE.GROUPID=?";
				int prepareStmtForGetDevicesID=NmsUtil.relapi.getPreparedStatementID(query);
				PreparedStatementWrapper ps=NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevicesID);
				PreparedStatement preparedStmt=null;
				ResultSet rs = null;
				try{
				     preparedStmt=ps.getPreparedStatement();
				     // There is a single placeholder, the group id.
				     preparedStmt.setLong(1,groupID);
				     rs=APIDBUtil.getInstance().getResultSet(preparedStmt);
				   
				    if (rs!=null){
				            while (rs.next()){
				            Properties prop = new Properties();
				            prop.put("key",rs.getString(1));
				            prop.put("value",rs.getString(2));
				            prop.put("deviceName",rs.getString(3));
				            memberList.add(prop);
				            }
				    }
				} 
				catch(Exception e){ 
				    e.printStackTrace();
				}
				finally{
				        try{
				            if(rs!=null) 
				            rs.close();
				            // The pooled statement is returned whether or not the query succeeded.
				            NmsUtil.relapi.returnPreparedStatement(ps);
				        }catch (Exception ee){
				           ee.printStackTrace();
				        }
				}
	    	}
	    	else{
		    	SelectQueryImpl addGroupIdSQI=new SelectQueryImpl(new Table("ManagedObject"));
		    	addGroupIdSQI.addSelectColumn(new Column(tableName,"*"));
		    	addGroupIdSQI.addSelectColumn(new Column("ManagedObject","*"));
		    	// Members are matched by MOID between ManagedObject and the mapping table for the
		    	// group type.
		    	addGroupIdSQI.addJoin(new Join("ManagedObject", tableName, new String[]{"MOID"}, new String[]{"MOID"}, 2));
		    	Criteria crit = new Criteria(new Column(tableName, "GROUPID"), groupID, 0);
		    	addGroupIdSQI.setCriteria(crit);
			
		    	DataObject addGroupIdDO= DataAccess.get(addGroupIdSQI);
		    	Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
	        	while (groupRow.hasNext()){ 
	        		Row r = (Row)groupRow.next();
	        	    Properties prop = new Properties();
	        	    prop.put("key",String.valueOf(r.get("NAME")));
	        	    prop.put("value",String.valueOf(r.get("DISPLAYNAME")));
	        	    memberList.add(prop);
	        	}
	    	} 
	    }catch(Exception e){
	        e.printStackTrace();
	    }
	    return memberList;
	}
	
	
	/**
	 * @param groupName:String
	 * @return 
	 * @Gets the members of the group that are set for status notification
	 */
	public ArrayList getStatusNotificationMemberList(String groupName){   
	    // Returns name and display-name pairs for the group's alert members. The list is empty
	    // when the group has none or the lookup fails.
	    ArrayList statusNotificationMOList= new ArrayList();
	    
	    try{
	    	SelectQueryImpl getGroupSQI=new SelectQueryImpl(new Table("LOGICALGROUPMEMBERTOALERT"));
			getGroupSQI.addSelectColumn(new Column("LOGICALGROUPMEMBERTOALERT","*"));
			getGroupSQI.addSelectColumn(new Column("ManagedObject","*"));
			Criteria crit = new Criteria(new Column("LOGICALGROUPMEMBERTOALERT", "GROUPID"), getGroupId(groupName), 0);
			getGroupSQI.setCriteria(crit);
			// MEMBERID in the alert table holds the MOID of the ManagedObject row it refers to.
			getGroupSQI.addJoin(new Join("LOGICALGROUPMEMBERTOALERT", "ManagedObject", new String[]{"MEMBERID"}, new String[]{"MOID"}, 2));
		    	
		    DataObject addGroupIdDO= DataAccess.get(getGroupSQI);
		    Iterator groupRow = addGroupIdDO.getRows("ManagedObject");
	        while (groupRow.hasNext()){
	        	Row r = (Row)groupRow.next();
	        	Properties prop = new Properties();
	        	prop.put("key",String.valueOf(r.get("NAME")));
	        	prop.put("value",String.valueOf(r.get("DISPLAYNAME")));
	        	statusNotificationMOList.add(prop);
	        }
	        	
	    	} 
	    catch(Exception e){
	        e.printStackTrace();
	    }
	    return statusNotificationMOList;
	}
	
	
	/**
	 * @param groupName:String
	 * @return 
	 * @get the rules data object
	 */
	public DataObject getRulesDO(String groupName){
		// Starts as an empty writable object, so a failed query returns an empty result instead of
		// null.
		DataObject addGroupIdDO=new WritableDataObject();
		try{
			SelectQueryImpl addGroupIdSQI=new SelectQueryImpl(new Table("RULESET"));
	        addGroupIdSQI.addSelectColumn(new Column("RULESET","*"));
	        addGroupIdSQI.addSelectColumn(new Column("RULEDEFINITION","*"));
	        addGroupIdSQI.addSelectColumn(new Column("RULESETREPRESENTATION","*"));
	        addGroupIdSQI.addSelectColumn(new Column("OPERATORS","*"));
	        addGroupIdSQI.addSelectColumn(new Column("CUSTOMFIELDRULEDEFINITION","*"));
	        addGroupIdSQI.addSelectColumn(new Column("RULESETVSCUSTOMFIELDS","*"));
	        addGroupIdSQI.addSelectColumn(new Column("RULEKEYS","*"));
	        addGroupIdSQI.addSelectColumn(new Column("CUSTOMOPERATORS","*"));
	        addGroupIdSQI.addSelectColumn(new Column("CustomFieldsDefinition","*"));
	        addGroupIdSQI.addSelectColumn(new Column("FieldsMetaData","*"));
	        addGroupIdSQI.addSelectColumn(new Column("RelationshipTable","*"));
	        	
	        Criteria crit = new Criteria(new Column("RULESET", "NAME"), groupName, 0);
	        addGroupIdSQI.setCriteria(crit);
	        addGroupIdSQI.addJoin(new Join("RULESET", "RULESETREPRESENTATION", new String[]{"SETID"}, new String[]{"SETID"}, 1));
	        addGroupIdSQI.addJoin(new Join("RULESET", "RULESETVSRULES", new String[]{"SETID"}, new String[]{"SETID"}, 1));
	        addGroupIdSQI.addJoin(new Join("RULESETVSRULES", "RULEDEFINITION", new String[]{"RULEID"}, new String[]{"RULEID"}, 1));
	        addGroupIdSQI.addJoin(new Join("RULEDEFINITION", "OPERATORS", new String[]{"OPERATORID"}, new String[]{"OPERATORID"}, 1));
	        addGroupIdSQI.addJoin(new Join("RULEDEFINITION", "RULEKEYS", new String[]{"RULEKEYID"}, new String[]{"RULEKEYID"}, 1));
	        addGroupIdSQI.addJoin(new Join("RULESET", "RULESETVSCUSTOMFIELDS", new String[]{"SETID"}, new String[]{"SETID"}, 1));
	        addGroupIdSQI.addJoin(new Join("RULESETVSCUSTOMFIELDS", "CUSTOMFIELDRULEDEFINITION", new String[]{"RULEID"}, new String[]{"RULEID"}, 1));
	        // Custom-field rules link to their field definition by two columns: RULEKEYID to
	        // CUSTOMFIELDID, and RTID to OBJECTTYPE.
	        addGroupIdSQI.addJoin(new Join("CUSTOMFIELDRULEDEFINITION", "CustomFieldsDefinition", new String[]{"RULEKEYID","RTID"}, new String[]{"CUSTOMFIELDID", "OBJECTTYPE"}, 1));
	        addGroupIdSQI.addJoin(new Join("CustomFieldsDefinition", "RelationshipTable", new String[]{"CUSTOMFIELDID"}, new String[]{"CUSTOMFIELDID"}, 1));
	        addGroupIdSQI.addJoin(new Join("RelationshipTable", "FieldsMetaData", new String[]{"ID"}, new String[]{"ID"}, 1));
	        // OPERATORS is joined a second time under the alias CUSTOMOPERATORS, for custom-field
	        // rules. This keeps its rows apart from the operators of the plain rule definitions
	        // joined above.
	        addGroupIdSQI.addJoin(new Join(new Table("CUSTOMFIELDRULEDEFINITION"),new Table("OPERATORS","CUSTOMOPERATORS"),new String[]{"OPERATORID"},new String[]{"OPERATORID"},1));
	        addGroupIdDO= DataAccess.get(addGroupIdSQI);
		}catch(Exception e){
			e.printStackTrace();
		}
		return addGroupIdDO;
	}
}
