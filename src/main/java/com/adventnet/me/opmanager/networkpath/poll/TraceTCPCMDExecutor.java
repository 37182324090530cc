package com.adventnet.me.opmanager.networkpath.poll;

import com.adventnet.me.opmanager.networkpath.server.NetworkPathDBUtils;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathDetails;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * Calls the TraceTCP command.
 *
 **/
public class TraceTCPCMDExecutor extends CMDExecutor{

	public TraceTCPCMDExecutor(NetworkPathDetails pathDetails) {
		super(pathDetails);
	}

	/**
	 * This method executes the CMD and returns the
	 * output or executionError.
	 * 
	 * How it is been implemented?
	 * 
	 * 1. Check the destination of taking the destination hostname/ipAddress
	 *    details present in the NetworkPathDetails and validate whether it is
	 *    valid or not.
	 * 2. Form the corresponding argument values which is required to be used
	 *    for executing the command
	 * 3. Uses the arguments has cmd array and call ProcessBuilder to execute it
	 * 4. Reads the lines from the process output in a separate thread. Kill the
	 *    process if it is still running after the timeout.
	 * 5. Finally returns the output
	 * 
	 * Note:
	 *  -> Whenever the tracetcp file is modified, TraceTCPUtil.hasModifiedTimeChanged
	 *     returns true which restricts from executing tracetcp file.
	 * 
	 *  @return String returns cmd output
	 */

	@Override
	public String executeCMD() throws RunCMDException, RunCMDSecurityException {

		long startTime = System.currentTimeMillis();
		try {
			// Checked before every request, so a changed tracetcp file stops collection on the
			// next request, not only on the next poll.
			if(TraceTCPUtil.hasModifiedTimeChanged()){
				OpManagerLogger.printLog(1,"TraceTCPCMDExecutor.executeCMD:  tracetcp file got modified. Skipping data collection");
				throw new RunCMDSecurityException("tracetcp file got modified");
			}
		} catch (IOException e) {
			OpManagerLogger.printLog(1,"TraceTCPCMDExecutor.executeCMD:  unable to read tractcp file IOException. Skipping data collection");
			throw new RunCMDSecurityException("IOException while reading tracetcp file");
		}

		OpManagerLogger.printLog(4,"TraceTCPCMDExecutor.executeCMD:  Going to execute cmd. Time taken for validation: "+ (System.currentTimeMillis()-startTime));

		Process process = null;
		try { 
			List<String> cmdAndArguments = getCmdArguments();
			ProcessBuilder pb = new ProcessBuilder(cmdAndArguments);
			pb.directory(new File(FileConstants.NETWORK_PATH_DIR));
			// Merges stderr into stdout so one reader thread drains both and the process cannot
			// block on a full error pipe.
			pb.redirectErrorStream(true);
			process = pb.start();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RunCMDException(e.getMessage());
		}

		/* We wont be writing anything to the process.
		 * So closing the outputStream by default.
		 */
		try {
			// Closing stdin gives the command end of input at once instead of leaving it waiting
			// for input that never comes.
			process.getOutputStream().close();
		} catch (IOException e) {
			if(process.isAlive()){
				process.destroy();
			}
			e.printStackTrace();
			throw new RunCMDException(e.getMessage());
		}

		// To capture the output of the process
		CommandOutputListener col = new CommandOutputListener(process.getInputStream());
		// Output is read on a separate thread so waitFor can enforce the timeout even while the
		// command keeps printing.
		col.start();

		boolean processDestroyed;
		try {
			long processTimeOut = 0;
			processTimeOut = Long.parseLong(NetworkPathDBUtils.getInstance().getNetworkPathSettings("PROCESS_TIME_OUT"));

			// ProcessTimeOut is added as a precautionary sceanrio.
			if(process.waitFor(processTimeOut,TimeUnit.MILLISECONDS)){
				// Process has exited; let the reader drain the remaining output before the stream is closed
				col.join(processTimeOut);
			}
			processDestroyed = false;

		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new RunCMDException(e.getMessage());
		}
		try {
			// Closing Input and error stream
			process.getInputStream().close();
			process.getErrorStream().close();

		} catch (IOException e) {
			e.printStackTrace();
			throw new RunCMDException(e.getMessage());

		} finally {

			// A process still alive here has outlived the timeout; it is killed and the run is
			// reported as partial output.
			if(process.isAlive()){
				process.destroy();
				processDestroyed = true;
			}
			// Close getOutputListener thread
			if(col.isAlive()){
				// Interrupt alone may not stop a thread blocked on read; closing the input stream
				// above is what ends the read.
				col.interrupt();
			}
		}

		if(processDestroyed){

			// Process was killed after the timeout, so the output is only partial
			OpManagerLogger.printLog(1,"TraceTCPCMDExecutor.executeCMD: Partial output. Timedout. Total time taken: "+ (System.currentTimeMillis()-startTime));
			throw new RunCMDException("Partial output. Timedout");
		}

		OpManagerLogger.printLog(4,"TraceTCPCMDExecutor.executeCMD:  Total time taken: "+ (System.currentTimeMillis()-startTime));
		// The reader thread is joined after the process exits, so output written just before exit
		// is in the buffer.
		return col.getCMDOutput();
	}

	/**
	 * Check if the destination ipaddress/hostname is a valid one or not.
	 * If not throw RunCMDSecurityException, else create array of arguments for executing
	 * command and return it.
	 * @return return array of arguments for executing the command
	 */

	private List<String> getCmdArguments() throws RunCMDSecurityException{

		// To check if it is a valid hostname or not	
		String destHostName = pathDetails.getDestination();						
		// Validation runs before the destination is placed in the argument list passed to the
		// process.
		if(!TraceTCPUtil.isValidDestination(destHostName)){
			OpManagerLogger.printLog(1,"TraceTCPCMDExecutor.getCmdArguments:  Not a valid destination IP/Hostname: "+ destHostName);
			throw new RunCMDSecurityException("Not a valid Hostname/IPAddress");
		}

		// tracetcp command to execute
		String cmd = null;
		try {
			cmd = TraceTCPUtil.getCmd();
		} catch (IOException exception) {
			OpManagerLogger.printLog(1,"TraceTCPCMDExecutor.getCmdArguments:  IOException while reading tracetcp file.");
			throw new RunCMDSecurityException("IOException while reading tractcp file");
		}

		int destPort = pathDetails.getPort();
		String hostDetails = destHostName+":"+destPort;

		int maxHopCount = Integer.parseInt(NetworkPathDBUtils.getInstance().getNetworkPathSettings("TRACETCP_MAXHOPS"));
		boolean reverseDnsLookUp = Boolean.parseBoolean(NetworkPathDBUtils.getInstance().getNetworkPathSettings("REVERSE_DNS_LOOK_UP"));

		// Prepared array of arguments to be used by ProcessorBuilder
		List<String> cmdArray = new ArrayList<String>();

		cmdArray.add(cmd);
		cmdArray.add(hostDetails);

		cmdArray.add("-m");
		cmdArray.add(maxHopCount+"");

		// -n is added only when reverse lookup is off; with the lookup enabled no flag is passed.
		if(!reverseDnsLookUp){
			cmdArray.add("-n");
		}

		String logString = "Hostdetails: "+hostDetails;
		logString = logString +", max hop count: "+ maxHopCount;
		logString = logString +", reverse dnslookup: "+ reverseDnsLookUp;
		OpManagerLogger.printLog(1,"TraceTCPCMDExecutor.getCmdArguments:  cmd arguments: "+ logString);

		return cmdArray;
	}


	/**
	 * Thread to read the outPut stream of the process, by running it as a thread.
	 *
	 */
	private class CommandOutputListener extends Thread{

		private InputStream inputStream;
		/**
		 * StringBuffer is synchronized, because the reader thread appends while the caller thread
		 * later reads it.
		 */
		private StringBuffer cmdOutput;
		private String error;

		public CommandOutputListener(InputStream inputStream){
			this.inputStream = inputStream;
			cmdOutput = new StringBuffer();
		}

		public String getCMDOutput() throws RunCMDException
		{
			if(error != null){
				throw new RunCMDException(error);
			}
			return cmdOutput.toString();
		}

		@Override
		public void run() {

			Scanner s = null;
			try
			{
				s = new Scanner(new BufferedReader(new InputStreamReader(inputStream, NmsUtil.getParameter("CHAR_ENCODING"))));

				// The first line is appended without a newline so the joined output has no leading
				// or trailing newline.
				if(s.hasNextLine())
				{
					cmdOutput.append(s.nextLine());
				}
				while(s.hasNextLine())
				{
					cmdOutput.append("\n").append(s.nextLine());
				}

			}catch(Exception e)
			{
				// The error is kept and rethrown by getCMDOutput, so a read failure is never
				// returned as empty output.
				error = new String("Read Input Stream: "+e.getMessage());
				e.printStackTrace();
			}finally
			{
				if(s != null)
				{
					s.close();
				}
			}
		}
	}

}
