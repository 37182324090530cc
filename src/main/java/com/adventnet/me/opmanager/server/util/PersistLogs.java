/*
 * Writes log entries to two database tables, "SystemLog" and "ReportLog", which are registered
 * with DynamicTableHandler when the class loads. The addLog overloads build and add one system-log
 * row per call. The notification, maintenance and error helpers fill the trigger type and log type
 * from LogVariables and then delegate to addLog. addBulkNotificationLog collects many rows into
 * one DataObject and writes them with a single DataAccess.add. addReportLog writes to the report
 * table instead. Write errors are printed and not thrown to the caller.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PersistLogs 
{
	LogVariables logVar = LogVariables.getInstance();
    /**
     * currentTable is read from these parameters at each write, not cached in this class.
     */
    static TableParams tableProp= null;
    static TableParams srTableProp= null;
    /**
     * Runs once when the class loads, so both tables are registered before any log method can run.
     */
    static
	{
		DynamicTableHandler.getInstance().register(tableProp = new TableParams("SystemLog")); 
		DynamicTableHandler.getInstance().register(srTableProp = new TableParams("ReportLog"));
	}

    public void addLog(final Long moID, final Long trigger, final Long triggerType, final Long type, String message,
            final String entity) {
        // Stamps the entry with the current time; the other overload lets callers supply their own
        // time.
        this.addLog(moID, trigger, triggerType, type, message, entity, new Timestamp(System.currentTimeMillis()));
    }

    /**
     * Builds one system-log row, trimming the message through trimMsg. Only DataAccessException is
     * caught here; other exceptions reach the caller.
     */
    public void addLog(final Long moID, final Long trigger, final Long triggerType, final Long type, String message,
            final String entity, Timestamp time) {
        DataObject toWrite = (DataObject) new WritableDataObject();
        try {
            Row logRow = new Row(PersistLogs.tableProp.currentTable);
            logRow.set("MOID", moID);
            logRow.set("TRIGGERID", trigger);
            logRow.set("TRIGGERTYPE", triggerType);
            logRow.set("COLLECTIONTIME", time);
            logRow.set("TYPE", type);
            logRow.set("LOGMESSAGE", trimMsg(message));
            logRow.set("LOGENTITY", entity);
            toWrite.addRow(logRow);
            DataAccess.add(toWrite);
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
    }
    
    /**
     * Each map must supply "MoName", "profileID", "description" and "operation". All rows go in
     * one add, so any failure, such as a non-numeric profileID, is printed and leaves the whole
     * batch unwritten.
     */
    public void addBulkNotificationLog(List<Map<String,String>> notifAuditList){
    	DataObject toWrite = (DataObject) new WritableDataObject();
        try {
        	Iterator iter = notifAuditList.iterator();
        	while(iter.hasNext()){
        		Map<String, String> notifAudit = (Map)iter.next();
        		Row logRow = new Row(PersistLogs.tableProp.currentTable);
                // The managed-object name is resolved to its ID through MODBUtil for each entry.
                logRow.set("MOID", new Long(MODBUtil.getInstance().getMoID(notifAudit.get("MoName"))));
                logRow.set("TRIGGERID", new Long(notifAudit.get("profileID")));
                logRow.set("TRIGGERTYPE", logVar.notification);
                logRow.set("COLLECTIONTIME", new Timestamp(System.currentTimeMillis()));
                logRow.set("TYPE", logVar.info);
                logRow.set("LOGMESSAGE", trimMsg(notifAudit.get("description")));
                logRow.set("LOGENTITY", notifAudit.get("operation"));
                toWrite.addRow(logRow);
        	}
            
            DataAccess.add(toWrite);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Records an error-type entry stamped with the current time and with no log entity.
     */
    public void addErr(Long moID, Long trigger, Long triggerType, String message)
    {
        addLog(moID, trigger, triggerType, logVar.error, 
               message, null, new Timestamp(System.currentTimeMillis()));
    }

    public void addNotificationLog(String moName, Long profileID, long logtype, String message, String entity){
    	this.addLog(new Long(MODBUtil.getInstance().getMoID(moName)), profileID, logVar.notification,
    			 Long.valueOf(logtype), message, entity);
    }

    public void addNotificationTemplateLog(String moName, Long profileID, long logtype, String message, String entity){
    	this.addLog(new Long(MODBUtil.getInstance().getMoID(moName)), profileID, logVar.notificationTemplate,
    			 Long.valueOf(logtype), message, entity);
    }
    
    /**
     * isTemplate chooses between the two notification trigger types; the log type is always audit.
     */
    public void addNPAuditLog(Long moId, Long profileID, String message, String entity,boolean isTemplate){
    	this.addLog(moId, profileID, isTemplate? logVar.notificationTemplate : logVar.notification, logVar.audit, message, entity,
    			new Timestamp(System.currentTimeMillis()));
    }
    
    /**
     * Maintenance entries use the task ID as the trigger and info as the type, with no entity.
     */
    public void addMaintenanceLog(Long moID, Long taskID, String message)
    {
        addLog(moID, taskID, logVar.maintenance, logVar.info, 
               message, null);
    }
    
    public void addMaintenanceErr(Long moID, Long taskID, String message)
    {
        addErr(moID, taskID, logVar.maintenance, message);
    }
    
    /**
     * Report-log rows carry the schedule ID in place of MOID and trigger columns. Their message is
     * stored without trimming.
     */
    public void addReportLog(Long taskID, String message)
    {
        DataObject toWrite = (DataObject) new WritableDataObject();
        try {
            Row logRow = new Row(PersistLogs.srTableProp.currentTable);
            logRow.set("SCHEDULEID", taskID);
            logRow.set("COLLECTIONTIME", new Timestamp(System.currentTimeMillis()));
            logRow.set("TYPE", logVar.info);
            logRow.set("LOGMESSAGE", message);
            toWrite.addRow(logRow);
            DataAccess.add(toWrite);
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
    }
    
    /**
     * A 9000-character message keeps its first 7980 characters plus a 10-character suffix, giving
     * 7990. Messages of up to 8000 characters pass unchanged, and a null message throws.
     */
    private String trimMsg(String message){
    	/* messages longer than 8000 characters are cut and marked as truncated */
    	if(message.length() > 8000)
    		message = message.substring(0,7980)+" .........";
    	return message;
    }
}
