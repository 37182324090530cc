/*
 * Reads and writes the hardware-monitoring tables for IPMI devices and the managed servers they
 * report on. It covers sensor states, alert suppression and enabling, threshold and rearm
 * settings, server-to-object mappings, and template maps keyed by device type. Most methods build
 * a query, run it through the shared RelationalAPI or DataAccess, turn rows into plain maps, and
 * close the connection in a finally block. They catch every exception, log it and return an empty,
 * null or -1 result. Writes made while the server role is 2 are also forwarded through
 * MonitorNotifier with code 366. The static rApi is set only by the constructor, so getInstance
 * must run before checkIfDevicePresentInOPM queries through it.
 */
package com.calvodex.opmanager.ipmi;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.BulkOperationsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.hardwaremonitoring.hardware.HardwareDataArchiverUtil;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class IPMIDBUtil {

	/**
	 * Lazily created single instance; it is null until the first getInstance call, which also
	 * fills rApi.
	 */
	static IPMIDBUtil iutil = null;

	/**
	 * Private so that instances come only from getInstance; building one stores the RelationalAPI
	 * singleton in the static rApi used by most queries here.
	 */
	private IPMIDBUtil() {

		rApi = RelationalAPI.getInstance();
	}

	public static IPMIDBUtil getInstance() {

		// Creates the instance on first use and returns the same object on each later call.
		if (iutil == null) {
			iutil = new IPMIDBUtil();
		}
		return iutil;
	}

	/**
	 * Returns one map per hardware category of the device, holding the localized category name
	 * under "type" and a combined state under "state". The device name is resolved to a MOID, and
	 * the device's sensors are grouped by category TYPE, keeping the minimum SENSORSTATUS and the
	 * minimum THRESHOLDSTATE of each group. Any failure is logged and yields the rows collected so
	 * far, so callers get an empty list rather than the declared SQLException.
	 */
	public List<Map> getParameterStateDetails(String deviceMOName) throws SQLException {

		List<Map> sensorStateList = new ArrayList<>();

		DataSet parameterStateDS = null;
		Connection con = null;
		boolean isEmpty = true;
		try {
			Long moid = getMOIDFromDeviceCache(deviceMOName);

			SelectQuery sq = new SelectQueryImpl(new Table("HardwareSensor"));

			Column hwTypeCol = new Column("HardwareCategory", "TYPE");
			sq.addSelectColumn(hwTypeCol);

			// The MIN aggregates pick the lowest status value among all sensors of a category, so
			// a single low-valued sensor sets the whole category's value.
			Column hwMinStatus = new Column("HardwareSensor", "SENSORSTATUS").minimum();
			hwMinStatus.setColumnAlias("STATUS");
			sq.addSelectColumn(hwMinStatus);

			Column hwthreshStatus = new Column("HardwareSensor", "THRESHOLDSTATE").minimum();
			hwthreshStatus.setColumnAlias("THRESHOLDSTATUS");
			sq.addSelectColumn(hwthreshStatus);

			// Inner joins drop sensors whose category or component row is missing, and the
			// component join is what ties sensors to the device MOID used in the criteria.
			sq.addJoin(
					new Join("HardwareSensor", "HardwareCategory", new String[] { "CATEGORYID" }, new String[] { "CATEGORYID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("HardwareSensor", "HardwareComponent", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, Join.INNER_JOIN));

			Criteria parameterState = new Criteria(new Column("HardwareComponent", "MOID"), moid, QueryConstants.EQUAL);

			sq.setCriteria(parameterState);

			// Grouping only by TYPE gives one result row per category, which is why the aggregated
			// columns need the STATUS and THRESHOLDSTATUS aliases to be read back.
			List groupByCols = new ArrayList();
			groupByCols.add(hwTypeCol);
			sq.setGroupByClause(new GroupByClause(groupByCols));

			con = rApi.getConnection();
			parameterStateDS = rApi.executeQuery(sq, con);

			while (parameterStateDS.next()) {

				Map stateMap = new HashMap();

				String type = parameterStateDS.getAsString("TYPE");
				Long status = parameterStateDS.getAsLong("STATUS");
				Long thresholdStatus = parameterStateDS.getAsLong("THRESHOLDSTATUS");

				// Whitespace runs become underscores to form the resource key, so a TYPE of "Power
				// Supply" is looked up as "inventory.hardware.Power_Supply".
				stateMap.put("type", NmsUtil.GetString("inventory.hardware." + type.replaceAll("\\s+", "_")));
				// The threshold state only counts when it is neither -1 nor 5; otherwise the lower
				// of the two values wins. For example, status 5 with threshold 2 gives state 2,
				// while status 3 with threshold 5 stays 3.
				if (thresholdStatus != -1 && thresholdStatus != 5) {
					status = Math.min(status, thresholdStatus);
				}
				stateMap.put("state", status);
				sensorStateList.add(stateMap);
				isEmpty = false;
			}

			// isEmpty stays true only if the loop never ran, which is logged at critical level
			// while the empty list is still returned.
			if (isEmpty) {
				HardwareLogger.critical("IPMIDBUtil :: getParameterStateDetails : " + "DataSet is Empty for " + deviceMOName);
			}
		}

		catch (Exception ex) {
			HardwareLogger.error(
					"IPMIDBUtil :: getParameterStateDetails : " + "Exception while fetching hardware parameter status for " + deviceMOName + " : " + ex.getMessage(),
					ex);
		}

		finally {
			IPMIUtil.getInstance().closeConnectionDataSet(parameterStateDS, con);
		}

		return sensorStateList;
	}

	/**
	 * Sets SUPPRESS_SENSOR_ALARM on every listed sensor in one update and returns true once the
	 * database update has run. Only "true" in any letter case suppresses; any other value, null
	 * included, writes false. An id that is not a number throws before the update, so nothing is
	 * written and false is returned.
	 */
	public boolean suppressSensorAlerts(String[] sensorIds, String setSuppressFlag) {

		boolean isSuppressed = false;

		try {
			boolean suppressFlag = "true".equalsIgnoreCase(setSuppressFlag) ? Boolean.TRUE : Boolean.FALSE;
			Long[] numSensorIds = new Long[sensorIds.length];
			int i = 0;
			for (String id : sensorIds) {
				numSensorIds[i] = Long.parseLong(id);
				i++;
			}

			UpdateQuery su = new UpdateQueryImpl("HardwareSensor");
			Criteria criteria = new Criteria(new Column("HardwareSensor", "SENSORID"), (Object) numSensorIds, QueryConstants.IN);
			su.setCriteria(criteria);
			su.setUpdateColumn("SUPPRESS_SENSOR_ALARM", suppressFlag);
			DataAccess.update(su);
			isSuppressed = true;
			// The forward happens after the local update succeeds; if forwarding throws, the catch
			// resets the result to false even though the local row is already changed.
			if (NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendUpdateQuery(su, 366);
			}
		}

		catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: suppressSensorAlerts : " + "Exception while suppressing or unsuppressing sensors " + sensorIds + " : " + ex.getMessage(),
					ex);
			isSuppressed = false;
		}

		return isSuppressed;
	}

	/**
	 * Enables or disables the listed sensors in one update and sets their SENSORSTATUS to match.
	 * Only "false" in any letter case disables; any other value, null included, enables. For
	 * example, flag "FALSE" writes IS_SENSOR_ACTIVE false with the "Unknown" severity value, and
	 * flag "yes" writes true with the "Clear" value. Returns false if any id fails to parse or the
	 * update throws.
	 */
	public boolean enableDisableSensors(String[] sensorIds, String flag) {

		boolean isExecuted = false;

		try {
			// The status starts as the "Unknown" severity and is replaced with "Clear" only when
			// the sensors are being enabled, so the stored status always matches the new active
			// flag.
			long status = SeverityInfo.getInstance().getValue("Unknown");
			boolean enableDisable = "false".equalsIgnoreCase(flag) ? Boolean.FALSE : Boolean.TRUE;
			if (enableDisable) {
				status = SeverityInfo.getInstance().getValue("Clear");
			}
			Long[] numSensorIds = new Long[sensorIds.length];
			int i = 0;
			for (String id : sensorIds) {
				numSensorIds[i] = Long.parseLong(id);
				i++;
			}

			UpdateQuery su = new UpdateQueryImpl("HardwareSensor");
			Criteria criteria = new Criteria(new Column("HardwareSensor", "SENSORID"), (Object) numSensorIds, QueryConstants.IN);
			su.setCriteria(criteria);
			su.setUpdateColumn("IS_SENSOR_ACTIVE", enableDisable);
			su.setUpdateColumn("SENSORSTATUS", status);
			DataAccess.update(su);
			isExecuted = true;
			if (NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendUpdateQuery(su, 366);
			}
		}

		catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: enableDisableSensors : " + "Exception while enabling or Disabling sensors " + sensorIds + " : " + ex.getMessage(), ex);
			isExecuted = false;
		}

		return isExecuted;
	}

	/**
	 * Lists the managed servers reported by one IPMI device, one map per IPMIManagedServers row.
	 * Each map carries the ids, unique type and value, a localized power state, and the monitoring
	 * details. Reading can also write: a server marked monitored whose mapped object has no name
	 * or IP address is switched to not monitored in the database during the call.
	 */
	public List<Map> getIPMIManagedServers(String device) {

		List<Map> serversList = new ArrayList<>();

		DataSet serverDS = null;
		boolean isEmpty = true;
		Connection con = null;
		try {
			Long moid = getMOIDFromDeviceCache(device);

			SelectQuery sq = new SelectQueryImpl(new Table("IPMIManagedServers"));

			sq.addSelectColumn(new Column("IPMIManagedServers", "*"));

			sq.addSelectColumn(new Column("ManagedObject", "STATUS"));

			sq.addSelectColumn(new Column("ManagedObject", "NAME"));

			sq.addSelectColumn(new Column("ManagedObject", "DISPLAYNAME"));

			sq.addSelectColumn(new Column("TopoObject", "IPADDRESS"));

			// The inner join on IPMIToMOMapping limits rows to servers of the requested IPMI
			// device. The left joins keep servers that have no mapped object, and for those rows
			// NAME, STATUS and IPADDRESS come back empty.
			sq.addJoin(new Join("IPMIManagedServers", "IPMIToMOMapping", new String[] { "IPMI_ID" }, new String[] { "IPMI_ID" }, Join.INNER_JOIN));

			sq.addJoin(new Join("IPMIManagedServers", "IPMIManagedServerMOMapping", new String[] { "ManagedServer_ID" }, new String[] { "ManagedServer_ID" },
					Join.LEFT_JOIN));

			sq.addJoin(new Join("IPMIManagedServerMOMapping", "ManagedObject", new String[] { "MOID" }, new String[] { "MOID" }, Join.LEFT_JOIN));

			sq.addJoin(new Join("ManagedObject", "TopoObject", new String[] { "NAME" }, new String[] { "NAME" }, Join.LEFT_JOIN));

			Criteria crit = new Criteria(new Column("IPMIToMOMapping", "IPMI_MOID"), moid, QueryConstants.EQUAL);

			sq.setCriteria(crit);

			con = rApi.getConnection();
			serverDS = rApi.executeQuery(sq, con);

			while (serverDS.next()) {
				Map serverMap = new HashMap();
				String name = serverDS.getAsString("HostName");
				boolean isMon = serverDS.getAsBoolean("IsMonitored");
				Long managedID = serverDS.getAsLong("ManagedServer_ID");
				String moName = serverDS.getAsString("NAME");
				String ipAddress = serverDS.getAsString("IPADDRESS");
				Long status = serverDS.getAsLong("STATUS");
				String displayName = serverDS.getAsString("DISPLAYNAME");

				// A blank HostName is shown as the localized "not available" text.
				if (!ifNotNullOrEmpty(name)) {
					name = NmsUtil.GetString("webclient.general.notavailable");
				}

				serverMap.put("managedServerID", managedID);
				serverMap.put("ipmiID", serverDS.getAsLong("IPMI_ID"));
				serverMap.put("uniqueType", serverDS.getAsString("UniqueValueType"));
				serverMap.put("uniqueValue", serverDS.getAsString("UniqueValue"));
				serverMap.put("serverName", name);
				serverMap.put("powerState", NmsUtil.GetString(serverDS.getAsString("PowerState")));

				// A monitored server with both an IP address and object name gets those values and
				// its status, and its display name replaces the host name. A monitored server
				// lacking either is treated as deleted: IsMonitored is set false through
				// changeMonState and the row is reported as not monitored.
				if (isMon) {
					if (ifNotNullOrEmpty(ipAddress) && ifNotNullOrEmpty(moName)) {
						serverMap.put("ipAddress", ipAddress);
						serverMap.put("moName", moName);
						serverMap.put("status", status);
						name = displayName;
					}

					else {
						getInstance().changeMonState(managedID, Boolean.FALSE);
						isMon = Boolean.FALSE;
						serverMap.put("ipAddress", NmsUtil.GetString("Not Monitored"));
						HardwareLogger.critical(
								"IPMIDBUtil :: getIPMIManagedServers : " + "ManagedServer - [" + managedID + "] was deleted and Monitoring state is now changed for " + device);
					}
				}

				else {
					serverMap.put("ipAddress", NmsUtil.GetString("Not Monitored"));
				}

				// Written again here so the final serverName is the display name for mapped
				// monitored servers and the host name otherwise; the earlier put is overwritten.
				serverMap.put("serverName", name);

				serverMap.put("isMonitored", isMon);

				serversList.add(serverMap);
				isEmpty = false;
			}

			if (isEmpty) {
				HardwareLogger.critical("IPMIDBUtil :: getIPMIManagedServers : " + "DataSet is Empty for " + device);
			}
		}

		catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: getIPMIManagedServers : "
					+ "Exception while fetching Managing servers details for " + device + " : " + ex.getMessage(), ex);
		}

		finally {
			IPMIUtil.getInstance().closeConnectionDataSet(serverDS, con);
		}
		return serversList;
	}

	/**
	 * Loads one sensor's HardwareSensor row together with its threshold and rearm rows as a single
	 * DataObject, which saveSensorThresholds edits in place. Returns null when the query throws.
	 */
	public DataObject getIPMISensorDetails(Long sensorid) {

		DataObject sensorDO = null;

		try {

			SelectQuery sq = new SelectQueryImpl(new Table("HardwareSensor"));

			sq.addSelectColumn(new Column("HardwareSensor", "*"));
			sq.addSelectColumn(new Column("HardwareThresholdvalues", "*"));
			sq.addSelectColumn(new Column("HardwareRearmvalues", "*"));

			sq.addJoin(new Join("HardwareSensor", "HardwareThresholdvalues", new String[] { "SENSORID" }, new String[] { "SensorID" }, Join.LEFT_JOIN));
			// Rearm rows are joined through the threshold table rather than the sensor table, so a
			// rearm row comes back only when the sensor has at least one threshold row.
			sq.addJoin(new Join("HardwareThresholdvalues", "HardwareRearmvalues", new String[] { "SensorID" }, new String[] { "SensorID" }, Join.LEFT_JOIN));

			Criteria sensorCriteria = new Criteria(new Column("HardwareSensor", "SENSORID"), sensorid, QueryConstants.EQUAL);
			sq.setCriteria(sensorCriteria);

			sensorDO = DataAccess.get(sq);

		}

		catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: getIPMISensorDetails : " + "Exception while creating IPMI Sensor DO [" + sensorid + "] : " + ex.getMessage(), ex);
		}

		return sensorDO;

	}

	/**
	 * Returns the sensor's most recent VALUE from the statistics table currently in use, in two
	 * queries. The latest COLLECTIONTIME for the sensor is found first, then the VALUE stored at
	 * exactly that time is read. Returns null when no time is found, no row matches, or a query
	 * fails.
	 */
	public Long getSensorLastPolledValue(Long sensorID) {

		DataSet sensorDS = null;
		Connection con = null;
		Long value = null;

		try {

			// The statistics table name comes from the archiver because data is split across
			// tables, so both queries must use the same name returned here.
			String hwTableName = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics");

			String lastCollectedTime = getSensorLastCollectedTime(hwTableName, sensorID);

			if (lastCollectedTime == null) {
				return null;
			}

			// if collection time is available get the sensor value

			SelectQuery sq = new SelectQueryImpl(new Table(hwTableName));

			Column sensorValCol = new Column(hwTableName, "VALUE");
			sq.addSelectColumn(sensorValCol);

			Criteria sensorCriteria = new Criteria(new Column(hwTableName, "SENSORID"), sensorID, QueryConstants.EQUAL)
					.and(new Criteria(new Column(hwTableName, "COLLECTIONTIME"), lastCollectedTime, QueryConstants.EQUAL));

			sq.setCriteria(sensorCriteria);

			con = RelationalAPI.getInstance().getConnection();
			sensorDS = RelationalAPI.getInstance().executeQuery(sq, con);

			if (sensorDS.next()) {
				value = sensorDS.getAsLong("VALUE");
			}

		} catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: getSensorLastPolledValue : " + "Exception while fetching Sensor's [" + sensorID + "] last polled value : " + ex.getMessage(),
					ex);
		}

		finally {
			IPMIUtil.getInstance().closeConnectionDataSet(sensorDS, con);
		}

		return value;
	}

	/**
	 * Returns the latest COLLECTIONTIME for the sensor as a string, or null when no row is read or
	 * the query fails. The string is passed straight back as the equality value in
	 * getSensorLastPolledValue.
	 */
	private String getSensorLastCollectedTime(String tableName, Long sensorId) {

		DataSet dateDS = null;
		Connection con = null;
		String date = null;

		try {
			SelectQuery sq = new SelectQueryImpl(new Table(tableName));

			// MAX over the sensor's rows gives a single result row, read back through the MAXTIME
			// alias.
			Column sensorCol = new Column(tableName, "COLLECTIONTIME").maximum();
			sensorCol.setColumnAlias("MAXTIME");
			sq.addSelectColumn(sensorCol);

			Criteria sensorCriteria = new Criteria(new Column(tableName, "SENSORID"), sensorId, QueryConstants.EQUAL);

			sq.setCriteria(sensorCriteria);

			con = RelationalAPI.getInstance().getConnection();
			dateDS = RelationalAPI.getInstance().executeQuery(sq, con);

			if (dateDS.next()) {
				date = dateDS.getAsString("MAXTIME");
			}
		}

		catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: getSensorLastCollectedTime : " + "Exception while fetching Sensor's [" + sensorId + "] last collected time : " + ex.getMessage(),
					ex);
		}

		finally {
			IPMIUtil.getInstance().closeConnectionDataSet(dateDS, con);
		}

		return date;
	}

	/**
	 * Loads the threshold rows of one sensor together with the matching rearm rows; unlike
	 * getIPMISensorDetails it leaves out the HardwareSensor row. Returns null when the query
	 * throws.
	 */
	public DataObject getSensorThresholdDataObject(Long sensorID) {

		DataObject sensorThresholdDO = null;

		try {
			SelectQuery sq = new SelectQueryImpl(new Table("HardwareThresholdvalues"));

			sq.addSelectColumn(new Column("HardwareThresholdvalues", "*"));
			sq.addSelectColumn(new Column("HardwareRearmvalues", "*"));

			sq.addJoin(new Join("HardwareThresholdvalues", "HardwareRearmvalues", new String[] { "SensorID" }, new String[] { "SensorID" }, Join.LEFT_JOIN));

			sq.setCriteria(new Criteria(new Column("HardwareThresholdvalues", "SensorID"), sensorID, QueryConstants.EQUAL));

			sensorThresholdDO = DataAccess.get(sq);

		} catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: getSensorThresholdDataObject : "
					+ "Error while fetching the Sensor [" + sensorID + "] Thresold DO : " + ex.getMessage(), ex);
		}

		return sensorThresholdDO;
	}

	/**
	 * Saves a sensor's failure-alert flag, threshold rows and rearm row from the submitted
	 * properties, and returns a localized success or failure message naming the sensor. All
	 * changes are made on one DataObject and written by a single DataAccess.update at the end. An
	 * audit entry with level 3 and the result text is written in the finally block, on success and
	 * on failure alike. Missing or non-numeric sensorID or failureThreshold, or any exception,
	 * gives the failure message.
	 */
	public String saveSensorThresholds(Properties props) {

		String showmessage = null;
		String sensorName = props.getProperty("sensorName");
		Properties auditProps = new Properties();
		auditProps.put("TIME", System.currentTimeMillis() + "");
		auditProps.put("LEVEL", 3);

		try {
			Long sensorID = Long.parseLong(props.getProperty("sensorID"));
			Long failureThreshold = Long.parseLong(props.getProperty("failureThreshold"));
			String threshenabled = props.getProperty("THRESHOLDENABLED");
			boolean failureAlert = "true".equalsIgnoreCase(props.getProperty("alertEnabled")) ? true : false;
			boolean isNotEqualType = Boolean.FALSE;

			// Each entry in thresholdSet is a Properties carrying severityName, severity,
			// thresholdType, thresholdValue and message; severity and thresholdValue must parse as
			// longs even for the rearm entry.
			Set<Properties> threshSet = (Set) props.get("thresholdSet");

			// The sensor's device MOID goes into the audit record; if the sensor is not found this
			// is -1.
			Long moid = getDeviceMOIDFromSensorID(new String[] { sensorID.toString() });

			auditProps.put("MOID", moid.toString());
			auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.sensor.threshold") + "");

			DataObject sensorThresholdDO = IPMIDBUtil.getInstance().getIPMISensorDetails(sensorID);

			Row row = null;
			boolean isAnyUpdate = false;
			Iterator<Row> itr = sensorThresholdDO.getRows("HardwareSensor");
			if (itr.hasNext()) {
				row = itr.next();
				boolean prevfailureAlert = (Boolean) row.get("ALERT_SENSOR_FAILURE");
				// The flag row is rewritten unless both the stored and the new value are true. For
				// example, stored true with new false writes false, and stored false with new true
				// writes true. Stored false with new false writes the same value but still marks
				// the object as changed.
				if (!prevfailureAlert || !failureAlert) {
					row.set("ALERT_SENSOR_FAILURE", failureAlert);
					sensorThresholdDO.updateRow(row);
					isAnyUpdate = true;
				}
			}

			List<Long> severityList = new ArrayList<>();

			// With thresholds enabled, each submitted entry is merged into the existing rows. When
			// THRESHOLDENABLED is anything but "true", every threshold and rearm row of the sensor
			// is deleted instead.
			if ("true".equalsIgnoreCase(threshenabled)) {

				for (Properties threshProps : threshSet) {

					String sevName = threshProps.getProperty("severityName");
					Long severity = Long.parseLong(threshProps.getProperty("severity"));
					String type = threshProps.getProperty("thresholdType");
					Long value = Long.parseLong(threshProps.getProperty("thresholdValue"));
					String message = threshProps.getProperty("message");

					// An entry named "rearm" in any letter case updates the first rearm row if one
					// exists and adds a new one otherwise; its severity is not recorded in
					// severityList.
					if (sevName.equalsIgnoreCase("rearm")) {
						itr = sensorThresholdDO.getRows("HardwareRearmvalues");
						if (itr.hasNext()) {
							row = itr.next();
							row.set("RearmValue", value);
							row.set("RearmType", type);
							row.set("RearmMessage", message);
							sensorThresholdDO.updateRow(row);
							isAnyUpdate = true;
						}

						else {
							row = new Row("HardwareRearmvalues");
							row.set("SensorID", sensorID);
							row.set("RearmValue", value);
							row.set("RearmType", type);
							row.set("RearmMessage", message);
							sensorThresholdDO.addRow(row);
							isAnyUpdate = true;
						}
					}

					else {
						// Threshold rows are matched by severity, so each severity has at most one
						// row that is updated or created here, and each handled severity is
						// remembered for the cleanup that follows.
						Criteria thresholdCriteria = new Criteria(new Column("HardwareThresholdvalues", "Severity"), severity, QueryConstants.EQUAL);
						itr = sensorThresholdDO.getRows("HardwareThresholdvalues", thresholdCriteria);
						if (itr.hasNext()) {
							row = itr.next();
							row.set("ThresholdValue", value);
							row.set("ThresholdType", type);
							row.set("Severity", severity);
							row.set("FailureThreshold", failureThreshold);
							row.set("Message", message);
							sensorThresholdDO.updateRow(row);
							severityList.add(severity);
							isAnyUpdate = true;
						}

						else {
							row = new Row("HardwareThresholdvalues");
							row.set("SensorID", sensorID);
							row.set("ThresholdValue", value);
							row.set("ThresholdType", type);
							row.set("Severity", severity);
							row.set("FailureThreshold", failureThreshold);
							row.set("Message", message);
							sensorThresholdDO.addRow(row);
							severityList.add(severity);
							isAnyUpdate = true;
						}
						// A "notEqual" type on any threshold entry causes every rearm row to be
						// removed before saving, even one just added from the same submission.
						if ("notEqual".equalsIgnoreCase(type)) {
							isNotEqualType = Boolean.TRUE;
						}

					}

				}

			}

			else {
				sensorThresholdDO.deleteRows("HardwareThresholdvalues", (Row) null);
				sensorThresholdDO.deleteRows("HardwareRearmvalues", (Row) null);
				isAnyUpdate = true;

			}

			if (isAnyUpdate) {
				// Existing threshold rows whose severity was not submitted are removed. For
				// example, stored severities 1, 2 and 3 with submitted 1 and 3 leave 2 deleted. If
				// only a rearm entry was sent, the list is empty and no threshold row is removed.
				if (!severityList.isEmpty()) {
					Long[] longList = severityList.toArray(new Long[severityList.size()]);
					Criteria delCriteria = new Criteria(new Column("HardwareThresholdvalues", "Severity"), (Object) longList, QueryConstants.NOT_IN);
					sensorThresholdDO.deleteRows("HardwareThresholdvalues", delCriteria);
				}

				if (isNotEqualType) {
					sensorThresholdDO.deleteRows("HardwareRearmvalues", (Row) null);
					HardwareLogger.critical("IPMIDBUtil :: Deleting HardwareRearmvalues row due to notEqual type threshold for " + sensorName);
				}

				DataAccess.update(sensorThresholdDO);
			}

			showmessage = MessageFormat.format(NmsUtil.GetString("webclient.device.ipmi.threshold.success"), sensorName);
			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.device.ipmi.threshold.success"), sensorName));

		}

		catch (Exception ex) {
			showmessage = MessageFormat.format(NmsUtil.GetString("webclient.device.ipmi.threshold.failure"), sensorName);
			HardwareLogger.error("IPMIDBUtil :: saveSensorThresholds : " + "Exception while saving threshold for " + sensorName + " : " + ex.getMessage(), ex);
			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.device.ipmi.threshold.failure"), sensorName));
		}

		finally {
			AuditUtil.getInstance().auditEntry(auditProps);
		}

		return showmessage;
	}

	/**
	 * Resolves a device name to its MOID, taking it from the device cache when the device is
	 * cached and from a lookup by object name otherwise. Returns null if either step throws.
	 */
	public Long getMOIDFromDeviceCache(String device) {

		Long moid = null;

		try {
			DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(device);

			if (dc != null) {
				moid = dc.getMoID();
			}

			else {
				moid = HardwareSensorUtil.getMOIDByMOName(device);
			}

		} catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: getMOIDFromDeviceCache : " + "Exception while fetching MOID from Device cache for " + device + " :" + ex.getMessage(),
					ex);
		}

		return moid;
	}

	/**
	 * True for any non-null string with at least one character, so a string of spaces counts as
	 * present.
	 */
	public boolean ifNotNullOrEmpty(String obj) {

		if (obj != null && !"".equals(obj)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Builds a map from each model's DeviceType to its protocol id and name and its hardware
	 * identifier template fields (manufacturer, model, serial number, OS and others). Inner joins
	 * leave out models lacking a protocol mapping or a template. Only the first mapping and
	 * template row per model is used, and a later model with the same DeviceType replaces an
	 * earlier one. If a template field is null, toString throws, and the method returns whatever
	 * entries were built before it.
	 */
	public Map getHardwareInfoOIDs() throws Exception {

		Map<String, HashMap> ipmiHwInfoOIDsMap = new HashMap<>();

		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("IPMIModels"));

			sqi.addSelectColumn(new Column("IPMIModels", "*"));
			sqi.addSelectColumn(new Column("IPMIModelsToProtocolMapping", "*"));
			sqi.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
			sqi.addSelectColumn(new Column("IPMIHardwareIdentifierTemplate", "*"));

			sqi.addJoin(new Join("IPMIModels", "IPMIModelsToProtocolMapping", new String[] { "ModelID" }, new String[] { "ModelID" }, Join.INNER_JOIN));
			sqi.addJoin(new Join("IPMIModelsToProtocolMapping", "PROTOCOLDETAILS", new String[] { "ProtocolID" }, new String[] { "PROTOCOLID" }, Join.INNER_JOIN));
			sqi.addJoin(new Join("IPMIModels", "IPMIHardwareIdentifierTemplate", new String[] { "ModelID" }, new String[] { "ModelID" }, Join.INNER_JOIN));
			DataObject hardwareInfoDO = DataAccess.get(sqi);

			Row row;

			Iterator<Row> itr = hardwareInfoDO.getRows("IPMIModels");

			while (itr.hasNext()) {
				HashMap ipmiHardwareInfoMap = new HashMap();
				row = itr.next();
				String deviceType = (String) row.get("DeviceType");

				Row ipmiModelProtoRow = hardwareInfoDO.getRow("IPMIModelsToProtocolMapping", row);
				ipmiHardwareInfoMap.put("ProtocolID", ipmiModelProtoRow.get("ProtocolID").toString());

				Row protocolRow = hardwareInfoDO.getRow("PROTOCOLDETAILS", ipmiModelProtoRow);
				Object protocolName = protocolRow.get("PROTOCOLNAME");
				ipmiHardwareInfoMap.put("Protocol", (String) protocolName);

				Row ipmiHWInfoRow = hardwareInfoDO.getRow("IPMIHardwareIdentifierTemplate", row);
				ipmiHardwareInfoMap.put("Manufacturer", ipmiHWInfoRow.get("Manufacturer").toString());
				ipmiHardwareInfoMap.put("Model", ipmiHWInfoRow.get("Model").toString());
				ipmiHardwareInfoMap.put("Architecture", ipmiHWInfoRow.get("Architecture").toString());
				ipmiHardwareInfoMap.put("ServiceTag", ipmiHWInfoRow.get("ServiceTag").toString());
				ipmiHardwareInfoMap.put("SerialNumber", ipmiHWInfoRow.get("SerialNumber").toString());
				ipmiHardwareInfoMap.put("OS", ipmiHWInfoRow.get("OS").toString());
				ipmiHardwareInfoMap.put("OSversion", ipmiHWInfoRow.get("OSversion").toString());
				ipmiHardwareInfoMap.put("UUID", ipmiHWInfoRow.get("UUID").toString());

				ipmiHwInfoOIDsMap.put(deviceType, ipmiHardwareInfoMap);
			}
		}

		catch (Exception ex) {

			HardwareLogger.error("IPMIDBUtil :: getHardwareInfoOIDs : " + "Exception while getting Hardware information OIDs : " + ex.getMessage(), ex);

		}

		return ipmiHwInfoOIDsMap;
	}

	/**
	 * Builds a map keyed "IPMI-" plus DeviceType, whose value maps each sensor category to that
	 * category's template. A template holds the category id, units, parameter id, protocol name,
	 * the sensor name, status and value fields, and an oidList of those three fields in that
	 * order. Within a model, a later template row for the same category replaces an earlier one. A
	 * category missing from the category map stops the build at that row, and the entries made so
	 * far are returned.
	 */
	public Map getSensorOIDs() throws Exception {

		Map<String, HashMap> ipmiHwSensorOIDsMap = new HashMap<>();

		Row row = null;

		// Loaded once before the query so that each sensor template can look up its category id
		// and unit-to-parameter ids without another database call.
		Map categParamMap = getHardwareCategoryParamMap();

		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("IPMIModels"));

			sqi.addSelectColumn(new Column("IPMIModels", "*"));
			sqi.addSelectColumn(new Column("IPMIModelsToProtocolMapping", "*"));
			sqi.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
			sqi.addSelectColumn(new Column("IPMISensorIdentifierTemplate", "*"));

			sqi.addJoin(new Join("IPMIModels", "IPMIModelsToProtocolMapping", new String[] { "ModelID" }, new String[] { "ModelID" }, Join.INNER_JOIN));
			sqi.addJoin(new Join("IPMIModelsToProtocolMapping", "PROTOCOLDETAILS", new String[] { "ProtocolID" }, new String[] { "PROTOCOLID" }, Join.INNER_JOIN));
			sqi.addJoin(new Join("IPMIModels", "IPMISensorIdentifierTemplate", new String[] { "ModelID" }, new String[] { "ModelID" }, Join.INNER_JOIN));
			DataObject sensorDO = DataAccess.get(sqi);

			Iterator<Row> itr = sensorDO.getRows("IPMIModels");

			while (itr.hasNext()) {
				HashMap categoryMap = new HashMap();
				row = itr.next();
				String deviceType = (String) row.get("DeviceType");
				Row ipmiModelProtoRow = sensorDO.getRow("IPMIModelsToProtocolMapping", row);

				Row protocolRow = sensorDO.getRow("PROTOCOLDETAILS", ipmiModelProtoRow);
				Object protocolName = protocolRow.get("PROTOCOLNAME");

				Iterator ipmiHWSensorItr = sensorDO.getRows("IPMISensorIdentifierTemplate", row);

				while (ipmiHWSensorItr.hasNext()) {

					HashMap ipmiHardwareSensorMap = new HashMap();

					List<String> ipmiHardwareSensorList = new ArrayList<>();

					Row ipmiHWSensorRow = (Row) ipmiHWSensorItr.next();

					String category = ipmiHWSensorRow.get("Category").toString();

					HashMap tempMap = (HashMap) categParamMap.get(category);

					long categoryId = (long) tempMap.get("categoryId");

					String units = ipmiHWSensorRow.get("Units").toString();
					// Units with no matching parameter give a parameter id of -1 through
					// getParameterID.
					long parameterID = getParameterID(units, tempMap);
					String sensorName = ipmiHWSensorRow.get("SensorName").toString();
					String sensorStatus = ipmiHWSensorRow.get("SensorStatus").toString();
					String sensorValue = ipmiHWSensorRow.get("SensorValue").toString();

					ipmiHardwareSensorMap.put("categoryId", categoryId);
					ipmiHardwareSensorMap.put("Units", units);
					ipmiHardwareSensorMap.put("paramId", parameterID);
					ipmiHardwareSensorMap.put("Protocol", (String) protocolName);
					ipmiHardwareSensorMap.put("SensorName", sensorName);
					ipmiHardwareSensorMap.put("SensorStatus", sensorStatus);
					ipmiHardwareSensorMap.put("SensorValue", sensorValue);

					ipmiHardwareSensorList.add(sensorName);
					ipmiHardwareSensorList.add(sensorStatus);
					ipmiHardwareSensorList.add(sensorValue);

					ipmiHardwareSensorMap.put("oidList", ipmiHardwareSensorList);

					categoryMap.put(category, ipmiHardwareSensorMap);
				}
				ipmiHwSensorOIDsMap.put("IPMI-" + deviceType, categoryMap);
			}

		}

		catch (Exception ex) {

			HardwareLogger.error("IPMIDBUtil :: getSensorOIDs : " + "Exception while getting Hardware Sensor OIDs : " + ex.getMessage(), ex);

		}

		return ipmiHwSensorOIDsMap;
	}

	/**
	 * Looks up the parameter id stored under the given units in a map from
	 * getHardwareCategoryParamMap. It returns -1 when the key is absent or the cast fails, since
	 * the exception is swallowed. For example, units "RPM" not present in the map give -1.
	 */
	public long getParameterID(String units, Map paramMap) {

		long paramID = -1;

		try {
			paramID = (long) paramMap.get(units);
		}

		catch (Exception e) {
		}

		return paramID;

	}

	/**
	 * Maps each category TYPE to a map of parameter UNITS to PARAMETERID, plus the category's own
	 * id stored under the key "categoryId" in the same map. The inner join leaves out categories
	 * that have no parameters. Returns null if the query or a cast fails.
	 */
	public static Map getHardwareCategoryParamMap() {
		Map categoryMap = new HashMap<>();
		try {

			Row row;
			String category;
			long categoryId;

			SelectQuery sq = new SelectQueryImpl(new Table("HardwareCategory"));

			sq.addSelectColumn(new Column("HardwareCategory", "*"));
			sq.addSelectColumn(new Column("HardwareParameter", "*"));

			sq.addJoin(new Join("HardwareCategory", "HardwareParameter", new String[] { "CATEGORYID" }, new String[] { "CATEGORYID" }, Join.INNER_JOIN));

			DataObject hardwareCategoryDo = DataAccess.get(sq);

			Iterator<Row> itr = hardwareCategoryDo.getRows("HardwareCategory");

			while (itr.hasNext()) {
				HashMap<String, Long> paramMap = new HashMap<>();
				row = itr.next();

				category = (String) row.get("TYPE");
				categoryId = (long) row.get("CATEGORYID");
				Iterator paramItr = hardwareCategoryDo.getRows("HardwareParameter", row);

				while (paramItr.hasNext()) {

					Row paramRow = (Row) paramItr.next();
					String param = paramRow.get("UNITS").toString();
					long paramId = (long) paramRow.get("PARAMETERID");
					paramMap.put(param, paramId);
				}
				// The "categoryId" entry shares the map with unit names, so a unit literally named
				// "categoryId" would be overwritten by it.
				paramMap.put("categoryId", categoryId);
				categoryMap.put(category, paramMap);
			}
			return categoryMap;
		}

		catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil " + "Exception while getting Hardware category details : " + ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Finds the MOID of the IPMI device that reports the given managed server by joining its
	 * IPMI_ID to IPMIToMOMapping. Returns -1 when the lookup throws; only the first mapping row is
	 * read.
	 */
	public Long getIPMIMoidFromManagedServer(long managedServerID) {

		DataObject msDO = null;
		Row msRow = null;
		Long moid = new Long(-1);
		boolean isEmpty = true;

		try {

			SelectQuery sel = new SelectQueryImpl(new Table("IPMIToMOMapping"));

			sel.addSelectColumn(new Column("IPMIToMOMapping", "*"));

			sel.addSelectColumn(new Column("IPMIManagedServers", "*"));

			sel.addJoin(new Join("IPMIToMOMapping", "IPMIManagedServers", new String[] { "IPMI_ID" }, new String[] { "IPMI_ID" }, Join.INNER_JOIN));

			Criteria crit = new Criteria(new Column("IPMIManagedServers", "ManagedServer_ID"), new Long(managedServerID), QueryConstants.EQUAL);

			sel.setCriteria(crit);

			msDO = DataAccess.get(sel);

			if (msDO != null) {

				msRow = msDO.getRow("IPMIToMOMapping");
				moid = (Long) msRow.get("IPMI_MOID");
				isEmpty = false;
			}

			if (isEmpty) {
				HardwareLogger.critical("IPMIDBUtil :: getIPMIMoidFromManagedServer : " + "DataSet is Empty for " + managedServerID);
			}
		}

		catch (Exception ex) {

			HardwareLogger.error("IPMIDBUtil :: getIPMIMoidFromManagedServer : " + "Exception while fetching IPMI DataSet " + managedServerID + " :" + ex.getMessage(), ex);
		}

		return moid;
	}

	/**
	 * Loads a managed server row with its object mapping and the mapped object's ManagedObject,
	 * TopoObject and Node rows. The left joins still return the server row when no object is
	 * mapped. Returns null when the query throws, even though the method declares Exception.
	 */
	public DataObject getIPMIManagedServersDO(Long serverID) throws Exception {

		try {
			SelectQuery sq = new SelectQueryImpl(new Table("IPMIManagedServers"));

			sq.addSelectColumn(new Column("IPMIManagedServers", "*"));
			sq.addSelectColumn(new Column("IPMIManagedServerMOMapping", "*"));
			sq.addSelectColumn(new Column("ManagedObject", "*"));
			sq.addSelectColumn(new Column("TopoObject", "*"));
			sq.addSelectColumn(new Column("Node", "*"));

			sq.addJoin(new Join("IPMIManagedServers", "IPMIManagedServerMOMapping", new String[] { "ManagedServer_ID" }, new String[] { "ManagedServer_ID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join("IPMIManagedServerMOMapping", "ManagedObject", new String[] { "MOID" }, new String[] { "MOID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join("ManagedObject", "TopoObject", new String[] { "NAME" }, new String[] { "NAME" }, Join.LEFT_JOIN));
			sq.addJoin(new Join("ManagedObject", "Node", new String[] { "NAME" }, new String[] { "NAME" }, Join.LEFT_JOIN));

			Criteria crit = new Criteria(new Column("IPMIManagedServers", "ManagedServer_ID"), (Object) serverID, QueryConstants.EQUAL);

			sq.setCriteria(crit);

			return DataAccess.get(sq);
		}

		catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: getIPMIManagedServersDO : " + "Exception while fetching Managing servers DataObject for " + serverID + " : " + ex.getMessage(),
					ex);
		}
		return null;
	}

	/**
	 * Maps a managed server to a managed object and marks the server monitored, but only when the
	 * server has no mapping yet; an existing mapping is logged and left untouched. The insert is
	 * forwarded when the role is 2, then IsMonitored is set true. Database exceptions propagate to
	 * the caller.
	 */
	public void insertManagedServerMOID(Long managedServerID, Long newMOID) throws Exception {

		Row row;
		SelectQuery sq = new SelectQueryImpl(new Table("IPMIManagedServerMOMapping"));

		sq.addSelectColumn(new Column("IPMIManagedServerMOMapping", "*"));

		Criteria crit = new Criteria(new Column("IPMIManagedServerMOMapping", "ManagedServer_ID"), (Object) managedServerID, QueryConstants.EQUAL);

		sq.setCriteria(crit);

		DataObject serverDo = DataAccess.get(sq);

		if (serverDo.isEmpty()) {
			row = new Row("IPMIManagedServerMOMapping");
			row.set("ManagedServer_ID", managedServerID);
			row.set("MOID", newMOID);
			serverDo.addRow(row);
			DataAccess.add(serverDo);
			if (NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendData(serverDo, 366);
			}
			changeMonState(managedServerID, Boolean.TRUE);
		} else {
			HardwareLogger.critical("IPMIDBUtil :: insertManagedServerMOID : " + "IPMIManagedServerMOMapping entry is already available for this managedServer - " + managedServerID);
		}

	}

	/**
	 * Sets IsMonitored for one managed server and forwards the same update when the role is 2;
	 * exceptions propagate, so callers that catch them decide whether the change counts.
	 */
	public void changeMonState(Long managedServerID, boolean state) throws Exception {

		UpdateQueryImpl updateQry = null;
		Criteria entCrit = null;

		updateQry = new UpdateQueryImpl("IPMIManagedServers");
		entCrit = new Criteria(new Column("IPMIManagedServers", "ManagedServer_ID"), (Object) managedServerID, QueryConstants.EQUAL);
		updateQry.setCriteria(entCrit);
		updateQry.setUpdateColumn("IsMonitored", state);

		DataAccess.update(updateQry);

		if (NmsUtil.getServerRole() == 2) {
			MonitorNotifier.sendUpdateQuery(updateQry, 366);
		}
	}

	/**
	 * Removes the object mapping of a managed server and returns true; returns false with a log
	 * entry when no mapping exists. Before deleting, if the mapped object is monitored or listed
	 * in hardwarePDs, its hardware polled-data time is reset to 0. After that,
	 * getManagedServerHWMappedDays reports -1 for it. The server is then marked not monitored.
	 */
	public boolean unMapEntity(Long managedServerID) throws Exception {
		boolean flag = Boolean.FALSE;
		SelectQuery sq = new SelectQueryImpl(new Table("IPMIManagedServerMOMapping"));

		sq.addSelectColumn(new Column("IPMIManagedServerMOMapping", "*"));

		Criteria crit = new Criteria(new Column("IPMIManagedServerMOMapping", "ManagedServer_ID"), (Object) managedServerID, QueryConstants.EQUAL);

		sq.setCriteria(crit);

		DataObject serverDo = DataAccess.get(sq);

		if (!serverDo.isEmpty()) {
			Row msRow = serverDo.getFirstRow("IPMIManagedServerMOMapping");
			Long msMoid = (Long) msRow.get("MOID");
			if (HardwareSensorUtil.isMonitored(msMoid) || HardwareSensorUtil.hardwarePDs.contains(msMoid)) {
				updateMappedTimeInHWPolleddata(msMoid, 0);
			}

			// The deleted row is built from the ManagedServer_ID alone, which serves as its key in
			// the loaded DataObject.
			Row row = new Row("IPMIManagedServerMOMapping");
			row.set("ManagedServer_ID", managedServerID);
			serverDo.deleteRow(row);
			DataAccess.update(serverDo);
			if (NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendData(serverDo, 366);
			}
			changeMonState(managedServerID, Boolean.FALSE);
			HardwareLogger.critical("IPMIDBUtil :: unMapEntity : " + "IPMI Managed Server (" + msMoid + ") is UnMapped - " + managedServerID);
			flag = Boolean.TRUE;
		} else {
			HardwareLogger.critical("IPMIDBUtil :: unMapEntity : " + "IPMIManagedServerMOMapping entry is not available for this managedServer - " + managedServerID);
		}
		return flag;

	}

	/**
	 * Looks up a node by IP address and returns a result map for the mapping screen. With no
	 * matching node, or on a query error, only "message" is set, holding the add-failed text plus
	 * the IP. With a match, "message" holds the already-mapped text, and "moName" and "moid" carry
	 * the first matching object's name and id as strings.
	 */
	public static Map<String, String> checkIfDevicePresentInOPM(String ipAddress) throws Exception {
		Map<String, String> resultMap = new HashMap<>(3);
		String returnString = NmsUtil.GetString("webclient.ipmonitoring.add.failed") + " : " + ipAddress;
		String moName = null;
		Long moid = new Long(-1);
		DataSet topoDS = null;
		Connection con = null;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TopoObject"));

			sq.addSelectColumn(new Column("ManagedObject", "*"));

			sq.addJoin(new Join("TopoObject", "ManagedObject", new String[] { "NAME" }, new String[] { "NAME" }, Join.INNER_JOIN));

			Criteria crit = new Criteria(new Column("TopoObject", "IPADDRESS"), ipAddress, QueryConstants.EQUAL).and(new Criteria(new Column("TopoObject", "ISNODE"), Boolean.TRUE, QueryConstants.EQUAL));

			sq.setCriteria(crit);

			con = rApi.getConnection();
			topoDS = rApi.executeQuery(sq, con);

			if (topoDS.next()) {
				moName = topoDS.getAsString("NAME");
				moid = topoDS.getAsLong("MOID");
			}

		} catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: checkIfDevicePresentInOPM : " + "Exception while checking if the Device is Already present in OPM while IPMI Mapping for " + ipAddress + " : " + ex.getMessage(),
					ex);
		}

		finally {
			IPMIUtil.getInstance().closeConnectionDataSet(topoDS, con);
		}

		if (moName == null) {
			resultMap.put("message", returnString);
		} else {
			returnString = MessageFormat.format(NmsUtil.GetString("webclient.device.ipmi.map.mapexist"), ipAddress);
			resultMap.put("message", returnString);
			resultMap.put("moName", moName);
			resultMap.put("moid", String.valueOf(moid.longValue()));
		}

		return resultMap;
	}

	/**
	 * Given a managed server's MOID, returns the name, display name and MOID of the IPMI device
	 * that reports it, under "moName", "displayName" and "ipmimoid". The selected ManagedObject
	 * columns come from the IPMI device side of the joins. The map is empty when no row matches or
	 * the query fails; only the first row is used.
	 */
	public Map<String, String> getIPMIFromManagedServerMOID(long moid) {

		Map<String, String> ipmiServer = new HashMap<>(4);
		DataSet msDS = null;
		Connection con = null;

		try {
			SelectQuery sq = new SelectQueryImpl(new Table("IPMIManagedServerMOMapping"));

			sq.addSelectColumn(new Column("ManagedObject", "*"));

			sq.addJoin(new Join("IPMIManagedServerMOMapping", "IPMIManagedServers", new String[] { "ManagedServer_ID" }, new String[] { "ManagedServer_ID" }, Join.LEFT_JOIN));
			sq.addJoin(new Join("IPMIManagedServers", "IPMIToMOMapping", new String[] { "IPMI_ID" }, new String[] { "IPMI_ID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("IPMIToMOMapping", "ManagedObject", new String[] { "IPMI_MOID" }, new String[] { "MOID" }, Join.INNER_JOIN));

			Criteria crit = new Criteria(new Column("IPMIManagedServerMOMapping", "MOID"), new Long(moid), QueryConstants.EQUAL);

			sq.setCriteria(crit);

			con = rApi.getConnection();
			msDS = rApi.executeQuery(sq, con);

			if (msDS.next()) {
				String moName = msDS.getAsString("NAME");
				String displayName = msDS.getAsString("DISPLAYNAME");
				String ipmimoid = msDS.getAsString("MOID");
				ipmiServer.put("moName", moName);
				ipmiServer.put("displayName", displayName);
				ipmiServer.put("ipmimoid", ipmimoid);
			}
		}

		catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: getIPMIFromManagedServerMOID : " + "Exception while fetching IPMI Map from ManagedServer MOID " + moid + " : " + ex.getMessage(),
					ex);
		}

		finally {
			IPMIUtil.getInstance().closeConnectionDataSet(msDS, con);
		}

		return ipmiServer;

	}

	/**
	 * For an IPMI device name, finds every managed server of that device whose mapped object has
	 * hardware component rows, and passes each object's MOID to IPMIUtil for handling. The call is
	 * made once per joined row, so an object with several component rows is passed once for each
	 * of them.
	 */
	public void updateIfManagedServerHasHardware(String moName) {

		DataSet msDS = null;
		Connection con = null;

		try {
			Long moid = getInstance().getMOIDFromDeviceCache(moName);
			SelectQuery sq = new SelectQueryImpl(new Table("IPMIToMOMapping"));

			sq.addSelectColumn(new Column("HardwareComponent", "MOID"));

			sq.addJoin(new Join("IPMIToMOMapping", "IPMIManagedServers", new String[] { "IPMI_ID" }, new String[] { "IPMI_ID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("IPMIManagedServers", "IPMIManagedServerMOMapping", new String[] { "ManagedServer_ID" }, new String[] { "ManagedServer_ID" },
					Join.INNER_JOIN));
			sq.addJoin(new Join("IPMIManagedServerMOMapping", "HardwareComponent", new String[] { "MOID" }, new String[] { "MOID" }, Join.INNER_JOIN));

			sq.setCriteria(new Criteria(new Column("IPMIToMOMapping", "IPMI_MOID"), moid, QueryConstants.EQUAL));

			con = rApi.getConnection();
			msDS = rApi.executeQuery(sq, con);

			while (msDS.next()) {
				Long hwmoid = msDS.getAsLong("MOID");
				IPMIUtil.getInstance().handleManagedServerHardwareDevice(hwmoid);
				HardwareLogger.critical("IPMIDBUtil :: updateIfManagedServerHasHardware : " + moName + " has Managed Server Hardware for " + hwmoid);
			}

		}

		catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: updateIfManagedServerHasHardware : " + "Exception while updating Managed Server Hardware monitoring for "
					+ "IPMI device - " + moName + " : " + ex.getMessage(), ex);
		}

		finally {
			IPMIUtil.getInstance().closeConnectionDataSet(msDS, con);
		}

	}

	/**
	 * Returns the whole days since the mapped time stored in LASTTIMEVALUE of the device's
	 * inactive hardware polled-data row. Days are truncated. For example, 2.9 days gives 2 and
	 * exactly 72 hours gives 3. A stored value of 0 or 1 gives -1, and no matching row or any
	 * error gives 0.
	 */
	public long getManagedServerHWMappedDays(Long moid) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		long mappedDays = 0;
		try {
			DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(moid);
			String agentName = dc.getName();
			// Matches rows by agent name with ACTIVE stored as the string "false", and either the
			// HWMON protocol or the 'virtual.vmware.hardware' OID. The update overload below uses
			// the same match, so the two stay paired.
			String query = "SELECT LASTTIMEVALUE FROM Polleddata WHERE AGENT = ? AND ACTIVE = ? AND (Protocol = 'HWMON' OR OID = 'virtual.vmware.hardware')";
			ps = ConnectionPool.getInstance().getPreparedStatement(query);
			ps.setString(1, agentName);
			ps.setString(2, "false");
			rs = ps.executeQuery();
			if (rs.next()) {
				long mappedTime = rs.getLong(1);
				long currentTime = System.currentTimeMillis();
				if (mappedTime > 1) {
					// Divides elapsed milliseconds by 86,400,000 (1000 × 60 × 60 × 24) to get
					// days.
					mappedDays = (currentTime - mappedTime) / (1000 * 60 * 60 * 24);
				}
				// no valid mapped time is stored
				else {
					mappedDays = -1;
				}
			}
		} catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: getManagedServerHWMappedDays : "
					+ "Error while fetching last mapped time for HW polled data of the device moid :: " + moid + " : " + ex.getMessage(), ex);
		}

		finally {
			IPMIDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}

		return mappedDays;

	}

	/**
	 * Resolves the device name from the cache by MOID and delegates to the name-based overload;
	 * this part sits outside any try, so a device missing from the cache throws to the caller.
	 */
	public void updateMappedTimeInHWPolleddata(Long moid, long mappedTime) {

		DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(moid);
		String agentName = dc.getName();
		updateMappedTimeInHWPolleddata(agentName, mappedTime);

	}

	/**
	 * Writes the given time into LASTTIMEVALUE of the agent's inactive hardware polled-data rows.
	 * Errors are logged and not rethrown, and the statement is closed in every case.
	 */
	public void updateMappedTimeInHWPolleddata(String agent, long mappedTime) {

		PreparedStatement ps = null;
		try {
			String query = "UPDATE Polleddata SET LASTTIMEVALUE = ? WHERE AGENT = ? AND ACTIVE = ? AND (Protocol = 'HWMON' OR OID = 'virtual.vmware.hardware')";
			ps = NmsUtil.relapi.getPreparedStatement(query);
			ps.setLong(1, mappedTime);
			ps.setString(2, agent);
			ps.setString(3, "false");
			NmsUtil.relapi.executeUpdate(ps);
			HardwareLogger.debug("IPMIDBUtil :: updateMappedTimeInHWPolleddata : " + "Updating Mapped Time for Hardware PolledData of IPMI Managed Server device - " + agent + " as "
					+ mappedTime);

		} catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: updateMappedTimeInHWPolleddata : " + "Error while updating mapped time in HW polled data of the device :: " + agent + " : "
					+ ex.getMessage(), ex);
		}

		finally {
			IPMIDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
		}

	}

	/**
	 * Lists every IPMI device with its object name, type and virtual type from OpManagerObject as
	 * string maps under "moName", "Type" and "vType". Devices without an OpManagerObject row are
	 * left out by the inner join. Returns what was read before any error.
	 */
	public List<HashMap> getIPMIDevicesDetails() {
		List<HashMap> ipmiDevicesList = new ArrayList<>();

		String sql = "SELECT mo.NAME, mo.TYPE, oo.VIRTUALTYPE from IPMIToMOMapping ipmo INNER JOIN ManagedObject mo ON ipmo.IPMI_MOID = mo.MOID INNER JOIN OpManagerObject oo ON mo.NAME=oo.NAME";
		ResultSet rs = null;
		PreparedStatement stmt = null;

		try {
			stmt = ConnectionPool.getInstance().getPreparedStatement(sql);
			rs = stmt.executeQuery();
			while (rs.next()) {
				HashMap<String, String> devDetailsMap = new HashMap<>();
				String moName = rs.getString(1);
				String type = rs.getString(2);
				String vType = rs.getString(3);
				devDetailsMap.put("moName", moName);
				devDetailsMap.put("Type", type);
				devDetailsMap.put("vType", vType);
				ipmiDevicesList.add(devDetailsMap);
			}
		}

		catch (Exception e) {
			HardwareLogger.error("IPMIDBUtil :: getIPMIDevicesDetails : " + "Exception while getting IPMI devices : " + e.getMessage(), e);
		}

		finally {
			try {
				if (rs != null) {
					closeResultSetAndPreparedStmt(rs, stmt);
				}
			} catch (Exception e) {
				HardwareLogger.error("IPMIDBUtil :: getIPMIDevicesDetails : " + "Exception while try to close result : " + e.getMessage(), e);
			}
		}

		return ipmiDevicesList;
	}

	/**
	 * Returns the device MOID owning the given sensors, taken from the first matching row. Sensors
	 * from several devices still yield just one MOID. Returns -1 when nothing matches or an id
	 * fails to parse.
	 */
	public Long getDeviceMOIDFromSensorID(String[] sensorIds) {

		DataSet moidDS = null;
		Connection con = null;
		Long[] numSensorIds = new Long[sensorIds.length];
		int i = 0;
		Long moid = new Long(-1);

		try {
			for (String id : sensorIds) {
				numSensorIds[i] = Long.parseLong(id);
				i++;
			}

			SelectQuery sq = new SelectQueryImpl(new Table("HardwareSensor"));

			sq.addSelectColumn(new Column("HardwareComponent", "MOID"));

			sq.addJoin(new Join("HardwareSensor", "HardwareComponent", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, Join.INNER_JOIN));

			sq.setCriteria(new Criteria(new Column("HardwareSensor", "SENSORID"), (Object) numSensorIds, QueryConstants.IN));

			con = rApi.getConnection();
			moidDS = rApi.executeQuery(sq, con);

			if (moidDS.next()) {
				moid = moidDS.getAsLong("MOID");
			}

		}

		catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: getDeviceMOIDFromSensorID : " + "Exception while fetching MOID from Sensor ID " + sensorIds + " - " + ex.getMessage(), ex);
		}

		finally {
			IPMIUtil.getInstance().closeConnectionDataSet(moidDS, con);
		}

		return moid;
	}

	/**
	 * Splits a comma-separated list of credential names and returns the CREDENTIALID of each
	 * matching CredentialManager row. Names are not trimmed, so "a, b" searches for "a" and " b".
	 * Returns null for a null argument or on error, and an empty list when nothing matches.
	 */
	public List getCredentialIdList(String credName) {
		DataObject dObj;
		try {

			if (credName == null) {
				return null;
			}

			String[] credArray = credName.split(",");
			SelectQuery sq = new SelectQueryImpl(new Table("CredentialManager"));

			sq.addSelectColumn(new Column("CredentialManager", "*"));

			Criteria crit = new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), (Object) credArray, QueryConstants.IN);
			sq.setCriteria(crit);

			dObj = DataAccess.get(sq);

			List credIdList = new ArrayList();
			Row credRow;
			if (dObj != null && !dObj.isEmpty()) {
				Iterator<Row> itr = dObj.getRows("CredentialManager");
				while (itr.hasNext()) {
					credRow = itr.next();
					long credId = (long) credRow.get("CREDENTIALID");
					credIdList.add(credId);
				}
			}
			return credIdList;
		}

		catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: getCredentialIdList : " + "Exception while fetching credential ID list for " + credName + " - " + ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Returns the display name of a device from the device cache, or from a bulk-operations lookup
	 * when the device is not cached. Returns null if the lookup throws.
	 */
	public String getDisplayNameFromDeviceCache(String device) {

		String dispName = null;

		try {
			DeviceCache dc = DeviceCacheHandler.getInstance().getDevice(device);

			if (dc != null) {
				dispName = dc.getDisplayName();
			}

			else {
				dispName = BulkOperationsUtil.getInstance().getDisplayName(device);
			}

		} catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: getDisplayNameFromDeviceCache : " + "Exception while fetching Display name from Device cache for " + device + " :" + ex.getMessage(),
					ex);
		}

		return dispName;

	}

	/**
	 * Shared by all instances and by the static checkIfDevicePresentInOPM; it stays null until the
	 * constructor assigns it.
	 */
	private static RelationalAPI rApi = null;

	/**
	 * Closes the result set and the statement in separate try blocks, so a failure closing the
	 * first still lets the second close; both failures are ignored and null arguments are skipped.
	 */
	public void closeResultSetAndPreparedStmt(ResultSet rs, PreparedStatement ps) {
		try {
			if (rs != null) {
				rs.close();
			}
		}

		catch (Exception e) {
		}

		try {
			if (ps != null) {
				ps.close();
			}
		}

		catch (Exception e) {
		}
	}

	/**
	 * Turns a comma-separated id string into the names of those sensors, in the order the database
	 * returns them. An id listed twice yields its name once. A non-numeric id leaves the list
	 * empty. A null argument throws, because the split happens outside the try.
	 */
	public List<String> getSensorNamesFromIDs(String sensorIds) {

		String[] sensorArr = sensorIds.split(",");
		List<String> sensorList = new ArrayList<>();
		Long[] numSensorIds = new Long[sensorArr.length];
		DataSet ds = null;
		Connection con = null;

		try {
			int i = 0;
			for (String id : sensorArr) {
				numSensorIds[i] = Long.parseLong(id);
				i++;
			}

			SelectQuery sq = new SelectQueryImpl(new Table("HardwareSensor"));

			sq.addSelectColumn(new Column("HardwareSensor", "SENSORNAME"));

			sq.setCriteria(new Criteria(new Column("HardwareSensor", "SENSORID"), (Object) numSensorIds, QueryConstants.IN));

			con = rApi.getConnection();
			ds = rApi.executeQuery(sq, con);

			while (ds.next()) {
				String sensorName = ds.getAsString("SENSORNAME");
				sensorList.add(sensorName);
			}

		}

		catch (Exception ex) {
			HardwareLogger.error("IPMIDBUtil :: getSensorNamesFromIDs : " + "Exception " + "while fetching sensor names - " + ex.getMessage(), ex);
		}

		finally {
			IPMIUtil.getInstance().closeConnectionDataSet(ds, con);
		}

		return sensorList;
	}
}
