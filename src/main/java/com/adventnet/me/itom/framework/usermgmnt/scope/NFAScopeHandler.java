/*
 * Decides whether the current request may reach the flow data it names, using boolean checks that
 * share one signature (ScopeValidationData, request, response) so they can be found and called by
 * name. Most checks pick a numeric device type from request flags through getDeviceType or
 * getWlcDeviceType. They turn the scoped value into Long IDs through getDeviceIDArr and pass both
 * to NFAScopeHandlerUtil.isAuthorisedDevice, with a flag saying whether the call came from a
 * collector server. Some checks let the value "-1" through without a lookup and others refuse it,
 * so each method's own rule must be kept when editing.
 */
package com.adventnet.me.itom.framework.usermgmnt.scope;

import com.adventnet.netflow.api.APIUtil;
import com.adventnet.netflow.api.ApiDBUtil;
import com.adventnet.netflow.credential.NFAScopeHandlerUtil;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nfaee.util.NFAEEUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;

public class NFAScopeHandler {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.nfaee");

    public NFAScopeHandler() {

    }

    /**
     * Only the value "Attacks", in any letter case, is restricted: it passes when the permissions
     * contain "attacksRead". Every other value passes.
     */
    public boolean isAuthorisedNFAV2Filter(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean result = true;

        if ("Attacks".equalsIgnoreCase(scopeData.getParamValue())) {
            result = scopeData.getPermissions().contains("attacksRead");
        }

        return result;

    }

    /**
     * Accepts a JSON array of strings such as ["5","7"] or plain comma-separated text such as
     * "5,7", and both give {5, 7}. Plain text, and arrays whose entries are not strings, make the
     * JSON path throw and fall back to split, so "9" alone becomes {9}. An entry that is not a
     * whole number makes Long.valueOf throw NumberFormatException out to the caller.
     */
    private Long[] getDeviceIDArr(String deviceIDList) {
        String[] idArr1;
        try {
            JSONArray devList = new JSONArray(deviceIDList);
            idArr1 = new String[devList.length()];
            for (int i = 0; i < devList.length(); i++) {
                idArr1[i] = (String) devList.get(i);
            }
        } catch (Exception e) {
            idArr1 = deviceIDList.split(",");
        }
        Long[] idArr2 = new Long[idArr1.length];
        int i = 0;
        for (String devID : idArr1) {
            idArr2[i++] = Long.valueOf(devID);
        }
        return idArr2;
    }

    private boolean isAuthorisedDevice(HttpServletRequest request, String deviceIDList, int deviceType) {
        // An empty or null list is refused here before any lookup. The IP and SNMP checks below
        // allow an empty list instead.
        if (StringUtils.isEmpty(deviceIDList)) {
            return false;
        }
        // True only when this server is a collector server and reqFrm is "CServ" or
        // "CSConfUpdate", in any case. The IP, SNMP and map-link checks repeat the same test.
        boolean isReqFromCS = NFAEEUtil.getInstance().isCollectorServer()
                && ("CServ".equalsIgnoreCase(request.getParameter("reqFrm"))
                || "CSConfUpdate".equalsIgnoreCase(request.getParameter("reqFrm")));
        boolean isAuthorisedDevice = NFAScopeHandlerUtil.getInstance().isAuthorisedDevice(getDeviceIDArr(deviceIDList), deviceType, isReqFromCS);
        LOGGER.log(Level.FINER, "isAuthorisedDevice : {0} ", isAuthorisedDevice);
        return isAuthorisedDevice;
    }

    /**
     * The flags are tested in a fixed order and the first true one wins, so cloudInterface=true
     * with isAp=true gives 19, not 13. For the last branch regionID only has to be present, with
     * any value. With no flag set the type stays 10.
     */
    public int getDeviceType(HttpServletRequest request) {
        int deviceType = 10;
        if (Boolean.parseBoolean(request.getParameter("cloudInterface"))) {
            deviceType = 19;
        } else if (Boolean.parseBoolean(request.getParameter("BussView"))) {
            deviceType = 12;
        } else if (Boolean.parseBoolean(request.getParameter("IPGroup"))) {
            deviceType = 11;
        } else if (Boolean.parseBoolean(request.getParameter("isAp"))) {
            deviceType = 13;
        } else if (Boolean.parseBoolean(request.getParameter("isApGrp"))) {
            deviceType = 15;
        } else if (Boolean.parseBoolean(request.getParameter("isSSIDGrp"))) {
            deviceType = 14;
        } else if (Boolean.parseBoolean(request.getParameter("isDevice")) || (request.getParameter("regionID") != null)) {
            deviceType = 16;
        }
        return deviceType;
    }

    /**
     * The default is 13. apMacGrpID or SSIDGrpID counts when merely present, even when empty. The
     * access-point group test comes first, so when both are present the type is 15.
     */
    public int getWlcDeviceType(HttpServletRequest request) {
        int deviceType = 13;
        if (Boolean.parseBoolean(request.getParameter("isApGrp")) || (request.getParameter("apMacGrpID") != null)) {
            deviceType = 15;
        } else if (Boolean.parseBoolean(request.getParameter("isSSIDGrp")) || (request.getParameter("SSIDGrpID") != null)) {
            deviceType = 14;
        }
        return deviceType;
    }

    public boolean isAuthorisedNFADevice(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return isAuthorisedDevice(request, scopeData.getParamValue(), getDeviceType(request));
    }

    public boolean isAuthorisedNFAWlcDevice(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return isAuthorisedDevice(request, scopeData.getParamValue(), getWlcDeviceType(request));
    }

    /**
     * Only requests with isAlert=true are judged, by the alert-event check on the whole request.
     * Any other request is refused.
     */
    public boolean isAuthorisedNFADeviceForAlertForensic(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (Boolean.parseBoolean(request.getParameter("isAlert"))) {
            boolean result = NFAScopeHandlerUtil.getInstance().isAuthorisedAlertEvent(request);
            LOGGER.log(Level.FINER, "isAuthorisedAlertEvent result:{0} ", new Object[]{result});
            return result;
        }
        return false;
    }

    public boolean isAuthorisedNFADeviceForSearchReport(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int deviceType = getDeviceType(request);
        // A missing DeviceID is replaced by "", which JSONArray cannot parse, so the method throws
        // instead of returning.
        JSONArray jsonArray = new JSONArray((request.getParameter("DeviceID") == null ? "" : request.getParameter("DeviceID")));
        String deviceIDs = APIUtil.getInstance().getStringFromJSONStringArray(jsonArray);
        // The "-1" list skips the lookup only for types 10 and 19. For every other type it goes
        // through the normal device check.
        if ("-1".equals(deviceIDs) && (deviceType == 10 || deviceType == 19)) {
            return true;
        }
        return isAuthorisedDevice(request, deviceIDs, getDeviceType(request));
    }

    public boolean isAuthorisedNFAWlcDeviceForSearchReport(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONArray jsonArray = new JSONArray((request.getParameter("DeviceID") == null ? "" : request.getParameter("DeviceID")));
        String deviceIDs = APIUtil.getInstance().getStringFromJSONStringArray(jsonArray);
        // Here "-1" passes for every wireless device type.
        if ("-1".equals(deviceIDs)) {
            return true;
        }
        return isAuthorisedDevice(request, deviceIDs, getWlcDeviceType(request));
    }

    public boolean isAuthorisedNFADeviceForAppFlowSD(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return isAuthorisedDevice(request, scopeData.getParamValue(), 10);
    }

    public boolean isAuthorisedNFADeviceForListAllConvWithTime(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // isAp=true changes both the type and the parameter that supplies the ID, from DeviceID to
        // apID. isAp is tested before cloudInterface, so both true gives 13.
        int deviceType = 10;
        String deviceID = request.getParameter("DeviceID");
        if (Boolean.parseBoolean(request.getParameter("isAp"))) {
            deviceType = 13;
            deviceID = request.getParameter("apID");
        } else if (Boolean.parseBoolean(request.getParameter("cloudInterface"))) {
            deviceType = 19;
        }
        return isAuthorisedDevice(request, deviceID, deviceType);
    }

    public boolean isAuthorisedNFADeviceForInventoryReport(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // When isLayer4 or isLayer7 is true, no device check runs and only admin users pass.
        // Otherwise the first DeviceID entry decides: with isAS=true it must be "-1". Without
        // isAS, "-1" passes and any other value goes to the general device check on the scoped
        // value, not on DeviceID.
        if (!Boolean.parseBoolean(request.getParameter("isLayer4")) && !Boolean.parseBoolean(request.getParameter("isLayer7"))) {
            JSONArray devIDS = new JSONArray(request.getParameter("DeviceID"));
            if (Boolean.parseBoolean(request.getParameter("isAS"))) {
                return "-1".equals(devIDS.get(0));
            } else if ("-1".equals(devIDS.get(0))) {
                return true;
            } else {
                return isAuthorisedNFADevice(scopeData, request, response);
            }
        } else {
            return NFAScopeHandlerUtil.getInstance().isReqFromAdminUser();
        }
    }

    public boolean isAuthorisedNFADeviceForGeoReportData(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // DeviceID is compared as plain text here, so only exactly "-1" skips the check; a JSON
        // array holding "-1" does not.
        if ("-1".equals(request.getParameter("DeviceID"))) {
            return true;
        }
        return isAuthorisedNFADevice(scopeData, request, response);
    }

    public boolean isAuthorisedNFADeviceID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceIDList = scopeData.getParamValue();
        // Unlike the search-report checks, this one refuses "-1".
        if ("-1".equals(deviceIDList)) {
            return false;
        }
        return isAuthorisedDevice(request, deviceIDList, 16);
    }

    public boolean isAuthorisedNFADeviceIDJSON(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The scoped value must be a JSON array. It is flattened to a string before the "-1" test
        // and the device check.
        String deviceIDList = APIUtil.getInstance().getStringFromJSONStringArray(new JSONArray(scopeData.getParamValue()));
        if ("-1".equals(deviceIDList)) {
            return false;
        }
        return isAuthorisedDevice(request, deviceIDList, 16);
    }

    public boolean isAuthorisedNFADeviceForDeviceID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return isAuthorisedDevice(request, scopeData.getParamValue(), 16);
    }

    public boolean isAuthorisedNFADeviceIP(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // An empty IP list passes and "-1" is refused. Other values are turned from IPs into
        // device IDs by getDeviceIDs and checked at type 16.
        String deviceIPList = scopeData.getParamValue();
        if (StringUtils.isEmpty(deviceIPList)) {
            return true;
        }
        if ("-1".equals(deviceIPList)) {
            return false;
        }
        boolean isReqFromCS = NFAEEUtil.getInstance().isCollectorServer()
                && ("CServ".equalsIgnoreCase(request.getParameter("reqFrm"))
                || "CSConfUpdate".equalsIgnoreCase(request.getParameter("reqFrm")));
        return NFAScopeHandlerUtil.getInstance().isAuthorisedDevice(NFAScopeHandlerUtil.getInstance().getDeviceIDs(deviceIPList), 16, isReqFromCS);
    }

    public boolean isAuthorisedNFADeviceIPJSON(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceIPList = APIUtil.getInstance().getStringFromJSONStringArray(new JSONArray(scopeData.getParamValue()));
        if (StringUtils.isEmpty(deviceIPList)) {
            return true;
        }
        if ("-1".equals(deviceIPList)) {
            return false;
        }
        boolean isReqFromCS = NFAEEUtil.getInstance().isCollectorServer()
                && ("CServ".equalsIgnoreCase(request.getParameter("reqFrm"))
                || "CSConfUpdate".equalsIgnoreCase(request.getParameter("reqFrm")));
        return NFAScopeHandlerUtil.getInstance().isAuthorisedDevice(NFAScopeHandlerUtil.getInstance().getDeviceIDs(deviceIPList), 16, isReqFromCS);
    }

    public boolean isAuthorisedNFADeviceForDeviceIP(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The scoped value is an IP address, mapped to a router ID by getRID before the check.
        String routerID = ApiDBUtil.getInstance().getRID(scopeData.getParamValue());
        return isAuthorisedDevice(request, routerID, 16);
    }

    public boolean isAuthorisedNFASnmpInterface(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // An empty flattened list passes. Otherwise the IDs are checked at type 10 whatever the
        // request flags are.
        String deviceIDList = APIUtil.getInstance().getStringFromJSONStringArray(new JSONArray(scopeData.getParamValue()));
        if (StringUtils.isEmpty(deviceIDList)) {
            return true;
        }
        boolean isReqFromCS = NFAEEUtil.getInstance().isCollectorServer()
                && ("CServ".equalsIgnoreCase(request.getParameter("reqFrm"))
                || "CSConfUpdate".equalsIgnoreCase(request.getParameter("reqFrm")));
        return NFAScopeHandlerUtil.getInstance().isAuthorisedDevice(getDeviceIDArr(deviceIDList), 10, isReqFromCS);
    }

    public boolean isAuthorisedMapLink(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String linkID = scopeData.getParamValue();
        // getMapLinkIDs must return at least three Long values. The first two are checked together
        // at type 16 and the third alone at type 10, and both checks must pass. The second lookup
        // runs only when the first passes.
        if (StringUtils.isEmpty(linkID) || "-1".equals(linkID)) {
            return false;
        }
        ArrayList arr = NFAScopeHandlerUtil.getInstance().getMapLinkIDs(linkID);
        boolean isReqFromCS = NFAEEUtil.getInstance().isCollectorServer()
                && ("CServ".equalsIgnoreCase(request.getParameter("reqFrm"))
                || "CSConfUpdate".equalsIgnoreCase(request.getParameter("reqFrm")));
        return NFAScopeHandlerUtil.getInstance().isAuthorisedDevice(new Long[]{(Long) arr.get(0), (Long) arr.get(1)}, 16, isReqFromCS)
                && NFAScopeHandlerUtil.getInstance().isAuthorisedDevice(new Long[]{(Long) arr.get(2)}, 10, isReqFromCS);
    }

    public boolean isAuthorisedNFADeviceForDownloadPortProtoXml(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int deviceType = Boolean.parseBoolean(request.getParameter("isBuss")) ? 12 : 10;
        return isAuthorisedDevice(request, scopeData.getParamValue(), deviceType);
    }

    public boolean isAuthorisedNFADeviceForDeviceInfoFromOPU(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The scoped IP is looked up in NetFlowUtil.ipVsId. An IP not in the map gives the text
        // "null", which is not empty, so the device check parses it and Long.valueOf throws.
        String routerID = String.valueOf((Object) NetFlowUtil.ipVsId.get(scopeData.getParamValue()));
        return isAuthorisedDevice(request, routerID, 16);
    }

    public boolean isAuthorisedNFADeviceForASGroupData(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // BussView=true gives 12; otherwise fromInterface=true gives 10; otherwise the type is 16.
        int deviceType = Boolean.parseBoolean(request.getParameter("BussView")) ? 12
                : (Boolean.parseBoolean(request.getParameter("fromInterface")) ? 10 : 16);
        return isAuthorisedDevice(request, scopeData.getParamValue(), deviceType);
    }

    public boolean isAuthorisedNFADeviceForGetConvForAS(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        int deviceType = Boolean.parseBoolean(request.getParameter("BussView")) ? 12 : 10;
        return isAuthorisedDevice(request, scopeData.getParamValue(), deviceType);
    }

    public boolean isAuthorisedNFADeviceForDeviceIDorDeviceName(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String routerID = scopeData.getParamValue();
        // A value that NumberUtils does not read as a number is resolved first to an IP address
        // through getMO, then to a router ID through getRID. A numeric value is used as the ID
        // directly.
        if (!NumberUtils.isCreatable(routerID)) {
            String rIP = com.adventnet.me.opmanager.server.api.APIUtil.getInstance().getMO(routerID).getIpAddress();
            routerID = ApiDBUtil.getInstance().getRID(rIP);
        }
        return isAuthorisedDevice(request, routerID, 16);
    }

    public boolean isAuthorisedNFADeviceForGetWlcIndividualGraphDataWithRouterID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceID = scopeData.getParamValue();
        int deviceType = -2;
        // Matching is exact and case-sensitive. Any other isFrom value leaves the marker -2 and
        // passes without a device check.
        switch (request.getParameter("isFrom")) {
            case "FlowWLC":
                deviceType = 16;
                break;
            case "FlowAccessPointGroup":
                deviceType = 15;
                break;
            case "FlowSSIDGroup":
                deviceType = 14;
                break;
        }
        if (deviceType == -2) {
            return true;
        }
        return isAuthorisedDevice(request, deviceID, deviceType);
    }

    public boolean isAuthorisedNFADeviceForGetWlcIndividualGraphDataWithAMacID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return isAuthorisedDevice(request, scopeData.getParamValue(), 13);
    }

    public boolean isAuthorisedPageForGetWlcIndividualGraphData(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String isFrom = scopeData.getParamValue();
        String repType = request.getParameter("ReportType");
        // Non-admin users are refused only for FlowClient with ClientIP and for FlowClientMAC with
        // ClientMAC, both compared ignoring case. Every other combination passes, and so does
        // every admin request.
        if (!NFAScopeHandlerUtil.getInstance().isReqFromAdminUser() && (("FlowClient".equalsIgnoreCase(isFrom) && "ClientIP".equalsIgnoreCase(repType)) || ("FlowClientMAC".equalsIgnoreCase(isFrom) && "ClientMAC".equalsIgnoreCase(repType)))) {
            return false;
        }
        return true;
    }

}
