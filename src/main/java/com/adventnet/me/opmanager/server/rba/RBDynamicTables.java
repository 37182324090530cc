/*
 * Registers the four run book tables with the dynamic table handler once, when the class is first
 * loaded; RBExecutionResult reads each table's currentTable to name the tables it writes.
 */
package com.adventnet.me.opmanager.server.rba;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;

public class RBDynamicTables {
	
	public static TableParams rbook_exec = null;
	public static TableParams log_details = null;
	public static TableParams rbexec_log = null;
	public static TableParams task_log = null;

	static{
		DynamicTableHandler dynaHandle = DynamicTableHandler.getInstance();
		dynaHandle.register(rbook_exec = new TableParams("RunBookExecution"));
		dynaHandle.register(log_details = new TableParams("LogDetails"));
		dynaHandle.register(rbexec_log = new TableParams("RunBookLog"));
		dynaHandle.register(task_log = new TableParams("RunBookTaskLog"));
	}
}
