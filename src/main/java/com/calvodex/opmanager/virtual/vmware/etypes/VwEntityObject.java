/*
 * Base class for the VMware entity wrappers. The constructor copies the managed entity's reference
 * value, type, name and config status, then resolves a parent reference. The subclass
 * constructors, except VwFolderObject, then call setMObjectProperties to fill configProps and
 * their own lists. entityMoid is kept apart from this and is set only through setEntityMOID.
 */
package com.calvodex.opmanager.virtual.vmware.etypes;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.Collections;
import java.util.Map;

public abstract class VwEntityObject
{
    protected String entityMorId = null;
    protected String entityType = null;
    protected String entityParentMorId = null;
    protected String entityName = null;
    protected String entityStatus = null;
    
    /**
     * Starts at -4 until setEntityMOID assigns a value.
     */
    protected Long entityMoid = new Long(-4L);
    
    /**
     * Public and initially the shared immutable empty map; subclasses replace it with their own
     * HashMap before adding keys.
     */
    public Map configProps = Collections.EMPTY_MAP;
    
    public VwEntityObject() {
    }

    public VwEntityObject(ManagedEntity mEntity) {
        ManagedObjectReference eMOR = mEntity.getMOR();
        entityMorId = eMOR.getVal();
        entityType = eMOR.getType();
        entityName = mEntity.getName();
        
        try {
        	// Set first so the status stays gray if reading the config status throws; otherwise it
        	// becomes the name of the returned enum constant.
        	entityStatus = "gray";
        	entityStatus = mEntity.getConfigStatus().name();
        	
        }catch(Exception ee) {
        	ee.printStackTrace();
        }

        
        // A port group's parent is its distributed switch, a virtual machine's is its resource
        // pool, and any other entity uses its inventory parent; a null parent leaves the id null.
        if (entityType.equals("DistributedVirtualPortgroup")) {
            DistributedVirtualPortgroup dvPortGroupEntity = (DistributedVirtualPortgroup) mEntity;
            entityParentMorId = dvPortGroupEntity.getConfig().getDistributedVirtualSwitch().getVal();
        } 
        else if (entityType.equals("VirtualMachine")) {
                VirtualMachine vm = (VirtualMachine)mEntity;
                try {
                   ResourcePool rp = vm.getResourcePool();
                   entityParentMorId = rp.getMOR().getVal();
                }
                catch(Exception e){
                    // Parent stays unset when the resource pool is unavailable.
                }
        }
        else if (mEntity.getParent() != null) {
            
            ManagedObjectReference parentMOR = mEntity.getParent().getMOR();
            entityParentMorId = parentMOR.getVal();
        }
    }
    
    public String getEntityMORId() {        
        return this.entityMorId;
    }
    
    public String getParentMORId() {
        return entityParentMorId;
    }
    
    public String getEntityType () {
        return this.entityType;
    }
    
    public String getEntityName() {
        return this.entityName;
    }

   public String getEntityStatus() {
        return this.entityStatus;
    }
    
    public void setEntityMOID(Long moid) {
       this.entityMoid = moid;
    }
    
    public Long getEntityMOID()
    {
       return this.entityMoid;
    }
    
    public Map getMObjectProperties() {
        return this.configProps;
    }
    
    /**
     * This constructor does not call it; subclasses call it themselves, so their own field
     * initializers have already run.
     */
    protected abstract void setMObjectProperties(ManagedEntity mEntity);
}
