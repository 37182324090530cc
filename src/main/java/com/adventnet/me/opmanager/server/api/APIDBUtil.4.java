package com.adventnet.me.opmanager.server.api;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Builds device-tree nodes and device/dashboard DataObjects for the API. Tree nodes are maps with
 * id, text, icon, a_attr.title and type. The icon is always "status" followed by a number that the
 * merge and bucket steps parse back and compare.
 */
public class APIDBUtil {

	/**
	 * Returns one node per device type, with its device count, for a category or vendor. Any
	 * exception is printed and an empty list is returned.
	 */
	public List getDevicesTreeByType(String groupBy, Map filter) {
		List resultList = new ArrayList<>();
		Map tempMap = new HashMap<>();
		ResultSet rs = null;
		PreparedStatement ps = null;
		ArrayList psStmtValues = new ArrayList();
		ArrayList<Integer> psStmtValTypes = new ArrayList<>();
		String id = "";
		Map groupByVsCount = new HashMap<>();
		// The SQL is built by appending parts, and each "?" takes its value from psStmtValues in
		// append order. Any new filter must add its values at the same point it adds its
		// placeholders.
		StringBuffer query = new StringBuffer("SELECT ManagedObject.TYPE as GROUPBY,COUNT(DISTINCT(OpManagerObject.Name)) as TOTALDEVICE,MIN(ManagedObject.STATUS) as STATUS, TOPOUSERPROPS.PROPVAL as REACHABLE from OpManagerObject INNER JOIN ManagedObject on OpManagerObject.NAME=ManagedObject.NAME LEFT JOIN TOPOUSERPROPS on OpManagerObject.NAME=TOPOUSERPROPS.NAME and TOPOUSERPROPS.PROPNAME='DeviceReachable' ");
		String groupByQuery = " GROUP BY ManagedObject.TYPE, TOPOUSERPROPS.PROPVAL";
		try {
			String customerID = (String) filter.get("customerID"); // No I18N
			String regionID = (String) filter.get("regionID"); // No I18N
			// A customerID of "-1" applies the filter for all customers. A regionID of "-1" adds
			// no probe restriction. Non-numeric IDs throw, and the catch turns that into an empty
			// result.
			if (NmsUtil.isMSPCentral && customerID != null && regionID != null) {
				String mspCentral = ("-1".equals(customerID)) ? (CustomerHandler.getInstance().getCustomerFilter("ManagedObject")) : (CustomerHandler.getInstance().getCustomerFilter("ManagedObject", Long.valueOf(customerID).longValue())); // No I18N
				StringBuffer stringBuffer = new StringBuffer(" and ManagedObject.PROBEID=").append(Long.valueOf(regionID));
				mspCentral = ("-1".equals(regionID)) ? (mspCentral) : (mspCentral.concat(stringBuffer.toString()));
				query.append(mspCentral);
			}
			Properties userProps = (Properties) APIThreadLocal.get();
			boolean isCustomer = false;
			String userName = null;
			if (userProps != null) {
				isCustomer = (Boolean) userProps.get("isCustomer");
				userName = userProps.getProperty("USERNAME");
			}
			// The business-view filter goes in before the WHERE clause, so any values it adds must
			// come before the category or vendor value.
			if (isCustomer && userName != null) {
				query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userProps.getProperty("USERNAME"), psStmtValues, psStmtValTypes));
			}
			if (groupBy.equals("category")) { //No I18n
				String category = (String) filter.get("categoryName");
				query.append(" WHERE OpManagerObject.CATEGORY=? ");
				query.append(groupByQuery);
				psStmtValues.add(category);
				psStmtValTypes.add(TopoDBUtil.STRING);
				id = category;
			} else if (groupBy.equals("vendor")) { //No I18n
				query.append(" LEFT JOIN VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID ");
				String vendor = (String) filter.get("vendor");
				// "Unknown", in any case, selects devices that have no vendor row in the left
				// join.
				if (vendor.equalsIgnoreCase("Unknown")) {
					query.append(" WHERE VENDORDETAILS.NAME is null "); //No I18n
				} else {
					query.append(" WHERE VENDORDETAILS.NAME=?"); //No I18n
					psStmtValues.add(vendor);
					psStmtValTypes.add(TopoDBUtil.STRING);
				}
				query.append(groupByQuery);
				id = vendor;
			}
			TopoDBUtil topoDBUtil = TopoDBUtil.getInstance();
			rs = topoDBUtil.getResultSet(ps, query.toString(), psStmtValues, psStmtValTypes);
			while (rs.next()) {
				Map resultMap = new HashMap();
				int count = 0;
				String groupByName = rs.getString("GROUPBY");
				if (groupByName == null) {
					groupByName = "Unknown";
				}
				resultMap.put("id", id + "_" + groupByName);
				resultMap.put("type", "type");
				new HashMap();
				int status = rs.getInt("STATUS");
				String isReachable = rs.getString("REACHABLE");
				// An unreachable device shows as status 7 whatever its stored status is.
				if ("no".equalsIgnoreCase(isReachable)) {
					status = 7;
				}
				count = rs.getInt("TOTALDEVICE");
				String text = "";
				Map a_attr = new HashMap();
				// The same type can come in several rows (one per reachability value); merge them
				if (tempMap.containsKey(groupByName)) {
					Map temp1 = (Map) tempMap.get(groupByName);
					String statusIcon = (String) temp1.get("icon");
					// Reads the number back from the stored icon and keeps the lower of the two.
					// For example, "status5" merged with a row of status 2 gives "status2".
					statusIcon = statusIcon.split("status")[1];
					int statusVal = Integer.valueOf(statusIcon);
					status = Math.min(status, statusVal);
					temp1.put("icon", "status" + status);
					// Sums counts across reachability rows. For example, 3 reachable and 2
					// unreachable routers give "Router(5)".
					if (groupByVsCount.containsKey(groupByName)) {
						int prevCount = (Integer) groupByVsCount.get(groupByName);
						count = prevCount + count;
					}
					text = groupByName + "(" + count + ")";
					temp1.put("text", text);
					a_attr.put("title", text);
					temp1.put("a_attr", a_attr);
					groupByVsCount.put(groupByName, count);
					tempMap.put(groupByName, temp1);
					continue;
				}
				resultMap.put("icon", "status" + status);
				text = groupByName + "(" + count + ")";
				resultMap.put("text", text);
				a_attr.put("title", text);
				resultMap.put("a_attr", a_attr);
				if (count > 0) {
					resultMap.put("children", true);
				}
				groupByVsCount.put(groupByName, count);
				tempMap.put(groupByName, resultMap);
			}
			// The list follows HashMap order, so node order is not sorted by type.
			resultList = new ArrayList<>(tempMap.values());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return resultList;
	}

	/**
	 * Returns device nodes for a category/type, vendor/type, probe, business view or logical
	 * group. When limit is given without offset and more rows come back than limit, range buckets
	 * are returned instead of the devices.
	 */
	public List getDevicesinTree(String groupBy, Map filter) {
		List<Map> resultList = new ArrayList<>();
		ResultSet rs = null;
		PreparedStatement ps = null;
		ArrayList psStmtValues = new ArrayList();
		ArrayList<Integer> psStmtValTypes = new ArrayList<>();
		String isReachable;
		StringBuffer query = new StringBuffer();
		String groupByQuery = "";
		try {
			if (groupBy.equals("bv")) {
				query.append("SELECT ManagedObject.NAME as NAME, ManagedObject.DISPLAYNAME as DISPLAYNAME, ManagedObject.status AS STATUS, TOPOUSERPROPS.PROPVAL as REACHABLE, Managedobject.TYPE as DEVICETYPE from GroupTable INNER JOIN ManagedObject on GroupTable.MEMBERNAME=ManagedObject.NAME LEFT JOIN TOPOUSERPROPS on ManagedObject.NAME=TOPOUSERPROPS.NAME AND TOPOUSERPROPS.PROPNAME='DeviceReachable' ");
			} else if (groupBy.equals("group")) {
				String pageName = (String) filter.get("pageName");
				String intfJoin = "";
				String intfCriteria = "";
				// Only the groups and widget pages also list devices that belong to a group
				// through its interfaces.
				if (pageName != null && ("groups".equals(pageName) || "widget".equals(pageName))) { //No I18n
					intfJoin = " LEFT JOIN LOGICALGROUPTOINTERFACE ON LOGICALGROUP.GROUPID=LOGICALGROUPTOINTERFACE.GROUPID ";
					// This goes into the ON clause of the ManagedObject join, so a device matches
					// either through the device mapping or through an interface mapping.
					intfCriteria = " OR ManagedObject.MOID=LOGICALGROUPTOINTERFACE.MOID ";
				}
				query.append("SELECT ManagedObject.NAME as NAME,ManagedObject.DISPLAYNAME as DISPLAYNAME,ManagedObject.status AS STATUS,TOPOUSERPROPS.PROPVAL as REACHABLE, LOGICALGROUP.GROUPTYPE FROM LOGICALGROUP LEFT JOIN LOGICALGROUPTODEVICE ON LOGICALGROUP.GROUPID=LOGICALGROUPTODEVICE.GROUPID ");
				query.append(intfJoin);
				query.append(" LEFT JOIN ManagedObject ON ManagedObject.MOID=LOGICALGROUPTODEVICE.MOID ");
				query.append(intfCriteria);
				query.append(" LEFT JOIN TOPOUSERPROPS ON ManagedObject.NAME=TOPOUSERPROPS.NAME AND TOPOUSERPROPS.PROPNAME='DeviceReachable' ");
			} else {
				query.append("select OpManagerObject.NAME as NAME,ManagedObject.DISPLAYNAME as DISPLAYNAME,ManagedObject.status AS STATUS,TOPOUSERPROPS.PROPVAL as REACHABLE from OpManagerObject inner join ManagedObject on OpManagerObject.NAME=ManagedObject.NAME left join TOPOUSERPROPS on OpManagerObject.NAME=TOPOUSERPROPS.NAME and TOPOUSERPROPS.PROPNAME='DeviceReachable' ");
				// Only the category/vendor/probe branch uses GROUP BY, which collapses duplicate
				// rows that are the same in every selected column.
				groupByQuery = " GROUP By OpManagerObject.NAME, ManagedObject.DISPLAYNAME, ManagedObject.STATUS,TOPOUSERPROPS.PROPVAL ";
			}
			String customerID = (String) filter.get("customerID"); // No I18N
			String regionID = (String) filter.get("regionID"); // No I18N
			if (NmsUtil.isMSPCentral && customerID != null && regionID != null) {
				String mspCentral = ("-1".equals(customerID)) ? (CustomerHandler.getInstance().getCustomerFilter("ManagedObject")) : (CustomerHandler.getInstance().getCustomerFilter("ManagedObject", Long.valueOf(customerID).longValue())); // No I18N
				StringBuffer stringBuffer = new StringBuffer(" and ManagedObject.PROBEID=").append(Long.valueOf(regionID));
				mspCentral = ("-1".equals(regionID)) ? (mspCentral) : (mspCentral.concat(stringBuffer.toString()));
				query.append(mspCentral);
			}
			Properties userProps = (Properties) APIThreadLocal.get();
			boolean isCustomer = false;
			String userName = null;
			if (userProps != null) {
				isCustomer = (Boolean) userProps.get("isCustomer");
				userName = userProps.getProperty("USERNAME");
			}
			if (isCustomer && userName != null) {
				// This join refers to GroupTable, which only the bv query has in its FROM clause.
				if (groupBy.equals("bv")) {
					query.append(" INNER JOIN BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME= ? ");
					psStmtValues.add(userName);
					psStmtValTypes.add(TopoDBUtil.STRING);
				} else {
					query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", userName, psStmtValues, psStmtValTypes));
				}
			}
			String type = (String) filter.get("deviceType");
			String bvName = "";
			if (groupBy.equals("category")) { //No I18n
				String category = (String) filter.get("categoryName");
				query.append(" WHERE OpManagerObject.CATEGORY=? AND ManagedObject.TYPE=? ");
				psStmtValues.add(category);
				psStmtValTypes.add(TopoDBUtil.STRING);
				psStmtValues.add(type);
				psStmtValTypes.add(TopoDBUtil.STRING);
			} else if (groupBy.equals("vendor")) { //No I18n
				query.append(" LEFT JOIN VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID ");
				String vendor = (String) filter.get("vendor");
				if (vendor.equalsIgnoreCase("Unknown")) {
					query.append(" WHERE VENDORDETAILS.NAME is null "); //No I18n
				} else {
					query.append(" WHERE VENDORDETAILS.NAME=? "); //No I18n
					psStmtValues.add(vendor);
					psStmtValTypes.add(TopoDBUtil.STRING);
				}
				query.append(" AND ManagedObject.TYPE=? ");
				psStmtValues.add(type);
				psStmtValTypes.add(TopoDBUtil.STRING);
			} else if (groupBy.equals("probe")) { //No I18N
				Long probeID = Long.valueOf((String) filter.get("probeID"));
				query.append(" WHERE ManagedObject.PROBEID=? ");
				psStmtValues.add(probeID);
				psStmtValTypes.add(TopoDBUtil.LONG);
			} else if (groupBy.equals("bv")) { //No I18N
				bvName = (String) filter.get("bvName");
				query.append(" WHERE GroupTable.NAME=? ");
				psStmtValues.add(bvName);
				psStmtValTypes.add(TopoDBUtil.STRING);
			} else if (groupBy.equals("group")) {
				String groupName = (String) filter.get("groupName");
				query.append(" WHERE LOGICALGROUP.NAME=? ");
				psStmtValues.add(groupName);
				psStmtValTypes.add(TopoDBUtil.STRING);
			}
			query.append(groupByQuery);
			// MSSQL needs ORDER BY before OFFSET/FETCH. Pages and bucket ranges both follow this
			// display-name order.
			query.append(" ORDER BY LOWER(ManagedObject.DISPLAYNAME) ");
			String offset = (String) filter.get("offset");
			String limit = (String) filter.get("limit");
			if (offset != null && !offset.isEmpty() && limit != null && !limit.isEmpty()) {
				String dbType = PureServerUtils.getDatabaseName();
				if (dbType.equals("MSSQL")) {
					query.append(" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY ");
				} else {
					query.append(" OFFSET ? LIMIT ? ");
				}
				// Offset is 1-based. For example, offset=51 and limit=50 skip 50 rows and return
				// rows 51 to 100. Both syntaxes take offset first, then limit.
				psStmtValues.add(Integer.valueOf(Integer.valueOf(offset) - 1));
				psStmtValTypes.add(TopoDBUtil.INT);
				psStmtValues.add(Integer.valueOf(limit));
				psStmtValTypes.add(TopoDBUtil.INT);
			}
			TopoDBUtil topoDBUtil = TopoDBUtil.getInstance();
			rs = topoDBUtil.getResultSet(ps, query.toString(), psStmtValues, psStmtValTypes);
			Map resultMap = null;
			List<Integer> statusList = new ArrayList<>();
			while (rs.next()) {
				resultMap = new HashMap();
				String deviceMOName = rs.getString("NAME");
				// A logical group with no members still gives one row through the left joins, with
				// a null NAME, and that row is skipped.
				if (deviceMOName == null) {
					continue;
				}
				int status = rs.getInt("STATUS");
				isReachable = rs.getString("REACHABLE");
				if ("no".equalsIgnoreCase(isReachable)) {
					status = 7;
				}
				String displayName = rs.getString("DISPLAYNAME");
				resultMap.put("icon", "status" + status);
				// statusList stays index-aligned with resultList, and the bucket step depends on
				// this.
				statusList.add(status);
				resultMap.put("id", deviceMOName);
				resultMap.put("text", displayName);
				Map a_attr = new HashMap();
				a_attr.put("title", displayName);
				resultMap.put("a_attr", a_attr);
				if (groupBy.equals("group")) {
					resultMap.put("type", rs.getString("GROUPTYPE"));
				} else if (groupBy.equals("bv")) {
					String moType = rs.getString("DEVICETYPE");
					// A member that is itself a business view becomes an expandable bv node. Its
					// id is prefixed with the parent view's name to keep ids unique across the
					// tree.
					if (moType.equals("MOGroup")) {
						resultMap.put("type", "bv");
						resultMap.put("id", bvName + "_" + deviceMOName);
						resultMap.put("bvName", deviceMOName);
					} else {
						resultMap.put("type", "device");
					}
				} else {
					resultMap.put("type", "device");
				}
				resultList.add(resultMap);
			}
			// Replaces the devices with range buckets of limit size. For example, 120 rows with
			// limit=50 give [1-50], [51-100] and [101-120]. A paged query returns at most limit
			// rows, so this only applies when offset is absent.
			if (limit != null && !limit.isEmpty()) {
				int diff = Integer.parseInt(limit);
				int size = resultList.size();
				if (size > diff) {
					List tempList = resultList;
					resultList = new ArrayList<>();
					int start = 0;
					int end = start + diff;
					while (end <= size && start < size) {
						tempList.subList(start, end);
						List<Integer> statusSubList = statusList.subList(start, end);
						// The bucket icon shows the lowest status among its devices.
						int grpStatus = Collections.min(statusSubList);
						resultMap = new HashMap<>();
						resultMap.put("icon", "status" + grpStatus);
						String id = start + 1 + "-" + end;
						resultMap.put("id", id);
						resultMap.put("text", "[" + id + "]");
						Map a_attr = new HashMap();
						a_attr.put("title", "[" + id + "]");
						resultMap.put("a_attr", a_attr);
						resultMap.put("children", true);
						resultMap.put("type", "count");
						resultList.add(resultMap);
						start += diff;
						if (end + diff <= size) {
							end += diff;
						} else {
							end += (size - start);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return resultList;
	}

	public DataObject getDeviceDO(String source) throws DataAccessException {
		return getDevicesDO(new String[] { source });
	}

	public DataObject getDeviceDO(String source, boolean skipMOName) throws DataAccessException {
		return getDevicesDO(new String[] { source }, skipMOName);
	}

	public DataObject getDevicesDO(String[] deviceNameArr) throws DataAccessException {
		return getDevicesDO(deviceNameArr, false);
	}

	/**
	 * Matches each given string against display name, IP address or DNS name, and also against
	 * NAME unless skipMOName is true.
	 */
	public DataObject getDevicesDO(String[] deviceNameArr, boolean skipMOName) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
		sq.addSelectColumn(new Column("ManagedObject", "*"));
		sq.addSelectColumn(new Column("TopoObject", "*"));
		sq.addSelectColumn(new Column("Node", "*"));
		sq.addJoin(new Join("ManagedObject", "Node", new String[] { "NAME" }, new String[] { "NAME" }, 2));
		sq.addJoin(new Join("ManagedObject", "TopoObject", new String[] { "NAME" }, new String[] { "NAME" }, 2));
		Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), (Object) deviceNameArr, 8)
								.or(new Column("ManagedObject", "DISPLAYNAME"), (Object) deviceNameArr, 8)
								.or(new Column("TopoObject", "IPADDRESS"), (Object) deviceNameArr, 8)
								.or(new Column("Node", "DNSNAME"), (Object) deviceNameArr, 8);
		if (skipMOName) {
			crit = new Criteria(new Column("ManagedObject", "DISPLAYNAME"), (Object) deviceNameArr, 8)
								.or(new Column("TopoObject", "IPADDRESS"), (Object) deviceNameArr, 8)
								.or(new Column("Node", "DNSNAME"), (Object) deviceNameArr, 8);
		}
		sq.setCriteria(crit);
		return DataAccess.get(sq);
	}

	public DataObject getDashboardDO(String[] products, long userID) throws DataAccessException {
		return getDashboardDO(products, userID, null);
	}

	/**
	 * Returns the dashboards visible to userID, sorted by DASHBOARDID.
	 */
	public DataObject getDashboardDO(String[] products, long userID, String collOpt) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
		sq.addSelectColumn(new Column("Dashboard", "*"));

		// Users with the intfGroupRestricted permission see only the dashboards they created.
		if (ITOMAAAUtil.checkUserPermission("intfGroupRestricted")) {
			Criteria cri = new Criteria(new Column("Dashboard", "CREATEDBY"), Long.valueOf(userID), 0);
			sq.setCriteria(cri);

		} else {
			sq.addSelectColumn(new Column("DefaultDashboards", "*"));
			sq.addJoin(new Join("Dashboard", "DefaultDashboards", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, 1));
			// Limits dashboards to the given products and leaves out the audit and Helpdesk
			// dashboards.
			Criteria cri = new Criteria(new Column("Dashboard", "PRODUCT_NAME"), products, 8)
					.and(new Column("Dashboard", "DASHBOARDNAME"), new String[]{"dashboard.name.audit", "dashboard.Helpdesk"}, 9)
					.and(new Column("Dashboard", "CREATEDBY"), Integer.valueOf(9999), 1);
			sq.addSelectColumn(new Column("DashboardUserMapping", "*"));
			sq.addSelectColumn(new Column("DashboardRoleMapping", "*"));
			sq.addJoin(new Join("Dashboard", "DashboardUserMapping", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARD_ID"}, 1));
			sq.addJoin(new Join("Dashboard", "DashboardRoleMapping", new String[]{"DASHBOARDID"}, new String[]{"DASHBOARD_ID"}, 1));
			// On a reporting server, unless collOpt is "-1", user mappings are matched against -1
			// in place of the user's own IDs.
			Object[] userIDArr = NFAEEUtil.getInstance().isReportingServer() && !"-1".equals(collOpt) ? new Long[]{-1L} : UserApiUtil.getInstance().getDashboardUserIDs(userID);
			Criteria userCr = new Criteria(new Column("DashboardUserMapping", "USER_ID"), userIDArr, 8)
					.or(Column.getColumn("DashboardRoleMapping", "ROLE_ID"), AuthUtil.getRoleId((String) UserUtil.getInstance().getRoleListForUser(userID).get(0)), 0)
					.or(Column.getColumn("Dashboard", "ALL_USER_ACCESS"), Boolean.valueOf(true), 0);
			sq.setCriteria(cri.and(userCr));
		}
		sq.addSortColumn(new SortColumn("Dashboard", "DASHBOARDID", true));
		return DataAccess.get(sq);
	}
}
