/*
 * Lists services that are currently down by reusing the DevicesDown flow with service-specific
 * columns, joins and scoping. getQuery builds an inner query over service objects joined to their
 * parent's OpManagerObject row. It narrows that query by logical groups, a business view or the
 * user's business views, then appends joinQuery, the criteria and the category. The result is
 * wrapped as SERVICESDOWN and joined back to ManagedObject on the parent's name, so the outer NAME
 * and DISPLAYNAME columns describe the parent device.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.reports.ReportParams;

public class ServicesDown extends DevicesDown {

    public ServicesDown() {

        // type and forwardStr are inherited from DevicesDown and select this widget's kind and
        // view.
        this.type = "servicesdown";
        this.forwardStr = "ServicesDownPage";

    }

    @Override
    protected String joinQuery(ReportParams params) {

        // The InetService join keeps only service objects; DownTimeStart supplies the start of
        // each element's current outage.
        String joinQuery = " INNER JOIN InetService INS ON MO.NAME=INS.NAME "+
                           " INNER JOIN DownTimeStart DTS ON MO.MOID=DTS.ELEMENTID ";

        return joinQuery;
    }
    
    @Override
    protected String getColumnsToQuery()
    {
        // The opening parenthesis of the inner query stays unclosed here; getQuery closes it with
        // ") AS SERVICESDOWN".
        String columnsToQry = " MO.NAME,DISPLAYNAME,SERVICESDOWN.MOTYPE AS motype,SERVICESDOWN.STIME AS starttime,SERVICESDOWN.PARENT FROM "
                + "(SELECT MO.TYPE AS MOTYPE,DTS.STARTTIME AS STIME,MO.PARENTKEY AS PARENT FROM ManagedObject MO "
                + " INNER JOIN OpManagerObject OPMOBJ ON MO.PARENTKEY=OPMOBJ.NAME";
        return columnsToQry;
    }
    
    @Override
    protected String getQuery(ReportParams params) throws WidgetException {
        StringBuffer queryBuf = new StringBuffer("select ");
        queryBuf.append(getColumnsToQuery());
        // Only one scope applies, in this precedence: logical groups, then a business view, then
        // the user's business views.
        if (params.logicalGroupId != 0) {
            queryBuf.append(" INNER JOIN "
                    + "(SELECT DISTINCT ManagedObject.NAME as MANAGEDNAME from ManagedObject "
                    + "INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID "
                    + " INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN (").append(toIdList(params.selectedGroupIds)).append(")) "
                    + "as GroupMO ON MO.PARENTKEY=GroupMO.MANAGEDNAME");
        } else if(params.bview != null) {
            // The "?" is left for a bound parameter holding the business view name; the user
            // branch below does the same with the login name.
            queryBuf.append(" INNER JOIN GroupTable GT ON OPMOBJ.NAME=GT.MEMBERNAME AND GT.NAME=? ");
        } else if(params.userName != null) {
            queryBuf.append(" inner join GroupTable on OPMOBJ.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME "
                    + "inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on "
                    + "AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=? ");
        }
    
        
        queryBuf.append(joinQuery(params));

        String criteria = getCriteria(params);

        queryBuf.append(criteria);
        
        appendCategoryinQuery(params, queryBuf);

        queryBuf.append(") AS SERVICESDOWN, ManagedObject MO WHERE SERVICESDOWN.PARENT=MO.NAME");

        return queryBuf.toString();

    }

    /**
     * Rebuilds a comma list of numeric IDs, for example "3, 7" becomes "3,7". A non-numeric or
     * null entry throws NumberFormatException.
     */
    private static String toIdList(Object ids) {
        StringBuilder idList = new StringBuilder();
        for (String id : String.valueOf(ids).split(",")) {
            if (idList.length() > 0) {
                idList.append(',');
            }
            idList.append(Long.parseLong(id.trim()));
        }
        return idList.toString();
    }
}
