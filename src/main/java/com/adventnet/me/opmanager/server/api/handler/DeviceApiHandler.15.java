package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataPollHandler;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.api.MerakiAPIUtil;
import com.adventnet.me.opmanager.wireless.api.WLCAPIUtil;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.me.opmanager.wireless.meraki.discovery.MerakiTopoUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoDB;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.OpManagerPing;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.ipmi.IPMIDiscoveryHandler;
import com.calvodex.opmanager.ipmi.IPMIDiscoveryUtil;
import com.calvodex.opmanager.ipmi.IPMIUtil;
import com.calvodex.opmanager.server.sdn.ACIDiscoveryHandler;
import com.calvodex.opmanager.server.sdn.ACIUtil;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryUtil;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryHandler;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the device rediscovery API call. Every outcome is sent through params.resp: errors use
 * code 5000, and a missing required parameter uses 5003.
 */
public class DeviceApiHandler extends DefaultAPIHandler {
    private Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * rediscoverDevice
     * rediscovers the device by its name
     * <p/>
     * Options :
     * name
     * snmpCredentialNames (optional) - credential names separated by ','
     * cliCredentialNames (optional) - credential names separated by ','
     * wmiCredentialNames (optional) - credential names separated by ','
     * ipmiCredentialNames (optional) - IPMI credential names separated by ','
     * aciCredentialNames (optional) - credential names separated by ','
     * vmwareCredentialNames (not in standard edition) - credential names separated by ','
     * citrixCredentialNames (not in standard edition) - credential names separated by ','
     *
     * The result is sent through the given response.
     */
    public void RediscoverDevice(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The "name" parameter is required. Without it the response is 5003, with "params" set to
        // the missing parameter's name.
        String nameOfTheMO = request.getParameter("name");
        if (nameOfTheMO == null) {
            params.resp.prop.put("params", "name");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject obj = (OpManagerObject) api.getByName(nameOfTheMO);

        // An unmanaged device is refused before any discovery work starts. The check applies only
        // when the name resolves to an object.
        if (obj != null && !obj.getManaged()) {
            String retMsg = NmsUtil.GetString("webclient.device.rediscovery.unmanaged");
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, retMsg));
            return;
        }

        // This default success text is what later success responses send unless a branch below
        // replaces it.
        String msg = NmsUtil.GetString("webclient.devices.rediscovery.successmessage");
        Long moid = obj.getMoID();

        // Agent-monitored devices are rediscovered through the agent instead of a credential
        // refresh. Every path in this block returns, so the credential parameters never apply to
        // them. Lite and standard editions refuse this path.
        if (obj.getAgentType().equals("MON-AGENT")) {
            if (NmsUtil.isOPMLiteEdition) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.agent.liteedition")));
                return;
            } else if (NmsUtil.isOPMStandardEdition) {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.agent.standardedition")));
                return;
            }

            Properties requestDetails = new Properties();
            requestDetails.setProperty("REQUEST_TYPE", "REDISCOVER_DEVICE");

            // A null or empty map means the agent request failed. An "ErrMsg" key is reported as a
            // duplicate request. Otherwise only a REDISCOVER_DEVICE value of "SUCCESS", in any
            // letter case, counts as success.
            Map resultMap = (Map) AgentUtil.getDataforRequestViaAgent(requestDetails, nameOfTheMO, Boolean.TRUE);

            if (resultMap != null && !resultMap.isEmpty()) {
                if (resultMap.containsKey("ErrMsg")) {

                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.agent.rediscovery.request.duplicate")));
                    return;
                } else if (((String) resultMap.get("REDISCOVER_DEVICE")).equalsIgnoreCase("SUCCESS")) {

                    String displayName = OpManagerDBUtil.getInstance().getDisplayName(nameOfTheMO);

                    Properties auditProps = new Properties();
                    Map auditOperations = OpManagerServerUtil.auditOperations;
                    // The audit entry is recorded under the add-network operation at level 3, and
                    // the same shape is repeated in the branches below.
                    auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
                    auditProps.put("TIME", System.currentTimeMillis() + "");
                    auditProps.put("MOID", moid + "");
                    auditProps.put("DESCRIPTION", displayName + " " + NmsUtil.GetString("webclient.devices.rediscover.success"));
                    auditProps.put("LEVEL", 3);
                    AuditUtil.getInstance().auditEntry(auditProps);

                    OpManagerUtil.getInstance().handleAddDeviceMsgs();
                    OpManagerUtil.getInstance().handleInterfaceMsgs();
                    OpManagerUtil.getInstance().handleInterfaceMsgs();
                    params.resp.sendResponse(response, params.resp.generateResponse(msg));
                    return;
                } else {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.devices.rediscovery.failuremessage")));
                    return;

                }
            } else {
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.agent.rediscovery.failed")));
                return;
            }
        }

        // SNMP, CLI and WMI names are merged into one list in that order. The list is passed to
        // refreshObject. Names are split on ',' without trimming, so "a, b" gives "a" and " b".
        // SNMP is tested only against "", so a blank SNMP value is still split; CLI and WMI are
        // trimmed before the empty test.
        String snmpCred = request.getParameter("snmpCredentialNames");
        String cliCred = request.getParameter("cliCredentialNames");
        String wmiCred = request.getParameter("wmiCredentialNames");
        List credList = new ArrayList();
        if (snmpCred != null && !"".equals(snmpCred)) {
            String[] snmpCredentialsSelected = snmpCred.split(",");
            credList.addAll(Arrays.asList(snmpCredentialsSelected));
        }
        if (cliCred != null && !cliCred.trim().isEmpty()) {
            String[] cliCredentialsSelected = cliCred.split(",");
            credList.addAll(Arrays.asList(cliCredentialsSelected));
        }
        // This stays null when no WMI names were given, and the Hyper-V discovery below receives
        // that null.
        String[] wmiCredentialsSelected = null;
        if (wmiCred != null && !wmiCred.trim().isEmpty()) {
            wmiCredentialsSelected = wmiCred.split(",");
            credList.addAll(Arrays.asList(wmiCredentialsSelected));
        }
        // credList is kept and later extended with Xen or VMware names. For example, snmp "s" plus
        // citrix "x" later yields ["s","x"].
        String[] finalCredentialsSelected = (String[]) credList.toArray(new String[0]);
        String category = obj.getCategory();
        // Meraki controllers are checked before Meraki devices. Both branches skip the ping and
        // the refresh. Both audit and return whether or not rediscovery succeeded, and the audit
        // description is the same text that was sent.
        if (category.equals("MerakiController") && MerakiAPIUtil.getInstance().isMerakiController(nameOfTheMO)) {
            boolean result = MerakiTopoUtil.getInstance().rediscoverMerakiController(obj);
            if (result) {
                msg = NmsUtil.GetString("webclient.meraki.rediscover.organization.success");
                params.resp.sendResponse(response, params.resp.generateResponse(msg));
            } else {
                msg = NmsUtil.GetString("webclient.devices.rediscovery.failuremessage");
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));

            }
            Properties auditProps = new Properties();
            Map auditOperations = OpManagerServerUtil.auditOperations;
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", obj.getMoID() + "");
            auditProps.put("DESCRIPTION", msg);
            auditProps.put("LEVEL", 3);
            AuditUtil.getInstance().auditEntry(auditProps);
            return;

        } else if (MerakiAPIUtil.getInstance().isMerakiDevice(nameOfTheMO, moid)) {
            boolean result = MerakiTopoUtil.getInstance().rediscoverMerakiDevice(obj);
            if (result) {
                msg = NmsUtil.GetString("webclient.meraki.rediscover.devices.success");
                params.resp.sendResponse(response, params.resp.generateResponse(msg));
            } else {
                msg = NmsUtil.GetString("webclient.devices.rediscovery.failuremessage");
                params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));

            }
            Properties auditProps = new Properties();
            Map auditOperations = OpManagerServerUtil.auditOperations;
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", obj.getMoID() + "");
            auditProps.put("DESCRIPTION", msg);
            auditProps.put("LEVEL", 3);
            AuditUtil.getInstance().auditEntry(auditProps);
            return;
        } else if (ACIUtil.getInstance().isACIObject(obj)) {
            Properties discProps = new Properties();
            discProps.setProperty("discoveryType", "rediscovery");
            discProps.setProperty("actualMOName", nameOfTheMO);
            String aciCred = request.getParameter("aciCredentialNames");
            String childCred = snmpCred + "," + wmiCred;
            String outBandIPAddr = ACIUtil.getInstance().getACIOutBandIP(moid);
            Properties respProps = ACIDiscoveryHandler.getInstance().discoverACI(outBandIPAddr, aciCred, childCred, discProps);
            if (respProps != null) {
                String message = respProps.getProperty("message");
                if ("rediscover_success".equals(message)) {
                    params.resp.sendResponse(response, params.resp.generateResponse(msg));
                } else {
                    msg = NmsUtil.GetString("webclient.devices.rediscovery.failuremessage");
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
                }
                return;
            }
        }


        // Access point rediscovery errors are printed and ignored, so the device refresh proceeds
        // regardless.
        try {
            if (WLCTopoUtil.getInstance().isWLCObj(obj)) {
                WLCAPIUtil.getInstance().reDiscoverAPs(nameOfTheMO);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        String deviceName = obj.getClassname();

        // A port number of 0 marks a plain device; other objects skip the reachability check. The
        // device is reported unreachable only when both OpManagerPing and DiscoveryUtil's ping
        // status fail.
        if (obj.getPortNumber() == 0) // only ping for devices
        {
            String ipAddress = ((TopoObject) obj).getIpAddress();
            Properties pingProps = OpManagerPing.getPingResult(ipAddress, null, obj.getIsIpv6());
            // A missing "result" becomes the string "null", which parses to false, and that leads
            // to the second ping check.
            boolean result = Boolean.parseBoolean(String.valueOf(pingProps.getProperty("result")));
            if (!result) {
                boolean pingStatus = DiscoveryUtil.getInstance().getPingStatus(ipAddress);
                if (!pingStatus) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.admin.addnode.error.notreachable")));
                    return;
                }
            }
        }
        // Everything after depends on this result; false ends at the refresh-failed response.
        boolean reDiscoverResult = ((TopoDB) api).refreshObject(obj, finalCredentialsSelected);
        String dnsName = obj.getDnsName();
        boolean vmwareCredSel = Boolean.FALSE;
        boolean xenCredSel = Boolean.FALSE;
        String virtualType = null;
        String osType = null;
        // These are read from the object held before the re-fetch below and are passed to IPMI
        // discovery and the virtualization update as the old values.
        String oldCategory = obj.getCategory();
        String oldType = obj.getType();
        if (reDiscoverResult) {
            String[] groups = obj.getGroupNames();
            util.doPostRefresh(obj, api, nameOfTheMO, groups);
            String newClassName = null;
            // The object is fetched again by name to read its DNS name, OS and virtual type after
            // the refresh.
            OpManagerObject newObj = (OpManagerObject) api.getByName(nameOfTheMO);
            vmwareCredSel = Boolean.FALSE;
            dnsName = newObj.getDnsName();
            osType = newObj.getOS();
            virtualType = newObj.getVirtualType();

            String vmCred = request.getParameter("vmwareCredentialNames");
            String[] vmwareCredentialsSelected = null;
            // VMware and Citrix names are ignored in standard edition, and an empty string counts
            // as none.
            if (!NmsUtil.isOPMStandardEdition && vmCred != null && !"".equals(vmCred)) {
                vmwareCredentialsSelected = vmCred.split(",");
            }
            String xenCred = request.getParameter("citrixCredentialNames");
            String[] xenCredSelected = null;
            if (!NmsUtil.isOPMStandardEdition && xenCred != null && !"".equals(xenCred)) {
                xenCredSelected = xenCred.split(",");
            }
            if (vmwareCredentialsSelected != null && vmwareCredentialsSelected.length > 0) {
                vmwareCredSel = Boolean.TRUE;
            }

            if (xenCredSelected != null && xenCredSelected.length > 0) {
                xenCredSel = Boolean.TRUE;
            }

            // IPMI credentials are tested in order, and only the first that returns "success" is
            // stored for the device. A failed or throwing IPMI discovery ends the request with the
            // failure message. That happens after the refresh succeeded, but before the audit
            // entry.
            if (virtualType != null && IPMIUtil.ipmiVirtualTypes.contains(virtualType)) {
                try {


                    String ipmiCred = request.getParameter("ipmiCredentialNames");
                    String vendorName = IPMIUtil.getInstance().getIPMIVendorName(null, virtualType);

                    if (ipmiCred != null && !"".equals(ipmiCred)) {
                        String[] ipmiCredentialsSelected = ipmiCred.split(",");
                        for (String cred : ipmiCredentialsSelected) {
                            String ipmiMessage = new CredentialTest().testIPMIAPICredential(dnsName, cred, vendorName);

                            OpManagerLogger.printLog(1, "IPMI Rediscovery :: " + dnsName + " | " + cred + " | " + vendorName + " - Test Message - " + ipmiMessage);
                            if ("success".equalsIgnoreCase(ipmiMessage)) {
                                new IPMIDiscoveryUtil().updateRestAPICredentialMap(moid, cred);
                                break;
                            }
                        }
                    }

                    boolean isRediscoverySuccess = IPMIDiscoveryHandler.getInstance().discoverIPMIDetails(nameOfTheMO, oldType, oldCategory, virtualType);

                    if (!isRediscoverySuccess) {
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.devices.rediscovery.failuremessage")));
                        return;
                    }

                } catch (Exception ex) {
                    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.devices.rediscovery.failuremessage")));
                    return;
                }
            }

            // From here the audit entry and message handling happen before the virtualization
            // steps. A later virtualization failure therefore still leaves a success audit entry.
            IntfDataPollHandler.getInstance().updateIdleIntfs(nameOfTheMO);
            String displayName = OpManagerDBUtil.getInstance().getDisplayName(nameOfTheMO);

            Properties auditProps = new Properties();
            Map auditOperations = OpManagerServerUtil.auditOperations;
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addnetwork") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", moid + "");
            auditProps.put("DESCRIPTION", displayName + " " + NmsUtil.GetString("webclient.devices.rediscover.success"));
            auditProps.put("LEVEL", 3);
            AuditUtil.getInstance().auditEntry(auditProps);

            OpManagerUtil.getInstance().handleAddDeviceMsgs();
            OpManagerUtil.getInstance().handleInterfaceMsgs();
            OpManagerUtil.getInstance().handleInterfaceMsgs();

            // The virtualization follow-up runs only outside standard and lite editions.
            if (!NmsUtil.isOPMStandardEdition && !NmsUtil.isOPMLiteEdition) {

                boolean newVIUpdated = Boolean.FALSE;
                String testResult = "FAILED";
                //IF rediscovery executed successfully for a VI, no need to proceed with new VI discovery
                if (virtualType != null && !virtualType.trim().equals("") && !virtualType.equals("OPM-DEVICE") && virtualType.indexOf("Nutanix") == -1) {
                    // When set, this also blocks the second Hyper-V call below.
                    newVIUpdated = Boolean.TRUE;
                }
                if (newVIUpdated) {
                    Map updateProps = new HashMap();
                    updateProps.put("devCategory", oldCategory);
                    // Only VMware-Host and Xen-Host map to an OS type; other virtual types pass
                    // just the old category.
                    if (virtualType.equals("VMware-Host")) {
                        updateProps.put("osType", "ESXServer");
                    } else if (virtualType.equals("Xen-Host")) {
                        updateProps.put("osType", "XenServer");
                    }
                    VirtualizationUtil.discoverDevice(dnsName, null, null, null, updateProps);
                }
                // Hyper-V discovery runs when WMI names were given or the device already passed
                // WMI. A device with no Hyper-V host record and a non-null virtual type other than
                // HyperV-Host takes the first call. Any result other than SUCCESS falls through to
                // the Xen and VMware steps.
                boolean isWMIPassed = CredentialsUtil.getInstance().isWMIPassedDevice(nameOfTheMO);
                if ((wmiCredentialsSelected != null && wmiCredentialsSelected.length > 0) || isWMIPassed) {
                    DataObject hyperVDO = HyperVUtil.getInstance().getHyperVHostDetailsDO(nameOfTheMO);
                    if (hyperVDO.isEmpty() && (virtualType != null && !virtualType.equals("HyperV-Host"))) {
                        Map<String, Object> statusMap = HyperVDiscoveryHandler.getInstance().invokeHyperVDiscovery(nameOfTheMO, dnsName, new ArrayList(), true, 2, wmiCredentialsSelected, 2);

                        if ("SUCCESS".equals(statusMap.get("status"))) {
                            params.resp.sendResponse(response, params.resp.generateResponse(msg));
                            return;
                        }
                    } else if (!newVIUpdated) {
                        Map<String, Object> statusMap = HyperVDiscoveryHandler.getInstance().invokeHyperVDiscovery(nameOfTheMO, dnsName, new ArrayList(), true, 2, wmiCredentialsSelected);
                        String status = (String) statusMap.get("status");
                        if (status.equals("SUCCESS")) {
                            msg = NmsUtil.GetString("webclient.api.admin.discoverdevice.initiated");
                            params.resp.sendResponse(response, params.resp.generateResponse(msg));
                            OpManagerUtil.getInstance().handleAddDeviceMsgs();
                            OpManagerUtil.getInstance().handleInterfaceMsgs();
                            OpManagerUtil.getInstance().handleInterfaceMsgs();
                            return;
                        }
                    }
                }

                // Xen names are appended after the SNMP, CLI and WMI names. Xen-Host uses mode 2;
                // other devices use mode 1. Only a "true" success returns here; failures and
                // exceptions fall through to VMware.
                if (xenCredSel) {
                    try {
                        credList.addAll(Arrays.asList(xenCredSelected));
                        String[] allCredentials = (String[]) credList.toArray(new String[0]);
                        Properties discResult;
                        if (virtualType != null && virtualType.equals("Xen-Host")) {
                            discResult = VMManagerDiscoveryUtil.checkForXenDiscovery(nameOfTheMO, dnsName, allCredentials,2);
                        } else {
                            discResult = VMManagerDiscoveryUtil.checkForXenDiscovery(nameOfTheMO, dnsName, allCredentials, 1, Boolean.TRUE);
                        }
                        String xenSuccess = discResult.getProperty("success");
                        String xenMsg = discResult.getProperty("message");
                        if (xenSuccess != null && xenSuccess.equals("true")) {
                            params.resp.sendResponse(response, params.resp.generateResponse(xenMsg));
                            OpManagerUtil.getInstance().handleAddDeviceMsgs();
                            OpManagerUtil.getInstance().handleInterfaceMsgs();
                            OpManagerUtil.getInstance().handleInterfaceMsgs();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Without VMware names the request ends here with the current message.
                if (!vmwareCredSel) {
                    params.resp.sendResponse(response, params.resp.generateResponse(msg));
                    return;
                }
                // VMware inventory discovery runs only for a device with no vCenter id and no host
                // system record. A device with a vCenter id goes straight to the final success
                // response.
                Long vcId = VMwareUtil.getvCenterId(nameOfTheMO);

                if (vcId == null) {
                    DataObject hostDO = VMwareDBUtil.getHostSystemMODO(nameOfTheMO);
                    if (hostDO != null && !hostDO.isEmpty()) {
                        params.resp.sendResponse(response, params.resp.generateResponse(msg));
                        return;
                    }

                    try {

                        // A null result or Proceed "false" ends with the current message. If the
                        // parent check reports a passed credential name, only that name is added;
                        // otherwise all selected VMware names are added.
                        Map<String, String> esxParentInfo = VMManagerDiscoveryUtil.checkIfParentDiscovered(nameOfTheMO, vmwareCredentialsSelected);
                        if (esxParentInfo == null || esxParentInfo.get("Proceed").equals("false")) {
                            params.resp.sendResponse(response, params.resp.generateResponse(msg));
                            return;
                        }
                        String passedVMwareCred = esxParentInfo.get("PassedCredentialName");

                        if (passedVMwareCred != null) {
                            credList.add(passedVMwareCred);
                        } else {
                            credList.addAll(Arrays.asList(vmwareCredentialsSelected));
                        }
                        String[] allCredentials = (String[]) credList.toArray(new String[0]);
                        // The failure text is set first, so an exception here leaves msg holding
                        // that text rather than the earlier success text.
                        msg = NmsUtil.GetString("webclient.virtual.discovery.failed");
                        Properties resultProps = VMManagerDiscoveryUtil.performVMwareInventoryDiscovery(vmwareCredSel, allCredentials, dnsName, nameOfTheMO, Boolean.TRUE);
                        msg = (String) resultProps.get("finalMessage");
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    // A null final message or "FAILED", in any letter case, is reported as a
                    // discovery failure.
                    if (msg == null || msg.equalsIgnoreCase(testResult)) {
                        msg = NmsUtil.GetString("webclient.virtual.discovery.failed");
                        params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
                        return;
                    }
                }
            }
            OpManagerUtil.getInstance().handleAddDeviceMsgs();
            OpManagerUtil.getInstance().handleInterfaceMsgs();
            OpManagerUtil.getInstance().handleInterfaceMsgs();
            // msg may hold the VMware discovery's final message rather than the default success
            // text.
            params.resp.sendResponse(response, params.resp.generateResponse(msg));
        } else // refresh failed
        {
            msg = NmsUtil.GetString("webclient.devices.rediscovery.failuremessage");
            params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
        }
    }

}
