/*
 * Runs a batch of CLI commands against one device synchronously. It gets a session from
 * CLITelnetHandler, counts the poll for auditing, runs every command and returns the per-command
 * output table. When CLI_MAX_SESSIONS is -1, a session is requested on each call and closed
 * afterwards. Otherwise getCLISession supplies it, and it is removed only when a command reports
 * an error. Session failures come back as a table with a single ErrorMsg entry rather than an
 * exception. initialize must run first, because it sets the handler every later step uses.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.cli.CLISession;
import com.adventnet.cli.util.CLILogMgr;
import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.nms.applnfw.datacollection.server.AbstractAsyncOperDataStore;
import com.adventnet.nms.applnfw.datacollection.server.PerformDataCollectionIfc;
import com.adventnet.nms.util.NmsUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class CLIPerformDataCollectionIfcImpl implements PerformDataCollectionIfc {

    /**
     * Read once when the class loads; a value of -1 selects a new session on each call.
     */
    public static String mxSession = NmsUtil.getParameter("CLI_MAX_SESSIONS");
    public static String removeCommandLineOption = NmsUtil.getParameter("REMOVE_COMMAND_LINE_FOR_CLI");
    private CLITelnetHandler telnetHandler = null;

    public CLIPerformDataCollectionIfcImpl() {

    }

    @Override
    public void initialize(Properties props) {
        telnetHandler = CLITelnetHandler.getInstance();
    }

    @Override
    public Hashtable doAndGetResult(Properties objProps, Hashtable listOfCmds) {
        CLISession hostSession = null;
        
        try {
            // A non-numeric CLI_MAX_SESSIONS throws inside this try and is reported as a session
            // error.
            if (mxSession != null && Integer.parseInt(mxSession) == -1) {
                hostSession = telnetHandler.getSession(objProps);
            } else {
                hostSession = telnetHandler.getCLISession(objProps);
            }
        } catch (Exception e) {
            Hashtable errorHash = new Hashtable();
            String message = e.getMessage();
            // A generic unreachable-host message is used when the exception carries none.
            if (message == null) {
                message = NmsUtil.GetString("Host cannot reach at this moment.");
            }
            errorHash.put("ErrorMsg", message);
            if (hostSession != null) {
                telnetHandler.removeCLISession(objProps.getProperty("agentName")
                        + "-" + objProps.getProperty("userName"));
            }
            MonitoringLogger.printErr(
                    1,
                    "CLIPerformDataCollectionIfcImpl.doAndGetResult() : Error in getting session for -> "
                    + objProps.getProperty("agentName"), e);
            objProps = null;
            return errorHash;
        }
        // A null session with no exception gets the same single-entry error table.
        if (hostSession == null) {
            Hashtable errorHash = new Hashtable();
            errorHash.put("ErrorMsg",
                    NmsUtil.GetString("Host cannot reach at this moment."));
            objProps = null;
            return errorHash;
        }

        String timeout = objProps.getProperty("cliTimeout");
        int cliTimeout = 10000; // initialize to 10 secs

        // convert timeout to milliseconds
        try {
            // The timeout is given in seconds, so "15" becomes 15000 ms. A missing or non-numeric
            // value leaves the 10000 ms default.
            cliTimeout = Integer.parseInt(timeout) * 1000; // timeout in millisecs
        } catch (Exception e) {
        }

        // Remove the password while logging
        Properties clonedObj = (Properties) objProps.clone();
        // The clone leaves the caller's properties intact while passWord is dropped from what the
        // debug lines print.
        clonedObj.remove("passWord");

        if (telnetHandler.isDebug) {
            CLILogMgr.setDebugMessage("CLIUSER",
                    " Cliperformdatacollectionifcimpl - going to trigger getCommandOutput for = " + clonedObj 
                    + " List of Cmds = " + listOfCmds, 2, null);
            MonitoringLogger.printLog(4,
                    " CLIPerformDataCollectionIfcImpl.doAndGetResult() : going to trigger getCommandOutput for = " + clonedObj
                    + " List of Cmds = " + listOfCmds);
        }
        
    	String isRealTimePoll = objProps.getProperty("isRealTimePoll");
    	// A real-time poll counts once however many commands it has, while any other poll adds one
    	// per command; 4 commands add 4.
    	if(isRealTimePoll != null && isRealTimePoll.equalsIgnoreCase("true")) {
    		DataCollectionAudit.getInstance().incrementRealTimeCLIPollCount();
    	}
    	else {
            DataCollectionAudit.getInstance().incrementCliPollCount(listOfCmds.size());
    	}
        
        // Only the exact lowercase string "true" turns on stats collection.
        boolean isCollStats = "true".equals(objProps.getProperty("iscollStats"));
        // isSimulated must be present as a Boolean object in the properties, not as a string.
        boolean isSimulated = (Boolean) objProps.get("isSimulated");
        
        Hashtable cmdOutput = telnetHandler.getCommandOutput(hostSession, listOfCmds, cliTimeout, isCollStats,  isSimulated);
        String outputErrMsg = null;
        // The third argument is only a starting value, and the method overwrites it.
        outputErrMsg = checkForPollFailure(listOfCmds, cmdOutput, outputErrMsg);
        if (telnetHandler.isDebug) {
            MonitoringLogger.printLog(4,
                    "CLIPerformDataCollectionIfcImpl.doAndGetResult() : outputErrMsg -> " + outputErrMsg);
        }


        // With per-call sessions the session is always closed. Otherwise any command error removes
        // the session stored under agentName-userName-port from the handler.
        if (mxSession != null && Integer.parseInt(mxSession) == -1) {
            try {
                hostSession.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (outputErrMsg != null) {
            try {
                telnetHandler.removeCLISession(objProps.getProperty("agentName")
                        + "-" + objProps.getProperty("userName") + "-" + objProps.getProperty("port"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        objProps = null;
        return cmdOutput;
    }

    /**
     * Walks the commands in the table's key order and returns the first non-null error message, or
     * null when every command succeeded. Every command is expected to have an output entry.
     */
    private String checkForPollFailure(Hashtable listOfCmds, Hashtable cmdOutput, String outputErrMsg) {
        Enumeration en = listOfCmds.keys();
        while (en.hasMoreElements()) {
            String command = (String) en.nextElement();
            ProcessOutput outputObj = (ProcessOutput) cmdOutput.get(command);
            outputErrMsg = outputObj.getErrorMessage();
            if (outputErrMsg != null) {
                break;
            }
        }
        return outputErrMsg;
    }

    @Override
    public boolean doesSupportAsync() {
        return false;
    }

    @Override
    public boolean schedulePoll(AbstractAsyncOperDataStore aaods) {
        return false;
    }

    @Override
    public AbstractAsyncOperDataStore getDataStore() {
        return null;
    }
}
