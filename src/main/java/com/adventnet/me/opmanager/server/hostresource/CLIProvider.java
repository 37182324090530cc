/*
 * Collects data for a batch of CLI polled data, using the first entry as representative. It looks
 * up the device's CLI credentials, or a simulation host's, hands the batch to Monitor to run, and
 * stores what comes back. Missing credentials are logged as a failure for the whole batch, while a
 * null result is logged only in debug mode.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.me.opmanager.server.MonitoringLogger;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.nms.applnfw.datacollection.server.PerformDataCollectionIfc;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PollStatsRecord;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.poll.StoreData;

import java.util.Vector;

public class CLIProvider implements ProtocolProvider {

    @Override
    public void collectData(Vector pdatas) {
        try{
            // The whole batch is treated as belonging to this first entry's agent. An empty vector
            // throws here, and the catch below prints it.
            PolledData pd = (PolledData) pdatas.get(0);
            boolean isCLISim = pd.isSimulatedPD() && (PollStatsRecord.getInstance().isSimEnabled("CLI_LIN"));
	     boolean isCLIWinSim = pd.isSimulatedPD() && (PollStatsRecord.getInstance().isSimEnabled("CLI_WIN"));
            CLIDetails cli;
            // For Linux-side simulation, the configured simulation host's credentials replace the
            // device's own.
            cli = !isCLISim ? HostResourceAPI.getInstance().getCLIDetails(pd.getAgent()) : HostResourceAPI.getInstance().getCLIDetails(PollStatsRecord.getInstance().getSimulateHost("CLI_LIN_HOST"));
            if (cli == null) {
                DataCollectionAudit.getInstance().logFailure(pdatas, "No CLI Credentials associated to the device", true);
                if (CLITelnetHandler.getInstance().isDebug) {
                    MonitoringLogger.printLog(1, "CLIProvider : No CLI Credentials associated to the device -> " + pd.getAgent());
                }
                return;
            }
	    
            PerformDataCollectionIfc pdcifcTmp = HostResourceUtil.getInstance().getProtocolClass(cli.getType());
            // The Windows simulation host replaces the credentials only when the protocol class
            // for the credential type supports async polling.
            if (pdcifcTmp.doesSupportAsync() && isCLIWinSim) {
                cli = HostResourceAPI.getInstance().getCLIDetails(PollStatsRecord.getInstance().getSimulateHost("CLI_WIN_HOST"));
                if (cli == null) {
                    DataCollectionAudit.getInstance().logFailure(pdatas, "No CLI Credentials associated to the device", true);
                    if (CLITelnetHandler.getInstance().isDebug) {
                        MonitoringLogger.printLog(1, "CLIProvider : isCLIWinSim : No CLI Credentials associated to the device -> " + pd.getAgent());
                    }
                    return;
                }            
            }
            // Both simulation flags are recorded on the credentials object that is passed to
            // Monitor.
            cli.setSimulated(isCLISim);
            cli.setWinSimulated(isCLIWinSim);
            System.currentTimeMillis();
            CollectedInfo cinfo = Monitor.getInstance().getCollectedData(pdatas, cli);
            if (cinfo == null) {
                if (CLITelnetHandler.getInstance().isDebug) {
                    MonitoringLogger.printLog(1, "CLIProvider : cinfo is null -> " + pd.getAgent());
                }
                return;
            }
            
            // PollMgr.isCLIPoll selects how the data is stored: through the StoreData constructor,
            // or by setting the data and calling storeData.
            if(!PollMgr.isCLIPoll)
            {
                new StoreData(cinfo);
            }
            else
            {
            	 StoreData storeURLData = new StoreData();
                 storeURLData.setColinfo(cinfo);
                 storeURLData.storeData();
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }

    }
}
