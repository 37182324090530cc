package com.calvodex.opmanager.server.advancedreports.ondemandreports;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/**
* @category Handles the logging of on demand reports
**/
public class ReportsLogHandler {
    
    /**
     * Lazily created without locking, so concurrent first calls may each build an instance.
     */
    private static ReportsLogHandler logHandler = null;
    public static ReportsLogHandler getInstance() 
    {
        if(ReportsLogHandler.logHandler == null) 
        {
            logHandler = new ReportsLogHandler();
        }
        return ReportsLogHandler.logHandler;
    }
    
    private ReportsLogHandler() 
    {
    }
    private static final String TABLE_NAME ="REPORTSLOGGER";
    /**
    * Logs the messages
    * @param reportId id of the report
    * @param reportType current report type
    * @param message value to be log into the database
    * @param logType type of the log
    **/
    public void addLogEntry(long reportId,long reportType,String message,String logType) throws Exception
    {
         // Any other log type, or a case difference such as "error", is silently dropped; a null
         // logType throws NullPointerException.
         if(logType.equals("ERROR") || logType.equals("INFO") || logType.equals("AUDIT"))
         {
            DataObject dataObject = new WritableDataObject();
            Row logRow = new Row(ReportsLogHandler.TABLE_NAME);
            logRow.set("REPORTID",reportId);
            logRow.set("REPORTTYPE",reportType);
            logRow.set("LOGTYPE",logType);
            // The time is taken at insert, not when the logged event happened.
            logRow.set("LOGGEDTIME",System.currentTimeMillis());
            logRow.set("MESSAGE",message);
            dataObject.addRow(logRow);
            // Each call writes one row straight to the database.
            DataAccess.add(dataObject);
            
         }
    }
    
   
}
