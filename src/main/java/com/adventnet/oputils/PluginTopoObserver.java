/*
 * Turns topology notifications into discovered-subnet records: when an event's new managed object
 * is a Network, its IP address and netmask go to PluginUtil.addSubnetAsDiscovered. getInstance
 * builds one shared observer lazily, and the constructor registers it with the topology layer
 * before caching the TopoAPI handle. Any Exception raised while handling an event is printed, not
 * rethrown, so it does not reach the caller of update.
 */
package com.adventnet.oputils;

import com.adventnet.netutils.fw.plugin.PluginUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Network;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import javax.servlet.http.HttpServletRequest;

public class PluginTopoObserver implements TopoActionListener{
    private static PluginTopoObserver handle = null;
    private static TopoAPI topoAPI=null;

    /**
     * Synchronized so that concurrent first calls construct, and thus register, only one observer.
     */
    public synchronized static PluginTopoObserver getInstance() {
        if(handle == null) {
            handle = new PluginTopoObserver();
        }
        return handle;
    }
    
     private PluginTopoObserver() {
        NmsWrapperUtil.registerWithTopoAPI(this);
        if(topoAPI == null) {
            topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        }
    }

    /**
     * @see com.adventnet.nms.topodb.TopoActionListener#update(com.adventnet.nms.topodb.TopoNotificationEvent)
     */
    public void update(TopoNotificationEvent tne) {
       sendDeviceDetailsToOpUtils(tne);
    }
    
    /**
     * To send device details to opUtils server.
     * @param tne
     */
    private void sendDeviceDetailsToOpUtils(TopoNotificationEvent tne){
        try{
        	// Null events, events without a new managed object, and objects that are not a Network
        	// are all skipped without output.
        	if(tne!=null){
	        	ManagedObject managedObject = tne.getNewManagedObject();
	        	if(managedObject!=null && (managedObject instanceof Network)){
		        	// No request exists on this path, so null is passed for the HttpServletRequest
		        	// argument.
		        	new PluginUtil().addSubnetAsDiscovered(((Network)managedObject).getIpAddress(), ((Network)managedObject).getNetmask(), (HttpServletRequest)null);     
	        	}
        	}
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
