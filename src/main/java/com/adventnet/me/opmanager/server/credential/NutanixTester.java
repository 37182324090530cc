/*
 * Tests one device's credential through NutanixDiscoveryUtil as a Runnable. invokeTest copies
 * user, password, port and timeout into a NutanixCredential and tests it against moName, unless
 * that managed object is down. It then raises or clears an alarm keyed by deviceName, as taskProps
 * direct, and writes a result row to the shared TestCredentialReports. Exceptions are printed in
 * run, so a test that throws leaves no row.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.nutanix.NutanixCredential;
import com.calvodex.opmanager.nutanix.NutanixDiscoveryUtil;

import java.util.Map;
import java.util.Properties;

public class NutanixTester
        implements Runnable {

    private final Properties nutanixProps;
    private final Properties taskProps;
    private final TestCredentialReports reporter;

    NutanixTester(Properties nutanixProps, Properties taskProps, TestCredentialReports reporter) {
        this.nutanixProps = nutanixProps;
        this.taskProps = taskProps;
        this.reporter = reporter;
    }

    @Override
    public void run() {
        try {
            invokeTest(nutanixProps, taskProps);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invokeTest(Properties nutanixProps, Properties taskProps) throws Exception {
        String deviceName = nutanixProps.getProperty("deviceName");
        String moName = nutanixProps.getProperty("moName");
        String displayName = nutanixProps.getProperty("displayName");
        String userName = nutanixProps.getProperty("userName");
        String password = nutanixProps.getProperty("password");
        // port and timeout must be stored as Integer objects; a String value fails these casts.
        int port = (Integer) nutanixProps.get("port");
        int timeout = (Integer) nutanixProps.get("timeout");
        String type = (String) nutanixProps.get("type");
        NutanixCredential nxCredInfo = new NutanixCredential();
        
        nxCredInfo.setUserName(userName);
        nxCredInfo.setPassword(password);
        nxCredInfo.setPort(port);
        nxCredInfo.setTimeout(timeout);
        String result = "Passed";
        String reason = "";
        // The down check and the test itself use moName, while the alarms below use deviceName.
        if (!FailedCredentialUtil.isDeviceDown(moName)) {
            Map<String, String> nxResult = new NutanixDiscoveryUtil().testCredential(moName, nxCredInfo, type,false);
            // The map must contain a "Success" entry; only "false" counts as a failure, and any
            // other value leaves the result as Passed.
            if (nxResult.get("Success").equals("false")) {
                result = "Failed";
                // The proxy-enabled marker is replaced by a localized message; any other error
                // text is reported as it is.
                if(nxResult.get("ErrorMsg")!=null&&nxResult.get("ErrorMsg").equals(NutanixConstants.proxy_ENABLED)){
                    reason = NmsUtil.GetString("webclient.nutanix.test.credential.failed.proxy");
                }else{
                    reason = nxResult.get("ErrorMsg");
                }
            }

            String entity = "NUTANIX_CREDENTIAL_" + deviceName;
            // A failure with alarms enabled raises an event whose alarm code includes the device
            // name.
            if ("Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm")) && "Failed".equalsIgnoreCase(result)) {

                String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
                Properties evtPrp = new Properties();
                evtPrp.put("ALARMCODE", "NUTANIX_TEST_FAIL_" + deviceName);
                evtPrp.put("EVENTTYPE", "Credential-Test-Failed");
                evtPrp.put("displayName", deviceName);
                String msg = "Please verify the Nutanix credentials";
                OpManagerServerUtil.generateEvent(deviceName, FailedCredentialUtil.severityForCredentialAlert, entity, category, msg, evtPrp);

            } else if ("Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm")) && "Enabled".equalsIgnoreCase(taskProps.getProperty("rearm")) && "Passed".equalsIgnoreCase(result)) {
                Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
                if (alert != null && alert.getSeverity() != 5) {
                    String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
                    Properties evtPrp = new Properties();
                    evtPrp.put("ALARMCODE", "NUTANIX_TEST_PASS_" + deviceName);
                    evtPrp.put("EVENTTYPE", "Credential-Test-Passed");
                    evtPrp.put("displayName", deviceName);
                    String msg = "Nutanix credential is valid";
                    OpManagerServerUtil.generateEvent(deviceName, 5, entity, category, msg, evtPrp);
                }
            }
        } else {
            result = "Skipped";
            reason = "Device is down";
        }
        // String.valueOf lets a non-String profileId be compared; for this profile, the row is
        // reported under moName instead of deviceName.
        if(taskProps.get("profileId")!=null && "_OpmDailyCredentialCheck".equals(String.valueOf(taskProps.get("profileId")))){
            deviceName = moName;
        }
        addToReporter(deviceName, displayName, NutanixConstants.nutanix_PROTOCOL, result, reason);
    }

    private void addToReporter(String deviceName, String displayName, String protocol, String resultStr, String reason) {
        if (reporter.isSkipPassedDevices()) {
            if (resultStr.equals("Passed")) {
                return;
            }
        }
        Properties resultProps = new Properties();
        resultProps.put("profileId", taskProps.get("profileId"));
        resultProps.setProperty("deviceName", deviceName);
        resultProps.setProperty("displayName", displayName);
        resultProps.setProperty("protocol", protocol);
        resultProps.setProperty("result", resultStr);
        // Properties does not accept null values, and the error message from the result map can be
        // null, so an empty string is stored in that case.
        resultProps.setProperty("reason", reason != null ? reason : "");
        resultProps.put("time", System.currentTimeMillis());
        reporter.addResultProps(resultProps);
    }
}
