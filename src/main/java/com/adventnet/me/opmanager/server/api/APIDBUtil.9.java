package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.StatsDataDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIDBUtil {

	// Builds the device inventory listing query together with its paging details
	// (query, current page, total pages, total count).
	private String[] getDevicesQuery(Map<String, String> filters) {
		String customFields = "";
		String selectedCustFields = "";
		String custFieldsJoin = "";
		String custQuery = "";
		Map<String, String> cfMap = null;
		Map<String, String> revCFMap = null;
		Map<String, String> cfTypeMap = null;
		String cfType = "";
		String dbType = PureServerUtils.getDatabaseName();
		String app = null;
		String vType = "";
		String vQuery = "";
		String bv = "";
		String central = "";
		String mspCentral = "";
		String probeName = "";
		String exchange = "";
		String subnetQry = "";
		String protocol = "";
		String virtualType = "";
		String logicalGroup = "";

		// total no. of devices
		long tot = 0;

		// current Page index
		long currentPage = 0;

		// total no. of pages to be displayed
		long pages = 0;

		// maps the sort keys to the respective result column names
		Properties sortprop = new Properties();

		sortprop.setProperty("displayName", "DEVICENAME");
		sortprop.setProperty("statusNum", "STATUS");
		sortprop.setProperty("ipaddress", "IPADDRESS");
		sortprop.setProperty("type", "TYPE");
		sortprop.setProperty("category", "CATEGORY");
		sortprop.setProperty("vendorName", "VENDORNAME");
		sortprop.setProperty("interfaceCount", "INTFCOUNT");
		sortprop.setProperty("probeName", "PROBEDISPLAYNAME");
		sortprop.setProperty("addedTime", "ADDED_TIME");
		sortprop.setProperty("CPUValue", "CPUValue");
		sortprop.setProperty("MEMValue", "MEMValue");

		Properties prop = new Properties();
		prop.setProperty("displayName", "ManagedObject.DISPLAYNAME");
		prop.setProperty("statusNum", "ManagedObject.STATUS");
		prop.setProperty("ipaddress", "TopoObject.IPADDRESS");
		prop.setProperty("type", "ManagedObject.TYPE");
		prop.setProperty("category", "CategoryDefinition.MAPDISPLAY");
		prop.setProperty("vendorName", "VENDORDETAILS.NAME");
		prop.setProperty("interfaceCount", "IntfDetails.INTFCOUNT");
		prop.setProperty("probeName", "ProbeDetails.PROBENAME");

		// The keys of sortprop are the accepted API sort names. The values are result column
		// aliases, not table columns.
		List columnList = new ArrayList(sortprop.keySet());

		String sortByType = filters.remove("sortByType");
		String sortByColumn = filters.remove("sortByColumn");
		boolean deviceProps = (filters.get("deviceProps") != null) && filters.get("deviceProps").equalsIgnoreCase("true");

		customFields = (filters.get("customFields") == null) ? "" : filters.get("customFields");

		revCFMap = new HashMap<>();

		if (customFields != null && !customFields.equals("")) {
			String[] result = new String[1];

			cfMap = CustomFieldsDBUtil.getInstance().getEnabledCustomFieldsWithAliasNames();
			if (cfMap == null) {
				result[0] = "ErrorInFetchingCustomFields";
				return result;
			}
			List<String> invalidCFList = new LinkedList<>();

			String[] custArr = customFields.split(",");

			for (String tempCF : custArr) {
				if (!cfMap.keySet().contains(tempCF)) {
					invalidCFList.add(tempCF);
				}
				// The reverse map runs from the column name to the alias. A sort column or search
				// field given as a column name is translated back to its alias below.
				revCFMap.put(cfMap.get(tempCF), tempCF);
			}

			if (!invalidCFList.isEmpty()) {
				result[0] = "InvalidCustomField:" + String.join(",", invalidCFList);
				return result;
			}

			for (String tempCF : custArr) {
				custQuery += ", " + cfMap.get(tempCF) + " as \"" + tempCF + "\"";
				selectedCustFields += ", " + cfMap.get(tempCF);
			}
			custFieldsJoin = " LEFT JOIN CustomFieldsForDevices cfd on cfd.DEVICENAME = ManagedObject.NAME ";
		}

		// Only asc or desc reach the ORDER BY. Anything else, including null, becomes asc.
		if (sortByType == null || (!"asc".equalsIgnoreCase(sortByType) && !"desc".equalsIgnoreCase(sortByType))) {
			sortByType = "asc";
		}

		// Sorting is limited to the keys of sortprop or a selected custom-field column, and
		// anything else falls back to displayName. These values are concatenated into the SQL.
		if (sortByColumn == null || !columnList.contains(sortByColumn)) {
			if (!revCFMap.containsKey(sortByColumn)) {
				sortByColumn = "displayName";
			} else {
				// The type is looked up with the column name before it is replaced by the alias. A
				// "Numeric" type sorts without LOWER().
				cfTypeMap = CustomFieldsDBUtil.getInstance().getCFType(1);
				cfType = cfTypeMap != null ? cfTypeMap.getOrDefault(sortByColumn, "") : "";
				sortByColumn = revCFMap.get(sortByColumn);
			}
		}

		long pageLength = 0;
		if (filters.get("page") != null) {
			// Page defaults to 1. Page and rows are removed from filters, and a non-numeric value
			// throws NumberFormatException.
			currentPage = Long.valueOf(filters.remove("page").toString());
		} else {
			currentPage = 1;
		}

		if (filters.get("rows") != null) {
			pageLength = Long.valueOf(filters.remove("rows").toString());
		}

		final StringBuilder query = new StringBuilder();
		if (filters.get("app") != null) {
			app = filters.get("app");
		}
		if (app != null && app.contains("Exchange")) {
			// Exchange servers additionally return their Exchange version
			exchange = ",OpManagerObject.EXCHANGE";
		}

		if (filters.get("selectedVTypes") != null) {
			virtualType = ",OpManagerObject.VIRTUALTYPE ";
		}

		if (filters.get("bvName") != null) {
			bv = " inner join GroupTable gt on ManagedObject.Name=gt.MEMBERNAME and gt.name IN " + getInCondtionPS((String) filters.get("bvName"));
		}

		if (filters.get("subnet") != null) {
			subnetQry = " INNER JOIN IPAddress on ManagedObject.NAME=IpAddress.PARENTNODE  INNER JOIN OPMNetwork on IpAddress.parentnet=OPMNetwork.name and IPAddress.NAME not in (select NAME from SnmpInterface)";
		}

		if (filters.get("groupName") != null && filters.get("groupDevicesNames") != null) {
			logicalGroup = "inner join LOGICALGROUPTODEVICE lgd on ManagedObject.MOID=lgd.MOID "
					+ "inner join LOGICALGROUP lg on lg.GROUPID=lgd.GROUPID and ManagedObject.NAME IN "
					+ getInCondtionPS((String) filters.get("groupDevicesNames"));
		}

		if (filters.get("vType") != null) {
			vType = filters.remove("vType");
			if (vType.equals("VHOST")) {
				vQuery = " inner join VIEntityMOMap on ManagedObject.MOID=VIEntityMOMap.MO_ID inner join VHostProps on VHostProps.VHOST_ID=VIEntityMOMap.ENTITY_ID ";
			} else if (vType.equals("VM")) {
				vQuery = " inner join VIEntityMOMap on ManagedObject.MOID=VIEntityMOMap.MO_ID inner join VMProperties on VMProperties.VM_ID=VIEntityMOMap.ENTITY_ID ";
			} else if (vType.equals("DATASTORE")) {
				vQuery = " inner join VIEntityMOMap on ManagedObject.MOID=VIEntityMOMap.MO_ID inner join VDatastoreProps on VDatastoreProps.VDATASTORE_ID=VIEntityMOMap.ENTITY_ID ";
			}
		}

		// Server role 1 adds probe columns and the probe join. PROBEDISPLAYNAME is also a sort
		// key.
		if (NmsUtil.getServerRole() == 1) {
			probeName = ",PROBENAME ,PROBEDISPLAYNAME";
			central = OpmeeHandler.getInstance().getProbeJoin("ManagedObject.SITEID");
		}

		if (NmsUtil.isMSPCentral && (filters.get("customerID") != null) && (filters.get("regionID") != null)) {
			// A customerID of -1 selects the filter without a customer id.
			mspCentral = ("-1".equals(filters.get("customerID")))
					? CustomerHandler.getInstance().getCustomerFilter("ManagedObject")
					: CustomerHandler.getInstance().getCustomerFilter("ManagedObject", Long.valueOf(filters.get("customerID")));

			StringBuffer stringBuffer = new StringBuffer(" and ManagedObject.probeID=")
					.append(Long.valueOf(filters.get("regionID")));

			// A regionID of -1 leaves out the probe restriction.
			mspCentral = ("-1".equals(filters.get("regionID"))) ? mspCentral : mspCentral.concat(stringBuffer.toString());

			central = central.concat(" and ProbeDetails.PROBEID=ManagedObject.PROBEID ");
		}

		String whereClause = "";
		Boolean pgres = PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL");
		String likeStr = pgres ? "ilike" : "like";
		String sortStr = "";
		try {
			JSONArray searchFilters = new JSONArray();
			if (filters.get("rulesList") != null) {
				searchFilters = new JSONArray(String.valueOf(filters.get("rulesList")));
			}

			whereClause = getDevicesWhereClause(filters);

			String andOpr = "";
			// Each rule adds one "?" placeholder, in rulesList order, so the values must be bound
			// in that same order.
			if (searchFilters != null && searchFilters.length() != 0) {
				String tempWhereClause = "";
				// With more than one rule, "and" goes between rules, never after the last one.
				if (searchFilters.length() > 1) {
					andOpr = " and";
				}
				int i = 1;
				for (int j = 0; j < searchFilters.length(); j++) {
					JSONObject obj = new JSONObject(String.valueOf(searchFilters.get(j)));
					if (revCFMap.containsKey(obj.getString("field"))) {
						obj.put("field", revCFMap.get(obj.getString("field")));
					}
					// Interface count and status are matched exactly. Every other field uses a
					// pattern match, which is case-insensitive (ilike) on PostgreSQL.
					if (!obj.get("field").equals("interfaceCount") && !obj.get("field").equals("statusNum")) {
						// Any search text contained in "unknown", such as "unk", also matches
						// devices with no vendor (VENDORID -1). Those devices show as 'Unknown'
						// through the null function.
						if (obj.getString("field").equals("vendorName")
								&& "unknown".contains(obj.getString("data").toLowerCase())) {
							tempWhereClause += " (" + prop.getProperty(obj.getString("field")) + " " + likeStr + " ?";
							tempWhereClause += " or OpManagerObject.VENDORID = -1 )"
									+ ((i < searchFilters.length()) ? andOpr : "");
						} else {
							// Custom-field columns are cast to varchar so the pattern match also
							// works on non-text columns.
							if (customFields.contains(obj.getString("field")) && cfMap != null
									&& cfMap.containsKey(obj.getString("field"))) {
								tempWhereClause += "  cast( " + cfMap.get(obj.getString("field")) + " as varchar ) "
										+ likeStr + " ? "
										+ ((i < searchFilters.length()) ? andOpr : "");
							} else {
								tempWhereClause += " " + prop.getProperty(obj.getString("field")) + " " + likeStr + " ?"
										+ ((i < searchFilters.length()) ? andOpr : "");
							}
						}
					} else {
						tempWhereClause += " " + prop.getProperty(obj.getString("field")) + "=?"
								+ ((i < searchFilters.length()) ? andOpr : "");
					}
					i++;
				}
				if (!"".equals(whereClause)) {
					whereClause += ("".equals(tempWhereClause)) ? "" : " AND " + tempWhereClause;
				} else {
					whereClause += ("".equals(tempWhereClause)) ? "" : " WHERE " + tempWhereClause;
				}
				if (!"".equals(tempWhereClause)) {
					// The search condition is put into the same filters map before getDevicesCount
					// receives it below.
					filters.put("searchCondition", tempWhereClause);
				}
			}

			boolean getInterfaces = ((filters.get("getInterfaces") != null)
					&& filters.get("getInterfaces").equalsIgnoreCase("true"));
			String hideEmptyDevices = filters.get("hideEmptyDevices");
			// Hiding devices without interfaces applies only when interfaces are requested too.
			if (getInterfaces && (hideEmptyDevices != null) && (hideEmptyDevices.equals("true"))) {
				whereClause += "".equals(whereClause) ? " WHERE IntfDetails.INTFCOUNT>0 "
						: " AND IntfDetails.INTFCOUNT>0 ";
			}

			tot = getDevicesCount(filters);
			if (pageLength > 0) {
				// Rounds the page count up. For example, 45 devices with 20 rows per page gives 2
				// full pages plus 1, so 3 pages. No devices still reports 1 page.
				pages = ((tot % pageLength) == 0) ? ((int) tot / pageLength) : ((int) tot / pageLength) + 1;
				if (pages == 0) {
					pages = 1;
				}
			} else {
				// When rows is absent or not positive, one page holds every device, and pages
				// stays 0.
				pageLength = tot;
			}

			if (dbType.equalsIgnoreCase("POSTGRESQL")) {
				if (sortByColumn.equalsIgnoreCase("displayName")) {
					// The offset skips the earlier pages. For example, page 3 with 20 rows gives
					// limit 20 offset 40.
					sortStr = sortStr + " ORDER BY LOWER(DISPLAYNAME) " + sortByType + " limit " + pageLength
							+ " offset " + ((currentPage - 1) * pageLength);
				} else if (customFields.contains(sortByColumn) && cfMap != null && cfMap.containsKey(sortByColumn)) {
					if (cfType.equals("Numeric")) {
						sortStr = sortStr + " ORDER BY " + cfMap.get(sortByColumn) + " " + sortByType + " limit "
								+ pageLength + " offset " + (currentPage - 1) * pageLength;
					} else {
						sortStr = sortStr + " ORDER BY LOWER(" + cfMap.get(sortByColumn) + ") " + sortByType + " limit "
								+ pageLength + " offset " + (currentPage - 1) * pageLength;
					}
				} else {
					sortStr = sortStr + " ORDER BY " + sortprop.getProperty(sortByColumn) + " " + sortByType + " limit "
							+ pageLength + " offset " + (currentPage - 1) * pageLength;
				}
			} else if (dbType.equalsIgnoreCase("MSSQL")) {
				if (sortByColumn.equalsIgnoreCase("displayName")) {
					// Closes the two subselects opened by the MSSQL selectStr. The middle level
					// sorts on the result alias in the opposite direction, and the outer level
					// re-sorts in the requested direction.
					sortStr = sortStr + " ORDER BY LOWER(DISPLAYNAME) " + sortByType + ") as table1 ORDER BY "
							+ sortprop.getProperty(sortByColumn) + " "
							+ (sortByType.equalsIgnoreCase("asc") ? "desc" : "asc")
							+ " ) as table2 ORDER BY LOWER(DEVICENAME) " + sortByType;
				} else if (customFields.contains(sortByColumn) && cfMap != null && cfMap.containsKey(sortByColumn)) {
					if (cfType.equals("Numeric")) {
						sortStr = sortStr + " ORDER BY " + cfMap.get(sortByColumn) + " " + sortByType
								+ ") as table1 ORDER BY \"" + sortByColumn + "\" "
								+ (sortByType.equalsIgnoreCase("asc") ? "desc" : "asc") + " ) as table2 ORDER BY \""
								+ sortByColumn + "\" " + sortByType;
					} else {
						sortStr = sortStr + " ORDER BY LOWER(" + cfMap.get(sortByColumn) + ") " + sortByType
								+ ") as table1 ORDER BY LOWER(\"" + sortByColumn + "\") "
								+ (sortByType.equalsIgnoreCase("asc") ? "desc" : "asc") + " ) as table2 ORDER BY LOWER(\""
								+ sortByColumn + "\") " + sortByType;
					}
				} else {
					sortStr = sortStr + " ORDER BY " + sortprop.getProperty(sortByColumn) + " " + sortByType
							+ ") as table1 ORDER BY " + sortprop.getProperty(sortByColumn) + " "
							+ (sortByType.equalsIgnoreCase("asc") ? "desc" : "asc") + " ) as table2 ORDER BY "
							+ sortprop.getProperty(sortByColumn) + " " + sortByType;
				}
			} else {
				// Any other database gets the "limit offset,count" form, for example "limit 40,20"
				// for page 3 with 20 rows.
				sortStr = sortStr + " ORDER BY " + sortprop.getProperty(sortByColumn) + " " + sortByType + " limit "
						+ (currentPage - 1) * pageLength + "," + pageLength;
			}

		} catch (JSONException je) {
			je.printStackTrace();
		}

		String selectStr = "SELECT ";
		if (dbType.equalsIgnoreCase("MSSQL")) {
			// On MSSQL the paging is built as three nested selects: the inner TOP takes page*rows
			// rows in the requested order, the middle TOP takes rows from that in reverse order,
			// and the outer select restores the order. For example, page 3 with 20 rows gives TOP
			// 60, then TOP 20. The opening parentheses here are closed by the MSSQL sortStr
			// branches above, so the two must change together.
			selectStr = "SELECT * from (select TOP " + pageLength + " * from (select TOP "
					+ ((currentPage - 1) * pageLength + pageLength);
		}

		// The function that replaces nulls is picked for the database, so a missing vendor shows
		// as 'Unknown' and a missing interface count as 0.
		final String nullFunction = dbType.equalsIgnoreCase("mysql") ? "IFNULL"
				: (dbType.equalsIgnoreCase("mssql") ? "ISNULL" : "COALESCE");

		String selApStr = "";
		String apJoin = "";
		String apGroupby = "";
		if ("Meraki".equalsIgnoreCase(filters.get("categoryName"))) {
			selApStr = " ,MacAddr.PROPVAL as MacAddress";
			apJoin = " LEFT JOIN (SELECT * FROM TOPOUSERPROPS where propname='MACADDRESS') as MacAddr on MacAddr.NAME=ManagedObject.NAME";
			apGroupby = " MacAddr.PROPVAL,";
		}

		String cpuAndMemoryJoin = "";
		String selCPUMEMStr = "";
		String cpuMemGroupBy = "";
		String classification = filters.get("classification");
		// CPU and memory columns exist only for the Server classification and only when a stats
		// table is found. Sorting on CPUValue or MEMValue depends on both.
		if (classification != null && classification.equals("Server")) {
			String statsTable = null;
			if (NmsUtil.getServerRole() == 1) {
				statsTable = StatsDataDBUtil.getInstance().getArchiveTable("STATSDATA_HOURLY");
			} else {
				statsTable = ReportUtil.getInstance().getTodayRawTableName();
			}

			if (statsTable != null) {
				selCPUMEMStr = " ,CPUData.CPUValue as CPUValue, MEMData.MEMValue as MEMValue ";
				cpuMemGroupBy = " CPUData.CPUValue, MEMData.MEMValue, ";
				// Only samples from the last hour feed the CPU and memory averages, 3,600,000 ms
				// before now.
				long startTime = System.currentTimeMillis() - (1 * 60 * 60 * 1000); // last
																					// 1
																					// hour
																					// data
				cpuAndMemoryJoin = " LEFT JOIN (SELECT OpManagerObject.NAME as NAME, ROUND(avg(VAL),0) as CPUValue from OpManagerObject INNER JOIN PolledData ON OpManagerObject.NAME=PolledData.AGENT INNER JOIN "
						+ statsTable + " st on st.POLLID=PolledData.ID  where PolledData.POLICYNAME like '%CPUUtilization%' and st.ttime>"
						+ startTime + " group by OpManagerObject.NAME) as CPUData on ManagedObject.NAME= CPUData.NAME "
						+

						"LEFT JOIN (SELECT OpManagerObject.NAME as NAME, ROUND(avg(VAL),0) as MEMValue from OpManagerObject INNER JOIN PolledData ON OpManagerObject.NAME=PolledData.AGENT INNER JOIN "
						+ statsTable + " st on st.POLLID=PolledData.ID  where PolledData.POLICYNAME like '%MemoryUtilization%' and st.ttime>"
						+ startTime + " group by OpManagerObject.NAME) as MEMData on ManagedObject.NAME= MEMData.NAME ";

			}
		}

		query.append(selectStr).append(" ManagedObject.NAME as MONAME, ")
				.append("ManagedObject.DISPLAYNAME as DEVICENAME, ").append("CategoryDefinition.MAPNAME as MAPNAME, ")
				.append("CategoryDefinition.MAPDISPLAY as CATEGORY, ").append("TopoObject.IPADDRESS as IPADDRESS, ")
				.append("TopoObject.ISIPV6 as ISIPV6, ").append("ManagedObject.STATUS as STATUS, ")
				.append("ManagedObject.TYPE as TYPE, ").append(nullFunction)
				.append("(VENDORDETAILS.NAME,'Unknown') as VENDORNAME, ").append(nullFunction)
				.append("(IntfDetails.INTFCOUNT,0) as INTFCOUNT,")
				.append("TopoObject.ISSNMP as ISSNMP,TempTopoProps.PROPVAL as DEVICEREACHABLE, OPMDEVICEDETAILS.ADDED_TIME as ADDED_TIME,ManagedObject.MOID as MOID")
				.append(selApStr).append(selCPUMEMStr);
		if (deviceProps) {
			query.append(
					",RAMSIZE,(CASE WHEN POLLUSINGIPADDRESS='TRUE' THEN 'IPADDRESS' ELSE 'DNSNAME' END) As PollUsing, (CASE WHEN PORTNUMBER > 0 THEN 'TCP' ELSE 'ICMP' END) As MonitoredVia,ManagedObject.STATE,(CASE WHEN ManagedObject.STATE = 1 THEN 'TRUE' ELSE 'FALSE' END) As isDevicePingable, ManagedObject.MANAGED, PERIOD");
		}
		if ("true".equalsIgnoreCase(filters.get("isLicenseView"))) {
			query.append(",ManagedObject.STATE as DEVICESTATE, ManagedObject.MANAGED AS DEVICEMANAGED ");
		}
		query.append(custQuery);

		if (!"".equals(probeName)) {
			query.append(probeName);
		}

		if (!"".equals(exchange)) {
			query.append(exchange).append(" as XCHGVERSION");
		}

		if (!"".equals(virtualType)) {
			query.append(virtualType);
		}

		String fileFolderCond = "";
		if (filters.get("fileFolderTemplate") != null) {
			fileFolderCond = " inner join filemonitorsvsmoid on ManagedObject.moid=filemonitorsvsmoid.deviceid inner join filemonitorsvstemplateid on filemonitorsvstemplateid.monitorid=filemonitorsvsmoid.filefoldermonitorid";
		}

		String bvUserQuery1 = "", bvUserQuery2 = "";
		// Both BV filters are applied only when a user name is known. One is on the device list
		// and one on the interface count subquery.
		if (APIUtil.getInstance().getUserName() != null) {
			bvUserQuery1 = getQueryFilterIfBVUser("OpManagerObject.NAME");
			bvUserQuery2 = getQueryFilterIfBVUser("IpAddress.PARENTNODE");
		}

		String devPropTable = "", devPropCols = "", licenseViewCols = "";
		if (deviceProps) {
			// Device properties come from the 'stat' polled data row. Devices without that row are
			// dropped by the inner join.
			devPropTable = "INNER JOIN PolledData ON PolledData.AGENT=OpManagerObject.NAME AND PolledData.NAME='stat'";
			devPropCols = ", RAMSIZE,POLLUSINGIPADDRESS,PORTNUMBER,ManagedObject.STATE,ManagedObject.MANAGED,PERIOD";
		}
		if ("true".equalsIgnoreCase(filters.get("isLicenseView"))) {
			licenseViewCols = ",ManagedObject.STATE,ManagedObject.MANAGED";
		}

		// Every non-aggregated column added to the select list must also appear in the group by.
		// Optional columns are therefore appended in both places: probe, Exchange, virtual type,
		// custom fields, MAC address and CPU/memory.
		query.append(" from OpManagerObject").append(bvUserQuery1)
				.append(" inner join ManagedObject on OpManagerObject.NAME=ManagedObject.NAME").append(central)
				.append(mspCentral).append(" inner join TopoObject on TopoObject.NAME=OpManagerObject.NAME "
						+ devPropTable
						+ " LEFT JOIN OPMDEVICEDETAILS on OPMDEVICEDETAILS.MOID=ManagedObject.MOID left join CategoryDefinition on CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY left join VENDORDETAILS on OpManagerObject.VENDORID=VENDORDETAILS.VENDORID")
				.append(" left join (select IpAddress.PARENTNODE, count(IpAddress.NAME) as INTFCOUNT from IpAddress inner join SnmpInterface on SnmpInterface.NAME=IpAddress.NAME ").append(bvUserQuery2)
				.append(" group by IpAddress.PARENTNODE) as IntfDetails on IntfDetails.PARENTNODE=ManagedObject.NAME")
				.append(cpuAndMemoryJoin).append(apJoin)
				.append(" LEFT JOIN (SELECT * FROM TOPOUSERPROPS where propname='DeviceReachable') as TempTopoProps on TempTopoProps.NAME=ManagedObject.NAME ")
				.append(custFieldsJoin).append(protocol).append(vQuery).append(bv).append(subnetQry).append(logicalGroup).append(fileFolderCond)
				.append(whereClause).append(" group by ManagedObject.NAME, ManagedObject.DISPLAYNAME, "
						+ "CategoryDefinition.MAPNAME, CategoryDefinition.MAPDISPLAY, TopoObject.IPADDRESS,"
						+ "TopoObject.ISIPV6, ManagedObject.STATUS, ManagedObject.TYPE, ").append(apGroupby)
				.append(cpuMemGroupBy)
				.append(" VENDORDETAILS.NAME, IntfDetails.INTFCOUNT " + devPropCols + licenseViewCols
						+ ", TopoObject.ISSNMP,")
				.append("TempTopoProps.PROPVAL, ManagedObject.PROBEID, OPMDEVICEDETAILS.ADDED_TIME,ManagedObject.MOID")
				.append(selectedCustFields)
				.append(probeName).append(exchange).append(virtualType).append(sortStr);

		OpManagerLogger.printLog(4, "Inventory List Devices Query is " + query.toString());

		// Result layout: query, current page, total pages, total count. The early returns above
		// give a one-element array holding only an error marker, so callers must check the length.
		String[] queryDetArr = new String[4];
		queryDetArr[0] = query.toString();
		queryDetArr[1] = String.valueOf(currentPage);
		queryDetArr[2] = String.valueOf(pages);
		queryDetArr[3] = String.valueOf(tot);

		return queryDetArr;
	}

}
