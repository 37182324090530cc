/*
 * Keeps a static in-memory list of plugin widget entries, filled by PluginWidgetUtil. Lookups scan
 * the list linearly, so the first entry with a matching widget ID wins and null means none
 * matched.
 */
package com.adventnet.me.opmanager.server.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

class PluginWidgetHolder
{
	static List<PluginDataObject> pwidget=new ArrayList<PluginDataObject>();
	static void addObject(PluginDataObject obj)
	{
		pwidget.add(obj);
	}
	static PluginDataObject getwidgetHolder(Long widgetID)
	{
		ListIterator<PluginDataObject> itr=pwidget.listIterator();
		while(itr.hasNext())
		{
			PluginDataObject obj=itr.next();
			if(obj.widgetID.equals(widgetID))
			{
				return obj;
			}
		}
		return null;
	}
}
