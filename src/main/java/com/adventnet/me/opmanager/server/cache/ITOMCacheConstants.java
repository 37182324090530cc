package com.adventnet.me.opmanager.server.cache;

import com.adventnet.nms.util.FileConstants;

/**
 * Where the cache configuration is read from.
 */
public class ITOMCacheConstants {

    /**
     * The Ehcache configuration, ehcache.xml in the configuration folder.
     */
    public static final String EHCACHE_XML = FileConstants.CONF_DIR + "ehcache.xml";
}
