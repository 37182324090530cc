package com.calvodex.opmanager.virtual.vmware.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * URLs of the vCenter tagging REST API and the caches shared by the VMware monitor. Each URL has a
 * pattern that the formatted URL must match before it is requested.
 */
public class VMwareConstants {

    /** vCenter id to the names of the credentials chosen for its hosts and virtual machines. */
    public static final Map<Long, List> childCredentialsMap = new ConcurrentHashMap<>();
    /** Parent name to the times of its last disk partition sync. */
    public static final Map<String, Map<String, Object>> parentLastUpdateMap = new ConcurrentHashMap<>();

    /**
     * Letters, digits, '.', ':', '-', '_' and brackets, which covers host names, IPv4, and
     * bracketed IPv6 with a port. '/', '?' and '@' are not allowed, so the host part cannot add a
     * path, a query or a user.
     */
    private static final String HOST_PATTERN = "[A-Za-z0-9.:\\-\\[\\]_]+";

    /**
     * {0} is the vCenter address. Each *_URL is checked against the *_URL_Pattern beside it.
     */
    public static final String sessionEstablishment_URL = "https://{0}/rest/com/vmware/cis/session";
    public static final String sessionEstablishment_URL_Pattern = "https://" + HOST_PATTERN + "/rest/com/vmware/cis/session";
    public static final String fetchTagAvailableDetails_URL = "https://{0}/rest/com/vmware/cis/tagging/tag";
    public static final String fetchTagAvailableDetails_URL_Pattern = "https://" + HOST_PATTERN + "/rest/com/vmware/cis/tagging/tag";
    public static final String fetchTagAssociatedDetails_URL = "https://{0}/rest/com/vmware/cis/tagging/tag-association?~action=list-attached-objects-on-tags";
    /**
     * The '?' is escaped because it is a quantifier in a regular expression.
     */
    public static final String fetchTagAssociatedDetails_URL_Pattern = "https://" + HOST_PATTERN + "/rest/com/vmware/cis/tagging/tag-association\\?~action=list-attached-objects-on-tags";
    public static final String fetchTagDetails_URL = "https://{0}/rest/com/vmware/cis/tagging/tag/id:{1}";
    /**
     * {1} is the tag id. '%' is allowed so that an encoded id still matches.
     */
    public static final String fetchTagDetails_URL_Pattern = "https://" + HOST_PATTERN + "/rest/com/vmware/cis/tagging/tag/id:[A-Za-z0-9%:\\-_]+";
}
