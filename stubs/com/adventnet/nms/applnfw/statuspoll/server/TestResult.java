/* Stand-in for the host framework's TestResult: the outcome of a service test (whether it
   succeeded, its response time, the severity and message for the manager). */
package com.adventnet.nms.applnfw.statuspoll.server;

public class TestResult
{
    private boolean testSucceded;
    private int responseTime;
    private int testSeverity;
    private String messageToMgr;

    public boolean getTestSucceded() { return testSucceded; }
    public void setTestSucceded(boolean testSucceded) { this.testSucceded = testSucceded; }
    public int getResponseTime() { return responseTime; }
    public void setResponseTime(int responseTime) { this.responseTime = responseTime; }
    public int getTestSeverity() { return testSeverity; }
    public void setTestSeverity(int testSeverity) { this.testSeverity = testSeverity; }
    public String getMessageToMgr() { return messageToMgr; }
    public void setMessageToMgr(String messageToMgr) { this.messageToMgr = messageToMgr; }
}
