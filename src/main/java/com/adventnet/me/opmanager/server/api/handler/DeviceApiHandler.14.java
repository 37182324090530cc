package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareConstants;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceApiHandler extends DefaultAPIHandler{

	/**
	 * Replies with the current VMware inventory and stored vCenter settings of the named device.
	 */
	public void checkAndGetVMwareInventoryForUpdate(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// When the license check returns true, the handler stops here.
		if(isLicenseRestrictionNeeded(true,true,false,params,response)) {
			return;
		}
		String nameOfTheMO = request.getParameter("name");
		if (nameOfTheMO == null) {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));//mandatory parameter name missing
			return;
		}
		TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		OpManagerObject obj = (OpManagerObject) api.getByName(nameOfTheMO);

		// An unknown device name gets the same 5003 reply as a missing name parameter.
		if (obj == null) {
			// no device with the given name
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		Map inventoryMap = VMManagerDiscoveryUtil.checkAndGetBasicVMwareInventory(obj.getDnsName(), nameOfTheMO, null, 2, obj.getVirtualType());
		if (inventoryMap != null) {
			// A returned ErrorMessage is sent back as a 5000 error carrying that text in place of
			// the inventory.
			if (inventoryMap.get("ErrorMessage") == null) {
				Map toReturn = new HashMap();
				toReturn.put("clusters", inventoryMap.get("entitydetails"));
				toReturn.put("cluster_first_node", inventoryMap.get("cluster_first_node"));
				toReturn.put("host_first_node", inventoryMap.get("host_first_node"));
				toReturn.put("moid", obj.getMoID());
				toReturn.put("deviceName", nameOfTheMO);
				// Add properties from vcenterTable
				Map vcenterProps = VMwareUtil.getvCenterPropsForVC(nameOfTheMO);
				toReturn.put("updateInterval", vcenterProps.get("SCAN_INTERVAL"));
				toReturn.put("displayNameAsEntityName", vcenterProps.get("DISPLAYNAME_AS_ENTITYNAME"));
				toReturn.put("raiseEntityAlerts", vcenterProps.get("RAISE_ENTITY_ALERTS"));
				// Add selected credentials
				Long vcenterID = (Long) vcenterProps.get("VCENTER_ID");
				List<String> credNames = new ArrayList<String>();
				// A vCenter with no stored child credentials yields an empty list, so
				// selectedCredentials is always present in the reply.
				if (VMwareConstants.childCredentialsMap.containsKey(vcenterID)) {
					credNames = VMwareConstants.childCredentialsMap.get(vcenterID);
				}
				toReturn.put("selectedCredentials", credNames);

				toReturn.put("hostSelectedList", inventoryMap.get("hostSelectedList"));
				toReturn.put("vmSelectedList", inventoryMap.get("vmSelectedList"));
				params.resp.sendResponse(response, util.mapToJSON(toReturn));
			} else if (inventoryMap.get("ErrorMessage") != null) {
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, (String) inventoryMap.get("ErrorMessage")));
			}
		}
	}

	/**
	 * Starts a VMware inventory update for the named device, passing the selected child
	 * credentials together with its server credential. On success it stores the child credentials
	 * for that vCenter.
	 */
	public void UpdateVMwareInventory(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if(isLicenseRestrictionNeeded(true,true,false,params,response)) {
			return;
		}
		String nameOfTheMO = request.getParameter("name");
		if (nameOfTheMO == null) {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));//mandatory parameter name missing
			return;
		}

		TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		OpManagerObject obj = (OpManagerObject) api.getByName(nameOfTheMO);
		if (obj == null) {
			// no device with the given name
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		String isFirstTimeDiscovery=request.getParameter("isFirstTimeDiscovery");
		// Each flag is true only for the exact lowercase "true". Any other value, including
		// "TRUE", leaves it false.
		boolean isFirstTimeDiscovery_boolean=Boolean.FALSE;
		if(isFirstTimeDiscovery!=null){
			if(isFirstTimeDiscovery.equals("true")){
				isFirstTimeDiscovery_boolean=Boolean.TRUE;
			}
		}
		String entityNameAsDisplayName=request.getParameter("displayNameAsEntityName");
		boolean entityNameAsDisplayName_boolean=Boolean.FALSE;
		if(entityNameAsDisplayName!=null){
			if(entityNameAsDisplayName.equals("true")){
				entityNameAsDisplayName_boolean=Boolean.TRUE;
			}
		}
		String selectedCreds=request.getParameter("credentialNames");
		String raiseEntityAlerts = request.getParameter("raiseEntityAlerts");
		boolean raiseEntityAlerts_boolean=Boolean.FALSE;
		if(raiseEntityAlerts!=null){
			if(raiseEntityAlerts.equals("true")){
				raiseEntityAlerts_boolean=Boolean.TRUE;
			}
		}
		Long newVCId = VMwareUtil.getvCenterId(nameOfTheMO);
		// msg starts as the failure text and is replaced by finalMessage only when the discovery
		// starts.
		String msg = NmsUtil.GetString("webclient.devices.rediscovery.failuremessage");
		String initiateStatusMessge = "false";
		String credNames[] = null;
		boolean isFailureMsg = Boolean.FALSE;
		String vmwareCredentialName = "";
		// Only a vCenter id above zero goes on to discovery. A null or non-positive id is reported
		// as a missing credential.
		if (newVCId != null && newVCId > 0) {
			try {
				// Server credential of the device, kept apart from the selected child credentials
				VMwareCredInfo existCred = VMwareCredentialUtil.getInstance().getVMwareServerCredential(obj.getDnsName());
				if (existCred != null) {
					StringBuilder sb = new StringBuilder();
					if (selectedCreds != null) {
						// Selected names come first and the server credential is appended last, so
						// " a, b" with server credential "s" becomes "a,b,s" after the split and
						// trim. When credentialNames is absent, only the server credential is
						// passed.
						String[] credArray = util.trimArray((selectedCreds).split(","));
						for (String credentialName : credArray) {
							sb.append(credentialName).append(",");
						}
					}
					vmwareCredentialName = existCred.getCredentialName();
					sb.append(vmwareCredentialName);
					credNames = APIUtil.getInstance().trimArray(sb.toString().split(","));
					try {
						Properties resultProp = VMManagerDiscoveryUtil.performVMwareInventoryDiscovery(Boolean.TRUE,credNames,obj.getDnsName(),nameOfTheMO,isFirstTimeDiscovery_boolean,request.getParameter("virtualMachines"),request.getParameter("updateInterval"),entityNameAsDisplayName_boolean,raiseEntityAlerts_boolean);
						initiateStatusMessge = (String) resultProp.get("initiateStatus");
						// Any case of "false" counts as failure, and msg then keeps the default
						// rediscovery failure text set earlier.
						if (initiateStatusMessge.equalsIgnoreCase("false")) {
							isFailureMsg = Boolean.TRUE;
						} else {
							msg = (String) resultProp.get("finalMessage");
						}
					} catch (Exception e) {
						msg = NmsUtil.GetString("webclient.devices.rediscovery.failuremessage");
						e.printStackTrace();
						isFailureMsg = Boolean.TRUE;
					}

				} else {
					isFailureMsg = Boolean.TRUE;
					msg = NmsUtil.GetString("webclient.virtual.vmware.nocred");
				}


			} catch (Exception e) {
				isFailureMsg = Boolean.TRUE;
				msg = NmsUtil.GetString("webclient.virtual.vmware.discovery.failed");
				e.printStackTrace();
			}
		} else {
		    msg = NmsUtil.GetString("webclient.virtual.vmware.nocred");
			isFailureMsg = Boolean.TRUE;
		}
		if(isFailureMsg){
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000,msg));
		}else{
			// The server credential is dropped before storing, so the saved child list holds only
			// the user-selected names that checkAndGetVMwareInventoryForUpdate later returns as
			// selectedCredentials.
			List credArrayList = new ArrayList(Arrays.asList(credNames));
			if(credArrayList.contains(vmwareCredentialName)){
				credArrayList.remove(vmwareCredentialName);
			}
			if(credArrayList!=null && credArrayList.size()>=0){
				 VMwareUtil.getInstance().updatevCenterChildCredentials(newVCId, credArrayList);        
			}
			params.resp.sendResponse(response, params.resp.generateResponse(msg));
		}
	}

}
