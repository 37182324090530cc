/*
 * Holds one report export request: the report id, the output format, a FIFO queue of report maps
 * to process, an optional workbook for merging XLS output, and the session and API values carried
 * to whoever processes it. Its compareTo sets the order in which ReportLazyLoading's priority
 * queue hands tasks out.
 */
package com.calvodex.opmanager.server.lazyloading;

import com.adventnet.me.opmanager.server.ScheduleReports.ScheduleReports;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;

import org.apache.poi.ss.usermodel.Workbook;

public class ReportLazyLoadingTask implements Comparable<ReportLazyLoadingTask>{

	public static final String EXPORT_PDF = "PDF";
	public static final String EXPORT_XLS = "XLS";
	
	private long reportId = -1;
	
	public Queue<Map> reportQueue = null;

	private long requestedTime = Long.MAX_VALUE;
	
	private boolean isSchedule = false;
	
	private String viewAs = null;
	
	private Workbook wbForXlsMerge = null;
	
	private String exportSessionId = null;
	
	/**
	 * Scheduling Reports is stored as ScheduleReports object
	 */
	public ScheduleReports schReport = null;
	
	Properties apiThreadLocal = null;
	
	/**
	 * This constructor leaves reportId at -1, viewAs null and isSchedule false.
	 */
	private ReportLazyLoadingTask(){
		reportQueue = new LinkedList<Map>();
		requestedTime  = System.currentTimeMillis();
	}
	
	public ReportLazyLoadingTask(long reportId, String viewAs, boolean isSchedule) {
		this.reportId = reportId;
		reportQueue = new LinkedList<Map>();
		this.viewAs = viewAs;
		this.isSchedule = isSchedule;
		requestedTime  = System.currentTimeMillis();
	}

	/**
	 * Removes and returns the next map in insertion order, or null once the queue is empty.
	 */
	public Map getReportToExport(){
		return reportQueue.poll();
	}
	
	public boolean addReportToExport(Map map){
		try{
			return reportQueue.add(map);
		}catch(Exception ex){
			OpManagerLogger.printErr(1,ex.getMessage(), ex);
		}
		return false;
	}

	public Workbook getWbForXlsMerge() {
		return wbForXlsMerge;
	}

	public void setWbForXlsMerge(Workbook wbForXlsMerge) {
		this.wbForXlsMerge = wbForXlsMerge;
	}
	public boolean isEmpty(){
		return reportQueue.isEmpty();
	}
	
	/**
	 * True only when a workbook is set and viewAs equals XLS in any letter case; viewAs "xls" with
	 * a null workbook gives false.
	 */
	public boolean isXLSMerge(){
		return (wbForXlsMerge!=null) && EXPORT_XLS.equalsIgnoreCase(viewAs);
	}
	
	public long getReportId(){
		return reportId;
	}
	public void setReportId(long reportId) {
		this.reportId = reportId;
	}
	
	public String getViewAs(){
		return viewAs;
	}
	
	public void setViewAs(String viewAs) {
		this.viewAs = viewAs;
	}
	/**
	 * @return the requestedTime
	 */
	public long getRequestedTime() {
		return requestedTime;
	}
	/**
	 * @param requestedTime the requestedTime to set
	 */
	public void setRequestedTime(long requestedTime) {
		this.requestedTime = requestedTime;
	}
	/**
	 * @return the isSchedule
	 */
	public boolean isSchedule() {
		return isSchedule;
	}
	/**
	 * @param isSchedule the isSchedule to set
	 */
	public void setIsSchedule(boolean isSchedule) {
		this.isSchedule = isSchedule;
	}
	public String getExportSessionId() {
		return exportSessionId;
	}

	public void setExportSessionId(String exportSessionId) {
		this.exportSessionId = exportSessionId;
	}
	
	public void setApiThreadLocal(Properties apiThreadLocal) {
		this.apiThreadLocal = apiThreadLocal;
	}

	public Properties getApiThreadLocal() {
		return apiThreadLocal;
	}

	
	/**
	 * Manual tasks sort before scheduled ones. Within the same kind, a later requestedTime sorts
	 * first, so a task requested at 2000 ms is placed before one at 1000 ms. The priority queue
	 * takes the least element first, so this is the order in which tasks run.
	 */
	@Override
	public int compareTo(ReportLazyLoadingTask obj) {
		if(this.isSchedule() && !obj.isSchedule()){
			return 1;
		}else if(!this.isSchedule() && obj.isSchedule()){
			return -1;
		}else if(this.getRequestedTime() < obj.getRequestedTime()){
			return 1;
		}else if(this.getRequestedTime() > obj.getRequestedTime()){
			return -1;
		}
		return 0;
	}
}
