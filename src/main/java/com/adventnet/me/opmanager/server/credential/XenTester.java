/*
 * Tests one device's Citrix Xen credential on a worker thread and records the outcome with a
 * TestCredentialReports. run hands the stored properties to invokeTest, which builds a XenCredInfo
 * and checks whether the device is marked down. If it is not, invokeTest opens a connection
 * through XenSessionHandler and grades it with getConnectedResult. Depending on the task settings,
 * it then raises a failure event or a passing event, and releases the connection in a finally
 * block. The Passed, Failed or Skipped outcome then goes to addToReporter, which can drop passes.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.nms.alertdb.Alert;
import com.calvodex.opmanager.virtual.xen.XenConnection;
import com.calvodex.opmanager.virtual.xen.XenSessionHandler;
import com.calvodex.opmanager.virtual.xen.util.XenCredInfo;

import java.util.Properties;

public class XenTester implements Runnable {
    private final Properties xenProps;
    private final Properties taskProps;
    private final TestCredentialReports reporter;

    /**
     * xenProps supplies the device and login values read in invokeTest, and taskProps supplies the
     * generateAlarm, rearm and profileId switches.
     */
    XenTester(Properties xenProps, Properties taskProps, TestCredentialReports reporter) {
        this.xenProps = xenProps;
        this.taskProps = taskProps;
        this.reporter = reporter;
    }

    @Override
    public void run() {
        try {
            // run swallows every exception, so anything thrown outside the inner try of invokeTest
            // ends the test with no row added to the reporter.
            invokeTest(this.xenProps, this.taskProps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invokeTest(final Properties xenProps, final Properties taskProps) throws Exception {
        String deviceName = xenProps.getProperty("deviceName");
        final String moName = xenProps.getProperty("moName");
        String displayName = xenProps.getProperty("displayName");
        final String ipAddress = xenProps.getProperty("ipAddress");
        final String userName = xenProps.getProperty("userName");
        final String password = xenProps.getProperty("password");
        final String protocol = xenProps.getProperty("protocol");
        // The port has to be stored with put as an Integer object, not as a string property. A
        // missing value fails on unboxing and a string fails on the cast, and either way run
        // swallows the exception and no result is recorded.
        final int port = (Integer)xenProps.get("port");

        final XenCredInfo xenCredInfo = new XenCredInfo();
        xenCredInfo.setUserName(userName);
        xenCredInfo.setPassword(password);
        xenCredInfo.setProtocol(protocol);
        xenCredInfo.setPort(port);

        XenConnection xenConnInfo = null;
        // These defaults stand unless one of the branches below overwrites them.
        String result = "Passed";
        String reason = "";
        // A device already marked down is not contacted at all and is reported as Skipped with a
        // fixed reason.
        if( ! FailedCredentialUtil.isDeviceDown(moName) ){
            try{
                xenConnInfo = XenSessionHandler.getInstance().getXenConnectionInfo(moName, xenCredInfo);
                Properties xenResult = getConnectedResult(xenConnInfo);
                // The failure event and the later passing event share this entity, so the alert
                // lookup in the rearm branch finds the alert raised by the failure branch.
                String entity = "XEN_CREDENTIAL_"+deviceName;
                if(!Boolean.valueOf(xenResult.getProperty("success")) ){
                    result = "Failed";
                    reason = xenResult.getProperty("message");
                }
                // A failure event is raised only when generateAlarm is "Enabled" (in any letter
                // case) and the connection result has success other than "true".
                if("Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm")) && (! Boolean.valueOf(xenResult.getProperty("success")))){
                    String category = (EventLogDBUtil.getInstance()).getCategoryForDevice(deviceName);
                    Properties evtPrp = new Properties();
                    evtPrp.put("ALARMCODE","XEN_TEST_FAIL_"+deviceName);
                    evtPrp.put("EVENTTYPE","Credential-Test-Failed");
                    evtPrp.put("displayName", deviceName);
                    String msg = "Please verify the CITRIX credentials";
                    OpManagerServerUtil.generateEvent(deviceName, FailedCredentialUtil.severityForCredentialAlert, entity, category, msg, evtPrp);
                } else if ("Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm")) && "Enabled".equalsIgnoreCase(taskProps.getProperty("rearm")) && (Boolean.valueOf(xenResult.getProperty("success"))) ) {
                    final Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
                    // An alert whose severity is already 5, the value this branch sends, gets no
                    // new event, so repeated passes do not keep generating events.
                    if(alert != null && alert.getSeverity() != 5){
                        final String category = (EventLogDBUtil.getInstance()).getCategoryForDevice(deviceName);
                        final Properties evtPrp = new Properties();
                        evtPrp.put("ALARMCODE","XEN_TEST_PASS_"+deviceName);
                        evtPrp.put("EVENTTYPE","Credential-Test-Passed");
                        evtPrp.put("displayName", deviceName);
                        final String msg = "CITRIX credential is valid";
                        OpManagerServerUtil.generateEvent(deviceName, 5, entity, category, msg, evtPrp);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                // Runs on success, on failure and on an exception, so each session opened above is
                // handed back. xenConnInfo is still null if getXenConnectionInfo threw.
                XenSessionHandler.clearXenSessionConnectionInfo(xenConnInfo);
            }
        } else {
            result = "Skipped";
            reason = "Device is down";
        }
        // For the daily credential check profile, the report row is keyed by moName instead of
        // deviceName. This swap happens after the events, so events always carry deviceName.
        if(taskProps.get("profileId") != null && "_OpmDailyCredentialCheck".equals(String.valueOf(taskProps.get("profileId")))){
            deviceName = moName;
        }
        // The protocol column always reads "XenService", whatever protocol was used to connect.
        addToReporter(deviceName, displayName, "XenService", result, reason);
    }

    private void addToReporter(final String deviceName, final String displayName, final String protocol, final String resultStr, final String reason){
        // The result string is compared exactly, so only "Passed" rows are dropped. Failed and
        // Skipped rows are always reported.
        if (reporter.isSkipPassedDevices() && resultStr.equals("Passed")) {
            return;
        }
        final Properties resultProps = new Properties();
        // put is used here because profileId may not be a String. The timestamp below is likewise
        // stored as a Long object.
        resultProps.put("profileId", taskProps.get("profileId"));
        resultProps.setProperty("deviceName", deviceName);
        // setProperty rejects null values, so displayName must be present in xenProps. Otherwise
        // the exception reaches run and no row is added.
        resultProps.setProperty("displayName", displayName);
        resultProps.setProperty("protocol", protocol);
        resultProps.setProperty("result", resultStr);
        resultProps.setProperty("reason", reason);
        resultProps.put("time",System.currentTimeMillis());
        reporter.addResultProps(resultProps);
    }

    /**
     * success starts as "false" and only a pool master turns it to "true". A slave host reports
     * its master's IP, a standalone host reports the connected device, and a connection with none
     * of these is treated as an invalid credential. Each path sets message, so callers can read it
     * without a null check.
     */
    private static Properties getConnectedResult(final XenConnection xenConnInfo){
        final Properties toRet = new Properties();
        toRet.setProperty("success", "false");
        if (xenConnInfo == null) {
            toRet.setProperty("message", "Unable to establish session");
            return toRet;
        }
        final boolean isPoolMaster = xenConnInfo.isServerPoolMaster();
        if (isPoolMaster){
            toRet.setProperty("isPoolMaster", "true");
            toRet.setProperty("success", "true");
            // The pool name is appended directly after "Pool", with no separator.
            toRet.setProperty("message", "Established connection with Pool"+xenConnInfo.getPoolName());
        } else if(xenConnInfo.getSlaveMasterIP() !=  null){
            toRet.setProperty("isSlave", "true");
            toRet.setProperty("masterIP", xenConnInfo.getSlaveMasterIP());
            toRet.setProperty("message", "Is a slave server in a pool");
        } else if(xenConnInfo.getConnectedDevice() !=  null){
            toRet.setProperty("isSelfMaster",xenConnInfo.getConnectedDevice());
            toRet.setProperty("message", "Only Pool Monitoring Supported");
        } else {
            toRet.setProperty("message", "Invalid Credential");
        }
        return toRet;
    }
}
