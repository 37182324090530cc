/*
 * Daily adaptive threshold job that is skipped on Standard and Lite editions. It loads the
 * ATDETAILS rows due for forecasting together with their FailedPolldata rows. For each row not
 * marked with failed status 6, it submits a ForecastTask to a fresh thread pool. Exceptions are
 * printed and end the run.
 */
package com.adventnet.me.opmanager.adaptivethresholds;

import com.adventnet.me.itom.framework.concurrent.ITOMThreadPoolExecutor;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ATDailyTask implements Runnable{

	@Override
	public void run(){ 
		
		if(NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition){
			OpManagerLogger.printLog(1, "[ ::AT DEBUG:: ] AdaptiveThresholds is not supported for Standard and lite edition. Hence not proceeding to forecast");
			return;
		}
		
		/*
		 * 1. get the polldata to be forecasted along with their failed-polldata rows.
		 * 2. skip polldata whose failed status is 6.
		 * 3. run a ForecastTask for each remaining PD with POLLID, instance name, last forecast time and MODEL-ID.
		 */
		try {
			OpManagerLogger.printLog(4, "[::AdaptiveThresholds::] ::Daily schedule task has begun::");
			DataObject atPDsDO = AdaptiveThresholdDBUtil.getInstance().getPDsToBeForecasted();
			// The iterator is taken before the emptiness check. An empty result only logs, and the
			// loop below then submits nothing.
			Iterator iter = atPDsDO.getRows("ATDETAILS"); 
			if(atPDsDO.isEmpty()) {
				OpManagerLogger.printLog(4, "[::AdaptiveThresholds::] ::No workload present for Adaptive Thresholds::");
			}
			int numberOfTask = atPDsDO.size("ATDETAILS");
			OpManagerLogger.printLog(4, "[::AdaptiveThresholds::] ::no.of PDs to be forecasted are ::" + numberOfTask);

			// Ten threads share a queue sized to the row count, so there is room for every task.
			// The queue needs a floor of 1 because LinkedBlockingQueue rejects a capacity of 0.
			// For example, 250 rows give a capacity of 250.
			ITOMThreadPoolExecutor exec = new ITOMThreadPoolExecutor("ADAPTIVETHRESHOLD_DAILY_TASK",10, 0L,
					TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(Math.max(numberOfTask, 1)));
			while (iter.hasNext()) {
				Row atDetailsRow = (Row) iter.next();
				// The FailedPolldata row is looked up through its relation to this ATDETAILS row.
				// A null means no failure record, so the poll data is forecast.
				Row failedPDRow = atPDsDO.getRow("FailedPolldata", atDetailsRow);
				if(failedPDRow != null && ((Integer) failedPDRow.get("Status")).intValue() == 6) {
					continue;
				}
				ForecastTask task = new ForecastTask((Long)atDetailsRow.get("POLLID"),(String)atDetailsRow.get("INSTANCE"),
						(Long)atDetailsRow.get("LASTFORECAST_TIME"),(String)atDetailsRow.get("MODEL_ID"));
				// After the loop, shutdown is called without waiting, so run() can return while
				// forecasts are still executing.
				exec.execute(task);
			}exec.shutdown();
		} catch (Exception ex) { ex.printStackTrace(); }
	}

}
