/*
 * Builds the link rows of one layer-2 map and hands them to the database layer. startLayer2Mapping
 * walks discovery levels from 1 to maxLevel. At each level it runs the IP-route, CDP, LLDP,
 * router-FDB and switch-FDB adders, then the two ARP adders when ARP is selected for the map. Each
 * adder asks Layer2DBHandler for candidate links, resolves the end address through Layer2Util,
 * drops links that toSkipThis rejects given the shared completedMaps set, and appends a
 * LAYER2MAPPING row to the shared dObjMap. The collected rows then pass through
 * checkParentChildRelationship before performLayer2Updation stores them together with the map's
 * device properties.
 */
package com.calvodex.opmanager.server.layer2;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Layer2Mapping {
	
	/**
	 * 
	 * This class
	 * contains functions for creating Layer2 Mapping DataObject.
	 * 
	 */


	private long mapId;
	/**
	 * Highest level processed. The loop is inclusive, so with maxLevel 3 the adders run for levels
	 * 1, 2 and 3, making 21 query calls with ARP on and 15 without. A value of 0 or less skips
	 * every adder, but the final check and update still run.
	 */
	private int maxLevel;
	/**
	 * Configuration of the map, null until startLayer2Mapping loads it. It must hold a non-null
	 * "seedDevice" entry, because toString is called on that entry.
	 */
	private Map mapProps;
	/**
	 * Every adder appends to this one DataObject, and both ARP queries receive it, so they see
	 * rows added earlier in the run. It is replaced by the result of checkParentChildRelationship.
	 */
	private DataObject dObjMap = new WritableDataObject();
	/**
	 * Passed to every toSkipThis call, across all levels and all adders. Nothing here clears it,
	 * so it carries over from one level to the next.
	 */
	private Set completedMaps = new HashSet();
	/**
	 * Starts true and is set false only when the checked DataObject is null or empty.
	 */
	protected boolean mappingExist = true;
	
	Layer2Util l2Util = null;

	/**
	 * Only stores the id and the level bound; no data is loaded until startLayer2Mapping runs.
	 */
	public Layer2Mapping(long mapId, int maxLevel) 
	{
		this.mapId = mapId;
		this.maxLevel = maxLevel;
		l2Util = Layer2Util.getInstance();
	}

	/**
	 * The mapId argument drives the configuration lookup, the ARP flag and the final update, while
	 * every adder queries with the mapId field set in the constructor.
	 */
	public void startLayer2Mapping(long mapId) throws Exception {
		this.mapProps = Layer2DBHandler.getInstance().getLayer2ConfigurationProps(mapId);
		boolean arpSelected = l2Util.isArpSelected(mapId);
		OpManagerLogger.printLog(1, "Layer2Mapping: startLayer2Mapping: mapId :::: "+mapId+", ARP ::: "+arpSelected);
		// Within a level the order is fixed: route, CDP and LLDP first, then the two FDB adders,
		// with ARP last.
		for (int i = 1; i <= this.maxLevel; i++) {
			addIpRouteMapping(i);
			addCdpMapping(i);
			addLldpMapping(i);
			addRouterFdbMapping(i);
			addSwitchFdbMapping(i);
			// The ARP adders come last because their queries are given dObjMap, which by then
			// holds this level's non-ARP rows and those of earlier levels.
			if (arpSelected) {
				addRouterArpMapping(i);
				addSwitchArpMapping(i);
			}
		}
		OpManagerLogger.printLog(1, "Layer2Mapping: DO Before checkParentChildRelationship :: "+dObjMap);
		// Hands the whole collected set and the seed device address to the parent-child check, and
		// the result replaces the collected rows.
		this.dObjMap = Layer2DBHandler.getInstance().checkParentChildRelationship(this.dObjMap, this.mapProps.get("seedDevice").toString());
		OpManagerLogger.printLog(1, "Layer2Mapping: DO After checkParentChildRelationship :: "+dObjMap);
		// The update below still runs when no rows remain; mappingExist set to false records that
		// case.
		if(dObjMap == null || dObjMap.isEmpty())
		{
			mappingExist = false;
		}
		// Device properties are loaded by map id at this point and passed along with the rows.
		Layer2DBHandler.getInstance().performLayer2Updation(mapId, dObjMap, Layer2Util.getInstance().getDevicePropsDO(mapId));
	}
	
	/**
	 * The adders share one pattern. A null result from the query means there is nothing to add,
	 * and an exception on one entry is logged before the loop moves on. Only the query itself can
	 * throw DataAccessException out of the method.
	 */
	private void addIpRouteMapping(int level) throws DataAccessException {
		Set<Map> ipRouteMapping = Layer2DBHandler.getInstance().getIpRouteMapping(this.mapId ,level);
		if (ipRouteMapping == null) return;
		Iterator<Map> itr = ipRouteMapping.iterator();
		while (itr.hasNext()) {
			try {
				Map routeMap = itr.next();

				// The raw end address is resolved first, so both the skip test and the stored
				// ENDNODEADDRESS use the resolved value.
				String endAddress = l2Util.getRouterIntfAddress(this.mapId, (String) routeMap.get("endAddress"));
				String fromAddress = (String) routeMap.get("fromAddress");
				// The last argument is false for route, CDP, LLDP and FDB links, and true only in
				// the ARP adders.
				if (l2Util.toSkipThis(this.mapId, fromAddress, endAddress, this.completedMaps,false)) 
				{
					continue;
				}
					// Route, CDP and LLDP rows carry no ENDPHYSADDRESS; FDB and ARP rows do.
					Row rRow = new Row(Layer2Constants.LAYER2MAPPING);
					rRow.set("MAPID", Long.valueOf(this.mapId));
					rRow.set("FROMNODEADDRESS", fromAddress);
					rRow.set("IFINDEX", routeMap.get("ifIndex"));
					rRow.set("IFNAME", routeMap.get("ifName"));
					rRow.set("ENDNODEADDRESS", endAddress);
					rRow.set("DISCOVERTYPE", "IPROUTE");
					dObjMap.addRow(rRow);
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "Layer2Mapping: IpRouteMapping Updated to DO", ex);
			}
		}
		OpManagerLogger.printLog(1, "Layer2Mapping: IpRouteMapping Updated to DO");
	}


	/**
	 * Same steps as the route adder, with rows tagged CDP.
	 */
	private void addCdpMapping(int level) throws DataAccessException {
		Set<Map> cdpMapping = Layer2DBHandler.getInstance().getCdpMapping(this.mapId, level);
		if (cdpMapping == null) return;
		Iterator<Map> cdpitr = cdpMapping.iterator();
		while (cdpitr.hasNext()) {
			try {
				Map cdpMap = cdpitr.next();
				
				String endAddress = l2Util.getRouterIntfAddress(this.mapId, (String) cdpMap.get("endAddress"));
				String fromAddress = (String) cdpMap.get("fromAddress");
				if (l2Util.toSkipThis(this.mapId, fromAddress, endAddress, this.completedMaps,false)) 
				{
					continue;
				}
				Row cdpRow = new Row(Layer2Constants.LAYER2MAPPING);
				cdpRow.set("MAPID", Long.valueOf(this.mapId));
				cdpRow.set("FROMNODEADDRESS", fromAddress);
				cdpRow.set("IFINDEX", cdpMap.get("ifIndex"));
				cdpRow.set("IFNAME", cdpMap.get("ifName"));
				cdpRow.set("ENDNODEADDRESS", endAddress);
				cdpRow.set("DISCOVERTYPE", "CDP");
				dObjMap.addRow(cdpRow);
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "Layer2Mapping: CdpMapping Updated to DO", ex);
			}
		}
		OpManagerLogger.printLog(1, "Layer2Mapping: CdpMapping Updated to DO");
	}


	/**
	 * Same steps again, with rows tagged LLDP.
	 */
	private void addLldpMapping(int level) throws DataAccessException {
		Set<Map> lldpMapping = Layer2DBHandler.getInstance().getLldpMapping(this.mapId, level);
		if (lldpMapping == null) return;
		Iterator<Map> lldpitr = lldpMapping.iterator();
		while (lldpitr.hasNext()) {
			try {
				Map lldpMap = lldpitr.next();
				
				String endAddress = l2Util.getRouterIntfAddress(this.mapId, (String) lldpMap.get("endAddress"));
				String fromAddress = (String) lldpMap.get("fromAddress");
				if (l2Util.toSkipThis(this.mapId, fromAddress, endAddress, this.completedMaps,false)) 
				{
					continue;
				}
				Row lldpRow = new Row(Layer2Constants.LAYER2MAPPING);
				lldpRow.set("MAPID", Long.valueOf(this.mapId));
				lldpRow.set("FROMNODEADDRESS", fromAddress);
				lldpRow.set("IFINDEX", lldpMap.get("ifIndex"));
				lldpRow.set("IFNAME", lldpMap.get("ifName"));
				lldpRow.set("ENDNODEADDRESS", endAddress);
				lldpRow.set("DISCOVERTYPE", "LLDP");
				dObjMap.addRow(lldpRow);
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "Layer2Mapping: LldpMapping Updated to DO", ex);
			}
		}
		OpManagerLogger.printLog(1, "Layer2Mapping: LldpMapping Updated to DO");
	}


	/**
	 * Unlike the route, CDP and LLDP adders, this adder keeps an FDB link only when the link also
	 * appears in an element map built from the same result set.
	 */
	private void addRouterFdbMapping(int level) throws DataAccessException {
		Set<Map> fdbMapping = Layer2DBHandler.getInstance().getDtpFdbMapping(this.mapId ,level);
		if (fdbMapping == null) return;
		// Built once from the whole result set before the loop. It is looked up by from address,
		// and each of its sets is checked for an end address.
		Map<String,Set<String>> elemMap = Layer2Util.getInstance().getElemsAfterRemoved(fdbMapping);
		Iterator<Map> fdbitr = fdbMapping.iterator();
		while (fdbitr.hasNext()) {
			try {
				Map fdbMap = fdbitr.next();
				
				String fromAddress = (String) fdbMap.get("fromAddress");
				String endAddress = l2Util.getRouterIntfAddress(this.mapId, (String) fdbMap.get("endAddress"));
				// A link can pass the skip test and still be dropped below if the element map
				// lacks it.
				if (l2Util.toSkipThis(this.mapId, fromAddress, endAddress, this.completedMaps,false)) 
				{
					continue;
				}
				// The lookup uses the resolved end address. No row is added when the from address
				// is missing from the map or the end address is not in its set.
				Set nodeSet = (Set) elemMap.get(fromAddress);
				if (nodeSet != null && nodeSet.contains(endAddress)) 
				{
					Row arpRow = new Row(Layer2Constants.LAYER2MAPPING);
					arpRow.set("MAPID", Long.valueOf(this.mapId));
					arpRow.set("FROMNODEADDRESS", fromAddress);
					arpRow.set("IFINDEX", fdbMap.get("ifIndex"));
					arpRow.set("IFNAME", fdbMap.get("ifName"));
					arpRow.set("ENDNODEADDRESS", endAddress);
					arpRow.set("ENDPHYSADDRESS", fdbMap.get("endPhysAddress"));
					arpRow.set("DISCOVERTYPE", "FDB");
					dObjMap.addRow(arpRow);
				} 
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "Layer2Mapping: RouterFdbMapping Updated to DO", ex);
			}
		}
		OpManagerLogger.printLog(1, "Layer2Mapping: RouterFdbMapping Updated to DO");
	}


	/**
	 * Same steps as the router FDB adder, but over the switch FDB query. Its rows are also tagged
	 * FDB, so the table does not record which of the two adders produced them.
	 */
	private void addSwitchFdbMapping(int level) throws DataAccessException {
		Set<Map> sfdbMapping = Layer2DBHandler.getInstance().getSwitchDtpFdbMapping(this.mapId ,level);
		if (sfdbMapping == null) return;	
		Map<String,Set<String>> elemMap = Layer2Util.getInstance().getElemsAfterRemoved(sfdbMapping);
		Iterator<Map> sfdbitr = sfdbMapping.iterator();
		while (sfdbitr.hasNext()) {
			try {
				Map sfdbMap = sfdbitr.next();
				
				String fromAddress = (String) sfdbMap.get("fromAddress");
				String endAddress = l2Util.getRouterIntfAddress(this.mapId, (String) sfdbMap.get("endAddress"));
				if (l2Util.toSkipThis(this.mapId, fromAddress, endAddress, this.completedMaps,false)) 
				{
					continue;
				}
				Set nodeSet = (Set) elemMap.get(fromAddress);
				if (nodeSet != null && nodeSet.contains(endAddress)) 
				{
					Row arpRow = new Row(Layer2Constants.LAYER2MAPPING);
					arpRow.set("MAPID", Long.valueOf(this.mapId));
					arpRow.set("FROMNODEADDRESS", fromAddress);
					arpRow.set("IFINDEX", sfdbMap.get("ifIndex"));
					arpRow.set("IFNAME", sfdbMap.get("ifName"));
					arpRow.set("ENDNODEADDRESS", endAddress);
					arpRow.set("ENDPHYSADDRESS", sfdbMap.get("endPhysAddress"));
					arpRow.set("DISCOVERTYPE", "FDB");
					dObjMap.addRow(arpRow);
				} 
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "Layer2Mapping: SwitchFdbMapping Updated to DO", ex);
			}
		}
		OpManagerLogger.printLog(1, "Layer2Mapping: SwitchFdbMapping Updated to DO");
	}
	
	
	/**
	 * This query receives maxLevel and the rows gathered so far, whereas the non-ARP queries take
	 * only the map id and level.
	 */
	private void addRouterArpMapping(int level) throws DataAccessException {
		Set<Map> arpMapping = Layer2DBHandler.getInstance().getRouterArpMapping(this.mapId ,level, this.maxLevel,dObjMap);
		if (arpMapping == null) return;
		Iterator<Map> arpitr = arpMapping.iterator();
		while (arpitr.hasNext()) {
			try {
				Map arpMap = arpitr.next();
				
				String fromAddress = (String) arpMap.get("fromAddress");
				String endAddress = l2Util.getRouterIntfAddress(this.mapId, (String) arpMap.get("endAddress"));
				// Unlike FDB links, ARP links go straight to a row once they pass the skip test.
				if (l2Util.toSkipThis(this.mapId, fromAddress, endAddress, this.completedMaps,true)) {
					continue;
				}
				Row arpRow = new Row(Layer2Constants.LAYER2MAPPING);
				arpRow.set("MAPID", Long.valueOf(this.mapId));
				arpRow.set("FROMNODEADDRESS", fromAddress);
				arpRow.set("IFINDEX", arpMap.get("ifIndex"));
				arpRow.set("IFNAME", arpMap.get("ifName"));
				arpRow.set("ENDNODEADDRESS", endAddress);
				arpRow.set("ENDPHYSADDRESS", arpMap.get("endPhysAddress"));
				arpRow.set("DISCOVERTYPE", "ARP");
				dObjMap.addRow(arpRow);
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "Layer2Mapping: RouterArpMapping Updated to DO", ex);
			}
		}
		OpManagerLogger.printLog(1, "Layer2Mapping: RouterArpMapping Updated to DO");
	}


	/**
	 * Switch counterpart of the router ARP adder; both tag their rows ARP.
	 */
	private void addSwitchArpMapping(int level) throws DataAccessException {
		Set<Map> sarpMapping = Layer2DBHandler.getInstance().getSwitchArpMapping(this.mapId ,level, this.maxLevel,dObjMap);
		if (sarpMapping == null) return;
		Iterator<Map> sarpitr = sarpMapping.iterator();
		while (sarpitr.hasNext()) {
			try {
				Map sArpMap = sarpitr.next();
				
				String fromAddress = (String) sArpMap.get("fromAddress");
				String endAddress = l2Util.getRouterIntfAddress(this.mapId, (String) sArpMap.get("endAddress"));
				if (l2Util.toSkipThis(this.mapId, fromAddress, endAddress, this.completedMaps,true)) {
					continue;
				}
				Row arpRow = new Row(Layer2Constants.LAYER2MAPPING);
				arpRow.set("MAPID", Long.valueOf(this.mapId));
				arpRow.set("FROMNODEADDRESS", fromAddress);
				arpRow.set("IFINDEX", sArpMap.get("ifIndex"));
				arpRow.set("IFNAME", sArpMap.get("ifName"));
				arpRow.set("ENDNODEADDRESS", endAddress);
				arpRow.set("ENDPHYSADDRESS", sArpMap.get("endPhysAddress"));
				arpRow.set("DISCOVERTYPE", "ARP");
				dObjMap.addRow(arpRow);
			} catch (Exception ex) {
				OpManagerLogger.printErr(1, "Layer2Mapping: SwitchArpMapping Updated to DO", ex);
			}
		}
		OpManagerLogger.printLog(1, "Layer2Mapping: SwitchArpMapping Updated to DO");
	}
}
