/*
 * Restricts service polling to hosts running Windows. The constructor records the operating system
 * once and obtains the topology API handle. poll hands each request to the parent ServicePoller
 * only when the Windows flag is set; otherwise it logs and returns null.
 */
package com.adventnet.me.opmanager.server.service;

import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.Vector;

public class DCServicePoller extends ServicePoller
{
    private TopoAPI tApi;
    private boolean isWindows=false;

    public DCServicePoller()
    {
        // Case-sensitive substring match on os.name, so only names containing "Windows" with that
        // exact capitalisation set the flag.
        if(System.getProperty("os.name").indexOf("Windows") != -1)
            isWindows=true;

        // Retries every 100 ms until NmsUtil returns the TopoAPI, so construction blocks until
        // that API is available.
        while (tApi == null) {
            tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            try { Thread.currentThread().sleep(100); } catch (Exception ex) { }
        }
    }

    public Vector poll(OpManagerObject empObj,PolledData pdata,CollectedInfo info,MultiplePolledData mpd)
    {
        if(!isWindows)
        {
            OpManagerLogger.printLog(4,"No need to poll, OS is not windows.");
            // Callers get null rather than an empty vector on non-Windows hosts.
            return null;
        }
        return super.poll(empObj,pdata,info,mpd);
    }
}
