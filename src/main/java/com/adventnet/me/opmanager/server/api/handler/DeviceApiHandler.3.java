package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.exchange.ConfigureExchangeMonitors;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.exchange.ExchangeUtil;
import com.adventnet.me.opmanager.mssql.MSSQLUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

/**
 * Request handlers for device-level API calls: MSSQL instance removal, Exchange monitor setup,
 * category changes and device listings. Each method writes exactly one response and returns.
 */
public class DeviceApiHandler extends DefaultAPIHandler {
    public void deleteMSSQLInstances(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String instanceName = request.getParameter("instanceName");
        // A missing parameter gives 5003 and an empty one gives 5006, each naming the parameter.
        // The later handlers follow the same order of checks.
        if (instanceName == null) {
            params.resp.prop.put("params", "instanceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if("".equals(instanceName)) {
            params.resp.prop.put("params", "instanceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if("".equals(nameOfTheMO)) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        // The agent is notified only after a successful delete, and only for agent-monitored
        // devices.
        if(MSSQLUtil.getInstance().deleteMSSQLInstance(nameOfTheMO, instanceName)) {
        	if (util.isAgentMonitoredDevice(nameOfTheMO)) {
				AgentUtil.sendRequestbyMoName(nameOfTheMO);
        	}
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.device.addmssqlmonitor.instanceDeleteSuccess")));
        }
        else {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.addmssqlmonitor.instanceDeleteFailed")));
        }

    }

    public void getExchangeVersions(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData( params.resp, 5006));
            return;
        }
        if("".equals(nameOfTheMO)) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        // An unknown device name is rejected with 5009 before any Exchange lookup.
        DeviceCache opmObj = DeviceCacheHandler.getInstance().getDevice(nameOfTheMO);
        if(null == opmObj){
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        int excVersion = 0;
        excVersion = OpManagerDBUtil.getInstance().getExchangeVersionFromDB(nameOfTheMO);
        // -1 from the database means no version is stored, so the version is looked up from the
        // monitoring side instead.
        if(excVersion == -1){
            excVersion =ExchangeMonitoringUtil.getExchangeVersion(nameOfTheMO);
        }
        List xchgVersionList = XchgUtil.getInstance().getXchgVersions();
        JSONObject json = new JSONObject();
        for (int i = 0 ; i < xchgVersionList.size(); i++) {
            // Keys are the version values as strings. Labels come from resource keys
            // "exchange.<version>".
            json.put(xchgVersionList.get(i).toString(), NmsUtil.GetString("exchange."+xchgVersionList.get(i)));
        }
        JSONObject output = new JSONObject();
        output.put("availableVersions",json);
        // selectedVersion is the resolved number, which may be one not in availableVersions.
        output.put("selectedVersion",excVersion);
        params.resp.sendResponse(response, output.toString());

    }


    public void getExchangeMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map toRet = new HashMap();
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData( params.resp, 5006));
            return;
        }
        if("".equals(nameOfTheMO)) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        DeviceCache opmObj = DeviceCacheHandler.getInstance().getDevice(nameOfTheMO);
        if(null == opmObj){
            params.resp.prop.put("param", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        int excVersion = 0;
        // An explicit version parameter overrides the stored or looked-up version.
        // Integer.parseInt throws on a non-numeric value, and the exception propagates.
        if(request.getParameter("version") == null){
            excVersion = OpManagerDBUtil.getInstance().getExchangeVersionFromDB(nameOfTheMO);
            if(excVersion == -1){
                excVersion =ExchangeMonitoringUtil.getExchangeVersion(nameOfTheMO);
            }
        }else{
            excVersion = Integer.parseInt(request.getParameter("version"));
        }
        Map exchangeGraphs= GraphInfoDBUtil.getInstance().getAllGraphForExchange(excVersion);
        Object[] graphObjInfo=null;
        Map moduleDispNames = null;
        Map modulesInfo= XchgUtil.getInstance().getXchgModulesDetails(excVersion);
        graphObjInfo=(Object[])modulesInfo.get("modulesInfo");
        moduleDispNames=(Map)modulesInfo.get("modulesDispInfo");
        // The associated-monitors and per-device services keys are left out of the response when
        // their lookups return null.
        Properties exObj  = util.getExchangeAssociatedMonitors(nameOfTheMO,graphObjInfo);
        if(exObj != null) {
            toRet.put("ExchangeMonitorsForDevice", exObj);
        }

        // keep only the graphs of modules that have a display name
        Map newExchangeGraph = new HashMap();
        for(Iterator iterator = exchangeGraphs.entrySet().iterator(); iterator.hasNext();){
            Map.Entry mapEntry = (Map.Entry)iterator.next();
            String key = (String)mapEntry.getKey();
            if (moduleDispNames.get(key) != null) {
                newExchangeGraph.put(key, mapEntry.getValue());
            }
        }
        // The store-location map is keyed "PublicStoreLocations" and "MailboxStoreLocations",
        // copied here under the same names.
        long moID = MODBUtil.getInstance().getMoID(nameOfTheMO);
        Map<String,String> storeLocationMap =XchgUtil.getInstance().getStoreLocation(moID);
        toRet.put("PublicStoreLocations",storeLocationMap.get("PublicStoreLocations"));
        toRet.put("MailboxStoreLocations",storeLocationMap.get("MailboxStoreLocations"));
        toRet.put("ExchangeVersion", String.valueOf(excVersion));
        toRet.put("ExchangeModuleDisplayNames", moduleDispNames);
        ArrayList tables = new ArrayList();
        tables.add("ServicesDefinition");
        tables.add("XCHGSERVICES");
        // Loads the service definitions together with their XCHGSERVICES rows for the resolved
        // Exchange version.
        DataObject exchangeServiceObjs = DataAccess.get(tables,new Criteria(new Column("XCHGSERVICES","VERSION"),excVersion ,0));
        List exchangeServices = ExchangeUtil.getInstance().getExchangeServicesForDO(exchangeServiceObjs,"ServicesDefinition");
        toRet.put("ExchangeServices",exchangeServices);
        toRet.put("ExchangeGraphInfo",newExchangeGraph);
        DataObject esDO = ConfigureExchangeMonitors.getExchangeServicesForDevice(nameOfTheMO);
        if(esDO != null) {
            List exchangeServicesForDevice = ExchangeUtil.getInstance().getExchangeServicesForDO(esDO, "ServicesDefinition");
            toRet.put("ExchangeServicesForDevice", exchangeServicesForDevice);
        }
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }

    public void addExchangeMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData( params.resp, 5006));
            return;
        }
        if("".equals(nameOfTheMO)) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData( params.resp, 5006));
            return;
        }
        String exchangeMonitors = request.getParameter("exchangemonitors");
        String exchangeServices =request.getParameter("exchangeservices");
        String monitorType = request.getParameter("monitorType");
        // With monitorType set, exchangemonitors is required. Without it, at least one of
        // exchangeservices or exchangemonitors must be non-empty, otherwise 11011.
        if(monitorType != null){
            if(exchangeMonitors == null){
                params.resp.prop.put("params", "exchangemonitors");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }

            if("".equals(exchangeMonitors)) {
                params.resp.prop.put("params", "exchangemonitors");
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            }
        }
        else {
            if(exchangeServices == null || "".equals(exchangeServices)){
                if(exchangeMonitors == null || "".equals(exchangeMonitors)){
                    params.resp.prop.put("params", "exchangeservices,exchangeMonitors");
                    params.resp.sendResponse(response, getResponseData(params.resp, 11011));
                    return;
                }
            }
        }
        Properties reqProps = AgentUtil.getRequestParameters(request);

        // Every listed monitor is checked before addExchange runs, so one missing or out-of-range
        // interval rejects the whole request and nothing is added.
        if(exchangeMonitors!=null && !"".equals(exchangeMonitors)){
            String[] ExchMonitorsList=exchangeMonitors.split(",");
            for(String ExchMonitor:ExchMonitorsList){
                // Intervals come from per-monitor parameters named "<monitor>_PollInterval". An
                // empty entry from a doubled comma is looked up as "_PollInterval".
                String interval=reqProps.getProperty(ExchMonitor + "_PollInterval");

                if(interval==null){
                    params.resp.prop.put("params", "pollInterval");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                    return;
                }
                // Long.parseLong throws on a non-numeric interval, and the exception leaves this
                // method with no response written.
                boolean isIntervalWithinDay=util.isIntervalWithinDay(Long.parseLong(interval));
                if(!isIntervalWithinDay){
                    params.resp.prop.put("param", "pollInterval");
                    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                    return;
                }
            }

        }

        String errMsg = ExchangeUtil.getInstance().addExchange(reqProps);
        // This error code is reported as the missing DomainControllerName parameter (5003) instead
        // of a generic failure.
        if(errMsg!=null && errMsg.equals("DC_NOT_EXISTS")){
                params.resp.prop.put("params", "DomainControllerName");
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
        }

        // A null or empty errMsg means success, and any other text is returned as the error.
        if(errMsg!=null && !errMsg.equals("")){
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000,errMsg));
            return;
        }
        else {List toRet = new ArrayList();
            // reqProps is read after addExchange has run with it. Any store details it holds then
            // are returned as a JSON list in place of the success message.
            if(reqProps.get("PublicStoreDetails") != null) {
                toRet.add(reqProps.get("PublicStoreDetails"));
            }
            if(reqProps.get("MailboxStoreDetails") != null) {
                toRet.add(reqProps.get("MailboxStoreDetails"));
            }
            // The agent is notified only when there are no store details to return.
            if(toRet.isEmpty()){
            	if(util.isAgentMonitoredDevice(nameOfTheMO)) {
            		AgentUtil.sendRequestbyMoName(nameOfTheMO);
            	}
	            if(monitorType != null){
	            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.device.addexchangemonitors.success")));
	            } else {
	            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.device.addexchangemonitor.exchangeAddSuccess")));
	            }
            } else {
                params.resp.sendResponse(response,util.listToJSON(toRet));
            }
        }
    }

    public void deleteExchangeServices(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String serviceids = request.getParameter("serviceID");

        if(serviceids == null) {
            params.resp.prop.put("params", "serviceID");
            params.resp.sendResponse(response, getResponseData( params.resp, 5006));
            return;
        }
        if("".equals(serviceids)) {
            params.resp.prop.put("params", "serviceID");
            params.resp.sendResponse(response, getResponseData( params.resp, 5006));
            return;
        }
        // The serviceID value is passed through unsplit, and its format is left to
        // deleteExchangeServices.
        if(ExchangeUtil.getInstance().deleteExchangeServices(serviceids)) {
            params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.device.addexchangemonitor.exchangeDeleteSuccess")));
        }else{
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.addexchangemonitor.exchangeDeleteFailed")));
        }
    }

    public void changeCategory(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceNames = request.getParameter("deviceName");
        String category = request.getParameter("category");
        if(category != null) {
            // The category is URL-decoded once more on top of the container's own decoding, so "+"
            // becomes a space. A malformed "%" sequence throws IllegalArgumentException.
            category = URLDecoder.decode(category, "UTF-8");
        }
        // The category is checked before deviceName, so a request missing both reports only
        // category.
        if(category==null) {
            params.resp.prop.put("params", "category");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if(!CategoryHandler.getInstance().isCategoryPresent(category))
        {
            params.resp.prop.put("params", "category");
            params.resp.sendResponse(response, getResponseData( params.resp, 5009));
            return;
        }
        if(deviceNames==null)
        {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData( params.resp, 5003));
            return;
        }
        String [] deviceArr=deviceNames.split(",");
        ArrayList vector = new ArrayList();
        // String.split drops trailing empty strings, so a deviceName made only of commas gives an
        // empty array. This check is then skipped, no device is changed, and the success message
        // is still sent.
        if(deviceArr.length > 0)
        {
            vector = dbUtil.getAllowedCatDTDevs(category, null, deviceArr);
            // Only names the permission lookup returns are recategorised. Devices left out of the
            // result are skipped without notice, and the request fails only when none is allowed.
            if(vector.isEmpty()){
                String categoryDispName = CategoryHandler.getInstance().getMapDisplay(category);
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000,MessageFormat.format(NmsUtil.GetString("webclient.api.device.categoryUpdate.skip"),NmsUtil.GetString(categoryDispName))));
                return;
            }
        }
        for(int i=0;i<vector.size();i++)
        {
            String deviceName =(String) vector.get(i);
            util.changeCategory(deviceName,category);
        }
        params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.action.message")));
    }

    public void getDeviceCategories(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Users restricted to business views need monitoringRead as well, otherwise they get 5050.
        if(ITOMAAAUtil.checkUserPermission("bvRestricted") && !ITOMAAAUtil.checkUserPermission("monitoringRead")) 	{
            params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
        } else {
            String embodyDCDevices = request.getParameter("embodyDCDevices");
            // exParams stays null when none of the optional filter parameters are sent. Each one
            // present is copied under its own name.
            Properties exParams = null;
            if(embodyDCDevices != null)
            {
                exParams = new Properties();
                exParams.setProperty("embodyDCDevices",embodyDCDevices );
            }

            String excludeStorage = request.getParameter("excludeStorage");
            if (excludeStorage != null) {
                if(exParams==null){
                    exParams = new Properties();
                }
                exParams.setProperty("excludeStorage", excludeStorage);
            }

            String excludeWLC = request.getParameter("excludeWLC");
            if (excludeWLC != null) {
                if(exParams==null){
                    exParams = new Properties();
                }
                exParams.setProperty("excludeWLC", excludeWLC);
            }

            String excludeAP = request.getParameter("excludeAP");
            if (excludeAP != null) {
            if(exParams==null){
                    exParams = new Properties();
                }
                exParams.setProperty("excludeAP", excludeAP);
            }
            String excludeIPMI = request.getParameter("excludeIPMI");
            if (excludeIPMI != null) {
                if(exParams==null){
                    exParams = new Properties();
                }
                exParams.setProperty("excludeIPMI", excludeIPMI);
            }

            String type = request.getParameter("type");
            if(type != null)
            {
                if(exParams==null){
                    exParams = new Properties();
                }
                exParams.setProperty("type", type);
            }

            Map categories = null;
            // NetFlow editions skip the category lookup and return one "General" group holding a
            // single entry keyed "4". LinkedHashMap keeps insertion order in the JSON.
            if(NmsUtil.isNetFlow || NmsUtil.isNetFlowDE){
                categories = new LinkedHashMap();
                Hashtable filterMap1 = new Hashtable();
                filterMap1.put(Integer.toString(4), NmsUtil.GetString("All Devices"));
                categories.put("General",filterMap1);
            }
            else {
                categories = OpmCommonUtil.getInstance().getFilteredCategories(exParams);
            }
            params.resp.sendResponse(response, util.mapToJSON(categories));
        }
    }

    public void getDeviceList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String filterID = request.getParameter("filterID");
        // Only a missing filterID is rejected. An empty value is passed on to the filter lookup.
        if(filterID == null) {
            params.resp.prop.put("params", "filterID");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
        } else {
            params.resp.sendResponse(response, util.mapToJSON(util.getFilteredDevicesWIthMOID(filterID)));
        }
    }

}
