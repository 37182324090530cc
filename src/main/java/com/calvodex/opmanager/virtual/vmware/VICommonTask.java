/*
 * Runs host and datastore actions on VMware entities through the vim25 VimPortType web service:
 * refreshing the datastores linked to a device, and reconnecting or disconnecting a host. Each
 * public action maps the entity's name to its vCenter managed-object name with
 * VMwareUtil.getVcenterMONameForEntity, gets the service port for that name and builds
 * ManagedObjectReferences from stored mor ids. It then passes the name to
 * VirtualizationUtil.checkAndClearVMwareSessionFromCache in a finally block. The host actions
 * first read runtime.connectionState through getHostProperties and start a server task only when
 * that state allows it. Failures reach callers as VICommonTaskException with a localized message
 * from NmsUtil.GetString.
 */
package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VICommonTask {
          
    /**
     * Each map in datastore is read for ENTITY_REFID, the datastore mor id, and ENTITY_NAME, which
     * is used only in log text; maps without ENTITY_REFID are skipped. Any exception inside the
     * outer try is logged and replaced by one carrying the refreshdatastore.error message,
     * including the VICommonTaskException thrown when no service port exists. A null list throws
     * inside the try and ends the same way.
     */
    public void refreshDatastores(String moName, List<Map> datastore) throws VICommonTaskException, Exception {
        Map<String, String> finalResponse = new HashMap();
         String targetMOName = null;
        try {
            // An empty list returns before the vCenter lookup, so targetMOName stays null and the
            // finally block leaves the session cache alone.
            if (datastore.isEmpty()) {
                VirtualLogger.printLog(1, "[vimonitor.info] Task refreshDatastore : Datastores not associated for the device : " + moName);
                return;
            }
            targetMOName = VMwareUtil.getVcenterMONameForEntity(moName);
            VimPortType service = VMwareAPIUtil.getVimServicePortType(targetMOName);
            if(service == null) {
                throw new VICommonTaskException(NmsUtil.GetString("webclient.vimonitor.credential.remoteerr"));
            }
            // The agent version is read once and reused to pick the refresh call for every
            // datastore.
            String version = VMwareAPIUtil.getAgentVersion(targetMOName);
            for(Map<String, String> dsDetails: datastore){
                String dsMorId = dsDetails.get("ENTITY_REFID");
                String dsName = dsDetails.get("ENTITY_NAME");
                if(dsMorId != null){
                    ManagedObjectReference entityRef = new ManagedObjectReference();              
                    entityRef.setType("Datastore");
                    entityRef.setVal(dsMorId);
                    try{
                        // Agents whose version, as converted by VMwareUtil.getVersionAsLong, is
                        // below 4000000000 get refreshDatastore; all others get
                        // refreshDatastoreStorageInfo.
                        if(VMwareUtil.getVersionAsLong(version) < 4000000000L) {
                            service.refreshDatastore(entityRef);
                        }
                        else {
                            service.refreshDatastoreStorageInfo(entityRef);
                        }
                        VirtualLogger.printLog(1, "[vimonitor.info] Task refreshDatastore : Refreshed for the datastore: " + dsName + " : mor id : "+ dsMorId);
                    }
                    catch(Exception exp) {
                        // A failure on one datastore is only logged, so the loop goes on with the
                        // rest and the method can still return normally.
                        VirtualLogger.printErr(1, "[vimonitor.info] Task refreshDatastore : Failed Refresh datastore task for : " + dsName + " : mor id : "+ dsMorId, exp);
                    }
                }
            }
        } catch (Exception ex) {
            VirtualLogger.printErr(1, "[vimonitor.exception] Error on refreshing datastores of the host : " + moName, ex);
            throw new VICommonTaskException(NmsUtil.GetString("webclient.vimonitor.task.refreshdatastore.error"));
        } finally{
            // The name is still null when resolving it threw, and the session cache is cleared
            // only for a resolved name.
            if(targetMOName != null){
                VirtualizationUtil.checkAndClearVMwareSessionFromCache(targetMOName); 
            }
        }   
    }
    
    /**
     * Fetches the named properties of one managed object with a single retrieveProperties call on
     * the session's PropertyCollector and returns their values in the order of properties; a path
     * the server does not return leaves null in its slot. Example: {"runtime.connectionState"}
     * gives a one-element array whose slot 0 holds the host's HostSystemConnectionState, or null.
     */
    public Object[] getHostProperties(VimPortType service, ServiceContent sContent, ManagedObjectReference moRef, String[] properties) throws RuntimeFault, RemoteException
    {
        // To get the results back, we need to create a PropertySpec
        PropertySpec pSpec = new PropertySpec();
        // The spec type is copied from the reference so the paths are read against the object's
        // own type.
        pSpec.setType(moRef.getType());
        pSpec.setPathSet(properties);

        // We also create an ObjectSpec and add MOREF that we've already got
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);

        // And a PropertyFilterSpec
        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.setPropSet(new PropertySpec[] { pSpec });
        pfSpec.setObjectSet(new ObjectSpec[] { oSpec });

        // We then retrieve the properties
        ObjectContent[] ocs = service.retrieveProperties(sContent.getPropertyCollector(), new PropertyFilterSpec[] { pfSpec });

        // We prepare a return object
        Object[] ret = new Object[properties.length];

        // We iterate through results and populate the returned object
        if (ocs != null)
        {
            for (int i = 0; i < ocs.length; i++)
            {
                ObjectContent oc = ocs[i];

                // Determine properties that have already been retrieved
                DynamicProperty[] dps = oc.getPropSet();
                if (dps != null)
                {
                    for (int j = 0; j < dps.length; j++)
                    {
                        DynamicProperty dp = dps[j];
                        // Each returned property is matched against every requested path, so a
                        // path listed twice fills both slots.
                        for (int p = 0; p < ret.length; p++)
                        {
                            if (properties[p].equals(dp.getName()))
                            {
                                ret[p] = dp.getVal();
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }    
    
    
     /**
      * Starts reconnectHost_Task only when the host reports disconnected; in any other state,
      * including a null state, it logs success without calling the server. The returned task is
      * not awaited, so success means only that the request was accepted. A null mor id returns
      * silently before the try, so the session cache is not cleared on that path.
      */
     public void connectHost(String moName, int operation) throws Exception 
     {
          String targetMOName = VMwareUtil.getVcenterMONameForEntity(moName);
          VimPortType service = VMwareAPIUtil.getVimServicePortType(targetMOName);
         if (service != null){            
            ServiceContent sContent = VMwareSessionHandler.getInstance().getServiceContent(targetMOName);
            String morId = VMwareUtil.getEntityRefMorId(moName);
            if(morId == null){
                return;
            }
            ManagedObjectReference moRef = new ManagedObjectReference();
            moRef.setType("HostSystem");
            moRef.setVal(morId);
            String[] properties = {"runtime.connectionState"};
            // Slot 0 matches the only requested path; a missing property yields null, which equals
            // no constant, so no task is started.
            HostSystemConnectionState connectionState = (HostSystemConnectionState) getHostProperties(service, sContent, moRef, properties)[0];
            try{
                if(connectionState == HostSystemConnectionState.disconnected){                
                    service.reconnectHost_Task(moRef, null, null);
                }
                VirtualLogger.printLog(1, "[vimonitor.exception] reconnectHost_Task of the host : " + moName +  " is successful" );
            }
            catch (Exception ex){
                VirtualLogger.printErr(1, "[vimonitor.exception] Error on reconnectHost_Task of the host : " + moName,ex);
                throw new VICommonTaskException(NmsUtil.GetString("webclient.hosttask.con.failed"));
                    
            }
            finally{
                if(targetMOName != null){
                    VirtualizationUtil.checkAndClearVMwareSessionFromCache(targetMOName); 
                }
            }
         } else {
            throw new VICommonTaskException(NmsUtil.GetString("webclient.vimonitor.credential.remoteerr"));
         }
     }
     
     
     /**
      * Works like connectHost. disconnectHost_Task starts only when the state is connected, and
      * the task is not awaited. A null mor id returns without touching the session cache, and a
      * missing service raises the remoteerr message.
      */
     public void disConnectHost(String moName, int operation) throws Exception 
     {
          String targetMOName = VMwareUtil.getVcenterMONameForEntity(moName);
          VimPortType service = VMwareAPIUtil.getVimServicePortType(targetMOName);
         if (service != null){            
            ServiceContent sContent = VMwareSessionHandler.getInstance().getServiceContent(targetMOName);
            String morId = VMwareUtil.getEntityRefMorId(moName);
            if(morId == null){
                return;
            }
            ManagedObjectReference moRef = new ManagedObjectReference();
            moRef.setType("HostSystem");
            moRef.setVal(morId);
            String[] properties = {"runtime.connectionState"};
            HostSystemConnectionState connectionState = (HostSystemConnectionState) getHostProperties(service, sContent, moRef, properties)[0];
            try{
                if(connectionState == HostSystemConnectionState.connected){                
                    service.disconnectHost_Task(moRef);
                }
                VirtualLogger.printLog(1, "[vimonitor.exception] disconnectHost_Task of the host : " + moName +  " is successful" );
            }
            catch (Exception ex){
                VirtualLogger.printErr(1, "[vimonitor.exception] Error on disconnectHost_Task of the host : " + moName,ex);
                throw new VICommonTaskException(NmsUtil.GetString("webclient.hosttask.discon.failed"));
                    
            }
            finally{
                if(targetMOName != null){
                    VirtualizationUtil.checkAndClearVMwareSessionFromCache(targetMOName); 
                }
            }
         } else {
            throw new VICommonTaskException(NmsUtil.GetString("webclient.vimonitor.credential.remoteerr"));
         }
     }
     
    /**
     * Non-static inner class, so each instance needs an enclosing VICommonTask; the methods here
     * create it through their own instance.
     */
    public class VICommonTaskException extends Exception{
        public VICommonTaskException(String message, Throwable cause){
            super(message, cause);
        }
        public VICommonTaskException(String message){
            super(message);
        }
       public VICommonTaskException(Throwable cause){
            super(cause);
        }
    }    
}
