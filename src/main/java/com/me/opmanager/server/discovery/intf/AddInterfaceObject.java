/*
 * Turns one discovered SNMP interface into text rows for bulk loading. The constructor reads the
 * interface's properties, builds nine Runnables and runs them at once on the calling thread. Each
 * Runnable appends at most one row to a named file manager in IntfBulkFileHandler. A row is a set
 * of values joined by DBDumpUtil.COLUMN_SEPERATOR and ended by ROW_SEPERATOR. The three threshold
 * rows come from the interface template for the interface's physical media type and are written
 * only when that template enables them.
 */
package com.me.opmanager.server.discovery.intf;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.me.opmanager.server.util.DBDumpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AddInterfaceObject {
	private final ManagedObject mo;
	private final List<Runnable> dbRunnables;
	/**
	 * Literal written in place of an absent or empty property value.
	 */
	static final String NULL = "NULL";
	private final IntfBulkFileHandler bfh;
	/**
	 * Each alias array's order is the column order of its rows; reordering an array changes which
	 * value lands in which column.
	 */
	private static final String[] MO_COLUMN_ALIAS = new String[] { "name", "displayName", "parentKey", "type",
			"managed", "status", "failureThreshold", "failureCount", "pollInterval", "statusChangeTime",
			"statusUpdateTime", "tester", "uClass", "classname", "webNMS", "ownerName", "statusPollEnabled",
			"isContainer", "isGroup", "state" , "moID" , "siteID" , "probeID"};

	private static final String[] TOPO_COLUMN_ALIAS = new String[] { "name", "ipAddress", "netmask", "community",
			"writeCommunity", "snmpport", "isDHCP", "baseMibs", "ownerName", "version", "userName", "contextName",
			"isSNMP", "isNode", "isNetwork", "isInterface", "snmpTimeout", "snmpRetries", "domainName","isIpv6" };

	private static final String[] SI_COLUMN_ALIAS = new String[] { "name", "hostNetmask", "ifIndex", "physMedia",
			"physAddr", "ifSpeed", "ifDescr", "sysOID", "ownerName", "ifSpeedIn", "ifSpeedOut", "ifName",
			"ifAdminStatus", "ifOperStatus", "ifCircuitID", "ifAlias", "hcTraffic", "isSubInterface" };

	private static final String[] IP_COLUMN_ALIAS = new String[] { "name", "parentNode", "parentNet", "ownerName" };

	private final Properties properties;

	/**
	 * Keyed by interface type id; each entry holds Boolean enabled flags plus threshold, rearm and
	 * threshold-type values for utilization, discards and errors. Key 1 is the fallback and has to
	 * be present.
	 */
	private Map<Long, Properties> intfTemplatesMap ;

	/**
	 * All the work happens during construction. mo must be an SnmpInterface, and bfh must already
	 * hold a file manager for every name pushed to below.
	 */
	AddInterfaceObject(final ManagedObject mo, IntfBulkFileHandler bfh, Map<Long, Properties> intfTemplatesMap) {
		this.mo = mo;
		this.bfh = bfh;
		this.intfTemplatesMap = intfTemplatesMap;
		this.properties = ((SnmpInterface) mo).getProperties();
		this.dbRunnables = getDBRunnables();
		this.doInvoke();
	}

	private void doInvoke() {
		for (final Runnable task : this.dbRunnables) {
			task.run();
		}
	}

	/**
	 * For example, null or "" gives NULL, while "eth0" is returned unchanged.
	 */
	String treatNull(final String value) {
		if (value == null || value.equals("")) {
			return NULL;
		}
		return value;
	}

	/**
	 * Same test as treatNull, but yields a single space instead of the NULL marker.
	 */
	String treatEmpty(final String value) {
		if (value == null || value.equals("")) {
			return " ";
		}
		return value;
	}

	class AddMOObject implements Runnable {

		@Override
		public void run() {
			final String query = this.getQuery();
			bfh.fileManagers.get("ManagedObject").push(query);
		}

		String getQuery() {
			final StringBuilder sb = new StringBuilder();
			for (final String columnName : MO_COLUMN_ALIAS) {
				sb.append(treatNull(properties.getProperty(columnName))).append(DBDumpUtil.COLUMN_SEPERATOR);
			}
			final String query = sb.toString();
			// The loop leaves one separator too many, which is cut off here. For example, values a
			// and b give a+S+b+S, which becomes a+S+b followed by the row separator.
			return query.substring(0, query.length() - DBDumpUtil.COLUMN_SEPERATOR.length()) + DBDumpUtil.ROW_SEPERATOR;
		}
	}

	class AddTopoObject implements Runnable {

		@Override
		public void run() {
			final String query = this.getQuery();
			bfh.fileManagers.get("TopoObject").push(query);
		}

		String getQuery() {
			final StringBuilder sb = new StringBuilder();
			for (final String columnName : TOPO_COLUMN_ALIAS) {
				sb.append(treatNull(properties.getProperty(columnName))).append(DBDumpUtil.COLUMN_SEPERATOR);
			}
			final String query = sb.toString();
			return query.substring(0, query.length() - DBDumpUtil.COLUMN_SEPERATOR.length()) + DBDumpUtil.ROW_SEPERATOR;
		}

	}

	class AddSnmpInterface implements Runnable {

		@Override
		public void run() {
			final String query = this.getQuery();
			bfh.fileManagers.get("SnmpInterface").push(query);
		}

		String getQuery() {
			final StringBuilder sb = new StringBuilder();

			for (final String columnName : SI_COLUMN_ALIAS) {
				sb.append(treatNull(properties.getProperty(columnName))).append(DBDumpUtil.COLUMN_SEPERATOR);
			}
			final String query = sb.toString();
			return query.substring(0, query.length() - DBDumpUtil.COLUMN_SEPERATOR.length()) + DBDumpUtil.ROW_SEPERATOR;
		}

	}

	class AddIpAddress implements Runnable {

		@Override
		public void run() {
			final String query = this.getQuery();
			bfh.fileManagers.get("IpAddress").push(query);
		}

		String getQuery() {
			final StringBuilder sb = new StringBuilder();

			for (final String columnName : IP_COLUMN_ALIAS) {
				sb.append(treatNull(properties.getProperty(columnName))).append(DBDumpUtil.COLUMN_SEPERATOR);
			}
			final String query = sb.toString();
			return query.substring(0, query.length() - DBDumpUtil.COLUMN_SEPERATOR.length()) + DBDumpUtil.ROW_SEPERATOR;
		}

	}

	class AddAvailabilityElementID implements Runnable {
		@Override
		public void run() {
			// This row holds only the interface's moID.
			String query = String.valueOf(mo.getMoID()) + DBDumpUtil.ROW_SEPERATOR;
			bfh.fileManagers.get("AvailabilityElementID").push(query);
		}
	}

	class IntfUtilThreshold implements Runnable {
		@Override
		public void run() {
			// Falls back to the template of type 1 when the interface type has none
			Properties prop = intfTemplatesMap.get(Long.valueOf(((SnmpInterface) mo).getPhysMedia()));
			prop = ((prop == null) ? intfTemplatesMap.get(Long.valueOf(1L)) : prop);
			// The flag is cast to Boolean and unboxed. The row is moID, threshold, rearm and
			// threshold type, in that order.
			if ((Boolean) prop.get("utilEnabled")) {
				String query = mo.getMoID() + DBDumpUtil.COLUMN_SEPERATOR + prop.get("utilThreshold")
						+ DBDumpUtil.COLUMN_SEPERATOR + prop.get("utilRearm") + DBDumpUtil.COLUMN_SEPERATOR
						+ prop.get("utilThType") + DBDumpUtil.ROW_SEPERATOR;
				bfh.fileManagers.get("IntfUtilThreshold").push(query);
			}
		}
	}

	class IntfDiscThreshold implements Runnable {
		@Override
		public void run() {
			Properties prop = intfTemplatesMap.get(Long.valueOf(((SnmpInterface) mo).getPhysMedia()));
			prop = ((prop == null) ? intfTemplatesMap.get(Long.valueOf(1L)) : prop);
			// Same template lookup and fallback as the utilization row, but with the discard
			// settings.
			if ((Boolean) prop.get("discEnabled")) {
				String query = mo.getMoID() + DBDumpUtil.COLUMN_SEPERATOR + prop.get("discThreshold")
						+ DBDumpUtil.COLUMN_SEPERATOR + prop.get("discRearm") + DBDumpUtil.COLUMN_SEPERATOR
						+ prop.get("discThType") + DBDumpUtil.ROW_SEPERATOR;
				bfh.fileManagers.get("IntfDiscThreshold").push(query);
			}
		}
	}

	class IntfErrThreshold implements Runnable {
		@Override
		public void run() {
			Properties prop = intfTemplatesMap.get(Long.valueOf(((SnmpInterface) mo).getPhysMedia()));
			prop = ((prop == null) ? intfTemplatesMap.get(Long.valueOf(1L)) : prop);
			if ((Boolean) prop.get("errEnabled")) {
				String query = mo.getMoID() + DBDumpUtil.COLUMN_SEPERATOR + prop.get("errThreshold")
						+ DBDumpUtil.COLUMN_SEPERATOR + prop.get("errRearm") + DBDumpUtil.COLUMN_SEPERATOR
						+ prop.get("errThType") + DBDumpUtil.ROW_SEPERATOR;
				// Error-threshold rows go to the manager named IntfErrorThreshold.
				bfh.fileManagers.get("IntfErrorThreshold").push(query);
			}
		}
	}

	class IntfThresholdSeverity implements Runnable {
		@Override
		public void run() {
			// Fixed values for every interface: the moID followed by the pair 0 and 5, repeated
			// three times.
			String query = mo.getMoID() + DBDumpUtil.COLUMN_SEPERATOR + "0" + DBDumpUtil.COLUMN_SEPERATOR + "5"
					+ DBDumpUtil.COLUMN_SEPERATOR + 0 + DBDumpUtil.COLUMN_SEPERATOR + 5 + DBDumpUtil.COLUMN_SEPERATOR
					+ 0 + DBDumpUtil.COLUMN_SEPERATOR + 5 + DBDumpUtil.ROW_SEPERATOR;
			bfh.fileManagers.get("IntfThresholdSeverity").push(query);
		}
	}

	List<Runnable> getDBRunnables() {
		// The list's order is the order rows are pushed: first the object, topology, IP, interface
		// and availability rows, then severity and the three thresholds.
		final List<Runnable> runnables = new ArrayList<>(9);
		runnables.add(new AddMOObject());
		runnables.add(new AddTopoObject());
		runnables.add(new AddIpAddress());
		runnables.add(new AddSnmpInterface());
		runnables.add(new AddAvailabilityElementID());
		runnables.add(new IntfThresholdSeverity());
		runnables.add(new IntfUtilThreshold());
		runnables.add(new IntfDiscThreshold());
		runnables.add(new IntfErrThreshold());
		return runnables;
	}
}
