/*
 * Applies a node's availability transitions to its child interfaces in the topology database. Each
 * start or end hook builds a property criterion from the node name, the managed flag and sometimes
 * a state value, then rewrites every matching interface. Start hooks stamp interfaces with a state
 * value: startDownState writes 6, startDependentUnavailable 3, startOnHold 7 and startMaintenance
 * 5. The matching end hook searches for exactly that value, so on recovery it leaves alone any
 * interface whose state changed in between. The TopoAPI handle and the clear severity are fetched
 * once in the constructor and shared by all hooks.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorPollOperation;
import com.adventnet.me.opmanager.server.poll.CategoryPoller;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.ElementState;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class DefaultCategoryPoller implements CategoryPoller, ElementState
{
    AvailabilityHandler availHandle = null;
    TopoAPI tApi = null;
    /**
     * Read once at construction, so this instance keeps using the clear severity configured when
     * it was created.
     */
    int clearSeverity;

    public DefaultCategoryPoller()
{ 
    tApi = NmsWrapperUtil.getTopoAPI();
    availHandle = AvailabilityHandler.getInstance();
    clearSeverity = OpManagerUtil.getInstance().getClearSeverity();

}

    public void initialize(String category)
    {
    }


    public Vector poll(OpManagerObject empObj, PolledData pdata, CollectedInfo info, MultiplePolledData mpd)
{
    return null;
}

    // when downstate alarm is created, interfaces are put into trouble state. 
    public void startDownState(OpManagerObject opmObj)
{
    Properties crit = new Properties();
    crit.setProperty("parentNode", opmObj.getName());
    crit.setProperty("managed", "true");
    // This search carries a state criterion that startDependentUnavailable does not set, so the
    // two hooks can match different sets of interfaces.
    crit.setProperty("state", "!2");
    // SNMP nodes are searched for SnmpInterface children and other nodes for IpAddress children;
    // every criterion builder below makes the same choice.
    if (opmObj.getIsSNMP())
        {
            crit.setProperty("classname", "SnmpInterface");
        }
    else
        {
            crit.setProperty("classname", "IpAddress");
        }

    // One try wraps the whole loop, so a failing search or update leaves the remaining interfaces
    // unchanged; the exception is printed and not rethrown.
    try
        {
            ManagedObject intfObj = null;
            Iterator it = tApi.getObjectNamesWithProps(crit).iterator();

            while(it.hasNext())
                {
                    // When checkOut returns null within the topology database's lock timeout, that
                    // interface is skipped and the loop goes on.
                    if( (intfObj = tApi.checkOut((String)it.next(), DBServer.topodb.getLockTimeout())) == null )
                        {
                            continue;
                        }

                    // Writes state 6, the value endDownState later searches for, together with the
                    // trouble severity as looked up at call time.
                    intfObj.setState(6);
                    intfObj.setStatus(OpManagerUtil.getInstance().getTroubleSeverity());

                    tApi.updateObject(intfObj, false, true);
                }
        }
    catch(Exception e)
        {
            e.printStackTrace();
        }
}

    // when dependent state is down, downstream interfaces are moved into unavailable state
    public void startDependentUnavailable(OpManagerObject opmObj)
{
    Properties crit = new Properties();
    crit.setProperty("parentNode", opmObj.getName());
    crit.setProperty("managed", "true");
    if (opmObj.getIsSNMP())
        {
            crit.setProperty("classname", "SnmpInterface");
        }
    else
        {
            crit.setProperty("classname", "IpAddress");
        }


    try
        {
            ManagedObject intfObj = null;
            Iterator it = tApi.getObjectNamesWithProps(crit).iterator();

            while(it.hasNext())
                {
                    if( (intfObj = tApi.checkOut((String)it.next(), DBServer.topodb.getLockTimeout())) == null )
                        {
                            continue;
                        }

                    // Status is copied from the node only when the node is not at clear severity;
                    // for a node at clear severity, each interface keeps its own status while its
                    // state still becomes 3.
                    if( opmObj.getStatus() != clearSeverity)
                        {
                            intfObj.setStatus(opmObj.getStatus());
                        }
                    intfObj.setState(3);
                    tApi.updateObject(intfObj, false, true);
                }
        }
    catch(Exception e)
        {
            e.printStackTrace();
        }
}

    public void startOnHold(OpManagerObject opmObj)
{
    // On-hold and maintenance change no status; they unmanage interfaces with a state code (7
    // here, 5 for maintenance) that endOnHold or endMaintenance matches when re-managing.
    setUnManaged(opmObj, 7);
}


    public void startMaintenance(OpManagerObject opmObj)
{
    setUnManaged(opmObj, 5);
}


    public void endDownState(OpManagerObject opmObj)
{
    // Only interfaces that are still managed and at state 6 are reactivated, so one moved to
    // another state since startDownState stays as it is.
    setActive(opmObj, 6);
}

    public void endDependentUnavailable(OpManagerObject opmObj)
{
    setActive(opmObj, 3);
}

    public void endOnHold(OpManagerObject opmObj)
{
    setManaged(opmObj, 7);
}



    public void endMaintenance(OpManagerObject opmObj)
{
    setManaged(opmObj, 5);
}



    public void handleDeviceFail(OpManagerObject empObj, PolledData pdata, CollectedInfo info, MultiplePolledData mpd)
{
}



    public void handleAlarmClearOrDelete(OpManagerObject empObj, Alert alert, PolledData pdata )
{
}

    protected void setUnManaged(OpManagerObject opmObj, int state)
{
    Properties crit = new Properties();
    crit.setProperty("parentNode", opmObj.getName());
    // No state filter is set, so every managed child of the node is unmanaged, whatever its
    // current state.
    crit.setProperty("managed", "true");
    if (opmObj.getIsSNMP())
        {
            crit.setProperty("classname", "SnmpInterface");
        }
    else
        {
            crit.setProperty("classname", "IpAddress");
        }

    setUnManaged(crit, state);
}

    protected void setUnManaged(Properties crit, int state)
{
    try
        {
            ManagedObject intfObj = null;
            Iterator it = tApi.getObjectNamesWithProps(crit).iterator();

            while(it.hasNext())
                {
                    // Each checked-out interface is unlocked in the finally below even if
                    // setManaged throws, and the inner catch lets the loop continue with the next
                    // interface.
                    if( (intfObj = tApi.checkOut((String)it.next(), DBServer.topodb.getLockTimeout())) == null )
                        {
                            continue;
                        }

                    try
                        {
                            DBServer.topodb.setManaged(intfObj, false, state);
                        }
                    catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    finally
                        {
                            tApi.unlock(intfObj);
                        }
                }
        }
    catch(Exception e)
        {
            e.printStackTrace();
        }
}

    protected void setActive(OpManagerObject opmObj, int prevState)
{
    try
        {
            ManagedObject mObj = opmObj;
            // Device types containing "win" in any case, such as "Windows", first get their file
            // and folder monitor time value refreshed; a failure there is printed and interface
            // reactivation still proceeds.
            if (mObj.getType().toLowerCase().indexOf("win") !=-1)
               FileMonitorPollOperation.getInstance().updateFileFolderMonitorTimeVal(opmObj.getName());
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    Properties crit = new Properties();
    crit.setProperty("parentNode", opmObj.getName());
    crit.setProperty("managed", "true");
    crit.setProperty("state", Integer.toString(prevState));
    if (opmObj.getIsSNMP())
    {
        crit.setProperty("classname", "SnmpInterface");
    }
    else
    {
        crit.setProperty("classname", "IpAddress");
    }

    setActive(crit, opmObj.getIsSNMP());
}

    protected void setActive(Properties crit, boolean isSnmp)
{
    try
        {
            ManagedObject intfObj = null;
            Iterator it = tApi.getObjectNamesWithProps(crit).iterator();

            while(it.hasNext())
                {
                    if( (intfObj = tApi.checkOut((String)it.next(), DBServer.topodb.getLockTimeout())) == null )
                        {
                            continue;
                        }

                    // Every matched interface ends at state 1 with the cached clear severity,
                    // whatever status it had before.
                    intfObj.setState(1);
                    intfObj.setStatus(clearSeverity);


                    tApi.updateObject(intfObj, false, true);
                }
        }
    catch(Exception e)
        {
            e.printStackTrace();
        }
}


    protected void setManaged(OpManagerObject opmObj, int prevState)
{
    try
        {
            ManagedObject mObj = opmObj;
            if (mObj.getType().toLowerCase().indexOf("win") !=-1)
               FileMonitorPollOperation.getInstance().updateFileFolderMonitorTimeVal(opmObj.getName());
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    Properties crit = new Properties();
    crit.setProperty("parentNode", opmObj.getName());
    // Looks for unmanaged interfaces at the state the start hook passed to setUnManaged; for
    // example, endMaintenance searches for managed=false and state=5.
    crit.setProperty("managed", "false");
    crit.setProperty("state", Integer.toString(prevState));
    if (opmObj.getIsSNMP())
        {
            crit.setProperty("classname", "SnmpInterface");
        }
    else
        {
            crit.setProperty("classname", "IpAddress");
        }

    try
        {
            Iterator it = tApi.getObjectNamesWithProps(crit).iterator();
            while(it.hasNext())
                {
                    // Re-managing goes through TopoAPI by object name, so no checkout or lock is
                    // taken here, in contrast to setUnManaged.
                    tApi.setManaged((String)it.next(), true);
                }
        }
    catch(Exception e)
        {
            e.printStackTrace();
        }
}

}
