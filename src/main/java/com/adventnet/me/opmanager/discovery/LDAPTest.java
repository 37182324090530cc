/*
 * Runs an LDAP connection attempt as a status-poll test and turns the outcome into a TestResult. A
 * response time of zero or more marks success, while -1 from a failed attempt marks failure with
 * Warning severity. The port, authentication method, password and search base come from user
 * properties, with port 389 used when no portNo property is set.
 */
package com.adventnet.me.opmanager.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.statuspoll.server.TestData;
import com.adventnet.nms.applnfw.statuspoll.server.TestResult;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.severity.SeverityInfo;

import java.util.Properties;

public class LDAPTest extends TestData {

    String errorMessage;
    int errorSeverityInt = -1;

    @Override
    public TestResult test() {
        // Passes a null PollingInfo, and the outcome does not depend on it.
        return test(null);
    }

    @Override
    public TestResult test(PollingInfo pInfo) {
        TestResult rttObj = new TestResult();

        int rtt = performLDAPTest();
        if (rtt >= 0) {
            if (rtt == 0) {
                // A context created in under a millisecond measures 0, so it is reported as 1 ms.
                rtt = 1;
            }
            errorMessage = "Response time: " + rtt + " ms";
            rttObj.setTestSucceded(true);
        } else {
            errorSeverityInt = SeverityInfo.getInstance().getValue("Warning");
            rttObj.setTestSeverity(this.errorSeverityInt);
            rttObj.setTestSucceded(false);
        }

        // On failure this records -1, and the message is the one that performLDAPTest set.
        rttObj.setResponseTime(rtt);
        rttObj.setMessageToMgr(this.errorMessage);
        return rttObj;
    }

    @Override
    public void setProperties(Properties prop) {
        super.setProperties(prop);
    }

    private int performLDAPTest() {
        LDAPConnection conn = new LDAPConnection();
        int portNo = 0;
        String stringPortNo = getUserProperty("portNo");
        if (stringPortNo == null) {
            portNo = 389;
        } else {
            portNo = Integer.parseInt(stringPortNo);
        }
        String authenticationMethod = getUserProperty("authenticationMethod");
        String password = getUserProperty("password");
        String searchBase = getUserProperty("searchBase");
        // Because a fresh LDAPConnection is used, a failed attempt leaves its response time at -1,
        // which test() treats as failure.
        if (!conn.openConnection(getTargetAddress(), portNo, searchBase, authenticationMethod, password)) {
            this.errorMessage = "LDAP bind request failed";
        }
        return conn.getResponseTime();
    }

    public static void main(String[] args) {
        // The tool's results are logged at level 4, which the server's logging settings leave out;
        // this tool's own JVM shows them.
        OpManagerLogger.OpManagerOutLogger.setLevel(4);
        LDAPTest ldap = new LDAPTest();
        ldap.setTargetAddress(args[0]);
        TestResult result = ldap.test();
        OpManagerLogger.printLog(4, "RESULT " + result.getTestSucceded());
        OpManagerLogger.printLog(4, "Response Time" + result.getResponseTime());
    }
}
