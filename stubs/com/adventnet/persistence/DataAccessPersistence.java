/* Part of the persistence stand-in: the Persistence that the host's bean lookup ("Persistence") and
 * the getPersistence() helpers hand out; every call goes to DataAccess. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.List;

/**
 * Each method forwards its arguments unchanged to the static DataAccess method of the same name
 * and returns that method's result, so its DataAccessException reaches the caller as it is.
 */
public class DataAccessPersistence implements Persistence
{
    public DataObject constructDataObject() throws DataAccessException
    {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException
    {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject get(String tableName, Row condition) throws DataAccessException
    {
        return DataAccess.get(tableName, condition);
    }

    public DataObject get(List tableNames, Criteria criteria) throws DataAccessException
    {
        return DataAccess.get(tableNames, criteria);
    }

    public DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException
    {
        return DataAccess.getForPersonality(personalityName, criteria);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException
    {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException
    {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException
    {
        return DataAccess.update(query);
    }

    public int delete(Criteria criteria) throws DataAccessException
    {
        return DataAccess.delete(criteria);
    }

    public int delete(DeleteQuery query) throws DataAccessException
    {
        return DataAccess.delete(query);
    }

    public int delete(Row condition) throws DataAccessException
    {
        return DataAccess.delete(condition);
    }
}
