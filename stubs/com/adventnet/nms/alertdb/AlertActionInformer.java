/* Stand-in for the host framework's AlertActionInformer: what happened to one alarm or to a batch
   of alarms (operation 35 added, 36 changed, 37 cleared by a user, 38 deleted; 43 a batch of the
   alarms that events raised or changed). */
package com.adventnet.nms.alertdb;

import java.util.Vector;

public class AlertActionInformer
{
    public static final int ADDED = 35;
    public static final int UPDATED = 36;
    public static final int CLEARED = 37;
    public static final int DELETED = 38;
    public static final int EVENT_BATCH = 43;

    private final int operation;
    private final Alert alert;
    private final Vector alertList;

    public AlertActionInformer(int operation, Alert alert)
    {
        this.operation = operation;
        this.alert = alert;
        this.alertList = null;
    }

    public AlertActionInformer(int operation, Vector alertList)
    {
        this.operation = operation;
        this.alert = null;
        this.alertList = alertList;
    }

    public int getOperation()
    {
        return operation;
    }

    public Alert getAlert()
    {
        return alert;
    }

    public Vector getAlertList()
    {
        return alertList;
    }

    public boolean isBatchUpdate()
    {
        return alertList != null;
    }
}
