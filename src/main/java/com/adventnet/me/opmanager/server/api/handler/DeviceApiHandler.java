package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.appmanager.AppManagerUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerAPICache;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.ipmi.IPMIDBUtil;
import com.me.opstor.common.SANLogger;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

/*
 * API handler methods for device data: categories, hardware and sensors,
 * file and folder graphs, availability, spanning tree ports, and application
 * monitors.
 */
public class DeviceApiHandler extends DefaultAPIHandler {

    private Map auditOperations = OpManagerServerUtil.auditOperations;
    private static SANLogger out = new SANLogger(DeviceApiHandler.class.getName());

    public void getCustomCategoryList(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean isFluidic = false;
        if (request.getParameter("isFluidic") != null) {
            isFluidic = request.getParameter("isFluidic").equalsIgnoreCase("true");
        }
        String categoryType = request.getParameter("categoryType");
        AbstractList toRet = null;
        if (categoryType != null && categoryType.equals("All")) {
            String excludeStorage = request.getParameter("excludeStorage");
            toRet = CategoryHandler.getInstance().getCategoryDetails(isFluidic, Boolean.valueOf(excludeStorage));
        } else {
            toRet = CategoryHandler.getInstance().getCustomCategory(isFluidic);
        }
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    public void getHardwareDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        OpManagerObject mo = util.getMO(deviceName);
        if (mo == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        HashMap toRet = new HashMap();
        Long hardwareMOID = HardwareSensorUtil.getMOIDByMOName(deviceName);
        if (hardwareMOID != -1) {
            Properties hwProps = new Properties();
            hwProps.put("moName", deviceName);
            toRet.put("hardwareData", util.getHardwareSensorDetails(hwProps, true));
            Map<String, String> ipmiMSMap = IPMIDBUtil.getInstance().getIPMIFromManagedServerMOID(hardwareMOID);
            if (!ipmiMSMap.isEmpty()) {
                long days = IPMIDBUtil.getInstance().getManagedServerHWMappedDays(hardwareMOID);
                if (days != -1) {
                    long daysLeft = 30 - days;
                    if (daysLeft < 1) {
                        daysLeft = 0;
                    }
                    ipmiMSMap.put("periodLeft", String.valueOf(daysLeft));
                    toRet.put("ipmiDetails", ipmiMSMap);
                }
            }
        }
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }

    public void getSensorData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        HashMap toRet = new HashMap();
        Long hardwareMOID = HardwareSensorUtil.getMOIDByMOName(deviceName);
        if (hardwareMOID != -1) {
            toRet.put("hardwareData", util.getSensorTableData(hardwareMOID));
        }
        params.resp.sendResponse(response, util.mapToJSON(toRet));
    }

    private boolean isParamsMissing(Map<String, String> paramsMap, APIRequestParams params, HttpServletResponse response) {
        Iterator<Map.Entry<String, String>> it = paramsMap.entrySet().iterator();
        Map.Entry<String, String> mapEntry;
        while (it.hasNext()) {
            mapEntry = it.next();
            if (mapEntry.getValue() == null) {
                params.resp.prop.put("params", mapEntry.getKey());
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return true;
            }
        }
        return false;
    }

    public void getFileFolderGraphData(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String period = request.getParameter("period");
        String pollid = request.getParameter("pollid");
        String monitorType = request.getParameter("monitorType");
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        Map<String, String> paramsMap = new HashMap();
        paramsMap.put("pollid", pollid);
        paramsMap.put("period", period);
        paramsMap.put("monitorType", monitorType);
        if (isParamsMissing(paramsMap, params, response)) {
            return;
        }

        Date startDate = null;
        Date endDate = null;

        if ("custom".equalsIgnoreCase(period)) {
            String[] param = new String[]{"startDate", "endDate"};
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
            startDate = formatter.parse(request.getParameter("startDate"));
            endDate = formatter.parse(request.getParameter("endDate"));
        }

        Properties timeProps = new Properties();
        if (startDate != null && endDate != null) {
            timeProps = APIUtil.getInstance().getTimeForGraph(period, startDate, endDate);
        } else {
            timeProps = APIUtil.getInstance().getTimeForGraph(period);
        }

        long startTime = Long.valueOf(timeProps.getProperty("startTime"));
        long endTime = Long.valueOf(timeProps.getProperty("endTime"));

        List<String> tableList = dbUtil.getStatsDataTableList(startTime, endTime, startDate, endDate, true);
        if (tableList != null && tableList.contains("error")) {
            params.resp.sendResponse(response, getResponseData(params.resp, 8314));
            return;
        }

        List folderMon_fileCountList = new ArrayList();
        List folderMon_fileCountDetails = new ArrayList();
        Map folderMon_fileCountDataMap = new LinkedHashMap();
        List folderMon_folderSizeList = new ArrayList();
        List folderMon_folderSizeDetails = new ArrayList();
        Map folderMon_folderSizeDataMap = new LinkedHashMap();

        List fileMon_fileAgeList = new ArrayList();
        List fileMon_fileAgeDetails = new ArrayList();
        Map fileMon_fileAgeDataMap = new LinkedHashMap();
        List fileMon_fileSizeList = new ArrayList();
        List fileMon_fileSizeDetails = new ArrayList();
        Map fileMon_fileSizeDataMap = new LinkedHashMap();

        List innerList = null;
        ResultSet rs = null;

        boolean fileMonitor = "fileMonitors".equalsIgnoreCase(monitorType);
        String instanceCriteria = fileMonitor ? "('FileAge','FileSize')" : "('FileCount','FolderSize')";

        if (tableList != null) {
            for (String tableName : tableList) {
                String query = "select statsdata.val, statsdata.TTIME, statsdata.instance from  " + tableName
                        + " statsdata  where statsdata.INSTANCE in " + instanceCriteria
                        + " and statsdata.POLLID=? AND TTIME BETWEEN  " + startTime + "  AND  " + endTime
                        + " order by statsdata.TTIME desc;";
                PreparedStatement statement = null;
                try {
                    statement = ConnectionPool.getInstance().getPreparedStatement(query);
                    statement.setLong(1, Long.parseLong(pollid));
                    rs = statement.executeQuery();
                    if (rs == null) {
                        return;
                    }
                    while (rs.next()) {
                        innerList = new LinkedList();
                        Long value = rs.getLong(1);
                        Long ttime = rs.getLong(2);
                        String instance = rs.getString(3);
                        innerList.add(ttime);
                        if (fileMonitor && "FileAge".equals(instance)) {
                            BigDecimal inMinutes = new BigDecimal(Double.toString(value / 60));
                            innerList.add(inMinutes.setScale(0, BigDecimal.ROUND_DOWN));
                            fileMon_fileAgeList.add(innerList);
                        } else if (fileMonitor && "FileSize".equals(instance)) {
                            BigDecimal sizeInKB = new BigDecimal(Double.toString(value / 1024));
                            innerList.add(sizeInKB.setScale(2, BigDecimal.ROUND_DOWN));
                            fileMon_fileSizeList.add(innerList);
                        } else if (!fileMonitor && "FileCount".equals(instance)) {
                            innerList.add(value);
                            folderMon_fileCountList.add(innerList);
                        } else if (!fileMonitor && "FolderSize".equals(instance)) {
                            BigDecimal sizeInKB = new BigDecimal(Double.toString(value / 1024));
                            innerList.add(sizeInKB.setScale(2, BigDecimal.ROUND_DOWN));
                            folderMon_folderSizeList.add(innerList);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, statement);
                }
            }
        }
        Map resMap = new LinkedHashMap();
        if (fileMonitor) {
            fileMon_fileAgeDataMap.put("data", fileMon_fileAgeList);
            fileMon_fileAgeDataMap.put("seriesname", NmsUtil.GetString("webclient.map.filemonitor.fileage.hours"));
            fileMon_fileAgeDataMap.put("yaxiscolumnorder", new int[1]);
            fileMon_fileAgeDetails.add(fileMon_fileAgeDataMap);
            fileMon_fileSizeDataMap.put("data", fileMon_fileSizeList);
            fileMon_fileSizeDataMap.put("seriesname", NmsUtil.GetString("webclient.map.filefoldermonitor.units.kilobyte"));
            fileMon_fileSizeDataMap.put("yaxiscolumnorder", new int[1]);
            fileMon_fileSizeDetails.add(fileMon_fileSizeDataMap);
            resMap.put("File Age", fileMon_fileAgeDetails);
            resMap.put("File Size", fileMon_fileSizeDetails);
        } else {
            folderMon_fileCountDataMap.put("data", folderMon_fileCountList);
            folderMon_fileCountDataMap.put("seriesname", NmsUtil.GetString("webclient.map.filefoldermonitor.units.nooffiles"));
            folderMon_fileCountDataMap.put("yaxiscolumnorder", new int[1]);
            folderMon_fileCountDetails.add(folderMon_fileCountDataMap);
            folderMon_folderSizeDataMap.put("data", folderMon_folderSizeList);
            folderMon_folderSizeDataMap.put("seriesname", NmsUtil.GetString("webclient.map.filefoldermonitor.units.kilobyte"));
            folderMon_folderSizeDataMap.put("yaxiscolumnorder", new int[1]);
            folderMon_folderSizeDetails.add(folderMon_folderSizeDataMap);
            resMap.put("File Count", folderMon_fileCountDetails);
            resMap.put("Folder Size", folderMon_folderSizeDetails);
        }
        params.resp.sendResponse(response, util.mapToJSON(resMap));
    }

    public void updateAvailReason(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        String startTime = request.getParameter("startTime");
        String endTime = request.getParameter("endTime");
        String tableName = request.getParameter("tableName");
        String reason = request.getParameter("reason");
        String instance = request.getParameter("instance");
        List errList = new ArrayList();
        if (deviceName == null) {
            errList.add("deviceName");
        }
        if (startTime == null) {
            errList.add("startTime");
        }
        if (endTime == null) {
            errList.add("endTime");
        }
        if (tableName == null) {
            errList.add("tableName");
        }
        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        if (intfGrpLoginID != null && !GroupUserUtil.getInstance().isAuthorisedIntfs(intfGrpLoginID, deviceName)) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
            return;
        }
        String elementID = String.valueOf(MODBUtil.getInstance().getMoID(deviceName));
        if ("process".equals(instance) || "winService".equals(instance) || "service".equals(instance)) {
            elementID = request.getParameter("elementID");
            if (elementID == null || elementID.equals("")) {
                params.resp.prop.put("param", "elementID");
                params.resp.sendResponse(response, getResponseData(params.resp, 5009));
                return;
            }
        }
        boolean isSuccess = false;
        if (elementID != null && !elementID.equals("") && !elementID.equals("-1")) {
            isSuccess = dbUtil.updateAvailabilityReason(elementID, startTime, endTime, tableName, reason);
        }
        if (isSuccess) {
            params.resp.sendResponse(response, new JSONObject().put("message", NmsUtil.GetString("webclient.action.message")).toString());
        } else {
            params.resp.sendResponse(response, new JSONObject().put("error", NmsUtil.GetString("webclient.update.avail.reason.failure")).toString());
        }
    }

    public void getSTPPortDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(deviceName)) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        if (deviceName != null && !deviceName.trim().equals("")) {
            DataObject dataObj = dbUtil.getDevicesDO(deviceName.split(","));
            if (dataObj.isEmpty()) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), new Object[]{deviceName})));
                return;
            }
        }
        String apiKey = request.getParameter("apiKey");
        Properties userDetailsForKey = this.util.getUserDetailsForKey(apiKey);
        String userName = userDetailsForKey.getProperty("USERNAME");
        Properties infoDetails = APIUtil.getInstance().getSwitchInfoDetails(deviceName, userName, 228, "STP");
        if (infoDetails == null || infoDetails.isEmpty()) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        Vector dataVec = (Vector) infoDetails.get("SNMPData");
        List toRet = new ArrayList();
        Iterator itr = dataVec.iterator();
        // The first row is skipped; the remaining rows hold the port details
        boolean isFirst = true;
        while (itr.hasNext()) {
            if (isFirst) {
                itr.next();
                isFirst = false;
                continue;
            }
            Vector details = (Vector) itr.next();
            Map map = new HashMap();
            map.put("portNo", details.get(0));
            map.put("priority", details.get(1));
            map.put("portState", details.get(2));
            map.put("status", details.get(3));
            map.put("pathCost", details.get(4));
            map.put("designatedRoot", details.get(5));
            map.put("rootCost", details.get(6));
            map.put("designatedBridge", details.get(7));
            map.put("bridgePort", details.get(8));
            map.put("forwardTransitions", details.get(9));
            toRet.add(map);
        }
        params.resp.sendResponse(response, this.util.listToJSON(toRet));
    }

    public void getAvailabilityForDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("deviceName");
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(deviceName)) {
            params.resp.prop.put("params", "deviceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        List graphData = dbUtil.getAvailGraphDataForDevice(deviceName);
        params.resp.sendResponse(response, util.listToJSON(graphData));
    }

    public void getApplicationsForDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!AppManagerAuthUtil.isAppManagerInstalled()) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.apm.inventory.notinstalled")));
            return;
        }
        if (!AppManagerAuthUtil.isAuthTokenBasedAPMPlugin) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.apm.inventory.notrun")));
            return;
        }
        if (!AppManagerAuthUtil.isLoadUserTokenSuccess) {
            OpManagerLogger.printLog(1, "[listAPMMonitors] :: User tokens are not loaded");
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        String ipAddress = request.getParameter("ipAddress");
        if (ipAddress == null) {
            params.resp.prop.put("params", "ipAddress");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        if ("".equals(ipAddress)) {
            params.resp.prop.put("params", "ipAddress");
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
            return;
        }
        String userName = OpManagerUtil.getInstance().getUserName(request);
        String result = AppManagerRequestUtil.getApplicationsDetails(ipAddress, userName);
        if ((result != null) && (result.length() != 0)) {
            if ("unauthorized".equals(result)) {
                params.resp.sendResponse(response, getResponseData(params.resp, 5050));
                return;
            }
            params.resp.sendResponse(response, result);
            return;
        }
        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.common.appmanager.servertab.pluginstatus.txt")));
    }

    public void getAPMSyncStatus(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map apmStatusMap = new HashMap();
        AppManagerUtil apmUtil = AppManagerUtil.getInstance();
        OpManagerAPICache apicache = (OpManagerAPICache) ITOMCacheUtil.getInstance().get("userIdcache", util.getUserId());
        Boolean isAPMVisible = (Boolean) apicache.getVisibleModuleMap().get("isAPMVisible");
        if (AppManagerAuthUtil.isAppManagerInstalled() && isAPMVisible) {
            Properties props = AppManagerUtil.getStartupLogProps();
            if (props != null) {
                apmStatusMap = apmUtil.getAPMStatusFromStartupLog(props);
            }
        } else if (!isAPMVisible) {
            params.resp.sendResponse(response, getResponseData(params.resp, 5050));
            return;
        }
        params.resp.sendResponse(response, util.mapToJSON(apmStatusMap));
    }

    public void getAPMApplicationsDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map devApplicationMap = new HashMap();
        if (!AppManagerAuthUtil.isAppManagerInstalled()) {
            devApplicationMap = APIDBUtil.getInstance().getAPMSupportedApplicationDetails();
            if (devApplicationMap == null || devApplicationMap.isEmpty()) {
                if (devApplicationMap == null) {
                    devApplicationMap = new HashMap();
                }
                devApplicationMap.put("APMPlugin", "Not Enabled");
                params.resp.sendResponse(response, util.mapToJSON(devApplicationMap));
            } else {
                params.resp.sendResponse(response, util.mapToJSON(devApplicationMap));
            }
        }
    }
}
