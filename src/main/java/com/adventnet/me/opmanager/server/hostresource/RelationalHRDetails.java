/*
 * Stores one HRDetails row per agent, keyed by AGENTNAME, with add, read, update and delete
 * operations. getInstance hands out one shared instance. The protected constructor, getRow,
 * toProperties and agentCriteria let RelationalCLIDetails build on this class: it reuses the
 * HRDetails row and the same AGENTNAME criteria for its own table. Reads log their failures and
 * return null, so callers cannot tell a missing agent from a failed read.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;

/**
 * The host-resource (WMI) credentials of the devices, one HRDetails row per agent: user name,
 * password and OS type.
 */
public class RelationalHRDetails
{
	private static RelationalHRDetails hrInstance = null;

	/**
	 * Protected so that RelationalCLIDetails can subclass it; other code gets the instance through
	 * getInstance.
	 */
	protected RelationalHRDetails()
	{
	}

	public static synchronized RelationalHRDetails getInstance()
	{
		if(hrInstance == null) {
			hrInstance = new RelationalHRDetails();
		}
		return hrInstance;
	}

	/**
	 * Matches rows whose AGENTNAME equals the name. The table is a parameter, so the subclass uses
	 * it for CLIDetails too.
	 */
	protected static Criteria agentCriteria(String table, String agentName)
	{
		return new Criteria(new Column(table, "AGENTNAME"), agentName, QueryConstants.EQUAL);
	}

	/** Stores the details of the agent; false when it has no name or the store fails. */
	public boolean addObject(HRDetails hrd)
	{
		// A missing name returns false without touching the database.
		if(hrd == null || hrd.getAgentName() == null) {
			return false;
		}
		try {
			DataObject dobj = DataAccess.constructDataObject();
			Row row = new Row("HRDetails");
			row.set("AGENTNAME", hrd.getAgentName());
			row.set("USERNAME", hrd.getUserName());
			row.set("PASSWORD", hrd.getPassWord());
			row.set("TYPE", hrd.getType());
			dobj.addRow(row);
			DataAccess.add(dobj);
			return true;
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "RelationalHRDetails : cannot store the details of " + hrd.getAgentName(), e);
			return false;
		}
	}

	public boolean deleteObject(String agentName)
	{
		try {
			DataAccess.delete(agentCriteria("HRDetails", agentName));
			// True whenever the delete call does not throw.
			return true;
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "RelationalHRDetails : cannot delete the details of " + agentName, e);
			return false;
		}
	}

	/** The details of the agent as HRDetails; null when there are none. */
	public Object getObject(String agentName)
	{
		Row row = getRow(agentName);
		if(row == null) {
			return null;
		}
		HRDetails hrd = new HRDetails();
		hrd.setProperties(toProperties(row));
		return hrd;
	}

	protected Row getRow(String agentName)
	{
		try {
			DataObject dobj = DataAccess.get("HRDetails", agentCriteria("HRDetails", agentName));
			// When several rows match, only the first is used.
			return dobj.isEmpty() ? null : dobj.getFirstRow("HRDetails");
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "RelationalHRDetails : cannot read the details of " + agentName, e);
			return null;
		}
	}

	protected static Properties toProperties(Row row)
	{
		Properties p = new Properties();
		// Maps each column to its property key; a null column is left out of the result.
		String[][] keys = {{"AGENTNAME", "agentName"}, {"USERNAME", "userName"}, {"PASSWORD", "passWord"}, {"TYPE", "type"}};
		for(String[] key : keys) {
			Object value = row.get(key[0]);
			if(value != null) {
				p.setProperty(key[1], value.toString());
			}
		}
		return p;
	}

	/** Writes the user name, password and type given for the agent (agentName). */
	public boolean updateObject(Properties prop)
	{
		String agentName = prop.getProperty("agentName");
		UpdateQueryImpl uq = new UpdateQueryImpl("HRDetails");
		boolean changed = false;
		// Maps property keys to columns; only the properties present are written.
		String[][] keys = {{"userName", "USERNAME"}, {"passWord", "PASSWORD"}, {"type", "TYPE"}};
		for(String[] key : keys) {
			if(prop.getProperty(key[0]) != null) {
				uq.setUpdateColumn(key[1], prop.getProperty(key[0]));
				changed = true;
			}
		}
		// With no agentName the result is false; with a name but no fields it is true, and no
		// query runs.
		if(agentName == null || !changed) {
			return agentName != null;
		}
		try {
			uq.setCriteria(agentCriteria("HRDetails", agentName));
			// True only when at least one row was updated, so an unknown agent gives false.
			return DataAccess.update(uq) > 0;
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "RelationalHRDetails : cannot update the details of " + agentName, e);
			return false;
		}
	}

	/**
	 * Wraps the type into the Properties form and goes through updateObject, with the same
	 * results.
	 */
	public boolean updateObjectType(String agentName, String type)
	{
		Properties p = new Properties();
		p.setProperty("agentName", agentName);
		p.setProperty("type", type);
		return updateObject(p);
	}
}
