/*
 * Answers HTTPClient authorization challenges with a user-name/password pair. Proxy challenges are
 * looked up by the challenge's host and port through UrlDataHandler's proxy details, and all other
 * challenges use the Properties returned by UrlDataHandler's get(). When the chosen source has no
 * entries, a fixed fallback pair is returned instead.
 */
package com.adventnet.me.opmanager.urlmonitor;

import HTTPClient.AuthorizationInfo;
import HTTPClient.AuthorizationPrompter;
import HTTPClient.NVPair;

import java.util.Properties;

public class OpManagerAuthorizationPrompter implements AuthorizationPrompter {
	/**
	 * Reads the lowercase "username" key, unlike the "userName" key used for site credentials. A
	 * null or empty result logs to standard error and returns the fallback pair; an exception
	 * during the lookup returns null.
	 */
	private NVPair getProxyAuthorizaionConfig(String host, int port) {
		NVPair proxyconf = null;
		try {
			Properties props = UrlDataHandler.getInstance().getProxyDetails(
					host, port);
			if (props != null && props.size() > 0) {
				String userName = props.getProperty("username");
				String password = props.getProperty("password");
				proxyconf = new NVPair(userName, password);
			} else {
				System.err.println(" Proxy Server's userid and password are not configured for "
						+host + ":" + port);
				System.err.println("So using default values");
				proxyconf = new NVPair("userid", "password");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return proxyconf;
	}

	@Override
	public NVPair getUsernamePassword(AuthorizationInfo challenge,
			boolean forProxy) {

		challenge.getRealm();
		challenge.getScheme();
		int port = challenge.getPort();
		String host = challenge.getHost();
		String url = "http://" + host;
		String sslurl = "https://" + host;
		if (forProxy) {

			return getProxyAuthorizaionConfig(host, port);
		}

		// Only a non-empty Properties is used; its "userName" and "password" values may themselves
		// be null and go into the pair as they are.
		Properties props = UrlDataHandler.getInstance().get();
		if (props != null && props.size() > 0) {
			String userName = props.getProperty("userName");
			String password = props.getProperty("password");
			NVPair nvpair = new NVPair(userName, password);
			return nvpair;
		}
		Properties props2 = UrlDataHandler.getInstance().get();
		if (props2 != null && props2.size() > 0) {
			String userName = props2.getProperty("userName");
			String password = props2.getProperty("password");
			NVPair nvpair = new NVPair(userName, password);
			return nvpair;
		}

		return new NVPair("userid", "password");
	}
}
