/*
 * Fetches notification text over HTTP for the login page into one of two fields, regular or demo,
 * each public method reading its address from a server parameter and passing it to fetch. fetch
 * returns the response body decoded as UTF-8, or null on any failure. Only a non-null result
 * replaces a field, so a failed fetch keeps the previous text. The single instance is created
 * lazily under the class lock, and the fields are volatile, so every thread sees the latest text
 * stored.
 */
package com.adventnet.me.opmanager.server.loginad;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The notifications shown on the login page, fetched from the notification service the server
 * parameters name (LOGIN_AD_NOTIFICATION_URL, and DEMO_LOGIN_AD_NOTIFICATION_URL for the online
 * demo). With no service named, or none answering, the last notifications fetched stay.
 */
public class LoginAdNotifier
{
	private static LoginAdNotifier notifier = null;

	private volatile String notifications = null;
	private volatile String demoNotifications = null;

	private LoginAdNotifier()
	{
	}

	public static synchronized LoginAdNotifier getInstance()
	{
		if(notifier == null) {
			notifier = new LoginAdNotifier();
		}
		return notifier;
	}

	public void getLoginAdNotificationsFromCreator()
	{
		String fetched = fetch(NmsUtil.getParameter("LOGIN_AD_NOTIFICATION_URL"));
		// A null result means nothing usable came back, so the notifications fetched earlier stay
		// in place rather than being cleared.
		if(fetched != null) {
			notifications = fetched;
		}
	}

	public void getDemoLoginAdNotificationsFromCreator()
	{
		String fetched = fetch(NmsUtil.getParameter("DEMO_LOGIN_AD_NOTIFICATION_URL"));
		if(fetched != null) {
			demoNotifications = fetched;
		}
	}

	private String fetch(String address)
	{
		// An unset or blank parameter returns null before any connection is opened.
		if(address == null || address.trim().equals("")) {
			OpManagerLogger.printLog(3, "Push_Notification: no notification service configured");
			return null;
		}
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection)new URL(address.trim()).openConnection();
			// Connecting and reading are each limited to 10 seconds, so a silent service cannot
			// hold the calling thread indefinitely.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			// Any status other than 200 counts as no answer.
			if(con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				OpManagerLogger.printLog(3, "Push_Notification: " + address + " answered " + con.getResponseCode());
				return null;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies the body in 4096-byte chunks until read returns -1 at end of stream.
			for(int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch(Exception e) {
			OpManagerLogger.printLog(3, "Push_Notification: " + address + " not reachable: " + e);
			return null;
		} finally {
			// Runs on every path, including the early returns and exceptions, so the connection is
			// always released.
			if(con != null) {
				con.disconnect();
			}
		}
	}
}
