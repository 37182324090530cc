/*
 * Tests one VMware host's web service credentials as a Runnable task and records the outcome in a
 * shared TestCredentialReports. A device reported down is skipped. Otherwise the web service is
 * checked, the service cache may be cleared depending on the cached device state, and on success
 * the host's performance counter list is loaded if it is not cached yet. When alarms are enabled,
 * a failure raises a credential alert and a pass with re-arm answers an alert still open for the
 * device. Each completed run adds at most one report entry.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.nms.alertdb.Alert;
import com.calvodex.opmanager.virtual.vmware.VMwareAPIUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareCredentialUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareServerObject;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.util.Map;
import java.util.Properties;

public class VmwareTester implements Runnable{

    private final Properties vmProps;
    private final Properties taskProps;
    private final TestCredentialReports reporter;

    
    /**
     * vmProps holds the device and credential fields, taskProps holds profileId, generateAlarm and
     * rearm, and the reporter is shared with the other tasks of the same run.
     */
    VmwareTester(Properties vmProps, Properties taskProps, TestCredentialReports reporter) {
        this.vmProps = vmProps;
        this.taskProps = taskProps;
        this.reporter = reporter;
    }
    
    public void run() {
        try {
            // Any exception, such as a missing or non-Integer port, is printed here, and the
            // device then gets no report entry.
            invokeTest(this.vmProps, this.taskProps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void invokeTest(Properties vmProps, Properties taskProps) throws Exception{
        String deviceName = vmProps.getProperty("deviceName");
        String moName = vmProps.getProperty("moName");
        String displayName = vmProps.getProperty("displayName");
        String userName = vmProps.getProperty("userName");
        String password = vmProps.getProperty("password");
        String protocol = vmProps.getProperty("protocol");
        // port must be stored as an Integer object or this cast throws.
        int port = (Integer)vmProps.get("port");
        // Credentials are wrapped in a VMwareCredInfo because the web service check takes that
        // object rather than separate fields.
        VMwareCredInfo vmCredInfo = new VMwareCredInfo();
        vmCredInfo.setUserName(userName);
        vmCredInfo.setPassword(password);
        vmCredInfo.setPort(port);
        vmCredInfo.setProtocol(protocol);
        String result = "Passed";
        String reason = "";
        
        // The down check uses moName; a down device is reported as Skipped without a service check
        // or alarm.
        if(!FailedCredentialUtil.isDeviceDown(moName)){
            String response = VMwareCredentialUtil.checkWebService(moName, vmCredInfo,false,false);
            DeviceCache moCache = DeviceCacheHandler.getInstance().getDevice(moName);
            if(moCache != null){
                // A cached state of 4 or 5 clears the service cache for moName after the check; a
                // device missing from the cache keeps it.
                if (moCache.getState().intValue() == 4 || moCache.getState().intValue() == 5) {
                    VMwareCredentialUtil.getInstance();
                    VMwareCredentialUtil.clearServiceCache(moName);
                }
            }
            // Shared by failure and pass events, so device esx1 gives VM_CREDENTIAL_esx1 for both
            // and the pass branch finds the failure alert by it.
            String entity = "VM_CREDENTIAL_" + deviceName;
            // The check returns a response code: SUCCESS or VM-103, either matched ignoring case,
            // count as a pass, and any other code fails with the message looked up for that code
            // as the reason.
            if(!"SUCCESS".equalsIgnoreCase(response) && !"VM-103".equalsIgnoreCase(response)) {
              result = "Failed";
              reason = VMwareCredentialUtil.getInstance().getErrorMessage(response);
            } else {
                // On a pass, the counter list is fetched from the host only when none is cached,
                // and stored only if the fetch returned something, so an empty fetch is retried on
                // the next pass.
                Map countersMap = VMwareServerObject.getInstance(moName).getCountersInfo();
                if(countersMap.isEmpty()) {
                    countersMap = VMwareAPIUtil.getServerAvailablePerfCounters(moName);
                    if(!countersMap.isEmpty()) {
                        VMwareServerObject.getInstance(moName).setCountersInfo(countersMap);
                    }
                }
            }
            // The decision uses the result string, so a Skipped device never reaches here and a
            // pass can never raise the failure alert.
            if("Enabled".equalsIgnoreCase(this.taskProps.getProperty("generateAlarm")) && ("Failed".equalsIgnoreCase(result))){
                String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
                Properties evtPrp = new Properties();
                evtPrp.put("ALARMCODE", "VM_TEST_FAIL_"+deviceName);
                evtPrp.put("EVENTTYPE", "Credential-Test-Failed");
                evtPrp.put("displayName", deviceName);
                String msg = "Please verify the VMWare credentials";
                OpManagerServerUtil.generateEvent(deviceName, FailedCredentialUtil.severityForCredentialAlert, entity, category, msg, evtPrp);
            }
            else if("Enabled".equalsIgnoreCase(this.taskProps.getProperty("generateAlarm")) && "Enabled".equalsIgnoreCase(this.taskProps.getProperty("rearm")) && "Passed".equalsIgnoreCase(result)){
                Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
                if(alert != null && alert.getSeverity() != 5){
                    String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
                    Properties evtPrp = new Properties();
                    evtPrp.put("ALARMCODE", "VM_TEST_PASS_"+deviceName);
                    evtPrp.put("EVENTTYPE", "Credential-Test-Passed");
                    evtPrp.put("displayName", deviceName);
                    String msg = "VMWare credential is valid";
                    OpManagerServerUtil.generateEvent(deviceName, 5, entity, category, msg, evtPrp);
                }
            }
        }
        else {
            result = "Skipped";
            reason = "Device is down";
        }
        // For the daily check profile (exact, case-sensitive match) the report names the device by
        // moName.
        if(this.taskProps.get("profileId") != null && "_OpmDailyCredentialCheck".equals(String.valueOf(this.taskProps.get("profileId"))) ){ //NO I18N
            deviceName = moName;
        }
        // The protocol label is fixed here; the protocol property only goes into the credential
        // info.
        addToReporter(deviceName,displayName,"VIWebService",result,reason);
    }
    
    /**
     * With skipping on, Passed entries are dropped, while Failed and Skipped always go through;
     * the per-entry time is not what storing uses.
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
