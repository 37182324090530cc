package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.networkpath.api.NetworkPathAPIUtil;
import com.adventnet.me.opmanager.server.ServiceResponseTime;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlDataUtils;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;

/**
 * Serves device API calls for dials, notification profiles and custom-field notes. A missing or
 * unknown name is answered with code 5009. The authorization check runs only when a user name is
 * present.
 */
public class DeviceApiHandler extends DefaultAPIHandler{
	/**
	 * With packResAvail=true this returns three fixed dials (availability, response time, packet
	 * loss) and does not read the device's stored dial list.
	 */
	public void getAssociatedDials(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String nameOfTheMO = request.getParameter("name");
		OpManagerObject obj = util.getMO(nameOfTheMO);
		if(obj == null){
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		// From here on the object's own name is used, not the requested text, for authorization
		// and all later lookups.
		nameOfTheMO = obj.toString();
		if(util.getUserName() != null){
			if(!dbUtil.isAuthorised(nameOfTheMO)){
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
				return;
			}
		}
		long probeId = obj.getProbeID();
		long moid = obj.getMoID();
		String statsTableName = ReportUtil.getInstance().getTodayRawTableName(probeId);
		List defaultDials = new ArrayList();
		String skipRPA = request.getParameter("packResAvail");
		if(skipRPA != null && skipRPA.equals("true")){
			Properties data = AvailRepGenerator.getInstance().getAvailData(moid, null);
			HashMap availMap = new HashMap();
			availMap.put("diagnosticsEnabled", false);
			availMap.put("protocol", "SNMP");
			availMap.put("period", -1);
			availMap.put("unit", "Percentage");
			availMap.put("displayName", "Availability");
			availMap.put("DiagnosticName", "None");
			availMap.put("pollId", -1);
			availMap.put("dialType", "meter");
			availMap.put("pdName", "availability");
			availMap.put("value",Math.round(new Float(String.valueOf(data.get("Up"))).floatValue()));
			defaultDials.add(availMap);
			Vector servObjects = new Vector();
			Properties respTimes = null;
			// Only server and DomainController devices pass their discovered services to the
			// response-time lookup. Others pass an empty set.
			if(obj.getCategory().equalsIgnoreCase("server") || obj.getCategory().equalsIgnoreCase("DomainController")){
				servObjects = OpManagerServerUtil.getDiscoveredServiceObjects(nameOfTheMO);
				respTimes = ServiceResponseTime.getResponseTimes(nameOfTheMO, OpManagerServerUtil.getDiscoveredServices(nameOfTheMO, servObjects), statsTableName);
			}
			else{
				respTimes = ServiceResponseTime.getResponseTimes(nameOfTheMO, new Properties(), statsTableName);
			}
			HashMap resMap = new HashMap();
			// A missing DEVICE entry gives "", which is later reported as NA.
			String responseTime = respTimes.getProperty("DEVICE", "");
			// Stays -1 when no polled data exists and is passed as-is to the packet-loss lookup.
			long pollID = -1;
			PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
			String pollDataKey = "stat\t" + nameOfTheMO.toLowerCase().trim() + "\t2.2.1.16";
			PolledData pollData = pollAPI.getPolledData(pollDataKey);
			if(pollData!=null){
	 			pollID = pollData.getId();
			}
			// The staleness check runs only for objects with a port number above zero and existing
			// polled data. Otherwise the stored response time is used as is.
			if(obj.getPortNumber() > 0){
				long currTime = System.currentTimeMillis();
				if(pollData != null){
						long ONEMINUTE = 1*60*1000;
						long time = pollData.getLastTimeValue() - ONEMINUTE;
						long currT = currTime - ONEMINUTE;
						// The one-minute offsets on both sides cancel, so the response time counts
						// as stale when now - pollInterval*1000 > lastTimeValue. For example, with
						// a 300 s interval and the last poll 400 s ago, the value becomes "-1" and
						// is shown as NA.
						long compTime = currT - (Long.valueOf(obj.getPollInterval()) *1000);
						if(compTime>time){// last poll is older than one poll interval
							responseTime = "-1";
						}
				}
			}
			Properties resProps = null;
			// An empty value or -1 means no usable response time. It is sent as NA with unit ms.
			if(responseTime.equals("") || responseTime.equals("-1")){
				responseTime = "NA";
				resMap.put("unit", "ms");
			}
			else{
				resProps = util.getFormattedTimeValue(responseTime);
				responseTime = resProps.getProperty("timeVal");
				resMap.put("unit", resProps.getProperty("Units"));
			}
			resMap.put("diagnosticsEnabled", false);
			resMap.put("protocol", "SNMP");
			resMap.put("period", -1);
			resMap.put("displayName", "Response Time");
			resMap.put("DiagnosticsName", "None");
			resMap.put("DiagnosticName", "None");
			resMap.put("pollId", -1);
			resMap.put("dialType", "counter");
			resMap.put("pdName", "responseTime");
			resMap.put("value", responseTime);
			defaultDials.add(resMap);

			String packetLoss = dbUtil.getPacketLossString(nameOfTheMO, pollID, statsTableName);
			HashMap plMap = new HashMap();
			plMap.put("diagnosticsEnabled", false);
			plMap.put("protocol", "SNMP");
			plMap.put("period", -1);
			plMap.put("unit", "Percentage");
			plMap.put("displayName", "Packet Loss");
			plMap.put("DiagnosticsName", "None");
			plMap.put("DiagnosticName", "None");
			plMap.put("pollId", -1);
			plMap.put("dialType", "meter");
			plMap.put("pdName", "packetLoss");
			// A null packet loss is reported as 0.
			plMap.put("value", packetLoss == null?0:packetLoss);
			defaultDials.add(plMap);
			JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(defaultDials);
			params.resp.sendResponse(params.response, jsonData.toString());
			return;
		}
		List dials = util.getDialValues(obj.getType(), nameOfTheMO, statsTableName);
		String vType = obj.getVirtualType();
		List vDials= Collections.EMPTY_LIST;
		// For hosts, extra dials are added only when the object's own type is not already the host
		// type, so the same dial set is not fetched twice. VMware, HyperV and Xen VMs always get
		// the extra dials.
		if(vType != null && vType.indexOf("VMware")!=-1) {
		    if(vType.equalsIgnoreCase("VMware-Host") && !"ESXServer".equalsIgnoreCase(obj.getType())){
		      vDials = util.getDialValues("ESXServer", nameOfTheMO, statsTableName);
		    } else if(vType.equalsIgnoreCase("VMware-VM")) {
		      vDials = util.getDialValues("VMwareVirtualMachine", nameOfTheMO,statsTableName);
		    }
		} else if(vType != null && vType.indexOf("HyperV")!=-1) {
            if(vType.equalsIgnoreCase("HyperV-Host") && !"HyperV-Host".equalsIgnoreCase(obj.getType())){
              vDials = util.getDialValues("HyperV-Host", nameOfTheMO, statsTableName);
            } else if(vType.equalsIgnoreCase("HyperV-VM")) {
              vDials = util.getDialValues("HyperV-VM", nameOfTheMO,statsTableName);
            }
        }else if(vType != null && vType.indexOf("Xen")!=-1) {
		    if(vType.equalsIgnoreCase("Xen-Host") && !"XenServer".equalsIgnoreCase(obj.getType())){
		      vDials = util.getDialValues("XenServer", nameOfTheMO, statsTableName);
		    } else if(vType.equalsIgnoreCase("Xen-VM")) {
		      vDials = util.getDialValues("XenVirtualMachine", nameOfTheMO,statsTableName);
		    }
		}else if(vType != null && vType.indexOf(NutanixConstants.nutanix_OPM_VIRTUAL_TYPE)!=-1) {
            // Nutanix cluster, host and VM entries each get extra dials only when the object type
            // differs from the matching MO type.
            if(vType.equalsIgnoreCase(NutanixConstants.nutanix_CLUSTER) 
                    && !NutanixConstants.nutanix_CLUSTER_MOTYPE.equalsIgnoreCase(obj.getType())){
            	vDials = util.getDialValues(NutanixConstants.nutanix_CLUSTER_MOTYPE, nameOfTheMO, statsTableName);
            } else if(vType.equalsIgnoreCase(NutanixConstants.nutanix_HOST)
                    && !NutanixConstants.nutanix_HOST_MOTYPE.equalsIgnoreCase(obj.getType())) {
            	vDials = util.getDialValues(NutanixConstants.nutanix_HOST_MOTYPE, nameOfTheMO,statsTableName);
            } 
            else if(vType.equalsIgnoreCase(NutanixConstants.nutanix_VM)
            		&& !NutanixConstants.nutanix_VM_MOTYPE.equalsIgnoreCase(obj.getType())) {
            	vDials = util.getDialValues(NutanixConstants.nutanix_VM_MOTYPE, nameOfTheMO,statsTableName);
		}
		}
		// The extra dials are appended to the list returned by getDialValues, which is then sorted
		// in place. That list must be modifiable.
		if(!vDials.isEmpty()){
			dials.addAll(vDials);
		}
		long start = System.nanoTime();
		// Sorts by displayName, ignoring case. Every dial map needs a non-null displayName, or the
		// comparator throws a NullPointerException.
		Collections.sort(dials,new Comparator<Map>(){
			public int compare(Map a, Map b){
				return a.get("displayName").toString().compareToIgnoreCase(b.get("displayName").toString());
			}
		});
		OpManagerLogger.printLog(4,nameOfTheMO + " Dials List["+dials.size()+"] is sorted in " + (System.nanoTime() - start) + " NanoSec");
		JSONArray jsonData = com.adventnet.ncm.api.APIUtil.getInstance().listToJSONArray(dials);
		params.resp.sendResponse(params.response, jsonData.toString());
	}
	public void getNotificationProfiles(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("name");
		Vector notifProfiles = null;
		if(deviceName == null){
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		if(util.getUserName() != null){
			if(!dbUtil.isAuthorised(deviceName)){
				params.resp.prop.put("deviceName", deviceName);
				params.resp.sendResponse(response, getResponseData(params.resp, 5051));
				return;
			}
		}
		// customer logins skip the device existence check
		if(!UserUtil.getInstance().isCustomerLogin(util.getUserId())){
		DataObject dataObj = dbUtil.getDeviceDO(deviceName);
		// An empty device record is still accepted when the name is a datastore, URL monitor or
		// network path.
		if(dataObj.isEmpty() && !VMwareDBUtil.getInstance().isDataStore(deviceName) && !UrlDataUtils.getInstance().isUrlMonitor(deviceName) && !NetworkPathAPIUtil.getInstance().isNetworkPath(deviceName)){
			params.resp.prop.put("deviceName", deviceName);
			params.resp.sendResponse(response, getResponseData(params.resp, 5051));
			return;
		}
		}
		notifProfiles = NotificationHandler.getInstance().getAssociatedProfile(deviceName);
		params.resp.prop.put("deviceDetails", notifProfiles);
		params.resp.deviceDetailsResponse(params, request, response);
	}
	public void getDeviceNotes(APIRequestParams params,HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("name");
		if(deviceName == null){
			params.resp.prop.put("param", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
			return;
		}
		if(util.getUserName() != null){
			if(!dbUtil.isAuthorised(deviceName)){
				params.resp.sendResponse(response, params.resp.generateResponse(NmsUtil.GetString("webclient.iphone.infraview.noauthorization.message")));
				return;
			}
		}
		// Only action=edit sets this. In edit mode every field is listed, even with an empty
		// value.
		boolean isCustomFieldEditAction = (request.getParameter("action") != null && request.getParameter("action").toString().equals("edit")) ? true :false;
		List notes = new ArrayList();
		Map fieldMap =null;
		Map fieldProps =CustomFieldsDBUtil.getInstance().getAssignedDeviceCFAsProps(new Integer(1));
		VMwareDBUtil.getInstance();
		int vmwareTagsUfId = VMwareDBUtil.getUfId("VMware_Tags");
		if(fieldProps!=null){
			OpManagerObject opmObj = APIUtil.getInstance().getMO(deviceName);
			String vType = opmObj.getVirtualType();
			// When the device has its own custom-field rows, they replace the generally assigned
			// field set.
			boolean isItUpdation=CustomFieldsDBUtil.getInstance().isItUpdateForThisDevice(deviceName,"CustomFieldsForDevices");
			if(isItUpdation){
				 fieldProps=CustomFieldsDBUtil.getInstance().getCFsForThisDevice(deviceName,new Integer(1),"CustomFieldsForDevices");
			}
			for(Iterator itr=fieldProps.keySet().iterator();itr.hasNext();){
				Object key=itr.next();
				Properties fieldsAndProps=(Properties)((Properties)fieldProps.get(key)).clone();
				String aliasName=fieldsAndProps.getProperty("ALIASNAME");
				String fieldName=fieldsAndProps.getProperty("FIELDNAME");
				String fieldValue="";
				// The value is stored under the alias name as key. Without it the value stays "".
				if(fieldsAndProps.get(aliasName)!=null){
					fieldValue=fieldsAndProps.getProperty(aliasName);
				}
				// the VMware tags field is shown only for VMware devices
				if((aliasName.equals(("UDF"+vmwareTagsUfId))) && (vType == null || !(vType.equals("VMware-VM") || vType.equals("VMware-Host") || vType.equals("VMware-Datastore") || vType.equals("VMware-vCenter")))) {
					continue;
				}
				// Outside edit mode, fields whose value is blank after trimming are left out.
				if(isCustomFieldEditAction || (fieldValue!=null && !fieldValue.trim().equals(""))){
					fieldMap = new LinkedHashMap();
					fieldMap.put("ALIASNAME", aliasName);
					fieldMap.put("FIELDNAME",NmsUtil.GetString(fieldName));
					fieldMap.put("FIELDVALUE", fieldValue);
					fieldMap.put("DESCRIPTION", fieldsAndProps.getProperty("DESCRIPTION"));
					fieldMap.put("FIELDLENGTH",fieldsAndProps.get("FIELDLENGTH"));
					fieldMap.put("DATATYPE", fieldsAndProps.getProperty("DATATYPE"));
                    // The VMware tags field is reported as not editable. All other fields are
                    // editable.
                    fieldMap.put("ISEDITABLE", !aliasName.equals("UDF"+vmwareTagsUfId));
					notes.add(fieldMap);
				}
			}
		}
		params.resp.prop.put("deviceDetails", notes);
		params.resp.deviceDetailsResponse(params, request, response);
	}
}
