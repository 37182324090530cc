/* Stand-in for the host framework's ManagedGroupObject: a managed object whose members are the
   GroupTable rows naming it; its status is the worst status of its members. */
package com.adventnet.nms.topodb;

import java.util.List;

public class ManagedGroupObject extends ManagedObject
{
    private static final long serialVersionUID = 1L;

    public ManagedGroupObject()
    {
        setIsGroup(true);
    }

    /**
     * Takes the worst (lowest) status of the members from the ManagedObject table and stores it
     * when it differs; answers the group's status.
     */
    @Override
    public int pollStatus()
    {
        try {
            List<String> v = TableStore.queryColumn("SELECT MIN(m.STATUS) FROM ManagedObject m INNER JOIN GroupTable g ON g.MEMBERNAME=m.NAME WHERE g.NAME=?", getName());
            if (!v.isEmpty() && v.get(0) != null) {
                int status = Integer.parseInt(v.get(0));
                if (status != getStatus()) {
                    setStatus(status);
                    DBServer.topodb.updateStatus(getName(), status);
                }
            }
        } catch (Exception e) {
            TableStore.LOG.fine("Group status of " + getName() + ": " + e);
        }
        return getStatus();
    }
}
