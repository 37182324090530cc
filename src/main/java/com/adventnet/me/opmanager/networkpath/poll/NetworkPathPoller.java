package com.adventnet.me.opmanager.networkpath.poll;

import com.adventnet.me.opmanager.networkpath.server.NetworkPathDBUtils;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathDetails;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;

import java.util.Map;

/**
 * NetworkPathPoller class invokes the TraceTCP command, parses the
 * output and stores the collected data for further processing.
 **/

public class NetworkPathPoller implements Runnable{

	private NetworkPathDetails pathDetails;
	private PolledData networkPathPD;

	// this is used for logging: calculating waiting time in thread pool thread.
	long scheduledTime = 0L;

	/**
	 * This constructor is used by data poll
	 * 
	 * To initiate NetworkPathPoller task
	 * 
	 * @param pdToPoll Polled Data object to which network path detail are attached for monitoring
	 **/
	public NetworkPathPoller(PolledData pdToPoll) {
		this.networkPathPD = pdToPoll;
		// Details are looked up once per task, so every request in this run targets the same
		// destination and port.
		this.pathDetails = NetworkPathDetails.getNetworkPathDetails(pdToPoll.getAgent());
		this.scheduledTime = System.currentTimeMillis();
	}

	/**
	 * Executes NetworkPath TraceTCP command and then, parses the output and 
	 * store the information in the db for further processing.
	 */
	@Override
	public void run() {

		// Used for logging thread pool thread waiting time.
		long waitingTime = System.currentTimeMillis() - scheduledTime;

		// Beyond which there should be a delay in executing this task
		if(waitingTime > 60000){
			OpManagerLogger.printLog(1,"NetworkPathPoller.run: Waiting time more than one minute: "+ waitingTime);
		}
		OpManagerLogger.printLog(4,"NetworkPathPoller.run: Waiting time: "+ waitingTime);

		CMDExecutor cmdExecutor = new TraceTCPCMDExecutor(pathDetails);

		int requestCount = Integer.parseInt(NetworkPathDBUtils.getInstance().getNetworkPathSettings("TRACETCP_REQUEST_COUNT"));
		// One slot per request, so an exception message can print the output of the request that
		// failed; it stays null if executeCMD itself threw.
		String[] result = new String[requestCount];

		// Holds details of all requests
		TraceTCPCMDOutput traceTCPCMDOutput = new TraceTCPCMDOutput(pathDetails.getDestination(),pathDetails.getPort());

		// Requests run one after another and all feed one TraceTCPCMDOutput; the first failure
		// ends the whole poll and nothing is stored.
		for(int i=0; i<requestCount;i++){

			try {
				result[i] = cmdExecutor.executeCMD();
				TraceTCPParser.parseOutput(i+1, result[i],traceTCPCMDOutput);

			} catch (RunCMDException e) {
				OpManagerLogger.printErr(1,"NetworkPathPoller.run: RUN_CMD_ERROR: "+ result[i],e);
				e.printStackTrace();
				logDataCollectionFailure(e.getMessage(), true);
				return;

			} catch (RunCMDSecurityException e) {
				OpManagerLogger.printErr(1,"NetworkPathPoller.run: RUN_CMD_SECURITY_ERROR: "+ result[i],e);
				e.printStackTrace();

				// Poll key is kept on security error, so data collection stays suspended.
				logDataCollectionFailure(e.getMessage()+", Data collection suspended.", false);							
				return;

			} catch (TraceTCPError e) {
				OpManagerLogger.printErr(1,"NetworkPathPoller.run: TRACE_TCP_ERROR: "+ result[i],e);
				e.printStackTrace();
				logDataCollectionFailure(e.getMessage(), true);
				return;

			} catch (TraceTCPParserException e) {
				OpManagerLogger.printErr(1,"NetworkPathPoller.run: TRACE_TCP_PARSER_ERROR: "+ result[i],e);
				e.printStackTrace();

				logDataCollectionFailure(e.getMessage(), true);
				return;
			}

			OpManagerLogger.printLog(4,"NetworkPathPoller.run: OUTPUT: "+ result[i]);
		}

		try {
		// Identifies the intermediate links along with the details such as bandwidth, latency, packet loss etc
		Map<String, TraceTCPLinkDetails> linkDetails = TraceTCPComputation.computePathDetails(pathDetails, traceTCPCMDOutput);

		// One timestamp is shared by hop, link, loss and latency rows so they line up as a single
		// sample.
		long storeTime = System.currentTimeMillis();

		NetworkPathDataStore dataStore = NetworkPathDataStore.getInstance();
		dataStore.storeHopDetails(storeTime,networkPathPD,traceTCPCMDOutput.getAllHopDetailsList());
		dataStore.storeLinkDetails(storeTime,networkPathPD,linkDetails);
		dataStore.storePacketLossAndLatency(storeTime,networkPathPD,traceTCPCMDOutput);


		// Update the availability status of the path.
		NetworkPathFaultUtil faultUtil = NetworkPathFaultUtil.getInstance();
		// Runs only after a full successful poll; failed polls return early and never update
		// availability.
		faultUtil.updateAvailabilityStatus(pathDetails, traceTCPCMDOutput, storeTime);

		} finally {
			// Remove this poll from poll cache now.
			NetworkPathPollCache.getInstance().removePoll(networkPathPD);
		}
	}


	/**
	 * Records the failure in the data collection audit; removePollKey false leaves the poll in the
	 * cache.
	 */
	private void logDataCollectionFailure(String message, boolean removePollKey){

		CollectedInfo cinfo = new CollectedInfo();
		cinfo.addPolledData(networkPathPD);
		cinfo.setErrorMessage(networkPathPD,message);
		DataCollectionAudit.getInstance().logFailure(cinfo);

		if(removePollKey){
			NetworkPathPollCache.getInstance().removePoll(networkPathPD);
		}
	}
}
