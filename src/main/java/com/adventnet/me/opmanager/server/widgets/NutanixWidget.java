/*
 * Builds the data behind three cluster inventory dashboard widgets and handles their edit form.
 * generateWidget picks a query by the widget's name key. It fills reportData with a list of
 * Properties rows and pairs it with localized header keys and a forward name. Each query helper
 * runs its SQL through NmsUtil.relapi, logs storage or SQL errors and returns whatever rows it had
 * collected, so a failure shows up as an empty or partial widget rather than an exception. Only
 * the disk free space widget keeps a time range: showEdit loads it into the edit response and
 * saveEdit writes it back.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.nutanix.NutanixLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NutanixWidget extends DefaultWidgetDataSource
{
    /**
     * Forward target set on every response that generateWidget builds past the edition check; it
     * is protected and not final, so a subclass may replace it.
     */
    protected  String widgetForward  = "NutanixInventoryWidget" ;
    /**
     * Localization keys for the cluster widget headers; the four entries line up with the cluster
     * name, the IP address and the two per-type counts that getClusterVsHostAndVMs puts into each
     * row.
     */
    private String[] clusterInvent_LocalisedColumnNames = {"webclient.nutanix.clustername","webclient.topo.actions.deviceinfo.ipaddress","widget.nutanix.hostcount","widget.nutanix.vmcount"};
    /**
     * Header keys for the power state summary: one for the state and one for the VM count.
     */
    private String[] vmStateBased_LocalisedColumnNames = {"webclient.ucs.powerstatus","widget.nutanix.vmcount"};


    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException
    {
        WidgetResponse toRet;
        // In the standard edition the response stays empty, with no headers, data or forward, and
        // none of the queries run.
        if(NmsUtil.isOPMStandardEdition)
        {
            toRet = new WidgetResponse();
            return toRet;
        }
        toRet = new WidgetResponse();
        List headerData = new ArrayList();
        String widgetName = params.widgetName;

    // Dispatch is by exact widget name. An unknown name leaves reportData untouched and headers
    // empty, but forward is still set below.
    if(widgetName.equals("widget.name.cluster.hostandvmcount")){
        headerData.addAll(Arrays.asList(clusterInvent_LocalisedColumnNames));
        toRet.reportData = getClusterVsHostAndVMs(params);

    }else if(widgetName.equals("widget.name.nutanix.vmstatesummary")){
        headerData.addAll(Arrays.asList(vmStateBased_LocalisedColumnNames));
        toRet.reportData = getVMsCountByPowerStatus();

    }else if(widgetName.equals("widget.name.nutanix.diskfreespacetopn")){
        toRet.reportData = getDisksByFreeSpacePercent(params);

    }
        toRet.headers = headerData;
        toRet.forward = widgetForward;
    

        return toRet;
    }

    /**
     * This function is used to render data for the Edit widget JSP. When a edit widget link is clicked, this page will be shown.
     * @param widgetAssocID Long value representing the Association ID of the widget
     * @param request the HttpServletRequest object
     * @param response the HttpServletResponse object
     * @param widgetResponse the EditWidgetResponse object
     * @return An EditWidgetResponse object with the required data
     * @throws WidgetException
     */
    public EditWidgetResponse showEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException
    {
        try
        {
            // Loads the widget definition for this association so that its stored name decides
            // whether a time range applies.
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            String name = (String) widgetDO.getFirstValue("Widget" , "WIDGETNAME");
            // Only the disk widget has a configurable range; every other widget goes straight to
            // the shared page.
            if(name.equals("widget.name.nutanix.diskfreespacetopn")){
                WidgetUtil.setTimeRangeInRequest(widgetDO, widgetResponse);
            }
        }
        catch (DataAccessException e)
        {
            // A data access failure is wrapped for the caller, and the page is then never set.
            throw new WidgetException(e);
        }
        widgetResponse.setPage("nutanixWidget");
        return widgetResponse;
    }

    /**
     * This function is used to save the edit widget data.
     * @param widgetAssocID Long value representing the Association ID of the widget
     * @param request the HttpServletRequest object
     * @param response the HttpServletResponse object
     * @throws WidgetException
     */
    public void saveEdit(Long widgetAssocID,HttpServletRequest request, HttpServletResponse response) throws WidgetException
    {
        try
        {
            DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            String name = (String) widgetDO.getFirstValue("Widget" , "WIDGETNAME");
            if(name.equals("widget.name.nutanix.diskfreespacetopn")){
                // Copies the time range from the request parameters into the loaded DataObject
                // before persisting it; for other widgets nothing is written.
                WidgetUtil.setTimeRangeInDO(widgetDO, request);
                DataAccess.update(widgetDO);
            }
        }
        catch (DataAccessException e)
        {
            throw new WidgetException(e);
        }
    }

     private List getClusterVsHostAndVMs(WidgetParams params)
    {
        List toRet = new ArrayList();
        // Keyed by managed object name, so the separate grouped rows of one cluster, one per
        // entity type, merge into a single Properties.
        Map clusterDet = new HashMap();
        ResultSet rs = null;
        StringBuffer query =new StringBuffer();
        // Counts entities per cluster and entity type, joined through to the managed and topology
        // objects so that each row also carries the display name, the object name and the IP
        // address.
        query.append("Select DISPLAYNAME,mo.NAME,IPADDRESS,ENTITY_TYPE,count(ENTITY_ID) from NXENTITYPROPS");
        query.append(" Inner Join NXCLUSTERPROPS on NXENTITYPROPS.PARENT_ID = NXCLUSTERPROPS.CLUSTER_ID"); 
        query.append(" Inner Join NXClustertoMoMap on NXCLUSTERTOMOMAP.CLUSTER_ID = NXCLUSTERPROPS.CLUSTER_ID");
        query.append(" Inner Join ManagedObject as mo on mo.MOID = NXCLUSTERTOMOMAP.MOID");
        query.append(" Inner Join TopoObject on TopoObject.NAME = mo.NAME");
        // The user-specific filter is placed between the joins and the WHERE clause, so whatever
        // it returns has to fit at that point of the query.
        query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", params.userName));
        query.append(" where ENTITY_TYPE IN ('"+NutanixConstants.nutanix_VM+"','"+NutanixConstants.nutanix_HOST+"') ");
        // Example: a cluster with 3 hosts and 20 VMs gives two rows, one with the host type and 3
        // and one with the VM type and 20, which end up as one Properties holding both type keys.
        query.append(" group by IPADDRESS,ENTITY_TYPE,DISPLAYNAME,mo.NAME");
        
        try
        {
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query.toString()));
            while(rs.next())
            {
                // The first row seen for a cluster creates its Properties with the identity
                // fields. The entity type string becomes the key and the count, as a string, the
                // value.
                if(clusterDet.get(rs.getString(2)) == null)
                {
                    Properties prop = new Properties();
                    prop.put("DISPLAYNAME",rs.getString(1));
                    prop.put("NAME",rs.getString(2));
                    prop.put("IPADDRESS",rs.getString(3));
                    prop.put(rs.getString(4),rs.getString(5));
                    clusterDet.put(rs.getString(2), prop);
                }
                else
                {
                    // Later rows for the same cluster only add their type's count; the display
                    // name and IP from the first row are kept.
                    Properties prop = (Properties) clusterDet.get(rs.getString(2));
                    prop.put(rs.getString(4),rs.getString(5));
                }
            }
            // Rows come out in HashMap value order, so the order of clusters is not the query's
            // order.
            toRet = (List) clusterDet.values().stream().collect(Collectors.toList());
        }
        catch (NmsStorageException | UserTransactionException | SQLException ex)
        {
            // On error toRet is still the empty list created at the start, because the conversion
            // above is never reached.
            NutanixLogger.printErr(1,"Exception while getting  getClusterVsHostAndVMswidget Data",ex);
        }
        finally
        {
            try
            {
                // Closing in finally releases the result set on success and on failure; close
                // errors are ignored.
                if(rs != null) rs.close();
            }
            catch (Exception ex)
            {
                //ignore
            }
        }
        return toRet;
    }

    private List getVMsCountByPowerStatus()
    {
        List toRet = new ArrayList();
        ResultSet rs = null;
        // No user filter here, so the counts cover every VM row whatever the caller's scope.
        String query = "SELECT POWERSTATE, count(*) as Count FROM NXVMPROPS GROUP BY POWERSTATE";
        try
        {
            DecimalFormat df = new DecimalFormat("###.##");
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            int i=1;
            while(rs.next())
            {
                Properties prop = new Properties();
                // The title is the power state in upper case; the value is the count read as a
                // string.
                prop.put("title",rs.getString(1).toUpperCase());
                prop.put("value",rs.getString(2));
                // Status is a running number in result order (1, 2, 3 and so on) and is not
                // derived from the state itself.
                prop.put("status",i);
                toRet.add(prop);
                i=i+1;              
            }
        }
        catch (NmsStorageException | UserTransactionException | SQLException ex)
        {
            NutanixLogger.printErr(1,"Exception while getting  getVMsCountByPowerStatus Data",ex);
        }
        finally
        {
            try
            {
                if(rs != null) rs.close();
            }
            catch (Exception ex)
            {
                //ignore
            }
        }
        return toRet;
    }

    private List getDisksByFreeSpacePercent(WidgetParams params)
    {
        List toRet = new ArrayList();
        ResultSet rs = null;
        // The row-limit syntax differs between dialects, so the database name decides where the
        // limit goes.
        String dbType = PureServerUtils.getDatabaseName();
        StringBuffer query=new StringBuffer();
        String selectQuery="Select";
        String rangeQuery="";
        StringBuffer detailsQuery=new StringBuffer();
        detailsQuery.append(" SERIALNUMBER,MOUNTPATH,"); 
        // The .0 literals force decimal arithmetic instead of integer division. Example: CAPACITY
        // 2048 and USAGE 512 give FreePercentage 75.0 and FreeGB 1.5.
        detailsQuery.append(" (CAPACITY-USAGE)*100.0/CAPACITY as FreePercentage,(CAPACITY-USAGE)/1024.0 as FreeGB from NXDISKPROPS");
        detailsQuery.append(" inner join NXDISKTOCLUSTERMAP on NXDISKPROPS .DISK_ID=NXDISKTOCLUSTERMAP.DISK_ID");
        detailsQuery.append(" inner join NXCLUSTERTOMOMAP on NXDISKTOCLUSTERMAP.CLUSTER_ID=NXCLUSTERTOMOMAP.CLUSTER_ID"); 
        detailsQuery.append(" inner join ManagedObject on NXCLUSTERTOMOMAP.MOID=ManagedObject.MOID");
        // The filter follows the joins directly, and this query adds no WHERE clause of its own.
        detailsQuery.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", params.userName)); 
        if(dbType.equals("POSTGRESQL"))
        {
            // Range type 0 means no limit; any other type caps the rows at showOnly.
            if(params.range.type!=0){
            // LIMIT goes at the very end, after the ORDER BY.
            rangeQuery=" LIMIT "+params.range.showOnly;
            }
            query.append(selectQuery);
            query.append(detailsQuery);
            query.append(getOrderBy(params));
            query.append(rangeQuery);
        }
        else if(dbType.equals("MSSQL"))
        {
            if(params.range.type!=0){
            // TOP goes right after SELECT, before the column list.
            rangeQuery=" TOP "+params.range.showOnly+" ";
            }
            query.append(selectQuery);
            query.append(rangeQuery);
            query.append(detailsQuery);
            query.append(getOrderBy(params));
        }
        try
        {
            DecimalFormat df = new DecimalFormat("###.##");
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query.toString()));
            while(rs.next())
            {
               Properties prop = new Properties();
               // Serial numbers are shown in upper case.
               prop.put("SERIALNUMBER",rs.getString(1).toUpperCase());
               prop.put("MOUNTPATH",rs.getString(2));
               // Both numbers are read as strings and parsed so that "###.##" can format them: at
               // most two decimals and no trailing zeros, e.g. 75.0 becomes "75" and 33.3333
               // becomes "33.33".
               Double percent=Double.parseDouble(rs.getString(3));
               prop.put("PERCENTAGE",df.format(percent));
               Double gb=Double.parseDouble(rs.getString(4));
               prop.put("FREEGB",df.format(gb));
               toRet.add(prop);
            }
        }
        catch (NmsStorageException | UserTransactionException | SQLException ex)
        {
           NutanixLogger.printErr(1,"Exception while getting  getDisksByFreeSpacePercent Data",ex);
        }
        finally
        {
            try
            {
                if(rs != null) rs.close();
            }
            catch (Exception ex)
            {
                //ignore
            }
        }
        return toRet;
    }   
    private String getOrderBy(WidgetParams params)
    {
        // The same range type also decides the limit: type 2 sorts by least free space first,
        // while 1, 0 and any other value sort by most free space first.
        switch(params.range.type)
        {
            case 1:
                return " order by FreePercentage desc";
            case 2:
                return " order by FreePercentage asc";
            default:
                return " order by FreePercentage desc";
        }
    }  
}
