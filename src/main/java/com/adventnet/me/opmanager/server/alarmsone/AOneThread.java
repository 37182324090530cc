/*
 * Consumer loop that takes alerts one at a time from AlarmsOneAlertObserver's shared queue, logs
 * each, and posts it through AlarmsOneHandler. take blocks while the queue is empty, and any
 * exception ends the loop and the thread.
 */
package com.adventnet.me.opmanager.server.alarmsone;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;

class AOneThread implements Runnable {
    @Override
    public void run() {
        try {
            while (true) {
            Alert alt = AlarmsOneAlertObserver.queue.take();
            OpManagerLogger.printLog(5,AlarmsOneAlertObserver.class.getSimpleName()+" "+alt.toLogString());
            AlarmsOneHandler.getInstance().postToAlarmsOne(alt);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
