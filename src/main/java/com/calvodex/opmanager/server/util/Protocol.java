package com.calvodex.opmanager.server.util;

/**
 * Protocols over which a device's monitors collect data.
 */
public enum Protocol {
    /**
     * The declaration order fixes each ordinal; new constants go at the end to keep the others'
     * values.
     */
    SNMP, WMI, CLI, AGENT
}
