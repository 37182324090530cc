package com.me.opstor.common;

public class SANSeedParser {

    private static final SANSeedParser INSTANCE = new SANSeedParser();

    public static SANSeedParser getInstance() {
        return INSTANCE;
    }
}
