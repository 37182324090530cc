package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.calvodex.opmanager.ipmi.IPMIUtil;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;
import com.calvodex.opmanager.server.sdn.ACIUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class APIDBUtil {

	public boolean isAuthorised(String  deviceName) throws Exception
	{
		// Matches when the current API user is mapped to a business view whose group holds the
		// device, either by its own name or by the PARENTNODE that IPAddress records for that
		// name. An interface or IP entry is therefore authorised through its parent device.
		String query="select distinct(GroupTable.MEMBERNAME) from GroupTable,BusinessViewDetails,USERTOBUSINESSVIEWMAPPINGS,AaaLogin where GroupTable.NAME=BusinessViewDetails.GROUPNAME AND BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID AND USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID=AaaLogin.LOGIN_ID AND AaaLogin.NAME=? AND ( GroupTable.MEMBERNAME=? OR GroupTable.MEMBERNAME=(SELECT PARENTNODE FROM IPAddress WHERE NAME=?))";
		java.sql.PreparedStatement ps=null;
		java.sql.ResultSet rs=null;
		boolean toRet=false;
		try
		{
			ps=ConnectionPool.getInstance().getPreparedStatement(query);
			ps.setString(1,APIUtil.getInstance().getUserName());
			ps.setString(2,deviceName);
			ps.setString(3,deviceName);
			rs=ps.executeQuery();
			if(rs.next()==true)
			{
				toRet=true;
			}

		}
		catch(Exception e)
		{
			throw new Exception(e);
		}
		finally
		{
			try
			{
				if(rs.getStatement()!=null)
				{
					rs.getStatement().close();
				}
				if(rs!=null)
				{
					rs.close();
				}
			}
			catch(Exception e)
			{
				throw new Exception(e);
			}
		}
		return toRet;
	}
	
	public boolean isBVAuthorised(String bvName) throws Exception
	{
		return isBVAuthorised(bvName,null);
	}
	
	public boolean isBVAuthorised(String bvName,String userName) throws Exception
	{
		java.sql.PreparedStatement preparedStatment = null;
		if(userName == null){
			userName = APIUtil.getInstance().getUserName();
		}
		String query="SELECT distinct(GroupName) FROM BusinessViewDetails inner join GroupTable on GroupTable.NAME=BusinessViewDetails.GROUPNAME "
				+ "inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID "
				+ "inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? and GroupName = ?";    
		query += BusinessViewUtil.getInstance().getCentralBVSkipWhereClause();
		java.sql.ResultSet rs=null;
		boolean toRet=false;
		try
		{
			preparedStatment = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			preparedStatment.setString(1,userName);
			// Names are normalised to the group form before binding. For example,
			// "Core_bview.netmap" becomes "Core_bv", "Core" becomes "Core_bv", and any name
			// already containing "_bv" stays as it is.
			if(!"".equals(bvName.trim()) && bvName !=null){
				if(bvName.contains("_bview.netmap")){
					bvName = bvName.replaceAll("_bview.netmap", "_bv");
				}else if(!bvName.contains("_bv")){
					bvName = bvName+"_bv";
				}
				preparedStatment.setString(2,bvName);
			}
			rs=preparedStatment.executeQuery();
			if(rs.next()==true)
			{
				toRet=true;
			}

		}
		catch(Exception e)
		{
			throw new Exception(e);
		}
		finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, preparedStatment);	
		}
		return toRet;
	}
	
	public HashMap getAllCredentialsForDevice(OpManagerObject obj) throws DataAccessException{
		return  getAllCredentialsForDevice(obj,true);
	}
	
	/**
	 * Builds the credential choices for a device. Each credential is a Properties holding
	 * credentialName, type and checked, grouped into per-kind lists under the map keys read by
	 * callers.
	 */
	public HashMap getAllCredentialsForDevice(OpManagerObject obj,boolean isOPMModuleEnabled) throws DataAccessException
	{
		HashMap credMap=new HashMap();
		FillCredentialDetails fillCredDetails=new FillCredentialDetails();
		SelectQuery credentialManRow = new SelectQueryImpl(new Table("CredentialManager"));
		credentialManRow.addSelectColumn(new Column("CredentialManager", "*"));
		DataObject credDO = DataAccess.get(credentialManRow);

		List snmpVec=new ArrayList();
		List cliVec=new ArrayList();
		List winVec=new ArrayList();
		List vmwareVec=new ArrayList();
		List citrixVec=new ArrayList();
		List nutanixVec=new ArrayList();
		List ipmiVec=new ArrayList();
		List aciVec=new ArrayList();
		List ucsVec=new ArrayList();
		Properties prop;				

		long moid = obj.getMoID();
		boolean displayCitrix=Boolean.FALSE;
		boolean displayVMware=Boolean.FALSE;
		boolean displayNutanix = Boolean.FALSE;
		boolean displayACI = Boolean.FALSE;
		boolean displayUCS = Boolean.FALSE;
		boolean displayIPMI = Boolean.FALSE;
		
		String[] credArray=fillCredDetails.getAssociatedMappingCredentials(moid);
		ArrayList<String> credList = CredentialsUtil.getInstance().getCredentialsListBasedOnModule(isOPMModuleEnabled);

		for (Iterator<Row> ite = credDO.getRows("CredentialManager"); ite.hasNext();)
		{
			prop=new Properties();
			Row credrow=ite.next();
			String credentialName=(String)credrow.getOriginalValue("CREDENTIALNAME");
			String type=(String)credrow.getOriginalValue("TYPE");
			// A RESTAPI credential takes its model as its type. It is then filtered and grouped
			// under that model, and the model is also the "type" shown.
			if(type.equals("RESTAPI")){
				Map<String,Object> restCredMap = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(credentialName);
				type = (String)restCredMap.get("model");
			}

			// Types outside the module's credential list are skipped entirely. They never reach a
			// list or set a display flag.
			if(!credList.contains(type)){
				continue;
			}

			
			prop.setProperty("credentialName",credentialName);
			prop.setProperty("type",type);
			prop.setProperty("checked","");

			// The entry is marked "checked" when the device's associated credential names contain
			// it. The match is trimmed and case-insensitive, and duplicates in credArray only set
			// the same value again.
			for(int i=0;i<credArray.length;i++){
				if(credArray[i].trim().equalsIgnoreCase(credentialName.trim())){
					prop.setProperty("checked","checked");
				}
			}

			if((type.equalsIgnoreCase("SNMP v1/v2")) ||(type.equalsIgnoreCase("SNMP v3"))){
				snmpVec.add(prop);
			}
			else if((type.equalsIgnoreCase("Windows")) && (!OpmCommonUtil.isResourceLocalHost(obj.getName()))){
				winVec.add(prop);
			}
			else if(type.equalsIgnoreCase("LINUX")){
				cliVec.add(prop);
			}
			else if(type.equalsIgnoreCase("VMware")){
				vmwareVec.add(prop);
				displayVMware=Boolean.TRUE;
			}
			else if (type.equalsIgnoreCase("Citrix")) {
				citrixVec.add(prop);
				displayCitrix =Boolean.TRUE;
			
			}
			else if (type.equals(NutanixConstants.nutanix_CRED_TYPE)){
				nutanixVec.add(prop);
				displayNutanix = Boolean.TRUE;}
			else if(type.equals("ACI")){
				aciVec.add(prop);
				displayACI = Boolean.TRUE;
			}
			else if(type.equalsIgnoreCase("ucs")){
				ucsVec.add(prop);
				displayUCS = Boolean.TRUE;
			}
			else if(type.equalsIgnoreCase(IPMIConstants.ipmi_CATEGORY)){
				ipmiVec.add(prop);
				displayIPMI = Boolean.TRUE;
			}
		}
		
        obj.getVirtualType();
        // Every display flag starts as "FALSE". Each is switched to "TRUE" below only when a
        // credential of that kind was collected.
        credMap.put("todisplayCitrix", "FALSE");
        credMap.put("todisplayVMWare", "FALSE");	
        credMap.put("todisplayNutanix", "FALSE");
        credMap.put("todisplayACI", "FALSE");
        credMap.put("todisplayUCS", "FALSE");
        credMap.put("todisplayIPMI", "FALSE");
        
        String deviceType = obj.getType();
        
        // IPMI device types return early with just the IPMI credentials (when any exist) and SNMP.
        // They never get a "toDisplay" key or the virtualisation lists.
        if(IPMIUtil.ipmiDeviceTypes.contains(deviceType)){
        	if(displayIPMI){
            	credMap.put("todisplayIPMI", "TRUE");
            	credMap.put("ipmiCredentials",ipmiVec);
            }
            credMap.put("snmp", snmpVec);
            return credMap;
        }
		
		// ACI objects return early, and only when at least one ACI credential passed the filter.
		// They get the WMI, ACI and SNMP lists.
		if(displayACI && ACIUtil.getInstance().isACIObject(obj)){
			credMap.put("toDisplay", "wmi");
			credMap.put("wmiCredentials",winVec);
			credMap.put("todisplayACI", "TRUE");
			credMap.put("aciCredentials", aciVec);
			credMap.put("snmp", snmpVec);
			return credMap;
		}
		
		Long vendorID = obj.getVendorID();
        String hrType = HostResourceAPI.getInstance().getHRType(deviceType,vendorID);
        // Unknown and Nutanix types offer both WMI and CLI credentials. Other types get the list
        // matching their host-resource type. If the type is neither "wmi" nor "cli", no
        // "toDisplay" key is set.
        if(deviceType.equalsIgnoreCase("unknown") || deviceType.equals(NutanixConstants.nutanix_CLUSTER_MOTYPE) || deviceType.equals(NutanixConstants.nutanix_HOST_MOTYPE)|| deviceType.equals(NutanixConstants.nutanix_VM_MOTYPE))
        {
            credMap.put("toDisplay", "all");
            credMap.put("wmiCredentials",winVec);
            credMap.put("cliCredentials",cliVec);
        }
        else
        {
            if(hrType.equalsIgnoreCase("wmi"))
            {
                credMap.put("toDisplay", "wmi");
                credMap.put("wmiCredentials",winVec);
            }
            else if(hrType.equalsIgnoreCase("cli"))
            {
                credMap.put("toDisplay", "cli");
                credMap.put("cliCredentials",cliVec);
            }
		}
		if(displayVMware)
        {
			credMap.put("todisplayVMWare", "TRUE");
			credMap.put("vmwareCredentials",vmwareVec);		            
		}
		if(displayCitrix)
        {
			credMap.put("todisplayCitrix", "TRUE");
			credMap.put("citrixCredentials",citrixVec);		            
		}
		if(displayNutanix){
			credMap.put("todisplayNutanix", "TRUE");
			credMap.put("nutanixCredentials",nutanixVec);
		}
		if(displayUCS){
			credMap.put("todisplayUCS", "TRUE");
			credMap.put("ucsCredentials",ucsVec);
		}
		// "snmp" is present on every return path, even when the list is empty.
		credMap.put("snmp", snmpVec);

		return credMap;
    }
	
	 /**
	  * Maps each GRAPHID (as Long) to its NAME for the device's polled data. If an ID repeats, the
	  * row last in NAME order wins. On error the stack trace is printed and whatever was read so
	  * far is returned.
	  */
	 public Properties getGraphIDSAssociatedWithAgent(String deviceName)
	    {
	        Properties names = new Properties();
	        StringBuffer sql = new StringBuffer("select NAME,GRAPHID from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID = PolledData.ID and PolledData.AGENT = ?");
	        sql.append(" order by NAME ");
	        ResultSet rs = null;
	        PreparedStatement stmt =null;
	        try {
	        	stmt =ConnectionPool.getInstance().getPreparedStatement(sql.toString());
	        	stmt.setString(1, deviceName);
	            rs=getResultSet(stmt);
	            while (rs.next()) {
	                String name = rs.getString(1);
	                long id = rs.getLong(2);
	                names.put(new Long(id), name);
	            }
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        } finally {
	            try
	            {
	                if(rs != null)
	                {
	                    rs.close();
	                }
	            } catch(Exception e) {}
	            if (stmt != null) {
	            	try{
		                stmt.close();
	            	} catch(Exception ex)  {
	            		ex.printStackTrace();
	            	}
	            }
	        }
	        return names;
	    }
	    
	    /**
	     * Returns the category ID of the first matching row. It returns -1 when the device has no
	     * matching category or when the lookup fails.
	     */
	    public long getCategoryID(String deviceName) {
	        String categoryQry = "select CATEGORYID from OpManagerObject o,CategoryDefinition c  where name = ? and o.category=c.CATEGORYNAME ";
	        ResultSet rs = null;
	        long categoryID = -1;
	        PreparedStatement stmt = null;
	        try {
	        	stmt=ConnectionPool.getInstance().getPreparedStatement(categoryQry);
	        	stmt.setString(1, deviceName);
	        	rs=getResultSet(stmt);
	            if(rs.next()){
	                categoryID = rs.getLong(1);
	            }
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	        } finally {
	            try  {if(rs != null){
	                rs.close();
	            }}catch(Exception e){}
	            if(stmt != null) 
	            {
	            	try {
						stmt.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
	            }
	        }
	        return categoryID;
	    }

		/**
		 * The shorter overloads default to no virtual type, all flags false and an empty protocol
		 * name.
		 */
		public Map getVendorGraphs(Long vendorid,Properties graphProps) throws Exception{
			return getVendorGraphs(vendorid,graphProps,null);
		}
		
		public Map getVendorGraphs(Long vendorid,Properties graphProps,String virtualType) throws Exception{
			return getVendorGraphs(vendorid,graphProps,virtualType,false,false);
		}
				
		public Map getVendorGraphs(Long vendorid,Properties graphProps,String virtualType,boolean excludeCustomForVendorMonitors) throws Exception{
			return getVendorGraphs(vendorid,graphProps,virtualType,excludeCustomForVendorMonitors,false);
		}
		
		public Map getVendorGraphs(Long vendorid,Properties graphProps,String virtualType,boolean excludeCustomForVendorMonitors,boolean isFromTemplate) throws Exception{
			return getVendorGraphs(vendorid,graphProps,virtualType,excludeCustomForVendorMonitors,isFromTemplate,Boolean.FALSE.booleanValue());
		}
		
		public Map getVendorGraphs(Long vendorid,Properties graphProps,String virtualType,boolean excludeCustomForVendorMonitors,boolean isFromTemplate,boolean isMonitorProfile) throws Exception
		{
			return getVendorGraphs(vendorid,graphProps,virtualType,excludeCustomForVendorMonitors,isFromTemplate,isMonitorProfile,"");
		}
		
		/**
		 * Groups vendor graphs by localised sub-category name. The TreeMap keeps the groups sorted
		 * by that name.
		 */
		public Map getVendorGraphs(Long vendorid,Properties graphProps,String virtualType,boolean excludeCustomForVendorMonitors,boolean isFromTemplate,boolean isMonitorProfile,String protocolName) throws Exception
		{
			Map toRet = new TreeMap();
			SelectQuery sq=new SelectQueryImpl(new Table("VENDORGRAPHDETAILS"));
			sq.addSelectColumn(new Column("VENDORGRAPHDETAILS", "*"));
			sq.addSelectColumn(new Column("GRAPHDETAILS", "*"));
			sq.addSelectColumn(new Column("VENDORSUBCATEGORYDETAILS", "*"));
			sq.addSelectColumn(new Column("POLLDATATEMPLATE", "*"));
			sq.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
			sq.addSelectColumn(new Column("THRESHOLDTEMPLATE", "*"));			
			sq.addSelectColumn(new Column("CustomGraph", "*"));
			sq.addJoin(new Join("VENDORGRAPHDETAILS", "GRAPHDETAILS", new String[] {"GRAPHID"}, new String[] {"GRAPHID"}, 2));
			sq.addJoin(new Join("GRAPHDETAILS", "POLLDATATEMPLATE", new String[] {"GRAPHID"}, new String[] {"GRAPHID"}, 2));
			sq.addJoin(new Join("POLLDATATEMPLATE", "PROTOCOLDETAILS", new String[] {"PROTOCOLID"}, new String[] {"PROTOCOLID"}, 1));			
			sq.addJoin(new Join("GRAPHDETAILS", "THRESHOLDTEMPLATE", new String[] {"GRAPHID"}, new String[] {"GRAPHID"}, 1));
            sq.addJoin(new Join("GRAPHDETAILS", "CustomGraph", new String[] {"GRAPHID"}, new String[] {"GRAPHID"}, 1));
			sq.addJoin(new Join("GRAPHDETAILS", "VENDORSUBCATEGORYDETAILS", new String[] {"GRAPHID"}, new String[] {"GRAPHID"}, 1));
			Criteria condition = new Criteria();
			
			
			if(virtualType != null){
				condition= getCriteriaForVirtualType(virtualType,vendorid);
			} else {
				condition = new Criteria(new Column("VENDORGRAPHDETAILS", "VENDORID"),vendorid,0);
			}
			// The protocol filter applies only to monitor profiles and only when a protocol name
			// is given.
			if (isMonitorProfile && !"".equals(protocolName)) {
				condition = condition.and(new Criteria(new Column("PROTOCOLDETAILS","PROTOCOLNAME"),protocolName,0));
			}
			sq.setCriteria(condition);
			Row subRow = null;
			String subCategoryName = null;
			String protocol = null;
			List monitorsList = null;
			DataObject devToGraphDO = DataAccess.get(sq);
			for(Iterator rowData = devToGraphDO.getRows("GRAPHDETAILS");rowData.hasNext();){
				Properties prp = new Properties();
				Row row = (Row) rowData.next();
				prp = populateGraphInfo(row);
				Row protocolRow = new Row("PROTOCOLDETAILS");
				protocolRow.set("PROTOCOLID",row.get("PROTOCOLID"));
				protocolRow = devToGraphDO.getFirstRow("PROTOCOLDETAILS", protocolRow);
				protocol = (String)protocolRow.get("PROTOCOLNAME");
				// WMI and VIWMI graphs are dropped when the server's os.name lacks "win". When a
				// virtual type is given and the call comes from a template, only graphs whose
				// protocol is in VIRTUAL_PROTOCOLS are kept.
				if((System.getProperty("os.name").toLowerCase().indexOf("win") == -1 && (protocol.equals("WMI") || protocol.equals("VIWMI"))) || (virtualType !=null && isFromTemplate && !GraphInfoDBUtil.VIRTUAL_PROTOCOLS.contains(protocol))){
					continue;
				}
				prp.setProperty(GraphConstants.PROTOCOLNAME,protocol);
				Long graphTypeID = (Long)prp.get("GRAPHTYPEID");	
				Row pollRow = new Row("POLLDATATEMPLATE");
				pollRow.set("GRAPHID", row.get("GRAPHID"));
				// graphProps is keyed by GRAPHID; a present key marks the graph as selected.
				if(graphProps.containsKey(row.get("GRAPHID"))){
					prp.setProperty("isSelected","true");
				} else {
					prp.setProperty("isSelected","false");
				}
				boolean isCustomGraph = false;
				if(devToGraphDO.getRow("CustomGraph", row)!=null) {
					prp.setProperty("isCustomGraph","true");
					isCustomGraph = true;
				}else {
					prp.setProperty("isCustomGraph","false");
				}
				pollRow = devToGraphDO.getFirstRow("POLLDATATEMPLATE", pollRow);
				Row thresholdTempRow = devToGraphDO.getRow("THRESHOLDTEMPLATE",row);				
				// Threshold state comes from the template only for monitor profiles; everywhere
				// else it is reported as "false".
				if(isMonitorProfile && thresholdTempRow!=null){
					prp.setProperty("thresholdEnabled", thresholdTempRow.get("THRESHOLDENABLED").toString());
				}
				else{
					prp.setProperty("thresholdEnabled", "false");
				}
				populatePollDataTemplateInfo(prp,pollRow,isMonitorProfile);
				subRow = devToGraphDO.getRow("VENDORSUBCATEGORYDETAILS", row);
				// Graphs without a sub-category fall under "WMI Monitors" for the WMI protocol and
				// under "Vendor Monitors" otherwise.
				subCategoryName = (subRow!= null) ? subRow.get("SUBCATEGORYNAME").toString() :  (protocol.equals("WMI") ? NmsUtil.GetString("WMI Monitors") : NmsUtil.GetString("Vendor Monitors"));
				// When requested, custom graphs are left out of the "Vendor Monitors" group.
				if(excludeCustomForVendorMonitors &&  subCategoryName.equals(NmsUtil.GetString("Vendor Monitors")) && isCustomGraph) {
					continue;
				}
				// Groups are created lazily on the first graph of each sub-category. In
				// monitor-profile mode the "VMware-Datastore Monitors" group is never created, so
				// every graph of that sub-category is skipped.
				if((monitorsList = (List)toRet.get(NmsUtil.GetString(subCategoryName))) == null){
					if(isMonitorProfile == true && "VMware-Datastore Monitors".equals(subCategoryName)){ //skip VMware Datastore Monitors
						continue;
					}else{
						toRet.put(NmsUtil.GetString(subCategoryName), monitorsList = new ArrayList());
					}
				}
				monitorsList.add(prp);
			}
			return toRet;
		}
		
		/**
		 * Defaults the last flag to false.
		 */
		public Map getStandardGraphs(Long catID,String vendorName,Properties graphProps)throws Exception 
		{
			return getStandardGraphs(catID, vendorName, graphProps, Boolean.FALSE.booleanValue());
		}

}
