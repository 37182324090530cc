package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * The proxy server a probe reaches its central server through, from conf/ProxyServer.properties
 * (host, port, username, password); none when the file has no host.
 */
public class EEProxyServerUtil {

	private static final String FILE = FileConstants.CONF_DIR + "ProxyServer.properties";

	private static EEProxyServerUtil instance = null;

	private EEProxyServerUtil() {
	}

	public static synchronized EEProxyServerUtil getInstance() {
		if (instance == null) {
			instance = new EEProxyServerUtil();
		}
		return instance;
	}

	/** The proxy settings; empty when none are configured. */
	public Properties getProxyServerProps() {
		// The file is read on every call, so edits take effect without a restart; a missing or
		// unreadable file gives empty settings.
		Properties props = new Properties();
		File file = new File(FILE);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				OpManagerLogger.printErr(1, "EEProxyServerUtil : unable to read " + FILE, e);
			}
		}
		return props;
	}

	public boolean isProxyEnabled() {
		String host = getProxyServerProps().getProperty("host");
		// A host of only whitespace counts as no proxy.
		return host != null && host.trim().length() > 0;
	}

	/** The proxy to open connections to the central with; Proxy.NO_PROXY when none is configured. */
	public Proxy getProxy() {
		// Host and port come from the same read of the file.
		Properties props = getProxyServerProps();
		String host = props.getProperty("host");
		if (host == null || host.trim().isEmpty()) {
			return Proxy.NO_PROXY;
		}
		try {
			// A missing port parses "" and fails, giving Proxy.NO_PROXY; "8080 " is trimmed to
			// 8080.
			int port = Integer.parseInt(props.getProperty("port", "").trim());
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host.trim(), port));
		} catch (NumberFormatException e) {
			OpManagerLogger.printLog(1, "EEProxyServerUtil : invalid proxy port " + props.getProperty("port"));
			return Proxy.NO_PROXY;
		}
	}

	/** Adds the proxy credentials, when configured, to the connection. */
	public void setProxyAuthorizationHeader(HttpURLConnection connection) {
		Properties props = getProxyServerProps();
		String user = props.getProperty("username");
		// No header is added without a username or without a proxy host.
		if (user == null || user.trim().isEmpty() || !isProxyEnabled()) {
			return;
		}
		// The password is not trimmed and defaults to empty; user "a" with password "b" gives
		// "a:b", sent as "Basic YTpi".
		String credentials = user.trim() + ":" + props.getProperty("password", "");
		connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}
}
