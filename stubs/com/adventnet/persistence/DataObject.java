/* Stand-in for the persistence framework's DataObject: rows grouped by table, read from the database
 * by DataAccess.get and written back by DataAccess.add/update (rows added, changed or deleted).
 * Implemented by WritableDataObject. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Declares the container of rows grouped by table that DataAccess fills when reading and writes
 * back on add or update. Because clone is declared public here, code holding only a DataObject
 * reference can call it, which Object's protected clone would not allow.
 */
public interface DataObject extends Serializable, Cloneable
{
    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void updateBlindly(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    void deleteRows(String tableName, Row joinedRow) throws DataAccessException;

    void deleteRowsIgnoreFK(String tableName, Criteria criteria) throws DataAccessException;

    Row findRow(Row row) throws DataAccessException;

    DataObject getDataObject(List tableNames, Row row) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Row getFirstRow(String tableName, Row joinedRow) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Row joinedRow) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row joinedRow) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    /** The column's value in the row of the table that is, or is joined to, the given row. */
    Object getValue(String tableName, String columnName, Row row) throws DataAccessException;

    Iterator get(String tableName, String columnName) throws DataAccessException;

    void set(String tableName, String columnName, Object value) throws DataAccessException;

    int size(String tableName);

    boolean isEmpty();

    boolean containsTable(String tableName);

    List<String> getTableNames() throws DataAccessException;

    void merge(DataObject dataObject) throws DataAccessException;

    void append(DataObject dataObject) throws DataAccessException;

    DataObject diff(DataObject dataObject) throws DataAccessException;

    void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException;

    Object clone();
}
