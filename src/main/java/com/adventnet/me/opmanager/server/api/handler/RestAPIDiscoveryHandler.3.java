package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.api.DiscoveryApiUtil;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.discovery.ShallowDiscoveryUtil;
import com.adventnet.me.opmanager.server.ucs.UCSDiscovery;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OPMCommonTopoListener;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.netutils.fw.i18n.I18nUtil;
import com.adventnet.netutils.fw.util.OpmAddSwitchQue;
import com.adventnet.netutils.fw.util.SnmpUtil;
import com.adventnet.netutils.spm.SPMCsvModifyAction;
import com.adventnet.netutils.spm.util.SPMUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.IPv6UtilManager;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.nutanix.NutanixCredential;
import com.calvodex.opmanager.nutanix.NutanixCredentialUtil;
import com.calvodex.opmanager.nutanix.NutanixDiscoveryUtil;
import com.calvodex.opmanager.nutanix.NutanixRestAPIHandler;
import com.calvodex.opmanager.nutanix.NutanixStoreData;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryUtil;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;
import java.net.InetAddress;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class RestAPIDiscoveryHandler extends DefaultAPIHandler {

    /**
     * Adds a device from the REST API request: validates the request parameters, runs
     * discovery, and builds the response for the kind of device added.
     */
    @SuppressWarnings("unchecked")
    private int addDevice(APIRequestParams params, HttpServletRequest request, Properties auditProps) throws Exception {
        String deviceName = request.getParameter("deviceName");
        String netmask = request.getParameter("netmask");
        String credName = request.getParameter("credentialName");
        String deviceType = request.getParameter("type");
        String displayName = request.getParameter("displayName");
        String networkAddr = request.getParameter("networkAddress");
        String isOpUSPM = request.getParameter("isOpUSPM");
        // NCM hand-off is forced on when the running edition is NCM, whatever the request says. It
        // is kept as the string "true" or "false" because that is how it is passed on to
        // addDevicesToOtherModules.
        String addDeviceToNCM = (("true".equalsIgnoreCase(request.getParameter("addDeviceToNCM"))) || (NmsUtil.isNCM)) ? "true" : "false";
        // OpUtils hand-off is likewise forced on in an OpUtils installation. This flag also
        // decides below whether OpUtils parameters are copied from the request.
        String addDeviceToOpU = (("true".equalsIgnoreCase(request.getParameter("addDeviceToIPAM"))) || (NmsUtil.isOpUtils)) ? "true" : "false";
        // The time, the MOID placeholder and the operation id are filled in before any validation,
        // so even the earliest error return leaves a complete audit record.
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", -1);
        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice") + "");
        // deviceName is the only parameter that is mandatory up front. The others are optional or
        // defaulted further down.
        if (deviceName == null) {
            params.resp.prop.put("params", "deviceName");
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), new Object[]{"deviceName"}));
            auditProps.put("LEVEL", Integer.valueOf(1));
            return 5003;
        }
        // The request is rejected with 5007 when either check returns true. The "<>" and
        // "deviceName" values fill the placeholders of that error message.
        if (util.isHTMLContentPresent(deviceName) || util.isValidDeviceName(deviceName)) {
            params.resp.prop.put("param1", "<>");
            params.resp.prop.put("param2", "deviceName");
            return 5007;
        }
        
                MessageProvider msgProvider = MessageProvider.getInstance();
                String addVirtualType = request.getParameter("addType");
                String addDeviceType = request.getParameter("addDeviceType");
                // In Standard and Lite editions, virtualization and UCS additions are refused
                // before any network or database work. Standard gets 5500 and Lite gets 5800.
                if (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
                    // VMware and Xen types are matched case-sensitively here, while Hyper-V and
                    // Nutanix ignore case.
                    if ((addVirtualType != null) && ((addVirtualType.equals("addVMwareVC")) || (addVirtualType.equals("addVMwareESX")) || (addVirtualType.equals("addXen")) || (addVirtualType.equalsIgnoreCase("addHyperV")) || (addVirtualType.equalsIgnoreCase("addNutanix")))) {
                        if (NmsUtil.isOPMStandardEdition) {
                            return 5500;
                        }
                        if (NmsUtil.isOPMLiteEdition) {
                            return 5800;
                        }
                    }
                    if ((addDeviceType != null) && (!addDeviceType.equals("")) && (addDeviceType.equals("UCS"))) {
                        if (NmsUtil.isOPMStandardEdition) {
                            return 5500;
                        }
                        if (NmsUtil.isOPMLiteEdition) {
                            return 5800;
                        }
                    }
                }
                // This block is only for a single device. It drops any existing external-object
                // entries that match the device's address or DNS name so the device can be added
                // as a managed node. A failed lookup is printed and ignored, so name resolution
                // problems never stop the add at this point.
                try {
                    // The logical-group rule sets are refreshed into a static field before
                    // discovery starts, so devices added by this request are grouped by the
                    // current rules.
                    DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
                    if (!deviceName.contains(",")) {
                        InetAddress inetAddr = InetAddress.getByName(deviceName);
                        String ipAddr = inetAddr.getHostAddress();
                        String dnsName = inetAddr.getCanonicalHostName();
                        // A canonical name may come back fully qualified with a trailing dot. For
                        // example, "sw1.corp." becomes "sw1.corp", and is then lower-cased so it
                        // matches the stored external-object name.
                        if (dnsName.endsWith(".")) {
                            dnsName = dnsName.substring(0, dnsName.length() - 1);
                        }
                        dnsName = dnsName.toLowerCase();
                        List<String> exNodes = new ArrayList<String>();
                        exNodes.add(ipAddr);
                        exNodes.add(dnsName);
                        DiscoveryUtil.getInstance().deleteExternalObjectMO(exNodes, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean isNonSNMP = false;
                isNonSNMP = Boolean.valueOf(request.getParameter("isNonSNMP"));
                // A non-SNMP add skips netmask, credential, type and reachability handling
                // completely. It hands the raw request fields to RESTApiQueryUtil and returns
                // either 3002 or 5127.
                if (isNonSNMP) {
                    HashMap map = new HashMap();
                    map.put("UserName", APIUtil.getInstance().getUserName());
                    map.put("IPADDRESS", deviceName);
                    map.put("DEVICE_BEHAVIOUR", params.request.getParameter("DEVICE_BEHAVIOUR"));
                    map.put("SERIES", params.request.getParameter("SERIES"));
                    map.put("MODEL", params.request.getParameter("MODEL"));
                    map.put("COLUMNNAME1", params.request.getParameter("COLUMNNAME1"));
                    map.put("COLUMNNAME2", params.request.getParameter("COLUMNNAME2"));
                    // The license check is left to the callee except in the RMM edition, where it
                    // is switched off.
                    boolean handleLicenseCheck = !NmsUtil.isRMMEdition;
                    HashMap resultMap = (HashMap) RESTApiQueryUtil.getInstance().addDevice(map, handleLicenseCheck);
                    // The callee's result map must contain a Boolean "isSuccess". A missing key or
                    // a non-Boolean value throws here.
                    boolean flag = ((Boolean) resultMap.get("isSuccess")).booleanValue();
                    if (flag) {
                        params.resp.prop.put("deviceMap", resultMap);
                        params.resp.addDeviceResponse(params, request, params.response);
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        return 3002;
                    }
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), new Object[]{deviceName}));
                    auditProps.put("LEVEL", Integer.valueOf(1));
                    return 5127;
                }
                // For IPv6 the netmask parameter is ignored and derived from the device address
                // and the network address.
                boolean isIPv6Addr = IPv6UtilManager.getIpv6Util().isIpv6Address(deviceName);
                if (isIPv6Addr) {
                    // When no network address is given, the last group of the device address is
                    // replaced with 0. For example, "2001:db8::5" is cut at its last ':' to
                    // "2001:db8:" and becomes "2001:db8::0".
                    if (networkAddr == null) {
                        int index = deviceName.lastIndexOf(":");
                        networkAddr = deviceName.substring(0, index) + ":0";
                    }
                    if (networkAddr == null) {
                        params.resp.prop.put("params", "networkAddress");
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), new Object[]{"networkAddress"}));
                        auditProps.put("LEVEL", Integer.valueOf(1));
                        return 5003;
                    }
                    netmask = IPv6UtilManager.getIpv6Util().getNetMask(deviceName, networkAddr);
                    // The network address is validated only after the netmask has been derived
                    // from it, so an invalid address still reaches getNetMask before the 5009 is
                    // returned.
                    if (!IPv6UtilManager.getIpv6Util().isIpv6Address(networkAddr)) {
                        params.resp.prop.put("params", "networkAddress");
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), new Object[]{"networkAddress"}));
                        auditProps.put("LEVEL", Integer.valueOf(1));
                        return 5009;
                    }
                } else {
                    if (netmask != null) {
                        if (!netmask.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                            params.resp.prop.put("param", "netmask");
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parameterinvalidvalue"), new Object[]{"netmask"}));
                            auditProps.put("LEVEL", Integer.valueOf(1));
                            return 5009;
                        }
                    } else {
                        // When no netmask is given, IPv4 defaults to a /24 mask.
                        netmask = "255.255.255.0";
                    }
                }
                // This guarantees a non-null netmask for every path below, including a null result
                // from getNetMask on the IPv6 path.
                netmask = netmask == null ? "255.255.255.0" : netmask;
                StringBuilder sb = new StringBuilder();
                FillCredentialDetails credDetails = new FillCredentialDetails();
                HashMap selCredTypeMap = null;
                // Requested names that are not known credentials are dropped silently. Only when
                // none of them is known is the request rejected with 5126. For example, "a, b"
                // where only "a" exists builds "a," and continues with just "a".
                if (credName != null) {
                    List credList = Arrays.asList(credDetails.getAllCredentials());
                    String[] credArray = util.trimArray(credName.split(","));
                    for (String credentialName : credArray) {
                        if (credList.contains(credentialName)) {
                            sb.append(credentialName).append(",");
                        }
                    }
                    if (sb.toString().equals("")) {
                        params.resp.prop.put("credName", credName);
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.crednotexist"), new Object[]{credName}));
                        auditProps.put("LEVEL", Integer.valueOf(1));
                        return 5126;
                    }
                }
                // credNames stays null when no credentialName was sent. Every later consumer of
                // credNames receives null in that case.
                String[] credNames = null;
                if (!sb.toString().isEmpty()) {
                    credNames = util.trimArray(sb.toString().split(","));
                }
                // The selected credentials are grouped by type. The "vmware", "nutanix", "windows"
                // and "citrix" keys checked below come from this map.
                selCredTypeMap = credDetails.getCredentialsListByType(credNames);
                // The type is looked up even when it is null. The result is only inspected when a
                // type was actually requested.
                DataObject dataObj = dbUtil.getDeviceTypeDO(deviceType);
                if (deviceType != null) {
                    if (dataObj.isEmpty()) {
                        params.resp.prop.put("deviceType", deviceType);
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.categorynotexist"), new Object[]{deviceType}));
                        auditProps.put("LEVEL", Integer.valueOf(1));
                        return 5128;
                    }
                    // The caller's type value is replaced by the DEVICETYPE stored in the first
                    // DevicePackage row, so discovery always receives the stored spelling.
                    deviceType = dataObj.getFirstRow("DevicePackage").get("DEVICETYPE").toString();
                }

                // UCS devices bypass the generic discovery. The outcome is decided by exact
                // comparison with the strings UCSDiscovery returns, and any other string falls
                // through to 5127.
                if ((addDeviceType != null) && (!addDeviceType.equals("")) && (addDeviceType.equals("UCS"))) {
                    // The UCS discovery runs as the user who owns the request's apiKey.
                    Properties userProp = util.getUserDetailsForKey(request.getParameter("apiKey"));
                    String userID = userProp.getProperty("USERID");
                    UCSDiscovery ucsdis = new UCSDiscovery();
                    String resultStr = ucsdis.discover(deviceName, netmask, credNames, userID);
                    if (resultStr.equals("Device added successfully")) {
                        DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
                        Map deviceMap = new LinkedHashMap();
                        Row row = deviceDO.getRow("ManagedObject");
                        deviceMap.put("message", NmsUtil.GetString("webclient.admin.addnode.success.added"));
                        deviceMap.put("moid", row.get("MOID"));
                        deviceMap.put("deviceName", row.get("NAME"));
                        Row topoObjRow = deviceDO.getRow("TopoObject");
                        if (topoObjRow != null) {
                            deviceMap.put("deviceIp", topoObjRow.get("IPADDRESS"));
                        }
                        params.resp.prop.put("deviceMap", deviceMap);
                        params.resp.addDeviceResponse(params, request, params.response);
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        return 3002;
                    }
                    if (resultStr.equals("No UCS Credential present in OpManager")) {
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.discovery.nocredential.error"), new Object[]{addDeviceType}));
                        auditProps.put("LEVEL", Integer.valueOf(1));
                        return 5203;
                    }
                    // An already-known UCS node is audited at level 3, like the other "exists"
                    // cases, rather than as an error.
                    if (resultStr.equals("Node already exists in the database")) {
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        return 5123;
                    }
                    if (resultStr.equals("Unable to get device details")) {
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(1));
                        return 5127;
                    }
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), new Object[]{deviceName}));
                    auditProps.put("LEVEL", Integer.valueOf(1));
                    return 5127;
                }
                // A comma-separated list starts a discovery over all the listed names and returns
                // 7008 at once. The per-device IP validation and virtualization checks below do
                // not run for a list.
                if (deviceName.indexOf(",") != -1) {
                    List devicesList = Arrays.asList(deviceName.split(","));
                    NetworkDiscovery.getInstance().startDiscovery(null, null, devicesList, credNames, netmask, networkAddr, false, 0, false);
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.discoverdevice.initiated"), new Object[]{deviceName}));
                    auditProps.put("LEVEL", Integer.valueOf(3));
                    return 7008;
                }
                // The instance is fetched only for its side effect. isIPValid is then called
                // statically.
                OpmCommonUtil.getInstance();
                if (!OpmCommonUtil.isIPValid(deviceName)) {
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.invalidip"), new Object[]{deviceName}));
                    auditProps.put("LEVEL", Integer.valueOf(1));
                    return 5121;
                }
                // From here on, ipAddress is the resolved address, while deviceName stays as the
                // caller typed it.
                String ipAddress = WatchUtil.getIP(deviceName);
                // The netmask is placed into the audit properties so that validateIPForDiscovery
                // can read it. Any nonzero result is returned directly as the API code, with the
                // address echoed back in the response.
                auditProps.put("netmask", netmask);
                int validatedIPCode = DiscoveryUtil.getInstance().validateIPForDiscovery(ipAddress, auditProps);
                if (validatedIPCode != 0) {
                    params.resp.prop.put("deviceName", ipAddress);
                    return validatedIPCode;
                }
                // OpUtils parameters are taken from the request only when the OpUtils hand-off
                // flag is on.
                if("true".equalsIgnoreCase(addDeviceToOpU)) {
		    addOpUtilsParamstoMap(ipAddress, request);
		}
                // Each selected VMware credential is tried in order until one works. "VM-103" is
                // accepted the same as "SUCCESS". If every credential fails, the result is 5276,
                // before any discovery is done.
                if ((selCredTypeMap.containsKey("vmware")) && (addVirtualType != null) && (addVirtualType.indexOf("addVMware") != -1)) {
                    String vcResult = "FAILED";
                    List<VMwareCredInfo> credList = VMwareCredentialUtil.getVMwareCredList(credNames);
                    for (VMwareCredInfo credInfo : credList) {
                        VMwareCredentialUtil.getInstance();
                        vcResult = VMwareCredentialUtil.checkWebService(deviceName, credInfo, false, true);
                        if ((vcResult.equals("SUCCESS")) || (vcResult.equals("VM-103"))) {
                            break;
                        }
                    }
                    if ((!(vcResult.equals("SUCCESS"))) && (!(vcResult.equals("VM-103")))) {
                         return  5276;
                    }
                } else if((selCredTypeMap.containsKey("nutanix")) && (addVirtualType != null) && (addVirtualType.indexOf("addNutanix") != -1)) {
                   Map<String, String> result =  new HashMap<String, String>();
                   List<NutanixCredential>  credList = NutanixCredentialUtil.getInstance().getNutanixCredentialList(credNames);
                   for (NutanixCredential credInfo : credList) {
                       result = new NutanixDiscoveryUtil().testCredential(deviceName, credInfo , NutanixConstants.nutanix_CLUSTER, false);
                       if(result.get("Success").equals("true")){
                           break;
                       }
                   }
                   if(result.get("Success").equals("false")){
                       // A failure caused by an enabled proxy has its own code, 5284. Any other
                       // failure is reported as a credential error, 5282.
                       if(result.get("ErrorMsg") != null && result.get("ErrorMsg").equals(NutanixConstants.proxy_ENABLED)){
                           auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.nutanix.add.err.proxy"), new Object[]{deviceName}));
                           auditProps.put("LEVEL", Integer.valueOf(1));
                           return 5284;  
                       }
                       auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.nutanix.add.err.credential"), new Object[]{deviceName}));
                       auditProps.put("LEVEL", Integer.valueOf(1));
                       return 5282;   
                   } 
                }

                Map hyperVCredential = null;
                // This match is case-sensitive ("addHyperv"), unlike the edition gate above.
                // Hyper-V needs a Windows credential (5281) and a connectable host (5280).
                if ((addVirtualType != null) && (addVirtualType.indexOf("addHyperv") != -1)) {
                    if (!(selCredTypeMap.containsKey("windows"))) {
                        return 5281;
                    } else {
                        // The connectable credential found here is reused for the Hyper-V
                        // inventory after the device has been added.
                        hyperVCredential = HyperVDiscoveryUtil.getInstance().isHyperVConnectable(deviceName, credNames);
                        if (hyperVCredential.get("result").equals("false")) {
                            return 5280;
                        }
                    }
                }

                Discovery discovery = new Discovery();
                // An nmap-based probe of the single device gathers the properties used to create
                // it. An empty map means nothing answered.
                HashMap masterMap = discovery.performNmapDiscoveryForADevice(deviceName, netmask, networkAddr, credNames, isIPv6Addr, displayName, deviceType, true);
                String dnsName = deviceName;
                if (masterMap != null) {
                    String message = (String) masterMap.get("message");
                    if (message != null) {
                        OpManagerLogger.printLog(1, "Add device - deviceName : " + deviceName + " - message : " + message);
                        // An existing device is reported with its stored name in a 5123 error body
                        // that is written directly. When no stored name is returned, it is treated
                        // as stray entries (5135). If writing the body fails, the code 5123 is
                        // still returned.
                        if (message.equalsIgnoreCase("Device already exists")) {
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            try {
                                if (masterMap.get("moname") != null) {
                                    Map tempMap = new HashMap();
                                    Map returnMap = new HashMap();
                                    tempMap.put("code", 5123);
                                    tempMap.put("deviceName", masterMap.get("moname"));
                                    tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                                    returnMap.put("error", tempMap);
                                    params.resp.sendResponse(params.response, util.mapToJSON(returnMap));
                                } else {
                                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"), new Object[]{deviceName}));
                                    auditProps.put("LEVEL", Integer.valueOf(3));
                                    return 5135;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 5123;
                        }
                        // The address given turned out to be a subnet address, not a host, so it
                        // is rejected with 7006.
                        if ("IPAddress_As_Subnet".equals(message)) {
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.adddevice.networkip"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            return 7006;
                        }
                    }
                    // DNSName is removed from the map before the map is handed to addDevice below,
                    // so that call never sees it. If the name is missing or empty, the typed
                    // device name is used instead.
                    dnsName = (String) masterMap.remove("DNSName");
                    dnsName = (dnsName != null) && (!dnsName.isEmpty()) ? dnsName : deviceName;
                }

                // Only sessions marked as API clients get 7000 with the device name echoed back.
                // Other callers get 5124 for the same unreachable condition.
                boolean isApiclient = request.getSession().getAttribute("isAPIClient") == null ? false : ((Boolean) request.getSession().getAttribute("isAPIClient")).booleanValue();
                if (masterMap.isEmpty()) {
                    if (isApiclient) {
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        params.resp.prop.put("deviceName", deviceName);
                        return 7000;
                    }
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), new Object[]{deviceName}));
                    auditProps.put("LEVEL", Integer.valueOf(3));
                    return 5124;
                }
                long rangeID = discovery.getNetworkID();
                Properties addDevUserProps = new Properties();
                // addDevUserProps is both an input and an output. addDevice can write
                // isMOName_Conflict and conflictedMOName into it, and these are read back right
                // after the call.
                addDevUserProps.setProperty("isAddDevice", "true");
                Properties respProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, credNames, rangeID, addDevUserProps);
                String resStr = respProp.get("result").toString().trim();
                // The timeout flag is used only later, when the add was reported as successful but
                // the device cannot be found in the database.
                boolean isTimeOut_AddDev = Boolean.parseBoolean(respProp.getProperty("isTimeOut_AddDev", "false"));
                boolean newDevAdded = Boolean.FALSE.booleanValue();
                Long newMoid = null;
                String newMOName = null;
                String newDeviceIp = null;
                String newDNSName = null;
                OpManagerLogger.printLog(1, "Add device - deviceName: " + deviceName + " - Output: " + resStr);
                // A name conflict wins over every result string. The error body naming the
                // conflicting device is sent here, and 5123 is returned.
                boolean isMOName_Conflict = Boolean.parseBoolean(addDevUserProps.getProperty("isMOName_Conflict", "false"));
                if (isMOName_Conflict) {
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), new Object[]{deviceName}));
                    auditProps.put("LEVEL", Integer.valueOf(3));
                    Map tempMap = new HashMap();
                    Map returnMap = new HashMap();
                    tempMap.put("code", 5123); 
                    tempMap.put("deviceName", addDevUserProps.getProperty("conflictedMOName"));
                    tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                    returnMap.put("error", tempMap);
                    params.resp.sendResponse(params.response, util.mapToJSON(returnMap));
                    return 5123;
                }

                // A device that was added is removed from the unapproved or ignored
                // shallow-discovery lists, matched by either its address or its DNS name. The
                // discovery report is updated for whichever list held it.
                if (resStr.contains("Device added successfully.")) {
                    List<String> unapprovedDevices = ShallowDiscoveryUtil.getInstance().getAllUnapprovedDevices();
                    List<String> ignoredDevices = ShallowDiscoveryUtil.getInstance().getAllIgnoredDevices();
                    ShallowDiscoveryUtil shallowUtil = ShallowDiscoveryUtil.getInstance();
                    List deviceList = new ArrayList();
                    deviceList.add(ipAddress);
                    deviceList.add(dnsName);
                    if ((unapprovedDevices.contains(ipAddress)) || (unapprovedDevices.contains(dnsName))) {
                        shallowUtil.removeFromUnApprovedDevices(deviceList);
                        ShallowDiscoveryUtil.getInstance().updateNetworkDiscoveryReports("ADD", "Device Added Successfully",  deviceList);
                    } else if ((ignoredDevices.contains(ipAddress)) || (ignoredDevices.contains(dnsName))) {
                        shallowUtil.removeFromIgnoredDevices(deviceList);
                        ShallowDiscoveryUtil.getInstance().updateNetworkDiscoveryReports("ADD", "Device Added Successfully",  deviceList, true);
                    }

                }

                // "Already exists" ends the request with an error unless the call came from the
                // OpUtils switch-port path. There, the existing node is added to OpUtils instead.
                if (resStr.equals("Node already exists in the database")) {
                    if ((isOpUSPM == null) || (!(isOpUSPM.equalsIgnoreCase("true")))) {
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        if (respProp.getProperty("moname") != null) {
                            try {
                                Map returnMap = new HashMap();
                                Map tempMap = new HashMap();
                                tempMap.put("deviceName", respProp.getProperty("moname"));
                                tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                                tempMap.put("code", 5123);
                                returnMap.put("error", tempMap);
                                params.resp.sendResponse(params.response, util.mapToJSON(returnMap));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return 5123;
                        } else {
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            return 5135;
                        }
                    } else {
                        OpManagerLogger.printLog(1, deviceName + " || ManagedObject is present");
                        DataObject deviceDO = dbUtil.getDeviceDO(deviceName);
                        // The existing node is looked up first by the typed name, then by the
                        // resolved host name, and then by the resolved address. The first lookup
                        // that returns a ManagedObject row wins.
                        if ((deviceDO == null) || (deviceDO.size("ManagedObject") < 1)) {
                            String tempDeviceName = InetAddress.getByName(deviceName).getHostName();
                            OpManagerLogger.printLog(1, "Add device - deviceName: " + tempDeviceName + " || Going to get by name");
                            deviceDO = dbUtil.getDeviceDO(tempDeviceName);
                            if ((deviceDO == null) || (deviceDO.size("ManagedObject") < 1)) {
                                tempDeviceName = InetAddress.getByName(deviceName).getHostAddress();
                                OpManagerLogger.printLog(1, "Add device - deviceName: " + tempDeviceName + " || Going to get by address");
                                deviceDO = dbUtil.getDeviceDO(tempDeviceName);
                            }
                        }
                        if ((deviceDO != null) && (deviceDO.size("ManagedObject") > 0)) {
                            OpManagerLogger.printLog(1, "Add device - deviceName: " + deviceName + " || Got ManagedObject :: Going to add device in OpUtils");
                            Row moRow = deviceDO.getRow("ManagedObject");
                            Long moId = (Long) moRow.get("MOID");
                            // From here on, deviceName is the stored ManagedObject name, not the
                            // caller's input.
                            deviceName = (String) moRow.get("NAME");
                            Row topoObjRow = deviceDO.getRow("TopoObject");
                            String deviceipAddress = null;
                            if (topoObjRow != null) {
                                deviceipAddress = String.valueOf(topoObjRow.get("IPADDRESS"));
                            }
                            
                            //Check for OPUTILS_LICENSE
                            if(OpUtilsLicenseManager.isSPMLicenceExceeded()){
                                String result = I18nUtil.getMsg("opu.spm.LINCESE_LIMIT_EXCEED", new Object[]{SPMUtil.getNoOfPorts(), SPMUtil.addedPortCount(), I18nUtil.getGenPropI18nValue("oputils_sales_email")});
                                OpManagerLogger.printLog(1, "Error While adding device :: " + result);
                                params.resp.sendResponse(params.response, params.resp.getErrorResponse(5127, result));
                                return 5127;
                            }
                            
                            
                            // A switch already in OpUtils sends a body built for 5123, but the
                            // method returns 5127.
                            if (SPMUtil.isExist(deviceipAddress, deviceName)) {
                                OpManagerLogger.printLog(1, "Error While adding device :: " + getResponseData(params.resp, 5123));
                                params.resp.sendResponse(params.response, getResponseData(params.resp, 5123));
                                return 5127;
                            }

                            String deviceCredential = null;
                            //Test each selected credential with a plain SNMP check
                            for (String credentialNameTemp : credNames) {
                                CredentialTest credentialTest = new CredentialTest();
                                String result = credentialTest.checkSnmp(deviceName, credentialNameTemp);
                                if (result != null && result.equalsIgnoreCase("true")) {
                                    deviceCredential = credentialNameTemp;
                                    OpManagerLogger.printLog(1, "Device Credential (" + deviceCredential + ") success for the device " + deviceName);
                                    break;
                                }
                            }
                            if (deviceCredential == null) {
                                //Test the credentials again with the configured retries
                                OpManagerLogger.printLog(1, "Going to Test Credential with configured Configured Retries, Since Selected SNMP Credentials not passed for the device " + deviceName);
                                for (String credentialNameTemp : credNames) {
                                    CredentialTest credentialTest = new CredentialTest();
                                    String result = credentialTest.checkSnmpWithRetries(deviceName, credentialNameTemp).getProperty("result");
                                    if (result != null && result.equalsIgnoreCase("true")) {
                                        deviceCredential = credentialNameTemp;
                                        OpManagerLogger.printLog(1, "WITH SNMP RETRIES :::" + " Device Credential (" + deviceCredential + ") success for the device " + deviceName);
                                        break;
                                    }
                                }
                            }

                            OpManagerLogger.printLog(1, "Add device (" + deviceName + ") in SPM Module :::  " + (NmsUtil.isOpUtils ? "<== OpUtils Standalone Installation ==>" : " <== OpManager Installation ==>"));
                            OpManagerLogger.printLog(1, "SELECTED CREDENTIALS ::: " + (deviceCredential == null ? " SNMP validation FAILED for selected credentials for this device" : "Device Credential after SNMP Validation(OPM CredentialTest) :: " + deviceCredential));

                            // With no working credential, an OpUtils standalone install deletes
                            // the node it just matched so that no managed object is left without a
                            // switch entry. A deleteObject result of 2 is treated as success.
                            if (deviceCredential == null) {
                                if (NmsUtil.isOpUtils) {
                                    Properties userProps = (Properties) APIThreadLocal.get();
                                    String userId = userProps.getProperty("USERID");
                                    DiscoverySettingsApi.getHandle();
                                    int errCode = DiscoverySettingsApi.deleteObject(userId, deviceName);
                                    if (errCode == 2) {
                                        OpManagerLogger.printLog(1, "Success :: Going to delete entry in ManagedObject, Since device is not added in OpUtils");
                                    } else {
                                        OpManagerLogger.printLog(1, "Oops!! Failure :: Unable to delete entry in ManagedObject");
                                    }
                                }
                                // The SNMP failure body is written directly and 5127 is returned,
                                // whether or not the delete succeeded.
                                params.resp.sendResponse(params.response, params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.ql.NO_RESPONSE_SNMP")));
                                return 5127;
                            }

                            if (deviceCredential != null) {
                                HashMap opuCredMap = new HashMap();
                                DataObject snmpCredDO = CredentialsUtil.getInstance().getSnmpCredentialDO(deviceCredential);
                                if (!snmpCredDO.isEmpty()) {
                                    Row snmpRow;
                                    // A v3 row takes precedence over a v1/v2c row for the same
                                    // credential. If the credential DO is empty, the switch is
                                    // queued without any SNMP fields.
                                    if ((snmpRow = snmpCredDO.getRow("SNMPV3CREDENTIALDETAILS")) != null) {
                                        opuCredMap.put("snmpVersion", "v3");
                                        opuCredMap.put("username", (String) snmpRow.get("USERNAME"));
                                        opuCredMap.put("coname", (String) snmpRow.get("CONTEXTNAME"));
                                        opuCredMap.put("authID", (String) snmpRow.get("AUTHPROTOCOL"));
                                        opuCredMap.put("authPassID", (String) snmpRow.get("AUTHPASSWORD"));
                                        opuCredMap.put("privID", (String) snmpRow.get("PRIVPROTOCOL"));
                                        opuCredMap.put("privPassID", (String) snmpRow.get("PRIVPASSWORD"));

                                        SPMCsvModifyAction spmCsv = new SPMCsvModifyAction();
                                        Hashtable snmpV3Credentials = spmCsv.getSnmpV3Settings(opuCredMap, deviceName);

                                        // The v3 switch check reads its port from the credential
                                        // row. The numbers 3 and 5 are passed in the opposite
                                        // order to the v1/v2c calls below.
                                        if (!SnmpUtil.getIsSwitch(Integer.parseInt("" + snmpRow.get("PORT")), 3, 5, snmpV3Credentials)) {
                                            OpManagerLogger.printLog(1, "Trying to add v3 device in OpUtils and ended up with Not a Switch Error while validating given ip");
                                            params.resp.sendResponse(params.response, params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.errorcode.NOT_A_SWITCH")));
                                            return 5127;
                                        }
                                    } else if ((snmpRow = snmpCredDO.getRow("SnmpCredentialDetails")) != null) {
                                        opuCredMap.put("snmpVersion", "v1");
                                        opuCredMap.put("readCommunity", (String) snmpRow.get("READCOMMUNITY"));
                                        opuCredMap.put("writeCommunity", (String) snmpRow.get("WRITECOMMUNITY"));

                                        // A community credential must pass the switch check with
                                        // both version 2 and version 1. Failing either one returns
                                        // "not a switch".
                                        boolean isSwitch = SnmpUtil.getIsSwitch(deviceName, "" + opuCredMap.get("readCommunity"), Integer.parseInt("" + snmpRow.get("PORT")), 5, 3, 2);

                                        if (!isSwitch) {
                                            OpManagerLogger.printLog(1, "Trying to add v2c device in OpUtils and ended up with Not a Switch Error while validating given ip");
                                            params.resp.sendResponse(params.response, params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.errorcode.NOT_A_SWITCH")));
                                            return 5127;
                                        }
                                        
                                        isSwitch = SnmpUtil.getIsSwitch(deviceName, "" + opuCredMap.get("readCommunity"), Integer.parseInt("" + snmpRow.get("PORT")), 5, 3, 1);
                                        
                                        if (!isSwitch) {
                                            OpManagerLogger.printLog(1, "Trying to add v1 device in OpUtils and ended up with Not a Switch Error while validating given ip");
                                            params.resp.sendResponse(params.response, params.resp.getErrorResponse(5127, I18nUtil.getMsg("opu.errorcode.NOT_A_SWITCH")));
                                            return 5127;
                                        }
                                    }
                                }
                                opuCredMap.put("switchName", deviceName);
                                opuCredMap.put("ipAddress", deviceipAddress);
                                opuCredMap.put("isOpUSPM", isOpUSPM);
                                opuCredMap.put("moId", moId);
                                // The switch is only queued here. The response says the add is in
                                // progress, and success is audited before OpUtils has processed
                                // the queue entry.
                                OpmAddSwitchQue.getInstance().addSwitchInQue(opuCredMap);
                                HashMap map = new HashMap();
                                Row row = deviceDO.getRow("ManagedObject");
                                map.put("message", I18nUtil.getMsg("opu.api.ADD_SWITCH_IN_PROGRESS"));
                                map.put("deviceName", deviceName);
                                map.put("moid", row.get("MOID"));
                                map.put("deviceIp", deviceipAddress);
                                params.resp.prop.put("deviceMap", map);
                                params.resp.addDeviceResponse(params, request, params.response);
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[]{deviceName}));
                                auditProps.put("LEVEL", Integer.valueOf(3));
                                return 3002;
                            }
                        } else {
                            OpManagerLogger.printLog(1, "Add device - deviceName: " + deviceName + " in OpUtils failed");
                        }
                    }
                } else {
                    // Apart from the OpUtils path, the outcome of addDevice is read from its
                    // result string. Only the last check accepts any text that contains both
                    // "successfully" and "added".
                    if (resStr.indexOf("not reachable") != -1) {
                        if (isApiclient) {
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            params.resp.prop.put("deviceName", deviceName);
                            return 7000;
                        }
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        return 5124;
                    }
                    if (resStr.equals("IP Address does not exist")) {
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notexist"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        return 5125;
                    }
                    // The license message from addDevice is passed through to the response
                    // unchanged.
                    if (resStr.equals("LicenseCountExecceed")) {
                        String resStrMsg = respProp.get("resultMsg").toString().trim();
                        params.resp.prop.put("resultMsg", resStrMsg);
                        return 5274;
                    }
                    if ((resStr.indexOf("successfully") != -1) && (resStr.indexOf("added") != -1)) {
                        try {
                            // The name is resolved to an address before the lookup. If resolution
                            // fails, the typed name is used as it is.
                            deviceName = InetAddress.getByName(deviceName).getHostAddress();
                        } catch (Exception ex) {
                            OpManagerLogger.printErr(1, "REST API :: ADD DEVICE : Unable to resolve deviceName : ", ex);
                        }
                        DataObject deviceDO = dbUtil.getDeviceDO(deviceName, true);
                        // The add was reported as successful but no row exists. This is reported
                        // as 7007 when addDevice flagged a timeout, and as 5127 otherwise.
                        if (deviceDO.isEmpty()) {
                            if (isTimeOut_AddDev) {
                                OpManagerLogger.printErr(1, "Add device - deviceName : " + deviceName + " >>> Timeout Occured >>> resStr : " + resStr, null);
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.adddevice.timeout"), new Object[]{deviceName}));
                                auditProps.put("LEVEL", Integer.valueOf(1));
                                return 7007;
                            } else {
                                OpManagerLogger.printErr(1, "Add device - deviceName: " + deviceName + " - Failed :: resStr" + resStr, null);
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), new Object[]{deviceName}));
                                auditProps.put("LEVEL", Integer.valueOf(1));
                                return 5127;
                            }
                        } else {
                            Row row = deviceDO.getRow("ManagedObject");
                            // newDevAdded is set only here. Every other path that reaches the
                            // check below ends with 5127.
                            newDevAdded = Boolean.TRUE.booleanValue();
                            newMoid = (Long) row.get("MOID");
                            newMOName = (String) row.get("NAME");
                            // The DNS name comes from the Node row linked to this ManagedObject.
                            // It stays null when there is no such row.
                            Row nodeRow = deviceDO.getRow("Node", row);
                            if (nodeRow != null) {
                                newDNSName = (String) nodeRow.get("DNSNAME");
                            }
                            Row topoObjRow = deviceDO.getRow("TopoObject");
                            if (topoObjRow != null) {
                                newDeviceIp = String.valueOf(topoObjRow.get("IPADDRESS"));
                            }
                        }
                    }
                }

                // A new device with a DNS name goes on to the virtualization-specific follow-up.
                // Exactly one branch below writes the response and returns 3002.
                if ((newDevAdded) && (!newDNSName.isEmpty())) {
                    Map viDeviceMap = new LinkedHashMap();
                    if ((selCredTypeMap.containsKey("vmware")) && (addVirtualType != null) && (addVirtualType.indexOf("addVMware") != -1)) {
                        DiscoveryApiUtil discUtil = new DiscoveryApiUtil();
                        String discoveryVType = null;
                        // Only "addVMwareVC" and "addVMwareESX" map to an inventory type. Any
                        // other "addVMware…" value passes null.
                        if (addVirtualType.equals("addVMwareVC")) {
                            discoveryVType = "VMware-vCenter";
                        } else if (addVirtualType.equals("addVMwareESX")) {
                            discoveryVType = "VMware-Host";
                        }
                        Map inventoryDetails = discUtil.getVMwareInventoryDevices(newDNSName, newMOName, credNames, discoveryVType);
                        // Inventory errors still return 3002, because the device itself was added.
                        // The error text is carried in the device map and in the audit record.
                        if ((inventoryDetails != null) && (inventoryDetails.get("ErrorMessage") == null)) {
                            viDeviceMap.put("clusters", inventoryDetails.get("entitydetails"));
                            viDeviceMap.put("cluster_first_node", inventoryDetails.get("cluster_first_node"));
                            viDeviceMap.put("host_first_node", inventoryDetails.get("host_first_node"));
                            viDeviceMap.put("moid", newMoid);
                            viDeviceMap.put("deviceName", newMOName);
                            params.resp.prop.put("deviceMap", viDeviceMap);
                            params.resp.addDeviceResponse(params, request, params.response);
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.vmware.add.progress"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            // After a successful add, the "no VMware configured" hints are hidden,
                            // and the same is done in the error branch.
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VMWARE");
                            msgProvider.hideMessageForAction("VMWAREEVENTS_NO_VCENTER");
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
                            return 3002;
                        } else {
                            viDeviceMap.put("message", inventoryDetails.get("ErrorMessage"));
                            viDeviceMap.put("moid", newMoid);
                            viDeviceMap.put("deviceName", newMOName);
                            auditProps.put("DESCRIPTION", inventoryDetails.get("ErrorMessage"));
                            auditProps.put("LEVEL", Integer.valueOf(1));
                            params.resp.prop.put("deviceMap", viDeviceMap);
                            params.resp.addDeviceResponse(params, request, params.response);
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VMWARE");
                            msgProvider.hideMessageForAction("VMWAREEVENTS_NO_VCENTER");
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
                            return 3002;
                        }
                    }else if ((selCredTypeMap.containsKey("nutanix")) && (addVirtualType != null) && (addVirtualType.contains("addNutanix"))) {
                        Map discoverDetails =  new NutanixDiscoveryUtil().getDiscoverableEntities(newMOName, NutanixConstants.nutanix_CLUSTER, credNames, false);
                        HashMap nxInventory = new HashMap();
                        // The inventory is used only when there is no error message and
                        // entityProps is present. Any other result is reported through the error
                        // branch.
                        if ((discoverDetails != null) && (discoverDetails.get("ErrorMessage") == null) && discoverDetails.get("entityProps") != null) {
                            Map inventoryDetails = (Map) discoverDetails.get("entityProps");
                            nxInventory.put("clusters", inventoryDetails.get("clusters"));
                            nxInventory.put("host_first_node", inventoryDetails.get("host_first_node"));
                            nxInventory.put("cluster_first_node", inventoryDetails.get("cluster_first_node"));
                            nxInventory.put("containsPoweredOffVms", inventoryDetails.get("containsPoweredOffVms"));
                            nxInventory.put("deviceName", newMOName);
                            nxInventory.put("moid", newMoid);
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.nutanix.add.progress"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(1));
                            params.resp.prop.put("deviceMap", nxInventory);
                            params.resp.addDeviceResponse(params, request, params.response);
                            // The first cluster record for the new device is stored with the
                            // current time, update interval 2, and the credential that discovery
                            // found.
                            Properties clusterProps = (Properties) NutanixRestAPIHandler.getInstance().getClusterProps(newMOName).get(0);
                            clusterProps.put("lastUpdatedTime", new Timestamp(System.currentTimeMillis()));
                            clusterProps.put("updateInterval", 2);
                            clusterProps.put("moid", newMoid);
                            clusterProps.put("moName", newMOName);
                            clusterProps.put("nxCredential", (NutanixCredential)discoverDetails.get("credentail"));
                            new NutanixStoreData().storeClusterData(clusterProps);
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_NUTANIX");
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
                            return 3002;
                        } else {
                            nxInventory.put("message", discoverDetails.get("ErrorMessage"));
                            nxInventory.put("moid", newMoid);
                            nxInventory.put("deviceName", newMOName);
                            auditProps.put("DESCRIPTION", discoverDetails.get("ErrorMessage"));
                            auditProps.put("LEVEL", Integer.valueOf(1));
                            params.resp.prop.put("deviceMap", nxInventory);
                            params.resp.addDeviceResponse(params, request, params.response);
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_NUTANIX");
                            msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
                            return 3002;
                        }

                    }else {
                        // The message is a fallback that later steps overwrite. A Xen credential
                        // that works sends the inventory-started message; one that fails leaves
                        // the Xen failure message.
                        viDeviceMap.put("message", NmsUtil.GetString("webclient.virtual.xen.nocred"));
                        if (selCredTypeMap.containsKey("citrix")) {
                            Properties xenStatusProp = VMManagerDiscoveryUtil.checkForXenDiscovery(newMOName, newDNSName, credNames, 1);
                            String xenStatus = xenStatusProp.getProperty("success");
                            if ((xenStatus != null) && (xenStatus.equals("true"))) {
                                viDeviceMap.put("moid", newMoid);
                                viDeviceMap.put("deviceName", newMOName);
                                viDeviceMap.put("message", MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.discovery.inventory.started"), new Object[]{deviceName}));
                                params.resp.prop.put("deviceMap", viDeviceMap);
                                params.resp.addDeviceResponse(params, request, params.response);
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.discovery.inventory.started"), new Object[]{deviceName}));
                                auditProps.put("LEVEL", Integer.valueOf(3));
                                msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_XEN");
                                msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
                                return 3002;
                            } else {
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.virtual.xen.discovery.failed"), new Object[]{deviceName}));
                                auditProps.put("LEVEL", Integer.valueOf(1));
                                viDeviceMap.put("message", NmsUtil.GetString("webclient.virtual.xen.discovery.failed"));
                            }
                        }
                        // An explicit Xen request with no usable credential still returns 3002,
                        // carrying the fallback message.
                        if ((addVirtualType != null) && (addVirtualType.equals("addXen"))) {
                            viDeviceMap.put("moid", newMoid);
                            viDeviceMap.put("deviceName", newMOName);
                            params.resp.prop.put("deviceMap", viDeviceMap);
                            params.resp.addDeviceResponse(params, request, params.response);
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            return 3002;
                        }

                        // From here on, the fallback message is the Hyper-V "no credential"
                        // message, which is replaced below on success or by an inventory error.
                        viDeviceMap.put("message", NmsUtil.GetString("webclient.virtual.hyperv.nocred"));
                        // The Hyper-V inventory is fetched only outside Standard and Lite
                        // editions, using the credential confirmed as connectable before
                        // discovery.
                        if ((selCredTypeMap.containsKey("windows")) && (addVirtualType != null) && (addVirtualType.equals("addHyperv")) && !(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition)) {
                            Map inventoryMap = HyperVDiscoveryUtil.getInstance().getHyperVInventoryDetails(newDNSName, newMOName, hyperVCredential);
                            // A null inventory falls through to the plain Hyper-V response, which
                            // still carries the "no credential" message.
                            if (inventoryMap != null) {
                                if (inventoryMap.get("ErrorMessage") == null) {
                                    viDeviceMap.put("moid", newMoid);
                                    viDeviceMap.put("deviceName", newMOName);
                                    viDeviceMap.put("hostName", inventoryMap.get("hostName"));
                                    viDeviceMap.put("vmList", inventoryMap.get("vmList"));
                                    viDeviceMap.put("vmSelectedList", inventoryMap.get("vmSelectedList"));
                                    viDeviceMap.put("scanInterval", inventoryMap.get("scanInterval"));
                                    viDeviceMap.put("autoVMDiscovery", inventoryMap.get("autoVMDiscovery"));
                                    viDeviceMap.remove("message");
                                    params.resp.prop.put("deviceMap", viDeviceMap);
                                    params.resp.addDeviceResponse(params, request, params.response);
                                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.hyperv.add.progress"), new Object[]{deviceName}));
                                    auditProps.put("LEVEL", Integer.valueOf(3));
                                    msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_HYPERV");
                                    msgProvider.hideMessageForAction("VIRTUALIZATION_TAB_VIRTUALSERVERS");
                                    return 3002;
                                } else {
                                    viDeviceMap.put("message", inventoryMap.get("ErrorMessage"));
                                    viDeviceMap.put("moid", newMoid);
                                    viDeviceMap.put("deviceName", newMOName);
                                    auditProps.put("DESCRIPTION", inventoryMap.get("ErrorMessage"));
                                    auditProps.put("LEVEL", Integer.valueOf(1));
                                    params.resp.prop.put("deviceMap", viDeviceMap);
                                    params.resp.addDeviceResponse(params, request, params.response);
                                    return 3002;
                                }
                            }
                        }
                        if ((addVirtualType != null) && (addVirtualType.equals("addHyperv"))) {
                            viDeviceMap.put("moid", newMoid);
                            viDeviceMap.put("deviceName", newMOName);
                            params.resp.prop.put("deviceMap", viDeviceMap);
                            params.resp.addDeviceResponse(params, request, params.response);
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            return 3002;
                        }
                        else if (NmsUtil.isVMManagerPlus) {
                            viDeviceMap.put("moid", newMoid);
                            viDeviceMap.put("deviceName", newMOName);
                            viDeviceMap.put("message", NmsUtil.GetString("webclient.virtual.discovery.failed"));
                            params.resp.addDeviceResponse(params, request, params.response);
                            params.resp.prop.put("deviceMap", viDeviceMap);
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[]{deviceName}));
                            auditProps.put("LEVEL", Integer.valueOf(3));
                            return 3002;
                        }
                        // A plain device add overwrites any virtualization fallback message with
                        // the standard success text before the response is sent.
                        viDeviceMap.put("message", NmsUtil.GetString("webclient.admin.addnode.success.added"));
                        viDeviceMap.put("moid", newMoid);
                        viDeviceMap.put("deviceName", newMOName);
                        viDeviceMap.put("deviceIp", newDeviceIp);
                        params.resp.prop.put("deviceMap", viDeviceMap);
                        params.resp.addDeviceResponse(params, request, params.response);
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"), new Object[]{deviceName}));
                        auditProps.put("LEVEL", Integer.valueOf(3));
                        // Only the plain-device path hands the new node to the NCM and OpUtils
                        // modules. It does so through the topology API, using the flags computed
                        // at the start, and only when that API is available.
                        TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
                        if (api != null) {
                            ManagedObject mo = api.getByName(newMOName);
                            OpManagerLogger.printErr(1, "Add device : " + newMOName + " for NCM is : " + addDeviceToNCM + " add device for OpUtils is :: " + addDeviceToOpU, null);
                            OPMCommonTopoListener.getInstance().addDevicesToOtherModules(mo, addDeviceToNCM, addDeviceToOpU);
                        }
                        return 3002;
                    }
                } else {
                    // Any result that neither returned earlier nor produced a new device with a
                    // DNS name ends here as 5127.
                    OpManagerLogger.printErr(1, "Add device - deviceName: " + deviceName + " - Failed ", null);
                    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"), new Object[]{deviceName}));
                    auditProps.put("LEVEL", Integer.valueOf(1));
                    return 5127;
                }
}

}
