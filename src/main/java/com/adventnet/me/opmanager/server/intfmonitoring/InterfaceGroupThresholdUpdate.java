/*
 * Updates the thresholds of an interface group and of each interface in it. It saves the group
 * threshold, queues one InterfaceGroupThresholdRunnable per member name on a three-thread pool,
 * then compares and saves the group template. The status-poll and enabled flags are read from the
 * request, which every queued task also holds.
 */
package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataObject;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

class InterfaceGroupThresholdUpdate implements Runnable {
    HttpServletRequest request;
    String groupName;
    String pollInterval;
    String failureThreshold;

    InterfaceGroupThresholdUpdate(HttpServletRequest request, String groupName,String pollInterval,String failureThreshold){
        this.request=request;
        this.groupName=groupName;
        this.pollInterval=pollInterval;
        this.failureThreshold=failureThreshold;
    }
    
    public void run() {
        try {
          
          Long groupId = LogicalGroupUtil.getInstance().getGroupId(groupName);
          String statusPoll = request.getParameter("statusPollEnabled");
          String intfActive = request.getParameter("intfEnabled");
          String statusPollThreshold = request.getParameter("statusPollFailureThreshold");

          // Template data for the group id is read before saveGroupThreshold runs, and is handed
          // to the final comparison at the end.
          DataObject dataObj1 = IntfTemplatesDBUtil.getInstance().getInterfaceTemplateDOForInterface(groupId);
          List intfList = LogicalGroupUtil.getInstance().getInterfaceNames(groupName); 

          boolean updateInDB = LogicalGroupUtil.getInstance().saveGroupThreshold(request, groupId);

          Iterator itr = intfList.iterator();
          // A new three-thread pool per call bounds how many interfaces update at once. Names are
          // trimmed so that padded entries still resolve by name.
          ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);

          while (itr.hasNext()) {
            executor.execute(new InterfaceGroupThresholdRunnable( request,   ((String) itr.next()).trim() ,intfActive,statusPoll,pollInterval,failureThreshold,statusPollThreshold));
        }
        // shutdown lets queued tasks finish but does not wait for them, so the group comparison
        // below can run while interface tasks are still in progress.
        executor.shutdown();
        OpManagerLogger.printLog(4, "InterfaceGroupThresholdUpdate:::: executor shutdown for gorup - "+groupName);
        updateInDB = APIDBUtil.getInstance().compareGroupAndSaveInterfaceThreshold(dataObj1,groupName, groupId,Long.valueOf(failureThreshold),pollInterval,request);
        }
        catch(Exception ex){
           ex.printStackTrace();
           OpManagerLogger.printErr(1, "Exception occured while updating threshold for interface group: " + groupName, ex);
        }        
    } 
}
