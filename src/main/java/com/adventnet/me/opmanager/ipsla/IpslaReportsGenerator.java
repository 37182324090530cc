/*
 * Builds IP SLA report data from query results run through IPSLADBUtil. It keys rows by an id
 * column, pivots time-series rows into per-source timeScale and tooltip maps over a default run of
 * time labels, and turns availability rows into chart data held under "WidgetData". getTimeObject
 * resolves a period into a TimeObject and sets its unit to minutes for spans of 12 hours or less.
 * The label builders step a Calendar from startTime to endTime by that unit. So every TimeObject
 * passed in needs startTime, endTime, timeFormat and an int "timeUnit".
 */
package com.adventnet.me.opmanager.ipsla;

import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.nms.util.NmsUtil;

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
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IpslaReportsGenerator {

	/**
	 * Keys each row by the string form of its primaryKey value, in query order; a later row with
	 * the same key replaces the earlier one, and a missing key column gives the key "null".
	 */
	public static Map executeQuery(Map map, String primaryKey) {
		Map toRet = null;
		IPSLADBUtil dbUtil = IPSLADBUtil.getInstance();
		List list = dbUtil.executeQuery(map);
		int size =  list.size();
		toRet = new LinkedHashMap();

		for (int i=0; i < size; i++) {
			Map props = (Map) list.get(i);
			String sourceId = props.get(primaryKey)+"";

			toRet.put(sourceId, props);
		}

		return toRet;
	}

	public static Map executeQuery(Map map, String primaryKey, TimeObject timeObj, String timeCol, String valueCol, String tooltipCol, Map defaultData) {
		IPSLADBUtil dbUtil = IPSLADBUtil.getInstance();
		List list = dbUtil.executeQuery(map);

		return executeQuery(list, primaryKey, timeObj, timeCol, valueCol, tooltipCol, defaultData);
	}

	/**
	 * Groups rows by primaryKey, with the first row of each source kept as its detail map. Each
	 * row adds timeLabel -> value to timeScale and timeLabel -> tooltipVal to tooltip. Each map is
	 * then rebuilt as a copy of defaultData overlaid with the real values. Example: defaultData
	 * {10:"0",11:"0",12:"0"} and one row for probe 5 at label 11 with value "2" gives timeScale
	 * {10:"0",11:"2",12:"0"}. Tooltips also fall back to the defaultData values, because
	 * defaultTooltip is a copy of defaultData.
	 */
	public static Map executeQuery(List list, String primaryKey, TimeObject timeObj, String timeCol, String valueCol, String tooltipCol, Map defaultData) {
		int size =  list.size();
		Map defaultTooltip = new LinkedHashMap();
		defaultTooltip.putAll(defaultData);
		Map toRet = new LinkedHashMap();

		for (int i=0; i < size; i++) {
			Map props = (Map) list.get(i);
			// remove() strips the four pivot columns from the row itself, so the stored detail map
			// keeps only the other columns; those other columns in later rows of the same source
			// are dropped.
			String sourceId = props.remove(primaryKey)+"";
			String timeLabel  = props.remove(timeCol)+"";
			String value  = props.remove(valueCol)+"";
			String tooltipVal  = props.remove(tooltipCol)+"";
			Map timeScale = null;
			Map toolTipScale = null;

			if (!toRet.containsKey(sourceId)) {
				timeScale = new HashMap();
				toolTipScale = new HashMap();
				props.put("timeScale", timeScale);
				props.put("tooltip", toolTipScale);
				toRet.put(sourceId, props);
			}
			else {
				timeScale = (Map) ((Map)toRet.get(sourceId)).get("timeScale");
				toolTipScale = (Map) ((Map)toRet.get(sourceId)).get("tooltip");
			}

			timeScale.put(timeLabel, value);
			toolTipScale.put(timeLabel, tooltipVal);

		}

		List secondaryTimeScale = getSecondaryTimeLabel(timeObj);
		Iterator iterator = toRet.keySet().iterator();

		while(iterator.hasNext()) {
			String key = (String) iterator.next();
			Map details = (Map) toRet.get(key);
			Map timeScale = (Map) details.get("timeScale");
			Map tooltip = (Map) details.get("tooltip");

			Map tempDefaultData = new LinkedHashMap();
			tempDefaultData.putAll(defaultData);
			Map tempDefaultTip = new LinkedHashMap();
			tempDefaultTip.putAll(defaultTooltip);

			// Defaults go in first so the LinkedHashMap keeps the default label order; a real
			// label missing from defaultData is appended after them.
			tempDefaultData.putAll(timeScale);
			tempDefaultTip.putAll(tooltip);

			details.put("timeScale", tempDefaultData);
			details.put("tooltip", tempDefaultTip);
			// The same label list instance is attached to every source.
			details.put("secondaryTimeScale", secondaryTimeScale);
		}

		return toRet;
	}

	/**
	 * Emits one label per step from startTime to endTime inclusive, in the coarser format chosen
	 * below. Example: an hourly unit over a 3-hour span gives 4 labels, and all of them read the
	 * same "dd MMM yy" day when the span stays within one day.
	 */
	public static List getSecondaryTimeLabel(TimeObject timeObject) {
		List list = new ArrayList();
		Timestamp stTime =  timeObject.startTime;
		Timestamp endTime =  timeObject.endTime;
		int field = timeObject.getInt("timeUnit");
		int delta = 1;
		String secondaryFormat = getSecondaryTimeLabel(timeObject.timeFormat);
		SimpleDateFormat df  = new SimpleDateFormat(secondaryFormat);
		List timeList = new ArrayList();
		Calendar roll = Calendar.getInstance();
		roll.setTime(stTime);
		Date rollDate = roll.getTime();

		while(rollDate.compareTo(endTime) <= 0) {
			Date time = roll.getTime();
			String label = df.format(time);
			list.add(label);
			roll.add(field, delta);
			rollDate = roll.getTime();
		}

		return list;
	}

	/**
	 * Maps the main label format to a coarser one: "EEE" to "dd MMM yy", "dd" to "MMM yyyy", "MMM"
	 * to "yyyy", and anything else to "dd MMM yy". A null format becomes "HH", which lands in that
	 * last case.
	 */
	private static String getSecondaryTimeLabel(String timeFormat ) {
		String subTimeFormat = "";

		if(timeFormat == null) {
			timeFormat = "HH";
		}
		if(timeFormat.equals("EEE") ) {
			subTimeFormat = "dd MMM yy";
		} else if(timeFormat.equals("dd")) {
			subTimeFormat = "MMM yyyy";
		} else if(timeFormat.equals("MMM")) {
			subTimeFormat = "yyyy";
		} else {
			subTimeFormat = "dd MMM yy";
		}
		return subTimeFormat;
	}



	public static TimeObject getTimeObject(TimeObject customPeriodObj) {
		// Passes the fixed period code "23" together with the custom period object.
		return getTimeObject("23", customPeriodObj);
	}

	public static TimeObject getTimeObject(String period) {
		return getTimeObject(period, null);
	}

	public static TimeObject getTimeObject(String period, TimeObject customPeriodObj) {

		// A null or empty period falls back to code "16" before AvailRepGenerator resolves it.
		if(period == null || period.equals("")) {
			period = "16";
		}

		TimeObject timeObj = AvailRepGenerator.getTimeObject(period, customPeriodObj);
		timeObj = updateTimeUnit(timeObj);
		return timeObj;
	}

	private static TimeObject updateTimeUnit(TimeObject timeObj) {

		Timestamp startDate = timeObj.startTime;
		Timestamp endDate = timeObj.endTime;
		// 3600*12*1000 is 43,200,000 and fits in an int. A 6-hour span (21,600,000 ms) switches to
		// Calendar.MINUTE. A 24-hour span keeps whatever unit AvailRepGenerator set.
		long timeDiff  = endDate.getTime() - startDate.getTime();
		long msecsIn12Hrs = 3600*12*1000;

		// Periods of up to 12 hours are plotted per minute
		if (timeDiff <= msecsIn12Hrs) {
			timeObj.put("timeUnit",  Calendar.MINUTE);
		}

		return timeObj;
	}

	/**
	 * Appends the value to the list under key and creates the list on first use, so repeated keys
	 * collect samples for getAverageValue.
	 */
	private static void updateSeriesValues(double value, String key, HashMap valMap) {

		ArrayList dataList = (ArrayList)valMap.get(key);
		if (dataList == null) {
			dataList = new ArrayList();
			valMap.put(key, dataList);
		}
		dataList.add(new Double(value));
	}

	/**
	 * Arithmetic mean of the samples, for example [90, 100] gives 95. An empty list returns 0
	 * instead of dividing by zero.
	 */
	private static double getAverageValue(ArrayList val) {
		double avgVal = 0D;
		int size =  val.size();
		for (int i = 0; i < size; i++) {
			avgVal = avgVal + ((Double)(val.get(i))).doubleValue();
		}
		avgVal = (size > 0) ? (avgVal/size) : avgVal;
		return avgVal;
	}

	/**
	 * Collects row values into four series maps keyed by displayDate, then builds a skeleton where
	 * "Not Monitored" is 100 and the other series are 0 at every label. Each skeleton point whose
	 * label has samples is then replaced by their mean. Labels with data therefore show the
	 * averaged values and Not Monitored 0, and labels without data stay fully Not Monitored.
	 */
	public static Properties fetchIpslaAvgAvailabilityGraph(HttpServletRequest request, TimeObject timeObj, String srcName) {
		String[] seriesNames = new String[] {
				"Availability","Unavailable","Not Monitored", "OverThresholds" };
		String[] seriesNamesI18N = new String[] {
				"webclient.ipsla.allnodes.availability","webclient.ipsla.reports.unavailable", "webclient.reports.tags.notmonitored", "webclient.reports.tags.overthreshold"};
		ArrayList xyTitles = new ArrayList();
		xyTitles.add(NmsUtil.GetString("NFAWidget.Time"));
		xyTitles.add(NmsUtil.GetString("webclient.availreport.chartlabel.availability"));
		HashMap dataMap = new HashMap();
		dataMap.put("xyTitles", xyTitles);
		List list = fetchAvgAvailability(timeObj, srcName);
		int size =  list.size();
		Map props = null;

		String availability = "";
		String overThreshold = "";
		String errors = "";
		String time = "";
		String linkPattern = "";
		int timeUnit = timeObj.getInt("timeUnit");
		HashMap seriesValMap = new HashMap();
		HashMap seriesI18NMap = new HashMap();
		Double minVal = new Double(0);
		Double maxVal = new Double(100);

		for(int i =0; i< seriesNames.length; i++) {
			seriesValMap.put(seriesNames[i], new HashMap());
			seriesI18NMap.put(seriesNames[i], NmsUtil.GetString(seriesNamesI18N[i]));
		}

		for (int i=0; i < size; i++) {
			props =(Map) list.get(i);

			availability = props.get("availability")+"";
			overThreshold = props.get("overThreshold")+"";
			errors = props.get("errors")+"";
			// displayDate must equal a label built from timeObj.timeFormat, or its samples never
			// land on a chart point.
			time = (String)props.get("displayDate");

			// A missing column becomes the string "null", which Double.parseDouble rejects with
			// NumberFormatException.
			updateSeriesValues((Double.parseDouble(availability)), time, (HashMap)seriesValMap.get("Availability"));
			updateSeriesValues((Double.parseDouble(overThreshold)), time, (HashMap)seriesValMap.get("OverThresholds"));
			updateSeriesValues((Double.parseDouble(errors)), time, (HashMap)seriesValMap.get("Unavailable"));
			// Recording 0 for Not Monitored at each label that has data replaces the skeleton's
			// 100 there.
			updateSeriesValues((Double.parseDouble(minVal.toString())), time, (HashMap)seriesValMap.get("Not Monitored"));
		}

		ArrayList seriesdataList = getDummyDataMapForChart(timeObj, seriesNames, minVal, maxVal, "Not Monitored");

		for(int i = 0; i < seriesdataList.size(); i++) {
			HashMap chartData = (HashMap)seriesdataList.get(i);
			String seriesName = (String)chartData.get("seriesname");
			HashMap seriesDataMap = (HashMap)seriesValMap.get(seriesName) ;
			ArrayList dataList = (ArrayList)chartData.get("data");

			for(int j = 0; j  <  dataList.size(); j++ ) {
				ArrayList val = (ArrayList) dataList.get(j);
				String timeLabel = (String) val.get(0);
				ArrayList serValList = (ArrayList)seriesDataMap.get(timeLabel);

				if(serValList != null) {
					double v = getAverageValue(serValList);
					// Autoboxes the mean into a Double in place of the min/max placeholder.
					val.set(1, v);
				}
			}
			// The display name is set only after the lookup, because seriesValMap is keyed by the
			// untranslated names.
			chartData.put("seriesname", (String) seriesI18NMap.get(seriesName));
		}
		dataMap.put("chartData", seriesdataList);

		Properties toRet = new Properties();
		toRet.put("WidgetData", dataMap);
		return toRet;

	}

	/**
	 * For each category, builds a list of [label, value] pairs from startTime to endTime
	 * inclusive, stepping by timeUnit; defCtg gets maxVal and the others get minVal. Example:
	 * start 10:00, end 12:00 with an hourly unit gives points 10, 11 and 12 in every series.
	 */
	public static ArrayList getDummyDataMapForChart(TimeObject timeObject, String[] categories, Object minVal, Object maxVal, String defCtg) {
		Timestamp stTime =  timeObject.startTime;
		Timestamp endTime =  timeObject.endTime;
		int field = timeObject.getInt("timeUnit");
		int delta = 1;
		SimpleDateFormat df = new SimpleDateFormat(timeObject.timeFormat);
		ArrayList toRet = new ArrayList();
		Calendar roll = Calendar.getInstance();
		roll.setTime(stTime);
		Date rollDate = null;

		for(int i = 0 ; i < categories.length ; i++) {
			HashMap chartData = new HashMap();
			boolean isMaxValCtgy = defCtg.equals(categories[i]);
			chartData.put("seriesname", categories[i]);
			ArrayList data = new ArrayList();
			chartData.put("data", data);

			// The Calendar is reset per category so every series gets the same labels.
			roll = Calendar.getInstance();
			roll.setTime(stTime);
			rollDate = roll.getTime();

			while(rollDate.compareTo(endTime) <= 0) {
				ArrayList dataVal = null;
				Date time = roll.getTime();
				String label = df.format(time);
				// The label is formatted before the Calendar advances, so the first point is at
				// startTime itself.
				roll.add(field, delta);
				rollDate = roll.getTime();
				dataVal =  new ArrayList();
				dataVal.add(label);

				if(isMaxValCtgy) {
					dataVal.add(maxVal);
				} else {
					dataVal.add(minVal);
				}

				data.add(dataVal);
			}

			toRet.add(chartData);
		}

		return toRet;
	}



	public static List fetchAvgAvailability(TimeObject timeObj) {
		return fetchAvgAvailability(timeObj, null);
	}

	public static List fetchAvgAvailability(TimeObject timeObj, String srcName) {
		Map map = IpslaQueryGenerator.getInstance().getAvgAvailability(timeObj, srcName);
		List list = IPSLADBUtil.executeQuery(map);
		return list;

	}

	/**
	 * Plots each device's first availability and error value as category points, with "Not
	 * Monitored" fixed at 0. A null result list counts as zero rows. Device order follows HashMap
	 * iteration, not query order.
	 */
	public static Properties fetchTop10LeastAvailabilityGraph(HttpServletRequest request, TimeObject timeObj, String srcName) {

		Timestamp stTime =  timeObj.startTime;
		Timestamp endTime =  timeObj.endTime;
		// Clears xAxisLabel on the caller's TimeObject itself, not on a copy.
		timeObj.xAxisLabel = null;
		List list = fetchTop10NotReachableDevices(timeObj, srcName);
		int size =  (list != null) ?list.size() : 0;
		String[] seriesNames = new String[] {
				"Availability","Unavailable","Not Monitored"};
		String[] seriesNamesI18N = new String[] {
				"webclient.ipsla.allnodes.availability","webclient.ipsla.reports.unavailable", "webclient.reports.tags.notmonitored"};
		Double minVal = new Double(0);
		Double maxVal = new Double(100);
		HashMap seriesValMap = new HashMap();
		HashMap seriesI18NMap = new HashMap();
		Map props = null;

		for(int i =0; i< seriesNames.length; i++) {
			seriesValMap.put(seriesNames[i], new HashMap());
			seriesI18NMap.put(seriesNames[i], NmsUtil.GetString(seriesNamesI18N[i]));
		}

		String availability = "";
		String errors = "";
		String probeId = "";
		String device = "";
		String collName = "";
		HashMap valMap = new HashMap();

		for (int j=0; j < size; j++) {
			props =(Map) list.get(j);

			availability = props.get("Availability")+"";
			errors = props.get("Errors")+"";
			probeId = props.get("PROBE_ID")+ "";
			device = (String) props.get("TARGETNAME");
			collName = (String) props.get("COLLECTORNAME");

			// Devices are keyed as the target name plus the first 8 characters of the collector
			// name, so two rows that share both collapse into one point.
			device = device + "(" + IPSLAUtil.trimString(collName, 8)+ " ) ";

			updateSeriesValues((Double.parseDouble(availability)), device, (HashMap)seriesValMap.get("Availability"));
			updateSeriesValues((Double.parseDouble(errors)), device, (HashMap)seriesValMap.get("Unavailable"));
			updateSeriesValues((Double.parseDouble(minVal.toString())), device, (HashMap)seriesValMap.get("Not Monitored"));
		}

		ArrayList xyTitles = new ArrayList();
		xyTitles.add(NmsUtil.GetString("NFAWidget.devices"));
		xyTitles.add(NmsUtil.GetString("webclient.availreport.chartlabel.distribution"));
		Map dataMap = new LinkedHashMap();
		dataMap.put("xyTitles", xyTitles);

		ArrayList chartDataList = new ArrayList();

		for(int i = 0; i < seriesNames.length; i++) {
			String seriesName = seriesNames[i];
			HashMap valMap1 = (HashMap)seriesValMap.get(seriesName);
			Iterator itr = valMap1.keySet().iterator();
			ArrayList seriesVals = new ArrayList();

			while(itr.hasNext()) {
				String keyVal = (String)itr.next();
				ArrayList vallist = (ArrayList)valMap1.get(keyVal) ;

				ArrayList val = new ArrayList();
				val.add(keyVal);
				// Only the first sample per device is used; later duplicates are ignored.
				val.add(vallist.get(0));
				seriesVals.add(val);
			}

			HashMap chartDatamap = new HashMap();
			chartDatamap.put("seriesname", (String) seriesI18NMap.get(seriesName));
			chartDatamap.put("data", seriesVals);
			chartDataList.add(chartDatamap);
		}

		dataMap.put("chartData", chartDataList);

		Properties toRet = new Properties();
		toRet.put("WidgetData", dataMap);
		return toRet;
	}


	public static List fetchTop10NotReachableDevices(TimeObject timeObj, String srcName) {

		Map map = IpslaQueryGenerator.getInstance().getTop10NotReachableDevices(timeObj, srcName);
		List list = IPSLADBUtil.executeQuery(map);
		return list;
	}


	/**
	 * Stores the TimeObject's subTitle under "timeValue", creating the map when null is passed.
	 */
	public static Map getWidgetInfo(TimeObject timeObj, Map widgetInfo) {
		if(widgetInfo == null) {
			widgetInfo = new HashMap();
		}
		widgetInfo.put("timeValue", timeObj.subTitle);
		return widgetInfo;
	}
}
