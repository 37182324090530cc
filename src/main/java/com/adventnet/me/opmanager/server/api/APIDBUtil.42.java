package com.adventnet.me.opmanager.server.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.dashboard.embed.EmbedCacheUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SnapShotInfoParser;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class APIDBUtil {

	public Map getRouterGraphDetailsForToday(String nameOfTheMO,String instance,String statsTableName) {
		// Delegates with no graph filter.
		return getRouterGraphDetailsForToday(nameOfTheMO, instance,statsTableName,null);
	}
	

	/**
	 * Returns the router snapshot graph data for the given period.
	 * @param nameoftheMo
	 * @param instance
	 * @param statsTableName
	 * @param filterGraphs
	 * @param timeAliasPeriod
	 * @return Map
	 */
	public Map getRouterGraphDetails(String nameoftheMo, String instance, String statsTableName, List filterGraphs, String timeAliasPeriod) {
		// Uses the period alone to set the time range, leaving both dates null.
		return getRouterGraphDetails(nameoftheMo, instance, statsTableName, filterGraphs, timeAliasPeriod, null, null);
	}

	public Map getRouterGraphDetails(String nameoftheMo, String instance, String statsTableName, List filterGraphs, String period, Date startDate, Date endDate) {
		return getRouterGraphDetails(nameoftheMo, instance, statsTableName, filterGraphs, period, startDate, endDate, false);
	}
	
	public Map getRouterGraphDetails(String nameoftheMo, String instance, String statsTableName, List filterGraphs, String period, Date startDate, Date endDate, boolean isGraphView) {
		String graphName = "RouterSnapshot";
		Vector chartsVect = SnapShotInfoParser.getInstance().getSingleSnapShotInfo(graphName);
		// When the snapshot definition is missing, the failure is logged and null is returned, so
		// callers must check for null.
		if (chartsVect == null) {
			OpManagerLogger.printLog(1,"Error while Collecting Snapshot Graph Info  details. ");
			return null;
		}
	
		// Both startTime and endTime must be present as decimal strings, because Long.valueOf
		// throws on null or non-numeric text.
		Properties timeProps = APIUtil.getInstance().getTimeForGraph(period, startDate, endDate);
		long startTime = Long.valueOf(timeProps.getProperty("startTime")).longValue();
		long endTime = Long.valueOf(timeProps.getProperty("endTime")).longValue();
		Map toRet = getDataForToday(nameoftheMo, instance, chartsVect, statsTableName, filterGraphs, startTime, endTime, isGraphView);
		return toRet;
	}

	private Map getDataForToday(String nameOfTheMO,String instance,Vector chartsVect,String statsTableName, List filterGraphs) {
		// Passes null start and end times through to the full overload.
		return getDataForToday(nameOfTheMO, instance, chartsVect, statsTableName,filterGraphs, null, null);
	}

	private Map getDataForToday(String nameOfTheMO,String instance,Vector chartsVect,String statsTableName, List filterGraphs, Long startTime, Long endTime) {
		return getDataForToday(nameOfTheMO, instance, chartsVect, statsTableName,filterGraphs, startTime, endTime, false);
	}
	
	public List getDashboardsForCCTV(String cctvID) {
		List dashList = new ArrayList();
		try{
				SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
				sq.addSelectColumn(new Column("Dashboard", "*"));
				sq.addSelectColumn(new Column("CctvViews","*"));
				Criteria cri = new Criteria(new Column("Dashboard", "DASHBOARDID"),new Column("CctvViews", "DASHBOARDID"), 0);
				Criteria crit = null;
				// The first true product flag decides the filter, checked in the order FWA,
				// NetFlow, NCM, OpUtils. If no flag is set, dashboards are not filtered by
				// product.
				if(NmsUtil.isFWA){
					crit = new Criteria(new Column("Dashboard", "PRODUCT_NAME"),"FWA", 0);
	        } else if(NmsUtil.isNetFlow){
	        	String[] str={"NFA","NCM"}; 
	        	crit = new Criteria(new Column("Dashboard", "PRODUCT_NAME"),str, 8);
	        } else if(NmsUtil.isNCM){
	        	crit = new Criteria(new Column("Dashboard", "PRODUCT_NAME"),"NCM", 0);
	        } else if(NmsUtil.isOpUtils) {
				crit = new Criteria(new Column("Dashboard", "PRODUCT_NAME"), "OPUTILS", 0);
	        }
				String[] skipList ={"dashboard.name.OpStorWidgets"};
				cri = cri.and(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), skipList, 9));
				cri = cri.and(new Criteria(new Column("CctvViews","CCTVID"),cctvID,0));
				if(crit != null){
					cri = cri.and(crit);
				}
				// The CCTVID and product conditions are part of the join condition passed to Join,
				// not a query criteria set with setCriteria.
				sq.addJoin(new Join("Dashboard", "CctvViews",cri, 1));
				DataObject dashboardNamesDO = DataAccess.get(sq);
				Iterator it =dashboardNamesDO.getRows("Dashboard");
				
				
				
			while (it.hasNext()){
					Row tempRow = (Row) it.next();
					Properties tempProp = new Properties();
					tempProp.put("dashName", NmsUtil.GetString(tempRow.get("DASHBOARDNAME").toString()));
					tempProp.put("desc", NmsUtil.GetString(tempRow.get("DESCRIPTION").toString()));
					// "cctv" is set only when this dashboard row has a linked CctvViews row in the
					// result. Dashboards without one get no "cctv" key.
					if(dashboardNamesDO.getRow("CctvViews", tempRow)!=null){
						tempProp.put("cctv", "checked");
					}
					tempProp.put("dashId", tempRow.get("DASHBOARDID").toString());
					dashList.add(tempProp);	
			} 
		}catch(Exception e){
			e.printStackTrace();
		}
	
		return dashList;
		
	}
	
	public Map getDashboardIdsForCCTV(String cctvID) {
		Map dashMap = new HashMap();
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
			sq.addSelectColumn(new Column("Dashboard", "*"));
			sq.addSelectColumn(new Column("CctvViews","*"));
			Criteria cri = new Criteria(new Column("Dashboard", "DASHBOARDID"),new Column("CctvViews", "DASHBOARDID"), 0);
			Criteria crit = null;
			if(NmsUtil.isFWA){
				crit = new Criteria(new Column("Dashboard", "PRODUCT_NAME"),"FWA", 0);
	        } else if(NmsUtil.isNetFlow){
	        	String[] str={"NFA","NCM"}; 
	        	crit = new Criteria(new Column("Dashboard", "PRODUCT_NAME"),str, 8);
	        } else if(NmsUtil.isNCM){
	        	crit = new Criteria(new Column("Dashboard", "PRODUCT_NAME"),"NCM", 0);
	        } else if(NmsUtil.isOpUtils) {
				crit = new Criteria(new Column("Dashboard", "PRODUCT_NAME"), "OPUTILS", 0);
	        }
			String[] skipList ={"dashboard.name.OpStorWidgets"};
			cri = cri.and(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), skipList, 9));
			cri = cri.and(new Criteria(new Column("CctvViews","CCTVID"),cctvID,0));
			if(crit != null){
				cri = cri.and(crit);
			}
			sq.addJoin(new Join("Dashboard", "CctvViews",cri, 1));
			DataObject dashboardNamesDO = DataAccess.get(sq);
			Iterator it =dashboardNamesDO.getRows("Dashboard");
			
                while (it.hasNext()){
					Row tempRow = (Row) it.next();
					// The map is keyed by dashboard name, so dashboards sharing a name keep only
					// the last id read.
					dashMap.put(tempRow.get("DASHBOARDNAME").toString(),tempRow.get("DASHBOARDID").toString());
					
				}
				
		}catch(Exception e){
			e.printStackTrace();
		}
		return dashMap;

	}
	
	public Map getDashboardNamesForCCTV(String cctvID) {
		Map dashMap = new HashMap();
		try{
				SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
				sq.addSelectColumn(new Column("Dashboard", "*"));
				sq.addSelectColumn(new Column("CctvViews","*"));
				Criteria cri = new Criteria(new Column("Dashboard", "DASHBOARDID"),new Column("CctvViews", "DASHBOARDID"), 0);
				Criteria crit = null;
				if(NmsUtil.isFWA){
					crit = new Criteria(new Column("Dashboard", "PRODUCT_NAME"),"FWA", 0);
	        } else if(NmsUtil.isNetFlow){
	        	String[] str={"NFA","NCM"}; 
	        	crit = new Criteria(new Column("Dashboard", "PRODUCT_NAME"),str, 8);
	        } else if(NmsUtil.isNCM){
	        	crit = new Criteria(new Column("Dashboard", "PRODUCT_NAME"),"NCM", 0);
	        } else if(NmsUtil.isOpUtils) {
				crit = new Criteria(new Column("Dashboard", "PRODUCT_NAME"), "OPUTILS", 0);
	        }
				String[] skipList ={"dashboard.name.OpStorWidgets"};
				cri = cri.and(new Criteria(new Column("Dashboard", "DASHBOARDNAME"), skipList, 9));
				cri = cri.and(new Criteria(new Column("CctvViews","CCTVID"),cctvID,0));
				if(crit != null){
					cri = cri.and(crit);
				}
				sq.addJoin(new Join("Dashboard", "CctvViews",cri, 1));
				DataObject dashboardNamesDO = DataAccess.get(sq);
				Iterator it =dashboardNamesDO.getRows("Dashboard");
				
				
				
			while (it.hasNext()){
					Row tempRow = (Row) it.next();
					// Keyed by dashboard id, so each row gets its own entry. The map is empty if
					// the query fails.
					dashMap.put(tempRow.get("DASHBOARDID").toString(),tempRow.get("DASHBOARDNAME").toString());
					
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return dashMap;
	}
	
	public void deleteCCTVView(String[] cctvID) {
		try{
			String CCTVlist="";
			Criteria selCriteria = new Criteria( new Column("Cctv", "ID"),
					 cctvID, 8 );
			// The names are read before the delete because the rows are gone afterwards. They are
			// joined with " , ", so two views "A" and "B" become "A , B" in the audit text.
			DataObject cctvDO = DataAccess.get("Cctv", selCriteria); 
			Iterator it = cctvDO.getRows("Cctv");
			while(it.hasNext()){
				Row tempRow = (Row) it.next();
				if(CCTVlist != ""){
				CCTVlist = CCTVlist +" , "+ tempRow.get("NAME").toString();
			}else{
				CCTVlist = tempRow.get("NAME").toString();
			}
		}
		String desc = MessageFormat.format(NmsUtil.GetString("webclient.audit.cctv.deletesuccess"),CCTVlist);
		Criteria delCriteria = new Criteria( new Column("Cctv", "ID"),cctvID, 8 );
		// The embed cache reload and the audit run only after a successful delete. An exception
		// here skips both and is only printed.
		DataAccess.delete(delCriteria);	
		
		

		EmbedCacheUtil.getInstance().reloadEmbedCCTVCache();
		
		Map auditOperations=OpManagerServerUtil.auditOperations;
		AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.cctv.delete"), desc, 3, null);
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * methd to fetch the Custom Fields defined for devices and related 
	 * information which will be utilised across the app
	 * @param obj
	 * @return
	 * @throws DataAccessException
	 */
	public List getCustomFieldsForObject(Integer obj) throws DataAccessException {
		Criteria crit = new Criteria(new Column("CustomFieldsDefinition", "OBJECTTYPE"),obj, 0); 
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("CustomFieldsDefinition"));
		sqi.addSelectColumn(new Column("CustomFieldsDefinition", "CUSTOMFIELDID"));
		sqi.addSelectColumn(new Column("CustomFieldsDefinition", "FIELDNAME"));
		sqi.addSelectColumn(new Column("CustomFieldsDefinition", "DESCRIPTION"));
		sqi.addSelectColumn(new Column("CustomFieldsDefinition", "DATATYPE"));
		sqi.addSelectColumn(new Column("CustomFieldsDefinition", "FIELDTYPEID"));
		sqi.addSelectColumn(new Column("RelationshipTable", "*"));
		Criteria crit2 = new Criteria(new Column("CustomFieldsDefinition", "CUSTOMFIELDID"), new Column("RelationshipTable", "CUSTOMFIELDID"),  0);
		sqi.addJoin(new Join("CustomFieldsDefinition", "RelationshipTable", crit2, 1));//Joining to check which CFs are selected for this ObjectType..
		sqi.setCriteria(crit);
		DataObject dobj = DataAccess.get(sqi);
		OpManagerLogger.printLog(4,"Inside CustomFieldsDBUtil-getSelectedCFsForDevices the CFs selected for this ObjectType are:"+dobj);
		List toRet = new ArrayList();
		Iterator rows = dobj.getRows("CustomFieldsDefinition");
		List<String> columns = null;
		String dataType = null;
		Integer typeID;
		Properties prop;
		Row row;
		
		VMwareDBUtil vmwaredbUtil = VMwareDBUtil.getInstance();
		
		// The VMware_Tags field id is looked up once, before the loop, not once per row.
		int vmwareTagsCustomFieldId = vmwaredbUtil.getCustomFieldId("VMware_Tags");
		
		while(rows.hasNext()){
			row = (Row)rows.next();
			prop = new Properties();
			prop.put("id", row.get("CUSTOMFIELDID"));
			
			// The Integer is unboxed here because the other side is an int, so this compares
			// values rather than references. Only the VMware_Tags field gets an "editable" key;
			// other rows carry none.
			if((Integer) prop.get("id") == vmwareTagsCustomFieldId){
				prop.put("editable", false);
			}
			
			prop.put("name",NmsUtil.GetString((String)row.get("FIELDNAME")));
			// A null DESCRIPTION becomes an empty string, so "description" is always present.
			if(row.get("DESCRIPTION")!= null) {
				prop.put("description",NmsUtil.GetString((String)row.get("DESCRIPTION")));
			}else {
				prop.put("description", "");
			}
			
			dataType = (String)row.get("DATATYPE");
			// A DATATYPE other than Text, Numeric or Date leaves no "type" key in the properties.
			if (!dataType.trim().equals("") && "Text".equalsIgnoreCase(dataType)) {
				prop.put("type",NmsUtil.GetString(("webclient.additionalfields.type")));
			} else if (!dataType.trim().equals("") && "Numeric".equalsIgnoreCase(dataType)) {
				prop.put("type",NmsUtil.GetString(("webclient.additionalfields.numeric")));
			} else if (!dataType.trim().equals("") && "Date".equalsIgnoreCase(dataType)) {
				prop.put("type",NmsUtil.GetString(("webclient.devices.details.date")));
			}
			
			typeID = (Integer)row.get("FIELDTYPEID");
			
			if(typeID.intValue() == 2) {
				prop.put("delete", Boolean.valueOf(true));
			} else {
				prop.put("delete", Boolean.valueOf(false));
			}
			
			// "checked" is true only when a RelationshipTable row was joined to this definition.
			if(dobj.getRow("RelationshipTable",row) != null) {
				prop.put("checked", Boolean.valueOf(true));
			} else {
				prop.put("checked", Boolean.valueOf(false));
			}	
			toRet.add(prop);
		}
			return toRet;	
	}
	/**
	 * method to typecast a column values of table as integer value
	 *
	 * @param columnName
	 * @param columAlias
	 * @return
	 */
	public String castBooleanColumnAsInteger(String columnName, String columAlias) {
		String dbName=PureServerUtils.getDatabaseName();
		if(dbName.equalsIgnoreCase("POSTGRESQL")) {
			// A PostgreSQL boolean becomes 1 or 0 through CASE, MSSQL uses CAST, and other
			// databases get the column back unchanged. For example, ("ISMANAGED","m") on
			// PostgreSQL gives "CASE WHEN ISMANAGED=true THEN 1 ELSE 0 END AS m".
			columnName = "CASE WHEN "+columnName+"=true THEN 1 ELSE 0 END";
		}else if(dbName.equalsIgnoreCase("MSSQL")) {
			columnName = "CAST("+columnName+" AS INTEGER) ";
		}
		
		// A null or empty alias adds no AS clause. The result is a raw SQL fragment built from the
		// arguments as given.
		if(columAlias!=null && !"".equals(columAlias)) {
			columnName +=" AS "+columAlias;
		}
		
		return columnName;
	}
	
	/**
	 * Method to return the Map of devicename and the moids associated to that profile.
	 * @param profileID
	 * @return
	 */
	public Map<String,Long> getMoIDDeviceMapForProfile(long profileID){
			Map<String,Long> toRet = new HashMap<String,Long>();
			Connection conn = null;
			DataSet ds = null;
			try {
					SelectQueryImpl sqi = new SelectQueryImpl(new Table("ProfileAssociation"));
					sqi.addSelectColumn(new Column("ManagedObject", "NAME"));
					sqi.addSelectColumn(new Column("ManagedObject", "MOID"));
					sqi.addJoin(new Join("ProfileAssociation", "ManagedObject",  new String[] {"AGENT"},new String[] {"NAME"}, 1));
					sqi.setCriteria(new Criteria(new Column("ProfileAssociation", "PROFILEID"), Long.valueOf(profileID), 0));
					RelationalAPI relapi = RelationalAPI.getInstance();
					conn = relapi.getConnection();
					ds = relapi.executeQuery(sqi, conn);
					while (ds.next()) {
						// Rows are keyed by device NAME, so a duplicate name keeps the last MOID
						// read. On exception, the map holds whatever was read before the failure.
						toRet.put((String) ds.getValue("NAME"),(Long) ds.getValue("MOID"));
						
					}
					
				}catch(Exception e) {
					e.printStackTrace();
				}finally {
					// The data set is closed before the connection it was read from. Both helpers
					// accept null, since either may still be null if the query failed early.
					closeDataSet(ds);
					closeConnection(conn);
				}
			return toRet;
			
		}
		
	public Map getAllAssociationsForProfile(long profileID){
			Map toRet = new HashMap();
			Connection conn = null;
			DataSet ds = null;
			try {
					SelectQueryImpl sqi = new SelectQueryImpl(new Table("ProfileAssociation"));
					sqi.addSelectColumn(new Column("ProfileAssociation", "AGENT"));
					sqi.addSelectColumn(new Column("ManagedObject", "DISPLAYNAME"));
					sqi.addSelectColumn(new Column("ManagedObject", "TYPE"));
					sqi.addSelectColumn(new Column("ManagedObject", "SITEID"));
					sqi.addJoin(new Join("ProfileAssociation", "NotificationProfile",  new String[] {"PROFILEID"},new String[] {"PROFILEID"}, 2));
					sqi.addJoin(new Join("ProfileAssociation", "ManagedObject",  new String[] {"AGENT"},new String[] {"NAME"}, 2));
					sqi.addJoin(new Join("ProfileAssociation", "ProfileCriteria", new String[] {"CRITERIAID"}, new String[] {"CRITERIAID"}, 2));
					Criteria selCrit1=new Criteria(new Column("ProfileCriteria", "CRITERIANAME"), new String[] { "GLOBAL_URL",
							"GLOBAL_NETWORKPATH","DEVICE_IPSLA"}, 9);
					Criteria selCrit3=new Criteria(new Column("NotificationProfile", "PROFILEID"), Long.valueOf(profileID), 0);
					sqi.setCriteria(selCrit3.and(selCrit1));
					
					RelationalAPI relapi = RelationalAPI.getInstance();
					conn = relapi.getConnection();
					ds = relapi.executeQuery(sqi, conn);
					Map datastores = null;
					Map devicesToRet=new HashMap();
					Map urlsToRet=new HashMap();
					Map networkPathsToRet=new HashMap();
					Map probesToRet=new HashMap();
					Map probeNameMap = null;
					if(NmsUtil.isCentral){
						probeNameMap=OpmeeHandler.getInstance().getCustomerMap();
						}
					while (ds.next()) {
						String displayName = (String) ds.getValue( "DISPLAYNAME");
						String agent = (String) ds.getValue( "AGENT");
						String type = (String) ds.getValue( "TYPE");
						String siteID= String.valueOf(ds.getValue( "SITEID"));
						// Regions are listed as probes and also among the devices
						if(type.equals("Region")) {
							probesToRet.put(agent, displayName);
						}
						
						if (type.equals("URL")) {							
							String ownerName=null;
							if(NmsUtil.isCentral){
								ownerName=(String) probeNameMap.get(siteID).toString();
								displayName=displayName+"["+ownerName+"]";
								
								}
							urlsToRet.put(agent,displayName);
							continue;
						}
						if (type.equals("NetworkPath")) {
							String ownerName=null;
							if(NmsUtil.isCentral){								
								ownerName=(String) probeNameMap.get(siteID).toString();
								displayName=displayName+"["+ownerName+"]";								
								}
							networkPathsToRet.put(agent, displayName);
							continue;
						}
						if(type.equals("VMware-Datastore"))
						{
							// On Standard Edition, datastore rows are dropped completely and never
							// reach the devices map.
							if(NmsUtil.isOPMStandardEdition)
								continue;
							// The datastore name map is loaded at most once per call, and only
							// when a datastore row is seen.
							if(datastores==null)
							{
								datastores=APIUtil.getInstance().getVmDataStores();
							}
							if(datastores.get(agent)!=null)
							{
								displayName=(String) datastores.get(agent);
							}
						}
						String ownerName=null;
						// With NmsUtil.isCentral set, each display name gets the owning customer's
						// name from the customer map, looked up by SITEID as a string. For
						// example, "Switch1" becomes "Switch1[CustomerA]".
						if(NmsUtil.isCentral){
							ownerName=(String) probeNameMap.get(siteID).toString();																				
							displayName = displayName + "[" + ownerName + "]";
							}
						devicesToRet.put(agent, displayName);						
						
					}
					// The four result keys are added only after every row has been read. Any
					// exception while querying or looping returns a map with none of these keys,
					// not a partial one.
					toRet.put("associatedDevices", devicesToRet);
					toRet.put("associatedURLs",urlsToRet);
					toRet.put("associatedNetworkPaths",networkPathsToRet);
					toRet.put("associatedProbes",probesToRet);
					
				}catch(Exception e) {
					e.printStackTrace();
				}finally {
					closeDataSet(ds);
					closeConnection(conn);
				}
			return toRet;
	}
	
	/**
	 * Close failures are logged and swallowed, so cleanup in a finally block never throws.
	 */
	public void closeDataSet(DataSet dataSet) {
		try {
			if (dataSet != null) {
				dataSet.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Exception occured while closing dataset",
					(Throwable) e);
		}
	}

	public void closeConnection(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1,
					"Exception occured while closing connection", (Throwable) e);
		}

	}
	
	public Map getEventLogFileList() throws Exception {
		
		// A null criteria loads every EventLogFile row.
		DataObject dobj = DataAccess.get("EventLogFile", (Criteria) null);
		Iterator rows = dobj.getRows("EventLogFile");
		
		Properties logFileProps = getEventLogFileProps();
		
		Map logFiles = new HashMap();
		
		while(rows.hasNext()) {
			Row row = (Row)rows.next();
			String logFile = (String)row.get("logFile");
			// The lookup is case-sensitive against the lowercase keys in getEventLogFileProps.
			// Names not listed there are passed to GetString as they are.
			if(logFileProps.getProperty(logFile) != null){
				logFiles.put(logFile, NmsUtil.GetString(logFileProps.getProperty(logFile)));
			}
			else{
				logFiles.put(logFile, NmsUtil.GetString(logFile));
			}
		
		}
		return logFiles;
	}
	
	
	/**
	 * Maps lowercase event log names to resource keys. A new log needs an entry here to get a
	 * localized label.
	 */
	public Properties getEventLogFileProps() throws Exception{
		Properties prop = new Properties();
		prop.setProperty("application", "webclient.eventlog.application");
		prop.setProperty("security", "webclient.eventlog.security");
		prop.setProperty("system", "webclient.eventlog.system");
		prop.setProperty("dns server", "webclient.eventlog.DNSserver");
		prop.setProperty("file replication service", "webclient.eventlog.filereplication");
		prop.setProperty("directory service", "webclient.eventlog.directoryservice");
		return prop;
		
	}
	
	
	/**
	 * Returns today's router snapshot graph data.
	 * @param nameoftheMo
	 * @param instance
	 * @param statsTableName
	 * @param filterGraphs
	 * @return Map
	 */
	public Map getRouterGraphDetailsForToday(String nameoftheMo, String instance, String statsTableName, List filterGraphs) {
		String graphName = "RouterSnapshot";
		Vector chartsVect = SnapShotInfoParser.getInstance().getSingleSnapShotInfo(graphName);
		// Same null contract as getRouterGraphDetails when the RouterSnapshot definition cannot be
		// read.
		if (chartsVect == null) {
			OpManagerLogger.printLog(1,"Error while Collecting Snapshot Graph Info  details. ");
			return null;
		}
	
		Map toRet = getDataForToday(nameoftheMo, instance, chartsVect, statsTableName,filterGraphs);
		return toRet;
	}
}
