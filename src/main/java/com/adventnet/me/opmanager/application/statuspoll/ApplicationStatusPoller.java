package com.adventnet.me.opmanager.application.statuspoll;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.applnfw.statuspoll.server.TestData;
import com.adventnet.nms.applnfw.statuspoll.server.TestResult;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

/**
 * Checks whether a service (an InetService of a device) answers, and how fast. A service whose
 * test class (its uClass) is a TestData (LDAP, SQL query...) is checked by that test; any other is
 * checked by opening a TCP connection to its port. The service is reached at its own target
 * address, else at the address of its device. The check waits for "timeout" seconds (a property of
 * the service), 5 when none is set.
 */
public class ApplicationStatusPoller {

    private static final int DEFAULT_TIMEOUT = 5;

    public ApplicationStatusPoller() {
    }

    /**
     * The response time of the service in milliseconds (at least 1), or -1 when it does not
     * answer (or cannot be checked).
     */
    public int test(InetService service, TopoAPI tApi, PollingInfo pInfo) {
        // Both kinds of check need an address, so a missing one fails before any test class is
        // loaded.
        String address = getAddress(service, tApi);
        if (address == null) {
            OpManagerLogger.printLog(2, "ApplicationStatusPoller :: no address to check the service " + service.getName());
            return -1;
        }
        int timeout = getTimeout(service);
        TestData test = getTest(service);
        if (test != null) {
            return runTest(test, service, address, pInfo);
        }
        return connect(address, service.getPortNo(), timeout, service.getName());
    }

    private String getAddress(InetService service, TopoAPI tApi) {
        String address = service.getTargetAddress();
        // A target address made only of spaces counts as none and falls back to the device.
        if (address != null && address.trim().length() > 0) {
            return address.trim();
        }
        try {
            ManagedObject device = service.getTargetName() == null ? null : tApi.getByName(service.getTargetName());
            // The device's IP address is preferred. Without one, the device name is returned and
            // resolved when the connection is made.
            if (device instanceof TopoObject && ((TopoObject) device).getIpAddress() != null) {
                return ((TopoObject) device).getIpAddress();
            }
            return device == null ? null : device.getName();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "ApplicationStatusPoller :: cannot read the device of " + service.getName(), e);
            return null;
        }
    }

    private int getTimeout(InetService service) {
        String value = service.getProperties().getProperty("timeout");
        try {
            int timeout = value == null ? DEFAULT_TIMEOUT : Integer.parseInt(value.trim());
            // Zero, negative or non-numeric values fall back to 5 seconds: "0", "-3" and "abc" all
            // give 5.
            return timeout > 0 ? timeout : DEFAULT_TIMEOUT;
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT;
        }
    }

    /** The test of the service's test class, or null when it has none (or it is no TestData). */
    private TestData getTest(InetService service) {
        String className = service.getUClass();
        if (className == null || className.trim().length() == 0) {
            return null;
        }
        try {
            // A new test object is built for each check through its no-argument constructor. A
            // class that is missing, lacks that constructor or is not a TestData leads to the TCP
            // check instead.
            Object test = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            return test instanceof TestData ? (TestData) test : null;
        } catch (Exception e) {
            OpManagerLogger.printLog(3, "ApplicationStatusPoller :: no test class " + className + " for " + service.getName() + " : " + e);
            return null;
        }
    }

    private int runTest(TestData test, InetService service, String address, PollingInfo pInfo) {
        try {
            Properties props = service.getProperties();
            test.setTargetAddress(address);
            test.setProperties(props);
            // The test receives the polling info when there is one; otherwise the plain test runs.
            TestResult result = pInfo != null ? test.test(pInfo) : test.test();
            if (result == null || !result.getTestSucceded()) {
                OpManagerLogger.printLog(4, "ApplicationStatusPoller :: " + service.getName() + " failed: " + (result == null ? "no result" : result.getMessageToMgr()));
                return -1;
            }
            // Raised to at least 1, so an answer measured at 0 ms still counts as an answer rather
            // than a failure.
            return Math.max(1, result.getResponseTime());
        } catch (Exception e) {
            OpManagerLogger.printErr(3, "ApplicationStatusPoller :: test of " + service.getName() + " failed", e);
            return -1;
        }
    }

    /** The time to open a TCP connection to the port, or -1 when it cannot be opened in time. */
    private int connect(String address, int port, int timeoutSeconds, String name) {
        // InetSocketAddress throws for a port above 65535, and port 0 cannot be connected to, so
        // both give -1 here.
        if (port <= 0 || port > 65535) {
            OpManagerLogger.printLog(2, "ApplicationStatusPoller :: no port to check the service " + name);
            return -1;
        }
        // Taken before the InetSocketAddress is built, so the time includes resolving a host name.
        long start = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            // The timeout is in seconds, so 5 waits up to 5000 ms.
            socket.connect(new InetSocketAddress(address, port), timeoutSeconds * 1000);
            return (int) Math.max(1, System.currentTimeMillis() - start);
        } catch (Exception e) {
            OpManagerLogger.printLog(4, "ApplicationStatusPoller :: " + name + " on " + address + ":" + port + " does not answer: " + e);
            return -1;
        }
    }
}
