/*
 * Alert listener that, when integration is enabled, picks the alert for operation codes 37, 41 or
 * 43 and puts it on a shared bounded queue. It starts a single AOneThread consumer the first time
 * an alert is queued.
 */
package com.adventnet.me.opmanager.server.alarmsone;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertActionInformer;
import com.adventnet.nms.alertdb.AlertListener;
import com.adventnet.nms.util.XMLNode;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class AlarmsOneAlertObserver implements AlertListener{
    private static AOneThread aoThread=null;
    /**
     * Holds at most 1000 alerts; put blocks the calling listener while the queue is full.
     */
    public static BlockingQueue<Alert> queue = new ArrayBlockingQueue<Alert>(1000);

    public void update(XMLNode arg0) throws RemoteException {
        
    }

    public void listenAlert(AlertActionInformer actionInformer) throws RemoteException {

        try {
            // Flag comes from AO_STATUS, read in AlarmsOneConstants' static block.
            if(!AlarmsOneConstants.isAOIntegEnabled) {
                return;
            }
            int oprnType = actionInformer.getOperation(); 
            Alert alertVar=null;
            if(oprnType == 37) {
                Alert alt = actionInformer.getAlert();
                alertVar= alt;
            }else if (oprnType == 41) {
                Alert alt = actionInformer.getAlert();
                alertVar= alt;
            }
            else if (oprnType == 43) {
              // only the first alert of the list is forwarded
              Vector alertVectors = actionInformer.getAlertList();
              Enumeration e = alertVectors.elements();
              // An empty list makes nextElement throw, which the catch below logs.
              Object obj =  e.nextElement();
              Alert alertNMS = (Alert) obj;
              alertVar= alertNMS;
            }
            
            // Other operation codes are ignored and never reach the queue.
            if(oprnType == 37 || oprnType == 41 || oprnType == 43) {
                queue.put(alertVar);
                // Created on the first queued alert; later alerts reuse this consumer.
                if(aoThread==null) {
                    aoThread=new AOneThread();
                    new Thread(aoThread).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            OpManagerLogger.printLog(2,"Exception in "+AlarmsOneAlertObserver.class.getSimpleName()+" "+e.getMessage());
        }
    
    }

}
