package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdUtil;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.service.ServicesUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.monitor.MonitorHandler;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opstor.utils.SANUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import test.VPNConstants;

/**
 * Request handlers for device monitor APIs. Each one writes exactly one response and returns,
 * whether it fails validation or succeeds.
 */
public class DeviceApiHandler extends DefaultAPIHandler {

    /**
     * Edits a performance monitor's properties and thresholds, then saves them in one call.
     * Missing parameters are gathered and reported together as a single 5003 error.
     */
    public void EditPerformanceMonitor(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String deviceName = request.getParameter("name");
        List errList = new ArrayList();
        if (deviceName == null) {
            errList.add("name");
        }
        String policyName = request.getParameter("policyName");
        if (policyName == null) {
            errList.add("policyName");
        }

        String checkNumeric = request.getParameter("checkNumeric");

        if (checkNumeric == null) {
            errList.add("checkNumeric");
        }

        String sSave = "";

        if (request.getParameter("isGraphNeeded") == null) {
            errList.add("isGraphNeeded");
        }
        // A value other than true or false, in any case, is rejected with 5009 at once. This
        // happens before the missing-parameter list is reported.
        if (request.getParameter("isGraphNeeded") != null && !(request.getParameter("isGraphNeeded").equalsIgnoreCase("true") || request.getParameter("isGraphNeeded").equalsIgnoreCase("false"))) {
            params.resp.prop.put("param", "isGraphNeeded");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        boolean isGraphNeeded = Boolean.parseBoolean(request.getParameter("isGraphNeeded"));
        sSave = String.valueOf(isGraphNeeded);
        // Monitor property keys and the request parameters they are read from, index by index
        String graphs[] = new String[]{"name", "DISPLAYNAME", "oid", "THRESHOLDNAME", "YAXISTEXT", "type", "interval", "FAILURETHRESHOLD", "timeAvg", "Vendor"};
        String beanProps[] = new String[]{"graphName", "displayName", "oid", "thresholdName", "yaxisText", "type", "interval", "failureThreshold", "timeAvg", "vendor"};

        // Every entry of beanProps is required. Line 198 copies them into p by index using graphs,
        // so both arrays must keep the same length and order.
        for (int i = 0; i < beanProps.length; i++) {
            if (request.getParameter(beanProps[i]) == null) {
                errList.add(beanProps[i]);
            }

        }

        if (!errList.isEmpty()) {
            params.resp.prop.put("params", util.getListAsString(errList));
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }

        if (XSSUtil.detectXSS(request.getParameter("oid"))) {
            params.resp.prop.put("param", "oid");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        // A non-numeric interval throws NumberFormatException out of this method instead of
        // producing an API error.
        long PollInterval = Long.parseLong(request.getParameter("interval"));
        boolean isIntervalWithinDay = util.isIntervalWithinDay(PollInterval);

        if (!isIntervalWithinDay) {
            params.resp.prop.put("param", "Interval");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }
        // An unknown device skips only the minimum-interval check; the edit still proceeds.
        OpManagerObject obj = util.getMO(deviceName); 
		if(obj != null){	
        String category = obj.getCategory().toLowerCase();
        String minInterval = request.getParameter("minInterval");
        // The minimum interval is enforced only for storage categories and only when minInterval
        // is given and non-empty.
        if(SANUtil.storageTypes.contains(category) && minInterval != null && !minInterval.isEmpty()){
            long minIntervals = Long.parseLong(minInterval);
        if (PollInterval < minIntervals) {
            params.resp.prop.put("param", "minInterval");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        	}
        	}
		}
        String instanceName = request.getParameter("instanceName");
        Properties p = new Properties();

        p.setProperty("deviceName", deviceName);
        p.setProperty("policyName", policyName);
        p.setProperty("sSave", sSave);
        if (instanceName != null) {
            p.setProperty("instanceName", instanceName);
        }
        p.put("checkNumeric", checkNumeric);
        // numericType is set only when checkNumeric is exactly "true", case-sensitive. It is 3
        // only for perfDataStoreType "3" and 1 otherwise.
        if (checkNumeric != null && checkNumeric.equals("true")) {
            String perfDataStoreType = request.getParameter("perfDataStoreType");
            if (perfDataStoreType != null && perfDataStoreType.equals("3")) {
                p.setProperty("numericType", "3");
            } else {
                p.setProperty("numericType", "1");
            }
        }

        String fieldExceeds = "";
        Set<Properties> thresholdSet = new HashSet<Properties>();
        String isAtEnabled = request.getParameter("isAtEnabled");
        String msg = "Success";
        String graphName = request.getParameter("graphName");
        // Static thresholds are used unless adaptive thresholds are requested with exactly "true".
        // Standard and Lite editions always take the static path.
        if (isAtEnabled == null || !isAtEnabled.equals("true") || NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
	    // For tunnel-status graphs, a threshold is added only if the first matching polled data
	    // already has thresholds on. If nothing matches, the set stays empty and thresholds are
	    // saved as disabled.
	    if (VPNConstants.TUNNEL_STATUS_GRAPHNAMES.contains(graphName)) {
                    PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
                    Properties matchProps = new Properties();
                    matchProps.setProperty("agent", deviceName);
                    matchProps.setProperty("policyName", OpManagerUtil.getInstance().encodeString(policyName));
                    Vector vecPDs = pollAPI.getObjects("PolledData", matchProps);
                    if (vecPDs != null && vecPDs.size() != 0) {
                        PolledData pd = (PolledData) vecPDs.get(0);
                        if (pd.getThreshold()) {
                            thresholdSet.add(MonitorHandler.getInstance().getThresholdForTunnelStatus(graphName, p));
                        }
                        MonitoringLogger.printLog(4, "Threshold set for the VPN Monitor - " + graphName + " = " + thresholdSet + ", Previous Threshold = " + pd.getThreshold());
                    }

        } else {
        for (OpmCommonUtil.Severity severity : OpmCommonUtil.Severity.values()) {
            // Rearm adds no entry to the set here. Its clear message is length-checked only when
            // both rearm values are present.
            if (severity == OpmCommonUtil.Severity.REARM) {
                if (request.getParameter("rearmValue") == null || request.getParameter("rearmTextValue") == null) {
                    continue;
                }
                if (request.getParameter("clrMessage") != null && request.getParameter("clrMessage").length() > 250) {
                    fieldExceeds += "clrMessage, ";
                }

            } else {
                String sevInLowCase = severity.toString().toLowerCase();
                // A severity is skipped only when both its numeric and text values are missing or
                // blank.
                if ((request.getParameter(sevInLowCase + "ThresholdValue") == null || request.getParameter(sevInLowCase + "ThresholdValue").toString().trim().equals("")) && (request.getParameter(sevInLowCase + "ThresholdTextValue") == null || request.getParameter(sevInLowCase + "ThresholdTextValue").toString().trim().equals(""))) {
                    continue;
                }
                thresholdSet.add(APIUtil.getInstance().getThresholdPropertyForSeverity(severity, request));
                if (request.getParameter(sevInLowCase + "Message") != null && request.getParameter(sevInLowCase + "Message").length() > 250) {
                    fieldExceeds += sevInLowCase + "Message, ";
                }
            }
        }
        }
        }else{
        	    // graphName, displayName and policyName are non-null here because the
        	    // required-parameter check has already passed.
        	    String pdName=request.getParameter("graphName");
        	    String instance=request.getParameter("displayName");

        	    Boolean globalAT=(Boolean)AdaptiveThresholdUtil.globalDeviation.get("is_at_enabled");
        	
        	    // If global adaptive thresholds are off, or no condition matches, the set stays
        	    // empty and thresholds are saved as disabled.
        	    if(globalAT != null && globalAT){
                    if((policyName.toLowerCase().indexOf("cpuutilization") !=-1 && AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("cpuutilization")) || policyName.toLowerCase().indexOf("memoryutilization") !=-1 && AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("memoryutilization") || (pdName.equals("stat") && (instance.equals("Device") && instanceName==null) && AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("responsetime"))){ 
                    thresholdSet = AdaptiveThresholdUtil.getInstance().getGlobalATThresholdSet(policyName,pdName);
                    // A non-"Success" result here replaces the save message in the response,
                    // though the save still runs.
                    msg=AdaptiveThresholdDBUtil.getInstance().addPDToATDetails(deviceName,pdName,request.getParameter("oid"));
                     }
                    }
        }
        // Each overlong field adds "name, ", and the substring drops the trailing ", ". For
        // example, "criticalMessage, clrMessage, " becomes "criticalMessage, clrMessage".
        if (!"".equals(fieldExceeds)) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5008, MessageFormat.format(NmsUtil.GetString("webclient.admin.url.name.length"), fieldExceeds.substring(0, fieldExceeds.length() - 2), Integer.valueOf(250))));
            return;
        }

        if (thresholdSet.isEmpty()) {
            p.put("THRESHOLDENABLED", "false");
        } else {
            p.put("thresholdSet", thresholdSet);
            p.put("THRESHOLDENABLED", "true");

        }
        for (int i = 0; i < graphs.length; i++) {
            String str = graphs[i];
            p.setProperty(str, request.getParameter(beanProps[i]));
        }

        if (request.getParameter("adStoreFilePath") != null) {
            p.put("adStoreFilePath", request.getParameter("adStoreFilePath"));
        }
        if (request.getParameter("xchgStoreLocation") != null) {
            p.put("xchgStoreLocation", request.getParameter("xchgStoreLocation"));
        }
	
        MonitoringLogger.printLog(1, "EditPerformanceMonitor API : updating the monitor threshold props -> " + p);
        String message = util.saveMonitorThreshold(p);
        MonitoringLogger.printLog(1, "EditPerformanceMonitor API : message -> " + message);

        // The comparison ignores case, so any casing of "Success" keeps the save message.
        if (!(msg.equalsIgnoreCase("Success"))) {
            message = msg;
        }

        params.resp.sendResponse(response, params.resp.generateResponse(message));
    }
    
	/**
	 * Runs a one-off test of a monitor. Unlike the edit handler, parameters are checked one at a
	 * time and the first missing one is reported.
	 */
	public void TestMonitor(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String deviceName = request.getParameter("name");
		if (deviceName == null) {
			params.resp.prop.put("params", "name");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		// Agent-monitored devices are blocked in the Standard edition with error 5000.
		if (NmsUtil.isOPMStandardEdition && util.isAgentMonitoredDevice(deviceName)) {
			params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.agent.standardedition")));
			return;
		}
		String policyName = request.getParameter("policyName");
		if (policyName == null) {
			params.resp.prop.put("params", "policyName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		String graphName = request.getParameter("graphName");
		if (graphName == null) {
			params.resp.prop.put("params", "graphName");
			params.resp.sendResponse(response, getResponseData(params.resp, 5003));
			return;
		}
		String instanceName = request.getParameter("instanceName");
		Map result = util.testMonitor(deviceName, policyName, graphName, instanceName);
		// A null result is reported as 5009 against policyName and graphName, plus instanceName
		// when it was given.
		if (result != null) {
			params.resp.sendResponse(response, util.mapToJSON(result));
		} else {
			List<String> errList = new ArrayList<String>();
			errList.add("policyName");
			errList.add("graphName");
			if (instanceName != null) {
				errList.add("instanceName");
			}
			params.resp.prop.put("param", util.getListAsString(errList));
			params.resp.sendResponse(response, getResponseData(params.resp, 5009));
		}
	}
	
  	/**
  	 * Tests a service on a device and port, and returns the measured response time as JSON.
  	 */
  	public void testServiceMonitor(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
		List<String> errList = new ArrayList<String>();
		String deviceName;
		if(!util.checkParameter(deviceName = request.getParameter("deviceName"))){
			errList.add("deviceName");
		}
		String serviceName;
		if(!util.checkParameter(serviceName = request.getParameter("serviceName"))){
			errList.add("serviceName");
		}
		String portNumber;
		if (!util.checkParameter(portNumber = request.getParameter("portNumber"))){
			errList.add("portNumber");
		}
		if (!errList.isEmpty()) {
			sendErrorResponse(params, response, errList);
			return;
		}
		DeviceCache devCache =  DeviceCacheHandler.getInstance().getDevice(deviceName);
		// The device must be present in the device cache; otherwise the request fails with 5009 on
		// deviceName.
		if(devCache == null ){
				params.resp.prop.put("param", "deviceName");
				params.resp.sendResponse(response, getResponseData(params.resp, 5009));
				return;
		}
		
		String timeOut = request.getParameter("timeOut");
		// The default applies only when timeOut is absent; an empty value is passed through
		// unchanged.
		if(timeOut == null){
			timeOut = "5";
		}

		int responseTime = ServicesUtil.getInstance().testServiceMonitor(deviceName,serviceName,portNumber,timeOut);
		HashMap retMap = new HashMap();
		retMap.put("responseTime", responseTime);
		params.resp.sendResponse(response, util.mapToJSON(retMap));
    }
  	

}
