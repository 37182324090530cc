/*
 * Applies a group's monitoring settings to one interface looked up by name. It sets whether the
 * interface is managed and status-polled, and its failure threshold and poll interval. It then
 * saves the threshold template through APIDBUtil and writes the object back through TopoAPI.
 * InterfaceGroupThresholdUpdate creates one of these per group member and runs them on a pool, and
 * every task shares the same request.
 */
package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.persistence.DataObject;

import javax.servlet.http.HttpServletRequest;

class InterfaceGroupThresholdRunnable implements Runnable{
    HttpServletRequest request;
    String intfName; 
    String intfActive;
    String statusPoll;
    String pollInterval;
    String failureThreshold;
    String statusPollThreshold;
    
    InterfaceGroupThresholdRunnable(HttpServletRequest request, String intfName,String intfActive,String statusPoll,String pollInterval,String failureThreshold,String statusPollThreshold){
        this.request=request;
        this.intfName=intfName;
        this.intfActive=intfActive;
        this.statusPoll=statusPoll;
        this.pollInterval=pollInterval;
        this.failureThreshold=failureThreshold;
        this.statusPollThreshold=statusPollThreshold;
    }
    
    public void run() {
        try {

        	ManagedObject intfObj = null;
        	Long moID=null;
            TopoAPI tApi = (TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
            try{
        	  // A lookup exception is only printed; the null check below then ends the task for a
        	  // name that did not resolve.
        	  intfObj=tApi.getByName(intfName);
            }catch(Exception e){
            	e.printStackTrace();
            }
              if(intfObj == null){
        		  OpManagerLogger.printLog(1,  "intfObj is null or empty for the interface: " +intfName);
        		return ;
        	}

            // Only "true" or "on" count as enabled. Null or any other text unmanages the
            // interface, so "on" keeps it managed and "yes" unmanages it.
            if(!("true".equals(intfActive)) && !("on".equals(intfActive))){
                intfObj.setManaged(false);
            } else {
                intfObj.setManaged(true);
              }

              if("true".equals(statusPoll) || "on".equals(statusPoll)) {
                  intfObj.setStatusPollEnabled(true);
                  // The status-poll threshold is parsed only when polling is on, so it can be
                  // absent otherwise. A non-numeric value throws into the outer catch before
                  // anything is saved.
                  intfObj.setFailureThreshold(Integer.parseInt(statusPollThreshold));
              } else {
                  intfObj.setStatusPollEnabled(false);
                }

              intfObj.setPollInterval(Integer.parseInt(pollInterval));
              // moID is assigned inline so the same id feeds both the template lookup and the
              // save. The cast below assumes the named object is an SnmpInterface.
              DataObject dataObj=IntfTemplatesDBUtil.getInstance().getInterfaceTemplateDOForInterface((moID=new Long(intfObj.getMoID())));
              APIDBUtil.getInstance().compareAndSaveInterfaceThreshold(intfObj.getName(),dataObj, ((SnmpInterface)intfObj).getParentNode(), moID,Long.valueOf(failureThreshold),pollInterval,request);
              // The object's new flags are written to topology only if parsing and the database
              // save above completed without an exception.
              tApi.updateObject(intfObj);

        }catch(Exception ex){
           OpManagerLogger.printErr(1, "Exception occured while updating threshold for interface: " + intfName, ex);
           ex.printStackTrace();
        }
  }
}
