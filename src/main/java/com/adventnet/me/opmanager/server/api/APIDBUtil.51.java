package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.BulkOperationsUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsUpdateObservable;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.itomee.fw.EEWhitelistHNVUtil;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIDBUtil {

	/**
	 * Returns "" when the MOID has no site customer. If several rows match, the last one wins.
	 * Errors are only printed.
	 */
	public String getProbeName(long moID) {
		ResultSet rs = null;
		String probeName = "";
		try {
			String query = "select CUSTOMERNAME from CustomerInfo inner join ManagedObject on CustomerInfo.CUSTOMERID=ManagedObject.SITEID and ManagedObject.MOID="+moID;
			rs = getResultSet(query);
			while(rs.next()){
				probeName = rs.getString(1);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return probeName;
	}

	public Map getProbeDetails(String probeName) {
		ResultSet rs = null;
		Map probeDetails = new HashMap();
		// On MSP central, the regional-server lookup returns early. Any exception escaping this
		// block, such as one from the proxy lookup, falls through to the FailOverDetails query
		// below instead.
		if(NmsUtil.isMSPCentral){//regional servers: read customer and proxy details; on failure fall back to the failover lookup below
			try{
				String q = "select crs.CUSTOMERID,rsi.LASTUPDATETIME,mo.DISPLAYNAME from CustomerToRegionalServerMap crs INNER JOIN  ManagedObject mo ON mo.TYPE='Region' AND crs.REGIONALSERVERID=mo.PROBEID"
						+ " INNER JOIN RegionalServerInfo rsi ON rsi.STARTID = crs.REGIONALSERVERID AND rsi.NAME = ?";
				int count = NmsUtil.relapi.getPreparedStatementID(q);
				PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(count);
				ResultSet rst = null;
				try {
					PreparedStatement prepareStmt = ps.getPreparedStatement();
					prepareStmt.setString(1, probeName);
					rst = NmsUtil.relapi.executeQuery(prepareStmt);
					while(rst.next()){
						probeDetails.put("CustomerID", rst.getLong(1)+"");
						// LASTUPDATETIME is read as a string and parsed to a Long before
						// formatting, so a non-numeric value ends this loop through the catch.
						probeDetails.put("lastContact", ReportUtil.getInstance().formatDefaultTime(new Long(rst.getString(2))));
						probeDetails.put("displayName", rst.getString(3));
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(rst!=null){
						try{
							rst.close();
						}catch(Exception e){
							//ignore
						}
					}
					NmsUtil.relapi.returnPreparedStatement(ps);
				}
				// Proxy details are added even when the query above failed or matched nothing, so
				// the map may hold only proxy keys.
				Properties p = RegionalServerHandler.getInstance().getProxyDetails(probeName);
				probeDetails.put("proxyHost",p.getProperty("host"));
				probeDetails.put("proxyPort", p.getProperty("port"));
				probeDetails.put("proxyUserName", p.getProperty("username"));
				probeDetails.put("proxyPassword", p.getProperty("password"));
				probeDetails.put("noproxyhostlist",p.getProperty("noproxyhostlist"));
				return probeDetails;
			}catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		PreparedStatement ps = null;
		try{
			StringBuffer query = new StringBuffer("select mo.NAME,mo.STATUS,f.hostname as PROBENATNAME,f.portnumber as PROBENATPORT,f.protocol as PROBENATPROTOCOL,"
					+ "f.id as PROBEID,f.STATUS as pstatus,f.SERVERMODE,mo.DISPLAYNAME,ci.CONTACTPERSON,ci.CONTACTEMAIL");
			query.append(" from  FailOverDetails f INNER JOIN  ManagedObject mo ON mo.TYPE='Region' AND f.id=mo.PROBEID INNER JOIN CustomerInfo ci on ci.customerid=mo.siteid");
			query.append(" where mo.NAME=?");
			ps = NmsUtil.relapi.getPreparedStatement(query.toString());
			ps.setString(1, probeName);
			rs = getResultSet(ps);
			// One row per FailOverDetails entry of the probe. Standby values go under
			// "secondary"-prefixed keys, so primary and standby share one map. The unprefixed keys
			// (probeName, probeID, displayName, contact) are overwritten by whichever row comes
			// last.
			while(rs.next()){
				// standby server details are stored under the "secondary" key prefix
				String prefix="";
				String serverMode = rs.getString(8);
				String protocol = rs.getString(5);
				String status = rs.getString(7);
				if(serverMode.equals("STANDBY")){
					prefix = "secondary";
				}
				else{
					prefix = "";
				}
				probeDetails.put("probeName",rs.getString(1));
				probeDetails.put(prefix+"natName",rs.getString(3));
				probeDetails.put(prefix+"natPort",rs.getLong(4));
				probeDetails.put(prefix+"natProtocol",protocol);
				long probeID = rs.getLong(6);
				probeDetails.put("probeID", probeID);
				probeDetails.put(prefix+"status",status);
				probeDetails.put(prefix+"serverMode",serverMode);
				probeDetails.put("displayName",rs.getString(9));
				probeDetails.put("contactPerson",rs.getString(10));
				probeDetails.put("contactEmail",rs.getString(11));
				// Certificate state is only checked for active HTTPS servers. The identifier gets
				// the suffix _PRIMARY or _SECONDARY to match the prefix chosen above.
				if(protocol.equals("https") && status.equals("ACTIVE")){
					String targetIdentifier = prefix.equals("") ? probeName + "_PRIMARY" : probeName + "_SECONDARY";
					// For evaluation users certError is always false, and isCertMismatch is not
					// called.
					boolean certError = !LicenseUtil.isEvaluationUserNew() && ((EEWhitelistHNVUtil.getInstance()).isCertMismatch(targetIdentifier));
					
					probeDetails.put(prefix+"certError", String.valueOf(certError));
					if(certError){
						String natnameCert = EEWhitelistHNVUtil.getInstance().getCertName(rs.getString(3), String.valueOf(rs.getLong(4)));
						probeDetails.put(prefix+"certificateName", natnameCert);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
			// Closing an already closed JDBC statement has no effect, so this second close is
			// harmless.
			try{
				if(ps != null){
					ps.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return probeDetails;
	}

	/**
	 * Only the first BATCHID is read, so the list is empty or holds one value.
	 */
	public List getSharedFolderDetails(){
		ResultSet rs = null;
		List list = new ArrayList();
		try{
			String query = "Select BATCHID from SharedStateFolderDetails";
			rs = getResultSet(query);
			if(rs.next()){
				list.add(rs.getLong("BATCHID"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Sorts each input device into not found, ambiguous, success, or success with rejected values.
	 * All accepted rows are then written in one DataAccess.update. "Interface" switches both the
	 * table and the DataObject.
	 */
	public Map updateCustomFieldsDataObject(Map valuesMap,Map headersMap, String type) {
		Map statusMap = new HashMap();
		try{

			String tableName = "CustomFieldsForDevices";
			List devNotFound = new ArrayList();
			Map devMoreThanOneFound = new HashMap();
			List devSuccess = new ArrayList();
			Map devSuccessErr = new HashMap();
			Map invalidValues = new HashMap();

			DataObject customFields4DevicesDO = CustomFieldsDBUtil.getInstance().getCustomFieldsForDevices();

			// Set the table name for Interface DO Retrieval
			if("Interface".equals(type)){
				tableName = "CustomFieldsForInterfaces";
				customFields4DevicesDO = CustomFieldsDBUtil.getInstance().getCustomFieldsForInterfaces();
			}

			for(Iterator itr=valuesMap.values().iterator();itr.hasNext();){

				Map eachValueMap = (Map) itr.next();
				String givenDeviceName=(eachValueMap.get("DEVICENAME")).toString();
				List deviceName= OpManagerDBUtil.getInstance().getMOName4GivenDeviceName(givenDeviceName);
				Row row;

				if(deviceName.size()==0){
					StringEscapeUtils escapeUtils = new StringEscapeUtils();
					// Unmatched names are HTML-escaped before they are reported back.
					givenDeviceName = escapeUtils.escapeHtml4(givenDeviceName);
					devNotFound.add(givenDeviceName);
				}else if(deviceName.size()>1){
					StringBuilder devs = new StringBuilder();
					for(Iterator it = deviceName.iterator();it.hasNext();){
						devs.append(it.next());
						devs.append(", ");
					}
					// The value is a StringBuilder with a trailing separator, for example "a, b, "
					// for two matches.
					devMoreThanOneFound.put(givenDeviceName, devs);
				}else{
					Row sampRow = new Row(tableName);
					sampRow.set("DEVICENAME", deviceName.get(0));
					row = customFields4DevicesDO.getRow(tableName,sampRow);
					// The upper-cased VMware_Tags key is dropped, so it is never written as a
					// custom field.
					if(eachValueMap.containsKey("VMware_Tags".toUpperCase())){
						eachValueMap.remove("VMware_Tags".toUpperCase());
					}
					if(row!=null){
						updateExistingRow(customFields4DevicesDO,row,eachValueMap,headersMap,deviceName.get(0).toString(),invalidValues);
					}else{
						addNewRow2DO(customFields4DevicesDO,eachValueMap,headersMap,deviceName.get(0).toString(),invalidValues,tableName);
					}
					if(invalidValues.isEmpty()){
						devSuccess.add(givenDeviceName);
					}else{
						devSuccessErr.put(givenDeviceName,invalidValues);
					}
					
					// A new map is needed here because the previous one may now be held in
					// devSuccessErr, and clearing it would erase that device's errors.
					invalidValues = new HashMap();
				}
			}

			// The status lists are stored before the update, so they are returned even if the
			// update or notification throws.
			statusMap.put("deviceNotFound", devNotFound);
			statusMap.put("deviceMoreThanOneFound", devMoreThanOneFound);
			statusMap.put("deviceSuccess", devSuccess);
			statusMap.put("deviceError", devSuccessErr);

			// The clone is only sent after DataAccess.update returns, so a failed update sends
			// nothing.
			DataObject cloneDO = (DataObject) customFields4DevicesDO.clone();

			DataAccess.update(customFields4DevicesDO);

			// Send the updated custom fields to the remote side
			MonitorNotifier.sendData(cloneDO, 337, 1);
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return statusMap;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map validValue(String valueToUpdate, Map dataMap)throws Exception {

		Map jO = new HashMap();
		boolean valid = true;
		String dataType = dataMap.get("DATATYPE").toString();

		if(dataType.equals("Numeric")){
			try{
				// Any string Double.parseDouble accepts passes, including forms such as "1e3".
				Double.parseDouble(valueToUpdate);
			}
			catch(Exception e){
				valid = false;
				jO.put("reason", NmsUtil.GetString("webclient.devices.devprop.csv.status.numericvalueneeded"));
			}
		}else if(dataType.equals("Date")){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date testDate = null;
			try
			{
				testDate = sdf.parse(valueToUpdate);
				// The parse is lenient, so the value must also format back to the same text. A
				// one-digit month, or a day past the month's end, parses but formats differently
				// and is rejected.
				if(!sdf.format(testDate).equals(valueToUpdate)){
					valid = false;
					jO.put("reason", NmsUtil.GetString("webclient.devices.devprop.csv.status.invaliddate"));
				}
			}
			catch(Exception ex)
			{
				valid = false;
				jO.put("reason", NmsUtil.GetString("webclient.devices.devprop.csv.status.invaliddate"));
			}
		}else{
			int fieldLength = Integer.parseInt(dataMap.get("FIELDLENGTH").toString());
			if(!(valueToUpdate.length() <= fieldLength)){ 
				valid = false;
				jO.put("reason", NmsUtil.GetString("webclient.devices.devprop.csv.status.fieldlengthexceeded"));
			}
		}

		jO.put("valid", valid);
		return jO;
	}

	/**
	 * Only non-empty values with a known header are written, so an empty cell keeps the stored
	 * value. Rejected values are collected in invalidValues and the rest of the row is still
	 * updated.
	 */
	public void updateExistingRow(DataObject customFields4DevicesDO,Row row,Map eachValueMap,Map headersMap,String deviceName, Map invalidValues)throws Exception{
		row.set("DEVICENAME",deviceName );
		Properties custFieldsProps = new Properties();
		for(Iterator it = eachValueMap.keySet().iterator();it.hasNext();){
			Object key = it.next();
			// The key is tried as given first and falls back to upper case, so headers match
			// case-insensitively only when the upper-cased form is a header key.
			key = ((eachValueMap.get(key) != null && !eachValueMap.get(key).toString().equals("")) && headersMap.get(key) != null) ? key : key.toString().toUpperCase();
			if((eachValueMap.get(key) != null && !eachValueMap.get(key).toString().equals("")) && headersMap.get(key) != null){
				Map dataMap = (Map) headersMap.get(key);
				String valueToUpdate = eachValueMap.get(key).toString();
				Map jO = validValue(valueToUpdate,dataMap);

				if(Boolean.parseBoolean((jO.get("valid")).toString()))
				{
					row.set(dataMap.get("UDFValue").toString(),valueToUpdate);
					custFieldsProps.setProperty(dataMap.get("UDFValue").toString(), valueToUpdate);
				}
				else{
					jO.put("valueToUpdate",valueToUpdate);
					invalidValues.put(key.toString(), jO);
				}		
			}
		}
		row.markAsDirty(-99);
		customFields4DevicesDO.updateRow(row);
		// Observers get only the accepted values, and only when the system setting
		// UPDATE_GROUP_ON_CF_UPDATE is true.
		if ((customFields4DevicesDO.getRows("CustomFieldsForDevices") != null) && (Boolean.valueOf((String) OpManagerServerUtil.systemSettingsProps.get("UPDATE_GROUP_ON_CF_UPDATE")))) {
			Vector vec = new Vector();
			vec.add(deviceName);
			vec.add(custFieldsProps);
			CustomFieldsUpdateObservable.getInstance().notify(vec);
		}
	}

	/**
	 * Unlike updateExistingRow, empty values are not skipped. An empty text value passes the
	 * length check and is stored, while an empty numeric or date value is rejected.
	 */
	private void addNewRow2DO(DataObject customFields4DevicesDO,Map eachValueMap,Map headersMap,String deviceName,Map invalidValues,String tableName)throws Exception
	{
		Row toAddRow = new Row(tableName);
		toAddRow.set("DEVICENAME",deviceName );
		Properties custFieldsProps = new Properties();
		for(Iterator it = eachValueMap.keySet().iterator();it.hasNext();){
			Object key = it.next();
			key = headersMap.get(key) != null ? key : key.toString().toUpperCase();
			if(headersMap.get(key) != null){
				Map dataMap = (Map) headersMap.get(key);
				String valueToUpdate=(eachValueMap.get(key)).toString();
				Map jO = validValue(valueToUpdate,dataMap);

				if(Boolean.parseBoolean((jO.get("valid")).toString()))
				{
					toAddRow.set(dataMap.get("UDFValue")+"",eachValueMap.get(key)+"");
					custFieldsProps.setProperty(dataMap.get("UDFValue").toString(), eachValueMap.get(key).toString());
				}
				else{
					jO.put("valueToUpdate",valueToUpdate);
					invalidValues.put(key.toString(), jO);
				}		
			}
		}
		customFields4DevicesDO.addRow(toAddRow);
		// Group updates are only triggered for device custom fields, never for interfaces.
		if (tableName.equals("CustomFieldsForDevices") && (Boolean.valueOf((String) OpManagerServerUtil.systemSettingsProps.get("UPDATE_GROUP_ON_CF_UPDATE")))) {
			Vector vec = new Vector();
			vec.add(deviceName);
			vec.add(custFieldsProps);
			CustomFieldsUpdateObservable.getInstance().notify(vec);
		}
	
	}

	/**
	 * Return dashboard id for given String dashboard name
	 * @param dashboard
	 * @return
	 * @throws DataAccessException
	 */
	public long getDashboardId(String dashboard) throws DataAccessException {
		// Returns -1 when no dashboard has that name. If several match, the first row is used.
		DataObject obj = DataAccess.get("Dashboard", new Criteria(new Column("Dashboard", "DASHBOARDNAME"), dashboard, 0));
		if(obj.isEmpty()) {
			return -1;
		}

		Row r = obj.getRow("Dashboard");

		return (Long) r.get("DASHBOARDID");

	}

	/**
	 * saveWidgetPosition is a JSON array keyed by widget "id". Each association ID is resolved to
	 * its widget ID to find its position. All rows are added in a single DataAccess.add.
	 */
	public void addPositionToNewWidgets(Long[] widgetAssocIDArray, HttpServletRequest request) throws Exception {
		Map widgetArrMap = new HashMap();
		JSONArray widgetArr = new JSONArray(request.getParameter("saveWidgetPosition"));
		for(int i = 0; i < widgetArr.length(); i++) {
			JSONObject widgetJSONObj = (JSONObject)widgetArr.get(i);
			// The key is boxed as a Long, matching the boxed long used in the lookup below.
			widgetArrMap.put(widgetJSONObj.getLong("id"), widgetJSONObj);
		}
		long dashPropsID = getDashboardPropsIDFromDashID(getDashboardId(request.getParameter("dashboardName")));
		DataObject dObj = DataAccess.constructDataObject();
		for(int i = 0; i < widgetAssocIDArray.length; i++) {
			long widgetID = getWidgetIDFromAssoID(widgetAssocIDArray[i]);
			JSONObject widgetJSON = (JSONObject) widgetArrMap.get(widgetID);
			Row r = new Row("DashboardPosition");
			r.set("DASH_PROP_ID", dashPropsID);
			// x is stored as the row position and y as the column position.
			r.set("ROW_POSITION", widgetJSON.getInt("x"));
			r.set("COLUMN_POSITION", widgetJSON.getInt("y"));
			r.set("WIDTH", widgetJSON.getInt("width"));
			r.set("HEIGHT", widgetJSON.getInt("height"));
			r.set("ASSOCIATIONID", widgetAssocIDArray[i]);
			r.set("WIDGET_TYPE", widgetJSON.getString("type"));
			dObj.addRow(r);
		}
		DataAccess.add(dObj);	
	}

	public long getWidgetIDFromAssoID(long assoID) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
		sq.addSelectColumn(new Column("WidgetAssociation","*"));
		sq.setCriteria(new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"), assoID, 0));
		return (Long)DataAccess.get(sq).getRow("WidgetAssociation").get("WIDGETID");
	}

	public long getDashboardPropsIDFromDashID(long dID) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("DashboardProperties"));
		sq.addSelectColumn(new Column("DashboardProperties","*"));
		sq.setCriteria(new Criteria(new Column("DashboardProperties","DASHBOARDID"), dID, 0));
		return (Long)DataAccess.get(sq).getRow("DashboardProperties").get("DASH_PROP_ID");
	}

	/**
	 * Returns null when no credential has that name.
	 */
	public String getType(String credentialName) throws DataAccessException {
		String type = null;
		SelectQuery credType = new SelectQueryImpl(new Table("CredentialManager"));
		credType.addSelectColumn(new Column("CredentialManager","*"));
		Criteria credCriteria = new Criteria(new Column("CredentialManager","CREDENTIALNAME"), credentialName,0);
		credType.setCriteria(credCriteria);
		DataObject credDO = DataAccess.get(credType);
		if(!credDO.isEmpty()) {
			type = credDO.getFirstValue("CredentialManager", "TYPE").toString();
		} 
		return type;
	}

	/**
	 * SNMP removals clear only SNMPCredentialMap. Otherwise both the WMI and CLI maps are cleared,
	 * and setRemovedCredResult runs once per table for each device.
	 */
	public Properties removeFromMappingTable(Vector removedList, boolean isSnmp) throws DataAccessException, RemoteException {
		TopoAPI topoAPI = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
		Properties resProp = new Properties();
		if(isSnmp){
			for(int i=0; i<removedList.size();i++){
				String deviceName = removedList.elementAt(i).toString();
				long moid = BulkOperationsUtil.getInstance().getmoIDFromManagedObject(deviceName);
				Criteria delCriteria = new Criteria(new Column("SNMPCredentialMap", "MOID"), new Long(moid), 0);
				DataAccess.delete(delCriteria);
				setRemovedCredResult(resProp, deviceName, topoAPI);
			}
		}else{
			for(int i=0; i<removedList.size();i++){
				String deviceName = removedList.elementAt(i).toString();
				long moid = BulkOperationsUtil.getInstance().getmoIDFromManagedObject(deviceName);
				Criteria delCriteria = new Criteria(new Column("WMICredentialMap", "MOID"), new Long(moid), 0);
				DataAccess.delete(delCriteria);
				setRemovedCredResult(resProp, deviceName, topoAPI);
			}
			for(int i=0; i<removedList.size();i++){
				String deviceName = removedList.elementAt(i).toString();
				long moid = BulkOperationsUtil.getInstance().getmoIDFromManagedObject(deviceName);
				Criteria delCriteria = new Criteria(new Column("CLICredentialMap", "MOID"), new Long(moid), 0);
				DataAccess.delete(delCriteria);
				setRemovedCredResult(resProp, deviceName, topoAPI);
			}
		}
		return resProp;
	}

}
