/*
 * Runs power and snapshot operations on one virtual machine through the vim25 VimPortType web
 * service and waits for any resulting server task to finish. doPowerOps resolves the vCenter name
 * and VM mor id. performTask then reads runtime.powerState through getProperties, rejects
 * operations that do not fit that state and starts the matching call. When the call returns a task
 * reference, waitForTask watches the task through a PropertyCollector filter in waitForValues,
 * which folds each change into value arrays with updateValues until info.state becomes success or
 * error. Server faults and rejected states reach callers as VIPowerOpsException with a localized
 * message.
 */
package com.calvodex.opmanager.virtual.vmware;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.poll.VMwareSessionHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.InvalidPowerState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualMachinePowerState;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Date;

public class VIPowerOps {

    /**
     * Operation codes passed as operation to doPowerOps and switched on in performTask and
     * getInvalidStateMessage; a code with no case there, such as 7, starts no call and returns
     * normally.
     */
    public static final int VM_POWEROFF = 0;
    public static final int VM_POWERON = 1;
    public static final int VM_SUSPEND = 2;
    public static final int VM_RESET = 3;
    public static final int VM_SHUTDOWN_GUEST = 4;
    public static final int VM_REBOOT_GUEST = 5;
    public static final int VM_STANDBY_GUEST = 6;
    public static final int VM_SNAPSHOT = 11;

    /**
     * InvalidPowerState, NoPermission, ToolsUnavailable and other RemoteException faults are
     * translated here; a VIPowerOpsException raised inside, such as a rejected state from
     * performTask, passes through unchanged. Each specific fault is matched before the general
     * RemoteException handler, so it keeps its own message. Once the vCenter name has been
     * resolved, its session is cleared on every exit.
     */
    public void doPowerOps(String moName, int operation) throws VIPowerOpsException {
        String targetMOName = null;
        try {
            targetMOName = VMwareUtil.getVcenterMONameForEntity(moName);
            VimPortType service = VMwareAPIUtil.getVimServicePortType(targetMOName);
            if (service != null) {
                ServiceContent sContent = VMwareSessionHandler.getInstance().getServiceContent(targetMOName);
                String morId = VMwareUtil.getEntityRefMorId(moName);
                // A VM without a stored mor id is skipped silently, with no error for the caller.
                if (morId == null) {
                    return;
                }
                ManagedObjectReference entityRef = new ManagedObjectReference();
                entityRef.setType("VirtualMachine");
                entityRef.setVal(morId);
                performTask(service, sContent, entityRef, operation);
            } else {
                throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.credential.remoteerr"));
            }
        } catch (InvalidPowerState ips) {
            throw new VIPowerOpsException(getInvalidStateMessage(operation));
        } catch (NoPermission np) {
            throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.noprivilege"));
        } catch (ToolsUnavailable tu) {
            tu.printStackTrace();
            // The message is formatted with the entity name moName.
            throw new VIPowerOpsException(MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.powerops.toolsnotinstalled"), moName));
        } catch (RemoteException ex) {
            ex.printStackTrace();
            throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.connectionfailed"));
        } finally {
            if (targetMOName != null) {
                VirtualizationUtil.checkAndClearVMwareSessionFromCache(targetMOName);
            }
        }
    }

    /**
     * Returns null when the server omits runtime.powerState; performTask then matches no state
     * check and starts the operation anyway.
     */
    private VirtualMachinePowerState getPowerState(VimPortType service, ServiceContent sContent, ManagedObjectReference moRef) throws RemoteException{
        return (VirtualMachinePowerState) getProperties(service, sContent, moRef,new String[] {"runtime.powerState"})[0];
    }

    private VimPortType getVimService(String deviceName) throws VIPowerOpsException {
        try {
            return VMwareAPIUtil.getVimServicePortType(deviceName);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.connectionfailed"));
        }
    }

    /**
     * Maps an operation to its "already in that state" message; VM_SNAPSHOT and unknown codes get
     * an empty string.
     */
    private String getInvalidStateMessage(int operation) {
        switch (operation) {
            case VM_POWERON:
                return NmsUtil.GetString("webclient.vimonitor.powerops.alreadypoweredon");
            case VM_POWEROFF:
                return NmsUtil.GetString("webclient.vimonitor.powerops.alreadypoweredoff");
            case VM_STANDBY_GUEST:
                return NmsUtil.GetString("webclient.vimonitor.powerops.alreadyinstandby");
            case VM_SUSPEND:
                return NmsUtil.GetString("webclient.vimonitor.powerops.alreadysuspended");
            case VM_RESET:
                return NmsUtil.GetString("webclient.vimonitor.powerops.alreadyinreset");
            case VM_SHUTDOWN_GUEST:
                return NmsUtil.GetString("webclient.vimonitor.powerops.alreadyinshutdown");
            case VM_REBOOT_GUEST:
                return NmsUtil.GetString("webclient.vimonitor.powerops.alreadyinreboot");
            default:
                return "";
        }
    }

    /**
     * The power state is read once before the switch, for every operation including snapshot, and
     * each case compares against it before calling the server. Example: VM_POWEROFF on a suspended
     * VM throws the invalidstate.suspended message and sends nothing. Only calls that return a
     * task set mor; shutdownGuest, rebootGuest and standbyGuest return none, so they finish as
     * soon as the request is sent.
     */
    private void performTask(VimPortType service, ServiceContent sContent, ManagedObjectReference entityRef, int operation) throws RemoteException, VIPowerOpsException {
        ManagedObjectReference mor = null;
        VirtualMachinePowerState powerState = getPowerState(service, sContent, entityRef);

        switch (operation) {
            case VM_POWEROFF:
                if(powerState == VirtualMachinePowerState.poweredOff)
                {
                    throw new VIPowerOpsException(getInvalidStateMessage(operation));
                }
                if(powerState == VirtualMachinePowerState.suspended)
                {
                    throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.invalidstate.suspended"));
                }
                mor= service.powerOffVM_Task(entityRef);
            break;
            case VM_POWERON:
                if(powerState == VirtualMachinePowerState.poweredOn)
                {
                    throw new VIPowerOpsException(getInvalidStateMessage(operation));
                }
                mor= service.powerOnVM_Task(entityRef, null);
            break;

            case VM_SUSPEND:
                if(powerState == VirtualMachinePowerState.suspended)
                {
                    throw new VIPowerOpsException(getInvalidStateMessage(operation));
                }
                if(powerState == VirtualMachinePowerState.poweredOff)
                {
                    throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.invalidstate.poweredoff"));
                }
                mor = service.suspendVM_Task(entityRef);
            break;
            case VM_RESET:
                // Reset and reboot reject both suspended and poweredOff; the current state is
                // passed as the MessageFormat argument for the invalidstate text.
                if(powerState == VirtualMachinePowerState.suspended || (powerState == VirtualMachinePowerState.poweredOff))
                {
                    throw new VIPowerOpsException(MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.powerops.invalidstate"),powerState));
                }
                mor = service.resetVM_Task(entityRef);
            break;

            case VM_SHUTDOWN_GUEST:
                if(powerState == VirtualMachinePowerState.poweredOff)
                {
                    throw new VIPowerOpsException(getInvalidStateMessage(operation));
                }
                if(powerState == VirtualMachinePowerState.suspended)
                {
                    throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.invalidstate.suspended"));
                }
                service.shutdownGuest(entityRef);
            break;
            case VM_REBOOT_GUEST:
                if(powerState == VirtualMachinePowerState.suspended || (powerState == VirtualMachinePowerState.poweredOff))
                {
                    throw new VIPowerOpsException(MessageFormat.format(NmsUtil.GetString("webclient.vimonitor.powerops.invalidstate"),powerState));
                }
                service.rebootGuest(entityRef);
            break;

            case VM_STANDBY_GUEST:
                // Standby has no local state check, so an unsuitable state surfaces as a server
                // fault handled in doPowerOps.
                service.standbyGuest(entityRef);
            break;
            case VM_SNAPSHOT:
                VMwareDBUtil.getInstance();
                String entityName = VMwareDBUtil.getEntityNameFromRefId(entityRef.getVal());
                // The snapshot name is the VM's stored entity name, a space and the current
                // Date.toString(), so snapshots taken in different seconds get different names.
                String snapshotName = entityName+ " "+ new Date().toString();
                String description = "Snapshot of "+entityName+" taken through OpManager";
                try{
                    // In the vim25 createSnapshot_Task signature the two flags are memory and
                    // quiesce: the VM memory is not included and the guest file system is asked to
                    // quiesce.
                    mor= service.createSnapshot_Task(entityRef, snapshotName,description, false, true);
                }
                catch (InvalidName ex){
                  throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.snapshot.invalidname"));
                }
                catch (InvalidPowerState ex){
                   throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.snapshot.invalidstate"));
                }
                catch (NotSupported ex){
                   throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.snapshot.notsupported"));
                }
                catch (TaskInProgress ex){
                   throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.snapshot.busy"));
                }
                catch (NoPermission ex){
                   throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.noprivilege"));
                }
                catch (Exception ex){
                   throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.snapshot.failure"));
                }
            break;
        }
        // Only operations that produced a task reference are waited on.
        if (mor != null) {
            waitForTask(service, sContent, mor, entityRef);
        }        
    }

    /**
     * Same lookup as getHostProperties in VICommonTask: one retrieveProperties call whose values
     * come back in the order of properties, with null for any path the server omits.
     */
    private Object[] getProperties(VimPortType service, ServiceContent sContent, ManagedObjectReference moRef,String[] properties) throws RuntimeFault, RemoteException {
        // To get the results back, we need to create a PropertySpec
        PropertySpec pSpec = new PropertySpec();
        pSpec.setType(moRef.getType());
        pSpec.setPathSet(properties);

        // We also create an ObjectSpec and add MOREF that we've already got
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(moRef);

        // And a PropertyFilterSpec
        PropertyFilterSpec pfSpec = new PropertyFilterSpec();
        pfSpec.setPropSet(new PropertySpec[]{pSpec});
        pfSpec.setObjectSet(new ObjectSpec[]{oSpec});

        // We then retrieve the properties
        ObjectContent[] ocs = service.retrieveProperties(sContent.getPropertyCollector(),  new PropertyFilterSpec[]{pfSpec});

        // We prepare a return object
        Object[] ret = new Object[properties.length];

        // We iterate through results and populate the returned object
        if (ocs != null) {
            for (int i = 0; i < ocs.length; i++) {
                ObjectContent oc = ocs[i];

                // Determine properties that have already been retrieved
                DynamicProperty[] dps = oc.getPropSet();
                if (dps != null) {
                    for (int j = 0; j < dps.length; j++) {
                        DynamicProperty dp = dps[j];
                        // A returned property fills every slot whose requested path equals its
                        // name.
                        for (int p = 0; p < ret.length; p++) {
                            if (properties[p].equals(dp.getName())) {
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
     * Watches info.state and info.error but ends only on the "state" end property, once it equals
     * success or error. results[0] is the info.state value, because waitForValues returns values
     * in the order of propertyNames. Example: a task ending in TaskInfoState.error gives
     * results[0] equal to error, not success, so operationfailed is thrown; info.error is fetched
     * but not read here.
     */
    private void waitForTask(VimPortType service, ServiceContent sContent, ManagedObjectReference mor, ManagedObjectReference entityRef) throws RemoteException, VIPowerOpsException {
        Object[] results = waitForValues(mor, entityRef, service, sContent, new String[]{"info.state", "info.error"},new String[]{"state"}, new Object[][]{new Object[] { TaskInfoState.success,TaskInfoState.error }});
        if (!results[0].equals(TaskInfoState.success)){
            throw new VIPowerOpsException(NmsUtil.GetString("webclient.vimonitor.powerops.operationfailed"));
        }
    }
    
    // Waits for property updates on the given object until one of the end-wait
    // properties reaches one of its expected values.
    private Object[] waitForValues(ManagedObjectReference objmor, ManagedObjectReference entityRef, VimPortType service, ServiceContent sContent, String[] propertyNames, String[] endWaitProps, Object[][] expectedVals) throws RemoteException, VIPowerOpsException {
        // version string is initially empty
        String version = "";
        // endVals tracks the end-wait properties and filterVals the requested ones, each slot
        // aligned with its name array.
        Object[] endVals = new Object[endWaitProps.length];
        Object[] filterVals = new Object[propertyNames.length];

        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setObjectSet(new ObjectSpec[]{new ObjectSpec()});
        spec.getObjectSet()[0].setObj(objmor);
        spec.setPropSet(new PropertySpec[]{new PropertySpec()});
        spec.getPropSet()[0].setPathSet(propertyNames);
        spec.getPropSet()[0].setType(objmor.getType());
        // With no select set and skip false, the filter watches the task object itself, with no
        // traversal to other objects.
        spec.getObjectSet()[0].setSelectSet(null);
        spec.getObjectSet()[0].setSkip(Boolean.FALSE);

        // The third argument asks the collector for partial updates, so each change carries only
        // the properties that changed.
        ManagedObjectReference filterSpecRef = service.createFilter(sContent.getPropertyCollector(),spec, true);

        boolean reached = false;

        UpdateSet updateSet = null;
        PropertyFilterUpdate[] filterUpdates = null;
        PropertyFilterUpdate filterUpdate = null;
        ObjectUpdate[] objectUpdates = null;
        ObjectUpdate objectUpdate = null;
        PropertyChange[] changes = null;
        PropertyChange change = null;
        while (!reached) {
            try {
                // waitForUpdates blocks until changes newer than the passed version exist; any
                // failure, remote or not, becomes the generic unknownerror message.
                updateSet = service.waitForUpdates(sContent.getPropertyCollector(), version);
            } catch (Exception e) {
                throw new VIPowerOpsException(NmsUtil.GetString("webclient.general.unknownerror"));
            }
            // Storing the returned version means the next call reports only changes after this
            // set.
            version = updateSet.getVersion();

            if (updateSet != null && updateSet.getFilterSet() != null) {
                filterUpdates = updateSet.getFilterSet();
                filterUpdate = null;
                for (int fi = 0; fi < filterUpdates.length; fi++) {
                    filterUpdate = filterUpdates[fi];
                    objectUpdates = filterUpdate.getObjectSet();
                    objectUpdate = null;
                    changes = null;
                    for (int oi = 0; oi < objectUpdates.length; oi++) {
                        objectUpdate = objectUpdates[oi];
                        // Changes from enter, modify and leave updates all feed both arrays, so
                        // the last seen value of each property wins.
                        if (objectUpdate.getKind() == ObjectUpdateKind.modify || objectUpdate.getKind() == ObjectUpdateKind.enter || objectUpdate.getKind() == ObjectUpdateKind.leave) {
                            changes = objectUpdate.getChangeSet();
                            for (int ci = 0; ci < changes.length; ci++) {
                                change = changes[ci];
                                updateValues(endWaitProps, endVals, change);
                                updateValues(propertyNames, filterVals, change);
                            }
                        }
                    }
                }
                Object expectedVal = null;
                // The wait ends as soon as any end property equals any of its expected values;
                // endVals slots that are still null never match. Example: the loop continues while
                // info.state is queued or running and stops once it is success.
                for (int chgIndex = 0; chgIndex < endVals.length && !reached; chgIndex++) {
                    for (int valIndex = 0; valIndex < expectedVals[chgIndex].length && !reached; valIndex++) {
                        expectedVal = expectedVals[chgIndex][valIndex];
                        reached = expectedVal.equals(endVals[chgIndex]) || reached;
                    }
                }
            }
        }
        // The filter is removed once a target value is reached; filterVals then holds the latest
        // value seen for each requested path.
        service.destroyPropertyFilter(filterSpecRef);
        return filterVals;
    }

    /**
     * A change updates every slot whose name occurs anywhere in the change's path, as found with
     * lastIndexOf. So "info.state" fills both a "state" slot and an "info.state" slot, while
     * "info.error" fills neither. A remove operation stores an empty string in place of a value.
     */
    private void updateValues(String[] propNames, Object[] values, PropertyChange propertyChange) {
        for (int i = 0; i < propNames.length; i++) {
            if (propertyChange.getName().lastIndexOf(propNames[i]) >= 0) {
                if (propertyChange.getOp() == PropertyChangeOp.remove) {
                    values[i] = "";
                } else {
                    values[i] = propertyChange.getVal();
                }
            }
        }
    }

    /**
     * Non-static inner class; instances are created from within VIPowerOps methods, which supply
     * the enclosing instance.
     */
    public class VIPowerOpsException extends Exception{
        public VIPowerOpsException(String message, Throwable cause){
            super(message, cause);
        }
        public VIPowerOpsException(String message){
            super(message);
        }
       public VIPowerOpsException(Throwable cause){
            super(cause);
        }
    }
}
