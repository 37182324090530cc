package com.adventnet.me.itom.framework.oauth;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.management.scheduler.Scheduler;

import java.util.Map;
import java.util.Properties;

/**
 * Runs every 5 minutes on its own scheduler and renews any OAuth access token that would expire
 * before the next run.
 */
public class OAuthRunnable implements Runnable{

    private static volatile OAuthRunnable runnable = null;

    private static final long SCHEDULER_INTERVAL = 5 * 60 * 1000L;  // 5 minutes

    private Scheduler scheduler = null;
    public static String schedulerName = "OAuth_Provider_Scheduler";
    public static boolean isRunning = false;
    private static LogUser notificationLog = LogMgr.getLogUser("NOTIFLOGS");

    public static OAuthRunnable getInstance(){
        if(runnable == null){
            synchronized(OAuthRunnable.class){
                // Double-checked locking; the volatile field ensures other threads see a fully
                // built instance.
                runnable = (runnable == null) ? new OAuthRunnable() : runnable;
            }
        }
        return runnable;
    }

    private void createScheduler(){
        scheduler = Scheduler.createScheduler(schedulerName,1); // create new scheduler instance
        scheduler.start();
        // The first run comes about half a second after start. Each run then schedules the next
        // one itself.
        scheduler.scheduleTask(this,System.currentTimeMillis() + 500L);   // schedule task
        isRunning = true;
    }

    @Override
    public void run() {
        Scheduler current = scheduler;
        try {
            executeScheduler();
        } finally {
            // The next run is scheduled only after executeScheduler returns, so a slow renewal
            // pushes later runs back instead of overlapping them; it is scheduled even if
            // executeScheduler throws, on the scheduler this run started from.
            current.scheduleTask(this,System.currentTimeMillis()+SCHEDULER_INTERVAL);
        }
    }

    public void executeScheduler(){
        Map oauthMap = OAuthUtil.oauthDetailsHash;
        // An empty map returns at once, but run still schedules the next check.
        if(oauthMap.isEmpty()){
            return;
        }
        for(Object oauthID : oauthMap.keySet()){
            try {
                Properties oauthProp = (Properties) oauthMap.get(oauthID);
                long expiresIn = Long.parseLong(oauthProp.getProperty("expiresIn"));

                // The expiry is moved back by one interval, so a token due to expire before the
                // next check is renewed now. For example, expiresIn T is tested as T minus 300000
                // ms.
                if (OAuthUtil.isAccessTokenExpired(expiresIn - SCHEDULER_INTERVAL)) {  // if access token is going to expire soon
                    OAuthUtil.updateAccessToken((Long) oauthID);   // update access token for given id
                }
            }catch(Exception e){
                notificationLog.fail("Error occurred in OAuthRunnbale.executeScheduler()",e);
            }
        }
    }

    public void resumeScheduler() {
		Scheduler sch = Scheduler.getScheduler(schedulerName);
		// Creates the scheduler only if none is registered under the name, so repeated resumes do
		// not start a second one.
		if (sch == null) {
			createScheduler();
        }
	}

    public void pauseScheduler() {
		Scheduler sch = Scheduler.getScheduler(schedulerName);
		if (sch != null) {
			// Deregistering the scheduler stops future runs; resumeScheduler builds a fresh one.
			sch.deregisterThisScheduler(schedulerName);
			isRunning = false;
		}
    }

}
