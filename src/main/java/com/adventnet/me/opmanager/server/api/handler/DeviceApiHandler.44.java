package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler {

	/**
	 * Runs two passes over the same selectedGraphs entries. The first adds polls for graphs a
	 * datastore does not have yet; the second saves thresholds for each entry. Most failures only
	 * set errMsg, and the single response is sent at the end.
	 */
	public void applyAndOverwriteVEntMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

		String graphDataStr = request.getParameter("selectedGraphs");
		List errList = new ArrayList();
		String message = "Successfully modified the Graphs";
		String errMsg = null;
		boolean failed = false;
		String numericType = "1";

		if (request.getParameter("numericType") != null && request.getParameter("numericType").equals("3")) {
			numericType = "3";
		}
		try {
			JSONArray graphDataJSON = new JSONArray(graphDataStr);
			JSONObject[] graphDetailsList = new JSONObject[graphDataJSON.length()];
			List<String> esxBasedDefPDList = new ArrayList<String>();
			esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpace");
			esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpacePercentage");
			// Each entry has its own catch, so one bad entry does not stop the rest. errMsg keeps
			// only the last failure's text.
			for (int k = 0; k < graphDetailsList.length; k++) {
				try {
					graphDetailsList[k] = graphDataJSON.getJSONObject(k);
					String entityMOName = (String) graphDetailsList[k].get("name");
					String isEsx = (String) graphDetailsList[k].get("isEsx");
					TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
					ManagedObject obj = tApi.getByName(entityMOName);
					if (obj != null) {
						ArrayList newMonitors = new ArrayList();
						List newGraphDetails = new ArrayList();
						Map InMemoryGraphProps = new LinkedHashMap();
						// A missing selectedMonitors parameter or a non-numeric id throws here and
						// is caught by the per-entry handler.
						String[] selectedMonitors = request.getParameter("selectedMonitors").split(",");
						Long[] selMonitors = new Long[selectedMonitors.length];
						int len = selectedMonitors.length;
						for (int i = 0; i < len; i++) {
							selMonitors[i] = Long.valueOf(selectedMonitors[i]);
						}
						List graphDetails = dbUtil.getGraphDetails(selMonitors);
						Properties monitors = dbUtil.getGraphIDSAssociatedWithAgent(entityMOName);

						for (Iterator itr = graphDetails.iterator(); itr.hasNext();) {
							Properties graphProp = (Properties) itr.next();
							String graphId = (graphProp.get(GraphConstants.GRAPHID)).toString();
							String graphName = (graphProp.get(GraphConstants.GRAPHNAME)).toString();
							String graphType = (graphProp.get(GraphConstants.GRAPHTYPENAME)).toString();
							// Keys of monitors are Longs, so the id is boxed to compare. Only
							// graphs not yet associated with the agent are considered.
							if (!monitors.containsKey(new Long(graphId))) {
								newMonitors.add(graphId);
								// ESX hosted entities only get the datastore free space graphs
								if (isEsx.equalsIgnoreCase("true")) {
									if (esxBasedDefPDList.contains(graphName)) {
										newGraphDetails.add(graphProp);
									}
								} else {
									newGraphDetails.add(graphProp);
								}
							}
						}

						int size = newGraphDetails.size();
						PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");

						for (int i = 0; i < size; i++) {
							Properties graphProp = (Properties) newGraphDetails.get(i);
							String graphName = (graphProp.get(GraphConstants.GRAPHNAME)).toString();
							String graphType = (graphProp.get(GraphConstants.GRAPHTYPENAME)).toString();
							String provider = "";
							String eMOType = obj.getType();
							// Only VMware-Datastore entities get polls. Any other type sets
							// errMsg, so the response is an error even though pass two still saves
							// thresholds.
							if (eMOType.equalsIgnoreCase("VMware-Datastore")) {
								graphProp.setProperty("VendorName", "Vmware");
								graphProp.setProperty("community", "Datastore");
								String reportServer = VMwareUtil.getvCenterMONameForEntity(obj.getMoID());
								// Without a vCenter reporting server no poll is added, and this
								// counts as an error.
								if (reportServer != null && !reportServer.isEmpty()) {
									graphProp.setProperty("reportServer", reportServer);
									PolledData pd = new PolledData();
									pd.setParentObj(entityMOName);
									pd.setName(graphName);
									pd.setGraphID(graphProp.get("GRAPHID").toString());
									pd.setPolicyName(graphName);
									pd.setAgent(entityMOName);
									pd.setDnsName(entityMOName);
									pd.setReportingServer((String) graphProp.get("reportServer"));
									pd.setOid((String) graphProp.get("oid"));

									pd.setActive(true);
									pd.setProtocol("VIWebService");
									// The interval is parsed as a long and then narrowed to int.
									// Values outside the int range wrap.
									Long timeInterval = Long.parseLong((graphProp.get("interval")).toString());
									int period = timeInterval.intValue();
									pd.setPeriod(period);
									pd.setCommunity((String) graphProp.get("community"));
									pd.setNumericType(Integer.parseInt(numericType));
									// A failed addPoll is only printed. It does not set errMsg, so
									// the response can still report success.
									try {
										pollAPI.addPoll(pd);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								} else {
									errMsg = NmsUtil.GetString("webclient.devices.graphs.error.unknown");
								}
							} else {
								errMsg = NmsUtil.GetString("webclient.devices.graphs.error.unknown");
							}
						}
					}
				} catch (Exception e) {
					errMsg = NmsUtil.GetString("webclient.api.opmanager.ipsla.internalservererror");
					e.printStackTrace();
				}
			}

			// Second pass: the entries are read again from graphDataJSON.
			int inputLen = graphDetailsList.length;
			for (int i = 0; i < inputLen; i++) {
				graphDetailsList[i] = graphDataJSON.getJSONObject(i);
				String sSave = (String) graphDetailsList[i].get("isGraphNeeded");
				String policyName = (String) graphDetailsList[i].get("policyName");
				String deviceName = (String) graphDetailsList[i].get("name");
				String graphName = (String) graphDetailsList[i].get("graphName");
				String yaxisText = (String) graphDetailsList[i].get("yaxisText");
				if (deviceName == null) {
					errList.add("name");
				}
				if (policyName == null) {
					errList.add("policyName");
				}
				// This adds isGraphNeeded only when the field is absent.
				if (sSave == null && !Boolean.parseBoolean(sSave)) {
					errList.add("isGraphNeeded");
				}
				// graphs and beanProps are parallel. Request parameter beanProps[j] is stored
				// under property graphs[j], so both arrays must keep the same length and order.
				final String[] graphs = {"THRESHOLDNAME", "type", "interval", "FAILURETHRESHOLD", "timeAvg"};
				final String[] beanProps = {"thresholdName", "type", "interval", "failureThreshold", "timeAvg"};

				// These parameters come from the request, not the entry, so every entry gets the
				// same values.
				for (int k = 0; k < beanProps.length; k++) {
					if (request.getParameter(beanProps[k]) == null) {
						errList.add(beanProps[k]);
					}
				}
				// Returning here does not undo thresholds already saved for earlier entries.
				if (!errList.isEmpty()) {
					params.resp.prop.put("params", util.getListAsString(errList));
					params.resp.sendResponse(response, getResponseData(params.resp, 5003));
					return;
				}
				Properties p = new Properties();
				p.setProperty("deviceName", deviceName);
				p.setProperty("policyName", policyName);
				p.setProperty("name", graphName);
				p.setProperty("sSave", sSave);
				p.put("checkNumeric", "true");
				p.put("YAXISTEXT", yaxisText);
				p.put("numericType", numericType);
				String fieldExceeds = "";
				Set<Properties> thresholdSet = new HashSet<Properties>();
				for (OpmCommonUtil.Severity severity : OpmCommonUtil.Severity.values()) {
					// REARM contributes no threshold entry. Only the length of its clear message
					// is checked, and only when both rearm values are present.
					if (severity == OpmCommonUtil.Severity.REARM) {

						if ((request.getParameter("rearmValue") != null) && (request.getParameter("rearmTextValue") != null)) {
							if ((request.getParameter("clrMessage") != null) && (request.getParameter("clrMessage").length() > 250)) {
								fieldExceeds += "clrMessage, ";
							}
						}

					} else {
						String sevInLowCase = severity.toString().toLowerCase();

						// && binds tighter than ||. A severity counts when either its value or its
						// text value is non-blank.
						if ((request.getParameter(sevInLowCase + "ThresholdValue") != null) && !request.getParameter(sevInLowCase + "ThresholdValue").toString().trim().equals("") || (request.getParameter(sevInLowCase + "ThresholdTextValue") != null) && !request.getParameter(sevInLowCase + "ThresholdTextValue").toString().trim().equals("")) {

							thresholdSet.add(APIUtil.getInstance().getThresholdPropertyForSeverity(severity, request));

							if ((request.getParameter(sevInLowCase + "Message") != null) && (request.getParameter(sevInLowCase + "Message").length() > 250)) {
								fieldExceeds += sevInLowCase + "Message, ";
							}
						}
					}
				}

				// The substring drops the trailing ", ". For example, "xMessage, clrMessage, "
				// becomes "xMessage, clrMessage". The limit reported is 250.
				if (!"".equals(fieldExceeds)) {
					params.resp.sendResponse(response, params.resp.getErrorResponse(5008, MessageFormat.format(NmsUtil.GetString("webclient.admin.url.name.length"), fieldExceeds.substring(0, fieldExceeds.length() - 2), Integer.valueOf(250))));
					return;
				}

				// With no severity supplied, the graph is saved with thresholds disabled.
				if (thresholdSet.isEmpty()) {
					p.put("THRESHOLDENABLED", "false");
				} else {
					p.put("thresholdSet", thresholdSet);
					p.put("THRESHOLDENABLED", "true");
				}
				for (int j = 0; j < graphs.length; j++) {
					String str = graphs[j];
					p.setProperty(str, request.getParameter(beanProps[j]));
				}
				message = util.saveMonitorThreshold(p);
				// A null result counts as a failure. Only the first failure sets errMsg, and later
				// entries are still processed.
				if (message == null) {
					OpManagerLogger.printLog(4, "DeviceApiHandler:: Threshold details configuring failed for DataStore" + deviceName + " graph Name :" + policyName);
					if (!failed) {
						failed = true;
						errMsg = NmsUtil.GetString("webclient.vimonitor.threshold.update.failure");
					}
				}
			}
		} catch (Exception e) {
			// A null or malformed selectedGraphs fails parsing and lands here.
			errMsg = NmsUtil.GetString("webclient.vimonitor.threshold.update.failure");
			e.printStackTrace();
		}
		// An errMsg from either pass overrides message, which holds the result of the last save.
		if (errMsg != null) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errMsg));
		} else {
			params.resp.sendResponse(response, params.resp.generateResponse(message));
		}
	}

	public void listVDataStoresForBulkConfig(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing probeID or customerFilterID becomes -1. A non-numeric value throws out of the
		// method.
		long probeID = request.getParameter("probeID") == null ? -1 : Long.valueOf(request.getParameter("probeID"));
		long customerID = request.getParameter("customerFilterID") == null ? -1 : Long.valueOf(request.getParameter("customerFilterID"));
		params.resp.sendResponse(response, util.listToJSON(VMwareUtil.getInstance().listVmDataStores(probeID, customerID)));
	}

	/**
	 * Builds a chart report from the JSON and downloads it. Failures are only printed, and nothing
	 * is written to the response.
	 */
	private void exportMonitorSnapshotPdf(String json, HttpServletResponse response, String monitorInfo) {
		String data = json;
		CustomReportParams cs = new CustomReportParams();
		cs.reportName = NmsUtil.GetString("webclient.devices.snapshot.availstat");
		cs.tabletypetoView = "monitorSnapshotDetails";
		cs.policyName = null;
		cs.inventorysnapType = null;
		cs.tableview = monitorInfo;
		cs.moduleTypeForExport = "9";
		try {
			CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance().generateZChart(new JSONObject(data), null, cs), response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void generateMonitorAvailabilityXLS(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) {
		String param[] = {"elementID", "instance", "deviceName", "monitorName"};
		// Missing parameters are answered with 5003 and empty ones with 5006, in that order.
		List errList = util.getMissingParams(request, param);

		if (!errList.isEmpty()) {
			params.resp.prop.put("params", util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		List emptyList = util.getEmptyParams(request, param);
		if (!emptyList.isEmpty()) {
			params.resp.prop.put("params", util.getListAsString(emptyList));
			params.resp.sendResponse(response, getResponseData(params.resp, 5006));
			return;
		}
		String elementID = request.getParameter("elementID");
		String instance = request.getParameter("instance");
		String deviceName = request.getParameter("deviceName");
		String outagePeriod = request.getParameter("period");
		String monitorName = request.getParameter("monitorName");
		outagePeriod = outagePeriod == null ? "Today" : outagePeriod;

		// Availability and outage history are fetched before the custom-date check. A "custom"
		// request without dates is rejected only after these lookups.
		Map availProps = AvailRepGenerator.getInstance().getAvailPercent(Long.parseLong(elementID), request, null, null, null);
		Map outageHistoryMap = APIUtil.getInstance().getAvailabilityOutageHistory(deviceName, instance, outagePeriod, request);
		LinkedList stateHistoryProps = (LinkedList) outageHistoryMap.get("stateHistoryProps");
		TimeObject tObj = (TimeObject) outageHistoryMap.get("timeObject");
		if ("custom".equalsIgnoreCase(outagePeriod)) {
			String[] parameter = {"startDate", "endDate"};
			errList = util.getMissingParams(request, parameter);
			if (!errList.isEmpty()) {
				params.resp.prop.put("params", util.getListAsString(errList));
				params.resp.sendResponse(response, getResponseData(params.resp, 5003));
				return;
			}
			emptyList = util.getEmptyParams(request, parameter);
			if (!emptyList.isEmpty()) {
				params.resp.prop.put("params", util.getListAsString(emptyList));
				params.resp.sendResponse(response, getResponseData(params.resp, 5006));
				return;
			}
			tObj.subTitle = NmsUtil.GetString("webclient.reports.timeframe.custom");
		} else {
			tObj.subTitle = tObj.shortTimeLabel;
		}

		try {
			XLUtil xl = new XLUtil();
			// The millisecond timestamp keeps export file names apart unless two exports start in
			// the same millisecond.
			String fName = "Availability_Report_" + System.currentTimeMillis() + ".xls";
			String fileName = NmsUtil.AIM_ROOT + "temp" + File.separator + fName;
			AvailRepGenerator.getInstance().generateAvailXLS(deviceName, availProps, stateHistoryProps, "false", null, tObj, NmsUtil.GetString("webclient.devices.snapshot.availstat") + " - " + monitorName, fileName);
			XLUtil.saveFile(fileName, fName, response, "application/vnd.ms-excel");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns one series per status. Each series holds one [label, value] pair per period. period
	 * and timeObj are parallel, as are status and displayStatus. A null elementID yields an empty
	 * list.
	 */
	public List getMonitorsAvailabilityGraphData(Long elementID) {
		List finalList = new ArrayList();
		Properties data = null;
		TimeObject tObj = null;
		AvailRepGenerator repGen = AvailRepGenerator.getInstance();
		Properties availDataProp = new Properties();
		if (elementID != null) {
			String[] period = {"twelvehours", "Today", "twfourhours", "Yesterday", "thisweek", "Last_7_Days", "lastweek", "thismonth", "Last_30_Days", "Last_Month"};
			String[] timeObj = {NmsUtil.GetString("webclient.reports.timeframe.last12hrs"), NmsUtil.GetString("webclient.reports.timeframe.today"), NmsUtil.GetString("webclient.reports.timeframe.last24hrs"), NmsUtil.GetString("webclient.reports.timeframe.yesterday"), NmsUtil.GetString("webclient.reports.timeframe.thisweek"), NmsUtil.GetString("webclient.reports.timeframe.last7days"), NmsUtil.GetString("webclient.reports.timeframe.lastweek"), NmsUtil.GetString("webclient.reports.timeframe.thismonth"), NmsUtil.GetString("webclient.reports.timeframe.last30days"), NmsUtil.GetString("webclient.reports.timeframe.lastmonth")};
			for (int i = 0; i < period.length; i++) {
				tObj = dbUtil.constructAvailTimeQuery(period[i], null);
				data = repGen.getAvailData(elementID, tObj);
				availDataProp.put(period[i], data);
			}
			String[] status = new String[] {"Up", "On Maintenance", "Dependent Unavailable", "On Hold", "Down", "Not Monitored", "Parent Down"};
			String[] displayStatus = {NmsUtil.GetString("webclient.widget.up"), NmsUtil.GetString("webclient.reports.tags.Onmaintenance"), NmsUtil.GetString("webclient.reports.tags.dependentUnavailable"), NmsUtil.GetString("webclient.devices.intftypes.onhold"), NmsUtil.GetString("webclient.widget.down"), NmsUtil.GetString("webclient.reports.tags.notmonitored"), NmsUtil.GetString("webclient.reports.tags.parentdown")};
			for (int i = 0; i < status.length; i++) {
				List dataList = new ArrayList();
				for (int j = 0; j < period.length; j++) {
					Object[] arr = new Object[2];
					arr[0] = timeObj[j];
					arr[1] = ((Properties) availDataProp.get(period[j])).get(status[i]);
					// A status absent from a period counts as 0, so every series has all ten
					// points.
					if (arr[1] == null) {
						arr[1] = 0;
					}
					dataList.add(arr);
				}
				// LinkedHashMap keeps seriesname ahead of data in the output.
				Map seriesMap = new LinkedHashMap();
				seriesMap.put("seriesname", displayStatus[i]);
				seriesMap.put("data", dataList);
				finalList.add(seriesMap);
			}
		}
		return finalList;
	}

	public void getDeviceDetailsForType(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String type = request.getParameter("type");
		if ((type == null) || type.trim().equals("")) {
			params.resp.prop.put("params", "type");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		// "Unknown" is accepted even though no device package exists for it.
		if (!DevicePackageHandler.getInstance().doesDevPackExist(type.trim(), true) && !type.equalsIgnoreCase("Unknown")) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), "DeviceType")));
			return;
		}
		Map deviceDetails = new HashMap();
		// "Unknown" is answered with fixed category and vendor values instead of a package lookup.
		if (type.equalsIgnoreCase("Unknown")) {
			deviceDetails.put("category", "Unknown");
			deviceDetails.put("vendor", "Unknown");
			params.resp.sendResponse(response, util.mapToJSON(deviceDetails));
			return;
		}
		deviceDetails = DevicePackageHandler.getInstance().getCategoryAndVendor(type);
		params.resp.sendResponse(response, util.mapToJSON(deviceDetails));
		return;
	}

	public void listSNMPDevicesForCentral(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		List snmpDeviceList = dbUtil.getSNMPDeviceListForCentral();
		params.resp.sendResponse(response, util.listToJSON(snmpDeviceList));
	}
}
