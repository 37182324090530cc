/* Stand-in for the host framework's TopoNotificationEvent: what changed in the topology database
   ("Added", "Deleted", "Manage Update", "Status Update", "Property Update", ...), with the object
   before and after and the property keys that changed. */
package com.adventnet.nms.topodb;

import java.util.Vector;

public class TopoNotificationEvent
{
    private final String updateType;
    private final ManagedObject oldObject;
    private final ManagedObject newObject;
    private final Vector modifiedKeys;

    public TopoNotificationEvent(String updateType, ManagedObject oldObject, ManagedObject newObject, Vector modifiedKeys)
    {
        this.updateType = updateType;
        this.oldObject = oldObject;
        this.newObject = newObject;
        this.modifiedKeys = modifiedKeys == null ? new Vector() : modifiedKeys;
    }

    public String getUpdateType()
    {
        return updateType;
    }

    public ManagedObject getOldManagedObject()
    {
        return oldObject;
    }

    public ManagedObject getNewManagedObject()
    {
        return newObject;
    }

    /** The object the change is about: the new one, or the deleted one. */
    public ManagedObject getObserverObject()
    {
        return newObject != null ? newObject : oldObject;
    }

    public Vector getModifiedPropertyKeys()
    {
        return modifiedKeys;
    }
}
