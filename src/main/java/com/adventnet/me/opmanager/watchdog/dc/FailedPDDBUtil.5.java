package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class FailedPDDBUtil{
	
	private static int prepareStmtToCheckDisabledPollIds = 0;
	private static int prepareStmtToDeductDeviceFailureFromFPDCache = 0;
	private static int prepareStmtToDeductDeviceFailureFromFPDDB = 0;

	private static int prepareStmtToGetDeviceDiagnosticInfoFromDB = 0;
	private static int prepareStmtToGetDeviceCredentialFailureInfo = 0;
	private static int prepareStmtToGetCurentFailedPDsCounts = 0;

	private static int prepareStmtToGetInterfaceMOIDusingPollIDs = 0;
	
	private String sqlTemplateToCheckTempDisabledPDInBulk= null;
	private String sqlTemplateToDetuctDeviceLevelFailure = null;
	private String sqlTemplateToGetInterfaceMOIDusingPollIDs = null;

	

	/**
	 * Filters the given poll IDs against the database in batches and returns those whose row has
	 * status 6 or 7. Returns null when the input is null or empty, but an empty vector when no row
	 * matches. If a batch fails, the error is logged and the loop moves on to the next batch, so
	 * the result can be partial.
	 */
	public Vector<Long> checkAndGetDisabledPDsFromDB(Vector<Long> tempPDsToDisable) {
		if (tempPDsToDisable != null && !tempPDsToDisable.isEmpty()) {
			Vector<Long> pdsToDisable = null;
			try {
				PreparedStatementWrapper ps = null;
				pdsToDisable = new Vector<Long>();
				ResultSet rs = null;
	
				int size = tempPDsToDisable.size();
				
				int startRange = 0;
				int endRange = 0;
				int status = -1;
				Long pollID = null;
				List<Long> subList = null;
				while (startRange < size) {
					endRange = startRange + FailedPDConstants.pdsProcessLimit;
					// Batches are half-open windows of pdsProcessLimit IDs, with the last one cut
					// off at size. For example, a limit of 500 and 1200 IDs gives [0,500),
					// [500,1000) and [1000,1200). subList is a view on the input vector, so the
					// input must not be changed while this loop runs.
					subList = tempPDsToDisable.subList(startRange, (((endRange < size) ? (endRange) : (size))));
					if (subList != null && !subList.isEmpty()) {
						String selectQuery = null;
						try {
							selectQuery = new String(this.sqlTemplateToCheckTempDisabledPDInBulk);
							// The first literal "$" in the template becomes the comma-joined IDs.
							// The IDs are Longs, so the replacement text holds only digits, minus
							// signs and commas, none of which replaceFirst treats as special.
							selectQuery = selectQuery.replaceFirst("\\$", StringUtils.join(subList.iterator(), ","));
							FailedPDLogger.printLog(4,
									"DBUtil :: checkAndGetDisabledPDsFromDB :: subList selectQuery ::" + selectQuery);
							// The SQL text changes with every batch, so a statement ID is looked
							// up for each batch rather than cached.
							prepareStmtToCheckDisabledPollIds = NmsUtil.relapi.getPreparedStatementID(selectQuery.toString());
							ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToCheckDisabledPollIds);
							PreparedStatement preparedStmt = ps.getPreparedStatement();
							rs = NmsUtil.relapi.executeQuery(preparedStmt);
							while (rs.next()) {
								status = rs.getInt("Status");
								pollID = rs.getLong("PollID");
								if (status == 6 || status == 7) {
									pdsToDisable.add(pollID);
								} else if (status == 8) {
									FailedPDCacheHandler.addToSkipCache(pollID);
									FailedPDCacheHandler.removeFromDisabledPDsCache(pollID);
								}
							}
						} catch (Exception e) {
							FailedPDLogger.printErr(1,
									"DBUtil :: Exception :: checkAndGetDisabledPDsFromDB :: Sublist :: selectQuery ::"
											+ selectQuery + "::" + e.getMessage(),
									e);
						} finally {
							// This runs for every batch, even a failed one, so each fetched
							// statement goes back before the next batch fetches another.
							closeResultSet(rs);
							returnPreparedStatement(ps);
						}
						startRange = endRange;
						// Thread.sleep can throw InterruptedException. The outer catch handles it,
						// so an interrupt ends the batching early and returns whatever was
						// collected so far.
						Thread.sleep(10);
					}
				}
				if(FailedPDConstants.isAdditionalLog){
					FailedPDLogger.printAdditionalLog(1,"DBUtil :: checkAndGetDisabledPDsFromDB :: tempDisaledPDs:: " + pdsToDisable 
							+ " :: Temp DisablePDs size ::" +  tempPDsToDisable.size());	
				}
				
			} catch (Exception e) {
				FailedPDLogger.printErr(1,
						"DBUtil :: Exception :: checkAndGetDisabledPDsFromDB :: tempDisaledPDs::" + tempPDsToDisable
								+ "::" + e.getMessage(),
						e);
			} 
			return pdsToDisable;
		}
		return null;
	}

	/**
	 * Maps interface poll IDs to their "moid" values, using the same batching and the same
	 * null-versus-empty return rules as checkAndGetDisabledPDsFromDB.
	 */
	public Vector<Long> getInterfaceMOIDforPollIDs(Vector<Long> intfPDs) {
		if(intfPDs != null && !intfPDs.isEmpty()){
			Vector<Long> intfMOIDs = null;
			try {
				PreparedStatementWrapper ps = null;
				intfMOIDs = new Vector<Long>();
				ResultSet rs = null;
				int size = intfPDs.size();
				
				int startRange = 0;
				int endRange = 0;
				List<Long> subList = null;
				while (startRange < size) {
					// These batches are twice as large as the others. For example, a limit of 500
					// gives windows of 1000 IDs.
					endRange = startRange + FailedPDConstants.pdsProcessLimit*2;
					subList = intfPDs.subList(startRange, (((endRange < size) ? (endRange) : (size))));
					if (subList != null && !subList.isEmpty()) {
						String selectQuery = null;
						try {
							selectQuery = new String(this.sqlTemplateToGetInterfaceMOIDusingPollIDs);
							selectQuery = selectQuery.replaceFirst("\\$", StringUtils.join(subList.iterator(), ","));
							FailedPDLogger.printLog(4,
									"DBUtil :: getInterfaceMOIDforPollIDs :: subList selectQuery ::" + selectQuery);
							prepareStmtToGetInterfaceMOIDusingPollIDs = NmsUtil.relapi.getPreparedStatementID(selectQuery.toString());
							ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetInterfaceMOIDusingPollIDs);
							PreparedStatement preparedStmt = ps.getPreparedStatement();
							rs = NmsUtil.relapi.executeQuery(preparedStmt);
							while (rs.next()) {
								intfMOIDs.add(rs.getLong("moid"));
							}
						} catch (Exception e) {
							FailedPDLogger.printErr(1,
									"DBUtil :: Exception :: getInterfaceMOIDforPollIDs :: Sublist :: selectQuery ::"
											+ selectQuery + "::" + e.getMessage(),
									e);
						} finally {
							closeResultSet(rs);
							returnPreparedStatement(ps);
						}
						startRange = endRange;
						Thread.sleep(10);
					}
				}
				if(FailedPDConstants.isAdditionalLog){
					FailedPDLogger.printAdditionalLog(1,"DBUtil :: getInterfaceMOIDforPollIDs :: intfPDs size:: " + intfPDs.size() 
						 + " :: " + "intfMOIDs size ::" + intfMOIDs.size());
				}
		
			} catch (Exception e) {
				FailedPDLogger.printErr(1,
						"DBUtil :: Exception :: getInterfaceMOIDforPollIDs :: intfPDs::" + intfPDs
								+ "::" + e.getMessage(),
						e);
			} 
			return intfMOIDs;
		}
		return null;
	}

	
	
	/**
	 * Appends the distinct "agent" names for the given poll IDs to failedDevices, which the caller
	 * owns. failedPDs must not be null. Names already in the list are not added again.
	 */
	public void getFailedDeviceListFromFailureCache(Vector<Long> failedPDs,List<String> failedDevices) {
		try {
			// The whole lookup starts only after this fixed 2 s pause.
			Thread.sleep(2000);
			PreparedStatementWrapper ps = null;
			List<Long> subList = null;
			ResultSet rs = null;
			int size = failedPDs.size();
			int startRange = 0;
			int endRange = 0;

			while (startRange < size) {
				endRange = startRange + FailedPDConstants.pdsProcessLimit;
				subList = failedPDs.subList(startRange, (((endRange < size) ? (endRange) : (size))));
				if (subList != null && !subList.isEmpty()) {
					String selectQuery = null;
					try {
						selectQuery = new String(this.sqlTemplateToDetuctDeviceLevelFailure);
						selectQuery = selectQuery.replaceFirst("\\$", StringUtils.join(subList.iterator(), ","));
						FailedPDLogger.printLog(4,
								"DBUtil :: getFailedDeviceListFromFailureCache :: subList selectQuery ::" + selectQuery);
						prepareStmtToDeductDeviceFailureFromFPDCache = NmsUtil.relapi.getPreparedStatementID(selectQuery.toString());
						ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToDeductDeviceFailureFromFPDCache);
						PreparedStatement preparedStmt = ps.getPreparedStatement();
						rs = NmsUtil.relapi.executeQuery(preparedStmt);
						String devName=null;
						while (rs.next()) {
							devName=rs.getString("agent");
							// contains is a linear scan, so deduplication costs grows with the
							// list size for each row added.
							if(!failedDevices.contains(devName)){
								failedDevices.add(devName);
							}
						}
						if(FailedPDConstants.isAdditionalLog){
							FailedPDLogger.printAdditionalLog(1,"DBUtil :: getFailedDeviceListFromFailureCache :: Sublist :: "
								 + "failedDevices size :: " + failedDevices.size());	
						}
					} catch (Exception e) {
						FailedPDLogger.printErr(1,
								"DBUtil :: Exception :: getFailedDeviceListFromFailureCache :: Sublist :: selectQuery ::"
										+ selectQuery + "::" + e.getMessage(),
								e);
					} finally {
						closeResultSet(rs);
						returnPreparedStatement(ps);
					}
					startRange = endRange;
					// Sleeps 100 ms between batches, longer than the 10 ms used in the other
					// batched lookups.
					Thread.sleep(100);
				}	
			}
			if(FailedPDConstants.isAdditionalLog){
				FailedPDLogger.printAdditionalLog(1,"DBUtil :: getFailedDeviceListFromFailureCache :: failedDevices :: " + failedDevices);
			}
		} catch (Exception e) {
			FailedPDLogger.printErr(1,
					"DBUtil :: Exception :: getFailedDeviceListFromFailureCache :: failedDevices::" + failedDevices.size()
							+ "::" + e.getMessage(),
					e);
		} 
	}

	
	
	/**
	 * Appends the distinct "agent" names returned by the prepared FPD-table query to
	 * failedDevices.
	 */
	public void getFailedDeviceListFromFPDTable(List<String> failedDevices) {
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		// Here the parameter is rebound to a local vector. A caller that passes null therefore
		// gets nothing back.
		if (failedDevices == null) {
			failedDevices = new Vector<String>();
		}
		try {
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToDeductDeviceFailureFromFPDDB);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			String devName=null;
			while (rs.next()) {
				devName=rs.getString("agent");
				if(!failedDevices.contains(devName)){
					failedDevices.add(devName);			
				}
			}
			if(FailedPDConstants.isAdditionalLog){
				FailedPDLogger.printAdditionalLog(1,"DBUtil :: getFailedDeviceListFromFPDTable :: "
						+ "DeviceLeval Failure Devices ::count:: " +  failedDevices.size() + "::" + failedDevices);	
			}
		} catch (Exception e) {
			FailedPDLogger.printErr(1,
					"DBUtil :: Exception :: getFailedDeviceListFromFPDTable :: failedDevices::count::"+failedDevices.size()+"::"
							+e.getMessage(),e);
		} finally {
			closeResultSet(rs);
			returnPreparedStatement(ps);
		}
	}
	
	/**
	 * Returns null only for a null name. It returns empty Properties when no row comes back or the
	 * query fails.
	 */
	public Properties getDeviceDiagnosticsInfo(String deviceName) {
		if(deviceName == null) {
			return null;
		}
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		Properties toRet = new Properties();
		
		if(FailedPDConstants.isAdditionalLog){
			FailedPDLogger.printAdditionalLog(1,"DBUtil :: getDeviceDiagnosticsInfo :: " + deviceName);
		}
		
		try {
			ps = NmsUtil.relapi.fetchPreparedStatement(this.prepareStmtToGetDeviceDiagnosticInfoFromDB);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			// The same device name fills all three placeholders of the prepared query.
			preparedStmt.setString(1, deviceName);
			preparedStmt.setString(2, deviceName);
			preparedStmt.setString(3, deviceName);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if (rs.next()) {
				// The values stored are Integers, not Strings, so they must be read with get;
				// getProperty returns null for them.
				toRet.put("FailedMonitors", rs.getInt("FailedMonitors"));
				toRet.put("FailedInterfaces", rs.getInt("FailedInterfaces"));
				toRet.put("FailedCredentials", rs.getInt("FailedCredentials"));
			}
			if(FailedPDConstants.isAdditionalLog){
				FailedPDLogger.printAdditionalLog(1,"DBUtil :: getDeviceDiagnosticsInfo :: " + "deviceName::"+deviceName
						+ ",DiagnosticsInfo:: " + toRet);
			}
		} catch(Exception e) {
			FailedPDLogger.printErr(1,"DBUtil :: Exception :: getDeviceDiagnosticsInfo :: "
	                 +"Exception::"+deviceName+"::"+e.getMessage(),e);
		} finally {
			closeResultSet(rs);
			returnPreparedStatement(ps);
		}
		return toRet;
	}
	
	/**
	 * Counts current failed poll data across all devices. Rows with no matching polleddata pass
	 * the WHERE clause, and StalePds counts them along with rows whose active column is 'true'.
	 */
	public static Properties getOverAllCurentFailedPDsCounts() {
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		Properties toRet = new Properties();
		try {
			final String query = "SELECT SUM(CASE WHEN protocol!='INTF' THEN 1 ELSE 0 END) FailedMonitors, "
					+ "SUM(CASE WHEN protocol='INTF' THEN 1 ELSE 0 END) FailedInterfaces, "
					+ "SUM(CASE WHEN (pd.id IS NULL or active='true') THEN 1 ELSE 0 END) StalePds "
					+ "FROM FailedPolldata fpd LEFT JOIN polleddata pd ON fpd.pollid=pd.id "
					+ "Where pd.id IS NULL or ("
					+ "pd.name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType',"
					+ "'hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') "
					+ "and pd.protocol in ('SNMP','WMI','CLI','VIWMI','VIWebService','XenService','PrismAPI','UCS','HWMON','SCRIPT','URL','INTF','IPMI'))";
			// The query text never changes, so its statement ID is looked up only on the first
			// call and reused after that.
			if (prepareStmtToGetCurentFailedPDsCounts == 0) {
				prepareStmtToGetCurentFailedPDsCounts = NmsUtil.relapi.getPreparedStatementID(query);
			}
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetCurentFailedPDsCounts);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if (rs.next()) {
				toRet.put("FailedMonitors", rs.getInt("FailedMonitors"));
				toRet.put("FailedInterfaces", rs.getInt("FailedInterfaces"));
				toRet.put("StalePds", rs.getInt("StalePds"));
			}
			if (FailedPDConstants.isAdditionalLog) {
				FailedPDLogger.printAdditionalLog(1,
						"DBUtil :: getOverAllCurentFailedPDsCounts :: " + "DiagnosticsInfo:: " + toRet);
			}
		} catch (Exception e) {
			FailedPDLogger.printErr(1,
					"DBUtil :: Exception :: getOverAllCurentFailedPDsCounts :: "
							+ "Exception ::" + e.getMessage(), e);
		} finally {
			// The statement is returned to the pool before the result set is closed. Any error
			// raised here goes to the poll error log instead of being thrown.
			try {
				if (ps != null) {
					NmsUtil.relapi.returnPreparedStatement(ps);
				}
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				NmsLogMgr.POLLERR.fail(e.getMessage(), e);
			}
		}
		return toRet;
	}
	
	/**
	 * Returns the protocol of each credential failure recorded for the device. The result is an
	 * empty list when no rows match, and null if the query fails before the list is created.
	 */
	public List<String> getDeviceCredentialFailureInfo(String deviceName) {
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		List<String> failedCredentials = null;
		if(FailedPDConstants.isAdditionalLog){
			FailedPDLogger.printAdditionalLog(1,"DBUtil :: getDeviceCredentialFailureInfo :: " + deviceName);
		}
		
		try {
			
			ps = NmsUtil.relapi.fetchPreparedStatement(this.prepareStmtToGetDeviceCredentialFailureInfo);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, deviceName);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			failedCredentials = new ArrayList<String>();
			while (rs.next()) {
				failedCredentials.add(rs.getString("Protocol"));
			}
			if(FailedPDConstants.isAdditionalLog){
				FailedPDLogger.printAdditionalLog(1,"DBUtil :: getDeviceCredentialFailureInfo :: "
						 + deviceName + ", failedCredentials::" +failedCredentials);
			}
		} catch(Exception e) {
			FailedPDLogger.printErr(1,"DBUtil :: Exception :: getDeviceCredentialFailureInfo :: "
	                 +"Exception::"+deviceName+"::"+e.getMessage(),e);
		} finally {
			closeResultSet(rs);
			returnPreparedStatement(ps);
		}
		return failedCredentials;
	}

}
