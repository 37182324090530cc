package com.adventnet.me.opmanager.server.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The handlers of the REST API modules: RestApiDataSource names the class (CLASSNAME) of each
 * handler (HANDLERID); one instance of each is made and kept.
 */
public class DataSourceHandler {

    /**
     * Made on the first getInstance call, under the class lock.
     */
    private static DataSourceHandler handler = null;

    /**
     * Handler id vs the instance made for it. A concurrent map, since getRestAPIDataSource reads
     * and writes it without a lock.
     */
    private final Map<Object, Object> restAPIDataSources = new ConcurrentHashMap<Object, Object>();

    private DataSourceHandler() {
    }

    public static synchronized DataSourceHandler getInstance() {
        if (handler == null) {
            handler = new DataSourceHandler();
        }
        return handler;
    }

    /**
     * The handler of the id; null when it is not defined or its class cannot be made.
     */
    public Object getRestAPIDataSource(Object handlerID) {
        if (handlerID == null) {
            return null;
        }
        Object ds = restAPIDataSources.get(handlerID);
        if (ds != null) {
            return ds;
        }
        try {
            // Nothing is cached for a missing row or a failed load, so the next call for that id
            // reads the table again.
            DataObject dObj = DataAccess.get("RestApiDataSource", new Criteria(new Column("RestApiDataSource", "HANDLERID"), handlerID, QueryConstants.EQUAL));
            if (dObj.isEmpty()) {
                OpManagerLogger.printLog(2, "DataSourceHandler: no REST API handler " + handlerID);
                return null;
            }
            String className = (String) dObj.getFirstRow("RestApiDataSource").get("CLASSNAME");
            // Needs a no-argument constructor that can be called from here. Any failure ends in
            // the catch and gives null.
            ds = Class.forName(className).getDeclaredConstructor().newInstance();
            restAPIDataSources.put(handlerID, ds);
            return ds;
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "DataSourceHandler: cannot make the REST API handler " + handlerID + ": " + e);
            return null;
        }
    }
}
