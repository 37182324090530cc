/*
 * Keeps a whitelist of host entries for each module in the HNVWLDetails table and answers lookups
 * from an in-memory copy of it. A single instance loads the map of module names to ids and the
 * full details map when it is created. Each public write first turns the module name into its id,
 * then runs one SQL statement, then rebuilds the details map so that later reads see the change.
 * Reads go through getHNVDetails, which returns the cached Properties for a target holding
 * hostAddress, approved and isMismatch. Approving an entry through the update methods also writes
 * an audit record.
 */
package com.adventnet.me.itom.framework.hnv;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HNVDBUtil {
	private static final Logger LOGGER = Logger.getLogger( HNVDBUtil.class.getName() );
	private static HNVDBUtil hnvDbUtil = null;
	private static RelationalAPI relApi = null;
	/**
	 * Maps a module name to its MODULE_ID as a Long; the write methods cast the looked-up value to
	 * Long, so every entry must stay a Long.
	 */
	private Map moduleMap = null;
	/**
	 * Maps module name to target identifier to Properties; loadHNVDetailsMap replaces it as a
	 * whole rather than editing it in place.
	 */
	private volatile Map<String, Map<String, Properties>> hvnDetailsMap = null;
	
	/**
	 * Lazily created singleton. Synchronization covers creation and reloads; the cached details map
	 * is rebuilt in full and then published on every write, so readers need no lock.
	 */
	public static synchronized HNVDBUtil getInstance() {
		if (hnvDbUtil == null) {
			hnvDbUtil = new HNVDBUtil();
		}
		return hnvDbUtil;
	}
	
	private HNVDBUtil() {
		// The shared API must be set before either load runs, because both loads open their
		// connections through it.
		relApi = RelationalAPI.getInstance();
		loadHNVModules();
		loadHNVDetailsMap();
	}
	
	private void loadHNVModules() {
		// The map is created before the query runs, so a failed query leaves an empty map rather
		// than null, and name lookups then return null.
		moduleMap = new HashMap<String, Long>();
		try (Connection con = relApi.getConnection();
				Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT MODULE_ID, MODULE_NAME FROM HNVWLModules;");) {

			while (rs.next()) {
				moduleMap.put(rs.getString(2), rs.getLong(1));
			}

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "HNVDBUtil.loadHNVModules() :: Error occured ", ex);
		}
		
		LOGGER.log(Level.INFO, "HNVDBUtil.loadHNVModules() :: moduleMap :: " + moduleMap);
	}
	
	private synchronized void loadHNVDetailsMap() {
		// The new map is built separately and assigned to the volatile field only at the end, so
		// readers see either the old map or the new one, never one that is half filled.
		Map<String, Map<String, Properties>> newDetailsMap = new HashMap<String, Map<String, Properties>>();
		try (Connection con = relApi.getConnection();
				Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT HNVM.MODULE_NAME, HNVD.TARGET_IDENTIFIER, HNVD.HOST_ADDRESS, HNVD.APPROVED, HNVD.IS_MISMATCH FROM HNVWLDetails HNVD INNER JOIN HNVWLModules HNVM on HNVM.MODULE_ID = HNVD.MODULE_ID;");) {

			while (rs.next()) {
				String moduleName = rs.getString(1);
				String targetIdentifier = rs.getString(2);
				String hostAddress = rs.getString(3);
				boolean approved = rs.getBoolean(4);
				boolean isMismatch = rs.getBoolean(5);
				// Rows are grouped by module; a later row with the same module and target replaces
				// the earlier one.
				Map<String, Properties> wlDetailsMap = newDetailsMap.get(moduleName);
				if (wlDetailsMap == null) {
					wlDetailsMap = new HashMap<String, Properties>();
				}
				
				Properties wlProps = new Properties();
				wlProps.setProperty("hostAddress", hostAddress);
				// approved and isMismatch are stored as Boolean objects with put, not as strings,
				// so getProperty returns null for them; getApproved and getIsMismatch read them
				// with get instead.
				wlProps.put("approved", approved);
				wlProps.put("isMismatch", isMismatch);
				wlDetailsMap.put(targetIdentifier, wlProps);
				newDetailsMap.put(moduleName, wlDetailsMap);
			}

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "HNVDBUtil.loadHNVDetailsMap() :: Error occured ", ex);
		}
		// If the query fails partway through, the rows read so far are still published.
		hvnDetailsMap = newDetailsMap;
		
		LOGGER.log(Level.INFO, "HNVDBUtil.loadHNVDetailsMap() :: hvnDetailsMap :: " + hvnDetailsMap);
	}
	
	/**
	 * Returns null for an unknown name, and every write method treats that as a refusal without
	 * touching the database.
	 */
	private Object getModuleId(String moduleName) {
		if (moduleMap == null) {
			loadHNVModules();
		}
		Object moduleId = moduleMap.get(moduleName);
		LOGGER.log(Level.INFO, "HNVDBUtil.getModuleId() :: moduleName : ["+moduleName+"], moduleId : [" + moduleId + "]");
		return moduleId;
	}
	
	/**
	 * Returns -1 when the query fails or returns no row; add only checks whether the value is
	 * below 1.
	 */
	private int getHNVWLDetailsRowCount() {
		try (Connection con = relApi.getConnection();
				Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT COUNT(ID) from HNVWLDetails;");) {
			
			if(rs.next()) {
				int count = rs.getInt(1);
				LOGGER.log(Level.INFO, "HNVDBUtil.getHNVWLDetailsRowCount() :: count : ["+count+ "]");
				return count;
			}		
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "HNVDBUtil.getHNVWLDetailsRowCount() :: Error occured ", ex);
		}
		return -1;
	}

	/**
	 * Shortcut that adds an entry not flagged as a mismatch.
	 */
	public boolean add(String moduleName, String targetIdentifier, String hostAddress) {
		return add(moduleName, targetIdentifier, hostAddress, false);
	}
	
	public synchronized boolean add(String moduleName, String targetIdentifier, String hostAddress, boolean isMismatch) {
		Object moduleId = getModuleId(moduleName);
		if (moduleId == null) {
			LOGGER.log(Level.INFO, "HNVDBUtil.add() :: Failed to add. returning false as moduleId is : ["+moduleId+"], for moduleName : ["+moduleName+"], targetIdentifier : ["+targetIdentifier+"]");
			return false;
		}

		int rowCount = getHNVWLDetailsRowCount();
		// Sends a literal ID of 1 when the table looks empty, because MAX(ID)+1 over no rows
		// yields null. A count failure returns -1, which also takes the literal branch, so the
		// insert then hits ID 1. Adds are serialized on this instance, so the count and insert of
		// two adds do not interleave.
		String idStr = rowCount < 1 ? "1" : "(SELECT MAX(ID)+1 from HNVWLDetails)";
		// With no column list, the values bind in the table's column order: the ID expression,
		// then module id, target, host address, approved and mismatch.
		String insertQuery = "INSERT INTO HNVWLDetails VALUES ("+ idStr +",?,?,?,?,?)";
		
		try (Connection con = relApi.getConnection();
				PreparedStatement insertPS = con.prepareStatement(insertQuery);) {
			insertPS.setLong(1, (Long)moduleId);
			insertPS.setString(2, targetIdentifier);
			insertPS.setString(3, hostAddress);
			// New entries always start unapproved; only updateApproved or
			// updateHostAddressAndApproved can approve them.
			insertPS.setBoolean(4, false);
			insertPS.setBoolean(5, isMismatch);
			insertPS.execute();
			LOGGER.log(Level.INFO,
					"HNVDBUtil.add() :: An entry has been added for moduleName : [" + moduleName + "] , targetIdentifier : ["
							+ targetIdentifier + "] added successfully. ");
			return true;
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "HNVDBUtil.add() :: Error occured ", ex);
		} finally {
			// Runs whether the insert succeeded or failed, so the cache matches the table after
			// every attempt that reaches the database.
			loadHNVDetailsMap();
		}
		return false;
	}
	
	/**
	 * Returns true only when at least one row matched the module and target; a SQL error or zero
	 * matched rows gives false, and the cache is rebuilt in both cases.
	 */
	public boolean updateHostAddress(String moduleName, String targetIdentifier, String hostAddress) {
		Object moduleId = getModuleId(moduleName);
		if (moduleId == null) {
			LOGGER.log(Level.INFO, "HNVDBUtil.updateHostAddress() :: Failed to update. returning false as moduleId is : ["+moduleId+"], for moduleName : ["+moduleName+"], targetIdentifier : ["+targetIdentifier+"]");
			return false;
		}

		String updateSql = "UPDATE HNVWLDetails SET HOST_ADDRESS=? WHERE MODULE_ID=? AND TARGET_IDENTIFIER=?";
		try (Connection con = relApi.getConnection();) {
			try (PreparedStatement updatePS = con.prepareStatement(updateSql);) {
				updatePS.setString(1, hostAddress);
				updatePS.setLong(2, (Long) moduleId);
				updatePS.setString(3, targetIdentifier);
				int affectedRows = updatePS.executeUpdate();
				LOGGER.log(Level.INFO, "HNVDBUtil.updateHostAddress() :: affected row count : [" + affectedRows + "]");
				return affectedRows == 0 ? false : true;
			}
		} catch (SQLException ex) {
			LOGGER.log(Level.SEVERE, "HNVDBUtil.updateHostAddress() :: Error occured ", ex);
		} finally {
			loadHNVDetailsMap();
		}
		return false;
	}
	
	/**
	 * Sets the host address and the approval in one statement, so both change together or neither
	 * does.
	 */
	public boolean updateHostAddressAndApproved(String moduleName, String targetIdentifier, String hostAddress, boolean approved, String auditMsg) {
		Object moduleId = getModuleId(moduleName);
		if (moduleId == null) {
			LOGGER.log(Level.INFO, "HNVDBUtil.updateHostAddressAndApproved() :: Failed to update. returning false as moduleId is : ["+moduleId+"], for moduleName : ["+moduleName+"], targetIdentifier : ["+targetIdentifier+"]");
			return false;
		}

		String updateSql = "UPDATE HNVWLDetails SET HOST_ADDRESS=?, APPROVED=? WHERE MODULE_ID=? AND TARGET_IDENTIFIER=?";
		try (Connection con = relApi.getConnection();) {
			try (PreparedStatement updatePS = con.prepareStatement(updateSql);) {
				updatePS.setString(1, hostAddress);
				updatePS.setBoolean(2, approved);
				updatePS.setLong(3, (Long) moduleId);
				updatePS.setString(4, targetIdentifier);
				int affectedRows = updatePS.executeUpdate();
				LOGGER.log(Level.INFO, "HNVDBUtil.updateHostAddressAndApproved() :: affected row count : [" + affectedRows
						+ "]");
				// Writes an audit record only when approving and a row actually changed; revoking
				// approval, or matching no row, writes none.
				if (approved && affectedRows != 0) {
					auditApproval(moduleName, targetIdentifier, auditMsg);
				}
				return affectedRows == 0 ? false : true;
			}
		} catch (SQLException ex) {
			LOGGER.log(Level.SEVERE, "HNVDBUtil.updateHostAddressAndApproved() :: Error occured ", ex);
		} finally {
			loadHNVDetailsMap();
		}
		return false;
	}
	
	/**
	 * Follows the same steps as updateHostAddressAndApproved but leaves the host address
	 * unchanged.
	 */
	public boolean updateApproved(String moduleName, String targetIdentifier, boolean approved, String auditMsg) {
		Object moduleId = getModuleId(moduleName);
		if (moduleId == null) {
			LOGGER.log(Level.INFO, "HNVDBUtil.updateApproved() :: Failed to update. returning false as moduleId is : ["+moduleId+"], for moduleName : ["+moduleName+"], targetIdentifier : ["+targetIdentifier+"]");
			return false;
		}

		String updateSql = "UPDATE HNVWLDetails SET APPROVED=? WHERE MODULE_ID=? AND TARGET_IDENTIFIER=?";
		try (Connection con = relApi.getConnection();) {
			try (PreparedStatement updatePS = con.prepareStatement(updateSql);) {
				updatePS.setBoolean(1, approved);
				updatePS.setLong(2, (Long) moduleId);
				updatePS.setString(3, targetIdentifier);
				int affectedRows = updatePS.executeUpdate();
				LOGGER.log(Level.INFO, "HNVDBUtil.updateApproved() :: affected row count : [" + affectedRows + "]");
				if (approved && affectedRows != 0) {
					auditApproval(moduleName, targetIdentifier, auditMsg);
				}
				return affectedRows == 0 ? false : true;
			}
		} catch (SQLException ex) {
			LOGGER.log(Level.SEVERE, "HNVDBUtil.updateApproved() :: Error occured ", ex);
		} finally {
			loadHNVDetailsMap();
		}
		return false;
	}

	/**
	 * Changes only the mismatch flag and never writes an audit record.
	 */
	public boolean updateIsMismatch(String moduleName, String targetIdentifier, boolean isMismatch) {
		Object moduleId = getModuleId(moduleName);
		if (moduleId == null) {
			LOGGER.log(Level.INFO, "HNVDBUtil.updateIsMismatch() :: Failed to update. returning false as moduleId is : ["+moduleId+"], for moduleName : ["+moduleName+"], targetIdentifier : ["+targetIdentifier+"]");
			return false;
		}

		String updateSql = "UPDATE HNVWLDetails SET IS_MISMATCH=? WHERE MODULE_ID=? AND TARGET_IDENTIFIER=?";
		try (Connection con = relApi.getConnection();) {
			try (PreparedStatement updatePS = con.prepareStatement(updateSql);) {
				updatePS.setBoolean(1, isMismatch);
				updatePS.setLong(2, (Long) moduleId);
				updatePS.setString(3, targetIdentifier);
				int affectedRows = updatePS.executeUpdate();
				LOGGER.log(Level.INFO, "HNVDBUtil.updateIsMismatch() :: affected row count : [" + affectedRows + "]");
				return affectedRows == 0 ? false : true;
			}
		} catch (SQLException ex) {
			LOGGER.log(Level.SEVERE, "HNVDBUtil.updateIsMismatch() :: Error occured ", ex);
		} finally {
			loadHNVDetailsMap();
		}
		return false;
	}
	
	public boolean delete(String moduleName, String targetIdentifier) {
		Object moduleId = getModuleId(moduleName);
		if (moduleId == null) {
			LOGGER.log(Level.INFO, "HNVDBUtil.delete() :: Failed to delete. returning false as moduleId is : ["+moduleId+"], for moduleName : ["+moduleName+"], targetIdentifier : ["+targetIdentifier+"]");
			return false;
		}
		
		String deleteSql = "DELETE FROM HNVWLDetails WHERE MODULE_ID = ? AND TARGET_IDENTIFIER=?";
		try(Connection con = relApi.getConnection();){
			try(PreparedStatement deletePs = con.prepareStatement(deleteSql);){
				deletePs.setLong(1, (Long)moduleId);
				deletePs.setString(2, targetIdentifier);
				int affectedRows = deletePs.executeUpdate();
				LOGGER.log(Level.INFO, "HNVDBUtil.delete() :: affected row count : ["+ affectedRows +"]");
				// Returns true whenever the statement runs, even if no row matched; only an
				// exception gives false.
				return true;
			}
		} catch( Exception ex ) {
			LOGGER.log(Level.SEVERE, "HNVDBUtil.delete() :: Error occured ", ex);
		} finally {
			loadHNVDetailsMap();
		}
		return false;
	}
	
	/**
	 * The null check covers a map that was never loaded; after construction the field is set, so
	 * this normally reads the cache without going to the database.
	 */
	public Properties getHNVDetails(String moduleName, String targetIdentifier) {
		if (hvnDetailsMap == null) {
			loadHNVDetailsMap();
		}

		Map<String, Properties> wlDetailsMap = hvnDetailsMap.get(moduleName);
		// Gives null when the module is unknown or has no entries, and also when the module exists
		// but the target does not. The Properties returned is the cached object itself, so changes
		// made to it show in later reads until the next reload.
		if (wlDetailsMap != null && !wlDetailsMap.isEmpty()) {
			LOGGER.log(Level.INFO, "HNVDBUtil.getHNVDetails() :: returning : " + wlDetailsMap.get(targetIdentifier));
			return wlDetailsMap.get(targetIdentifier);
		}
		LOGGER.log(Level.INFO, "HNVDBUtil.getHNVDetails() :: returning : null");
		return null;
	}
	
	protected HashSet<String> getWLHostAddress(String moduleName, String[] targetIdentifiers) {
		HashSet<String> wlHostAddresses = null;
		if (targetIdentifiers != null) {
			for (String targetIdentifier : targetIdentifiers) {
				Properties hnvDetails = getHNVDetails(moduleName, targetIdentifier);
				if (hnvDetails != null) {
					if (wlHostAddresses == null) {
						wlHostAddresses = new HashSet<String>();
					}
					wlHostAddresses.add(hnvDetails.getProperty("hostAddress"));
				}
			}
		}
		return wlHostAddresses;
	}
	
	public boolean getApproved(String moduleName, String targetIdentifier) {
		Properties hnvDetails = getHNVDetails(moduleName, targetIdentifier);
		if (hnvDetails != null) {
			// String.valueOf turns the stored Boolean into "true" or "false"; a missing key
			// becomes "null", which parses to false.
			return Boolean.valueOf(String.valueOf(hnvDetails.get("approved")));
		}
		return false;
	}
	
	public boolean getIsMismatch(String moduleName, String targetIdentifier) {
		Properties hnvDetails = getHNVDetails(moduleName, targetIdentifier);
		if (hnvDetails != null) {
			return Boolean.valueOf(String.valueOf(hnvDetails.get("isMismatch")));
		}
		return false;
	}
	
	private void auditApproval(String moduleName, String targetIdentifier, String auditMsg) {
		// The operation id is looked up in the audit-operations table under the
		// hostname-verification key. A null auditMsg is replaced by the localized approval message
		// with the module and target filled in, so module mod and target t1 give "[mod | t1]".
		AuditUtil.getInstance().doAudit(
				Long.parseLong(OpManagerServerUtil.auditOperations.get("webclient.audit.ssl.hostnameverification").toString()),
				(auditMsg != null ? auditMsg : MessageFormat.format(NmsUtil.GetString("webclient.hnv.approved.audit.msg"),
						"[" + moduleName + " | " + targetIdentifier + "]")),
						3, null);
	}

	public String getApprovalAuditMessage(String fromPage, String moduleName, String targetIdentifier) {
		return null;
	}
}
