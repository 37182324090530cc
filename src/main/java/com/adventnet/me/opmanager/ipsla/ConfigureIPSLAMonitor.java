/*
 * Creates a network test monitor on a source device from a web request and records it everywhere
 * the server tracks monitors. addMonitor validates the device, picks a free operation ID, builds
 * an echo, VoIP jitter or video bean with reaction triggers taken from the threshold template, and
 * passes it to configure through a shared props map. configure pushes the bean to the device
 * (MediationAPI for SNMP v1/v2c, IPSLAUtil.configureMonitor for v3) and writes status and errMsg
 * back into props. Only when that push succeeds does it store history and rows, register SNMP
 * polling, add managed objects, notification rules, path echo, thresholds and a business view map.
 */
package com.adventnet.me.opmanager.ipsla;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.util.CriteriaDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.DataCollectionConstants;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.wifi.mediation.CmdResult;
import com.adventnet.wifi.mediation.ConfigResult;
import com.adventnet.wifi.mediation.Device;
import com.adventnet.wifi.mediation.MediationAPI;
import com.adventnet.wifi.mediation.SNMPCredentials;
import com.adventnet.wifi.mediation.beans.IpslaMonitorScheduler;
import com.adventnet.wifi.mediation.beans.IpslaReactionBeanHolder;
import com.adventnet.wifi.mediation.beans.IpslaReactionConfigBean;
import com.adventnet.wifi.mediation.beans.IpslaUDPEchoBean;
import com.adventnet.wifi.mediation.beans.IpslaVOIPJitterBean;
import com.adventnet.wifi.mediation.relational.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Single shared instance, reached only through getInstance; all state is the two helper singletons
 * below, so concurrent callers share nothing per request.
 */
public class ConfigureIPSLAMonitor
{
    private static ConfigureIPSLAMonitor instance = null;
    /**
     * Both helpers are fetched once when the singleton is built and then shared by every call.
     */
    private IPSLAUtil util = IPSLAUtil.getInstance();
    private IPSLADBUtil dbUtil = IPSLADBUtil.getInstance();

    /**
     * Type labels for OID names; addPolledData compares only against INTEGER32, while COUNTER32
     * and GAUGE32 serve as values in getOidTypeMap.
     */
    private static final String INTEGER32 = "Integer32"; 
    private static final String COUNTER32 = "Counter32"; 
    private static final String GAUGE32 = "Gauge32"; 
    private static final String TRUTHVALUE = "TruthValue"; 
    private static final String TimeInterval = "TimeInterval";

    /**
     * HALF_CIRCLE_ANGLE turns degrees into radians in createBusinessView, and FULL_CIRCLE_ANGLE is
     * split evenly among targets when there are more than 13.
     */
    private static final double FULL_CIRCLE_ANGLE = 360;
    private static final double HALF_CIRCLE_ANGLE = 180;
    /**
     * BV_IMAGE_HEIGHT sets the source symbol's vertical position on the map canvas (350 / 2 = 175
     * before adjustment).
     */
    private static final double BV_IMAGE_WIDTH = 600;
    private static final double BV_IMAGE_HEIGHT = 350;
    private static final double FULL_BV_IMAGE_WIDTH = 700;
    private static final double FULL_BV_IMAGE_HEIGHT = 550;

    /**
     * Private so that instances come only from getInstance.
     */
    private ConfigureIPSLAMonitor()
    {
    }

    /**
     * The null test outside the lock skips locking once the instance exists; the second test
     * inside the lock stops two first callers from each building one.
     */
    public static ConfigureIPSLAMonitor getInstance()
    {
        if(instance == null){
            synchronized(ConfigureIPSLAMonitor.class){
            instance = (instance == null) ? new ConfigureIPSLAMonitor() : instance;
            }
        }
        return instance;

    }

    /**
     * Returns 0 on success and -1 on any failure, always setting the "failureReason" request
     * attribute on failure. props is filled here, handed to configure, and read back for status
     * and errMsg; if an exception escapes, removeStrayEntries uses the probeId configure may have
     * stored to delete the partly created monitor.
     */
    int addMonitor(HttpServletRequest request)	{
        Map<String, Object> props = new HashMap<String, Object>();
        try {

        String monitorType =  request.getParameter("monitorType");
        // A missing monitorType parameter throws here and ends in the catch block with the
        // internal server error message.
        monitorType = monitorType.toLowerCase();
        String moName = request.getParameter("srcDevice");
        String targetDevice = request.getParameter("targetDevice");
        String srcInterface = request.getParameter("srcInterface");
        String monitorName = request.getParameter("monitorName");
        String pdInterval = request.getParameter("pdInterval");
        String vrfName = request.getParameter("vrfName");

        // moProps supplies the keys used further on: ipAddress, name, moID, type, siteID and the
        // SNMP settings read by addPolledData and constructDeviceObject.
        Properties moProps = util.getMOProps(moName);
		String targetDisplayName= request.getParameter("targetDisplayName");

        SnmpTarget snmpTarget = util.getSnmpTarget(moProps);

        	// For SNMP v3 the external auth key must be present and non-empty; the empty branch
        	// means the key is only checked here, and a missing key aborts before the device is
        	// touched.
        	int version = snmpTarget.getSnmpVersion();
        	if(version == 3){
            	String deckey = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm", "ipsla");
                if(deckey != null && deckey.length() != 0){
                }else{
                	OpManagerLogger.printLog(1, "IPSLAUtil Configuration Key is Null. Unable to proceed with Add Monitor.");
                	request.setAttribute("failureReason" , NmsUtil.GetString("webclient.api.opmanager.ipsla.internalservererror"));
                	return -1;
                }
        	}
        // A non-null message means the device cannot be used, and that message is shown to the
        // user as it is.
        String errMsg = util.checkDeviceStatus(moName, snmpTarget);
            if (errMsg != null) {
		request.setAttribute("failureReason" , errMsg);
                return -1;
            }

        // srcMap must carry sysUpTime here and saaVersion, iosVersion, maxCollectors and
        // maxPayLoad for saveMonitorDetails; an empty map aborts with the ioscheck message
        // formatted with the device name.
        Map srcMap = util.getSourceDetails(snmpTarget);
	
	    OpManagerLogger.printLog(3, "IPSLA:: monitorType=" + monitorType + ", monitorName=" + monitorName + ", moName=" + moName + ", srcMap=" + srcMap);

        if (srcMap.isEmpty()) {
		request.setAttribute("failureReason" , MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.ipsla.ioscheck"),moName));
                return -1;
            }


        // Unboxing a missing sysUpTime throws and falls into the catch block; the 30000 added here
        // becomes the scheduler start time and the STARTTIME stored in ScheduleTimings.
        Long sysUpTime = (Long) srcMap.get("sysUpTime");
        long startTime = sysUpTime + 30000;

        // getOperationID signals failure with -1, which aborts with the configfail message.
        int operID = util.getOperationID(snmpTarget);
	if(operID == -1)	{
		request.setAttribute("failureReason" , MessageFormat.format(NmsUtil.GetString("webclient.ipsla.configfail"),moName));
		return -1;
	}
        // "any" means no specific source interface was chosen, so the device's own IP address is
        // used as the source host.
        if (srcInterface.equals("any")) {
            srcInterface = moProps.getProperty("ipAddress");
        }

        // Steps upward past IDs already stored for other monitors; for example, if 5 and 6 are
        // taken, a suggested 5 ends as 7. The MAX_VALUE test stops the increment before it could
        // wrap to a negative ID.
        while (dbUtil.isMonitorPresentWithId(operID)) {
            if(operID >= Integer.MAX_VALUE) {
                break;
            }
            operID++;
        }

        // voip reads VoIP settings with key 1, video with key 2, and every other type the echo
        // settings; later lines read timeout, typeOfService, pollInterval and the type-specific
        // keys from this map.
        Map settingsMap = monitorType.equals("voip") ? dbUtil.getVoipSettings(1)
                : monitorType.equals("video") ? dbUtil.getVoipSettings(2) : dbUtil.getEchoSettings();


        // Each template entry has an Integer thresholdID and Double warningLimit and errorLimit;
        // the branches below pick only the IDs they need.
        List<Map<String, Object>> thrshList = dbUtil.getThresholdTemplate();
        Map<String, Object> availthrshMap = null;

        // A lifetime of Integer.MAX_VALUE is what saveMonitorDetails recognises as having no end,
        // storing ENDTIME_ID 1 and no EndTime row.
        IpslaMonitorScheduler scheduler = new IpslaMonitorScheduler();
        scheduler.setStartTime(startTime); //should set at least 30 secs later than the current sysuptime
        scheduler.setLifeTime(Integer.MAX_VALUE);

        IpslaUDPEchoBean bean = null;

        // The same timeout feeds the bean timeout and the scheduler ageout further down.
        Integer timeout = (Integer) settingsMap.get("timeout");

        // beanList becomes the bean's reaction triggers; configure detaches them for the first
        // push and reattaches them afterwards.
        ArrayList<IpslaReactionConfigBean> beanList = new ArrayList<IpslaReactionConfigBean>();
        props.put("monitorType", monitorType);
        props.put("snmpTarget",snmpTarget);
        // The source port comes from the request, the target port from the stored VoIP settings,
        // where destinationPort is held as a Long.
        if (monitorType.equals("voip")) {

            bean = new IpslaVOIPJitterBean();

            Integer sourcePort = Integer.parseInt(request.getParameter("port"));
            bean.setSourcePort(sourcePort);
            bean.setTargetPort(((Long) settingsMap.get("destinationPort")).intValue());
            ((IpslaVOIPJitterBean) bean).setVOIPCodecType((Integer) settingsMap.get("codecId"));
            ((IpslaVOIPJitterBean) bean).setICPIFAdvantageFactor((Integer) settingsMap.get("mosAdvFactor"));

            // Maps template IDs to reaction types: 1 to 1, 9 to 26, 2 to 6, 7 to 2 and 8 to 4; ID
            // 45 is kept aside for saveMonitorDetails and any other ID adds no trigger.
            // getThresholdDetails treats 6 as MOS and 26 as latency when it reads the triggers
            // back.
            for (Map<String, Object> thrshMap : thrshList) {
                Integer id = (Integer) thrshMap.get("thresholdID");
                int reactionType = -1;
                if (id == 1) {
                    reactionType = 1;
                } else if (id == 9) {
                    reactionType = 26;
                } else if (id == 2) {
                    reactionType = 6;
                } else if (id == 7) {
                    reactionType = 2;
                } else if (id == 8) {
                    reactionType = 4;
                } else if (id == 45) { //Availability threshold
                    availthrshMap = thrshMap;
                }
                if (reactionType != -1) {
                    IpslaReactionConfigBean reactionConfigBean = getReactionConfigBeanForType(reactionType, thrshMap);
                    beanList.add(reactionConfigBean);
                }
            }
        } else if (monitorType.equals("wan")){
            bean = new IpslaUDPEchoBean();
            bean.setRequestDataSize((Integer) settingsMap.get("echoPayLoad"));
            props.put("enablePathEcho", settingsMap.get("enablePathEcho"));
            for (Map<String, Object> thrshMap : thrshList) {
                Integer id = (Integer) thrshMap.get("thresholdID");
                if (id == 1) { //RTT threshold, configured along with the timeout, connection loss and verify error triggers
                    IpslaReactionConfigBean reactionConfigBean = new IpslaReactionConfigBean();
                    // Limits are truncated, not rounded, so a warningLimit of 150.9 becomes 150.
                    int warningLimit = ((Double) thrshMap.get("warningLimit")).intValue();
                    int errorLimit = ((Double) thrshMap.get("errorLimit")).intValue();

                    reactionConfigBean.setFallingThreshold(warningLimit);
                    // errorLimit is set both on the operation itself and as the trigger's rising
                    // threshold, while warningLimit becomes the trigger's falling threshold.
                    bean.setRisingThreshold(errorLimit);
                    reactionConfigBean.setRisingThreshold(errorLimit);
                    int[] thresholdArgs = {5, 5};
                    reactionConfigBean.setThresholdType(2, thresholdArgs);
                    reactionConfigBean.setReactionType(2);

                    reactionConfigBean.setTriggerForVerifyError(true);
                    reactionConfigBean.setTriggerForConnectionLoss(true);
                    reactionConfigBean.setTriggerForTimeout(true);

                    beanList.add(reactionConfigBean);
                }else if(id == 45){ //Availability threshold here
                    availthrshMap = thrshMap;
                }
            }
        } else if (monitorType.equals("video")) {

            bean = new VideoBean();
            Integer sourcePort = Integer.parseInt(request.getParameter("port"));
            bean.setSourcePort(sourcePort);
            bean.setTargetPort(((Long) settingsMap.get("sourcePort")).intValue());
            ((VideoBean) bean).setVIDEOCodecType((Integer) settingsMap.get("codecId"));
            ((VideoBean) bean).setVideoProtocolType();

            // Video uses only timeout (7 to 2), connection loss (8 to 4) and verify errors (9 to
            // 28), plus availability 45; RTT, jitter and MOS templates are ignored for this type.
            for (Map<String, Object> thrshMap : thrshList) {

                Integer id = (Integer) thrshMap.get("thresholdID");
                int reactionType = -1;
                if (id == 7) { //Timeout
                     reactionType = 2;
                } else if (id == 8) { //ConnectionLoss
                     reactionType = 4;
                } else if (id == 9) { //Verifyerrors
                      reactionType = 28;
                } else if(id == 45) { //Availability threshold here
                    availthrshMap = thrshMap;
                }

                if (reactionType != -1) {
                    IpslaReactionConfigBean reactionConfigBean = getReactionConfigBeanForType(reactionType, thrshMap);
                    beanList.add(reactionConfigBean);
                }
            }

        }

        // A monitorType other than voip, wan or video leaves bean null, so this line throws and
        // the catch block returns -1.
        bean.setName(monitorName);
        bean.setOperationId(operID);
        bean.setSourceHost(srcInterface);
        bean.setTargetHost(targetDevice);
        bean.setTargetHostDPNAME(targetDisplayName);
        bean.setTimeout(timeout);
        bean.setTOS((Integer) settingsMap.get("typeOfService"));
        bean.setOwner("OpManager");
        bean.setReactionTriggers(beanList);
        bean.setOperationScheduler(scheduler);

        // The device's own IP is written straight into the bean's admin table row as sourceIP,
        // separate from the source host, which may be a chosen interface address.
        DataObject dataObj = (DataObject) bean.getData();
        dataObj.getRow("IpslaMonitorEchoAdminTable", -1).set("sourceIP", moProps.getProperty("ipAddress"));
        bean.setPollingPeriod((Integer) settingsMap.get("pollInterval"));
        scheduler.setAgeout(timeout);

        props.put("monitorName", monitorName);
        props.put("moName", moName);
        props.put("targetDevice", targetDevice);
        props.put("sourceDetails", srcMap);
        props.put("operationId", operID);
        // The interval is converted to seconds; configure copies it into moProps, and
        // addPolledData falls back to 300 seconds when it is absent.
        props.put("pdInterval", IPSLAUtil.getIntervalInSeconds(pdInterval));
        // A VRF is applied only when given and non-empty; props carries it to the v3 configuration
        // and the SourceInterface row, the bean to the v1/v2c push.
        if(vrfName != null && !("".equals(vrfName))){
        	props.put("vrfName", vrfName);
        	bean.setVrfName(vrfName);
        }
        if(availthrshMap != null) {
            props.put("availThresholds",availthrshMap);
        }
        OpManagerLogger.printLog(3, "IPSLA:: addVoipMonitor:: prop - " + props);
	    // Added after the log call, so the logged map leaves out device properties; configure
	    // removes them again if the push fails.
	    props.put("moProps", moProps);
        configure(bean, props);
        // configure stores status on every path that returns normally, so the cast only fails if
        // configure threw, which the catch handles.
        int status = (Integer) props.get("status");
        if(status != 0)    {
            errMsg = (String) props.get("errMsg");
            if (errMsg == null) {
                errMsg = NmsUtil.GetString("webclient.api.opmanager.ipsla.commandexecfailed");
            }
		request.setAttribute("failureReason" , errMsg);
            return -1;
        }

        if (IT360Util.isSPEdition) {
            props.put("customerName", request.getSession().getAttribute("custName"));
            props.put("siteName", request.getSession().getAttribute("siteName"));
            props.put("siteId", request.getSession().getAttribute("siteId"));
        }

        // The audit entry is written only after configure reported status 0.
        IPSLAUtil.getInstance().addIpslaAuditEntry(IPSLAUtil.getInstance().getAuditProperties("add",monitorType, monitorName, moProps.getProperty("moID"), null));
        return 0;

        } catch (Exception ex)  {
            OpManagerLogger.printErr(1,"IPSLA: Exception while adding monitor for the device " + request.getParameter("srcDevice") +  " : ", ex);
            request.setAttribute("failureReason" , NmsUtil.GetString("webclient.api.opmanager.ipsla.internalservererror"));
            removeStrayEntries(props);
            return -1;
        }
    }

    /**
     * Pushes the bean to the device and, only on status 0, stores and wires up the monitor.
     * Everything it learns goes back through props: status, result, rootCauseId, configStatus,
     * errMsg and probeId, which the caller and removeStrayEntries depend on.
     */
    private void configure(IpslaUDPEchoBean bean, Map<String, Object> props)
            throws Exception {

        Properties moProps = (Properties) props.get("moProps");

        String moName = moProps.getProperty("name");
        Device device = constructDeviceObject(moProps);

        String targetDevice = props.get("targetDevice").toString();
        String monitorName = (String) props.get("monitorName");

        // The operation is created without reaction triggers; they are reattached right after the
        // push, so configureReactionTriggers, getCollectorDetails and getThresholdDetails still
        // see the full list.
        ArrayList reactionList = bean.getReactionTriggers();
        bean.setReactionTriggers(new ArrayList());

        SnmpTarget snmpTarget = (SnmpTarget)props.get("snmpTarget");
        bean.getIpslaOperationType();

        ConfigResult result = null;
		List<Map<String,Object>> custresult = null;
        int status = 1;

            // Version 3 targets go through IPSLAUtil.configureMonitor, which fills custresult with
            // maps keyed confId, value, status and rootCauseId; the other versions get a
            // ConfigResult from MediationAPI.
            boolean isV3Conf = snmpTarget.getSnmpVersion() == 3 ? true : false;
            if(!isV3Conf){
                result = MediationAPI.configureAccessPoint(device, bean);
                status = result.getStatus();
            }else{
                OpManagerLogger.printLog(3, "IPSLA:: Add Using Custom IPSLA Configuration");
                custresult = new ArrayList<Map<String,Object>>();
                status =IPSLAUtil.getInstance().configureMonitor(bean,snmpTarget,(String)props.get("vrfName"),custresult);
            }
        	bean.setReactionTriggers(reactionList);

            props.put("status", status);
            if(!isV3Conf){
                props.put("result", result);
            }else{
                props.put("result", custresult);
            }

            // Each result form has its own getRootCauseId overload; both return -1 when no command
            // reported a root cause.
            props.put("rootCauseId",!isV3Conf ? getRootCauseId(result) : getRootCauseId(custresult));
            // Reaction triggers are pushed as a second step only for non-v3 devices whose first
            // push succeeded; on the v3 path configStatus stays unset, which getErrorId treats as
            // no trigger failure.
            if(!isV3Conf){
	        if (status == 0) {
	            ConfigResult reactResult = configureReactionTriggers(bean,device);
	            if(reactResult != null){
	                props.put("configStatus", reactResult.getStatus());
	                props.put("configResult", reactResult);
	                props.put("configRootCauseId", getRootCauseId(reactResult));
	            }
	        }
            }
        // On failure the per-command outputs are kept as cmdOutputList, the device type is
        // recorded, and moProps is dropped from props before logging and returning; nothing is
        // saved.
        if(status != 0) {

            String errMsg = !isV3Conf ? getErrorMsg(props, result.getResultList()) : getCustomErrorMsg(props,custresult);
           
            if(errMsg != null)
                        props.put("errMsg", errMsg);
             else
				props.put("errMsg",NmsUtil.GetString("webclient.api.opmanager.ipsla.internalservererror"));
            props.put("ipsladeviceType", moProps.getProperty("type", "UnKnown"));
            props.remove("moProps");
            OpManagerLogger.printLog(3, "IPSLA: output -->" + props);
            return;
        }
        // From here the order matters: history and rows come first because later steps need the
        // probe and probe group IDs that saveMonitorDetails reads back from the database.
        props.put("device", device);
        addProbeConfigHistory(props,bean);
        com.adventnet.persistence.DataObject dataObj = saveMonitorDetails(bean, props);
        MonitorNotifier.sendData(dataObj,332,1); //No I18N

        Long probeId = (Long) dataObj.getFirstValue("ProbeId", "PROBE_ID"); //No I18N
        // probeId is put in props before the following steps, so if any of them throws, the
        // caller's removeStrayEntries can delete what was already saved.
        props.put("probeId", probeId);
        Long probeGroupId = (Long) dataObj.getFirstValue("ProbeGroupId", "PROBEGROUP_ID"); //No I18N

        // addPolledData reads the interval from moProps, so it is copied there from props.
        if(props.get("pdInterval") != null) {
            moProps.put("pdInterval", props.get("pdInterval"));
        }
        registerForSnmpPolling(bean, probeId, moProps);
	createManagedObject(monitorName, probeId, moName);

	// Selected notification profiles are linked only in these two editions; the list is copied
	// into an array for addNotificationProfile.
	if(NmsUtil.isOPM || NmsUtil.isOPMPLUS) {
	        List<Long> list = dbUtil.getSelectedProfiles();
	        Long[] profileIds = new Long[list.size()];
	        for(int i = 0; i < list.size(); i++) {
	            profileIds[i] = list.get(i);
	        }
	        addNotificationProfile(moName, profileIds, probeGroupId);
	}


        String monitorType = props.get("monitorType").toString();

        // A path echo failure is logged and swallowed, so the monitor stays added without it and
        // no audit entry is written for the trace route.
        if (monitorType.equals("wan") && props.get("enablePathEcho").toString().equals("true")) {
            try {
                new IPSLAPathEchoUtil().triggerPathEcho(dataObj,props);
                IPSLAUtil.getInstance().addIpslaAuditEntry(IPSLAUtil.getInstance().getAuditProperties("manageTraceRoute",monitorType,monitorName,moProps.getProperty("moID"),"Enabled"));
            } catch (Exception pathEchoEx) {
                OpManagerLogger.printErr(1,"IPSLA: Exception while adding path Echo for Monitor " + probeGroupId, pathEchoEx);
            }
        }
        IPSLAEventGenerator.insertIPSLAThresholdValues(probeGroupId); // Thresholds
        
        // Business view maps are not created in the MSP edition.
        if(!NmsUtil.isMSPEdition){
        	createBusinessView(monitorName, moProps, targetDevice, probeId, monitorType, moProps.getProperty("siteID"));
        }

    }

    /**
     * Sends a view creation event, asks the dispatcher with code 233 using property lists that are
     * still empty, then places the source and target symbols and the link and sends the same
     * Properties with code 265. The lists are placed in reqProps by reference, so filling them
     * after the first dispatch is what puts them into the second.
     */
    void createBusinessView(String mapName, Properties moProps, String targetDevice, Long probeId, String monitorType,String customerID) throws Exception {
        String moName = moProps.getProperty("name");
        List<String> targetDeviceList = new ArrayList<String>();
        targetDeviceList.add(targetDevice);
        
        MonitorNotifier.sendIPSLAViewCreationEvent(mapName, moName, targetDeviceList, monitorType,customerID);
        	RequestDispatcher rd = RequestDispatcher.getInstance();
        	Properties reqProps = new Properties();
        	ArrayList<Properties> addedDevices = new ArrayList<Properties>();
        	ArrayList<Properties> addedLinks = new ArrayList<Properties>();
        	reqProps.put("addedDevices", addedDevices);
        	reqProps.put("removedDevices", new Vector());
        	reqProps.put("removedLinks", new ArrayList());
        	reqProps.put("selectedDevices", new Vector());
        	reqProps.put("removedShortcuts", new ArrayList());
        	reqProps.put("addedLinks", addedLinks);              
        	reqProps.put("shortcuts", new ArrayList());
        	reqProps.put("addedShortcuts", new ArrayList());
        	reqProps.put("mapProperties",getRootMapProperties(mapName, monitorType));

        	if(NmsUtil.isMSPCentral){
        		reqProps.put("customerID", customerID);
        		ManagedObject obj = APIUtil.getInstance().getMO(moName);
        		if(obj != null){
        			reqProps.put("probeID", String.valueOf(obj.getProbeID()));
        		}
        	}

        	rd.getResultForRequest(reqProps, 233, 0);
        // The source sits at x 300, the middle of the 600 wide canvas, and sourceY starts at half
        // the 350 height, 175.
        double sourceX = 300.0;//This is the BV 0,0(0,0-600,350) co-ordinates
        double sourceY = BV_IMAGE_HEIGHT/2;

        //Circle drawing with the radius equal to source Y coordinates.
        double angle = 0;
        // With one target, len is 1 and this loop only sets add1 to 30; add1 decides how far angle
        // moves after each target.
        double add = 15;
        double add1 = add;
        int len =1;
        for(int i = 1; i<=(HALF_CIRCLE_ANGLE/add)*2;i++){
            if(len <= ((HALF_CIRCLE_ANGLE/add)*2)){
                add1 = add*2;
            }
        }

        // For len 1 the len <= 13 branch sets radius to 175 and moves the source up to y 87.5, and
        // angle stays 0 because len is odd.
        double radius = sourceY*0.85;
        if(len <= 13) {
            radius = sourceY;
            sourceY = sourceY/2;
            if(len > 1 && len%2 == 0) { //The inner rotation angle should be in litte variation
                angle = add1/2;
            }
        }
        if(len > 13) {
            if(len > 1 && len%2 == 0) {
                angle = FULL_CIRCLE_ANGLE/len;
                add1 = angle;
                angle = angle/2;
            }
            if(len > 1 && len%2 != 0) {
                add1  = FULL_CIRCLE_ANGLE/len;
            }
        }

        // Symbol positions are shifted by -643 and -373 from the link coordinates; for len 1 the
        // source symbol goes to (-343, -285.5).
        Properties symbolProperties = getSymbolProperties(mapName, moName, sourceX - 643.0, sourceY - 373.0,null);
        addedDevices.add(symbolProperties);
        for(int i = 0; i < len; i++){
            String targetName = targetDeviceList.get(i);
            createTargetManagedObject(targetDevice, mapName, probeId);

            // Worked for len 1 and i 0: angle 0 gives x = 0 and y = 175, so the target lands at
            // (300, 262.5), straight below the source, and its symbol at (-343, -110.5).
            double x = Math.sin(angle*(Math.PI/HALF_CIRCLE_ANGLE)) *radius ;
            double y = Math.cos(angle*(Math.PI/HALF_CIRCLE_ANGLE)) *radius ;

            if(x < 0) {
                x = -x;
            }
            if(y < 0) {
                y = -y;
            }
            double targetX = 0;
            double targetY = 0;

            // Which side of the source a target goes to depends on the parity of i and len; i 0
            // always goes left, which for x 0 means directly in line.
            if( i > 1 && i%2 == 0 && len%2 == 0 || i > 1 && i%2 != 0 && len%2 != 0 || i == 0 || i == 1 && len%2 != 0) {
                targetX = sourceX - x;
            }

            if(i > 1 && i%2 == 0 && len%2 != 0 || i > 1 && i%2 != 0 && len%2 == 0 || i == 1 && len%2 == 0 ) {
                targetX = sourceX + x;
            }

            // Targets are placed above the source only when there are more than 12 or 13 of them
            // and they are in the second half; otherwise they go below.
            if(len%2 == 0 && len > 12 && i > len/2-1)  {
                targetY = sourceY - y;
            }else if(len%2 != 0 && len > 13 && i >= len/2) {
                targetY = sourceY - y;
            } else
            {
                targetY = sourceY + y;
            }
            // The link is named after the monitor's managed object, IpSla_<probeId>, as created by
            // createManagedObject.
            String linkMO = new StringBuilder().append("IpSla_").append(probeId).toString();
            Properties linkProperties = getLinkProperties(probeId,linkMO, moName, targetName, targetX, targetY, sourceX, sourceY,mapName);
            addedLinks.add(linkProperties);

            // Passing probeId gives the target symbol the name <probeId>_<target>, matching the
            // managed object from createTargetManagedObject and the link's dest.
            symbolProperties = getSymbolProperties(mapName, targetName, targetX - 643.0, targetY - 373.0,probeId);
            addedDevices.add(symbolProperties);

            // Advances the angle only for alternating targets so that pairs mirror each other left
            // and right; for len 1 the loop ends right after.
            if(i < 2 && (len > 13 && ((len%2 ==0 && i == 1) || (len%2 != 0 && i == 0)) || (len <= 24 && ((len%2 != 0 && i == 0) || (len%2 ==0 && i == 1)))) || len%2 != 0 && i > 1 && i%2 == 0 || len%2 == 0 && i > 1 && i%2 != 0){
                angle += add1;
            }
        }
        rd.getResultForRequest(reqProps, 265, 0);
    }

    /**
     * Chooses the OID set by bean subtype: VoIP jitter, then video, and the plain echo set for
     * anything else.
     */
    private void registerForSnmpPolling(IpslaUDPEchoBean bean, Long probeId, Properties moProps) throws Exception {
        Map<String, String> oidMap = null;
        if(bean instanceof IpslaVOIPJitterBean){
            oidMap = util.getNameOidMapForVoipJitter();
        }
        else if(bean instanceof VideoBean){
            oidMap = util.getNameOidMapForVideo();
        }
        else
            oidMap = util.getNameOidMap();

        addPolledData(moProps, oidMap, probeId, bean.getOperationId(),false);

    }

    /**
     * Adds one PolledData per OID entry, each indexed by the operation ID, grouped by probe ID and
     * due for the first poll one interval from now. isPathEcho removes two admin entries from the
     * caller's map itself and switches the protocol to SNMP_BULK.
     */
    void addPolledData(Properties moProps,Map<String, String> oidMap,
            Long probeId, int operationId,boolean isPathEcho) throws Exception{

        String moName = moProps.getProperty("name");
        String ipAddress = moProps.getProperty("ipAddress");
        String community = moProps.getProperty("community");
        String version = moProps.getProperty("version");
        // snmpport must be present and numeric or parseInt throws; timeout and retries default to
        // 5 and 0 when absent.
        int port = Integer.parseInt(moProps.getProperty("snmpport"));
        int timeout = Integer.parseInt(moProps.getProperty("snmpTimeout", "5"));
        int retries = Integer.parseInt(moProps.getProperty("snmpRetries", "0"));
        String userName = moProps.getProperty("userName");
        // A user name is set on the polls only for v3 with a non-empty name.
        boolean setUserName = "v3".equalsIgnoreCase(version) && userName != null && !("".equals(userName));
        PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI"); //NO I18N

        Map<String, String> oidTypeMap = getOidTypeMap();
        int interval = 300;
        if(moProps.get("pdInterval") != null) {
            interval = (Integer)moProps.get("pdInterval");
        }
        if(isPathEcho){
        	oidMap.remove("rttMonCtrlAdminRttType");
        	oidMap.remove("rttMonCtrlAdminFrequency");
        }

        // For example, with an interval of 300 seconds the first poll is due 300000 ms after now.
        long timeVal = System.currentTimeMillis() + (interval * 1000L);
        for (Map.Entry<String, String> entry : oidMap.entrySet()) {
            String name = entry.getKey();
            String oid = entry.getValue();
            String oidType = oidTypeMap.get(name);

            PolledData pd = new PolledData();
            pd.setName(name);
            pd.setAgent(moName);
            // Appending the operation ID selects that operation's row; for operation 7 an OID X
            // becomes X.7.
            pd.setOid(oid + "." + operationId);
            pd.setTimeVal(timeVal);
            pd.setPolicyName("IPSLA");
            pd.setDnsName(ipAddress);
            pd.setParentObj(moName);
            pd.setPeriod(interval);
            pd.setIsMultiplePolledData(true);
            pd.setCommunity(community);
            pd.setPort(port);
            pd.setGroupName(probeId.toString());
            pd.setSnmpTimeout(timeout);
            pd.setSnmpRetries(retries);
            pd.setSnmpVersion(version);
            pd.setCounterUpdateRequired(true);
            // Only names typed Integer32 in getOidTypeMap are saved as non-absolute; Counter32,
            // Gauge32 and names missing from the map are saved as absolutes.
            if (oidType != null && oidType.equals(INTEGER32)) {
                pd.setSaveAbsolutes(false);
            } else {
                pd.setSaveAbsolutes(true);
            }

            if(setUserName) {
                pd.setUserName(userName);
            }
            if (isPathEcho) {
		pd.setProtocol("SNMP_BULK");
            }
            pollAPI.addPoll(pd);

            // The completion OID of each operation type is linked to the probe; pd.getId is read
            // only after addPoll, since it is the poll's ID that gets stored.
            if (name.equals("rttMonStatsCaptureCompletions") || name.equals("rttMonJitterStatsCompletions") || name.equals("cipslaVideoAggCompletions")) {
                com.adventnet.persistence.DataObject dataObj = dbUtil.addProbeVsPollId(probeId, pd.getId());
                MonitorNotifier.sendData(dataObj,332);
            }
        }
    }

    /**
     * Copies every command result into cmdOutputList in props and returns the message for the last
     * failing command, since later matches overwrite errMsg; null means no recognised failure,
     * which configure replaces with the internal error message.
     */
    private String getErrorMsg(Map<String, Object> props, List<CmdResult> resultList) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map resultMap = null;
        String errMsg = null;
        for(CmdResult cmdResult : resultList)   {
            resultMap = new HashMap<String, Object>();
            String command = cmdResult.getCommand();
            String commandOutput = cmdResult.getCommandOutput();
            Integer status = cmdResult.getStatus();
            resultMap.put("command", command);
            resultMap.put("commandOutput", commandOutput);
            resultMap.put("status", status);
            list.add(resultMap);

            if(status.intValue() == 1)  {
                // Status 1 is mapped by command: an unsupported operation type with output 22 gets
                // the video message, other operation types the support message, rowStatus the
                // alteration message; other commands with status 1 set nothing.
                if (command.equalsIgnoreCase("ipslaOperationType") && commandOutput.equalsIgnoreCase("22")) {
                    errMsg = NmsUtil.GetString("webclient.api.opmanager.ipsla.videoMonErrorMsg");
                } else if (command.equalsIgnoreCase("ipslaOperationType")) {
                    errMsg = NmsUtil.GetString("webclient.api.opmanager.ipsla.OprSupportErrMsg");
                } else if (command.equalsIgnoreCase("rowStatus")) {
                    errMsg = NmsUtil.GetString("webclient.api.opmanager.ipsla.confAlterErrMsg");
                }
            }
            else if(status.intValue() == 3)   {
                errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.ipsla.cmdExecErrMsg"), command);
            }
        }
        props.put("cmdOutputList", list);
        return errMsg;
    }

    /**
     * Gives 100 when the operation was created but the trigger push returned status 1, otherwise 5
     * for a root cause of -1, otherwise the root cause itself. For example, status 0, configStatus
     * null and rootCauseId -1 give 5.
     */
    private int getErrorId(Integer status, Integer configStatus, Integer rootCauseId) {
    	if(status.intValue() == 0 && (configStatus != null && configStatus.intValue() == 1))	{
    		return 100;
    	}
    	if(rootCauseId.intValue() == -1)	{
    		return 5;
    	}
        return rootCauseId;
    }

    /**
     * Writes one ProbeConfigHistory row with the computed error type and sends it on; configure
     * calls it only after a successful push, so STATUS is always 0 here.
     */
    private void addProbeConfigHistory(Map<String, Object> props, IpslaUDPEchoBean bean) throws DataAccessException
    {
        long time = System.currentTimeMillis();
        String monitorName = props.get("monitorName").toString();
        String targetDevice = props.get("targetDevice").toString();
        String moName = props.get("moName").toString();
        Integer operationType = bean.getIpslaOperationType();
        Integer status = (Integer) props.get("status");
        Integer configStatus = (Integer) props.get("configStatus");
        Integer rootCauseId = (Integer) props.get("rootCauseId");
        Integer errorId = getErrorId(status, configStatus, rootCauseId);

        com.adventnet.persistence.DataObject dataObj = new WritableDataObject();
        Row row = new Row("ProbeConfigHistory");
        row.set("COLLECTORNAME", monitorName);
        row.set("SOURCENAME", moName);
        row.set("TARGETNAME", targetDevice);
        row.set("TIME", new Long(time));
        row.set("OPERATION_TYPE", operationType);
        row.set("STATUS", status);
        row.set("ERRORTYPE", errorId);
        dataObj.addRow(row);
        DataAccess.add(dataObj);
        MonitorNotifier.sendData(dataObj,332);
    }

    /**
     * Builds one DataObject holding every new row of the monitor and adds it in a single
     * DataAccess.add, except an existing Source row, which is updated and sent at once. The
     * returned object has the existing source and target data merged in so configure can read IDs
     * from it.
     */
    private com.adventnet.persistence.DataObject saveMonitorDetails(IpslaUDPEchoBean bean, Map<String, Object> prop) throws Exception {
        Properties moProps = (Properties) prop.get("moProps");
        String moName = moProps.getProperty("name");
        Map srcMap = (Map) prop.get("sourceDetails");

        String saaVersion = srcMap.get("saaVersion").toString();
        com.adventnet.persistence.DataObject newDO = DataAccess.constructDataObject();
        com.adventnet.persistence.DataObject sourceDO = dbUtil.getSourceDO(moName);
        Row srcRow = sourceDO.getRow("Source");
        // A device seen before keeps its Source row and has its version and capacity fields
        // refreshed; a new device gets a fresh row added with the rest.
        if(srcRow == null) {
        	srcRow = new Row("Source");
        	srcRow.set("SOURCENAME", moName);
        	srcRow.set("SAAVERSION", saaVersion);
        	srcRow.set("IOSVERSION", srcMap.get("iosVersion"));
        	srcRow.set("MAXCOLLECTORS", srcMap.get("maxCollectors"));
        	srcRow.set("MAXPAYLOAD", srcMap.get("maxPayLoad"));
        	newDO.addRow(srcRow);
        }
        else    {
            srcRow.set("SOURCENAME", moName);
            srcRow.set("SAAVERSION", saaVersion);
            srcRow.set("IOSVERSION", srcMap.get("iosVersion"));
            srcRow.set("MAXCOLLECTORS", srcMap.get("maxCollectors"));
            srcRow.set("MAXPAYLOAD", srcMap.get("maxPayLoad"));
            sourceDO.updateRow(srcRow);
            com.adventnet.persistence.DataObject tempDO = (com.adventnet.persistence.DataObject) sourceDO.clone();
            MonitorNotifier.sendData(tempDO,332, 1);
            DataAccess.update(sourceDO);
        }
        
        Row tempRow = sourceDO.getRow("SourceVsError");
        // The error row is added only for "NO SAA" and only once per source.
        if(saaVersion.equals("NO SAA") && tempRow == null) { 
            Long sourceId = (Long) sourceDO.getFirstValue("Source", "SOURCE_ID");
            tempRow = new Row("SourceVsError");
            tempRow.set("SOURCE_ID", sourceId);
            tempRow.set("ERRORCODE", 1);
            tempRow.set("ERRORTYPE_ID", 1);
            newDO.addRow(tempRow);
        }

        // The value read right after addRow is used as the key for the dependent rows in the same
        // DataObject, and the actual IDs are read back by configure after saving.
        Row probeGroupIdRow = new Row("ProbeGroupId");
        newDO.addRow(probeGroupIdRow);
        Object probeGroupId = probeGroupIdRow.get("PROBEGROUP_ID");

        IpslaMonitorScheduler scheduler = (IpslaMonitorScheduler) bean.getOperationScheduler();
        Map<String, Object> map = getCollectorDetails(bean.getReactionTriggers(), bean.getIpslaOperationType());
        tempRow = new Row("Collector");
        tempRow.set("PROBEGROUP_ID", probeGroupId);
        tempRow.set("SOURCE_ID", srcRow.get("SOURCE_ID"));
        tempRow.set("COLLECTORNAME", bean.getName());
        tempRow.set("DESCRIPTION", bean.getDescription());
        tempRow.set("POLLINTERVAL", bean.getPollingPeriod());
        tempRow.set("TIMEOUT", bean.getTimeout());
        tempRow.set("ECHO_TOS", bean.getTOS());
        tempRow.set("AGEOUT", scheduler.getAgeout());
        tempRow.set("CONLOSTENABLE", map.get("connectionLossTrigger"));
        tempRow.set("TIMEOUTENABLE", map.get("timeoutTrigger"));
        tempRow.set("VERIFYERRENABLE", map.get("verifyErrTrigger"));
        tempRow.set("ACTION_ID", map.get("actionId"));
        tempRow.set("COLLECTORTYPE_ID", map.get("collectorType"));
        tempRow.set("ECHOPAYLOAD", bean.getRequestDataSize());
        newDO.addRow(tempRow);

        com.adventnet.persistence.DataObject targetDO = dbUtil.getTargetDO(bean.getTargetHost());
        Row targetRow = null;

        // An existing Target row for the same host is reused, so several monitors to one target
        // share it; a new one is added with TARGETTYPE_ID 1.
        if(targetDO.isEmpty()) {
            targetRow = new Row("Target");
            targetRow.set("TARGETTYPE_ID", 1);
            targetRow.set("TARGETNAME", bean.getTargetHost());
            newDO.addRow(targetRow);
        }
        else    {
            targetRow = targetDO.getRow("Target");
        }

        Row probeIdRow = new Row("ProbeId");
        newDO.addRow(probeIdRow);
        Object probeId = probeIdRow.get("PROBE_ID");

        tempRow = new Row("ProbeGroup");
        tempRow.set("PROBEGROUP_ID", probeGroupId);
        tempRow.set("PROBE_ID", probeId);
        tempRow.set("TARGET_ID", targetRow.get("TARGET_ID"));
        tempRow.set("TARGETDISPLAYNAME", bean.getTargetHostDPNAME());
        tempRow.set("OPERATION_ID", bean.getOperationId());
        newDO.addRow(tempRow);

        // The parameter type makes every bean reaching here pass this test, so each monitor gets
        // an IpEcho row.
        if (bean instanceof IpslaUDPEchoBean) {
            tempRow = new Row("IpEcho");
            tempRow.set("PROBE_ID", probeId);
            tempRow.set("TARGET_ID", targetRow.get("TARGET_ID"));
            tempRow.set("OPERATION_ID", bean.getOperationId());
            newDO.addRow(tempRow);
        }

        tempRow = new Row("SourceInterface");
        tempRow.set("PROBEGROUP_ID", probeGroupId);
        tempRow.set("SOURCEINTERFACE", bean.getSourceHost());
        String vrfName = (String) prop.get("vrfName");
        if(vrfName != null && !("".equals(vrfName))){
        	tempRow.set("VRFNAME", vrfName);
        }
        newDO.addRow(tempRow);

        tempRow = new Row("ScheduleTimings");
        tempRow.set("PROBEGROUP_ID", probeGroupId);
        tempRow.set("STARTTIME", scheduler.getStartTime());
        newDO.addRow(tempRow);

        // The Integer.MAX_VALUE lifetime set by addMonitor means no end, ENDTIME_ID 1; any other
        // lifetime gets ENDTIME_ID 2 and an EndTime row holding lifeTime × 1000.
        long endTime = scheduler.getLifeTime();
        if(endTime == Integer.MAX_VALUE){
        	tempRow.set("ENDTIME_ID", new Integer(1));
        }
        else{
        	tempRow.set("ENDTIME_ID", new Integer(2));
        	Row endTimeRow = new Row("EndTime");
        	endTimeRow.set("PROBEGROUP_ID",probeGroupId);
        	endTimeRow.set("ENDTIME",endTime*1000L);
        	newDO.addRow(endTimeRow);
        }

        // VoIP and video monitors share the jitter details table; codecs 1 to 3 are stored as they
        // are and any other VoIP codec as 0, while video stores its own codec and a MOS advantage
        // factor of 0.
        if (bean instanceof IpslaVOIPJitterBean || bean instanceof VideoBean ) {
            tempRow = new Row("IpslaVOIPJitterDetails");
            tempRow.set("PROBEGROUP_ID", probeGroupId);
            tempRow.set("SOURCE_PORT", bean.getSourcePort());
            tempRow.set("DESTINATION_PORT", bean.getTargetPort());
            tempRow.set("TYPE_OF_SERVICE", bean.getTOS());
            if(bean instanceof IpslaVOIPJitterBean){
                int voipCodecId = ((IpslaVOIPJitterBean)bean).getVOIPCodec();
                int codecId = 0;
                if (voipCodecId == 1) {
                    codecId = 1;
                } else if (voipCodecId == 2) {
                    codecId = 2;
                } else if (voipCodecId == 3) {
                    codecId = 3;
                }
                tempRow.set("MOS_ADV_FACTOR", ((IpslaVOIPJitterBean)bean).getICPIFAdvantageFactor());
                tempRow.set("SIMULATED_VOIPCODECID", codecId);
            }
            else{
                tempRow.set("MOS_ADV_FACTOR",0);
                tempRow.set("SIMULATED_VOIPCODECID", ((VideoBean)bean).getVIDEOCodec());
            }
            newDO.addRow(tempRow);
        }

                // Operation type 1 gets a PathEchoDetails row with fixed defaults: payload 32, 2
                // paths, 15 hops, QOS 1.
                int operType = bean.getIpslaOperationType();
                if(operType == 1)
                {
                	tempRow = new Row("PathEchoDetails");
                	tempRow.set("PROBEGROUP_ID", probeGroupId);
                	tempRow.set("PATHECHOPAYLOAD", 32);
                	tempRow.set("MAXPATHS", 2);
                	tempRow.set("MAXHOPS", 15);
                	tempRow.set("QOS", 1);
                	newDO.addRow(tempRow);
                }

		tempRow = new Row("ThresholdDetails");
        	tempRow.set("PROBEGROUP_ID", probeGroupId);
        	tempRow.set("THRESHOLD_ID", util.getThresholdTypeValue("immediate"));
        	newDO.addRow(tempRow);

		// Threshold kinds that have no trigger are missing from the map, so their columns are set
		// to null.
		Map<String, Object> thDetails = getThresholdDetails(bean.getReactionTriggers());

		tempRow = new Row("ThresholdValues");
        	tempRow.set("PROBEGROUP_ID", probeGroupId);
        	tempRow.set("RISING_MOS", thDetails.get("risingMos"));
        	tempRow.set("RISING_JITTER", thDetails.get("risingJitter"));
        	tempRow.set("RISING_RTT", thDetails.get("risingRTT"));
        	tempRow.set("RISING_PACKETLOSS", thDetails.get("risingPacketLoss"));
        	tempRow.set("RISING_LATENCY", thDetails.get("risingLatency"));
        	tempRow.set("FALLING_MOS", thDetails.get("fallingMos"));
        	tempRow.set("FALLING_JITTER", thDetails.get("fallingJitter"));
        	tempRow.set("FALLING_RTT", thDetails.get("fallingRTT"));
        	tempRow.set("FALLING_PACKETLOSS", thDetails.get("fallingPacketLoss"));
        	tempRow.set("FALLING_LATENCY", thDetails.get("fallingLatency"));

            	// Availability comes from template ID 45 in addMonitor: warningLimit becomes the
            	// falling value and errorLimit the rising one, truncated to int; without it the
            	// range is 0 to 100.
            	Map<String, Object> availThrldDetails = (Map) prop.get("availThresholds");
            	if(availThrldDetails !=null) {
                    tempRow.set("FALLING_AVAILABILITY",((Double)availThrldDetails.get("warningLimit")).intValue());
                    tempRow.set("RISING_AVAILABILITY", ((Double)availThrldDetails.get("errorLimit")).intValue());
                }else{
                    tempRow.set("FALLING_AVAILABILITY", 0);
                    tempRow.set("RISING_AVAILABILITY", 100);
                }
            	newDO.addRow(tempRow);
		DataAccess.add(newDO);
	        MonitorNotifier.sendData(newDO,332);
		// Merging after the add means the existing source and target rows are not saved again but
		// can still be read from the returned object.
		newDO.merge(sourceDO);
		newDO.merge(targetDO);
		return newDO;
    }

    /**
     * Trigger flags come from threshold names 7, 8 and 9; actionId is the reaction type of the
     * last trigger in the list, mapped 0 to 1, 2 to 2, 4 to 3, 6 to 4, any other value unchanged,
     * and -1 for an empty list. For the VoIP triggers, every one has reaction type 2, giving
     * actionId 2.
     */
    private Map<String, Object> getCollectorDetails(ArrayList<IpslaReactionConfigBean> reactionTriggers, int operType) {
        Boolean timeoutTrigger = false;
        Boolean connectionLossTrigger = false;
        Boolean verifyErrTrigger = false;
        int actionId = -1;
        Map<String, Object> map = new HashMap<String, Object>();

        for(IpslaReactionConfigBean reactionTrigger :reactionTriggers) {
            int thId = reactionTrigger.getThresholdName();

            if(thId == 7)
                timeoutTrigger = true;
            else if (thId == 8)
                connectionLossTrigger = true;
            else if (thId == 9)
                verifyErrTrigger = true;

            actionId = reactionTrigger.getReactionType();
        }
        actionId = (actionId == 0) ? 1 : (actionId == 2) ? 2 : (actionId == 4) ? 3 : (actionId == 6) ? 4 : actionId;
        map.put("timeoutTrigger", timeoutTrigger);
        map.put("connectionLossTrigger", connectionLossTrigger);
        map.put("verifyErrTrigger", verifyErrTrigger);
        map.put("actionId", actionId);
        map.put("collectorType", util.getCollectorType(operType));
        return map;
    }

    /**
     * The SNMP timeout is raised to at least DataCollectionConstants.SNMP_TIMEOUT and converted
     * from seconds to milliseconds for the credentials; for example, 5 seconds becomes 5000.
     */
    private Device constructDeviceObject(Properties moProps) throws Exception {
        String ipAddress = moProps.getProperty("ipAddress");
        int port = Integer.parseInt(moProps.getProperty("snmpport"));
        String readCommunity = moProps.getProperty("community");
        String writeCommunity = moProps.getProperty("writeCommunity");
        int timeout = Integer.parseInt(moProps.getProperty("snmpTimeout", "5"));
        if(timeout < DataCollectionConstants.SNMP_TIMEOUT) {
            timeout = DataCollectionConstants.SNMP_TIMEOUT;
        }

        OpManagerLogger.printLog(3, "constructDeviceObject1: timout="+timeout+", port="+port);

        Device deviceObj = new Device(ipAddress, 1, 104);
        SNMPCredentials sc = new SNMPCredentials(port,readCommunity, writeCommunity);
        sc.setTimeout(timeout*1000);
        deviceObj.setSNMPCredentials(sc);
        return deviceObj;
    }

    /**
     * Scales MOS limits by 100 so that fractional scores survive the int conversion; for example,
     * a warningLimit of 3.5 becomes a falling threshold of 350, which getThresholdDetails turns
     * back into 3.5. Other limits are truncated, not rounded.
     */
    private IpslaReactionConfigBean getReactionConfigBeanForType(int reactionType, Map thrshMap) {

        IpslaReactionConfigBean bean = new IpslaReactionConfigBean(reactionType);
        Double warningLimit = (Double) thrshMap.get("warningLimit");
        Double errorLimit = (Double) thrshMap.get("errorLimit");

        if (reactionType == 6) {//MOS, scaled by 100
            bean.setFallingThreshold(new Double(warningLimit * 100).intValue());
            bean.setRisingThreshold(new Double(errorLimit * 100).intValue());
        } else {
            bean.setFallingThreshold(warningLimit.intValue());
            bean.setRisingThreshold(errorLimit.intValue());
        }

        bean.setThresholdType(2, null);
        bean.setReactionType(2);
        return bean;

    }

    /**
     * Pushes all triggers at once; if that returns status 1 and a failing trigger can be found, it
     * is removed and the rest are pushed once more. The removed trigger is then put back at its
     * index so the bean's list is unchanged for saving, and the retry's result is the one
     * returned.
     */
    private ConfigResult configureReactionTriggers(IpslaUDPEchoBean bean, Device device)
            throws Exception {

        ArrayList reactionList = bean.getReactionTriggers();

        IpslaReactionBeanHolder reactBean = new IpslaReactionBeanHolder();
        reactBean.setReactionTriggers(reactionList);
        reactBean.setOperationId(bean.getOperationId());
        ConfigResult reactResult = MediationAPI.configureAccessPoint(device, reactBean);

        if (reactResult.getStatus() == 1)   {
            int errorIndex = getErrorIndex(reactResult);
            // -1 or an index beyond the list means the failing trigger cannot be found, so the
            // first result stands.
            if (errorIndex != -1 && errorIndex < reactionList.size()) {
                IpslaReactionConfigBean reacBean = (IpslaReactionConfigBean) reactionList.remove(errorIndex);
                reactBean.setReactionTriggers(reactionList);
                reactResult = MediationAPI.configureAccessPoint(device, reactBean);
                reactionList.add(errorIndex, reacBean);
            }
        }
        return reactResult;

    }

    /**
     * Returns the index of the first command in a list-valued attribute that reported a root
     * cause, or -1; attributes holding a single CmdResult are not checked here.
     */
    private int getErrorIndex(ConfigResult configResult) {
        Map<String, Object> map = configResult.getAttributeResult();
        List tempList;
        for (Map.Entry entry : map.entrySet()) {
            Object obj = entry.getValue();
            if (obj instanceof List) {
                tempList = (ArrayList) obj;
                for (CmdResult result : (List<CmdResult>) tempList) {
                    int rootCauseId = result.getRootCauseID();
                    int index = result.getIndex();
                    if (rootCauseId != -1) {
                        return index;
                    }
                }
            }
        }
        return -1;

    }

    /**
     * Returns the first root cause other than -1, checking list-valued and single-result
     * attributes in the map's insertion order, or -1 when there is none.
     */
    private int getRootCauseId(ConfigResult configResult) {
        LinkedHashMap<String, Object> map = configResult.getAttributeResult();

        List tempList;
        for (Map.Entry entry : map.entrySet()) {
            Object obj = entry.getValue();
            if (obj instanceof List) {
                tempList = (ArrayList) obj;
                for (CmdResult result : (List<CmdResult>) tempList) {
                    int rootCauseId = result.getRootCauseID();
                    if (rootCauseId != -1) {
                        return rootCauseId;
                    }
                }
            } else if (obj instanceof CmdResult) {
                CmdResult result = (CmdResult) obj;
                int rootCauseId = result.getRootCauseID();
                if (rootCauseId != -1) {
                    return rootCauseId;
                }
            }
        }
        return -1;
    }

    /**
     * Converts triggers back into stored threshold values by threshold name; MOS is divided by 100
     * and kept to two decimals, so 350 becomes 3.5. Names 26 and 28 both fill the latency keys,
     * and a later trigger overwrites an earlier one.
     */
    private Map<String, Object> getThresholdDetails(ArrayList<IpslaReactionConfigBean> list) {
        Map<String, Object> map = new HashMap<String, Object>();
        for(IpslaReactionConfigBean reactionConfigBean : list) {
            int thId = reactionConfigBean.getThresholdName();
            Integer risingThreshold = reactionConfigBean.getRisingThreshold();
            Integer fallingThreshold = reactionConfigBean.getFallingThreshold();
            if (thId == 6) {
                // mos
                map.put("risingMos", IPSLAUtil.getDoubleWithPrecision((risingThreshold.doubleValue() / 100), 2));
                map.put("fallingMos", IPSLAUtil.getDoubleWithPrecision((fallingThreshold.doubleValue() / 100), 2));
            } else if (thId == 2) {
                //jitter
                map.put("risingJitter", risingThreshold);
                map.put("fallingJitter", fallingThreshold);
            } else if (thId == 1) {
                //rtt
                map.put("risingRTT", risingThreshold);
                map.put("fallingRTT", fallingThreshold);
            } else if (thId == 4) {
                //packetloss
                map.put("risingPacketLoss", risingThreshold);
                map.put("fallingPacketLoss", fallingThreshold);
            } else if (thId == 26) {
                map.put("risingLatency", risingThreshold);
                map.put("fallingLatency", fallingThreshold);
            } else if (thId == 28) {
                //latency
                map.put("risingLatency", risingThreshold);
                map.put("fallingLatency", fallingThreshold);
            }
        }

        return map;
    }

    /**
     * The link is drawn from the source position (x, y) to the target position (nx, ny), truncated
     * to ints, so 87.5 becomes 87. dest carries the <probeId>_<target> name of the target symbol,
     * and mapName matches the symbol's map.
     */
    private Properties getLinkProperties(Long probeId,String linkName, String sourceName,
            String targetName, double targetX, double targetY, double sourceX,
            double sourceY,String monitorName) {
        Properties linkProps = new Properties();
        linkProps.setProperty("thickness", "4");
        linkProps.setProperty("className", "com.adventnet.nms.mapdb.MapLink");
        linkProps.setProperty("name", new StringBuilder().append(sourceName).append( "_").append(targetName).toString());
        linkProps.setProperty("objName", linkName);
        linkProps.setProperty("type", "IpSlaMonitor");
        linkProps.setProperty("menuName", "linkmenu");
        linkProps.setProperty("label", new StringBuilder().append(sourceName).append("_").append(targetName).toString());
        linkProps.setProperty("y", (new Integer(new Double(sourceY).intValue())).toString());
        linkProps.setProperty("x",(new Integer(new Double(sourceX).intValue())).toString());
        linkProps.setProperty("dest", new StringBuilder().append(probeId).append("_").append(targetName).toString());
        linkProps.setProperty("source", sourceName);
        linkProps.setProperty("nx", (new Integer(new Double(targetX).intValue())).toString());
        linkProps.setProperty("ny", (new Integer(new Double(targetY).intValue())).toString());
        linkProps.setProperty("mapName", new StringBuilder().append(monitorName).append("_bview.netmap").toString());
        linkProps.setProperty("linkType", "1");
        linkProps.setProperty("managed", "true");
        linkProps.setProperty("status", "5");

        return linkProps;
    }

    /**
     * A non-null probeId prefixes both name and objName with "<probeId>_", which makes the target
     * symbols of different monitors distinct; the source symbol, passed a null probeId, keeps the
     * device name.
     */
    private Properties getSymbolProperties(String monitorName, String sourceName,
            double sourceX, double sourceY,Long probeId) {
        Properties symbProps = new Properties();
        symbProps.setProperty("mapName", new StringBuilder().append(monitorName).append("_bview.netmap").toString());
        symbProps.setProperty("menuName", "symbolmenu");
        symbProps.setProperty("name", sourceName);
        if(probeId != null && !(probeId.equals("")))    {
            symbProps.setProperty("name", new StringBuilder().append(probeId).append("_").append(sourceName).toString());
            symbProps.setProperty("objName", new StringBuilder().append(probeId).append( "_").append(sourceName).toString());
        } else {
            symbProps.setProperty("objName", sourceName);
        }
        symbProps.setProperty("label", OpManagerDBUtil.getInstance().getDisplayName(sourceName));
        symbProps.setProperty("status", "2");
        symbProps.setProperty("objType", "10");
        symbProps.setProperty("className", "com.adventnet.nms.mapdb.MapSymbol");
        symbProps.setProperty("iconName", "/deviceicons/winxp.png");
        symbProps.setProperty("width", "48");
        symbProps.setProperty("height", "48");
        symbProps.setProperty("x", new Integer(new Double(sourceX).intValue()).toString());
        symbProps.setProperty("y", new Integer(new Double(sourceY).intValue()).toString());
        
        return symbProps;
    }

    /**
     * Only voip gets the VoIP view name; wan and video both get the WAN view name.
     */
    private Properties getRootMapProperties(String monitorName, String type) {
        Properties mapProp = new Properties();
        if (type.equals("voip")) {
            mapProp.put("name", monitorName + "_VoIP_View");
            mapProp.put("label", monitorName + "_VoIP_View");
        } else {
            mapProp.put("name", monitorName + "_WAN_View");
            mapProp.put("label", monitorName + "_WAN_View");
        }
        mapProp.put("imageName", "/maps/usa_map_small.jpg");
        mapProp.put("menuName", "businessview_mapmenu");
        mapProp.put("treeIconFileName", "/images/treeIcons/tree_business_view.png");
        mapProp.put("helpDoc", "help/user_guide/app_ui/maps/map_details/appui_map_details_symbol.html");
        mapProp.put("topology", "grid(width=48;height=48;gapX=100;gapY=100;scroll=vertical;isPercentage=false),star,ring,flow");
        mapProp.put("currentTopology", "grid");
        mapProp.put("parentNode", "BusinessView.netmap");
        mapProp.put("anchored", "false");
        mapProp.put("backgroundColor", "255,255,255");
        mapProp.put("mapSymbolRenderer", "com.adventnet.me.opmanager.client.util.ImageSymbolRendererImpl");
        mapProp.put("mapLinkRenderer", "com.adventnet.me.opmanager.client.custommaps.CustomMapLinkRendererImpl");
        mapProp.put("anchored", "false");

        return mapProp;
    }

    /**
     * Maps OID names to their SNMP type for addPolledData; only Integer32 entries change polling
     * behaviour, and any name not listed here is treated like the counters and gauges.
     */
    private Map<String, String> getOidTypeMap() {
        Map<String, String> oidTypeMap = new HashMap<String, String>();
        oidTypeMap.put("rttMonCtrlAdminFrequency", INTEGER32);          // NO I18N
        oidTypeMap.put("rttMonStatsCaptureCompletions", INTEGER32);     //INT                    // NO I18N
        oidTypeMap.put("rttMonStatsCaptureOverThresholds", INTEGER32);  // INT                    // NO I18N
        oidTypeMap.put("rttMonStatsCaptureSumCompletionTime", GAUGE32);     //Unsigned32            // NO I18N
        oidTypeMap.put("rttMonStatsCaptureSumCompletionTime2Low", GAUGE32); //Unsigned 32
        oidTypeMap.put("rttMonStatsCaptureSumCompletionTime2High",GAUGE32);//Unsigned32
        oidTypeMap.put("rttMonStatsCaptureCompletionTimeMax", GAUGE32);
        oidTypeMap.put("rttMonStatsCaptureCompletionTimeMin", GAUGE32);
        oidTypeMap.put("rttMonStatsCollectSequenceErrors", INTEGER32);
        oidTypeMap.put("rttMonStatsCollectTimeouts", INTEGER32);
        oidTypeMap.put("rttMonStatsCollectNumDisconnects",INTEGER32);
        oidTypeMap.put("rttMonStatsCollectBusies", INTEGER32);
        oidTypeMap.put("rttMonStatsCollectDrops", INTEGER32);
        oidTypeMap.put("rttMonStatsVerifyErrors", INTEGER32);
        oidTypeMap.put("rttMonStatsCollectNoConnections", INTEGER32);
        oidTypeMap.put("rttMonStatsTotalsInitiations", INTEGER32);

        oidTypeMap.put("rttMonJitterStatsCompletions", COUNTER32);   //Counter32
        oidTypeMap.put("rttMonJitterStatsOverThresholds", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsRTTSum", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsNumOfRTT", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsRTTMin", GAUGE32);      //Gauge32
        oidTypeMap.put("rttMonJitterStatsRTTMax", GAUGE32);
        oidTypeMap.put("rttMonJitterStatsIAJIn", GAUGE32);
        oidTypeMap.put("rttMonJitterStatsIAJOut", GAUGE32);
        oidTypeMap.put("rttMonJitterStatsAvgJitter", GAUGE32);
        oidTypeMap.put("rttMonJitterStatsAvgJitterSD", GAUGE32);
        oidTypeMap.put("rttMonJitterStatsAvgJitterDS", GAUGE32);
        oidTypeMap.put("rttMonJitterStatsPacketOutOfSequence", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsPacketMIA", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsPacketLateArrival", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsError", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsBusies", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsPacketLossDS", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsOWSumDS", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsOWMinDSNew", GAUGE32);     //Gauge32
        oidTypeMap.put("rttMonJitterStatsOWMaxDSNew", GAUGE32);     //Gauge32
        oidTypeMap.put("rttMonJitterStatsNumOfPositivesDS", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsSumOfPositivesDS", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsNumOfNegativesDS", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsSumOfNegativesDS", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsMinOfPositivesDS", GAUGE32);     //Gauge32
        oidTypeMap.put("rttMonJitterStatsMaxOfPositivesDS", GAUGE32);
        oidTypeMap.put("rttMonJitterStatsMinOfNegativesDS", GAUGE32);
        oidTypeMap.put("rttMonJitterStatsMaxOfNegativesDS", GAUGE32);
        oidTypeMap.put("rttMonJitterStatsMinOfMOS", GAUGE32);
        oidTypeMap.put("rttMonJitterStatsMaxOfMOS", GAUGE32);
        oidTypeMap.put("rttMonJitterStatsNumOfOW", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsOWSumSD", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsPacketLossSD", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsOWMinSDNew", GAUGE32);     //Gauge32
        oidTypeMap.put("rttMonJitterStatsOWMaxSDNew", GAUGE32);     //Gauge32
        oidTypeMap.put("rttMonJitterStatsNumOfPositivesSD", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsSumOfPositivesSD", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsMinOfPositivesSD", GAUGE32);     //Gauge32
        oidTypeMap.put("rttMonJitterStatsMaxOfPositivesSD", GAUGE32);
        oidTypeMap.put("rttMonJitterStatsMinOfNegativesSD", GAUGE32);
        oidTypeMap.put("rttMonJitterStatsMaxOfNegativesSD", GAUGE32);
        oidTypeMap.put("rttMonJitterStatsNumOfNegativesSD", COUNTER32);
        oidTypeMap.put("rttMonJitterStatsSumOfNegativesSD", COUNTER32);
        return oidTypeMap;
    }

    /**
     * The target object is named <probeId>_<target> under the target device, so monitors to the
     * same target each get their own object; status polling is turned on for it.
     */
    private void createTargetManagedObject(String targetName, String monitorName, Long probeId) throws Exception {
        ManagedObject mo = new ManagedObject();
        mo.setName(new StringBuilder().append(probeId).append("_").append(targetName).toString());
        mo.setDisplayName(monitorName);
        mo.setParentKey(targetName);
        mo.setType("IpSlaTarget");
        mo.setManaged(true);
        mo.setStatusPollEnabled(true);
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        topoAPI.addObject(mo);
    }

    /**
     * The monitor object is named IpSla_<probeId> under the source device, matching the link name
     * in createBusinessView; status polling is turned off for it.
     */
    void createManagedObject(String monitorName, Long probeId, String moName) throws Exception {
        ManagedObject mo = new ManagedObject();
        mo.setName(new StringBuilder().append("IpSla_").append(probeId).toString());
        mo.setDisplayName(monitorName);
        mo.setParentKey(moName);
        mo.setType("IpSlaMonitor");
        mo.setManaged(true);
        mo.setStatusPollEnabled(false);
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        topoAPI.addObject(mo);
    }

    /**
     * For each selected profile found in the loaded data, makes sure its criteria for this device
     * include IPSLA monitors and adds a rule row linking that criteria to the probe group.
     * Profiles not found are skipped, and all changes are written in one update at the end.
     */
    private void addNotificationProfile(String deviceName, Long[] profileIds, Long probeGroupId) throws DataAccessException {
        com.adventnet.persistence.DataObject dataObj = dbUtil.getProfileDO(profileIds);
        for (Long profileId : profileIds) {
            Row notifRow = dataObj.getRow("NotificationProfile", new Criteria(new Column("NotificationProfile", "PROFILEID"), profileId, QueryConstants.EQUAL, false));
            if (notifRow != null) {

                Row profileAssocRow = dataObj.getRow("ProfileAssociation", new Criteria(new Column("ProfileAssociation", "AGENT"), deviceName, QueryConstants.EQUAL, false).and(new Criteria(new Column("ProfileAssociation", "PROFILEID"), profileId, QueryConstants.EQUAL, false)));
                // With no association yet, a new criteria is created in which only IPSLAMONITOR is
                // "yes", with notify severity "1", and it is linked to the device and the probe
                // group.
                if (profileAssocRow == null) {
                    Properties critProps = new Properties();
                    critProps.setProperty("criteriaName", "DEVICE_IPSLA");
                    critProps.setProperty("devicemissespolls", "no");
                    critProps.setProperty("TRAP", "no");
                    critProps.setProperty("INTF", "no");
                    critProps.setProperty("SERVICE", "no");
                    critProps.setProperty("WINSERVICE", "no");
                    critProps.setProperty("EVENTLOG", "no");
                    critProps.setProperty("ADMONITOR", "no");
                    critProps.setProperty("EXCHANGEMONITOR", "no");
                    critProps.setProperty("MSSQLMONITOR", "no");
                    critProps.setProperty("ADSERVICE", "no");
                    critProps.setProperty("EXCHANGESERVICE", "no");
                    critProps.setProperty("PROCESSMONITOR", "no");
                    critProps.setProperty("MSSQLSERVICE", "no");
                    critProps.setProperty("FILEMONITOR", "no");
                    critProps.setProperty("FOLDERMONITOR", "no");
                    critProps.setProperty("THRESHOLD", "no");
                    critProps.setProperty("URL", "no");
                    critProps.setProperty("CLEAR", "no");
                    critProps.setProperty("IPSLAMONITOR", "yes");
                    critProps.setProperty("STATUSPOLL", "no");
                    critProps.setProperty("SYSLOG", "no");
                    critProps.setProperty("SCRIPTMONITOR", "no");
                    critProps.setProperty("PROBEDOWN", "no");
                    critProps.setProperty("AGENTDOWN", "no");
                    critProps.setProperty("HARDWAREMONITOR","no");

                    String[] notificationSeverity = {"1"};//NO I18N
                    critProps.put("notifySeverity", notificationSeverity);//NO I18N

                    long critId = CriteriaDBUtil.getInstance().addCriteria(critProps);

                    profileAssocRow = new Row("ProfileAssociation");
                    profileAssocRow.set("PROFILEID", profileId);
                    profileAssocRow.set("CRITERIAID", critId);
                    profileAssocRow.set("AGENT", deviceName);
                    dataObj.addRow(profileAssocRow);

                    Row ipslaRuleRow = new Row("IPSLAMonitorRuleList");
                    ipslaRuleRow.set("CRITERIAID", critId);
                    ipslaRuleRow.set("PROBEGROUP_ID", probeGroupId);
                    dataObj.addRow(ipslaRuleRow);
                } else  {
                    // With an association already present, its criteria is reused: IPSLAMONITOR is
                    // switched to "yes" if it was "no", and the new probe group is added to its
                    // rules.
                    Row critRow = dataObj.getRow("ProfileCriteria", profileAssocRow);
                    String crit = critRow.get("IPSLAMONITOR").toString();
                    if (crit.equals("no"))    {
                        critRow.set("IPSLAMONITOR", "yes");
                        dataObj.updateRow(critRow);
                    }
                    Row ipslaRuleRow = new Row("IPSLAMonitorRuleList");
                    ipslaRuleRow.set("CRITERIAID", critRow.get("CRITERIAID"));
                    ipslaRuleRow.set("PROBEGROUP_ID", probeGroupId);
                    dataObj.addRow(ipslaRuleRow);

                }
            }
        }
        DataAccess.update(dataObj);
    }

    /**
     * Deletes only when configure got as far as storing probeId; earlier failures left nothing
     * saved.
     */
    private void removeStrayEntries(Map<String, Object> props) {
        Long probeId = (Long) props.get("probeId");
        if(probeId != null) {
            util.deleteMonitor(probeId);
        }
    }

    /**
     * Same mapping as getErrorMsg but for the v3 result maps, reading confId, value and status;
     * the last recognised failure wins, and null means none was recognised.
     */
    private String getCustomErrorMsg(Map<String, Object> props, List<Map<String,Object>> resultList) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map resultMap = null;
        String errMsg = null;
		for(Map<String,Object> cmdResult : resultList)   {
            resultMap = new HashMap<String, Object>();
            String command = (String)cmdResult.get("confId");
            String commandOutput = (String)cmdResult.get("value");
            Integer status = (Integer)cmdResult.get("status");
            resultMap.put("command", command);
            resultMap.put("commandOutput", commandOutput);
            resultMap.put("status", status);
            list.add(resultMap);

            if(status.intValue() == 1)  {
                if (command.equalsIgnoreCase("ipslaOperationType") && commandOutput.equalsIgnoreCase("22")) {
                    errMsg = NmsUtil.GetString("webclient.api.opmanager.ipsla.videoMonErrorMsg");
                } else if (command.equalsIgnoreCase("ipslaOperationType")) {
                    errMsg = NmsUtil.GetString("webclient.api.opmanager.ipsla.OprSupportErrMsg");
                } else if (command.equalsIgnoreCase("rowStatus")) {
                    errMsg = NmsUtil.GetString("webclient.api.opmanager.ipsla.confAlterErrMsg");
                }
            }
            else if(status.intValue() == 3)   {
                errMsg = MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.ipsla.cmdExecErrMsg"), command);
            }
        }
        props.put("cmdOutputList", list);
        return errMsg;
    }
    /**
     * Returns the first rootCauseId other than -1 from the v3 result maps; missing entries are
     * skipped, and the result is -1 when none is found.
     */
    private int getRootCauseId(List<Map<String, Object>> configResult) {
    	for(Map<String, Object> resMap: configResult){
    		Integer rootCauseId = (Integer) resMap.get("rootCauseId");
    		if(rootCauseId != null && rootCauseId.intValue() != -1){
                    return rootCauseId;
            }
    	}
		return -1;
    }

}
