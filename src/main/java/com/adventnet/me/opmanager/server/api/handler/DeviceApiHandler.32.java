package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.nutanix.NutanixUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler {

    private Map auditOperations = OpManagerServerUtil.auditOperations;

    public void getMSSQLDatabasesToAdd(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        OpManagerObject obj = util.getMO(nameOfTheMO);
        if(obj==null)
        {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        String instanceName = request.getParameter("instanceName");
        if(instanceName == null)
        {
            params.resp.prop.put("param", "instanceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        Map toReturn = new HashMap();
        List<String> availDatabases = MSSQLMonitoringUtil.getAvailableDatabasesInDevice(nameOfTheMO, instanceName);
        List<String> selectedDatabases = MSSQLMonitoringUtil.getSelectedDatabasesForDevice(nameOfTheMO, instanceName);

        for (String dbName : availDatabases) {
            if (selectedDatabases.contains(dbName)) {
                toReturn.put(dbName, "true");
            }
            else
            {
                toReturn.put(dbName, "false");
            }
        }
        params.resp.sendResponse(response, util.mapToJSON(toReturn));
    }

    public void monitorToAddAndDeleteMSSQLDatabases(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)  throws Exception {
        String[] parameters = {"name", "instanceName", "selectedDatabase", "operation"};
        List errList = util.getMissingParams(request,parameters);
        if(!(errList.isEmpty()))
        {
            sendErrorResponse(params,response,errList);
            return;
        }
        String nameOfTheMO = request.getParameter("name");
        OpManagerObject obj = util.getMO(nameOfTheMO);
        String instanceName = request.getParameter("instanceName");
        String operation = request.getParameter("operation");
        String[] selectedDBArr = request.getParameter("selectedDatabase").split(",");
        Map toReturn = new HashMap();
        try {
            if (operation.equalsIgnoreCase("add")) {
                MSSQLMonitoringUtil.addDatabasesAndMSSQL(nameOfTheMO, instanceName, selectedDBArr, null);
            } else if (operation.equalsIgnoreCase("delete")) {
                MSSQLMonitoringUtil.addDatabasesAndMSSQL(nameOfTheMO, instanceName, null, selectedDBArr);
            }
            if (obj.getAgentType() != null && obj.getAgentType().equalsIgnoreCase("MON-AGENT")) {
                AgentUtil.sendRequestbyMoName(nameOfTheMO);
            }
            toReturn.put("message", NmsUtil.GetString("webclient.device.addmssqlmonitor.addDatabasesSuccess"));

        } catch (Exception e) {
            e.printStackTrace();
            toReturn.put("message", NmsUtil.GetString("webclient.device.addmssqlmonitor.addDatabasesFailure"));
        }
        params.resp.sendResponse(response, util.mapToJSON(toReturn));
    }

    private void sendErrorResponse(APIRequestParams params,HttpServletResponse response,List<String> errList)
    {
        params.resp.prop.put("params",util.getListAsString(errList));
        params.resp.sendResponse(response,getResponseData(params.resp,5003));
    }

    //associate a file/folder template to a device
	public void fileFolderTemplateAssocToADev(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		String[] selectedTemplatesArr = request.getParameter("selectedTemplates").split(",");
		try{
			String monitorType = request.getParameter("monitorType");
			boolean isAgentDevice = util.isAgentMonitoredDevice(request.getParameter("deviceName"));
			if(monitorType.equals("FOLDER") && isAgentDevice){
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.agent.monitors.notsupported")));
			} else {
				FileMonitorDBUtil.getInstance().assoFromDevice(selectedTemplatesArr, request);
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.filefolder.associate.success")));
			}
		}catch(Exception e){
			params.resp.sendResponse(response,params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.api.filefolder.associate.failure")));
			e.printStackTrace();
		}
	}

	public void deleteFileFolderMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)  throws Exception{
		JSONObject json = new JSONObject();
		String moid = "";
		Properties auditProps = new Properties();
		auditProps.put("OPERATIONID",auditOperations.get("webclient.audit.deletefilefoldertemplate")+"");
		auditProps.put("TIME",System.currentTimeMillis()+"");
		String monitorsToDelete = request.getParameter("deletemonitors");
		boolean isFileMonitor = Boolean.FALSE;
		List monitorIdsToDelete = new ArrayList();
		StringTokenizer tok;
		Long monitorId = -1L;
		try {
			tok = new StringTokenizer(monitorsToDelete,",");
			while(tok.hasMoreElements()){
				monitorId = Long.valueOf(tok.nextElement().toString());
				monitorIdsToDelete.add(monitorId);
				if("".equals(moid)){
					moid = FileMonitorDBUtil.getInstance().getDeviceMOIDFromFileFolderMonitorId(monitorId);
				}
				String monName = "";
				Properties monNameAndType = FileMonitorDBUtil.getInstance().getMonitorNameAndMonitorType(monitorId);
				monName = monNameAndType.getProperty("NAME")+" - ";
				if(monNameAndType.getProperty("TYPE").equals("FILE")){
					isFileMonitor = Boolean.TRUE;
					auditProps.put("DESCRIPTION",monName+NmsUtil.GetString("webclient.audit.filemon.delete.success"));
				} else if(monNameAndType.getProperty("TYPE").equals("FOLDER")){
					auditProps.put("DESCRIPTION",monName+NmsUtil.GetString("webclient.audit.foldmon.delete.success"));
				}
				auditProps.put("LEVEL",3);
				auditProps.put("MOID",moid);
				AuditUtil.getInstance().auditEntry(auditProps);
			}
			FileMonitorDBUtil.getInstance().bulkDeleteMonitorsAndAlarms(monitorIdsToDelete.toArray(),Long.parseLong(moid));
			FileMonitorDBUtil.getInstance().bulkDeleteThreshold(monitorIdsToDelete.toArray());
			String agentType = AgentDetailsUtil.getAgentTypeByMoid(new Long(moid));
			if(agentType != null && agentType.equalsIgnoreCase("MON-AGENT") && isFileMonitor){
				AgentUtil.sendRequest(moid);
			}
			json.put("message",NmsUtil.GetString("webclient.file.monitor.deleted.successfully"));
		} catch(Exception e){
			auditProps.put("DESCRIPTION",MessageFormat.format(NmsUtil.GetString("webclient.audit.filefolder.template.delete.failure"),monitorId));
			auditProps.put("LEVEL",2);
			json.put("message",NmsUtil.GetString("webclient.map.monitor.error"));
			e.printStackTrace();
			AuditUtil.getInstance().auditEntry(auditProps);
		}
		params.resp.sendResponse(response, json.toString());
	}

    public void getVMWareHosts(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if(nameOfTheMO==null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        Long vcenterID = VMwareUtil.getvCenterId(nameOfTheMO);
        Map toReturn = new HashMap();
        if(vcenterID != null){
            JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(VMwareUtil.getHostDetailsForVcenter(vcenterID));
            params.resp.sendResponse(params.response, jsonData.toString());
        }
        else{
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
    }

    public void getNutanixHosts(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if(nameOfTheMO==null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        Long nxClusterId = NutanixUtil.getInstance().getClusterId(nameOfTheMO);
        Map toReturn = new HashMap();
        if(nxClusterId != null && nxClusterId != -1){
            List hostData = NutanixUtil.getInstance().getHostDetailsForCluster(nxClusterId);
            params.resp.sendResponse(params.response, util.listToJSON(hostData));
        }
        else{
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
    }

    public void getVMWareVMs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if(nameOfTheMO==null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        String type = request.getParameter("type");
        if(type==null || "".equals(type)) {
            Long vcenterID = VMwareUtil.getvCenterId(nameOfTheMO);
            if(vcenterID != null){
                JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(VMwareUtil.getVMDetailsForVcenter(vcenterID, true));
                params.resp.sendResponse(params.response, jsonData.toString());
            }
            else{
                Long hostID = VMwareUtil.getHostID(nameOfTheMO);
                if(hostID != null){
                    JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(VMwareUtil.getVMDetailsForHost(hostID, true));
                    params.resp.sendResponse(params.response, jsonData.toString());
                }
                else{
                    params.resp.prop.put("param", "name");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
        }
        else{
            if(type.equals("VCENTER")){
                Long vcenterID = VMwareUtil.getvCenterId(nameOfTheMO);
                if(vcenterID != null){
                    JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(VMwareUtil.getVMDetailsForVcenter(vcenterID, true));
                    params.resp.sendResponse(params.response, jsonData.toString());
                }
                else{
                    params.resp.prop.put("param", "name");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
            else if(type.equals("HOST")){
                Long hostID = VMwareUtil.getHostID(nameOfTheMO);
                if(hostID != null){
                    JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(VMwareUtil.getVMDetailsForHost(hostID, true));
                    params.resp.sendResponse(params.response, jsonData.toString());
                }
                else{
                    params.resp.prop.put("param", "name");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
            else if(type.equals("DATASTORE")){
                Boolean isAuthorised = Boolean.FALSE;
                Long moid  = VMwareDBUtil.getInstance().getMoidIFDatastore(nameOfTheMO);
                if(moid!= null) {
                    String name = VMwareUtil.getInstance().getVcNameForDsMoid(moid);
                    isAuthorised = dbUtil.isAuthorised(name);
                }
                Properties p = (Properties) APIThreadLocal.get();
                boolean isCustomer = (Boolean)p.get("isCustomer");
                if(isCustomer && !isAuthorised) {
                    params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                    return;
                }
                Properties dsProps = VMwareUtil.getEntityDetailsMODO(nameOfTheMO);
                if(dsProps != null && dsProps.get("ENTITY_ID")!=null)
                {
                    Long datastoreID = (Long)dsProps.get("ENTITY_ID");
                    JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(VMwareUtil.getInstance().getVMDetailsForDataStore(datastoreID));
                    params.resp.sendResponse(params.response, jsonData.toString());
                }
                else{
                    params.resp.prop.put("param", "name");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
        }
    }

    public void getNutanixVMs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if(nameOfTheMO==null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        String type = request.getParameter("type");
        if(type==null || "".equals(type)) {
            params.resp.prop.put("param", "type");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        else{
            if(type.equals("Nutanix-Cluster")){
                Long nxClusterId = NutanixUtil.getInstance().getClusterId(nameOfTheMO);
                if(nxClusterId != null && nxClusterId != -1) {
                    JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(NutanixUtil.getInstance().getVMDetailsForCluster(nxClusterId, false));
                    params.resp.sendResponse(params.response, jsonData.toString());
                }
                else{
                    params.resp.prop.put("param", "name");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
            else if(type.equals("Nutanix-Host")){
                Long nxHostId = NutanixUtil.getInstance().getHostId(nameOfTheMO);
                if(nxHostId != null && nxHostId != -1){
                    JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(NutanixUtil.getInstance().getVMDetailsForHost(nxHostId, false));
                    params.resp.sendResponse(params.response, jsonData.toString());
                }
                else{
                    params.resp.prop.put("param", "name");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
        }
    }

    public void getNutanixOrphanedVMs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if(nameOfTheMO==null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        String type = request.getParameter("type");
        if(type==null || "".equals(type)) {
            params.resp.prop.put("param", "type");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        else{
            if(type.equals("Nutanix-Cluster")){
                Long nxClusterId = NutanixUtil.getInstance().getClusterId(nameOfTheMO);
                if(nxClusterId != null && nxClusterId != -1) {
                    JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(NutanixUtil.getInstance().getVMDetailsForCluster(nxClusterId, true));
                    params.resp.sendResponse(params.response, jsonData.toString());
                }
                else{
                    params.resp.prop.put("param", "name");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
            else if(type.equals("Nutanix-Host")){
                Long nxHostId = NutanixUtil.getInstance().getHostId(nameOfTheMO);
                if(nxHostId != null && nxHostId != -1){
                    JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(NutanixUtil.getInstance().getVMDetailsForHost(nxHostId, true));
                    params.resp.sendResponse(params.response, jsonData.toString());
                }
                else{
                    params.resp.prop.put("param", "name");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
        }
    }

    public void getNutanixStorageContainers(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if(nameOfTheMO==null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        Long nxClusterId = NutanixUtil.getInstance().getClusterId(nameOfTheMO);
        if(nxClusterId != null && nxClusterId != -1) {
            JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(NutanixUtil.getInstance().getClusterSCProps(nxClusterId));
            params.resp.sendResponse(params.response, jsonData.toString());
        }
        else{
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
    }

    public void getNutanixStoragePools(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if(nameOfTheMO==null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        Long nxClusterId = NutanixUtil.getInstance().getClusterId(nameOfTheMO);
        if(nxClusterId != null && nxClusterId != -1) {
            JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(NutanixUtil.getInstance().getClusterSPProps(nxClusterId));
            params.resp.sendResponse(params.response, jsonData.toString());
        }
        else{
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
    }

    public void getNutanixDisks(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if(nameOfTheMO==null || "".equals(nameOfTheMO)) {
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        String type = request.getParameter("type");
        if(type==null || "".equals(type)) {
            params.resp.prop.put("param", "type");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        else{
            if(type.equals("Nutanix-Cluster")){
                Long nxClusterId = NutanixUtil.getInstance().getClusterId(nameOfTheMO);
                if(nxClusterId != null && nxClusterId != -1) {
                    JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(NutanixUtil.getInstance().getEntityDiskProps(nxClusterId, type));
                    params.resp.sendResponse(params.response, jsonData.toString());
                }
                else{
                    params.resp.prop.put("param", "name");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
            else if(type.equals("Nutanix-Host")){
                Long hostId = NutanixUtil.getInstance().getHostId(nameOfTheMO);
                if(hostId != null && hostId != -1){
                    JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(NutanixUtil.getInstance().getEntityDiskProps(hostId, type));
                    params.resp.sendResponse(params.response, jsonData.toString());
                }
                else{
                    params.resp.prop.put("param", "name");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }
        }
    }

}
