/* Stand-in for the flow-analyser add-on's cloud-flow connection: the add-on is not installed, so it has no cloud client to give the proxy to. */
package com.adventnet.netflow.cloudflow.vpc.utils;

public class AWSConnection {
    private static final AWSConnection INSTANCE = new AWSConnection();

    public static AWSConnection getInstance() {
        return INSTANCE;
    }

    public void setSDKHttpClient() {
    }
}
