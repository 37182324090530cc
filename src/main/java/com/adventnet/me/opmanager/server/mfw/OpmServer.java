/*
 * Starts and stops the server on top of MEServer. startServer applies cloud-instance changes,
 * schedules disk-space monitoring and runs the startup checks. If the checks ask for maintenance,
 * it returns before the base server starts. Otherwise it creates the tftp folder, starts the base
 * server and records the host name. It then optionally starts the websocket notification server in
 * its own thread and writes the uninstall properties. shutDown calls the base shutdown only when
 * startServer got as far as the base start.
 */
package com.adventnet.me.opmanager.server.mfw;

import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.metracker.MeTrackUninstallUploads;
import com.adventnet.me.opmanager.server.aws.ITOMAWSInstanceHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.start.checks.StartupCheckHandler;
import com.adventnet.start.opm.StartupHandlerUtil;
import com.calvodex.server.websocket.NSInitializer;
import com.me.opmanager.server.OpmDiskSpaceMonitor;
import com.zoho.mickey.startup.MEServer;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class <code>OpmServer </code> keeps the implementation for OpmServer apart from the base
 * implementation provided by MEServer. Mickey Framework code.
 * 
 */
public class OpmServer extends MEServer {

    private static final Logger OUT = Logger.getLogger(OpmServer.class.getName());
    /**
     * Static and set just before super.startServer, so shutDown skips the base shutdown when
     * startup stopped at the maintenance check.
     */
    private static boolean isSuperInvoked = false;

    /**
     * Constructs OpmServer <code>Object</code>.
     */
    public OpmServer() {
        OUT.log(Level.INFO, "Creating new OpmServer instance");
    }

    @Override
    public void startServer(Properties startupNotifyProps) throws Throwable {
        // For OpManager EC2 instance
        ITOMAWSInstanceHandler.getInstance().performAWSInstanceChanges();
        new OpmDiskSpaceMonitor().createMickeyDiskSpaceScheduler();
        boolean showMaintenance = StartupCheckHandler.getInstance().doInitialCheck(); // No I18N
        // When maintenance is shown, the base server, tftp folder and notification server are all
        // skipped.
        if (showMaintenance) {
        	return;
        }  
        createTFTP();// No I18N
        isSuperInvoked = true;
        super.startServer(startupNotifyProps);
        try {
            // Runs after the base start; if host lookup fails, startup continues without the
            // property.
            System.setProperty("bindaddress", InetAddress.getLocalHost().getHostName()); //  No I18N
        }catch(Exception e) {
            OUT.log(Level.INFO, "OpmServer() :: Error occured while binding HostName, server will be started and connected using localhost.", e);//No I18N
        }		
        if(NmsUtil.isOPM || NmsUtil.isOPMPLUS){
            if(NmsUtil.isHttpsEnabled()){
         	   // Runs in its own thread, so notification server setup does not hold up the return
         	   // from startServer.
         	   Thread notificationServer =  new ITOMThread("WebsocketServer") {
    			@Override
    			public void run() {					
    				NSInitializer.getInstance().initializeNotificationServer();
    			}
         	   };
    			notificationServer.start();
            }
 	   }
        MeTrackUninstallUploads.writeUninstallProps(null);
    }
    
    @Override
    public void shutDown(boolean normal) {
        StartupCheckHandler.getInstance().shutDown();
        if (isSuperInvoked) {
            // Passes normal on only when no framework failure was flagged and the license popup
            // did not end the run; otherwise it reports an abnormal shutdown.
            super.shutDown((!StartupHandlerUtil.getInstance().isMickeyFailure()) && !NmsUtil.isLicensePopupTerminated ? normal : false);
        }
    }
    
    //Create the tftp_files folder under server home
    private void createTFTP() {
        try {
            // If server.home is not set, the path starts with the text "null".
            File tftp = new File(System.getProperty("server.home") + File.separator + "tftp_files");
            if (!tftp.exists()) {
				tftp.mkdirs();
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
