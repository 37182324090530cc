/*
 * Describes a datacenter by the reference values of its default folders, networks and datastores.
 * It puts no entries in configProps, so getMObjectProperties returns the base class's empty map.
 * All three lists are built in one pass in setMObjectProperties, with the folders read first.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VwDatacenterObject extends VwEntityObject {

	private List<String> datastoreMorIdList = Collections.EMPTY_LIST;
	private List<String> networkMorIdList = Collections.EMPTY_LIST;
	private List<String> defFolderMorIdList = Collections.EMPTY_LIST;

	public VwDatacenterObject() {
	}

	public VwDatacenterObject(ManagedEntity mEntity) {
		super(mEntity);
		setMObjectProperties(mEntity);
	}

	public void setMObjectProperties(ManagedEntity mEntity) {

		// One try block covers all three collections: an exception prints its stack trace and
		// stops the pass, so a failure while reading folders leaves networks and datastores as
		// empty lists.
		try {
			Datacenter datacenter = (Datacenter) mEntity;
			this.getDatacenterDefFolderMorIdList(datacenter);
			Network[] netEntities = datacenter.getNetworks();
			if (netEntities != null) {
				networkMorIdList = new ArrayList<String>(netEntities.length);
				for (int k = 0; k < netEntities.length; k++) {
					networkMorIdList.add(netEntities[k].getMOR().getVal());
				}
			}
			Datastore[] dsEntities = datacenter.getDatastores();
			if (dsEntities != null) {

				datastoreMorIdList = new ArrayList<String>(dsEntities.length);
				for (int k = 0; k < dsEntities.length; k++) {

					datastoreMorIdList.add(dsEntities[k].getMOR().getVal());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Folders are added in the order VM, host, datastore, network, but absent ones are skipped, so
	 * a position in the list does not identify the kind of folder.
	 */
	private void getDatacenterDefFolderMorIdList(Datacenter dcenter)
			throws Exception {

		// Builds a fresh list on every call, so repeated calls do not accumulate entries.
		defFolderMorIdList = new ArrayList<String>(4);

		Folder vmFolder = dcenter.getVmFolder();
		if (vmFolder != null) {
			defFolderMorIdList.add(vmFolder.getMOR().getVal());
		}

		Folder hostFolder = dcenter.getHostFolder();
		if (hostFolder != null) {
			defFolderMorIdList.add(hostFolder.getMOR().getVal());
		}

		Folder dsFolder = dcenter.getDatastoreFolder();
		if (dsFolder != null) {
			defFolderMorIdList.add(dsFolder.getMOR().getVal());
		}

		Folder netFolder = dcenter.getNetworkFolder();
		if (netFolder != null) {
			defFolderMorIdList.add(netFolder.getMOR().getVal());
		}
	}

	public List<String> getNetworkMORList() {
		return this.networkMorIdList;
	}

	public List<String> getDatastoreMORList() {
		return this.datastoreMorIdList;
	}

	public List<String> getDefaultFolderMORList() {
		return this.defFolderMorIdList;
	}

}
