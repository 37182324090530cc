/* Stand-in for the host framework's RelationalUtil: maps property names to the column names of the
 * relational store and back. PostgreSQL folds unquoted names to lower case, so a column name is the
 * property name itself, and a column read back is turned into the property name it was written under. */
package com.adventnet.nms.store.relational;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RelationalUtil
{
    /** Column name as the database reports it (lower case) to the property name it stands for. */
    private static final Map<String, String> propertyOfColumn = new ConcurrentHashMap<String, String>();

    /** Starts the mapping afresh. */
    public static void initMetaInfo()
    {
        propertyOfColumn.clear();
    }

    /**
     * The column name for a property name; the property is remembered for getAntiAlias. A name
     * written in capitals (the SQL style) is no property's own spelling and is not remembered.
     */
    public static String getAlias(String propertyName)
    {
        if (propertyName == null)
        {
            return null;
        }
        if (!propertyName.equals(propertyName.toUpperCase(Locale.ENGLISH)))
        {
            propertyOfColumn.putIfAbsent(propertyName.toLowerCase(Locale.ENGLISH), propertyName);
        }
        return propertyName;
    }

    /** The property name for a column name; the column name itself when no property was mapped to it. */
    public static String getAntiAlias(String columnName)
    {
        if (columnName == null)
        {
            return null;
        }
        String property = propertyOfColumn.get(columnName.toLowerCase(Locale.ENGLISH));
        return property != null ? property : columnName;
    }
}
