/* Stand-in for the persistence framework's UniqueValueHolder: the place-holder of a generated key
 * value (a column filled from its PostgreSQL sequence) in a row that is not yet written. Rows that
 * refer to the new key hold the same holder; DataAccess fills it from the sequence
 * (fillGeneratedValues, add, update) and puts the value into every such row. */
package com.adventnet.persistence.internal;

import java.io.Serializable;

public class UniqueValueHolder implements Serializable
{
    private String tableName;
    private String columnName;
    private String generatorName;
    private Object value;
    private boolean generated;

    public UniqueValueHolder()
    {
    }

    public UniqueValueHolder(String tableName, String columnName)
    {
        this.tableName = tableName;
        this.columnName = columnName;
        this.generatorName = tableName + "." + columnName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public String getGeneratorName()
    {
        return generatorName;
    }

    /** "Table.Column" whose sequence gives the value. */
    public void setGeneratorName(String generatorName)
    {
        this.generatorName = generatorName;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    /** True when the value is already known (set by the caller), so no sequence is asked. */
    public void setGenerated(boolean generated)
    {
        this.generated = generated;
    }

    public String toString()
    {
        return value != null ? value.toString() : "UniqueValueHolder[" + generatorName + "]";
    }
}
