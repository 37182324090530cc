package com.adventnet.me.opmanager.server.wmi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

/**
 * What a domain controller gets when it is discovered: the Active Directory services to monitor
 * on it, and its operating system version and service pack read over WMI.
 */
public class DCUtil
{
	/**
	 * Adds a monitor (Services row with its own MOID, not yet monitored) of each Active Directory
	 * service (ADServicesDefinition) that the device does not monitor yet.
	 */
	public void addADServices(String deviceName)
	{
		try {
			// A null criteria reads every definition.
			DataObject adDO = DataAccess.get("ADServicesDefinition", (Criteria)null);
			DataObject existing = DataAccess.get("Services", new Criteria(new Column("Services", "PARENTDEVICENAME"), deviceName, QueryConstants.EQUAL));
			for(Iterator it = adDO.getRows("ADServicesDefinition"); it.hasNext();) {
				Object definitionID = ((Row)it.next()).get("SERVICEDEFINITIONID");
				// Definitions the device already has a Services row for are skipped, so running
				// this again adds no duplicates.
				if(existing.getRow("Services", new Criteria(new Column("Services", "SERVICEDEFINITIONID"), definitionID, QueryConstants.EQUAL)) != null) {
					continue;
				}
				DataObject esDo = new WritableDataObject();
				// The MANAGEDOBJECTID row supplies the MOID, and the same value is set on the
				// AvailabilityElementID and Services rows so all three are added in one data
				// object.
				Row moidRow = new Row("MANAGEDOBJECTID");
				esDo.addRow(moidRow);
				Row availRow = new Row("AvailabilityElementID");
				availRow.set("ELEMENTID", moidRow.get("MOID"));
				esDo.addRow(availRow);
				Row esRow = new Row("Services");
				esRow.set("SERVICEDEFINITIONID", definitionID);
				esRow.set("PARENTDEVICENAME", deviceName);
				esRow.set("MOID", moidRow.get("MOID"));
				esDo.addRow(esRow);
				// The MOID is read back from the data object that was added, not from the row
				// built above.
				Object moid = DataAccess.add(esDo).getRow("MANAGEDOBJECTID").get("MOID");
				// A new monitor starts in the not-monitored state, stamped with the current time.
				AvailabilityHandler.getInstance().storeNotMonitoredState((Long)moid, new Timestamp(System.currentTimeMillis()));
			}
		} catch(Exception e) {
			// An error stops the remaining definitions; monitors already added stay.
			OpManagerLogger.printErr(1, "DCUtil : cannot add the Active Directory services of " + deviceName, e);
		}
	}

	/**
	 * Reads the operating system version and service pack of the domain controller over WMI
	 * (Win32_OperatingSystem) with its credentials and sets them on it; they stay unset when it
	 * cannot be read.
	 */
	public void queryAndSetPropertiesForDC(OpManagerObject dcObj)
	{
		try {
			HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(dcObj.getName());
			ArrayList columns = new ArrayList();
			columns.add("Version");
			columns.add("CSDVersion");
			Properties fetchProps = WMIDataFetcherUtil.getDataFetcherProps(dcObj.getName(), hrd, "ROOT\\CIMV2", "Win32_OperatingSystem", columns, null);
			DefaultTableModel dtm = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(fetchProps);
			// With no row, the version and service pack stay unset.
			if(dtm == null || dtm.getRowCount() == 0) {
				return;
			}
			Properties props = new Properties();
			// Columns 0 and 1 follow the order of the list above: Version, then CSDVersion.
			if(dtm.getValueAt(0, 0) != null) {
				props.setProperty("versionNumber", dtm.getValueAt(0, 0).toString());
			}
			if(dtm.getValueAt(0, 1) != null) {
				props.setProperty("servicePack", dtm.getValueAt(0, 1).toString());
			}
			// Only the values that were read are set; a null column is left out.
			dcObj.setProperties(props);
		} catch(Exception e) {
			OpManagerLogger.printErr(2, "DCUtil : cannot read the properties of the domain controller " + dcObj.getName(), e);
		}
	}
}
