/*
 * Requests the user-management data set from the central server and applies the reply to the local
 * database. A single shared instance registers for module 3010 notifications when it is first
 * built. populateDOFromCS sends an XML request tagged with the region ID and, by default, polls
 * once a second until setRequest records a true result from the database update. shutDown removes
 * the registration and clears the instance, so the next getInstance call builds and registers a
 * new one.
 */
package com.adventnet.me.itom.framework.usermgmnt;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DownloadUserMgmntDOAtStartup implements ModuleListener {
    private static DownloadUserMgmntDOAtStartup instance = null;
    public static final int USER_DO_MODULE = 3010;
    /**
     * Starts false and is only ever set by setRequest; nothing in this class resets it, so after
     * one true result later waits return at once.
     */
    private boolean dataPopulated = false;

    private DownloadUserMgmntDOAtStartup() {
        // Registration happens in the constructor, so the listener is in place before any request
        // can be sent; a registration failure is only printed, and the object is still created and
        // returned.
        registerForResponse();
    }

    public static synchronized DownloadUserMgmntDOAtStartup getInstance() {
        if (instance == null) {
            instance = new DownloadUserMgmntDOAtStartup();
        }
        return instance;
    }

    private void registerForResponse() {
        try {
            NOCServerCommAPI.getInstance().registerForNotification(USER_DO_MODULE, this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setRequest(DataObject dataObject) {
        OpManagerLogger.DISTOUT.log("Dump data received from Central for userManagement DO",3);
        // The reply's payload is cast to a map and passed whole to the util; the boolean it
        // returns becomes the flag that ends the wait loop below.
        HashMap<String, Object> reqMap = (HashMap<String, Object>) dataObject.getObjectData();
        dataPopulated = DownloadUserMgmntDOUtil.getInstance().updateDBWithDownloadedData(reqMap);
    }

    public void populateDOFromCS(){
        populateDOFromCS(true);
    }

    public void populateDOFromCS(boolean waitForCentralData) {
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("UserDODownloadRequest");
        root.setAttribute("regionID", NOCServerCommAPI.getInstance().getRegionID());
        doc.appendChild(root);

        Element request = doc.createElement("Element");
        request.setAttribute("UserDODownloadRequest", "true");
        request.setAttribute("warmstart", "false");
        request.setAttribute("notificationType", String.valueOf(USER_DO_MODULE));

        root.appendChild(request);

        DataObject dataObject = (DataObjectUtil.getDataObject(root));
        NOCServerCommAPI.getInstance().sendData(dataObject, USER_DO_MODULE, 0);
        OpManagerLogger.DISTOUT.log("Dump data requested to Central for userManagement DO",3);

        // When waiting is requested and no reply ever yields true, this loop does not end;
        // interrupts are swallowed and the loop carries on. Passing false returns right after the
        // request is sent.
        while (!dataPopulated && waitForCentralData) {
            OpManagerLogger.DISTOUT.log("Waiting to process userManagement DO",3);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
        }
    }

    public static DataObject getDataForProbe(String regionID){
        return DownloadUserMgmntDOUtil.getInstance().getDataForProbe(regionID);
    }

    @Override
    public int getModuleID() {
        return USER_DO_MODULE;
    }

    @Override
    public void shutDown() {
        NOCServerCommAPI.getInstance().deRegister(USER_DO_MODULE);
        // Clearing the instance lets a later getInstance build a new object, whose constructor
        // registers for the module again.
        instance = null;
    }

}
