/*
 * Decides whether the current user may act on the object named in an API request, such as widgets,
 * dashboards, business views, devices, interfaces, alarm entities, datastores, templates or report
 * columns. Each public check receives the ScopeValidationData holding the parameter value and user
 * flags, plus the servlet request and response, and returns a boolean verdict. Most object checks
 * follow one shape: on an MSP central server the object is mapped to its parent device in
 * DeviceCache and passed to checkAuthorized, which matches the user against the device's site;
 * otherwise business-view users are checked through APIDBUtil, and other users pass. The widget,
 * dashboard and role checks write their own error response before returning false, while the rest
 * only return the verdict. checkAuthorized and checkAuthorizedURL can store probe details through
 * MSPUtil as a side effect, so the order in which checks run can matter to later code that reads
 * them.
 */
package com.adventnet.me.itom.framework.usermgmnt.scope;

import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.alert.AlarmNotesHandler;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIError;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.api.JsonResponse;
import com.adventnet.me.opmanager.server.api.UserApiUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.realtime.RealTimeHandler;
import com.adventnet.me.opmanager.server.report.ReportDataUtil;
import com.adventnet.me.opmanager.server.util.BusinessViewUtil;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.urlmonitor.UrlDataUtils;
import com.adventnet.me.opmanager.wireless.api.MerakiAPIUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.advancedreports.AdvReportsConstants;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsDataStore;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsUtil;
import com.calvodex.opmanager.server.advancedreports.Component;
import com.calvodex.opmanager.server.advancedreports.Module;
import com.calvodex.opmanager.server.sdn.ACIDBHandler;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares no fields; each method reads its inputs from scopeData and the request, and any state
 * it leaves behind lives in the singletons it calls, such as the probe details stored through
 * MSPUtil.
 */
public class OPMScopeHandler {

    /**
     * Treats the parameter as comma-separated widget IDs and checks each one in turn, stopping at
     * the first failure after sending error 5000. Each widget is resolved to its dashboard, and
     * the user must be authorised for that dashboard. Example: "12,15", where widget 12 sits on a
     * permitted dashboard and widget 15 has no dashboard, returns false while checking widget 15.
     * Long.valueOf throws NumberFormatException on a non-numeric ID, and that exception reaches
     * the caller.
     */
    public boolean isAuthorisedWidget(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean isAuthorised = Boolean.FALSE;
        String param = scopeData.getParamValue();
        String[] widgetIDArr = param.split(",");
        // Looked up once before the loop, because every widget is compared against the same MSP
        // dashboard ID.
        Long mspDashboardId = UserApiUtil.getInstance().getDashboardId("dashboard.name.mspdashboard");
        for (int i = 0; i < widgetIDArr.length; i++) {
            Long dashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(widgetIDArr[i]));
            // For MSP customers on an MSP central server, a widget on the MSP dashboard must also
            // be associated with the user. Passing this check does not skip the dashboard check
            // below, which overwrites isAuthorised.
            if (NmsUtil.isMSPCentral && scopeData.isMSPCustomer() && dashboardId != null && dashboardId.longValue() == mspDashboardId.longValue()) {
                isAuthorised = MSPUtil.getInstance().isWidgetAssociatedWithUser(Long.valueOf(widgetIDArr[i]));
                if (!isAuthorised) {
                    APIError.sendResponse(request, response, 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
                    return isAuthorised;
                }
            }
            // A null dashboard ID means the widget belongs to no dashboard, and that counts as not
            // authorised.
            isAuthorised = dashboardId != null ? UserApiUtil.getInstance().isUserAuthorizedForDashboard(dashboardId) : Boolean.FALSE;
            if (!isAuthorised) {
                APIError.sendResponse(request, response, 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
                return isAuthorised;
            }
        }
        // Only reached with false when the loop ran zero times. For example, a parameter of ","
        // splits into an empty array, so the request is rejected here instead of being allowed by
        // default.
        if (!isAuthorised) {
            APIError.sendResponse(request, response, 5000,NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
        }
        return isAuthorised;
    }

    /**
     * Same shape as isAuthorisedWidget but uses the weaker "accessible" dashboard test. A widget
     * whose dashboard is not accessible can still pass if it is registered as a key in
     * RealTimeHandler.requestMap.
     */
    public boolean isAccessibleWidget(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Bypasses every widget check for NetFlow DE requests in product context 2 that carry the
        // parameter reqFrm=CServ, compared without regard to case.
        if(FrameworkUtil.isNetFlowDE && FrameworkUtil.getProductContext() == 2 && "CServ".equalsIgnoreCase(request.getParameter("reqFrm")))
        {
            return true;
        }
        boolean isAuthorised = Boolean.FALSE;
        String param = scopeData.getParamValue();
        String[] widgetIDArr = param.split(",");
        Long mspDashboardId = UserApiUtil.getInstance().getDashboardId("dashboard.name.mspdashboard");
        for (int i = 0; i < widgetIDArr.length; i++) {
            Long accDashboardId = UserApiUtil.getInstance().getAssociatedDashboardId(Long.valueOf(widgetIDArr[i]));
            if (NmsUtil.isMSPCentral && scopeData.isMSPCustomer() && accDashboardId != null && accDashboardId.longValue() == mspDashboardId.longValue()) {
                isAuthorised = MSPUtil.getInstance().isWidgetAssociatedWithUser(Long.valueOf(widgetIDArr[i]));
                if (!isAuthorised) {
                    APIError.sendResponse(request, response, 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
                    return isAuthorised;
                }
            }
            isAuthorised = accDashboardId != null ? UserApiUtil.getInstance().isDashboardAccessibleForUser(accDashboardId) : Boolean.FALSE;
            if (!isAuthorised) {
                // The lookup uses the raw string ID from the split, so a registered widget only
                // matches if the map key has exactly that string form.
                Object widObj = RealTimeHandler.requestMap.get(widgetIDArr[i]);
                if (widObj == null) {
                    APIError.sendResponse(request, response, 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
                    return isAuthorised;
                }
                // Sets the flag so the final check after the loop does not reject a request whose
                // last widget was admitted through requestMap.
                isAuthorised = Boolean.TRUE;
            }
        }
        if (!isAuthorised) {
            APIError.sendResponse(request, response, 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
        }
        return isAuthorised;
    }

    /**
     * The parameter must be a numeric dashboard ID. On denial, client requests get a widget-list
     * response built from null instead of the usual error 5000, and both cases return false.
     */
    public boolean isAccessibleDashboard(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!(UserApiUtil.getInstance().isDashboardAccessibleForUser(Long.valueOf(scopeData.getParamValue())))) {
            if (scopeData.isClientReq()) {
                new JsonResponse().getWidgetsListResponse(null, request, response);
            } else {
                APIError.sendResponse(request, response, 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Stricter counterpart of isAccessibleDashboard: it uses the "authorized" test and always
     * answers a denial with error 5000, even for client requests.
     */
    public boolean isAuthorizedDashboard(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!(UserApiUtil.getInstance().isUserAuthorizedForDashboard(Long.valueOf(scopeData.getParamValue())))) {
            APIError.sendResponse(request, response, 5000,NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Resolves a dashboard name to its ID first. An unknown name yields null, which is denied in
     * the same way as a dashboard the user cannot access.
     */
    public boolean isAccessibleDashboardName(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long accDashboardIdForName = APIDBUtil.getInstance().getDashboardId(scopeData.getParamValue());
        if (accDashboardIdForName != null && UserApiUtil.getInstance().isDashboardAccessibleForUser(accDashboardIdForName)) {
            return Boolean.TRUE;
        } else if (scopeData.isClientReq()) {
            new JsonResponse().getWidgetsListResponse(null, request, response);
        } else {
            APIError.sendResponse(request, response, 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
        }
        return Boolean.FALSE;
    }

    /**
     * Name-based version of isAuthorizedDashboard. A null ID from an unknown name fails the check
     * and gets error 5000.
     */
    public boolean isAuthorizedDashboardName(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long dashboardIdForName = APIDBUtil.getInstance().getDashboardId(scopeData.getParamValue());
        if (dashboardIdForName != null && UserApiUtil.getInstance().isUserAuthorizedForDashboard(dashboardIdForName)) {
            return Boolean.TRUE;
        }
        APIError.sendResponse(request, response, 5000, NmsUtil.GetString("opm.dashboard.user.AccessRestriction"));
        return Boolean.FALSE;
    }

    /**
     * On server role 2, the business-view name is first normalised to a group name ending in "_bv"
     * and refused if that view belongs to a central user. Business-view users must then be
     * authorised for the original name. Everyone else passes. No error response is written here.
     */
    public boolean isAuthorizedBV(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String bvName = scopeData.getParamValue();
        if(NmsUtil.getServerRole() == 2 && bvName!=null && !"".equals(bvName.trim())){
            String bvGroupName=bvName;
            // Tested before the plain "_bv" check because "_bview.netmap" itself contains "_bv".
            // Otherwise "Floor1_bview.netmap" would be left unchanged instead of becoming
            // "Floor1_bv"; a plain "Floor1" becomes "Floor1_bv" in the branch below.
            if(bvGroupName.contains("_bview.netmap")){
                bvGroupName=bvGroupName.replace("_bview.netmap","_bv");
            }
            else if(!bvGroupName.contains("_bv")){
                bvGroupName=bvGroupName+"_bv";
            }
            if(BusinessViewUtil.getInstance().isCentralUserBV(bvGroupName)){
                return false;
            }
        }
        if (scopeData.isBvUser()) {
            // Uses bvName as received, not the normalised bvGroupName.
            return APIDBUtil.getInstance().isBVAuthorised(bvName);
        }
        return Boolean.TRUE;
    }

    /**
     * The parameter is a single device name. On MSP central, isAuthReqFromMSP is passed on, so
     * probe details are only recorded when the request is flagged as coming from MSP.
     */
    public boolean isAuthorisedDevice(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(scopeData.getParamValue());
            return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorised(scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }

    /**
     * The parameter is a comma-separated list of names. On MSP central the list is accepted
     * outright only if every name is a URL monitor the user may access; otherwise every name is
     * checked as a device and the first failure denies. Business-view users are checked in one
     * APIDBUtil call.
     */
    public boolean isAuthorisedDevices(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            // Requests flagged as coming from MSP are refused for lists. Past this point
            // isAuthReqFromMSP is false, so neither helper below stores probe details in this
            // branch.
            if (scopeData.isAuthReqFromMSP()) {
                return Boolean.FALSE;
            }
            String deviceNames = scopeData.getParamValue();
            boolean isUrl = true ;
            // There is no early exit, so checkAuthorizedURL runs for every name. A list that mixes
            // URLs and devices ends with isUrl false and is judged by the device loop alone.
            for(String devicename:deviceNames.split(",")){
                if(checkAuthorizedURL(devicename,scopeData.isAuthReqFromMSP())) {
                    isUrl &= true;
                } else {
                    isUrl &= false;
                }
            }
            if(isUrl){
                return true;
            }
            for (String deviceName : deviceNames.split(",")) {
                DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(deviceName);
                if(!checkAuthorized(devCache, scopeData.isAuthReqFromMSP())){
                    return false;
                }
            }
            return true;
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedDevices(scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }

    /**
     * On MSP central, "stop" actions are checked like an ordinary device list. Any other action
     * resolves the Meraki controllers of the listed devices and requires each controller to pass
     * checkAuthorized; an empty or null controller list denies.
     */
    public boolean isMerakiDevicesMonitoringAllowed(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            String action = request.getParameter("action");
            if(action.equals("stop")){
                return isAuthorisedDevices(scopeData, request, response);
            }
            List<String> merakiController = MerakiAPIUtil.getInstance().getMerakiControllerNameForDevice(scopeData.getParamValue().split(","));
            if (merakiController == null || merakiController.isEmpty()) {
                return Boolean.FALSE;
            }
            for (String controllerName : merakiController) {
                DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(controllerName);
                if (!checkAuthorized(devCache, scopeData.isAuthReqFromMSP())) {
                    return Boolean.FALSE;
                }
            }
        }
        // Business-view users are always refused, including on MSP central after the controller
        // checks have passed. Other users are allowed.
        if (scopeData.isBvUser()) {
            return false;
        }
        return true;
    }

    /**
     * A request that names a device is refused on MSP central and on server role 1. A null
     * parameter is refused for business-view users but allowed for others, who are not checked
     * further.
     */
    public boolean isAuthorizedForNProfile(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = scopeData.getParamValue();
        if(deviceName != null && (NmsUtil.isMSPCentral || NmsUtil.getServerRole() == 1)) {
            return false;
        }
        if (scopeData.isBvUser()) {
            if (deviceName == null) {
                return Boolean.FALSE;
            }
            return APIDBUtil.getInstance().isAuthorised(deviceName);
        }
        return true;
    }

    /**
     * Builds a comma-separated entity list from the alarmId request parameter if present,
     * otherwise from the scope parameter. The list is then checked per deployment: MSP central
     * checks device or customer site, non-OPM products make one call, and OPM editions check per
     * product.
     */
    public boolean isAuthorisedEntityOrAlarmID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String alarmid = request.getParameter("alarmId");
        String entities = "";
        if (alarmid != null && !alarmid.equals("")) {
            alarmid = request.getParameter("alarmId");
            FaultMgr fmgr = EventMgr.getFaultMgr();
            // The fault manager maps the comma-separated alarm IDs to a single comma-separated
            // entity string, which is split again below.
            entities = fmgr.getEntityForAlarm(alarmid.split(","));
        } else {
            entities = scopeData.getParamValue();
        }
        if (NmsUtil.isMSPCentral) {
            OpmeeHandler.getInstance().getAllProbeNames();
            // An entity passes if its device passes checkAuthorized or, failing that, if the user
            // is authorised for the customer site of the entity. The first entity that fails both
            // tests denies the whole request.
            for (String entity : entities.split(",")) {
                String deviceNameForEntity = AlarmApiUtil.getInstance().getDeviceNameForEntity(entity);
                DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(deviceNameForEntity);
                if(!checkAuthorized(devCache, scopeData.isAuthReqFromMSP())){
                    long customerID = AlarmApiUtil.getInstance().getSiteIDForEntity(entity);
                    if (!CustomerHandler.getInstance().isAuthorizedUser(APIUtil.getInstance().getUserId(), customerID)) {
                        return Boolean.FALSE;
                    }
                }
            }
            return Boolean.TRUE;
        }
        Set<Integer> enabledModules = OpManagerServerUtil.getEnabledModuleIds();
        String userID = String.valueOf(scopeData.getUserId());
        if(!NmsUtil.isOPM && !NmsUtil.isOPMPLUS) {
            // For products other than OPM and OPM Plus, all entities are checked in one call with
            // product ID -1.
            return AlarmApiUtil.getInstance().isEntityAuthorised(-1, entities, userID, false);
        }else{
            // Super admins skip the per-product checks.
            if (ITOMAAAUtil.isSuperAdmin(scopeData.getUserId())) {
                return true;
            }
            // Groups the entities by product ID, each value being that product's entity string.
            // The loop reads the keys as Integer, so a key of another runtime type would throw
            // ClassCastException.
            Map productIDVsEntities = AlarmApiUtil.getInstance().getProductIDForEntity(entities);
            Iterator<Map.Entry<Integer, String>> iterator = productIDVsEntities.entrySet().iterator();
            boolean hasAccess = true;
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> entry = iterator.next();
                int entitiesProductID = entry.getKey();
                String entity = entry.getValue();
                // An entity from a product module the user has not enabled denies immediately,
                // regardless of what earlier products returned.
                if(!enabledModules.contains(entitiesProductID)){
                    return false;
                }
                // Uses the non-short-circuit &=, so isEntityAuthorised is still called for the
                // remaining products after one has already failed.
                hasAccess &= AlarmApiUtil.getInstance().isEntityAuthorised(entitiesProductID, entity, userID, false);
            }
            return hasAccess;
        }
    }

    /**
     * When a noteID is given, the note's entity replaces the parameter in scopeData, and the
     * entity check runs on that value. The change stays in scopeData after the call. An alarmId
     * parameter still takes priority inside isAuthorisedEntityOrAlarmID, and a non-numeric noteID
     * makes Long.parseLong throw.
     */
    public boolean isAuthorisedNoteID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String noteID = request.getParameter("noteID");
        String entities = "";
        if (noteID != null && !noteID.equals("")) {
            entities = AlarmNotesHandler.getInstance().getNotesProp(Long.parseLong(noteID)).getProperty("entity");
            scopeData.setParamValue(entities);
        }
        return isAuthorisedEntityOrAlarmID(scopeData,request,response);
    }

    /**
     * Because of the &&, an MSP central request that is not flagged as coming from MSP falls
     * through to the business-view check instead of the device-cache check. The one-argument
     * checkAuthorized behaves the same as passing the flag here, because the flag is true on this
     * path.
     */
    public boolean isAuthorisedMoID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()) {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(scopeData.getParamValue()));
            return checkAuthorized(devCache);
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(), "moid");
        }
        return Boolean.TRUE;
    }

    /**
     * The parameter is a numeric interface MO ID that is resolved to its parent device name.
     * Long.parseLong throws on any other input.
     */
    public boolean isAuthorisedIntfId(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()) {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(APIDBUtil.getInstance().getInterfaceParentDeviceForMOID(Long.parseLong(scopeData.getParamValue())));
            return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(), "intfID");
        }
        return true;
    }

    /**
     * Service IDs are resolved to one parent device on MSP central. Business-view users go through
     * the plural isAuthorisedUsingIDs, which takes the whole ID string.
     */
    public boolean isAuthorisedServiceId(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(APIDBUtil.getInstance().getParentDeviceForServiceIDs(scopeData.getParamValue()));
            return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedUsingIDs(scopeData.getParamValue(), "serviceId");
        }
        return Boolean.TRUE;
    }

    /**
     * The file/folder IDs are mapped to their parent device through the FileFolderID lookup.
     * Business-view users are checked against the filefolderid column.
     */
    public boolean isAuthorisedFileFolderId(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(APIDBUtil.getInstance().getParentDeviceForIds("FileFolderID", scopeData.getParamValue()));
            return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(), "filefolderid");
        }
        return Boolean.TRUE;
    }

    /**
     * Poll IDs cannot be tied to a device here, so requests flagged as coming from MSP are refused
     * outright on MSP central. Other MSP central requests fall through to the business-view check.
     */
    public boolean isAuthorisedPollId(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()) {
            return Boolean.FALSE;
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(), "pollid");
        }
        return Boolean.TRUE;
    }

    /**
     * Process IDs are mapped to their parent device on MSP central, or checked against the
     * processID column for business-view users.
     */
    public boolean isAuthorisedProcessId(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(APIDBUtil.getInstance().getParentDeviceForIds("ProcessID", scopeData.getParamValue()));
            return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(), "processID");
        }
        return Boolean.TRUE;
    }

    /**
     * Reads entityID and virtualType from the request rather than from the scope parameter. The
     * entity is resolved to the name of its managed virtual device. On MSP central the
     * one-argument checkAuthorized is used, so probe details are stored whenever the user is
     * authorised, whatever isAuthReqFromMSP says.
     */
    public boolean isAuthorisedEntityId(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            String vcname = VirtualizationUtil.getMONameForVirtualDevActions(Long.valueOf(request.getParameter("entityID")), request.getParameter("virtualType"));
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(vcname);
            return checkAuthorized(devCache);
        } else if (scopeData.isBvUser()) {
            return VirtualizationUtil.isUserAuthorizedForVirtualDevActions(Long.valueOf(request.getParameter("entityID")), request.getParameter("virtualType"));
        }
        return true;
    }

    /**
     * IP or host values have no device mapping on MSP central, so requests flagged as coming from
     * MSP are refused there.
     */
    public boolean isAuthorisedIPHost(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()) {
            return Boolean.FALSE;
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedIPAddress(scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }

    /**
     * On MSP central a value that is not a URL monitor with probe details is denied, since
     * checkAuthorizedURL returns false for it.
     */
    public boolean isAuthorisedURL(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            return checkAuthorizedURL(scopeData.getParamValue(), scopeData.isAuthReqFromMSP());
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedURL(scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }

    /**
     * The service name is resolved to the parent device that hosts it before the site check.
     */
    public boolean isAuthorisedService(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(APIDBUtil.getInstance().getParentDeviceForServiceName(scopeData.getParamValue()));
            return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedService(scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }

    /**
     * On MSP central the type request parameter decides how the value is resolved:
     * "performanceMonitor" uses the device itself, or the datastore's vCenter when the device is
     * not in the cache, and "interface" uses the interface's parent device. Any other type leaves
     * devCache null, which checkAuthorized denies.
     */
    public boolean isAuthorisedDeviceOrInterface(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            String type = request.getParameter("type");
            DeviceCache devCache = null;
            if (type.equals("performanceMonitor")) {
                devCache = DeviceCacheHandler.getInstance().getDevice(scopeData.getParamValue());
                if(devCache==null){
                    String nameOfParentDevice = VMwareUtil.getInstance().getVcNameForDsMoName(scopeData.getParamValue());
                    if ( nameOfParentDevice== null ) {
                        return false;
                    }
                    devCache = DeviceCacheHandler.getInstance().getDevice(nameOfParentDevice);
                }
            } else if (type.equals("interface")) {
                devCache = DeviceCacheHandler.getInstance().getDevice(APIDBUtil.getInstance().getInterfaceParentDevice(scopeData.getParamValue()));
            }
            return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
        } else if (scopeData.isBvUser()) {
            // For business-view users the name is tried as a device first and then as a virtual
            // datastore, and either match allows the request.
            boolean isAuthorised = APIDBUtil.getInstance().isAuthorised(scopeData.getParamValue());
            if(!isAuthorised) {
                isAuthorised = APIDBUtil.getInstance().isAuthorisedVirtualDatastore(scopeData.getParamValue());
            }
            return isAuthorised;
        }
        return Boolean.TRUE;
    }

    /**
     * The MSP central branch passes the whole parameter as one interface name to find the parent
     * device, while the business-view branch splits it on commas. Interface-group users,
     * identified by a non-null group login ID, are checked last against the raw string.
     */
    public boolean isAuthorisedInterfaces(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            String interfaceName = scopeData.getParamValue();
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(APIDBUtil.getInstance().getInterfaceParentDevice(interfaceName));
            return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
        } else if (scopeData.isBvUser()) {
            String interfaceName = scopeData.getParamValue();
            String[] interfaces = interfaceName.split(",");
            return APIDBUtil.getInstance().isAuthorisedInterfaces(interfaces);
        }
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        if (intfGrpLoginID != null) {
                String interfaceName = scopeData.getParamValue();
                return GroupUserUtil.getInstance().isAuthorisedIntfs(intfGrpLoginID, interfaceName);
        }
        return Boolean.TRUE;
    }

    /**
     * Collects interface names from the intfObj JSON array, where each element must have a "name"
     * key or getString throws. Example: [{"name":"eth0"},{"name":"eth1"}] becomes "eth0,eth1,",
     * and split drops the trailing empty part to give ["eth0","eth1"]. An empty array gives "" and
     * a one-element array [""].
     */
    public boolean isAuthorisedInterfaceList(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONArray interfaceArr = new JSONArray(request.getParameter("intfObj"));
        String interfaceName = "";
        int len = interfaceArr.length();
        for (int i = 0; i < len; i++) {
            JSONObject jObj = interfaceArr.getJSONObject(i);
            String name = jObj.getString("name");
            interfaceName += name + ",";
        }
        String[] interfaces = interfaceName.split(",");
        if (NmsUtil.isMSPCentral) {
            // The parent devices come back as a single comma-separated string, and each one must
            // pass checkAuthorized.
            String deviceNames = APIDBUtil.getInstance().getAllParentDevices(interfaces);
            for (String deviceName : deviceNames.split(",")) {
                DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(deviceName);
                if(!checkAuthorized(devCache, scopeData.isAuthReqFromMSP())){
                    return false;
                }
            }
            return true;
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedInterfaces(interfaces);
        }
        return Boolean.TRUE;
    }

    /**
     * A VLAN can span several devices; on MSP central every parent device must pass, and the first
     * failure denies.
     */
    public boolean isAuthorisedVlanName(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String vlanName = scopeData.getParamValue();
        if (NmsUtil.isMSPCentral) {
            String deviceNames = APIDBUtil.getInstance().getVlanParents(vlanName);
            for (String deviceName : deviceNames.split(",")) {
                DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(deviceName);
                if(!checkAuthorized(devCache, scopeData.isAuthReqFromMSP())){
                    return false;
                }
            }
            return true;
        } else if (scopeData.isBvUser()) {
            return OpManagerDBUtil.getInstance().isAuthorisedVlanName(vlanName);
        }
        return Boolean.TRUE;
    }

    /**
     * Only business-view users are restricted. The RDP check uses the user name and the parameter
     * value.
     */
    public boolean isRDPAccessibleForUser(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (scopeData.isBvUser()) {
            return UserUtil.getInstance().checkRDPAccessForUser(scopeData.getUserName(), scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }

    /**
     * On MSP central the scope parameter is checked as a device only. The business-view branch
     * instead reads the name request parameter and accepts either a device or a URL monitor.
     */
    public boolean isAuthorisedDeviceOrURL(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(scopeData.getParamValue());
            return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
        } else if (scopeData.isBvUser()) {
            boolean isAuthorised = APIDBUtil.getInstance().isAuthorised(request.getParameter("name"));
            if (!isAuthorised) {
                isAuthorised = APIDBUtil.getInstance().isAuthorisedURL(request.getParameter("name"));
            }
            return isAuthorised;
        }
        return Boolean.TRUE;
    }

    /**
     * A user whose role name contains "Operator" may only create a dashboard shared with
     * themselves alone. Example: user 42 with selectedUserIDs [42] and selectedRoleIDs [] passes;
     * [42,7], or any role selected, is refused. Other roles are not restricted here.
     */
    public boolean isDashboardCreationAllowed(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (scopeData.getUserRole().contains("Operator")) {
            JSONArray selectedUserIDs = new JSONArray(request.getParameter("selectedUserIDs"));
            JSONArray selectedRoleIDs = new JSONArray(request.getParameter("selectedRoleIDs"));
            if (selectedRoleIDs.isEmpty() && selectedUserIDs.length() == 1 && scopeData.getUserId() == selectedUserIDs.getLong(0)) {
                return true;
            } else {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Accepts a name only if it is a URL monitor with non-empty probe details and the current user
     * from APIUtil is authorised for the probe's CUSTOMERID. The (long) cast needs that value to
     * be a Long and throws ClassCastException otherwise. The probe details map is stored as
     * fetched only when isReqToProbe is true.
     */
    private boolean checkAuthorizedURL(String name, boolean isReqToProbe){
        if (UrlDataUtils.getInstance().isUrlMonitor(name)) {
            Map<String, Object> probeDetails = UrlDataUtils.getInstance().getProbeDetails(name);
            if (probeDetails != null && !probeDetails.isEmpty()) {
                long customerId = (long) probeDetails.get("CUSTOMERID");
                long userId = APIUtil.getInstance().getUserId();
                boolean isAuthorizedUser = CustomerHandler.getInstance().isAuthorizedUser(userId, customerId);
                if( isAuthorizedUser && isReqToProbe){
                    MSPUtil.getInstance().setProbeDetails(probeDetails);
                }
                return isAuthorizedUser;
            }
        }
        return false;
    }

    /**
     * Defaults to recording probe details; isAuthorisedMoID, isAuthorisedEntityId and
     * isAuthorisedManagedObjectID use this form.
     */
    private boolean checkAuthorized(DeviceCache devCache) {
        return checkAuthorized(devCache, true);
    }
    
    /**
     * A null cache entry, meaning an unknown device, is denied. Otherwise the user from APIUtil
     * must be authorised for the device's site ID. When that holds and isReqToProbe is true, a new
     * map with the probe ID, the site ID stored as CUSTOMERID, and the region ID stored as
     * PROBENAME is handed to MSPUtil. CUSTOMERID is the same key checkAuthorizedURL reads, so both
     * paths give MSPUtil maps keyed the same way.
     */
    private boolean checkAuthorized(DeviceCache devCache, boolean isReqToProbe) {
        if(devCache == null){
            return false;
        }

        Map<String,Object> probeDetails = new HashMap();
        long probeId = devCache.getProbeID();
        long siteId = devCache.getSiteID();
        String regionId = devCache.getRegionID();


        boolean isValidCus = CustomerHandler.getInstance().isAuthorizedUser(APIUtil.getInstance().getUserId(), siteId);

        if (isValidCus && isReqToProbe) {
            probeDetails.put("PROBEID", probeId);
            probeDetails.put("CUSTOMERID", siteId);
            probeDetails.put("PROBENAME", regionId);

            MSPUtil.getInstance().setProbeDetails(probeDetails);
        }

        return isValidCus;
    }

    /**
     * The privilege request parameter must be a numeric role ID that ITOMAAAUtil can name. An
     * unknown ID gets error 5009, which names "privilege" as the invalid parameter; a non-numeric
     * value makes Long.valueOf throw instead.
     */
    public boolean isValidUserRole(ScopeValidationData scopeData,HttpServletRequest request, HttpServletResponse response) throws Exception{
        Long roleId = Long.valueOf(request.getParameter("privilege"));
        if (ITOMAAAUtil.getRoleName(roleId) == null) {
            APIError.sendResponse(request, response, 5009, MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), "privilege"));
            return false;
        }
        return true;
    }

    /**
     * A non-empty reportCategory takes priority over inventorysnapType, and with neither present
     * the result is true. Interface-group users may only run the interface variant of each, so any
     * other category is refused for them. Categories other than the device and interface ones keep
     * isAuth true.
     */
    public boolean isAuthorisedDevicesOrInterfacesForReports(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean isAuth = true;
        String reportCategory = request.getParameter("reportCategory");
        String invenType = request.getParameter("inventorysnapType");
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        if(reportCategory != null && !reportCategory.equals("")){
            boolean isIntf = reportCategory.equals("customInterface");
            if(intfGrpLoginID != null && !isIntf){
                return Boolean.FALSE;
            }
            if(reportCategory.equals("Device")){
                // Device reports reuse the device-list check, including its MSP-flag refusal and
                // URL handling.
                isAuth = isAuthorisedDevices(scopeData, request, response);
            }
            else if(isIntf) {
                if (NmsUtil.isMSPCentral) {
                    String interfaceNames = scopeData.getParamValue();
                    // On MSP central each comma-separated interface's parent device must pass.
                    // Success then continues to the business-view and interface-group checks
                    // instead of returning.
                    for (String interfaceName : interfaceNames.split(",")) {
                        DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(APIDBUtil.getInstance().getInterfaceParentDevice(interfaceName));
                        if (!checkAuthorized(devCache, scopeData.isAuthReqFromMSP())) {
                            return false;
                        }
                    }
                }
		isAuth = true;
                if (scopeData.isBvUser()) {
                    String interfaceName = scopeData.getParamValue();
                    String[] interfaces = interfaceName.split(",");
                    return APIDBUtil.getInstance().isAuthorisedInterfaces(interfaces);
                }
                if (intfGrpLoginID != null) {
                    String interfaceName = scopeData.getParamValue();
                    return GroupUserUtil.getInstance().isAuthorisedIntfs(intfGrpLoginID, interfaceName);
                }
            }
        }else if(invenType != null && !invenType.equals("")){
            boolean isIntf = invenType.equals("MonitoringInterface");
            if(intfGrpLoginID != null && !isIntf){
                return Boolean.FALSE;
            }
            if(invenType.equals("MonitoringDevice")){
                isAuth = isAuthorisedDevices(scopeData, request, response);
                // A failed device check is retried with the whole parameter taken as one datastore
                // name. If neither MSP central nor a business-view user applies, isAuth stays
                // false and is returned at the end.
                if(!isAuth){
                    if (NmsUtil.isMSPCentral) {
                        String nameOfParentDevice = VMwareUtil.getInstance().getVcNameForDsMoName(scopeData.getParamValue());
                        if (nameOfParentDevice == null) {
                            return false;
                        }
                        DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(nameOfParentDevice);
                        return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
                    } else if (scopeData.isBvUser()) {
                        return APIDBUtil.getInstance().isAuthorisedVirtualDatastore(scopeData.getParamValue());
                    }
                }
            }
            else if(isIntf){
                // Unlike the customInterface branch, the whole parameter is taken here as one
                // interface name when looking up the parent device.
                if (NmsUtil.isMSPCentral) {
                    String interfaceName = scopeData.getParamValue();
                    DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(APIDBUtil.getInstance().getInterfaceParentDevice(interfaceName));
                    if (!checkAuthorized(devCache, scopeData.isAuthReqFromMSP())) {
                        return false;
                    }
		    isAuth = true;
        	}
                if (scopeData.isBvUser()) {
                    String interfaceName = scopeData.getParamValue();
                    String[] interfaces = interfaceName.split(",");
                    return APIDBUtil.getInstance().isAuthorisedInterfaces(interfaces);
                }
                if (intfGrpLoginID != null) {
                    String interfaceName = scopeData.getParamValue();
                    return GroupUserUtil.getInstance().isAuthorisedIntfs(intfGrpLoginID, interfaceName);
                }
            }
        }
        return isAuth;
    }

    /**
     * The type request parameter names a feature, and each block below is one permission rule for
     * it; the first rule that matches returns true. A type no rule accepts, a missing type or a
     * blank type returns false.
     */
    public boolean isDevFilterApiAccessAllowed(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
    String type = request.getParameter("type");
    if(type !=null && !type.trim().equals("")){
            scopeData.getPermissions();
            Map enabledModulesMap = UserUtil.getInstance().getEnabledModules(scopeData.getUserId());
            // The module flag is read by string comparison, so a missing key becomes "null" and
            // counts as disabled.
            boolean isOPMEnabled= String.valueOf(enabledModulesMap.get("enableOPMModule")).equalsIgnoreCase("true") ? true:false;
            if ((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && isOPMEnabled) {
                // Rack views, except on the Lite edition, and business views need mapsWrite and no
                // customerAdminAccess.
                if ((("rackView".equals(type) && !NmsUtil.isOPMLiteEdition) || "businessView".equals(type)) && !(ITOMAAAUtil.checkUserPermission("customerAdminAccess")) && (ITOMAAAUtil.checkUserPermission("mapsWrite"))) {
                    return Boolean.TRUE;
                }
                 // Importing categories, or configuring display names outside MSP central, needs
                 // configurationWrite and no customerAdminAccess, and is never allowed on OPM
                 // central.
                 if (("importcategory".equals(type) || ("ConfigureDisplayName".equals(type) && !NmsUtil.isMSPCentral)) && !NmsUtil.isOPMCentral && !(ITOMAAAUtil.checkUserPermission("customerAdminAccess")) && (ITOMAAAUtil.checkUserPermission("configurationWrite"))) {
                    return Boolean.TRUE;
                }
                 if ("DeviceTemplate".equals(type) && !NmsUtil.isOPMCentral && (ITOMAAAUtil.checkUserPermission("configurationWrite"))) {
                    return Boolean.TRUE;
                }
                // The rule engine needs discoveryWrite and must not be used by
                // business-view-restricted users.
                if ("RuleEngine".equals(type) && !(ITOMAAAUtil.checkUserPermission("bvRestricted")) && (ITOMAAAUtil.checkUserPermission("discoveryWrite"))) {
                    return Boolean.TRUE;
                }
            }
            // Custom links are checked outside the OPM block, so they need neither an OPM edition
            // nor the OPM module.
            if( "customLink".equals(type) && !NmsUtil.isOPMCentral && (ITOMAAAUtil.checkUserPermission("monitoringWrite"))){
               return Boolean.TRUE;
            }
            // Shared precondition for the template types: an OPM edition with the module enabled,
            // not Lite, monitoringWrite, and neither operator nor business-view restriction.
            if ((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && isOPMEnabled && !NmsUtil.isOPMLiteEdition && (ITOMAAAUtil.checkUserPermission("monitoringWrite")) && !(ITOMAAAUtil.checkUserPermission("operatorAccess")) && !(ITOMAAAUtil.checkUserPermission("bvRestricted"))) {
                if ("scriptTemplate".equals(type)) {
                    return Boolean.TRUE;
                }
                if (!NmsUtil.isOPMCentral && ("processTemplate".equals(type) || "urlTemplate".equals(type) || "windowsServiceTemplate".equals(type))) {
                    // On MSP central a customer and region must be chosen. Example: selCustomerID
                    // "-1" with valid permissions still returns false, and this return skips every
                    // later rule.
                    if (NmsUtil.isMSPCentral) {
                     String selCustomerID = request.getParameter("selCustomerID");
                        String regionID = request.getParameter("regionID");
                         if (("-1".equals(selCustomerID))|| ("-1".equals(regionID))) {
                            return Boolean.FALSE;
                        } else {
                            return Boolean.TRUE;
                        }
                    } else {
                        return Boolean.TRUE;
                    }
                }
            }
            // Workflows for OPM need Professional-level conditions: not Lite or Standard, not on
            // either central server, and workflowWrite.
            if ("workflow".equals(type) && (NmsUtil.isOPM || NmsUtil.isOPMPLUS) && isOPMEnabled
                    && !NmsUtil.isOPMLiteEdition && !NmsUtil.isOPMStandardEdition && !NmsUtil.isMSPCentral && !NmsUtil.isOPMCentral && (ITOMAAAUtil.checkUserPermission("workflowWrite"))) {
                return Boolean.TRUE;
            }
            // NCM installs use their own workflow rule: admin access without the ncmRestricted
            // permission.
            if ("workflow".equals(type) && NmsUtil.isNCM && (ITOMAAAUtil.checkUserPermission("adminAccess")) && !(ITOMAAAUtil.checkUserPermission("ncmRestricted"))) {
                return Boolean.TRUE;
            }
            if ("trap".equals(type) && (NmsUtil.isOPM || NmsUtil.isOPMPLUS) && isOPMEnabled && !NmsUtil.isOPMLiteEdition && !NmsUtil.isOPMCentral && (ITOMAAAUtil.checkUserPermission("monitoringWrite")) && !(ITOMAAAUtil.checkUserPermission("bvRestricted"))) {
                return Boolean.TRUE;
            }
            if ("Notification".equals(type) && (NmsUtil.isOPM || NmsUtil.isOPMPLUS) && isOPMEnabled && (ITOMAAAUtil.checkUserPermission("notificationProfileRead")) && !(ITOMAAAUtil.checkUserPermission("customerAdminAccess")) && !(ITOMAAAUtil.checkUserPermission("operatorAccess")) && !(ITOMAAAUtil.checkUserPermission("bvRestricted"))) {
                return Boolean.TRUE;
            }
            // Computed only here, so it is only looked up for types that earlier rules have not
            // already granted.
            boolean isAllModulesEnabled= UserUtil.getInstance().isAllModulesEnabled(scopeData.getUserId());
            // License pages need admin access, every module enabled, and none of the three
            // restrictions.
            if (("License".equals(type) || "license_APs".equals(type)) && (NmsUtil.isOPM || NmsUtil.isOPMPLUS) && (ITOMAAAUtil.checkUserPermission("adminAccess")) && isAllModulesEnabled && !(ITOMAAAUtil.checkUserPermission("bvRestricted")) && !(ITOMAAAUtil.checkUserPermission("ncmRestricted")) && !(ITOMAAAUtil.checkUserPermission("customerAdminAccess"))) {
                return Boolean.TRUE;
            }
            // The quick-credential type only needs discoveryRead, whereas the full credential type
            // below needs discoveryWrite but does not exclude customer admins.
            if ("credentialqcw".equals(type) &&(NmsUtil.isOPM || NmsUtil.isOPMPLUS) && !NmsUtil.isOPMCentral && isOPMEnabled
                    && (ITOMAAAUtil.checkUserPermission("discoveryRead")) && !(ITOMAAAUtil.checkUserPermission("operatorAccess")) && !(ITOMAAAUtil.checkUserPermission("bvRestricted")) && !(ITOMAAAUtil.checkUserPermission("customerAdminAccess"))) {
                return Boolean.TRUE;
            }
            if ("credential".equals(type) && (NmsUtil.isOPM || NmsUtil.isOPMPLUS) && !NmsUtil.isOPMCentral && isOPMEnabled
                    && (ITOMAAAUtil.checkUserPermission("discoveryWrite")) && !(ITOMAAAUtil.checkUserPermission("operatorAccess")) && !(ITOMAAAUtil.checkUserPermission("bvRestricted"))) {
                return Boolean.TRUE;
            }
            // Audit reports are open to admins on every listed product and server variant.
            if ("AuditReport".equals(type) && (NmsUtil.isOPM || NmsUtil.isOPMPLUS || NmsUtil.isOPMCentral || NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && (ITOMAAAUtil.checkUserPermission("adminAccess"))) {
                return Boolean.TRUE;
            }
    }
        return Boolean.FALSE;
    }

    /**
     * Sensor IDs are mapped to their parent device on MSP central, or checked by ID for
     * business-view users.
     */
    public boolean isAuthorisedSensorId(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(APIDBUtil.getInstance().getParentDeviceForIds("SensorID", scopeData.getParamValue()));
            return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedSensorID(scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }

    /**
     * On MSP central a name missing from the device cache is treated as a datastore, and its
     * vCenter device is checked instead. An unknown datastore also denies.
     */
    public boolean isAuthorisedDeviceOrDatastore(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(scopeData.getParamValue());
            if(devCache==null){
                String nameOfParentDevice = VMwareUtil.getInstance().getVcNameForDsMoName(scopeData.getParamValue());
                if ( nameOfParentDevice== null ) {
                    return false;
                }
                DeviceCache vmwareParentDevCache = DeviceCacheHandler.getInstance().getDevice(nameOfParentDevice);
		return checkAuthorized(vmwareParentDevCache, scopeData.isAuthReqFromMSP());
            } else{
                return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
            }
        } else if (scopeData.isBvUser()) {
            boolean isAuthorised = APIDBUtil.getInstance().isAuthorised(scopeData.getParamValue());
            if(!isAuthorised) {
                isAuthorised = APIDBUtil.getInstance().isAuthorisedVirtualDatastore(scopeData.getParamValue());
            }
            return isAuthorised;
        }
        return Boolean.TRUE;
    }

    /**
     * MO ID variant of isAuthorisedDeviceOrDatastore. The parameter must be numeric in every
     * branch that parses it, or Long.valueOf throws.
     */
    public boolean isAuthorisedDeviceOrDatastoreForMOID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(scopeData.getParamValue()));
            if(devCache==null){
                String nameOfParentDevice = VMwareUtil.getInstance().getVcNameForDsMoid(Long.valueOf(scopeData.getParamValue()));
                if ( nameOfParentDevice== null ) {
                    return false;
                }
		DeviceCache vmwareParentDevCache = DeviceCacheHandler.getInstance().getDevice(nameOfParentDevice);
		return checkAuthorized(vmwareParentDevCache,scopeData.isAuthReqFromMSP());
            } else{
                return checkAuthorized(devCache,scopeData.isAuthReqFromMSP());
            }
        } else if (scopeData.isBvUser()) {
            boolean isAuthorised = APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(), "moid");
            if(!isAuthorised) {
                isAuthorised = APIDBUtil.getInstance().isAuthorisedVirtualDatastore(Long.valueOf(scopeData.getParamValue()));
            }
            return isAuthorised;
        }
        return Boolean.TRUE;
    }

     /**
      * Tries the value as a URL monitor, then as a cached device, then as a datastore's vCenter,
      * in that order on MSP central. Business-view users are tried against the same three kinds.
      */
     public boolean isAuthorisedDeviceOrURLOrDatastore(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            if(checkAuthorizedURL(scopeData.getParamValue(), scopeData.isAuthReqFromMSP())){
                return true;
            }
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(scopeData.getParamValue());
            if(devCache==null){
                String nameOfParentDevice = VMwareUtil.getInstance().getVcNameForDsMoName(scopeData.getParamValue());
                if ( nameOfParentDevice== null ) {
                    return false;
                }
                DeviceCache vmwareParentDevCache = DeviceCacheHandler.getInstance().getDevice(nameOfParentDevice);
                return checkAuthorized(vmwareParentDevCache, scopeData.isAuthReqFromMSP());
            } else{
                return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
            }
        } else if (scopeData.isBvUser()) {
            boolean isAuthorised =APIDBUtil.getInstance().isAuthorised(scopeData.getParamValue());
            if(!isAuthorised){
                isAuthorised = APIDBUtil.getInstance().isAuthorisedURL(scopeData.getParamValue());
            }
            if(!isAuthorised) {
                isAuthorised = APIDBUtil.getInstance().isAuthorisedVirtualDatastore(scopeData.getParamValue());
            }
            return isAuthorised;
        }
        return Boolean.TRUE;
    }

    /**
     * The parameter is only ever read as a datastore name; on MSP central it is checked through
     * the vCenter device that owns it.
     */
    public boolean isAuthorisedDatastore(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            String nameOfParentDevice = VMwareUtil.getInstance().getVcNameForDsMoName(scopeData.getParamValue());
            if (nameOfParentDevice == null) {
                return false;
            }
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(nameOfParentDevice);
            return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedVirtualDatastore(scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }

    /**
     * The tenant must exist for every user, including those who are not otherwise restricted. Its
     * ACIID from the first ACITenants row is then checked as a device ID on MSP central, or
     * converted to an MO name for business-view users.
     */
    public boolean isAuthorisedACITenant(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        DataObject tenantDO = ACIDBHandler.getInstance().getACITenants(scopeData.getParamValue());
        if (tenantDO == null || tenantDO.isEmpty()) {
            return Boolean.FALSE;
        }
        Long aciId = (Long) tenantDO.getFirstValue("ACITenants", "ACIID");
        if (NmsUtil.isMSPCentral) {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(aciId);
            return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
        } else if (scopeData.isBvUser()) {
            String aciName = MODBUtil.getInstance().getMONameForId(aciId);
            return APIDBUtil.getInstance().isAuthorised(aciName);
        }
        return Boolean.TRUE;
    }

    /**
     * The instance request parameter chooses between interface checks and device-list checks.
     * Interface-group users are refused anything but interfaces.
     */
    public boolean isAuthorisedAvailEntity(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String instance = request.getParameter("instance");
        boolean isInterface = "Interface".equals(instance);
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        if(intfGrpLoginID != null && !isInterface) {
            return Boolean.FALSE;
        }
        if(isInterface) {
            String interfaceName = scopeData.getParamValue();
            String[] interfaces = interfaceName.split(",");
            if (NmsUtil.isMSPCentral) {
                String deviceNames = APIDBUtil.getInstance().getAllParentDevices(interfaces);
                for (String deviceName : deviceNames.split(",")) {
                    DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(deviceName);
                    if(!checkAuthorized(devCache, scopeData.isAuthReqFromMSP())){
                        return false;
                    }
                }
                return true;
            } else if (scopeData.isBvUser()) {
                return APIDBUtil.getInstance().isAuthorisedInterfaces(interfaces);
            } else if (intfGrpLoginID != null) {
                return GroupUserUtil.getInstance().isAuthorisedIntfs(intfGrpLoginID, interfaceName);
            }
            return Boolean.TRUE;
        } else {
            // Non-interface entities go through the device-list check, including its refusal of
            // requests flagged as coming from MSP.
            return isAuthorisedDevices(scopeData, request, response);
        }
    }

    /**
     * Unlike isAuthorisedPollId, this check has no MSP central branch; only business-view users
     * are checked.
     */
    public boolean isAuthorisedPD(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(), "pollid");
        }
        return Boolean.TRUE;
    }

    /**
     * For business-view users the parameter names the page the request came from. Reverting is
     * only allowed from "deviceLevel" and only for an authorised, non-empty moName.
     */
    public boolean isRevertATAllowed(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (scopeData.isBvUser()) {
            String fromPage = scopeData.getParamValue();
            String moName = request.getParameter("moName");
            if (moName == null || moName.equals("")) {
                return Boolean.FALSE;
            }
            if (fromPage != null && fromPage.equals("deviceLevel")) {
                return APIDBUtil.getInstance().isAuthorised(moName);
            } else {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * String.valueOf turns a null parameter into the string "null" for deviceName, so the NCM
     * branch tests getParamValue() directly for null. The add-device flow needs discoveryWrite
     * and, on OPM Plus, the OPM module.
     */
    public boolean isPingDeviceAuthorized(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = String.valueOf(scopeData.getParamValue());
        Map enabledModulesMap = UserUtil.getInstance().getEnabledModules(scopeData.getUserId());
        boolean isOPMEnabled= String.valueOf(enabledModulesMap.get("enableOPMModule")).equalsIgnoreCase("true") ? true:false;
        boolean isNCMEnabled= String.valueOf(enabledModulesMap.get("enableNCMModule")).equalsIgnoreCase("true") ? true:false;
        boolean fromAddDevice = Boolean.valueOf(request.getParameter("fromAddDevice"));
        if (fromAddDevice && ((NmsUtil.isOPMPLUS && !isOPMEnabled) || !((ITOMAAAUtil.checkUserPermission("discoveryWrite"))))) {
            return false;
        }
        // NCM products, and OPM editions where only NCM is enabled, use NCM's device ownership.
        // Any exception inside this block denies.
        if ((NmsUtil.isNCM || NmsUtil.isNCMEE) || ((NmsUtil.isOPM || NmsUtil.isOPMPLUS) && !isOPMEnabled && isNCMEnabled)) {
            try{
                    boolean isAdminServer = NCMUserMgmtUtil.getInstance().isAdminServer(APIUtil.getInstance().getUserId());
                    // A null parameter, meaning no specific device, or an admin server user
                    // passes; ncmRestricted users are refused before the MO lookup.
                    if ((scopeData.getParamValue() == null) || isAdminServer) {
                        return Boolean.TRUE;
                    } else if ((ITOMAAAUtil.checkUserPermission("ncmRestricted"))) {
                        return Boolean.FALSE;
                    }
                    Long moID = MODBUtil.getInstance().getMoID(deviceName);
                    if ((moID == null) || moID.equals("-1")) {
                        return Boolean.FALSE;
                    }
                    // Ownership is looked up by login ID, not user ID, and the device passes only
                    // if its MO ID is a key in the returned map.
                    HashMap moidMap = NCMUserMgmtUtil.getInstance().getMOIDsForUser(APIUtil.getInstance().getLoginId());
                    if ((moidMap != null) && !moidMap.isEmpty()){
                       if (moidMap.containsKey(moID)) {
                           return Boolean.TRUE;
                       }
                   }
                        return Boolean.FALSE;
            } catch(Exception e) {
                return Boolean.FALSE;
            }
        }
        if (NmsUtil.isMSPCentral) {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(deviceName);
            return checkAuthorized(devCache, scopeData.isAuthReqFromMSP());
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorised(deviceName);
        }
        return Boolean.TRUE;
    }

    /**
     * On OPM central, business-view users may use map entries for devices with a non-zero probe
     * ID. All other devices must be authorised for them.
     */
    public boolean checkDevAuthorisedInGMap(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (scopeData.isBvUser()) {
            if (NmsUtil.isOPMCentral && APIDBUtil.getInstance().getProbeId(scopeData.getParamValue()) != 0) {
                return true;
            }
            return APIDBUtil.getInstance().isAuthorised(scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }

    /**
     * On MSP or OPM central, only names whose probe ID is 0 are checked. OPM central just requires
     * the device to be in the cache, while MSP central requires checkAuthorized. Business-view
     * users must then also pass the device-list check, even after the central checks succeed.
     */
    public boolean isAuthorisedDeviceOrProbe(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception{
        if (NmsUtil.isMSPCentral || NmsUtil.isOPMCentral) {
            String deviceNameList = scopeData.getParamValue();
            for (String name : deviceNameList.split(",")){
                if (APIDBUtil.getInstance().getProbeId(name) == 0) { //ProbID is 0 : it`s not treated as a Probe device
                    DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(name);
                    if (NmsUtil.isOPMCentral) {
                        if (devCache == null) {
                            return Boolean.FALSE;
                        }
                    } else { // for MSPCentral
                        if (!checkAuthorized(devCache, scopeData.isAuthReqFromMSP())) {
                            return Boolean.FALSE;
                        }
                    }
                }
            }
        }

        if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedDevices(scopeData.getParamValue());
        }

        return true;
    }

    /**
     * Only filters ending in "_bv" name a business view; any other filter value passes unchecked.
     */
    public boolean isAuthorisedBVFilter(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String filter = scopeData.getParamValue();
        if (filter.endsWith("_bv")) {
            return isAuthorizedBV(scopeData, request, response);
        }
        return Boolean.TRUE;
    }

    /**
     * Unlike isAuthorisedMoID, this check applies the device-cache test to every MSP central
     * request and records probe details whenever the user is authorised.
     */
    public boolean isAuthorisedManagedObjectID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(Long.valueOf(scopeData.getParamValue()));
            return checkAuthorized(devCache);
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(), "moid");
        }
        return Boolean.TRUE;
    }

    /**
     * The value "all" skips the business-view device check.
     */
    public boolean isAuthorisedPNSDevices(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = scopeData.getParamValue();
        if (scopeData.isBvUser() && !"all".equals(deviceName)) {
            return APIDBUtil.getInstance().isAuthorisedDevices(scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }

    /**
     * For business-view maps, a central user's view is refused to everyone and business-view users
     * must be authorised for it. Other users then face the interface-group rule. Example: an
     * interface-group user asking for "Floor1_bview.netmap" passes the first test but is refused
     * below, since only "InventoryInterfaces" is open to them.
     */
    public boolean isAuthorisedMapName(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String mapName = scopeData.getParamValue();
        if (mapName.endsWith("_bview.netmap")) {
            if(BusinessViewUtil.getInstance().isCentralUserBV(mapName.replace("_bview.netmap","_bv"))){
                return false;
            }
            if (scopeData.isBvUser())
                return APIDBUtil.getInstance().isBVAuthorised(mapName);
        }
        if(GroupUserUtil.getInstance().isIntfGroupUser() && !"InventoryInterfaces".equals(scopeData.getParamValue()))
            return false;
        return Boolean.TRUE;
    }

    /**
     * Only interface-group users are restricted; they must be authorised for the named group.
     */
    public boolean isAuthorisedGroup(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        if (intfGrpLoginID != null) {
            String groupName = scopeData.getParamValue();
            return GroupUserUtil.getInstance().isAuthorisedIntfGroups(intfGrpLoginID,groupName);
        }
        return Boolean.TRUE;
    }

    /**
     * "Audit", in any case, bypasses validation. Any other reportID must be numeric and is
     * validated against the request by ReportDataUtil.
     */
    public boolean isAuthorizedReportId(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String reportId = request.getParameter("reportID");
        if (reportId.equalsIgnoreCase("Audit")) {
            return true;
        }
        return ReportDataUtil.getInstance().validateReportId(Long.valueOf(reportId), request);
    }

    /**
     * selectedColumns maps component IDs to arrays of column or monitor names for the module in
     * moduleId; the APM module skips all checks. Each component's names must belong to its allowed
     * set, and filters on selected columns are removed from the parsed filter JSON. Any remaining
     * filter must name a known column, and each group-by must name a selected column. The first
     * violation returns false.
     */
    public boolean isAuthorisedAdvancedReportColumn(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject selectedColumns = new JSONObject(request.getParameter("selectedColumns"));
        String moduleId = request.getParameter("moduleId");
        if (moduleId.equals(AdvReportsConstants.APM_MODULE_ID)) {
            return true;
        }
        if (selectedColumns == null || selectedColumns.equals("")) {
            return false;
        }
        if (moduleId == null || moduleId.equals("")) {
            return false;
        }
        String filtersData = request.getParameter("filtersData");
        JSONObject filterObject = null;
        if (filtersData != null && !filtersData.isEmpty()) {
            JSONObject filter = new JSONObject(filtersData);
            if (filter.keySet().contains("filters")) {
                filterObject = (JSONObject) filter.get("filters");
            }
        }
        for (String id : selectedColumns.keySet()) {
            if (id == null || id.equals("")) {
                return false;
            }
            // The cast requires every value in selectedColumns to be a JSONArray.
            List<String> monitorsList = APIUtil.getInstance().JSONArrayToList((JSONArray) selectedColumns.get(id));
            switch (id) {
                case AdvReportsConstants.PERFORMANCE_MONITORS_ID:
                    if (moduleId.equals(AdvReportsConstants.DEVICE_MODULE_ID.toString())) {
                        List<String> devicePerfMonitorList = DevicePackageHandler.getInstance().getGraphNames();
                        // Lowercases the list in place, so the filter matching below compares this
                        // component's filters with the lowercased names.
                        monitorsList.replaceAll(String::toLowerCase);
                        if (!devicePerfMonitorList.containsAll(monitorsList)) {
                            return false;
                        }
                    } else if (moduleId.equals(AdvReportsConstants.INTERFACE_MODULE_ID.toString())) {
                        // Interface performance monitors are validated against the names in the
                        // interface monitor map, without lowercasing.
                        Set interfacePerfMonitorList = AdvancedReportsUtil.interfaceMonitorsNamevsDisplayName.keySet();
                        if (!interfacePerfMonitorList.containsAll(monitorsList)) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                    break;
                case AdvReportsConstants.AVAILABILTY_MONITORS_ID:
                    if (AdvReportsConstants.MODULES_CONTAINS_AVAILABILITY_MONITORS.contains(moduleId)) {
                        List<String> availabilityMonitorList = new ArrayList<>(AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.keySet());
                        // Besides the map's availability monitors, "Packet_Loss", "ResponseTime"
                        // and "DownTimeHistory" are accepted.
                        List<String> addnlAvailabilitMonitorlist = new ArrayList<>(Arrays.asList("Packet_Loss", "ResponseTime"));
                        List<String> deviceDownTimeMonitorList = new ArrayList<>(Arrays.asList("DownTimeHistory"));
                        availabilityMonitorList.addAll(addnlAvailabilitMonitorlist);
                        availabilityMonitorList.addAll(deviceDownTimeMonitorList);
                        if (!availabilityMonitorList.containsAll(monitorsList)) {
                            return false;
                        }
                        break;
                    }
                    // modules without availability monitors are checked against their inventory columns
                default:
                    // moduleId and the component ID must be numeric, or Integer.parseInt throws.
                    Module module = AdvancedReportsDataStore.getInstance().getModuleData(Integer.parseInt(moduleId));
                    Component component = module.componentData.get(Integer.parseInt(id));
                    Set columnNameList = component.inventoryData.keySet();
                    if (!columnNameList.containsAll(monitorsList)) {
                        return false;
                    }
                    break;
            }
            // A filter on a column that is already selected is dropped from the live array in
            // filterObject. filterArray is a separate copy parsed from its text, so j keeps
            // walking the original positions while i counts removals. Example: filters [a,b,c]
            // with a and c selected: j=0 removes index 0, leaving [b,c] with i=1; j=2 removes
            // index 2-1=1, leaving [b].
            if (filterObject != null && filterObject.keySet().contains(id)) {
                JSONArray filterArray = new JSONArray(filterObject.get(id).toString());
                int size = filterArray.length();
                int i = 0;
                for (int j = 0; j < size; j++) {
                    JSONObject filters = (JSONObject) filterArray.get(j);
                    String filterColumnName = filters.get("columnName").toString();
                    if (filterColumnName != null && monitorsList.contains(filterColumnName)) {
                        ((JSONArray) filterObject.get(id)).remove(j - i);
                        i++;
                    }
                }
            }
        }
        // The filters left over refer to columns that were not selected and must still be valid. A
        // component's filters must use its inventory columns, and the availability component,
        // outside the alarm module, only allows "Availability". A component with no column set is
        // not checked.
        if (filterObject != null && !filterObject.isEmpty()) {
            Module module = AdvancedReportsDataStore.getInstance().getModuleData(Integer.parseInt(moduleId));
            for (String filterId : filterObject.keySet()) {
                JSONArray filterArray = (JSONArray) filterObject.get(filterId);
                if (filterArray != null && !filterArray.isEmpty()) {
                    Component component = module.componentData.get(Integer.parseInt(filterId));
                    Set columnNameList = null;
                    if (component != null) {
                        columnNameList = component.inventoryData.keySet();
                    } else if (AdvReportsConstants.AVAILABILTY_MONITORS_ID.equals(filterId) && !AdvReportsConstants.ALARM_MODULE_ID.equals(moduleId)) {
                        columnNameList = new HashSet<>();
                        columnNameList.add("Availability");
                    }
                    int size = filterArray.length();
                    for (int j = 0; j < size; j++) {
                        JSONObject filters = (JSONObject) filterArray.get(j);
                        String filterColumnName = filters.get("columnName").toString();
                        if (filterColumnName != null && columnNameList != null && !columnNameList.contains(filterColumnName)) {
                            return false;
                        }
                    }
                }
            }
        }
        // Guards on moduleId rather than groupBy, so any groupBy string present is parsed.
        String groupBy = request.getParameter("groupBy");
        if(groupBy != null && !moduleId.equals("")){
            JSONArray groupByArray = new JSONArray(groupBy);
            for(int i=0; i<groupByArray.length(); i++) {
                JSONObject dataMap = groupByArray.getJSONObject(i);
                String componentId = dataMap.get("id").toString();
                String columnName = dataMap.get("columnName").toString();
                // Grouping by performance monitors is refused, and by availability monitors except
                // in the alarm module.
                if(componentId.equals(AdvReportsConstants.PERFORMANCE_MONITORS_ID) || (componentId.equals(AdvReportsConstants.AVAILABILTY_MONITORS_ID) && !moduleId.equals(AdvReportsConstants.ALARM_MODULE_ID))) {
                    return false;
                }
                // The component must be a key in selectedColumns, or JSONObject.get throws
                // JSONException; the column must be one of the names selected there.
                List<String> monitorsList = APIUtil.getInstance().JSONArrayToList((JSONArray) selectedColumns.get(componentId));
                if(!monitorsList.contains(columnName)){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * On MSP central, other than RMM central, customer admins are refused.
     */
    public boolean isAuthorisedEdition(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception{
        if(NmsUtil.isMSPCentral && !NmsUtil.isRMMCentral && (ITOMAAAUtil.checkUserPermission("customerAdminAccess"))){
            return false;
        }
        return true;
    }

    /**
     * Requests flagged as coming from MSP are refused on MSP central. Business-view users are
     * checked by poll ID when monitorType is "monitor", and by interface ID for any other or
     * missing value.
     */
    public boolean isAuthorisedMonitorID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception{
        if(NmsUtil.isMSPCentral && scopeData.isAuthReqFromMSP()){
            return false;
        }else if(scopeData.isBvUser()){
            if ("monitor".equals(request.getParameter("monitorType"))) {
                return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(), "pollid");
            } else {
                return APIDBUtil.getInstance().isAuthorisedUsingID(scopeData.getParamValue(), "intfID");
            }
        }
        return true;
    }

    /**
     * Like isAuthorisedDevices, but a name missing from the device cache is retried as a datastore
     * and checked through its vCenter device, and an unknown datastore denies.
     */
    public boolean isAuthorisedDevicesOrDatastores(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (NmsUtil.isMSPCentral) {
            if (scopeData.isAuthReqFromMSP()) {
                return Boolean.FALSE;
            }
            String deviceNames = scopeData.getParamValue();
            boolean isUrl = true ;
            for(String devicename:deviceNames.split(",")){
                if(checkAuthorizedURL(devicename,scopeData.isAuthReqFromMSP())) {
                    isUrl &= true;
                } else {
                    isUrl &= false;
                }
            }
            if(isUrl){
                return true;
            }
            for (String deviceName : deviceNames.split(",")) {
                DeviceCache devCache = DeviceCacheHandler.getInstance().getDevice(deviceName);
                if (devCache == null) {
                    String parentDevice = VMwareUtil.getInstance().getVcNameForDsMoName(deviceName);
                    if (parentDevice == null) {
                        return false;
                    }
                    DeviceCache vmwareParentDevCache = DeviceCacheHandler.getInstance().getDevice(parentDevice);
                    if (!checkAuthorized(vmwareParentDevCache, scopeData.isAuthReqFromMSP())) {
                        return false;
                    }
                } else if(!checkAuthorized(devCache, scopeData.isAuthReqFromMSP())){
                    return false;
                }
            }
            return true;
        } else if (scopeData.isBvUser()) {
            return APIDBUtil.getInstance().isAuthorisedDevices(scopeData.getParamValue());
        }
        return Boolean.TRUE;
    }

    /**
     * The customer ID is compared as a string against the full list from OpmeeHandler, so "7" and
     * "07" do not match.
     */
    public boolean isAuthorisedCustomerID(ScopeValidationData scopeData, HttpServletRequest request, HttpServletResponse response) throws Exception{
        String customerID = scopeData.getParamValue();
        List<String> customerIDs = OpmeeHandler.getInstance().getAllCustomerIDs();
        if(customerIDs.contains(customerID)){
            return true;
        }
        return false;
    }
}
