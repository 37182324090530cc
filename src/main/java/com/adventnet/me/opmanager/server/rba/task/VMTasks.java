/*
 * Runs virtual-machine and host operations for run-book tasks and for direct callers. The
 * constructor fills operMap, which ties each task-type constant to an inner VMTask holding the
 * operation code passed to the virtualization layer and a localized success message. executeTask
 * reads the TASK_TYPE property of a run-book task and logs the outcome to the result.
 * executeVMTask takes the type as an argument and returns a map with an "error" or "success"
 * entry. Both check the device's virtual type before calling VMTask.performTask, which dispatches
 * to VMware or Hyper-V helpers by operation code.
 */
package com.adventnet.me.opmanager.server.rba.task;

import com.adventnet.me.opmanager.server.rba.RBExecutionResult;
import com.adventnet.me.opmanager.server.rba.RunBookTask;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.server.rba.TaskLog;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.hyperv.HyperVTask;
import com.calvodex.opmanager.virtual.vmware.VICommonTask;
import com.calvodex.opmanager.virtual.vmware.VIPowerOps;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class VMTasks extends AbstractExecution{
    
    public static final int POWER_ON = 1;
    public static final int POWER_OFF = 2;
    public static final int SUSPEND = 3;
    public static final int RESET = 4;
    public static final int SHUTDOWN_GUEST = 5;
    public static final int REBOOT_GUEST = 6;
    public static final int STANDBY_GUEST = 7;
    public static final int DATASTORE_REFRESH = 8;
    public static final int RECONNECT_HOST = 9;
    public static final int DISCONNECT_HOST = 10;
    public static final int VM_SNAPSHOT = 11;
    public static final int HYPERV_VM_POWERON = 12;
    public static final int HYPERV_VM_POWEROFF = 13;
    
    /**
     * Filled only in the constructor; keys are the task-type constants above, and the stored
     * operation code does not always equal the key (POWER_ON maps to 1, POWER_OFF to 0, SUSPEND to
     * 2).
     */
    Map<Integer,VMTask> operMap = null;
    
    public  VMTasks(){
        operMap = new HashMap<>();
        // task type -> operation code understood by the virtualization layer
        operMap.put(POWER_ON, new VMTask(1, NmsUtil.GetString("webclient.workflow.vmtasks.poweredon")));
        operMap.put(POWER_OFF, new VMTask(0, NmsUtil.GetString("webclient.workflow.vmtasks.poweredoff")));
        operMap.put(SUSPEND, new VMTask(2, NmsUtil.GetString("webclient.workflow.vmtasks.suspended")));
        operMap.put(RESET, new VMTask(3, NmsUtil.GetString("webclient.workflow.vmtasks.reset")));
        operMap.put(SHUTDOWN_GUEST, new VMTask(4, NmsUtil.GetString("webclient.workflow.vmtasks.shutdown")));
        operMap.put(REBOOT_GUEST, new VMTask(5, NmsUtil.GetString("webclient.workflow.vmtasks.reboot")));
        operMap.put(STANDBY_GUEST, new VMTask(6, NmsUtil.GetString("webclient.workflow.vmtasks.standby")));
        operMap.put(DATASTORE_REFRESH, new VMTask(8, NmsUtil.GetString("webclient.workflow.vmtasks.refreshdatastore")));
        operMap.put(RECONNECT_HOST, new VMTask(9, NmsUtil.GetString("webclient.workflow.vmtasks.reconnecthost")));
        operMap.put(DISCONNECT_HOST, new VMTask(10, NmsUtil.GetString("webclient.workflow.vmtasks.disconnecthost")));
        operMap.put(VM_SNAPSHOT, new VMTask(11, NmsUtil.GetString("webclient.workflow.vmtasks.snapshot")));
        // Hyper-V power operations reuse the VMware success messages; their codes 12 and 13 are
        // what performTask recognises to route the call to HyperVTask.
        operMap.put(HYPERV_VM_POWERON, new VMTask(12, NmsUtil.GetString("webclient.workflow.vmtasks.poweredon")));
        operMap.put(HYPERV_VM_POWEROFF, new VMTask(13, NmsUtil.GetString("webclient.workflow.vmtasks.poweredoff")));
    }
    
    @Override
    public int executeTask(RunBookTask rbTask, TaskInput taskInput, RBExecutionResult result) {
        int taskType = Integer.valueOf(rbTask.definition.additionalProp.getProperty("TASK_TYPE"));
        // A TASK_TYPE with no entry leaves vmTask null; the later performTask call then fails
        // inside the try and is reported through the generic unknown-error branch.
        VMTask vmTask = operMap.get(taskType);
        OpManagerObject devObj = rbTask.devObj;
        Boolean isSuccess = Boolean.FALSE;
        try{
            String virtualType = devObj.getVirtualType();
            // Accepts any virtual type containing VMware plus the exact value HyperV-VM; a null
            // type or any other Hyper-V value is rejected with the device's category in the
            // message.
            if(virtualType == null || (virtualType.indexOf("VMware") == -1 && !virtualType.equals("HyperV-VM"))){
                return result.addLog(rbTask, new TaskLog(ERROR_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.workflow.vmtasks.categorynotsupported"),devObj.getCategory())),1);
            }
            // vCenter devices pass the check above because their type contains VMware, so they are
            // refused here for every task type, using the datastore-refresh message.
            if(virtualType.equals("VMware-vCenter")){
                return result.addLog(rbTask, new TaskLog(ERROR_STATUS,MessageFormat.format(NmsUtil.GetString("webclient.workflow.vmtasks.refreshdatastore.notsupported"),devObj.getCategory())),1);
            }
            vmTask.performTask(devObj);            
        } catch(VIPowerOps.VIPowerOpsException voe){
            return result.addLog(rbTask, new TaskLog(ERROR_STATUS,voe.getMessage()),1);
        } catch(VICommonTask.VICommonTaskException vde){
            return result.addLog(rbTask, new TaskLog(ERROR_STATUS,vde.getMessage()),1);
        } catch (HyperVTask.HyperVTaskException ex) {
            return result.addLog(rbTask, new TaskLog(ERROR_STATUS,ex.getMessage()),1);
        } catch(Exception e){
            e.printStackTrace();
            return result.addLog(rbTask, new TaskLog(ERROR_STATUS,NmsUtil.GetString("webclient.general.unknownerror")),1);
        }            
        isSuccess = Boolean.TRUE;
        // Reached only when performTask returned normally.
        return result.addLog(rbTask, new TaskLog(CLEAR_STATUS,vmTask.success_msg));
    }

    /**
     * Returns a map holding either an "error" entry with the failure message, or a "success" entry
     * with the task's message.
     */
    public Map executeVMTask(OpManagerObject devObj, int taskType){
        Boolean isSuccess = Boolean.FALSE;
        VMTask vmTask = operMap.get(taskType);
        Map toRet = new HashMap();
        try{
            String virtualType = devObj.getVirtualType();
            // Same type rule as executeTask, but vCenter devices are not singled out here, so
            // their operation is attempted.
            if(virtualType != null && (virtualType.indexOf("VMware") != -1 || virtualType.equals("HyperV-VM"))){            
                 vmTask.performTask(devObj);
            }
            else{
                 // The unsupported-category message is stored unformatted, without the category
                 // argument that executeTask supplies.
                 toRet.put("error", NmsUtil.GetString("webclient.workflow.vmtasks.categorynotsupported"));
            }
        } catch(VIPowerOps.VIPowerOpsException voe){
            // Each VMware-side failure clears the device's vTaskMap entry before recording the
            // error; the removal at the end then runs again for these paths.
            VMwareUtil.getInstance().vTaskMap.remove(devObj.getName());
            toRet.put("error", voe.getMessage());
        } catch(VICommonTask.VICommonTaskException vde){
            VMwareUtil.getInstance().vTaskMap.remove(devObj.getName());
            toRet.put("error", vde.getMessage());
        } catch (HyperVTask.HyperVTaskException ex) {
            // Hyper-V failures return straight away, so they skip the vTaskMap removal below.
            toRet.put("error", ex.getMessage());
            return toRet;
        } catch(Exception e){
            VMwareUtil.getInstance().vTaskMap.remove(devObj.getName());
            e.printStackTrace();
            toRet.put("error", NmsUtil.GetString("webclient.general.unknownerror"));
        }            
        isSuccess = Boolean.TRUE;
        // Success is added only when no error was recorded, so the map never holds both keys.
        if(!toRet.containsKey("error")) toRet.put("success", vmTask.success_msg);
        // Reached on success, on an unsupported type and after the VMware-side and generic
        // catches, so every path except a Hyper-V failure removes this device name from vTaskMap.
        VMwareUtil.getInstance().vTaskMap.remove(devObj.getName());
        return toRet;
    }
    
  
    
    /**
     * Pairs one operation code with its success message; performTask picks the backend by
     * comparing the code with the outer task-type constants, which works because codes 8, 9, 10,
     * 12 and 13 equal their own keys.
     */
    class VMTask{
        int operation;
        String success_msg;
        
        VMTask(int operation, String success_msg){
            this.operation = operation;
            this.success_msg = success_msg;
        }
        
        public void performTask(OpManagerObject devObj) throws VIPowerOps.VIPowerOpsException, VICommonTask.VICommonTaskException,Exception{
            // Looks up the device's entity id and type by name and refreshes the datastores
            // associated with that entity; when no ENTITY_TYPE is found nothing is done and
            // nothing is thrown, so callers report success.
            if(operation == DATASTORE_REFRESH){
                VICommonTask refreshdatastore = new VICommonTask();
                Properties entProps = VMwareUtil.getEntityDetails(devObj.getName());
                Long entId = (Long) entProps.get("ENTITY_ID");
                String entType = entProps.getProperty("ENTITY_TYPE");
                if (entType != null) {
                    refreshdatastore.refreshDatastores(devObj.getName(),
                            VMwareUtil.getEntityAssociatedDatastores(entId,
                                    entType));
                }
            }
            else if(operation == RECONNECT_HOST){
                    VICommonTask host = new VICommonTask();
                    host.connectHost(devObj.getName(),operation);
                }
            else if(operation == DISCONNECT_HOST){
                VICommonTask discHost = new VICommonTask();
                    discHost.disConnectHost(devObj.getName(),operation);
            }
            else if(operation == HYPERV_VM_POWERON || operation == HYPERV_VM_POWEROFF){
                // The device's managed flag is passed along with its name and the code 12 or 13.
                HyperVTask.getInstance().executeHyperVTask(devObj.getName(),devObj.getManaged(),operation);
            }
            else{
                // Every remaining code, 0 to 6 and 11, covering power, guest and snapshot tasks,
                // goes to VIPowerOps.
                VIPowerOps powerOps = new VIPowerOps();
                powerOps.doPowerOps(devObj.getName(), operation);
            }
            
        }
        
    }
    /**
     * Reads the first column of the first row as a count and returns true only when it is exactly
     * 1; no rows, a count of 0 or of several, or a failing query all give false, and query errors
     * are logged rather than thrown.
     */
    public boolean isVirtualDeviceExists(String query) throws SQLException {
        ResultSet rs = null;
        int count = -1;
        boolean exists = false;
        try {
            rs = NmsUtil.relapi.query(query);
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (final Exception ex) {
            OpManagerLogger.printErr(1, "[vimonitor.exception] Error while executing the query :: " + query, ex);
        } finally {
            if (count == 1) {
                exists = true;
            }
            // Closing the result set is the only step that can raise the declared SQLException.
            if (rs != null) {
                rs.close();
            }
        }
        return exists;
    }
}
