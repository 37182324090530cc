package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.CredentialTest;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.IPv6UtilManager;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.ipmi.IPMIConstants;
import com.calvodex.opmanager.ipmi.IPMIDiscoveryHandler;
import com.calvodex.opmanager.ipmi.IPMIDiscoveryUtil;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class RestAPIDiscoveryHandler extends DefaultAPIHandler
{
    private int addIPMIDevice(APIRequestParams params, HttpServletRequest request, Properties auditProps) throws Exception
    {
        String deviceName = request.getParameter("deviceName");
            if(deviceName != null)
            {
                // The name goes on only when it has no HTML content and isValidDeviceName returns
                // false. Otherwise the request ends with 5007 before any resolution or discovery.
                if(!(this.util.isHTMLContentPresent(deviceName)) && !(this.util.isValidDeviceName(deviceName)))
                {
                    String netmask = null;
                    String networkAddr = null;
                    // The IPv6 branch passes a network address and no netmask, while IPv4 passes a
                    // fixed /24 netmask and no network address. performNmapDiscoveryForADevice
                    // receives exactly one of the two.
                    boolean isIPv6Addr = IPv6UtilManager.getIpv6Util().isIpv6Address(deviceName);
                    if(isIPv6Addr)
                    {
                        // networkAddr was set to null just above, so this test always passes.
                        if(networkAddr == null)
                        {
                            int index = deviceName.lastIndexOf(":");
                            // The last group is replaced with 0, for example "fe80::1:5" becomes
                            // "fe80::1:0". An IPv6 name with no colon is not possible here, since
                            // lastIndexOf would give -1 and substring would throw.
                            networkAddr = deviceName.substring(0, index) + ":0";
                        }
                    }
                    else
                    {
                         netmask = "255.255.255.0";
                    }
                
                    String credName = request.getParameter("credentialName");
                    if((credName != null) && !credName.isEmpty())
                    {
                        String vendorName = request.getParameter("vendor");
                        if (vendorName == null)
                        {
                            params.resp.prop.put("params", "vendorName");
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "vendorName"));
                            auditProps.put("LEVEL", 1);
                            return 5003;
                        }
                        // Resolution and cleanup failures are only printed. Discovery goes on with
                        // the name as given, so an unresolvable name is caught later by the
                        // reachability checks.
                        try 
                        {
                            DiscoveryUtil.ruleSets = LogicalGroupUtil.getInstance().getRuleSets();
                            InetAddress inetAddr = InetAddress.getByName(deviceName);
                            String ipAddr = inetAddr.getHostAddress();
                            String dnsName = inetAddr.getCanonicalHostName();
                            // A trailing dot on the canonical name is dropped and the name is
                            // lower-cased, so it matches how external entries are keyed. For
                            // example "Host.Example.Com." becomes "host.example.com".
                            if (dnsName.endsWith(".")) {
                                dnsName = dnsName.substring(0, dnsName.length() - 1);
                            }
                            dnsName = dnsName.toLowerCase();
                            // remove existing external entries for this IP and DNS name before discovery
                            List<String> exNodes = new ArrayList<String>();
                            exNodes.add(ipAddr);
                            exNodes.add(dnsName);
                            DiscoveryUtil.getInstance().deleteExternalObjectMO(exNodes);
                        } catch (Exception e) {
                                e.printStackTrace();
                        }

                        auditProps.put("TIME", System.currentTimeMillis()+"");
                        auditProps.put("MOID", -1);
                        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddevice") + "");
                        com.adventnet.me.opmanager.message.MessageProvider msgProvider=com.adventnet.me.opmanager.message.MessageProvider.getInstance();
                        // The parameter may list several credentials separated by commas. Each one
                        // is tried in order below.
                        String credential[]=this.util.trimArray(credName.split(","));
                             
                        // A one-element array that holds the credential later used for discovery
                        // and addDevice. The SNMP loop below overwrites whatever REST chose.
                        String[] ipmiCredential = new String[1];
                        String type= "";
                        String dellAPIVirtualType = "";
                        // Set only when the REST API test succeeds. It stays null when the device
                        // is reached over SNMP alone, and is still passed as "credentialName" to
                        // addIPMIDetails.
                        String apiCredential = null;
                        String ipmiVirtualType = "";
                        String uniqueType = "";
                        String oid = "";
                        boolean isRestAPI = Boolean.FALSE;
                        boolean isSNMP = Boolean.FALSE;
                        
                        Properties userProps = new Properties();
                        
                        // The switch throws on a null string, but a null vendor has already
                        // returned 5003. Only these four exact, case-sensitive names are accepted,
                        // and any other value ends with 5603.
                        switch(vendorName) 
                        {
                        case "Dell":
                        	type = IPMIConstants.dell_IDRAC_TYPE;
                        	// This OID is probed by checkSnmpWithErrorMsg below. HP and Supermicro
                        	// leave oid empty because their SNMP probe is skipped.
                        	oid = ".1.3.6.1.4.1.674.10892.5.1.1.1.0";
                        	ipmiVirtualType = IPMIConstants.dell_LOWER_VERSION_VTYPE;
                        	userProps.setProperty("addDeviceType", ipmiVirtualType);
                        	dellAPIVirtualType = IPMIConstants.dell_HIGHER_VERSION_VTYPE;
                        	uniqueType = IPMIConstants.dell_UNIQUE_TYPE;
                        	break;
                        	
                        case "HP":
                            type = IPMIConstants.hp_ILO_TYPE;
                            ipmiVirtualType = IPMIConstants.hp_ILO_VTYPE;
                            userProps.setProperty("addDeviceType", ipmiVirtualType);
                            uniqueType = IPMIConstants.hp_UNIQUE_TYPE;
                            break;
                      
                        case "IBM":
                            type = IPMIConstants.ibm_IMM_TYPE;
                            oid = ".1.3.6.1.4.1.2.3.51.3.1.5.1.1.2.1";
                            ipmiVirtualType = IPMIConstants.ibm_IMM_VTYPE;
                            userProps.setProperty("addDeviceType", ipmiVirtualType);
                            uniqueType = IPMIConstants.ibm_UNIQUE_TYPE;
                            break;
                       
                        case "Supermicro":
                            type = IPMIConstants.sm_IPMI_TYPE;
                            ipmiVirtualType = IPMIConstants.sm_IPMI_VTYPE;
                            userProps.setProperty("addDeviceType", ipmiVirtualType);
                            uniqueType = IPMIConstants.sm_UNIQUE_TYPE;
                            break;
                            
                        default:
                            params.resp.prop.put("vendor", vendorName);
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.ipmi.vendorinvalid"),deviceName));
                            auditProps.put("LEVEL", 1);
                            return 5603;
                       }

                        CredentialTest credentialTest = new CredentialTest();
                        String testAPIResult;
                        Map<String,Object> ipmiProps = new HashMap<String,Object>();
                        int errorcode = 200;
                        // The loop does not stop at the first success. A later credential that
                        // also succeeds replaces apiCredential and ipmiProps, so the last working
                        // credential wins. The errorcode may also be reset by a later
                        // "unsupported" result even after a success.
                        for(String credentialName : credential)
                        {
                            testAPIResult = credentialTest.testIPMIAPICredential(deviceName,credentialName,vendorName);
                            if("success".equals(testAPIResult)){
                            	apiCredential = credentialName;
                            	ipmiCredential[0] = credentialName;
                            	if("Dell".equalsIgnoreCase(vendorName))
                            	{
                            		// When REST access works, a Dell device switches from the
                            		// lower-version virtual type to the higher-version one.
                            		// userProps is updated too, so addDevice sees the same type.
                            		ipmiVirtualType = dellAPIVirtualType;
                            		userProps.setProperty("addDeviceType", ipmiVirtualType);
                            	}
                            	
                            	ipmiProps = IPMIDiscoveryHandler.getInstance().getIPMIDetailsusingRESTAPI(deviceName, apiCredential ,vendorName);
                            	if(ipmiProps.get("error") != null){
                            		// The "error" value must be a numeric string, or valueOf
                            		// throws out of this method. In that case isRestAPI stays
                            		// false for this credential.
                            		errorcode = Integer.valueOf((String)ipmiProps.get("error"));
                            	}else{
                            		isRestAPI = Boolean.TRUE;
                            	}
                            }else if("unsupported".equals(testAPIResult)){
                            	errorcode = 404;
                            }
               
                        }
                        
                        // HP and Supermicro get no SNMP probe and never return 5600 here. A device
                        // of theirs that fails every REST test falls through to 5601, or to 5602
                        // when any test reported "unsupported".
                        if (!("HP".equals(vendorName) || "Supermicro".equals(vendorName))) {
                            int invalidCredCount = 0;
                            for(String credentialName : credential)
                            {
                                Properties testResult = credentialTest.checkSnmpWithErrorMsg(deviceName, credentialName, oid);

                                if(testResult == null)
                                {
                                    // A null result counts as invalid only when REST has not
                                    // already succeeded. This means a REST success can never lead
                                    // to 5600.
                                    if(!isRestAPI)
                                    {
                                        invalidCredCount++;
                                    }
                                    continue;
                                }
                                else if("true".equalsIgnoreCase(testResult.getProperty("result")))
                                {
                                    ipmiCredential[0] = credentialName;
                                    isSNMP = Boolean.TRUE;
                                    // The first credential whose SNMP check succeeds is used, and
                                    // the remaining credentials are not tried.
                                    break;
                                }
                                else if(!isRestAPI && "false".equalsIgnoreCase(testResult.getProperty("result")))
                                {
                                	String errorMsg = testResult.getProperty("errMsg");
                                	// A "no such variable" reply means the device answers SNMP but
                                	// lacks this vendor's OID. It is treated like "unsupported",
                                	// which points to a vendor mismatch.
                                	if(errorMsg != null && errorMsg.indexOf("There is no such variable name in this mib") != -1){
                                		errorcode = 404;
                                	}
                                }
                            }
                            
                            // Every credential has to come back with a null SNMP result while REST
                            // never succeeded. Credentials that returned "false" are not counted,
                            // so a mix of null and false results skips 5600 and is settled by the
                            // checks below.
                            if(credential.length == invalidCredCount)
                            {
                                auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.nocredential"));
                                auditProps.put("LEVEL", 1);
                                return 5600;
                            }
                        }
                        // A 404 outranks a REST success. If any credential reported "unsupported"
                        // and SNMP did not succeed, the result is 5602 even when isRestAPI is
                        // true.
                        if(errorcode == 404 && ! isSNMP){
                        	
                        	
                        	        params.resp.prop.put("vendor", vendorName);
                                    auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.vendormismatch"));
                                    auditProps.put("LEVEL", 1);
                                    return 5602;
                        }
                        else if(!isRestAPI && !isSNMP)
                        {
                        	auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.api.ipmi.wrongcredential"));
                            auditProps.put("LEVEL", 1);
                            return 5601;
                        }
                        Discovery discovery = new Discovery();
                        HashMap masterMap = discovery.performNmapDiscoveryForADevice(deviceName, netmask, networkAddr, ipmiCredential, isIPv6Addr);
                        // A null masterMap passes this check and then throws on isEmpty below.
                        if(masterMap != null){
                            String message = (String)masterMap.get("message");
                            if(message != null && message.equalsIgnoreCase("Device already exists")) {
                        	    auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"),deviceName));
                        	    auditProps.put("LEVEL", 3);
                                return 5123;
                            }
                        }
                        // The session must exist. An "isAPIClient" attribute that is not a Boolean
                        // fails the cast.
                        boolean isApiclient = request.getSession().getAttribute("isAPIClient") == null ? false : (boolean) request.getSession().getAttribute("isAPIClient");
                        // An empty map means discovery found nothing. API clients get 7000 with
                        // the device name echoed back, and other callers get 5124.
                        if(masterMap.isEmpty()){
                            if (isApiclient) {
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.addDevice.notreachable.errorMsg"),deviceName));
                                auditProps.put("LEVEL", 3);
                                params.resp.prop.put("deviceName", deviceName);
                                return 7000;
                            } else {
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"),deviceName));
                                auditProps.put("LEVEL", 3);
                                return 5124;
                            }
                    	
                        }
            
                    	long rangeID = discovery.getNetworkID();
                
                        Long moid=null;
                    	String moName = null;
                		String ipAddress = null;
                    	Properties respProp = DiscoverySettingsApi.getHandle().addDevice(masterMap,deviceName,ipmiCredential,rangeID,userProps);
                     	String resStr = respProp.get("result").toString().trim();
                     	// addDevice may set isMOName_Conflict and conflictedMOName in userProps.
                     	// That is why this check runs after the call and before resStr is looked
                     	// at.
                     	boolean isMOName_Conflict = Boolean.parseBoolean(userProps.getProperty("isMOName_Conflict", "false"));
                
                        if(isMOName_Conflict) {
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"),deviceName));
                            auditProps.put("LEVEL", 3);
                            Map tempMap = new HashMap();
                            Map returnMap = new HashMap();
                            tempMap.put("code", 5123);
                            tempMap.put("deviceName", userProps.getProperty("conflictedMOName", deviceName));
                            tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                            returnMap.put("error", tempMap);
                            // This path and the "moname" path below write the JSON error
                            // themselves with sendResponse, and still return 5123.
                            params.resp.sendResponse(params.response, this.util.mapToJSON(returnMap));
                            return 5123;
                        }
                        // resStr is matched by exact text or by substring against addDevice's
                        // messages. Any change to that wording changes which branch is taken here.
                        if (resStr.equals("Node already exists in the database"))
                        {
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.exist"),deviceName));
                            auditProps.put("LEVEL", 3);
                            if(respProp.getProperty("moname") != null) {
                                Map tempMap = new HashMap();
                                Map returnMap = new HashMap();
                                tempMap.put("code", 5123);
                                tempMap.put("deviceName", respProp.getProperty("moname"));
                                tempMap.put("message", NmsUtil.GetString("webclient.api.adddevice.alreadyexist"));
                                returnMap.put("error", tempMap);
                                params.resp.sendResponse(params.response, this.util.mapToJSON(returnMap));
                                return 5123;
                            }
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.topo.addnode.failure.strayentries"),deviceName));
                            auditProps.put("LEVEL", 3);
                            return 5135;
                        }
                        else if (resStr.indexOf("not reachable") != -1)
                        {
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"),deviceName));
                                auditProps.put("LEVEL", 3);
                                return 5124;
                        }
                        else if(resStr.equals("IP Address does not exist")){
                            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notexist"),deviceName));
                            auditProps.put("LEVEL", 3);
                            return 5125;
                        }
                        else if (resStr.equals("LicenseCountExecceed")){
                                // resultMsg must be present when the license limit is hit, or
                                // toString throws.
                                String resStrMsg = respProp.get("resultMsg").toString().trim();
                                params.resp.prop.put("resultMsg", resStrMsg);
                                return 5274;
                        }
                        else if (resStr.indexOf("successfully") != -1 && resStr.indexOf("added") != -1){
                            //success
                            try
                            {
                            	// The device is looked up by resolved IP address. If resolution
                            	// fails, the original name is used and the failure is only logged.
                            	deviceName = InetAddress.getByName(deviceName).getHostAddress();
                            }
                            catch(Exception ex)
                            {
                            	OpManagerLogger.printErr(1, "REST API :: ADD DEVICE : Unable to resolve deviceName : ", ex);
                            }
                            
                		    // An empty result after a reported success is treated as a failure to
                		    // add the device, and ends with 5127.
                		    DataObject deviceDO = dbUtil.getDeviceDO(deviceName,true);
            		    		if(deviceDO.isEmpty()){
                    			OpManagerLogger.printLog(1, "RestAPIDiscoveryHandler.addIPMIDevice : Given DeviceName: " + deviceName + " - Failed :: resStr :: " + resStr);
                    			auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.add.problem"),deviceName));
                                auditProps.put("LEVEL", 1);
                                return 5127;
                		    } else {
                               	  Row row = deviceDO.getRow("ManagedObject");
                		 		  moid = (Long)row.get("MOID");
                            	  moName = (String)row.get("NAME");
                            	  Row topoObjRow = deviceDO.getRow("TopoObject");
                            	  if(topoObjRow != null) {
                            		  // String.valueOf turns a null IPADDRESS into the text "null"
                            		  // rather than a null reference.
                            		  ipAddress = String.valueOf(topoObjRow.get("IPADDRESS"));
                            	  }
                		    }
                        }

                        //add IPMI Details
                        
                        Map<String, String> paramsMap = new HashMap<String, String>();
                        paramsMap.put("moName", moName);
                        paramsMap.put("vendor", vendorName);
                        paramsMap.put("type",type);
                        paramsMap.put("category", IPMIConstants.ipmi_CATEGORY);
                        paramsMap.put("ipmiVType", ipmiVirtualType);
                        paramsMap.put("uniqueValueType", uniqueType);
                        paramsMap.put("credentialName", apiCredential);
                        
                        Map deviceMap = new HashMap();
                        // ipmiProps stays an empty map when no REST credential succeeded.
                        // isRestAPI tells addIPMIDetails whether those properties are meaningful.
                        Map ipmiMap = new IPMIDiscoveryUtil().addIPMIDetails(moid,paramsMap,ipmiProps, isRestAPI, false);
                        // Every path returns 3002, even when addIPMIDetails reports an
                        // ErrorMessage. The error is shown in deviceMap and audited at level 1.
                        // When ipmiMap is null, no response or audit entry is written here.
                        if (ipmiMap != null) {
                            if (ipmiMap.get("ErrorMessage") == null) {
                                deviceMap.put("message", NmsUtil.GetString("webclient.admin.addnode.success.added"));
                                deviceMap.put("moid",moid);
                                deviceMap.put("deviceName",moName);
                                deviceMap.put("deviceIP",ipAddress);
                                params.resp.prop.put("deviceMap", deviceMap);
                                params.resp.addDeviceResponse(params, request, params.response);
                            	// MOID is replaced with the real ID only on full success. Every
                            	// other path leaves the -1 that was set before discovery.
                            	auditProps.put("MOID", String.valueOf(moid));
                                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.success.added"),deviceName));
                                auditProps.put("LEVEL", 3);
                            	msgProvider.hideMessageForAction("ADD_IPMI");
                                APIDBUtil.getInstance().updateMETrackFeatureDetails(IPMIConstants.ipmi_CATEGORY);
                                return 3002;
                            } else {								
                                deviceMap.put("message", ipmiMap.get("ErrorMessage"));
                                deviceMap.put("moid",moid);
                                deviceMap.put("deviceName",moName);
                                deviceMap.put("deviceIP",ipAddress);
                                auditProps.put("DESCRIPTION", ipmiMap.get("ErrorMessage"));
                                auditProps.put("LEVEL", 1);
                                params.resp.prop.put("deviceMap", deviceMap);
                                params.resp.addDeviceResponse(params, request, params.response);
                                return 3002;
                            }
                        }
                        return 3002;
                    }
                    else
                    {
                        params.resp.prop.put("params", "credentialName");
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "credentialName"));
                        auditProps.put("LEVEL", 1);
                        return 5003;
                    }
                }
                else
                {
                    params.resp.prop.put("param1", "<>");
                    params.resp.prop.put("param2", "deviceName");
                    return 5007;
                }
            }
            else
            {
                params.resp.prop.put("params", "deviceName");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.api.parametermissing"), "deviceName"));
                auditProps.put("LEVEL", 1);
                return 5003;
            }
    }
}
