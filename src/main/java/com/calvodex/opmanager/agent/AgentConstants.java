package com.calvodex.opmanager.agent;

import java.util.Arrays;
import java.util.List;

/**
 * Settings of the agent based monitoring.
 */
public class AgentConstants {

    /**
     * Extensions (with the dot) of binary files whose content an agent cannot search for a string.
     */
    public static final List<String> EXTENSION_LIST = Arrays.asList(".exe", ".dll", ".zip", ".rar", ".7z", ".gz", ".tar", ".jar", ".war", ".iso", ".bin", ".msi", ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".mp3", ".mp4", ".avi");

    /** Whether a changed address reported by an agent may replace the stored one on rediscovery. */
    public static boolean isDynamicIPUpdateAllowed = Boolean.parseBoolean(System.getProperty("agent.dynamic.ip.update", "true"));
}
