/*
 * Builds the column and filter catalogue a report editor shows for each module, and turns a saved
 * selection into one SQL inventory query that it validates, pages, runs and formats row by row.
 * generateReport calls generateInventoryQuery, which sets module and fills filtersMap, the
 * column-name sets and the group-by state. addFilters, initHeader, addOrderByCriteria and the row
 * loop read that state afterwards. Rows come back in a map or, when an AdvancedReportExportHelper
 * is passed, are streamed to it as XLS rows or PDF chunks. Instance fields filled during a run are
 * not cleared by any method here.
 */
package com.calvodex.opmanager.server.advancedreports;

import com.adventnet.db.api.FilterReadOnlyQueries;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.server.lazyloading.ReportLazyLoading;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedReportsUtil {
	
	/**
	 * Shared module catalogue; getModuleData(int) on it supplies both the editor metadata and the
	 * module whose baseQuery, basetable and components drive query building.
	 */
	AdvancedReportsDataStore dataStore;
	/**
	 * Character position in the query being built where selected columns are inserted; -1 means
	 * not yet found. addSelectColumnsToQuery then looks up "FROM <basetable>" once and moves the
	 * position past each insertion, so later components' columns follow earlier ones.
	 */
	int indexOfFromMObj=-1;
	/**
	 * Count mode: when true the select list is rewritten to a count, GROUP BY and the MOID
	 * criteria step are skipped, and the row loop reads only the first value into "records" and
	 * "total".
	 */
	private boolean getOnlyModelData = false;
	/**
	 * Paging window read by addLimitToInventoryQuery from the keys fetchFromRowNumber (1-based)
	 * and rowsToFetch; when set, the result map carries "rows" and "headerKeyVsTypeMap" instead of
	 * headers and grouping data.
	 */
	private Properties paginationProps=null;
	/**
	 * When true and no export helper is given, both the MOID criteria query and the report query
	 * are capped at 1000 rows.
	 */
	private boolean isPreviewReport=false;

	public AdvancedReportsUtil(){
		dataStore = AdvancedReportsDataStore.getInstance();
	}

	/**
	 * getOnlyColumnData is stored as the count-mode flag; props may be null for a report without a
	 * paging window.
	 */
	public AdvancedReportsUtil(Properties props,boolean getOnlyColumnData){
		dataStore = AdvancedReportsDataStore.getInstance();
		this.paginationProps=props;
		this.getOnlyModelData=getOnlyColumnData;
	}

	public Module getNewModuleObject(){
		return new Module();
	}
	public Component getNewComponentObject(){
		return new Component();
	}
	public InventoryProperties getNewInventoryPropertiesObject(){
		return new InventoryProperties();
	}

	/**
	 * Display headers in column order: group-by names first, then the header sequence, with
	 * performance monitors expanded into Min, Max and Avg entries by initHeader; the XLS helper
	 * and the result map both receive this list.
	 */
	List headers = new ArrayList();
	private Set moNamesForPerformanceData = new LinkedHashSet();
	/**
	 * Component id (Integer) to the column chosen for grouping; initHeader scans it to see whether
	 * component 1's DISPLAYNAME is a group-by column.
	 */
	private Map groupByIdVsColName = new HashMap();
	private Set moIdsSet = new LinkedHashSet();
	/**
	 * Set by generateInventoryQuery; getGroupByWithOrder, addSelectColumnsToQuery, the count
	 * rewrite, addOrderByCriteria and the row loop all dereference it, so they must run after that
	 * method.
	 */
	private Module module;
	/**
	 * Every " table.column" expression placed in the query, in insertion order with duplicates
	 * dropped. Group-by columns come first because getGroupByWithOrder runs before columns are
	 * selected, and the whole set becomes the GROUP BY list when grouping is requested.
	 */
	private Set<String> allColumnsFormattedNames = new LinkedHashSet<String>();
	private Set<String> displayNamesForResultSet = new LinkedHashSet<String>();
	/**
	 * Number of group-by entries parsed from the builder; the row loop builds row spans for at
	 * most the first two of them, and 0 disables grouping.
	 */
	private int groupByCount =0;

	/**
	 * Untranslated display names of the group-by columns, in request order; they are also the
	 * result-set column labels the row loop reads group values from.
	 */
	private List groupByDisplayNames = new ArrayList();
	/**
	 * Becomes true once a module default WHERE clause is written, so later filters and the alarm
	 * time block start with AND instead of WHERE.
	 */
	private boolean defaultCond =false;

	/**
	 * Filter id ("1", "2", ...) to its SQL fragment such as " T.col = ? ", plus the entries
	 * "values" and "types", each a map from the same filter id to the bound value and the column
	 * type.
	 */
	protected Map filtersMap = new HashMap();
	
	/**
	 * Parsed builder criteria; stays null when the criteria string is blank, which turns filtering
	 * off.
	 */
	private JSONObject filters;
	private boolean hasAvailabilityfilters;
	/**
	 * Keyed by a column's display name, which is also its result-set label. Holds the columns
	 * whose values need a fixed value map or a custom function, used both to translate cell values
	 * and to pick header types.
	 */
	private Map<String , InventoryProperties> customFunctions = new HashMap<String , InventoryProperties>();
	private AdvReportsMonitorsDataUtil monitorsUtil = new AdvReportsMonitorsDataUtil();
	private boolean opManagerObjectPresentInQuery =false;
	private boolean nodePresentInQuery =false;
	private boolean topoObjectPresentInQuery=false;
	private boolean opManagerObjectPresentInFilter =false;
	private boolean nodePresenttInFilter =false;
	private boolean topoObjectPresentInFilter =false;
	private boolean snmpInterfacePresentInQuery = false;
	private boolean snmpInterfacePresentInFilter = false;
	/**
	 * Component ids already placed in any group of the editor catalogue. addIntoGroupedData
	 * consults it across all group keys, and because it is an instance field it also spans
	 * repeated getModuleData calls on the same object.
	 */
	private List<String> allComponentIds = new ArrayList<String>();
	/**
	 * Interface monitor name to the translation key shown for it; as a HashMap, its iteration
	 * order, and so the order of these entries in the editor, follows hashing rather than
	 * insertion.
	 */
	public static Map<String, String> interfaceMonitorsNamevsDisplayName = new HashMap<String, String>();
	/**
	 * Availability monitor name to display text or translation key. The row loop looks up
	 * columnName.toUpperCase() here, so the upper-case time monitors match and are shown in
	 * readable time form, while "Availability" never matches and is formatted as a number.
	 */
	public static Map<String, String> allAvailabilityMonitorsNamevsDisplayName = new HashMap<String, String>();
	private AdvancedReportQueryHelper arqh=null;
	static{
		interfaceMonitorsNamevsDisplayName.put("Interface Rx Traffic", "opmanager.advancedreports.InterfaceRxTraffic");
		interfaceMonitorsNamevsDisplayName.put("Interface Tx Traffic", "opmanager.advancedreports.InterfaceTxTraffic");
		interfaceMonitorsNamevsDisplayName.put("Interface Rx Errors", "opmanager.advancedreports.InterfaceRxErrors");
		interfaceMonitorsNamevsDisplayName.put("Interface Tx Errors", "opmanager.advancedreports.InterfaceTxErrors");
		interfaceMonitorsNamevsDisplayName.put("Interface Rx Discards", "opmanager.advancedreports.InterfaceRxDiscards");
		interfaceMonitorsNamevsDisplayName.put("Interface Tx Discards", "opmanager.advancedreports.InterfaceTxDiscards");
		interfaceMonitorsNamevsDisplayName.put("Interface Rx Utilization", "opmanager.advancedreports.InterfaceRxUtilization");
		interfaceMonitorsNamevsDisplayName.put("Interface Tx Utilization", "opmanager.advancedreports.InterfaceTxUtilization");
		interfaceMonitorsNamevsDisplayName.put("Total Utilization", "webclient.ataglance.totalutil");
		interfaceMonitorsNamevsDisplayName.put("Total Traffic", "opmanager.advancedreports.TotalTraffic");
		allAvailabilityMonitorsNamevsDisplayName.put("ELEMENTDOWN","Down time");
		allAvailabilityMonitorsNamevsDisplayName.put("DEPENDENTUNAVAILABLE","Dependent Down Time");
		allAvailabilityMonitorsNamevsDisplayName.put("ONHOLD","On Hold time");
		allAvailabilityMonitorsNamevsDisplayName.put("ONMAINTENANCE","Maintenance Time");
		allAvailabilityMonitorsNamevsDisplayName.put("PARENTDOWN","Parent Down Time");
		allAvailabilityMonitorsNamevsDisplayName.put("NOTMONITORED","Not Monitored Time");
		allAvailabilityMonitorsNamevsDisplayName.put("UPTIME","Up time");
		allAvailabilityMonitorsNamevsDisplayName.put("Availability","webclient.availreport.chartlabel.availability");
	}

	/**
	 * One map per module with its ID and translated display name, in the iteration order of the
	 * store's module map.
	 */
	public List getModuleData(){
		List modules = new ArrayList();
		Map<Integer, Module> modulesData = dataStore.getModulesData();
		for (Integer id : modulesData.keySet()) {
			Map moduleIdVsName = new HashMap();
			moduleIdVsName.put("ID", id);
			moduleIdVsName.put("displayName", NmsUtil.GetString(modulesData.get(id).displayName));
			modules.add(moduleIdVsName);
		}
		return modules;
	}
	
	public boolean isPreviewReport(){
		return isPreviewReport;
	}
	
	public void setIsPreviewReport(boolean isPreviewReport){
		this.isPreviewReport=isPreviewReport;
	}

	public Map getModuleData(String id){
		return getModuleData(id,null,null);
	}

	public Map getModuleData(String id,Map selectedComponentDataForEdit){
		return getModuleData(id,selectedComponentDataForEdit,null);
	}

	/**
	 * Builds the editor catalogue for one module. "columnsToSelect" maps group keys such as "1"
	 * (General) and "2" (performance monitors) to a header and component list; "idVsData" maps
	 * each component to its column entries; "Filters" lists filterable columns; "maxPerfCount"
	 * caps monitor picks. Columns listed in selectedComponentDataForEdit under their component id
	 * come back with isSelected true. A given moduleDataForEdit receives every component,
	 * including the built-in 1000 and 1001 ones, so initHeader can resolve a tableId and column to
	 * a display name.
	 */
	public Map getModuleData(String id,Map selectedComponentDataForEdit,Module moduleDataForEdit){
		List filtersData = new ArrayList();
		Map moduleInformation = new HashMap();
		Map idVsData = new HashMap();
		List avaiableColumnsListForCommonData = new ArrayList();
		Map groupedData = new HashMap();
		Module moduleData = dataStore.getModuleData(Integer.parseInt(id));
		// Modules 1 and 2 get a Custom Fields component (id 200) built from the currently assigned
		// custom fields, added to moduleData.componentData before the loop so it is listed like
		// any other component.
		if(moduleData.id == 1 || moduleData.id==2){
			populateCustomFieldsData(moduleData.id,moduleData);
		}
		Map<Integer, Component> componentObjects = moduleData.componentData;
		boolean isGeneralPropertiesNeeded = false;
		for(Integer componentId: componentObjects.keySet()){
			List availableColumnsList = new ArrayList();
			List selectedCols = new ArrayList();
			if(selectedComponentDataForEdit != null && selectedComponentDataForEdit.containsKey(componentId))
			{
				selectedCols = (List)selectedComponentDataForEdit.get(componentId);
			}
			Component componentObject = componentObjects.get(componentId);
			String componentType = componentObject.componentType;
			// Custom-patch components are hidden unless the IGNORE_ADVREP_LIMIT parameter is
			// exactly "true", and central-only components are hidden when the server role is 0 or
			// 2; neither kind appears in columns or filters.
			if(componentObject.isCustomPatch && !"true".equals(NmsUtil.getParameter("IGNORE_ADVREP_LIMIT"))){
				continue;
			}else if((NmsUtil.getServerRole() == 0 || NmsUtil.getServerRole() ==2) && componentObject.onlyCentral){
				continue;
			}
			// Components of type "ALL" get no group of their own; their columns go into the shared
			// Common_Information list, which is added under the General group after the loop.
			if(!componentType.equals("ALL"))
			{
				addColsToSelectBasedOnParentComp(componentObject,groupedData,moduleData);
			}
			for (String columnName : componentObject.inventoryData.keySet()) {
				InventoryProperties inventoryProperties = componentObject.inventoryData.get(columnName);
				boolean isSelected = false;
				if(selectedCols.contains(columnName))
				{
					isSelected = true;
				}
				
				if(!componentType.equals("ALL"))
				{
					Map componentData = new HashMap();
					componentData.put("componentType", NmsUtil.GetString(componentObject.componentTypeTranslationKey));
					componentData.put("componentId", componentObject.componentType);
					addColumnsDataMapToList(availableColumnsList,inventoryProperties.displayName,columnName,componentId,componentObject.componentType,isSelected,inventoryProperties.columnID);	
					if(!inventoryProperties.ignoreFilter){
						filtersData.add(getFiltersMap(componentId, componentObject.componentType, columnName,inventoryProperties.displayName, inventoryProperties));
					}
				}
				else
				{
					isGeneralPropertiesNeeded = true;
					addColumnsDataMapToList(avaiableColumnsListForCommonData,inventoryProperties.displayName,columnName,componentId,"Common_Information",isSelected,inventoryProperties.columnID);
					if(!inventoryProperties.ignoreFilter){
						filtersData.add(getFiltersMap(componentId, "Common_Information", columnName,inventoryProperties.displayName, inventoryProperties));
					}
				}
			}
			// Several components can share one componentType; their column lists are merged under
			// that type rather than replacing each other.
			if(idVsData.containsKey(componentObject.componentType))
			{
				List colsList = (List)idVsData.get(componentObject.componentType);
				colsList.addAll(availableColumnsList);

			}
			else
			{
				idVsData.put(componentObject.componentType, availableColumnsList);
			}
		}

		/* For adding General section. */
		if(isGeneralPropertiesNeeded)
		{
			Map commonInformation = new HashMap();
			commonInformation.put("componentType",NmsUtil.GetString("webclient.admin.url.genurl") );
			commonInformation.put("componentId", "Common_Information");
			addIntoGroupedData("1", NmsUtil.GetString("General"),commonInformation,groupedData);

		}

		idVsData.put("Common_Information",avaiableColumnsListForCommonData);
		// Module 1 adds the polled performance monitors and the availability list from
		// setPerfData, then copies the stored components into moduleDataForEdit after the 1000 and
		// 1001 components set there.
		if(moduleData.id == 1){
			setPerfData(idVsData,groupedData, selectedComponentDataForEdit, moduleDataForEdit,moduleData,avaiableColumnsListForCommonData);
			if(moduleDataForEdit != null){
				moduleDataForEdit.componentData.putAll(moduleData.componentData);
			}
		}		
		else if(moduleData.id == 2)
		{
			// Module 2 uses the fixed interface monitor list (table id 1000) and the availability
			// monitor list (table id 1001); selections saved under either id mark entries as
			// selected.
			Component availibilityComponent = new Component();
			List selectedCols = new ArrayList();
			if(selectedComponentDataForEdit != null){
				if(selectedComponentDataForEdit.containsKey(1000)){
					selectedCols = (List)selectedComponentDataForEdit.get(1000);
				}
				if(selectedComponentDataForEdit.containsKey(1001)){
					selectedCols.addAll((List)selectedComponentDataForEdit.get(1001));
				}
			}
			Map monitorsList = new HashMap();
			monitorsList.put("isPerformanceData", true);
			monitorsList.put("componentType", NmsUtil.GetString("webclient.map.perfmonitor.subheading"));
			monitorsList.put("componentId", "Performance_Data");
			addIntoGroupedData("2", NmsUtil.GetString("webclient.map.perfmonitor.subheading"),monitorsList,groupedData);

			List monitorsData = new ArrayList();
			Component perfDataComponent = new Component();
			for (String monitorName : interfaceMonitorsNamevsDisplayName.keySet()) {
				if(selectedCols.contains(monitorName)){
					addColumnsDataMapToList(monitorsData,interfaceMonitorsNamevsDisplayName.get(monitorName),monitorName,1000,"Performance_Data",true,monitorName);
				}else{
					addColumnsDataMapToList(monitorsData,interfaceMonitorsNamevsDisplayName.get(monitorName),monitorName,1000,"Performance_Data",false,monitorName);
				}			
			}

			List availMonitorsData = new ArrayList();
			for (String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()) {
				if(selectedCols.contains(monitorName))
				{
					addColumnsDataMapToList(availMonitorsData,allAvailabilityMonitorsNamevsDisplayName.get(monitorName),monitorName,1001,"Availability Monitors", true,monitorName);
				}else
				{
					addColumnsDataMapToList(availMonitorsData,allAvailabilityMonitorsNamevsDisplayName.get(monitorName),monitorName,1001,"Availability Monitors", false,monitorName);
				}
			}
			idVsData.put("Availability Monitors",availMonitorsData);

			Map commonInformation = new HashMap();
			commonInformation.put("componentType",NmsUtil.GetString("Availability Monitors") );
			commonInformation.put("componentId", "Availability Monitors");
			addIntoGroupedData("1", NmsUtil.GetString("General"),commonInformation,groupedData);

			idVsData.put("Performance_Data", monitorsData);	
			if(moduleDataForEdit != null){
				for (Object monitorName : interfaceMonitorsNamevsDisplayName.keySet()) {
					addIntoComponentForEdit(perfDataComponent,NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get(monitorName)),monitorName.toString());
				}
				for (String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()) {
					addIntoComponentForEdit(availibilityComponent,NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)),monitorName);
				}
				// The DownTimeHistory column is added for edit lookups only when the server is
				// neither OPM central nor MSP central; it does not appear in the selectable lists
				// built above.
				if(!NmsUtil.isOPMCentral && !NmsUtil.isMSPCentral){
					addIntoComponentForEdit(availibilityComponent,"opm.advreports.downTimeHistory","DownTimeHistory");
				}
				moduleDataForEdit.componentData.put(1000, perfDataComponent);
				moduleDataForEdit.componentData.put(1001, availibilityComponent);
			}
			if(moduleDataForEdit != null){
				moduleDataForEdit.componentData.putAll(moduleData.componentData);
			}
		}
		else if(moduleData.id == 3 || moduleData.id == 4){
			List selectedCols = new ArrayList();
			if(selectedComponentDataForEdit != null){
				if(selectedComponentDataForEdit.containsKey(1001))
					selectedCols = (List)selectedComponentDataForEdit.get(1001);
			}
			Map monitorsList = new HashMap();
			monitorsList.put("isPerformanceData", true);
			monitorsList.put("componentType", NmsUtil.GetString("Availability Monitors"));
			monitorsList.put("componentId", "Availability Monitors");
			addIntoGroupedData("1", NmsUtil.GetString("General"),monitorsList,groupedData);

			List monitorsData = new ArrayList();
			Component perfDataComponent = new Component();
			boolean isSelected = false;
			for (String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()) {
				if(selectedCols.contains(monitorName)){
					addColumnsDataMapToList(monitorsData,NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)),monitorName,1001,"Availability Monitors",true,monitorName);
				}else{
					addColumnsDataMapToList(monitorsData,NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)),monitorName,1001,"Availability Monitors",false,monitorName);
				}			
			}
			if(selectedCols.contains("ResponseTime")){
				isSelected = true;
			}
			addColumnsDataMapToList(monitorsData,"webclient.devices.details.responsetime","ResponseTime",1001,"Availability Monitors",isSelected,"ResponseTime");
			idVsData.put("Availability Monitors",monitorsData);	

			if(moduleDataForEdit != null){
				for (String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()) {
					addIntoComponentForEdit(perfDataComponent,NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)),monitorName);
				}
				addIntoComponentForEdit(perfDataComponent,"webclient.devices.details.responsetime","ResponseTime");
				moduleDataForEdit.componentData.put(1001, perfDataComponent);
				moduleDataForEdit.componentData.putAll(moduleData.componentData);
			}

		}else{
			if(moduleDataForEdit != null){
				moduleDataForEdit.componentData.putAll(moduleData.componentData);
			}
		}
		// Every module below 5 gets an Availability filter; getFiltersMap turns its null
		// properties into a NUMERIC, default filter with columnId "Availability".
		if(moduleData.id < 5){
			filtersData.add(getFiltersMap(1001, "Availability", "Availability", allAvailabilityMonitorsNamevsDisplayName.get("Availability"), null));
		}
		moduleInformation.put("columnsToSelect", groupedData);
		moduleInformation.put("Filters",filtersData);
		moduleInformation.put("idVsData",idVsData);
		// Monitor limit from ADV_PERF_COUNT: 5 when unset or unparsable (the failure is logged),
		// capped at 10. For example, "12" gives 10 and "abc" gives 5; values below 5 are taken as
		// they are.
		int maxPerfMonitors = 5;
		String maxPerfCount = NmsUtil.getParameter("ADV_PERF_COUNT");
		if(maxPerfCount != null){
			try{
				maxPerfMonitors = Integer.parseInt(maxPerfCount);
				if(maxPerfMonitors >10){
					maxPerfMonitors = 10;
				}
			}catch(Exception e){
				OpManagerLogger.printErr(4,"Exception in parsing maximum perf monitor count",e);
			}
		}
		moduleInformation.put("maxPerfCount",maxPerfMonitors);
		return moduleInformation;
	}

	/**
	 * Registers a column on a synthetic component so edit lookups can map columnName to
	 * displayName; the column name doubles as the map key and the columnID.
	 */
	private void addIntoComponentForEdit(Component component, String displayName, String columnName) {
		InventoryProperties inventoryProperties = new InventoryProperties();
		inventoryProperties.displayName = displayName;
		inventoryProperties.columnName = columnName;
		inventoryProperties.columnID = columnName;
		component.inventoryData.put(inventoryProperties.columnName,inventoryProperties);
	}

	/**
	 * Describes one filterable column for the editor. A null inventoryProperties marks the
	 * built-in availability filter, typed NUMERIC with columnId "1001"; a column named
	 * "Availability" is forced to columnId "Availability" and made a default filter. Choice values
	 * come from the column's fixed filterValues (translated) or, if there are none, from its
	 * populator. When neither yields values, the "filterValues" key is left out.
	 */
	private Map getFiltersMap(Integer componentId, String componentGroupId, String columnName,String columnDisplayName, InventoryProperties inventoryProperties) {
		Map filter = new HashMap();
		filter.put("componentId", componentId);
		filter.put("componentGroupId", componentGroupId);
		filter.put("columnName", columnName);
		filter.put("columnDisplayName", NmsUtil.GetString(columnDisplayName));
		String columnType  = inventoryProperties == null ? "NUMERIC" : inventoryProperties.columnType;
		String columnId =  inventoryProperties == null ?"1001" :inventoryProperties.columnID;
		Boolean isDefaultFilter = inventoryProperties != null && inventoryProperties.isDefaultFilter ? true : false;
		if("Availability".equals(columnName)){
			columnId = columnName;
			isDefaultFilter = true;
		}
		filter.put("columnId", columnId);
		filter.put("columnType", columnType);
		filter.put("isDefaultFilter", isDefaultFilter);
		List filterValuesList = new ArrayList();
		if(inventoryProperties != null){
			if(!inventoryProperties.filterValues.isEmpty()){
				for (Object value : inventoryProperties.filterValues.keySet()) {
					Map filterValuesMap = new HashMap();
					filterValuesMap.put("value", value);
					filterValuesMap.put("displayName",NmsUtil.GetString(inventoryProperties.filterValues.get(value).toString()));
					filterValuesList.add(filterValuesMap);
				}
				filter.put("filterValues", filterValuesList);
			}else if(inventoryProperties.filterPropertiesPopulator != null){
				List filterValues = AdvancedReportsFiltersPopulator.populateFilterValues(inventoryProperties.filterPropertiesPopulator);
				if(filterValues != null && !filterValues.isEmpty()){
					filter.put("filterValues", filterValues);
				}
			}
		}
		return filter;
	}

	/**
	 * Loads the distinct polled monitors with their graph display name, protocol and unit text,
	 * and groups them by protocol under group key "2" for the editor. It also appends the
	 * availability monitors, Packet_Loss and ResponseTime under table id 1001. When
	 * moduleDataForEdit is given, components 1000 and 1001 are filled with the same columns for
	 * header lookup.
	 */
	private void setPerfData(Map idVsData, Map groupedData,Map selectedComponentDataForEdit,Module moduleDataForEdit,Module moduleData,List avaiableColumnsListForCommonData)
	{
		List selectedCols = new ArrayList();
		if(selectedComponentDataForEdit != null){
			if(selectedComponentDataForEdit.containsKey(1000)){
				selectedCols = (List)selectedComponentDataForEdit.get(1000);
			}
			if(selectedComponentDataForEdit.containsKey(1001)){
				selectedCols.addAll((List)selectedComponentDataForEdit.get(1001));
			}
		}
		ResultSet rs =  null;
		StringBuffer query = new StringBuffer();
		String dbType = PureServerUtils.getDatabaseName();
		APIDBUtil util = APIDBUtil.getInstance();
		// Both branches query GRAPHTOPOLLMAP joined to PolledData and the graph detail tables.
		// They map the protocols VIWebService, VIWMI and XenService to VMWare, HyperV and Xen,
		// skip SCRIPT and the listed RAM and storage helper names, and order by DISPLAYNAME.
		if(dbType.equals("MSSQL"))
		{
			query.append("select DISTINCT(POLICYNAME),DISPLAYNAME,CASE WHEN PROTOCOL='VIWebService' THEN 'VMWare' WHEN  PROTOCOL ='VIWMI' THEN 'HyperV' WHEN  PROTOCOL ='XenService' THEN 'Xen' ELSE PROTOCOL END, YAXISTEXT from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID inner join GRAPHDETAILS  on PolledData.POLICYNAME=GRAPHDETAILS.GRAPHNAME inner join  GRAPHTYPE on GRAPHDETAILS.GRAPHTYPEID=GRAPHTYPE.GRAPHTYPEID where PROTOCOL!='SCRIPT' and NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') AND PolledData.STATSDATATABLENAME IN ('STATSDATA%') ORDER BY DISPLAYNAME");
		}
		else
		{
			query.append("select DISTINCT(POLICYNAME),DISPLAYNAME, CASE WHEN PROTOCOL='VIWebService' THEN 'VMWare' WHEN  PROTOCOL ='VIWMI' THEN 'HyperV' WHEN  PROTOCOL ='XenService' THEN 'Xen' ELSE PROTOCOL END, YAXISTEXT from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID inner join GRAPHDETAILS  on PolledData.POLICYNAME=GRAPHDETAILS.GRAPHNAME inner join  GRAPHTYPE on GRAPHDETAILS.GRAPHTYPEID=GRAPHTYPE.GRAPHTYPEID where PROTOCOL!='SCRIPT' and NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') AND PolledData.STATSDATATABLENAME IN ('STATSDATA%') ORDER BY DISPLAYNAME");
		}
		try	
		{
			rs= util.getResultSet(query.toString());
			List monitorsData = new ArrayList();
			Map groupMap = new HashMap();
			Component perfDataComponent = new Component();
			Component availibilityComponent = new Component();
			availibilityComponent.id = 1001;
			perfDataComponent.id = 1000;
			while(rs.next())
			{
				Map componentData = new HashMap();
				Map monitorNamevsPolicyName = new HashMap();
				String policyName = rs.getString(1);
				// The shown name is the translated display name and the translated unit joined by
				// " - ", such as "CPU Utilization - Percentage"; the policy name is the stored
				// value and the column id.
				String displayName = NmsUtil.GetString(rs.getString(2)) +" - "+ NmsUtil.GetString(rs.getString(4));
				String protocol = rs.getString(3);
				// All storage protocols listed in AdvReportsConstants collapse into one "Storage
				// Monitoring" group.
				if(AdvReportsConstants.storageMonitoringProtocols.contains(protocol))
				{
					protocol = "Storage Monitoring";
				}
				if(moduleDataForEdit != null){
					addIntoComponentForEdit(perfDataComponent,displayName,policyName);
				}
				componentData.put("isPerformanceData", true);
				componentData.put("componentType", protocol);
				componentData.put("componentId", protocol);

				// groupMap adds each protocol group to the performance section once per query,
				// even though many monitor rows share a protocol.
				if(!groupMap.containsKey(protocol))
				{
					addIntoGroupedData("2",NmsUtil.GetString("webclient.map.perfmonitor.subheading"),componentData,groupedData);
					groupMap.put(protocol, "added");
				}
				monitorNamevsPolicyName.put("displayName",NmsUtil.GetString(displayName));
				monitorNamevsPolicyName.put("value", policyName);
				monitorNamevsPolicyName.put("columnId", policyName);
				monitorNamevsPolicyName.put("tableId", 1000);
				monitorNamevsPolicyName.put("parentId", protocol);
				if(selectedCols.contains(policyName)){
					monitorNamevsPolicyName.put("isSelected", true);
				}else{
					monitorNamevsPolicyName.put("isSelected", false);
				}
				// Monitors are listed under their protocol name in idVsData, the same string used
				// as the group's componentId, so the editor can pair a group with its columns.
				if(idVsData.containsKey(protocol)){
					((List)idVsData.get(protocol)).add(monitorNamevsPolicyName);
				}
				else
				{
					List components = new ArrayList();
					components.add(monitorNamevsPolicyName);
					idVsData.put(protocol,components);
				}
			}
			for (String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()) {
				if(selectedCols.contains(monitorName))
				{
					addColumnsDataMapToList(monitorsData,allAvailabilityMonitorsNamevsDisplayName.get(monitorName),monitorName,1001,"Availability Monitors",true,monitorName);
				}else
				{
					addColumnsDataMapToList(monitorsData,allAvailabilityMonitorsNamevsDisplayName.get(monitorName),monitorName,1001,"Availability Monitors",false,monitorName);
				}
			}

			boolean isSelected = false;
			if(selectedCols.contains("Packet_Loss")){
				isSelected = true;
			}
			// Packet loss and response time are fixed entries appended after the availability
			// monitors; isSelected is reset before each so one choice does not carry into the
			// next.
			addColumnsDataMapToList(monitorsData,NmsUtil.GetString("PacketLoss")+" - "+NmsUtil.GetString("Percentage"),"Packet_Loss",1001,"Availability Monitors",isSelected,"Packet_Loss");
			isSelected = false;
			if(selectedCols.contains("ResponseTime"))
			{
				isSelected = true;
			}
			addColumnsDataMapToList(monitorsData,NmsUtil.GetString("ResponseTime")+" - "+NmsUtil.GetString("MilliSeconds"),"ResponseTime",1001,"Availability Monitors",isSelected,"ResponseTime");
			isSelected = false;
			idVsData.put("Availability Monitors",monitorsData);

			Map commonInformation = new HashMap();
			commonInformation.put("componentType",NmsUtil.GetString("Availability Monitors") );
			commonInformation.put("componentId", "Availability Monitors");
			addIntoGroupedData("1", NmsUtil.GetString("General"),commonInformation,groupedData);
			if(moduleDataForEdit != null){
				for (String monitorName : allAvailabilityMonitorsNamevsDisplayName.keySet()) {
					addIntoComponentForEdit(availibilityComponent,NmsUtil.GetString(allAvailabilityMonitorsNamevsDisplayName.get(monitorName)),monitorName);
				}
				addIntoComponentForEdit(availibilityComponent,NmsUtil.GetString("PacketLoss")+" - "+NmsUtil.GetString("Percentage"),"Packet_Loss");
				addIntoComponentForEdit(availibilityComponent,NmsUtil.GetString("ResponseTime")+" - "+NmsUtil.GetString("MilliSeconds"),"ResponseTime");
				if(!NmsUtil.isOPMCentral && !NmsUtil.isMSPCentral){
					addIntoComponentForEdit(availibilityComponent,"opm.advreports.downTimeHistory","DownTimeHistory");
				}
				moduleDataForEdit.componentData.put(1000, perfDataComponent);
				moduleDataForEdit.componentData.put(1001, availibilityComponent);
			}
		}
		catch(Exception e){
			OpManagerLogger.printLog(2, "Exception occured while fetching associated monitors list for devices, Error Message :  "+e.getMessage());
			e.printStackTrace();
		}
		finally{
			if(rs != null){
				try{
					
					rs.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

		}

	}

	/**
	 * groupedData maps a key such as "1" to {groupHeader, groups}. The first component for a key
	 * creates the entry with the given header; later ones are appended unless their componentId
	 * was already added under any key. For example, "Availability Monitors" added to "1" twice
	 * appears once, and the header passed on a later call is ignored.
	 */
	private void addIntoGroupedData(String key,String groupHeader,Map componentData, Map groupedData){
		if(groupedData.containsKey(key))
		{
			if(allComponentIds.contains(componentData.get("componentId").toString())){
				return;
			}
			((List)((Map)groupedData.get(key)).get("groups")).add(componentData);
			allComponentIds.add(componentData.get("componentId").toString());
		}
		else
		{   
			Map groupData = new HashMap();
			groupData.put("groupHeader", groupHeader);
			List groups = new ArrayList();
			groups.add(componentData);
			groupData.put("groups",groups);
			groupedData.put(key, groupData);
			allComponentIds.add(componentData.get("componentId").toString());
		}
	}

	/**
	 * Appends one selectable column: the translated label, the stored value, the owning table
	 * (component) id, the parent group id, the selected flag and the column id.
	 */
	private void addColumnsDataMapToList(List list,String key,String value,Integer id,String parentId, Boolean isSelected,String columnId)
	{
		Map map = new HashMap();
		map.put("displayName", NmsUtil.GetString(key));
		map.put("value", value);
		map.put("tableId", id);
		map.put("parentId", parentId);
		map.put("isSelected", isSelected);
		map.put("columnId", columnId);
		list.add(map);
	}

	/**
	 * Puts a component under its parent section: the module's parentComponentSequence gives the
	 * group key and parentComponentSequenceKey the header. A parent not listed falls back to key
	 * "1" and the General header.
	 */
	private void addColsToSelectBasedOnParentComp(Component componentObject, Map groupedData,Module module) {
		Map componentData = new HashMap();
		componentData.put("componentType",NmsUtil.GetString(componentObject.componentTypeTranslationKey));
		componentData.put("componentId", componentObject.componentType);
		String parentComponentName = componentObject.parentComponentName;
		String index = "1";
		String parentComponentKey = "General";
		if(module.parentComponentSequence.containsKey(parentComponentName))
		{
			index = module.parentComponentSequence.get(parentComponentName).toString();
			parentComponentKey = module.parentComponentSequenceKey.get(parentComponentName).toString();
		}
		addIntoGroupedData(index, NmsUtil.GetString(parentComponentKey), componentData, groupedData);	
	}

	/**
	 * Copies a saved report's settings into a builder and delegates. groupBy and criteria are
	 * optional, but moduleId, selectedColumns and headerSequence must be present in
	 * advancedReportsData, since toString() on a missing one throws NullPointerException. An
	 * on-demand helper passes its request id on.
	 */
	public Map generateReport(CustomReportParams cusParams,String userName,AdvancedReportExportHelper helper) throws Exception
	{
		AdvancedReportBuilder builder = new AdvancedReportBuilder();
		if(helper != null && helper.isOnDemandRequest)
		{
			builder.isOnDemandRequest = true;
			builder.onDemandRequestId = helper.onDemandRequestId;
		}
		if(cusParams.advancedReportsData.get("groupBy") != null){
			builder.groupBy = cusParams.advancedReportsData.get("groupBy").toString();
		}
		if(cusParams.advancedReportsData.get("criteria") != null){
			builder.criteria = cusParams.advancedReportsData.get("criteria").toString();
		}
		builder.repName =  cusParams.reportName;
		builder.repID =  cusParams.reportID;
		builder.moduleId = cusParams.advancedReportsData.get("moduleId").toString();
		builder.setSelectedColumnsData(cusParams.advancedReportsData.get("selectedColumns").toString());
		builder.userName = userName;
		builder.headerSequence = cusParams.advancedReportsData.get("headerSequence").toString();
		builder.userId= cusParams.userId;
		return generateReport(builder,helper);
	}


	/**
	 * Generates one report: builds the inventory query, optionally narrows it to the MOIDs
	 * matching the filters, and wraps it with performance subqueries. It then adds ORDER BY,
	 * checks for a single read-only SELECT, adds paging and runs it. Each row becomes a
	 * LinkedHashMap keyed by translated column labels, with monitor values formatted and group row
	 * spans attached. Returns an "error" map on validation failure or monitor-limit breach, an
	 * empty map when a MOID criteria finds nothing, and null for exports without a paging window.
	 */
	public Map generateReport(AdvancedReportBuilder builder,AdvancedReportExportHelper helper) throws Exception{
		Map reportData = new HashMap();
		if(builder.criteria != null && !builder.criteria.trim().isEmpty())
		{
			filters = new JSONObject(builder.criteria);
		}
		// Performance filters are processed only when the selection contains performance or
		// availability monitors and criteria were given, or when the report is on the alarm
		// module; only non-alarm reports are then held to the monitor limit.
		if(((builder.selectedColumnData.has(AdvReportsConstants.PERFORMANCE_MONITORS_ID) || builder.selectedColumnData.has(AdvReportsConstants.AVAILABILTY_MONITORS_ID)) && filters!=null) || builder.moduleId.equals(AdvReportsConstants.ALARM_MODULE_ID)){
			builder.processPerformanceData(filters);
			int maxPerfMonitors = 5;
			String maxPerfCount = NmsUtil.getParameter("ADV_PERF_COUNT");
			if(maxPerfCount != null){
				try{
					maxPerfMonitors = Integer.parseInt(maxPerfCount);
					if(maxPerfMonitors >10){
						maxPerfMonitors = 10;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// With the default limit of 5, a perfMonitorsList of six entries returns only the
			// error map and no query runs.
			if(!builder.moduleId.equals(AdvReportsConstants.ALARM_MODULE_ID) && builder.perfMonitorsList.size() > maxPerfMonitors){
				OpManagerLogger.printLog(1, "Monitors Count should not excced the limit : "+maxPerfMonitors);
				Map toRet = new HashMap();
				toRet.put("error", "Monitors Count should not excced 5");
				return toRet;
			}
		}
		
		// A fresh query helper for each run holds the same params object as the builder, so
		// settings such as isIntf made later are seen by it too.
		arqh = new AdvancedReportQueryHelper();
		arqh.params=builder.params;
		builder.loadResponseMonitorsList();
		builder.loadDeviceDownTimeMonitorsList();
		generateInventoryQuery(filters,builder);//Non Performance query execution
		// In count mode the select list is replaced by a count before anything else touches the
		// query.
		builder.inventoryDataQuery = getCountForQueryForPagination(builder.inventoryDataQuery);
		int unionQueryCount  = 1;
		if(!getOnlyModelData)
		{
			// Derives a MOID-only form of the query: everything before the first "FROM" becomes
			// "SELECT ManagedObject.MOID " and any ORDER BY tail is cut. So "SELECT a, b FROM
			// ManagedObject ... ORDER BY a" turns into "SELECT ManagedObject.MOID FROM
			// ManagedObject ...".
			arqh.inventoryQueryCriteria = builder.inventoryDataQuery.toString();
			arqh.inventoryQueryCriteria = arqh.inventoryQueryCriteria.replace(arqh.inventoryQueryCriteria.substring(0,arqh.inventoryQueryCriteria.indexOf("FROM")),"SELECT ManagedObject.MOID ");
			if(arqh.inventoryQueryCriteria.contains("ORDER BY")){
				arqh.inventoryQueryCriteria = arqh.inventoryQueryCriteria.substring(0, arqh.inventoryQueryCriteria.indexOf("ORDER BY"));
			}
			// When MOIDs are used as criteria they are fetched first; an empty list ends non-alarm
			// reports with an empty result map before the query is built further.
			if(builder.moidAsCriteria)
			{
				getMoidForCriteria(builder, arqh.inventoryQueryCriteria, 1);//Non Performance query execution
				if(builder.criteriaMoid == null || builder.criteriaMoid.isEmpty()){
					if(!AdvReportsConstants.ALARM_MODULE_ID.equals(builder.moduleId)){
						OpManagerLogger.printLog(1,"AdvancedReportsUtil ::MOIDs retuned empty for Advanced Report, hence returning empty report data");
						return reportData;
					}
				}
			}
			// The helper receives builder.headerList and builder.orderByList; the outer SELECT
			// list and the ORDER BY built below come from these two lists.
			arqh.getHeaderFromQuery(builder.headerList,"inventoryQuery",builder.inventoryDataQuery.toString(),"SELECT");
			builder.inventoryDataQuery  = new StringBuffer(arqh.getOrderByFromQuery(builder.orderByList,"inventoryQuery",builder.inventoryDataQuery.toString()));

			// For MSSQL older than 2012 a ROW_NUMBER column with a ##REPLACEORDER## placeholder
			// goes in first; addOrderByCriteria fills the placeholder and addLimitToInventoryQuery
			// filters on rowNum.
			addMSSQLowerVersionCriteria(builder);
			builder.inventoryDataQuery = new StringBuffer("("+builder.inventoryDataQuery +") as inventoryQuery ");
			// Only non-alarm reports that need performance data get the module's monitor query.
			// Module 2 also sets isIntf, and modules 3 and 4 pass "2" and "1" to the service and
			// URL variant.
			if(!AdvReportsConstants.ALARM_MODULE_ID.equals(builder.moduleId) && builder.isPerfNeeded)
			{
				switch(builder.moduleId){
				case "1":
					arqh.getDeviceModuleQuery(builder);
					break;
				case "2":
					builder.params.isIntf=true;//interface tab so True
					arqh.getInterfaceModuleQuery(builder);
					break;
				case "3":
					arqh.getServiceAndUrlMonitorQuery(builder,"2");			
					break;
				case "4":
					arqh.getServiceAndUrlMonitorQuery(builder,"1");
					break;

				}
			}
			// Outer select list from headerList: entries "a" and "b" give "a, b, ", and the last
			// two characters are dropped. headerList must not be empty, since substring(0, -2) on
			// an empty string throws.
			String headerStr = "";
			for(String key : builder.headerList){
				headerStr = headerStr+key+", ";
			}
			// When the text still ends with the inventoryQuery alias it is selected from directly;
			// otherwise the whole text is wrapped in parentheses first.
			if(builder.inventoryDataQuery.toString().trim().endsWith("as inventoryQuery")){
				builder.inventoryDataQuery=new StringBuffer("SELECT "+headerStr.substring(0, headerStr.length()-2)+" FROM "+builder.inventoryDataQuery);
			}else{
				builder.inventoryDataQuery=new StringBuffer("SELECT "+headerStr.substring(0, headerStr.length()-2)+" FROM ("+builder.inventoryDataQuery+")");
			}
			unionQueryCount = arqh.unionQueryCount;
		}
		addOrderByCriteria(builder,helper);
		OpManagerLogger.printLog(1, "Advanced Report Inventory Query before SQL injection check is \n"+builder.inventoryDataQuery);
		// The lower-cased copy must start with "select ", pass APIDBUtil.isValidQuery, and count
		// as read-only to FilterReadOnlyQueries with one trailing semicolon removed. Any exception
		// during the check is handled like a failed check and returns the error map.
		try {
			String qry = builder.inventoryDataQuery.toString().trim().toLowerCase();
			if(!(qry.startsWith("select ") && APIDBUtil.getInstance().isValidQuery(qry) && FilterReadOnlyQueries.isReadOnly(qry.endsWith(";") ? qry.substring(0,qry.length()-1) : qry))){
				OpManagerLogger.printLog(1, "query has sql injection");
				Map toRet = new HashMap();
				toRet.put("error", "SQL Injection exists in this query");
				return toRet;
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "Exception occured while validation Advanced Reports Query for SQL Injection, Message : "+e.getMessage(),e);
			Map toRet = new HashMap();
			toRet.put("error", "SQL Injection exists in this query");
			return toRet;
		}
		builder.inventoryDataQuery = addLimitToInventoryQuery(builder);
		int index = 0;
		int currIndex = 0;
		Map headerKeyVsTypeMap = new HashMap();
		// Headers are computed once, before the loop, so PDF chunks and the final result share the
		// same header data.
		Map headerMap = initHeader(builder.moduleId,builder.headerSequence);
		// One pass runs the query and reads all rows. Another pass follows only while
		// moidAsCriteria is set and criteriaMoid is non-empty at the end of a pass; this method
		// does not clear criteriaMoid itself.
		do {
			String finalQuery = builder.inventoryDataQuery.toString();
			PreparedStatement ps = null;
			ResultSet rs = null;
			Connection conn=null;
			if(helper != null && "XLS".equals(helper.viewAs))
			{
				helper.setHeader(headers,groupByCount);
			}
			finalQuery = builder.setSubQueryMoid(finalQuery);//to set moid in sub queries
			try
			{
				// PostgreSQL uses a read-only connection from ConnectionPool, which must go back
				// through closeROConnection; other databases use a RelationalAPI connection that
				// is closed directly.
				if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")){
					conn = ConnectionPool.getInstance().createROConnection();
				}else{
					conn = RelationalAPI.getInstance().getConnection();
				}
				Map groupDetails = new HashMap();
				// For exports on PostgreSQL, auto-commit is turned off because the PostgreSQL JDBC
				// driver honours the fetch size, streaming rows in batches, only inside a
				// transaction. The finally block commits and restores auto-commit. Fetch size and
				// the row ceiling come from ReportLazyLoading.
				if(helper != null){
					if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")){
						conn.setAutoCommit(false);
					}
					ps = conn.prepareStatement(finalQuery, java.sql.ResultSet.TYPE_FORWARD_ONLY,java.sql.ResultSet.CONCUR_READ_ONLY);
					ps.setFetchSize(ReportLazyLoading.fetchsize);
					ps.setMaxRows(ReportLazyLoading.maxFetchRows);
				}else{
					ps = conn.prepareStatement(finalQuery, java.sql.ResultSet.TYPE_FORWARD_ONLY,java.sql.ResultSet.CONCUR_READ_ONLY);//for inventory query
					if(isPreviewReport()){
						ps.setMaxRows(1000);
					}
				}
				// Filter values are bound in stmtValues order, which matches the order of the ?
				// placeholders written by addFilters.
				setPSValues(ps,builder);
				OpManagerLogger.printLog(4, "Advanced final query :::  "+finalQuery);
				OpManagerLogger.printLog(4, "Advanced report query :::  "+ps.toString());
				rs = ps.executeQuery();
				while(rs.next())
				{
					if(!getOnlyModelData)
					{
						// PDF exports are written in chunks. When index reaches a nonzero multiple
						// of tempPDFMaxRowCount, the spans gathered so far are attached, the chunk
						// is sent with the headers, and the list, groups and currIndex start over.
						// With a chunk size of 500, rows 1 to 500 go out just before row 501 is
						// read.
						if(helper != null && "PDF".equals(helper.viewAs) && (index>0) && (index%ReportLazyLoading.tempPDFMaxRowCount == 0))
						{
							for (Object key : groupDetails.keySet()) {
								Map dataMap = (Map)groupDetails.get(key);
								Map subGroupMap = (Map)dataMap.get("subGroup");
								addGroupByDataIntoInventoryList(builder.inventoryList,dataMap);

								for(Object subGroup : subGroupMap.keySet()){
									addGroupByDataIntoInventoryList(builder.inventoryList,(Map)subGroupMap.get(subGroup));
								}
							}
							reportData.put("headers",headers);
							reportData.put("groupByCount", groupByCount);
							reportData.put("groupHeader", headerMap.get("groupHeader"));
							reportData.put("totalColumns", headerMap.get("totalColumns"));
							int deviceNameIndex = (int)headerMap.getOrDefault("deviceNameIndex", -1);
							if(deviceNameIndex != -1){
								reportData.put("deviceNameIndex", deviceNameIndex);
								reportData.put("moduleId", builder.moduleId);
							}
							reportData.put("result",builder.inventoryList);
							helper.writeRow(reportData);
							builder.inventoryList = new ArrayList();
							groupDetails = new HashMap();
							currIndex = 0;
						}
						/*
						 * For Device name
						 * */
						Map inventoryProperties = new LinkedHashMap();
						// The device name column is NAME unless the module names another; its
						// value is stored as "moName" ahead of the regular columns.
						String moNameColumn = "NAME";
						if(module.moNameColumn != null && !module.moNameColumn.trim().isEmpty()){
							moNameColumn = module.moNameColumn;
						}
						String deviceName = rs.getString(moNameColumn);
						inventoryProperties.put("moName", deviceName);
						// Row spans for grouping: groupDetails is keyed by the first group
						// column's value, with null becoming "-". The first row with a value
						// records currIndex as startingIndex, and later rows raise rowspan; values
						// A, A, B give A {start 0, span 2} and B {start 2, span 1}. Spans are
						// right only when equal values are adjacent, which the group-by ORDER BY
						// provides.
						int groupCount = groupByCount;
						if(groupCount != 0)
						{
							Object firstColumnValue = rs.getObject(groupByDisplayNames.get(0).toString()) == null ? "-" :rs.getObject(groupByDisplayNames.get(0).toString()) ;
							if(groupDetails.containsKey(firstColumnValue))
							{
								Map dataMap = (Map) groupDetails.get(firstColumnValue);
								Integer rowspan = (Integer)dataMap.get("rowspan");
								rowspan++;
								dataMap.put("rowspan", rowspan);
							}
							else
							{
								Map dataMap = new HashMap();
								dataMap.put("columnAlais", NmsUtil.GetString(groupByDisplayNames.get(0).toString()));
								dataMap.put("startingIndex", currIndex);
								dataMap.put("rowspan", 1);
								dataMap.put("subGroup",new HashMap());
								groupDetails.put(firstColumnValue, dataMap);
							}
							// With two group columns, the second value is tracked the same way
							// inside its first-level group's "subGroup" map. So the same second
							// value under two different first values forms two separate spans.
							if(groupCount==2)
							{
								Object secondColumnValue = rs.getObject(groupByDisplayNames.get(1).toString()) == null ? "-" :rs.getObject(groupByDisplayNames.get(1).toString()) ;
								Map mapDetails = (Map)groupDetails.get(firstColumnValue);
								if(((Map)mapDetails.get("subGroup")).containsKey(secondColumnValue))
								{
									Map dataMap = (Map)((Map)mapDetails.get("subGroup")).get(secondColumnValue);
									Integer rowspan = (Integer)dataMap.get("rowspan");
									rowspan++;
									dataMap.put("rowspan", rowspan);
								}
								else
								{
									Map dataMap = new HashMap();
									dataMap.put("columnAlais",NmsUtil.GetString(groupByDisplayNames.get(1).toString()));
									dataMap.put("startingIndex", currIndex);
									dataMap.put("rowspan", 1);
									((Map)mapDetails.get("subGroup")).put(secondColumnValue, dataMap);
								}
							}
						}
						// Interface module: totals are computed from the Rx and Tx traffic
						// averages and the interface speeds, so those columns must be present in
						// the result whenever Total Utilization or Total Traffic is chosen.
						if("2".equals(builder.moduleId))
						{
							if(builder.perfMonitorsList.contains("Total Utilization"))
							{
								// Total utilization is Rx*100/inspeed plus Tx*100/outspeed, each
								// divided to 2 places with HALF_EVEN and taken as 0 when the speed
								// is 0 or null. For Rx 5,000,000 at 100,000,000 and Tx 2,000,000
								// at 100,000,000 this gives 5.00 + 2.00 = 7.00.
								String ifspeedIn = rs.getString("IFSPEEDIN");
								ifspeedIn = ifspeedIn == null ? "0" : ifspeedIn;
								String ifspeedOut = rs.getString("IFSPEEDOUT");
								ifspeedOut = ifspeedOut==null ? "0" : ifspeedOut;
								BigDecimal inspeed = new BigDecimal(ifspeedIn);
								BigDecimal outspeed = new BigDecimal(ifspeedOut);
								
								String rx_traffic_avg = rs.getString("Interface Rx Traffic_AVG");
								String tx_traffic_avg = rs.getString("Interface Tx Traffic_AVG");
								
								BigDecimal interface_rx_traffic = new BigDecimal(rx_traffic_avg==null?"0":rx_traffic_avg);
								BigDecimal interface_tx_traffic = new BigDecimal(tx_traffic_avg==null?"0":tx_traffic_avg);
								BigDecimal p1 = interface_rx_traffic.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN);
								if(inspeed.compareTo(BigDecimal.ZERO)!=0) {
									p1 = p1.divide(inspeed,2,RoundingMode.HALF_EVEN);
								}else {
									p1 = BigDecimal.ZERO;
								}
								BigDecimal p2 = interface_tx_traffic.multiply(BigDecimal.TEN).multiply(BigDecimal.TEN);
								if(outspeed.compareTo(BigDecimal.ZERO)!=0) {
									p2 = p2.divide(outspeed,2,RoundingMode.HALF_EVEN);
								}else {
									p2 = BigDecimal.ZERO;
								}
								BigDecimal totalUtil = p1.add(p2);
								inventoryProperties.put(NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Utilization")),totalUtil);
								addToHeaderKeyVsTypeMap(headerKeyVsTypeMap,NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Utilization")),java.sql.Types.DECIMAL);
							}
							if(builder.perfMonitorsList.contains("Total Traffic"))
							{
								// Total traffic adds Rx and Tx for each of Avg, Min and Max;
								// getDouble returns 0 for SQL NULL, so a missing side counts as 0.
								// The keys end in " $-$Avg" and so on to match the headers from
								// initHeader, and type 1111 is java.sql.Types.OTHER.
								double totalTraffic_avg = rs.getDouble("Interface Rx Traffic_AVG") + rs.getDouble("Interface Tx Traffic_AVG");
								double totalTraffic_min = rs.getDouble("Interface Rx Traffic_MIN") + rs.getDouble("Interface Tx Traffic_MIN");
								double totalTraffic_max = rs.getDouble("Interface Rx Traffic_MAX") + rs.getDouble("Interface Tx Traffic_MAX");
								inventoryProperties.put(NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic"))+" $-$Avg",OpManagerUtil.getInstance().getFormattedIfSpeed(totalTraffic_avg));
								inventoryProperties.put(NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic"))+" $-$Min",OpManagerUtil.getInstance().getFormattedIfSpeed(totalTraffic_min));
								inventoryProperties.put(NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic"))+" $-$Max",OpManagerUtil.getInstance().getFormattedIfSpeed(totalTraffic_max));
								addToHeaderKeyVsTypeMap(headerKeyVsTypeMap,NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic"))+" $-$Avg",1111);
								addToHeaderKeyVsTypeMap(headerKeyVsTypeMap,NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic"))+" $-$Min",1111);
								addToHeaderKeyVsTypeMap(headerKeyVsTypeMap,NmsUtil.GetString(interfaceMonitorsNamevsDisplayName.get("Total Traffic"))+" $-$Max",1111);
							}
							// Rx and Tx traffic may be fetched only to build the totals. When the
							// user did not pick them, their columns are dropped from
							// monitorColumnHeaders, so the loop below stops treating them as
							// monitor columns.
							if(!builder.perfMonitorsList.contains("Interface Rx Traffic")){
								builder.monitorColumnHeaders.remove("Interface Rx Traffic_AVG");
								builder.monitorColumnHeaders.remove("Interface Rx Traffic_MIN");
								builder.monitorColumnHeaders.remove("Interface Rx Traffic_MAX");
							}
							if(!builder.perfMonitorsList.contains("Interface Tx Traffic")){
								builder.monitorColumnHeaders.remove("Interface Tx Traffic_AVG");
								builder.monitorColumnHeaders.remove("Interface Tx Traffic_MIN");
								builder.monitorColumnHeaders.remove("Interface Tx Traffic_MAX");
							}

						}
						// Each column is stored under a display key: monitor columns use the
						// translated monitor header, others the translated result-set label. A
						// later column with the same key and a non-null value replaces an earlier
						// one.
						ResultSetMetaData rsMetaData = rs.getMetaData();
						int count = rsMetaData.getColumnCount();
						for(int i = 1; i <= count;i++)
						{
							Object columnValue = rs.getObject(i);
							String columnName = rsMetaData.getColumnName(i);			
							int columnType =rsMetaData.getColumnType(i);
							String key;
							if(builder.monitorColumnHeaders.containsKey(columnName)){
								key =NmsUtil.GetString(builder.monitorColumnHeaders.get(columnName));
								// Monitor cells: null shows "-", and an availability time monitor
								// holds seconds and is shown in readable form, with negative
								// NUMERIC values raised to 0. Timestamps use the default date
								// format, and other numbers get the graph decimal format.
								if(columnValue == null){
									columnValue ="-";
								}else if(allAvailabilityMonitorsNamevsDisplayName.containsKey(columnName.toUpperCase()))
								{
									if(columnType == Types.BIGINT)
									{
										Long value = (Long)columnValue;
										columnValue=AdvReportsMonitorsDataUtil.convertSecondsToReadableFormat(value);
									}else if(columnType == Types.NUMERIC || columnType == Types.DECIMAL)
									{
										long value=-1;
										if(columnValue instanceof BigDecimal) {
											value = ((BigDecimal)columnValue).longValue();
											value = value <0 ? 0 : value;
										}
										columnValue =value != -1 ? AdvReportsMonitorsDataUtil.convertSecondsToReadableFormat(value) : columnValue;
									}

								}
								else if (columnType==Types.TIMESTAMP)
								{
									columnValue=ReportUtil.getInstance().formatDefaultTime((Date)columnValue);
								}
								else
								{
									// value stays -1 when the column type is none of the numeric
									// ones handled; outside the traffic columns such a cell keeps
									// its raw object, and a real value of -1 is also left
									// unformatted. A negative Availability is shown as 0.
									double value = -1;
									if(columnType == Types.NUMERIC || columnType == Types.DECIMAL )
									{
										if(columnValue instanceof BigDecimal) {
											value = ((BigDecimal)columnValue).doubleValue();
											if(columnName.equalsIgnoreCase("Availability") && value < 0)
											{
												value=0;
											}
										}
									}else if(columnType == Types.DOUBLE || columnType == Types.FLOAT )
									{
										value = (Double)columnValue;
									}else if(columnType == Types.BIGINT)
									{
										value = ((Long)columnValue).doubleValue();
									}else if((columnType == Types.TINYINT || columnType == Types.INTEGER || columnType == Types.SMALLINT)  && (columnValue instanceof Integer))
									{
										value = ((Integer)columnValue).doubleValue();
									}
									// Rx and Tx traffic columns are formatted as interface speeds
									// and typed OTHER; since the first type recorded for a key
									// wins, the column type passed on the following call does not
									// replace it.
									if(!columnName.contains("Interface Rx Traffic") && !columnName.contains("Interface Tx Traffic"))
									{
										columnValue = value != -1 ? ReportUtil.getGraphDecimalFormat(value) : columnValue;
									}
									else
									{
										columnValue = OpManagerUtil.getInstance().getFormattedIfSpeed(value);
										addToHeaderKeyVsTypeMap(headerKeyVsTypeMap,key,1111);

									}
								}
								addToHeaderKeyVsTypeMap(headerKeyVsTypeMap,key,columnType);
							}
							else
							{						
								// Non-monitor columns: a null value never overwrites a key already
								// set in the row, such as a computed total. Otherwise blank values
								// become "-", numeric strings get the graph decimal format, and
								// other values go through the column's value map or custom
								// function.
								key = NmsUtil.GetString(columnName);

								if(inventoryProperties.containsKey(key)){
									if(columnValue == null){
										continue;
									}
								}
								else{

									if(columnValue == null || columnValue.toString().trim().isEmpty()){
										columnValue = "-";
									}else if(columnValue instanceof String && (columnValue.toString().matches("-?\\d+(\\.\\d+)?")))
									{
										try
										{
											columnValue = ReportUtil.getGraphDecimalFormat(Double.parseDouble((String)columnValue));
										}catch(Exception e){
											//value is left unformatted
										}
									}else{
										columnValue = getDisplayableColumnValue(rsMetaData.getColumnName(i),columnValue);
									}
								}
								// Types are recorded under the untranslated label;
								// addToHeaderKeyVsTypeMap translates it itself before storing.
								addToHeaderKeyVsTypeMap(headerKeyVsTypeMap,columnName,columnType);
							}
							inventoryProperties.put(key, columnValue);
						}
						// index counts every row read in the run, while currIndex counts rows in
						// the current PDF chunk and is the position that group spans point into.
						index++;
						currIndex++;
						builder.inventoryList.add(inventoryProperties);
						// XLS exports receive each finished row as soon as it is built, and the
						// row also stays in inventoryList.
						if(helper != null && "XLS".equals(helper.viewAs))
						{
							helper.writeRow(inventoryProperties);
						}
					}
					else
					{
						// Count mode reads the single count and derives 50-row pages: 120 records
						// give 3 pages, 100 give 2 and 0 give 0.
						int records = rs.getInt(1);
						reportData.put("records", records);
						reportData.put("total",records%50==0?records/50:records/50+1);
						break;
					}
				}
				// Spans are attached after all rows are read, because a group's rowspan is final
				// only then; for PDF, earlier chunks were handled at each flush, so this covers
				// the last one.
				for (Object key : groupDetails.keySet()) {
					Map dataMap = (Map)groupDetails.get(key);
					Map subGroupMap = (Map)dataMap.get("subGroup");
					addGroupByDataIntoInventoryList(builder.inventoryList,dataMap);

					for(Object subGroup : subGroupMap.keySet()){
						addGroupByDataIntoInventoryList(builder.inventoryList,(Map)subGroupMap.get(subGroup));
					}
				}

				// An XLS sheet with no rows gets a no-data note; the disclaimer is added in either
				// case.
				if(helper != null && "XLS".equals(helper.viewAs))
				{
					if(index == 0){
						helper.addNoDataInXls();
					}
					helper.addDisclaimerInXls();
				}
			}catch(Exception e){
				// Query and formatting failures are logged and handed to the helper; the method
				// goes on and returns whatever rows were built.
				OpManagerLogger.printErr(1,"Exception occured while executing query , Message : "+e.getMessage(),e);
				if(helper!=null) {
					helper.exceptionInReportGeneration = e;
				}
			}finally{
				if(rs != null){
					try{
						rs.close();
					}catch(Exception e){
						OpManagerLogger.printErr(1,"Exception occured while closing result set , Message : "+e.getMessage(),e);
					}
				}
				if(ps != null)
				{
					ps.close();
				}
				// The commit matches the auto-commit change made for exports on PostgreSQL;
				// without a helper, auto-commit was never changed.
				if(conn != null){
					if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")){
						if(helper != null){
							conn.commit();
							conn.setAutoCommit(true);
						}
						ConnectionPool.getInstance().closeROConnection(conn);
					}else{
						conn.close();
					}
				}
			}
		if(!builder.moidAsCriteria || builder.criteriaMoid == null || builder.criteriaMoid.isEmpty()) {
			break;
		}
		}while(true);
		// A query-executed audit entry is written only outside count mode and only when both
		// report id and name are set.
		try{
			if(!getOnlyModelData )
			{
				if(builder.repID != null && builder.repName != null){
					Map auditOperations=OpManagerServerUtil.auditOperations;
					AuditUtil.getInstance().doAudit((Long)auditOperations.get("opm.audit.advreports.queryExecuted"),MessageFormat.format(NmsUtil.GetString("opm.audit.advreports.queryExecuted"), builder.repName,builder.repID),3,null);
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			if(helper!=null) {
				helper.exceptionInReportGeneration = e;
			}
		}
		// Paged requests return just the rows and the header type map. Otherwise headers, group
		// count, grouping headers and column total are returned, with deviceNameIndex and moduleId
		// only when a device name column was found.
		if(paginationProps != null){
			reportData.put("rows", builder.inventoryList);
			if(headerKeyVsTypeMap != null){
				reportData.put("headerKeyVsTypeMap", headerKeyVsTypeMap);
			}
		}else{
			reportData.put("headers",headers);
			reportData.put("groupByCount", groupByCount);
			reportData.put("groupHeader", headerMap.get("groupHeader"));
			reportData.put("totalColumns", headerMap.get("totalColumns"));
			int deviceNameIndex = (int)headerMap.getOrDefault("deviceNameIndex", -1);
			if(deviceNameIndex != -1){
				reportData.put("deviceNameIndex", deviceNameIndex);
				reportData.put("moduleId", builder.moduleId);
			}
			if(!getOnlyModelData)
			{
				reportData.put("result",builder.inventoryList);
			}
			// For exports the data has already gone to the helper. PDF gets one final write
			// flagged with the disclaimer, and the method then returns null for every export
			// format.
			if(helper != null)
			{
				if("PDF".equals(helper.viewAs)){
					reportData.put("disclaimer",true);
					helper.writeRow(reportData);
				}
				reportData = null;
			}
		}
		return reportData;
	}

	/**
	 * Maps a raw cell value for the column with this alias: a custom-function column runs the
	 * function, and a column with fixed values shows the translated label for the value. Anything
	 * else is returned unchanged.
	 */
	private Object getDisplayableColumnValue(String columnAlias,Object columnValue)
	{
		if(customFunctions.containsKey(columnAlias)){
			InventoryProperties inventoryProperties = customFunctions.get(columnAlias);
			if(inventoryProperties.isCustomFunction){
				return AdvancedReportsCustomFunctions.customFunctions(inventoryProperties.functionName,columnValue);
			}else if(inventoryProperties.filterValues.containsKey(columnValue.toString())){
				return NmsUtil.GetString(inventoryProperties.filterValues.get(columnValue.toString()).toString());
			}
		}
		return columnValue;
	}

	/**
	 * Converts a filter value for a custom-function column: function id "1" turns a date string
	 * into milliseconds through ReportUtil, and other ids keep the value.
	 */
	@SuppressWarnings("unused")
	public String convertToColumnValueFromCusFn(String id,String filterValueSelected) throws Exception{
		switch(id){
		case "1" :
			return ReportUtil.getInstance().getMillisFromDate(filterValueSelected).toString();
		default :
			return filterValueSelected;
		}
	}

	/**
	 * Marks the first row of a group with its span: the row at startingIndex gets
	 * groupingData[columnAlias] = {rowspan: n}. A group A starting at row 0 with two rows sets row
	 * 0's entry for its column to {rowspan: 2}; a subgroup starting on the same row adds its own
	 * alias to the same map.
	 */
	private void addGroupByDataIntoInventoryList(List inventoryList,Map dataMap){
		String columnAlias = (String)dataMap.get("columnAlais");
		Integer startingIndex = (Integer)dataMap.get("startingIndex");
		Map inventoryProperties = (Map)inventoryList.get(startingIndex);
		Map rowSpan = new HashMap();
		rowSpan.put("rowspan", dataMap.get("rowspan"));
		if(inventoryProperties.containsKey("groupingData"))
		{
			Map groupingData = (Map)inventoryProperties.get("groupingData");
			groupingData.put(columnAlias,rowSpan);
		}
		else
		{
			Map groupingData = new HashMap();
			groupingData.put(columnAlias, rowSpan);
			inventoryProperties.put("groupingData",groupingData);
		}


	}
	/**
	 * Builds the inventory query from module.baseQuery. Selected columns of each component are
	 * inserted before "FROM <basetable>" and each component's join is appended. Then come
	 * components used only in filters, the user's business view joins, availability columns, the
	 * default WHERE, filters, the alarm time block and GROUP BY, in that order. Sets module,
	 * filtersMap and the column-name sets used later.
	 */
	public void generateInventoryQuery(JSONObject filters,AdvancedReportBuilder builder) throws Exception
	{
		module = dataStore.getModuleData(Integer.parseInt(builder.moduleId));
		builder.inventoryDataQuery = new StringBuffer(module.baseQuery);
		// Component ids are processed in string order from a TreeSet, so "10" comes before "2";
		// select-column order in the query follows this.
		Iterator sortedKeys = builder.selectedColumnData.keys();
		Set<String> keys = new TreeSet<String>();
		while(sortedKeys.hasNext()){
			keys.add(sortedKeys.next().toString());
		}
		Map groupByColMap = new HashMap();
		// Group-by is parsed first so each grouped column is added to its component's column set
		// below, even when the user did not select it.
		builder.groupByAndOrderBy = getGroupByWithOrder(builder.groupBy,groupByColMap);
		JSONObject filterData = null;
		Set<String> filterComponenetIds = new HashSet<String>();
		if(filters !=null && filters.has("filters"))
		{
			filterData = (JSONObject)filters.get("filters");
			filterComponenetIds = new HashSet<String>(filterData.keySet());
		}
		// Selected components are removed from the filter-only set, so a component that is both
		// selected and filtered is joined once.
		for (String id : keys) {
			if(filterComponenetIds.contains(id)){
				filterComponenetIds.remove(id);
			}
			if(module.defaultFilterComponents.contains(id)){
				builder.defaultFilterCompInQuery.add(id);
			}

			JSONArray columns = (JSONArray)builder.selectedColumnData.get(id);
			Integer componentId = Integer.parseInt(id);
			Component component = module.componentData.get(componentId);
			List inventoryColumns = APIUtil.getInstance().JSONArrayToList(columns);
			Set colNames = new HashSet();
			colNames.addAll(inventoryColumns);
			if(groupByColMap.containsKey(componentId)){
				colNames.addAll((Set)groupByColMap.get(componentId));
			}
			// fillFinalQuery prepares the component's join target and flags; a component with
			// emptyColData adds neither columns nor a join.
			component.fillFinalQuery(colNames,filterData,filtersMap,builder);
			if(component.emptyColData){
				continue;
			}
			addSelectColumnsToQuery(colNames, component, builder.inventoryDataQuery);
			String referredName = component.referredName;
			String referenceName = component.referenceName;
			// The join needs both key names: " <join> <finalQuery> ON
			// <sourceTable>.<referenceName><condition or => <basetable>.<referredName>". With LEFT
			// JOIN, source table X, reference DEVICENAME, referred NAME and base ManagedObject
			// this reads " LEFT JOIN ... ON X.DEVICENAME=ManagedObject.NAME". A custom condition
			// replaces the "=" and so must carry its own operator.
			if(!referredName.trim().equals("")&& ! referenceName.trim().equals("")){
				builder.inventoryDataQuery.append(" ");
				builder.inventoryDataQuery.append(component.join);
				builder.inventoryDataQuery.append(" ");
				builder.inventoryDataQuery.append(component.finalQuery);
				builder.inventoryDataQuery.append(" ON ");
				builder.inventoryDataQuery.append(component.sourceTable);
				builder.inventoryDataQuery.append(".");
				builder.inventoryDataQuery.append(referenceName);
				if(component.condition != null && !component.condition.trim().isEmpty()){
					builder.inventoryDataQuery.append(component.condition);
				}else{
					builder.inventoryDataQuery.append("=");
				}
				builder.inventoryDataQuery.append(module.basetable);
				builder.inventoryDataQuery.append(".");
				builder.inventoryDataQuery.append(referredName);
			}	
		}
		// Components that appear only in filters are joined with just their filter columns. For
		// the availability id, default-filter columns go to availMonitorsList instead of being
		// joined. Non-default filter columns are logged and left out of query formation.
		for (String componentId : filterComponenetIds) {
			if(componentId.equals(AdvReportsConstants.AVAILABILTY_MONITORS_ID))
			{
				Component componentData = getAvailabilityComponent();
				JSONArray filterArray =(JSONArray)filterData.get(componentId);
				int length = filterArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject filterObject =(JSONObject) filterArray.get(i);
					String columnName = filterObject.get("columnName").toString();
					InventoryProperties inventoryProperties =componentData.inventoryData.get(columnName);
					if(inventoryProperties != null && inventoryProperties.isDefaultFilter)
					{
						if(!builder.availMonitorsList.contains(columnName))
						{
							builder.availMonitorsList.add(columnName);
						}
					}else{
						OpManagerLogger.printLog(1, "NON DEFAULT FILTER IS PENDING WHILE QUERY FORMATION FOR AVAILABILITY COMPONENT, IGNORING THIS ::: Component Id :: "+componentId+"Selected Column :: "+columnName);
					}
				}
			}
			else
			{
				Set<String> columnsSelectedInFilter = new HashSet<String>();
				Component componentData = module.componentData.get(Integer.parseInt(componentId));
				JSONArray filterArray =(JSONArray)filterData.get(componentId);
				int length = filterArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject filterObject =(JSONObject) filterArray.get(i);
					String columnName = filterObject.get("columnName").toString();
					InventoryProperties inventoryProperties =componentData.inventoryData.get(columnName);
					if(inventoryProperties != null && inventoryProperties.isDefaultFilter){
						columnsSelectedInFilter.add(columnName);
					}else{
						OpManagerLogger.printLog(1, "NON DEFAULT FILTER IS PENDING WHILE QUERY FORMATION, IGNORING THIS ::: Component Id :: "+componentId+"Selected Column :: "+columnName);
					}
				}
				componentData.fillFinalQuery(columnsSelectedInFilter,filterData,filtersMap,builder);
				if(componentData.emptyColData){
					continue;
				}
				String referredName = componentData.referredName;
				String referenceName = componentData.referenceName;
				if(!referredName.trim().equals("")&& ! referenceName.trim().equals("")){
					builder.inventoryDataQuery.append(" ");
					builder.inventoryDataQuery.append(componentData.join);
					builder.inventoryDataQuery.append(" ");
					builder.inventoryDataQuery.append(componentData.finalQuery);
					builder.inventoryDataQuery.append(" ON ");
					builder.inventoryDataQuery.append(componentData.sourceTable);
					builder.inventoryDataQuery.append(".");
					builder.inventoryDataQuery.append(referenceName);
					if(componentData.condition != null && !componentData.condition.trim().isEmpty()){
						builder.inventoryDataQuery.append(componentData.condition);
					}else{
						builder.inventoryDataQuery.append("=");
					}
					builder.inventoryDataQuery.append(module.basetable);
					builder.inventoryDataQuery.append(".");
					builder.inventoryDataQuery.append(referredName);
				}	
			}
		}

		// With a user name, rows are limited to objects in the business views mapped to that
		// login. Each module first joins OpManagerObject from its own key, unless modules 1 or 2
		// already list it among default filter components, then joins the group and mapping
		// tables. Single quotes in the name are doubled inside the literal, so ab'c becomes ab''c.
		if(builder.userName != null && !builder.userName.trim().equals("")){
			if(builder.moduleId.equals("1") && !builder.defaultFilterCompInQuery.contains(AdvReportsConstants.OPMANAGEROBJECT_COMPONENTID.toString())){
				builder.defaultFilterCompInQuery.add(AdvReportsConstants.OPMANAGEROBJECT_COMPONENTID.toString());
				builder.inventoryDataQuery.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME = ManagedObject.NAME ");
			}else if(builder.moduleId.equals("2") && !builder.defaultFilterCompInQuery.contains(AdvReportsConstants.OPMANAGEROBJECT_COMPONENTID.toString())){
				builder.defaultFilterCompInQuery.add(AdvReportsConstants.OPMANAGEROBJECT_COMPONENTID.toString());
				builder.inventoryDataQuery.append(" INNER JOIN IPADDRESS ON IPADDRESS.NAME = ManagedObject.NAME INNER JOIN OpManagerObject ON OpManagerObject.NAME = IPADDRESS.PARENTNODE");

			}else if(builder.moduleId.equals("3") || builder.moduleId.equals("4")){
				builder.inventoryDataQuery.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME = ManagedObject.PARENTKEY");
			}else if(builder.moduleId.equals(AdvReportsConstants.ALARM_MODULE_ID)){
				builder.inventoryDataQuery.append(" INNER JOIN OpManagerObject on OpManagerObject.NAME = Alert.SOURCE ");
			}
			builder.inventoryDataQuery.append(" INNER JOIN GroupTable as GT ON OpManagerObject.NAME=GT.MEMBERNAME inner join BusinessViewDetails on GT.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME='");
			builder.inventoryDataQuery.append(builder.userName.replace("'", "''"));
			builder.inventoryDataQuery.append("' ");
		}
		// For modules below 5 with availability or downtime history columns, the query is split at
		// the first " FROM <basetable>". The extra availabilityQuery and deviceDownHistoryQuery
		// columns are inserted before it, the tail is put back, and the helper then adds those
		// subqueries. That text must be present, or substring(-1) throws.
		if((builder.availMonitorsList != null && !builder.availMonitorsList.isEmpty() || (builder.deviceDownTimeMonitorList!=null && !builder.deviceDownTimeMonitorList.isEmpty())) && Integer.parseInt(builder.moduleId) < 5){
			String toReplace = " FROM " +module.basetable;
			int indexOfMObj = builder.inventoryDataQuery.indexOf(toReplace);
			toReplace =  builder.inventoryDataQuery.substring(indexOfMObj);
			builder.inventoryDataQuery =   new StringBuffer(builder.inventoryDataQuery.substring(0, indexOfMObj));
			if(builder.availMonitorsList != null && !builder.availMonitorsList.isEmpty())
			{
				
				for (Object monitorName : builder.availMonitorsList) {	
					builder.inventoryDataQuery.append(" ,availabilityQuery." + monitorName.toString());
					allColumnsFormattedNames.add(" availabilityQuery." +monitorName.toString());
				}
			}
			if(builder.deviceDownTimeMonitorList !=null && !builder.deviceDownTimeMonitorList.isEmpty())
			{
			for(Object monitorName : builder.deviceDownTimeMonitorList)
			{
				builder.inventoryDataQuery.append(" ,deviceDownHistoryQuery."+monitorName.toString());
				allColumnsFormattedNames.add(" deviceDownHistoryQuery." +monitorName.toString());
			}
			}
			builder.inventoryDataQuery.append(toReplace);
			switch(builder.moduleId) 
			{
			case "1":
				arqh.getAvailabilityQueryForInventory(builder);
				arqh.getDeviceDownHistoryQueryForInventory(builder);
				break;
			case "2":
				builder.params.isIntf=true;
				arqh.getAvailabilityQueryForInventory(builder);
				arqh.getDeviceDownHistoryQueryForInventory(builder);
				break;
			case "3":
				arqh.getAvailabilityForURL(builder, "2");
				break;
			case "4":
				arqh.getAvailabilityForURL(builder, "1");
				break;
			default :
				break;
			}
		}

		// A module default condition opens the WHERE clause: defaultConditionSQL wrapped in
		// parentheses when non-blank, else defaultConditionColumn = 'defaultConditionValue'.
		if((module.defaultConditionColumn != null && !module.defaultConditionColumn.isEmpty() && module.defaultConditionValue != null && !module.defaultConditionValue.isEmpty()) || (module.defaultConditionSQL != null && !module.defaultConditionSQL.isEmpty())){
			builder.inventoryDataQuery.append(" WHERE ");
			if(module.defaultConditionSQL != null && !module.defaultConditionSQL.trim().equals("")){
				builder.inventoryDataQuery.append(" ( ");
				builder.inventoryDataQuery.append(module.defaultConditionSQL);
				builder.inventoryDataQuery.append(" ) ");
			}else{
				builder.inventoryDataQuery.append(module.defaultConditionColumn);
				builder.inventoryDataQuery.append(" = '");
				builder.inventoryDataQuery.append(module.defaultConditionValue);
				builder.inventoryDataQuery.append("' ");
			}
			defaultCond = true;
		}
		addIntoFiltersMap(filterData,builder);
		addFilters(filters,builder.inventoryDataQuery);
		// Alarm reports are limited to the period in params on ALERT.MODTIME and to the user's
		// product filter; WHERE is used only when filtersMap is empty and no default condition
		// exists, AND otherwise.
		if(builder.moduleId.equals(AdvReportsConstants.ALARM_MODULE_ID)){
			String criteriaToAppend = ReportUtil.getTimeBlock(builder.params,"ALERT.MODTIME");
			if(filtersMap.isEmpty() && !defaultCond){

				builder.inventoryDataQuery.append(" WHERE ( ");
				builder.inventoryDataQuery.append(criteriaToAppend);
				addAlarmsProductFilter(builder);
				builder.inventoryDataQuery.append(" ) ");
			}else{
				builder.inventoryDataQuery.append(" AND ( ");
				builder.inventoryDataQuery.append(criteriaToAppend);
				builder.inventoryDataQuery.append(" ) ");
				addAlarmsProductFilter(builder);
			}
		}
		// Grouping lists every column in allColumnsFormattedNames plus the module's base columns
		// in GROUP BY, replaces the trailing comma with a space, and appends the ORDER BY from
		// getGroupByWithOrder. Count mode skips this.
		if(!getOnlyModelData && !builder.groupByAndOrderBy.isEmpty()){
			for(Object baseColumn :module.baseColumns)
			{
				allColumnsFormattedNames.add(module.basetable+"."+baseColumn);
			}
			builder.inventoryDataQuery.append(" GROUP BY ");
			for (String formattedColumnName : allColumnsFormattedNames) {
				builder.inventoryDataQuery.append(formattedColumnName);
				builder.inventoryDataQuery.append(" ,");
			}
			builder.inventoryDataQuery.replace(builder.inventoryDataQuery.length()-1, builder.inventoryDataQuery.length(), " ");
			builder.inventoryDataQuery.append(builder.groupByAndOrderBy.get("ORDERBY"));

		}
	}
	/**
	 * Adds the alert product filter for the builder's user id as another AND group; a null or
	 * empty filter adds nothing.
	 */
	private void addAlarmsProductFilter(AdvancedReportBuilder builder){
		String criteria = AlarmApiUtil.getInstance().getProductFilterAlertQuery("ALERT", builder.userId);
		if(criteria != null && !criteria.isEmpty()){
			builder.inventoryDataQuery.append(" AND ( ");
			builder.inventoryDataQuery.append(criteria);
			builder.inventoryDataQuery.append(" ) ");
		}
	}
	/**
	 * Reads each filter object (filterId, value, columnName, operator) and records its SQL
	 * fragment, bound value and column type in filtersMap under the filter id. Default-filter
	 * columns are also noted per component in the builder. Custom-function columns have their
	 * value converted first, and a conversion failure keeps the raw value.
	 */
	private void addIntoFiltersMap(JSONObject filters, AdvancedReportBuilder builder) throws JSONException {
		if(filters != null)
		{
			Iterator componentIds = filters.keys();
			while (componentIds.hasNext()) {
				String componentId = componentIds.next().toString();
				Component componentData = componentId.equals(AdvReportsConstants.AVAILABILTY_MONITORS_ID)? getAvailabilityComponent() :module.componentData.get(Integer.parseInt(componentId));
				JSONArray filterArray =(JSONArray)filters.get(componentId);
				int length = filterArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject filterObject =(JSONObject) filterArray.get(i);
					String filterId = filterObject.get("filterId").toString();
					String value = filterObject.get("value").toString();
					String columnName = filterObject.get("columnName").toString();
					InventoryProperties inventoryProperties = componentData.inventoryData.get(columnName);
					if(inventoryProperties.isDefaultFilter)
					{
						if(builder.defaultFilterComponentVsColumnNames.containsKey(componentId)){
							builder.defaultFilterComponentVsColumnNames.get(componentId).add(columnName);
						}else{
							Set<String> columnNames = new HashSet();
							columnNames.add(columnName);
							builder.defaultFilterComponentVsColumnNames.put(componentId,columnNames);
						}
					}
					if(inventoryProperties.isCustomFunction){
						try {
							value = convertToColumnValueFromCusFn(inventoryProperties.functionName,value);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					filtersMap.put(filterId, getFilterQuery(componentData ,filterObject).toString());
					// The LIKE wildcards wrap the value for any operator containing "contains",
					// which includes "notcontains", so "abc" is bound as "%abc%".
					if(filterObject.get("operator").toString().contains("contains")){
						value = addModifiedColumnNameIntoFiltersForLike(value);	
					}
					if(filtersMap.containsKey("values")){
						((Map)filtersMap.get("values")).put(filterId, value);
						((Map)filtersMap.get("types")).put(filterId,inventoryProperties.columnType);
					}else{
						Map  valuesMap = new HashMap();
						valuesMap.put(filterId, value);
						filtersMap.put("values", valuesMap);
						Map  typeMap = new HashMap();
						typeMap.put(filterId, inventoryProperties.columnType);
						filtersMap.put("types", typeMap);
					}
				}
			}
			// Bound values are added to the builder in filter id order "1", "2", ..., the same
			// order in which addFilters writes the placeholders. Ids are expected to run from 1
			// with no gaps, as a missing id adds null entries.
			Map values = ((Map)filtersMap.get("values"));
			if(values != null && values.size() !=0){
				for(int i=1;i<=values.size();i++){
					builder.stmtValues.add(values.get(String.valueOf(i)));
					builder.stmtTypes.add(((Map)filtersMap.get("types")).get(String.valueOf(i)));
				}
			} 
		}
	}

	/**
	 * Parses groupBy, a JSON array of {id, columnName, orderBy}, recording each column for
	 * selection, grouping and headers. Returns {"ORDERBY": text}, or an empty map when groupBy is
	 * blank; [{"id":"1","columnName":"TYPE","orderBy":"desc"}] yields roughly " ORDER BY  T.TYPE
	 * desc ", T being that component's source table. An orderBy other than asc or desc adds no
	 * direction. Requires module to be set.
	 */
	private Map getGroupByWithOrder(String groupBy,Map idVsColumns) throws Exception{
		Map groupByAndOrderByData = new HashMap();
		if(groupBy != null && !groupBy.trim().isEmpty())
		{
			JSONArray groupByArray = new JSONArray(groupBy);
			StringBuffer orderByStringToAppend = new StringBuffer(" ORDER BY ");
			groupByCount = groupByArray.length();
			for (int i=0;i<groupByCount;i++) {
				JSONObject dataMap =groupByArray.getJSONObject(i);
				Integer componentId = Integer.parseInt(dataMap.get("id").toString());
				String columnName = dataMap.get("columnName").toString();
				groupByIdVsColName.put(componentId, columnName);
				if(idVsColumns.containsKey(componentId)){
					((Set)idVsColumns.get(componentId)).add(columnName);
				}else{
					Set columnNames = new LinkedHashSet();
					columnNames.add(columnName);
					idVsColumns.put(componentId, columnNames);
				}
				String orderBy = dataMap.get("orderBy").toString();
				Component component = module.componentData.get(componentId);
				groupByDisplayNames.add(component.inventoryData.get(columnName).displayName);
				StringBuffer formattedColumnName = constructFormattedColumnNames(component,columnName);
				allColumnsFormattedNames.add(formattedColumnName.toString());
				orderByStringToAppend.append(" ");
				orderByStringToAppend.append(formattedColumnName);
				orderByStringToAppend.append(" ");
				if(orderBy.trim().equalsIgnoreCase("asc"))
				{
					orderByStringToAppend.append("asc");
				}
				else if(orderBy.trim().equalsIgnoreCase("desc"))
				{
					orderByStringToAppend.append("desc");
				}
				orderByStringToAppend.append(" ,");
			}
			orderByStringToAppend.replace(orderByStringToAppend.length()-1, orderByStringToAppend.length(), " ");
			groupByAndOrderByData.put("ORDERBY", orderByStringToAppend);
		}
		return groupByAndOrderByData;
	}

	/**
	 * Appends the filter fragments after WHERE, or AND when a default condition exists; without
	 * filtersPattern only filter "1" is written. With a pattern, the text up to each AND or OR is
	 * taken in turn and the current id in it is replaced by its fragment, so "(1 AND 2) OR 3" with
	 * filterCount 3 becomes "(f1 AND f2) OR f3". The pattern must list ids 1 to n in order and may
	 * contain only digits, spaces, parentheses, AND and OR.
	 */
	private void addFilters(JSONObject filters,StringBuffer inventoryDataQuery) throws Exception
	{
		if(filters != null && filtersMap != null)
		{
			StringBuffer filtersStringToAppend;
			if(!defaultCond){
				filtersStringToAppend = new StringBuffer(" WHERE ");
			}
			else{
				filtersStringToAppend = new StringBuffer(" AND ");
			}

			if(filters.has("filters"))
			{
				int criteriaCount = Integer.parseInt(filters.get("filterCount").toString());
				String filtersPattern = null;
				Matcher matchedData =  null;
				boolean isMutlipleFilters = filters.has("filtersPattern");
				if(isMutlipleFilters){
					filtersPattern = filters.get("filtersPattern").toString();
					if(!filtersPattern.matches("[\\s\\d()]*((AND|OR)[\\s\\d()]*)*")){
						throw new IllegalArgumentException("Invalid filters pattern");
					}
					String regex = "(AND|OR)";
					Pattern patternToMatch = Pattern.compile(regex);
					matchedData = patternToMatch.matcher(filtersPattern);
				}
				int i = 1;
				int oldEndPosition = 0;
				do{
					String filterId = null;
					String key = i+"";
					String sdata = filtersMap.get(key).toString();
					if(filtersPattern !=null)
					{
						if(matchedData.find()){
							filterId = filtersPattern.substring(oldEndPosition,matchedData.start());//returns the filter prior to the AND or OR
							oldEndPosition = matchedData.end();
							filtersStringToAppend.append(" ");
							filtersStringToAppend.append(filterId.replace(key, sdata));
							filtersStringToAppend.append(filtersPattern, matchedData.start(), matchedData.end());
							filtersStringToAppend.append(" ");
						}else{
							filterId = filtersPattern.substring(oldEndPosition);//returns the last filter after the previous AND or OR
							filtersStringToAppend.append(filterId.replace(key, sdata));
						}	
					}else{
						filtersStringToAppend.append(sdata);
					}
					filtersStringToAppend.append(" ");
					i++;
					criteriaCount--;
				}while(isMutlipleFilters && criteriaCount>0);
				inventoryDataQuery.append(filtersStringToAppend);
			}

		}
	}

	/**
	 * Inserts " ,<table>.<column> as "<display name>" " for each column just before "FROM
	 * <basetable>", so the display name becomes the result-set label read later. Columns with
	 * fixed values or a custom function are registered in customFunctions under that name. A
	 * column missing from the component is logged and skipped.
	 */
	private void addSelectColumnsToQuery(Collection selectedColumns, Component component ,StringBuffer inventoryDataQuery)
	{
		if(selectedColumns != null && !selectedColumns.isEmpty())
		{
			StringBuffer columnsToAdd = new StringBuffer("");
			if(indexOfFromMObj == -1)
			{
				indexOfFromMObj = inventoryDataQuery.indexOf("FROM "+module.basetable);
			}
			for(Object columnName : selectedColumns)
			{
				try{
					InventoryProperties inventoryProperties = component.inventoryData.get(columnName);
					if(!inventoryProperties.filterValues.isEmpty()){
						customFunctions.put(inventoryProperties.displayName, inventoryProperties);
					}else if(inventoryProperties.isCustomFunction){
						customFunctions.put(inventoryProperties.displayName, inventoryProperties);
					}
					displayNamesForResultSet.add(inventoryProperties.displayName);
					StringBuffer formattedColumnname = constructFormattedColumnNames(component,columnName.toString());
					allColumnsFormattedNames.add(formattedColumnname.toString());
					columnsToAdd.append(" ,");
					columnsToAdd.append(formattedColumnname);
					columnsToAdd.append(" as ");
					columnsToAdd.append("\"");
					columnsToAdd.append(inventoryProperties.displayName);
					columnsToAdd.append("\" ");
				}catch(Exception e){
					OpManagerLogger.printErr(3, "Column Name not found in the inventory Properties Object of the component table name : "+component.sourceTable,e);
				}
			}
			inventoryDataQuery.insert(indexOfFromMObj,columnsToAdd);
			indexOfFromMObj += columnsToAdd.length(); 
		}
	}

	/**
	 * Returns " <sourceTable>.<column>", or for a function column " <sourceTable>."<display
	 * name>"", referring to it by its quoted display name. If the column is unknown, the exception
	 * is printed and the partial text " <sourceTable>." is returned.
	 */
	protected StringBuffer constructFormattedColumnNames(Component component, String columnName)
	{
		StringBuffer buffer  = new StringBuffer("");
		try
		{
			InventoryProperties inventoryProperties = component.inventoryData.get(columnName);
			buffer.append(" ");
			buffer.append(component.sourceTable);
			buffer.append(".");
			if(inventoryProperties.isFunction)
			{
				buffer.append("\"");
				buffer.append(inventoryProperties.displayName);
				buffer.append("\"");
			}
			else
			{
				buffer.append(columnName);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Builds " <column> <op> ? " so the value is always bound, not written into the text. contains
	 * maps to LIKE and notcontains to NOT LIKE. Any other operator must be one or two of the
	 * characters < > = !, such as "=", ">=" or "<>"; anything else throws JSONException.
	 */
	protected StringBuffer getFilterQuery(Component component , JSONObject filter) throws JSONException{
		String columnName = filter.get("columnName").toString();
		StringBuffer buffer  = constructFormattedColumnNames(component,columnName);
		String operator = filter.get("operator").toString().toLowerCase();
		buffer.append(" ");
		if(operator.equals("contains"))
		{
			buffer.append(" LIKE ? ");
		}
		else if(operator.equals("notcontains")){
			buffer.append(" NOT LIKE ? ");
		}
		else{
			if(!operator.trim().matches("[<>=!]{1,2}")){
				throw new JSONException("Unsupported filter operator");
			}
			buffer.append(operator.trim());
			buffer.append(" ? ");
		}
		return buffer;
	}

	/**
	 * Builds the Custom Fields component (id 200) for devices (objectType 1) or interfaces (2),
	 * left-joined on DEVICENAME to the base table's NAME. Each assigned field becomes a column
	 * keyed by its alias name, typed NUMERIC when its DATATYPE is "Numeric" and TEXT otherwise. If
	 * fetching the fields fails, the component is still added, with no columns.
	 */
	protected void populateCustomFieldsData(int objectType,Module module){
		Component customFileds = getNewComponentObject();
		customFileds.id = 200;
		if(objectType ==1){
			customFileds.sourceTable = "CustomFieldsForDevices";
		}else if(objectType ==2){
			customFileds.sourceTable ="CustomFieldsForInterfaces";
		}
		customFileds.componentTypeTranslationKey = "webclient.commontext.customfields";
		customFileds.componentType = "Custom Fields";
		customFileds.join = "LEFT JOIN";
		customFileds.referredName = "NAME";
		customFileds.referenceName = "DEVICENAME";
		customFileds.parentComponentName = "General";
		customFileds.parentComponentKey = "General";

		Map customFieldsIdVsPrps = null;
		try
		{
			customFieldsIdVsPrps = CustomFieldsDBUtil.getInstance().getAssignedDeviceCFAsProps(objectType);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		if(customFieldsIdVsPrps != null && !customFieldsIdVsPrps.isEmpty())
		{
			for (Object id : customFieldsIdVsPrps.keySet()) {
				Properties props = (Properties)customFieldsIdVsPrps.get(id);
				InventoryProperties inventoryProperties = getNewInventoryPropertiesObject();
				inventoryProperties.displayName = props.getProperty("FIELDNAME");
				inventoryProperties.columnName = props.getProperty("ALIASNAME");
				inventoryProperties.columnID = props.getProperty("ALIASNAME");
				if(props.getProperty("DATATYPE").equals("Numeric")){
					inventoryProperties.columnType = "NUMERIC";
				}else{
					inventoryProperties.columnType = "TEXT";
				}
				customFileds.inventoryData.put(inventoryProperties.columnName,inventoryProperties);
			}
		}
		module.componentData.put(customFileds.id, customFileds);
	}

	/**
	 * Wraps a value for LIKE, so "abc" becomes "%abc%"; any % or _ already in the value keep their
	 * LIKE meaning.
	 */
	protected String addModifiedColumnNameIntoFiltersForLike(String value)
	{
		StringBuffer modifiedFilterValue= new StringBuffer("");
		modifiedFilterValue.append("%");
		modifiedFilterValue.append(value);
		modifiedFilterValue.append("%");
		return modifiedFilterValue.toString();
	}
	
	/**
	 * Replaces everything before "FROM ManagedObject" with "SELECT MOID ", returning a new string
	 * and leaving the passed buffer unchanged; the text must contain "FROM ManagedObject".
	 */
	protected String getQueryToBeAddedInInterfaceQuery(StringBuffer inventoryQuery){
		StringBuffer subIntefaceQuery = new StringBuffer(inventoryQuery);
		int indexOfMO = subIntefaceQuery.indexOf("FROM ManagedObject");
		subIntefaceQuery.replace(0, indexOfMO, "SELECT MOID ");
		return subIntefaceQuery.toString();
	}


	/**
	 * Count mode only: the select list becomes "SELECT count(<basetable>.<first base column>) ",
	 * as in "SELECT count(ManagedObject.NAME) FROM ManagedObject ...". Modules without base
	 * columns keep their query.
	 */
	private StringBuffer getCountForQueryForPagination(StringBuffer query){
		if(getOnlyModelData && !module.baseColumns.isEmpty()){
			int indexOfMO = query.indexOf("FROM "+module.basetable);
			query = query.replace(0, indexOfMO, "SELECT count(" + module.basetable+"."+module.baseColumns.get(0) + ") ");
		}
		return query;
	}



	/**
	 * Binds the filter values once per union branch with one running index: two filters and
	 * unionQueryCount 2 bind v1, v2, v1, v2 to indexes 1 to 4. DOUBLE and NUMERIC values are
	 * parsed, so a NUMERIC value such as "3.5" throws NumberFormatException; other types bind as
	 * strings.
	 */
	public void setPreparedStatementValues(PreparedStatement ps,int unionQueryCount) throws Exception{
		if(filtersMap != null && !filtersMap.isEmpty()){
			Map filterValues = (Map)filtersMap.get("values");
			Map typesMap = (Map)filtersMap.get("types");
			Integer index = 1;
			int numOfFilters  = filterValues.size();
			for(int j=0;j<unionQueryCount;j++){
				for(Integer i=1;i<=numOfFilters;i++){
					String filterValue = filterValues.get(i.toString()).toString();
					String type = typesMap.get(i.toString()).toString();
					switch(type){
					case "DOUBLE":
						ps.setDouble(index, Double.parseDouble(filterValue));
						break;
					case "NUMERIC":
						ps.setLong(index, Long.parseLong(filterValue));
						break;
					default :
						ps.setString(index, String.valueOf(filterValue));
						break;
					}
					index++;
				}
			}
		}
	}
	
	/**
	 * Binds builder.stmtValues to parameters 1..n using the matching entry in stmtTypes, so the
	 * two lists must have the same length and order. DOUBLE and NUMERIC are parsed as in
	 * setPreparedStatementValues and other types bind as strings. Nothing is bound when stmtTypes
	 * is empty.
	 */
	public void setPSValues(PreparedStatement ps,AdvancedReportBuilder builder) throws Exception{
		if(builder.stmtValues.size() !=0 && !builder.stmtValues.isEmpty()){
			int size = builder.stmtValues.size();
			int index =1;  
			for(int i=0;i<size;i++){
				if(builder.stmtTypes.size() !=0 && !builder.stmtTypes.isEmpty()){
					String type = (String)builder.stmtTypes.get(i);
					switch(type){
					case "DOUBLE":
						ps.setDouble(index, Double.parseDouble(builder.stmtValues.get(i).toString()));
						break;
					case "NUMERIC":
						ps.setLong(index, Long.parseLong(builder.stmtValues.get(i).toString()));
						break;
					default :
						ps.setString(index, String.valueOf(builder.stmtValues.get(i)));
						break;
					}
					index++;
				}
			} 
		} 
	}

	/**
	 * Adds paging for non-count requests with a window; fetchFromRowNumber is 1-based. With offset
	 * 51 and limit 50, MSSQL before 2012 gets " WHERE rowNum BETWEEN 51 AND 100" before the last "
	 * ORDER BY", using the rowNum column from addMSSQLowerVersionCriteria. Newer MSSQL gets "
	 * OFFSET 50 ROWS FETCH NEXT 50 ROWS ONLY ", and other databases get " LIMIT 50 OFFSET 50".
	 */
	private StringBuffer addLimitToInventoryQuery(AdvancedReportBuilder builder){
		StringBuffer inventoryDataQuery = builder.inventoryDataQuery;
		if(paginationProps != null && !getOnlyModelData)
		{
			int offset = Integer.parseInt(paginationProps.get("fetchFromRowNumber").toString());
			int limit = Integer.parseInt(paginationProps.get("rowsToFetch").toString());
			if(PureServerUtils.getDatabaseName().equals("MSSQL"))
			{
				int version=2012;
				if(FailedPDDBUtil.getMSSQLServerVersion() < version)
				{
					StringBuffer query = new StringBuffer("");
					query.append(" WHERE rowNum BETWEEN ").append(offset).append(" AND ").append(offset+limit-1);
					if(inventoryDataQuery.toString().contains(" ORDER BY"))
					{
						inventoryDataQuery.insert(inventoryDataQuery.lastIndexOf(" ORDER BY"), query);
					}
					else
					{
						inventoryDataQuery.append(query);
					}
				}
				else
				{
					inventoryDataQuery.append(" OFFSET ").append(offset-1).append(" ROWS FETCH NEXT ").append(limit).append(" ROWS ONLY ");
				}
			}
			else
			{
				inventoryDataQuery.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset-1);
			}
		}
		return inventoryDataQuery;
	}

	/**
	 * Builds the display headers into the headers field and returns the grouping headers, the
	 * logical column count and deviceNameIndex (-1 when no device name column). Group-by names
	 * come first. Each {tableId, value} entry in headerSequence is then resolved through a fresh
	 * getModuleData call, which for a module whose id is 1 queries the monitors again each time.
	 * Columns already shown as group-by are skipped, and errors are logged with the map returned
	 * as far as set.
	 */
	public Map initHeader(String moduleId,String headerSequence ){
		Map toRet = new HashMap();
		try{
			int totalColumns = 0;
			int deviceNameIndex = -1;//index to represent device name column
			if(groupByDisplayNames != null && !groupByDisplayNames.isEmpty())
			{
				for (Object displayname : groupByDisplayNames) {
					totalColumns++;
					for (Object id : groupByIdVsColName.keySet()) {
						if(id.toString().equals("1") && groupByIdVsColName.get(id).toString().equals("DISPLAYNAME")){
							deviceNameIndex = headers.size();//device name column is among the grouped columns
							break;
						}
					}
					headers.add(NmsUtil.GetString(displayname.toString()));
				}

			}
			List groupingHeaders = new ArrayList();
			if(headerSequence != null && !headerSequence.isEmpty())
			{
				List headerSeq =APIUtil.getInstance().JSONArrayToList(new JSONArray(headerSequence));
				for (Object headersMap : headerSeq) {
					String tableId = ((Map)headersMap).get("tableId").toString();
					String columnName = ((Map)headersMap).get("value").toString();
					if(tableId.equals("1") && columnName.equals("DISPLAYNAME") && deviceNameIndex == -1){
						deviceNameIndex = headers.size();
					}
					Module moduleWithPerfData = new Module();
					getModuleData(moduleId,null,moduleWithPerfData);
					Map<Integer, Component> componentData = moduleWithPerfData.componentData;
					if(componentData.containsKey(Integer.parseInt(tableId)) && componentData.get(Integer.parseInt(tableId)).inventoryData.containsKey(columnName)){
						String displayName  = componentData.get(Integer.parseInt(tableId)).inventoryData.get(columnName).displayName;
						if(!groupByDisplayNames.contains(displayName)){
							totalColumns++;
							String translatedName = NmsUtil.GetString(displayName);
							// For modules 1 and 2, a performance monitor other than Total
							// Utilization(%) expands to Min, Max and Avg headers under one
							// grouping header of 3 columns. Downtime history expands to start and
							// end columns under a grouping header of 2. totalColumns still counts
							// each of these once.
							if((moduleId.equals("1") || moduleId.equals("2"))&& (tableId.equals(AdvReportsConstants.PERFORMANCE_MONITORS_ID) && !displayName.equals("Total Utilization(%)"))){
								Map eachHeader = new HashMap();
								eachHeader.put("startColumnName",translatedName+" $-$Min");
								eachHeader.put("numberOfColumns", "3" );
								eachHeader.put("titleText", translatedName);
								groupingHeaders.add(eachHeader);
								headers.add(translatedName+" $-$Min");
								headers.add(translatedName+" $-$Max");
								headers.add(translatedName+" $-$Avg");
							}
							else if((moduleId.equals("1") || moduleId.equals("2")) && (tableId.equals(AdvReportsConstants.AVAILABILTY_MONITORS_ID) && displayName.equals("opm.advreports.downTimeHistory"))){
								Map eachHeader = new HashMap();
								eachHeader.put("startColumnName",translatedName+" $-$"+NmsUtil.GetString("webclient.availreport.seriesnames.startdowntime"));
								eachHeader.put("numberOfColumns", "2" );
								eachHeader.put("titleText", translatedName);
								groupingHeaders.add(eachHeader);
								headers.add(translatedName+" $-$"+NmsUtil.GetString("webclient.availreport.seriesnames.startdowntime"));
								headers.add(translatedName+" $-$"+NmsUtil.GetString("webclient.availreport.seriesnames.enddowntime"));
							}else{
								headers.add(translatedName);
							}
						}
					}else{
						OpManagerLogger.printLog(3,"Column Name not found in the inventory Properties Object , hence not adding in headers : ");
					}
				}
			}
			toRet.put("groupHeader", groupingHeaders);
			toRet.put("totalColumns", totalColumns);
			toRet.put("deviceNameIndex", deviceNameIndex);
		}catch(Exception ex){
			OpManagerLogger.printErr(4,"Exception in init Header",ex);
		}
		return toRet;
	}

	public List getHeaders(){
		return headers;
	}
	
	/**
	 * Records a column type under the translated key, keeping the first type seen. Custom
	 * functions TIMESTAMP, MAPPOSITION and READABLETIMEFORMAT produce text and so become NVARCHAR.
	 * Other custom functions keep the given type, and all other keys pass through getType.
	 */
	private void addToHeaderKeyVsTypeMap(Map headerKeyVsTypeMap , String key,int type){
		if(headerKeyVsTypeMap != null && !headerKeyVsTypeMap.containsKey(NmsUtil.GetString(key)))
		{
			//key not exists in the headerKeyVsTypeMap
			if(customFunctions.containsKey(key)){
				InventoryProperties inventoryProperties = customFunctions.get(key);
				if(inventoryProperties.isCustomFunction){
					switch(inventoryProperties.functionName){
					case "TIMESTAMP" :
					case "MAPPOSITION" :
					case "READABLETIMEFORMAT":
						type = Types.NVARCHAR;
					}
				}else{
					type = getType(key, type);
				}
			}else{
				type  = getType(key, type);
			}
			headerKeyVsTypeMap.put(NmsUtil.GetString(key),type);
		}
	}

	/**
	 * Status, state, role, severity and similar keys hold translated labels in the rows, so they
	 * are typed NVARCHAR whatever the database type. NBARTimeOut is typed INTEGER, and any other
	 * key keeps the given type.
	 */
	private int getType(String key, int type) {
		switch(key){
		case "webclient.topo.actions.deviceinfo.status":  
		case "webclient.report.intf.state":
		case "opm.advrep.switchstatus": 
		case "opm.advrep.switchstate":
		case "opm.advrep.switchrole":
		case "webclient.map.view.adminstat":
		case "opstor.inventory.operationalstatus":
		case "opm.advreports.pdStatus" :
		case "opm.advreports.pdState" :
		case "webclient.admin.url.form":
		case "webclient.alarm.severity":
		case "opm.advreports.deviceStatus":
		case "opm.advreports.deviceState":
		case "opm.advreports.state":
			type= Types.NVARCHAR;
			break;
		case "NBARTimeOut":
			type=java.sql.Types.INTEGER;
			break;
		}
		return type;
	}

	/**
	 * Synthetic component for the Availability filter: a new instance per call with the single
	 * column Availability from the availabilityQuery table, typed DOUBLE and marked as a default
	 * filter, so filter fragments read availabilityQuery.Availability.
	 */
	private Component getAvailabilityComponent() {
		Component availibilityComponent = new Component();
		availibilityComponent.id = Integer.parseInt(AdvReportsConstants.AVAILABILTY_MONITORS_ID);
		availibilityComponent.componentType = "Availability";
		availibilityComponent.sourceTable = "availabilityQuery";
		InventoryProperties inventoryPropertiesObject = getNewInventoryPropertiesObject();
		inventoryPropertiesObject.columnName = "Availability";
		inventoryPropertiesObject.displayName = allAvailabilityMonitorsNamevsDisplayName.get(inventoryPropertiesObject.columnName);
		inventoryPropertiesObject.columnType = "DOUBLE";
		inventoryPropertiesObject.isFunction = false;
		inventoryPropertiesObject.ignoreFilter = false;
		inventoryPropertiesObject.isCustomFunction = false;
		inventoryPropertiesObject.isDefaultFilter = true;
		inventoryPropertiesObject.tableName = "availabilityQuery";
		availibilityComponent.inventoryData.put(inventoryPropertiesObject.columnName,inventoryPropertiesObject);
		return availibilityComponent;
	}
	/**
	 * Runs the MOID query with the filter values bound and stores the first column of each row,
	 * comma-joined, in builder.criteriaMoid, for example "11,12,15". Alarm reports skip this. A
	 * failure is logged and leaves criteriaMoid with the MOIDs read before it, possibly an empty
	 * string, which generateReport treats as no match.
	 */
	public void getMoidForCriteria(AdvancedReportBuilder builder,String query, int unionQueryCount) throws Exception{
		if(AdvReportsConstants.ALARM_MODULE_ID.equals(builder.moduleId)) {
			return;
		}
		StringJoiner toRet = new StringJoiner(",");
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn=null;
		try
		{
			if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")){
				conn = ConnectionPool.getInstance().createROConnection();
			}else{
				conn = RelationalAPI.getInstance().getConnection();
			}
			ps = conn.prepareStatement(query, java.sql.ResultSet.TYPE_FORWARD_ONLY,java.sql.ResultSet.CONCUR_READ_ONLY);
			if(isPreviewReport()){
				ps.setMaxRows(1000);
			}
			setPSValues(ps,builder);
			rs = ps.executeQuery();
			while(rs.next()){
				toRet.add(rs.getString(1));
			}
		}catch(Exception e){
			OpManagerLogger.printErr(1,"Exception occured while executing query , Message : "+e.getMessage(),e);
		}finally{
			if(rs != null){
				try{
					rs.close();
				}catch(Exception e){
					OpManagerLogger.printErr(1,"Exception occured while closing result set , Message : "+e.getMessage(),e);
				}
			}
			if(ps != null)
			{
				ps.close();
			}
			if(conn != null){
				if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")){
					ConnectionPool.getInstance().closeROConnection(conn);
				}else{
					conn.close();
				}
			}
		}
		builder.criteriaMoid = toRet.toString();
	}
	
	/**
	 * For MSSQL before 2012, adds "ROW_NUMBER() OVER (ORDER BY ##REPLACEORDER##) AS rowNum, "
	 * right after the first "SELECT "; addOrderByCriteria later fills in the placeholder.
	 */
	public void addMSSQLowerVersionCriteria(AdvancedReportBuilder builder) {
		if(PureServerUtils.getDatabaseName().equals("MSSQL"))
		{
			int version=2012;
			if(FailedPDDBUtil.getMSSQLServerVersion() < version)
			{
				String rowQuery = "ROW_NUMBER() OVER (ORDER BY ##REPLACEORDER##) AS rowNum, ";
				builder.inventoryDataQuery.insert(builder.inventoryDataQuery.indexOf("SELECT ")+7,rowQuery );
			}
		}
	}
	
	/**
	 * Fills ##REPLACEORDER## with the group-by order (the text after "ORDER BY ") or with
	 * <basetable>.<first base column>, then appends ORDER BY from builder.orderByList; entries "A"
	 * and "B" give " ORDER BY A, B". An interactive, non-count, ungrouped report with no order
	 * list is sorted by the first header, or by the default column. The module must have at least
	 * one base column.
	 */
	public void addOrderByCriteria(AdvancedReportBuilder builder,AdvancedReportExportHelper helper) {

		StringBuffer query = new StringBuffer("");
		String defaultOrderBy = module.basetable + "." + module.baseColumns.get(0);
		if(!builder.groupByAndOrderBy.isEmpty() && builder.groupByAndOrderBy.containsKey("ORDERBY")) {
			String orderBy = builder.groupByAndOrderBy.get("ORDERBY").toString();
			query.append(builder.inventoryDataQuery.toString().replaceAll("##REPLACEORDER##", orderBy.substring(orderBy.indexOf("ORDER BY")+9)));
		}else {
			query.append(builder.inventoryDataQuery.toString().replaceAll("##REPLACEORDER##", defaultOrderBy));
		}
		builder.inventoryDataQuery = query;

		String orderByStr = "";
		for(String key : builder.orderByList){
			orderByStr = orderByStr+key+", ";
		}

		if(helper == null && !getOnlyModelData && orderByStr.isEmpty()) {
			if(groupByCount == 0) {
				if(!builder.headerList.isEmpty())
					orderByStr = builder.headerList.get(0)+", ";
				else
					orderByStr = defaultOrderBy+", ";
			}
		}

		if(orderByStr.length() > 0)
		{
			builder.inventoryDataQuery.append(" ORDER BY ");
			builder.inventoryDataQuery.append(orderByStr, 0, orderByStr.length()-2);
		}
	}
}
