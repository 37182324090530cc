/*
 * Turns one Xen network record into its MTU and bridge settings plus two lists of uuids, one for
 * the physical interfaces and one for the virtual interfaces attached to the network. Each
 * reference is resolved to its uuid through a separate XenAPIUtil call, and a reference whose
 * lookup throws or yields null is left out. The constructor runs all of this at once, so the lists
 * reflect the record at construction time.
 */
package com.calvodex.opmanager.virtual.xen.etypes;

import com.calvodex.opmanager.virtual.xen.XenAPIUtil;
import com.calvodex.opmanager.virtual.xen.XenConnection;
import com.xensource.xenapi.Network;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.VIF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class XenNetworkObject extends XenEntityObject {
    private Network.Record netRecord = null;
    private XenConnection connection = null;
    private List<String> pifList;
    private List<String> vifList;

    public XenNetworkObject() {
    }

    public XenNetworkObject(Network.Record netRec, XenConnection connInfo) {
        super(netRec.uuid, netRec.nameLabel);
        netRecord = netRec;
        connection = connInfo;
        
        setEntityProperties();
    }
    
    @Override
    public void setEntityProperties() {
        // Initial capacity 2 matches the two keys put here.
        configProps = new HashMap<>(2);
        configProps.put("MTU", netRecord.MTU); //NOI18N
        configProps.put("BRIDGE", netRecord.bridge); //NOI18N
        Set<PIF> pifs = netRecord.PIFs;
        // A fresh list replaces any list set earlier through setPIFUuidList.
        pifList = new ArrayList<>();
        for(PIF pif:pifs) {
            try {
                String pifUuid = XenAPIUtil.getPIFUuid(connection.getServerConnection(), pif);
                if(pifUuid != null){
                    pifList.add(pifUuid);
                }
            } catch (Exception e) {
            }
        }
        Set<VIF> vifs = netRecord.VIFs;
        vifList = new ArrayList<>();
        for(VIF vif:vifs) {
            try {
                String vifUuid = XenAPIUtil.getVIFUuid(connection.getServerConnection(), vif);
                if(vifUuid != null){
                    vifList.add(vifUuid);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces the list wholesale; it is not merged with the uuids gathered from the record.
     */
    public void setPIFUuidList(List<String> uuidList){
        this.pifList = uuidList;
    }
    
    public List<String> getPIFUuidList(){
        return pifList;
    }
    
    public void setVIFUuidList(List<String> uuidList){
        this.vifList = uuidList;
    }
    
    public List<String> getVIFUuidList(){
        return vifList;
    }
    
}
