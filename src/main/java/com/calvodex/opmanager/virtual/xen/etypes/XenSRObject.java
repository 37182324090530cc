/*
 * Captures one Xen storage repository. The constructor stores the record and connection and calls
 * setEntityProperties, which records type and sharing flags, converts the three byte sizes to MB,
 * then builds per-disk details and the list of host uuids. Disk details come from one record
 * lookup per VDI plus one lookup per VBD to find the VMs using that disk. Both collections start
 * as shared immutable empties and are replaced only when their builder runs.
 */
package com.calvodex.opmanager.virtual.xen.etypes;

import com.calvodex.opmanager.virtual.xen.XenAPIUtil;
import com.calvodex.opmanager.virtual.xen.XenConnection;
import com.xensource.xenapi.PBD;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class XenSRObject extends XenEntityObject {
    private SR.Record srRecord = null;
    private XenConnection connection = null;
    private Map<String,Properties> vdiProps = Collections.EMPTY_MAP;

    /**
     * Package-private, unlike the other fields, and stays the immutable empty list if
     * setEntityProperties fails before its last step.
     */
    List<String> hostUuidList = Collections.EMPTY_LIST;
    
    public XenSRObject() {
        
    }

    public XenSRObject(SR.Record srRec, XenConnection connInfo) {
        super(srRec.uuid, srRec.nameLabel);
        srRecord = srRec;
        connection = connInfo;
        setEntityProperties();
    }

    @Override
    public void setEntityProperties() {
        configProps = new HashMap<>(6);
        configProps.put("TYPE", srRecord.type); //NOI18N
        configProps.put("CONTENT_TYPE", srRecord.contentType); //NOI18N
        configProps.put("IS_SHARED", srRecord.shared); //NOI18N
        
        // One try spans the size conversions and both builders, so a null size throws on unboxing
        // and skips the VDI and host steps. The stack trace is printed and the three basic keys
        // are kept.
        try {
            Long phySize = srRecord.physicalSize;
            // Bytes over 1024 * 1024, rounded: 1073741824 bytes gives 1024 MB.
            Long phyMB = Math.round(phySize / 1.048576E06);
            configProps.put("PHYSICAL_SIZE_MB", phyMB); //NOI18N
            
            Long virtualAlloc = srRecord.virtualAllocation;
            Long virtualAllocMB = Math.round(virtualAlloc / 1.048576E06);
            configProps.put("VIRTUAL_ALLOCATION_MB", virtualAllocMB); //NOI18N
            
            Long phyUtil = srRecord.physicalUtilisation;
            Long phyUtilMB = Math.round(phyUtil / 1.048576E06);
            configProps.put("PHYSICAL_UTIL_MB", phyUtilMB); //NOI18N
            
           updateVDIDetails();
           hostUuidList = updateHostUuidList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private List<String> updateHostUuidList(){
        // Returns the shared empty list when nothing resolves, and switches to a new ArrayList
        // just before the first add, since adding to the immutable empty list would throw.
        List<String> toRet = Collections.EMPTY_LIST;
        Set<PBD> srPBDs = srRecord.PBDs;
        if(srPBDs == null || srPBDs.isEmpty()){
            return toRet;
        }
        for (PBD pbdRef : srPBDs) {
            try {
                String hUuid = XenAPIUtil.getPBDAttachedHostUuid(connection.getServerConnection(), pbdRef);
                if(hUuid != null){
                    // After the first add the list is non-empty, so this allocation happens at
                    // most once.
                    if(toRet.isEmpty()){
                        toRet = new ArrayList<>();
                    }
                    toRet.add(hUuid);
                }
            } catch (Exception e) {
            }
        }
        return toRet;
    }
    
    public List<String> getHostsList(){
        return hostUuidList;
    }
    
    private void updateVDIDetails() {
        Set<VDI> srVDIs = srRecord.VDIs;
        vdiProps = new HashMap<>();
        // A VDI whose lookup throws is printed and skipped, and one whose record is null is
        // skipped silently, so vdiProps may hold fewer entries than VDIs.
        for (VDI vdiRef : srVDIs) {
            try {
                VDI.Record vdiRecord = XenAPIUtil.getVDIRecord(connection.getServerConnection(), vdiRef);
                if(vdiRecord == null) {
                    continue;
                }
                String vdiUuid = vdiRecord.uuid;
                Properties prop = new Properties();
                String vdiName = vdiRecord.nameLabel;
                // Cuts names longer than 99 characters to their first 99; a 150-character name
                // keeps characters 0 to 98.
                if(vdiName !=null && vdiName.length() > 99){
                    vdiName = vdiName.substring(0, 99);
                }
                // A null name still reaches setProperty, which throws, so that VDI is dropped via
                // the outer catch.
                prop.setProperty("NAME", vdiName); //NOI18N
                String vdiLoc = vdiRecord.location;
                if(vdiLoc != null && vdiLoc.length()>99){
                    vdiLoc = vdiLoc.substring(0,99);
                }
                prop.setProperty("LOCATION", vdiLoc); //NOI18N
                prop.setProperty("TYPE", vdiRecord.type.toString()); //NOI18N
                prop.put("SHARABLE", vdiRecord.sharable); //NOI18N
                prop.put("MANAGED", vdiRecord.managed); //NOI18N
                
                Long phyUtil = vdiRecord.physicalUtilisation;
                // Only positive sizes are stored, so a zero-size disk has no PHYSICAL_UTIL_MB key
                // rather than a 0.
                if(phyUtil > 0L){
                    prop.put("PHYSICAL_UTIL_MB", Math.round(phyUtil / 1.048576E06)); //NOI18N
                }
                
                Long vSize = vdiRecord.virtualSize;
                if(vSize > 0L){
                    prop.put("VIRTUAL_SIZE_MB", Math.round(vSize / 1.048576E06)); //NOI18N
                }
                
                Set<VBD> vdiVBDs = vdiRecord.VBDs;
                List<String> vmList = new ArrayList<>();
                // A VBD whose VM uuid lookup throws or returns null is skipped without losing the
                // rest of the VDI entry.
                if(vdiVBDs != null && !vdiVBDs.isEmpty()){
                    for(VBD vbdRef : vdiVBDs){
                        try {
                            String vUuid = XenAPIUtil.getVBDAttachedVMUuid(connection.getServerConnection(), vbdRef);
                            if(vUuid != null){
                                vmList.add(vUuid);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // Stored even when empty, so VM_LIST is present on every VDI that reaches this
                // line.
                prop.put("VM_LIST", vmList); //NOI18N
                vdiProps.put(vdiUuid, prop);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public Map<String, Properties> getVDIDetails() {
        return vdiProps;
    }
}
