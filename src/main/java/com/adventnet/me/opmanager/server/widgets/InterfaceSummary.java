/*
 * Counts SNMP interfaces per interface-type name, joined through their IP address to the owning
 * device, and returns the rows, highest count first, for the "intfSummary" page. The widget's
 * stored viewName chooses the query: none counts every device, and "Network" keeps only devices
 * whose category belongs to the Network classification. For a given user name, both queries get
 * the business-view filter from OpManagerDBUtil.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.util.DBQueryUtil;

import java.util.List;

public class InterfaceSummary extends DefaultWidgetDataSource
{
    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
    {
        WidgetResponse response = new WidgetResponse();
        String query = null;
        
        String viewName = this.getAddnlReportParamVal(params.reportID);
        // Only an absent viewName or "Network" builds a query; any other stored value leaves query
        // null.
        if(viewName == null){
          query = getQuery(params.userName);
        }else if("Network".equals(viewName)){
          query = getNetworkQuery(params.userName);
        }
		
        // Logs the widget ID, name and full SQL at level 4.
        OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : "+ params.name + " Widget Query : \n" + query);
        List siteWiseData = DBQueryUtil.getDataAsArrays(query, false, true);
        response.reportData = siteWiseData;
        response.forward = "intfSummary";
        return response;
    }
    
    /**
     * Looks up the row whose ID is this widget's reportID and whose KEYCOLUMN is "viewName" and
     * returns its VALUECOLUMN. It returns null when no row matches or when the read fails, in
     * which case the stack trace is printed.
     */
    private String getAddnlReportParamVal(Long reportID)
    {
        try {
            DataObject addnlParamsDO = DataAccess.get("AddnlReportParams", 
                                         new Criteria(new Column("AddnlReportParams", "ID"), reportID, QueryConstants.EQUAL)
                                         .and(new Column("AddnlReportParams", "KEYCOLUMN"), "viewName", QueryConstants.EQUAL));
            Row addnlParamRow = addnlParamsDO.getRow("AddnlReportParams");
            if(addnlParamRow == null) {
                return null;
            }
            return (String)addnlParamRow.get("VALUECOLUMN");
        }catch (DataAccessException dae){
            dae.printStackTrace();
        }
        return null;
    }
	
    private String getQuery(String userName)
    {
        StringBuffer selQueryBuf = new StringBuffer();
        selQueryBuf.append("SELECT idt.NAME,COUNT(idt.NAME) FROM SnmpInterface sn JOIN InterfaceDefinitionTemplate idt ON sn.PHYSMEDIA=idt.TYPEID " +
        		  " inner join Ipaddress Ipa ON sn.NAME=Ipa.NAME inner join OpManagerObject OO ON Ipa.PARENTNODE=OO.NAME ");
        // Without a user name no filter is added and every device's interfaces are counted; the
        // filter text lands between the joins and GROUP BY.
        if(userName != null) { 
            selQueryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("OO.NAME", userName));
        }
        // Each row holds an interface type name and its count, ordered by count descending.
        selQueryBuf.append(" GROUP BY idt.NAME ORDER BY COUNT(idt.NAME) desc");
	
        return selQueryBuf.toString();
    }
	
    private String getNetworkQuery(String userName)
    {
        StringBuffer selQueryBuf = new StringBuffer();
        selQueryBuf.append("SELECT idt.NAME,COUNT(idt.NAME) FROM SnmpInterface sn JOIN InterfaceDefinitionTemplate idt ON sn.PHYSMEDIA=idt.TYPEID"
		+ " JOIN ipAddress ip ON ip.NAME=sn.NAME JOIN OpManagerObject oo ON ip.PARENTNODE=oo.NAME ");
        if(userName != null) { 
            selQueryBuf.append((OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("oo.NAME", userName)));
        }
        // The category condition is appended after the user filter, so that filter text sits
        // between the joins and this WHERE.
        selQueryBuf.append(" WHERE oo.CATEGORY IN "+ getFilterQuery("Network") +" GROUP BY idt.NAME ORDER BY COUNT(idt.NAME) desc");
        return selQueryBuf.toString();
    }

    private String getFilterQuery(String classification)
	{
		// Turns the category list of the given classification into the IN condition text used
		// after oo.CATEGORY.
		String filterVal = APIDBUtil.getInstance().getInCondtion(APIDBUtil.getInstance().getCategoryListForClassification(classification));
		return filterVal;
	}
}
