/*
 * Produces plugin output by invoking the widget's registered GET method on the
 * PluginQueryFormatter instance with the widget parameters; any failure is printed and yields
 * null.
 */
package com.adventnet.me.opmanager.server.widgets;

public class QuerFetcherImpl implements PluginDataFetcherInterface{

	@Override
	public Object getOutputResponse(WidgetParams params, Long widgetId) {
		try{
			return PluginWidgetHolder.getwidgetHolder(widgetId).getData.invoke(PluginQueryFormatter.getInstance(),new Object[]{params});
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public Object getProcessInstance() {
		return PluginQueryFormatter.getInstance();
	}
}
