package com.me.opstor.discovery.util;

public class SANDiscoveryUtil {
}
