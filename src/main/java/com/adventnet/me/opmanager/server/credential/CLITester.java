/*
 * Tests one device's CLI login as a Runnable. invokeTest skips devices that are not CLI-capable
 * and reports devices that are down as skipped. For the others, getSession builds SSH or Telnet
 * options from cliProps, then opens and closes a CLISession and turns the outcome into a
 * true/false result with an error message. Depending on taskProps, a failure raises an alarm
 * event, and a pass can clear an earlier one. Each outcome except the unsupported-device case is
 * written as a result row into the shared TestCredentialReports.
 */
package com.adventnet.me.opmanager.server.credential;

import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.CLIProtocolOptions;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.adventnet.cli.transport.ssh.SshProtocolOptionsImpl;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.wineventlog.EventLogDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedCredentialUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.Properties;

public class CLITester
        implements Runnable {

    private final Properties cliProps;
    private final Properties taskProps;
    private final TestCredentialReports reporter;

    /**
     * Read when the field is initialised, before the constructor body runs; the flag is set only
     * for a case-insensitive "true".
     */
    String removeCommandLineOption = NmsUtil.getParameter("REMOVE_COMMAND_LINE_FOR_CLI");
    boolean removeCLICommandOption = false;

    CLITester(Properties cliProps, Properties taskProps, TestCredentialReports reporter) {
        this.cliProps = cliProps;
        this.taskProps = taskProps;
        this.reporter = reporter;

        if ("true".equalsIgnoreCase(removeCommandLineOption)) {
            removeCLICommandOption = true;
        }
    }

    @Override
    public void run() {
        // Any exception is printed and swallowed here, so a failing test produces no report row
        // and does not propagate.
        try {
            invokeTest(cliProps, taskProps);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void invokeTest(Properties cliProps, Properties taskProps) throws Exception {
        String deviceName = cliProps.getProperty("deviceName");

        String displayName = cliProps.getProperty("displayName");
        String result = "Passed";
        String reason = "";
        // Unsupported devices return before addToReporter, so they get no report row at all.
        if (!OpManagerUtil.getInstance().isCLISupportedDevice(deviceName)) {
            FailedPDLogger.printLog(1, "TestCredential :: CLITester :: Skipped test credential for " + deviceName + " because it is not based on CLI protocol or devicetype is Unknown");
            return;
        }
        // A device that is down is not contacted; it is reported as "Skipped" with no alarm
        // handling.
        if (!FailedCredentialUtil.isDeviceDown(deviceName)) {

            Properties cliTestResult = getSession();

            String entity = "CLI_CREDENTIAL_" + deviceName;
            // The result is stored as the string "true" or "false", so Boolean.valueOf recovers
            // it; a missing value counts as false.
            if (!Boolean.valueOf(cliTestResult.getProperty("result"))) {
                result = "Failed";
                reason = cliTestResult.getProperty("errMsg");
            }
            // Both the alarm code and the entity include the device name, so each device has its
            // own alarm.
            if (!Boolean.valueOf(cliTestResult.getProperty("result")) && "Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm"))) {

                String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
                Properties evtPrp = new Properties();
                evtPrp.put("ALARMCODE", "CLI_TEST_FAIL_" + deviceName);
                evtPrp.put("EVENTTYPE", "Credential-Test-Failed");
                evtPrp.put("displayName", deviceName);
                String msg = "Please verify the CLI credentials";
                OpManagerServerUtil.generateEvent(deviceName, FailedCredentialUtil.severityForCredentialAlert, entity, category, msg, evtPrp);

            } else if ("Enabled".equalsIgnoreCase(taskProps.getProperty("generateAlarm")) && "Enabled".equalsIgnoreCase(taskProps.getProperty("rearm")) && Boolean.valueOf(cliTestResult.getProperty("result"))) {
                // This branch runs only on a pass with both generateAlarm and rearm enabled. An
                // event with severity 5 is sent only if an alert already exists for the entity
                // with a different severity, so repeated passes raise no duplicate events.
                Alert alert = ScheduleTestCredentialUtil.getInstance().getAlert(entity);
                if (alert != null && alert.getSeverity() != 5) {
                    String category = EventLogDBUtil.getInstance().getCategoryForDevice(deviceName);
                    Properties evtPrp = new Properties();
                    evtPrp.put("ALARMCODE", "CLI_TEST_PASS_" + deviceName);
                    evtPrp.put("EVENTTYPE", "Credential-Test-Passed");
                    evtPrp.put("displayName", deviceName);
                    String msg = "CLI credential is valid";
                    OpManagerServerUtil.generateEvent(deviceName, 5, entity, category, msg, evtPrp);
                }
            }
        } else {
            result = "Skipped";
            reason = "Device is down";
        }
        // Both passing and failing tests are reported here, as are skipped down devices.
        addToReporter(deviceName, displayName, "CLI", result, reason);
    }

    /**
     * LoginException and any other exception without a specific branch produce the login-failure
     * text. ConnectException produces the connection-failure text. The session is always closed in
     * finally, and errors from close are ignored.
     */
    public Properties getSession() throws Exception {
        CLISession cliSession = null;

        Properties cliResultPrp = new Properties();
        try {
            CLIProtocolOptions cliProtocolOptions = null;

            // The match is case-insensitive; any other value, including a missing protocol, falls
            // back to Telnet.
            if ("ssh".equalsIgnoreCase(cliProps.getProperty("protocol"))) {
                cliProtocolOptions = getSSHProtocolImpl(cliProps);
            } else {
                cliProtocolOptions = getTelnetProtocolImpl(cliProps);
            }

            cliSession = new CLISession(cliProtocolOptions);
            cliSession.setIgnoreSpecialCharacters(true);
            // For SSH the transport provider class is also set explicitly, in addition to the SSH
            // options object.
            if("SSH".equalsIgnoreCase(cliProps.getProperty("protocol")))
            {
                cliSession.setTransportProviderClassName("com.adventnet.cli.transport.ssh.SshTransportProviderImpl");
            }
            if (removeCLICommandOption) {
                cliSession.setCommandLineRemovalForOutputData(true);
            }
            cliSession.setOPMSession(true);
            CLISession.setDebug(false);
            // Success means open returned without an exception; no command is sent to the device.
            cliSession.open();

            cliResultPrp.put("result", "true");
            cliProtocolOptions = null; 
        }
        catch (Exception ex) {
            if (ex instanceof LoginException) {
                cliResultPrp.put("result", "false");
                cliResultPrp.setProperty("errMsg", NmsUtil.GetString("webclient.map.testcredential.loginfailure"));
            } else if (ex instanceof ConnectException) {
                cliResultPrp.put("result", "false");
                cliResultPrp.setProperty("errMsg", NmsUtil.GetString("webclient.map.testcredential.connectionfailure"));
            } else {
                cliResultPrp.put("result", "false");
                cliResultPrp.setProperty("errMsg", NmsUtil.GetString("webclient.map.testcredential.loginfailure"));
            }
        }
        finally {

            try {
                if (cliSession != null) {
                    cliSession.close();
                }
            }
            catch (Exception e) {
            }
        }
        return cliResultPrp;
    }

    /**
     * When the reporter is set to skip passed devices, only failed and skipped rows are stored.
     */
    private void addToReporter(String deviceName, String displayName, String protocol, String resultStr, String reason) {
        if (reporter.isSkipPassedDevices()) {
            if (resultStr.equals("Passed")) {
                return;
            }
        }
        Object profileId = taskProps.get("profileId");
        Properties resultProps = new Properties();
        // put keeps profileId as whatever object taskProps holds, whereas setProperty would
        // require a String.
        resultProps.put("profileId", profileId);
        resultProps.setProperty("deviceName", deviceName);
        resultProps.setProperty("displayName", displayName);
        resultProps.setProperty("protocol", protocol);
        resultProps.setProperty("result", resultStr);
        resultProps.setProperty("reason", reason);
        // The timestamp is stored as a Long object, not as a string.
        resultProps.put("time", System.currentTimeMillis());
        reporter.addResultProps(resultProps);
    }

    private SshProtocolOptionsImpl getSSHProtocolImpl(Properties sshProps) throws Exception {

        // port and timeout must be stored as Integer objects in the properties; a String value
        // fails this cast.
        int port = (Integer) sshProps.get("port");

        String userName = sshProps.getProperty("userName");
        String password = sshProps.getProperty("password");
        String host = sshProps.getProperty("deviceName");
        String loginPrompt = sshProps.getProperty("loginPrompt");
        String passwordPrompt = sshProps.getProperty("passwordPrompt");
        String commandPrompt = sshProps.getProperty("prompt");
        String sshKeyFile = sshProps.getProperty("sshKeyFile"); // NO I18N
        int timeout = (Integer) sshProps.get("timeout");
 
        SshProtocolOptionsImpl ssh = new SshProtocolOptionsImpl();
        // The connection goes to the address that getPollUsing returns for the device name, not
        // necessarily to the device name itself.
        String collectMachineName = APIUtil.getInstance().getPollUsing(host,true);
        OpManagerLogger.printLog(4, "HADebug :: CLITester.getSSHProtocolImpl :: address for "+host+" is "+collectMachineName);
        ssh.setRemoteHost(collectMachineName);

        ssh.setRemotePort(port);
        // An absent or empty prompt defaults to "$".
        if (commandPrompt == null || commandPrompt.equals("")) {
            ssh.setPrompt("$");
        } else {
            ssh.setPrompt(commandPrompt);
        }
        if (userName != null) {
            ssh.setLoginName(userName);
        }
        if (password != null) {
            ssh.setPassword(password);
        }
        // timeout is given in seconds; for example, 5 becomes 5000 ms.
        ssh.setLoginTimeout(timeout*1000);

        // An empty key-file name counts as none, and password login alone is configured.
        if ((sshKeyFile != null) && !sshKeyFile.equals("")) {
            File keyFile;
            String temp = sshProps.getProperty("tempFile");
            // Only the exact value "yes" selects the temp directory under the root directory;
            // otherwise the key is taken from the ssh folder under CONF_DIR.
            if ("yes".equals(temp)) {
                keyFile = new File(PureUtils.rootDir + File.separator + "temp" + File.separator + sshKeyFile);
            } else {
                keyFile = new File(FileConstants.CONF_DIR + "ssh" + File.separator + sshKeyFile);
            }
            ssh.setPrivateKeyFile(keyFile);
        }
        ssh.setOPMSession(true);

        return ssh;
    }

    private TelnetProtocolOptionsImpl getTelnetProtocolImpl(Properties telnetProps) throws Exception {
        // These options use the same Integer-typed port and timeout, the same remapped host and
        // the same seconds-to-milliseconds timeout as the SSH builder.
        int port = (Integer) telnetProps.get("port");

        String userName = telnetProps.getProperty("userName");
        String password = telnetProps.getProperty("password");
        String host = telnetProps.getProperty("deviceName");
        String loginPrompt = telnetProps.getProperty("loginPrompt");
        String passwordPrompt = telnetProps.getProperty("passwordPrompt");
        String commandPrompt = telnetProps.getProperty("prompt");
        int timeout = (Integer) telnetProps.get("timeout");

        TelnetProtocolOptionsImpl tpoi = new TelnetProtocolOptionsImpl();
        String collectMachineName = APIUtil.getInstance().getPollUsing(host,true);
        OpManagerLogger.printLog(4, "HADebug :: CLITester.getTelnetProtocolImpl :: address for "+host+" is "+collectMachineName);
        tpoi.setRemoteHost(collectMachineName);
        tpoi.setRemotePort(port);
        if (commandPrompt == null || commandPrompt.equals("")) {
            tpoi.setPrompt("$");
        } else {
            tpoi.setPrompt(commandPrompt);
        }
        // The login and password prompts default to ": " only when they are absent; an empty
        // string is passed through unchanged, unlike the command prompt.
        if (loginPrompt != null) {
            tpoi.setLoginPrompt(loginPrompt);
        } else {
            tpoi.setLoginPrompt(": ");
        }
        if (passwordPrompt != null) {
            tpoi.setPasswdPrompt(passwordPrompt);
        } else {
            tpoi.setPasswdPrompt(": ");
        }
        if (userName != null) {
            tpoi.setLoginName(userName);
        }
        if (password != null) {
            tpoi.setPassword(password);
        }
        tpoi.setLoginTimeout(timeout*1000);
        return tpoi;
    }
}
