/*
 * Describes a distributed virtual port group. The base constructor records its identity with the
 * owning switch as parent; setMObjectProperties then stores the port group type, port count,
 * accessibility and IP pool name in configProps. It also collects the reference values of the
 * switch, the attached hosts and the attached virtual machines. A list stays the shared immutable
 * empty list when the API returns no array for it.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.DVPortgroupConfigInfo;
import com.vmware.vim25.NetworkSummary;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class VwDVPortGroupObject extends VwEntityObject {
    
    private List<String> hostMorIdList = Collections.EMPTY_LIST;
    private List<String> vmMorIdList = Collections.EMPTY_LIST;
    private String switchMORId = null;
    
    public VwDVPortGroupObject() {
    }
    
    public VwDVPortGroupObject(ManagedEntity mEntity) {
        super(mEntity);
        setMObjectProperties(mEntity);
    }
    protected void setMObjectProperties(ManagedEntity mEntity) {
        
        DistributedVirtualPortgroup dvPortGroupEntity = (DistributedVirtualPortgroup) mEntity;
        // Sized for the four keys put below.
        configProps = new HashMap<String,Object>(4);

        DVPortgroupConfigInfo configInfo = dvPortGroupEntity.getConfig();
        configProps.put("type", configInfo.getType());
        configProps.put("numPorts", configInfo.getNumPorts());
        
        // switchMORId stays null when the config names no switch, so getDVSwitchMorId can return
        // null.
        if (configInfo.getDistributedVirtualSwitch() != null)
        {
            switchMORId = configInfo.getDistributedVirtualSwitch().getVal();
        }
        
        NetworkSummary summary = dvPortGroupEntity.getSummary();

        configProps.put("accessible", summary.isAccessible());
        configProps.put("ipPoolName", summary.getIpPoolName());
        
        // Host and VM lists keep the API's array order, with one entry per element.
        HostSystem[] hosts = dvPortGroupEntity.getHosts();
        
        if (hosts != null)
        {
            hostMorIdList = new  ArrayList<String>(hosts.length);
            for (int k=0; k < hosts.length; k++)
            {
                HostSystem host = hosts[k];
                hostMorIdList.add(host.getMOR().getVal());
            }
        }
        
        VirtualMachine[] vms = dvPortGroupEntity.getVms();
        
        if (vms != null)
        {            
           vmMorIdList = new ArrayList<String>(vms.length);
           for (int k =0; k <vms.length; k++)
           {
               VirtualMachine vm = vms[k];
               vmMorIdList.add(vm.getMOR().getVal());
           }            
        }
    }
    
    /**
     * When set, this is the same reference value that the base constructor stores as the parent
     * id, since both are read from the config's distributed switch.
     */
    public String getDVSwitchMorId() {
        return switchMORId;
    }
    
    public List<String> getHostSystemMORList() {
        return hostMorIdList;
    }

    public List<String> getVirtualMachineMORList() {
        return vmMorIdList;
    }    
}
