package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.ucs.UCSDeviceUtil;
import com.adventnet.me.opmanager.server.ucs.fault.UCSEventChannelHandler;
import com.adventnet.me.opmanager.server.ucs.fault.UCSFaultScheduler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.widgets.SnapshotDetails;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.monitor.MonitorHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler{

    public void getNCMDeviceDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
	    params.resp.sendResponse(response, util.mapToJSON(OpManagerDBUtil.getInstance().getNCMDeviceProps()));
	}

    /**
     * This method fetches the chassis details based on chassis ID, or all
     * chassis of the given device when no chassis ID is passed
     *
     * @param params
     * @param request
     * @param response
     */
    public void getChassisDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String chassisID=request.getParameter("chassisID");
        if (chassisID == null){
            String deviceName = request.getParameter("deviceName");
            if(deviceName==null){
                params.resp.prop.put("params","deviceName");
                params.resp.sendResponse(response, this.getResponseData(params.resp,5003));
                return;
            }
            if ("".equals(deviceName)) {
                params.resp.prop.put("params","deviceName");
                params.resp.sendResponse(response, this.getResponseData(params.resp,5006));
                return;
            }
            List<Properties> chassisList = new ArrayList<Properties>();
            chassisList=UCSDeviceUtil.getInstance().getAllChassisDetails(deviceName);
            params.resp.sendResponse(response, util.listToJSON(chassisList));
            return;
        }
        boolean isserverDetails=true;
        boolean isfanDetails=true;
        boolean ispsuDetails=true;

        if(request.getParameter("IS_SERVER")!=null){
            isserverDetails=Boolean.valueOf(request.getParameter("IS_SERVER"));
        }
        if(request.getParameter("IS_FAN")!=null){
            isfanDetails=Boolean.valueOf(request.getParameter("IS_FAN"));
        }
        if(request.getParameter("IS_PSU")!=null){
            ispsuDetails=Boolean.valueOf(request.getParameter("IS_PSU"));
        }
        Properties userProps = (Properties)APIThreadLocal.get();
        boolean isCustomer = (Boolean) userProps.get("isCustomer");
        java.util.Map resp = UCSDeviceUtil.getInstance().getChassisDetails(Long.valueOf(chassisID),isserverDetails,isfanDetails,ispsuDetails,isCustomer);

        if(resp==null)
        {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.noprivilege")));
            return;
        }
        if(request.getParameter("snapType")!=null )
        {
            resp.put("snapDetails",SnapshotDetails.getSnapDetailsList("UCSChassis"));
        }
        params.resp.sendResponse(response, util.mapToJSON(resp));

    }

    /**
     * This method fetches the chassis server details of the given device
     *
     * @param params
     * @param request
     * @param response
     * @throws java.lang.Exception
     */

    public void getChassisServerDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String devName = request.getParameter("deviceName");
        if(devName==null){
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5003));
            return;
        }
        if ("".equals(devName)) {
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5006));
            return;
        }
        List list = UCSDeviceUtil.getInstance().getChassisServerDetails(devName);
        params.resp.sendResponse(response, util.listToJSON(list));
    }

    /**
     * This method fetches rack mount server details based on device name
     *
     * @param params
     * @param request
     * @param response
     * @throws java.lang.Exception
     */

    public void getRackMountServerDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String devName = request.getParameter("deviceName");
        if(devName==null){
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5003));
            return;
        }
        if ("".equals(devName)) {
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5006));
            return;
        }
        List list = UCSDeviceUtil.getInstance().getRackMountServerDetails(devName);
        params.resp.sendResponse(response, util.listToJSON(list));
    }

    /**
     * This method fetches fabric details based on fabric ID, or all fabric
     * interconnects of the given device when no fabric ID is passed
     *
     * @param params
     * @param request
     * @param response
     * @throws java.lang.Exception
     */

    public void getFabricInterconnectsDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(request.getParameter("fabricID")==null)
        {
          String deviceName = request.getParameter("deviceName");
          if(deviceName==null){
            params.resp.prop.put("params","deviceName");
             params.resp.sendResponse(response, this.getResponseData(params.resp,5003));
             return;
          }
          if ("".equals(deviceName)) {
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5006));
            return;
          }
            List<Properties> fabricExtenderList =UCSDeviceUtil.getInstance().getAllFabricInterconnectsDetails(deviceName);
            params.resp.sendResponse(response, util.listToJSON(fabricExtenderList));
            return;
        }

        boolean isportdetails=true;
        boolean isfanDetails=true;
        boolean ispsuDetails=true;

        if(request.getParameter("IS_PORTS")!=null){
            isportdetails=Boolean.valueOf(request.getParameter("IS_PORTS"));
        }
        if(request.getParameter("IS_FAN")!=null){
            isfanDetails=Boolean.valueOf(request.getParameter("IS_FAN"));
        }
        if(request.getParameter("IS_PSU")!=null){
            ispsuDetails=Boolean.valueOf(request.getParameter("IS_PSU"));
        }
        Properties userProps = (Properties)APIThreadLocal.get();
        boolean isCustomer = (Boolean) userProps.get("isCustomer");
        java.util.Map resp = UCSDeviceUtil.getInstance().getFabricDetails(Long.valueOf(request.getParameter("fabricID")),isportdetails,isfanDetails,ispsuDetails,isCustomer);
        if(resp==null)
        {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000,NmsUtil.GetString("webclient.general.noprivilege")));
            return;
        }
        if(request.getParameter("snapType")!=null )
        {
            resp.put("snapDetails",SnapshotDetails.getSnapDetailsList("UCSFabric"));
        }
        params.resp.sendResponse(response, util.mapToJSON(resp));
    
    }

    public void enableUCSFault(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
       String deviceName=request.getParameter("deviceName");
       String interval=request.getParameter("period");

       Long moid=MODBUtil.getInstance().getMoID(deviceName);

        Map operationsMap=OpManagerServerUtil.auditOperations;
        Properties auditProps=new Properties();
        auditProps.put("TIME", System.currentTimeMillis()+"");
        auditProps.put("MOID", String.valueOf(moid));
        auditProps.put("LEVEL",3);
        auditProps.put("OPERATIONID", operationsMap.get("webclient.audit.ucs.faultsettings.enabled")+"");
       if(interval == null || interval.equals(""))
       {
           interval = "60";
       }
       int period=Integer.valueOf(interval);

       String alarmFetchType = request.getParameter("alarmFetchType");
       if(alarmFetchType == null || "".equals(alarmFetchType)){
           alarmFetchType = "QUERY";
       }

        SelectQuery sq = new SelectQueryImpl(new Table("UCSFaultDeviceInfo"));
        sq.addSelectColumn(new Column("UCSFaultDeviceInfo", "*"));
        sq.setCriteria(new Criteria(new Column("UCSFaultDeviceInfo", "MOID"), moid, 0));
        DataObject dataObj = DataAccess.get(sq);
        if (dataObj.isEmpty()) {
            DataObject dObj = DataAccess.constructDataObject();
            Row ucsRow = new Row("UCSFaultDeviceInfo");
            ucsRow.set("MOID", moid);
            ucsRow.set("ACTIVE",Boolean.TRUE);

            ucsRow.set("PERIOD", period);

            // 1 = fetch faults by polling query, 2 = fetch faults through the event channel
            if(alarmFetchType.equals("QUERY")){
                ucsRow.set("FAULT_FETCH_TYPE", 1);
            }
            else if(alarmFetchType.equals("EVENTCHANNEL")){
                ucsRow.set("FAULT_FETCH_TYPE", 2);
            }

            ucsRow.set("LASTPOLLEDTIME", System.currentTimeMillis());
            ucsRow.set("NEXTPOLLAT", System.currentTimeMillis()+((long)period * 1000L));
            ucsRow.set("LAST_TRANSITION","0");
            dObj.addRow(ucsRow);
            DataAccess.add(dObj);
        } else {
            UpdateQuery updQuery = new UpdateQueryImpl("UCSFaultDeviceInfo");
            Criteria crit = new Criteria(new Column("UCSFaultDeviceInfo", "MOID"), moid, 0);
            updQuery.setCriteria(crit);

            if(alarmFetchType.equals("QUERY")){
                updQuery.setUpdateColumn("ACTIVE", Boolean.TRUE);
                updQuery.setUpdateColumn("PERIOD", period);
                updQuery.setUpdateColumn("FAULT_FETCH_TYPE",1 );
                updQuery.setUpdateColumn("NEXTPOLLAT", System.currentTimeMillis()+((long)period * 1000L));
                UCSEventChannelHandler.getInstance().deRegisterEventChannel(deviceName);
            }
            else{
                updQuery.setUpdateColumn("ACTIVE", Boolean.TRUE);
                updQuery.setUpdateColumn("FAULT_FETCH_TYPE",2 );
            }
            DataAccess.update(updQuery);
        }
        if(alarmFetchType.equals("EVENTCHANNEL")){
            UCSEventChannelHandler.getInstance().registerEventChannel(deviceName);
        }
        else{
            UCSFaultScheduler.getInstance().setActive(true);
        }

        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.ucs.faultsettings.enabled"));
        AuditUtil.getInstance().auditEntry(auditProps);

        JSONObject json = new JSONObject();
        json.put("message",NmsUtil.GetString("webclient.devices.details.updatesuccess"));
        params.resp.sendResponse(response,json.toString());
    }


    public void disableUCSFault(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

       String deviceName=request.getParameter("deviceName");
       Long moid=MODBUtil.getInstance().getMoID(deviceName);

        Map operationsMap=OpManagerServerUtil.auditOperations;
        Properties auditProps=new Properties();
        auditProps.put("TIME",System.currentTimeMillis()+"");
        auditProps.put("MOID", String.valueOf(moid));
        auditProps.put("LEVEL",3);
        auditProps.put("OPERATIONID", operationsMap.get("webclient.audit.ucs.faultsettings.disabled")+"");

        SelectQuery sq = new SelectQueryImpl(new Table("UCSFaultDeviceInfo"));
        sq.addSelectColumn(new Column("UCSFaultDeviceInfo", "*"));
        sq.setCriteria(new Criteria(new Column("UCSFaultDeviceInfo", "MOID"), moid, 0));
        DataObject dataObj = DataAccess.get(sq);

        Row faultRow = dataObj.getRow("UCSFaultDeviceInfo");
        Long typeId=(Long)faultRow.get("FAULT_FETCH_TYPE");

        if(typeId==2){
            UCSEventChannelHandler.getInstance().deRegisterEventChannel(deviceName);
        }
        UpdateQuery updQuery = new UpdateQueryImpl("UCSFaultDeviceInfo");
        Criteria crit = new Criteria(new Column("UCSFaultDeviceInfo", "MOID"), moid, 0);
        updQuery.setCriteria(crit);
        updQuery.setUpdateColumn("ACTIVE", Boolean.FALSE);
        DataAccess.update(updQuery);


        auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.ucs.faultsettings.disabled"));
        AuditUtil.getInstance().auditEntry(auditProps);

        JSONObject json = new JSONObject();
        json.put("message",NmsUtil.GetString("Disabled Successfully..."));
        params.resp.sendResponse(response,json.toString());
    }

     public void getUCSFaultSettings(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {

         if(isLicenseRestrictionNeeded(Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, params, response)){
             return;
         }

       String deviceName=request.getParameter("deviceName");
        if(deviceName==null){
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5003));
            return;
        }
        if ("".equals(deviceName)) {
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5006));
            return;
        }

       Long moid=MODBUtil.getInstance().getMoID(deviceName);

       Map respMap = new HashMap();
       Properties resProps=new Properties();

       SelectQuery sq = new SelectQueryImpl(new Table("UCSFaultDeviceInfo"));
       sq.addSelectColumn(new Column("UCSFaultDeviceInfo", "*"));
       sq.setCriteria(new Criteria(new Column("UCSFaultDeviceInfo", "MOID"), moid, 0));
       DataObject dataObj = DataAccess.get(sq);

        if(dataObj != null && !dataObj.isEmpty()){
            Row faultRow = dataObj.getRow("UCSFaultDeviceInfo");
            Long typeId=(Long)faultRow.get("FAULT_FETCH_TYPE");
            resProps.put("status",faultRow.get("ACTIVE"));
            if(typeId==2){
                resProps.put("alarmFetchType","EVENTCHANNEL");
            }
            else{
                resProps.put("alarmFetchType","QUERY");
                resProps.put("period",faultRow.get("PERIOD"));
            }
            respMap.put("response",resProps);

            params.resp.sendResponse(response, util.mapToJSON(respMap));
        }
        else{
            respMap.put("response",resProps);
            params.resp.sendResponse(response, util.mapToJSON(respMap));
        }
    }

    public void getUCSServiceProfiles(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String devName = request.getParameter("deviceName");
        if(devName != null && !devName.equals("")){
            List serviceProfileList = UCSDeviceUtil.getInstance().getServiceProfile(devName);
             params.resp.sendResponse(response, util.listToJSON(serviceProfileList));
        }
        else{
            List serviceProfileList = UCSDeviceUtil.getInstance().getAllServiceProfile();
            params.resp.sendResponse(response, util.listToJSON(serviceProfileList));
        }
    }

     public void getUCSAdaptors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String devName = request.getParameter("deviceName");
        if(devName==null){
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5003));
            return;
        }
        if ("".equals(devName)) {
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5006));
            return;
        }
        List serviceProfileList = UCSDeviceUtil.getInstance().getAllAdaptorDetails(devName);
        params.resp.sendResponse(response, util.listToJSON(serviceProfileList));
    }

    public void getUCSIOModuleDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String devName = request.getParameter("deviceName");
        if(devName==null){
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5003));
            return;
        }
         if ("".equals(devName)) {
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5006));
            return;
        }
        List list = UCSDeviceUtil.getInstance().getIOMDetails(devName);
        params.resp.sendResponse(response, util.listToJSON(list));
    }

    /**
     * This method fetches processor details based on device name
     *
     * @param params
     * @param request
     * @param response
     * @throws java.lang.Exception
     */

    public void getUCSProcessorDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
       String devName = request.getParameter("deviceName");
        if(devName==null)
        {
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5003));
            return;
        }
        if ("".equals(devName)) {
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5006));
            return;
        }
        List list = UCSDeviceUtil.getInstance().getProcessorDetails(devName);
        params.resp.sendResponse(response, util.listToJSON(list));
    }

    /**
     * This method fetches fan module details based on device name
     *
     * @param params
     * @param request
     * @param response
     * @throws java.lang.Exception
     */

    public void getUCSFanModuleDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String devName = request.getParameter("deviceName");
        if(devName==null){
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5003));
            return;
        }
         if ("".equals(devName)) {
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5006));
            return;
        }
        List list = UCSDeviceUtil.getInstance().getFanModuleDetails(devName);
        params.resp.sendResponse(response, util.listToJSON(list));
    }

    /**
     * This method fetches ethernet port details based on device name
     *
     * @param params
     * @param request
     * @param response
     * @throws java.lang.Exception
     */

    public void getUCSEthernetPortsDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String devName = request.getParameter("deviceName");
        if(devName==null){
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5003));
            return;
        }
        if ("".equals(devName)) {
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5006));
            return;
        }
        List list = UCSDeviceUtil.getInstance().getEthernetPortDetails(devName);
        params.resp.sendResponse(response, util.listToJSON(list));
    }

    /**
     * This method fetches UCS status Sunburst Chart Data for the given device
     *
     * @param params
     * @param request
     * @param response
     * @throws java.lang.Exception
     */

    public void getUCSStatusChartData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String devName = request.getParameter("deviceName");
        if(devName==null){
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5003));
            return;
        }
         if ("".equals(devName)) {
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5006));
            return;
        }
        Map chartData = UCSDeviceUtil.getInstance().getUCSStatusSunburstChartData(devName);
        params.resp.sendResponse(response, util.mapToJSON(chartData));
    }

    /**
     * This method fetches Fex Details for the given device name
     * @param params
     * @param request
     * @param response
     * @throws java.lang.Exception
     */
    
    public void getFEXDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String devName = request.getParameter("deviceName");
        if(devName == null){
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5003));
            return;
        }
        if ("".equals(devName)) {
            params.resp.prop.put("params","deviceName");
            params.resp.sendResponse(response, this.getResponseData(params.resp,5006));
            return;
        }
        List list = UCSDeviceUtil.getInstance().getUCSFEXDetails(devName);
        params.resp.sendResponse(response, util.listToJSON(list));
    }

    public void getRespondedDeviceToVendorMonitors(APIRequestParams params,HttpServletRequest request,HttpServletResponse response)throws Exception
    {
       String nameOfTheMO=request.getParameter("name");
       OpManagerObject obj=util.getMO(nameOfTheMO);
       if(obj==null)
       {
           params.resp.prop.put("param","name");
           params.resp.sendResponse(response, this.getResponseData(params.resp,5009));
           return;
       }

       if(util.getUserName() != null && (!(dbUtil.isAuthorised(nameOfTheMO))) )
       {
           params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
           return;
       }
       long moid=obj.getMoID();
       java.util.Map associableMonitors=MonitorHandler.getInstance().getRespondedDeviceToVendorGraphs(moid);
       params.resp.sendResponse(response, util.mapToJSON(associableMonitors));
    }

}
