/*
 * Captures a cluster or standalone compute resource as plain identifiers and a property map. The
 * constructor lets the base class record identity and parent, then fills the network, datastore
 * and host lists with managed object reference values and records capacity figures and the das and
 * drs flags in configProps. The no-argument constructor leaves every list as the shared immutable
 * empty list and the map empty.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.ClusterConfigInfo;
import com.vmware.vim25.ComputeResourceSummary;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class VwClusterObject extends VwEntityObject {

	private List<String> datastoreMorIdList = Collections.EMPTY_LIST;
	private List<String> networkMorIdList  = Collections.EMPTY_LIST;
	private List<String> hostMorIdList = Collections.EMPTY_LIST;

	public VwClusterObject() {
	}

	public VwClusterObject(ManagedEntity mEntity) {
		super(mEntity);
		// Called here rather than from the base constructor so it runs after this class's field
		// initializers; called earlier, the EMPTY_LIST initializers would overwrite the filled
		// lists.
		setMObjectProperties(mEntity);
	}

	/**
	 * A null array from the API leaves the matching list as Collections.EMPTY_LIST, which throws
	 * UnsupportedOperationException on add, so callers must treat the getter results as read-only.
	 */
	public void setMObjectProperties(ManagedEntity mEntity) {

		ComputeResource clusterEntity = (ComputeResource) mEntity;

		Network[] netEntities = clusterEntity.getNetworks();

		if (netEntities != null) {

			networkMorIdList = new ArrayList<String>(netEntities.length);

			for (int k = 0; k < netEntities.length; k++) {

				Network net = netEntities[k];
				networkMorIdList.add(net.getMOR().getVal());
			}
		}

		Datastore[] dsEntities = clusterEntity.getDatastores();

		if (dsEntities != null) {

			datastoreMorIdList = new ArrayList<String>(dsEntities.length);

			for (int k = 0; k < dsEntities.length; k++) {

				Datastore ds = dsEntities[k];
				datastoreMorIdList.add(ds.getMOR().getVal());
			}
		}

		HostSystem[] hosts = clusterEntity.getHosts();

		if (hosts != null) {

			hostMorIdList = new ArrayList<String>(hosts.length);

			for (int k = 0; k < hosts.length; k++) {

				HostSystem hs = hosts[k];
				hostMorIdList.add(hs.getMOR().getVal());
			}
		}

		ComputeResourceSummary clusterSummary = clusterEntity.getSummary();

		// Both totals divide by powers of 1024 and round to the nearest whole unit: a totalCpu of
		// 10240 gives 10, stored as an Integer after the int cast, while a totalMemory of
		// 68719476736 gives 64, stored as a Long from Math.round.
		configProps = new HashMap<String, Object>(6);

		// Converting the value from MHz to GHz.
		configProps.put("totalCpu", (int) Math.round(clusterSummary.getTotalCpu() / 1024.0d));
		// Converting the value from bytes to GigaBytes.
		configProps.put("totalMemory", Math.round(clusterSummary.getTotalMemory() / 1073741824.0d));
		configProps.put("effectiveCpu", clusterSummary.getEffectiveCpu());
		configProps.put("effectiveMemory", clusterSummary.getEffectiveMemory());
		// Both flags start false and are overwritten only for a ClusterComputeResource, so a plain
		// ComputeResource reports neither feature as enabled.
		configProps.put("dasEnabled", Boolean.FALSE);
		configProps.put("drsEnabled", Boolean.FALSE);

		if (clusterEntity instanceof ClusterComputeResource) {
			ClusterComputeResource clusterE = (ClusterComputeResource) clusterEntity;
			ClusterConfigInfo configInfo = clusterE.getConfiguration();
			configProps.put("dasEnabled", configInfo.getDasConfig().getEnabled());
			configProps.put("drsEnabled", configInfo.getDrsConfig().getEnabled());

		}
	}

	public List<String> getDatastoreMORList() {
		return this.datastoreMorIdList;
	}

	public List<String> getNetworkMORList() {
		return this.networkMorIdList;
	}

	public List<String> getHostSystemMORList() {
		return this.hostMorIdList;
	}

}
