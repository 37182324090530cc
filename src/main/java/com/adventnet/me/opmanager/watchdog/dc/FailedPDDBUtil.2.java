package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;

public class FailedPDDBUtil {

	/**
	 * These are ids for NmsUtil.relapi.fetchPreparedStatement, not statements. Each method fetches
	 * by id and must hand the wrapper back through returnPreparedStatement.
	 */
	private static int prepareStmtToLoadFPDCacheFromDB;
	private static int prepareStmtToGetPDsForDevice;
	private static int prepareStmtToGetPDsForDeviceVsPro;
	private static int prepareStmtToGetPDsForSNMPDevice;
	private static int prepareStmtToGetPDsForWMIDevice;
	private static int prepareStmtToGetPDsForReportingServer;
	private static int prepareStmtToGetPDsForReportingServerAndStatus;
	private static int prepareStmtToGetFailedPDsForDevice;
	private static int prepareStmtToGetFailedPDsForInterface;
	private static int prepareStmtToGetFailedPDsForURL;
	private static int prepareStmtToGetFailedPDsForDeviceVsPro;
	private static int prepareStmtToGetFailedPDsForSNMPDevice;
	private static int prepareStmtToGetFailedPDsForWMIDevice;
	private static int prepareStmtToGetFailedPDsForReportingServer;
	private static int prepareStmtToGetFailedPDsForReportingServerAndStatus;
	private static int prepareStmtToGetFailedPDFromPolleddata;
	private static int prepareStmtToGetNonExistingFailedCredentiles;
	private static int prepareStmtToGetNonExistingFailedPDs;

    public synchronized void loadExistingFPDsFromDB() {
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        try {
            // The flag is set only at the end of a successful load. A load that throws leaves it
            // false, so the next call reads the table again. The method is synchronized on the
            // instance while the flag is static, so two instances can still load at the same time.
            if(FailedPDUtil.isFailedPDsLoadedFromDB) {
                return;
            }
            Long pollID = 0L;
            Long nextPollTime = 0L;
            int status = 0;
            Long currentTime = System.currentTimeMillis();
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToLoadFPDCacheFromDB);
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while(rs.next()) {
                pollID = rs.getLong("PollID");
				status = rs.getInt("Status");
                switch(status) {
                    // an overdue poll is delayed, but never scheduled later than now
                    case 2 : nextPollTime = rs.getLong("NextPollTime");
                                                        // The += runs only when the poll is already overdue,
                                                        // because && short-circuits. Example with
                                                        // currentTime 1000 and a delay of 300: a stored 900
                                                        // becomes 1200, which is not before now, so 1000 is
                                                        // cached. A stored 500 becomes 800, still in the
                                                        // past, so 800 is cached. A stored 1500 is not
                                                        // overdue and is cached unchanged.
                                                        if((nextPollTime < currentTime) && ((nextPollTime+=FailedPDConstants.delayedPollIntervalInMS) >= currentTime)) {
                                                            nextPollTime = currentTime;
                                                        }   FailedPDCacheHandler.suspendedPDs.put(pollID, nextPollTime);break;
                    // Status 8 rows go to the skip cache, and 6 and 7 go to the disabled cache.
                    // None of these get a next poll time.
                    case 8:FailedPDCacheHandler.addToSkipCache(pollID);break;
                    case 6:
                    case 7 : FailedPDCacheHandler.addToDisabledPDsCache(pollID);break;
                }
                // Every loaded row is dropped from failedPDs, whatever its status. This includes
                // statuses with no case above, which then land in no cache at all.
                FailedPDCacheHandler.failedPDs.remove(pollID);
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1,"DBUtil :: loadExistingFPDsFromDB :: SuspendedPDsCache::Count::"+FailedPDCacheHandler.suspendedPDs.size()+"::"+FailedPDCacheHandler.suspendedPDs.keySet());
                FailedPDLogger.printAdditionalLog(1,"DBUtil :: loadExistingFPDsFromDB :: SkipPDsCache::Count::"+FailedPDCacheHandler.getPdsToSkip().size()+"::"+FailedPDCacheHandler.getPdsToSkip());
                FailedPDLogger.printAdditionalLog(1,"DBUtil :: loadExistingFPDsFromDB :: DisabledPDsCache::Count::"+FailedPDCacheHandler.getdisabledPDsCache().size()+"::"+FailedPDCacheHandler.getdisabledPDsCache());
            }
            FailedPDLogger.printLog(4, "DBUtil :: loadExistingFPDsFromDB :: PD cache loaded from DB. !!!");
            // This must stay after the cache fills and the logging. An exception earlier in the
            // try must leave the flag unset.
            FailedPDUtil.isFailedPDsLoadedFromDB = true;
        } catch (Exception ex) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: loadExistingFPDsFromDB :: " + ex.getMessage(), ex);
        } finally {
        	// Both resources are released even when the query or a cache update throws. The
        	// ResultSet is closed before its statement goes back.
        	closeResultSet(rs);
        	returnPreparedStatement(ps);
        }
    }

    public boolean removePDFromFailedPolldata(Long pollID) {
        try {
            // Deletes the FailedPolldata rows whose PollID matches. It returns false only when the
            // delete throws, and a PollID with no row still returns true.
            DataAccess.delete("FailedPolldata", new Criteria(new Column("FailedPolldata", "PollID"), pollID, 0));
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: removePDFromFailedPolldata :: Removed FPD :: " + pollID);
            }
            return true;
        } catch (Exception ex) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: removePDFromFailedPolldata :: " + pollID + " :: "+ ex.getMessage(), ex);
        }
        return false;
    }
    
    public boolean removePDsFromFailedPolldataInBulk(List<Long> pollIDs) {
        try {
            // A single delete covers the whole list, matched with comparator 8 against the array
            // of IDs. Success or failure applies to the batch as a whole.
            DataAccess.delete("FailedPolldata", new Criteria(new Column("FailedPolldata", "PollID"), pollIDs.toArray(), 8));
            if(FailedPDConstants.isAdditionalLog) {
            	FailedPDLogger.printAdditionalLog(1, "DBUtil :: removePDsFromFailedPolldataInBulk :: Removed FPD's :: " + pollIDs);
            }
            return true;
        } catch (Exception ex) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: removePDsFromFailedPolldataInBulk :: FPD's :: " + pollIDs + " :: "+ ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * All PDs of the device, without the suspended-cache filter. deviceName is bound to both
     * parameters. The result is null if fetching or binding the statement throws.
     */
    public Vector<Long> getPDsOfaDevice(String deviceName) {
    	PreparedStatementWrapper ps = null;
		Vector<Long> failedPDs = null;
        try {
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetPDsForDevice);
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	preparedStmt.setString(1, deviceName);
        	preparedStmt.setString(2, deviceName);
            failedPDs = getFPDsListFromPSWithIgnore(preparedStmt, false);
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getPDsOfaDevice :: " + deviceName + "::" +(failedPDs==null?"null":failedPDs.size()));
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getPDsOfaDevice :: " + deviceName + " :: "+ ex.getMessage(), ex);
        } finally {
        	returnPreparedStatement(ps);
        }
        return failedPDs;
    }

    /**
     * SNMP binds only the device name, and WMI binds it twice. Any other protocol binds the device
     * name and protocol.getValue(). The result is null on error.
     */
    public Vector<Long> getPDsOfaDeviceAndProtocol(String deviceName, Protocols protocol) {
    	PreparedStatementWrapper ps = null;
    	PreparedStatement preparedStmt = null;
		Vector<Long> failedPDs = null;
        try {
            switch(protocol) {
            	case SNMP: 	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetPDsForSNMPDevice);
        						preparedStmt = ps.getPreparedStatement();
        						preparedStmt.setString(1, deviceName);
        						break;
            	case WMI: 	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetPDsForWMIDevice);
								preparedStmt = ps.getPreparedStatement();
								preparedStmt.setString(1, deviceName);
								preparedStmt.setString(2, deviceName);
								break;
            	default:	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetPDsForDeviceVsPro);
								preparedStmt = ps.getPreparedStatement();
								preparedStmt.setString(1, deviceName);
								preparedStmt.setString(2, protocol.getValue());
								break;
            }
            // preparedStmt is always set here, because each switch branch, including default,
            // fetches and binds a statement.
            failedPDs = getFPDsListFromPSWithIgnore(preparedStmt, false);
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getPDsOfaDeviceAndProtocol :: " + deviceName + "::" + protocol.getValue() + "::" +(failedPDs==null?"null":failedPDs.size()));
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getPDsOfaDeviceAndProtocol :: " + deviceName + "::" + protocol.getValue() + " :: "+ ex.getMessage(), ex);
        } finally {
        	returnPreparedStatement(ps);
        }
        return failedPDs;
    }

    public Vector<Long> getPDsOfaReportServer(String reportServer, Protocols protocol) {
        return getPDsOfaReportServer(reportServer, protocol, -1);
    }
    
    /**
     * Only status 11 changes anything: it picks the status statement and binds a third parameter.
     * Any other value, including the -1 default, runs the plain report-server query.
     */
    public Vector<Long> getPDsOfaReportServer(String reportServer, Protocols protocol, int status) {
    	PreparedStatementWrapper ps = null;
		Vector<Long> failedPDs = null;
        try {
        	if(status == 11) {
        		ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetPDsForReportingServerAndStatus);
        	} else {
        		ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetPDsForReportingServer);
        	}
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	preparedStmt.setString(1, reportServer);
        	preparedStmt.setString(2, protocol.getValue());
        	if(status == 11) {
        		// This version binds the literal 6 as the status, not the status argument. The
        		// failed-PD version binds 11.
        		preparedStmt.setInt(3, 6);
        	}
            failedPDs = getFPDsListFromPSWithIgnore(preparedStmt, false);
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getPDsOfaReportServer :: " + reportServer + "::" + protocol.getValue() + "::" + (failedPDs==null?"null":failedPDs.size()));
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getPDsOfaReportServer :: " + reportServer + "::" + protocol.getValue() + " :: "+ ex.getMessage(), ex);
        } finally {
        	returnPreparedStatement(ps);
        }
        return failedPDs;
    }

    /**
     * Like getPDsOfaDevice, but it keeps only PollIDs currently in suspendedPDs. The result
     * depends on loadExistingFPDsFromDB or later cache updates having filled that cache.
     */
    public Vector<Long> getFailedPDsOfaDevice(String deviceName) {
    	PreparedStatementWrapper ps = null;
		Vector<Long> failedPDs = null;
        try {
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForDevice);
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	preparedStmt.setString(1, deviceName);
        	preparedStmt.setString(2, deviceName);
            failedPDs = getFPDsListFromPSWithIgnore(preparedStmt, true);
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedPDsOfaDevice :: " + deviceName + "::" +(failedPDs==null?"null":failedPDs.size()));
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedPDsOfaDevice :: " + deviceName + " :: "+ ex.getMessage(), ex);
        } finally {
        	returnPreparedStatement(ps);
        }
        return failedPDs;
    }

    /**
     * Same protocol branching as getPDsOfaDeviceAndProtocol, with results limited to suspended
     * PDs.
     */
    public Vector<Long> getFailedPDsOfaDeviceAndProtocol(String deviceName, Protocols protocol) {
    	PreparedStatementWrapper ps = null;
    	PreparedStatement preparedStmt = null;
		Vector<Long> failedPDs = null;
        try {
            switch(protocol) {
            	case SNMP: 	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForSNMPDevice);
        						preparedStmt = ps.getPreparedStatement();
        						preparedStmt.setString(1, deviceName);
        						break;
            	case WMI:		ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForWMIDevice);
								preparedStmt = ps.getPreparedStatement();
								preparedStmt.setString(1, deviceName);
								preparedStmt.setString(2, deviceName);
								break;
            	default:	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForDeviceVsPro);
								preparedStmt = ps.getPreparedStatement();
								preparedStmt.setString(1, deviceName);
								preparedStmt.setString(2, protocol.getValue());
								break;
            }
            failedPDs = getFPDsListFromPSWithIgnore(preparedStmt, true);
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedPDsOfaDeviceAndProtocol :: " + deviceName + "::" + protocol.getValue() + "::" +(failedPDs==null?"null":failedPDs.size()));
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedPDsOfaDeviceAndProtocol :: " + deviceName + "::" + protocol.getValue() + " :: "+ ex.getMessage(), ex);
        } finally {
        	returnPreparedStatement(ps);
        }
        return failedPDs;
    }

    public Vector<Long> getFailedPDsOfaReportServer(String reportServer, Protocols protocol) {
        return getFailedPDsOfaReportServer(reportServer, protocol, -1);
    }

    public Vector<Long> getFailedPDsOfaReportServer(String reportServer, Protocols protocol, int status) {
    	PreparedStatementWrapper ps = null;
		Vector<Long> failedPDs = null;
        try {
            if(status == 11) {
        		ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForReportingServerAndStatus);
        	} else {
        		ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForReportingServer);
        	}
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	preparedStmt.setString(1, reportServer);
        	preparedStmt.setString(2, protocol.getValue());
        	// With status 11, the status in the query already narrows the rows, so the
        	// suspended-cache filter is skipped. Without it, only suspended PDs are returned.
        	if(status == 11) {
        		preparedStmt.setInt(3, 11);
        		failedPDs = getFPDsListFromPSWithIgnore(preparedStmt, false);
            } else {
            	failedPDs = getFPDsListFromPSWithIgnore(preparedStmt, true);
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedPDsOfaReportServer :: " + reportServer + "::" + protocol.getValue() + "::" +(failedPDs==null?"null":failedPDs.size()));
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedPDsOfaReportServer :: " + reportServer + "::" + protocol.getValue() + " :: "+ ex.getMessage(), ex);
        } finally {
        	returnPreparedStatement(ps);
        }
        return failedPDs;
    }

    /**
     * Only the first matching row's pollid is returned. The result is null when nothing matches or
     * the lookup throws.
     */
    public Long getFailedPD(String deviceName, String policyName, String name) {
    	PreparedStatementWrapper ps = null;
    	ResultSet rs = null;
		Long failedPD = null;
        try {
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDFromPolleddata);
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	preparedStmt.setString(1, deviceName);
        	preparedStmt.setString(2, policyName);
        	preparedStmt.setString(3, name);
        	rs = NmsUtil.relapi.executeQuery(preparedStmt);
            if(rs.next()) {
                failedPD = rs.getLong("pollid");
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedPD :: " + deviceName + "::" + policyName + "::::" + name + "::" + failedPD);
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedPD :: " + deviceName + "::" + policyName + "::" + name + " :: "+ ex.getMessage(), ex);
        } finally {
        	closeResultSet(rs);
        	returnPreparedStatement(ps);
        }
        return failedPD;
    }

    /**
     * Runs the statement and collects the pollid column. With ignoreSchd true, a row is kept only
     * if its PollID is a key of FailedPDCacheHandler.suspendedPDs. With false, every row is kept.
     * No rows gives an empty Vector. It returns null only when executeQuery itself fails, because
     * that exception is logged here instead of being rethrown. The caller owns the statement
     * wrapper and returns it; only the ResultSet is closed here.
     */
    private Vector<Long> getFPDsListFromPSWithIgnore(PreparedStatement ps, boolean ignoreSchd) throws Exception {
    	ResultSet rs = null;
		Vector<Long> failedPDs = null;
    	try {
    		rs = NmsUtil.relapi.executeQuery(ps);
    		failedPDs = new Vector<Long>();
			Long pollID = 0L;
			while(rs.next()) {
				pollID = rs.getLong("pollid");
				if(ignoreSchd && !FailedPDCacheHandler.suspendedPDs.containsKey(pollID)) {
					continue;
				}
				failedPDs.add(pollID);
			}
        } catch(Exception e) {
        	// getQueryTimeout is called inside the handler. If it throws, that exception leaves
        	// this method and the caller's catch handles it.
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFPDsListFromPSWithIgnore :: " + ps.getQueryTimeout() + "::"+e.getMessage(), e);
        } finally {
			closeResultSet(rs);
        }
		return failedPDs;
    }

    /**
     * Collects every pollid the stale-PD statement returns. The result is empty when there are
     * none and null when the query fails.
     */
    public Vector<Long> getFailedPDsThoseNotExistinPolledData() {
    	PreparedStatementWrapper ps = null;
        ResultSet rs = null;
		Vector<Long> stalePDs = null;
        try {
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetNonExistingFailedPDs);
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	rs = NmsUtil.relapi.executeQuery(preparedStmt);
            stalePDs = new Vector<Long>();
            while(rs.next()) {
                stalePDs.add(rs.getLong("pollid"));
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedPDsThoseNotExistinPolledData ::" + (stalePDs==null?"null":stalePDs.size()));
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedPDsThoseNotExistinPolledData :: "+ ex.getMessage(), ex);
        } finally {
        	closeResultSet(rs);
        	returnPreparedStatement(ps);
        }
        return stalePDs;
    }

    /**
     * Only the StaleCreds value of the first row is read. The result is true only when it is above
     * zero, and false when there are no rows or on error.
     */
    public boolean getStaleFailedCredentialsExists() {
    	PreparedStatementWrapper ps = null;
        ResultSet rs = null;
		boolean isStaleCredExist = false;
        try {
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetNonExistingFailedCredentiles);
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            if(rs.next() && (rs.getInt("StaleCreds")) >0) {
                isStaleCredExist = true;
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getStaleFailedCredentialsExists :: idStaleCredExist::" + isStaleCredExist);
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getStaleFailedCredentialsExists :: "+ ex.getMessage(), ex);
        } finally {
        	closeResultSet(rs);
        	returnPreparedStatement(ps);
        }
        return isStaleCredExist;
    }
    
    /**
     * -1 means no matching row or an error. Otherwise the first row's pollid is returned, even if
     * there are several.
     */
    public Long getFailedPDsOfanInterface(String interfaceName) {
    	PreparedStatementWrapper ps = null;
    	ResultSet rs = null;
		Long failedIntf = -1L;
        try {
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForInterface);
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	preparedStmt.setString(1, interfaceName);
        	rs = NmsUtil.relapi.executeQuery(preparedStmt);
            if (rs.next()) {
                failedIntf = rs.getLong("pollid");
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedPDsOfanInterface :: " + interfaceName + "::" +failedIntf);
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedPDsOfanInterface :: " + interfaceName + " :: "+ ex.getMessage(), ex);
        } finally {
        	closeResultSet(rs);
        	returnPreparedStatement(ps);
        }
        return failedIntf;
    }

    /**
     * Same contract as getFailedPDsOfanInterface: -1 for no match or error, else the first pollid.
     */
    public Long getFailedPDsOfanURL(String urlName) {
    	PreparedStatementWrapper ps = null;
    	ResultSet rs = null;
        Long failedURL = -1l;
        try {
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForURL);
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	preparedStmt.setString(1, urlName);
        	rs = NmsUtil.relapi.executeQuery(preparedStmt);
            if (rs.next()) {
                failedURL = rs.getLong("pollid");
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedPDsOfanURL :: " + urlName + "::" +failedURL);
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedPDsOfanURL :: " + urlName + " :: "+ ex.getMessage(), ex);
        } finally {
        	closeResultSet(rs);
        	returnPreparedStatement(ps);
        }
        return failedURL;
    }
}
