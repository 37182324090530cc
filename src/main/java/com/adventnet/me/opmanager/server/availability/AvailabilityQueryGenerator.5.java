package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;

import java.sql.PreparedStatement;
import java.util.StringTokenizer;

public class AvailabilityQueryGenerator {
	private static String wanInterfaceIds;

	public void setTableAndCriteriaParams(PreparedStatement ps, TimeObject tObj, int count) throws Exception{
		int i = 1;
		String bview = null, category=null, userName=null, reportGroup=null;
		String[] additionalGroups = null;
		if(tObj == null){
			return;
		}
		if(tObj.groupID == 26 || tObj.groupID == 27)
			return;
		
		if(tObj.params != null && tObj.params.bview != null)
			bview = tObj.params.bview;
		
		if(tObj.params != null && tObj.params.category != null)
			category = tObj.params.category;
		
		if(tObj.userName != null)
			userName = tObj.userName;
		
		if(tObj.reportGroup != null)
			reportGroup = tObj.reportGroup;
		
		if(tObj.additionalGroups != null)
			additionalGroups = tObj.additionalGroups;
		
		// the same parameters are bound once for every repeated query block
		for(;count>0;count--){
		switch(tObj.groupID){
		case 17:
			if(reportGroup!=null && !reportGroup.equals("12")){
				StringTokenizer st = new StringTokenizer(reportGroup,",");
				while(st.hasMoreTokens()){
					ps.setString(i++, st.nextToken().trim());
				}
			}

			if(userName != null)
				ps.setString(i++, userName);

			break;

		case 18:
			if(reportGroup!=null){
				ps.setString(i++, reportGroup);
			}
			break;

		case 19:
			if(additionalGroups != null){
				String parentNet = additionalGroups[0];
				parentNet = parentNet.substring(0, parentNet.indexOf(".netmap"));
				ps.setString(i++, parentNet);
			}
			break;

		case 20:

			if(category != null)
				ps.setString(i++, category);

			if(userName != null)
				ps.setString(i++, userName);

			break;
		case 21:
			if(reportGroup!=null && !reportGroup.equals("12")){
				StringTokenizer st = new StringTokenizer(reportGroup,",");
				while(st.hasMoreTokens()){
					ps.setString(i++, st.nextToken().trim());
				}
			}
			if(additionalGroups != null)
				ps.setString(i++, additionalGroups[0]);

			break;	


		case 22:

			if(category != null)
				ps.setString(i++, category);
			if(additionalGroups != null)
				ps.setString(i++, additionalGroups[0]);

			break;

		case 23:

			if(category != null)
				ps.setString(i++, category);
			if(bview != null)
				ps.setString(i++, bview);   
			else if(userName != null)
				ps.setString(i++, userName);

			break;

		case 24:

			if(bview != null){
				if(category!=null)
					ps.setString(i++, category);
				ps.setString(i++, bview);
			}else if(userName!=null){
				if(category!=null)
					ps.setString(i++, category);
				ps.setString(i++, userName);
			}
			else{
				if(category!=null)
					ps.setString(i++, category);
			}
			if(reportGroup!=null)
				ps.setString(i++, reportGroup);
			break;	


		case 25:

			if(bview != null){
				ps.setString(i++, bview);
				if(category!=null)
					ps.setString(i++, category);	
			}
			else if(userName != null){
				ps.setString(i++, userName);
				if(category!=null)
					ps.setString(i++, category);	
			}
			else{
				if(category!=null)
					ps.setString(i++, category);	
			}

			break;
		   
		case 28: 
			if(tObj.params.logicalGroupId != 0){
				if(category != null)
					ps.setString(i++, category);

				if(userName != null)
					ps.setString(i++, userName);
	    }   
           else if(bview != null || userName != null){
            if(category != null)
                ps.setString(i++, category);
           if(bview != null)
                  ps.setString(i++, bview);
            else if(userName != null)
                 ps.setString(i++, userName);
         }   
            break;
		case 52:
			if(reportGroup!=null && !reportGroup.equals("12")){
				StringTokenizer st = new StringTokenizer(reportGroup,",");
				while(st.hasMoreTokens()){
					ps.setString(i++, st.nextToken().trim());
				}
			}
			break;

		case 53:
			if(category != null)
				ps.setString(i++, category);
			break;

		case 54:
			if(additionalGroups != null)
				ps.setString(i++, additionalGroups[0]);
			break;
		}
		
		// each range token is "start-end"; both bounds are bound as floats
		if(tObj.isAvailabilityDashboard && tObj.availabilityRange!=null && tObj.isAvailReportObject)
			{
			String availRange = tObj.availabilityRange;
			String start,end;
			StringTokenizer st = new StringTokenizer(availRange,",");
			while(st.hasMoreTokens()){
			String tkn = st.nextToken();
			if(tkn.equalsIgnoreCase("NotMonitored"))
				continue;
			start = tkn.split("-")[0];
			end = tkn.split("-")[1];
			ps.setFloat(i++, Float.parseFloat(start));
			ps.setFloat(i++, Float.parseFloat(end));
			}
				}
		
		}
		
	}
	
	public String getTableAndCriteriaWithPS(int groupID,String reportGroup,String[] additionalGroups,String userName,TimeObject tObj){
		String customerId = null;
		if(tObj!=null && tObj.customerId!=null) {
			customerId = tObj.customerId.toString();  
		}
		String tableAndCriteria = null; 
		
		switch(groupID){
		
		case 17:			 
			tableAndCriteria = getInfrastructureQueryWithPS(reportGroup, userName);
			break;
		
		case 18:
			tableAndCriteria = " , ManagedObject mo, GroupTable gta, OpManagerObject opm where ELEMENTID=mo.MOID AND mo.NAME=gta.MEMBERNAME and gta.MEMBERNAME=opm.NAME and gta.NAME=? ";
			break;
		
		case 19:
			if(additionalGroups==null){
				tableAndCriteria = " , ManagedObject mo, IpAddress ipa where ELEMENTID=mo.MOID ";
			}else{
				tableAndCriteria = " , ManagedObject mo, IpAddress ipa where ELEMENTID=mo.MOID and mo.NAME = ipa.PARENTNODE and ipa.PARENTNET =? ";
			}
			break;

		case 20:

			String criteria = ((tObj!=null)&&(tObj.params!=null)&&(tObj.params.category!=null))?"AND oo.CATEGORY=? ":"";
			if(userName == null)
				tableAndCriteria = " , ManagedObject mo, IpAddress ipA, OpManagerObject oo, SnmpInterface si where ipA.PARENTNODE=oo.NAME "+criteria+"AND ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND mo.NAME=si.NAME AND si.PHYSMEDIA in ("+wanInterfaceIds+")";
			else
				tableAndCriteria = " , ManagedObject mo, IpAddress ipA, OpManagerObject oo, SnmpInterface si, GroupTable gta, BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa where ipA.PARENTNODE=oo.NAME "+criteria+"AND ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND ipA.PARENTNODE=gta.MEMBERNAME AND mo.NAME=si.NAME AND si.PHYSMEDIA in ("+wanInterfaceIds+") AND gta.NAME=bv.GROUPNAME AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID AND aaa.NAME=? ";
			
			break;
		case 21:
			tableAndCriteria = " , ManagedObject mo,OpManagerObject opm, GroupTable gta where ELEMENTID=mo.MOID AND mo.NAME=opm.NAME "+getInfrastructureSuffixWithPS(reportGroup)+" AND mo.NAME=gta.MEMBERNAME and gta.NAME=? ";
			break;	

		case 22:

			criteria = ((tObj!=null)&&(tObj.params!=null)&&(tObj.params.category!=null))?"AND oo.CATEGORY=? ":"";
			tableAndCriteria = " , ManagedObject mo, IpAddress ipA, OpManagerObject oo, SnmpInterface si , GroupTable gta where ipA.PARENTNODE=oo.NAME "+criteria+"AND ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND ipA.PARENTNODE=gta.MEMBERNAME AND mo.NAME=si.NAME AND si.PHYSMEDIA in ("+wanInterfaceIds+") AND gta.NAME=? ";
			
			break;

		case 23:
			
			tableAndCriteria  = " INNER JOIN ManagedObject mo ON ELEMENTID=mo.MOID INNER JOIN UrlObject uo ON mo.NAME=uo.NAME AND mo.TYPE!='URLTEMPLATE'";
			if(tObj.params.category!=null){
			tableAndCriteria += " INNER JOIN OpManagerObject oo ON mo.PARENTKEY=oo.NAME AND oo.CATEGORY=? ";
				
			}
			if(tObj.params.bview!=null)
			tableAndCriteria += " INNER JOIN GroupTable gtab ON mo.PARENTKEY=gtab.MEMBERNAME AND gtab.NAME=? ";
			else if(tObj.params.logicalGroupId!=0){
				if(tObj.params.groupSubCategory.equalsIgnoreCase("device") || tObj.params.groupSubCategory.equalsIgnoreCase("group")){
					tableAndCriteria = tableAndCriteria + " and mo.PARENTKEY in(SELECT DISTINCT MO.NAME FROM MANAGEDOBJECT MO INNER JOIN LOGICALGROUPTODEVICE LGD ON LGD.MOID=MO.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID WHERE LG.GROUPID IN ("+tObj.params.selectedGroupIds+"))";
				}
			}
			else if(tObj.params.userName!=null)
				tableAndCriteria += " inner join GroupTable on mo.PARENTKEY=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ";

			break;	


		case 25:
			{
			criteria = tObj.params != null && tObj.params.category != null ? " AND oo.CATEGORY=? AND oo.NAME=ipA.PARENTNODE " : "";
			String bvFilter = tObj.params != null && tObj.params.bview != null ? " AND ipA.PARENTNODE=GT.MEMBERNAME AND GT.NAME=? " : "";
			if(tObj.params!=null && tObj.params.bview!=null)
			{
			tableAndCriteria = " , ManagedObject mo, IpAddress ipA, SnmpInterface si, GroupTable as GT, OpManagerObject oo where ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND mo.NAME=si.NAME " +bvFilter+ " AND ipA.PARENTNODE=oo.NAME " + criteria;
			}
			else if(userName!=null)
			{
			tableAndCriteria = " , ManagedObject mo, IpAddress ipA, SnmpInterface si, GroupTable gta, BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa, OpManagerObject oo where ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND ipA.PARENTNODE=gta.MEMBERNAME AND mo.NAME=si.NAME AND gta.NAME=bv.GROUPNAME AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID AND aaa.NAME=? AND ipA.PARENTNODE=oo.NAME " + criteria;
			}
			else
			{
			if(tObj.params!=null && tObj.params.category != null)
			{
			tableAndCriteria = " , ManagedObject mo, IpAddress ipA, OpManagerObject oo, SnmpInterface si where ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND mo.NAME=si.NAME AND ipA.PARENTNODE=oo.NAME " +criteria;
			}
			else if(tObj.params.logicalGroupId!=0)
			{
			 if(!tObj.params.groupSubCategory.equals("interface") && !tObj.params.groupSubCategory.equals("group")){
				 tableAndCriteria = "  , ManagedObject mo, IpAddress ipA, SnmpInterface si where ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND mo.NAME=si.NAME  AND ipA.PARENTNODE in(select DISTINCT mo.NAME from ManagedObject mo inner join LOGICALGROUPTODEVICE lgd on lgd.MOID=mo.MOID inner join  LOGICALGROUP ON LOGICALGROUP.GROUPID=lgd.GROUPID WHERE LOGICALGROUP.GROUPID IN (" + tObj.params.selectedGroupIds + "))  AND ipA.PARENTNODE=oo.NAME " + criteria;
			 }else{
				tableAndCriteria = "  , ManagedObject mo, IpAddress ipA, SnmpInterface si where ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND mo.NAME=si.NAME  AND si.NAME in(select DISTINCT mo.NAME from ManagedObject mo inner join LOGICALGROUPTOINTERFACE lgd on lgd.MOID=mo.MOID inner join  LOGICALGROUP ON LOGICALGROUP.GROUPID=lgd.GROUPID WHERE LOGICALGROUP.GROUPID IN (" + tObj.params.selectedGroupIds + ")) " + criteria;
			 }
			}
			else{
				tableAndCriteria = " , ManagedObject mo, IpAddress ipA, SnmpInterface si where ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND mo.NAME=si.NAME ";
			}	
			}
			}

			
			break;

			
		case 26:
			tableAndCriteria = " , ManagedObject mo,OpManagerObject opm where mo.NAME=opm.NAME and ELEMENTID=mo.MOID and mo.STATUS!=5 ";
			break;

		case 27:
			tableAndCriteria = " , ManagedObject mo,OpManagerObject opm  where mo.NAME=opm.NAME and ELEMENTID=mo.MOID ";
			break;
		case 28: 
		    tableAndCriteria =" JOIN ManagedObject mo ON ELEMENTID=mo.MOID JOIN APDetails ap ON mo.NAME=ap.NAME JOIN OpManagerObject  ON mo.NAME=OpManagerObject.NAME";
		    if(tObj.params.logicalGroupId != 0 )
		      	tableAndCriteria += ReportUtil.getCategoryAndLogicalGroupBlockDev(tObj.params,"mo");
		    else if(tObj.params.bview != null || tObj.params.userName != null)
		    	tableAndCriteria += ReportUtil.getCategoryAndBVBlockForPs(tObj.params);		        
			tableAndCriteria += " WHERE CATEGORY='WirelessAccessPoint'";
			break;
		case 24:
			if(tObj.params.bview != null){
				tableAndCriteria = ",ManagedObject mo, InetService ins, OpManagerObject oo, GroupTable as GT where ELEMENTID=mo.MOID AND mo.NAME=ins.NAME AND mo.PARENTKEY=oo.NAME AND "+(tObj.params.category != null ? "oo.CATEGORY=?" : "oo.CATEGORY IN (SELECT cd.CATEGORYNAME FROM CategoryDefinition cd LEFT JOIN ParentCategory pc ON cd.CATEGORYID=pc.CATEGORYID WHERE (pc.PARENTNAME IN ('Server','DomainController') OR cd.CATEGORYNAME IN ('Server','DomainController'))) ")+" AND mo.PARENTKEY=GT.MEMBERNAME AND GT.NAME=? ";
			}
			
			else if(tObj.params.logicalGroupId != 0){
				if(tObj.params.name.equals("Web Servers by Availability"))
				{
				tableAndCriteria = " , ManagedObject mo,InetService ins,OpManagerObject oo where  ELEMENTID=mo.MOID AND mo.NAME=ins.NAME AND mo.PARENTKEY in (SELECT DISTINCT MO.NAME FROM MANAGEDOBJECT MO INNER JOIN LOGICALGROUPTODEVICE LGD ON LGD.MOID=MO.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID WHERE LG.GROUPID IN("+tObj.params.selectedGroupIds+"))and "+(tObj.params.category != null ? "oo.CATEGORY=?" : "oo.CATEGORY IN (SELECT cd.CATEGORYNAME FROM CategoryDefinition cd LEFT JOIN ParentCategory pc ON cd.CATEGORYID=pc.CATEGORYID WHERE (pc.PARENTNAME IN ('Server','DomainController') OR cd.CATEGORYNAME IN ('Server','DomainController'))) ");
				
				}
				else{
				tableAndCriteria = " , ManagedObject mo,InetService ins,OpManagerObject oo where  ELEMENTID=mo.MOID AND mo.NAME=ins.NAME AND mo.PARENTKEY=oo.NAME and "+((tObj.params.category != null ? "oo.CATEGORY=?" : "oo.CATEGORY IN (SELECT cd.CATEGORYNAME FROM CategoryDefinition cd LEFT JOIN ParentCategory pc ON cd.CATEGORYID=pc.CATEGORYID WHERE (pc.PARENTNAME IN ('Server','DomainController') OR cd.CATEGORYNAME IN ('Server','DomainController'))) "))+" and mo.parentkey in (SELECT DISTINCT MO.NAME FROM MANAGEDOBJECT MO INNER JOIN LOGICALGROUPTODEVICE LGD ON LGD.MOID=MO.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID WHERE LG.GROUPID IN("+tObj.params.selectedGroupIds+"))";
				}
			      }
			else if(tObj.params.userName != null){
			tableAndCriteria = ",ManagedObject mo, InetService ins, OpManagerObject oo, GroupTable as GT,BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa where ELEMENTID=mo.MOID AND mo.NAME=ins.NAME AND mo.PARENTKEY=oo.NAME AND "+(tObj.params.category != null ? "oo.CATEGORY=?" : "oo.CATEGORY IN (SELECT cd.CATEGORYNAME FROM CategoryDefinition cd LEFT JOIN ParentCategory pc ON cd.CATEGORYID=pc.CATEGORYID WHERE (pc.PARENTNAME IN ('Server','DomainController') OR cd.CATEGORYNAME IN ('Server','DomainController'))) ")+" AND mo.PARENTKEY=GT.MEMBERNAME AND GT.NAME=bv.GROUPNAME AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID AND aaa.NAME=? ";
			}else {
				tableAndCriteria = ",ManagedObject mo, InetService ins, OpManagerObject oo where ELEMENTID=mo.MOID AND mo.NAME=ins.NAME AND mo.PARENTKEY=oo.NAME AND "+(tObj.params.category != null ? "oo.CATEGORY=?" : "oo.CATEGORY IN (SELECT cd.CATEGORYNAME FROM CategoryDefinition cd LEFT JOIN ParentCategory pc ON cd.CATEGORYID=pc.CATEGORYID WHERE (pc.PARENTNAME IN ('Server','DomainController') OR cd.CATEGORYNAME IN ('Server','DomainController'))) ")+" ";
			}
			
			if(tObj.reportGroup!=null){
				tableAndCriteria += " AND mo.TYPE=? ";
			}
			break;
		case 55 :
			tableAndCriteria = "  , ManagedObject mo, LogicalGroup grp,LOGICALGROUPTODEVICE lg, OpManagerObject opm where ELEMENTID=mo.MOID AND mo.MOID =lg.MOID AND lg.GROUPID=grp.GROUPID AND opm.NAME=mo.NAME and lg.GROUPID in("+reportGroup.substring(0,reportGroup.indexOf("_group"))+")";			
			break;
			
		case 52:
			tableAndCriteria = " , ManagedObject mo,OpManagerObject opm, LOGICALGROUPTODEVICE lgd ,LOGICALGROUP lg where ELEMENTID=mo.MOID and lgd.MOID=mo.MOID AND mo.NAME=opm.NAME "+getInfrastructureSuffixWithPS(reportGroup)+" AND lgd.GROUPID=lg.GROUPID and lg.GROUPID in ("+additionalGroups[0]+")";
			break;
			
		case 53:
			{
            criteria = ((tObj!=null)&&(tObj.params!=null)&&(tObj.params.category!=null))?"AND oo.CATEGORY= ?":"";
			if(!tObj.params.groupSubCategory.equals("interface") && !tObj.params.groupSubCategory.equals("group"))
			tableAndCriteria = " , ManagedObject mo, IpAddress ipA, OpManagerObject oo, SnmpInterface si where ipA.PARENTNODE=oo.NAME "+criteria+"AND ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND oo.NAME IN(SELECT MO.NAME FROM MANAGEDOBJECT MO INNER JOIN LOGICALGROUPTODEVICE LGD ON LGD.MOID=MO.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID WHERE LG.GROUPID IN("+additionalGroups[0]+"))AND mo.NAME=si.NAME AND si.PHYSMEDIA in ("+wanInterfaceIds+")";	
                else
			tableAndCriteria = " , ManagedObject mo, IpAddress ipA, OpManagerObject oo, SnmpInterface si where ipA.PARENTNODE=oo.NAME "+criteria+"AND ELEMENTID=mo.MOID AND mo.NAME=ipA.NAME AND ipA.NAME IN(SELECT MO.NAME FROM MANAGEDOBJECT MO INNER JOIN LOGICALGROUPTOINTERFACE LGD ON LGD.MOID=MO.MOID INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID WHERE LG.GROUPID IN("+additionalGroups[0]+"))AND mo.NAME=si.NAME AND si.PHYSMEDIA in ("+wanInterfaceIds+")";
			}		
			break;
		case 54 :
				// the membership table depends on the type of the selected logical group
				String tableName="LOGICALGROUPTODEVICE";			
				if(LogicalGroupUtil.getInstance().getGroupType(additionalGroups[0]).equalsIgnoreCase("interface")){
				tableName="LOGICALGROUPTOINTERFACE";
				}else if(LogicalGroupUtil.getInstance().getGroupType(additionalGroups[0]).equalsIgnoreCase("group")){
				tableName="LOGICALGROUPTOSUBGROUP";
				}
				tableAndCriteria = " where ELEMENTID in (Select lg.MOID from  LogicalGroup grp,"+tableName+" lg where ELEMENTID=lg.MOID and lg.GROUPID=grp.GROUPID and grp.NAME= ? )";
			break;

		}
		if((customerId!=null) && !customerId.equals("0") && (tableAndCriteria!=null)){
			tableAndCriteria = tableAndCriteria + " AND mo.SITEID in (" + customerId + ")";
		}
		
		return tableAndCriteria;

	}

	
}
