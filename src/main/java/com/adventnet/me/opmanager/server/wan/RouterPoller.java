/*
 * Category poller for SNMP routers that keeps the status and state of each router interface in the
 * topology database in line with its admin and operational status. The constructor looks up the
 * severity values and blocks until a TopoAPI is returned, so every method can rely on tApi. poll
 * splits the router's managed, status-polling-enabled interfaces into batches, each handed to a
 * RouterInterfaceStatusPoller. setActive and setManaged recompute interface status for matching
 * interfaces. handleAlarmClearOrDelete does the same for one interface named by an interface-down
 * alarm, capped by its threshold severities. For non-SNMP objects the first two defer to
 * DefaultCategoryPoller.
 */
package com.adventnet.me.opmanager.server.wan;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.DefaultCategoryPoller;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.DataCollectionConstants;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class RouterPoller extends DefaultCategoryPoller {   

    private TopoAPI tApi = null;
    /**
     * Severity values resolved once in the constructor, each by moving the iterator to clear and
     * stepping back a fixed number of places (2 for minor, 3 for major, 4 for critical).
     */
    private int clearSeverity;
    private int majorSeverity;
    private int minorSeverity;
    private int unmanagedSeverity;
    private int criticalSeverity;
    
    private static final int ADMINSEVERITY = 1;
    
    public RouterPoller()
    {
        SeverityIterator iter = SeverityInfo.getInstance().getIterator();
        iter.moveToClear();
        clearSeverity  = iter.getCurrent();
        // The iterator is reset to clear before each lookup so every offset is counted from clear
        // rather than from the previous result.
        iter.moveToClear(); 
        majorSeverity  = iter.getPrevious(3);
        iter.moveToClear();
        minorSeverity  = iter.getPrevious(2);
        iter.moveToClear(); 
        criticalSeverity  = iter.getPrevious(4);
        unmanagedSeverity = SeverityInfo.getInstance().getUnknown();
        // Wait until the topology API becomes available
        while(tApi == null) {
            tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            try {
                // Retries every 100 ms with no limit, ignoring interrupts, so construction does
                // not finish until the API is available.
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    /**
     * For SNMP, each interface matched by crit is checked out, given a status from its admin and
     * operational status, set to state 1 if that status is clear and 2 otherwise, and saved.
     */
    protected void setActive(Properties crit, boolean isSNMP){
        if(!isSNMP) {
            super.setActive(crit, isSNMP);
            return;
        }
        try {
            
            SnmpInterface intfObj = null;
            Vector names = tApi.getObjectNamesWithProps(crit);
            Iterator it = names.iterator();
            int status;
            while(it.hasNext()) {
                intfObj = (SnmpInterface) tApi.checkOut(((String)it.next()),DBServer.topodb.getLockTimeout());
                // Interfaces that cannot be checked out are skipped. Any exception, however, ends
                // the loop for all remaining names.
                if(intfObj == null) {
                    continue;
                }                
                OpManagerUtil util = OpManagerUtil.getInstance();
                status = util.getIntfStatus(intfObj.getIfAdminStatus(), intfObj.getIfOperStatus());
                intfObj.setStatus(status);
                if(status == clearSeverity) {
                    intfObj.setState(1);
                }
                else {
                    intfObj.setState(2);
                }
                tApi.updateObject(intfObj,false,true);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }//end of method

    /**
     * For an SNMP object, its unmanaged interfaces in prevState are made managed. Status and state
     * 2 are written only when the recomputed status is not clear. The parent is then passed to
     * super.setManaged, even if the interface lookup failed.
     */
    protected void setManaged(OpManagerObject opmObj, int prevState) {
        if(!opmObj.getIsSNMP()) {
            super.setManaged(opmObj, prevState);
            return;
        }
        Properties crit = new Properties();
        crit.setProperty("parentNode",opmObj.getName());
        crit.setProperty("managed","false");
        crit.setProperty("state", Integer.toString(prevState));
        crit.setProperty("classname","SnmpInterface");
        try {
            SnmpInterface intfObj = null;
            Vector names = tApi.getObjectNamesWithProps(crit);
            Iterator it = names.iterator();
            int status;
            while(it.hasNext()) {
                intfObj = (SnmpInterface) tApi.checkOut(((String)it.next()),DBServer.topodb.getLockTimeout());
                if(intfObj == null) {
                    continue;
                }
                try {                    
                    // A failure for one interface is printed and the loop moves on to the next.
                    DBServer.topodb.setManaged(intfObj,true);
                    OpManagerUtil util = OpManagerUtil.getInstance();
                    status = util.getIntfStatus(intfObj.getIfAdminStatus(), intfObj.getIfOperStatus());
                    if(status != clearSeverity) {
                        intfObj.setState(2);
                        intfObj.setStatus(status);
                        tApi.updateObject(intfObj,false,false);
                    }
                }catch (Exception te) { 
                    te.printStackTrace();
                }finally {
                    // The checkout lock is released whether or not the update above ran or threw.
                    tApi.unlock(intfObj);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        super.setManaged(opmObj, prevState);
    }//end of method
    
    /**
     * Poll
     *
     * @param empObj      <code>OpManagerObject</code>
     * @param pdata       <code>PolledData</code>
     * @param info        <code>CollectedInfo</code>
     * @param mpd         <code>MultiplePolledData</code>
     * @return Vector
     */
    public Vector poll(OpManagerObject empObj, PolledData pdata, CollectedInfo info, MultiplePolledData mpd) {
        // Runs only when NmsUtil.leeEnabled is false. It always returns null; the work is done by
        // the started pollers.
        if (NmsUtil.leeEnabled != true) {
            Vector interfaceObjects = getInterfaceObjects(empObj.getName());
            if(interfaceObjects == null || interfaceObjects.isEmpty())
                return null;
            
            // Batch size example, if maxOids were 4 and there were 10 interfaces: numOfRequests 2,
            // remSize 2, giving batches of 4, 4 and 2 numbered 1, 2 and 3.
            int maxOids = DataCollectionConstants.MAX_OIDS_IN_ONE_POLL/2;
            
            int size = interfaceObjects.size();            
            
            int numOfRequests = size / maxOids;
            
            int remSize = size % maxOids;
            int i=0,reqst=0;
            for(int j=0;j<numOfRequests;j++) {
                ArrayList interfaceList = new ArrayList(maxOids);
                // i counts from 0 to maxOids and is reset after each batch. remove(0) consumes the
                // Vector from the front, so each batch starts where the last one ended.
                for(;i<maxOids;i++) {
                    interfaceList.add(interfaceObjects.remove(0));
                }
                i=0;
                new RouterInterfaceStatusPoller(empObj,interfaceList,pdata, System.currentTimeMillis(), ++reqst).startDataPoll();
            }
            if(remSize > 0) {
                // Whatever is left after the full batches is copied into the last, smaller batch.
                ArrayList remainingIfcs = new ArrayList(interfaceObjects);
                interfaceObjects.clear();
                new RouterInterfaceStatusPoller(empObj,remainingIfcs,pdata, System.currentTimeMillis(), ++reqst).startDataPoll();
            }
        }
        return null;
    }//end of method
    
    /**
     * Returns null if the lookup throws, which poll treats as nothing to poll.
     */
    private Vector getInterfaceObjects(String routerName) {
        Properties matchCriteria = new Properties();
        matchCriteria.setProperty("parentNode",routerName);
        matchCriteria.setProperty("managed","true");
        //To check whether status polling is enabled for interface
        matchCriteria.put("statusPollEnabled", "true");
        Vector interfaceObjects = null;
        try{
            interfaceObjects = tApi.getObjects("SnmpInterface",matchCriteria);
            OpManagerLogger.printLog(4,"RouterPoller::getInterfaceObjects::Interface objects :"+interfaceObjects);
        }catch(Exception ex){
            OpManagerLogger.printErr(1,"Exception occured while getting the interface objects",ex);
        }
        return interfaceObjects;
    }
    
    public void handleAlarmClearOrDelete(OpManagerObject empObj, Alert alert, PolledData pdata) {
        try {
            
            Properties alertProps = alert.getProperties();
            String alCode         = alertProps.getProperty("ALARMCODE");
            String entityStr      = alertProps.getProperty("entity");
            SnmpInterface  intfObject = null;
            // Only alarm codes starting with "IF_" and containing "_DOWN_" change the status.
            if(alCode.startsWith("IF_") && alCode.indexOf("_DOWN_")!=-1)
            {
                
                // The interface ID is the text after the last underscore; an entity ending "_15"
                // gives 15. A non-numeric suffix throws in new Long and is caught by the outer
                // handler.
                String intfId = entityStr.substring(entityStr.lastIndexOf("_") + 1);
                String moName = MODBUtil.getInstance().getMONameForId(new Long(intfId));
                Criteria cr=new Criteria(new Column("IntfThresholdSeverity", "ID"),new Long(intfId),QueryConstants.EQUAL);
                DataObject dobj=DataAccess.get("IntfThresholdSeverity",cr);
                // With no threshold row, getRow returns null and the next line throws, so the
                // status is left unchanged.
                Row rw=dobj.getRow("IntfThresholdSeverity");
                int threshseverity=((Integer)rw.get("UTILTHSEVERITY")).intValue();
                int errthSeverity=((Integer)rw.get("ERRTHSEVERITY")).intValue();
                threshseverity=Math.min(threshseverity,errthSeverity);
                // Takes the smallest of the utilisation, error and discard threshold severities.
                threshseverity=Math.min(threshseverity,((Integer)rw.get("DISCTHSEVERITY")).intValue());
                try {
                    if(moName != null) {
                        intfObject = (SnmpInterface) tApi.checkOut(moName,DBServer.topodb.getLockTimeout());
                   }
                }catch(Exception ex){ ex.printStackTrace();}
                if(intfObject == null) {
                    // Returns without an update if there is no MO name or the checkout fails.
                    return;
                }
                OpManagerUtil util = OpManagerUtil.getInstance();
                int status = util.getIntfStatus(intfObject.getIfAdminStatus(), intfObject.getIfOperStatus());
                // Example: interface status 5 and thresholds 3, 4 and 2 give min 2, so status 2 is
                // stored.
                status = Math.min(status,threshseverity);
                intfObject.setStatus(status);
                
            }
            tApi.updateObject(intfObject,false,true);
        }catch (Exception e) {
            e.printStackTrace();
        }
      }//end of method   
    
    /**
     * No setup is needed for this category; the method does nothing.
     */
    public void initialize(String category) {       
    }
    
}
