/*
 * Turns a datastore into a property map plus lookup structures. Summary values go into
 * configProps, and a uuid is derived according to the backing type. VMFS extents map disk names to
 * partition numbers, each host mount becomes a small map keyed by the host's reference value, and
 * attached virtual machines are listed by reference value. Collections the API leaves unset stay
 * the shared immutable empty defaults.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VwDatastoreObject extends VwEntityObject {
	private List<String> vmMorIdList = Collections.EMPTY_LIST;
	private Map<String, Integer> extentInfo = Collections.EMPTY_MAP;
	/**
	 * Each value is a per-host map with the keys accessMode, isAccessible and path.
	 */
	private Map hostVsMountInfo = Collections.EMPTY_MAP;

	public VwDatastoreObject() {
	}

	public VwDatastoreObject(ManagedEntity mEntity) {
		super(mEntity);
		setMObjectProperties(mEntity);
	}

	protected void setMObjectProperties(ManagedEntity mEntity) {

		Datastore datastoreEntity = (Datastore) mEntity;
		configProps = new HashMap<String, Object>(4);

		DatastoreSummary summary = datastoreEntity.getSummary();
		String url = summary.getUrl();
		String uuid = "";
		
		configProps.put("accessible", summary.isAccessible());
		configProps.put("url", url);
		
		// Unboxed in the divisions below, so a capacity of 107374182400 bytes is stored as 102400.
		Long dCapacity = summary.getCapacity();
		Long dFreeSpace = summary.getFreeSpace();
		
		// Converting the value with bytes - Mega bytes.
		configProps.put("capacity", Math.round(dCapacity / 1048576.0d));
		configProps.put("freeSpace", Math.round(dFreeSpace / 1048576.0d));
		configProps.put("type", summary.getType());

		// Holds the same value as accessible above, stored under a second key.
		configProps.put("isAccessible", summary.isAccessible());
		configProps.put("multipleHostAccess", summary.getMultipleHostAccess());

		VirtualLogger.printLog(4, "Data Store type of "+mEntity.getName()+" is::"+summary.getType());
		
		DatastoreInfo dsInfo = datastoreEntity.getInfo();

		boolean isNAS = Boolean.FALSE;

		// The uuid branches are tried in the order NAS, VMFS, then by summary type; a datastore
		// that matches none of them stores no uuid key.
		if (dsInfo instanceof NasDatastoreInfo) {
			NasDatastoreInfo nasInfo = (NasDatastoreInfo) dsInfo;
			HostNasVolume nasVolume = nasInfo.getNas();
			configProps.put("remoteHost", nasVolume.getRemoteHost());
			configProps.put("remotePath", nasVolume.getRemotePath());
			
			String rHost = nasVolume.getRemoteHost();
			String rPath = nasVolume.getRemotePath();
			// A NAS uuid joins the remote host and path, so nas1 and /vol/ds1 give nas1:/vol/ds1;
			// if either is null or empty, the datastore name is used instead.
			if (rHost != null && rPath != null && !rHost.equals("") && !rPath.equals("")) {
				String pUuid = nasVolume.getRemoteHost() + ":" + nasVolume.getRemotePath();
				configProps.put("uuid", pUuid);
			}else {
				configProps.put("uuid", mEntity.getName());
			}
			isNAS = Boolean.TRUE;
		}else if (dsInfo instanceof VmfsDatastoreInfo){
			VmfsDatastoreInfo vmfsInfo = (VmfsDatastoreInfo) dsInfo;

			HostVmfsVolume vmfsVolume = vmfsInfo.getVmfs();
			configProps.put("uuid", vmfsVolume.getUuid());

			HostScsiDiskPartition[] extents = vmfsVolume.getExtent();

			if (extents != null) {
				// A disk listed twice keeps only its last partition, because put replaces the
				// earlier entry.
				extentInfo = new HashMap<String, Integer>(extents.length);
				for (int k = 0; k < extents.length; k++) {
					HostScsiDiskPartition ext = extents[k];
					extentInfo.put(ext.getDiskName(), ext.getPartition());
				}
			}
		}
		else if("VVOL".equals(summary.getType())) {
			
			// The uuid follows "vvol:" in the url; the trailing character is dropped.
			if(url ==null || url.equals("")) {
				// A null or empty url falls back to the datastore name; the VVOL type is compared
				// exactly, whereas the vsan and pmem checks lowercase the type first.
				uuid = mEntity.getName();
			}else {
				uuid = url.substring(url.lastIndexOf("vvol:")+5,url.length()-1);
			}
			
			configProps.put("uuid", uuid);
		} else if("vsan".equals(summary.getType().toLowerCase())

				){

			// The uuid follows "vsan:" in the url.
			try {
				
				if(url ==null || url.equals("")) {
					uuid = mEntity.getName();
				}else {
					// Any exception from the substring goes to the catch, which uses the datastore
					// name and logs the error.
					uuid = url.substring(url.lastIndexOf("vsan:")+5,url.length()-1);
				}
   			}
			catch(Exception e) {
				uuid = mEntity.getName();
				VirtualLogger.printErr(4, "Unable to configure UUId for Data Store "+mEntity.getName()+" of type: "+summary.getType(),e);
			}
			configProps.put("uuid", uuid);
		} else if("pmem".equals(summary.getType().toLowerCase())) {

			// Persistent memory url carries the uuid after "pmem:".
			try {
				if(url ==null || url.equals("")) {
					uuid = mEntity.getName();
				}else {
					// Uses the same extraction as vsan, but a failure falls back to the name
					// without logging.
					uuid = url.substring(url.lastIndexOf("pmem:")+5,url.length()-1);
				}
   			}
			catch(Exception e) {
				uuid = mEntity.getName();
			}
			configProps.put("uuid", uuid);
		}

		DatastoreHostMount[] hosts = datastoreEntity.getHost();

		if (hosts != null) {
			hostVsMountInfo = new HashMap<String, Object>(hosts.length);
			// isMount is reassigned from each host's mount info; an unmounted host gets the path
			// NA, so every entry has the same three keys.
			Boolean isMount = Boolean.FALSE;
			for (int k = 0; k < hosts.length; k++) {
				DatastoreHostMount dhMount = hosts[k];
				HostMountInfo hostMountInfo = dhMount.getMountInfo();
				Map mountInfo = new HashMap<String, Object>(3);
				mountInfo.put("accessMode", hostMountInfo.getAccessMode());
				mountInfo.put("isAccessible", hostMountInfo.getAccessible());

				isMount = hostMountInfo.getMounted();
				if (isMount) {
					mountInfo.put("path", hostMountInfo.getPath());
				} else {
					mountInfo.put("path", "NA");
				}
				// Keyed by the host's reference value, so a host listed twice keeps only its last
				// mount info.
				hostVsMountInfo.put(dhMount.getKey().getVal(), mountInfo);
			}
		}

		VirtualMachine[] vms = datastoreEntity.getVms();

		if (vms != null) {

			vmMorIdList = new ArrayList<String>(vms.length);

			for (int k = 0; k < vms.length; k++) {
				vmMorIdList.add(vms[k].getMOR().getVal());
			}
		}
	}

	public Map<String, Integer> getExtentInfo() {
		return this.extentInfo;
	}

	public Map getHostSystemMountInfo() {
		return this.hostVsMountInfo;
	}

	public List<String> getVirtualMachineMORList() {
		return this.vmMorIdList;
	}
}
