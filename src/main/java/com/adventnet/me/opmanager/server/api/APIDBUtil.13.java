package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class APIDBUtil {

	/**
	 * Get Device Counts based on the view param, e.g. Status, Category, Type, Vendor,
	 * Business View or Group wise
	 * 
	 * @param viewParam - the grouping to count by
	 * @param filters - device filters
	 * @return counts per group, or under "bySeverity" for the severity view
	 */
	public Map getDeviceCounters(String viewParam, Map<String, String> filters) {
		// Maps each group name to a list of {Status, Label, Count} entries, one per status.
		// Properties is used as a plain map with non-string values.
		Properties propObj = new Properties();
		List toRet = new ArrayList();
		String mspCentral = "";
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			String selectStmt = " ManagedObject.STATUS , COUNT(DISTINCT(ManagedObject.NAME)) as count";
			String endStmt = " GROUP BY ManagedObject.STATUS";
			if ("type".equals(viewParam)) {
				selectStmt = " ManagedObject.TYPE, ManagedObject.STATUS, COUNT(DISTINCT(ManagedObject.NAME)) as count";
				endStmt = " GROUP BY ManagedObject.STATUS, ManagedObject.TYPE";
			}
			if ("vendor".equals(viewParam)) {
				selectStmt = " VENDORDETAILS.Name, ManagedObject.STATUS, COUNT(DISTINCT(ManagedObject.NAME)) as count";
				endStmt = " GROUP BY ManagedObject.STATUS , VENDORDETAILS.Name";
			}
			if ("category".equals(viewParam)) {
				selectStmt = " OpManagerObject.CATEGORY, ManagedObject.STATUS, COUNT(DISTINCT(ManagedObject.NAME)) as count";
				endStmt = " GROUP BY ManagedObject.STATUS, OpManagerObject.CATEGORY";
			}
			if ("severity".equals(viewParam)) {
				selectStmt = " ManagedObject.STATUS , COUNT(DISTINCT(ManagedObject.NAME)) as count";
				endStmt = " GROUP BY ManagedObject.STATUS";
			}
			if ("virtualType".equals(viewParam)) {
				selectStmt = " OpManagerObject.VIRTUALTYPE, ManagedObject.STATUS, COUNT(DISTINCT(ManagedObject.NAME)) as count";
				endStmt = " GROUP BY ManagedObject.STATUS, OpManagerObject.VIRTUALTYPE";
			}
			if ("businessview".equals(viewParam)) {
				selectStmt = " BusinessView.DisplayName, ManagedObject.STATUS, COUNT(DISTINCT(ManagedObject.NAME)) as count";
				// Only the base query appends "ORDER BY Count DESC". The business view and group
				// queries replace it, so they are ordered only by display name.
				endStmt = " GROUP BY BusinessView.DisplayName, ManagedObject.STATUS ORDER BY BusinessView.DisplayName DESC";
			}
			if ("group".equals(viewParam)) {
				selectStmt = " Groups.DisplayName, ManagedObject.STATUS, COUNT(DISTINCT(ManagedObject.NAME)) as count, Groups.Name";
				endStmt = " GROUP BY Groups.DisplayName, ManagedObject.STATUS, Groups.Name ORDER BY Groups.DisplayName";
			}
			if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
				// The customer/region filter applies only when both IDs are present. A customer of
				// "-1" uses the unscoped customer filter, and a region of "-1" adds no probeID
				// condition. A non-numeric ID throws NumberFormatException, which the catch below
				// absorbs.
				if (filters.get("customerID") != null && filters.get("regionID") != null) {
					mspCentral = "-1".equals(filters.get("customerID")) ? CustomerHandler.getInstance().getCustomerFilter("ManagedObject")
							: CustomerHandler.getInstance().getCustomerFilter("ManagedObject", Long.valueOf(filters.get("customerID")).longValue());
					StringBuffer stringBuffer = new StringBuffer(" and ManagedObject.probeID=").append(Long.valueOf(filters.get("regionID")));
					mspCentral = "-1".equals(filters.get("regionID")) ? mspCentral : mspCentral.concat(stringBuffer.toString());
				}
			}
			String bvUserQuery = "";
			String userName = APIUtil.getInstance().getUserName();
			if (userName != null && "group".equals(viewParam)) {
				bvUserQuery = getQueryFilterIfBVUser("ManagedObject.NAME");
			} else {
				if (userName != null && "businessview".equals(viewParam)) {
					bvUserQuery = " INNER JOIN USERTOBUSINESSVIEWMAPPINGS ON USERTOBUSINESSVIEWMAPPINGS.BV_ID=BusinessViewDetails.ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME= ? ";
				} else {
					if (userName != null) {
						bvUserQuery = getQueryFilterIfBVUser("OpManagerObject.NAME");
					}
				}
			}
			String query = "SELECT " + selectStmt + " from ManagedObject INNER JOIN OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME " + mspCentral
					+ " LEFT JOIN VENDORDETAILS on VENDORDETAILS.vendorid=OpManagerObject.VENDORID LEFT JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY " + bvUserQuery + getDevicesWhereClause(filters) + endStmt + " ORDER BY Count DESC";

			// The business view and group views replace the base query. ManagedObject is read
			// twice: once as the group or view row that supplies the display name, and once as the
			// member devices counted under it.
			if ("businessview".equals(viewParam)) {
				String whereClause = getDevicesWhereClause(filters, viewParam);
				// The skip condition comes in a standalone form when no WHERE clause was built,
				// and as an added filter otherwise.
				whereClause = whereClause + (whereClause.isEmpty() ? BusinessViewUtil.getInstance().getCentralBVSkipWhereClause() : BusinessViewUtil.getInstance().getCentralBVSkipFilter());
				query = "SELECT " + selectStmt
						+ " from (SELECT * from ManagedObject) As BusinessView INNER JOIN BusinessViewDetails "
						+ "ON BusinessView.NAME=BusinessViewDetails.GROUPNAME INNER JOIN GroupTable ON BusinessViewDetails.GROUPNAME=GroupTable.NAME "
						+ "INNER JOIN ManagedObject ON ManagedObject.NAME=GroupTable.MEMBERNAME LEFT JOIN OpManagerObject ON "
						+ "OpManagerObject.NAME=GroupTable.MEMBERNAME LEFT JOIN VENDORDETAILS on VENDORDETAILS.vendorid=OpManagerObject.VENDORID LEFT JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY " + bvUserQuery + whereClause + endStmt;
			}
			if ("group".equals(viewParam)) {
				query = "SELECT " + selectStmt
						+ " from (SELECT * from ManagedObject) As Groups INNER JOIN LogicalGroup ON Groups.MOID=LogicalGroup.GROUPID "
						+ "INNER JOIN LogicalGroupToDevice ON LogicalGroup.GROUPID=LogicalGroupToDevice.GROUPID INNER JOIN ManagedObject ON ManagedObject.MOID=LogicalGroupToDevice.MOID "
						+ "LEFT JOIN OpManagerObject ON OpManagerObject.NAME=ManagedObject.NAME LEFT JOIN VENDORDETAILS on VENDORDETAILS.vendorid=OpManagerObject.VENDORID LEFT JOIN CategoryDefinition ON CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY " + bvUserQuery + getDevicesWhereClause(filters, viewParam) + endStmt;
			}
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			// The user name is always bound as the first parameter, ahead of the filter values,
			// because the user filter sits before the device WHERE clause in every query text.
			int i = 1;
			if (userName != null) {
				ps.setString(i++, userName);
			}
			i = setDevicesWhereClause(filters, ps, i);
			rs = getResultSet(ps);
			while (rs.next()) {
				Properties tempMap = new Properties();
				// The severity query selects only STATUS and count, so its columns are shifted by
				// one compared with the other views.
				if (!viewParam.equals("severity")) {
					// A null grouping value, such as a device with no matching vendor row, is
					// counted under "Unknown".
					String name = (rs.getString(1) == null ? "Unknown" : rs.getString(1));
					if (viewParam.equals("group") && (rs.getString(4) != null)) {
						// Group rows are keyed as DisplayName__Name, for example "Servers__grp1",
						// so two groups sharing a display name stay separate.
						name = name + "__" + rs.getString(4);
					}
					tempMap.put("Status", rs.getInt(2));
					tempMap.put("Label", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(2))));
					tempMap.put("Count", rs.getInt(3));
					checkIfAdd(name, propObj, tempMap);
				} else {
					tempMap.put("Status", rs.getInt(1));
					tempMap.put("Label", NmsUtil.GetString(SeverityInfo.getInstance().getName(rs.getInt(1))));
					tempMap.put("Count", rs.getInt(2));
					toRet.add(tempMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		// viewParam must not be null. This call is outside the try, so a null throws to the
		// caller.
		if (viewParam.equals("severity")) {
			propObj.put("bySeverity", toRet);
		}
		return propObj;
	}

	/**
	 * Appends one status entry to the list for its group name, creating the list on the first row
	 * seen for that name.
	 */
	private void checkIfAdd(String deviceType, Properties mainMap, Properties deviceTypeMap) {
		if (mainMap.containsKey(deviceType)) {
			ArrayList al = ((ArrayList) mainMap.get(deviceType));
			al.add(deviceTypeMap);
		} else {
			ArrayList al = new ArrayList();
			al.add(deviceTypeMap);
			mainMap.put(deviceType, al);
		}
	}

	/**
	 * Returns the device types with their device counts for maps.
	 * 
	 * @return list of maps with "Name" and "count"
	 * @throws Exception
	 */
	public List<String> getDeviceTypesForMaps() throws Exception {
		ResultSet rs = null;
		PreparedStatement ps = null;
		try{
			List deviceTypes = new ArrayList();
			Map deviceTypeMap = null;
			ArrayList psStmtValues = null;
			ArrayList<Integer> psStmtValTypes = null;
			// The user name is passed as a bound parameter only when a user is known. Otherwise
			// the query runs with no parameters.
			if (APIUtil.getInstance().getUserName() != null) {
				psStmtValues = new ArrayList();
				psStmtValTypes = new ArrayList<>();
				psStmtValues.add(APIUtil.getInstance().getUserName());
				psStmtValTypes.add(TopoDBUtil.STRING);
			}
			rs = TopoDBUtil.getInstance().getResultSet(ps, this.getDeviceTypesForMapQuery(false), psStmtValues, psStmtValTypes);
			while (rs.next()) {
				deviceTypeMap = new LinkedHashMap();
				deviceTypeMap.put("Name", rs.getString(1));
				deviceTypeMap.put("count", rs.getInt(2));
				deviceTypes.add(deviceTypeMap);
			}
			return deviceTypes;
		}finally{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
	}

	public DataObject getDeviceTypeDO(String deviceType) throws DataAccessException{
		DataObject dobj = DataAccess.get("DevicePackage", new Criteria(new Column("DevicePackage","DEVICETYPE"), deviceType, 0, false));
		return dobj;
	}

	public Map getInterfacesList(HttpServletRequest request) throws Exception {
		return getInterfacesList(request, null);
	}

}
