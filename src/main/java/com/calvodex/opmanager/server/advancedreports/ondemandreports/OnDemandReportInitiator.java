/*
 * Starts generating an advanced report, either by sending a request out to probes or, when the
 * params are not an on-demand request, by generating the inventory report directly. The
 * constructor reads the report and module ids from the custom report params and fetches the
 * report's cache entry; that entry's generation type decides whether status goes to the UI.
 * startReportGeneration parses probe and inventory filters from the criteria JSON. It then builds
 * and sends one OnDemandReportBuilder per probe the generator returns, and schedules an
 * OnDemandReportChecker to run after the default timeout. Any failure goes through
 * setReportFailedMessage, which records status 3, logs an error, and clears the cache entry and
 * the request.
 */
package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.report.ReportsLogger;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.CustomReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.advancedreports.AdvReportsConstants;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsDataStore;
import com.calvodex.opmanager.server.advancedreports.Module;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.ProbeRequestGenerator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable so a thread pool can execute it; run() only logs and calls startReportGeneration, and
 * each instance holds the parse state for one report.
 */
public class OnDemandReportInitiator implements Runnable {

    /**
     * Parsed from customReportParams.reportID in the constructor; keys the report cache, the
     * status entries and the request mapping row.
     */
    private long reportId;
    /**
     * Module id from advancedReportsData; value 1 enables OpManagerObject filters and value 2
     * marks interface reports (interface monitors flag, params.isIntf).
     */
    private int advRepModuleId;
    private OnDemandReportUtil odRepUtil;
    private ReportsLogHandler logHandler;
    protected CustomReportParams customReportParams;
    /**
     * Filled by parseTimeFilters from the selected columns; a builder receives these lists only
     * when they are non-empty.
     */
    private List<String> perfMonitorsList;
    private List<String> availMonitorsList;
    /**
     * Paired by index with filterValues: each "AVAILABILITY" entry here matches the availability
     * value at the same position there. Both are appended to by parseTimeFilters.
     */
    private LinkedList<String> filterTypes = new LinkedList();
    private LinkedList<String> filterValues = new LinkedList();
    /**
     * Inventory filters grouped by table name ("ManagedObject" or "OpManagerObject"), built once
     * before the probe loop and passed to every probe's builder.
     */
    Map<String, List<OnDemandReportFilterObject>> filtersMap = new HashMap();
    /**
     * The same ReportParams instance goes to every builder; parseTimeFilters replaces its
     * parameterMap and re-initialises its time fields on each call.
     */
    ReportParams params = new ReportParams();
    private ReportsLogger logger = new ReportsLogger(OnDemandReportInitiator.class.getName());
    private OnDemandReportsCache reportCache;
    /**
     * Copied from the report cache at construction; value 1 sends status and probe-down notices to
     * the UI, and value 3 prefixes error log messages with the scheduled-reports label.
     */
    private int generationType = -1;

    /**
     * Requires a numeric reportID and a "moduleId" entry in advancedReportsData, and a cache entry
     * for the report must already exist, since its generation type is read here.
     */
    public OnDemandReportInitiator(CustomReportParams customReportParams) {

        this.reportId = Long.parseLong(customReportParams.reportID);
        this.customReportParams = customReportParams;
        this.advRepModuleId = Integer.parseInt(customReportParams.advancedReportsData.get("moduleId").toString());

        this.odRepUtil = OnDemandReportUtil.getInstance();
        this.reportCache = odRepUtil.getReportCache(this.reportId);
        this.logHandler = ReportsLogHandler.getInstance();
        this.generationType = this.reportCache.getGenerationType();

    }

    /**
     * On-demand path: mark status 1, collect probe names and inventory filters, start the probe
     * request, persist the request-to-report mapping, send one builder per probe, log any down
     * probes, then schedule the timeout check. Non-on-demand params go straight to
     * generateInventoryReport.
     */
    public void startReportGeneration() {

        // Stays -1 if an exception occurs before the probe request is created, so the catch block
        // passes -1 to setReportFailedMessage.
        long requestId = -1l;

        try {
            if (odRepUtil.isOnDemandRequest(customReportParams)) {

                odRepUtil.addReportStatus(reportId, 1L, System.currentTimeMillis());
                if (generationType == 1) {
                    odRepUtil.sendReportStatusToUI(1L, reportId);
                }

                List<String> probeNames = new ArrayList<String>();
                JSONObject filters = new JSONObject(customReportParams.advancedReportsData.get("criteria").toString());

                // Cleared as soon as any DISPLAYNAME probe filter is seen, even one whose probe
                // cannot be resolved. Example: filters for "A" (known) and "B" (unknown) give
                // probeNames = [A's name], allProbes false, and the report is marked partially
                // generated.
                boolean allProbes = true;
                if (filters.has("filters")) {
                    JSONObject allInventoryFilters = (JSONObject) filters.get("filters");
                    if (allInventoryFilters.has(AdvReportsConstants.PROBEDETAILS_COMPONENT.toString())) {
                        JSONArray probeFilters = (JSONArray) allInventoryFilters.get(AdvReportsConstants.PROBEDETAILS_COMPONENT.toString());
                        for (int i = 0; i < probeFilters.length(); i++) {
                            JSONObject eachFilter = probeFilters.getJSONObject(i);
                            String columnName = eachFilter.get("columnName").toString();
                            String probeDisplayName = eachFilter.getString("value");
                            if (columnName.equals("DISPLAYNAME")) {
                                String probeNameFromDisplayName = OpmeeHandler.getInstance().getProbeNameFromDisplayName(probeDisplayName);
                                if (probeNameFromDisplayName != null) {
                                    probeNames.add(probeNameFromDisplayName);
                                } else {
                                    // An unresolvable display name does not stop generation; it is
                                    // logged as an error and the report is flagged partial.
                                    logger.info("Probe name specified in Filter is not available, Specified Probe Name is : " + probeDisplayName);
                                    String message = MessageFormat.format(NmsUtil.GetString("opmanager.advreports.probeNotAvailable"), probeDisplayName);
                                    ReportsLogHandler.getInstance().addLogEntry(reportId, CustomReportUtil.advReportType, message, "ERROR");
                                    reportCache.setPartiallyGenerated(true);
                                }
                                allProbes = false;
                            }

                        }
                    }

                    // Column types for both ManagedObject and OpManagerObject filters come from
                    // module 1's component data. A column name missing from inventoryData throws,
                    // and the outer catch reports an internal error.
                    Module devicesModuleData = AdvancedReportsDataStore.getInstance().getModuleData(1);
                    if (allInventoryFilters.has(AdvReportsConstants.MANAGEDOBJECT_COMPONENT.toString())) {
                        JSONArray managedObjectFilters = (JSONArray) allInventoryFilters.get(AdvReportsConstants.MANAGEDOBJECT_COMPONENT.toString());
                        for (int i = 0; i < managedObjectFilters.length(); i++) {
                            JSONObject eachFilter = managedObjectFilters.getJSONObject(i);
                            String columnName = eachFilter.getString("columnName");
                            String operator = eachFilter.getString("operator");
                            String columnType = devicesModuleData.componentData.get(AdvReportsConstants.MANAGEDOBJECT_COMPONENT).inventoryData.get(columnName).columnType;
                            OnDemandReportFilterObject filterObject = new OnDemandReportFilterObject(columnName, eachFilter.getString("value"), "ManagedObject", columnType, operator);

                            // Appends to the existing list for the table, or creates it on first
                            // use, so filters on several columns of one table stay together.
                            if (filtersMap.containsKey("ManagedObject")) {
                                filtersMap.get("ManagedObject").add(filterObject);
                            } else {
                                List<OnDemandReportFilterObject> filterObjects = new ArrayList();
                                filterObjects.add(filterObject);
                                filtersMap.put("ManagedObject", filterObjects);
                            }

                        }
                    }

                    // OpManagerObject filters are honoured only for module 1; for other modules
                    // they are ignored.
                    if (allInventoryFilters.has(AdvReportsConstants.OPMANAGEROBJECT_COMPONENTID.toString()) && advRepModuleId == 1) {
                        JSONArray opManagerObjectFilters = (JSONArray) allInventoryFilters.get(AdvReportsConstants.OPMANAGEROBJECT_COMPONENTID.toString());
                        for (int i = 0; i < opManagerObjectFilters.length(); i++) {
                            JSONObject eachFilter = opManagerObjectFilters.getJSONObject(i);
                            String columnName = eachFilter.getString("columnName");
                            String columnType = devicesModuleData.componentData.get(AdvReportsConstants.OPMANAGEROBJECT_COMPONENTID).inventoryData.get(columnName).columnType;
                            String operator = eachFilter.getString("operator");
                            OnDemandReportFilterObject filterObject = new OnDemandReportFilterObject(columnName, eachFilter.getString("value"), "OpManagerObject", columnType, operator);

                            if (filtersMap.containsKey("OpManagerObject")) {
                                filtersMap.get("OpManagerObject").add(filterObject);
                            } else {
                                List<OnDemandReportFilterObject> filterObjects = new ArrayList();
                                filterObjects.add(filterObject);
                                filtersMap.put("OpManagerObject", filterObjects);
                            }

                        }
                    }
                }

                JSONObject selectedColumnsData = new JSONObject(customReportParams.advancedReportsData.get("selectedColumns").toString());

                // No DISPLAYNAME probe filter means the request targets every probe name the
                // handler returns.
                if (allProbes) {
                    probeNames.addAll(OpmeeHandler.getInstance().getAllProbeNames());
                }

                ProbeRequestGenerator generator = new ProbeRequestGenerator(28L, probeNames);

                // Two sentinel results stop generation early; each marks the report failed and
                // cleans up before returning.
                requestId = generator.startRequestGeneration();
                if (requestId == ProbeRequestConstants.INTERNAL_ERROR) {
                    setReportFailedMessage(requestId, "opmanager.advreports.internalError");
                    return;
                } else if (requestId == ProbeRequestConstants.ALL_PROBES_DOWN) {
                    setReportFailedMessage(requestId, "opmanager.advreports.allProbesDown");
                    return;
                }

                // The request-to-report row is stored before any probe is contacted.
                DataObject dataObject = new WritableDataObject();
                mapRequestToReportId(dataObject, requestId, reportId);
                DataAccess.update(dataObject);

                Map<String, Long> allProbeRequestIds = generator.getAllProbeRequestIds();
                reportCache.setProbesToRespond(generator.getProbeNames());

                List<String> downProbes = generator.getDownProbes();

                // Iterates over the generator's probe list rather than probeNames, and records
                // that same list in the cache as the probes expected to respond.
                for (String eachSelectedProbe : generator.getProbeNames()) {
                    // Unboxed directly, so a probe without an entry in allProbeRequestIds would
                    // throw and end the whole loop via the outer catch.
                    long probeRequestId = allProbeRequestIds.get(eachSelectedProbe);
                    OnDemandReportBuilder onDemandReportBuilder = new OnDemandReportBuilder(reportId, requestId, probeRequestId, 1, params);
                    // parseTimeFilters runs once per probe: it rebuilds params and the monitor
                    // lists each time, and appends the availability filter pairs again on each
                    // call.
                    parseTimeFilters(filters, selectedColumnsData, onDemandReportBuilder);
                    if (availMonitorsList != null && !availMonitorsList.isEmpty()) {
                        onDemandReportBuilder.setAvailabilityMonitors(availMonitorsList);
                    }
                    if (perfMonitorsList != null && !perfMonitorsList.isEmpty()) {
                        onDemandReportBuilder.setPerformanceMonitors(perfMonitorsList);
                        if (advRepModuleId == 2) {
                            onDemandReportBuilder.setInterfaceMonitorsSelected(true);
                        }
                    }
                    if (filterTypes != null && filterValues != null && !filterTypes.isEmpty() && !filterValues.isEmpty()) {
                        onDemandReportBuilder.setFilterTypes(filterTypes);
                        onDemandReportBuilder.setFilterValues(filterValues);
                    }

                    if (filtersMap != null && !filtersMap.isEmpty()) {
                        onDemandReportBuilder.setInventoryFilters(filtersMap);
                    }
                    onDemandReportBuilder.setAdvancedReportsModuleId(advRepModuleId);
                    generator.sendObjectToProbes(eachSelectedProbe, onDemandReportBuilder);
                }

                // Down probes do not fail the report; they mark it partially generated and add an
                // error log entry naming them.
                if (downProbes != null && !downProbes.isEmpty()) {
                    if (generationType == 1) {
                        odRepUtil.sendProbeDownMessageToUI(reportId, downProbes);
                    }

                    reportCache.setPartiallyGenerated(true);
                    StringBuffer allProbeNames = new StringBuffer();
                    for (String eachDownProbe : downProbes) {
                        allProbeNames.append(eachDownProbe).append(",");
                    }
                    // The trailing comma is removed before formatting: "p1,p2," becomes "p1,p2".
                    // The message gets the probe list as the first argument and the report name as
                    // the second.
                    String message = MessageFormat.format(NmsUtil.GetString("opmanager.advreports.probesDownMessage"), allProbeNames.replace(allProbeNames.length() - 1, allProbeNames.length(), "").toString(), customReportParams.reportName);
                    if (reportCache.getGenerationType() == 3) {
                        message = NmsUtil.GetString("webclient.module.pii.scheduledReports") + " - " + message;
                    }
                    logHandler.addLogEntry(reportId, CustomReportUtil.advReportType, message, "ERROR");
                }

                // Names the single-thread scheduler after report and request, e.g. report 42 with
                // request 7 gives "ODReport_42_7".
                String threadName = "ODReport_" + reportId + "_" + requestId;

                Scheduler scheduler = Scheduler.createScheduler(threadName, 1);
                scheduler.start();

                OnDemandReportChecker reportChecker = new OnDemandReportChecker(requestId, reportId);

                // The checker runs once at now + DEFAULT_TIMEOUT. The scheduler is added to the
                // util's cache after being scheduled.
                long timeToCheck = System.currentTimeMillis() + ProbeRequestConstants.DEFAULT_TIMEOUT;
                scheduler.scheduleTask(reportChecker, timeToCheck);
                odRepUtil.addSchedulerToCache(scheduler);
            } else {
                generateInventoryReport();
            }
        } catch (Exception e) {
            // Nested so that an exception while recording the failure is only logged and does not
            // hide the original exception, which is logged below.
            try {
                setReportFailedMessage(requestId, "opmanager.advreports.internalError");
            } catch (Exception exception) {
                logger.throwing(exception);
            }
            logger.warning("Exception in startReportGeneration, Message : " + e.getMessage());
            logger.throwing(e);
        }
    }

    /**
     * Same status-1 steps as the on-demand path, then generates directly with request id -1
     * because no probe request exists.
     */
    private void generateInventoryReport() throws Exception {
        odRepUtil.addReportStatus(reportId, 1L, System.currentTimeMillis());
        if (generationType == 1) {
            odRepUtil.sendReportStatusToUI(1L, reportId);
        }
        OnDemandReportUtil.getInstance().generateReport(reportId, -1l);
    }

    /**
     * Only adds the row to the given DataObject; the caller must pass it to DataAccess.update to
     * persist it.
     */
    private void mapRequestToReportId(DataObject dataObject, Object requestId, long reportId) throws Exception {
        Row reportToRequestMappingRow = new Row(ProbeRequestConstants.REPORTTOREQUESTMAPPING_TABLE);
        reportToRequestMappingRow.set("REQUESTID", requestId);
        reportToRequestMappingRow.set("REPORTID", reportId);
        dataObject.addRow(reportToRequestMappingRow);
    }

    /**
     * Fills params with the time range and either an hour window or a business rule, loads the
     * monitor lists from the selected columns, and adds availability filter pairs when
     * "hasAvailability" is "true".
     */
    private void parseTimeFilters(JSONObject filters, JSONObject selectedColumnData, OnDemandReportBuilder odReportBuilder) throws Exception {

        // Reset to an empty list on each call so "Availability" can be added below even when no
        // availability monitors were selected; perfMonitorsList is assigned only when its key is
        // present.
        availMonitorsList = new ArrayList();

        if (selectedColumnData.has(AdvReportsConstants.PERFORMANCE_MONITORS_ID)) {
            perfMonitorsList = APIUtil.getInstance().JSONArrayToList((JSONArray) selectedColumnData.get(AdvReportsConstants.PERFORMANCE_MONITORS_ID));
        }

        if (selectedColumnData.has(AdvReportsConstants.AVAILABILTY_MONITORS_ID)) {
            availMonitorsList = APIUtil.getInstance().JSONArrayToList((JSONArray) selectedColumnData.get(AdvReportsConstants.AVAILABILTY_MONITORS_ID));
        }

        // "timePeriod" is required; a missing key throws, which ends generation through the
        // caller's catch.
        String timePeriod = (filters.get("timePeriod")).toString();
        String timeWindow = null;
        if (filters.has("timeWindow")) {
            timeWindow = (filters.get("timeWindow")).toString();
        }

        params.parameterMap = new HashMap();
        if (filters.has("excludedDays")) {
            params.parameterMap.put("excludedDays", filters.get("excludedDays"));
        }
        // Must run after parameterMap is set and before params.time is written, because the time
        // fields below live on the object it initialises.
        params.initializeTimeObject();

        // "custom" takes start and end from date plus hour fields; any other period is resolved by
        // ReportUtil.getDates into StartTime and EndTime values.
        if ("custom".equals(timePeriod)) {
            Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), filters.get("startDate").toString(), filters.get("startHour").toString());
            Date dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(), filters.get("endDate").toString(), filters.get("endHour").toString());
            params.time.startTime = dt1.getTime();
            params.time.endTime = dt2.getTime();
        } else {
            Map timeMap = ReportUtil.getInstance().getDates(timePeriod);
            params.time.startTime = new Long(timeMap.get("StartTime").toString());
            params.time.endTime = new Long(timeMap.get("EndTime").toString());
        }

        //time window
        if (timeWindow != null && !timeWindow.equals("") && !timeWindow.equals("0-24")) {
            try {
                Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A window such as "9-17" gives startHour 9 and endHour 17; an empty string or "0-24"
            // means the whole day, so no window is set.
            params.time.timeWindow = true;
            params.time.startHour = Integer.parseInt(timeWindow.substring(0, timeWindow.indexOf("-")));
            params.time.endHour = Integer.parseInt(timeWindow.substring(timeWindow.indexOf("-") + 1));
        } else if (filters.has("businessRuleID")) {
            params.parameterMap.put("isBusinessHour", "true");
            params.businessRuleID = filters.get("businessRuleID").toString();
        } else if (filters.has("excludedDays")) {
            params.parameterMap.put("excludedDays", filters.get("excludedDays"));
        }

        // The flag is compared as the string "true". It requires filters.filters to contain an
        // availability-monitors array; each element adds an "AVAILABILITY" type and its value at
        // matching positions.
        if (filters.has("hasAvailability") && filters.get("hasAvailability").toString().equals("true")) {
            if (availMonitorsList != null && !availMonitorsList.contains("Availability")) {
                availMonitorsList.add("Availability");
            }
            JSONObject criteriaObjects = (JSONObject) filters.get("filters");
            JSONArray availFilters = (JSONArray) criteriaObjects.get(AdvReportsConstants.AVAILABILTY_MONITORS_ID);
            for (int i = 0; i < availFilters.length(); i++) {
                JSONObject eachAvailFilter = (JSONObject) availFilters.get(i);
                filterTypes.add("AVAILABILITY");
                filterValues.add(eachAvailFilter.get("value").toString());
            }
        }

        // Module 2 reports are marked as interface reports in the shared params.
        if (advRepModuleId == 2) {
            params.isIntf = true;
        }

    }

    /**
     * Records status 3 with the current time, notifies the UI for generation type 1, and logs the
     * localised message (prefixed for type 3). It then deletes the cache entry and cleans up the
     * request, which may be -1 when no probe request was made.
     */
    private void setReportFailedMessage(long requestId, String messageKey) throws Exception {
        odRepUtil.addReportStatus(reportId, 3L, System.currentTimeMillis());
        if (generationType == 1) {
            odRepUtil.sendReportStatusToUI(3l, reportId);
        }
        String message = NmsUtil.GetString(messageKey);
        if (reportCache.getGenerationType() == 3) {
            message = NmsUtil.GetString("webclient.module.pii.scheduledReports") + " - " + message;
        }
        logHandler.addLogEntry(reportId, CustomReportUtil.advReportType, message, "ERROR");
        odRepUtil.deleteFromCache(reportId);
        odRepUtil.cleanUpRequest(requestId);
    }

    @Override
    public void run() {
        logger.info("OnDemand Report Generation Triggered for reportName : " + this.customReportParams.reportName);
        startReportGeneration();
    }
}
