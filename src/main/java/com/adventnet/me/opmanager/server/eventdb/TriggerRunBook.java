/*
 * Runs a runbook for an alert. setProperties stores the runbook and profile ids; runAction skips
 * standard and lite editions, finds the alert's source device through TopoAPI, fills a TaskInput
 * with the runbook id, the device and its MO id, and calls ExecuteRunBook on the current thread.
 * Events pass through unchanged.
 */
package com.adventnet.me.opmanager.server.eventdb;

import com.adventnet.me.opmanager.server.rba.ExecuteRunBook;
import com.adventnet.me.opmanager.server.rba.TaskInput;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.eventdb.FilterAction;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.Properties;

public class TriggerRunBook extends FilterAction
{
    Long rbID;
    Long profileID;

    public Alert runAction(Alert alt) {
        try{
            if(NmsUtil.isOPMStandardEdition){
                OpManagerLogger.RBA_OUT.log("Trigger RunBook Failed due to Base Edition" + alt.getProperties(), 4);
                return alt;
            }
            if(NmsUtil.isOPMLiteEdition){
                OpManagerLogger.RBA_OUT.log("Trigger RunBook Failed due to Lite Edition" + alt.getProperties(), 4);
                return alt;
            }

            TopoAPI topoAPI = NmsWrapperUtil.getTopoAPI();

            // The source name must resolve to an OpManagerObject; a null lookup is logged and the
            // alert is returned untouched.
            OpManagerObject devObj = (OpManagerObject) topoAPI.getByName(alt.getSource());

            if(devObj == null){
                OpManagerLogger.RBA_OUT.log("Unable to retrieve device object in runAction of TriggerRunBook: " + alt.getProperties(), 4);
                return alt;
            }

            TaskInput tInput = new TaskInput(alt, profileID);

            tInput.rbID = rbID;
            tInput.moID = (devObj).getMoID();
            tInput.devObj = devObj;

           // call() runs the runbook on this thread, so the alert action waits for it; any
           // exception is logged and the alert is still returned.
           new ExecuteRunBook(tInput).call();
        }catch (Exception e){
            OpManagerLogger.RBA_ERR.logException(e, 1);
        }

        return alt;
    }
    public Event runAction(Event evt) {
        //not supported
        return evt;
    }

    public void setProperties(Properties p) {
        // rbID must be stored as a Long object, or the cast throws; profileID is parsed from a
        // string and throws when it is missing or non-numeric.
        rbID = (Long) p.get("rbID");
        profileID = Long.valueOf(p.getProperty("profileID"));
    }
}
