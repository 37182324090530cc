/*
 * Worker thread that drains a FIFO queue of alert notifications. sendNotification wraps a vector
 * of profile IDs and an alert into a queue entry. run takes entries from the head one at a time
 * and polls every 50 ms while the queue is empty. For each profile ID it fetches the filter action
 * from NotificationFilter by the ID's string form and passes it, with the alert, to
 * NotificationHandler.notifyNFAAlert.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.nms.alertdb.Alert;

import java.util.Vector;

public class NotificationFWAThread extends ITOMThread
{
    /**
     * Queue shared between callers of sendNotification and the run loop; entries are appended at
     * the end and removed from index 0.
     */
    Vector profileListOfAnAlert = new Vector();
    /**
     * Hold the entry currently being processed and are overwritten on each iteration.
     */
    Vector<Long> profilesList = null;
    Alert alert = null;
    NotificationHandler handler = null;
    NotificationFilter notifFilter = null;
    
    public NotificationFWAThread()
    {
        handler = NotificationHandler.getInstance();
        notifFilter = NotificationFilter.getInstance();
    }

    public void sendNotification(Vector profileIds, Alert alert) 
    {
    	NotificationFWAObject obj = new NotificationFWAObject();
    	obj.setAlert(alert);
    	obj.setProfileList(profileIds);
    	profileListOfAnAlert.addElement(obj);
    }
    
    @Override
    public void run() 
    {
        while (true) 
        {
            try 
            {
            		if(!profileListOfAnAlert.isEmpty())
            		{
            			NotificationFWAObject obj = (NotificationFWAObject) profileListOfAnAlert.elementAt(0);
            			profilesList = obj.getProfileList();
            			alert = obj.getAlert();
            			
            			profileListOfAnAlert.remove(0);
            			
            			// An entry with a null or empty ID list is dropped after its removal, and
            			// no notification is sent for it.
            			if(profilesList == null || profilesList.isEmpty()){
            				continue;
            			}
            			for(Long profileId:profilesList){
            				handler.notifyNFAAlert(profileId, notifFilter.getFilterAction(profileId+""), alert);
            			}
            		}
            		else{
            			try{Thread.sleep(50);}catch(Exception e){}
            		}
            } 
            catch (Exception ex) 
            {
                // The exception is printed and the loop goes on with the next entry.
                ex.printStackTrace();
            }
        }
    }
    class NotificationFWAObject{
    	Vector<Long>profileList = null;
    	Alert alert = null;
    	public void setAlert(Alert alert){
    		this.alert = alert;
    	}
    	public void setProfileList(Vector<Long>profileIds){
    		this.profileList = profileIds;
    	}
    	public Alert getAlert(){return alert;}
    	public Vector<Long> getProfileList(){return profileList;}
    }
}
