/*
 * Holds one embed widget cache entry: the user id, the widget id and the auth key. EmbedCacheUtil
 * stores each entry in its widget region under that same key.
 */
package com.adventnet.me.itom.framework.dashboard.embed;

public class EmbedWidgetCache {
	
	private long userId;
	private long widgetId;
	private String widgetAuthKey="";

	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public long getWidgetId() {
		return widgetId;
	}
	public void setWidgetId(long widgetId) {
		this.widgetId = widgetId;
	}
	public String getWidgetAuthKey() {
		return widgetAuthKey;
	}
	public void setWidgetAuthKey(String widgetAuthKey) {
		this.widgetAuthKey = widgetAuthKey;
	}

}
