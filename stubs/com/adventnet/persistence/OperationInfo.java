/* Stand-in for the persistence framework's OperationInfo: the message about one write (operation 1
 * insert, 2 update, 3 delete) with the rows written and the tables it touched. */
package com.adventnet.persistence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationInfo implements Serializable
{
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int operation;
    private final DataObject dataObject;
    private final List<String> tableNames;
    private final List<String> bulkTableNames;

    public OperationInfo(int operation, DataObject dataObject, List<String> tableNames, List<String> bulkTableNames)
    {
        this.operation = operation;
        this.dataObject = dataObject;
        this.tableNames = tableNames == null ? new ArrayList<String>() : tableNames;
        this.bulkTableNames = bulkTableNames == null ? new ArrayList<String>() : bulkTableNames;
    }

    public int getOperation()
    {
        return operation;
    }

    public DataObject getDataObject()
    {
        return dataObject;
    }

    /** The tables whose rows were written one by one. */
    public List<String> getTableNames()
    {
        return tableNames;
    }

    /** The tables written by update or delete queries (no rows at hand). */
    public List<String> getBulkTableNames()
    {
        return bulkTableNames;
    }

    public String toString()
    {
        return "OperationInfo[" + operation + ", " + tableNames + ", " + bulkTableNames + "]";
    }
}
