/* Stand-in for the persistence framework's DataDictionary: a named set of table definitions (as read
 * by DataDictionaryParser). */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataDictionary implements Serializable
{
    private final String name;
    private final List<TableDefinition> tables = new ArrayList<TableDefinition>();

    public DataDictionary(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void addTableDefinition(TableDefinition td)
    {
        tables.add(td);
    }

    public List<TableDefinition> getTableDefinitions()
    {
        return tables;
    }

    public TableDefinition getTableDefinitionByName(String tableName)
    {
        for (TableDefinition td : tables) {
            if (td.getTableName().equalsIgnoreCase(tableName)) {
                return td;
            }
        }
        return null;
    }
}
