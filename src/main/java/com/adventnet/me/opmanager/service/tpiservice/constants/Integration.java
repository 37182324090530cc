package com.adventnet.me.opmanager.service.tpiservice.constants;

/**
 * The third-party integrations that have their own task queue. Queued tasks carry one of these,
 * and the queue backup table is keyed by it, so the constants are serialised by name.
 */
public enum Integration {
    /**
     * The names are stored, so renaming a constant breaks saved queue rows, while reordering does
     * not.
     */
    Slack,
    SDPCloud,
    ServiceNowEvent,
    ServiceNow,
    Jira,
    SDP_MSP,
    SDP,
    Webhook,
    MSTeams
}
