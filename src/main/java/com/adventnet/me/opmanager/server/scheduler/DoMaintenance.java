/*
 * Puts a device into a scheduled maintenance window and takes it out again, and cascades the
 * change to devices that depend on it. setToMaintenance unmanages the device, marks dependents,
 * notifies agent, NCM and virtualization handlers, audits, and then records an
 * ElementsOnMaintenance row keyed by device and task. endMaintenance deletes that task's row and
 * re-manages the device only when no other task's row remains, restoring dependents from the
 * severity and debounce values held in the dependency map. Every path checks the device out of the
 * topology database, so each return must pass through unlock.
 */
package com.adventnet.me.opmanager.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.PersistLogs;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDBackgroundActions;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;
import com.me.opmanager.server.topo.CoreTopoUtil;
import com.me.opmanager.server.topo.DeviceTopoUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class DoMaintenance {

	/**
	 * Maintenance start, end and error messages are written through this, keyed by device MO id
	 * and task id.
	 */
	PersistLogs persistLogs = new PersistLogs();
	/**
	 * Shared audit operation table; the downtime schedule entry supplies OPERATIONID for every
	 * audit record made here.
	 */
	private Map operationsMap = OpManagerServerUtil.auditOperations;
	/**
	 * Used only to push status and state changes of dependent devices back to the topology
	 * database.
	 */
	TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");

	public void setToMaintenance(String moName, Long taskID) {
		// Empty dependency map and list mean the dependent-device cascade is skipped.
		setToMaintenance(moName, taskID, new HashMap(), new ArrayList());
	}

	/**
	 * dependencyDevicesMap maps a device name to a Map of its dependent names; devicesList seeds
	 * the names already handled. Besides checking out the device, this writes an
	 * ElementsOnMaintenance row when the device ends up unmanaged with state 5.
	 */
	public void setToMaintenance(String moName, Long taskID,
			Map dependencyDevicesMap, List devicesList) {
		ManagedObject mo = null;
		try {
			mo = DeviceTopoUtil.getInstance().checkOutDeviceObject(moName);
		} catch (Exception e) {
			e.printStackTrace();
			// mo is still null here, so the unlock only logs any error; the null check below then
			// ends the call.
			unlock(mo);
		}

		if (mo == null) {
			System.err.println("setToMaintenance -- unable to check out ManagedObject "
					+ moName);
			return;
		}
		if (mo.getManaged()) {
			Properties auditProps = new Properties();
			try {
				long moid = MODBUtil.getInstance().getMoID(moName);
				auditProps.put("OPERATIONID",operationsMap.get("webclient.audit.downtime.schedule")+ "");
				auditProps.put("TIME",System.currentTimeMillis() + "");
				auditProps.put("USERNAME", "System");
				auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
				auditProps.put("DESCRIPTION",moName + "- "+ NmsUtil.GetString("webclient.audit.downtime.setmanaged.false")+ " " + taskID);
				auditProps.put("MOID", moid);
				auditProps.put("LEVEL", 3);
				// Unmanages with state 5; endMaintenance re-manages only devices still unmanaged
				// with this state, and the else branch below lets a second task join a device
				// already in it.
				CoreTopoUtil.getInstance().setManaged(mo, false,	5);
				if(!dependencyDevicesMap.isEmpty()){
					// A copy is passed so the recursion's added names do not grow the caller's
					// devicesList.
					List list = new ArrayList();
					list.addAll(devicesList);
					setDevicesToDependentUnavailable(moName, dependencyDevicesMap, list);
				}
				boolean isAgentDevice = APIUtil.getInstance().isAgentMonitoredDevice(moName);
				if(isAgentDevice) {
					Properties requestDetails = new Properties();
					requestDetails.setProperty("REQUEST_TYPE", "DEVICE_DOWNTIME");
					AgentUtil.getDataforRequestViaAgent(requestDetails,moName,Boolean.FALSE);
				}
				// The managed state is mirrored to NCM only under an element-based license.
				if (LicenseFrameWorkAPI.getInstance().isElementBasedLicense())
				{
					RESTApiQueryUtil.getInstance().setManagedStateInNCMUsingMoid(moid, false);
				}
				// Own try so a virtualization failure is logged without turning the whole unmanage
				// into a failure.
				try {
					OpManagerObject obj = (OpManagerObject) mo;
					VirtualizationUtil.handleManageUnmanageActionForVirtualParent(false ,moName ,obj.getVirtualType(),obj.getType(),obj.getDnsName());
				} catch (Exception e ) {
					VirtualLogger.printErr(1,"Exception while unmanaging Virtual parent thrgouh downtime scheduler flow ",e);
				} 
			}
			catch (Exception e) {
				System.err.println("setToMaintenance -- unable to unmanage "+ moName);
				e.printStackTrace();
				unlock(mo);
				// The return below means no ElementsOnMaintenance row is written when unmanaging
				// fails.
				persistErr(mo, taskID,"Start Maintenance : Unable to unmanage");
				// These overwrite the success description and level set above, so the finally
				// block audits a failure at level 1 instead of level 3.
				auditProps.put("DESCRIPTION",moName + " - "+ NmsUtil.GetString("webclient.audit.downtime.setmanaged.failure")+ " " + taskID);
				auditProps.put("LEVEL", 1);
				return;
			} finally {
				// Runs on success and on failure, before the catch's return takes effect, so each
				// attempt on a managed device gets one audit entry.
				AuditUtil.getInstance().auditEntry(auditProps);
				try {
					if (FailedPDUtil
							.isWatchDogEnabled()) {
						FailedPDUtil
								.getInstance()
								.reactForBackgroundAction(
										new FailedPDBackgroundActions(
												moName,
												"_DeviceIsManaged"));
					}
				} catch (Exception e) {
					FailedPDLogger.printErr(1,
							"DoMaintenance :: Exception :: setToMaintenance :: "
									+ moName + " :: " + e.getMessage(),
							e);
				}

			}
			
		}
		else if (mo.getState() != 5) {
			unlock(mo);
			return;
		}
		unlock(mo);
		// Reached both after a successful unmanage and for a device already in state 5, so one
		// device can hold rows for several tasks.
		writeToOnMaintenance(mo, taskID);
	}

	public void endMaintenance(String moName, Long taskID) {
		// Empty dependency map and list skip restoring dependent devices.
		endMaintenance(moName, taskID, new HashMap(), new ArrayList());
	}

	public void endMaintenance(String moName, Long taskID, Map dependencyDevicesMap, List devicesList) {
		ManagedObject mo = null;
		try {
			mo = DeviceTopoUtil.getInstance().checkOutDeviceObject(moName);
		} catch (Exception e) {
			e.printStackTrace();
			unlock(mo);
		}
		if (mo == null) {
			System.err
					.println("endMaintenance -- unable to check out ManagedObject "
							+ moName);
			return;
		}
		try {
			// Loads every maintenance row for this device, for all tasks, so other tasks can be
			// detected after this task's row is removed.
			DataObject onMainDO = DataAccess.get("ElementsOnMaintenance",
					new Criteria(new Column("ElementsOnMaintenance",
							"ELEMENTID"), new Long(mo.getMoID()),
							QueryConstants.EQUAL));
			if (!onMainDO.isEmpty()) {
				onMainDO.deleteRows("ElementsOnMaintenance",
						new Criteria(new Column("ElementsOnMaintenance",
								"TASKID"), taskID, QueryConstants.EQUAL));
				DataAccess.update(onMainDO);
				// After deleting this task's rows, any ElementsOnMaintenance table left in the
				// data object is taken to mean other tasks still hold the device, so it stays
				// unmanaged.
				if (onMainDO.containsTable("ElementsOnMaintenance")) {
					System.out.println(moName
							+ " is still part of some other maintenance tasks..");
					unlock(mo);
					persistOut(mo, taskID,"End Maintenance : Still part of some other maintenance tasks");
					return; // there are more maintenance tasks left. can't
							// manage now.
				}
			}
		} catch (DataAccessException dae) {
			System.err.println("Problem in updating ElementsOnMaintenance  "
					+ mo.getName());
			dae.printStackTrace();
			unlock(mo);
			persistErr(mo, taskID,"End Maintenance : Problem in updating ElementsOnMaintenance");
			return;
		}

		// Also reached when the device had no maintenance rows at all; only the unmanaged state 5
		// set by setToMaintenance is reversed.
		if (!mo.getManaged() && mo.getState() == 5) {
			// manage now
			Properties auditProps = new Properties();
			try {
				long moid = MODBUtil.getInstance().getMoID(moName);
				auditProps.put("OPERATIONID",
						operationsMap.get("webclient.audit.downtime.schedule")
								+ "");
				auditProps.put("TIME", System.currentTimeMillis() + "");
				auditProps.put("USERNAME", "System");
				auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost()
						.getCanonicalHostName());
				auditProps.put("DESCRIPTION",
						moName
								+ "- "
								+ NmsUtil
										.GetString("webclient.audit.downtime.setmanaged.true")
								+ " " + taskID);
				auditProps.put("MOID", moid);
				auditProps.put("LEVEL", 3);
				// Interface ids are read before setManaged so the same set can be handed to
				// removeIdleInterfaces afterwards.
				HashMap<Long, String> intfsMOIDName = InterfaceHandlingDBUtil.getInstance().getInterfacesIDForDevice(moName,"MaintenanceStart");
				Set<Long> interfacesMOID = intfsMOIDName.keySet();
				CoreTopoUtil.getInstance().setManaged(mo, true);
				Properties idleIntfProps = new Properties();
				idleIntfProps.setProperty("fromManaged", "true");
				APIDBUtil.getInstance().removeIdleInterfaces(interfacesMOID,idleIntfProps);
				
				if(!dependencyDevicesMap.isEmpty()){
					List list = new ArrayList();
					list.addAll(devicesList);
					// The device's status and state after re-managing become the parent values
					// that decide how each dependent is restored.
					endDevicesFromDependentUnavailable(moName, dependencyDevicesMap, list,mo.getStatus(), mo.getState());	
				}
				
				boolean isAgentDevice = APIUtil.getInstance().isAgentMonitoredDevice(moName);
				if(isAgentDevice) {
					AgentUtil.sendRequestToAgentDevice(moName);
				}
				if (LicenseFrameWorkAPI.getInstance().isElementBasedLicense())
				{
					RESTApiQueryUtil.getInstance().setManagedStateInNCMUsingMoid(moid, true);
				}
				try {
					OpManagerObject obj = (OpManagerObject) mo;
					VirtualizationUtil.handleManageUnmanageActionForVirtualParent(true , moName,obj.getVirtualType(),obj.getType() , obj.getDnsName());
				} catch (Exception e ) {
					VirtualLogger.printErr(1,"Exception while unmanaging Virtual parent thrgouh downtime scheduler flow ",e);
				} 
				
				
				persistOut(mo, taskID,"Maintenance window successfully completed");
			} catch (Exception e) {
				System.err.println("endMaintenance -- unable to manage "+ moName);
				persistErr(mo, taskID,"End Maintenance : Unable to manage");
				e.printStackTrace();
				// Replaces the success description and level so the finally block audits the
				// failure at level 1.
				auditProps.put("DESCRIPTION",moName+ " - "+ NmsUtil.GetString("webclient.audit.downtime.setmanaged.failure")+ " " + taskID);
				auditProps.put("LEVEL", 1);
				unlock(mo);
			} 
			finally {
				AuditUtil.getInstance().auditEntry(auditProps);

			}
		}
		unlock(mo);
	}

	/**
	 * Releases the topology lock; any error, including on a null object, is only printed so
	 * callers can unlock on every path.
	 */
	private void unlock(ManagedObject mo) {
		try {
			DBServer.topodb.unlock(mo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one (device, task) row; endMaintenance counts on these rows to tell whether other tasks
	 * still hold the device.
	 */
	private void writeToOnMaintenance(ManagedObject mo, Long taskID) {
		try {
			DataObject toWrite = new WritableDataObject();
			Row onMaintRow = new Row("ElementsOnMaintenance");
			onMaintRow.set("ELEMENTID", new Long(mo.getMoID()));
			onMaintRow.set("TASKID", taskID);
			toWrite.addRow(onMaintRow);
			DataAccess.add(toWrite);
			persistOut(mo, taskID,"Maintenance window successfully started");
		} catch (DataAccessException dae) {
			System.err
					.println("Problem in writing to ElementsOnMaintenance  "
							+ mo.getName());
			persistErr(mo, taskID,"Start Maintenance : Problem in writing to ElementsOnMaintenance");
			dae.printStackTrace();
		}
	}

	/**
	 * Recursively marks dependents of devName, depth-first; addedDevices is shared across the
	 * recursion so a device reached twice, or through a cycle, is processed only once.
	 */
	private void setDevicesToDependentUnavailable(String devName, Map dependencyDevicesMap , List addedDevices ) {

		Map<String, List> devMap = new HashMap<String, List>();
		
				if(dependencyDevicesMap.get(devName)==null){
					return;
				}
				else{
					// Removing keys below goes through keySet, which also removes those entries
					// from this nested map inside the caller's dependencyDevicesMap.
					devMap = (Map<String, List>)dependencyDevicesMap.get(devName);
				}
				
	            // skip devices already handled higher up the dependency chain
	            devMap.keySet().removeAll(addedDevices);
	            addedDevices.addAll(devMap.keySet());
				
				for (String moName : devMap.keySet()){
					
					ManagedObject mo = null;
					try {
	                    mo= DBServer.topodb.checkOut(moName,DBServer.topodb.getLockTimeout());
					} catch (Exception e) {
						e.printStackTrace();
						unlock(mo);
					}
					if (mo == null) {
						DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "setDevicesToDependentUnavailable -- unable to check out ManagedObject  -> "+ moName);
						// Returning here skips the remaining dependents of this level, not just
						// the one that failed to check out.
						return;
					}

	                	
					if (mo.getManaged()) {
						try {
							OpManagerObject opmObj = null;
							OpManagerObject empObj=null;
							if (mo instanceof OpManagerObject) {
								empObj = (OpManagerObject)mo;
								
								// State and debounce are reset only on the first marking; a device
								// already in state 3 just gets status 7 again.
								if (mo.getState() != 3) {
									empObj.setDebounceCount(-1);
									empObj.setState(3);
								}
							empObj.setStatus(7);
							tApi.updateObject(empObj);
							
						}
							
							unlock(mo);
							// The dependent's own dependents are marked next; a managed object
							// that is not an OpManagerObject is not updated but still recursed
							// into.
							setDevicesToDependentUnavailable(moName, dependencyDevicesMap, addedDevices);

						}
						catch (Exception e) {
							DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "setDevicesToDependentUnavailable -- error while updating -> "
									+ moName);
							e.printStackTrace();
							unlock(mo);
							return;
						}
					}
					
					unlock(mo);
				}
			}

	@SuppressWarnings("unchecked")
	private void endDevicesFromDependentUnavailable(String devName, Map dependencyDevicesMap,List addedDevices,  int parentStatus, int parentState) {

		Map<String, List> devMap = new HashMap<String, List>();
		if(dependencyDevicesMap.get(devName)==null){
			return;
		}
		else{
			devMap = (Map<String, List>)dependencyDevicesMap.get(devName);
	    }
		  
		devMap.keySet().removeAll(addedDevices);
		addedDevices.addAll(devMap.keySet());
		
		for (String moName : devMap.keySet()){
		List list = devMap.get(moName);
		// Each dependent's list holds its saved severity at index 0 and debounce count at index 1.
		int severity = (Integer)list.get(0);
		int debounceCount = (Integer)list.get(1);
			
			ManagedObject mo= null;
			try {
                mo= DBServer.topodb.checkOut(moName,DBServer.topodb.getLockTimeout());
			}catch (Exception e) {
				e.printStackTrace();
				unlock(mo);
			}
            if (mo == null) {
				DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "endDevicesFromDependentUnavailable -- unable to check out ManagedObject -> "+ moName);
				return;
			}

			
			if (mo.getState() == 3) {
				try {
					
					OpManagerObject empObj = null;
					if (mo instanceof OpManagerObject) {
						empObj=(OpManagerObject)mo;
						// When the parent is itself in state 2 or 3, the child takes the lower of
						// its saved severity and the parent's status, e.g. severity 2 with
						// parentStatus 5 gives 2; otherwise saved severity and debounce are
						// restored.
						if(parentState == 2 || parentState == 3)
						{
							empObj.setStatus(Math.min(severity,parentStatus));
						}
						else 
						{
							empObj.setStatus(severity);
							empObj.setDebounceCount(debounceCount);
							// A positive saved debounce count restores state 2, zero or less
							// restores state 1.
							if(debounceCount >0)
							{
								empObj.setState(2);
							}
							else
							{
								empObj.setState(1);
							}
						}
						tApi.updateObject(empObj);
							
					}
					int childStatus = mo.getStatus();
					int childState = mo.getState();
					
					unlock(mo);
					// The child's new status and state act as the parent values for its own
					// dependents.
					endDevicesFromDependentUnavailable(moName, dependencyDevicesMap,addedDevices, childStatus, childState);
				}
				
				catch (Exception e) {
					DefaultLogger.AVAIL_DEBUG.printLog(Level.FINE, "endDevicesFromDependentUnavailable -- error while updating -> "
							+ moName);
					e.printStackTrace();
					unlock(mo);
					
				}
	              
			}

			unlock(mo);
			
		}
		

		
	}
	
	

	private void persistOut(ManagedObject mo, Long taskID, String message) {
		persistLogs.addMaintenanceLog(new Long(mo.getMoID()), taskID, message);
	}

	private void persistErr(ManagedObject mo, Long taskID, String message) {
		persistLogs.addMaintenanceErr(new Long(mo.getMoID()), taskID, message);
	}
}
