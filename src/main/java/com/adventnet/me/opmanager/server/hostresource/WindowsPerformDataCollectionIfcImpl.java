/*
 * Runs Windows command collection for one host and serves as its own async data store, deciding
 * whether a poll is scheduled or run inline. doAndGetResult takes the poll target and credentials
 * from the properties and runs the commands. executeAndSaveResult passes that output to Monitor to
 * parse and save, along with the agent, time and category fields inherited from the base class.
 */
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.server.WMIScheduler;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.nms.applnfw.datacollection.server.AbstractAsyncOperDataStore;
import com.adventnet.nms.applnfw.datacollection.server.PerformDataCollectionIfc;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.poll.PolledData;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class WindowsPerformDataCollectionIfcImpl extends
        AbstractAsyncOperDataStore implements PerformDataCollectionIfc {

    public WindowsPerformDataCollectionIfcImpl() {

    }

    public void initialize(Properties props) {
    }

    /**
     * Counts every command toward the WMI poll audit before anything runs. The poll-using address
     * is preferred over dnsName when it is non-empty, and a local target is given empty
     * credentials.
     */
    public Hashtable doAndGetResult(Properties objProps, Hashtable listOfCmds) {
        WindowsScriptExecuter wse = new WindowsScriptExecuter();
        String host = objProps.getProperty("agentName");
        String userName = objProps.getProperty("userName");
        String password = objProps.getProperty("passWord");
        String dnsName = objProps.getProperty("dnsName");
        Hashtable output = null;
        DataCollectionAudit.getInstance().incrementWmiPollCount(listOfCmds.size());

        boolean isCollStats = "true".equals(objProps.getProperty("iscollStats")) ? true : false;
        // When present, isWinSimulated must hold a Boolean. A missing value means false.
        boolean isSimulated = (Boolean) (objProps.get("isWinSimulated") != null ? objProps.get("isWinSimulated") : Boolean.FALSE);
        String target = APIUtil.getInstance().getPollUsing(host, true);
        if (target == null || target.length() < 1) {
            target = dnsName;
        }
        if (wse.isResourceLocalHost(target)) {
           output = wse.executeCommands(target, "", "", listOfCmds, new Vector(), isCollStats, isSimulated);
        } else {
          output = wse.executeCommands(target, userName, password, listOfCmds, new Vector(), isCollStats, isSimulated);
        }
        return output;
    }
    
    public void executeAndSaveResult(Properties hostProps, Hashtable listOfCmds) {
      Hashtable outputs = doAndGetResult(hostProps, listOfCmds);
      ResultProperties resultProps = new ResultProperties();
      // catIdVsCmd, agent, dcTime and catVsPDs are not declared here, so they come from
      // AbstractAsyncOperDataStore.
      Monitor.getInstance().processOutput(outputs, resultProps, catIdVsCmd, hostProps.getProperty("type"));
      Monitor.getInstance().saveData(agent, dcTime, catVsPDs, resultProps);
    }

    public boolean doesSupportAsync() {
        return true;
    }

    /**
     * Only the first PolledData's sync flag decides the path. When it is out of sync, the store is
     * queued on WMIScheduler and the scheduler's result is returned. Otherwise run() executes on
     * the calling thread and false is returned.
     */
    public boolean schedulePoll(AbstractAsyncOperDataStore aaods) {
        Vector pdList = aaods.polledDataList;
        PolledData pd = (PolledData) pdList.firstElement();
        if(!pd.testDataInSync()) {
            try {
              return WMIScheduler.getInstance().scheduleNow(aaods);
            } catch (BadInitializeException bie) {
              bie.printStackTrace();
              return false;
            }
          }
        aaods.run();
        return false;
    }
    public AbstractAsyncOperDataStore getDataStore() {
        return this;
    }
}
