package com.calvodex.opmanager.virtual.xen.etypes;

import java.util.Collections;
import java.util.Map;

/**
 * A Xen pool entity (host, virtual machine, storage repository or network) read from the API:
 * its uuid and name, and the configuration properties that the entity type derives from its
 * record in setEntityProperties.
 */
public abstract class XenEntityObject {

    /**
     * Both stay null when the no-argument constructor is used and nothing sets them.
     */
    protected String entityUuid = null;
    protected String entityName = null;
    /**
     * Starts as an immutable empty map, so setEntityProperties must assign a new map rather than
     * put into this one.
     */
    protected Map<String, Object> configProps = Collections.emptyMap();

    public XenEntityObject() {
    }

    public XenEntityObject(String uuid, String name) {
        this.entityUuid = uuid;
        this.entityName = name;
    }

    /**
     * Fills configProps (by column name) from the entity's record.
     */
    public abstract void setEntityProperties();

    public String getEntityUuid() {
        return entityUuid;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getConfigProps() {
        return configProps;
    }
}
