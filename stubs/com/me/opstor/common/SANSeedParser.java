/* Stand-in for the storage add-on's seed file reader: the add-on is not installed, so it knows no storage device type. */
package com.me.opstor.common;

public class SANSeedParser {
    private static final SANSeedParser INSTANCE = new SANSeedParser();

    public static SANSeedParser getInstance() {
        return INSTANCE;
    }

    public SANSeed getStorageDeviceByType(String deviceType) {
        return null;
    }
}
