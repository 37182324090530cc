/*
 * Tests one UCS device's login credentials as a Runnable task and records the outcome in a shared
 * TestCredentialReports. A device reported down is skipped. Otherwise the login is tried, and the
 * UCS session may be dropped depending on the cached device state. When the task enables alarms, a
 * failure raises a credential alert, while a pass with re-arm enabled answers an alert still open
 * for the device. One result is added per run unless an exception stops it or passed results are
 * being skipped.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.server.ucs.UCSLoginHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.nms.alertdb.Alert;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.Properties;

public class UCSTester implements Runnable{

    private final Properties ucsProps;
    private final Properties taskProps;
    private final TestCredentialReports reporter;

    
    /**
     * ucsProps holds the device and credential fields, taskProps holds profileId, generateAlarm
     * and rearm, and the reporter is shared with the other tasks of the same run.
     */
    UCSTester(Properties ucsProps, Properties taskProps, TestCredentialReports reporter) {
        this.ucsProps = ucsProps;
        this.taskProps = taskProps;
        this.reporter = reporter;
    }
    
    public void run() {
        try {
            // Any exception, including a missing or non-Integer port, is printed here, and the
            // device then gets no report entry.
            invokeTest(this.ucsProps, this.taskProps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void invokeTest(Properties ucsProps, Properties taskProps) throws Exception{
        String deviceName = ucsProps.getProperty("deviceName");
        String displayName = ucsProps.getProperty("displayName");
        String ipAddress = ucsProps.getProperty("ipAddress");
        String userName = ucsProps.getProperty("userName");
        String password = ucsProps.getProperty("password");
        String protocol = ucsProps.getProperty("protocol");
        // port must be stored as an Integer object, not a string, or this cast throws.
        int port = (Integer)ucsProps.get("port");
        String moName = ucsProps.getProperty("moName");
        String result = "Passed";
        String reason = "";
        
        // The down check uses moName; a down device is reported as Skipped without any login
        // attempt or alarm.
        if(!FailedCredentialUtil.isDeviceDown(moName)){
            boolean ucsTestResult = UCSLoginHandler.getInstance().ucsTestCredential(moName, userName, password, protocol,  port);
            DeviceCache moCache = DeviceCacheHandler.getInstance().getDevice(moName);
            if(moCache != null){
                // After the test, a cached state of 4 or 5 removes the UCS session for moName; a
                // device missing from the cache keeps it.
                if (moCache.getState().intValue() == 4 || moCache.getState().intValue() == 5) {            
                    UCSLoginHandler.getInstance().removeUCSSession(moName);
                }
            }
            // Failure and pass events share this entity, so device sw1 gives UCS_CREDENTIAL_sw1
            // for both, and the pass branch looks up the alert by it.
            String entity = "UCS_CREDENTIAL_" + deviceName;

            if(!ucsTestResult) {
                result = "Failed";
                // The login test only gives true or false, so the reason is a fixed word.
                reason = "Failure";
            }
            if("Enabled".equalsIgnoreCase(this.taskProps.getProperty("generateAlarm")) && !ucsTestResult){
                String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
                Properties evtPrp = new Properties();
                evtPrp.put("ALARMCODE", "UCS_TEST_FAIL_"+deviceName);
                evtPrp.put("EVENTTYPE", "Credential-Test-Failed");
                evtPrp.put("displayName", deviceName);
                String msg = "Please verify the UCS credentials";
                OpManagerServerUtil.generateEvent(deviceName, FailedCredentialUtil.severityForCredentialAlert, entity, category, msg, evtPrp);
            }
            else if("Enabled".equalsIgnoreCase(this.taskProps.getProperty("generateAlarm")) && "Enabled".equalsIgnoreCase(this.taskProps.getProperty("rearm")) && ucsTestResult){
                Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
                if(alert != null && alert.getSeverity() != 5){
                    String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
                    Properties evtPrp = new Properties();
                    evtPrp.put("ALARMCODE", "UCS_TEST_PASS_"+deviceName);
                    evtPrp.put("EVENTTYPE", "Credential-Test-Passed");
                    evtPrp.put("displayName", deviceName);
                    String msg = "UCS credential is valid";
                    OpManagerServerUtil.generateEvent(deviceName, 5, entity, category, msg, evtPrp);
                }
            }
        }
        else {
            result = "Skipped";
            reason = "Device is down";
        }
        // For the daily check profile (exact, case-sensitive match) the report names the device by
        // moName instead of deviceName.
        if(this.taskProps.get("profileId") != null && "_OpmDailyCredentialCheck".equals(String.valueOf(this.taskProps.get("profileId")))) { //NO I18N
            deviceName=moName;
        }
        addToReporter(deviceName,displayName,"UCS",result,reason);
    }
    
    /**
     * With skipping on, Passed entries are dropped, while Failed and Skipped always go through;
     * the time set here is per entry, but storing uses the reporter's own time.
     */
    private void addToReporter(String deviceName,String displayName,String protocol,String resultStr,String reason) {
        if( this.reporter.isSkipPassedDevices() && resultStr.equals("Passed")) {
            return;
        }
        
        Properties resultProps = new Properties();
        resultProps.put("profileId", this.taskProps.get("profileId"));
        resultProps.setProperty("deviceName",deviceName);
        resultProps.setProperty("displayName",displayName);
        resultProps.setProperty("protocol",protocol);
        resultProps.setProperty("result",resultStr);
        resultProps.setProperty("reason",reason);
        resultProps.put("time", System.currentTimeMillis());        //NO I18N
        this.reporter.addResultProps(resultProps);
    }
    
}
