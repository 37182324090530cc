package com.adventnet.me.opmanager.watchdog.dc;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class FailedPDDBUtil {

	private static int prepareStmtToGetAdminMailIDs;
	private static int mssqlVersion = -1;
	private static String like = "like";
	private static boolean isMSSQL = true;

	public static int getMSSQLServerVersion() {
		if (mssqlVersion != -1) {
			return mssqlVersion;
		}
	 
		if (!isMSSQL) {
			mssqlVersion = 0;
			return mssqlVersion;
		}

		String version = "0";
		PreparedStatementWrapper ps = null;
		ResultSet rs = null;
		String query = "select @@version";
		FailedPDLogger.printLog(1, "DBUtil :: getMSSQLServerVersion :: checking initiated " + query);
		try {
			int sqlQueryForMssqlServerVersion = NmsUtil.relapi.getPreparedStatementID(query);
			ps = NmsUtil.relapi.fetchPreparedStatement(sqlQueryForMssqlServerVersion);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if (rs.next()) {
				version = rs.getString(1);
			}
			FailedPDLogger.printLog(1, "DBUtil :: getMSSQLServerVersion :: version :: " + version);
			int index = (version.indexOf("Microsoft SQL Server") + "Microsoft SQL Server".length());
			version = version.substring(index, (index + 6));
			if (version != null && !"".equals(version) && Pattern.matches("\\d+", version.trim())) {
				mssqlVersion = Integer.parseInt(version.trim());

			} else {
				mssqlVersion = 0;
			}
			FailedPDLogger.printLog(1, "DBUtil :: getMSSQLServerVersion :: mssqlVersion :: " + mssqlVersion);

		} catch (Exception e) {
			mssqlVersion = 0;
			FailedPDLogger.printErr(1, "DBUtil :: Exception :: getMSSQLServerVersion :: " + e.getMessage(),
					e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					NmsUtil.relapi.returnPreparedStatement(ps);
				}
			} catch (Exception e) {
				FailedPDLogger.printErr(1,
						"DBUtil :: Exception :: getMSSQLServerVersion :: Finally :: " + e.getMessage(), e);
			}
		}
		FailedPDLogger.printLog(1, "DBUtil :: getMSSQLServerVersion :: Final mssqlVersion :: " + mssqlVersion);
		return mssqlVersion;
	}

	public String getAdminUserMailIDs() {
		PreparedStatementWrapper ps = null;
		ResultSet rs = null;
		String toRet = null;
		ArrayList<String> mailIds = null;
		try {
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetAdminMailIDs);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			mailIds = new ArrayList<>();
			while (rs.next()) {
				mailIds.add(rs.getString("EMAILID"));
			}
			if (!mailIds.isEmpty()) {
				toRet = StringUtils.join(mailIds.iterator(), ",");
			}
			if (FailedPDConstants.isAdditionalLog) {
				FailedPDLogger.printAdditionalLog(1,
						"DBUtil :: getAdminUserMailIDs :: mailIds size :: " + mailIds.size());
			}
		} catch (Exception e) {
			FailedPDLogger.printErr(1,
					"DBUtil :: Exception :: getAdminUserMailIDs :: " + e.getMessage(), e);
		} finally {
			closeResultSet(rs);
			returnPreparedStatement(ps);
			mailIds = null;
		}
		return toRet;
	}

	public void dumpToFailedCredentialsTable(List<Properties> resultProps, List<String> noCredAssoDevice) {
		try {
			DataObject dObj = new WritableDataObject();
			for (Properties prp : resultProps) {
				Row row = new Row("FailedCredentials");
				row.set("DeviceName", prp.getProperty("deviceName"));
				row.set("Protocol", prp.getProperty("protocol").contains("SNMP") ? "SNMP" : prp.getProperty("protocol"));
				row.set("FailureReason", prp.getProperty("reason"));
				dObj.addRow(row);
			}
			for (String credFailed : noCredAssoDevice) {
				String[] devVsPro = credFailed.split("::");
				String protocol = devVsPro[1].contains("SNMP") ? "SNMP" : devVsPro[1];
				Row row = new Row("FailedCredentials");
				row.set("DeviceName", devVsPro[0]);
				row.set("Protocol", protocol);
				row.set("FailureReason", MessageFormat.format(
						NmsUtil.GetString("opm.perf.watchdog.no.credential"),
						MonitorTypes.getInstance().getFriendlyNameOfType(protocol)));
				dObj.addRow(row);
			}
			DataAccess.add(dObj);
		} catch (Exception e) {
			FailedPDLogger.printErr(1,
					"DBUtil :: Exception :: dumpToFailedCredentialsTable :: " + e.getMessage(), e);
		}
	}

	public int getTotalRowsCount(String query, Map<String, String> params) {
		int total = 0;
		query = "Select count(*) from (" + query + ") temp;";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = NmsUtil.relapi.getConnection().prepareStatement(query);
			FailedPDDBUtil.setPreparedStatementValues(ps, params);
			rs = getResultSet(ps);
			if (rs.next()) {
				total = rs.getInt(1);
			}
			
		} catch (Exception e) {
			FailedPDLogger.printErr(1, "DBUtil :: Exception :: getTotalRowsCount :: " + e.getMessage(), e);
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return total;
	}

	public ResultSet getResultSet(PreparedStatement ps)
			throws NmsStorageException, UserTransactionException, SQLException {
		long startTime = System.currentTimeMillis();
		ResultSet rs = ps.executeQuery();
		if (FailedPDConstants.isAdditionalLog) {
			FailedPDLogger.printAdditionalLog(1, "DBUtil :: getResultSet :: Time Taken for executing the Query [" + ps
					+ "] is " + (System.currentTimeMillis() - startTime) + " milliseconds");
		}
		return rs;
	}

	public HashMap getFailedMoniorsListQuery(String devCategory, String devType, String bvName, String devGroup,
			int monTypeID, String protoOrType, String page, String rowsLimit, String sortByColumn, String sortByType,
			String searchFilters) {
		HashMap queryProps = null;
		try {
			StringBuilder query = new StringBuilder(); 
			boolean isCategFilterSet = false;
			boolean isMonTypeFilterSet = false;
			Map<String, String> psParams = new LinkedHashMap<String, String>();
			query.append("SELECT");
			if (isMSSQL && getMSSQLServerVersion() < 2012) {
				query.append(" * FROM (SELECT ROW_NUMBER() OVER ( ").append(getSortColumn(sortByColumn, sortByType))
						.append(") AS rowNum,");
			}
			query.append(" mo.name AS devName, mo.displayname AS devDispName, oo.category AS devCategory,")
					.append("parentMO.name AS parDevName,parentMO.displayname AS parDevDispName,parentOO.category AS parDevCategory,")
					.append(" mo.type AS devType, fpd.pollID as pollID,  fpd.monitortype AS monTypeID,")
					.append(" gd.displayname AS monDispName, gt.graphtypename AS graphType, pd.policyname AS policyName, pd.name AS graphName,") 
					.append(" pd.active, fpd.status,fpd.failurereason,")
					.append(" pd.oid AS pdOID, pd.protocol, mt.mondisplayname AS monTypeName,")
					.append(" fpd.starttime as lasttimevalue,")
					.append(" ad.graphid AS adgid, xch.graphid AS xchgid, ms.graphid AS msgid, msins.PARENTDEVICENAME FROM ");
			query.append(" FailedPolldata fpd ");
			query.append(" INNER JOIN PolledData pd on fpd.pollid=pd.id ");
			query.append(" LEFT JOIN GRAPHTOPOLLMAP gmap ON pd.ID=gmap.POLLID  ");
			query.append(" LEFT JOIN GRAPHDETAILS gd ON gmap.GRAPHID = gd.GRAPHID")
					.append(" LEFT JOIN GRAPHTYPE gt ON gd.GRAPHTYPEID = gt.GRAPHTYPEID")
					.append(" LEFT JOIN (SELECT DISTINCT GRAPHID FROM ADGRAPHS) ad ON gmap.GRAPHID = ad.GRAPHID  ")
					.append(" LEFT JOIN (SELECT DISTINCT GRAPHID FROM XCHGMONITORS) xch ON gmap.GRAPHID = xch.GRAPHID  ")
					.append(" LEFT JOIN (SELECT DISTINCT GRAPHID FROM MSSQLGRAPHS) ms ON gmap.GRAPHID = ms.GRAPHID  ");
			query.append(" LEFT JOIN Managedobject mo ON pd.parentobj=mo.name ")
					.append(" LEFT JOIN OpManagerObject oo ON mo.name=oo.name")
					.append(" LEFT JOIN Managedobject parentMO ON mo.parentkey=parentMO.name")
					.append(" LEFT JOIN OpManagerObject parentOO ON parentMO.name=parentOO.name")
					.append(" LEFT JOIN (SELECT PARENTDEVICENAME FROM NamedInstanceObject GROUP BY PARENTDEVICENAME HAVING COUNT(PARENTDEVICENAME)>1) msins on mo.name=msins.PARENTDEVICENAME")
					.append(" LEFT JOIN MonitorTypes mt on pd.protocol=mt.monitortypename");
			// If the user has restricted view set then add the needed param to fetch the values
			query.append(getQueryFilterIfBVUser(psParams));
			if (isNotNullOrEmptyCheck(bvName) && !bvName.equalsIgnoreCase("all")) {
				query.append(" INNER JOIN GroupTable bv ON mo.NAME=bv.MEMBERNAME AND bv.NAME=?");
				psParams.put("string_" + psParams.size(), bvName);
			}

			if (isNotNullOrEmptyCheck(devGroup)) {
				String groupids = LogicalGroupUtil.getInstance()
						.getLogicalGroupChildGroups(Long.parseLong(devGroup));
				if (!"".equals(groupids)) {
					query.append(" INNER JOIN LOGICALGROUPTODEVICE lg ON mo.MOID=lg.MOID")
							.append(" AND lg.GROUPID IN (").append(groupids).append(")");
				}
			}

			// Filtering only for monitors alone
			query.append(" WHERE protocol NOT IN ('SPOLL','INTF')")
					.append(" AND pd.name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')");

			if (isNotNullOrEmptyCheck(devCategory)) {
				query.append(" AND oo.category = ?");
				psParams.put("string_" + psParams.size(), devCategory);
				isCategFilterSet = true;
			}

			if (isNotNullOrEmptyCheck(devType)) {
				query.append(" AND mo.type = ?");
				psParams.put("string_" + psParams.size(), devType);
			}

			query.append(" AND monitortype=1");
			if (monTypeID != -1) {
				if ("WMI".equals(protoOrType)) {
					if (monTypeID == MonitorTypes.getInstance().getTypeIDFromName("AD")) {
						query.append(" AND pd.protocol = 'WMI' AND ad.graphid IS NOT NULL");
					} else if (monTypeID == MonitorTypes.getInstance().getTypeIDFromName("EXCHANGE")) {
						query.append(" AND pd.protocol = 'WMI' AND xch.graphid IS NOT NULL");
					} else if (monTypeID == MonitorTypes.getInstance().getTypeIDFromName("MSSQL")) {
						query.append(" AND pd.protocol = 'WMI' AND ms.graphid IS NOT NULL");
					} else {
						query.append(
								" AND pd.protocol = 'WMI' AND ad.graphid IS NULL AND xch.graphid IS NULL AND ms.graphid IS NULL");
					}
				} else {
					if (monTypeID == MonitorTypes.getInstance().getTypeIDFromName("WMI")) {
						query.append(
								" AND pd.protocol = 'WMI' AND ad.graphid IS NULL AND xch.graphid IS NULL AND ms.graphid IS NULL");
					} else {
						query.append(" AND pd.protocol = ?");
						psParams.put("string_" + psParams.size(),
								MonitorTypes.getInstance().getTypeNameFromID(monTypeID));
					}
				}
				isMonTypeFilterSet = true;
			} else if (isNotNullOrEmptyCheck(protoOrType)) {
				query.append(" AND pd.protocol = ?");
				psParams.put("string_" + psParams.size(), protoOrType);
				isMonTypeFilterSet = true;
			}
			protoOrType = MonitorTypes.getInstance().getTypeNameFromID(monTypeID);
			// Start Search Filters
			
			if (isNotNullOrEmptyCheck(searchFilters)) {
				Properties searchProps = DevicePackageHandler.getInstance().getDTFilters(searchFilters);

				if (searchProps.getProperty("devDispName") != null) {
					query.append(" AND ")
							.append("URL".equals(protoOrType) ? "parentMO.displayname " : "mo.displayname ")
							.append(like + " ?");
					psParams.put("string_" + psParams.size(), "%" + searchProps.getProperty("devDispName") + "%");
				}
 
				String monDispName = searchProps.getProperty("monDispName");
				if (monDispName != null) {
					query.append(" AND ")
							.append("URL".equals(protoOrType) ? "mo.displayname "
									: "HWMON".equals(protoOrType) || "IPMI".equals(protoOrType) ? "pd.name " : "gd.displayname ")
							.append(like + " ?");
					psParams.put("string_" + psParams.size(), "%" + monDispName + "%");
				}

				if (!isCategFilterSet && (devCategory = searchProps.getProperty("devCategory")) != null) {
					query.append(" AND ")
							.append("URL".equals(protoOrType) ? "parentOO.category " : "oo.category ")
							.append("= ?");
					psParams.put("string_" + psParams.size(), devCategory);
				}

				String monTypeName = null;
				if (!isMonTypeFilterSet && (monTypeName = searchProps.getProperty("monTypeName")) != null) {
					query.append(getProtocolTypeQueryFilterProps(MonitorTypes.getLastUsedMonitorType(), monTypeName,
							psParams, true));
				}				
			}

			// End Search Filters
			sortByColumn = "URL".equals(protoOrType) ? "urlDispName"
					: ("HWMON".equals(protoOrType) || "IPMI".equals(protoOrType) ? "hwDispName" : sortByColumn);

			queryProps = getOtherQueryProps(query, page, rowsLimit, sortByColumn, sortByType, psParams, false);
			queryProps.put("psParams", psParams);
			if (FailedPDConstants.isAdditionalLog) {
				FailedPDLogger.printAdditionalLog(1,
						"DBUtil :: getFailedMoniorsListQuery :: queryProps :: " + queryProps);
			}
		} catch (Exception e) {
			FailedPDLogger.printErr(1,
					"DBUtil :: Exception :: getFailedMoniorsListQuery :: " + e.getMessage(), e);
		}
		return queryProps;
	}

	public HashMap getFailedInterfacesListQuery(String devCategory, String devType, String bvName, String intfGroup,
			String protoOrType, String page, String rowsLimit, String sortByColumn, String sortByType,
			String searchFilters) {
		HashMap queryProps = null;
		try {
			StringBuilder query = new StringBuilder(); 
			boolean isCategFilterSet = false;
			Map<String, String> psParams = new LinkedHashMap<String, String>();

			sortByColumn = sortByColumn == null ? "intfDispName" : sortByColumn;
			query.append("SELECT");
			if (isMSSQL && getMSSQLServerVersion() < 2012) {
				query.append(" * FROM (SELECT ROW_NUMBER() OVER ( ").append(getSortColumn(sortByColumn, sortByType))
						.append(") AS rowNum, ");
			}
			query.append(" intfmo.DISPLAYNAME AS intfDispName, it.NAME AS intfType,")
					.append(" mo.DISPLAYNAME AS devDispName, intfmo.NAME intfName,")
					.append(" mo.NAME AS devName, mo.type AS devType, fpd.pollid AS pollID,")
					.append(" fpd.status, fpd.failurereason,")
					.append(" oo.category AS devCategory, pd.active, fpd.starttime as lasttimevalue")
					.append(" FROM FailedPolldata fpd")
					.append(" INNER JOIN PolledData pd on fpd.pollid=pd.id ")
					.append(" INNER JOIN SnmpInterface si on pd.parentobj=si.name")
					.append(" INNER JOIN ManagedObject intfmo ON si.NAME=intfmo.NAME")
					.append(" INNER JOIN IpAddress ip on si.NAME=ip.NAME")
					.append(" INNER JOIN ManagedObject mo ON ip.PARENTNODE=mo.NAME ")
					.append(" LEFT JOIN OpManagerObject oo on mo.NAME =oo.NAME")
					.append(" INNER JOIN InterfaceIDMapper im on im.ID=si.PHYSMEDIA")
					.append(" LEFT JOIN InterfaceDefinitionTemplate it on it.TYPEID=im.TYPEID");

			// If the user has restricted view set then add the needed param to fetch the
			// values
			query.append(getQueryFilterIfBVUser(psParams));
			if (isNotNullOrEmptyCheck(bvName) && !bvName.equalsIgnoreCase("all")) {
				query.append(" INNER JOIN GroupTable bv ON mo.NAME=bv.MEMBERNAME AND bv.NAME=?");
				psParams.put("string_" + psParams.size(), bvName);
			}
			if (isNotNullOrEmptyCheck(intfGroup)) {
				String groupids = LogicalGroupUtil.getInstance()
						.getInterfaceLogicalGroupChildGroups(Long.parseLong(intfGroup));
				if (!"".equals(groupids)) {
					query.append(" INNER JOIN LOGICALGROUPTOINTERFACE intflg ON intfmo.MOID=intflg.MOID")
							.append(" AND intflg.GROUPID IN (").append(groupids).append(")");
				}
			}
			query.append(" WHERE protocol='INTF'");
			if (isNotNullOrEmptyCheck(devCategory)) {
				query.append(" AND oo.category = ?");
				psParams.put("string_" + psParams.size(), devCategory);
				isCategFilterSet = true;
			}

			if (isNotNullOrEmptyCheck(devType)) {
				query.append(" AND mo.type = ?");
				psParams.put("string_" + psParams.size(), devType);
			}
			// Start Search Filters
			if (isNotNullOrEmptyCheck(searchFilters)) {
				Properties searchProps = DevicePackageHandler.getInstance().getDTFilters(searchFilters);

				if (searchProps.getProperty("devDispName") != null) {
					query.append(" AND mo.displayname " + like + " ?");
					psParams.put("string_" + psParams.size(), "%" + searchProps.getProperty("devDispName") + "%");
				}

				String intfDispName = searchProps.getProperty("intfDispName");
				if (intfDispName != null) {
					query.append(" AND intfmo.DISPLAYNAME " + like + " ?");
					psParams.put("string_" + psParams.size(), "%" + intfDispName + "%");
				}

				String intfType = searchProps.getProperty("intfType");
				if (intfType != null) {
					query.append(" AND it.NAME " + like + " ?");
					psParams.put("string_" + psParams.size(), "%" + intfType + "%");
				}

				if (!isCategFilterSet && (devCategory = searchProps.getProperty("devCategory")) != null) {
					query.append(" AND oo.category = ?");
					psParams.put("string_" + psParams.size(), devCategory);
				}

			}
			// End Search Filters
			queryProps = getOtherQueryProps(query, page, rowsLimit, sortByColumn, sortByType, psParams, false);
			queryProps.put("psParams", psParams);
			if (FailedPDConstants.isAdditionalLog) {
				FailedPDLogger.printAdditionalLog(1,
						"DBUtil :: getFailedInterfacesListQuery :: queryProps :: " + queryProps);
			}
		} catch (Exception e) {
			FailedPDLogger.printErr(1,
					"DBUtil :: Exception :: getFailedInterfacesListQuery :: " + e.getMessage(), e);
		}
		return queryProps;
	}

}
