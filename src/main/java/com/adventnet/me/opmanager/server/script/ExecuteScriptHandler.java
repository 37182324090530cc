/*
 * Runs a monitor's script for a device and turns its outcome into a ScriptResult. executeScript
 * picks the route. It refuses when the device type is unknown, and runs on this server when local
 * execution is asked for or the device is polled through the local host. It hands off to
 * CLIScriptExecutionHandler when the device's host-resource details allow remote execution, and
 * otherwise refuses with a credential message. A local run checks and resolves the working
 * directory, writes the script body to a file there and expands placeholders in the command line.
 * It then starts the process with a timer that interrupts the waiting thread at the timeout,
 * collects merged output on a reader thread and deletes the file afterwards.
 */
package com.adventnet.me.opmanager.server.script;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

public class ExecuteScriptHandler {

    private String[] deviceTypes = {"windows", "linux", "solaris", "hp-ux", "hp-ux system", "ibm aix", "ibm x"};
    /**
     * A shared singleton counter, raised once for each script actually dispatched, whether local
     * or through CLI; refused requests are not counted.
     */
    private DataCollectionAudit audit = DataCollectionAudit.getInstance();

    /**
     * Every refusal here returns exit code 4 with the monitor name put before the message but not
     * before the error message, and sets the stop-data-collection flag only when the watchdog is
     * enabled.
     */
    public ScriptResult executeScript(ScriptObject scriptObject) {
		String deviceName = scriptObject.getDeviceName();

		OpManagerLogger.printLog(4, "SCRIPT:: ExecuteScriptHandler:: executeScript: "+deviceName);
        String deviceType = scriptObject.getOpManagerObject().getType().toLowerCase();
        ScriptResult scriptResult = new ScriptResult();
        scriptResult.setScriptID(scriptObject.getScriptID());
        // The type was lower-cased above, so any casing of unknown matches here.
        if (deviceType.equals("unknown")) { //NO I18N
            scriptResult.setExitCode(4);
            scriptResult.setMessage(scriptObject.getMonitorName() + ":" + NmsUtil.GetString("webclient.script.configdevicetype"));
            scriptResult.setErrMessage(NmsUtil.GetString("webclient.script.configdevicetype"));
            if (FailedPDUtil.isWatchDogEnabled()) {
                scriptResult.setStopDataColl(true);
            }

            scriptObject = null;
            return scriptResult;
        }
         
        // Explicit local execution skips the poll-using lookup entirely.
        int executeFrom = scriptObject.getExecuteFrom();
        if (executeFrom == ScriptConstants.LOCAL_MACHINE) {
            audit.incrementScriptPollCount();
            ScriptResult r=executeScriptLocally(scriptObject);
            scriptObject=null;
            return r;
        } else {
            // Even when remote execution is configured, a device whose polling resource is this
            // host has its script run locally.
            String pollUsing = APIUtil.getInstance().getPollUsing(scriptObject.getDeviceName(),true);
            if (OpmCommonUtil.isResourceLocalHost(pollUsing)) {
                audit.incrementScriptPollCount();
                ScriptResult r=executeScriptLocally(scriptObject);
                scriptObject=null;
                return r;
            }
            // The CLI handler's result is returned as it is, without the local timing or clean-up
            // done in executeScriptLocally.
            if (ScriptUtil.getInstance().hasRemoteExecSupport(scriptObject.getHRDetails())) {
                audit.incrementScriptPollCount();
                ScriptResult r = CLIScriptExecutionHandler.getInstance().execute(scriptObject);
                scriptObject = null;
                return r;
            }
            

            scriptResult.setExitCode(4);

            // A type without windows and a vendor other than Microsoft gets the missing CLI
            // credential text. A Windows type or a Microsoft vendor gets the Windows check text
            // with the display name. Example: type linux with another vendor gives the CLI text.
            if (deviceType.toLowerCase().indexOf("windows") == -1 && 
            	!"Microsoft".equalsIgnoreCase(OpManagerUtil.getInstance().getVendorName(Long.valueOf(scriptObject.getOpManagerObject().getVendorID())))) { 
                scriptResult.setMessage(scriptObject.getMonitorName() + ":" + MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.no.credential"), "CLI"));
                scriptResult.setErrMessage(MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.no.credential"), "CLI"));
            } else {
                scriptResult.setMessage(scriptObject.getMonitorName() + ":" + MessageFormat.format(NmsUtil.GetString("webclient.script.windowscheck"), scriptObject.getOpManagerObject().getDisplayName()));
                scriptResult.setErrMessage(MessageFormat.format(NmsUtil.GetString("webclient.script.windowscheck"), scriptObject.getOpManagerObject().getDisplayName()));
            }

            if (FailedPDUtil.isWatchDogEnabled()) {
                scriptResult.setStopDataColl(true);
            }
            scriptObject = null;
            return scriptResult;
        }
    }

    /**
     * Failures are not thrown: each one becomes exit code 4 with a message, and the script file is
     * deleted once its path is known. Poll timing is attached only when the run returned normally,
     * because t2 is set only after runScriptAndGetOutput completes.
     */
    public ScriptResult executeScriptLocally(ScriptObject scriptObject) {
        ScriptResult result = new ScriptResult();
        result.setDataType(scriptObject.getDataType());
        result.setScriptID(scriptObject.getScriptID());

        String fileNameWithExt=null;
        PollingInfo pinfo = scriptObject.getPollingInfo();
        long t1=0;
        long t2=0;
        try {
            ScriptUtil util = ScriptUtil.getInstance();
            // The extension comes from the command line and is appended only to the written file's
            // path. fileName itself, which fills the ${FileName} placeholder, has neither
            // directory nor extension.
            String ext=util.getFileExtension(scriptObject.getCmdLine());
            File workingDir = getWorkingDir(scriptObject);

            String fileName = util.getScriptFileName(Long.toString(scriptObject.getScriptID()));
            fileNameWithExt = workingDir.getPath() + File.separator + fileName;
            fileNameWithExt = (ext == null || ext.equals("")) ? fileNameWithExt : fileNameWithExt+ext; //NO I18N
            OpManagerLogger.printLog(4, "SCRIPT:: ExecuteScriptHandler:: fileNameWithExt: "+fileNameWithExt);
            writeScriptToFile(fileNameWithExt, scriptObject.getScriptBody());
            // The process runs in workingDir, so the bare fileName in the arguments resolves
            // against the file just written there.
            String[] command = getCommandArgs(scriptObject, fileName);
            t1 = System.currentTimeMillis();
            runScriptAndGetOutput(result, command, workingDir, scriptObject.getTimeout());
            command=null;
            t2 = System.currentTimeMillis();
            OpManagerLogger.printLog(4, "SCRIPT:: ExecuteScriptHandler:: Script execution finished. ScriptID:"+scriptObject.getScriptID()+"; Script Result:"+ result);
        } catch (ScriptExecutionException ex) {
            result.setExitCode(4);
            result.setMessage(scriptObject.getMonitorName() + ":" + ex.getMessage());
            result.setErrMessage(ex.getMessage());
            if (FailedPDUtil.isWatchDogEnabled()) {
                result.setStopDataColl(true);
            }

        } catch (TimeoutException tex) {
            OpManagerLogger.printErr(1, "SCRIPT:: TimeoutException Occured", tex); //NO I18N
            result.setExitCode(4);
            result.setMessage(scriptObject.getMonitorName() + ":" + tex.getMessage());
            result.setErrMessage(tex.getMessage());
            if (FailedPDUtil.isWatchDogEnabled()) {
                result.setStopDataColl(true);
            }

        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "SCRIPT:: Exception Occured", ex);
            result.setExitCode(4);
            result.setMessage(scriptObject.getMonitorName() + ":" + NmsUtil.GetString("webclient.general.unknownerror"));
            result.setErrMessage(NmsUtil.GetString("webclient.general.unknownerror"));
            if (FailedPDUtil.isWatchDogEnabled()) {
                result.setStopDataColl(true);
            }
        } finally {
            // Deleting in finally removes the script file whether the run succeeded, timed out or
            // failed; a null path means the failure came before the name was built.
            if (fileNameWithExt != null) {
                new File(fileNameWithExt).delete();
            }
        }
        if (pinfo!=null && t2 > 0) {
        	pinfo.setReqToDevTime(t1);
        	pinfo.setReqProcessOffset(t1, t2, Boolean.TRUE);
        	result.setPollInfo(pinfo);
        }
        scriptObject = null;
        return result;
    }

    /**
     * Expands placeholders across the whole command line as one string, where getCommandArgs works
     * token by token.
     */
    private String getCommand(ScriptObject scriptObject, String fileName) throws ScriptExecutionException {
        String cmdLine = scriptObject.getCmdLine();
         OpManagerLogger.printLog(4, "SCRIPT:: ExecuteScriptHandler:: Command to execute before Args replacement: "+cmdLine);
        cmdLine = replaceArgs(cmdLine, scriptObject, fileName);
        scriptObject = null;
        return cmdLine;
    }

    /**
     * Splits on single spaces, so a literal path containing a space becomes several arguments and
     * double spaces give empty arguments. A substituted value containing spaces stays one
     * argument, because replacement happens after the split. Only tokens containing ${ are
     * expanded. Example: cscript ${FileName} ${IPAddress} gives three arguments, the last being
     * the device IP.
     */
    private String[] getCommandArgs(ScriptObject scriptObject, String fileName) throws ScriptExecutionException {
        String cmdLine = scriptObject.getCmdLine();
        OpManagerLogger.printLog(4, "SCRIPT:: ExecuteScriptHandler:: Command to execute before Args replacement: "+cmdLine);
        String[] args = cmdLine.split(" ");
        for (int i = 0; i < args.length; i++) {
            if (args[i].contains("${")) {
                args[i] = replaceArgs(args[i], scriptObject, fileName);
            }
        }
        return args;
    }

    private String replaceArgs(String cmdLine, ScriptObject scriptObject, String fileName) throws ScriptExecutionException {
        // Each placeholder is replaced as literal text, in this fixed order; the display name is
        // looked up in the database on every call, while ${pollUsing} is resolved only when
        // present.
        cmdLine = cmdLine.replace("${FileName}", fileName).replace("${DeviceName}", scriptObject.getDNSName()).replace("${SNMPRead}", scriptObject.getOpManagerObject().getCommunity()).replace("${IPAddress}", scriptObject.getOpManagerObject().getIpAddress()).replace("${DisplayName}", OpManagerDBUtil.getInstance().getDisplayName(scriptObject.getDeviceName()));//NO I18N
        if (cmdLine.contains("${pollUsing}")) {
            cmdLine = cmdLine.replace("${pollUsing}", APIUtil.getInstance().getPollUsing(scriptObject.getDeviceName(),true));//NO I18N
        }
        HRDetails hrDet = scriptObject.getHRDetails();
        if (hrDet != null) {
        	// A missing or empty user name or password becomes a pair of double-quote characters,
        	// so the argument is not left blank. Without host-resource details, both placeholders
        	// stay unexpanded.
        	String userName = hrDet.getUserName() !=null && hrDet.getUserName().length()>0?hrDet.getUserName():"\"\"";
        	String password = hrDet.getPassWord() !=null && hrDet.getPassWord().length()>0?hrDet.getPassWord():"\"\"";
        	cmdLine = cmdLine.replace("${UserName}", userName).replace("${Password}", password);//NO I18N
        	userName = null;
        	password = null;
        }
        hrDet = null;
        return cmdLine;
    }

    /**
     * Checks the raw value, resolves placeholders, confines placeholder paths to the server home,
     * then requires an existing writable directory; every rejection is a ScriptExecutionException
     * with localized text.
     */
    private File getWorkingDir(ScriptObject scriptObject) throws ScriptExecutionException {
        File file = null;
        String workingDir = scriptObject.getWorkingDir();
        int executeFrom = scriptObject.getExecuteFrom();
        boolean chkHome = false;
        // Rejects any value with a parent-directory step (../, ..\\ or a trailing ..) or a doubled
        // separator. It writes a level-1 audit entry with the device's MO id first.
        if(workingDir.contains("../") || workingDir.contains("..\\") || workingDir.endsWith("..") || workingDir.contains("\\\\") || workingDir.contains("//"))
        {
        	OpManagerLogger.printLog(1, "Script - workingDir - Filepath is not complete path : " + workingDir);
            Properties auditProps = new Properties();
            Map auditOperations = OpManagerServerUtil.auditOperations;
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.script.testScript") + ""); //NO I18N
            auditProps.put("TIME", +System.currentTimeMillis() + "");
            auditProps.put("DESCRIPTION", scriptObject.getMonitorName() + " - " + MessageFormat.format(NmsUtil.GetString("webclient.script.workingdir.notcompletepath"),workingDir)) ;
            auditProps.put("LEVEL", 1);
            auditProps.put("MOID", MODBUtil.getInstance().getMoID(scriptObject.getDeviceName()) + "");
	        Properties auditMap = (Properties) APIThreadLocal.get();
	        // The System user and this host's name are filled in only when the thread-local map is
	        // absent or holds neither USERNAME nor CLIENTADDRESS. A failed host-name lookup just
	        // leaves CLIENTADDRESS out.
	        if (auditMap == null || (auditMap != null && !auditMap.containsKey("USERNAME") && !auditMap.containsKey("CLIENTADDRESS"))) {
	            auditProps.put("USERNAME", "System");
	            try {
	                auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
	        }
            AuditUtil.getInstance().auditEntry(auditProps);
        	throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdir.notcompletepath"),workingDir));
        }
        scriptObject = null;
        // ${TempDir} must be the whole value and maps to temp under the process's current
        // directory; mkdir creates only that one level.
        if (workingDir.equals("${TempDir}")) {
            workingDir = "."+File.separator+"temp"; //NO I18N
            file = new File(workingDir);
            if (!file.exists()) {
                if (!file.mkdir()) {
                    throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.createtempfail"), file.getPath()));
                }
            }
            chkHome = true;
        } else if (workingDir.startsWith("${UserHomeDir}")) {
            String userDir = System.getProperty("user.home"); //NO I18N
            if (userDir == null) {
                throw new ScriptExecutionException(NmsUtil.GetString("webclient.script.gethomedirfail"));
            }
            workingDir = workingDir.replace("${UserHomeDir}", userDir);
            chkHome = true;
        }

        // Only placeholder-based paths on local execution are confined to server.home, and both
        // sides are compared as canonical paths. Example: server.home /opt/opm with
        // /home/opm/scripts fails the prefix test; a literal path skips this check.
        if (chkHome && executeFrom == ScriptConstants.LOCAL_MACHINE) {
            File serverHome = new File(System.getProperty("server.home")); //NO I18N
            File f = new File(workingDir);
            try {
                if (!f.getCanonicalPath().startsWith(serverHome.getCanonicalPath())) {
                    OpManagerLogger.printLog(1, "Script - workingDir - Filepath is invalid/out of scope");
                    throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdirnotexists"), workingDir));
                }
            } catch (IOException e) {
				// Failure to canonicalise returns null instead of throwing; the caller's generic
				// catch then reports an unknown error.
				e.printStackTrace();
				return null;
			}
        }

        file = new File(workingDir);
        if (!file.exists() || !file.isDirectory()) {
            throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdirnotexists"), file.getPath()));
        }
        if (!file.canWrite()) {
            throw new ScriptExecutionException(MessageFormat.format(NmsUtil.GetString("webclient.script.workingdirnopermission"), file.getPath()));
        }

        return file;
    }

    /**
     * Overload that splits a full command string on single spaces before running it.
     */
    private ScriptResult runScriptAndGetOutput(ScriptResult result, String command, File workingDir, int timeout) throws Exception {
        return runScriptAndGetOutput(result, command.split(" "), workingDir, timeout);
    }

    /**
     * Fills and returns the result object it was given. A timeout surfaces as TimeoutException,
     * and the process is destroyed in every case.
     */
    private ScriptResult runScriptAndGetOutput(ScriptResult result, String[] command, File workingDir, int timeout) throws Exception {
    	
        ProcessBuilder pb = new ProcessBuilder(command);
        // Merging stderr into stdout lets the one reader thread capture both, so error text
        // reaches the result along with normal output.
        pb.redirectErrorStream(true);
        pb.directory(workingDir);
        Process p = null;
        try {
            p = pb.start();
        } catch (Exception e) {
            throw new ScriptExecutionException(NmsUtil.GetString("webclient.process.wrong.cmd"));
        }
        // Closing the child's standard input gives it end-of-input at once, so a script that reads
        // input does not wait for it.
        p.getOutputStream().close();
        StringBuilder buffer = new StringBuilder();
        try {
            Timer timer = new Timer();
            // The timer interrupts this calling thread, not the process, after timeout seconds;
            // for example 30 gives 30000 ms. That interrupt breaks out of waitFor or join and
            // becomes the TimeoutException below.
            timer.schedule(new InterruptCommand(Thread.currentThread()), (long) (timeout * 1000));
            CommandOutputListener col = new CommandOutputListener(p, buffer);
            col.start();
            try {
                // Joining the reader after waitFor makes sure all output is in the buffer before
                // it is parsed.
                p.waitFor();
                col.join();
            } catch (InterruptedException e) {
                // Clears any interrupt status still set on this thread before the timeout is
                // reported.
                Thread.interrupted();
                throw new TimeoutException(MessageFormat.format(NmsUtil.GetString("webclient.script.timeout"), timeout));
            } finally {
                // Cancelling in every case ends the timer thread and keeps a late interrupt from
                // reaching this thread after the script has finished.
                timer.cancel();
            }

            // exitValue is read only after waitFor has returned, so the process has already ended.
            result.setExitCode(p.exitValue());
            // The collected text is handed to ScriptUtil.getExecResult, which fills the rest of
            // the result from it.
            ScriptUtil.getInstance().getExecResult(result, buffer.toString());
            if (col.isAlive()) {
                col.interrupt();
            }
        } finally {
            if (p != null) {
                // Destroying here stops a process still running after a timeout.
                p.destroy();
            }
            command = null;
        }

        return result;
    }

    //This class is used for reading the Output/Error for the Run Command
    private class CommandOutputListener extends Thread {

        Process p;
        /**
         * Buffer shared with the calling thread, which reads it only after join.
         */
        StringBuilder sb;

        public CommandOutputListener(Process p, StringBuilder sb) {
            this.p = p;
            this.sb = sb;
        }

        /**
         * Reads the merged output in the CHAR_ENCODING charset until end of stream and joins lines
         * with a newline, dropping the final line break. Example: two lines a and b, each ending
         * in a newline, give a\nb. A read error is logged and whatever was read stays in the
         * buffer.
         */
        @Override
        public void run() {
            Scanner s = null;
            try {
                s = new Scanner(new BufferedReader(new InputStreamReader(p.getInputStream(), NmsUtil.getParameter("CHAR_ENCODING")))); //NO I18N
                if (s.hasNextLine()) {
                    sb.append(s.nextLine());
                }
                while (s.hasNextLine()) {
                    sb.append("\n").append(s.nextLine()); //NO I18N

                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(3, "Exception while reading output for the command.", ex);
            } finally {
                try {
                    if (s != null) {
                        s.close();
                        s = null;
                    }
                } catch (Exception ex) {
                    OpManagerLogger.printErr(3, "Exception while closing Scanner.", ex);
                }

            }
        }
    }

    /**
     * Creates or truncates the file and writes the body in the CHAR_ENCODING charset. Closing in
     * finally flushes the buffered text, and a failure to close is only logged.
     */
    private void writeScriptToFile(String fileName, String scriptBody) throws Exception {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new PrintWriter(new File(fileName), NmsUtil.getParameter("CHAR_ENCODING")));//NO I18N
            bw.write(scriptBody);
        } finally {
            try {
                if (bw != null) {
                    bw.close();
                    bw = null;
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "SCRIPT:: Exception Occured", ex);
            }
        }
    }

    /**
     * Timer task that interrupts the thread captured at construction when the timeout fires; it
     * does not touch the process itself.
     */
    private class InterruptCommand extends TimerTask {

        Thread target = null;

        public InterruptCommand(Thread target) {
            this.target = target;
        }

        @Override
        public void run() {
            target.interrupt();
        }
    }
}
