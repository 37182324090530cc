/*
 * Renders a plugin widget in three steps. It maps the widget association ID to its plugin widget
 * ID, then makes sure the plugin fetchers are registered. Finally it asks the fetcher registered
 * for that widget to produce the report data.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class PluginWidgetDataSource extends DefaultWidgetDataSource {
	@Override
	public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
	{
			try
			{
				WidgetResponse response = new WidgetResponse();
				Long widgetID = getWidgetID(params.reportID);
				// Called only for its side effect: the first call loads the PLUGINWIDGET rows into
				// PluginWidgetHolder, and the lookup two lines below depends on them.
				PluginWidgetUtil.getInstance();
				response.forward="PluginWidget";
				// getwidgetHolder returns null for an unregistered widget; the resulting exception
				// is caught below, and the method then returns null.
				response.reportData = PluginWidgetHolder.getwidgetHolder(widgetID).pDataFetcher.getOutputResponse(params,widgetID);
				return response;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return null;
		
	}
	/**
	 * The argument is an association ID. The inner join yields a PLUGINWIDGET row only for
	 * associations with a plugin entry, and any failure reading WIDGETID propagates to
	 * generateWidget.
	 */
	private Long getWidgetID(Long widgetID) throws Exception
	{
		SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
		sqi.addSelectColumn(new Column("WidgetAssociation","*"));
		sqi.addSelectColumn(new Column("PLUGINWIDGET","*"));
		sqi.addJoin(new Join("WidgetAssociation","PLUGINWIDGET",new String[]{"WIDGETID"},new String[] {"WIDGETID"},Join.INNER_JOIN) );
		sqi.setCriteria(new Criteria(new Column("WidgetAssociation","ASSOCIATIONID"),widgetID,QueryConstants.EQUAL));
		DataObject widgetParamsDO = DataAccess.get(sqi);
		return (Long)widgetParamsDO.getRow("PLUGINWIDGET").get("WIDGETID");
	}
}
