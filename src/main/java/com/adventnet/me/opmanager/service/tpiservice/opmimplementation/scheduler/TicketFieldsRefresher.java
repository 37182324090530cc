/*
 * Schedules two independent periodic refreshes on java.util.Timer threads. One refreshes SDP
 * ticket fields, and the other refreshes ServiceNow ticket fields and custom fields. Each schedule
 * first runs one second after it is set up and then every four hours. On every tick it checks
 * whether its integration is configured: for SDP, settings with a non-empty server URL; for
 * ServiceNow, the enabled flag. So a later configuration is picked up without rescheduling. Each
 * call to startRefresh or refreshServiceNowFields creates a new Timer, so calling one twice sets
 * up two schedules.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.scheduler;

import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.ServiceNowTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;

import java.util.Timer;
import java.util.TimerTask;

public class TicketFieldsRefresher
{
    private static TicketFieldsRefresher handle = null;
    
    /**
     * This is an instance method, so it can only be called on an existing object. Inside the lock,
     * null is checked a second time so that racing callers share one instance.
     */
    public TicketFieldsRefresher getInstance(){
        if( handle == null ) {
            synchronized (TicketFieldsRefresher.class) {
                handle = handle == null ? new TicketFieldsRefresher() : handle;
            }
        }
        return handle;
    }
    public static void startRefresh() {
        try {
            TimerTask task = new TimerTask() {
                public void run() {
                    TPISettings model = SDPTPIHandler.getInstance().getService().getTpiSettings();
                    // Skipping without an error keeps the timer alive, and the next tick checks
                    // the configuration again.
                    if ( model == null || model.getServerURL() == null || model.getServerURL().isEmpty() ) {
                        return;
                    }
                    performTask();
                }
            };
            // new Timer(String) starts a non-daemon thread with that name, and this method keeps
            // no reference with which to cancel it.
            final Timer timer = new Timer("Timer");
            final long delay = 1000L;
            // 4 * 1 * 60 * 60 * 1000 = 14,400,000 ms, which is four hours. This is computed in int
            // and fits within Integer.MAX_VALUE.
            final long period = 4*1*60*60*1000; // refresh every 4 hours
            // With fixed-rate scheduling, a run that starts late is followed by catch-up runs, so
            // the average interval stays at four hours.
            timer.scheduleAtFixedRate(task, delay, period);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static void refreshServiceNowFields() {
    	try {
            TimerTask task = new TimerTask() {
                public void run() {
                	if(ServiceNowTPIHandler.getInstance().isIntegrationEnabled()) {
                		refreshServiceNowFieldsTask();
                	}
                }
            };
            final Timer timer = new Timer("ServiceNow");
            final long delay = 1000L;
            final long period = 4*1*60*60*1000; // refresh every 4 hours
            timer.scheduleAtFixedRate(task, delay, period);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static void performTask() {
        try {
            // An uncaught exception in a TimerTask cancels its Timer, so catching it here keeps
            // the SDP schedule alive.
            SDPTPIHandler.getInstance().refreshTicketFields(true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private static void refreshServiceNowFieldsTask() {
    	// An exception here is caught and printed, so this Timer keeps running for later
    	// ServiceNow refreshes.
    	try {
    		ServiceNowTPIHandler.getInstance().refreshTicketFields(true);
    		// Custom fields are refreshed only after ticket fields succeed. If the first call
    		// throws, this one is skipped until the next tick.
    		ServiceNowTPIHandler.getInstance().refreshSNOWCustomFields();
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
}
