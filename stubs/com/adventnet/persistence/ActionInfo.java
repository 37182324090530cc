/* Stand-in for the persistence framework's ActionInfo: one pending action (insert, update, delete) of
 * a DataObject and the row it is for (WritableDataObject.getActionsFor). */
package com.adventnet.persistence;

import java.io.Serializable;

public class ActionInfo implements Serializable
{
    private final String operation;
    private final Row value;

    public ActionInfo(String operation, Row value)
    {
        this.operation = operation;
        this.value = value;
    }

    public String getOperation()
    {
        return operation;
    }

    public Row getValue()
    {
        return value;
    }
}
