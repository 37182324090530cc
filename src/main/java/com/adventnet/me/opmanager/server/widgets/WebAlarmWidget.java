/*
 * Limits the recent-alarm widget to alarms linked to the session's user through WebAlarms, adding
 * no other criteria.
 */
package com.adventnet.me.opmanager.server.widgets;

public class WebAlarmWidget extends RecentAlarmWidget
{
    public WebAlarmWidget() {
        this.type     = "webalarms";
        this.showPage = "RecentEvents";
        this.opClear  = "true";
    }

    @Override
    protected String joinQuery(WidgetParams params) {
        // The session's userId attribute is put into the join as text, so a missing attribute
        // gives USERID=null.
        return " INNER JOIN WebAlarms as web ON AL.ENTITY=web.ENTITY AND web.USERID="+params.request.getSession().getAttribute("userId");
    }

    protected String getCriteria (WidgetParams params){
        return "";
    }

}
