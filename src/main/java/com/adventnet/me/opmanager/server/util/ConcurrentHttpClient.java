/*
 * Holds one shared commons-httpclient HttpClient backed by a multithreaded connection manager, so
 * callers on different threads draw from one connection pool. getHttpClient returns null until
 * init has run, and shutdown closes the manager's connections. Calling init again builds a new
 * client and manager.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.apminteg.IT360Util;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

public class ConcurrentHttpClient {

    private static HttpClient httpClient;
    private static MultiThreadedHttpConnectionManager httpConnectionManager;
    private static HttpConnectionManagerParams connParams;
    private static HttpClientParams clientParams;

    public static void init() {
    	
         httpConnectionManager = new MultiThreadedHttpConnectionManager();
         connParams = httpConnectionManager.getParams();
         // The per-host limit is 75 when IT360Util.isIT360 is set and 10 otherwise, under a total
         // cap of 75 across all hosts.
         int count = IT360Util.isIT360 ? 75 : 10;
         connParams.setDefaultMaxConnectionsPerHost(count);
         connParams.setMaxTotalConnections(75);
         // The connect timeout is in milliseconds, so a host that does not accept within one
         // second fails.
         connParams.setConnectionTimeout(1000);
         httpConnectionManager.setParams(connParams);
         clientParams = new HttpClientParams();
         // A retry count of 0 turns off automatic retries, so the flag allowing retry of
         // already-sent requests has no effect.
         clientParams.setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0, true));
         httpClient = new HttpClient(clientParams, httpConnectionManager);
    }

    public static HttpClient getHttpClient() {
        return httpClient;
    }
    
    public static void shutdown() {
    	// Makes shutdown before init a no-op, since the manager is still null then.
    	if( httpConnectionManager != null ) {
    		httpConnectionManager.shutdown();
    	}
	}

}
