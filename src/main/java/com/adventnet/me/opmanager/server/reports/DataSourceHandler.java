/*
 * Holds one instance of each report and widget data source class listed in the database, so
 * callers get a ready object by ID instead of loading classes themselves. The first getInstance
 * call runs both table queries and the reflection; later calls reuse the same maps, which are
 * never reloaded.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.widgets.WidgetDataSource;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataSourceHandler {
    /**
     * volatile lets the double-checked locking in getInstance hand a fully built handler to other
     * threads.
     */
    private static volatile DataSourceHandler handle=null;
    private static Object syncObj=new Object();

    private Map dataSourceMap=null,widgetDataSourceMap=null;

    public static DataSourceHandler getInstance(){
        if(handle==null){
            synchronized(syncObj){
                if(handle==null){
                    handle=new DataSourceHandler();
                }
            }
        }
        return handle;
    }

    private DataSourceHandler() {
        initialize();
    }

    private void initialize(){
        dataSourceMap=new HashMap();
        widgetDataSourceMap=new HashMap();
        Object tempObj=null;
        Object tempWidgetObj=null;
        Row dsRow=null, wdsRow=null;
        Iterator it=null,it1=null;
        SelectQuery sq=new SelectQueryImpl(new Table("ReportDataSource"));
        sq.addSelectColumn(new Column("ReportDataSource","*"));
        SelectQuery wsq=new SelectQueryImpl(new Table("WidgetDataSource"));
        wsq.addSelectColumn(new Column("WidgetDataSource","*"));
        try{
            DataObject dsDO = DataAccess.get(sq);
            it = dsDO.getRows("ReportDataSource");
            while(it.hasNext()){
                dsRow=(Row)it.next();
                try{
                    // CLASSNAME must name a class with a public no-argument constructor; a row
                    // that fails to load is logged and skipped, so its ID maps to nothing.
                    tempObj = Class.forName((String)dsRow.get("CLASSNAME")).newInstance();
                    dataSourceMap.put(dsRow.get("ID"),tempObj);
                }
                catch(Exception e){
                    OpManagerLogger.printErr(1, "Error while creating instance for "+dsRow.get("CLASSNAME"),e);
                }
            }
            // Widget sources load only after the report query succeeds; a failure in the first
            // query leaves the widget map empty too.
            DataObject wdsDO = DataAccess.get(wsq);
            it1 = wdsDO.getRows("WidgetDataSource");
            while(it1.hasNext()){
                wdsRow=(Row)it1.next();
                try{
                    tempWidgetObj = Class.forName((String)wdsRow.get("CLASSNAME")).newInstance();
                    widgetDataSourceMap.put(wdsRow.get("DATASOURCEID"),tempWidgetObj);
                }
                catch(Exception e){
                    OpManagerLogger.printErr(1, "Error while creating instance for "+wdsRow.get("CLASSNAME"),e);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }      
    }
    /**
     * Returns null for an unknown ID or one whose class failed to load; a stored object that is
     * not a ReportDataSource throws ClassCastException here.
     */
    public ReportDataSource getDataSource(Object dsID){
        return (ReportDataSource)dataSourceMap.get(dsID);
    }
    public WidgetDataSource getWidgetDataSource(Object widgetDSID){
        return (WidgetDataSource)widgetDataSourceMap.get(widgetDSID);
    }
}
