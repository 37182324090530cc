package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The customers (sites) of an MSP central: CustomerInfo, the probes that serve each customer
 * (CustomerToRegionalServerMap, the probe being its managed object of type Region), the customers
 * a user may see (UsertoCustomerMap; a user without rows there sees every customer) and the
 * customer and probe chosen for a group or view (the SITEID and PROBEID of its managed object).
 */
public class CustomerHandler {

	/**
	 * Only managed objects of type Region count as probes. Ordering by MOID keeps the list order
	 * stable between calls.
	 */
	private static final String PROBES_OF_CUSTOMER = "SELECT mo.MOID, mo.NAME, mo.DISPLAYNAME FROM CustomerToRegionalServerMap crs INNER JOIN ManagedObject mo ON mo.TYPE='Region' AND crs.REGIONALSERVERID=mo.MOID WHERE crs.CUSTOMERID=? ORDER BY mo.MOID";

	private static CustomerHandler instance = null;

	private CustomerHandler() {
	}

	public static synchronized CustomerHandler getInstance() {
		if (instance == null) {
			instance = new CustomerHandler();
		}
		return instance;
	}

	private static Connection connection() throws Exception {
		return RelationalAPI.getInstance().getConnection();
	}

	/** Whether the user is limited to the customers mapped to it. */
	private boolean hasCustomerMapping(long userId) {
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM UsertoCustomerMap WHERE USERID=?")) {
			ps.setLong(1, userId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getInt(1) > 0;
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "CustomerHandler : unable to read the customers of the user " + userId, e);
			// On a read failure the user is treated as mapped. The user is then limited to the
			// mapped customers rather than shown every customer.
			return true;
		}
	}

	/**
	 * A join that keeps only the rows of the given table (alias) whose SITEID is a customer the
	 * current user may see; callers may add further conditions with "and ...".
	 */
	public String getCustomerFilter(String tableAlias) {
		// -1 stands for no known user. A failed lookup leaves it at that.
		long userId = -1;
		try {
			userId = APIUtil.getInstance().getUserId();
		} catch (Exception e) {
			userId = -1;
		}
		// An unknown user, or a user with no mapping rows, gets the CustomerInfo join. That join
		// keeps every row whose SITEID is an existing customer.
		if (userId > 0 && hasCustomerMapping(userId)) {
			// Alias "mo" and user 5 give " INNER JOIN UsertoCustomerMap cusFilter ON
			// cusFilter.CUSTOMERID=mo.SITEID AND cusFilter.USERID=5 ".
			return " INNER JOIN UsertoCustomerMap cusFilter ON cusFilter.CUSTOMERID=" + tableAlias + ".SITEID AND cusFilter.USERID=" + userId + " ";
		}
		return " INNER JOIN CustomerInfo cusFilter ON cusFilter.CUSTOMERID=" + tableAlias + ".SITEID ";
	}

	/** As getCustomerFilter, limited to one customer. */
	public String getCustomerFilter(String tableAlias, long customerID) {
		// The condition is appended to the join's ON clause. This works because the filter ends
		// with that clause; the padding spaces let callers keep concatenating.
		return getCustomerFilter(tableAlias) + " AND cusFilter.CUSTOMERID=" + customerID + " ";
	}

	/** As getCustomerFilter, limited to one customer. */
	public String getCustomerFilter(String tableAlias, Long customerID) {
		// A null customer means no single-customer limit.
		return customerID == null ? getCustomerFilter(tableAlias) : getCustomerFilter(tableAlias, customerID.longValue());
	}

	/** Whether the user may see the customer's data. */
	public boolean isAuthorizedUser(long userId, long customerID) {
		if (!hasCustomerMapping(userId)) {
			// An unmapped user may see any existing customer, but only one whose name is not null.
			return getCustomerInfo(customerID).getProperty("CustomerName") != null;
		}
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement("SELECT 1 FROM UsertoCustomerMap WHERE USERID=? AND CUSTOMERID=?")) {
			ps.setLong(1, userId);
			ps.setLong(2, customerID);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "CustomerHandler : unable to check the customer " + customerID + " of the user " + userId, e);
			// A failed check denies access.
			return false;
		}
	}

	/** The customer's details (CustomerID, CustomerName, ContactPerson, ContactEmail); empty when unknown. */
	public Properties getCustomerInfo(Long customerID) {
		Properties props = new Properties();
		if (customerID == null) {
			return props;
		}
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement("SELECT CUSTOMERNAME, CONTACTPERSON, CONTACTEMAIL FROM CustomerInfo WHERE CUSTOMERID=?")) {
			ps.setLong(1, customerID);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					// CustomerID is set only when the row exists, so empty Properties mean the
					// customer is unknown or could not be read.
					props.setProperty("CustomerID", String.valueOf(customerID));
					setIfPresent(props, "CustomerName", rs.getString(1));
					setIfPresent(props, "ContactPerson", rs.getString(2));
					setIfPresent(props, "ContactEmail", rs.getString(3));
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "CustomerHandler : unable to read the customer " + customerID, e);
		}
		return props;
	}

	private static void setIfPresent(Properties props, String key, String value) {
		if (value != null) {
			props.setProperty(key, value);
		}
	}

	/** Customer id to name of the customers the current user may see, in name order. */
	public Map<Long, String> getCustomerNames() {
		Map<Long, String> names = new LinkedHashMap<Long, String>();
		// The filter is written for SITEID. Rewriting it applies it to CustomerInfo itself, so
		// "cusFilter.CUSTOMERID=ci.SITEID" becomes "cusFilter.CUSTOMERID=ci.CUSTOMERID".
		String sql = "SELECT cusFilter.CUSTOMERID, ci.CUSTOMERNAME FROM CustomerInfo ci" + getCustomerFilter("ci").replace(".SITEID", ".CUSTOMERID") + " ORDER BY ci.CUSTOMERNAME";
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				names.put(rs.getLong(1), rs.getString(2));
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "CustomerHandler : unable to read the customer names", e);
		}
		return names;
	}

	/** Probe id to probe name of the probes that serve the customer. */
	public HashMap<Long, String> getProbeIdVsNameForCustomer(Long customerID) {
		// A LinkedHashMap keeps the MOID order of getProbeListForCustomer, though the declared
		// type is HashMap.
		HashMap<Long, String> probes = new LinkedHashMap<Long, String>();
		for (Properties probe : getProbeListForCustomer(customerID)) {
			probes.put(Long.valueOf(probe.getProperty("ProbeID")), probe.getProperty("ProbeName"));
		}
		return probes;
	}

	/** The probes that serve the customer, each with ProbeID, ProbeName and ProbeDisplayName. */
	public List<Properties> getProbeListForCustomer(Long customerID) {
		List<Properties> probes = new ArrayList<Properties>();
		if (customerID == null) {
			return probes;
		}
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(PROBES_OF_CUSTOMER)) {
			ps.setLong(1, customerID);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Properties probe = new Properties();
					probe.setProperty("ProbeID", String.valueOf(rs.getLong(1)));
					setIfPresent(probe, "ProbeName", rs.getString(2));
					// The display name falls back to the probe name when it is null.
					setIfPresent(probe, "ProbeDisplayName", rs.getString(3) != null ? rs.getString(3) : rs.getString(2));
					probes.add(probe);
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "CustomerHandler : unable to read the probes of the customer " + customerID, e);
		}
		return probes;
	}

	/** Whether every named device belongs to the customer and is monitored by the probe. */
	public boolean isSameCustomer(List<String> deviceNames, Long customerID, Long probeID) {
		// A null or empty list passes.
		if (deviceNames == null || deviceNames.isEmpty()) {
			return true;
		}
		// One statement is reused for every device.
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement("SELECT SITEID, PROBEID FROM ManagedObject WHERE NAME=?")) {
			for (String device : deviceNames) {
				// Blank device names are skipped rather than rejected.
				if (device == null || device.trim().isEmpty()) {
					continue;
				}
				ps.setString(1, device.trim());
				try (ResultSet rs = ps.executeQuery()) {
					// An unknown device fails, and only the first row with the name is checked. A
					// NULL SITEID or PROBEID reads as 0. A null customer or probe id ends in the
					// catch and yields false.
					if (!rs.next() || rs.getLong(1) != customerID.longValue() || rs.getLong(2) != probeID.longValue()) {
						return false;
					}
				}
			}
			return true;
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "CustomerHandler : unable to check the customer of the devices " + deviceNames, e);
			return false;
		}
	}

	/**
	 * Records the customer and probe chosen for the group or view (its managed object's SITEID
	 * and PROBEID). isUpdate tells an edited group from a new one, for the log.
	 */
	public void updateSelectedCustomer(String groupName, long customerID, long probeID, String isUpdate, long groupID) {
		// Every managed object with this name is updated. A count of 0 is only logged.
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement("UPDATE ManagedObject SET SITEID=?, PROBEID=? WHERE NAME=?")) {
			ps.setLong(1, customerID);
			ps.setLong(2, probeID);
			ps.setString(3, groupName);
			int rows = ps.executeUpdate();
			OpManagerLogger.printLog(4, "CustomerHandler : customer " + customerID + " and probe " + probeID + " set for the group " + groupName + " (" + groupID + ", update " + isUpdate + ") : " + rows);
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "CustomerHandler : unable to set the customer of the group " + groupName, e);
		}
	}

	/** The customer chosen for the group or view; null when it is not known. */
	public String getSelectedCustomer(String groupName) {
		return getGroupColumn(groupName, "SITEID");
	}

	/** The probe chosen for the group or view; null when it is not known. */
	public String getSelProbeForCustomer(String groupName) {
		return getGroupColumn(groupName, "PROBEID");
	}

	private String getGroupColumn(String groupName, String column) {
		// Only called with SITEID or PROBEID.
		try (Connection con = connection(); PreparedStatement ps = con.prepareStatement("SELECT " + column + " FROM ManagedObject WHERE NAME=?")) {
			ps.setString(1, groupName);
			try (ResultSet rs = ps.executeQuery()) {
				// getLong reads NULL as 0, so the null check keeps an unset column from reading as
				// id 0.
				if (rs.next() && rs.getObject(1) != null) {
					return String.valueOf(rs.getLong(1));
				}
			}
		} catch (Exception e) {
			OpManagerLogger.printErr(1, "CustomerHandler : unable to read the customer of the group " + groupName, e);
		}
		return null;
	}
}
