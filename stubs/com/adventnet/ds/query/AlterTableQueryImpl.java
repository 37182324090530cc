/* Stand-in for the persistence framework's AlterTableQueryImpl: operation 1 adds a column, 2 changes a
 * column's type (the callers' codes); renameTable renames the table. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

public class AlterTableQueryImpl implements AlterTableQuery
{
    private final String tableName;
    private int operationType;
    private String columnName;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;
    private String newTableName;

    public AlterTableQueryImpl(String tableName)
    {
        this.tableName = tableName;
    }

    public AlterTableQueryImpl(String tableName, String columnName, int operationType)
    {
        this.tableName = tableName;
        this.columnName = columnName;
        this.operationType = operationType;
    }

    public String getTableName()
    {
        return tableName;
    }

    public int getOperationType()
    {
        return operationType;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public void setMaxLength(Integer maxLength)
    {
        this.maxLength = maxLength == null ? -1 : maxLength;
    }

    public int getMaxLength()
    {
        return maxLength;
    }

    public void setNullable(boolean nullable)
    {
        this.nullable = nullable;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public void renameTable(String newTableName)
    {
        this.newTableName = newTableName;
        this.operationType = RENAME_TABLE;
    }

    public String getNewTableName()
    {
        return newTableName;
    }

    /** The ALTER TABLE statement for PostgreSQL. */
    public String getSQL() throws QueryConstructionException
    {
        String t = SQLBuilder.ident(tableName);
        String type = ColumnDefinition.sqlTypeDefinition(dataType, maxLength);
        switch (operationType) {
            case ADD_COLUMN:
                return "ALTER TABLE " + t + " ADD COLUMN IF NOT EXISTS " + SQLBuilder.ident(columnName) + " " + type + (nullable ? "" : " NOT NULL");
            case MODIFY_COLUMN:
                String c = SQLBuilder.ident(columnName);
                return "ALTER TABLE " + t + " ALTER COLUMN " + c + " TYPE " + type + " USING " + c + "::" + type + ", ALTER COLUMN " + c
                        + (nullable ? " DROP NOT NULL" : " SET NOT NULL");
            case RENAME_TABLE:
                return "ALTER TABLE " + t + " RENAME TO " + SQLBuilder.ident(newTableName);
            default:
                throw new QueryConstructionException("Unknown alter operation " + operationType + " on " + tableName);
        }
    }
}
