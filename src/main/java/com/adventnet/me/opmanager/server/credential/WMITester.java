/*
 * Tests one Windows device's WMI credentials as a Runnable task and records the outcome in a
 * shared TestCredentialReports. Devices not recognised as Microsoft devices are left out of the
 * report entirely. For the rest, a device reported down is Skipped. Otherwise the test runs
 * against the address chosen for polling the device, and its result and error message decide the
 * outcome and alarms. Failures raise a credential alert when alarms are enabled, and passes with
 * re-arm answer an alert still open for the device.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.discovery.OSFinder;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.nms.alertdb.Alert;

import java.util.Properties;

public class WMITester implements Runnable {
    
    private final Properties wmiProps;
    private final Properties taskProps;
    private final TestCredentialReports reporter;
    
    /**
     * wmiProps holds the device and credential fields, taskProps holds profileId, generateAlarm
     * and rearm, and the reporter is shared with the other tasks of the same run.
     */
    WMITester(Properties wmiProps, Properties taskProps, TestCredentialReports reporter) {
        this.wmiProps = wmiProps;
        this.taskProps = taskProps;
        this.reporter = reporter;
    }
    
    public void run() {
        try {
            // Any exception is printed here, and the device then gets no report entry.
            invokeTest(this.wmiProps, this.taskProps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void invokeTest(Properties wmiProps, Properties taskProps) throws Exception{
        String deviceName = wmiProps.getProperty("deviceName");
        String displayName = wmiProps.getProperty("displayName");
        String ipAddress = wmiProps.getProperty("ipAddress");
        String userName = wmiProps.getProperty("userName");
        String password = wmiProps.getProperty("password");
        String protocol = wmiProps.getProperty("protocol");
        String result = "Passed";
        String reason = "";
        // This early return adds no report entry at all, not even Skipped, whatever the skip
        // setting.
        if(!OpManagerUtil.getInstance().isMicrosoftDevice(deviceName)){
            FailedPDLogger.printLog(1,"TestCredential :: WMITester :: Skipped test credential for " + deviceName + " because it is not based on WMI protocol.");
            return;
        }
        // Unlike the UCS and VMware testers, the down check and the whole test are keyed by
        // deviceName.
        if(!FailedCredentialUtil.isDeviceDown(deviceName)){
            Properties wmiDetails = new Properties();
            wmiDetails.setProperty("userName", userName);
            wmiDetails.setProperty("password", password);
            // The test targets the address returned for polling this device, which need not be the
            // ipAddress property; that property is read but not used.
            String collectMachineName = APIUtil.getInstance().getPollUsing(deviceName,true);
            OpManagerLogger.WMI_JNI.log("HADebug :: WMIITester.invokeTest :: address for "+deviceName+" is "+collectMachineName, 4);
            Properties wmiTestResult = OSFinder.getInstance().wmiTestPrpWithErrorMessage(collectMachineName, wmiDetails);
                       
            String entity = "WMI_CREDENTIAL_" + deviceName;
            
            // Boolean.valueOf is true only for "true" in any case, so a missing or malformed
            // result property counts as a failure.
            if(!Boolean.valueOf(wmiTestResult.getProperty("result"))) {
                result = "Failed";
                // The failure reason comes from errMsg and is empty when the test result omits
                // it.
                reason = wmiTestResult.getProperty("errMsg", "");
            }
            // Uses the same parsed flag as the result, so the alarm matches the reported outcome;
            // device pc1 gives entity WMI_CREDENTIAL_pc1 for both failure and pass events.
            if("Enabled".equalsIgnoreCase(this.taskProps.getProperty("generateAlarm")) && !Boolean.valueOf(wmiTestResult.getProperty("result"))){
                String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
                Properties evtPrp = new Properties();
                evtPrp.put("ALARMCODE", "WMI_TEST_FAIL_"+deviceName);
                evtPrp.put("EVENTTYPE", "Credential-Test-Failed");
                evtPrp.put("displayName", deviceName);
                String msg = "Please verify the WMI credentials";
                OpManagerServerUtil.generateEvent(deviceName, FailedCredentialUtil.severityForCredentialAlert, entity, category, msg, evtPrp);
            }
            else if("Enabled".equalsIgnoreCase(this.taskProps.getProperty("generateAlarm")) && "Enabled".equalsIgnoreCase(this.taskProps.getProperty("rearm")) && Boolean.valueOf(wmiTestResult.getProperty("result"))){
                Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
                if(alert != null && alert.getSeverity() != 5){
                    String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
                    Properties evtPrp = new Properties();
                    evtPrp.put("ALARMCODE", "WMI_TEST_PASS_"+deviceName);
                    evtPrp.put("EVENTTYPE", "Credential-Test-Passed");
                    evtPrp.put("displayName", deviceName);
                    String msg = "WMI credential is valid";
                    OpManagerServerUtil.generateEvent(deviceName, 5, entity, category, msg, evtPrp);
                }
            }
        } else {
            result = "Skipped";
            reason = "Device is down";
        }
        // The protocol comes from the input properties, and no daily-check renaming is done here,
        // so the report always shows deviceName.
        addToReporter(deviceName,displayName,protocol,result,reason);
    }
    
    /**
     * With skipping on, Passed entries are dropped, while Failed and Skipped always go through;
     * storing uses the reporter's time, not the time set here.
     */
    private void addToReporter(String deviceName,String displayName,String protocol,String resultStr,String reason) {
        if( this.reporter.isSkipPassedDevices() && resultStr.equals("Passed")) {          //NO I18N
            return;
        }
        
        Properties resultProps = new Properties();
        resultProps.put("profileId", this.taskProps.get("profileId"));    //NO I18N
        resultProps.setProperty("deviceName",deviceName);               //NO I18N
        resultProps.setProperty("displayName",displayName);             //NO I18N
        resultProps.setProperty("protocol",protocol);                   //NO I18N
        resultProps.setProperty("result",resultStr);                    //NO I18N
        resultProps.setProperty("reason",reason);                       //NO I18N
        resultProps.put("time", System.currentTimeMillis());        //NO I18N
        this.reporter.addResultProps(resultProps);
    }
    
}
