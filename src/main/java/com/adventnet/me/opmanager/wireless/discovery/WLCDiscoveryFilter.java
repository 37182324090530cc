/*
 * Intercepts objects found by network discovery and turns controllers added as a wireless LAN
 * controller into WLCObject entries. filterObject passes other objects through unchanged, maps the
 * node's sysOID to a WLC template and hands off to discoverWLCObject. That method polls the
 * template's OIDs into the object's properties, builds the WLCObject from them and, when no
 * matching device already exists, adds it to the topology and starts AP and rogue AP discovery for
 * it.
 */
package com.adventnet.me.opmanager.wireless.discovery;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.api.WLCAPIUtil;
import com.adventnet.me.opmanager.wireless.topoobject.WLCObject;
import com.adventnet.me.opmanager.wireless.utils.WLCDBUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDCacheUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCOIDProps;
import com.adventnet.me.opmanager.wireless.utils.WLCSNMPUtils;
import com.adventnet.me.opmanager.wireless.utils.WLCThreadDispatcher;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.FoundFilter;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class WLCDiscoveryFilter implements FoundFilter {

    @Override
    public ManagedObject filterObject(ManagedObject managedObject, TopoAPI topoApi) throws NmsStorageException, UserTransactionException {
        try {
            if (!(managedObject instanceof SnmpNode)) {
                return managedObject;
            } else if(!"WirelessLANController".equals(managedObject.getUserProperty("addDeviceType"))){
                return managedObject;
            }            

            OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryFilter.filterObject : got notification from add WLC Page for WLC "+WLCAPIUtil.getPropertiesWithoutCoummunity(managedObject.getProperties()), 1);
            
            String sysOid = ((SnmpNode) managedObject).getSysOID();
            String wlcTemplateName = WLCDBUtils.getWLCTemplateName(sysOid);
            // A sysOID with no template clears the marker and leaves the object as a plain node.
            if (wlcTemplateName == null) {
                managedObject.removeUserProperty("addDeviceType");
                return managedObject;
            }
            return discoverWLCObject(managedObject, wlcTemplateName, topoApi);
        } catch (Exception ex) {
            ex.printStackTrace();
        } 
        return managedObject;
    }

    private ManagedObject discoverWLCObject(ManagedObject managedObject, String wlcTemplate, TopoAPI topoApi) {
        WLCObject wlcObject = new WLCObject();
        boolean polled = false;
        try {
            Properties wlcObjProps = managedObject.getProperties();
            // Polling throws when the device does not answer; polled then stays false, so the
            // catch returns the original object.
            pollAndFillProperties(managedObject, wlcTemplate, wlcObjProps);
            polled = true;

            String objName = managedObject.getName();

            // name and classname are dropped from the property set; the name is set directly below
            // and the class name is set to WLCObject.
            wlcObjProps.remove("name");
            wlcObjProps.remove("classname");

            wlcObjProps.setProperty("uClass", "com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
            

            wlcObject.setName(objName);
            wlcObject.setProperties(wlcObjProps);

            wlcObject.setIsContainer(true);
            wlcObject.setIsRouter(false);
            wlcObject.setEncoding(NmsUtil.getParameter("CHAR_ENCODING"));

            wlcObject.setUserName(((TopoObject) managedObject).getUserName());
            wlcObject.setContextName(((TopoObject) managedObject).getContextName());
            wlcObject.setVersion(((TopoObject) managedObject).getVersion());
            wlcObject.setClassname(WLCObject.class.getName());

            String displayName = wlcObjProps.getProperty("DISPLAYNAME");
            String ipAddress = wlcObjProps.getProperty("IPADDRESS");
            String dnsName = ((Node) managedObject).getDnsName();

            // Duplicate check by DNS name, IP and display name: on a match nothing is added and no
            // discovery starts, yet the WLCObject is still returned.
            if (!NetworkDiscovery.getInstance().isExist(dnsName, ipAddress, displayName)) {
                OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryFilter.discoverWLCObject : Going to add WLCObject for WLC "+WLCAPIUtil.getPropertiesWithoutCoummunity(wlcObject.getProperties()), 1);
                topoApi.addObject(wlcObject);
                OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryFilter.discoverWLCObject : Added WLCObject for WLC "+WLCAPIUtil.getPropertiesWithoutCoummunity(wlcObject.getProperties()), 1);
                
                // The details insert and both thread starts happen only for a newly added object;
                // whether each thread started is only logged.
                WLCDiscoveryUtils.insertWLCDiscoveryDetails();
                boolean threadStarted = WLCThreadDispatcher.getInstance().initateAPDiscovery(wlcObject.getName());
                OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryFilter.discoverWLCObject : WLCAPDiscovery started "+WLCAPIUtil.getPropertiesWithoutCoummunity(wlcObject.getProperties())+ ", thread status : " + threadStarted, 1);
                
                threadStarted = WLCThreadDispatcher.getInstance().initateRogueAPDiscovery(wlcObject.getName());
                OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryFilter.discoverWLCObject : WLCRogueAPDiscovery started "+WLCAPIUtil.getPropertiesWithoutCoummunity(wlcObject.getProperties())+ ", thread status : " + threadStarted, 1);
            }

        } catch (Exception ex) {
            // If something fails, the marker is cleared on the returned object so it is not
            // treated as a new WLC again. If polling failed, the original object is returned.
            ex.printStackTrace();
            if (!polled) {
                managedObject.removeUserProperty("addDeviceType");
                return managedObject;
            }
            wlcObject.removeUserProperty("addDeviceType");
        }
        return wlcObject;
    }

    /**
     * Fetches every template property OID in one request and stores each present value, cleaned by
     * NmsUtil.removeUnwantedChars, under its property name in wlcObjProps. Only the first result
     * row is read, and values that are null or "NULL" are skipped. A null result releases the
     * target and throws, which discoverWLCObject treats as a polling failure.
     */
    private void pollAndFillProperties(ManagedObject managedObject, String wlcTemplate, Properties wlcObjProps) {
        WLCSNMPUtils wlcsnmpUtils = WLCSNMPUtils.getInstance();
        SnmpTarget target = wlcsnmpUtils.getSnmpTarget((SnmpNode)managedObject);
        
        List<WLCOIDProps> oidProps = WLCOIDCacheUtils.getInstance().getWLCPropOIDs(wlcTemplate);
        
        String[] oids = new String[oidProps.size()];
        for (int i = 0; i < oidProps.size(); i++) {
            oids[i] = oidProps.get(i).getOID();
        }
        OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryFilter.pollAndFillProperties : pollAndFillProperties started for "+managedObject.getName()+", with template "+wlcTemplate+" for OIDs : "+Arrays.toString(oids), 1);
        target.setObjectIDList(oids);
        SnmpVarBind[][] result = target.snmpGetAllVariableBindings();
        if(result != null) {
            for (int i = 0; i < oids.length; i++) {
                // result[0][i] is paired with oidProps.get(i) by position.
                String value = wlcsnmpUtils.convertVarBind(result[0][i], oidProps.get(i));
                if (value != null && !value.equals("NULL")) {
                    wlcObjProps.put(oidProps.get(i).getPropertyName(), NmsUtil.removeUnwantedChars(value));
                }
            }
            target.releaseResources();
        } else {
            target.releaseResources();
            throw new RuntimeException("No response received from the WLC device");
        }

    }
}
