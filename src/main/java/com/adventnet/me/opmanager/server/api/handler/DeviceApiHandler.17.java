package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.me.opmanager.wireless.utils.WLCLicenseUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opstor.utils.SANUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceApiHandler extends DefaultAPIHandler {
	
	private Map auditOperations = OpManagerServerUtil.auditOperations;

	public void setManaged(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception{
		Properties userProps = (Properties) APIThreadLocal.get();
		boolean isUserAuthorized = (Boolean)userProps.get("isUserAuthorized");
		if(!isUserAuthorized){
			params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			return;
		}
		boolean fromLicensePage  = Boolean.parseBoolean(request.getParameter("isLicense"));
		String deviceName = request.getParameter("name");
		if (deviceName == null || deviceName.trim().equals("")) {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		String[] deviceArr = deviceName.split(",");
		List moList = MODBUtil.getInstance().getMoNames(Arrays.asList(deviceArr));
		if (moList.isEmpty()) {
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		
		String manage = request.getParameter("manage");
		ArrayList managedMoidListNcmCategory = new ArrayList();
		if (manage == null || manage.trim().equals("")) {
			params.resp.prop.put("params", "manage");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		} else if (!"true".equals(manage) && !"false".equals(manage)) {
			params.resp.prop.put("param", "manage");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		String instance = "Device";
		{
			boolean isUrl = "true".equals(request.getParameter("isUrl"));
			if (isUrl) {
				instance = "URL";
			}
			boolean isInterface = "true".equals(request.getParameter("isInterface"));
			if (isInterface) {
				instance = "Interface";
			}
			/**In lite edition, only devices can be managed/unmanaged, not URLs or interfaces*/
			if(NmsUtil.isOPMLiteEdition &&
					!instance.equalsIgnoreCase("Device")){
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.liteedition")));
				return;
			}

			boolean managedState = Boolean.valueOf(manage);

			if (NmsUtil.IsFreeEdition() && managedState && WLCLicenseUtil.getInstance().isWLCExist(moList) && !NmsUtil.isRMMEdition) {
				params.resp.sendResponse(response, getResponseData(params.resp, 5900));
				return;
			}

			int operationStatus = -1;
			String msg = "";
			if(isInterface && deviceArr.length > 200)
			{
				// at most 200 interfaces per call
				params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.intf.maxlimit")));
				return;
			}
			
			boolean isBVUser = (Boolean)userProps.get("isCustomer");
			if(isBVUser) {
				if(isInterface && deviceName.startsWith("IF-")) {
					List<String> intfNamesObj = MODBUtil.getInstance().getIntfOfBV(Arrays.asList(deviceArr));
					deviceArr = intfNamesObj.toArray(new String[intfNamesObj.size()]);
				}  else if (isUrl) {
					List<String> urlObjNames=MODBUtil.getInstance().getURLObjsOfBVUser(Arrays.asList(deviceArr));
					deviceArr = urlObjNames.toArray(new String[urlObjNames.size()]);
				} else {
					String devicesObj = UserUtil.getInstance().getValidDeviceNames(util.getUserName(),deviceName);
					if(devicesObj != null && !devicesObj.trim().equals("")) {
						deviceArr = devicesObj.split(",");                                        
					} else{
						deviceArr = null;
					}
				}
			} 
			Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
			if(intfGrpLoginID != null && (!isInterface || !(GroupUserUtil.getInstance().isAuthorisedIntfs(intfGrpLoginID, deviceName)))){
				params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
				return;
			}
		
			if(deviceArr != null && deviceArr.length>0){
				Set<Long> interfacesMOID = new HashSet<Long>();
				Properties idleIntfProps = new Properties();
				//blocking the global URL monitors for free license users
				if (isUrl && managedState && LicenseUtil.getInstance().getUserType() != null && LicenseUtil.getInstance().getUserType().equalsIgnoreCase("F") && APIDBUtil.getInstance().isGlobalURLMonitor(deviceArr[0])) {
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.globalurl.restricted.freelicense")));
					return;
				}
				if (isUrl && managedState) {
					UrlObject uobj = util.getURLObject(deviceArr[0]);
					if (uobj == null) {
						params.resp.prop.put("param", "name");
						params.resp.sendResponse(response, getResponseData(params.resp, 5009));
						return;
					} else if (uobj.getParentKey() != null && util.isAgentMonitoredDevice(uobj.getParentKey())) {
						params.resp.sendResponse(response, getResponseData(params.resp, 5283));
						return;
					}
				}
				Map<String, ArrayList<String>> IntfDetails = new HashMap<String, ArrayList<String>>();
				if(isInterface) 
				{
					//display names of the interfaces, shown in the audit description
					IntfDetails = MODBUtil.getInstance().getDisplayNamesForNames(deviceArr);
				}
				Map<String, OpManagerObject> storageMoNames = new HashMap<String, OpManagerObject>();
				int len = deviceArr.length;
				for (int i = 0; i < len; i++) {
					/**
					 * <code> storageMoNames </code> - storage device MOs requested from the license page, keyed by MO name.
					 */
					if (fromLicensePage) {
						OpManagerObject obj = util.getMO(deviceArr[i]);
						if (obj != null) {
							String category = obj.getCategory().toLowerCase();
							if (SANUtil.storageTypes.contains(category)) {
								storageMoNames.put(obj.getName(), obj);
							}
						}
					}
					Properties auditProps = new Properties();
					auditProps.put("TIME", System.currentTimeMillis() + "");

					long moid = MODBUtil.getInstance().getMoID(deviceArr[i]);
					auditProps.put("MOID", moid + "");
					boolean isAgentDevice = util.isAgentMonitoredDevice(deviceArr[i]);
					
					operationStatus = util.setManaged(util.getUserDetailsForKey(request.getParameter("apiKey")).getProperty("USERNAME"), deviceArr[i], instance, managedState);

					if (managedState) {
						auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.manage") + "");
					} else {
						auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.unmanage") + "");
					}
					
					if (operationStatus == 6) {
						if(isInterface) {
							msg = managedState ? NmsUtil.GetString("webclient.topo.actions.intf.manage.failure") : NmsUtil.GetString("webclient.topo.actions.intf.unmanage.failure");
						}else {
							if (isUrl) {
								msg = managedState ? MessageFormat.format(NmsUtil.GetString("webclient.admin.url.associate.error.urlexceed.msg"), LicenseUtil.getInstance().getMaxAllowedURLCount()) : NmsUtil.GetString("webclient.admin.url.unmanage.failure");
							} else {
								msg = managedState ? NmsUtil.GetString("webclient.topo.actions.manage.failure") : NmsUtil.GetString("webclient.topo.actions.unmanage.failure");
								if (!managedState && (VirtualizationUtil.checkIfDiscoveryInProgress(deviceArr[i]))) {
									msg = NmsUtil.GetString("webclient.vimonitor.snapshot.unmanage.inprogress");
								}
							}

							auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceArr[i]) + "");
						}
						
					} else if (operationStatus == 7) {
						msg = MessageFormat.format(NmsUtil.GetString("webclient.topo.actions.intf.count.exceeded"), InterfaceHandlingDBUtil.MAX_INTF_COUNT);
					} else if(operationStatus == -1) {
						msg = NmsUtil.GetString("webclient.opstor.manageDisable");
					}else {
						if(isInterface) {
							if(managedState) {
								interfacesMOID.add(moid);
							}

							msg = managedState ? NmsUtil.GetString("webclient.topo.actions.intf.manage.success") : NmsUtil.GetString("webclient.topo.actions.intf.unmanage.success");

						} else if (isUrl) {
							msg = managedState ? NmsUtil.GetString("webclient.perf.url.managed") : NmsUtil.GetString("webclient.perf.url.unmanaged");
							auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceArr[i]) + "");
						} else if (isAgentDevice) {
							Properties requestDetails = new Properties();
							if (managedState) {
								AgentUtil.sendRequestToAgentDevice(deviceArr[i]);
								msg = NmsUtil.GetString("webclient.agent.actions.manage.success");
							} else {
								requestDetails.setProperty("REQUEST_TYPE", "UNMANAGE_DEVICE");
								Map resultMap = (Map) AgentUtil.getDataforRequestViaAgent(requestDetails, deviceArr[i], Boolean.TRUE);

								if (resultMap != null && !resultMap.isEmpty()) {
									if (resultMap.containsKey("ErrMsg")) {
										msg = NmsUtil.GetString("webclient.agent.actions.unmanage.request.duplicate");
									} else if (((String) resultMap.get("UNMANAGE_DEVICE")).equals("SUCCESS")) {
										msg = NmsUtil.GetString("webclient.agent.actions.unmanage.success");
									}
								} else {
									msg = NmsUtil.GetString("webclient.agent.actions.unmanage.initiated");
								}
							}
						} else {

							if(managedState) {
								HashMap<Long, String> intfsMOIDName = InterfaceHandlingDBUtil.getInstance().getInterfacesIDForDevice(deviceArr[i],"");
								Set<Long> moidFordeviceInterfaces = intfsMOIDName.keySet();
								interfacesMOID.addAll(moidFordeviceInterfaces);
								idleIntfProps.setProperty("isDeviceManaged", "true");
								idleIntfProps.put("intfsMOIDName", intfsMOIDName);
							}
							msg = managedState ? NmsUtil.GetString("webclient.topo.actions.manage.success") : NmsUtil.GetString("webclient.topo.actions.unmanage.success");

							if(!managedState) {
								Properties parentProps = VirtualizationUtil.isParent(deviceArr[i]);
								if(parentProps != null) {
									String isParent = (String)parentProps.getProperty("isParent"); 
									String vType = (String)parentProps.getProperty("virtualType");
									if(isParent != null && isParent.equals("true")) {
										if(vType != null && (vType.equals("VMware-vCenter") || vType.equals("VMware-Host"))) {
											msg = NmsUtil.GetString("opm.perf.watchdog.vmware.parent.unmanage");
										} else {
											msg = NmsUtil.GetString("opm.perf.watchdog.virtual.parent.unmanage");
										}
									} 
								}
							}
						}

						
						auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceArr[i]) + "");
						
					}
					
					auditProps.put("DESCRIPTION", msg);
					if(isInterface) {
						ArrayList<String> list= IntfDetails.get(deviceArr[i]);

						String intfMsg = msg +". "+NmsUtil.GetString("webclient.common.widgets.intfname")+" : "+ list.get(0);
						auditProps.put("MOID", list.get(1));
						auditProps.put("DESCRIPTION", intfMsg);
					}
					
					AuditUtil.getInstance().auditEntry(auditProps);
					DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, msg+" for the device -> "+moid);
					
					try {
						if (operationStatus != 6 && FailedPDUtil.isWatchDogEnabled()) {
							if(managedState) {
								FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceArr[i], isInterface ? 15 : isUrl ? 16 : 11, FailedPDUtil.getResumePollPreference(), "_DeviceIsManaged"));
							} else if (isUrl || isInterface) {
								FailedPDUtil.getInstance().reactForBackgroundAction(new FailedPDBackgroundActions(deviceArr[i], isInterface ? 15 : 16, 303, "_DeviceIsUnManaged"));
							}
						}
					} catch(Exception e) {
						FailedPDLogger.printErr(1, "DevAPI :: Exception :: setManaged ::"+ e.getMessage() , e);
					}
					
					if (operationStatus == 1  && LicenseFrameWorkAPI.getInstance().isElementBasedLicense()) {
						OpManagerObject obj = util.getMO(deviceArr[i]);
						if (obj != null) {
							String category = obj.getCategory();
							if (RESTApiQueryUtil.getInstance().isNcmAllowedCategory(category)) {
								managedMoidListNcmCategory.add(moid);
							}
						}
					}
				}
				if (!storageMoNames.isEmpty()) {
					SANUtil.addIntoUMDStorageData(storageMoNames);
				}
				if(managedState) {	
					idleIntfProps.setProperty("fromManaged", "true");
					dbUtil.removeIdleInterfaces(interfacesMOID,idleIntfProps);
				}
				if(!isInterface) {
					OpManagerUtil.getInstance().setOPMLicenseInSession(request.getSession());
					OpManagerUtil.getInstance().setStorageInSession(request.getSession());        //setting Storage attributes in Session
				}
				if (LicenseFrameWorkAPI.getInstance().isElementBasedLicense() && managedMoidListNcmCategory.size() != 0) {
					try {
						RESTApiQueryUtil.getInstance().setManagedStateInNCMUsingMoid(managedMoidListNcmCategory, managedState);
					} catch (Exception e) {
						DefaultLogger.INTF_DEBUG.printLog(Level.SEVERE, "DEBUG :: Exception in MANAGING Device in NCM : "+e);
						e.printStackTrace();                            
					}
				}
				
				if(operationStatus == 6 || operationStatus == 7 || operationStatus == -1){
					params.resp.sendResponse(response, params.resp.getErrorResponse(5000, msg));
				} else {
					params.resp.sendResponse(response, params.resp.generateResponse(msg));
				}
			}else{
				params.resp.sendResponse(response, getResponseData(params.resp, 5050));
			}
		}
	}
	
	public void getInterfaceMonitors(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
	throws Exception {

		String interfacename = request.getParameter("interfaceName");
		String inSpeed = null;
		String outSpeed = null;
		String rxBandwidth = null;
		String txBandwidth = null;
		String deviceName = null;

		if (interfacename == null) {
			params.resp.prop.put("params", "interfaceName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}

		TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
		ManagedObject intfObj = null;

		try {
			intfObj = tApi.getByName(interfacename);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (intfObj == null) {
			params.resp.prop.put("params", "interfaceName");
			params.resp.sendResponse(response, getResponseData(params.resp,5009));
			return;
		}

		if (intfObj instanceof SnmpInterface) {
			SnmpInterface snmpIntf = (SnmpInterface) intfObj;
			inSpeed = snmpIntf.getIfSpeedIn() + "";
			outSpeed = snmpIntf.getIfSpeedOut() + "";
			rxBandwidth = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedIn());
			txBandwidth = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedOut());
			deviceName = snmpIntf.getParentNode();
		}

		Long intfId = new Long(intfObj.getMoID());

		String[] monitors = {
				NmsUtil.GetString("webclient.reports.type.interface_rx_traffic"),
				NmsUtil.GetString("webclient.reports.type.interface_tx_traffic"),
				NmsUtil.GetString("webclient.reports.type.interface_rx_errors"),
				NmsUtil.GetString("webclient.reports.type.interface_tx_errors"),
				NmsUtil.GetString("opmanagerclient.list.printergraphsmenu.InterfaceRxDiscards"),
				NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceTxDiscards"),
				NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceRxUtilization"),
				NmsUtil.GetString("opmanagerclient.list.graphsmenu.InterfaceTxUtilization") };

		String[] monitorDisplay = {
				"opmanagerclient.list.switchgraphsmenu.InterfaceRxTraffic",
				"opmanagerclient.list.switchgraphsmenu.InterfaceTxTraffic",
				"webclient.reports.type.interface_rx_errors",
				"webclient.reports.type.interface_tx_errors",
				"opmanagerclient.list.switchgraphsmenu.InterfaceRxDiscards",
				"opmanagerclient.list.switchgraphsmenu.InterfaceTxDiscards",
				"opmanagerclient.list.switchgraphsmenu.InterfaceRxUtilization",
				"opmanagerclient.list.switchgraphsmenu.InterfaceTxUtilization" };

		Map lastvalues = dbUtil.getLastCollectedValuesForInterface(intfId, monitors, inSpeed, outSpeed);
		long period = dbUtil.getInterfacePollingInterval(deviceName,interfacename);

		String[] monitorsUnit = {
				NmsUtil.GetString("webclient.devices.intftypes.bps"),
				NmsUtil.GetString("webclient.devices.intftypes.bps"),
				NmsUtil.GetString("Packets"),
				NmsUtil.GetString("Packets"),
				NmsUtil.GetString("Packets"),
				NmsUtil.GetString("Packets"),
				"%",
				"%" };

		List monitorsList = new ArrayList();
		int len = monitors.length;
		for (int i = 0; i < len; i++) {
			Map map = new HashMap();
			map.put("collectionTime", lastvalues.get("collectionTime"));
			map.put("interval", period + " " + NmsUtil.GetString("webclient.common.preferences.seconds"));
			map.put("monitorName", monitors[i]);
			map.put("displayName", NmsUtil.GetString(monitorDisplay[i]));
			map.put("value", OpManagerUtil.getInstance().getFormattedIfSpeed(
					Double.parseDouble(lastvalues.get(monitors[i]).toString()))+ monitorsUnit[i]);
			monitorsList.add(map);
		}

		DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "DEBUG :: getInterfaceMonitors : monitorsList for " + interfacename + " : " + monitorsList);
		params.resp.sendResponse(response, util.listToJSON(monitorsList));
	}

}
