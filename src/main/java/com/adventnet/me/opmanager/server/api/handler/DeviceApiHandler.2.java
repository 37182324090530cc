package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.exchange.ConfigureExchangeMonitors;
import com.adventnet.me.opmanager.exchange.ExchangeUtil;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.mssql.MSSQLUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.server.util.WindowsMgmtDBUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;

public class DeviceApiHandler extends DefaultAPIHandler {
    private Map auditOperations =  OpManagerServerUtil.auditOperations;

    public void configureInterfacePorts(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null) {
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "deviceName == null");
            params.resp.prop.put("params", "deviceName");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(deviceName)) {
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "deviceName empty");
            params.resp.prop.put("params", "deviceName");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        String jsonObj = request.getParameter("intfObj");
        if (jsonObj == null) {
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "jsonObj==null");
            params.resp.prop.put("params", "intfObj");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(jsonObj)) {
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "jsonObj empty");
            params.resp.prop.put("params", "intfObj");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }

        DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "configureInterfacePorts :: deviceName : " + deviceName);
        DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "configureInterfacePorts :: jsonObj : " + jsonObj);
        JSONArray ports = new JSONArray(jsonObj);
        try {
            List failedInterfaces = util.updatePorts(deviceName, ports);
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, " failedInterfaces : " + failedInterfaces);
            if (failedInterfaces != null && !failedInterfaces.isEmpty()) {
                DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "configureInterfacePorts :: Found vulnerable content in displayName parameter for the following interfaces ::: " + failedInterfaces);
                params.resp.prop.put("param1", "&lt;/&gt; and executable scripts");
                params.resp.prop.put("param2", "displayName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5007));
                return;
            }
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.devices.intftypes.intfDetailsupdated")));//NO I18N
        } catch (Exception e) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.admin.intf.unabletoupdate")));
            OpManagerLogger.printErr(1, "Exception occured while updating the interface ports", e);
        }
    }

    public void getInterfacePorts(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("name");

        if (deviceName == null) {
            params.resp.prop.put("params", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(deviceName)) {
            params.resp.prop.put("params", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }

        if (util.getUserName() != null) {
            if (!dbUtil.isAuthorised(deviceName)) {
                params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                return;
            }
        }
        List ports = dbUtil.getPortsAndManagedOnes(deviceName);
        params.resp.sendResponse(response, util.listToJSON(ports));
    }

    public void getADMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(nameOfTheMO)) {
            params.resp.prop.put("params", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        Map adMonitors = util.getADMonitors(nameOfTheMO);
        params.resp.sendResponse(response, util.mapToJSON(adMonitors));
    }

    public void addADMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(nameOfTheMO)) {
            params.resp.prop.put("params", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        if (System.getProperty("os.name").indexOf("Win") == -1 && NmsUtil.getParameter("WMI_RMI_REMOTE_SERVER") == null) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.addadmonitor.cannotAddForNonWindows")));
            return;
        }
        Properties reqProps = AgentUtil.getRequestParameters(request);

        String[] AdMonitorsList = request.getParameter("admonitors").split(",");
        for (String AdMonitor : AdMonitorsList) {
            String interval = reqProps.getProperty(AdMonitor + "_PollInterval");
            if (interval == null) {
                params.resp.prop.put("params", "pollInterval");//NO I18N
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            boolean isIntervalWithinDay = util.isIntervalWithinDay(Long.parseLong(interval));

            if (!isIntervalWithinDay) {
                params.resp.prop.put("param", "pollInterval");//NO I18N
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
        }

        boolean status = util.addADMonitors(reqProps);
        if (status) {
            if (util.isAgentMonitoredDevice(nameOfTheMO)) {
                AgentUtil.sendRequestbyMoName(nameOfTheMO);
            }
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.device.addadmonitor.adAddSuccess")));//NO I18N
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.addadmonitor.adAddFailed")));//NO I18N
        }
    }

    public void deleteADServices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String serviceids = request.getParameter("serviceid");
        StringTokenizer serviceidToks = new StringTokenizer(serviceids, ",");
        while (serviceidToks.hasMoreTokens()) {
            Long serviceid = new Long(serviceidToks.nextToken());
            List<String> list = MSSQLUtil.getDeviceNameAndDisplayNameOfService(serviceid);
            ConfigureExchangeMonitors.deleteExchangeService(serviceid);
            if (list != null && list.size() == 2) {
                String desc = list.get(1) + "-";
                Properties auditProps = new Properties();
                Map auditOperations =  OpManagerServerUtil.auditOperations;
                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.deletedt") + "");
                auditProps.put("LEVEL", 3);
                auditProps.put("TIME", System.currentTimeMillis() + "");
                auditProps.put("MOID", MODBUtil.getInstance().getMoID(list.get(0)) + "");
                auditProps.put("DESCRIPTION", desc + NmsUtil.GetString("webclient.api.opmanager.ipsla.deletemonitorsuccess"));
                AuditUtil.getInstance().auditEntry(auditProps);
            }
        }

        OpmanagerReportCache.getInstance().clearWidgetCache();

        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.device.addadmonitor.adDeleteSuccess")));

    }

    public void deleteADMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String adMonitors = request.getParameter("adMonitors");
        String nameOfTheMO = request.getParameter("name");

        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(nameOfTheMO)) {
            params.resp.prop.put("params", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        if (adMonitors == null) {
            params.resp.prop.put("params", "adMonitors");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(adMonitors)) {
            params.resp.prop.put("params", "adMonitors");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }

        StringTokenizer adMonitorToks = new StringTokenizer(adMonitors, ",");
        Properties deviceGraphs = (Properties) DataCollectionForDevice.getInstance().getADDataCollPropsAssociatedWithAgent(nameOfTheMO).clone();

        Vector removeVec = new Vector();

        while (adMonitorToks.hasMoreTokens()) {
            String key = adMonitorToks.nextToken();
            if (deviceGraphs.get(key) != null) {
                removeVec.add(deviceGraphs.get(key));
            }
        }
        if (!removeVec.isEmpty()) {
            DataCollectionForDevice.getInstance().removeAssociationsForDevice(nameOfTheMO, removeVec);
            if (util.isAgentMonitoredDevice(nameOfTheMO)) {
                AgentUtil.sendRequestbyMoName(nameOfTheMO);
            }
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.device.delete.admonitor.success")));//NO I18N
        } else {
            params.resp.prop.put("params", "adMonitors");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
        }
    }

    public void getMSSQLInstances(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");

        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        if ("".equals(nameOfTheMO)) {
            params.resp.prop.put("params", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }

        try {
            List instanceNamesList = MSSQLMonitoringUtil.getAvailableInstancesFromDevice(nameOfTheMO);

            if (instanceNamesList.size() <= 0) {
                if (util.isAgentMonitoredDevice(nameOfTheMO)) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.getmssqlmonitor.agent.err")));
                } else {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.getmssqlmonitor.mssqlServiceRunning")));
                }
            } else {
                Map toRet = new HashMap();
                if (instanceNamesList.size() == 1 && instanceNamesList.contains(MSSQLMonitoringUtil.default_instance)) {
                    toRet.put("AvailableNamedInstances", instanceNamesList);
                    List<String> selectedInstanceList = new ArrayList();
                    selectedInstanceList.add(MSSQLMonitoringUtil.default_instance);
                    toRet.put("SelectedNamedInstances", selectedInstanceList);
                } else {
                    toRet.put("AvailableNamedInstances", instanceNamesList);
                    toRet.put("SelectedNamedInstances", MSSQLMonitoringUtil.getSelectedInstancesForDevice(nameOfTheMO));
                }
                params.resp.sendResponse(response, util.mapToJSON(toRet));
            }
        } catch (WMIDataException e) {
            String errMsg = e.getErrorCode() + " - " + e.getMessage() + MessageFormat.format(NmsUtil.GetString("opmanager.wmierror.TroubleshootingTips"), e.getErrorCode());
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errMsg));
        }
    }

    public void getMSSQLMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String instanceName = request.getParameter("instanceName");

        if (instanceName == null) {
            params.resp.prop.put("params", "instanceName");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(instanceName)) {
            params.resp.prop.put("params", "instanceName");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(nameOfTheMO)) {
            params.resp.prop.put("params", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }

        DeviceCache opmObj = DeviceCacheHandler.getInstance().getDevice(nameOfTheMO);
        if (opmObj == null) {
            params.resp.prop.put("param", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        Map toRet = new HashMap();
        toRet.put("MSSQLPolledData", MSSQLMonitoringUtil.getWMIMSSQLPollData());
        toRet.put("MSSQLModuleDisplayNames", MSSQLMonitoringUtil.getMSSQLModulesAndDispNamesAsProps());
        toRet.put("MSSQLServices", ExchangeUtil.getInstance().getExchangeServicesForDO(MSSQLMonitoringUtil.getMSSQLServObj(instanceName, true), "ServicesDefinition"));
        toRet.put("MSSQLGraphInfo", CustomGraphInfoParser.getInstance().getAllGraphForMSSQL());
        toRet.put("WMILoginPresent", WindowsMgmtDBUtil.getInstance().doesLoginDetailsPresent(nameOfTheMO));

        Properties exObj = util.getMSSQLAssociatedMonitors(nameOfTheMO, MSSQLMonitoringUtil.getMSSQLMatchProps(instanceName), MSSQLMonitoringUtil.getMSSQLModulesAndDispNamesAsArray());
        if (exObj != null) {
            toRet.put("MSSQLMonitorsForDevice", exObj);
        }

        DataObject esDO = MSSQLMonitoringUtil.getMSSQLServicesForDevice(nameOfTheMO, instanceName);
        if (esDO != null) {
            toRet.put("MSSQLServicesForDevice", ExchangeUtil.getInstance().getExchangeServicesForDO(esDO, "ServicesDefinition"));
        }
        params.resp.sendResponse(response, util.mapToJSON(toRet));

    }

    public void addMSSQLMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String instanceName = request.getParameter("instanceName");
        if (instanceName == null) {
            params.resp.prop.put("params", "instanceName");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(instanceName)) {
            params.resp.prop.put("params", "instanceName");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(nameOfTheMO)) {
            params.resp.prop.put("params", "name");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }

        String mssqlservices = request.getParameter("mssqlservices");
        String mssqlmonitors = request.getParameter("mssqlmonitors");

        if (mssqlmonitors == null && mssqlservices == null) {
            params.resp.prop.put("params", "mssqlservices/mssqlmonitors");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        if ("".equals(mssqlmonitors) && "".equals(mssqlservices)) {
            params.resp.prop.put("params", "mssqlservices/mssqlmonitors");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        Properties reqProps = AgentUtil.getRequestParameters(request);

        if (reqProps.getProperty("mssqlmonitors") != null && !"".equals(reqProps.getProperty("mssqlmonitors"))) {
            //Checking for validity of poll interval
            String[] mssqlMonitors = reqProps.getProperty("mssqlmonitors").split(",");
            for (String mssqlMonitor : mssqlMonitors) {
                String interval = reqProps.getProperty(mssqlMonitor + "_PollInterval");
                if (interval == null) {
                    params.resp.prop.put("params", "pollInterval");//NO I18N
                    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                    return;
                }
                boolean isIntervalWithinDay = util.isIntervalWithinDay(Long.parseLong(interval));

                if (!isIntervalWithinDay) {
                    params.resp.prop.put("param", "pollInterval");//NO I18N
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }

                String threshValStr = reqProps.getProperty(mssqlMonitor + "_ThresholdValue");
                boolean isInputValid = true;
                try {
                    int pollInterval = Integer.parseInt(interval);
                    if (pollInterval <= 0) {
                        isInputValid = false;
                    }

                    if (threshValStr != null && !"N/A".equalsIgnoreCase(threshValStr)) {
                        long threshVal = Long.parseLong(threshValStr);
                        if (threshVal <= 0) {
                            isInputValid = false;
                        }
                    }

                } catch (NumberFormatException e) {
                    isInputValid = false;
                }

                if (!isInputValid) {
                    params.resp.prop.put("param", "pollInterval/threshholdValue");//NO I18N
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
        }

        String errMsg = MSSQLUtil.getInstance().addMSSQLMonitors(reqProps);

        if ("DATABASES_TO_ADD".equals(errMsg)) {
            Map toRet = new HashMap();
            toRet.put("AvailableDatabases", reqProps.get("AvailableDatabases"));
            toRet.put("SelectedDatabases", reqProps.get("SelectedDatabases"));
            params.resp.sendResponse(response, util.mapToJSON(toRet));
        } else if (errMsg != null) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, errMsg));
        } else {
            if (util.isAgentMonitoredDevice(nameOfTheMO)) {
                AgentUtil.sendRequestbyMoName(nameOfTheMO);
            }
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.device.addmssqlmonitor.mssqlAddSuccess")));//NO I18N
        }
    }

    public void deleteMSSQLServices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String serviceids = request.getParameter("serviceID");
        if (serviceids == null) {
            params.resp.prop.put("params", "serviceID");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        if ("".equals(serviceids)) {
            params.resp.prop.put("params", "serviceID");//NO I18N
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }

        if (MSSQLUtil.getInstance().deleteMSSQLService(serviceids)) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.device.addmssqlmonitor.mssqlDeleteSuccess")));//NO I18N
        } else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.addmssqlmonitor.mssqlDeleteFailed")));//NO I18N
        }
    }

}
