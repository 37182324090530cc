/*
 * Listens to topology events and queues newly added servers and domain controllers. A background
 * thread then runs inventory collection followed by service discovery for each queued device. The
 * topology callback and the worker thread share the discoveredResources vector, whose entries are
 * two-element vectors of event type and device. Property and discovery updates are handled inline:
 * agent devices get an agent update, and other devices have their object type refreshed.
 */
package com.adventnet.me.opmanager.application.discovery;

import com.adventnet.me.opmanager.discovery.InventoryCollection;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.topodb.TopoObserver;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.rmi.RemoteException;
import java.util.Vector;

public class ApplnDiscoveryFilter extends Thread 
                      implements TopoObserver{

    /**
     * Queue shared between update(), which appends, and run(), which removes; each entry holds the
     * event type at index 0 and the device at index 1.
     */
    Vector discoveredResources = null;
    
    public ApplnDiscoveryFilter(){
        discoveredResources = new Vector();
    }
               
    public static ApplnDiscoveryFilter handle = null;
                           
    /**
     * Only this path calls initialize(), which registers the observer and starts the thread; the
     * public constructor alone does neither.
     */
    synchronized public static ApplnDiscoveryFilter getInstance(){
        if(handle == null) {
            handle = new ApplnDiscoveryFilter();
            handle.initialize();
        }
        return handle;
    }
      
    public void initialize(){
        NmsWrapperUtil.registerWithTopoAPI(this);
        start();         
    }
	
    public void run() {
        
        while (true) { 
                   
            
            // Works on a snapshot so update() can keep appending during the pass; entries added
            // meanwhile are picked up on the next pass.
            Vector discCopy = (Vector) discoveredResources.clone();
            for(int i = 0; i < discCopy.size(); i++){
                Vector tempVect = (Vector) discCopy.elementAt(i);
                discoveredResources.removeElement(tempVect);
                String type = (String)tempVect.elementAt(0);                

                TopoObject obj = (TopoObject)tempVect.elementAt(1);
                // Inventory collection runs before service discovery for each device, and both run
                // on this one thread, device after device.
                InventoryCollection.getInstance().performInventoryCollection(type, obj);  
                                                                          
                ApplnDiscovery.getInstance().performApplnDiscovery(type, obj);                                          
            }
            
            // Once the queue is empty, the thread checks it every 200 ms rather than waiting on a
            // signal.
            while(discoveredResources.size() == 0){
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }             

        
    }
	    	
    public void update(String type, String name) throws RemoteException{
    	//ignore
    }
            
    public void update(String type, ManagedObject obj) throws RemoteException{
        
        // Only Added events for OpManagerObject instances reach this point; the category check
        // below narrows queuing to servers and domain controllers outside VMManager Plus.
        if ((type.equals("Added")|| type.equals("SpeedyDiscovery_Added")) && obj instanceof OpManagerObject) {        
            OpManagerObject opmObj = (OpManagerObject) obj;
             //Application Discovery is skipped for VMManager Plus.
            if ((opmObj.getCategory().equals("Server") || opmObj.getCategory().equals("DomainController")) && !NmsUtil.isVMManagerPlus) {                                             
                OpManagerLogger.printLog(4,"Application Discovery: Scheduling Application Discovery for -- " + opmObj);
                Vector tempVect = new Vector(2);
                tempVect.addElement(type);
                tempVect.addElement(opmObj);                       
                discoveredResources.addElement(tempVect);
            }
            // MON-AGENT devices notify the agent layer with false on add, whether or not they were
            // queued above.
            if(opmObj.getAgentType().equals("MON-AGENT"))
            {
            	AgentUtil.postAgentDiscUpdater(obj.getUserProperty("agentKey"), obj.getMoID(),Boolean.FALSE);
            }
        }
        if(type.equalsIgnoreCase("Property Update") || type.equalsIgnoreCase("Discover Update")){
        	   String moType =obj.getType();
        	   try{
        	   if(obj instanceof OpManagerObject)
               {
            	   OpManagerObject opmObj = (OpManagerObject) obj;
               // An agent device carrying DISCOVER_AgentExistDevice has that value parsed as a
               // boolean (true only for true, ignoring case) and returns before the object-type
               // refresh.
               if(opmObj.getAgentType().equals("MON-AGENT") && obj.getUserProperty("DISCOVER_AgentExistDevice")!=null)
               {
            	   AgentUtil.postAgentDiscUpdater(obj.getUserProperty("agentKey"), obj.getMoID(),Boolean.parseBoolean(obj.getUserProperty("DISCOVER_AgentExistDevice")));
            	   return;
               }
               }
        	   }catch(Exception ex){
        		   ex.printStackTrace();
        		   
        	   }
            // Reached for non-agent objects and whenever the agent check throws.
            HostResourceAPI.getInstance().updateObjectType(obj.getName(),moType);
       }
    }

}
