/*
 * Refreshes hardware inventory for managed, state-1 devices in the Server, Desktop and
 * DomainController categories or their child categories. getInstance creates one instance, whose
 * constructor looks up TopoAPI and starts a one-thread scheduler. The scheduler first runs 10
 * minutes later, then again 12 hours after each run ends. Each run queries every matching device
 * with WMI and SNMP availability flags, and passes the device and its stored RAM and disk sizes to
 * InventoryCollection.
 */
package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.discovery.InventoryCollection;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AssetDetailsFetcher {
	private static AssetDetailsFetcher assetDetailsFetcher = null;
	
	private ScheduledExecutorService scheduler = null;
	private TopoAPI tApi = null;
	
	public static AssetDetailsFetcher getInstance() {
		
		if(assetDetailsFetcher == null) {
			assetDetailsFetcher = new AssetDetailsFetcher();
		}
		return assetDetailsFetcher;
	}
	
	/**
	 * Exceptions are only printed, so getInstance still returns an instance. If the TopoAPI lookup
	 * throws, no collection is ever scheduled.
	 */
	private AssetDetailsFetcher() {
		try {
			if(tApi == null) {
				tApi =(TopoAPI) NmsUtil.getAPI("TopoAPI");
			}
			OpManagerLogger.printLog(4,
					"AssetDetailsFetcher Scheduler started time :::::::::::" + System.currentTimeMillis());
			scheduleAssetFetcher();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void scheduleAssetFetcher() {
		scheduler = Executors.newScheduledThreadPool(1);
		// With fixed delay, 12*60 minutes (720, i.e. 12 hours) count from the end of each run, so
		// runs never overlap.
		scheduler.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				initiateInventoryCollection();
			}
		}, 10, 12*60, TimeUnit.MINUTES);
	}
	
	private void initiateInventoryCollection() {
		// The WMI flag is 'true' when a WMI credential is mapped. If none is, it is 'true' only
		// when HRDetails has a row for the device and its vendor is Microsoft. The SNMP flag is
		// 'true' when an SNMP credential is mapped.
		String deviceCredentialQuery = "Select ManagedObject.NAME,RAMSIZE,HARDDISKSIZE,CASE WHEN SnmpcredentialMap.MOID IS NULL THEN 'false' ELSE 'true' END as SNMP,CASE WHEN WMICredentialMap.MOID IS NULL THEN CASE WHEN HRDetails.AGENTNAME IS NOT NULL AND OpManagerObject.VENDORID=(Select VENDORID from VendorDetails where NAME='Microsoft' ) THEN 'true' ELSE 'false' END ELSE 'true' END as WMI "
				+ "from ManagedObject inner join OpManagerObject on ManagedObject.NAME = OpManagerObject.NAME "
				+ "left join SnmpcredentialMap on ManagedObject.MOID=SnmpcredentialMap.MOID "
				+ "left join WMICredentialMap on ManagedObject.MOID=WMICredentialMap.MOID "
				+ "left join HRDetails on HRDetails.AGENTNAME=ManagedObject.NAME "
				+ "where CATEGORY in (select CATEGORYNAME from categorydefinition left join parentcategory on categorydefinition.categoryid=parentcategory.categoryid where CATEGORYNAME IN ('Server','Desktop','DomainController') or PARENTNAME IN ('Server','Desktop','DomainController')) and STATE=1 and MANAGED='true'";
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			TopoDBUtil.getInstance();
			// ps is still null here. The finally block passes both rs and ps to
			// closeResultSetAndStmt.
			rs = TopoDBUtil.getResultSet(ps, deviceCredentialQuery, new ArrayList<>(), new ArrayList<>());
			while (rs.next()) {
				String deviceName = rs.getString(1);
				// getInt returns 0 when the stored size is SQL NULL, so collection receives 0 as
				// the previous value.
				int oldRamSize = rs.getInt(2);
				int oldHardDiskSize = rs.getInt(3);
				// WMI (column 5) takes precedence over SNMP (column 4)
				if ("true".equals(rs.getString(5))) {
					InventoryCollection.getInstance().performInventoryCollectionUsingWMI(deviceName, oldRamSize, oldHardDiskSize);
				} else if ("true".equals(rs.getString(4))) {
					// Devices with neither flag set are skipped. The SNMP path needs the topology
					// object, fetched by name.
					InventoryCollection.getInstance().performInventoryCollection((OpManagerObject)tApi.getByName(deviceName), oldRamSize, oldHardDiskSize);
				}
			}

		} catch (Exception ex) {
			// Any exception ends this pass, and the remaining rows wait for the next scheduled
			// run.
			ex.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
		}
	}

}
