/*
 * Background thread that delivers queued alerts to notification profiles in arrival order.
 * sendNotification stores the alert and its vector of profile IDs as one entry at the tail of the
 * queue. run removes the head entry and, for each ID, calls NotificationHandler.notifyNFAAlert
 * with the alert and the filter action that NotificationFilter returns for the ID as a string.
 * When the queue is empty it sleeps 50 ms and checks again.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.nms.alertdb.Alert;

import java.util.Vector;

public class NotificationNFAThread extends ITOMThread
{
    /**
     * Entries are added by sendNotification and consumed from index 0 by run, so the order of
     * delivery is the order of arrival.
     */
    Vector profileListOfAnAlert = new Vector();
    /**
     * Fields for the entry in progress, replaced on each pass of the loop.
     */
    Vector<Long> profilesList = null;
    Alert alert = null;
    NotificationHandler handler = null;
    NotificationFilter notifFilter = null;
    
    public NotificationNFAThread()
    {
        handler = NotificationHandler.getInstance();
        notifFilter = NotificationFilter.getInstance();
    }

    public void sendNotification(Vector profileIds, Alert alert) 
    {
    	NotificationNFAObject obj = new NotificationNFAObject();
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
            			NotificationNFAObject obj = (NotificationNFAObject) profileListOfAnAlert.elementAt(0);
            			profilesList = obj.getProfileList();
            			alert = obj.getAlert();
            			profileListOfAnAlert.remove(0);
            			// An entry with no IDs is discarded without calling the handler.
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
                // Printing the exception and continuing keeps the loop alive for later entries.
                ex.printStackTrace();
            }
        }
    }
    class NotificationNFAObject{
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
