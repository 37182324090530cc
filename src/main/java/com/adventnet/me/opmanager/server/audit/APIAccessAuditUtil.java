/*
 * Buffers API access audit entries in memory and writes them in batches to the APIAccessLog table,
 * reads that table back as display-ready maps, and loads the names of REST operations marked not
 * to be audited. The single shared instance comes from getInstance. addAuditLogToObj appends each
 * entry, and once the buffer holds more than 30 it takes and empties the buffer through
 * getClonedAuditLog and hands the copy to populateAuditLogToDB. Entries below the threshold stay
 * in memory until a later add pushes the count over.
 */
package com.adventnet.me.opmanager.server.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class APIAccessAuditUtil
{
	/**
	 * Created on the first getInstance call and shared after that.
	 */
	private static APIAccessAuditUtil apiAccessAuditUtil = null;

	/**
	 * Holds Properties entries waiting to be written, and is emptied on each flush.
	 */
	private Vector auditLogVec = null;
	/**
	 * Names of operations whose AUDITLOG column is false, replaced on each populatePostAPI call;
	 * it starts empty.
	 */
	public Vector auditPostVec = null;
	/**
	 * Lock object only for the flush check in addAuditLogToObj; its value is never read or
	 * changed.
	 */
	private Integer dbSynch = new Integer(0);

		/**
		 * Synchronized so that concurrent first callers all get one instance.
		 */
		public static synchronized APIAccessAuditUtil getInstance() {
			if (apiAccessAuditUtil == null) {
			apiAccessAuditUtil = new APIAccessAuditUtil();
		}
		return apiAccessAuditUtil;
	}

	private APIAccessAuditUtil() {
	 	auditLogVec = new Vector();
		auditPostVec = new Vector();
	}

	/**
	 * The size is checked again inside the lock, so when several threads pass the threshold
	 * together only the first one flushes and the rest find the buffer already emptied. For
	 * example, the 31st entry makes the size 31, which is more than 30, so all 31 entries are
	 * written. If the write fails, the stack trace is printed and the copied entries are not put
	 * back into the buffer.
	 */
	public void addAuditLogToObj(Properties props){
		
		auditLogVec.add(props);
		// flush the buffered entries to the DB once more than 30 are collected
		if (auditLogVec.size() > 30) {
			synchronized (dbSynch) {
				if (auditLogVec.size() > 30) {
					Vector clonnedList = getClonedAuditLog();
					try {
						populateAuditLogToDB(clonnedList);
					} catch (DataAccessException dae) {
						dae.printStackTrace();
					}
				}
			}
		}
		
	}
	
		
		/**
		 * Takes a copy of the buffered entries and empties the buffer, so each entry is written
		 * once and new entries start a fresh batch. The copy and the clear are done under the
		 * buffer's own lock, so no entry can be added between them.
		 */
		public Vector getClonedAuditLog() {
		Vector clonedVec;
		synchronized (auditLogVec) {
			clonedVec = (Vector) auditLogVec.clone();
			auditLogVec.clear();
		}
		return clonedVec;
	}

	/**
	 * getNoAuditAPINames catches its own query errors and returns an empty or partial list, and
	 * that list still replaces the old one.
	 */
	public void populatePostAPI() {
		try {
			auditPostVec = getNoAuditAPINames();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Puts one row per buffered entry into a single DataObject and adds them all in one
	 * DataAccess.add call. Each property key maps to a column, and Properties.get gives null for
	 * any key the entry lacks.
	 */
	public synchronized void populateAuditLogToDB(Vector auditLogs) throws DataAccessException
	{
		DataObject addAPILogDO = new WritableDataObject();
		Iterator it = auditLogs.iterator();
		while(it.hasNext()){
			Properties p = (Properties)it.next();
			Row addAPILogRow = new Row("APIAccessLog");
			addAPILogRow.set("OPERATIONNAME", p.get("OperationName"));
			addAPILogRow.set("USERID", p.get("UserID"));
			addAPILogRow.set("SOURCEIP", p.get("SourceIP"));
			addAPILogRow.set("PROCESSTIME", p.get("ProcessTime"));
			addAPILogRow.set("MODULENAME", p.get("ModuleName"));
			addAPILogRow.set("STARTTIME", p.get("StartTime"));
			addAPILogRow.set("USERNAME", p.get("UserName"));
			addAPILogRow.set("ACCESSVIA", p.get("AccessVia"));
			addAPILogDO.addRow(addAPILogRow);
		}
		DataAccess.add(addAPILogDO);
	}
	/**
	 * Rows come back in ascending STARTTIME order, and a null userName returns every user's rows.
	 * Each map holds the raw milliseconds under LONGTIME and the formatted time under STARTTIME.
	 * On any error the stack trace is printed and the maps collected so far are returned.
	 */
	public List getAPIAccessLog(String userName) throws com.adventnet.persistence.DataAccessException
	{
			List logList = new ArrayList();
			try
			{   SelectQuery sq = new SelectQueryImpl(new Table("APIAccessLog"));
				sq.addSelectColumn(new Column("APIAccessLog", "*"));
				sq.addSortColumn(new SortColumn("APIAccessLog","STARTTIME",true));            
				if(userName != null)
				{
                                              sq.setCriteria(new Criteria(new Column("APIAccessLog","USERNAME"),userName,QueryConstants.EQUAL));

				}
				DataObject dobj = DataAccess.get(sq);
				Iterator rowData = dobj.getRows("APIAccessLog");
				while(rowData.hasNext())
				{
					Map logMap = new HashMap();
					Row row = (Row)rowData.next();
					long milliSeconds = (Long)row.get("STARTTIME");
					logMap.put("LONGTIME", milliSeconds);
					logMap.put("STARTTIME", ReportUtil.getInstance().formatDefaultTime(milliSeconds));
					logMap.put("SOURCEIP", (String)row.get("SOURCEIP"));
					logMap.put("MODULENAME", (String)row.get("MODULENAME"));
					logMap.put("OPERATIONNAME", (String)row.get("OPERATIONNAME"));
					logMap.put("USERNAME", (String)row.get("USERNAME"));
					logMap.put("PROCESSTIME", (Long)row.get("PROCESSTIME"));
					logMap.put("ACCESSVIA", (String)row.get("ACCESSVIA"));
					logList.add(logMap);
		}//End of while
		} catch (Exception ex){
						ex.printStackTrace();
		}
		return logList;
	}
	
	/**
	 * Returns the NAME of every RestApiOperation row whose AUDITLOG is false; on error it returns
	 * what was gathered before the failure.
	 */
	public Vector getNoAuditAPINames() throws com.adventnet.persistence.DataAccessException
	{
		Vector vec = new Vector();
			try
			{
				SelectQuery sq = new SelectQueryImpl(new Table("RestApiOperation"));
				sq.addSelectColumn(new Column("RestApiOperation", "*"));
                                sq.setCriteria(new Criteria(new Column("RestApiOperation","AUDITLOG"),false,QueryConstants.EQUAL));				
				DataObject dobj = DataAccess.get(sq);
				Iterator rowData = dobj.getRows("RestApiOperation");
				while(rowData.hasNext()){
					Row row = (Row)rowData.next();
					String operation = (String)row.get("NAME");
					vec.add(operation);
				}
			}catch (Exception ex){
						ex.printStackTrace();
			}
		return vec;
	}
}
