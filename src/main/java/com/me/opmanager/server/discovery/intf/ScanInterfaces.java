/*
 * Discovers the interfaces of one SNMP node as a task and reports them through state shared with
 * the caller. call() checks that the node is SNMP-enabled and known to topology as an
 * OpManagerObject, builds an SNMP target, walks all interfaces, and turns them into SnmpInterface
 * objects. It then drops interfaces already in the database or deleted for this device. On an MSP
 * probe it stores the remaining list in the response map; otherwise it builds push data, adds the
 * interfaces to the shared ShallowInterfaceDiscovery and queues a progress message on the
 * notifier. Two helpers delete rows of SHALLOWINTERFACEDETAILS, or mark them IGNORED, by interface
 * name and parent node.
 */
package com.me.opmanager.server.discovery.intf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.discovery.DiscoveryNotificationRunnable;
import com.adventnet.me.opmanager.server.discovery.InterfaceDiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.ShallowIntfObject;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.wan.RediscoverInterfaces;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.netwatch.DiscoveryAPI;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.SnmpPing;
import com.adventnet.persistence.DataAccess;
import com.adventnet.snmp.beans.SnmpTarget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The counter, response map, ShallowInterfaceDiscovery and notifier come from the caller and are
 * changed in place, so other tasks holding them see these updates.
 */
class ScanInterfaces implements Callable<Object> {
	private SnmpNode node;
	/**
	 * Looked up once per task; it resolves the node by name and is also handed to
	 * RediscoverInterfaces for target setup and the database lookup.
	 */
	TopoAPI topo = (TopoAPI)NmsUtil.getAPI( "TopoAPI");
	private InterfaceDiscovery.IntfParams params;
	Properties intfResponseMap;
	/**
	 * Incremented once when a device returns interfaces, and once more on the non-MSP branch taken
	 * past the 1000-interface limit.
	 */
	private AtomicInteger counter;
	List<SnmpInterface> snmpInterfaces;
	DiscoveryNotificationRunnable intfDiscoveryNotifier;
	ShallowInterfaceDiscovery intfDiscovery;
	
	public ScanInterfaces(SnmpNode node, InterfaceDiscovery.IntfParams params, Properties intfResponseMap, AtomicInteger counter, List<SnmpInterface> snmpInterfaces, DiscoveryNotificationRunnable intfDiscoveryNotifier, ShallowInterfaceDiscovery intfDiscovery) {
		this.node = node;
		this.params = params;
		this.intfResponseMap = intfResponseMap;
		this.counter = counter;
		this.snmpInterfaces = snmpInterfaces;
		this.intfDiscoveryNotifier = intfDiscoveryNotifier;
		this.intfDiscovery = intfDiscovery;
	}
	/**
	 * Returns the snmpInterfaces field, which is the constructor's list unless interfaces were
	 * fetched. Exceptions are printed, not rethrown, so whatever the field holds at that point is
	 * returned.
	 */
	public Object call() throws Exception {
		try{
			List deletedInterfaces = null;
			List intfList = null;
			List tempList =null;
			TopoObject deviceMO = (TopoObject) this.topo.getByName(node.getName());


			if (!node.getIsSNMP() || !(deviceMO instanceof OpManagerObject)) {
				DiscoveryAPI.println("#GetAllInterfaces## Snmpcredential faild for the device :: "+node.getName());
			}
			else{

				SnmpPing sping = new SnmpPing();
				SnmpTarget target = new SnmpTarget();

				// If the flag is null or neither "true" nor "false", no host is set here and
				// prepareTargetToQuery receives the target without one.
				String pollStr = ((OpManagerObject)deviceMO).getPollUsingIPAddress();
				if(pollStr != null && pollStr.equalsIgnoreCase("true")){
					target.setTargetHost(deviceMO.getIpAddress());
				}else if(pollStr != null && pollStr.equalsIgnoreCase("false")){
					target.setTargetHost(((OpManagerObject)deviceMO).getDnsName());
				}

				target = RediscoverInterfaces.getInstance().prepareTargetToQuery(target, deviceMO, this.topo,node.getName());

				// A null or empty map is handled by the else-if branch below, which on non-MSP
				// servers pushes progress with no data.
				TreeMap intfMap = sping.getAllInterfaces(target, new Properties());
				if((intfMap != null) && (!intfMap.isEmpty())) {

					this.counter.incrementAndGet();

					snmpInterfaces = new GetAllInterfaces(this.node,counter,params).getSnmpInterfaces(intfMap);

					// The limit is checked against the running total from earlier devices, before
					// this device is added. For example, a total of 990 and 50 new interfaces
					// still lists them, reaching 1040, so the next device takes the else branch.
					if(this.intfDiscovery.totalIntfCount <= 1000) {
						// The deleted interfaces and the database interfaces act as exclusion
						// lists for both filters below.
						deletedInterfaces = InterfaceHandlingDBUtil.getInstance().deletedInterfacesOfThisDevice(node.getName());

						Vector interfaces =  RediscoverInterfaces.getInstance().getPortsOrInterfacesFromDB(node.getName(), topo);  
						List interfacesInDB =  new Vector();
						interfacesInDB = RediscoverInterfaces.getInstance().processInterfacesInDB(interfaces,interfacesInDB); 

						if(NmsUtil.isMSPProbe){
							// getInterfaces also removes excluded entries from snmpInterfaces in
							// place, so the returned field and the stored list hold the same
							// interfaces.
							intfList=this.getInterfaces(snmpInterfaces,deletedInterfaces,interfacesInDB);
							this.intfResponseMap.put("interfacesList", intfList);
						}

						// a run stopped meanwhile (stopInterfaceDiscovery) lists nothing more
						if(!NmsUtil.isMSPProbe && InterfaceDiscoveryUtil.isIntfDiscRunning){
							// This filter also prunes snmpInterfaces, so the total on the next
							// line grows only by interfaces not yet known.
							tempList = this.getInterfacePushData(snmpInterfaces,deletedInterfaces,interfacesInDB);
							this.intfDiscovery.totalIntfCount = this.intfDiscovery.totalIntfCount + snmpInterfaces.size();
							this.intfDiscovery.addShallowInterfaces(snmpInterfaces);
							
							this.intfResponseMap.put("deviceName", this.node.getName());
							this.intfResponseMap.put("deviceDisplayName", node.getDisplayName());
							this.intfResponseMap.put("deviceMoid", this.node.getMoID());
							this.intfResponseMap.put("data",tempList);
							// Progress is based on devices done, not interfaces;
							// calculatePercentage also stores the value in the notifier.
							int percentage = this.calculatePercentage(this.intfDiscovery.count, this.intfDiscovery.totalDeviceCount);
							if(this.intfDiscovery.doPushInterfaces){
							this.intfDiscoveryNotifier.logQueue.add(InterfaceDiscoveryUtil.getInstance().getDataToPush(percentage,this.intfResponseMap));
							}
						}
					}
					else{
						if(!NmsUtil.isMSPProbe){
							// On this branch the map carries a localized message in place of
							// interface data.
							this.intfResponseMap.put("message", NmsUtil.GetString("webclient.discovery.interfaces.count.above.thousand"));
							int percentage = this.calculatePercentage(this.intfDiscovery.count, this.intfDiscovery.totalDeviceCount);
							if(this.intfDiscovery.doPushInterfaces){
							this.intfDiscoveryNotifier.logQueue.add(InterfaceDiscoveryUtil.getInstance().getDataToPush(percentage,this.intfResponseMap));
							}
							// Recomputes the percentage, which also writes it to the notifier's
							// discoveryPercentage again.
							percentage = this.calculatePercentage(this.intfDiscovery.count, this.intfDiscovery.totalDeviceCount);
							this.counter.incrementAndGet();
						}
					}
				} 
				else if(!NmsUtil.isMSPProbe){
					DiscoveryAPI.println("#GetAllInterfaces# No SNMP Interfaces are fetched from the device :: "+node.getName());
					int percentage = this.calculatePercentage(this.intfDiscovery.count, this.intfDiscovery.totalDeviceCount);
					if(this.intfDiscovery.doPushInterfaces){
					// A null map is passed so the push carries only the progress percentage.
					this.intfDiscoveryNotifier.logQueue.add(InterfaceDiscoveryUtil.getInstance().getDataToPush(percentage,null));
					}
				}
			} 
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return snmpInterfaces;
	}
	public int calculatePercentage(int count ,int totalSize){
		// The division is done in ints before the float cast. With count 1 and totalSize 3, 100/3
		// gives 33, so Math.round returns 33 and the fraction is already gone.
		float value = (float)((count*100)/totalSize);
		// The assignment both updates the notifier's shared percentage and supplies the return
		// value.
		return this.intfDiscoveryNotifier.discoveryPercentage = Math.round(value);
	}
	/**
	 * Keeps each interface absent from both lists and removes the others from the given list
	 * through its iterator. Matching depends on SnmpInterface equality, and an exception returns
	 * the entries gathered so far.
	 */
	public List getInterfaces(List<SnmpInterface> snmpInterfaces, List deletedInterfaces, List interfacesInDB){

		List intfList = new ArrayList();
		try{
			Iterator itr = snmpInterfaces.iterator();
			while(itr.hasNext()){
				SnmpInterface snmpInterface = (SnmpInterface)itr.next();
				if(!deletedInterfaces.contains(snmpInterface) && !interfacesInDB.contains(snmpInterface) ){
					intfList.add(snmpInterface); 
				}
				else{
					itr.remove();
				}

			}	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return intfList;
	}

	/**
	 * Uses the same filter and in-place pruning as getInterfaces, but collects each kept interface
	 * as the Properties of a ShallowIntfObject.
	 */
	public List getInterfacePushData(List<SnmpInterface> snmpInterfaces, List deletedInterfaces, List interfacesInDB){

		List intfList = new ArrayList();
		try{
			Iterator itr = snmpInterfaces.iterator();
			while(itr.hasNext()){
				SnmpInterface snmpInterface = (SnmpInterface)itr.next();
				if(!deletedInterfaces.contains(snmpInterface) && !interfacesInDB.contains(snmpInterface) ){
					ShallowIntfObject intfObject = new ShallowIntfObject();
					intfObject.setIfName(snmpInterface.getIfName());
					intfObject.setIfIndex(snmpInterface.getIfIndex());
					intfObject.setIfDescr(snmpInterface.getIfDescr());
					intfObject.setIpAddress(snmpInterface.getIpAddress());
					intfObject.setIfSpeed(snmpInterface.getIfSpeed());
					intfObject.setName(snmpInterface.getName());
					// The MO id goes through its string form to become a long; a value that does
					// not parse ends the loop via the catch, keeping the partial list.
					intfObject.setMoid(Long.parseLong(String.valueOf(snmpInterface.getMoID())));
					intfList.add(intfObject.getProperties());
				}
				else{
					itr.remove();
				}

			}	
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return intfList;
	}


	/**
	 * Deletes the rows where both IFNAME and PARENTNODE match, so rows with the same name under
	 * other nodes stay. Errors are printed only.
	 */
	public void removeShallowIntf(String name,String parentNode){
		try {
			Criteria crit = new Criteria(new Column("SHALLOWINTERFACEDETAILS", "IFNAME"), name, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column("SHALLOWINTERFACEDETAILS", "PARENTNODE"), parentNode, QueryConstants.EQUAL));
			DataAccess.delete(crit);	
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Leaves the rows in place and changes only their STATUS column; errors are printed only.
	 */
	public void updateShallowIntf(String name,String parentNode){
		try {
			UpdateQuery updQuery = new UpdateQueryImpl("SHALLOWINTERFACEDETAILS");
			// Marks the rows matching both interface name and parent node IGNORED.
			Criteria crit = new Criteria(new Column("SHALLOWINTERFACEDETAILS", "IFNAME"), name, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(new Column("SHALLOWINTERFACEDETAILS", "PARENTNODE"), parentNode, QueryConstants.EQUAL));
			updQuery.setCriteria(crit);
			updQuery.setUpdateColumn("STATUS", "IGNORED");
			DataAccess.update(updQuery);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
