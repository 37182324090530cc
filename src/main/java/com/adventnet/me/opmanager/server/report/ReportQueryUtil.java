package com.adventnet.me.opmanager.server.report;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices a report of the report designer's data sources may show, as the text of an SQL IN
 * list of quoted names.
 */
public class ReportQueryUtil
{
    /**
     * The devices of the business views of the user; null when no business view is mapped to the
     * user, who then sees all the devices.
     */
    public static String getAgentsForUser(String userName)
    {
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(userName);
        types.add(ReportUtil.STRING);
        // The user's business views are counted first, to tell "no view mapped" apart from "views
        // without devices".
        List views = ReportUtil.getResult("SELECT COUNT(*) FROM USERTOBUSINESSVIEWMAPPINGS INNER JOIN AaaLogin ON AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID WHERE AaaLogin.NAME=?", values, types);
        // Null means no restriction, and a caller must not read it as no device.
        if (views.isEmpty() || ((Number) ((List) views.get(0)).get(0)).longValue() == 0)
        {
            return null;
        }
        // Mapped views that have no members give '', which limits the user to no device.
        return toInList(ReportUtil.getResult("SELECT DISTINCT GroupTable.MEMBERNAME FROM GroupTable INNER JOIN BusinessViewDetails ON GroupTable.NAME=BusinessViewDetails.GROUPNAME INNER JOIN USERTOBUSINESSVIEWMAPPINGS ON BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID INNER JOIN AaaLogin ON AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID WHERE AaaLogin.NAME=?", values, types));
    }

    /**
     * The devices of the business view.
     */
    public static String getAgentsForBusinessView(String bview)
    {
        ArrayList values = new ArrayList();
        ArrayList types = new ArrayList();
        values.add(bview);
        types.add(ReportUtil.STRING);
        return toInList(ReportUtil.getResult("SELECT DISTINCT MEMBERNAME FROM GroupTable WHERE NAME=?", values, types));
    }

    /**
     * 'a','b' with the quotes of the names doubled; '' (no device) for no rows.
     */
    private static String toInList(List rows)
    {
        StringBuilder sb = new StringBuilder();
        for (Object row : rows)
        {
            Object name = ((List) row).get(0);
            if (name != null)
            {
                // Quotes are doubled so that each name stays one SQL literal: it's gives 'it''s'.
                // Null names are skipped.
                sb.append(sb.length() == 0 ? "" : ",").append('\'').append(name.toString().replace("'", "''")).append('\'');
            }
        }
        // '' keeps IN ('') valid SQL where an empty list would not be.
        return sb.length() == 0 ? "''" : sb.toString();
    }
}
