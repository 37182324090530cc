package com.calvodex.opmanager.virtual.hyperv.etypes;

/**
 * What the Hyper-V entity map (HyperVEntityMOMap) keeps of a host or virtual machine: its name,
 * type ("HyperV-Host" or "HyperV-VM"), UUID and managed object id.
 */
public abstract class HyperVEntityObject {

    protected Long moId;

    public Long getMOId() {
        return moId;
    }

    public void setMOId(Long moId) {
        this.moId = moId;
    }

    public abstract String getEntityName();

    public abstract String getEntityType();

    public abstract String getEntityUUID();

    /** The object's values, one "name=value" a line, for the discovery log. */
    public String print() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" [");
        // getDeclaredFields lists only the concrete subclass's own fields, so the inherited moId
        // is never printed here.
        for (java.lang.reflect.Field f : getClass().getDeclaredFields()) {
            try {
                // The subclass fields are private, so each one has to be made accessible before it
                // can be read.
                f.setAccessible(true);
                sb.append("\n  ").append(f.getName()).append('=').append(f.get(this));
            } catch (IllegalAccessException ex) {
                // not readable, left out
            }
        }
        return sb.append(" ]").toString();
    }
}
