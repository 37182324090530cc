/*
 * Polls an ESX host over SNMP for the power state of each virtual machine and compares it with the
 * VmState stored in the VMACHINE table; on a change it stores the new state and raises an event.
 * test drives the flow. getVmStatus loads the stored states keyed by VMID text, and one SNMP get
 * fetches three columns per VM. getId maps a changed VM to its VMACHINE row ID for the event
 * entity, and updateVmStatus writes the new state. Database rows are matched on ESXID equal to the
 * host object's MoID.
 */
package com.adventnet.me.opmanager.server.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;

import java.util.Hashtable;
import java.util.Iterator;

/**
*
* <p>This class is used to poll for VMachine status through snmp requests and generate 
* alarms on status changes.
*/

public class VMwarePoller {

    private int clearSeverity = OpManagerUtil.getInstance().getClearSeverity();
    private int troubleSeverity = OpManagerUtil.getInstance().getTroubleSeverity();
	
    public void test(OpManagerObject empObj, TopoAPI tApi) {
	
    // With no stored VMs there is nothing to compare against, so the poll returns before any SNMP
    // target is built.
    Hashtable hash = getVmStatus(empObj.getMoID());

	if (hash.size() == 0 ) {
		OpManagerLogger.printLog(4, 
			"No Virtual Machines are discovered for this ESX server : " + empObj.getName() +
			". Trigger rediscover of ESX server to discover the Virtual machines.");
		return;
	}

	SnmpTarget target = new SnmpTarget();
    target.setTargetHost(empObj.getDnsName());
    target.setTargetPort(empObj.getSnmpport());
    target.setCommunity(empObj.getCommunity());
    String snmpVersion = empObj.getVersion();
    // A null version leaves the target's own default; any value other than "v3" or "v2", such as
    // "v1", sets version 0.
    if (snmpVersion != null) {
        if(snmpVersion.equals("v3")) {
            target.setSnmpVersion(3); 
            target.setPrincipal(empObj.getUserName());
            target.setContextName(empObj.getContextName());
        } else if(snmpVersion.equals("v2")) {
            target.setSnmpVersion(1);
        } else {
            target.setSnmpVersion(0);
        }
    }

    try {
	int status = 0;
    target.setTimeout(empObj.getSnmpTimeout());
    target.setRetries(empObj.getSnmpRetries());
	// Each result row is read by column position: [0] is the VM index matched against the VMID
	// keys, [1] is the state string, and [2] is the name used in messages.
	String oid[] = {
		".1.3.6.1.4.1.6876.2.1.1.7", 
		".1.3.6.1.4.1.6876.2.1.1.6", 
		".1.3.6.1.4.1.6876.2.1.1.2"
		};
	target.setObjectIDList(oid);
	String[][] vmstatenew = target.snmpGetAllList();
	boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(empObj.getName());
	if (vmstatenew != null ) {
		for (int i = 0; i < vmstatenew.length; i++) {
			// A VM missing from the stored map gives null, which never equals the polled state, so
			// it is treated as changed.
			String oldStatus = (String)hash.get(vmstatenew[i][0]);
			String id = "";
			if (!vmstatenew[i][1].equals(oldStatus)) {
				System.out.println("genevent");
				// getId returns null on failure, for example a VM with no row yet; that VM is
				// skipped and the poll goes on with the rest.
				Long vmRowId = getId(empObj.getMoID(), vmstatenew[i][0]);
				if (vmRowId == null) {
					continue;
				}
				id = vmRowId.toString();
				String currStatus = vmstatenew[i][1];
				// The entity is the row ID plus a suffix, so ID 42 gives "42_POLL" and each VM
				// keeps its own alarm; the alarm code becomes, for example, "VM_poweredOff".
				String entity = id+"_POLL";
				// A state other than the three handled raises no event and is not stored.
				String alarmCode = "VM_"+currStatus;
                String alarmMessage = "";
				if(currStatus.equals("poweredOn")){
                    status = clearSeverity;
                    alarmMessage = "The virtual machine "+vmstatenew[i][2]+" is powered on. ";   
                }    
				else if(currStatus.equals("poweredOff")) {
					status = troubleSeverity;
                    alarmMessage = "The virtual machine "+vmstatenew[i][2]+" is powered off. ";
                }
				else if(currStatus.equals("suspended")) {
					status = troubleSeverity; 
                    alarmMessage = "The virtual machine "+vmstatenew[i][2]+" is suspended. ";
                }
				else {
					continue;
				}
                // While the device is suppressed, only clear events pass. A trouble change is
                // neither raised nor stored, so the old state stays and the change is seen again
                // on each later poll. For example, with stored poweredOn and polled poweredOff,
                // the event is raised on the first poll after suppression ends.
                if((!isAlarmSuppressed) || (status == clearSeverity)){
                    updateVmStatus(vmstatenew[i][0], new Long(empObj.getMoID()), currStatus);
                    OpManagerServerUtil.generateEvent(empObj.getName(), status, entity, empObj.getCategory(), alarmMessage, alarmCode, empObj.getDisplayName());
                }
			}
		}
	} else {
		OpManagerLogger.printLog(4, 
			"Vm status poll of vmachines returned null for " + empObj.getName());
	}

	} catch (Exception e) {
		e.printStackTrace();
		OpManagerLogger.printLog(3, "Exception during status poll of "+empObj.getName()+" "+e.getMessage());
		return;
	} finally {
		target.releaseResources();
	}
    }

	/**
	 * Sets VmState on the row matching both ESXID and VMID. Errors are printed and swallowed, so
	 * test raises its event whether or not the write succeeded.
	 */
	private void updateVmStatus (String vmIndex, Long esxId, String status) {
	try {
		UpdateQuery vmUpdate = new UpdateQueryImpl("VMACHINE");
		vmUpdate.setUpdateColumn("VmState", status);
		Criteria esxCriteria = new Criteria (
		new Column("VMACHINE", "ESXID"), esxId, QueryConstants.EQUAL);
		Criteria vmCriteria = esxCriteria.and(
			new Column("VMACHINE", "VMID"), new String(vmIndex), QueryConstants.EQUAL);
		vmUpdate.setCriteria(vmCriteria);
		DataAccess.update(vmUpdate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the ID of the first VMACHINE row for this ESXID and VMID. The index is parsed as an
	 * Integer, so a non-numeric index throws, is caught and yields null, as does any other query
	 * failure.
	 */
	private Long getId(long esxId, String vmIndex) {
		Long id = null;
        try {
            SelectQuery idQuery = new SelectQueryImpl(new Table("VMACHINE"));
            idQuery.addSelectColumn(new Column("VMACHINE", "*"));
            Criteria esxCriteria = new Criteria (
                new Column("VMACHINE", "ESXID"), new Long(esxId), QueryConstants.EQUAL);
            Criteria idCriteria = esxCriteria.and(new Criteria(new Column("VMACHINE", "VMID"),
                new Integer(vmIndex), QueryConstants.EQUAL));
            idQuery.setCriteria(idCriteria);
            DataObject idDo = DataAccess.get(idQuery);
            Row row = idDo.getRow("VMACHINE");
            id = (Long) row.getOriginalValue ("ID");
            } catch (Exception e) {
            e.printStackTrace();
            }
            return id;
	}

	private Hashtable getVmStatus(long esxId) {
		Hashtable ht = new Hashtable();
	    try {
		SelectQuery statusQuery = new SelectQueryImpl(new Table("VMACHINE"));
		statusQuery.addSelectColumn(new Column("VMACHINE", "*"));
		Criteria idCriteria =
		new Criteria (new Column("VMACHINE", "ESXID"),
				new Long(esxId), QueryConstants.EQUAL);
		statusQuery.setCriteria(idCriteria);
		DataObject statusdo = DataAccess.get(statusQuery);
		Iterator ite = statusdo.getRows("VMACHINE");
	 	while(ite.hasNext()) {
			Row vmrow = (Row)ite.next();
		    Integer vmId = (Integer)vmrow.getOriginalValue("VMID");
		    String status = (String)vmrow.getOriginalValue("VmState");
			// Hashtable refuses null values, so a row with a null VmState throws here, and the
			// catch returns only the entries gathered before it.
			ht.put(vmId.toString(), status);
		}
	   } catch (Exception e) {
			e.printStackTrace();
	   }
	  return ht;
	}
}
