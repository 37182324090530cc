package com.calvodex.opmanager.server.reportbuilder;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.handler.v2.DeviceV2ApiHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.ncm.client.report.CustomReportUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportBuilder {

	public ReportParams params;

	/**
	 * Builds traffic report data for each interface named in cusParams.devicelist. exportPdf picks
	 * the shape: "true" writes a PDF to the response, "false" returns only {"AllTrafficDetails":
	 * list}, anything else (null included) returns the full report map with "GraphDetails". Any
	 * exception is printed and an empty map is returned, so callers cannot tell a failure from an
	 * empty report.
	 */
	public Map getAllTrafficData(HttpServletResponse response,
			CustomReportParams cusParams, String exportPdf) {
		try {
			APIDBUtil dbUtil = new APIDBUtil();
			String intfList = cusParams.devicelist;
			List<String> interfaceList = Arrays.asList(intfList.split(","));
			String period = cusParams.timePeriod;
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm");
			Date startDate = null;
			Date endDate = null;

			HashMap intfMap = new HashMap();
			List<Properties> graphProperty = null;
			List<Long> intfMoid = new ArrayList<>();
			List<Map> interfacesTraffic = new ArrayList<>();

			// For a custom period the date and hour fields are joined into "yyyy-MM-dd HH:mm". For
			// example, startTime "2020-01-05" with startHour "7" becomes "2020-01-05 7:00". A
			// parse failure drops to the outer catch, and an empty map is returned.
			if ("custom".equalsIgnoreCase(period)) {
				String startDateTemp = cusParams.startTime;
				String endDateTemp = cusParams.endTime;
				startDateTemp = startDateTemp + " " + cusParams.startHour
						+ ":00";
				endDateTemp = endDateTemp + " " + cusParams.endHour + ":00";
				startDate = formatter.parse(startDateTemp);
				endDate = formatter.parse(endDateTemp);
			}

			Properties timeProps = APIUtil.getInstance().getTimeForGraph(
					period, startDate, endDate);

			// Names that TopoAPI cannot resolve are skipped quietly, so the report may hold fewer
			// interfaces than were requested. intfMap is keyed by moID, so the graph rows can be
			// matched back to their interface properties.
			for (Object intfName : interfaceList) {
				TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
				ManagedObject intfObj = tApi.getByName((String) intfName);
				if (intfObj == null) {
					continue;
				}

				Properties interfaceProps = ScheduleReportUtil.getInstance()
						.getInterfaceProps((String) intfName);

				interfaceProps.setProperty("interfaceName", (String) intfName);
				Long intfId = new Long(interfaceProps.getProperty("moID"));
				intfMoid.add(intfId);
				intfMap.put(intfId, interfaceProps);
				
			}

			String[] titles = new String[] { "InTraffic", "OutTraffic",
					"Total" };

			long startTime = Long.parseLong(timeProps.getProperty("startTime"));
			long endTime = Long.parseLong(timeProps.getProperty("endTime"));

			graphProperty = IntfTemplatesDBUtil
					.getInstance()
					.getTrafficGraphProperties(
							intfMoid,
							null,
							null,
							"round((INOCTETS*8*1000.0)/DELTATIME,2),round((OUTOCTETS*8*1000.0)/DELTATIME,2),round(((INOCTETS+OUTOCTETS)*8*1000.0)/DELTATIME,2)",
							titles, Long.parseLong(timeProps
									.getProperty("startTime")), Long
									.parseLong(timeProps.getProperty("endTime")),
							false, false,true);

			for (Properties graphData : graphProperty) {
				Long[] collectionTime = (Long[]) graphData
						.remove("CollectionTime");
				String unit = (String) graphData.remove("unit");
				List chartList = new ArrayList();
				List chartListPercentile = new ArrayList();
				ArrayList<Properties> consolidatedProps = new ArrayList<Properties>();
				ArrayList<String> seriesNames = new ArrayList<String>();
				ArrayList<String> seriesNamesPercentile = new ArrayList<String>();
				ArrayList<String> colourCodeList = new ArrayList<String>();

				// Only the three titles are iterated, so the "moid" check never matches any of
				// them.
				for (String seriesName : titles) {
					if (seriesName.equalsIgnoreCase("moid")) {
						continue;
					}
					seriesNames.add(seriesName);
					seriesNamesPercentile.add(seriesName + "-95th");
					Double[] valArr = (Double[]) graphData.get(seriesName);
					List<Double> dataList = Arrays.asList(valArr);
					int valArrSize = valArr.length;
					Map seriesMap = new HashMap();
					List seriesData = new ArrayList();
					for (int i = 0; i < valArrSize; i++) {

						Object[] xy = new Object[4];
						xy[0] = collectionTime[i];
						xy[1] = APIUtil.getInstance().getFormattedIfSpeed(unit,
								valArr[i]);
						xy[2] = OpManagerUtil.getInstance()
								.getFormattedIfSpeed(valArr[i].doubleValue());
						long timeinMS = Long.parseLong(String.valueOf(
								collectionTime[i]).trim());
						xy[3] = new PDFUtil().I18nDataAndTime(ReportUtil
								.getInstance().formatDefaultTime(timeinMS));
						
						seriesData.add(xy);
					}
					// The result of this call is not used here.
					IntfDataTableHandler.getInstance()
							.selectLastingTableForReports(startTime, endTime,
									false, false,true);

					// The return value is discarded; the same lookup is repeated as an argument to
					// getMinMaxAvgValues.
					dbUtil.getInterfaceSpeed((Long) graphData.get("moid"));

					Properties consolidatedValues = null;
					Map allTrafficReport = new HashMap();
					allTrafficReport.put("reportName", "AllTraffic");
					consolidatedValues = dbUtil.getMinMaxAvgValues(seriesName,
							valArr, "interface", dbUtil
									.getInterfaceSpeed((Long) graphData
											.get("moid")), allTrafficReport);
					try {

						String min = (String) consolidatedValues.remove("min");
						String max = (String) consolidatedValues.remove("max");
						if (min != null && max != null) {
							// Collection times are found by locating the min and max values in the
							// raw series with indexOf, so on repeated values the first occurrence
							// wins. If the parsed number does not equal any element exactly,
							// indexOf returns -1 and the array access throws; the catch below logs
							// it and the series simply has no min or max time.
							consolidatedValues.setProperty("minCollectionTime",
									String
											.valueOf(collectionTime[dataList
													.indexOf(Double
															.parseDouble(min))]));
							consolidatedValues.setProperty("maxCollectionTime",
									String
											.valueOf(collectionTime[dataList
													.indexOf(Double
															.parseDouble(max))]));
						}
					} catch (Exception e) {
						DefaultLogger.INTF_DEBUG
								.printErr(
										Level.INFO,
										"Exception occured when setting min-max values",
										e);
					}

					consolidatedValues.setProperty("seriesName", seriesName);
					consolidatedValues.setProperty("legendType",
							"intfGraph");
					consolidatedProps.add(consolidatedValues);
					seriesMap.put("seriesname", seriesName);
					seriesMap
							.put("xyTitles", Arrays.asList(new String[] {
									NmsUtil.GetString("webclient.devices.intftypes.time"),
									NmsUtil.GetString("webclient.devices.intfgraph.traffic") }));
					seriesMap.put("data", seriesData);
					chartList.add(seriesMap);
					if (!seriesData.isEmpty()) {
						Map series95 = new HashMap();
						List percentileSeries = new ArrayList();
						// Here 95thpercRawVal must be present and numeric in the values from
						// getMinMaxAvgValues, or parsing throws and the whole report falls into
						// the outer catch.
						double percentileVal = Double
								.parseDouble(consolidatedValues
										.getProperty("95thpercRawVal"));
						double formattedValue = APIUtil.getInstance()
								.getFormattedIfSpeed(unit, percentileVal);
						String valueWithUnit = OpManagerUtil.getInstance()
								.getFormattedIfSpeed(percentileVal);
						consolidatedValues.setProperty("95thpercVal",
								formattedValue + "");
						// The 95th percentile is drawn as a flat line with only two points, at the
						// first and last collection times, both carrying the same value. This is
						// why it only runs when seriesData is non-empty: index 0 and valArrSize -
						// 1 would not exist otherwise.
						percentileSeries.add(new Object[] {
								collectionTime[0], formattedValue,
								valueWithUnit });
						percentileSeries.add(new Object[] {
								collectionTime[valArrSize - 1], formattedValue,
								valueWithUnit });
						series95.put("seriesname", seriesName + "-95th");
						series95
								.put("xyTitles",
										Arrays.asList(new String[] {
												NmsUtil.GetString("webclient.devices.intftypes.time"),
												NmsUtil.GetString("webclient.devices.intfgraph.traffic") }));
						series95.put("data", percentileSeries);
						chartListPercentile.add(series95);
					}
				}
				// Percentile series come after all the raw series, and seriesNames is extended in
				// the same order, so chart entries and names line up one-to-one.
				chartList.addAll(chartListPercentile);
				seriesNames.addAll(seriesNamesPercentile);
				LinkedHashMap toRet = new LinkedHashMap();
				Map displayTable = new HashMap();
				
				// If this property lookup returns null, every display-table line below throws a
				// NullPointerException.
				Properties intfProps = (Properties) intfMap.get(graphData
						.get("moid"));
				displayTable.put(NmsUtil.GetString("webclient.devices.details.parentname"), intfProps
						.getProperty("name"));
				displayTable.put(NmsUtil.GetString("webclient.devices.details.ifname"), intfProps
						.getProperty("IfName"));
				displayTable.put(NmsUtil.GetString("webclient.devices.details.circuitid"), intfProps
						.getProperty("CircuitID"));
				displayTable.put(NmsUtil.GetString("webclient.map.actions.ifindex"), intfProps
						.getProperty("IfIndex"));
				displayTable.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), intfProps
						.getProperty("IfDesc"));
				displayTable.put(NmsUtil.GetString("webclient.devices.details.ifalias"), intfProps
						.getProperty("IfAlias"));
				toRet.put("interfaceDetails", displayTable);
				toRet.put("consolidatedValues", consolidatedProps);
				toRet.put("suffix", unit);
				toRet.put("repType", 9);
				toRet.put("seriesNames", seriesNames);

				if ("true".equals(exportPdf)) {
					toRet.put("xyTitles", Arrays.asList(new String[] {
							NmsUtil.GetString("webclient.devices.intftypes.time"),
							NmsUtil.GetString("webclient.devices.intfgraph.traffic") }));
					toRet.put("graphData", chartList);
					toRet.put("policyName", "AllTrafficPolicy");
					toRet.put("InterfaceDisplayName", intfProps.getProperty("intfDisplayName")
							+ "("
							+ displayTable.get(NmsUtil.GetString("webclient.devices.details.parentname"))
							+ ")");
					interfacesTraffic.add(toRet);

				} else if ("false".equals(exportPdf)) {

					toRet.put("xyTitles", Arrays.asList(new String[] {
							NmsUtil.GetString("webclient.devices.intftypes.time"),
							NmsUtil.GetString("webclient.devices.intfgraph.traffic") }));
					toRet.put("graphData", chartList);
					toRet.put("policyName", "AllTrafficPolicy");
					toRet.put("InterfaceDisplayName", intfProps.getProperty("intfDisplayName")
							+ "("
							+ displayTable.get(NmsUtil.GetString("webclient.devices.details.parentname"))
							+ ")");

					interfacesTraffic.add(toRet);
				} else {
					toRet.put("bwChartData", chartList);
					toRet.put("InterfaceName", intfProps.getProperty("interfaceName"));
					toRet.put("deviceName", intfProps.getProperty("interfaceName"));
					toRet.put("InterfaceDisplayName", intfProps.getProperty("intfDisplayName")
							+ "("
							+ displayTable.get(NmsUtil.GetString("webclient.devices.details.parentname"))
							+ ")");
					toRet.put("name", intfProps.getProperty("name"));
					toRet.put("CircuitID", intfProps.getProperty("CircuitID"));
					toRet.put("InSpeed", intfProps
							.getProperty("InSpeed"));
					toRet.put("OutSpeed", intfProps
							.getProperty("OutSpeed"));
					toRet.put("IfName", intfProps.getProperty("IfName"));
					toRet.put("IfIndex", intfProps.getProperty("IfIndex"));
					toRet.put("IfDesc", intfProps.getProperty("IfDesc"));
					toRet.put("IfAlias", intfProps.getProperty("IfAlias"));
					interfacesTraffic.add(toRet);
				}
			}

			// The PDF branch uses period as the label unless the period is custom, where a
			// start/end label is built instead. After the export, execution still falls through
			// and builds returnObj.
			if ("true".equals(exportPdf)) {
				String periodLabel = null;
				if ("custom".equalsIgnoreCase(period)) {
					periodLabel = cusParams.startTime + " :"
							+ cusParams.startHour + " - " + cusParams.endTime
							+ " :" + cusParams.endHour;
					new DeviceV2ApiHandler().exportIntfTrafficPdf(
							interfacesTraffic, response, period, periodLabel,
							"Alltraffic");
				} else {
					periodLabel = period;
					new DeviceV2ApiHandler().exportIntfTrafficPdf(
							interfacesTraffic, response, period, periodLabel,
							"Alltraffic");
				}
			} else if ("false".equals(exportPdf)) {
				Map intf = new HashMap();
				intf.put("AllTrafficDetails", interfacesTraffic);
				return intf;

			}
			Map returnObj = new HashMap();
			// cusParams.monitorList must not be null here, because split is called on it directly,
			// unlike in getintfTableData and getintfData.
			returnObj
					.put("devicesList", Arrays.asList(cusParams.devicelist.split(",")));
			returnObj
					.put("monitorsList", Arrays.asList(cusParams.monitorList.split(",")));
			returnObj.put("tableType", cusParams.tableType);
			returnObj.put("view", cusParams.view);
			returnObj.put("ReportName", cusParams.reportName);
			returnObj.put("timekey", NmsUtil.GetString(cusParams.timePeriod));
			returnObj.put("typeName", "customInterface");
			returnObj.put("graphType", cusParams.graphType);

			if ("custom".equals(cusParams.timePeriod)
					&& cusParams.startTime != null && cusParams.endTime != null) {
				// Custom dates are rewritten from yyyy-MM-dd to dd/MM/yyyy for display. For
				// example, "2020-01-05" with hour 7 becomes "05/01/2020 7:00". A date with fewer
				// than three dash-separated parts throws an index error.
				String[] startTimeArray = cusParams.startTime.split("-");
				String startTimeTemp = startTimeArray[2] + "/"
						+ startTimeArray[1] + "/" + startTimeArray[0] + " "
						+ cusParams.startHour + ":00";
				String[] endTimeArray = cusParams.endTime.split("-");
				String endTimeTemp = endTimeArray[2] + "/" + endTimeArray[1]
						+ "/" + endTimeArray[0] + " " + cusParams.endHour
						+ ":00";
				returnObj.put("TimePeriod", "[" + startTimeTemp + " - "
						+ endTimeTemp + "]");
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Last 12 hours")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.last12hrs"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Last month")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.lastmonth"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Last 24 hours")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.last24hrs"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Today")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.devices.graph.Today"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Yesterday")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.yesterday"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("This Week")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.topN.thisweek"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Last week")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.lastweek"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("This month")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.thismonth"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Last 7 days")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.last7days"));
			} else if (com.adventnet.me.opmanager.server.reports.CustomReportUtil.TIMEPERIOD_NAMES.get(
					cusParams.timePeriod).equals("Last 30 days")) {
				returnObj.put("TimePeriod", NmsUtil.GetString("webclient.reports.timeframe.last30days"));
			}

			returnObj.put("GraphDetails", interfacesTraffic);
			return returnObj;
		} catch (Exception e) {
			e.printStackTrace();
			return new HashMap();
		}
	}

	
	
	/**
	 * The monitor list stays null when cusParams.monitorList is null. Otherwise it becomes a
	 * mutable copy of the comma-split values.
	 */
	public Map getintfTableData(CustomReportParams cusParams) {
		List monitorsList = null;
		String monList = cusParams.monitorList;
		if (monList != null) {
			monitorsList = new ArrayList<String>(Arrays.asList(monList
					.split(",")));
		}

		return getintfTableData(cusParams.devicelist, cusParams.timePeriod,
				cusParams.startTime, cusParams.startHour, cusParams.endTime,
				cusParams.endHour, monitorsList, cusParams.tabletypetoView);
	}
	
	public Map getintfTableData(HttpServletRequest request,
			List monitorsList, String viewType) {
		// Builds params from the request first, then passes the raw request parameters on to the
		// main overload.
		buildReportParams(request);
		return getintfTableData(request.getParameter("deviceList"), request
				.getParameter("timePeriod"), request.getParameter("startDate"),
				request.getParameter("startHour"), request
						.getParameter("endDate"), request
						.getParameter("endHour"), monitorsList, viewType);
	}
	


	
	public Map getintfData(CustomReportParams cusParams) {
		List monitorsList = null;
		String monList = cusParams.monitorList;
		if (monList != null) {
			monitorsList = new ArrayList<String>(Arrays.asList(monList
					.split(",")));
		}
		return getintfData(cusParams.timePeriod, cusParams.startTime,
				cusParams.startHour, cusParams.endTime, cusParams.endHour,
				cusParams.devicelist, monitorsList, new ArrayList());
	}
	
	
	/**
	 * A null paramsNew reuses the params already set on this instance. If params was never set,
	 * this throws a NullPointerException. The time fields are turned into strings with + "", so a
	 * null field becomes the text "null".
	 */
	public Map getintfData(ReportParams paramsNew, String selectedInterfaces,
			List monitorsList, List suffix) {
		if (paramsNew != null) {
			this.params = paramsNew;
		}

		return getintfData(params.time.timePeriod, params.time.startTime + "",
				params.time.startHour + "", params.time.endTime + "",
				params.time.endHour + "", selectedInterfaces, monitorsList,
				suffix);
	}

	public Map getintfData(HttpServletRequest request, List monitorsList) {
		return getintfData(request.getParameter("timePeriod"), request
				.getParameter("startDate"), request.getParameter("startHour"),
				request.getParameter("endDate"), request
						.getParameter("endHour"), request
						.getParameter("deviceList"), monitorsList,
				new ArrayList());
	}

	
}
