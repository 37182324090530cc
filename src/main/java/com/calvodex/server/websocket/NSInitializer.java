/*
 * Connects this process to its own notification server over SSL, acting in the server role. The
 * singleton is built lazily. initializeNotificationServer resolves the host from the SSL
 * certificate name, or from the NAT name in the MSP edition. It takes the port from the web server
 * port and the client ID from the server auth key, configures NSProvider and connects, sleeping
 * timeout seconds between failed attempts until one succeeds.
 */
package com.calvodex.server.websocket;

import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.nms.util.NmsUtil;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NSInitializer {

    private static NSInitializer instance = null;
    private final static Logger LOGGER = NSLogger.getInstance().getLogger();
    /**
     * Retry delay in seconds. The ns.timeout system property overrides the 30-second default only
     * with a value from 1 to 60.
     */
    private static int timeout = 30;
    private NSDataListener dataProcessor = null;

    private NSInitializer() {
    }

    private void init(){
        dataProcessor = new NSDataProcessor();
        if(System.getProperty("ns.timeout") != null){
            try{
                int tout = Integer.parseInt(System.getProperty("ns.timeout"));
                if(tout > 0 && tout <= 60){
                    timeout = tout;
                }
            }catch(NumberFormatException e){
                LOGGER.log(Level.INFO, "NSInitializer:: init:: invalid timeout.", e);
            }
        }
    }

    /**
     * Like NCInitializer, init is called when the instance is first created, setting dataProcessor
     * and timeout.
     */
    public static synchronized NSInitializer getInstance() {
        if (instance == null) {
            instance = new NSInitializer();
            instance.init();
        }
        return instance;
    }

    public void initializeNotificationServer()  {
        boolean isWebsocketConnected = false;
        while (!isWebsocketConnected) {
            try {
                String host = null;
                if(!NmsUtil.isMSPEdition){
                    host = OPMCertificateManager.getInstance().getSSLCertificateDetails().get("CertificateName");
                    // wildcard certificate: replace the wildcard with the local host name
                    if (host.startsWith("*") && host.indexOf(".") != -1) {
                        // For example, a certificate name "*.corp.local" on host "node1" becomes
                        // "node1.corp.local". A name without "*" or without a dot is used
                        // unchanged.
                        host = InetAddress.getLocalHost().getHostName() + host.substring(host.indexOf("."));
                    }
                }else{
                    host = MSPUtil.getInstance().getNATName();
                }
                NSProvider.getInstance().setHost(host);

                // A non-numeric port, a null certificate name or a getLocalHost failure throws and
                // takes the same retry path as a failed connect.
                int port = Integer.parseInt(NmsUtil.getWebServerPort());
                NSProvider.getInstance().setPort(port);

                NSProvider.getInstance().setSSL(true);

                String clientID = NSAuthKeyGenerator.getInstance().getServerAuthKey();
                NSProvider.getInstance().setClientID(clientID);

                NSProvider.getInstance().setIsServer(true);

                // Set only once, so a listener already on the provider is kept.
                if (NSProvider.getInstance().getDataListener() == null) {
                    NSProvider.getInstance().setDataListener(dataProcessor);
                }

                NSProvider.getInstance().connect();
                isWebsocketConnected = true;
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "NSInitializer:: initializeNotificationServer:: Exception :: " + e.getMessage());
                try {
                    LOGGER.log(Level.INFO, "NSInitializer:: initializeNotificationServer:: Going to retry with Notification Server after "+ timeout +" seconds");
                    TimeUnit.SECONDS.sleep(timeout);
                } catch (Exception ex) {}
            }
        }
    }

}
