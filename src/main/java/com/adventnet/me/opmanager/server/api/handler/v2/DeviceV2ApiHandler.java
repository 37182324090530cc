/*
 * Serves version-2 device API requests: graphs, device lists, report-builder data, application (AD
 * and Exchange) monitor and service views, at-a-glance and interface bandwidth or traffic reports,
 * Xen pool, virtual-machine task, SDN endpoint and tenant queries, and bulk status-poll protocol
 * changes. Each public handler reads request parameters and checks them in order: missing gives
 * 5003, blank gives 5006, unknown or bad gives 5009, and getResponseData turns each code into a
 * message. It then resolves the device through this.util or this.dbUtil, inherited from
 * DeviceApiHandler, delegates to a singleton helper and writes one JSON reply through
 * params.resp.sendResponse. Spreadsheet exports are written under NmsUtil.AIM_ROOT's temp folder
 * and streamed by saveFile, while PDF exports go through CustomReportUtil. Poll-protocol updates
 * split device names into batches of 50 and run each batch on its own thread after the reply is
 * sent.
 */
package com.adventnet.me.opmanager.server.api.handler.v2;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.exchange.ConfigureExchangeMonitors;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.exchange.ExchangeUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIResponse;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.handler.DeviceApiHandler;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.report.AtAGlanceReportImpl;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.PDFUtil;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.me.opmanager.server.widgets.SnapshotDetails;
import com.adventnet.me.opmanager.statuspoll.OpmStatusPollDAO;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.nutanix.NutanixUtil;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;
import com.calvodex.opmanager.server.sdn.ACIDBHandler;
import com.calvodex.opmanager.server.sdn.ACIUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.cache.PolledDataCacheUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

/**
 * Every handler shares the inherited util and dbUtil helpers and reports problems through
 * params.resp instead of throwing, so each failed check must return right after it sends its
 * reply, or a second body would be written to the same response.
 */
public class DeviceV2ApiHandler extends DeviceApiHandler {
	/**
	 * Returns graph data for one device. It resolves the name, checks access, optionally parses a
	 * custom window, reads today's raw statistics table for the device's probe, and turns each
	 * requested graph into the chart structure the client draws.
	 */
	@Override
	public void getRouterGraphs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String nameOfTheMO = request.getParameter("name");
		// getMO yields null for a name it cannot resolve; that case answers 5009 before any
		// database work is done.
		OpManagerObject obj = this.util.getMO(nameOfTheMO);
		if (obj == null) {
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5009)));
			return;
		}
		// From here on the name passed to isAuthorised, getDevicesDO and getRouterGraphDetails is
		// the string form of the found object, not the raw request value.
		nameOfTheMO = obj.toString();
		// The authorisation check runs only when getUserName returns a user; without one, the
		// request goes straight on to the existence check.
		if ((this.util.getUserName() != null)
				&& (!this.dbUtil.isAuthorised(nameOfTheMO))) {
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
			return;
		}

		// The name is split on commas, so a value holding several comma-separated names is looked
		// up as several devices; if none are found the reply is error 5000 with the whole value
		// placed in the devicenotexist message.
		if ((nameOfTheMO != null) && (!nameOfTheMO.trim().equals(""))) {
			DataObject dataObj = this.dbUtil.getDevicesDO(nameOfTheMO
					.split(","));
			if (dataObj.isEmpty()) {
				params.resp.sendResponse(response, params.resp.getErrorResponse(Integer.valueOf(5000), MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), new Object[]{nameOfTheMO})));
				return;
			}
		}

		// Custom dates must be two-digit day and month, four-digit year, a space, then hours and
		// minutes; any other text makes SimpleDateFormat.parse throw a ParseException out of this
		// handler.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String period = request.getParameter("period");

		Date startDate = null;
		Date endDate = null;
		// Only the "custom" period (in any letter case) needs startDate and endDate; for every
		// other period both dates stay null and the period string alone selects the window further
		// down.
		if ("custom".equalsIgnoreCase(period)) {
			String[] param = { "startDate", "endDate" };
			// getMissingParams reports absent parameters (5003) and getEmptyParams blank ones
			// (5006); the missing check must run first so a blank check never sees a null value.
			List errList = this.util.getMissingParams(request, param);
			if (!errList.isEmpty()) {
				params.resp.prop.put("params", this.util
						.getListAsString(errList));
				params.resp.sendResponse(response,
						getResponseData(params.resp, Integer.valueOf(5003)));
				return;
			}

			List emptyList = this.util.getEmptyParams(request, param);
			if (!emptyList.isEmpty()) {
				params.resp.prop.put("params", this.util
						.getListAsString(emptyList));
				params.resp.sendResponse(response, getResponseData(params.resp,
						Integer.valueOf(5006)));
				return;
			}

			startDate = formatter.parse(request.getParameter("startDate"));
			endDate = formatter.parse(request.getParameter("endDate"));
		}

		// Without graphName, graphList stays null and every graph returned by
		// getRouterGraphDetails is sent back.
		String graphName = request.getParameter("graphName");

		List graphList = null;
		if (graphName != null) {
			graphList = new ArrayList();
			String[] names = graphName.split(",");
			for (String gName : names) {
				// Either of the two names tested here also pulls in MemoryUtilization; for example
				// graphName "RouterCPUUtilization" gives graphList [MemoryUtilization,
				// RouterCPUUtilization], so both keys pass the filter below.
				if (("CiscoMemoryUtilization".equalsIgnoreCase(gName))
						|| ("RouterCPUUtilization".equalsIgnoreCase(gName))) {
					graphList.add("MemoryUtilization");
				}
				graphList.add(gName);
			}

		}

		// The probe ID picks which raw table getTodayRawTableName names, so graphs come from the
		// probe that polls this device.
		long probeId = obj.getProbeID();
		obj.getMoID();

		String statsTableName = ReportUtil.getInstance().getTodayRawTableName(
				probeId);

		// The call takes the chosen period and dates and the table for today's raw data; an
		// "error" key in the result means the window is out of range and is answered with 8314
		// (the outofrange message in getResponseData).
		Map routerGraphDetailsForToday = this.dbUtil.getRouterGraphDetails(
				nameOfTheMO, "-1", statsTableName, graphList, period,
				startDate, endDate, true);

		if (routerGraphDetailsForToday.get("error") != null) {
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(8314)));
			return;
		}
		// Keys are filtered against graphList only when graphName was given; with no graphName
		// every key is kept.
		Iterator itr = routerGraphDetailsForToday.keySet().iterator();
		Map dataList = new HashMap();
		Map graphsList = new HashMap();
		while (itr.hasNext()) {
			String keyName = (String) itr.next();
			if ((graphList != null) && (!graphList.contains(keyName))) {
				continue;
			}
			// remove("yAxis") changes the map returned by getRouterGraphDetails: the y-axis detail
			// is sent beside graphData rather than passed into convertRickshawGraphToZChart with
			// the series.
			Map graph = (Map) routerGraphDetailsForToday.get(keyName);
			// dataList is rebuilt for every kept key, so after the loop it holds the last graph
			// built, which is exactly what a single-graph reply sends; with no kept keys it is the
			// empty map created above.
			dataList = new HashMap();
			dataList.put("yAxis", graph.remove("yAxis"));
			dataList.put("graphData", this.util.convertRickshawGraphToZChart(graph));
			graphsList.put(keyName, dataList);
		}
		// One graph is answered as it is, several each under its name.
		params.resp.sendResponse(params.response, this.util.mapToJSON(graphsList.size() > 1 ? graphsList : dataList));
	}

	/**
	 * Lists devices using the request's filters. In an MSP central setup that is not RMM central,
	 * the caller must name a customer and a region, and a business view owned by a central user is
	 * reported as if it did not exist.
	 */
	@Override
	public void listDevices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Both selCustomerID and regionID must be present and non-blank after trimming; if either
		// is missing the request is refused through APIError.unAuthorizedAccess with no JSON body
		// from this handler.
		if ((!NmsUtil.isRMMCentral) && NmsUtil.isMSPCentral) {
			String customerID = request.getParameter("selCustomerID");
			String regionID = request.getParameter("regionID");
			if ((customerID == null) || ("".equals(customerID.trim()))
					|| (regionID == null) || ("".equals(regionID.trim()))) {
				APIError.unAuthorizedAccess(request, response);
				return;
			}
		}
		String bvName = request.getParameter("bvName");
		// The view name is checked with "_bv" appended; for example bvName "Core" is tested as
		// "Core_bv". A match is answered with error 5000 and the notexists message for a business
		// view.
		if ((bvName != null)
				&& (BusinessViewUtil.getInstance().isCentralUserBV(
						bvName + "_bv"))) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(Integer.valueOf(5000),
					MessageFormat.format(
							NmsUtil.GetString("webclient.map.notexists"),
									new Object[]{NmsUtil
									.GetString("widget.name.bv")})));
			return;
		}
		Map filters = new HashMap();
		// setDeviceFiltersMap copies the request's filter parameters into the map, and isFluidic
		// "true" is always added after them so a same-named request value cannot override it.
		setDeviceFiltersMap(filters, request);
		filters.put("isFluidic", "true");
		Map deviceMap = this.dbUtil.getDevices(filters);
		if (deviceMap.get("error") != null) {
			String invalidCFs;
			// An error of the form "InvalidCustomField:<names>" is split on ":" and element 1 is
			// shown, so "InvalidCustomField:Rack" reports "Rack"; text after a second colon would
			// be dropped.
			if (deviceMap.get("error").toString().contains("InvalidCustomField")) {
				invalidCFs = deviceMap.get("error").toString().split(":")[1];
				params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.devices.customfields.invalid"), new Object[]{invalidCFs})));
				return;
			}
			// Only these two error texts get their own message; any other "error" value falls
			// through and is serialised with the rest of deviceMap.
			if (deviceMap.get("error").equals("ErrorInFetchingCustomFields")) {
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.general.unknownerror")));
				return;
			}
		}
		// The whole result map, including any error entry not caught above, is sent as one JSON
		// object.
		params.resp.sendResponse(response, new JSONObject(deviceMap).toString());
	}
	/**
	 * Runs the same filter-and-error handling as listDevices but without the MSP customer/region
	 * check or the business-view check, so every caller gets the filtered device map.
	 */
	public void listDeviceDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map filters = new HashMap();
		setDeviceFiltersMap(filters, request);
		filters.put("isFluidic", "true");
		Map deviceMap = this.dbUtil.getDevices(filters);
		if (deviceMap.get("error") != null) {
			String invalidCFs;
			if (deviceMap.get("error").toString().contains("InvalidCustomField")) {
				invalidCFs = deviceMap.get("error").toString().split(":")[1];
				params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.devices.customfields.invalid"), new Object[]{invalidCFs})));
				return;
			}
			if (deviceMap.get("error").equals("ErrorInFetchingCustomFields")) {
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.general.unknownerror")));
				return;
			}
		}
		params.resp.sendResponse(response, new JSONObject(deviceMap).toString());
	}
	/**
	 * Returns report-builder data for a list of devices and monitors. In the free VM edition the
	 * time period is limited, and on the normal path the data can be exported to a spreadsheet
	 * instead of returned as JSON.
	 */
	public void getReportData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceList = request.getParameter("deviceList");
		String monitorList = request.getParameter("monitorList");
		String timePeriod = request.getParameter("timePeriod");

		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String startHour = request.getParameter("startHour");
		String endHour = request.getParameter("endHour");

		// Each of the three required values is checked for null or blank after trimming, and the
		// first one that fails is named in the 5009 reply; later ones are not checked.
		if ((deviceList == null) || (deviceList.trim().equals(""))) {
			params.resp.prop.put("params", "deviceList");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5009)));
			return;
		}
		if ((monitorList == null) || (monitorList.trim().equals(""))) {
			params.resp.prop.put("params", "monitorList");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5009)));
			return;
		}
		if ((timePeriod == null) || (timePeriod.trim().equals(""))) {
			params.resp.prop.put("params", "timePeriod");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5009)));
			return;
		}

		// Every comma-separated name must be in DeviceCacheHandler, or else map through
		// getVcNameForDsMoName to a parent that is; the first name that fails both tests stops the
		// request with 5009.
		String[] devArr = deviceList.split(",");
		for (String deviceName : devArr) {
			DeviceCache cache = DeviceCacheHandler.getInstance().getDevice(deviceName);
			if (cache == null) {
				String parentDevice = VMwareUtil.getInstance().getVcNameForDsMoName(deviceName);
				if (parentDevice == null) {
					params.resp.prop.put("params", "deviceList");
					params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5009)));
					return;
				}
				DeviceCache vmwareParentDevCache = DeviceCacheHandler.getInstance().getDevice(parentDevice);
				if (vmwareParentDevCache == null) {
					params.resp.prop.put("params", "deviceList");
					params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5009)));
					return;
				}
			}
		}

        // When both the VM-manager flag and the free-edition flag are set, only short recent
        // windows are served and everything else gets 5386 (the webclient.freevm.alert text).
        if (NmsUtil.isVMManagerPlus && NmsUtil.isFreeEdition) {
            // These four fixed period names are accepted as they are; the comparison is
            // case-sensitive, so "today" falls through to the 5386 branch.
            if (timePeriod.equals("twelvehours") || timePeriod.equals("twfourhours") || timePeriod.equals("Today") || timePeriod.equals("Yesterday")) {

				List devicesList = Arrays.asList(deviceList.split(","));
				List monitorsList = Arrays.asList(monitorList.split(","));
				Map reportData = new ReportBuilder().getDataFromDB(devicesList, monitorsList, request);
				params.resp.sendResponse(response, this.util.mapToJSON(reportData));

            } else if (timePeriod.equals("custom")) {
                // The custom start comes from startDate and startHour combined by
                // parseAndSetDateWithHour; it is compared with now minus two calendar days.
                Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), request.getParameter("startDate"), request.getParameter("startHour"));
                Long startTime = dt1.getTime();
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -2);
                Long before2days = cal.getTimeInMillis();
                // For example a start three days ago is below before2days and is refused with
                // 5386, while a start 30 hours ago is accepted.
                if (startTime >= before2days) {
                    List devicesList = Arrays.asList(deviceList.split(","));
                    List monitorsList = Arrays.asList(monitorList.split(","));
                    Map reportData = new ReportBuilder().getDataFromDB(devicesList, monitorsList, request);
                    params.resp.sendResponse(response, this.util.mapToJSON(reportData));
                } else {
                    params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5386)));
                    return;
                }
            } else {
                params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5386)));
                return;
            }
        } else {
			// Outside the free VM edition any period is passed on, and ReportBuilder reads its own
			// window settings from the request.
			List devicesList = Arrays.asList(deviceList.split(","));
			List monitorsList = Arrays.asList(monitorList.split(","));
			Map reportData = new ReportBuilder().getDataFromDB(devicesList, monitorsList, request);
			String viewAs = request.getParameter("viewAs");
			// Only the exact value "XLS" switches to a file download; any other viewAs value, or
			// none, returns the data as JSON.
			if ((viewAs != null) && (viewAs.equals("XLS"))) {
				Map timePeriodFilterProperties = new HashMap();
				timePeriodFilterProperties.put("timePeriod", timePeriod);
				// The window defaults to the whole day, "0-24", and is replaced only when the
				// request gives timeWindow.
				timePeriodFilterProperties.put("timeWindow", "0-24");
				if (request.getParameter("timeWindow") != null) {
					timePeriodFilterProperties.put("timeWindow", request
							.getParameter("timeWindow"));
				}

				// For a custom period the raw start/end date and hour strings are passed through
				// unparsed for the spreadsheet's header.
				if (timePeriod.equalsIgnoreCase("custom")) {
					timePeriodFilterProperties.put("startTime", startDate);
					timePeriodFilterProperties.put("endTime", endDate);
					timePeriodFilterProperties.put("startHour", startHour);
					timePeriodFilterProperties.put("endHour", endHour);
				}

				generateXLS(reportData, request, response,
						timePeriodFilterProperties);

				// The export is audited after the file is streamed, with the monitor and device
				// lists placed in the exportxls audit text.
				Map auditOperations = OpManagerServerUtil.auditOperations;
				AuditUtil.getInstance().doAudit(
						(Long) auditOperations
								.get("webclient.audit.reports.exportxls"),
						MessageFormat.format(NmsUtil
								.GetString("webclient.audit.report.builder.exportxls"), new Object[]{monitorList, deviceList}),
						3, null);
			} else {
				params.resp.sendResponse(response, this.util.mapToJSON(reportData));
			}
		}
	}

	/**
	 * Report-builder export for device data; it passes isInterface false to the full overload.
	 */
	public String generateXLS(Map reportData, HttpServletRequest request, HttpServletResponse response, Map timePeriodFilterProperties) {
		return generateXLS(reportData, request, response, timePeriodFilterProperties, false);
	}

    /**
     * Builds the spreadsheet under the temp folder, streams it to the client through saveFile, and
     * returns the path it aimed to write.
     */
    public String generateXLS(Map reportData, HttpServletRequest request, HttpServletResponse response, Map timePeriodFilterProperties, boolean isInterface) {
        String reportName = "Report Builder";
        // Spaces become underscores and slashes are dropped, so the name becomes "Report_Builder_"
        // plus getDateString plus ".xlsx".
        String repName = reportName.replaceAll(" ", "_");
        repName = repName.replaceAll("/", "");
        String fName = repName + "_" + this.util.getDateString() + ".xlsx";
        String fileName = NmsUtil.AIM_ROOT + "temp" + File.separator + fName;
        XLUtil xlUtil = new XLUtil();
        try {
            // createXLSFileRepBuilder writes the workbook at fileName, using the filter properties
            // for the period shown in the sheet.
            xlUtil.createXLSFileRepBuilder(reportName, NmsUtil.GetString("Report Builder Report"), fileName, reportData, request, isInterface, timePeriodFilterProperties);
            saveFile(fileName, fName, request, response,
                    "application/vnd.ms-excel");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * Streams a finished file to the client as an attachment. It reads the whole file into memory
     * first so it can set Content-Length before any body bytes are written.
     */
    private void saveFile(String fileName, String fName, HttpServletRequest request, HttpServletResponse response, String fileType) {
        try {
            File file = new File(fileName);
            InputStream is = new FileInputStream(file);

            long length = file.length();

            // A Java byte array holds at most Integer.MAX_VALUE (2147483647) elements, so anything
            // longer cannot be buffered and the method logs and returns.
            if (length > 2147483647L) {
                OpManagerLogger.printLog(1, "File is too large to process");
                return;
            }

            byte[] bytes = new byte[(int) length];

            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked for, so the loop keeps going until the buffer
            // is full or read returns -1; for example a 10000-byte file may arrive as 8192 and
            // then 1808 bytes.
            while ((offset < bytes.length)
                    && ((numRead = is.read(bytes, offset, bytes.length
                    - offset)) >= 0)) {
                offset += numRead;
            }

            // A buffer that is still short after end of stream means the file shrank while it was
            // read; the method logs and stops before any headers are set.
            if (offset < bytes.length) {
                OpManagerLogger.printLog(1, "File is too large to process");
                return;
            }

            is.close();

            // Content type and length must be set before getOutputStream is written to, since
            // headers cannot change once the body starts.
            response.setContentType(fileType);
            response.setContentLength(bytes.length);

            String userAgent = request.getHeader("USER-AGENT");

            // The plain filename form is used unless the user agent contains both listed tokens,
            // in which case the filename* form is sent; in both forms the name is URL-encoded as
            // UTF-8.
            if ((userAgent == null) || (userAgent.indexOf("Gecko") == -1)
                    || (userAgent.indexOf("Firefox") == -1)) {
                response.setHeader("Content-disposition", "attachment;filename=\""
                        + URLEncoder.encode(fName, "UTF-8") + "\"");
            } else {
                response.setHeader("Content-disposition",
                        "attachment;filename*=\""
                        + URLEncoder.encode(fName, "UTF-8") + "\"");
            }

            OutputStream outi = null;
            try {
                outi = response.getOutputStream();
            } catch (Exception ex) {
            }
            outi.write(bytes);
            outi.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	/**
	 * Returns Active Directory summary data for a device: module names, last collected DC
	 * properties and a status worked out from the device's AD alarms.
	 */
	public void getADSummaryDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("deviceName");
		// A null name gives 5003 and an empty string gives 5006; the empty check does not trim, so
		// a name of spaces goes on to getMO and fails there with 5009.
		if (deviceName == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5003)));
			return;
		}
		if ("".equals(deviceName)) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5006)));
			return;
		}

		OpManagerObject obj = this.util.getMO(deviceName);
		if (obj == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer
					.valueOf(5009)));
			return;
		}
		Map toReturn = new HashMap();

		String category = obj.getCategory();
		// A missing parent category becomes "" so the equals test below needs no null guard.
		String parentCategory = (this.dbUtil.getParentCategory(category) != null) ? this.dbUtil
				.getParentCategory(category)
				: "";
		// The device counts as a domain controller if its own category or its parent category is
		// "DomainController", and AD monitoring must also be enabled for it.
		if (((category.equals("DomainController")) || (parentCategory
				.equals("DomainController")))
				&& (this.util.isADEnabled(deviceName))) {
			Properties dcProps = DataCollectionForDevice
					.getLastCollectedValuesForDCProps(deviceName);
			toReturn.put("ADMonitorNames", ExchangeMonitoringUtil
					.getADModules());
			toReturn.put("ADProps", dcProps);
			// Alarms are copied into a Vector because getADStatus takes that type; it reduces them
			// to a status property.
			Vector adAlarms = new Vector();
			adAlarms.addAll(this.dbUtil.getApplicationAlarms(deviceName, "AD"));
			Properties adStatusProps = ExchangeMonitoringUtil
					.getADStatus(adAlarms);
			// The status number picks the icon file; for example status "2" gives
			// "images/status2.gif".
			adStatusProps.setProperty("statusImg", "images/status"
					+ adStatusProps.getProperty("status") + ".gif");
			toReturn.put("ADStatus", adStatusProps);
		}
		// toReturn is empty exactly when the domain-controller or AD-enabled test failed, so that
		// case is answered with the ad.false message rather than an empty object.
		if (toReturn.isEmpty()) {
			params.resp.sendResponse(response, params.resp.generateResponse(
					MessageFormat.format(
							NmsUtil.GetString("webclient.application.device.ad.false"), new Object[]{deviceName})));
			return;
		}
		params.resp.sendResponse(response, this.util.mapToJSON(toReturn));
	}

	/**
	 * Returns Exchange summary data for a device: version, module names, alarm-based status, and
	 * public and mailbox store locations.
	 */
	public void getExchangeSummaryDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("deviceName");
		if (deviceName == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5003)));
			return;
		}
		if ("".equals(deviceName)) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5006)));
			return;
		}
		OpManagerObject obj = this.util.getMO(deviceName);
		if (obj == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5009)));
			return;
		}

		Map toReturn = new HashMap();
		Long moID = obj.getMoID();
		// -1 from getExchangeVersion is treated by all the Exchange handlers here as "no Exchange
		// on this device"; the summary also requires the MSExchangeMonitoring add-on to be
		// enabled.
		int exchangeVersion = this.dbUtil.getExchangeVersion(deviceName);
		if ((exchangeVersion != -1)
				&& (LicenseUtil.getInstance().isAddonEnabled("MSExchangeMonitoring"))) {
			toReturn.put("ExchangeVersion", Integer.valueOf(exchangeVersion));
			toReturn.put("ExchangeMonitorNames", XchgUtil.getInstance()
					.getExchangeModules(exchangeVersion));

			Vector totExcAlarms = new Vector();
			totExcAlarms.addAll(this.dbUtil.getApplicationAlarms(deviceName,
					"Exchange"));
			Properties exchangeMonStatus = ExchangeMonitoringUtil
					.getExchangeStatus(totExcAlarms);
			// The status image path is built the same way as for AD, so status "1" maps to
			// "images/status1.gif".
			exchangeMonStatus.setProperty("statusImg", "images/status"
					+ exchangeMonStatus.getProperty("status") + ".gif");
			toReturn.put("ExchangeStatus", exchangeMonStatus);

			// Store locations are looked up by MO ID and both entries are copied as they are, even
			// when a key is absent from the returned map.
			Map<String, String> storeLocationMap = XchgUtil.getInstance()
					.getStoreLocation(moID);

			toReturn.put("PublicStoreLocations", storeLocationMap
					.get("PublicStoreLocations"));
			toReturn.put("MailboxStoreLocations", storeLocationMap
					.get("MailboxStoreLocations"));
		}

		// An empty map means the version was -1 or the add-on is off; either way the
		// exchange.false message is returned.
		if (toReturn.isEmpty()) {
			params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat
					.format(NmsUtil.GetString("webclient.application.device.exchange.false"),
							new Object[]{ deviceName})));
			return;
		}

		params.resp.sendResponse(response, this.util.mapToJSON(toReturn));
	}

	/**
	 * Lists the monitors defined for one monitor type of AD or Exchange. Each is marked as
	 * associated or not with the device, and its interval is converted from seconds to minutes.
	 */
	public void getApplicationMonitorsList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String[] param = { "deviceName", "applicationName", "monitorType" };
		List errList = this.util.getMissingParams(request, param);
		if (!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(5003)));
			return;
		}

		List emptyList = this.util.getEmptyParams(request, param);
		if (!emptyList.isEmpty()) {
			params.resp.prop.put("params", this.util
					.getListAsString(emptyList));
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(5006)));
			return;
		}

		String deviceName = request.getParameter("deviceName");
		String monitorType = request.getParameter("monitorType");
		String appName = request.getParameter("applicationName");

		OpManagerObject obj = this.util.getMO(deviceName);
		if (obj == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5009)));
			return;
		}
		Map allGraphs = new HashMap();
		List deviceAssociatedMonitors = new ArrayList();
		// For AD, the device must pass the same domain-controller and AD-enabled test as the
		// summary before any graph definitions are loaded.
		if ("AD".equals(appName)) {
			String category = obj.getCategory();
			String parentCategory = (this.dbUtil.getParentCategory(category) != null) ? this.dbUtil.getParentCategory(category) : "";
			if (((!category.equals("DomainController")) && (!parentCategory.equals("DomainController"))) || (!this.util.isADEnabled(deviceName))) {
				params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil
						.GetString("webclient.application.device.ad.false"), new Object[]{deviceName})));
				return;
			}
			// getAllGraphForAD returns definitions keyed by group, and
			// getAssociatedApplicationMonitors returns the names already on the device; -1 is
			// passed where the Exchange branch passes a version.
			allGraphs = GraphInfoDBUtil.getInstance().getAllGraphForAD(
					monitorType);
			deviceAssociatedMonitors = this.dbUtil
					.getAssociatedApplicationMonitors(deviceName, "ADGRAPHS",
							monitorType, -1);
		} else if ("Exchange".equals(appName)) {
			// For Exchange, definitions and associations depend on the detected version, so a
			// device without one (-1) is refused first.
			int exchangeVersion = this.dbUtil.getExchangeVersion(deviceName);
			if (exchangeVersion == -1) {
				params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat
						.format(NmsUtil.GetString("webclient.application.device.exchange.false"),
								new Object[]{deviceName})));
				return;
			}
			allGraphs = GraphInfoDBUtil.getInstance().getAllGraphForExchange(
					exchangeVersion, monitorType);
			deviceAssociatedMonitors = this.dbUtil
					.getAssociatedApplicationMonitors(deviceName,
							"XCHGMONITORS", monitorType, exchangeVersion);
		}

		// Also covers any applicationName other than "AD" or "Exchange", because allGraphs stays
		// empty and the reply names the monitor type.
		if (allGraphs.isEmpty()) {
			params.resp.sendResponse(response, params.resp
					.generateResponse(MessageFormat.format(NmsUtil
							.GetString("webclient.application.device.monitorname.msg"),
					new Object[] { monitorType })));
			return;
		}
		Collection adGraphsList = allGraphs.values();
		Map returnMap = new HashMap();
		Iterator itr = adGraphsList.iterator();
		while (itr.hasNext()) {
			// Each value of allGraphs is itself a map from monitor name to that monitor's property
			// map.
			Map<String, Map> map = (Map) itr.next();
			Set<String> keys = map.keySet();
			List monitorsList = new ArrayList();
			for (String key : keys) {
				Map valueMap = map.get(key);
				// TIMEINTERVAL arrives as a string of seconds and is replaced by whole minutes
				// using integer division; for example "300" becomes 5 and "90" becomes 1.
				int interval = Integer.parseInt((String) valueMap.get(GraphConstants.TIMEINTERVAL));
				// A monitor is associated when its key is in the device's associated list; only
				// the associated flag differs between the two branches.
				if (deviceAssociatedMonitors.contains(key)) {
					valueMap.put("associated", Boolean.TRUE);
					valueMap.put(GraphConstants.TIMEINTERVAL, interval / 60);
				} else {
					valueMap.put("associated", Boolean.FALSE);
					valueMap.put(GraphConstants.TIMEINTERVAL, interval / 60);
				}

				// Store locations are attached only for the used-disk-space monitor of the public
				// or mailbox store type, so the client can show which store the figure refers to;
				// a missing location is sent as "".
				if ("Exchange".equals(appName)) {
					String publicStoreLocation;

					if (("webclient.exchange.ISPublic".equals(monitorType)) && ("ISPUsedDiskSpace".equals(valueMap.get("name")))) {
						Map<String, String> storeLocationMap = XchgUtil
								.getInstance().getStoreLocation(obj.getMoID());
						publicStoreLocation = storeLocationMap
								.get("PublicStoreLocations");
						if (publicStoreLocation == null) {
							publicStoreLocation = "";
						}
						returnMap
								.put("PublicStoreLocation",
										storeLocationMap
												.get("PublicStoreLocations") != null ? storeLocationMap
												.get("PublicStoreLocations")
												: "");
					} else if (("webclient.exchange.ISMailbox".equals(monitorType))
							&& ("ISMUsedDiskSpace".equals(valueMap.get("name")))) {
						Map<String, String> storeLocationMap = XchgUtil
								.getInstance().getStoreLocation(obj.getMoID());
						String mailboxStoreLocation = storeLocationMap
								.get("MailboxStoreLocations");

						if (mailboxStoreLocation == null) {
							mailboxStoreLocation = "";
						}

						returnMap
								.put("MailboxStoreLocation",
										storeLocationMap
												.get("MailboxStoreLocations") != null ? storeLocationMap
												.get("MailboxStoreLocations")
												: "");
					}
				}
				monitorsList.add(valueMap);
			}
			// The list of annotated monitor maps is written under "monitorsList" once per group of
			// allGraphs.
			returnMap.put("monitorsList", monitorsList);
		}
		params.resp.sendResponse(response, this.util.mapToJSON(returnMap));
	}
	/**
	 * Lists every AD or Exchange service definition with a flag showing whether it is associated
	 * with the device. Definitions come from the service tables; associations come from dbUtil.
	 */
	public void getApplicationServicesList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception { String[] param = { "deviceName", "applicationName" };
		List errList = this.util.getMissingParams(request, param);
		if (!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(5003)));
			return;
		}

		List emptyList = this.util.getEmptyParams(request, param);
		if (!emptyList.isEmpty()) {
			params.resp.prop.put("params", this.util
					.getListAsString(emptyList));
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(5006)));
			return;
		}

		String deviceName = request.getParameter("deviceName");
		String appName = request.getParameter("applicationName");

		OpManagerObject obj = this.util.getMO(deviceName);
		if (obj == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5009)));
			return;
		}

		List allServicesList = new ArrayList();
		List associatedServicesForDevice = new ArrayList();

		if ("AD".equals(appName)) {
			String category = obj.getCategory();
			String parentCategory = (this.dbUtil.getParentCategory(category) != null) ? this.dbUtil.getParentCategory(category) : "";
			if (((!category.equals("DomainController")) && (!parentCategory.equals("DomainController")))
					|| (!this.util.isADEnabled(deviceName))) {
				params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.application.device.ad.false"), new Object[]{deviceName})));
				return;
			}

			// AD definitions come from ConfigureExchangeMonitors and are flattened by
			// getExchangeServicesForDO into per-service maps read from the ServicesDefinition
			// rows.
			DataObject allADServicesDO = ConfigureExchangeMonitors.getAllADServiceDefinitions();

			allServicesList = ExchangeUtil.getInstance().getExchangeServicesForDO(allADServicesDO, "ServicesDefinition");
			associatedServicesForDevice = this.dbUtil.getAssociatedApplicationServices(deviceName, "ADServicesDefinition");
		} else if ("Exchange".equals(appName)) {
			int excVersion = this.dbUtil.getExchangeVersion(deviceName);
			if (excVersion == -1) {
				params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.application.device.exchange.false"), new Object[]{deviceName})));
				return;
			}

			List tables = new ArrayList();
			tables.add("ServicesDefinition");
			tables.add("XCHGSERVICES");

			// The fetch spans ServicesDefinition and XCHGSERVICES, limited to rows whose
			// XCHGSERVICES.VERSION equals the device's detected version, so each Exchange version
			// lists only its own services.
			DataObject allXchgServicesDO = DataAccess.get(tables, new Criteria(new Column("XCHGSERVICES", "VERSION"), Integer.valueOf(excVersion), QueryConstants.EQUAL));

			allServicesList = ExchangeUtil.getInstance().getExchangeServicesForDO(allXchgServicesDO, "ServicesDefinition");
			associatedServicesForDevice = this.dbUtil.getAssociatedApplicationServices(deviceName, "XCHGSERVICES");
		}

		// Also covers an applicationName that is neither "AD" nor "Exchange", since both lists
		// then stay empty.
		if (allServicesList.isEmpty()) {
			params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.application.devicename"), new Object[]{deviceName})));
			return;
		}

		Iterator itr = allServicesList.iterator();
		while (itr.hasNext()) {
			Map serviceMap = (Map) itr.next();
			// Association is matched on the "serviceid" value, so the ids in
			// associatedServicesForDevice must be of the same type as those in the service maps
			// for contains to succeed.
			if (associatedServicesForDevice.contains(serviceMap.get("serviceid"))) {
				serviceMap.put("associated", Boolean.TRUE);
			} else
				serviceMap.put("associated", Boolean.FALSE);
		}
		params.resp.sendResponse(response, this.util.listToJSON(allServicesList));
	}

	/**
	 * Returns the AD monitors of one type configured on a device, each joined with its last
	 * collected value, as a JSON list.
	 */
	public void getADWidgetDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String[] param = { "deviceName", "monitorType" };
		List errList = this.util.getMissingParams(request, param);
		if (!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(5003)));
			return;
		}

		List emptyList = this.util.getEmptyParams(request, param);
		if (!emptyList.isEmpty()) {
			params.resp.prop.put("params", this.util
					.getListAsString(emptyList));
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(5006)));
			return;
		}

		String deviceName = request.getParameter("deviceName");
		String monitorType = request.getParameter("monitorType");

		OpManagerObject obj = this.util.getMO(deviceName);
		if (obj == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5009)));
			return;
		}

		Collection toReturn = new ArrayList();

		String category = obj.getCategory();
		String parentCategory = (this.dbUtil.getParentCategory(category) != null) ? this.dbUtil.getParentCategory(category) : "";
		if (((!category.equals("DomainController")) && (!parentCategory.equals("DomainController"))) || (!this.util.isADEnabled(deviceName))) {
			params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.application.device.ad.false"), new Object[]{deviceName})));
			return;
		}
		// Only monitors with data-collection properties for this type go on;
		// customizeMonitorDetails relabels them using the AD module and display-name pairs.
		Properties deviceGraphs = DataCollectionForDevice.getInstance().getADDataCollectionProps(deviceName, monitorType);

		Properties adMonitors = new Properties();
		if ((deviceGraphs != null) && (!deviceGraphs.isEmpty())) {
			adMonitors = this.util.customizeMonitorDetails(deviceGraphs, deviceName, ExchangeMonitoringUtil.getADModulesAndDispNamesAsArray(), null);
		}

		Map lastCollVals = new HashMap();
		// When the polled-data cache is off, last values are read from today's raw table for the
		// device's probe; with the cache on, an empty map is passed instead.
		if (!PolledDataCacheUtil.isCacheEnabled()) {
			String statsTableName = ReportUtil.getInstance().getTodayRawTableName(obj.getProbeID());
			lastCollVals = DataCollectionForDevice.getLastCollectedValuesForAllMonitors(deviceName, statsTableName);
		}

		// getMonitorsAndLastCollectedValues returns a map, and only its values are sent; an empty
		// result is reported as an invalid monitor type.
		toReturn = this.util.getMonitorsAndLastCollectedValues(deviceName, adMonitors, lastCollVals).values();
		if (!toReturn.isEmpty()) {
			params.resp.sendResponse(response, this.util.listToJSON(new ArrayList(toReturn)));
		} else
			params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil.GetString("webclient.application.valid.monitortype"), new Object[]{monitorType})));
	}

	/**
	 * Returns the AD services associated with a domain-controller device, taken from the
	 * "monitors" entry of getADServices.
	 */
	public void getADServicesDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("deviceName");
		if (deviceName == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5003)));
			return;
		}
		if ("".equals(deviceName)) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer
					.valueOf(5006)));
			return;
		}
		OpManagerObject obj = this.util.getMO(deviceName);
		if (obj == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5009)));
			return;
		}
		String category = obj.getCategory();
		String parentCategory = (this.dbUtil.getParentCategory(category) != null) ? this.dbUtil.getParentCategory(category) : "";
		if (((!category.equals("DomainController")) && (!parentCategory
				.equals("DomainController")))
				|| (!this.util.isADEnabled(deviceName))) {
			params
					.resp
					.sendResponse(
							response,
							params.resp
									.generateResponse(MessageFormat
											.format(
													NmsUtil
															.GetString("webclient.application.device.ad.false"),
													new Object[]{deviceName})));
			return;
		}

		// An empty map from getADServices means no services are set up for the device, and it is
		// answered with the services.empty message naming the device.
		Map adServicesMap = this.util.getADServices(deviceName);
		List associatedServicesList = new ArrayList();
		if (!adServicesMap.isEmpty()) {
			associatedServicesList = (List) adServicesMap.get("monitors");
			params.resp.sendResponse(response, this.util
					.listToJSON(associatedServicesList));
		} else {
			params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil
					.GetString("webclient.device.ad.services.empty")
					, new Object[]{deviceName})));
		}
	}

	/**
	 * Returns details of the drive holding the AD store: the last collected values for that drive
	 * plus its drive letter and the store file path.
	 */
	public void getADStoreDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("deviceName");
		if (deviceName == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer
					.valueOf(5003)));
			return;
		}
		if ("".equals(deviceName)) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer
					.valueOf(5006)));
			return;
		}
		OpManagerObject obj = this.util.getMO(deviceName);
		if (obj == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer
					.valueOf(5009)));
			return;
		}
		String category = obj.getCategory();
		String parentCategory = (this.dbUtil.getParentCategory(category) != null) ? this.dbUtil
				.getParentCategory(category)
				: "";
		// driveProps starts empty, so a device whose store drive is unknown or not collected still
		// gets a JSON object, only an empty one.
		Map driveProps = new HashMap();
		if (((!category.equals("DomainController")) && (!parentCategory
				.equals("DomainController")))
				|| (!this.util.isADEnabled(deviceName))) {
			params
					.resp
					.sendResponse(
							response,
							params.resp
									.generateResponse(MessageFormat
											.format(
													NmsUtil
															.GetString("webclient.application.device.ad.false"),
													new Object[]{deviceName})));
			return;
		}

		Map adStoreProps = DataCollectionForDevice
				.getLastCollectedValuesForDrives(deviceName);

		Properties dcProps = DataCollectionForDevice
				.getLastCollectedValuesForDCProps(deviceName);
		// "NA" as well as null means no store drive was found; both skip the drive lookup.
		String drive = dcProps.getProperty("adStoreDrive");
		if ((drive != null) && (!drive.equals("NA"))
				&& (!adStoreProps.isEmpty())) {
			// The drive value is the key into the per-drive map from
			// getLastCollectedValuesForDrives; drive and filePath are added to the map returned
			// for that key.
			driveProps = (Map) adStoreProps.get(drive);
			if (driveProps != null) {
				driveProps.put("drive", drive);
				driveProps.put("filePath", dcProps
						.getProperty("adStoreFilePath"));
			}
		}

		params.resp.sendResponse(response, this.util.mapToJSON(driveProps));
	}

	/**
	 * Returns the Exchange monitors of one type configured on a device with their last collected
	 * values. Module names and display names come from the device's Exchange version.
	 */
	public void getExchangeWidgetDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String[] param = { "deviceName", "monitorType" };
		List errList = this.util.getMissingParams(request, param);
		if (!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(5003)));
			return;
		}

		List emptyList = this.util.getEmptyParams(request, param);
		if (!emptyList.isEmpty()) {
			params.resp.prop.put("params", this.util
					.getListAsString(emptyList));
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(5006)));
			return;
		}

		String deviceName = request.getParameter("deviceName");
		String monitorType = request.getParameter("monitorType");

		OpManagerObject obj = this.util.getMO(deviceName);
		if (obj == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5009)));
			return;
		}

		int exchangeVersion = this.dbUtil.getExchangeVersion(deviceName);
		if (exchangeVersion == -1) {
			params.resp.sendResponse(response, params.resp
					.generateResponse(MessageFormat.format(NmsUtil
							.GetString("webclient.application.device.exchange.false"),
					new Object[] { deviceName })));
			return;
		}
		Collection toReturn = new ArrayList();

		Map lastCollVals = new HashMap();
		// As in the AD widget, raw-table values are read only when the polled-data cache is
		// disabled.
		if (!PolledDataCacheUtil.isCacheEnabled()) {
			String statsTableName = ReportUtil.getInstance()
					.getTodayRawTableName(obj.getProbeID());
			lastCollVals = DataCollectionForDevice
					.getLastCollectedValuesForAllMonitors(deviceName,
							statsTableName);
		}

		Properties deviceGraphs = DataCollectionForDevice.getInstance()
				.getExchangeDataCollectionProps(deviceName, monitorType);

		Properties exchangeProps = new Properties();
		if ((deviceGraphs != null) && (!deviceGraphs.isEmpty())) {
			// The "modulesInfo" entry of getXchgModulesDetails for this version is the module
			// array used to label the monitors.
			exchangeProps = this.util.customizeMonitorDetails(deviceGraphs,
					deviceName, (Object[]) XchgUtil.getInstance()
							.getXchgModulesDetails(exchangeVersion).get(
									"modulesInfo"), null);

			toReturn = this.util.getMonitorsAndLastCollectedValues(deviceName,
					exchangeProps, lastCollVals).values();
		}

		// toReturn stays empty when the device has no data-collection properties for this type,
		// giving the valid.monitortype message.
		if (!toReturn.isEmpty())
			params.resp.sendResponse(response, this.util
					.listToJSON(new ArrayList(toReturn)));
		else
			params.resp.sendResponse(response, params.resp
					.generateResponse(MessageFormat.format(NmsUtil
							.GetString("webclient.application.valid.monitortype"),
					new Object[] { monitorType })));
	}

	/**
	 * Returns the Exchange services associated with a device, taken from the "monitors" entry of
	 * getExchangeServices once the device is confirmed to run a detected version.
	 */
	public void getExchangeServicesDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("deviceName");
		if (deviceName == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5003)));
			return;
		}
		if ("".equals(deviceName)) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5006)));
			return;
		}
		OpManagerObject obj = this.util.getMO(deviceName);
		if (obj == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5009)));
			return;
		}

		int exchangeVersion = this.dbUtil.getExchangeVersion(deviceName);
		if (exchangeVersion == -1) {
			params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil
					.GetString("webclient.application.device.exchange.false"), new Object[]{deviceName})));
			return;
		}

		Map exchangeServices = this.util.getExchangeServices(deviceName);
		List associatedServicesList = new ArrayList();
		if (!exchangeServices.isEmpty()) {
			associatedServicesList = (List) exchangeServices.get("monitors");
			params.resp.sendResponse(response, this.util.listToJSON(associatedServicesList));
		} else
			params.resp.sendResponse(response, params.resp.generateResponse(MessageFormat.format(NmsUtil
					.GetString("webclient.device.exchange.services.empty"), new Object[]{deviceName})));
	}

	/**
	 * Associates AD or Exchange services with a device. The service list comes from adServices or
	 * exchangeServices, depending on applicationName.
	 */
	public void addApplicationServices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String[] param = { "deviceName", "applicationName" };
		List errList = this.util.getMissingParams(request, param);
		if (!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(5003)));
			return;
		}

		List emptyList = this.util.getEmptyParams(request, param);
		if (!emptyList.isEmpty()) {
			params.resp.prop.put("params", this.util
					.getListAsString(emptyList));
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(5006)));
			return;
		}

		String deviceName = request.getParameter("deviceName");
		String applicationName = request.getParameter("applicationName");

		OpManagerObject obj = this.util.getMO(deviceName);
		if (obj == null) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5009)));
			return;
		}
		// Each branch sets status from the util call and answers with a success text or error 5000
		// with the matching failed text.
		boolean status = Boolean.FALSE.booleanValue();
		if ("AD".equals(applicationName)) {
			// Each application reads its own parameter, with the same null (5003) and empty (5006)
			// checks; the empty check does not trim.
			String servicesList = request.getParameter("adServices");
			if (servicesList == null) {
				params.resp.prop.put("params", "adServices");
				params.resp.sendResponse(response, getResponseData(params.resp,
						Integer.valueOf(5003)));
				return;
			}
			if ("".equals(servicesList)) {
				params.resp.prop.put("params", "adServices");
				params.resp.sendResponse(response, getResponseData(params.resp,
						Integer.valueOf(5006)));
				return;
			}

			// servicesList is handed to addADServices exactly as received; any splitting of the
			// list happens inside that call.
			status = this.util.addADServices(deviceName, servicesList);
			if (status)
				params
						.resp
						.sendResponse(
								response,
								params.resp
										.generateResponse(NmsUtil
												.GetString("webclient.device.addadservices.success")));
			else
				params
						.resp
						.sendResponse(
								response,
								params.resp
										.getErrorResponse(
												Integer.valueOf(5000),
												NmsUtil
														.GetString("webclient.device.addadservices.failed")));
		} else if ("Exchange".equals(applicationName)) {
			String servicesList = request.getParameter("exchangeServices");
			if (servicesList == null) {
				params.resp.prop.put("params", "exchangeServices");
				params.resp.sendResponse(response, getResponseData(
						params.resp, Integer.valueOf(5003)));
				return;
			}
			if ("".equals(servicesList)) {
				params.resp.prop.put("params", "exchangeServices");
				params.resp.sendResponse(response, getResponseData(
						params.resp, Integer.valueOf(5006)));
				return;
			}

			status = this.util.addExchangeServices(deviceName, servicesList);
			if (status)
				params.resp
						.sendResponse(
								response,
								params.resp
										.generateResponse(NmsUtil
												.GetString("webclient.device.addexchangeservices.success")));
			else
				params.resp.sendResponse(response, params.resp
						.getErrorResponse(Integer.valueOf(5000),
								NmsUtil
										.GetString("webclient.device.addexchangeservices.failed")));
		}
	}

	/**
	 * Returns the AD or Exchange alarms for a device as a JSON list. The device name is passed
	 * straight to getApplicationAlarms without resolving it through getMO first.
	 */
	public void getApplicationAlarmData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		List alarmsList = new ArrayList();

		String[] param = { "deviceName", "applicationName" };
		List errList = this.util.getMissingParams(request, param);
		if (!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(5003)));
			return;
		}

		List emptyList = this.util.getEmptyParams(request, param);
		if (!emptyList.isEmpty()) {
			params.resp.prop.put("params", this.util
					.getListAsString(emptyList));
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(5006)));
			return;
		}

		String deviceName = request.getParameter("deviceName");
		String applicationName = request.getParameter("applicationName");

		if ("AD".equals(applicationName))
			alarmsList = this.dbUtil.getApplicationAlarms(deviceName, "AD");
		else if ("Exchange".equals(applicationName))
			alarmsList = this.dbUtil.getApplicationAlarms(deviceName,
					"Exchange");
		else {
			// Any applicationName other than "AD" or "Exchange" gets the devicename message,
			// formatted with the application name.
			params.resp.sendResponse(response, params.resp.generateResponse(
					MessageFormat.format(NmsUtil.GetString("webclient.application.devicename"),
							new Object[]{applicationName})));
			return;
		}

		params.resp.sendResponse(response, this.util.listToJSON(alarmsList));
	}

	/**
	 * Adds AD monitors to a device after checking that every listed monitor has a poll interval
	 * within a day; all request parameters go to addADMonitors as one Properties set.
	 */
	@Override
	public void addADMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String[] param = { "name", "admonitors", "monitorType" };
		List errList = this.util.getMissingParams(request, param);
		if (!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(5003)));
			return;
		}

		List emptyList = this.util.getEmptyParams(request, param);
		if (!emptyList.isEmpty()) {
			params.resp.prop.put("params", this.util
					.getListAsString(emptyList));
			params.resp.sendResponse(response,
					getResponseData(params.resp, Integer.valueOf(5006)));
			return;
		}

		request.getParameter("name");
		request.getParameter("monitorType");

		String intervals = null;
		// getRequestParameters collects the request parameters into Properties; the same object is
		// read for intervals here and passed whole to addADMonitors below.
		Properties reqProps = AgentUtil.getRequestParameters(request);
		String[] adMonitors = request.getParameter("admonitors").split(",");
		for (String adMonitor : adMonitors) {
			// Each monitor needs a parameter named after it; for example admonitors "Ldap,Repl"
			// needs Ldap_PollInterval and Repl_PollInterval, and the first one absent stops the
			// request with 5003.
			intervals = reqProps.getProperty(adMonitor + "_PollInterval");
			if (intervals == null) {
				params.resp.prop.put("params", "pollInterval");
				params.resp
						.sendResponse(response, getResponseData(
								params.resp, Integer.valueOf(5003)));
				return;
			}
			// The interval is parsed with Long.parseLong, so a non-numeric value throws
			// NumberFormatException out of the handler; a numeric one must pass
			// isIntervalWithinDay or the reply is 5009.
			boolean isIntervalWithinDay = this.util
					.isIntervalWithinDay(Long.parseLong(intervals));
			if (!isIntervalWithinDay) {
				params.resp.prop.put("param", "pollInterval");
				params.resp.sendResponse(response, getResponseData(
						params.resp, Integer.valueOf(5009)));
				return;
			}
		}

		// Exceptions from addADMonitors get the same failure reply as a false result, so the
		// client sees one message for both.
		try {
			boolean status = this.util.addADMonitors(reqProps, true);

			if (status)
				params
						.resp
						.sendResponse(
								response,
								params.resp
										.generateResponse(NmsUtil
												.GetString("webclient.device.addadmonitors.success")));
			else
				params.resp.sendResponse(response, params.resp
						.getErrorResponse(Integer.valueOf(5000),
								NmsUtil
										.GetString("webclient.device.addadmonitors.failed")));
		} catch (Exception ex) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(
					Integer.valueOf(5000),
					NmsUtil.GetString("webclient.device.addadmonitors.failed")));
		}
	}

	/**
	 * Turns a numeric response code into an error body. The parameter-related codes put the value
	 * stored under the "params" key of resp.prop into a localised message; 5050, 5051, 5386 and
	 * 8314 use fixed texts, and any other code leaves the message null.
	 */
	private String getResponseData(APIResponse resp, int respCode) {
		String msg = null;
		switch (respCode) {
		case 5003:
			msg = MessageFormat.format(NmsUtil
					.GetString("webclient.api.parametermissing"),
					new Object[] { resp.prop.get("params") });
			break;
		case 5006:
			msg = MessageFormat.format(NmsUtil
					.GetString("webclient.api.parameterempty"),
					new Object[] { resp.prop.get("params") });
			break;
		case 5009:
			msg = MessageFormat.format(NmsUtil
					.GetString("webclient.api.parameterinvalidvalue"),
					new Object[] { resp.prop.get("params") });
			break;
		case 5050:
			msg = NmsUtil.GetString("webclient.general.noprivilege");
			break;
		case 5051:
			msg = MessageFormat.format(NmsUtil
					.GetString("webclient.map.notexists"), new Object[]{NmsUtil
							.GetString("webclient.wf.category.device")});
			break;
		case 5386:
			msg = NmsUtil.GetString(NmsUtil.GetString("webclient.freevm.alert"));
			break;
		case 8314:
			msg = NmsUtil
					.GetString("webclient.graphdisplaystats.outofrange.message");
		}

		return resp.getErrorResponse(Integer.valueOf(respCode), msg);
	}
	/**
	 * The four left-tab handlers hand the whole request to the matching virtualisation helper and
	 * return its map as JSON, with no checks done here.
	 */
	public void getVMwareLeftTabDetails(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map toRet = VMwareUtil.getInstance().getVMwareLeftTabDetails(request);
		params.resp.sendResponse(response, this.util.mapToJSON(toRet));
	}

	public void getHyperVLeftTabDetails(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map toRet = HyperVUtil.getInstance().getHyperVLeftTabDetails(request);
		params.resp.sendResponse(response, this.util.mapToJSON(toRet));
	}

	public void getXenLeftTabDetails(APIRequestParams params, HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {
		Map toRet = XenUtil.getInstance().getXenLeftTabDetails(request);
		params.resp.sendResponse(response, this.util.mapToJSON(toRet));
	}

	public void getNutanixLeftTabDetails(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Map toRet = NutanixUtil.getInstance().getNutanixLeftTabDetails(request);
		params.resp.sendResponse(response, this.util.mapToJSON(toRet));
	}

	/**
	 * Returns the at-a-glance report for one interface as JSON, or, when exportPdf is "true",
	 * streams it as a PDF and writes an audit entry against the interface's parent device.
	 */
	public void getIntfAtAGlanceReportDetails(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String period = request.getParameter("period");
		String intfName = request.getParameter("InterfaceName");
		String[] defParam = { "period", "InterfaceName" };

		List errList = this.util.getMissingParams(request, defParam);
		if (!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5003)));
			return;
		}

		List emptyList = this.util.getEmptyParams(request, defParam);
		if (!emptyList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(emptyList));
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5006)));
			return;
		}
		// The interface is found by name through TopoAPI; an unknown name gets error 5000 with the
		// missingparams message naming it.
		TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
		ManagedObject intfObj = tApi.getByName(intfName);
		if (intfObj == null) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(Integer.valueOf(5000),
					MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), new Object[]{intfName})));
			return;
		}

		String exportPdf = request.getParameter("exportPdf");
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		Date startDate = null;
		Date endDate = null;
		if ("custom".equalsIgnoreCase(period)) {
			String[] param = { "startDate", "endDate" };
			errList = this.util.getMissingParams(request, param);
			if (!errList.isEmpty()) {
				params.resp.prop.put("params", this.util.getListAsString(errList));
				params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5003)));
				return;
			}

			emptyList = this.util.getEmptyParams(request, param);
			if (!emptyList.isEmpty()) {
				params.resp.prop.put("params", this.util.getListAsString(emptyList));
				params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5006)));
				return;
			}

			startDate = formatter.parse(request.getParameter("startDate"));
			endDate = formatter.parse(request.getParameter("endDate"));
		}

		// getTimeForGraph turns the period, and the parsed dates for custom, into the
		// startTime/endTime properties the report data is cut to.
		Properties timeProps = APIUtil.getInstance().getTimeForGraph(period, startDate, endDate);
		Map reportData = ScheduleReportUtil.getInstance().getIntfAtAGlanceReportData(intfName, timeProps, true);
		// A null report means no data and is answered with code 1 and the healthreport.nodata
		// text, while an "error" entry means out of range and gives 8314.
		if (reportData == null) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(Integer.valueOf(1),
					NmsUtil.GetString("webclient.reports.healthreport.nodata")));
		} else {
			if (reportData.get("error") != null) {
				params.resp.sendResponse(response, params.resp.getErrorResponse(Integer.valueOf(8314),
						NmsUtil.GetString("webclient.graphdisplaystats.outofrange.message")));
				return;
			} if ("true".equals(exportPdf)) {
				String customTimePeriod = "custom".equalsIgnoreCase(period) ? startDate + " - " + endDate : null;
				String timeToDisplay = request.getParameter("timeToDisplay");

				// The display name, not the internal name, goes into the PDF title ("Interface
				// At-a-Glance - " plus the name) and into the audit text.
				String intfDisplayName = OpManagerDBUtil.getInstance().getDisplayName(intfName);
				exportIntAtAGlancePdf(this.util.mapToJSON(reportData), response, period, timeToDisplay, "Interface At-a-Glance - " + intfDisplayName);

				// The audit MO ID is the parent device's: the interface object is cast to
				// IpAddress to read its parent node name, which is then looked up again.
				TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
				ManagedObject mo = api.getByName(intfName);
				String deviceName = ((IpAddress) mo).getParentNode();
				ManagedObject managedObject = api.getByName(deviceName);
				Long moid = managedObject.getMoID();

				Map auditOperations = OpManagerServerUtil.auditOperations;
				AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.reports.exportpdf"), MessageFormat.format(NmsUtil.GetString("webclient.audit.report.ataglance.exportpdf"), new Object[]{intfDisplayName}), 3, Long.toString(moid.longValue()));
				return;
			}
			params.resp.sendResponse(response, this.util.mapToJSON(reportData));
		}
	}
	/**
	 * Builds the at-a-glance report for a device over a period: chart data, snapshot graphs,
	 * interface table, header and generation time. It returns the result as JSON, a PDF or a
	 * spreadsheet, chosen by the export flags.
	 */
	public void getAtAGlanceReportDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String[] defParam = { "deviceName", "period" };
		List errList = this.util.getMissingParams(request, defParam);
		if (!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5003)));
			return;
		}

		List emptyList = this.util.getEmptyParams(request, defParam);
		if (!emptyList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(emptyList));
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5006)));
			return;
		}

		String deviceName = request.getParameter("deviceName");
		String period = request.getParameter("period");
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		Date startDate = null;
		Date endDate = null;

		// Here too the name is split on commas for the existence check, and an empty result gives
		// error 5000 naming the whole value.
		if ((deviceName != null) && (!deviceName.trim().equals(""))) {
			DataObject dataObj = this.dbUtil.getDevicesDO(deviceName.split(","));
			if (dataObj.isEmpty()) {
				params.resp.sendResponse(response, params.resp.getErrorResponse(Integer.valueOf(5000), MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), new Object[]{deviceName})));
				return;
			}

		}

		if ("custom".equalsIgnoreCase(period)) {
			String[] param = { "startDate", "endDate" };

			errList = this.util.getMissingParams(request, param);
			if (!errList.isEmpty()) {
				params.resp.prop.put("params", this.util.getListAsString(errList));
				params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5003)));
				return;
			}

			emptyList = this.util.getEmptyParams(request, param);
			if (!emptyList.isEmpty()) {
				params.resp.prop.put("params", this.util.getListAsString(emptyList));
				params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5006)));
				return;
			}

			startDate = formatter.parse(request.getParameter("startDate"));
			endDate = formatter.parse(request.getParameter("endDate"));
		}

		Properties timeProps = APIUtil.getInstance().getTimeForGraph(period, startDate, endDate);

		boolean isFluidicV2 = false;
		// Only the exact string "true" turns on the V2 chart layout passed to getChart.
		if ("true".equals(request.getParameter("isFluidicV2"))) {
			isFluidicV2 = true;
		}
		// The report object is created with epoch-millisecond start and end parsed from timeProps;
		// it is then used for charts, snapshots and interface data in turn.
		AtAGlanceReportImpl newReportImplInst = new AtAGlanceReportImpl(deviceName, Long.parseLong(timeProps.getProperty("startTime")), Long.parseLong(timeProps.getProperty("endTime")), null, null, request, period);

		Map nameVsDataProps = newReportImplInst.getZChartData(newReportImplInst.getChart(isFluidicV2));
		Map snapshotProps = newReportImplInst.getSnapshotGraphs();
		// Snapshot graphs are merged into the chart map, so a snapshot key equal to a chart key
		// replaces the chart entry.
		nameVsDataProps.putAll(snapshotProps);
		Hashtable interfaceProps = newReportImplInst.getInterfaceData();
		// displayName is removed from the data map so it is not sent as a chart; it is used for
		// the header and sent on its own under "displayName".
		String displayNameIs = (String) nameVsDataProps.remove("displayName");

		NmsLogMgr.REPORTS.log("getAtAGlanceReportDetails-nameVsDataProps::" + nameVsDataProps + " interfaceProps::" + interfaceProps + " for the device::" + deviceName, 4);
		Map toRet = new HashMap();

		// The interface section is split into the row data ("IF_Data") and the column headers
		// ("IF_Headers") that the client lays out as a table.
		toRet.put("IF_Data", (Vector) interfaceProps.get("IF_Data"));
		toRet.put("IF_Headers", (ArrayList) interfaceProps.get("IF_Headers"));
		toRet.put("NameVsData", nameVsDataProps);
		toRet.put("deviceName", deviceName);
		OpManagerObject deviceObject = null;
		Object[] args = { displayNameIs };
		toRet.put("displayName", displayNameIs);
		// The report header is the localised at-a-glance header with the device's display name put
		// in place of its first argument.
		String ReportHeader = MessageFormat.format(NmsUtil.GetString("webclient.reports.ataglance.header"), args);
		toRet.put("ReportHeader", ReportHeader);
		toRet.put("GenDate", ReportUtil.getInstance().formatDefaultTime(new Date()));
		String exportPdf = request.getParameter("exportPdf");
		String exportXLS = request.getParameter("exportXLS");
		// PDF is checked before XLS, so a request with both flags set gets only the PDF.
		if ((exportPdf != null) && (exportPdf.equals("true"))) {
			// For custom periods the label joins the two parsed Date values' default toString
			// forms with " - "; otherwise the period name itself is shown.
			String customTimePeriod = "custom".equalsIgnoreCase(period) ? startDate + " - " + endDate : period;
			try {
				exportDevAtAGlancePdf(this.util.mapToJSON(toRet), response, period, customTimePeriod);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} else if ((exportXLS != null) && (exportXLS.equals("true"))) {
			String selTimePeriod = "custom".equalsIgnoreCase(period) ? startDate + " - " + endDate : period;
			try {
				String reportName = NmsUtil.GetString("webclient.reports.deviceataglance");
				// The localised report name is trimmed and spaces become underscores, slashes are
				// removed, and getDateString and ".xlsx" are appended to make the download name.
				String repName = reportName.trim().replaceAll(" ", "_");
				repName = repName.replaceAll("/", "");
				String fName = repName + "_" + this.util.getDateString() + ".xlsx";
				String fileName = NmsUtil.AIM_ROOT + "temp" + File.separator + fName;
				XLUtil xlUtil = new XLUtil();
				try {
					xlUtil.createXLSDevAtaGlance(reportName, ReportHeader, fileName, toRet, request, selTimePeriod);
					saveFile(fileName, fName, request, response, "application/vnd.ms-excel");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} else
			params.resp.sendResponse(response, this.util.mapToJSON(toRet));
	}

	/**
	 * The four Xen pool handlers share one rule: poolID must be present and non-empty (else 5009),
	 * and it is parsed with Long.parseLong, so a non-numeric value throws NumberFormatException
	 * out of the handler.
	 */
	public void getXenPoolSummary(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String poolIDStr = request.getParameter("poolID");
		if ((poolIDStr == null) || ("".equals(poolIDStr))) {
			params.resp.prop.put("param", "poolID");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5009)));
			return;
		}
		long poolID = Long.parseLong(poolIDStr);
		// getXenPoolDetails returns the pool summary map, which is sent unchanged as JSON.
		Map poolSummary = XenUtil.getInstance().getXenPoolDetails(poolID);
		params.resp.sendResponse(response, this.util.mapToJSON(poolSummary));
	}

	public void getXenPoolSRDetails(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String poolIDStr = request.getParameter("poolID");
		if ((poolIDStr == null) || ("".equals(poolIDStr))) {
			params.resp.prop.put("param", "poolID");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5009)));
			return;
		}
		long poolID = Long.parseLong(poolIDStr);
		// The SR, VM and host handlers reply through params.response rather than the response
		// argument and send the helper's list as JSON.
		params.resp.sendResponse(params.response, this.util
				.listToJSON(XenUtil.getInstance().getXenPoolSRDetails(poolID)));
	}

	public void getXenPoolVMDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String poolIDStr = request.getParameter("poolID");
		if ((poolIDStr == null) || ("".equals(poolIDStr))) {
			params.resp.prop.put("param", "poolID");
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5009)));
			return;
		}
		long poolID = Long.parseLong(poolIDStr);
		params.resp.sendResponse(params.response, this.util
				.listToJSON(XenUtil.getInstance().getVMListForPool(poolID)));
	}

	public void getXenPoolHostDetails(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String poolIDStr = request.getParameter("poolID");
		if ((poolIDStr == null) || ("".equals(poolIDStr))) {
			params.resp.prop.put("param", "poolID");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5009)));
			return;
		}
		long poolID = Long.parseLong(poolIDStr);
		params.resp.sendResponse(params.response, this.util
				.listToJSON(XenUtil.getInstance().getHostListForPool(poolID)));
	}

	public void getXenPoolDials(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String poolIDStr = request.getParameter("poolID");
		if ((poolIDStr == null) || ("".equals(poolIDStr))) {
			params.resp.prop.put("param", "poolID");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5009)));
			return;
		}
		long poolID = Long.parseLong(poolIDStr);
		params.resp.sendResponse(params.response, this.util.mapToJSON(XenUtil
				.getInstance().getDialsForPool(poolID)));
	}

	/**
	 * Runs a virtual-machine task for a VMware or Hyper-V object and reports the helper's outcome
	 * as one JSON key: error, infoerror or success, checked in that order.
	 */
	public void executeTask(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The license check comes before any parameter check; when it applies,
		// isLicenseRestrictionNeeded sends its own reply and the handler only returns.
		if (isLicenseRestrictionNeeded(Boolean.TRUE, Boolean.TRUE,
				Boolean.FALSE, params, response))
			return;
		String[] defParam = { "taskID", "deviceName", "moID", "virtualType" };
		List errList = this.util.getMissingParams(request, defParam);
		Map result = new HashMap();
		if (!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5003)));
			return;
		}

		List emptyList = this.util.getEmptyParams(request, defParam);
		if (!emptyList.isEmpty()) {
			params.resp.prop.put("params", this.util
					.getListAsString(emptyList));
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5006)));
			return;
		}
		String taskID = request.getParameter("taskID");
		String deviceName = request.getParameter("deviceName");
		String moID = request.getParameter("moID");
		String virtualType = request.getParameter("virtualType");

		// Any virtualType containing "VMware" goes to VMwareUtil with task, name, MO ID and type;
		// only the exact "HyperV-VM" goes to HyperVUtil, which takes only task and name. taskID
		// and moID are parsed, so non-numeric values throw.
		if (virtualType.indexOf("VMware") != -1) {
			result = VMwareUtil.getInstance().executeTask(
					Integer.parseInt(taskID), deviceName, Long
							.parseLong(moID), virtualType);
		} else if (virtualType.equals("HyperV-VM")) {
			result = HyperVUtil.getInstance().executeTask(
					Integer.parseInt(taskID), deviceName);
		}
		// With neither branch taken, result stays an empty map and the success branch runs;
		// org.json's put with a null value stores no key, so the body is then an empty object.
		if (result.get("error") != null) {
			params.resp.sendResponse(response, new JSONObject().put("error",
					(String) result.get("error")).toString());
		} else if (result.get("infoerror") != null) {
			params.resp.sendResponse(response, new JSONObject().put(
					"infoerror", (String) result.get("infoerror")).toString());
		} else
			params.resp.sendResponse(response, new JSONObject().put("success",
					(String) result.get("success")).toString());
	}

	/**
	 * Builds traffic charts for several interfaces over one period. For each interface it returns
	 * in, out and total series, a flat 95th-percentile line per series, min/max/average figures
	 * and interface details.
	 */
	public void getIntfTrafficReport(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Here deviceList holds interface names, split on commas; names TopoAPI cannot find are
		// skipped silently.
		String intfList = request.getParameter("deviceList");
		List<String> interfaceList = Arrays.asList(intfList.split(","));
		String period = request.getParameter("timePeriod");
		// This handler expects the date part as year-month-day with a separate hour value, unlike
		// the day/month/year text used by the other handlers.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date startDate = null;
		Date endDate = null;
		HashMap intfMap = new HashMap();
		List<Properties> graphProperty = null;
		List<Long> intfMoid = new ArrayList();
		List interfacesTraffic = new ArrayList();

		if ("custom".equalsIgnoreCase(period)) {
			// The date and hour are joined with ":00" added, so startHour "7" gives "<date> 7:00",
			// which the pattern parses as seven o'clock.
			String startDateTemp = "" + request.getParameter("startDate");
			String endDateTemp = "" + request.getParameter("endDate");
			startDateTemp = startDateTemp + " "
					+ request.getParameter("startHour") + ":00";
			endDateTemp = endDateTemp + " " + request.getParameter("endHour")
					+ ":00";
			startDate = formatter.parse(startDateTemp);
			endDate = formatter.parse(endDateTemp);

		}
		Properties interfaceProps = null;
		Properties timeProps = APIUtil.getInstance().getTimeForGraph(period,
				startDate, endDate);
		for (Object intfName : interfaceList) {
			TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
			ManagedObject intfObj = tApi.getByName((String) intfName);
			if (intfObj == null)
				continue;
			interfaceProps = ScheduleReportUtil.getInstance()
					.getInterfaceProps((String) intfName);
			interfaceProps.setProperty("interfaceName", (String) intfName);

			// Interface properties are keyed by MO ID because the graph rows below name their
			// interface only by "moid".
			Long intfId = new Long(interfaceProps.getProperty("moID"));
			intfMoid.add(intfId);
			intfMap.put(intfId, interfaceProps);
		}
		String[] titles = { "InTraffic", "OutTraffic", "Total" };
		long startTime = Long.parseLong(timeProps.getProperty("startTime"));
		long endTime = Long.parseLong(timeProps.getProperty("endTime"));
		// The three SQL expressions give bits per second scaled by DELTATIME: for example 1500
		// in-octets over a DELTATIME of 60000 gives 1500*8*1000.0/60000 = 200.0, rounded to two
		// places.
		graphProperty = IntfTemplatesDBUtil.getInstance()
				.getTrafficGraphProperties(
						intfMoid,
						null,
						null,
						"round((INOCTETS*8*1000.0)/DELTATIME,2),round((OUTOCTETS*8*1000.0)/DELTATIME,2),round(((INOCTETS+OUTOCTETS)*8*1000.0)/DELTATIME,2)",
						titles,
						Long.parseLong(timeProps.getProperty("startTime")),
						Long.parseLong(timeProps.getProperty("endTime")),
						false, false, true);
		for (Properties graphData : graphProperty) {
			// CollectionTime and unit are removed so that the remaining entries are the per-title
			// series arrays and "moid".
			Object[] collectionTime = (Long[]) graphData
					.remove("CollectionTime");

			String unit = (String) graphData.remove("unit");

			List chartList = new ArrayList();
			List chartListPercentile = new ArrayList();
			ArrayList<Properties> consolidatedProps = new ArrayList();
			ArrayList<String> seriesNames = new ArrayList();
			ArrayList<String> seriesNamesPercentile = new ArrayList();
			for (String seriesName : titles) {
				if (seriesName.equalsIgnoreCase("moid")) {
					continue;
				}
				seriesNames.add(seriesName);

				seriesNamesPercentile.add(seriesName + "-95th");
				Double[] valArr = (Double[]) graphData
						.get(seriesName);
				List<Double> dataList = Arrays.asList(valArr);
				int valArrSize = valArr.length;
				Map seriesMap = new HashMap();
				List seriesData = new ArrayList();

				// Each point is [collection time, value converted to the chart unit, value as
				// readable speed text, localised time string], with the time taken from the same
				// index as the value.
				for (int i = 0; i < valArrSize; i++) {
					Object[] xy = new Object[4];
					xy[0] = collectionTime[i];
					xy[1] = APIUtil.getInstance().getFormattedIfSpeed(unit,
							valArr[i].doubleValue());
					xy[2] = OpManagerUtil.getInstance().getFormattedIfSpeed(
							valArr[i].doubleValue());
					long timeinMS = Long.parseLong(String.valueOf(
							collectionTime[i]).trim());
					xy[3] = new PDFUtil().I18nDataAndTime(ReportUtil
							.getInstance().formatDefaultTime(timeinMS));
					seriesData.add(xy);
				}
				IntfDataTableHandler
						.getInstance()
						.selectLastingTableForReports(startTime, endTime, false,
								false, true);
				dbUtil.getInterfaceSpeed((Long) graphData.get("moid"));
				Properties consolidatedValues = null;
				Map allTrafficReport = new HashMap();
				allTrafficReport.put("reportName", "AllTraffic");
				// Min, max, average and the 95th-percentile raw value come from
				// getMinMaxAvgValues, given the series values and the interface speed under the
				// "AllTraffic" report name.
				consolidatedValues = dbUtil.getMinMaxAvgValues(seriesName,
						valArr, "interface", dbUtil
								.getInterfaceSpeed((Long) graphData.get("moid")), allTrafficReport);
				try {
					// min and max are removed and used to find when they happened: indexOf returns
					// the first sample equal to the value, so for values [2.0, 5.0, 5.0] a max of
					// "5.0" maps to collectionTime[1].
					String min = (String) consolidatedValues.remove("min");
					String max = (String) consolidatedValues.remove("max");

					if ((min != null) && (max != null)) {
						consolidatedValues
								.setProperty(
										"minCollectionTime",
										String
												.valueOf(collectionTime[dataList
														.indexOf(Double
																.valueOf(Double
																		.parseDouble(min)))]));
						consolidatedValues
								.setProperty(
										"maxCollectionTime",
										String
												.valueOf(collectionTime[dataList
														.indexOf(Double
																.valueOf(Double
																		.parseDouble(max)))]));
					}
				} catch (Exception e) {
					DefaultLogger.INTF_DEBUG.printErr(Level.INFO,
							"Exception occured when setting min-max values", e);
				}

				consolidatedValues.setProperty("seriesName", seriesName);
				consolidatedValues.setProperty("legendType", "intfGraph");
				consolidatedProps.add(consolidatedValues);

				seriesMap.put("seriesname", seriesName);
				seriesMap.put("xyTitles", Arrays.asList(new String[] {
						NmsUtil.GetString("webclient.devices.intftypes.time"),
						NmsUtil
								.GetString("webclient.devices.intfgraph.traffic") }));
				seriesMap.put("data", seriesData);
				chartList.add(seriesMap);
				// The 95th-percentile series is two points, at the first and the last collection
				// time, both with the same value, so the chart draws a flat line over the whole
				// window.
				if (!seriesData.isEmpty()) {
					Map series95 = new HashMap();
					List percentileSeries = new ArrayList();
					double percentileVal = Double.parseDouble(consolidatedValues
							.getProperty("95thpercRawVal"));
					double formattedValue = APIUtil.getInstance()
							.getFormattedIfSpeed(unit, percentileVal);
					String valueWithUnit = OpManagerUtil.getInstance()
							.getFormattedIfSpeed(percentileVal);
					// The percentile value shown in the table is converted to the same unit as the
					// chart so the two agree.
					consolidatedValues.setProperty("95thpercVal", formattedValue
							+ "");
					Object[] firstPlot = new Object[3];
					firstPlot[0] = collectionTime[0];
					firstPlot[1] = Double.valueOf(formattedValue);
					firstPlot[2] = valueWithUnit;
					Object[] lastPlot = new Object[3];
					lastPlot[0] = collectionTime[(valArrSize - 1)];
					lastPlot[1] = Double.valueOf(formattedValue);
					lastPlot[2] = valueWithUnit;
					percentileSeries.add(firstPlot);
					percentileSeries.add(lastPlot);

					series95.put("seriesname", seriesName + "-95th");
					series95.put("xyTitles", Arrays
							.asList(new String[] {
									NmsUtil
											.GetString("webclient.devices.intftypes.time"),
									NmsUtil
											.GetString("webclient.devices.intfgraph.traffic") }));
					series95.put("data", percentileSeries);
					chartListPercentile.add(series95);
				}
			}

			// Percentile series go after all raw series, so the order is InTraffic, OutTraffic,
			// Total, then the three "-95th" lines, and seriesNames follows the same order.
			chartList.addAll(chartListPercentile);
			seriesNames.addAll(seriesNamesPercentile);

			Map toRet = new HashMap();
			Map<Object, Object> displayTable = new HashMap();
			Properties intfProps = (Properties) intfMap.get(graphData.get("moid"));
			displayTable
					.put(NmsUtil.GetString("webclient.devices.details.parentname"), intfProps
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
			toRet.put("repType", Integer.valueOf(9));
			toRet.put("seriesNames", seriesNames);
			toRet.put("bwChartData", chartList);
			toRet.put("InterfaceName", intfProps
					.getProperty("interfaceName"));
			toRet.put("deviceName", intfProps
					.getProperty("interfaceName"));
			// The display label is the interface display name followed by the parent name in
			// brackets, taken from the details table entry filled just above.
			toRet.put("InterfaceDisplayName", intfProps
					.getProperty("intfDisplayName")
					+ "("
					+ displayTable
							.get(NmsUtil
									.GetString("webclient.devices.details.parentname"))
					+ ")");
			toRet.put("name", intfProps.getProperty("name"));
			toRet.put("CircuitID", intfProps.getProperty("CircuitID"));
			toRet.put("InSpeed", intfProps.getProperty("InSpeed"));
			toRet.put("OutSpeed", intfProps.getProperty("OutSpeed"));

			toRet.put("IfName", intfProps.getProperty("IfName"));
			toRet.put("IfIndex", intfProps.getProperty("IfIndex"));
			toRet.put("IfDesc", intfProps.getProperty("IfDesc"));
			toRet.put("IfAlias", intfProps.getProperty("IfAlias"));

			interfacesTraffic.add(toRet);
		}

		String returnObj = this.util.listToJSON(interfacesTraffic);
		params.resp.sendResponse(response, returnObj);
	}

	/**
	 * Export entry point: unless exportXLS is "true" it sets the exportPdf request attribute,
	 * which is the only way getIntfBWOutageReportDetails chooses PDF, and then delegates to it.
	 */
	public void exportIntfBWReport(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		boolean isXLS = "true".equals(request.getParameter("exportXLS"));
		if (!isXLS) {
			request.setAttribute("exportPdf", "true");
		}
		getIntfBWOutageReportDetails(params, request, response);
	}

	/**
	 * Returns bandwidth-utilisation data for one interface over a period as JSON, a PDF or a
	 * spreadsheet. The JSON reply also carries availability data and interface details.
	 */
	public void getIntfBWOutageReportDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String[] defParam = { "interfaceName", "period" };
		List errList = this.util.getMissingParams(request, defParam);
		if (!errList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5003)));
			return;
		}

		List emptyList = this.util.getEmptyParams(request, defParam);
		if (!emptyList.isEmpty()) {
			params.resp.prop.put("params", this.util.getListAsString(emptyList));
			params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5006)));
			return;
		}

		// PDF output is read from a request attribute, not a parameter, so only a caller such as
		// exportIntfBWReport can ask for it; XLS comes from the exportXLS parameter.
		boolean isPDF = "true".equals((String) request.getAttribute("exportPdf"));
		boolean isXLS = "true".equals(request.getParameter("exportXLS"));
		String period = request.getParameter("period");
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		Date startDate = null;
		Date endDate = null;

		if ("custom".equalsIgnoreCase(period)) {
			String[] param = { "startDate", "endDate" };
			errList = this.util.getMissingParams(request, param);
			if (!errList.isEmpty()) {
				params.resp.prop.put("params", this.util.getListAsString(errList));
				params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5003)));
				return;
			}

			emptyList = this.util.getEmptyParams(request, param);
			if (!emptyList.isEmpty()) {
				params.resp.prop.put("params", this.util.getListAsString(emptyList));
				params.resp.sendResponse(response, getResponseData(params.resp, Integer.valueOf(5006)));
				return;
			}

			startDate = formatter.parse(request.getParameter("startDate"));
			endDate = formatter.parse(request.getParameter("endDate"));
		}
		Properties timeProps = APIUtil.getInstance().getTimeForGraph(period, startDate, endDate);
		String intfName = request.getParameter("interfaceName");
		TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
		ManagedObject intfObj = tApi.getByName(intfName);
		if (intfObj == null) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(Integer.valueOf(5000), MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), new Object[]{intfName})));
			return;
		}
		Properties interfaceProps = ScheduleReportUtil.getInstance().getInterfaceProps(intfName);
		Long intfId = new Long(interfaceProps.getProperty("moID"));
		// Availability is computed from a TimeObject built from the period name alone; it is used
		// only in the JSON reply.
		TimeObject tObj = this.dbUtil.constructAvailTimeQuery(period, null);
		long startTime = Long.parseLong(timeProps.getProperty("startTime"));
		long endTime = Long.parseLong(timeProps.getProperty("endTime"));
		List chartList = new ArrayList();
		ArrayList<String> seriesNames = new ArrayList();
		List seriesDataXLS = new ArrayList();
		// selectLastingTableForGraphs picks the tables covering the window; an "IfHCRaw" entry
		// means raw samples, which changes both the data fetch and the spreadsheet's columns.
		Map archiveTables = IntfDataTableHandler
				.getInstance()
				.selectLastingTableForGraphs(startTime, endTime);
		boolean isRaw = archiveTables.containsKey("IfHCRaw");
		// chartList, seriesNames and seriesDataXLS are passed in empty and read afterwards without
		// being filled anywhere else here, so their content comes from getIntfBWUtilData. A null
		// result is answered with 8314.
		LinkedHashMap toRet = APIDBUtil.getInstance().getIntfBWUtilData(intfId, interfaceProps, startTime, endTime, isRaw, isXLS, isPDF, archiveTables, chartList, seriesNames, seriesDataXLS);
		if (toRet == null) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(Integer.valueOf(8314), NmsUtil.GetString("webclient.graphdisplaystats.outofrange.message")));
			return;
		}

		if (isPDF) {
			String timeToDisplay = request.getParameter("timeToDisplay");
			// Custom PDFs are labelled with the raw start and end text joined by " - "; other
			// periods use the client's timeToDisplay value.
			if ("custom".equalsIgnoreCase(period))
				exportIntfBandwidthPdf(toRet, response, period, request.getParameter("startDate") + " - " + request.getParameter("endDate"), interfaceProps.getProperty("intfDisplayName"));
			else
				exportIntfBandwidthPdf(toRet, response, period, timeToDisplay, interfaceProps.getProperty("intfDisplayName"));
			return;
		}

		if (isXLS) {
			List header;
			// Raw data has one value per sample, so the sheet has only time and average; with
			// consolidated tables it adds min and max columns.
			if (isRaw) {
				header = Arrays.asList(new String[] {
						NmsUtil
								.GetString("webclient.devices.intftypes.time"),
						NmsUtil
								.GetString("webclient.devices.intfgraph.traffic.avg") });
			} else {
				header = Arrays.asList(new String[] {
						NmsUtil
								.GetString("webclient.devices.intftypes.time"),
						NmsUtil
								.GetString("webclient.devices.intfgraph.traffic.avg"),
						NmsUtil
								.GetString("webclient.devices.intfgraph.traffic.min"),
						NmsUtil
								.GetString("webclient.devices.intfgraph.traffic.max") });
			}
			String fileName = NmsUtil.GetString("webclient.ipsla.BandwidthUtilization");

			exportIntfXLS(seriesDataXLS, header, seriesNames, fileName, interfaceProps, request, response, isRaw);
			return;
		}

		// These fields are added only on the JSON path, after both exports have returned, so the
		// exported files never include availData.
		toRet.put("availData", AvailRepGenerator.getInstance().getAvailData(intfId, tObj));
		toRet.put("bwChartData", chartList);
		toRet.put("InterfaceName", intfName);
		toRet.put("deviceName", intfName);
		toRet.put("InterfaceDisplayName", interfaceProps.getProperty("intfDisplayName"));
		toRet.put("name", interfaceProps.getProperty("name"));
		toRet.put("CircuitID", interfaceProps.getProperty("CircuitID"));
		toRet.put("InSpeed", interfaceProps.getProperty("InSpeed"));
		toRet.put("OutSpeed", interfaceProps.getProperty("OutSpeed"));
		toRet.put("IfName", interfaceProps.getProperty("IfName"));
		toRet.put("IfIndex", interfaceProps.getProperty("IfIndex"));
		toRet.put("IfDesc", interfaceProps.getProperty("IfDesc"));
		toRet.put("IfAlias", interfaceProps.getProperty("IfAlias"));
		String returnObj = this.util.mapToJSON(toRet);
		DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "DeviceV2ApiHandler.java :: getIntfBWOutageReportDetails : returnObj : " + returnObj);

		params.resp.sendResponse(response, returnObj);
	}

	/**
	 * Packs a list of per-interface traffic maps under "AllTrafficDetails" and has
	 * CustomReportUtil render and download it as a PDF named "Interfaces Traffic_" plus the
	 * interface display name.
	 */
	public void exportIntfTrafficPdf(List interfacesTraffic,
			HttpServletResponse response, String reportPeriod,
			String customTimePeriod, String interfaceDisplayName) {
		Map intf = new HashMap();
		intf.put("AllTrafficDetails", interfacesTraffic);
		String repName = "Interfaces Traffic";
		String policyName = "InterfacesTraffic";
		String timeKey = null;
		String dataCount = "3";
		CustomReportParams cs = new CustomReportParams();
		cs.reportName = repName;
		cs.policyName = policyName;
		cs.timeKey = reportPeriod;
		cs.timeToDisplay = customTimePeriod;
		cs.inventorysnapType = "MonitoringInterface";
		cs.moduleTypeForExport = "2";
		if ((dataCount != null) && (this.util.isNumber(dataCount))) {
			cs.dataCount = Integer.parseInt(dataCount);
		}
		try {
			CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance()
					.generateZChart(new JSONObject(intf), null, cs), response,
					repName + "_" + interfaceDisplayName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders one interface's bandwidth data as a PDF. The map is prepared for PDF output,
	 * serialised, and checked to be valid JSON before generateZChart runs.
	 */
	private void exportIntfBandwidthPdf(LinkedHashMap dataMap,
			HttpServletResponse response, String reportPeriod,
			String customTimePeriod, String interfaceDisplayName) {
		String data = null;
		try {
			// formatJSONDataForPDF is applied to dataMap before serialisation, so any changes it
			// makes appear in the JSON sent to the chart generator.
			new PDFUtil().formatJSONDataForPDF(dataMap);
			data = this.util.mapToJSON(dataMap);
			// Null, empty or invalid JSON is turned into an exception that the catch below
			// swallows, so the method returns without writing anything to the response.
			if ((data == null)
					|| (data.isEmpty())
					|| (!CustomReportUtil.getInstance().isJSONValid(data)))
				throw new Exception("Data is not valid data -" + data);
		} catch (Exception e) {
			return;
		}

		String repName = "Interface Bandwidth";
		String policyName = "IntfaceBandwidth";
		String timeKey = null;
		String dataCount = "3";
		CustomReportParams cs = new CustomReportParams();
		cs.reportName = repName;
		cs.policyName = policyName;
		cs.timeKey = reportPeriod;
		cs.timeToDisplay = customTimePeriod;
		cs.inventorysnapType = "MonitoringInterface";
		if ((dataCount != null) && (this.util.isNumber(dataCount))) {
			cs.dataCount = Integer.parseInt(dataCount);
		}
		cs.moduleTypeForExport = "10";
		try {
			CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance()
					.generateZChart(new JSONObject(data), null, cs), response,
					repName + "_" + interfaceDisplayName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the interface at-a-glance report name, policy and snapshot type, then uses the shared
	 * PDF export with the caller's file name.
	 */
	private void exportIntAtAGlancePdf(String json,
			HttpServletResponse response, String reportPeriod,
			String customTimePeriod, String fileName) {
		String repName = "Interface At-A-Glance";
		String policyName = "InterfaceAt-A-Glance";
		String inventorysnapType = "MonitoringInterface";

		Map repProps = new HashMap();
		repProps.put("repName", repName);
		repProps.put("policyName", policyName);
		repProps.put("inventorysnapType", inventorysnapType);
		exportAtAGlancePdf(json, response, reportPeriod, customTimePeriod, repProps, fileName);
	}

	/**
	 * Overload that names the downloaded file "Report".
	 */
	private void exportAtAGlancePdf(String json,
			HttpServletResponse response, String reportPeriod,
			String customTimePeriod, Map repProps) {
		exportAtAGlancePdf(json, response, reportPeriod, customTimePeriod, repProps, "Report");
	}

	/**
	 * Shared at-a-glance PDF export: it copies the report name, policy, period, time label and
	 * snapshot type into CustomReportParams, then generates and downloads the chart document.
	 */
	private void exportAtAGlancePdf(String json,
			HttpServletResponse response, String reportPeriod,
			String customTimePeriod, Map repProps, String fileName) {
		String data = json;
		String repName = (String) repProps.get("repName");
		String policyName = (String) repProps.get("policyName");
		String timeKey = null;
		CustomReportParams cs = new CustomReportParams();
		cs.reportName = repName;
		cs.policyName = policyName;
		cs.timeKey = reportPeriod;
		cs.timeToDisplay = customTimePeriod;
		cs.inventorysnapType = ((String) repProps.get("inventorysnapType"));

		// The export module type depends on the policy name; a policy other than the two listed
		// leaves moduleTypeForExport at whatever CustomReportParams starts with.
		if ((policyName != null) && (policyName.equals("InterfaceAt-A-Glance")))
			cs.moduleTypeForExport = "4";
		else if ((policyName != null)
				&& (policyName.equals("DeviceAt-A-Glance"))) {
			cs.moduleTypeForExport = "8";
		}
		try {
			CustomReportUtil.getInstance().downloadFile(CustomReportUtil.getInstance()
					.generateZChart(new JSONObject(data), null, cs), response, fileName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the device at-a-glance report details with the "DeviceAt-A-Glance" policy and
	 * "MonitoringDevice" snapshot type, and downloads under the default file name.
	 */
	private void exportDevAtAGlancePdf(String json,
			HttpServletResponse response, String reportPeriod,
			String customTimePeriod) {
		String repName = NmsUtil.GetString("webclient.reports.deviceataglance");
		String policyName = "DeviceAt-A-Glance";
		String inventorysnapType = "MonitoringDevice";

		Map repProps = new HashMap();
		repProps.put("repName", repName);
		repProps.put("policyName", policyName);
		repProps.put("inventorysnapType", inventorysnapType);
		exportAtAGlancePdf(json, response, reportPeriod, customTimePeriod, repProps);
	}

	/**
	 * Checks that val is a positive integer no larger than max, when max is given: "80" with
	 * "65535" is true, "0", "70000" and "abc" are false, and max null accepts any positive value.
	 */
	private boolean isValidNum(String val, String max) {
		try {
			Integer num = Integer.valueOf(Integer.parseInt(val));
			if (num.intValue() <= 0) {
				return false;
			}
			if (max == null) {
				return true;
			}
			Integer maxNum = Integer.valueOf(Integer.parseInt(max));
			if (num.intValue() <= maxNum.intValue()) {
				return true;
			}
			return false;
		} catch (NumberFormatException nfe) {
			return false;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Changes how listed devices are status-polled: to TCP on a port, or to SNMP, or to ICMP. The
	 * user must be authorised, names must resolve, and customer users are limited to their own
	 * devices. Work runs on background threads after the reply.
	 */
	public void updateStatusPollProtocol(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The user properties come from APIThreadLocal for the current request; isUserAuthorized
		// and isCustomer must both be present there, since they are cast and unboxed without null
		// checks.
		Properties userProps = (Properties) APIThreadLocal.get();
		boolean isUserAuthorized = ((Boolean) userProps
				.get("isUserAuthorized")).booleanValue();
		if (!isUserAuthorized) {
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5050)));
			return;
		}
		String deviceName = request.getParameter("name");
		if ((deviceName == null) || (deviceName.trim().equals(""))) {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5003)));
			return;
		}
		String[] deviceArr = deviceName.split(",");
		// getMoNames resolves the comma-separated names; an empty list means none exist and gives
		// 5009, while a null list is let through.
		List moList = MODBUtil.getInstance().getMoNames(Arrays
				.asList(deviceArr));
		if ((moList != null) && (moList.isEmpty())) {
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5009)));
			return;
		}
		boolean isBVUser = ((Boolean) userProps.get("isCustomer"))
				.booleanValue();
		// For customer users, deviceArr is replaced by the names getValidDeviceNames allows; if
		// none are allowed the reply is 5050 (no privilege).
		if (isBVUser) {
			String devicesBV = UserUtil.getInstance().getValidDeviceNames(
					this.util.getUserName(), deviceName);
			if ((devicesBV == null) || (devicesBV.trim().equals(""))) {
				deviceArr = null;
				params.resp.sendResponse(response, getResponseData(
						params.resp, Integer.valueOf(5050)));
				return;
			}
			deviceArr = devicesBV.split(",");
		}
		// Prefixing "" turns an absent parameter into the text "null", which is why the test below
		// compares with "null" instead of checking for null.
		String portNumber = "" + request.getParameter("portNumber");
		String protocol = "" + request.getParameter("protocol");
		// A port number takes priority over protocol; protocol is compared ignoring case, and a
		// request with neither sends no reply from this method.
		if ((portNumber != null) && (!portNumber.equals("null"))) {
			// Ports must be from 1 to 65535; for example "8080" passes and "0" is refused with
			// error 5000.
			if (!isValidNum(portNumber, "65535")) {
				params
						.resp
						.sendResponse(
								response,
								params.resp
										.getErrorResponse(
												Integer.valueOf(5000),
												NmsUtil
														.GetString("webclient.devices.customfields.propervalue")));
				return;
			}
			// The success reply is sent once the batch threads have started, not when the updates
			// finish, so it does not confirm that each device was changed.
			updateSPollProtocolDetails(getDevices(deviceArr, params,
					response), portNumber);
			String msg = NmsUtil
					.GetString("webclient.api.updatetcp.portnumber.devices");
			params.resp.sendResponse(response, params.resp
					.generateResponse(msg));
		} else if ((protocol != null) && (protocol.equalsIgnoreCase("SNMP"))) {
			updateSnmpPollProtocolDetails(getDevices(deviceArr, params,
					response));
			params.resp.sendResponse(response, params.resp
					.generateResponse(NmsUtil
							.GetString("webclient.api.updatesnmp.devices")));
		} else if ((protocol != null) && (protocol.equalsIgnoreCase("ICMP"))) {
			updateIcmpPollProtocolDetails(getDevices(deviceArr, params,
					response));
			params.resp.sendResponse(response, params.resp
					.generateResponse(NmsUtil
							.GetString("webclient.api.updateicmp.devices")));
		}
	}

	/**
	 * Splits device names into batches of at most 50. For 120 names it gives batches of 50, 50 and
	 * 20; 51 names give 50 and 1; an empty array gives no batches. params and response are not
	 * used.
	 */
	public ArrayList<ArrayList<String>> getDevices(String[] deviceArr,
			APIRequestParams params, HttpServletResponse response)
			throws Exception {
		int size = deviceArr.length;
		ArrayList devList = new ArrayList();
		int countDevices = 0;
		ArrayList devicesToUpdate = null;
		devicesToUpdate = new ArrayList();
		for (int i = 0; i < deviceArr.length; i++) {
			// countDevices is incremented before the test; a batch closes when it reaches 50 or at
			// the last index, and the counter then restarts at 0 for the next batch.
			if ((++countDevices != 50) && (i != size - 1)) {
				devicesToUpdate.add(deviceArr[i]);
			} else {
				devicesToUpdate.add(deviceArr[i]);
				devList.add(devicesToUpdate);
				countDevices = 0;
				devicesToUpdate = new ArrayList();
			}
		}
		return devList;
	}

	/**
	 * Starts one thread per batch; each thread sets TCP polling and the port on every device in
	 * its batch and writes one audit entry per device.
	 */
	public void updateSPollProtocolDetails(
			ArrayList<ArrayList<String>> devList, final String portNumber) {
		Properties userProps = (Properties) APIThreadLocal.get();
		Map auditOperations = OpManagerServerUtil.auditOperations;
		// User name and client address are read once on the request thread and captured as finals,
		// so the worker threads use the values of the request that started them.
		final String userName = userProps.getProperty("USERNAME");
		final String clientAddress = userProps
				.getProperty("clientAddress");
		final String statusViaPoll = "TCP";
		final TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		for (final ArrayList<String> devices : devList) {
			Thread updateSPollProtocol = new Thread() {
				@Override
				public void run() {
					for (int i = 0; i < devices.size(); i++) {
						try {
							OpManagerObject obj = (OpManagerObject) topoAPI
									.getByName(devices.get(i));
							Properties moProps = new Properties();
							moProps.put("portNumber", portNumber);
							// The protocol is set through OpmStatusPollDAO before the port
							// property is written to the object and saved with updateObject; a
							// failure on one device is printed and the loop goes on to the next.
							OpmStatusPollDAO.getInstance()
									.setStatusPollProtocol(obj, "TCP");
							obj.setProperties(moProps);
							topoAPI.updateObject(obj, true, false);
							Properties auditProps = new Properties();
							auditProps
									.put(
											"OPERATIONID",
											auditOperations
													.get("webclient.audit.tcp.portnumber")
													+ "");
							auditProps.put("TIME", System.currentTimeMillis() + "");
							// MOID -1 is put in each audit entry; the device name is added to the
							// end of the description instead.
							auditProps.put("MOID", Integer.valueOf(-1));
							Object[] args = { statusViaPoll,
									portNumber };
							auditProps
									.put(
											"DESCRIPTION",
											MessageFormat
													.format(
															NmsUtil
																	.GetString("webclient.audit.tcp.portnumber"),
															args)
													+ " : "
													+ devices
															.get(i));

							auditProps.put("LEVEL", Integer.valueOf(3));
							auditProps.put("USERNAME", userName);
							auditProps.put("CLIENTADDRESS", clientAddress);
							AuditUtil.getInstance().auditEntry(auditProps);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			updateSPollProtocol.start();
		}
	}

	/**
	 * Starts one thread per batch to switch devices to SNMP polling. Only devices whose protocol
	 * change succeeds get their object updated, and each batch writes at most two audit entries:
	 * one for successes, one for failures.
	 */
	public void updateSnmpPollProtocolDetails(
			ArrayList<ArrayList<String>> devList) {
		Properties userProps = (Properties) APIThreadLocal.get();
		Map auditOperations = OpManagerServerUtil.auditOperations;
		final String userName = userProps.getProperty("USERNAME");
		final String clientAddress = userProps
				.getProperty("clientAddress");
		final String statusViaPoll = "SNMP";
		final TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		for (final ArrayList<String> devices : devList) {
			// The success and failure lists are created per batch, so each thread audits only its
			// own devices.
			final List<String> snmpUpdatedDevices = new ArrayList();
			final List<String> snmpFailedDevices = new ArrayList();
			Thread updateSPollProtocol = new Thread() {
				@Override
				public void run() {
					for (int i = 0; i < devices.size(); i++) {
						try {
							OpManagerObject obj = (OpManagerObject) topoAPI
									.getByName(devices.get(i));
							Properties moProps = new Properties();
							moProps.put("portNumber", "0");
							moProps.put("pollUsing", "SNMP");
							// portNumber is reset to "0" and pollUsing set to "SNMP" only when
							// setStatusPollProtocol returns true; otherwise the device goes to the
							// failed list and its object is left unchanged.
							if (OpmStatusPollDAO.getInstance()
									.setStatusPollProtocol(obj, "SNMP")) {
								snmpUpdatedDevices.add(devices.get(i));
								obj.setProperties(moProps);
								topoAPI.updateObject(obj, true, false);
							} else {
								snmpFailedDevices.add(devices.get(i));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Properties auditProps;
					if (snmpUpdatedDevices.size() > 0) {
						String updatedDevicesList = snmpUpdatedDevices
								.toString();
						// The list's toString form is cleaned for the audit text: "[r1, r2]"
						// becomes "r1,r2". Spaces inside device names are removed as well.
						updatedDevicesList = updatedDevicesList.replace("[",
								"").replace("]", "").replace(" ", "");
						auditProps = new Properties();
						auditProps.put("OPERATIONID",
								auditOperations.get("webclient.audit.snmp.update")
										+ "");
						auditProps.put("TIME", System.currentTimeMillis() + "");
						auditProps.put("MOID", Integer.valueOf(-1));
						Object[] args = { statusViaPoll };
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil
								.GetString("webclient.audit.snmp.update"), args) + " : " + updatedDevicesList);
						auditProps.put("LEVEL", Integer.valueOf(3));
						auditProps.put("USERNAME", userName);
						auditProps.put("CLIENTADDRESS", clientAddress);
						AuditUtil.getInstance().auditEntry(auditProps);
					}
					if (snmpFailedDevices.size() > 0) {
						String failedDevicesList = snmpFailedDevices.toString();
						failedDevicesList = failedDevicesList.replace("[", "").replace("]", "").replace(" ", "");
						auditProps = new Properties();
						auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.snmp.update") + "");
						auditProps.put("TIME", System.currentTimeMillis() + "");
						auditProps.put("MOID", Integer.valueOf(-1));
						Object[] args = { statusViaPoll };
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.snmp.updatefailed"), args) + " : " + failedDevicesList);
						auditProps.put("LEVEL", Integer.valueOf(3));
						auditProps.put("USERNAME", userName);
						auditProps.put("CLIENTADDRESS", clientAddress);
						AuditUtil.getInstance().auditEntry(auditProps);
					}

				}

			};
			updateSPollProtocol.start();
		}
	}

	/**
	 * Starts one thread per batch to switch devices to ICMP polling with the port reset to "0".
	 * Each batch writes one audit entry listing the devices that were processed without an
	 * exception.
	 */
	public void updateIcmpPollProtocolDetails(
			ArrayList<ArrayList<String>> devList) {
		Properties userProps = (Properties) APIThreadLocal.get();
		Map auditOperations = OpManagerServerUtil.auditOperations;
		final String userName = userProps.getProperty("USERNAME");
		final String clientAddress = userProps
				.getProperty("clientAddress");
		final String statusViaPoll = "ICMP";
		final TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		for (final ArrayList<String> devices : devList) {
			final List<String> icmpUpdatedDevices = new ArrayList();
			Thread updateSPollProtocol = new Thread() {
				@Override
				public void run() {
					for (int i = 0; i < devices.size(); i++) {
						try {
							OpManagerObject obj = (OpManagerObject) topoAPI
									.getByName(devices.get(i));
							Properties moProps = new Properties();
							moProps.put("portNumber", "0");
							OpmStatusPollDAO.getInstance()
									.setStatusPollProtocol(obj, "ICMP");
							// The device is counted as updated whatever setStatusPollProtocol
							// returns; only an exception keeps it off the audited list.
							icmpUpdatedDevices.add(devices.get(i));
							obj.setProperties(moProps);
							topoAPI.updateObject(obj, true, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (icmpUpdatedDevices.size() > 0) {
						String updatedDevicesList = icmpUpdatedDevices.toString();
						updatedDevicesList = updatedDevicesList.replace("[",
								"").replace("]", "").replace(" ", "");
						Properties auditProps = new Properties();
						auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.icmp.update") + "");
						auditProps.put("TIME", System.currentTimeMillis() + "");
						auditProps.put("MOID", Integer.valueOf(-1));
						Object[] args = { statusViaPoll };
						auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.icmp.update"), args) + " : " + updatedDevicesList);
						auditProps.put("LEVEL", Integer.valueOf(3));
						auditProps.put("USERNAME", userName);
						auditProps.put("CLIENTADDRESS", clientAddress);
						AuditUtil.getInstance().auditEntry(auditProps);
					}

				}

			};
			updateSPollProtocol.start();
		}
	}

	/**
	 * Returns the SDN inventory for every MO ID known to ACIDBHandler, with no request parameters
	 * used.
	 */
	public void getSDNInventory(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		List<Long> aciMOIds = ACIDBHandler.getInstance().getAllACIMOIds();
		List sdnInventory = ACIUtil.getInstance().getSDNInventory(aciMOIds);
		params.resp.sendResponse(response, this.util.listToJSON(sdnInventory));
	}

	/**
	 * The SDN device handlers share one check: a null or empty deviceName gives 5003, and a name
	 * that isACIObject rejects gives 5051, the message saying the device does not exist.
	 */
	public void getACIInfraHealthStat(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String deviceName = request.getParameter("deviceName");
		if ((deviceName == null) || (deviceName.isEmpty())) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5003)));
			return;
		}
		if (!ACIUtil.getInstance().isACIObject(deviceName)) {
			params.resp.prop.put("deviceName", deviceName);
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5051)));
			return;
		}
		List infraHealth = ACIUtil.getInstance().getInfraHealthStat(deviceName);
		params.resp.sendResponse(response, this.util.listToJSON(infraHealth));
	}

	public void listACIFaults(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String deviceName = request.getParameter("deviceName");
		if ((deviceName == null) || (deviceName.isEmpty())) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5003)));
			return;
		}
		// Unlike the other SDN handlers, fault listing only needs the name to resolve to an MO ID,
		// not to be an SDN object; null from getIdForMOName gives 5051.
		if (MODBUtil.getInstance().getIdForMOName(deviceName) == null) {
			params.resp.prop.put("deviceName", deviceName);
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5051)));
			return;
		}
		// null is passed as getACIFaults' second argument here and in the tenant fault listing.
		List aciFaults = ACIUtil.getInstance().getACIFaults(deviceName, null);
		params.resp.sendResponse(response, this.util.listToJSON(aciFaults));
	}

	public void getAPICSummary(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String deviceName = request.getParameter("deviceName");
		if ((deviceName == null) || (deviceName.isEmpty())) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5003)));
			return;
		}
		if (!ACIUtil.getInstance().isACIObject(deviceName)) {
			params.resp.prop.put("deviceName", deviceName);
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5051)));
			return;
		}
		List apicSummary = ACIUtil.getInstance().getAPICSummary(deviceName);
		params.resp.sendResponse(response, this.util.listToJSON(apicSummary));
	}

	public void getACITopology(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String deviceName = request.getParameter("deviceName");
		if ((deviceName == null) || (deviceName.isEmpty())) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5003)));
			return;
		}
		if (!ACIUtil.getInstance().isACIObject(deviceName)) {
			params.resp.prop.put("deviceName", deviceName);
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5051)));
			return;
		}
		Map aciTopoMap = ACIUtil.getInstance().getACITopoMap(deviceName);
		params.resp.sendResponse(response, this.util.mapToJSON(aciTopoMap));
	}

	public void getFabricDetails(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String deviceName = request.getParameter("deviceName");
		if ((deviceName == null) || (deviceName.isEmpty())) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5003)));
			return;
		}
		if (!ACIUtil.getInstance().isACIObject(deviceName)) {
			params.resp.prop.put("deviceName", deviceName);
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5051)));
			return;
		}
		Map fabricDetails = ACIUtil.getInstance().getFabricDetails(deviceName);
		params.resp.sendResponse(response, this.util.mapToJSON(fabricDetails));
	}

	public void listACITenants(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String deviceName = request.getParameter("deviceName");
		if ((deviceName == null) || (deviceName.isEmpty())) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5003)));
			return;
		}
		if (!ACIUtil.getInstance().isACIObject(deviceName)) {
			params.resp.prop.put("deviceName", deviceName);
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5051)));
			return;
		}
		List tenantDetails = ACIUtil.getInstance().listACITenants(deviceName);
		params.resp.sendResponse(response, this.util.listToJSON(tenantDetails));
	}

	/**
	 * The tenant handlers check only that tenantName is present and non-empty; there is no
	 * existence check, so the helper's result is sent as it comes.
	 */
	public void getTenantSummary(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String tenantName = request.getParameter("tenantName");
		if ((tenantName == null) || (tenantName.isEmpty())) {
			params.resp.prop.put("params", "tenantName");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5003)));
			return;
		}
		Map tenantDetails = new HashMap();
		Map tenantSummary = ACIUtil.getInstance().getTenantSummary(tenantName);
		tenantDetails.put("tenantInfo", tenantSummary);
		// Snapshot details for the "OPMTenant" type are sent beside the tenant summary, in a
		// separate entry.
		tenantDetails.put("snapDetails", SnapshotDetails.getSnapDetailsList("OPMTenant"));
		params.resp.sendResponse(response, this.util
				.mapToJSON(tenantDetails));
	}

	public void getTenantChildren(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String tenantName = request.getParameter("tenantName");
		if ((tenantName == null) || (tenantName.isEmpty())) {
			params.resp.prop.put("params", "tenantName");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5003)));
			return;
		}
		Map tenantChildren = ACIUtil.getInstance()
				.getTenantChildren(tenantName);
		params.resp.sendResponse(response, this.util.mapToJSON(tenantChildren));
	}

	public void listTenantFaults(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String tenantName = request.getParameter("tenantName");
		if ((tenantName == null) || (tenantName.isEmpty())) {
			params.resp.prop.put("params", "tenantName");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5003)));
			return;
		}
		List aciFaults = ACIUtil.getInstance().getACIFaults(tenantName, null);
		params.resp.sendResponse(response, this.util.listToJSON(aciFaults));
	}

	public void listACIEPGroups(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String deviceName = request.getParameter("deviceName");
		if ((deviceName == null) || (deviceName.isEmpty())) {
			params.resp.prop.put("params", "deviceName");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5003)));
			return;
		}
		if (!ACIUtil.getInstance().isACIObject(deviceName)) {
			params.resp.prop.put("deviceName", deviceName);
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5051)));
			return;
		}
		List epgDetails = ACIUtil.getInstance().listEndPointGroups(deviceName);
		params.resp.sendResponse(response, this.util.listToJSON(epgDetails));
	}

	public void getEPGMembers(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String epgIDStr = request.getParameter("epgID");
		// epgID must be non-blank and pass isNumber, otherwise 5009; only then is it converted
		// with Long.valueOf.
		if ((epgIDStr == null) || ("".equals(epgIDStr.trim()))
				|| (!(this.util.isNumber(epgIDStr)))) {
			params.resp.prop.put("param", "epgID");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5009)));
			return;
		}
		Long epgID = Long.valueOf(epgIDStr);
		// isAuthorizedEPG returns -1 when the endpoint group does not exist (error 5000) and 0
		// when the user may not see it (5050); any other value lets the members be listed.
		int auth = ACIUtil.getInstance().isAuthorizedEPG(epgID);
		if (auth == -1) {
			params.resp.sendResponse(response, params.resp
					.getErrorResponse(Integer.valueOf(5000), MessageFormat
							.format(NmsUtil
											.GetString("webclient.map.notexists"),
									new Object[]{"Endpoint Group"})));
			return;
		}
		if (auth == 0) {
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5050)));
			return;
		}
		List epgDetails = ACIUtil.getInstance().getEPGMembers(epgID);
		params.resp.sendResponse(response, this.util.listToJSON(epgDetails));
	}

	/**
	 * Starts or stops advanced monitoring for a set of endpoint-group members after checking that
	 * they exist and the user may manage them. The reply text depends on the action and on the
	 * helper's result.
	 */
	public void updateEPGMonitoring(APIRequestParams params,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String epgMemberIDs = request.getParameter("epgMemberIDs");
		if ((epgMemberIDs == null) || (epgMemberIDs.isEmpty())) {
			params.resp.prop.put("param", "epgMemberIDs");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5009)));
			return;
		}
		String action = request.getParameter("action");
		if ((action == null) || (action.isEmpty())) {
			params.resp.prop.put("params", "action");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5003)));
			return;
		}
		// IDs are parsed with Long.parseLong, so "12,15" gives [12, 15], while any non-numeric
		// piece throws NumberFormatException out of the handler.
		List<Long> epgMemList = Stream.of(epgMemberIDs.split(",")).map(Long::parseLong).collect(Collectors.toList());

		// The member check works like isAuthorizedEPG: -1 gives error 5000 for a missing endpoint
		// and 0 gives 5050.
		int auth = ACIUtil.getInstance().isAuthorizedEPGMember(epgMemList);
		if (auth == -1) {
			params.resp.sendResponse(response, params.resp
					.getErrorResponse(Integer.valueOf(5000), MessageFormat
							.format(NmsUtil
											.GetString("webclient.map.notexists"),
									new Object[]{"Endpoint"})));
			return;
		}
		if (auth == 0) {
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5050)));
			return;
		}
		Properties userProps = (Properties) APIThreadLocal.get();
		boolean result = false;

		if (epgMemList.size() > 0) {
			Map<String, Object> advMonAddnlProps = new HashMap();
			// The HTTP session and user properties are passed along in a map, because the
			// monitoring change is run by ACIUtil rather than in this request handler.
			advMonAddnlProps.put("httpSession", request.getSession());
			advMonAddnlProps.put("userProps", userProps);
			result = ACIUtil.getInstance().updateAdvanceMonitoring(epgMemList,
					action, advMonAddnlProps);
		}

		if (result) {
			// Any action other than "start" is answered as a stop; the stop success text lists the
			// member names from getEPGMemberNames.
			if ("start".equals(action)) {
				String message = "webclient.api.sdn.advancemonitoring.start.schedule";
				params.resp.sendResponse(response, params.resp
						.generateResponse(NmsUtil.GetString(message)));
			} else {
				String message = "webclient.api.sdn.advancemonitoring.stop.schedule";
				String epgMemsNames = ACIUtil.getInstance().getEPGMemberNames(
						epgMemList);
				params.resp.sendResponse(response, params.resp
						.generateResponse(MessageFormat.format(NmsUtil
								.GetString(message), new Object[]{epgMemsNames})));
			}

		} else if ("start".equals(action)) {
			String message = "webclient.api.wireless.advancemonitoring.startaction.failed";
			params.resp.sendResponse(response, params.resp
					.getErrorResponse(Integer.valueOf(5000), NmsUtil.GetString(message)));
		} else {
			String message = "webclient.api.wireless.advancemonitoring.stopaction.failed";
			params.resp.sendResponse(response, params.resp
					.getErrorResponse(Integer.valueOf(5000), NmsUtil.GetString(message)));
		}
	}

	/**
	 * Sets a new display name on a subnet object after an authorisation check. The name is
	 * HTML-escaped before it is stored, and the change is audited after the reply is sent.
	 */
	public void updateSubnetDisplayName(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		Properties userProps = (Properties) APIThreadLocal.get();
		boolean isUserAuthorized = ((Boolean)userProps.get("isUserAuthorized"));
		if (!isUserAuthorized){
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5050)));
			return;
		}
		String deviceName = request.getParameter("moName");
		if (deviceName == null || deviceName.trim().equals("")){
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp,
					Integer.valueOf(5003)));
			return;
		}
		String displayName = request.getParameter("displayName");
		new StringEscapeUtils();
		// escapeHtml4 turns markup characters into entities, so "<lab>" is stored as
		// "&lt;lab&gt;".
		displayName = StringEscapeUtils.escapeHtml4(displayName);
		displayName = new String(displayName.getBytes(), "UTF-8");
		try {
			TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
			ManagedObject obj = topoAPI.getByName(deviceName);
			Properties moProps = new Properties();
			moProps.put("displayName", displayName);
			obj.setProperties(moProps);
			topoAPI.updateObject(obj, true, false);

			Map auditOperations = OpManagerServerUtil.auditOperations;
			// The success reply is written before the audit entry is made; an exception in the
			// audit step is only printed, since the client already has its answer.
			params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.subnet.updatetdisplayname")));
			Properties auditProps = new Properties();
			auditProps.put("TIME", System.currentTimeMillis() + "");
			// The audit entry uses the object's real MO ID from MODBUtil, unlike the poll-protocol
			// audits, and its description carries both the internal name and the new display name.
			auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");
			auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.update.displyname.subnet") + "");
			Object[] args = { deviceName, displayName };
			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.subnet.audit"), args));
			AuditUtil.getInstance().auditEntry(auditProps);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
