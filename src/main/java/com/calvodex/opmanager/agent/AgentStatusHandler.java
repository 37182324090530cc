package com.calvodex.opmanager.agent;

/**
 * Settings of the device status that agents report.
 */
public class AgentStatusHandler {

    /**
     * Whether the status reported by a device's agent may stand for the device's status; when it
     * may not, agent devices are status polled like the others.
     */
    public static boolean isAgentDevStatusAllowed = Boolean.parseBoolean(System.getProperty("agent.device.status.allowed", "true"));
}
