/*
 * Runs the scheduled file integrity scan as a task engine Task: each run asks
 * WhitelistHandler.disableFI whether to skip, and otherwise primes the scan utility, scans with
 * the flag set to false, clears the utility's state and logs the elapsed milliseconds.
 */
package com.adventnet.me.opmanager.server.whitelist.handler;

import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

public class WhitelistTaskHandler implements Task {

    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        try {
            // disableFI is checked on every run, so a change to DISABLE_FI or the edition takes
            // effect on the next scheduled run.
            if(!WhitelistHandler.getInstance().disableFI()) {
                final long startTime = System.currentTimeMillis();
                WhitelistScanUtil.getInstance().updateVariables();
                WhitelistScanUtil.getInstance().scanForBlackListFiles(false);
                WhitelistScanUtil.getInstance().clearVariables();
                OpManagerLogger.printLog(0, "File Integrity Scan Time : " + (System.currentTimeMillis() - startTime));
            }
        } catch (Exception ex) {
            // Failures are logged together with the values disableFI uses and are not rethrown as
            // TaskExecutionException, so the task engine sees every run as completed.
            OpManagerLogger.printErr(1,"Exception in scheduler File Integrity Task Handler : " + ex.getMessage(), ex);
            OpManagerLogger.printLog(0,"File Integrity DISABLE_FI :: " + NmsUtil.getParameter("DISABLE_FI") + ", os arch :: " + System.getProperty("os.arch") + ", sun.arch.data.model :: " + System.getProperty("sun.arch.data.model")); //No I18N
            ex.printStackTrace();
        }

    }

    /**
     * Does nothing, so a scan that is already running is not interrupted by it.
     */
    public void stopTask() throws TaskExecutionException {

    }

}
