package com.me.opmanager.server.util;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Handlers that open http and https addresses with the Java runtime's own connections, whatever
 * handlers the web container has put in place for those protocols.
 */
public class DefaultURLStreamHandlerFactory implements URLStreamHandlerFactory {

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			// Returning null for other protocols leaves them to the runtime's default handlers.
			return null;
		}
		return new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				// Without an explicit proxy, the connection is made directly.
				return openConnection(url, Proxy.NO_PROXY);
			}

			@Override
			protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
				// Only protocol, host, port, path and query are carried over, so user info and any
				// fragment are dropped.
				return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile()).openConnection(proxy);
			}

			@Override
			protected int getDefaultPort() {
				// These ports apply when the address gives none.
				return "https".equalsIgnoreCase(protocol) ? 443 : 80;
			}
		};
	}
}
