package com.adventnet.me.opmanager.server.eventdb.servicedesk;

import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Background thread that uploads to ServiceNow the scripts that keep its tickets in step with
 * OpManager.
 */
public class ServiceNowScriptCreator extends Thread {

    private static final Logger TPILOGOUT = Logger.getLogger("com.adventnet.opmanager.tpilogout");

    @Override
    public void run() {
        TPILOGOUT.log(Level.INFO, "Uploading the ServiceNow scripts"); //No I18N
        // When started with start(), the upload runs on this thread, so the starter does not wait
        // for it.
        ServiceNowTPIHandler.getInstance().initializeServiceNowScripts();
    }
}
