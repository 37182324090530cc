package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataPollHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.script.ScriptObject;
import com.adventnet.me.opmanager.server.script.ScriptUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler {

    private Map auditOperations = OpManagerServerUtil.auditOperations;

    public void saveGroupInterfaceThreshold(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Properties auditProps = new Properties();
        HashMap auditOperations = OpManagerServerUtil.auditOperations;
        String groupName = request.getParameter("groupName");
        String param = null;
        if (groupName == null) {
            param = "groupName";
            params.resp.prop.put("params", param);
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String displayName = LogicalGroupUtil.getInstance().getDisplayName(groupName);
        String failureThreshold = request.getParameter("failureThreshold");
        if (failureThreshold == null) {
            param = "failureThreshold";
            params.resp.prop.put("params", param);
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String pollInterval = request.getParameter("interval");
        if (!NmsUtil.leeEnabled && pollInterval != null && !util.isNumber(pollInterval)) {
            String param1 = "interval";
            params.resp.prop.put("params", param1);
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        IntfTemplatesDBUtil.getInstance().updateInterfaceGroupThresholdInBulk(request, groupName, pollInterval,
                failureThreshold);
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("LEVEL", 3);
        auditProps.put("OPERATIONID",
                auditOperations.get("webclient.logicalgroup.threshold.settings.inProgress") + "");
        auditProps.put("DESCRIPTION", MessageFormat.format(
                NmsUtil.GetString("webclient.logicalgroup.threshold.settings.inProgress"), displayName.trim()));
        JSONObject json = new JSONObject();
        json.put("message", NmsUtil.GetString("webclient.logicalgroup.threshold.settings.inProgress"));
        AuditUtil.getInstance().auditEntry(auditProps);
        params.resp.sendResponse(response, json.toString());
    }

    /**
     * This method is used to update the interface display name, speed, circuit ID and traffic counter.
     * This method also update speed of Interfaces in Bulk.
     */
    public void saveInterfaceProperties(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        String saveType = request.getParameter("bulkUpdt");
        boolean isBulkUpdt = Boolean.FALSE;

        if ((saveType != null) && (saveType.equalsIgnoreCase("true"))) {
            isBulkUpdt = Boolean.TRUE;
        }
        DefaultLogger.INTF_DEBUG.printLog(Level.FINE,
                "DEBUG :: DeviceApiHandler : saveInterfaceProperties isBulkUpdt : " + isBulkUpdt);
        JSONObject json = new JSONObject();

        if (isBulkUpdt) {
            try {
                long transBandwidth = Long.parseLong(request.getParameter("transBandwidth").trim());
                long recBandwidth = Long.parseLong(request.getParameter("recBandwidth").trim());
                String interfacesSelected = request.getParameter("selectedInterfaces");

                String[] intfArr = interfacesSelected.split(",");
                if (intfArr.length > 200) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000,
                            NmsUtil.GetString("webclient.intf.maxlimit")));
                    return;
                }
                Properties userProps = (Properties) APIThreadLocal.get();
                boolean isCustomer = (Boolean) userProps.get("isCustomer");
                if (isCustomer) {
                    boolean isAuthorised = APIDBUtil.getInstance().isAuthorisedInterfaces(intfArr);
                    if (!isAuthorised) {
                        params.resp.sendResponse(response,
                                params.resp.getErrorResponse(5050, NmsUtil
                                        .GetString("webclient.iphone.infraview.noauthorization.message")));
                        return;
                    }
                }

                String updtStatus = bulkUpdateInterfaces(intfArr, transBandwidth, recBandwidth);

                DefaultLogger.INTF_DEBUG.printLog(Level.FINE,
                        "DEBUG :: DeviceApiHandler : saveInterfaceProperties BulkUpdate transBandwidth : "
                                + transBandwidth);
                DefaultLogger.INTF_DEBUG.printLog(Level.FINE,
                        "DEBUG :: DeviceApiHandler : saveInterfaceProperties BulkUpdate recBandwidth : "
                                + recBandwidth);
                DefaultLogger.INTF_DEBUG.printLog(Level.FINE,
                        "DEBUG :: DeviceApiHandler : saveInterfaceProperties BulkUpdate interfacesSelected : "
                                + interfacesSelected);
                json.put("message", updtStatus);
            } catch (Exception bExp) {
                json.put("message", NmsUtil.GetString("webclient.intf.bulk.speedUpdt.failed"));
                bExp.printStackTrace();
            }
        }

        if (isBulkUpdt) {
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE,
                    "DEBUG :: DeviceApiHandler : saveInterfaceProperties BulkUpdate response : " + json.toString());
            params.resp.sendResponse(response, json.toString());
            return;
        }

        String[] parameters = { "intfDisplayName", "interfaceName", "counter", "transBandwidth", "recBandwidth" };
        List errList = util.getMissingParams(request, parameters);

        if (!errList.isEmpty()) {
            sendErrorResponse(params, response, errList);
            return;
        }

        String intfDisplayName = request.getParameter("intfDisplayName");
        String intfName = request.getParameter("interfaceName");
        ManagedObject intfObj = null;

        TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");

        try {
            intfObj = tApi.getByName(intfName.trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String oldDisplayName = intfObj.getDisplayName();

        if (!Objects.equals(intfDisplayName, oldDisplayName)) {
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE,
                    "DEBUG :: DeviceApiHandler : saveInterfaceProperties : intfDisplayName : " + intfDisplayName);
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE,
                    "DEBUG :: DeviceApiHandler : saveInterfaceProperties : oldDisplayName : " + oldDisplayName);
            if (util.isHTMLContentPresent(intfDisplayName) || util.isJSEventExist(intfDisplayName)) {
                params.resp.prop.put("param1", "&lt;/&gt; and executable scripts");
                params.resp.prop.put("param2", "intfDisplayName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5007));
                return;
            }
            intfObj.setDisplayName(intfDisplayName);
        }

        try {
            if (intfObj instanceof SnmpInterface) {
                long moid = intfObj.getMoID();
                SnmpInterface snmpIntf = (SnmpInterface) intfObj;
                long oldInSpeed = snmpIntf.getIfSpeedIn();
                long oldOutSpeed = snmpIntf.getIfSpeedOut();
                long newInSpeed = Long.parseLong(request.getParameter("recBandwidth").trim());
                long newOutSpeed = Long.parseLong(request.getParameter("transBandwidth").trim());
                DefaultLogger.INTF_DEBUG.printLog(Level.FINE,
                        "DEBUG :: DeviceApiHandler : saveInterfaceProperties : INSPEED : " + newInSpeed);
                DefaultLogger.INTF_DEBUG.printLog(Level.FINE,
                        "DEBUG :: DeviceApiHandler : saveInterfaceProperties : OUTSPEED : " + newOutSpeed);
                snmpIntf.setIfSpeedOut(newOutSpeed);
                snmpIntf.setIfSpeedIn(newInSpeed);
                Map<Long, String> idleIntfMap = new HashMap<Long, String>();
                idleIntfMap.put(moid, intfName.trim());

                String circuitID = request.getParameter("circuitID");
                if (circuitID == null) {
                    circuitID = "";
                }
                snmpIntf.setIfCircuitID(circuitID);

                String hcTraffic = request.getParameter("counter");
                snmpIntf.setHcTraffic(Boolean.valueOf(hcTraffic));

                intfObj.getManaged();
                tApi.updateObject(intfObj, false, false);
                IntfDataPollHandler.getInstance().updateIdleIntfs(idleIntfMap);
                json.put("message", NmsUtil.GetString("webclient.devices.snapshot.successmsgs"));
                if (oldInSpeed != newInSpeed || oldOutSpeed != newOutSpeed) {
                    String message = MessageFormat.format(NmsUtil.GetString("webclient.intf.speedUpdate.success"),
                            intfDisplayName, oldInSpeed, newInSpeed, oldOutSpeed, newOutSpeed);

                    Properties auditProps = new Properties();
                    auditProps.put("TIME", System.currentTimeMillis() + "");
                    auditProps.put("MOID", MODBUtil.getInstance().getMoID(snmpIntf.getParentNode()) + "");
                    auditProps.put("OPERATIONID",
                            OpManagerServerUtil.auditOperations.get("webclient.interface.speed.success") + "");
                    auditProps.put("DESCRIPTION", message);
                    AuditUtil.getInstance().auditEntry(auditProps);
                }
            } else {
                json.put("message", NmsUtil.GetString("webclient.admin.intftemp.notvalidobj"));
            }
        } catch (Exception e) {
            json.put("message", NmsUtil.GetString("webclient.admin.intftemp.notvalidobj"));
            e.printStackTrace();
        }

        DefaultLogger.INTF_DEBUG.printLog(Level.FINE,
                "DEBUG :: DeviceApiHandler : saveInterfaceProperties for " + intfName + " : " + json.toString());
        params.resp.sendResponse(response, json.toString());
    }

    /*
     * This method is used to update the Interfaces speed in Bulk
     * 
     * @param interfacesArr The selected Interfaces in String
     * 
     * @param transBandwidth The speed to be updated for the interface
     * 
     * @param recBandwidth The speed to be updated for the interface
     * 
     * @return The message whether successfully updated
     */
    public String bulkUpdateInterfaces(String[] interfacesArr, long transBandwidth, long recBandwidth)
            throws Exception {
        String retMsg = NmsUtil.GetString("webclient.intf.bulk.speedUpdt.success");
        String failedUpdates = "";
        long oldInSpeed;
        long oldOutSpeed;
        String intfName;
        long moid;
        TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
        Map<Long, String> idleIntfMap = new HashMap<Long, String>();
        int len = interfacesArr.length;
        ManagedObject intfObj = null;

        for (int i = 0; i < len; i++) {
            intfName = interfacesArr[i].trim();
            try {
                intfObj = tApi.getByName(intfName);
                if (intfObj instanceof SnmpInterface) {
                    moid = intfObj.getMoID();
                    SnmpInterface snmpIntf = (SnmpInterface) intfObj;
                    oldInSpeed = snmpIntf.getIfSpeedIn();
                    oldOutSpeed = snmpIntf.getIfSpeedOut();
                    snmpIntf.setIfSpeedOut(transBandwidth);
                    snmpIntf.setIfSpeedIn(recBandwidth);

                    if ((transBandwidth != oldOutSpeed) || (recBandwidth != oldInSpeed)) {
                        String message = MessageFormat.format(NmsUtil.GetString("webclient.intf.speedUpdate.success"),
                                intfObj.getDisplayName(), oldInSpeed, recBandwidth, oldOutSpeed, transBandwidth);

                        Properties auditProps = new Properties();
                        auditProps.put("TIME", System.currentTimeMillis() + "");
                        auditProps.put("MOID", MODBUtil.getInstance().getMoID(snmpIntf.getParentNode()) + "");
                        auditProps.put("OPERATIONID",
                                OpManagerServerUtil.auditOperations.get("webclient.interface.speed.success") + "");
                        auditProps.put("DESCRIPTION", message);
                        AuditUtil.getInstance().auditEntry(auditProps);
                    }

                    idleIntfMap.put(moid, intfName);
                    tApi.updateObject(intfObj, false, false);
                } else {
                    failedUpdates = failedUpdates.equals("") ? intfName : failedUpdates + ", " + intfName;
                }
            } catch (Exception ee) {
                failedUpdates = failedUpdates.equals("") ? intfName : failedUpdates + ", " + intfName;
                ee.printStackTrace();
            }
        }
        IntfDataPollHandler.getInstance().updateIdleIntfs(idleIntfMap);
        if (!failedUpdates.equals("")) {
            retMsg = NmsUtil.GetString("webclient.intf.bulk.speedUpdt.failedlist") + "::" + failedUpdates;
        }
        return retMsg;
    }

    public void showScriptTemplatesForDevice(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName") == null ? request.getAttribute("deviceName").toString()
                : request.getParameter("deviceName");

        Map map = new HashMap();
        map.put("deviceName", deviceName);
        map.put("scriptTemplatesMap", ScriptUtil.getInstance().getScriptTemplatesForDevice(deviceName));
        params.resp.sendResponse(response, util.mapToJSON(map));
    }

    public void associateScriptTemplateToDevice(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String[] parameters = { "scriptID", "selectedDevices", "graphID" };
        List errList = util.getMissingParams(request, parameters);
        if (!errList.isEmpty()) {
            String param = util.getListAsString(errList);
            params.resp.prop.put("params", param);
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        List emptyList = util.getEmptyParams(request, parameters);
        if (!emptyList.isEmpty()) {
            String param1 = util.getListAsString(emptyList);
            params.resp.prop.put("params", param1);
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String scriptID = request.getParameter("scriptID");
        String graphID = request.getParameter("graphID");
        String message = NmsUtil.GetString("webclient.api.associate.template.success");
        String selectedDevices = request.getParameter("selectedDevices");
        if (NmsUtil.getServerRole() == 1) {
            ScriptUtil.getInstance().sendTemplateToRemote("update", 229, selectedDevices, Long.parseLong(graphID));
            params.resp.sendResponse(response, params.resp.generateResponse(message));
            return;

        } else {
            String templateName = ScriptUtil.getInstance()
                    .getTemplateNameFromScriptId(Long.parseLong(request.getParameter("scriptID")));

            Properties auditProps = new Properties();
            auditProps.put("OPERATIONID",
                    auditOperations.get("webclient.audit.script.associateTemplate") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            List<String> selectedDevicesList = Arrays.asList(selectedDevices.split(","));

            for (String nameOfTheMO : selectedDevicesList) {
                boolean isAgentDevice = util.isAgentMonitoredDevice(nameOfTheMO);

                if (isAgentDevice) {
                    continue;
                }

                List scriptMonitors = ScriptUtil.getInstance().getScriptMonitorList(nameOfTheMO);
                if (scriptMonitors != null && scriptMonitors.contains(graphID)) {
                    return;
                }
                message = ScriptUtil.getInstance().associateScriptTemplate(nameOfTheMO, scriptID, graphID);

                if (!message.equals(NmsUtil.GetString("webclient.snapshot.polleddataapiex"))) {

                    auditProps.put("LEVEL", 3);
                    auditProps.put("MOID", MODBUtil.getInstance().getMoID(nameOfTheMO) + "");
                    auditProps.put("DESCRIPTION",
                            MessageFormat.format(NmsUtil.GetString("webclient.audit.script.associateTemplate"),
                                    templateName));

                    AuditUtil.getInstance().auditEntry(auditProps);
                } else {

                    auditProps.put("LEVEL", 2);
                    auditProps.put("MOID", MODBUtil.getInstance().getMoID(nameOfTheMO) + "");
                    auditProps.put("DESCRIPTION",
                            MessageFormat.format(NmsUtil.GetString("webclient.audit.script.associateTemplateFailure"),
                                    templateName));
                    AuditUtil.getInstance().auditEntry(auditProps);
                }

            }

            if (message.equals("webclient.snapshot.polleddataapiex") || message.equals("webclient.script.asso.failure")) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, message));
            } else {
                params.resp.sendResponse(response, params.resp.generateResponse(message));
            }

        }
    }

    public void deleteScriptMonitors(APIRequestParams params, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Map map = new HashMap();
        String deviceName = request.getParameter("deviceName");
        String pollIDs = request.getParameter("pollIDs");
        boolean status = ScriptUtil.getInstance().deleteMonitors(deviceName, pollIDs);
        map.put("name", deviceName);
        if (status) {
            map.put("message", NmsUtil.GetString("webclient.script.form.removed.success"));
        } else {
            map.put("error", NmsUtil.GetString("webclient.script.form.remove.failure"));
        }
        params.resp.sendResponse(response, util.mapToJSON(map));
    }

    public void getScriptMonitorInfo(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        Map responseMap = new HashMap();
        Long scriptID = Long.valueOf(request.getParameter("scriptID"));
        String deviceName = request.getParameter("deviceName");
        String graphName = ScriptUtil.getInstance().getGraphNameFromScriptId(scriptID + "");
        ScriptObject sObj = new ScriptObject(scriptID, deviceName, graphName, graphName);
        ScriptUtil.getInstance().initParams(responseMap);
        responseMap.put("methodCall", "saveModifiedScriptTemplate");
        responseMap.put("graphID", sObj.getGraphID());
        responseMap.put("monitorName", sObj.getMonitorName());
        responseMap.put("monitorDescription", sObj.getMonitorDesc());
        responseMap.put("interval", sObj.getTimeIntervalInMins());
        responseMap.put("yaxisText", sObj.getYAxisText());
        responseMap.put("scriptID", sObj.getScriptID());
        responseMap.put("commandLine", sObj.getCmdLine());
        responseMap.put("scriptBody", sObj.getScriptBody());
        responseMap.put("timeout", sObj.getTimeout());
        responseMap.put("executeFrom", sObj.getExecuteFrom());
        responseMap.put("workingDir", sObj.getWorkingDir());
        responseMap.put("dataType", sObj.getDataType());
        responseMap.put("thresholdEnabled", String.valueOf(sObj.isThresholdEnabled()));
        if (sObj.isThresholdEnabled()) {
            ScriptUtil.getInstance().setThresholdMap(responseMap, sObj);
            responseMap.put("thresholdName", sObj.getThresholdName());
            responseMap.put("failureThreshold", sObj.getFailureThreshold());
        }
        responseMap.put("formTitle", NmsUtil.GetString("webclient.script.form.titleedit"));
        responseMap.put("cancelURL", "/admin/ScriptMonitor.do?methodCall=showTemplates");
        params.resp.sendResponse(response, util.mapToJSON(responseMap));

    }
}
