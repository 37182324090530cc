package com.adventnet.me.opmanager.service.tpiservice.constants;

/**
 * Jira's status category ids: issues to do ("new") and issues in progress ("indeterminate").
 * Done issues have category 3.
 */
public class JiraConstants {

    /**
     * These are Long, so compare them with equals, not ==, against ids held as Long.
     */
    public static final Long STATUSCATEGORYID_FOR_NEW = 2L;

    public static final Long STATUSCATEGORYID_FOR_INTERMEDIATE = 4L;
}
