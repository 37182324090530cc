package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.handler.v2.DeviceV2ApiHandler;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.reportbuilder.ReportBuilder;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;

public class DeviceApiHandler extends DefaultAPIHandler {

    private Map auditOperations = OpManagerServerUtil.auditOperations;

    public void getInterfaceReports(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String intfList = request.getParameter("deviceList");
        final String monitorList = request.getParameter("monitorList");
        final String timePeriod = request.getParameter("timePeriod");
        final String dataView = request.getParameter("view");
        final String viewType = request.getParameter("viewType");
        final String tableView = request.getParameter("tableView");
        String startDate = request.getParameter("startDate");
        String endDate = request.getParameter("endDate");
        String startHour = request.getParameter("startHour");
        String endHour = request.getParameter("endHour");
        String strTmp = viewType;
        if (strTmp == null && tableView != null) {
            strTmp = tableView;
        }
        Map mapReportData = new HashMap();
        Map mapData = new HashMap();
        Map mapInterfaceAvail = new HashMap();
        if (intfList == null || intfList.trim().equals("")) {
            params.resp.prop.put("params", "intfList");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if (monitorList == null || monitorList.trim().equals("")) {
            params.resp.prop.put("params", "monitorList");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        if (timePeriod == null || timePeriod.trim().equals("")) {
            params.resp.prop.put("params", "timePeriod");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        final Properties userProps = (Properties) APIThreadLocal.get();
        final boolean isCustomer = (Boolean)userProps.get("isCustomer");
        if (!isCustomer || APIDBUtil.getInstance().isAuthorisedInterfaces(intfList.split(","))) {
            final List intfObj = MODBUtil.getInstance().getMoNames(Arrays.asList(intfList.split(",")));
            if (intfObj.isEmpty()) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.device.missingparams"), intfList)));
                return;
            }
            final List monitorsList = new LinkedList(Arrays.asList(monitorList.split(",")));
            if (monitorsList.contains("All Traffic")) {
                final DeviceV2ApiHandler obj = new DeviceV2ApiHandler();
                obj.getIntfTrafficReport(params, request, response);
            }
            else {
                if (!monitorsList.isEmpty()) {
                    if (monitorsList.contains("InterfacesAvailability") && "graph".equalsIgnoreCase(dataView)) {
                        mapInterfaceAvail = new ReportBuilder().getDataFromDB(intfObj, monitorsList, request);
                        monitorsList.remove("InterfacesAvailability");
                    }
                    if (dataView != null && dataView.equals("table")) {
                        mapData = new ReportBuilder().getintfTableData(request, monitorsList, strTmp);
                    }
                    else {
                        mapData = new ReportBuilder().getintfData(request, monitorsList);
                    }
                    mapReportData.putAll(mapData);
                    if (mapInterfaceAvail != null) {
                        mapReportData.putAll(mapInterfaceAvail);
                    }
                }
                final String viewAs = request.getParameter("viewAs");
                if (viewAs != null && viewAs.equals("XLS")) {
                    final Map timePeriodFilterProperties = new HashMap();
                    timePeriodFilterProperties.put("timePeriod", timePeriod);
                    timePeriodFilterProperties.put("timeWindow", "0-24");
                    if (request.getParameter("timeWindow") != null) {
                        timePeriodFilterProperties.put("timeWindow", request.getParameter("timeWindow"));
                    }
                    if (timePeriod.equalsIgnoreCase("custom")) {
                        timePeriodFilterProperties.put("startTime", startDate);
                        timePeriodFilterProperties.put("endTime", endDate);
                        timePeriodFilterProperties.put("startHour", startHour);
                        timePeriodFilterProperties.put("endHour", endHour);
                    }
                    final DeviceV2ApiHandler obj = new DeviceV2ApiHandler();
                    obj.generateXLS(mapReportData, request, response, timePeriodFilterProperties, true);
                    final Map auditOperations = OpManagerServerUtil.auditOperations;
                    AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.reports.exportxls"), MessageFormat.format(NmsUtil.GetString("webclient.audit.report.builder.exportxls"), monitorList, intfList), 3, null);
                }
                else {
                    params.resp.sendResponse(response, util.mapToJSON(mapReportData));
                }
            }
        }
        else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
        }
    }

    public void getVMWareHostsForDataStore(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
            return;
        }
        Boolean isAuthorised = Boolean.FALSE;
        final Long moid = VMwareDBUtil.getInstance().getMoidIFDatastore(nameOfTheMO);
        if (moid != null) {
            final String name = VMwareUtil.getInstance().getVcNameForDsMoid(moid);
            isAuthorised = this.dbUtil.isAuthorised(name);
        }
        final Properties userProps = (Properties) APIThreadLocal.get();
        final boolean isCustomer = (Boolean)userProps.get("isCustomer");
        if (isCustomer && !isAuthorised) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }
        final Properties dsProps = VMwareUtil.getEntityDetailsMODO(nameOfTheMO);
        if (dsProps == null || dsProps.get("ENTITY_ID") == null) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
            return;
        }
        final Long datastoreID = (Long)dsProps.get("ENTITY_ID");
        final JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(VMwareUtil.getHostDetailsForDataStore(datastoreID));
        params.resp.sendResponse(params.response, jsonData.toString());
    }

    public void getDataStoreDials(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
            return;
        }
        Boolean isAuthorised = Boolean.FALSE;
        final Long moid = VMwareDBUtil.getInstance().getMoidIFDatastore(nameOfTheMO);
        if (moid != null) {
            final String name = VMwareUtil.getInstance().getVcNameForDsMoid(moid);
            isAuthorised = this.dbUtil.isAuthorised(name);
        }
        if (util.getUserName() != null && !isAuthorised) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }
        final Properties dsProps = VMwareUtil.getEntityDetailsMODO(nameOfTheMO);
        if (dsProps == null || dsProps.get("ENTITY_ID") == null) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
            return;
        }
        final Long datastoreID = (Long)dsProps.get("ENTITY_ID");
        params.resp.sendResponse(params.response, util.mapToJSON(VMwareDBUtil.getDataStoreDials(datastoreID)));
    }

    public void deleteVirtualEntity(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        if (this.isLicenseRestrictionNeeded(Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, params, response)) {
            return;
        }
        final String nameOfTheMO = request.getParameter("name");
        final String entityType = request.getParameter("entityType");
        boolean passed = false;
        if (entityType == null || "".equals(entityType)) {
            params.resp.prop.put("param", "entityType");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
            return;
        }
        if (nameOfTheMO == null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
            return;
        }
        String deviceListToDelNPAssoc = "";
        final String[] entityNames = nameOfTheMO.split(",");
        for (final String moName : entityNames) {
            if (moName == null || "".equals(moName)) {
                params.resp.prop.put("param", "name");
                params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
                return;
            }
            passed = VirtualizationUtil.checkAndUpdateVMwareEntityInfo(moName, entityType);
            if (!passed) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.virtual.entity.delfailed")));
                return;
            }
            if (entityType.equals("VMware-Datastore")) {
                deviceListToDelNPAssoc = deviceListToDelNPAssoc + "," + moName;
            }
        }
        if (passed) {
            if (!deviceListToDelNPAssoc.equals("")) {
                deviceListToDelNPAssoc = deviceListToDelNPAssoc.substring(1);
                NotificationHandler.getInstance().deleteAssociatedProfileDevicesList(deviceListToDelNPAssoc.split(","));
            }
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.virtual.entity.delsuccess")));
        }
        else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.virtual.entity.delfailed")));
        }
    }

    public void getDataStoreSummary(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
            return;
        }
        Boolean isAuthorised = Boolean.FALSE;
        final Long moid = VMwareDBUtil.getInstance().getMoidIFDatastore(nameOfTheMO);
        if (moid != null) {
            final String name = VMwareUtil.getInstance().getVcNameForDsMoid(moid);
            isAuthorised = this.dbUtil.isAuthorised(name);
        }
        if (util.getUserName() != null && !isAuthorised) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }
        final Properties dsProps = VMwareUtil.getEntityDetailsMODO(nameOfTheMO);
        if (dsProps == null || dsProps.get("ENTITY_ID") == null) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
            return;
        }
        final Long datastoreID = (Long)dsProps.get("ENTITY_ID");
        params.resp.sendResponse(params.response, util.mapToJSON(VMwareUtil.getInstance().getDataStoreSummary(datastoreID)));
    }

    public void addVirtualNonIPPerformanceMonitors(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String entityMOName = request.getParameter("name");
        final TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
        final ManagedObject obj = tApi.getByName(entityMOName);
        if (obj == null) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
            return;
        }
        if (util.getUserName() != null && !this.dbUtil.isAuthorised(entityMOName)) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }
        final ArrayList newMonitors = new ArrayList();
        final List newGraphDetails = new ArrayList();
        final Map resultMap = new LinkedHashMap();
        final String[] selectedMonitors = request.getParameter("selectedMonitors").split(",");
        final Long[] selMonitors = new Long[selectedMonitors.length];
        for (int len = selectedMonitors.length, i = 0; i < len; ++i) {
            selMonitors[i] = Long.valueOf(selectedMonitors[i]);
        }
        final List graphDetails = this.dbUtil.getGraphDetails(selMonitors);
        final Properties monitors = this.dbUtil.getGraphIDSAssociatedWithAgent(entityMOName);
        // keep only the graphs not yet associated with this entity
        final Iterator itr = graphDetails.iterator();
        while (itr.hasNext()) {
            final Properties graphProp = (Properties) itr.next();
            final String graphId = graphProp.get(GraphConstants.GRAPHID).toString();
            graphProp.get(GraphConstants.GRAPHTYPENAME).toString();
            if (!monitors.containsKey(new Long(graphId))) {
                newMonitors.add(graphId);
                newGraphDetails.add(graphProp);
            }
        }
        final int size = newGraphDetails.size();
        String errMsg = null;
        final PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
        for (int i = 0; i < size; ++i) {
            final Properties graphProp = (Properties) newGraphDetails.get(i);
            String message = null;
            final String graphName = graphProp.get(GraphConstants.GRAPHNAME).toString();
            graphProp.get(GraphConstants.GRAPHTYPENAME).toString();
            final String provider = "";
            final String eMOType = obj.getType();
            if (eMOType.equalsIgnoreCase("VMware-Datastore")) {
                graphProp.setProperty("VendorName", "Vmware");
                graphProp.setProperty("community", "Datastore");
                final String reportServer = VMwareUtil.getvCenterMONameForEntity(obj.getMoID());
                if (reportServer == null || reportServer.isEmpty()) {
                    message = NmsUtil.GetString("webclient.devices.graphs.error.unknown");
                    params.resp.sendResponse(response, params.resp.generateResponse(message));
                    return;
                }
                graphProp.setProperty("reportServer", reportServer);
                final PolledData pd = new PolledData();
                pd.setParentObj(entityMOName);
                pd.setName(graphName);
                pd.setGraphID(graphProp.get("GRAPHID").toString());
                pd.setPolicyName(graphName);
                pd.setAgent(entityMOName);
                pd.setDnsName(entityMOName);
                pd.setReportingServer((String)graphProp.get("reportServer"));
                pd.setOid((String)graphProp.get("oid"));
                pd.setActive(true);
                pd.setProtocol("VIWebService");
                final Long timeInterval = Long.parseLong(graphProp.get("interval").toString());
                final int period = timeInterval.intValue();
                pd.setPeriod(period);
                pd.setCommunity((String)graphProp.get("community"));
                boolean failedPD = Boolean.FALSE;
                try {
                    pollAPI.addPoll(pd);
                }
                catch (Exception ex) {
                    failedPD = Boolean.TRUE;
                    resultMap.put(graphName, NmsUtil.GetString("webclient.devices.details.graphconf"));
                }
                resultMap.put(graphName, message);
                if (!failedPD) {
                    resultMap.put(graphName, NmsUtil.GetString("webclient.devices.details.graphconf"));
                }
                else {
                    errMsg = NmsUtil.GetString("webclient.devices.graphs.error.unknown");
                    resultMap.put(graphName, NmsUtil.GetString("webclient.devices.graphs.error.unknown"));
                }
            }
            else {
                message = NmsUtil.GetString("webclient.devices.graphs.error.unknown");
                params.resp.sendResponse(response, params.resp.generateResponse(message));
                return;
            }
        }
        if (errMsg != null) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errMsg));
        }
        else {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.devices.details.graphconf")));
        }
    }

    public void getVirtualNonIPPerformanceMonitorsForAdd(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String entityMOName = request.getParameter("name");
        final TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
        final ManagedObject obj = tApi.getByName(entityMOName);
        if (obj == null) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, this.getResponseData(params.resp, 5009));
            return;
        }
        Boolean isAuthorised = Boolean.FALSE;
        final Long moid = VMwareDBUtil.getInstance().getMoidIFDatastore(entityMOName);
        if (moid != null) {
            final String name = VMwareUtil.getInstance().getVcNameForDsMoid(moid);
            isAuthorised = this.dbUtil.isAuthorised(name);
        }
        final Properties userProps = (Properties) APIThreadLocal.get();
        final boolean isCustomer = (Boolean)userProps.get("isCustomer");
        if (isCustomer && !isAuthorised) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
            return;
        }
        final Properties graphvec = this.dbUtil.getGraphIDSAssociatedWithAgent(entityMOName);
        final Object[] graphArr = graphvec.keySet().toArray();
        final Collection graphNames = graphvec.values();
        final ArrayList graphList = new ArrayList();
        final Iterator iter = graphNames.iterator();
        while (iter.hasNext()) {
            graphList.add(iter.next());
        }
        final Long[] selectedMonitors = new Long[graphArr.length];
        System.arraycopy(graphArr, 0, selectedMonitors, 0, graphArr.length);
        final String type = obj.getType();
        String vendorName = null;
        String subVendorName = "";
        if ("VMware-Datastore".equalsIgnoreCase(type)) {
            vendorName = "VMware";
            subVendorName = "VMware-Datastore Monitors";
        }
        if (vendorName == null) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.snapshot.select.add")));
            return;
        }
        Map venMap = this.dbUtil.getVendorGraphs(DevicePackageHandler.getInstance().getVendorID(vendorName), graphvec);
        final Map toRet = new TreeMap();
        if (venMap != null && !venMap.isEmpty() && subVendorName != null) {
            for (final Object subVendorType : venMap.keySet()) {
                if (subVendorType.toString().equals(subVendorName)) {
                    toRet.put(subVendorType, venMap.get(subVendorType));
                }
            }
        }
        venMap.clear();
        venMap = null;
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }

    public void getPollingObject(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        params.resp.sendResponse(response, util.mapToJSON(this.dbUtil.getPollingObjectList(request.getParameter("deviceName"))));
    }

    public void getDevicesForCategory(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String category = request.getParameter("catagory");
        if (category != null) {
            final Map filters = new HashMap();
            if (!category.equals("0")) {
                filters.put("category", category);
            }
            params.resp.sendResponse(response, util.listToJSON(this.dbUtil.fetchDevicesList(filters)));
        }
    }

    public void setIntfStatusPoll(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String moName = request.getParameter("moNames");
        final Properties userProps = (Properties) APIThreadLocal.get();
        final boolean isCustomer = (Boolean)userProps.get("isCustomer");
        if (moName != null && isCustomer) {
            final boolean isAuthorised = APIDBUtil.getInstance().isAuthorisedInterfaces(moName.split(","));
            if (!isAuthorised) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                return;
            }
        }
        final String setIntfStatusPoll = request.getParameter("intfStat");
        params.resp.sendResponse(response, params.resp.generateResponse(APIUtil.getInstance().updateIntfStatusPoll(moName, setIntfStatusPoll)));
    }

}
