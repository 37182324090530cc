package com.adventnet.me.itom.framework.mobileapp;

/** One mobile device of a user as cached in memory until it is written to MobileAppDetails. */
public class MobileAppObject {

	/**
	 * deviceID together with userID identifies the device, as in the two keys of the
	 * MobileAppRunnable cache.
	 */
	public String deviceID;
	public long userID;
	public String appType;
	public String appVersion;
	public long registerTime;
	public long lastAccessTime;
}
