package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.ucs.UCSDeviceUtil;
import com.adventnet.me.opmanager.server.util.SnapshotDialsHandler;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.wireless.api.MerakiAPIUtil;
import com.adventnet.me.opmanager.wireless.api.WLCAPIUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.nutanix.NutanixDBUtil;
import com.calvodex.opmanager.server.sdn.ACIDBHandler;
import com.calvodex.opmanager.server.sdn.ACIUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.util.XenDBUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

public class DeviceApiHandler extends DefaultAPIHandler{

	
private void getApplicationMonitorsDeviceSummary(Map deviceSummary,OpManagerObject obj) throws Exception{
		
		int xchgVersion = obj.getExchangeVersion();
		// An Exchange version of -1 on the object falls back to a database lookup by device name.
		// Only a second -1 marks Exchange as disabled, and any other value is used as the
		// "exchange.<version>" message key.
		xchgVersion = ((xchgVersion==-1)?(dbUtil.getExchangeVersion(obj.getName())):xchgVersion);
		if(xchgVersion != -1){
			deviceSummary.put("exchangeVersion",NmsUtil.GetString("exchange."+xchgVersion));
			deviceSummary.put("isExchangeEnabled",true);
		}else{
			deviceSummary.put("isExchangeEnabled",false);
		}
		deviceSummary.put("isMSSQLEnabled",util.isMSSQLEnabled(obj.getName()));
		deviceSummary.put("isADEnabled",util.isADEnabled(obj.getName()));
	}
	
	private void getVirtualizationDeviceSummary(Map deviceSummary,OpManagerObject obj, String statsTableName) throws Exception{
		// Defaults are written first so the key is always present. The VMware-vCenter check at the
		// end overwrites it, so that check must stay after this line.
		deviceSummary.put("isvCenter",Boolean.FALSE);
		Map<String, String> clusterCountMap=null;
		String vType = obj.getVirtualType();
		if(vType != null){
			deviceSummary.put("entityType",vType);
			// Any "VMware-" type or HyperV-VM lists its virtualization tasks, but only outside the
			// Standard and Lite editions. Other editions get no "VirtualizationTasks" key at all.
			if(vType.indexOf("VMware-") != -1 || vType.equals("HyperV-VM")){
				if (!NmsUtil.isOPMStandardEdition && !NmsUtil.isOPMLiteEdition) {
					SelectQuery sq = new SelectQueryImpl(new Table("VirtualizationTasks"));
					sq.addSelectColumn(new Column("VirtualizationTasks","*"));
					// Only tasks whose VIRTUALTYPE matches this device's virtual type are fetched.
					sq.setCriteria(new Criteria(new Column("VirtualizationTasks","VIRTUALTYPE"),vType,0));
					DataObject dataObj = DataAccess.get(sq);
					Iterator itr = dataObj.getRows("VirtualizationTasks");
					List vTasks = new ArrayList();
					while(itr.hasNext()){
						Row taskRow = (Row)itr.next();
						Properties vprop = new Properties();
						vprop.put("ID",((Long)taskRow.get("ID")).longValue());
						vprop.put("Task",NmsUtil.GetString((String)taskRow.get("TASKNAME")));
						vTasks.add(vprop);
					}
					deviceSummary.put("VirtualizationTasks",vTasks);
				}
				if(vType.equals("VMware-vCenter")){
					Map<String, String> vCenterCountMap = VMwareDBUtil.getInstance().getEntitiesCountOfvCenter(obj.getName());
					deviceSummary.put("VMwareDetails", vCenterCountMap);
					deviceSummary.put("showVirtualQuickLinks",Boolean.TRUE);
					deviceSummary.put("pageName","vCenterSnapshotVMTab");				
				}else if(vType.equals("VMware-Host")){
					Map<String, String> esxCountMap = VMwareDBUtil.getInstance().getEntitiesCountOfEsxHost(obj.getName());
					deviceSummary.put("VMwareDetails", esxCountMap);
					deviceSummary.put("showVirtualQuickLinks",Boolean.TRUE);
					deviceSummary.put("pageName", "VMwareHostSnapshotVMTab");
				}
			}else{
				if(vType.equals(NutanixConstants.nutanix_CLUSTER)){					
					clusterCountMap = NutanixDBUtil.getInstance().getEntitiesCountOfCluster(obj.getName());
					deviceSummary.put("NutanixDetails", clusterCountMap);
					deviceSummary.put("showVirtualQuickLinks",Boolean.TRUE);
					deviceSummary.put("pageName","NutanixClusterSnapshotVMTab");
				}else if(vType.equals(NutanixConstants.nutanix_HOST)){					
					clusterCountMap = NutanixDBUtil.getInstance().getEntitiesCountOfHost(obj.getName());
					deviceSummary.put("NutanixDetails", clusterCountMap);
					deviceSummary.put("showVirtualQuickLinks",Boolean.TRUE);
					deviceSummary.put("pageName","NutanixHostSnapshotVMTab");
				}else if(vType.equals("HyperV-Host")){			
					Map hyperVCountMap = HyperVUtil.getInstance().getEntitiesCountOfHost(obj.getName());
					deviceSummary.put("HyperVDetails", hyperVCountMap);
					deviceSummary.put("showVirtualQuickLinks",Boolean.TRUE);
					deviceSummary.put("pageName", "HyperVHostSnapshotVMTab");
				}else if(vType.equals("Xen-Host")){
					if(XenDBUtil.getInstance().isParent(obj.getName())){
						deviceSummary.put("isXenMaster", Boolean.TRUE);						
					}
				}
			}
		}
		// VI events are off unless the device is a vCenter, or an ESX host added as
		// self-monitoring. The comparison is case-insensitive, and a null virtual type leaves both
		// flags false.
		deviceSummary.put("enableVIEvents",Boolean.FALSE);    	
        if("VMware-vCenter".equalsIgnoreCase(vType)){
        	deviceSummary.put("isvCenter",Boolean.TRUE);
        	deviceSummary.put("enableVIEvents",Boolean.TRUE);
        }
        else if("VMware-Host".equalsIgnoreCase(vType) && VMwareUtil.isESXAddedAsSelfMonitoring(obj.getMoID())){
        	deviceSummary.put("enableVIEvents", Boolean.TRUE);
        }
	}
	
	private static void getWirelessDeviceDetails(final Map deviceSummary, final OpManagerObject obj) throws DataAccessException {
		if (obj.getCategory().equals("WirelessLANController")) {
			final Properties wirelessData = new Properties();
			final WLCAPIUtil wlcapiUtil = WLCAPIUtil.getInstance();
			wirelessData.put("wlanNetworkCount", wlcapiUtil.getNetworkCount(obj.getName()));
			wirelessData.put("apCount", wlcapiUtil.getAPCount(obj.getName()));
			wirelessData.put("rogueApCount", wlcapiUtil.getRogueAPCount(obj.getName()));
			wirelessData.put("clientCount", wlcapiUtil.getClientCount(obj.getName()));
			deviceSummary.put("wirelessData", wirelessData);
		}
	}
	
	private static void getMerakiCtrlrDetails(final Map deviceSummary, final OpManagerObject obj) throws DataAccessException {
		final Properties merakiProps = new Properties();
		final MerakiAPIUtil merakiApiUtil = MerakiAPIUtil.getInstance();
		merakiProps.put("deviceCount", merakiApiUtil.getMerakiDeviceCount(obj.getName()));
		merakiProps.put("networkCount", merakiApiUtil.getMerakiNetworkCount(obj.getName()));
		merakiProps.put("rogueApCount", merakiApiUtil.getMerakiRogueSSIDCount(obj.getName()));
		merakiProps.put("clientCount", merakiApiUtil.getMerakiClientCount(obj.getName()));
		deviceSummary.put("merakiData", merakiProps);
	}

    private void getUCSDeviceSummary(Map deviceSummary,String nameOfTheMO,String deviceType) throws Exception {
        // Only the exact type "UCS System" adds UCS keys. Any other or null type leaves the
        // summary untouched.
        if(deviceType != null && deviceType.equals("UCS System")) {
            Properties ucsDetails = UCSDeviceUtil.getInstance().getDeviceDetails(nameOfTheMO);
            deviceSummary.put("ucsDetails",ucsDetails);
            deviceSummary.put("vendorName","Cisco");
            deviceSummary.put("ucsComponentsCount", UCSDeviceUtil.getInstance().ucsComponetsCount(nameOfTheMO));
            final HashMap ucsServiceProfiles = UCSDeviceUtil.getInstance().getServiceProfileAssoicationDetails(nameOfTheMO);
            deviceSummary.put("serviceProfileDetails", ucsServiceProfiles);
        }
    }

    private void getSDNDeviceSummary(Map deviceSummary,OpManagerObject obj) throws Exception {
        Properties sdnDetails = new Properties();
        List<Long> aciIds = new ArrayList<>();
        // The int MO id is widened to long because the ACI lookups take a List<Long>.
        aciIds.add((long)obj.getMoID());
        // Central means an MSP central install or server role 1, and it switches to the central
        // ACI data object. Central summaries omit "epgCount".
        boolean isCentral = NmsUtil.isMSPCentral || (NmsUtil.getServerRole() == 1);
        DataObject aciDO = isCentral ?  ACIDBHandler.getInstance().getSDNCentralACIDO(aciIds) : ACIDBHandler.getInstance().getSDNACIDO(aciIds);
        sdnDetails.put("apicCount",ACIUtil.getInstance().getACIEntityCount(aciDO, "apic"));
        sdnDetails.put("fabricCount",ACIUtil.getInstance().getACIEntityCount(aciDO, "fabric"));
        sdnDetails.put("tenantCount",ACIUtil.getInstance().getACIEntityCount(aciDO, "tenant"));
        if(!isCentral)
        {
            sdnDetails.put("epgCount",ACIUtil.getInstance().getACIEntityCount(aciDO, "epg"));
        }
        deviceSummary.put("sdnDetails",sdnDetails);
    }


	private void getDialsListforDevice(Map deviceSummary, OpManagerObject obj, String statsTableName, String isFluidic) {

		// Dials for the device's own type come first. Virtual-platform dials are appended to the
		// same list, and only when there are any.
		List dials = util.getDialValues(obj.getType(), obj.getName(), statsTableName);		
		List vDials = getDialsListForVirtualDevices(obj, statsTableName); 
		if (!vDials.isEmpty()) {
			dials.addAll(vDials);
		}
		// Any non-null isFluidic, whatever its value, puts only dials whose pollKey appears in the
		// snapshot configuration for this category and type under "defaultDials". Otherwise the
		// full list goes under "dials", so exactly one of the two keys is set.
		if(isFluidic != null) {
			List allDials = new ArrayList();
			List defaultDials = new ArrayList();
			Vector dialVector = SnapshotDialsHandler.getInstance().getDials(obj.getCategory(),obj.getType());
			for(int i=0;i<dialVector.size();i++) {
				List tempVec = (ArrayList)((Properties)dialVector.get(i)).get("pollKey");
				allDials.addAll(tempVec);
			}
			Iterator dialsIterator = dials.iterator();
			while(dialsIterator.hasNext()) {
				HashMap hMap = (HashMap)dialsIterator.next();
				// Configured pollKeys are matched against the dial's pollKey as a string.
				if(allDials.contains(hMap.get("pollKey").toString())) {
					defaultDials.add(hMap);
				}
			}
			deviceSummary.put("defaultDials",defaultDials);
		} else {
			deviceSummary.put("dials", dials);
		}

	}


	private List getDialsListForVirtualDevices(OpManagerObject obj, String statsTableName) {
		// The shared immutable empty list is returned when no platform branch matches. The caller
		// appends from it and never writes to it.
		List vDials = Collections.EMPTY_LIST;
		String vType = obj.getVirtualType();
		if(vType != null && vType.indexOf("VMware") != -1){
			// Host dials are added only when the device type is not already ESXServer. For an
			// ESXServer device, the caller's first lookup already fetched that type's dials, and
			// adding them here would duplicate them. The HyperV and Xen host branches follow the
			// same rule.
			if (vType.equalsIgnoreCase("VMware-Host") && !("ESXServer".equalsIgnoreCase(obj.getType()))) {
				vDials = util.getDialValues("ESXServer", obj.getName(), statsTableName);
			}
			else if(vType.equalsIgnoreCase("VMware-VM")) {
				vDials = util.getDialValues("VMwareVirtualMachine", obj.getName(), statsTableName);
			}
		}
		else if(vType != null && vType.indexOf("HyperV") != -1){
			if (vType.equalsIgnoreCase("HyperV-Host") && !("HyperV-Host".equalsIgnoreCase(obj.getType()))) {
				vDials = util.getDialValues("HyperV-Host", obj.getName(), statsTableName);
			}
			else if(vType.equalsIgnoreCase("HyperV-VM")) {
				vDials = util.getDialValues("HyperV-VM", obj.getName(), statsTableName);
			}
		}
		else if(vType != null && vType.indexOf("Xen") != -1){
			if (vType.equalsIgnoreCase("Xen-Host") && !("XenServer".equalsIgnoreCase(obj.getType()))) {
				vDials = util.getDialValues("XenServer", obj.getName(), statsTableName);
			}
			else if(vType.equalsIgnoreCase("Xen-VM")) {
				vDials = util.getDialValues("XenVirtualMachine", obj.getName(), statsTableName);
			}
		}
		return vDials;
	}

	/**
	 * @param params request parameters
	 * @param request  request
	 * @param response response
	 * @throws Exception
	 *
	 * this will return the details of the router graphs
	 * Input params : name
	 */

	public void getRouterGraphs(APIRequestParams params,HttpServletRequest request,HttpServletResponse response) throws Exception{
		String nameOfTheMO = request.getParameter("name");
        final OpManagerObject obj = util.getMO(nameOfTheMO);
        if (obj == null) {
            params.resp.prop.put("param","name");
            // An unknown or missing name gets error 5009 with "param" set to "name", and nothing
            // else runs.
            params.resp.sendResponse(response,getResponseData(params.resp,5009));
            return;
        }
        // From here on, the authorization check and the graph query use the object's string form
        // rather than the raw request parameter.
        nameOfTheMO = obj.toString();
        // Authorization is only checked when a user name is available. Otherwise the graphs are
        // returned without the check.
        if(util.getUserName() != null) {
            if (!dbUtil.isAuthorised(nameOfTheMO)) {
                params.resp.sendResponse(response,params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
                return;
            }
        }
        long probeId = obj.getProbeID();
		obj.getMoID();
		// Graph data is read from today's raw stats table for the device's probe.
		final String statsTableName = ReportUtil.getInstance().getTodayRawTableName(probeId);
		Map routerGraphDetailsForToday = dbUtil.getRouterGraphDetailsForToday(nameOfTheMO, "-1", statsTableName);
		final JSONObject jsonData = com.adventnet.ncm.api.APIUtil.getInstance().mapToJSONObject(routerGraphDetailsForToday);
		params.resp.sendResponse(params.response,jsonData.toString());
	}
}
