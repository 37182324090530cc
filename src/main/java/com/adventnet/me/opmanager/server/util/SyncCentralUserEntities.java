/*
 * A probe-side singleton that fetches user entity data from the central server through
 * NOCServerCommAPI under module id 27. The constructor registers this listener for that id.
 * requestCentralDO builds and sends a request document, then sleeps in one-second steps until
 * dataPopulated is set. setRequest is the callback that passes the reply to UserScopeSyncUtil as
 * an "ADD" and sets the flag whether processing succeeded or failed. shutDown deregisters the
 * listener and clears the singleton, so the next getInstance registers again.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SyncCentralUserEntities implements ModuleListener{

    private static SyncCentralUserEntities syncInstance = null;
    /**
     * This class only ever sets the flag to true. Once a reply has arrived, later requestCentralDO
     * calls on the same instance return right after sending.
     */
    private boolean dataPopulated = false;
    
    private SyncCentralUserEntities()
    {
        registerForResponse();
    }
    
    public static synchronized SyncCentralUserEntities getInstance()
    {
        if (syncInstance==null) {
            syncInstance = new SyncCentralUserEntities();
        }
        return syncInstance;
    }
    
    private void registerForResponse() {
        try
        {
            // A registration failure is only printed. The instance is still returned but has no
            // listener registered.
            NOCServerCommAPI.getInstance().registerForNotification(27, this);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void setRequest(DataObject dataObject) {
        try
        {
            
            OpManagerLogger.DISTOUT.log("User Entities data received from Central", 3);
            UserScopeSyncUtil.getInstance().addOrUpdateUserEntity("ADD", dataObject);
            // Set once the response has been handled; requestCentralDO waits on this flag.
            dataPopulated = true;
            OpManagerLogger.DISTOUT.log("User Entities populated in Probe", 3);
            
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // The flag is also set on failure, so a caller waiting in requestCentralDO is released
            // even when processing the reply threw.
            dataPopulated = true;
        }
        
    }

    public void requestCentralDO(boolean isNewProbe) {
        
        try
        {
            OpManagerLogger.DISTOUT.log("Get User Entities request initiated from Probe ::: "+isNewProbe, 3);
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("UserEntityGetRequest");
            // The root element carries the probe's region id, and the single child element carries
            // the request flags.
            root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
            doc.appendChild(root);
            Element request = doc.createElement("Element");
            request.setAttribute("UserEntityGetRequest", "true");
            request.setAttribute("isNewProbe",String.valueOf(isNewProbe));
            request.setAttribute("warmstart", "false");
            // The notification type repeats module id 27, matching the id used for registration,
            // sending and getModuleID.
            request.setAttribute("notificationType", String.valueOf(27));
            root.appendChild(request);
            DataObject dataObject = DataObjectUtil.getDataObject(root);
            // If the send with the final argument 0 fails, one retry is made with 1; if that also
            // fails, no response is awaited.
            boolean sendStatus = NOCServerCommAPI.getInstance().sendData(dataObject, 27, 0);
            if (!sendStatus) {
                sendStatus = NOCServerCommAPI.getInstance().sendData(dataObject, 27, 1);
            }
            if (!sendStatus) {
                OpManagerLogger.DISTOUT.log("Get User Entities request could not be sent to Central", 3);
                return;
            }
            OpManagerLogger.DISTOUT.log("Get User Entities request sent to Central", 3);
            // block until the response from Central has been processed in setRequest
            while(!this.dataPopulated)
            {
                try
                {
                    // An interrupt is swallowed and the loop continues, so only dataPopulated ends
                    // the wait.
                    Thread.sleep(1000);
                }
                catch(InterruptedException ex){}
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }




    /**
     * This must stay equal to the id passed to registerForNotification and deRegister.
     */
    public int getModuleID() {
          return 27;
    }

    public void shutDown() {
        NOCServerCommAPI.getInstance().deRegister(27);
        // Clearing the field lets a later getInstance build a fresh instance, which starts with
        // dataPopulated false and registers for id 27 again.
        syncInstance = null;
    }





}
