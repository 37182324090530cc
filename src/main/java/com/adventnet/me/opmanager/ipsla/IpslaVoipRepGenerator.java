/*
 * Builds the VoIP sections of the IP SLA reports. The top call-path lists run one query each
 * through the shared queryGen. getTop5CallPaths and getTop5Locations pivot MOS category rows into
 * per-probe or per-source time scales over a default "0" series, using the inherited executeQuery.
 * generateToolTipForMOSScale then turns each tooltip map into one comma-joined string. Finally the
 * averaged QoS metrics or location counts are merged in by id.
 */
package com.adventnet.me.opmanager.ipsla;

import com.adventnet.me.opmanager.server.availability.TimeObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IpslaVoipRepGenerator extends IpslaReportsGenerator {

	/**
	 * Created once when the class loads; some methods below use their own local from the same
	 * getInstance call.
	 */
	static IpslaQueryGenerator queryGen = IpslaQueryGenerator.getInstance();


	public static List getTop5CallPathsByJitter(TimeObject timeObj, String srcName) {
		Map pathsByJitterQry = queryGen.getTopCallPathsByJitter(timeObj, srcName);
		IPSLADBUtil dbUtil = IPSLADBUtil.getInstance();
		List topPathsByJitter = dbUtil.executeQuery(pathsByJitterQry);

		return topPathsByJitter;
	}

	public static List getTop5CallPathsByPacketLoss(TimeObject timeObj, String srcName) {
		Map pathsByPktLossQry = queryGen.getTopCallPathsByPacketLoss(timeObj, srcName);
		IPSLADBUtil dbUtil = IPSLADBUtil.getInstance();
		List topPathsByPktLoss = dbUtil.executeQuery(pathsByPktLossQry);
		return topPathsByPktLoss;
	}

	public static List getTop5CallPathsByMOS(TimeObject timeObj, String srcName) {
		Map pathsByMOSQry = queryGen.getTopCallPathsByMOS(timeObj, srcName);
		IPSLADBUtil dbUtil = IPSLADBUtil.getInstance();
		List topPathsByMOS = dbUtil.executeQuery(pathsByMOSQry);
		return topPathsByMOS;
	}

	public static List getTop5CallPathsByLatency(TimeObject timeObj, String srcName) {
		Map pathsByLatencyQry = queryGen.getTopCallPathsByLatency(timeObj, srcName);
		IPSLADBUtil dbUtil = IPSLADBUtil.getInstance();
		List topPathsByLatency = dbUtil.executeQuery(pathsByLatencyQry);
		return topPathsByLatency;
	}

	/**
	 * Pivots MOS rows by PROBE_ID, with CATEGORY filling the time slots and mosAvg as the tooltip
	 * value; empty slots stay "0" and read "Not Monitored". Each probe's detail map then takes
	 * every column of its averaged QoS row, which overwrites keys of the same name.
	 */
	public static Map getTop5CallPaths(String sourceId, TimeObject timeObj, String srcName) {
		IpslaQueryGenerator queryGen = IpslaQueryGenerator.getInstance();
		Map map = queryGen.getMOSScaleData(sourceId, timeObj);
		Map avgVoipQosQry = queryGen.getAvgVoipQoSMetrics(timeObj, srcName);
		String defaultCategory = "0";
		Map dummyDataMap = getDummyDataMap(timeObj, defaultCategory);
		Map callPathMOSScale = executeQuery(map, "PROBE_ID", timeObj, "displayDate", 
				"CATEGORY", "mosAvg", dummyDataMap);
		generateToolTipForMOSScale(callPathMOSScale);
		Map avgVoipQos = executeQuery(avgVoipQosQry, "PROBE_ID");
		Iterator iterator = callPathMOSScale.keySet().iterator();

		while(iterator.hasNext()) {
			String probeId = (String) iterator.next();
			Map dataMap = (Map) callPathMOSScale.get(probeId);

			if(!avgVoipQos.isEmpty()) {
				dataMap.putAll((Map)avgVoipQos.get(probeId));
			}
		}

		return callPathMOSScale;
	}

	/**
	 * Walks locations in the order of the MOS-average query and joins the bad-path counts (default
	 * "0") and MOS time scales by SOURCE_ID. Each listed source must also appear in mosDataMap,
	 * because props is dereferenced.
	 */
	public static List getTop5Locations(TimeObject timeObj, String srcName) {
		Map mosAvgData = getTop5LocationsByMOSAvg(timeObj, srcName);
		Map numBadPathData = getTopLocationsByBadPaths(timeObj, srcName);

		Map mosDataMap = getLocationMOSScaleData(timeObj, srcName);
		List list = new ArrayList();

		Iterator iterator = mosAvgData.keySet().iterator();
		while(iterator.hasNext()) {
			Map locationProps = new HashMap();
			String sourceId = (String)iterator.next();
			Map sourceProps = (Map)mosAvgData.get(sourceId);
			Map numBadPathProps = (Map)numBadPathData.get(sourceId);
			String sourceName = sourceProps.get("SOURCENAME") + "";
			String totalCallPaths = sourceProps.get("totalCallPaths") + "";
			String numBadCallPaths = "0";

			if(numBadPathProps != null) {
				numBadCallPaths = numBadPathProps.get("numBadCallPaths") + "";
			}

			Map props = (Map) mosDataMap.get(sourceId);
			// The PROBEID column must be a Long, or the cast fails.
			locationProps.put("PROBEID",(Long)sourceProps.get("PROBEID"));
			locationProps.put("SOURCE_ID", sourceId);
			locationProps.put("SOURCENAME", sourceName);
			locationProps.put("totalCallPaths", totalCallPaths);
			locationProps.put("numBadCallPaths",numBadCallPaths);
			locationProps.put("timeScale", props.get("timeScale"));
			locationProps.put("tooltip", props.get("tooltip"));
			// The key is renamed from secondaryTimeScale to secTimeScale for callers.
			locationProps.put("secTimeScale", props.get("secondaryTimeScale"));

			list.add(locationProps);
		}
		return list;
	}

	public static Map getLocationMOSScaleData(TimeObject timeObj, String srcName) {
		IpslaQueryGenerator queryGen = IpslaQueryGenerator.getInstance();
		Map map = queryGen.getMOSForAllSourceRouters(timeObj, null, srcName);
		String defaultCategory = "0";
		Map dummyDataMap = getDummyDataMap(timeObj, defaultCategory);
		IPSLADBUtil dbUtil = IPSLADBUtil.getInstance();
		List list = dbUtil.executeQuery(map);
		// Pivots by SOURCE_ID with minMOS as the tooltip value, over a "0" default per label.
		Map dataMap = executeQuery(list, "SOURCE_ID", timeObj, "displayDate", "CATEGORY", "minMOS", dummyDataMap);
		generateToolTipForMOSScale(dataMap);
		return dataMap;
	}

	public static Map getTopLocationsByBadPaths(TimeObject timeObj, String srcName) {
		IpslaQueryGenerator queryGen = IpslaQueryGenerator.getInstance();
		Map map = queryGen.getTopLocationsByBadPath(timeObj, srcName);

		return executeQuery(map, "SOURCE_ID");
	}

	public static Map getTop5LocationsByMOSAvg(TimeObject timeObj, String srcName) {
		IpslaQueryGenerator queryGen = IpslaQueryGenerator.getInstance();
		Map map = queryGen.getTop5LocationsByMOSAvg(timeObj, srcName);
		return executeQuery(map, "SOURCE_ID");
	}


	/**
	 * For each entry, turns the tooltip map into one string: every timeScale label, in order,
	 * becomes text from its category code and MOS value, and the texts are joined with ",". After
	 * this the "tooltip" entry is a String, not a Map.
	 */
	private static void generateToolTipForMOSScale(Map dataMap) {
		Iterator iterator = dataMap.keySet().iterator();

		while(iterator.hasNext()) {

			String key = (String) iterator.next();
			Map details = (Map) dataMap.get(key);
			Map timeScale = (Map) details.get("timeScale");
			Map tooltip = (Map) details.get("tooltip");
			Map tooltipLH = new LinkedHashMap();

			Iterator time = timeScale.keySet().iterator();

			while(time.hasNext()) {

				String timeStr = (String) time.next();
				String category = (String) timeScale.get(timeStr);
				String value = (String) tooltip.get(timeStr);
				String str = getTooltip(category,  value);
				tooltipLH.put(timeStr, str);
			}

			String tooltipStr = getValuesAsString(tooltipLH, ",");
			details.put("tooltip", tooltipStr);
		}
	}

	/**
	 * Codes "1", "2" and "3" give Good, Fair and Poor plus the MOS value, for example "2" with
	 * "3.1" gives "Fair ( MOS :3.1  )". Code "0" gives "Not Monitored" alone. Any other code gives
	 * "Not Monitored" followed by the MOS value.
	 */
	private static 	String getTooltip(String status, String val) {
		String prefix = "";

		if(status.equals("1")) {
			prefix = "Good";
		} else if(status.equals("2")) {
			prefix = "Fair";
		} else if(status.equals("3")) {
			prefix = "Poor";
		} else {
			prefix = "Not Monitored";
		}

		if(!status.equals("0")) {
			return prefix + " ( MOS :" + val + "  )";
		}
		return prefix;
	}

	/**
	 * Maps each label from startTime to endTime inclusive to defaultVal. Labels that repeat, such
	 * as "HH" over more than a day, collapse into one entry at their first position.
	 */
	private static Map getDummyDataMap(TimeObject timeObject, Object defaultVal) {
		Map toRet = new LinkedHashMap();
		Timestamp stTime =  timeObject.startTime;
		Timestamp endTime =  timeObject.endTime;
		int field = timeObject.getInt("timeUnit");
		int delta = 1;
		SimpleDateFormat df = new SimpleDateFormat(timeObject.timeFormat);
		List timeList = new ArrayList();
		Calendar roll = Calendar.getInstance();
		roll.setTime(stTime);
		Date rollDate = roll.getTime();

		while(rollDate.compareTo(endTime) <= 0) {
			Date time = roll.getTime();
			String label = df.format(time);
			roll.add(field, delta);
			rollDate = roll.getTime();
			toRet.put(label, defaultVal);
		}
		return toRet;
	}

	private static String getValuesAsString(Map map, String delim) {
		Object[] arr = map.values().toArray();
		return getArrayAsString(arr, delim);
	}

	private static String getArrayAsString(Object[] arr, String delim) {
		return getArrayAsString(arr, null, delim);
	}

	/**
	 * Joins the items with delim between them and no trailing delim, with prefix before each item.
	 * Example: [a, b] with "," gives "a,b"; an empty array gives "".
	 */
	private static String getArrayAsString(Object[] arr, String prefix , String delim) {
		if(prefix == null) {
			prefix = "";
		}

		String toRet = "";
		int size = arr.length;

		for(int j = 0; j < size; j++) {

			if(j + 1 == size) {
				toRet = toRet + prefix + arr[j] ;
			} else {
				toRet = toRet + prefix + arr[j] + delim;
			}
		}

		return toRet;

	}
}
