/*
 * Discovery filter that turns a discovered OpManagerObject into a DCObject with the same name and
 * properties, status polling switched off and the OpManager status poller class set. When the JVM
 * runs on Windows, it also adds AD services for the name and queries properties into the new
 * object. The DC object is then returned as is on rediscovery, speedy discovery or the discovery
 * wizard; otherwise it is updated or added through TopoAPI and null is returned.
 */
package com.adventnet.me.opmanager.server.wmi;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.topodb.DCObject;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.FoundFilter;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;
import java.util.Properties;

public class DCDiscoveryFilter implements FoundFilter
{
    /**
     * Objects that are null, not TopoObjects or not OpManagerObjects pass through unchanged.
     * Storage and transaction failures propagate, while any other exception is logged and the
     * original object is returned.
     */
    public ManagedObject filterObject(ManagedObject obj, TopoAPI api)
    throws NmsStorageException, UserTransactionException
    {
        if(obj == null)
            return null;

        if(!(obj instanceof TopoObject))
            return obj;

        if(!(obj instanceof OpManagerObject))
            return obj;

        String  objName = obj.getName();

        DCObject dcObj = new DCObject();

        Properties objProp = obj.getProperties();

        // name and classname are removed so that the DCObject's own setters below supply them.
        objProp.remove("name");
        objProp.remove("classname");

        //Disabling status polling
        objProp.put("statusPollEnabled", "false");
        objProp.put("tester","usertest");
        objProp.setProperty("uClass","com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");

        dcObj.setName(objName);
        dcObj.setProperties(objProp);
        dcObj.setClassname("com.adventnet.me.opmanager.topodb.DCObject");

        String osName = System.getProperty("os.name");
        if(osName.toLowerCase().indexOf("windows")!=-1)
        {
            DCUtil dcUtil = new DCUtil();
            dcUtil.addADServices(objName);
            dcUtil.queryAndSetPropertiesForDC(dcObj);
        }

        try
        {
            // On rediscovery the DC object is returned without being added or updated here.
            if(obj.getUserProperty("fromRediscovery") != null)
            {
                // The rediscovery marker is cleared from the original object; the DC object
                // returned here gets no character encoding set.
                obj.removeUserProperty("fromRediscovery");
                return dcObj;
            }

            dcObj.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));

            // Speedy discovery or discovery wizard: return the DC object directly
            if("true".equals(obj.getUserProperty("speedyDiscovery")) || "true".equals(obj.getUserProperty("fromDiscoveryWizard")))
            {
                return dcObj;
            }

            OpManagerObject opmObj = null;
           
            // An existing object with the same name passes its display name and dependency on to
            // the updated DC object.
            if( (opmObj = (OpManagerObject) api.getByName(dcObj.getName())) != null)
            {
                dcObj.setDisplayName(opmObj.getDisplayName());
                dcObj.setDependent(opmObj.getDependent());
                api.updateObject(dcObj);
            }
            else
            {
                api.addObject(dcObj);
            }
            return null;
        } //end of try
        catch( NmsStorageException nmse )
        {
            throw nmse;
        }
        catch( UserTransactionException ute )
        {
            throw ute;
        }
        catch (Exception ex)
        {
            Object[] args = {objName};
            NmsLogMgr.TOPOERR.fail(MessageFormat.format(NmsUtil.GetString("Exception while trying to add DC object for {0} DCDiscoveryFilter "),args),ex);
        }

        return obj;
    }
}
