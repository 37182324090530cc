/*
 * Base widget data source that leaves generateWidget to subclasses and supplies the rest. Editing
 * shows the generic editWidget page, saving edits and associating a widget do nothing, and access
 * follows the business view tied to the widget's report. Subclasses override whichever of these
 * differ for their widget.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class DefaultWidgetDataSource implements WidgetDataSource
{
    
    @Override
    public abstract WidgetResponse generateWidget(WidgetParams p0) throws DataNotFoundException;
    
    /**
     * Only sets the page name; the passed-in response is returned with nothing else added.
     */
    @Override
    public EditWidgetResponse showEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response, final EditWidgetResponse widgetResponse) throws WidgetException {
        widgetResponse.setPage("editWidget");
        return widgetResponse;
    }
    
    @Override
    public void saveEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response) throws WidgetException {
    }
    
    @Override
    public void associateWidget(final Object widgetAssocID, final Long widgetID, final DataObject associationDO) throws WidgetException {
    }
    
    /**
     * @return <code>true</code> if the user has permission to view <code>widgetAssocID</code>value
     *              else return <code>false</code>
     */
    @Override
    public boolean checkUserAccess(final Long widgetAssocID, final String userName) {
        try {
            // A widget with no ReportDefaultBV row is open to every user. Otherwise the user must
            // be mapped to a business view whose GROUPNAME is the stored BVNAME, and a non-null
            // result from the query counts as that mapping.
            final DataObject bvDO = DataAccess.get("ReportDefaultBV", new Criteria(new Column("ReportDefaultBV", "REPORTID"), widgetAssocID, QueryConstants.EQUAL));
            final Row bvRow = bvDO.getRow("ReportDefaultBV");
            if (bvRow == null) {
                return true;
            }
            final String bvName = bvRow.get("BVNAME").toString();
            final String query = "Select BusinessViewDetails.NAME from BusinessViewDetails inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME='" + escapeSql(userName) + "' and BusinessViewDetails.GROUPNAME='" + escapeSql(bvName) + "'";
            if (OpManagerDBUtil.getInstance().executeQuery(query) != null) {
                return true;
            }
        }
        catch (Exception ex) {}
        // Any exception ends here and denies access, including a null BVNAME.
        return false;
    }
    
    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(final String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
