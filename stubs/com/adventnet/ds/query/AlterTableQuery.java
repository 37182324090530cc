/* Stand-in for the persistence framework's AlterTableQuery: one change of a table (add or modify a
 * column, or rename the table), run by DataAccess.alterTable. */
package com.adventnet.ds.query;

public interface AlterTableQuery
{
    int ADD_COLUMN = 1;
    int MODIFY_COLUMN = 2;
    int RENAME_TABLE = 3;

    String getTableName();

    int getOperationType();

    void setColumnName(String columnName);

    String getColumnName();

    void setDataType(String dataType);

    String getDataType();

    void setMaxLength(int maxLength);

    void setMaxLength(Integer maxLength);

    int getMaxLength();

    void setNullable(boolean nullable);

    boolean isNullable();

    void renameTable(String newTableName);

    String getNewTableName();
}
