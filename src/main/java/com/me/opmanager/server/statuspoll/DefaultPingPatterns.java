/*
 * Default text fragments for recognizing Windows and Unix ping output: reply and byte markers,
 * plus response-time and packet-loss labels.
 */
package com.me.opmanager.server.statuspoll;

public interface DefaultPingPatterns
{
    public static final String DEFAULT_REPLY_FROM="Reply from";
	public static final String DEFAULT_BYTES="bytes";
	public static final String DEFAULT_WIN_RT="Average";
	public static final String DEFAULT_WIN_PL="loss";
	public static final String DEFAULT_UNIX_MATCHER="64 bytes from";
	public static final String DEFAULT_UNIX_RT="time";
	public static final String DEFAULT_UNIX_PL="packet loss";

}
