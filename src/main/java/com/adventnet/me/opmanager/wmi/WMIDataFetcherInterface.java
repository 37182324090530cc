/*
 * Remote interface, so a fetcher can be served over RMI. Callers pass either a property set or
 * explicit connection and query values, and get column names and rows back.
 */
package com.adventnet.me.opmanager.wmi;

import java.rmi.Remote;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

public interface WMIDataFetcherInterface extends Remote {
	public DefaultTableModel getWMIDataAsTableModel(Properties dataFetchProps) throws WMIDataException;

	public DefaultTableModel getWMIDataAsTableModel(String mcName, String userName, String password, String nameSpace, String query) throws WMIDataException;
}
