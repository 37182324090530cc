/*
 * Stores each agent's CLI settings in a CLIDetails row alongside the HRDetails row that the
 * superclass handles. Every operation works on both rows in a set order. Adding writes the
 * HRDetails row first, then the CLIDetails row, and removes the HRDetails row again if the second
 * insert fails. Deleting goes the other way round. Reading merges both rows into one CLIDetails,
 * and updating runs the superclass update before the CLI columns.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;

/**
 * The CLI credentials of the devices: the HRDetails row of the agent and its CLIDetails row
 * (prompts, protocol, port, key file, timeout).
 */
public class RelationalCLIDetails extends RelationalHRDetails
{
	private static RelationalCLIDetails cliInstance = null;

	/**
	 * Pairs each CLIDetails column with its property key: getObject maps columns to properties,
	 * and updateObject maps properties back to columns.
	 */
	private static final String[][] CLI_KEYS = {{"PROMPT", "prompt"}, {"LOGINPROMPT", "loginPrompt"}, {"PASSWORDPROMPT", "passWordPrompt"}, {"PROTOCOL", "protocol"}, {"PORTNUMBER", "port"}, {"FILENAME", "sshKeyFile"}, {"TIMEOUT", "cliTimeout"}};

	private RelationalCLIDetails()
	{
	}

	public static synchronized RelationalCLIDetails getCLIInstance()
	{
		if(cliInstance == null) {
			cliInstance = new RelationalCLIDetails();
		}
		return cliInstance;
	}

	/**
	 * The cast makes the call resolve to the HRDetails overload, which holds the logic; without it
	 * the call would resolve to this method and recurse.
	 */
	public boolean addObject(CLIDetails cli)
	{
		return addObject((HRDetails)cli);
	}

	/** Stores both rows; details that are not CLI details get the CLI defaults. */
	public boolean addObject(HRDetails hrd)
	{
		// The HRDetails row goes in first, so when it fails no CLIDetails row is written.
		if(!super.addObject(hrd)) {
			return false;
		}
		CLIDetails cli = hrd instanceof CLIDetails ? (CLIDetails)hrd : new CLIDetails();
		try {
			DataObject dobj = DataAccess.constructDataObject();
			Row row = new Row("CLIDetails");
			row.set("AGENTNAME", hrd.getAgentName());
			row.set("PROMPT", cli.getPrompt());
			row.set("LOGINPROMPT", cli.getLoginPrompt());
			row.set("PASSWORDPROMPT", cli.getPasswordPrompt());
			row.set("PROTOCOL", cli.getProtocol());
			row.set("PORTNUMBER", Integer.valueOf(cli.getPort()));
			row.set("FILENAME", cli.getKeyFile());
			// The timeout is held as a string; a non-numeric value such as "abc" throws here and
			// leads to the rollback below.
			row.set("TIMEOUT", Integer.valueOf(Integer.parseInt(cli.getTimeout())));
			dobj.addRow(row);
			DataAccess.add(dobj);
			return true;
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "RelationalCLIDetails : cannot store the CLI details of " + hrd.getAgentName(), e);
			// Removes the HRDetails row just added, so the agent is not left with that row but no
			// CLIDetails row.
			super.deleteObject(hrd.getAgentName());
			return false;
		}
	}

	public boolean deleteObject(String agentName)
	{
		try {
			// The CLIDetails row is deleted first; if that throws, the HRDetails row is kept and
			// false is returned.
			DataAccess.delete(agentCriteria("CLIDetails", agentName));
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "RelationalCLIDetails : cannot delete the CLI details of " + agentName, e);
			return false;
		}
		return super.deleteObject(agentName);
	}

	/** The agent's details as CLIDetails; null when it has no CLI details. */
	public Object getObject(String agentName)
	{
		// The HRDetails row is required: without it there is no result, even when a CLIDetails row
		// exists.
		Row hrRow = getRow(agentName);
		if(hrRow == null) {
			return null;
		}
		try {
			DataObject dobj = DataAccess.get("CLIDetails", agentCriteria("CLIDetails", agentName));
			if(dobj.isEmpty()) {
				return null;
			}
			Row row = dobj.getFirstRow("CLIDetails");
			// Starts from the HRDetails properties and lays the CLI columns over them; a null
			// column leaves its property unset.
			Properties p = toProperties(hrRow);
			for(String[] key : CLI_KEYS) {
				Object value = row.get(key[0]);
				if(value != null) {
					p.setProperty(key[1], value.toString());
				}
			}
			CLIDetails cli = new CLIDetails();
			cli.setProperties(p);
			return cli;
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "RelationalCLIDetails : cannot read the CLI details of " + agentName, e);
			return null;
		}
	}

	/** Writes the credentials and the CLI settings given for the agent (agentName). */
	public boolean updateObject(Properties prop)
	{
		// The HRDetails update always runs first, and its result is kept as the fallback return
		// value.
		boolean ret = super.updateObject(prop);
		UpdateQueryImpl uq = new UpdateQueryImpl("CLIDetails");
		boolean changed = false;
		for(String[] key : CLI_KEYS) {
			String value = prop.getProperty(key[1]);
			if(value == null) {
				continue;
			}
			// Port and timeout must parse as integers; a value such as "22x" is skipped, leaves
			// the column as it is, and does not count as a change.
			if(key[0].equals("PORTNUMBER") || key[0].equals("TIMEOUT")) {
				try {
					uq.setUpdateColumn(key[0], Integer.valueOf(value.trim()));
				} catch(NumberFormatException e) {
					continue;
				}
			} else {
				uq.setUpdateColumn(key[0], value);
			}
			changed = true;
		}
		if(!changed) {
			// With no CLI keys given, the result is just that of the HRDetails update.
			return ret;
		}
		try {
			uq.setCriteria(agentCriteria("CLIDetails", prop.getProperty("agentName")));
			// True when a CLIDetails row changed or the HRDetails update succeeded.
			return DataAccess.update(uq) > 0 || ret;
		} catch(Exception e) {
			OpManagerLogger.printErr(1, "RelationalCLIDetails : cannot update the CLI details of " + prop.getProperty("agentName"), e);
			return false;
		}
	}
}
