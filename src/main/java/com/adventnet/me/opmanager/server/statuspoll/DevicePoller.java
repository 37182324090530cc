/*
 * Decides whether devices are available during status polling. It uses an ICMP ping when the
 * device's port number is 0, a TCP connect otherwise, and agent reachability for agent-monitored
 * devices. Each poll compares the result with the device's stored status, state and debounce
 * count. On failure, DebounceCheck gives a candidate severity, which is reported only on the poll
 * where the count lands on the attention, trouble or critical threshold; -1 means nothing to
 * report. A lost debounce count (-1) is first rebuilt from the device's open _Poll alarm. Changed
 * values are written back, either through CoreTopoUtil queries when scalability is on or by
 * checking the object out of the topology database, and the polled object is then refreshed from
 * the stored copy; HA pairs also poll a secondary address and raise server up/down events.
 */
package com.adventnet.me.opmanager.server.statuspoll;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.application.statuspoll.ApplicationStatusPoller;
import com.adventnet.me.opmanager.server.OpmRemotePoller;
import com.adventnet.me.opmanager.server.poll.OpManagerDataCollector;
import com.adventnet.me.opmanager.server.util.AvailabilityUtil;
import com.adventnet.me.opmanager.server.util.DownDevices;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.FaultToTopoIfc;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.eventdb.EventMgr;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.StartIntfPoll;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.IpAddress;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.IPv6UtilManager;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.OpManagerPing;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opmanager.server.statuspoll.PingPatternHandler;
import com.me.opmanager.server.topo.CoreTopoUtil;
import com.me.opmanager.server.topo.DeviceTopoUtil;

import java.net.InetAddress;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's status, state and debounce count live on the polled object, which each poll method
 * updates in place; this class keeps only values set at construction, such as the TopoAPI handle,
 * the debounce checker, the HA message templates and the severity levels.
 */
public class DevicePoller {

    private SeverityInfo severity=SeverityInfo.getInstance();
    /**
     * Shared by every poll method; after a failed poll, its checkDebounce result is the candidate
     * severity that the threshold rule then keeps or turns into -1.
     */
    private DebounceCheck dchk=null;
    private ApplicationStatusPoller appPoll=null;
    /**
     * HA event templates; each is filled through MessageFormat with one argument, the primary's
     * display name or the secondary IP.
     */
    private final String haPrimaryDownMsg = NmsUtil.GetString("webclient.alert.haPrimary.down");
    private final String haSecondaryDownMsg = NmsUtil.GetString("webclient.alert.haSecondary.down");
    private final String haPrimaryUpMsg = NmsUtil.GetString("webclient.alert.haPrimary.up");
    private final String haSecondaryUpMsg = NmsUtil.GetString("webclient.alert.haSecondary.up");
    /**
     * Severity levels read once from the SeverityIterator in the constructor; all comparisons and
     * events in this class use these fields instead of fixed numbers.
     */
    private int clearSeverity;
	private int criticalSeverity;
    private int warningSeverity;
    private int majorSeverity;
    private int minorSeverity;


    /**
     * Topology API handle; the constructor does not return until it is set, so it is non-null in
     * every method that uses it.
     */
    private TopoAPI tApi;


    /**
     * Blocks the creating thread until the TopoAPI is registered, retrying every 100 ms; any
     * exception from the sleep is ignored.
     */
    public DevicePoller()
    {
        while(tApi==null)
        {

            tApi=(TopoAPI) NmsUtil.getAPI("TopoAPI");


            try
            {
                Thread.sleep(100);
            }
            catch(Exception e){}
        }
        dchk=new DebounceCheck();
        // Each lookup starts again from moveToClear, so getPrevious(3), getPrevious(2) and
        // getPrevious(1) all count from the clear position, while critical is the highest level.
        SeverityIterator iter = SeverityInfo.getInstance().getIterator();
               iter.moveToHighest();
               criticalSeverity = iter.getCurrent();
               iter.moveToClear();
               majorSeverity = iter.getPrevious(3);
               iter.moveToClear();
               minorSeverity = iter.getPrevious(2);
               iter.moveToClear();
               warningSeverity = iter.getPrevious(1);
               iter.moveToClear();
               clearSeverity = iter.getCurrent();

    }

    /**
     * Runs a ping poll and returns only its severity as an int; getProps sets the severity key at
     * its end, and sets -1 early for objects that are not OpManagerObject.
     */
    public int test(ManagedObject managedObject, TopoAPI topoApi)
    {
        Properties p = getProps(managedObject, topoApi);
        return Integer.parseInt(p.getProperty("severity"));
    }



    /**
     * Same as the three-argument form with no previous copy, so under scalability the polled
     * object itself becomes the update target.
     */
    public Properties getTestProps(ManagedObject managedObject, TopoAPI topoApi)
    {
        return getTestProps(managedObject, topoApi, null);
    }


    /**
     * Polls the device for an on-demand test and adds response time and packet loss parsed from
     * the raw ping output. Port 0 selects the ping path and any other port the TCP path; the
     * previous object is passed on only when scalability is enabled.
     */
    public Properties getTestProps(ManagedObject managedObject, TopoAPI topoApi, ManagedObject oldObj)
    {
        OpManagerObject empObj = null;
        if(managedObject instanceof OpManagerObject)
        {
            empObj = (OpManagerObject)managedObject;
        }
        Properties prop = null;
        // Port number 0 means the device is pinged; a non-zero port means it is checked by opening
        // a TCP connection to that port.
        if(empObj.getPortNumber() == 0) {

            if(CoreTopoUtil.isScalabilityEnabled && oldObj != null){
                prop = getProps(managedObject, topoApi, oldObj);
            } else {
                prop = getProps(managedObject, topoApi);
            }
        } else {
            if(CoreTopoUtil.isScalabilityEnabled && oldObj != null){
                prop = getTcpCheckProps(managedObject, topoApi, oldObj);
            } else {
                prop = getTcpCheckProps(managedObject, topoApi);
            }
        }
        // -1 marks a value that could not be read, and it stays in the result when parsing finds
        // nothing.
        int t = -1;
        int packetLoss = -1;
        // Reads the ping's packet loss as an int so it can be compared with, and overwritten by,
        // the value parsed from the output below.
        if(prop.getProperty("packetLoss") != null) {
            packetLoss = Integer.parseInt(prop.getProperty("packetLoss"));
            prop.setProperty("packetLoss",packetLoss+"");
        }

        // Ensures the responseTime key exists, as -1, even when the output is missing and the
        // method returns early.
        if(prop.getProperty("responseTime") == null ){
            prop.setProperty("responseTime", String.valueOf(t));
        }

        try
        {
            String output = prop.getProperty("output");
            // TCP check results carry no output key, so port checks return here with the
            // socket-measured time; for pings, the patterns below must match the text with all
            // whitespace removed.
            if(output == null) { return prop; }
            String result = output.replaceAll("\\s+","");
            // The ping output format depends on the server's operating system, so the OS name
            // chooses between the Windows and the Unix patterns.
            String osname=System.getProperty("os.name");
            if (osname.startsWith("Windows"))
            {
                // State 2 is what the pollers set for a device judged down, so no response time is
                // read for such a device.
                if(managedObject.getState() != 2){
                    t = getDeviceOutputForPingResponse(result,OpManagerPing.windows_ResponseTimePattern);
                }
                if(empObj.getPortNumber() == 0) {
                    packetLoss = getDeviceOutputForPingResponse(result,OpManagerPing.windows_PacketLossPattern);
                }
            }
            else
            {
                // Group 1 is the number and group 2 its unit; microseconds are divided by 1000 and
                // rounded, so 2500 usec gives 2.5 and then 3 ms, while any other unit keeps a
                // scale of 1.
                Matcher linMatch = OpManagerPing.unix_ResponseTimePattern.matcher(result);
                if (linMatch.find() && managedObject.getState() != 2)
                {
                    try {
                        float f = Float.parseFloat(linMatch.group(1));
                        String unit = linMatch.group(2);
                        int scale = 1;
                        if (unit.equals("ms") || unit.equals("msec")) {
                            scale = 1;
                        } else if (unit.equals("usec")) {
                            scale = 1000;
                        }
                        t = Math.round(f / scale);
                    } catch (Exception e) {
                        e.printStackTrace();
                        t = -1;
                    }
                }
                if(empObj.getPortNumber() == 0)
                {
                    packetLoss = getDeviceOutputForPingResponse(result , OpManagerPing.unix_PacketLossPattern);
                }

                // On this branch packet loss is written back even when it is still -1.
                prop.setProperty("packetLoss",packetLoss+"");
            }
        }
        catch(Exception e){
            t = -1;
            e.printStackTrace();
        }
        // A pinged device already in state 2 is reported with 100 percent loss, whatever the
        // output said.
        if(empObj.getPortNumber() == 0 && managedObject.getState() == 2 && packetLoss != 100){
            packetLoss = 100;
        }
        OpManagerLogger.printLog(5,"Response Time for the Device "+ managedObject.getName() +" is : "+t);
        OpManagerLogger.printLog(5," Output from Ping Command " + prop.getProperty("output"));
        // A reply under one millisecond parses as 0 and is reported as 1, so it is not confused
        // with a missing reading; -1 stays -1.
        t = (t != 0) ? t :1;
        prop.setProperty("responseTime",String.valueOf(t));
        // -1 means no loss figure was parsed, so any packetLoss value already in the result is
        // kept.
        if(packetLoss != -1){
            prop.setProperty("packetLoss",packetLoss+"");
        }
        return prop;
    }

    /**
     * Returns capture group 1 of the first match as an int, or -1 when nothing matches or the
     * group is not a whole number.
     */
    private int getDeviceOutputForPingResponse(String output , Pattern pattern){
        int toReturn =-1;
        try {
            Matcher m = pattern.matcher(output);
            toReturn = m.find() ? Integer.parseInt(m.group(1)) : -1;
        }catch(Exception exc){
            exc.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Same as the three-argument form with no previous copy of the object.
     */
    public Properties getTcpCheckProps(ManagedObject managedObject, TopoAPI topoApi){
        return getTcpCheckProps(managedObject, topoApi, null);
    }

    /**
     * TCP availability poll. It connects to the device's port, applies the same debounce and state
     * rules as the ping poll, writes back any change in status, state or debounce count, and
     * returns severity and responseTime, with severity -1 meaning nothing to report.
     */
    public Properties getTcpCheckProps(ManagedObject managedObject, TopoAPI topoApi, ManagedObject oldObj){
        Properties retProps = new Properties();
        int severity = -1;
        int t = -1;
        OpManagerObject empObj = null;
        if(managedObject instanceof OpManagerObject)
            empObj=(OpManagerObject)managedObject;
        else
        {
            retProps.setProperty("severity",String.valueOf(severity));
        }
        empObj.getName();
        empObj.getPortNumber();
        // Snapshot taken before polling; the write-back further down runs only if status, state or
        // debounce count differs afterwards.
        int prevStatus = empObj.getStatus();
        int prevState = empObj.getState();
        int prevDebCount = empObj.getDebounceCount();
        DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(empObj.getName());
        Properties prop = checkSocket(empObj);
        // HA pairs in mode 2 also poll their secondary address; if the primary fails and the
        // secondary answers, the secondary's connection result decides this poll.
        if(deviceCache != null && deviceCache.getIsHAPair() && deviceCache.getHAMode() == 2) {
            prop = pollForHADevices(empObj, deviceCache, prop);
        }
        if(deviceCache == null){
            DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"DeviceCache is empty for the device -> " + empObj.getName());
        }
        // A missing connected key parses as false, so an absent result counts as a failed
        // connection.
        boolean connected = new Boolean(prop.getProperty("connected")).booleanValue();
        DevicePollingConfigurations devicePoll=OpManagerDataCollector.getInstance().pollConfigMap.get(empObj.getName());
        if (!connected)
        {
            // A count of -1 means the count is unknown; it is rebuilt from the device's open _Poll
            // alarm first so debouncing carries on from that alarm's level.
            int debCountBeforeUpdate = prevDebCount;
            if (prevDebCount == -1) {
            	updateDeviceStatus(empObj , devicePoll);
                debCountBeforeUpdate = empObj.getDebounceCount();

            }
            // Candidate severity; the threshold rule below turns it into -1 unless the count has
            // just landed on a threshold.
            severity = dchk.checkDebounce(empObj, false , devicePoll);
            retProps.setProperty("severity", String.valueOf(severity));
            // Reaching critical re-resolves the DNS name, so a device whose name now points to
            // another address is moved to that address.
            if (severity == criticalSeverity) {
                updateIpAddress(empObj);
            }
            // Reports only on the poll where the count equals a threshold. With thresholds 1, 3
            // and 5, a count of 3 after a previous 2 keeps the severity and a count of 4 gives -1;
            // a previous count of 5 or more, or a restored count already at or past critical, also
            // gives -1.
            int debounceCount = empObj.getDebounceCount();
            if((debounceCount != DevicePollingConfigurations.attentionPollCount      // Not at any of the threshold poll counts
                    && debounceCount != DevicePollingConfigurations.troublePollCount
                    && debounceCount != DevicePollingConfigurations.criticalPollCount)
                    || (prevDebCount == -1                                           // Previously unknown and restored count already at critical count
                    && debCountBeforeUpdate >= DevicePollingConfigurations.criticalPollCount)
                    || prevDebCount >= DevicePollingConfigurations.criticalPollCount ){                                   // previously CriticalPollCount reached
                severity = -1;
            }
            // A reported severity, or a failure right after an unknown count, marks the device
            // down (state 2); other failures leave the state unchanged.
            if (severity != -1 || prevDebCount == -1) {
                empObj.setState(2);
            }
	        retProps.setProperty("responseTime", String.valueOf(t));
        }
        else
        {
            System.out.println("the device is connected .... : ");
            System.out.println("The value of the respTime is : " + prop.getProperty("respTime"));
            retProps.setProperty("responseTime", prop.getProperty("respTime"));
            // Success on a device that is not up but has a pending count reports clear, and a
            // device coming back from critical status has its address checked again.
            if (empObj.getState() != 1 && empObj.getDebounceCount() > 0)
            {
                OpManagerLogger.printLog(4,">>>> Not in clear severity "+ empObj.getName());
                severity = clearSeverity;
                if (empObj.getStatus() == criticalSeverity)
                {
                	updateIpAddress(empObj);
                }
            }
            // An unknown count on a successful poll is restored from the alarm, and the device is
            // removed from the dependent-unavailable list; clear is reported only if the restored
            // status is not already clear.
            if (empObj.getDebounceCount() == -1) {
            	updateDeviceStatus(empObj , devicePoll);
            	DownDevices.getInstance().removeDependentUnavailable(empObj.getName());
            	if (empObj.getStatus() != clearSeverity) {
                    severity = clearSeverity;
                }
            }
            // The severity chosen above replaces this value when severity is written again at the
            // end of the method.
            retProps.setProperty("severity", String.valueOf(clearSeverity));
            // Every successful connection resets the debounce count to 0 and the state to up (1).
            empObj.setDebounceCount(0);
            empObj.setState(1);

        }
        // Only a change in status, debounce count or state is written back, so a steady poll makes
        // no database update.
        if (empObj.getStatus() != prevStatus || empObj.getDebounceCount() != prevDebCount || empObj.getState() != prevState)
        {
            OpManagerObject newOpmObj = new OpManagerObject();
            // Under scalability the update goes through CoreTopoUtil queries against the previous
            // copy, and the Managed flag comes from DeviceTopoUtil rather than from the object.
            if(CoreTopoUtil.isScalabilityEnabled)
            {
                if(oldObj != null)
                {
                    newOpmObj.setName(empObj.getName());
                    newOpmObj.setProperties(oldObj.getProperties());
                } else{
                    newOpmObj = empObj;
                }
                DeviceTopoUtil moUtil = DeviceTopoUtil.getInstance();
                Properties props = moUtil.getMOProps(empObj.getName());
                if(props != null && (Boolean)props.get("Managed"))
                {
                // The debounce count is stored only when the device's status is clear or the
                // device is not in alarm suppression, so suppressed failures do not advance the
                // stored count; the state is stored either way.
                if(empObj.getStatus() == clearSeverity || !SuppressAlarmDBUtil.isDeviceInSuppressionState(empObj.getName())) {
                        newOpmObj.setDebounceCount(empObj.getDebounceCount());
                    }
                    newOpmObj.setState(empObj.getState());                    
                    CoreTopoUtil coreTopoUtil = CoreTopoUtil.getInstance();
                    coreTopoUtil.updateDebounceByQuery(oldObj, newOpmObj);
                    coreTopoUtil.updateStateByQuery(oldObj, newOpmObj);
                }
            } else
            {
                try {
                    // Without scalability the stored object is checked out under the topology lock
                    // timeout; if it is managed it is updated, and if unmanaged it is unlocked and
                    // the severity dropped to -1.
                    newOpmObj = (OpManagerObject) DBServer.topodb.checkOut(empObj.getName(), DBServer.topodb.getLockTimeout());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (newOpmObj == null) {
                        System.err.println("DevicePoller -- unable to check out OpManagerObject " + empObj.getName());
                        // There is no stored object to update, so nothing is reported for this
                        // poll.
                        severity = -1;
                    }
                    else {
                        if (newOpmObj.getManaged()) {
                            if(empObj.getStatus() == clearSeverity || !SuppressAlarmDBUtil.isDeviceInSuppressionState(empObj.getName())) {
                                newOpmObj.setDebounceCount(empObj.getDebounceCount());
                            }
                            newOpmObj.setState(empObj.getState());                            
                            tApi.updateObject(newOpmObj, false, true);
                        }
                        else {
                            DBServer.topodb.unlock(newOpmObj);
                            severity = -1;
                        }
                        // Refresh the local object with the checked-out properties
                        Properties currentProps = newOpmObj.getProperties();

                        // The polled object takes the stored properties except its name, so its
                        // next poll compares against what was saved.
                        currentProps.remove("name");
                        empObj.setProperties(currentProps);

                    }
                }
	

                catch (Exception ex) {
                        ex.printStackTrace();
                }
            }
        }
        // The final severity is -1 when no threshold was reached, when the object could not be
        // checked out, or when it is unmanaged.
        retProps.setProperty("severity",String.valueOf(severity));
        return retProps;
    }

    /**
     * Connects to the IP address when the device is set to poll by IP, and to its DNS name
     * otherwise, on the configured port.
     */
    public Properties checkSocket(OpManagerObject empObj) {
        String source = empObj.getPollUsingIPAddress().equalsIgnoreCase("true") ? empObj.getIpAddress() : empObj.getDnsName();
        int portNumber = empObj.getPortNumber();
        return checkSocket(source, portNumber);        
    }

    /**
     * Measures the time taken to open and close a plain TCP connection. Success returns
     * connected=true, respTime in milliseconds and the send and receive timestamps; any failure,
     * such as an unknown host or a refused connection, returns only connected=false.
     */
    public Properties checkSocket(String source, int portNumber)
    {
        Properties retProps = new Properties();
        long startTime = System.currentTimeMillis();
        Socket sock = null;
        try
        {
            sock = new Socket(source,portNumber);
            sock.close();
            long endTime = System.currentTimeMillis();
            long respTime = endTime - startTime;
            retProps.setProperty("connected","true");
            retProps.setProperty("respTime",String.valueOf(respTime));
            // The timestamps are stored as Long objects with put, so getProperty returns null for
            // them and readers must use get.
            retProps.put("reqSentTime",startTime);
            retProps.put("respRecTime",endTime);
            return retProps;
        }
        catch(Exception excep)
        {
           retProps.setProperty("connected","false");
           return retProps;
        }
    }

    /**
     * Same as the three-argument form with no previous copy of the object.
     */
    public Properties getProps(ManagedObject managedObject, TopoAPI topoApi) {
        return getProps(managedObject, topoApi, null);
    }

    /**
     * Ping availability poll with up to two attempts. It copies output, response time, packet loss
     * and the TTL-expiry and IP-driver-failure flags from the ping, applies the debounce rules on
     * failure or clears on success, adds timing counters, and writes changes back as
     * getTcpCheckProps does.
     */
    public Properties getProps(ManagedObject managedObject, TopoAPI topoApi, ManagedObject oldObj)
    {
        Properties retProps = new Properties();
        int severity = -1;
        try {
            OpManagerObject empObj = null;
            if(managedObject instanceof OpManagerObject)
                empObj=(OpManagerObject)managedObject;
            else
            {
                retProps.setProperty("severity",String.valueOf(severity));
                return retProps;
            }
            int prevStatus = empObj.getStatus();
            int prevState = empObj.getState();
            int prevDebCount = empObj.getDebounceCount();
            int i = 0;
            empObj.getIpAddress();
            boolean isRemotePollerEnabled = OpmRemotePoller.getInstance().isRemotePollerEnabled();
            // reqSentTime is taken before the first attempt, while respRecTime, totalOffset and
            // reqSent cover all attempts made.
            retProps.put("reqSentTime", System.currentTimeMillis());
            long respRecTime = 0;
            long totalOffset = 0;
            long t1 = 0;
            int reqSent = 0;
		    DevicePollingConfigurations devPoll=OpManagerDataCollector.getInstance().pollConfigMap.get(empObj.getName());
            boolean result;
            Properties pingProps = null;
            // At most two attempts. A failed first ping on a device that was up (state 1) is
            // retried once before it counts; every other outcome sets i to 2 and ends the loop.
            while (i < 2) {
                t1 = System.currentTimeMillis();
                DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(empObj.getName());
                if(deviceCache == null){
                    DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"DeviceCache is empty for the device -> " + empObj.getName());
                }
                // On a retry, pingProps carries RetryPacketCount into getPingResult.
                pingProps = OpManagerPing.getPingResult(empObj,pingProps,false);
                // HA pairs in mode 2 also ping the secondary and are never retried.
                if(deviceCache != null && deviceCache.getIsHAPair() && deviceCache.getHAMode() == 2) {
                    pingProps = pollForHADevices(empObj, deviceCache, pingProps);
                    i = 2;
                }
                respRecTime = System.currentTimeMillis();
                // totalOffset sums the time spent in each attempt; two attempts of 1000 ms give
                // 2000 with reqSent 2.
                totalOffset = totalOffset + (respRecTime - t1);
                reqSent++;
                result = new Boolean(pingProps.getProperty("result")).booleanValue();
                if(!result) {
                    DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"pringprops -> "+ pingProps + " for the device -> " + empObj.getName());
                }
                // The remote poller receives every attempt's result, including a failed first
                // attempt that is then retried.
                if(isRemotePollerEnabled) {
                    StartIntfPoll.addPingResult(empObj.getDnsName(), result);
                }
                // A failed ping on a device whose user property DeviceReachable is no returns the
                // raw ping properties with timing added, without setting a severity or changing
                // the debounce count or state.
                if(result == false && empObj.getUserProperty("DeviceReachable") != null && empObj.getUserProperty("DeviceReachable").equalsIgnoreCase("no")) {
                    pingProps.put("reqSentTime", t1);
                    pingProps.put("respRecTime", respRecTime);
                    pingProps.put("totalOffset", totalOffset);
                    pingProps.put("reqSent", reqSent);
                    return pingProps;
                }
                String output = pingProps.getProperty("output");
                String responseTime = pingProps.getProperty("responseTime");
                String packetLoss = pingProps.getProperty("packetLoss");
                String isIPDriverFailure = pingProps.getProperty("isIPDriverFailure");
                // Values from a later attempt overwrite earlier ones, so the result shows the last
                // ping made.
                if(pingProps.containsKey("ttlExpired")) {
                    retProps.setProperty("ttlExpired", pingProps.getProperty("ttlExpired"));
                }
                if(output != null) {
                    retProps.setProperty("output",output);
                }
                if(responseTime != null) {
                    retProps.setProperty("responseTime",responseTime);
                }
                if(packetLoss != null) {
                    retProps.setProperty("packetLoss",packetLoss);
                }
                if(isIPDriverFailure != null) {
                    retProps.setProperty("isIPDriverFailure", isIPDriverFailure);
                }
                if (!result) {
                  i++;
                  // Only a device that was up is retried; a device already down takes a single
                  // failure per poll.
                  if((i < 2) && (prevState==1)) {
                      // The retry starts from fresh properties, so nothing from the failed ping
                      // goes back into getPingResult except the retry packet count.
                      pingProps = new Properties();
                      pingProps.put("RetryPacketCount", PingPatternHandler.retryPacketCount);
                      continue;
                  }
                  // Same restore of an unknown count and same threshold rule as the TCP poll;
                  // debCountBeforeUpdate holds the restored count for the check.
                  int debCountBeforeUpdate = prevDebCount;
                  if (prevDebCount == -1) {
                      updateDeviceStatus(empObj, devPoll);
                      debCountBeforeUpdate = empObj.getDebounceCount();
                  }
                  severity = dchk.checkDebounce(empObj, false, devPoll);
                    int debounceCount = empObj.getDebounceCount();
                        if((debounceCount != DevicePollingConfigurations.attentionPollCount      // Not at any of the threshold poll counts
                                && debounceCount != DevicePollingConfigurations.troublePollCount
                                && debounceCount != DevicePollingConfigurations.criticalPollCount)
                                || (prevDebCount == -1                                           // Previously unknown and restored count already at critical count
                                && debCountBeforeUpdate >= DevicePollingConfigurations.criticalPollCount)
                                || prevDebCount >= DevicePollingConfigurations.criticalPollCount ){                                   // previously CriticalPollCount reached
                            severity = -1;                          
                        }
                        if (severity != -1 || prevDebCount == -1) {
                            empObj.setState(2);
                        }
                } else {
                  // Success handling matches getTcpCheckProps: clear a pending failure, check the
                  // address of a device that was critical, restore an unknown count, then set
                  // count 0 and state 1.
                  if(empObj.getState() != 1 && empObj.getDebounceCount() > 0) {
                      OpManagerLogger.printLog(4,">>>> Not in clear severity "+ empObj.getName());
                      severity = clearSeverity;
                      if (empObj.getStatus() == criticalSeverity) {
                          updateIpAddress(empObj);
                      }
                  }
                  if (empObj.getDebounceCount() == -1) {
                      updateDeviceStatus(empObj,devPoll);
                      DownDevices.getInstance().removeDependentUnavailable(empObj.getName());
                      if (empObj.getStatus() != clearSeverity) {
                          severity = clearSeverity;
                      }
                  }
                  empObj.setDebounceCount(0);
                  empObj.setState(1);
                }
                // Any pass that is not a retry ends the loop.
                i = 2;
            }
            retProps.put("respRecTime", respRecTime);
            retProps.put("totalOffset", totalOffset);
            retProps.put("reqSent", reqSent);
	       // On this path the debounce count is stored when the severity to report is clear or the
	       // device is not suppressed, while the TCP poll tests the object's status instead.
	       if (empObj.getStatus() != prevStatus || empObj.getDebounceCount() != prevDebCount || empObj.getState() != prevState)
            {
                OpManagerObject newOpmObj = new OpManagerObject();
                if(CoreTopoUtil.isScalabilityEnabled) {
                    if(oldObj != null) {
                        newOpmObj.setName(empObj.getName());
                        newOpmObj.setProperties(oldObj.getProperties());
                    } else{
                        newOpmObj = empObj;
                    }
                    DeviceTopoUtil moUtil = DeviceTopoUtil.getInstance();
                    Properties props = moUtil.getMOProps(empObj.getName());
                    if(props != null) {
                        try {
                            if (((Boolean)(props.get("Managed")))) {
                                if(severity == clearSeverity || !SuppressAlarmDBUtil.isDeviceInSuppressionState(empObj.getName())) {
                                    newOpmObj.setDebounceCount(empObj.getDebounceCount());
                                    DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"debouncecount is updated as " + newOpmObj.getDebounceCount() + " for the device -> " + newOpmObj.getName());
                                }
                                newOpmObj.setState(empObj.getState());                                                          
                                CoreTopoUtil coreTopoUtil = CoreTopoUtil.getInstance();
                                // State is written before debounce count here; any exception is
                                // printed and the severity is left unchanged.
                                coreTopoUtil.updateStateByQuery(oldObj, newOpmObj);
                                coreTopoUtil.updateDebounceByQuery(oldObj, newOpmObj);
                            }
                        }catch(Exception rt) {
                            rt.printStackTrace();
                        }
                    }
                }else {
                    try {
                            // Checked out through TopoAPI; the finally below releases the lock
                            // whether or not the update succeeds.
                            newOpmObj = (OpManagerObject) tApi.checkOut(empObj.getName(), DBServer.topodb.getLockTimeout());
                    } catch (Exception e) {
                            DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Exception occured while checkout opmanagerObject -> "+empObj.getName(),e);
                            e.printStackTrace();
                    }
                    if (newOpmObj == null) {
                            System.err.println("DevicePoller -- unable to check out OpManagerObject "+empObj.getName());
                            severity = -1;
                    } else {
                            if (newOpmObj.getManaged()) {
                                if(severity == clearSeverity || !SuppressAlarmDBUtil.isDeviceInSuppressionState(empObj.getName())) {
                                    newOpmObj.setDebounceCount(empObj.getDebounceCount());
                                    DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"debouncecount is updated as " + newOpmObj.getDebounceCount() + " for the device -> "+ newOpmObj.getName()); 
                                }
                                newOpmObj.setState(empObj.getState());
                                try {
                                    tApi.updateObject(newOpmObj, false, true);
                                } catch(Exception ec) {
                                    DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Exception occured while updating the newopmobj -> "+ newOpmObj.getName(),ec);
                                    ec.printStackTrace();
                                }finally{
                                    DBServer.topodb.unlock(newOpmObj);
                                }
                            } else {
                                    DBServer.topodb.unlock(newOpmObj);
                                    severity = -1;
                            }
                            // Refresh the local object with the checked-out properties
                            Properties currentProps = newOpmObj.getProperties();
                            currentProps.remove("name");
                            empObj.setProperties(currentProps);
                    }
                }              
            }
        }
        catch(Exception e)
        {
            // Any exception is logged, and the severity reached so far is still written and
            // returned.
            DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Exception occured in device status poller -> " + managedObject.getName(),e);
            System.err.println("Exception in device status poller");
            e.printStackTrace();
        }
        retProps.setProperty("severity",String.valueOf(severity));

        return retProps;
    }

    /**
     * Polls the secondary address of an HA pair with the same method as the primary (ping for port
     * 0, TCP otherwise) and raises events for any server whose reachability changed. Returns the
     * primary's properties, or the secondary's when the primary failed and the secondary answered;
     * on an exception the properties received are returned.
     */
    private Properties pollForHADevices(OpManagerObject empObj, DeviceCache deviceCache, Properties retProps)
    {
        try {
            boolean isPrimaryDown = false;
            int primaryState = 1;
            int secondaryState = 1;
            int secondarySeverity = 0;
            boolean result = true;
            // The primary's own result, read from the result key for ping and the connected key
            // for TCP.
            result = empObj.getPortNumber() == 0 ? Boolean.parseBoolean(retProps.getProperty("result")) : Boolean.parseBoolean(retProps.getProperty("connected"));
            if(!result) {
               DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"retProps -> "+ retProps + " for the device -> " + empObj.getName());
               isPrimaryDown = true;
               primaryState = 2;
            }
            // Compares the primary's result with the cached primary state; 0 comes back when that
            // state has not changed.
            int primarySeverity = alertCheckforHADevices(empObj, deviceCache, result, true);

            Properties secondaryPollProps = new Properties();
            if(empObj.getPortNumber() == 0) {
                secondaryPollProps = OpManagerPing.getPingResult(deviceCache.getSecondaryIP(), null , empObj.getIsIpv6());
                result = Boolean.parseBoolean(secondaryPollProps.getProperty("result"));
            } else {
                secondaryPollProps = checkSocket(deviceCache.getSecondaryIP(), empObj.getPortNumber());
                result = Boolean.parseBoolean(secondaryPollProps.getProperty("connected"));
            }

            if(isPrimaryDown && result)
            {// by making it as retProps, Secondary poll props will be given as response, so that,
                //HA Monitoring panel will get the secondary responses
                retProps = secondaryPollProps;
            }
            if(!result) {
                DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"secondaryPollProps -> "+ secondaryPollProps + " for the device -> " + empObj.getName());
                secondaryState = 2;
            }
            secondarySeverity = alertCheckforHADevices(empObj, deviceCache, result, false);

            // HA details are written only when at least one server changed, with state 1 for up
            // and 2 for down for each server.
            if (primarySeverity !=0 || secondarySeverity != 0) {
                AvailabilityUtil.getInstance().updateHAMonitoringDetails(empObj.getMoID(), empObj.getName(), deviceCache.getHASecondaryMoID(),
                    deviceCache.getSecondaryIP(), primaryState, secondaryState, deviceCache.getHAMode(), false, false);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return retProps;
    }

    /**
     * Raises an HA server event when reachability differs from the cached state: HAPair_ServerDown
     * at minor severity when the cache says up (1), and HAPair_ServerUp at clear severity when it
     * says down (2). The entity is the device name plus _PrimaryServer or _SecondaryServer, and
     * the result is the severity used, or 0 when nothing changed.
     */
    public int alertCheckforHADevices(OpManagerObject empObj, DeviceCache deviceCache , boolean isPingReachable , boolean isPrimary)
    {
        String source = empObj.getName();
        String entity = "";
        String category = empObj.getCategory();
        String errorMsg = "";
        String alarmCode = "HAPair_ServerUp";
        String eventType = "HAPair";
        int currentSeverity = 0;

        if(!isPingReachable) {
            alarmCode = "HAPair_ServerDown";
            if(isPrimary && deviceCache.getPrimaryState() == 1) {
                entity = empObj.getName() + "_PrimaryServer";
                errorMsg = MessageFormat.format(haPrimaryDownMsg, empObj.getDisplayName());
                currentSeverity = minorSeverity;
            } else if(!isPrimary && deviceCache.getSecondaryState() == 1) {
                entity = empObj.getName() + "_SecondaryServer";
                errorMsg = MessageFormat.format(haSecondaryDownMsg, deviceCache.getSecondaryIP());
                currentSeverity = minorSeverity;
            }
        } else {
            if(isPrimary && deviceCache.getPrimaryState() == 2) {
                entity = empObj.getName() + "_PrimaryServer";
                errorMsg = MessageFormat.format(haPrimaryUpMsg, empObj.getDisplayName());
                currentSeverity = clearSeverity;
            } else if(!isPrimary && deviceCache.getSecondaryState() == 2) {
                entity = empObj.getName() + "_SecondaryServer";
                errorMsg = MessageFormat.format(haSecondaryUpMsg, deviceCache.getSecondaryIP());
                currentSeverity = clearSeverity;
            }
        }
       
        // A down event is not sent while the device is in alarm suppression, but its severity is
        // still returned so the HA details get updated; clear events are not held back by
        // suppression.
        if(currentSeverity != 0 && (currentSeverity == clearSeverity || !SuppressAlarmDBUtil.isDeviceInSuppressionState(source)))   {
            DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"IPAddress Event is generated with errormsg -> " + errorMsg+" ,alarmcode -> "+alarmCode + " ,entity -> "+ entity +" for the device -> " + empObj.getName());
            OpManagerServerUtil.generateEvent(source,currentSeverity,entity,category,errorMsg,alarmCode,empObj.getDisplayName(),eventType);
        }
     return currentSeverity;
    }

    /**
     * Looks up a device's port number by MOID; it returns 0 when no row matches or the query
     * fails, which reads the same as a ping-polled device.
     */
    public int getPortNumberFromMoid(Long moid) {
          ResultSet rs = null;
          PreparedStatement ps = null;
          int portNumber =0;
          String query = "select PORTNUMBER from OpManagerObject oo inner join ManagedObject mo on oo.NAME=mo.NAME and MOID= ?";
             try {
                  ps = ConnectionPool.getInstance().getPreparedStatement(query);
                  ps.setLong(1, moid);
                  rs = ps.executeQuery();
                if (rs.next()) {
                    portNumber = rs.getInt(1);
                }

             }
             catch (Exception ex) {
                 ex.printStackTrace();
             }
             finally{
            	 OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
             }
             return portNumber;
        }
     /**
      * Rebuilds the debounce count and status of a device whose count was lost, using its open
      * _Poll alarm, then pushes the fault manager's status for the device to the topology.
      * Threshold counts of -1 are treated as not configured.
      */
     public void updateDeviceStatus (OpManagerObject empObj , DevicePollingConfigurations devPoll) {
    	 FaultToTopoIfc fault2Topo = EventMgr.getFaultMgr().getFaultToTopoImpl();
         try {
    	 Properties alertProps=EventMgr.getFaultMgr().getPropertiesOfAlert(empObj.getName()+"_Poll");
         if ((alertProps != null) && (Integer.parseInt(alertProps.getProperty("severity")) != clearSeverity)) {
             // ONE POLL maps to the attention count, or to one below trouble or critical when
             // attention is not configured, so the next failure reaches the next threshold; with
             // attention -1 and trouble 3 the count becomes 2 with minor status.
             if (alertProps.getProperty("ALARMCODE").equals("ONE POLL")) {
                 if (DevicePollingConfigurations.attentionPollCount != -1)
                     empObj.setDebounceCount(DevicePollingConfigurations.attentionPollCount);
                 else if (DevicePollingConfigurations.troublePollCount != -1)
                     empObj.setDebounceCount(DevicePollingConfigurations.troublePollCount - 1);
                 else
                     empObj.setDebounceCount(DevicePollingConfigurations.criticalPollCount - 1);
                 empObj.setStatus(minorSeverity);
             } else if (alertProps.getProperty("ALARMCODE").equals("THREE POLL")) {
                 if (DevicePollingConfigurations.troublePollCount != -1)
                     empObj.setDebounceCount(DevicePollingConfigurations.troublePollCount);
                 else if (DevicePollingConfigurations.criticalPollCount != -1)
                     empObj.setDebounceCount(DevicePollingConfigurations.criticalPollCount - 1);
                 else
                     empObj.setDebounceCount(DevicePollingConfigurations.attentionPollCount);
                 empObj.setStatus(majorSeverity);
             } else if (alertProps.getProperty("ALARMCODE").equals("DEVICE DOWN")) {
                 if (DevicePollingConfigurations.criticalPollCount != -1)
                     empObj.setDebounceCount(DevicePollingConfigurations.criticalPollCount);
                 else if (DevicePollingConfigurations.troublePollCount != -1)
                     empObj.setDebounceCount(DevicePollingConfigurations.troublePollCount);
                 else
                     empObj.setDebounceCount(DevicePollingConfigurations.attentionPollCount);
                 empObj.setStatus(criticalSeverity);
             } else {
                 // Any other alarm code resets to count 0 and clear status, as does a clear alarm
                 // or no alarm.
                 empObj.setDebounceCount(0);
                 empObj.setStatus(clearSeverity);
             }
         }
         else {
             empObj.setDebounceCount(0);
             empObj.setStatus(clearSeverity);
         }

         // Any exception, such as an alarm without a numeric severity, is printed and this
         // topology update is skipped.
         fault2Topo.updateStatus(empObj.getName(), EventMgr.getFaultMgr().getStatus(empObj.getName()));
     }catch (Exception exc) { exc.printStackTrace(); }     
    }

    /**
     * Re-resolves the device's DNS name; when the name now gives another address that no other
     * device holds, the device, its matching interface and its services are moved to that address.
     * Devices polled by IP are left alone, and every failure, including a failed lookup, is
     * silently ignored.
     */
    public void updateIpAddress (OpManagerObject empObj) {
        String prevIpAddress = empObj.getIpAddress();
    	try {
            String pollUsingIP = empObj.getPollUsingIPAddress();
            if("true".equalsIgnoreCase(pollUsingIP))
            {
                DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "IPAddress update is restricted as pollUsingIP is configured for device ::: "+empObj.getName());
                return;
            }
            DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(empObj.getName());
            if(deviceCache == null){
                DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"DeviceCache is empty for the device -> " + empObj.getName());
            }
    		InetAddress addr = InetAddress.getByName(empObj.getDnsName());
			String newIpAddress = addr.getHostAddress().trim();
			// Nothing changes when the address is the same or when the device is named by the new
			// address.
			if(prevIpAddress.equals(newIpAddress) || empObj.getName().equals(newIpAddress))
			{
				return;
			}
			// An address already held by another non-interface object is only logged, not applied.
			String newMOName = getMOName(newIpAddress);
			if(newMOName != null)
			{
				OpManagerLogger.printLog(1,"DevicePoller::UpdateIPAddress Device name :: "+empObj.getName()+" prevIPAddress "+
					prevIpAddress+" new IPAddress "+newIpAddress+" is already associated with "+newMOName);
			}
			else
			{
                // The order matters: updateInterfaceAddress still reads the old address from the
                // object before it sets the new one, and the object is saved last.
                updateInterfaceAddress(empObj, tApi, newIpAddress);
			    updateInetServices(empObj.getName(), newIpAddress, tApi);
				tApi.updateObject(empObj, false, false);
                                DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"New IPAddress ::: "+newIpAddress+"is updated for device ::: "+empObj.getName());
				
			}
			
        }
    	catch (Exception e) {}    	
    }
    
    /**
     * Repoints polled data from the old address: each PolledData whose dnsName is the old address
     * gets the new address when the server role is 2 or the old address equals the agent name, and
     * the agent name otherwise. The owner is cleared before modifyPoll saves the data; errors are
     * logged and end the loop.
     */
    public static void updatePolledData(String agent, String prevIpAddress, String newIpAddress) {
        try {
            PollAPI pollApi=(PollAPI) NmsUtil.getAPI("PollAPI");
            Properties p=new Properties();
            p.put("dnsName",prevIpAddress);
            Vector pdKeys=pollApi.getObjects("PolledData",p);
            for(int i=0;i<pdKeys.size();i++) {
              PolledData pd=(PolledData)pdKeys.elementAt(i);
              if(pd!=null) {
                  if(NmsUtil.getServerRole()==2 || prevIpAddress.equals(agent)) {
                      pd.setDnsName(newIpAddress);
                  } else {
                    pd.setDnsName(agent); 
                  }
                  pd.setOwnerName(null);
                  pollApi.modifyPoll(pd, true);
              }
            }
        }catch(Exception e) {OpManagerLogger.printLog(4,"exception while updating polledData " + e); e.printStackTrace();}

    }


    /**
     * Returns the name of a non-interface topology object holding the address (the last one if
     * several match), null when none match or the query fails, and an empty string for a blank
     * address.
     */
    private String getMOName(String ipAddress)
    {
    	if(ipAddress == null || "".equals(ipAddress.trim()))
    	{
    		return "";
    	}
    	String objName = null;
    	ResultSet rs = null;
    	PreparedStatement ps = null;
    	try
    	{
    		ArrayList psStmtValues = new ArrayList();
        	ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        	String query = "select NAME from TopoObject where IPADDRESS=? AND ISINTERFACE='false'";
           	psStmtValues.add(ipAddress);
           	psStmtValTypes.add(TopoDBUtil.STRING);
            rs = TopoDBUtil.getInstance().getResultSet(ps, query,psStmtValues,psStmtValTypes);
    		if(rs != null)
    		{
    			while(rs.next())
    			{
    				objName = rs.getString(1);	
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		OpManagerLogger.printLog(4,"RH3 : changeRouterInterfaceName method : exception "+e);
    	}
    	finally
    	{
    		OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
    	}
    	return objName;
    }
    
    /**
     * Moves a node to a new address, in memory and in related topology objects. For SNMP nodes the
     * first interface on the old address is re-addressed, the IPv6 flag follows the new address,
     * and a node whose dnsName was its old address gets the new one as dnsName; the object's own
     * address is set last and is not saved here.
     */
    public static void updateInterfaceAddress(OpManagerObject omobj, TopoAPI topoAPI,String ipAddress){
            try {
                    if(omobj instanceof SnmpNode)
                    {
                            Properties matchCriteria = new Properties();
                            matchCriteria.setProperty("parentNode", omobj.getName());
                            matchCriteria.setProperty("ipAddress", omobj.getIpAddress());

                            // Matches this node's interface that carries the node's current
                            // address; only the first match is changed, and only if it is an
                            // SnmpInterface.
                            Vector interfaceObjects = topoAPI.getObjects("IpAddress",matchCriteria);
                            if( ( interfaceObjects != null ) && ( !interfaceObjects.isEmpty() ) )
                            {
                                    IpAddress ia = (IpAddress) interfaceObjects.get(0);
                                    if((Object) ia instanceof SnmpInterface)
                                    {
                                            SnmpInterface si = (SnmpInterface)(Object)ia;
                                            si.setIpAddress(ipAddress);
                                            topoAPI.updateObject(si,false,false);

                                    }
                            }
                    }
                    // The old address must be read before setIpAddress below, because the dnsName
                    // check compares against it.
                    String prevIpAddress = omobj.getIpAddress();
                     boolean isIPv6Addr = IPv6UtilManager.getIpv6Util().isIpv6Address(ipAddress);
					omobj.setIsIpv6(isIPv6Addr);
				    if(omobj instanceof Node) {
				    Node node = (Node)omobj;
                    Properties nodeProps = node.getProperties();
					String dnsName = nodeProps.getProperty("dnsName");
					// Only a dnsName equal to the old address follows the change; any other
					// dnsName is left unchanged.
					if(prevIpAddress.equals(dnsName)) {
					nodeProps.setProperty("dnsName", ipAddress);
					node.setProperties(nodeProps);
                    
					try
					{
					topoAPI.updateObject(node,false,false);
					}
					catch(Exception ex)
					{
					ex.printStackTrace();
					}
					}
				    }
                    	omobj.setIpAddress(ipAddress);
            }
            catch (Exception e) {
                    e.printStackTrace();
            }
    }
    
    /**
     * Points every object whose interfaceName is the given name at the new address: each one is
     * checked out, given the new target address and saved. The first exception ends the loop and
     * leaves the remaining services unchanged.
     */
    public static void updateInetServices(String interfaceName, String ipAddress, TopoAPI tApi) {
            Properties prop = new Properties();
            prop.setProperty("interfaceName", interfaceName);
            try {
                    Vector services = tApi.getObjectNamesWithProps(prop);
                    if (services != null) {
                            Enumeration enu = services.elements();
                            while (enu.hasMoreElements()) {
                                    String serviceName = (String) enu.nextElement();
                                    InetService inetServ = (InetService) tApi.checkOut(serviceName);
                                    inetServ.setTargetAddress(ipAddress);
                                    tApi.updateObject(inetServ, false, true);
                            }
                    }
            }
            catch (Exception e) {
                    e.printStackTrace();
            }
    }

    /**
     * Availability poll for agent-monitored devices, using the agent's reachability in place of a
     * ping. It follows the two-attempt, debounce and write-back pattern of getProps, without
     * timing, HA or scalability handling, and contacts the agent again when a change is written
     * for a device whose previous state was 3.
     */
    public Properties getAgentAvailProps(ManagedObject managedObject, TopoAPI topoApi)
    {
        Properties retProps = new Properties();
        int severity = -1;
        try
        {
            OpManagerObject empObj = null;
            if(managedObject instanceof OpManagerObject) {
             empObj = (OpManagerObject)managedObject;
            }
            else
            {
                retProps.setProperty("severity",String.valueOf(severity));
                return retProps;
            }
            int prevStatus = empObj.getStatus();
            int prevState = empObj.getState();
            int prevDebCount = empObj.getDebounceCount();
            int i = 0;
            boolean result;
		    DevicePollingConfigurations devPoll=OpManagerDataCollector.getInstance().pollConfigMap.get(empObj.getName());
            DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"PrevStatus -> "+ prevStatus + ",prevState -> " + prevState +",prevDebounceCount -> " + prevDebCount + " for the agent device -> " + empObj.getName());
            while(i < 2) {
              result =  AgentUtil.getAgentAvailProps(empObj.getName());
              DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Agent-monitored device Reachable -> " + result + " for the device -> " + empObj.getName());
              // A failed check on a device with DeviceReachable set to no returns with no severity
              // key and no change.
              if(result == false && empObj.getUserProperty("DeviceReachable") != null && empObj.getUserProperty("DeviceReachable").equalsIgnoreCase("no")) {
                  return retProps;
              }
              if (!result) {
                  DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Device not reachable in getAgentAvailProps -> " + empObj.getName());
                  i++;
                  // Here the retry depends on the previous status being clear, not on the previous
                  // state as in the ping poll.
                  if((i < 2) && (prevStatus==clearSeverity)) {
                      continue;
                  }
                  if (prevDebCount == -1) {
                      updateDeviceStatus(empObj,devPoll);
                  }
                  severity = dchk.checkDebounce(empObj, false,devPoll);
                  DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"After calling checkdebounce function  for the device -> "+ empObj.getName() + " empobj.debouncecount -> " + empObj.getDebounceCount() + ", empObj.status -> " + empObj.getStatus());
                  int debounceCount = empObj.getDebounceCount();
                  // Unlike the ping poll, a poll right after an unknown count is suppressed when
                  // the restored status equals the previous status.
                  if((debounceCount != DevicePollingConfigurations.attentionPollCount      // Not at any of the threshold poll counts
                          && debounceCount != DevicePollingConfigurations.troublePollCount
                          && debounceCount != DevicePollingConfigurations.criticalPollCount)
                          || (prevDebCount == -1 // Previously unknown and status unchanged
                          && ( empObj.getStatus() == prevStatus))                          
                          || prevDebCount >= DevicePollingConfigurations.criticalPollCount ) {                                   // previously CriticalPollCount reached
                      severity = -1;
                  }
                  if (severity != -1 || prevDebCount == -1) {
                      empObj.setState(2);
                  }
              }
              else{
                  DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Device is reachable in getAgentAvailProps -> " + empObj.getName() + " and empobj debouncecount is " + empObj.getDebounceCount() +",empobj status is "+ empObj.getStatus());                  
                  // A clear device with a leftover count is reset to 0 without reporting anything;
                  // a device that is not clear is reset and reported as clear.
                  if (empObj.getStatus() == clearSeverity && empObj.getDebounceCount() > 0) {
                      empObj.setDebounceCount(0);
                  }
                  if (empObj.getStatus() != clearSeverity && empObj.getDebounceCount() > 0) {
                      DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,">>>> Not in clear severity "+ empObj.getName());
                      severity = clearSeverity;
                      empObj.setDebounceCount(0);
                  }                  
                  // Reached with -1 only when neither check above applied. The count is restored
                  // from the alarm; if the device is then not clear, the restored count is kept as
                  // orgDebounceCount, the count is reset to 0 and clear is reported.
                  if(empObj.getDebounceCount()== -1) {
                      updateDeviceStatus(empObj,devPoll);
                      DownDevices.getInstance().removeDependentUnavailable(empObj.getName());
                      if (empObj.getStatus()!= clearSeverity) {
                        retProps.setProperty("orgDebounceCount",String.valueOf(empObj.getDebounceCount()));
                        empObj.setDebounceCount(0);
                        severity=clearSeverity;
                      }
                  }
                  empObj.setState(1);
              }
              i=2;
            }
            DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Checking for changes for the device -> " + empObj.getName() + ", empobj.getstatus -> " + empObj.getStatus() + ", empObj.getstate -> " + empObj.getState() + ", empobj.getstatus -> " + empObj.getStatus());
	       if (empObj.getStatus() != prevStatus || empObj.getDebounceCount() != prevDebCount || empObj.getState() != prevState) {
            DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"Checking for changes for the device -> " + empObj.getName() );
                OpManagerObject newOpmObj = null;
                try {
                    newOpmObj = (OpManagerObject) tApi.checkOut(empObj.getName(), DBServer.topodb.getLockTimeout());
                } catch (Exception e) {
                    DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Exception occured while checkout opmanagerObject -> "+empObj.getName(),e);
                    e.printStackTrace();
                }
                // There is no stored object to update, so nothing is reported.
                if (newOpmObj == null) {
                    severity = -1;
                }
                else {
                    if (newOpmObj.getManaged()) {
                        if(severity == clearSeverity  || !SuppressAlarmDBUtil.isDeviceInSuppressionState(empObj.getName())) {
                            newOpmObj.setDebounceCount(empObj.getDebounceCount());
                            DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"debouncecount is updated as " + newOpmObj.getDebounceCount() + " for the device -> "+ newOpmObj.getName()); 
                        }
                        newOpmObj.setState(empObj.getState());
                        try {
                            tApi.updateObject(newOpmObj, false, true);
                        } catch(Exception ec) {
                            DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Exception occured while updating the newopmobj -> "+ newOpmObj.getName(),ec);
                            ec.printStackTrace();
                        }
                        // A device whose previous state was 3 gets a request sent to its agent
                        // after the update.
                        if(prevState==3){
                           AgentUtil.sendRequestToAgentDevice(newOpmObj.getName());
                        }
                    }
                    else {
                            DBServer.topodb.unlock(newOpmObj);
                            severity = -1;
                    }
                    // Refresh the local object with the checked-out properties
                    Properties currentProps = newOpmObj.getProperties();

                    currentProps.remove("name");
                    empObj.setProperties(currentProps);
                }
            }
        }
        catch(Exception e) {
            DefaultLogger.AVAIL_DEBUG.printErr(Level.FINE,"Exception occured in device status poller -> " + managedObject.getName(),e);
            e.printStackTrace();
        }
        // Severity is written last, so an exception still returns the value reached so far.
        retProps.setProperty("severity",String.valueOf(severity));
        DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE,"retProps while returning -> " + retProps + "for the device -> " + managedObject.getName());
        return retProps;
    }


}
