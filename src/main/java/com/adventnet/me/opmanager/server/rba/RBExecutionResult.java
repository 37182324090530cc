/*
 * Records one workflow execution. The constructor inserts the execution row at once to get its ID.
 * Log rows then collect in one buffer, synchronized on itself, and reach the database only through
 * persistLogs() or persistResult(). Task logs link a log-details row to a task, run logs link one
 * to the execution, and the read methods rebuild task log views from the buffer.
 */
package com.adventnet.me.opmanager.server.rba;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.rba.task.RBTaskDataSource;
import com.adventnet.me.opmanager.server.reports.RunBookLogs;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RBExecutionResult {
	
	TaskInput taskInput = null;
	public DataObject toWrite = null; 
	Object latestAbortID = null;
	public Long executionID = null;
	long lastUpdateTime = System.currentTimeMillis();
	public RunBookTask currentTask = null;
	public Map resultMap = null;
	/**
	 * The index order used throughout is 0 execution, 1 run log, 2 task log, 3 log details. The
	 * names are read at construction, so each result keeps the tables that were current at that
	 * moment.
	 */
	String[] currentTables = {RBDynamicTables.rbook_exec.currentTable, RBDynamicTables.rbexec_log.currentTable, RBDynamicTables.task_log.currentTable, RBDynamicTables.log_details.currentTable};
	
	public RBExecutionResult(TaskInput taskInput) {
		this.taskInput = taskInput;
		resultMap = new HashMap();
		try {
			Row execRow = new Row(currentTables[0]);
			execRow.set("RBID", taskInput.rbID);
			execRow.set("MOID", Long.valueOf(taskInput.devObj.getMoID()));
			execRow.set("TRIGGERTYPE", Integer.valueOf(taskInput.trigger.type));
			execRow.set("TRIGGERID", Long.valueOf(taskInput.trigger.triggerID));
			execRow.set("TRIGGERINSTANCE", taskInput.trigger.instance);
			execRow.set("STARTTIME", new Timestamp(System.currentTimeMillis()));
		
			DataObject toAdd = new WritableDataObject();		
			toAdd.addRow(execRow);
		
			// The ID is taken from the row the insert returns; if the insert fails, the error is
			// only printed and executionID stays null.
			executionID = (Long) DataAccess.add(toAdd).getRow(currentTables[0]).get("EXECUTIONID");
		} catch(DataAccessException dae) {
			dae.printStackTrace();
		}
		toWrite = new WritableDataObject();
	}
	
	public int addLog(RunBookTask task, TaskLog tLog) {
		return addLog(task, tLog, 0); 
	}
	
	/**
	 * Adds a log-details row and a task log row that share its LOGID, and returns exitCode
	 * unchanged. Only this overload updates lastUpdateTime.
	 */
	public int addLog(RunBookTask task, TaskLog tLog, int exitCode) {
		try {
			Row lRow = null;
			synchronized(toWrite) {
				toWrite.addRow(lRow = getLogRow(tLog));
				
				Row tlRow = new Row(currentTables[2]);
				tlRow.set("LOGID", lRow.get("LOGID"));
				tlRow.set("EXECUTIONID", executionID);
				tlRow.set("ASSOCID", task.associationID);
				tlRow.set("MOID", Long.valueOf(task.devObj.getMoID()));
				tlRow.set("TASKNAME", task.name);
				toWrite.addRow(tlRow);
			}
			
			// exit code 1 marks an aborted task
			if(exitCode == 1) {
				latestAbortID = lRow.get("LOGID");
			}
		}
		catch(DataAccessException dae){
			dae.printStackTrace();
		}
		lastUpdateTime = System.currentTimeMillis();
		return exitCode;
	}
	
	/**
	 * Like the task overload, but the log is linked to the whole execution instead of a task; it
	 * returns this for chaining.
	 */
	public RBExecutionResult addLog(TaskLog tLog) {
		try {			
			Row lRow = null;
			synchronized(toWrite) {
				toWrite.addRow(lRow = getLogRow(tLog));
				
				Row rlRow = new Row(currentTables[1]);
				rlRow.set("LOGID", lRow.get("LOGID"));
				rlRow.set("EXECUTIONID", executionID);
				toWrite.addRow(rlRow);
			}
		}
		catch(DataAccessException dae){
			dae.printStackTrace();
		}
		return this;
	}
	
	public RBExecutionResult addLogAndExit(TaskLog tLog) {
		addLog(tLog);
		persistLogs();
		return this;
	}
	
	private Row getLogRow(TaskLog tLog) {
		Row toRet = new Row(currentTables[3]);
		toRet.set("LOGTIME", tLog.logTime);
		toRet.set("LOGSEVERITY", Integer.valueOf(tLog.logSeverity));
		toRet.set("LOGMESSAGE",tLog.message);
		return toRet;
	}

	/**
	 * With no abort, a success entry goes into the run log and the buffer is saved. After an
	 * abort, the buffer is saved first, then a run log row pointing at the latest abort's log
	 * entry is added and updated, so the run's own log shows that task's message.
	 */
	public RBExecutionResult persistResult() {
		if(latestAbortID == null) {
			addLog(new TaskLog(RBTaskDataSource.CLEAR_STATUS, NmsUtil.GetString("webclient.workflow.executionsuccess")));
			persistLogs();
		} else {
			try {
				Row rlRow = new Row(currentTables[1]);
				rlRow.set("LOGID", latestAbortID);
				rlRow.set("EXECUTIONID", executionID);
				synchronized(toWrite) {
					DataObject dataObj = persistLogs();
					dataObj.addRow(rlRow);
					DataAccess.update(dataObj);
				}
			} catch (DataAccessException dae) {
				dae.printStackTrace();
			}
		}
		return this;
	}
	
	/**
	 * Returns the DataObject from the add, or null if it fails.
	 */
	public DataObject persistLogs() {
		try{
		  return DataAccess.add(toWrite);
		}
		catch(DataAccessException dae){
			dae.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Pairs each buffered task log row with its log-details row by LOGID and skips rows that have
	 * no match. Entries follow the buffer's order and include the log ID.
	 */
	public List getExecutedTaskLogs() {
		List toRet = new ArrayList();
		synchronized(toWrite) {
			String rbTaskLog = currentTables[2];
			String logDetails = currentTables[3];
			HashMap map = null;
			try {
				for(Iterator ite = toWrite.getRows(rbTaskLog); ite.hasNext();) {
					Row rbTaskLogRow = (Row) ite.next();
					
					Iterator ite1 = toWrite.getRows(logDetails, new Criteria(new Column(logDetails, "LOGID"), rbTaskLogRow.get("LOGID"), QueryConstants.EQUAL));
					if(ite1.hasNext()) {
						toRet.add(map = new HashMap());
						Row logDetailsRow = (Row) ite1.next();
						
						map.put("logID", rbTaskLogRow.get("LOGID"));
						map.put("taskName", rbTaskLogRow.get("TASKNAME"));
						map.put("logSeverity", logDetailsRow.get("LOGSEVERITY"));
						map.put("logMessage", RunBookLogs.formatLogMessage(logDetailsRow.get("LOGMESSAGE").toString()));
					}
				} 
			} catch(DataAccessException dae) {
				dae.printStackTrace();
			}
		}
		return toRet;
	}
	
	public List getCurrentTaskLog() {
		List toRet = new ArrayList();
		synchronized(toWrite){
			Map taskLog = null;
			try {
				for(Iterator tlIt = toWrite.getRows(currentTables[2]); tlIt.hasNext();) {
					Iterator logIt = null;
					Row tlRow = null;
					if((logIt = toWrite.getRows(currentTables[3], new Criteria(new Column(currentTables[3], "LOGID"), (tlRow = (Row) tlIt.next()).get("LOGID"), QueryConstants.EQUAL))).hasNext()) {
						// Inserting at index 0 reverses the buffer's iteration order; unlike
						// getExecutedTaskLogs, no log ID is included.
						toRet.add(0, taskLog = new HashMap());
						taskLog.put("taskName", tlRow.get("TASKNAME"));
						Row logRow = (Row) logIt.next();
						taskLog.put("logSeverity", logRow.get("LOGSEVERITY"));
						taskLog.put("logMessage", RunBookLogs.formatLogMessage(logRow.get("LOGMESSAGE").toString()));
					}	
				}
			} catch(DataAccessException dae) {
				dae.printStackTrace();
			}
		}
		return toRet;
	}
	
	/**
	 * Reads the execution row back from the database and returns rbID and moID as strings; the map
	 * is empty if no row is found or the read fails.
	 */
	public Map getCurrentExecDetails() {
		Map toRet = new HashMap();
		try {
			DataObject dataObj = DataAccess.get(currentTables[0], new Criteria(new Column(currentTables[0], "EXECUTIONID"), executionID, QueryConstants.EQUAL));
			if(!dataObj.isEmpty()) {
				toRet.put("rbID", dataObj.getRow(currentTables[0]).get("RBID").toString());
				toRet.put("moID", dataObj.getRow(currentTables[0]).get("MOID").toString());
			}
		} catch(DataAccessException dae) {
			dae.printStackTrace();
		}
		return toRet;
	}
	
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
}
