/*
 * Queues advanced-report export tasks and runs them one at a time on a single background thread,
 * which the singleton's constructor starts. Callers hand tasks to addToLazyQueue. The thread
 * blocks on the priority queue, takes the head task and passes it to a scheduler or an exporter,
 * depending on whether the task is scheduled.
 */
package com.calvodex.opmanager.server.lazyloading;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportExportHelper;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportExporter;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportScheduler;

import java.io.FileInputStream;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportLazyLoading {

	public Properties advancedReportProps = null;
	private ExportThread exportThread =  null;
	private BlockingQueue<ReportLazyLoadingTask> exportQueue = null;
	private static ReportLazyLoading rll = null;
	
	private AtomicInteger manualExportCount = null;
	/**
	 * This caps how many manual tasks may wait in the queue; scheduled tasks are never counted. It
	 * stays 10 unless the maxConcurrentExport property sets it.
	 */
	private int maxConcurrentExport = 10;
	
	/**
	 * These are static defaults, replaced from AdvancedReport.properties when the singleton is
	 * first built.
	 */
	public static int fetchsize = 1000;
	public static int maxFetchRows = 50000;
	public static int tempPDFMaxRowCount = 1000;

	private ReportLazyLoading() {
		try{
			
			manualExportCount = new AtomicInteger(0);
			
			advancedReportProps = new Properties();
			advancedReportProps.load(new FileInputStream(FileConstants.CONF_DIR + "AdvancedReport.properties"));
			
			maxConcurrentExport = Integer.parseInt(advancedReportProps.getProperty("maxConcurrentExport","10"));
			
			fetchsize = Integer.parseInt(advancedReportProps.getProperty("fetchSize","1000"));
			maxFetchRows = Integer.parseInt(advancedReportProps.getProperty("maxFetchRows","50000"));
			tempPDFMaxRowCount = Integer.parseInt(advancedReportProps.getProperty("tempPDFMaxRowCount","1000"));
			
			// The comparator below delegates to ReportLazyLoadingTask.compareTo; 11 is only the
			// initial capacity.
			exportQueue = new PriorityBlockingQueue<ReportLazyLoadingTask>(11,new LazyLoadingObjectComparator());
		
			exportThread = new ExportThread();			
			(new Thread(exportThread)).start();
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public static ReportLazyLoading getInstance(){
		if(rll == null){
			rll = new ReportLazyLoading();
		}
		return rll;
	}
	
	public boolean addToLazyQueue(ReportLazyLoadingTask rllo){
		//if the task is schedule then add without count check
		if(!rllo.isSchedule()){
			// The counter holds manual tasks added but not yet taken, so with the default of 10 an
			// eleventh waiting manual task is refused with false.
			if(manualExportCount.get() >= maxConcurrentExport){
				OpManagerLogger.printLog(1,"Maximum concurrent export limit reached please wait before exporting");
				return false;
			}
			manualExportCount.getAndIncrement();
		}
		exportQueue.add(rllo);
		return true;
	}
	
	private class ExportThread implements Runnable{
		@Override
		public void run() {
			while(true){
				try{

					final ReportLazyLoadingTask rllo =  exportQueue.take();
					AdvancedReportExportHelper obj = null;
					if(rllo.isSchedule()){
						obj = new AdvancedReportScheduler(rllo);
						obj.scheduleAdvancedReport();
					}else{
						// The counter drops as soon as the task is taken, before the export runs,
						// so a new manual request is accepted while this export is still working.
						manualExportCount.getAndDecrement();
						obj = new AdvancedReportExporter(rllo);
						obj.exportAdvancedReport();
					}
				}catch(Exception e){
					// Errors are logged and the loop goes on, so one failed export does not stop
					// the thread.
					OpManagerLogger.printErr(1,e.getMessage(), e);
				}
			}
		}
	}
	private class LazyLoadingObjectComparator implements Comparator{

		@Override
		public int compare(Object o1, Object o2) {
			if(o1 instanceof ReportLazyLoadingTask && o2 instanceof ReportLazyLoadingTask){
				return ((ReportLazyLoadingTask)o1).compareTo((ReportLazyLoadingTask)o2);
			}else{
				return 0;
			}
		}
		
	}
}
