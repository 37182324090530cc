package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.ITOMSecurityRequestWrapper;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.DeviceDetailsUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.watchdog.dc.Protocols;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.api.handler.NFAAudit;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.ipmi.IPMIDBUtil;
import com.calvodex.opmanager.server.restapi.RESTAPIUtil;
import com.calvodex.opmanager.server.util.DeviceSynchHandler;
import com.me.opstor.utils.SANUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class DeviceApiHandler extends DefaultAPIHandler {

    private Map auditOperations=OpManagerServerUtil.auditOperations;

    public void importDeviceSshKey(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)  throws Exception {
        String deviceName = request.getParameter("deviceName");
        Properties moProps = DeviceDetailsUtil.getMOProperties(deviceName);
        String moID = moProps.getProperty("moID");
        // This runs before the try block, so a missing or non-numeric moID throws to the caller
        // and writes no audit entry.
        long moid = new Long(moID);
        // The stored name comes only from the device's MOID, e.g. MOID 1234 gives
        // "sshkey_1234.txt". Of the uploaded name, only its extension is used.
        String fileName = "sshkey_" + moid + ".txt";
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        Map toRet = new HashMap();
        try{
            // A request that is not multipart copies nothing but still reports success with the
            // generated file name.
            if (isMultipart) {
                SecurityRequestWrapper securityRequest = SecurityRequestWrapper.getInstance(request);
                ITOMSecurityRequestWrapper secureRequest = new ITOMSecurityRequestWrapper(securityRequest);
                UploadedFileItem sshKeyFileItem = secureRequest.getMultipartParameter("file");
                String uploadedFileName = sshKeyFileItem.getFileName();
                String ext = FilenameUtils.getExtension(uploadedFileName);
                // Rejected extensions return here, before any audit entry is written.
                if (!ext.equalsIgnoreCase("txt")) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.file.notsupport")));
                    return;
                }
                File uploadedFile = sshKeyFileItem.getUploadedFile();
                String sshFile = FileConstants.OPM_TEMP_DIR + fileName;
                File sshKeyFile = new File(sshFile);
                String canonicalDestinationDirPath = new File(FileConstants.OPM_TEMP_DIR).getCanonicalPath();
                String canonicalDestinationfilePath =  sshKeyFile.getCanonicalPath();
                // Both paths are canonicalised and the separator is appended, so the key file is
                // accepted only if it resolves inside the temp directory itself, not in a sibling
                // directory whose name merely begins with the same text.
                if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator)) {
                    params.resp.prop.put("param", "deviceName");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
                // Any key stored earlier for the same device is deleted, so the new upload
                // replaces it.
                if (sshKeyFile.exists()) {
                    sshKeyFile.delete();
                }
                FileUtils.copyFile(uploadedFile, sshKeyFile);
            }
            toRet.put("result", true);
            toRet.put("fileName", fileName);
        }
        catch(Exception e){
            toRet.put("result", false);
        }
        // Never null, because both the try block and the catch block set "result".
        Boolean result = (Boolean) toRet.get("result");
        if (result) {
            AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.discovery.devicesshkey.success"), MessageFormat.format(NmsUtil.GetString("webclient.discovery.devicesshkey.success"), deviceName), 3, null);
        } else {
            AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.discovery.devicesshkey.fail"), MessageFormat.format(NmsUtil.GetString("webclient.discovery.devicesshkey.fail"), deviceName), 3, null);
        }
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }
    
    public void testCredential(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)  throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        String operation = request.getParameter("operation");
        if (operation == null || "".equals(operation)) {
            params.resp.prop.put("params", "operation");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        // Devices that are not in switchRouterMap but have NFA enabled are queued for NFA sync
        // before the credential is tested.
        if (!OpManagerDBUtil.switchRouterMap.containsKey(deviceName)
            && ApiDBUtil.getInstance().isNFAEnabled(deviceName)) {
            DeviceSynchHandler.getInstance().addDeviceInQueue(deviceName, "NFA", ApiDBUtil.getInstance().getRID(deviceName));
          }
        Properties reqProps = AgentUtil.getRequestParameters(request);
        if("cliCredential".equals(operation) ){
            String key = reqProps.getProperty("sshKeyFile");
            if(key != null && !"".equals(key)){
                reqProps.setProperty("sshKeyFile", key);
            }
            // Only a value that Boolean.valueOf reads as true marks the key file as temporary.
            String tempFile =  reqProps.getProperty("sshNewFile");
            if(tempFile != null && Boolean.valueOf(tempFile))
            {
                reqProps.setProperty("tempFile", "yes");
            }
            key = null;
        }
        Map toRet = util.testCredential(reqProps);
        reqProps = null;
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }
    
    public void updateDevicePassword(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)  throws Exception {
        String rID = request.getParameter("RouterID");
        Properties auditMap = (Properties)APIThreadLocal.get();
        try{
            ArrayList<String> list=null;
            String credName = request.getParameter("snmpCredentialName") != null ? request.getParameter("snmpCredentialName") : "";
            String deviceName = request.getParameter("name");
            if((rID != null) && !("all".equalsIgnoreCase(deviceName)))
            {
                // Router known to NetFlow: resolve the OpManager device mapped to it
                NetFlowUtil.getInstance();
                // When the RouterID is known to NetFlow, the given name is dropped and the device
                // is found through the OPMToNFAMapping join.
                if (NetFlowUtil.getIDVSIP().containsKey(Long.valueOf(rID))) {
                  deviceName=null;
                  SelectQuery snmpcredQuery = new SelectQueryImpl(new Table("ManagedObject"));
                  snmpcredQuery.addSelectColumn(new Column("ManagedObject", "*"));
                  snmpcredQuery.addJoin(new Join("ManagedObject", "ManagedObject", "OPMToNFAMapping", "OPMToNFAMapping", new Criteria(new Column("ManagedObject", "MOID"), new Column("OPMToNFAMapping", "MOID"), 0).and(new Column("OPMToNFAMapping", "ROUTERID"), Long.valueOf(rID), 0), 2));
                  DataObject dObj = DataAccess.get(snmpcredQuery);
                  if (!dObj.isEmpty()) {
                    Row row = dObj.getFirstRow("ManagedObject");
                    deviceName = (String)row.get("NAME");
                  }
                  // No OpManager device is mapped to this router, so the credential is assigned to
                  // the router directly. The row's device name is null here.
                  if (deviceName == null) {
                    boolean isSuccess = ApiDBUtil.getInstance().assignCredToDevice(Long.valueOf(rID), credName);

                    String message = isSuccess ? NmsUtil.GetString("webclient.action.message") : NmsUtil.GetString("webclient.action.failuremessage");

                    ArrayList mess = new ArrayList();
                    ArrayList inLst = new ArrayList();
                    inLst.add(deviceName);
                    inLst.add(message);
                    mess.add(inLst);
                    params.resp.prop.put("reportsDataList", mess);
                    return;
                  }
                }
            }
            else if ((rID != null) && "all".equalsIgnoreCase(deviceName))
            {
                list = ApiDBUtil.getInstance().getSNMPDevice();
            }
            // Reached with a null name when the "name" parameter is absent and no mapped device
            // was found for the router.
            if(deviceName == null) {
                params.resp.prop.put("params", "name");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            if(!"all".equalsIgnoreCase(deviceName))
            {
                list = new ArrayList<>();
                list.add(deviceName);
            }
            ArrayList mess=new ArrayList();
            for(int i=0;i<list.size();i++)
            {
                String message=null;
                if("true".equals(request.getParameter("isUCS")))
                {
                    String ucsCredName = request.getParameter("ucsCredName");
                    DataObject ucsCredDO = new CredentialTest().getUCSCredentialDO(ucsCredName);
                    Row ucsCredRow = ucsCredDO.getRow("UCSCredential");
                    long credID = (Long) ucsCredRow.get("CRED_ID");
                    long moid = APIUtil.getInstance().getMO(deviceName).getMoID();
                    SelectQuery query = new SelectQueryImpl(new Table("UCSCredentialMap"));
                    query.addSelectColumn(new Column("UCSCredentialMap", "*"));
                    query.setCriteria(new Criteria(new Column("UCSCredentialMap", "MOID"), moid, 0));
                    DataObject obj =  DataAccess.get(query);
                    // An existing UCS mapping is only repointed to the new credential. A device
                    // with no mapping row is left as it is.
                    if(!obj.isEmpty()) {
                        Row row=obj.getRow("UCSCredentialMap");
                        row.set("CRED_ID", credID);

                        obj.updateRow(row);
                        DataAccess.update(obj);
                        message=NmsUtil.GetString("webclient.action.message");
                        if(FailedPDUtil.isWatchDogEnabled()){
                            FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceName, Protocols.UCS, true, "_CredentialAssociated"));
                        }
                    }
                }
                if("true".equalsIgnoreCase(request.getParameter("isIPMI"))){
                    String ipmiCredName = request.getParameter("ipmiCredentialName");
                    // "None" means no IPMI credential was chosen, so no mapping is added.
                    if(ipmiCredName != null && !"None".equalsIgnoreCase(ipmiCredName)){//NO I18N
                        DataObject ipmiCredDO = RESTAPIUtil.getInstance().getRESTAPICredentialDO(ipmiCredName);
                        Row ipmiCredRow = ipmiCredDO.getRow("RESTAPICREDENTIAL");
                        long credID = (Long) ipmiCredRow.get("CREDENTIALID");
                        long moid = IPMIDBUtil.getInstance().getMOIDFromDeviceCache(deviceName);
                        RESTAPIUtil.getInstance().addRESTAPICredentialMap(moid, credID);
                        message=NmsUtil.GetString("webclient.action.message");
                        if(FailedPDUtil.isWatchDogEnabled()){
                             FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceName, Protocols.IPMI, true, "_CredentialAssociated"));
                        }
                    }
                }
                if("true".equals(request.getParameter("isACI"))){ //NO I18N
                    String aciCredName = request.getParameter("aciCredName");
                    if(aciCredName != null && !"None".equalsIgnoreCase(aciCredName)){
                        Map<String, Object> restCredMap = RESTAPIUtil.getInstance().getRESTAPICredentialDetails(aciCredName);
                        Long credentialID = (Long) restCredMap.get("credentialId");
                        Long deviceMOID = MODBUtil.getInstance().getIdForMOName(deviceName);
                        RESTAPIUtil.getInstance().addRESTAPICredentialMap(deviceMOID, credentialID);
                        message=NmsUtil.GetString("webclient.action.message");
                        if(FailedPDUtil.isWatchDogEnabled()){
                             FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceName, Protocols.ACI, true, "_CredentialAssociated"));
                        }
                    }
                }
                Properties reqProps = AgentUtil.getRequestParameters(request);
                OpManagerObject opManObj = APIUtil.getInstance().getMO(list.get(i));
                // The first storage-category device ends the whole request with its
                // connection-test result. Later devices in the list are not processed.
                if (SANUtil.storageTypes.contains(opManObj.getCategory().toLowerCase())) {
                    params.resp.sendResponse(response, util.mapToJSON(SANUtil.testStorageDeviceConnection(list.get(i), reqProps)));
                    return;
                }
                reqProps.setProperty("name", list.get(i));
                reqProps.setProperty("snmpCredentialName", credName);
                // This replaces any message set by the UCS, IPMI or ACI steps above.
                message = util.updateDevicePassword(reqProps);
                // An empty or "none" credential name skips propagation to NetFlow.
                if (!"".equalsIgnoreCase(credName) && !"none".equalsIgnoreCase(credName)) {
                    String rIDVal = ApiDBUtil.getInstance().getRIDSNMPDevice(list.get(i));
                    // Only devices that also exist as NetFlow routers get the credential and the
                    // NFA audit entry.
                    if ((rIDVal != null) && (!"".equals(rIDVal))) {
                        ApiDBUtil.getInstance().assignCredToDevice(Long.valueOf(rIDVal), credName);
                        Long moID = NFAAudit.getInstance().getMoID(Integer.parseInt(rIDVal));
                        NFAAudit.getInstance().putAudit("webclient.audit.nfa.setSNMP", moID, "SNMPSetSuccess", 3L, auditMap.getProperty("USERNAME"), auditMap.getProperty("clientAddress"), credName);
                    }
                }
                ArrayList inLst=new ArrayList();
                inLst.add(list.get(i));
                inLst.add(message);
                mess.add(inLst);
                reqProps = null;
            }
            params.resp.prop.put("reportsDataList", mess);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        params.resp.getReportsDataResponse(params, request, response);
    }
    
    public void deletePerformanceMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)  throws Exception {
        String deviceName = request.getParameter("name");
        List errList = new ArrayList();
        if(deviceName == null) {
            errList.add("name");
        }
        String pollId = request.getParameter("pollId");
        if(pollId == null)
        {
            errList.add("pollId");
        }
        // All missing parameters are gathered first, so a single 5003 response names both "name"
        // and "pollId" when both are absent.
        if(!errList.isEmpty()){
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        util.deleteGraphForDevice(deviceName, pollId);
        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.api.monitor.delete.initiated")));
    }    
}
