package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.DevicePackageUtil;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.opmanager.server.sdn.ACIUtil;
import com.me.opmanager.server.util.DeviceSnapShotDialsHandler;
import com.me.opstor.utils.SANUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class APIDBUtil
{

    public Map getVendorMonitors(HttpServletRequest request)
    {
    	Map venMap = new HashMap();
    	GraphInfoDBUtil graphDBUtil = GraphInfoDBUtil.getInstance();
    	try
    	{     		
            String vendorName =  (String)request.getParameter("vendor");
            String categoryName = (String)request.getParameter("category");
            String parentCategory = CategoryHandler.getInstance().getParentCategory(categoryName).trim();		
            parentCategory = parentCategory == null ? categoryName : parentCategory;
    		// The category ID is taken from the parent category, so a sub-category gets its
    		// parent's standard graphs.
    		long categoryID = CategoryHandler.getInstance().getCategoryID(parentCategory);    		
    		Long vendorID = graphDBUtil.getVendorID(vendorName);
    		String isVirtualTemp = (String) request.getParameter("isVirtualTemp");
            String templatename = (String) request.getParameter("templatename");
            boolean isMonitorProfile = "true".equalsIgnoreCase(request.getParameter("isMonitorProfile"));
            Properties prop = new Properties();
    		if(request.getParameter("graphID") != null)
    		{
    		    String[] graphIDs = ((String)request.getParameter("graphID")).split(",");
    		    Long[] idArr = new Long[graphIDs.length]; 
    		    int i =0; 
    		    for(String graphID : graphIDs)
    		    {
    		        // A non-numeric or empty part, as in "12,,15", throws here. The catch below
    		        // then returns an empty map. "12,15" gives [12, 15].
    		        idArr[i] = Long.valueOf(graphID);
    		        i++;
    		    }    		    
    		    prop = graphDBUtil.getGraphMap(idArr);
    		}
            // A virtual template with a name takes precedence over the storage and monitor-profile
            // branches.
            if( isVirtualTemp != null && isVirtualTemp.equalsIgnoreCase("true") && templatename != null && !"".equals(templatename)) {
            	venMap = getVendorGraphs(vendorID, prop, templatename,true,true,isMonitorProfile);
            }
            else if(SANUtil.storageTypes.contains(categoryName.toLowerCase())){
				venMap = new SANUtil().getStorageTemplateGraphs(prop, templatename, isMonitorProfile);
            }
            else if(isMonitorProfile && (vendorName.equals("VMware") || vendorName.equals("Nutanix") || vendorName.equals("Citrix Systems, Inc."))){
            	String protocol = vendorName.equals("VMware") ? "VIWebService" : vendorName.equals("Nutanix") ? "PrismAPI" : vendorName.equals("Citrix Systems, Inc.") ? "XenService" : "";
            	venMap = getVendorGraphs(vendorID, prop, null,true,true,isMonitorProfile,protocol);
            }
            else{
            	venMap = getVendorGraphs(vendorID, prop, null,true,true,isMonitorProfile);
                // For Cisco monitor profiles outside a UCS category, the UCS group is dropped.
                if(isMonitorProfile && vendorName.indexOf("Cisco") != -1 && categoryName.indexOf("UCS") == -1) {
                	venMap.remove("UCS Monitors");
                }
            	Map stdMap = getStandardGraphs(Long.valueOf(categoryID), vendorName, prop,isMonitorProfile);
            	Map customGraphsMap = getCustomGraphsForVendor(prop,vendorName,isMonitorProfile);
        		// Standard and then custom graphs are merged last, so a group with the same name
        		// replaces the vendor's group.
        		venMap.putAll(stdMap);
            	venMap.putAll(customGraphsMap);
            }
            // VPN Monitors stay only when no template name is given and the parent category is
            // Firewall. Every other branch drops them, including the virtual and storage ones.
            if(templatename == null && "Firewall".equalsIgnoreCase(parentCategory)) {
			}else {
				venMap.remove("VPN Monitors");
			}
            String typeId = request.getParameter("typeID");
            if(typeId != null)
            {
                
                // A typeID that is not a number throws here, after venMap is built. The map is
                // then returned without showDial marks.
                long deviceTypeId = Long.parseLong(typeId);
                Iterator itr = venMap.keySet().iterator();
                while(itr.hasNext())
                {
                    // Each value of venMap must be a List of Properties for
                    // checkSnapshotDialGraphs.
                    List graphList = (List)venMap.get(itr.next());
                    checkSnapshotDialGraphs(graphList,Long.valueOf(deviceTypeId));
                }
            }
    	}
    	catch(Exception e)
    	{
    		// Errors are only printed, and the caller gets venMap in whatever state it reached.
    		e.printStackTrace();
    	}
		return venMap;
    }
    
    public int addNewVendor(String name)
    {
    	try
    	{
    		Long vendorID = GraphInfoDBUtil.getInstance().getVendorID(name);
    		if(vendorID != null)
    		{
    			// 3048 is returned both for an existing vendor and for a failure, and 0 for a new
    			// vendor.
    			return 3048;
    		}
    		GraphInfoDBUtil.getInstance().addNewVendor(name);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return 3048;
    	}
    	return 0;
    }
    
    
	/**
	 * This method is used to edit Device type properties based on the parameters from Edit Device form.
	 * 
	 */
	
	public int editDeviceTemplate(HttpServletRequest request)
	{	
        boolean isDone = false;
        String deviceType = request.getParameter("deviceType");
        int returncode = 0;
        try{
			long typeID = DevicePackageHandler.getInstance().getDeviceTemplateID(deviceType);
            DataObject devDo = getDevicePackData(Long.valueOf(typeID)) ;
            List<Long> existGraphIDList = new ArrayList<>();
            
            Iterator excIte = devDo.getRows("DevicePackageToGraph");
            while( excIte.hasNext())
			{
			    Row excSerRow = (Row)excIte.next();
			    Long graphID = (Long)excSerRow.get("GRAPHID");
			    existGraphIDList.add(graphID);
			}
            String graphIDs = request.getParameter("graphID");
            List<Long> currentGraphIDList = new ArrayList<>();
            if(graphIDs != null && graphIDs.length() > 0) {
                for (String graphID : graphIDs.split(",")) {
                    // Custom graph entries are not numeric and would make Long.valueOf throw. They
                    // are left out of the kept-link list here.
                    if(!graphID.contains("custGraph")) { 
                        currentGraphIDList.add(Long.valueOf(graphID));
                    }
                }
            }

            Row devPackRow = devDo.getRow("DevicePackage");
            boolean isDPRowUpdated = false;
            if(request.getParameter("IconName") != null){
                devPackRow.set("ICONNAME", request.getParameter("IconName"));
                isDPRowUpdated = true;
		    }
			if(request.getParameter("pingInterval") != null)
            {
            	devPackRow.set("PINGINTERVAL", Long.parseLong(request.getParameter("pingInterval")));
            	isDPRowUpdated = true;
            }
			if(isDPRowUpdated) {
			    devDo.updateRow(devPackRow);
			}
            if(request.getParameter("category") != null){
                Row catRow = devDo.getRow("DevicePackageToCategory");
                Long oldCategoryID =  (Long) catRow.get("CATEGORYID");
                Long newCategoryID =  DevicePackageHandler.getInstance().getCatID(request.getParameter("category"));

                ArrayList<Long> catIds = DevicePackageHandler.getInstance().getCategoryIDs(CategoryHandler.SKIP_CATEGORY_UPDATE.toArray(new String[CategoryHandler.SKIP_CATEGORY_UPDATE.size()]));
                // Category change is not allowed for SDN device types or categories listed to skip
                if(!oldCategoryID.equals(newCategoryID) && (ACIUtil.getInstance().isSDNDT(deviceType) || (!catIds.isEmpty() && (catIds.contains(oldCategoryID) || catIds.contains(newCategoryID))))){
		    		// Returning here skips DataAccess.update, so nothing is saved. isDone stays
		    		// false, so the finally block audits a failure and the caller gets -1.
		    		return -1;
                }

                if(catRow != null){
                    catRow.set("DEVICETYPEID", devPackRow.get("DEVICETYPEID"));
                    catRow.set("CATEGORYID",newCategoryID);
                    devDo.updateRow(catRow);
		    	}
		    	else{
                    Row newcatRow = new Row("DevicePackageToCategory");
		    		newcatRow.set("DEVICETYPEID", devPackRow.get("DEVICETYPEID"));
		    		newcatRow.set("CATEGORYID",newCategoryID);
		    		devDo.addRow(newcatRow);
		    	}		    	
		    }
            Long vendorID = null;
		    if(request.getParameter("vendor") != null ){
		    	Row venRow = devDo.getRow("DevicePackageToVendor");
		    	String vendorName = request.getParameter("vendor");
	    		if(vendorName != null)
	        	{
	        		// An unknown vendor name is created so that the link row always gets an ID.
	        		vendorID = GraphInfoDBUtil.getInstance().getVendorID(vendorName);
	        		if(vendorID == null)
	        		{
	        			vendorID = GraphInfoDBUtil.getInstance().addNewVendor(vendorName);
	        		}
	        	}			        
		    	if (venRow != null){
		    		venRow.set("DEVICETYPEID", devPackRow.get("DEVICETYPEID"));		    	
		        	venRow.set("VENDORID", vendorID);
		        	devDo.updateRow(venRow);
		    	}
		    	else{
		    		venRow = new Row("DevicePackageToVendor");
		    		venRow.set("DEVICETYPEID", devPackRow.get("DEVICETYPEID"));		    		
		    		venRow.set("VENDORID", vendorID);
		    		devDo.addRow(venRow);
		    	}
		    }	    
            UniqueValueHolder uq = new UniqueValueHolder();
            uq.setTableName("DeviceTypeToSysOID");
            uq.setGeneratorName("DeviceTypeToSysOID.ID");
            uq.setValue(devPackRow.get("DEVICETYPEID"));
            uq.setGenerated(true);
            addDeviceTypeToSysOID(request,devDo,uq);
    		List<String> idList = addDeviceTypeToGraphs(request,devDo,devPackRow.get("DEVICETYPEID"),vendorID);
            devDo = DataAccess.update(devDo); 
            // existGraphIDList was read before any change to devDo, so it reflects the stored
            // links. It is only reduced here, after the update, so newly written links are never
            // deletion candidates.
            if (!currentGraphIDList.isEmpty()) {
            	existGraphIDList.removeAll(currentGraphIDList);
            }
			// REST API graphs of SDN device types are never sent back by the form, so they are
			// kept out of the delete set.
			if(ACIUtil.getInstance().isSDNDT(deviceType)) {
			    List<Long> restAPIGraphIDList = ACIUtil.getInstance().getRESTAPIGraphIDs(deviceType);
			    if (!restAPIGraphIDList.isEmpty()) {
                    existGraphIDList.removeAll(restAPIGraphIDList);
                }
			}
			// existGraphIDList now holds the graph links that existed before this edit but were
			// not submitted, so only those rows are deleted for this device type. If no numeric
			// graph IDs were submitted, every earlier link except SDN REST API graphs is removed.
			Criteria cr = new Criteria(new Column("DevicePackageToGraph","GRAPHID") , existGraphIDList.toArray(),8).and(new Column("DevicePackageToGraph","DEVICETYPEID"),Long.valueOf(typeID),0);
			DataAccess.delete("DevicePackageToGraph",cr);
    		String[] strArr = (String[])idList.toArray(new String[idList.size()]);
    		ArrayList<Properties> monProps = DevicePackageHandler.getInstance().getMonitorProps(strArr);
            addDeviceTypeToThresholds(request,devDo,monProps);
            addSnapShotDialGraphs(request,(Long)devPackRow.get("DEVICETYPEID"));
			// Runs only after all writes above succeeded.
			DBServer.filterList.refreshOIDData();
			isDone = true;
        }
        catch(Exception e){
            isDone = false;
			e.printStackTrace();
			returncode = 3045;
			// The finally block still runs and audits the failure before 3045 is returned.
			return 3045;
		} finally {
            // The audit runs on every exit path, including the early -1 and the 3045 returns.
            // Audit errors are swallowed so they cannot change the result.
            try {
                Map auditOperations = OpManagerServerUtil.auditOperations;
                if(isDone) {
                    String desc = MessageFormat.format(NmsUtil.GetString("webclient.audit.editDT.success"), deviceType);
                    AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.editdt"), desc, 3, null);
                }
                else {
                    String desc = MessageFormat.format(NmsUtil.GetString("webclient.audit.editDT.fail"), deviceType);
                    AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.editdt"), desc, 3, null);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only the successful path reaches this line, so it returns 3041.
        return (isDone) ? 3041 : returncode;
	}

	/**
	 * Brings the snapshot dials for the device type in line with dialArray. Existing dials that
	 * are submitted are kept, submitted ones are added and the rest are removed. For example,
	 * existing [5, 7] and "7,9" give delete [5] and add [9]. An empty or missing dialArray removes
	 * every dial. Returns false on any error.
	 */
	private boolean addSnapShotDialGraphs(HttpServletRequest request,Long devTypeId)
    {
        try
        {
            List<Long> dialGraphIds = DeviceSnapShotDialsHandler.getInstance().getGraphIds(devTypeId);
            String dialArray  = request.getParameter("dialArray");
            List<Long> tobeAddedGraph = new ArrayList<>();
            List<Long> tobeDeletedGraph = new ArrayList<>();
            if(dialArray != null && !dialArray.equals(""))
            {
                String[] dialIds = dialArray.split(",");
                tobeDeletedGraph = dialGraphIds;
                for(String graphId : dialIds){
                    Long graphID = -1L;
                    // Custom graph entries carry the graph name after the first underscore, so the
                    // ID is looked up by name.
                    if(graphId.contains("custGraph")){
                        String graphName = graphId.split("_")[1];
                        graphID = DevicePackageHandler.getInstance().getGraphID(graphName);
                    }else{
                        graphID = Long.parseLong(graphId);
                    }
                    if(dialGraphIds != null && dialGraphIds.contains(graphID)){
                        // graphID is a Long, so this removes by value rather than by index.
                        tobeDeletedGraph.remove(graphID);
                    }else {
                        tobeAddedGraph.add(graphID);
                    }
                }
            } else if(dialGraphIds != null && !dialGraphIds.isEmpty()){
                tobeDeletedGraph = dialGraphIds;
            }
            if(tobeDeletedGraph != null && !tobeDeletedGraph.isEmpty())
            {
                DeviceSnapShotDialsHandler.getInstance().removeAll(devTypeId, tobeDeletedGraph.toArray(new Long[tobeDeletedGraph.size()]));
            }
            if(tobeAddedGraph != null && !tobeAddedGraph.isEmpty())
            {
                DeviceSnapShotDialsHandler.getInstance().addAll(devTypeId, tobeAddedGraph.toArray(new Long[tobeAddedGraph.size()]));
            }
        }
        catch (Exception x)
        {
            x.printStackTrace();
            return false;
        }
        return true;
    }

	/**
	 * To view the DeviceTemplate
	 * @param typeName - type name of the device
	 * @return - Properties
	 */
	public Properties viewDeviceTemplate(String typeName)
	{
		Properties prop = new Properties();
        Long deviceTypeID = null;
		String deviceType = null;
		try {
			deviceTypeID = DevicePackageHandler.getInstance().getDeviceTemplateID(typeName);
			DataObject devDo = getDevicePackData(deviceTypeID) ;
			if(deviceTypeID != null) { 
				prop.put("typeID",deviceTypeID);
			}
            Row devPackRow = devDo.getRow("DevicePackage");
            deviceType = (String)devPackRow.get("DEVICETYPE");
            prop.put("deviceType", deviceType);
            prop.put("deviceImg",(String)devPackRow.get("ICONNAME"));
            prop.put("monInterval",(Long)devPackRow.get("PINGINTERVAL"));
            Row catRow = devDo.getRow("DevicePackageToCategory");            
            if(catRow != null)
                {
                Long catID = (Long)catRow.get("CATEGORYID");
                String categoryName = CategoryHandler.getInstance().getCategoryName(catID);
                prop.put("categoryName", categoryName);
                }            
            String vendorName = null;
            Row venRow = devDo.getRow("DevicePackageToVendor");
            if(venRow != null){            	
                Long vendorID = (Long)venRow.get("VENDORID");                
                vendorName = DevicePackageHandler.getInstance().getVendorName(vendorID);
                prop.put("vendorName",vendorName);
            }            
            prop.put("vendorList",GraphInfoDBUtil.getInstance().getAllVendorDetails());
            // Only SysOID rows related to this device package row are read.
            Iterator<Row> it = devDo.getRows("DeviceTypeToSysOID",devPackRow);
            ArrayList oidList = new ArrayList();
            Map mainOidvsRuleMap = new HashMap();
            while(it.hasNext()){
                Row row = it.next();
                Object sysOidId = row.get("ID");
                String sysID = (String)row.get("SYSOID");
                oidList.add(sysID);
                DataObject dObj = DevicePackageHandler.getInstance().getOldSysOIDRule(sysOidId);
                // Each sysOID maps to its own rule list, so duplicate sysOIDs keep only the last
                // rule list.
                mainOidvsRuleMap.put(sysID, (ArrayList) setRulesList(dObj));
            }
            prop.put("sysOID",oidList);
            prop.put("oidNewArrayString",mainOidvsRuleMap);
            Row nonMoTypeRow =  devDo.getRow("NonMODeviceType",devPackRow);
            String classification = null;
            String entityType = null;
            if(nonMoTypeRow != null)
                {
                classification = (String)nonMoTypeRow.get("CLASSIFICATION");
                entityType = (String)nonMoTypeRow.get("ENTITYTYPE");
                }
            List<Properties> graphList = new ArrayList<>();
            graphList = getGraphDetails(deviceTypeID);
            checkSnapshotDialGraphs(graphList,deviceType);
            prop.put("graphDetails",graphList);
            prop.put("categoryList",DevicePackageHandler.getInstance().getCategories());
			prop.put("isVirtualTemp", DevicePackageHandler.getInstance().isVirtualTemplate(typeName));
		} catch (Exception e) {
			// On failure the Properties hold only the keys set before the error.
			e.printStackTrace();
		}
		
		return prop;
	}
	/**
	 * Renames stored keys to the names the client reads and converts interval and failureThreshold
	 * to Long. Returns null if the lookup fails.
	 */
	public List getGraphDetails(Long typeID) {
	    ArrayList graphList = null;
        try {
            graphList = DevicePackageUtil.getInstance().getDeviceTypeGraphs(typeID, null, null, null);
                if(graphList != null)
                    {
                    Iterator itr = graphList.iterator();
                    while(itr.hasNext())
                        {
                        Properties prp = (Properties) itr.next();
                        if(prp.get("name") != null)
                            {
                            prp.setProperty("graphName",(String)prp.remove("name"));
                            }
                        if(prp.get("DISPLAYNAME") != null)
                            {
                            String displayname = (String)prp.remove("DISPLAYNAME");
                            prp.setProperty("displayName", NmsUtil.GetString(displayname));
                            }
                        if(prp.get("interval") != null)
                            {
                            prp.put("moninterval",Long.valueOf((String)prp.remove("interval")));
                            }
                        if(prp.get("Protocol") != null)
                            {
                            prp.setProperty("protocol", (String)prp.remove("Protocol"));
                            }
                        if(prp.get("GRAPHID") != null)
                            {
                            // GRAPHID is kept as well, so checkSnapshotDialGraphs can read either
                            // key.
                            prp.put("id", (Long)prp.get("GRAPHID"));
                            }
                        // failureThreshold is converted only when it is still a String. A Long is
                        // left as is.
                        if(prp.get("failureThreshold") != null && prp.get("failureThreshold") instanceof String)
                            {
                            prp.put("failureThreshold",Long.valueOf((String)prp.remove("failureThreshold")));
							}
                        // Only the exact value "Enabled" shows as enabled. Null or any other value
                        // shows as not enabled.
                        if(prp.get("THRESHOLDENABLED") == null){
							prp.put("THRESHOLDENABLED",NmsUtil.GetString("webclient.devices.details.notenabled"));
                        }
                        else if(((String)prp.getProperty("THRESHOLDENABLED")).equals("Enabled"))
                            {
							prp.put("THRESHOLDENABLED",NmsUtil.GetString("webclient.devices.intftypes.enabled"));
                            }
                        else
                            {
							prp.put("THRESHOLDENABLED",NmsUtil.GetString("webclient.devices.details.notenabled"));
                            }
						}
                    }
        } catch (Exception e) {
            e.printStackTrace();
        }
    return graphList;
	}
	/**
	 * Resolves the type name from the ID so both overloads use the same dial lookup.
	 */
	public void checkSnapshotDialGraphs(List monitorsList,Long deviceTypeId)
    {
        String deviceType = DeviceSnapShotDialsHandler.getInstance().getDeviceType(deviceTypeId);
        checkSnapshotDialGraphs(monitorsList, deviceType);
    }
	/**
	 * Marks each monitor: showDial is "true" for a snapshot dial graph and "false" for a numeric
	 * graph that is not a dial. Other graphs get no showDial at all.
	 */
	public void checkSnapshotDialGraphs(List monitorsList,String deviceType)
    {
        List<Long> snapShotGIds = DeviceSnapShotDialsHandler.getInstance().getGraphIds(deviceType);
        if(monitorsList != null)
        {
            Iterator itr = monitorsList.iterator();
            while(itr.hasNext())
            {
                Properties prp = (Properties) itr.next();
                // String IDs belong to entries with no numeric graph ID, so they cannot match a
                // dial and are skipped.
                if((prp.get("GRAPHID") instanceof String) || (prp.get("id") instanceof String))
                {
                    continue;
                }
                // GRAPHID wins when both keys are present.
                Long graphId = prp.get("GRAPHID") == null ? (Long)prp.get("id"):(Long)prp.get("GRAPHID");
                String isNumeric = prp.getProperty("isNumeric");
                if(snapShotGIds != null && snapShotGIds.contains(graphId))
                {
                    prp.setProperty("showDial", "true");
                }
                else if("true".equals(isNumeric))
                {
                    prp.setProperty("showDial", "false");
                }

            }
        }
    }

    }
