/*
 * Loads the plugin widget definitions lazily, on the first getInstance call. initPluginDetails
 * reads each PLUGINWIDGET row with its type and creates the named fetcher class by reflection. It
 * resolves the row's GET, SET and EDIT method names on the fetcher's process instance into Method
 * objects and registers the result in PluginWidgetHolder. A row that fails at any step is printed
 * and skipped, and the remaining rows still load.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PluginWidgetUtil {
	private static PluginWidgetUtil pwu=null;
	
	/**
	 * Loading runs only while pwu is null; later calls return the cached instance without reading
	 * the table again.
	 */
	public static PluginWidgetUtil getInstance(){
		if(pwu==null){
			initPluginDetails();
			initConnection();
			pwu=new PluginWidgetUtil();
			return pwu;
		}
		return pwu;
	}
	
	private static void initPluginDetails(){
		try{
			SelectQuery sqi = new SelectQueryImpl(new Table("PLUGINWIDGET"));
			sqi.addSelectColumn(new Column("PLUGINWIDGET","*"));
			sqi.addSelectColumn(new Column("PLUGINWIDGETTYPE","*"));
			// The left join keeps widget rows that have no matching type row.
			sqi.addJoin(new Join("PLUGINWIDGET","PLUGINWIDGETTYPE",new String[]{"TYPEID"},new String[] {"TYPEID"},Join.LEFT_JOIN) );
			DataObject widgetParamsDO = DataAccess.get(sqi);
			Iterator<Row> it=widgetParamsDO.getRows("PLUGINWIDGET");
			while(it.hasNext()){
				Row pluginwidgetdetails=it.next();
				try{
				Row plugindfetchertype=widgetParamsDO.getRow("PLUGINWIDGETTYPE",pluginwidgetdetails);
				PluginDataObject obj=new PluginDataObject();
				// FETCHERCLASS must name a class with a public no-argument constructor that
				// implements PluginDataFetcherInterface; otherwise this row is skipped.
				obj.pDataFetcher=(PluginDataFetcherInterface)Class.forName((String) plugindfetchertype.get("FETCHERCLASS")).newInstance();
				obj.pDataFetcher.getProcessInstance();
				// getMethod finds only public methods; GET must take exactly one WidgetParams,
				// while SET and EDIT must take a request and a response.
				obj.getData=obj.pDataFetcher.getProcessInstance().getClass().getMethod((String)pluginwidgetdetails.get("GET"),new Class[]{WidgetParams.class});
				// A null SET or EDIT column leaves the matching Method field unset.
				if(pluginwidgetdetails.get("SET")!=null)
					obj.setData=obj.pDataFetcher.getProcessInstance().getClass().getMethod((String)pluginwidgetdetails.get("SET"),new Class[]{HttpServletRequest.class,HttpServletResponse.class});
				if(pluginwidgetdetails.get("EDIT")!=null)
					obj.filterData=obj.pDataFetcher.getProcessInstance().getClass().getMethod((String)pluginwidgetdetails.get("EDIT"),new Class[]{HttpServletRequest.class,HttpServletResponse.class});
				obj.widgetID=(Long)pluginwidgetdetails.get("WIDGETID");
				PluginWidgetHolder.addObject(obj);
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void initConnection(){
		
	}

}
