package com.adventnet.me.opmanager.server.filefolder;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Shared helpers that build the file and folder snapshot maps, count their statuses and load
 * device lists for the monitor pages.
 */
public class FileMonitorDBUtil
{
    /**
     * Holds the statement ID from the latest snapshot query. Both snapshot methods overwrite it on
     * every call.
     */
    private static int prepareStmtForGettingFileDetailsId=0;
    private static int prepareStmtForWMIDevicesQueryID=0;
    private static int prepareStmtForQueryID=0;

    /**
    * This method shows the current snapshot of file monitors
    */ 
    public Map showFileMonitorsInSnapshot(long deviceID,String statTableName,String userName)
    {
        Properties prop = new Properties();
        Map checkId = null;
        Map addMap = null;
        Map toReturn = new LinkedHashMap();
        String existVal=null;
        ArrayList stmtValues = new ArrayList();
        ArrayList stmtTypes = new ArrayList();
        String appendQuery = "";
        if(userName != null)
        {
            // The filter is appended inside the derived table. When a user is given, it binds to
            // placeholder 2, right after the device ID.
            appendQuery = (String)(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.name", userName, stmtValues, stmtTypes));
        }
        // Subquery temp finds the newest TTIME for each pollid and instance pair. Joining back to
        // the stats table keeps only that latest sample, so each instance shows its current value.
        // The outer GROUP BY collapses duplicate rows produced by the threshold and contains
        // joins.
        String queryToExecute = "select filemonitorid,monitorname,filepath,INSTANCE,VAL,status,state,stringval from (select fm.filemonitorid as filemonitorid,fm.monitorname as monitorname,fm.filepath as filepath,t2.INSTANCE as INSTANCE ,t2.VAL as VAL, fms.status as status,mo.state as state, FCV.STRINGVALUE as stringval from filemonitors fm INNER JOIN filemonitorsvsmoid fmo on fm.filemonitorid = fmo.filefoldermonitorid and fmo.DEVICEID=? INNER JOIN "+
                "filemonitorstatus fms on fm.filemonitorid = fms.filemonitorid left join "+
                "COMMONTHRESHOLDASSOCIATION CTA on CTA.COMMONPOLLID=fm.filemonitorid left join COMMONTHRESHOLDVALUES CTV on CTV.COMMONTHRESHOLDID=CTA.COMMONASSOCIATIONID "+
                "LEFT JOIN FILECONTAINSASSOCIATION FCA on FCA.COMMONPOLLID=fm.filemonitorid left join FILECONTAINSVALUES FCV on FCV.FILECONTAINSID=FCA.FILEASSOCIATIONID "+
                "LEFT JOIN (select st1.POLLID,st1.instance,st1.ttime,st1.val from "+statTableName+" st1 inner join "+
                "(select pollid,instance,max(TTIME) as ttime from "+statTableName+" where instance in ('FileContains','FileExist','FileSize','FileModified','FileAge') group by instance,pollid) as temp "+
                "on st1.pollid=temp.pollid and st1.instance=temp.instance and st1.ttime=temp.ttime) t2 on t2.POLLID=fm.filemonitorid "+
                " INNER JOIN ManagedObject mo on fmo.deviceid = mo.moid"+appendQuery +")" +
				" as Temp group by filemonitorid,monitorname,filepath,INSTANCE,VAL,status,state,stringval ORDER BY filemonitorid ASC";
        NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method showFileMonitorsInSnapshot , SNAPSHOT QUERY FOR FILE : "+queryToExecute,4);
        // The ID is fetched again for each call because the SQL text changes with statTableName
        // and the user filter.
        prepareStmtForGettingFileDetailsId  = NmsUtil.relapi.getPreparedStatementID(queryToExecute);
        PreparedStatementWrapper ps =  NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGettingFileDetailsId);
        ResultSet rs = null;
        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            // Placeholder 1 is the fmo.DEVICEID condition in the join.
            preparedStmt.setLong(1, deviceID);
            if(userName != null)
            {
                preparedStmt.setString(2, userName);
            }
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            
            while(rs.next())
            {
                boolean checkFirstTime = false;
                String monitorId = String.valueOf(rs.getLong("filemonitorid"));
                String monitorName = rs.getString("monitorname");
                String filePath = rs.getString("filepath");
                String instance = rs.getString("INSTANCE");
                int status = 0;
                // A monitor's first row creates its map. Later rows only add instance values and
                // may lower the stored status.
                checkId = (Map)toReturn.get(monitorId);
                if(checkId == null)
                {
                    addMap = new HashMap();
                    addMap.put("filemonitorid",monitorId);
                    addMap.put("monitorname",monitorName);
                    addMap.put("filepath",filePath);
                    addMap.put("state", rs.getString("state"));
                    checkFirstTime = true;
                    if(rs.getString("status") != null)
                    {
                        status = Integer.parseInt(rs.getString("status"));
                        addMap.put("status",rs.getString("status"));
                        addMap.put("statusNum", status);
                        addMap.put("statusStr", SeverityInfo.getInstance().getName(status));
                        // Any status other than 5 gets the warning icon, whatever its severity.
                        if(status == 5 ) // 5 is clear state of severityinfo.java
                        {
                            addMap.put("statusIcon","/webclient/devices/images/servicestatus5.gif");
                        }
                        else
                        {
                        addMap.put("statusIcon","/webclient/devices/images/servicestatus4.gif");
                        }
                    }
                    // Only monitors with a contains string get the fileContains keys. Their status
                    // is read separately for the FileContains instance.
                    if(rs.getString("stringval") != null){
                        addMap.put("fileContains","yes");
                        addMap.put("stringVal",rs.getString("stringval"));
                        Row statusRow =  getFileMonitorStatusDetails(Long.valueOf(monitorId), "FileContains");
                        if(statusRow != null){
                            int statusOfContains = (Integer) statusRow.get("status");
                            if(statusOfContains == 5){
                                addMap.put("statusContains","5");
                                addMap.put("statusIconContains","/webclient/devices/images/servicestatus5.gif");
                            }else{
                                // When the FileContains status is not clear, the row's overall
                                // status is stored, not statusOfContains.
                                addMap.put("statusContains",rs.getString("status"));
                                addMap.put("statusIconContains","/webclient/devices/images/servicestatus4.gif");
                            }
                        }
                    }
                }

                // A NULL INSTANCE comes from the left join when no stats exist yet. The map then
                // has no value keys.
                if(instance!=null)
                {
                    if(instance.equals("FileExist"))
                    {
                        // FileExist is stored as a flag: VAL 1 shows "Yes", and any other value,
                        // including a NULL read as 0, shows "No".
                        existVal = ( (rs.getLong("VAL") == 1)?"Yes": "No");
                        addMap.put(instance,existVal);
                    }
                    else
                    {
                        // Other instances are formatted per instance name. For example, a FileSize
                        // VAL goes through the size formatting for that instance.
                        String currVal =  FileMonitorUtil.getInstance().conversionForDisplayFormat(Long.valueOf(rs.getLong("VAL")).doubleValue(),instance);
                        addMap.put(instance,currVal);
                    }
                }
                // On repeat rows the numerically lower status replaces the stored one. For
                // example, a stored "5" and a row status "2" leave "2" with the warning icon.
                // statusNum and statusStr keep the first row's values.
                if(checkFirstTime == false)
                {
                    if(rs.getString("status") != null)
                    {
                        if((Integer.parseInt((String)addMap.get("status"))) > Integer.parseInt(rs.getString("status")))
                        {
                            addMap.put("status",rs.getString("status"));
                            addMap.put("statusIcon","/webclient/devices/images/servicestatus4.gif");
                        }
                    }
                }
                // The same map object is put again. This is harmless, because the key already maps
                // to it on repeat rows.
                toReturn.put(monitorId,addMap);
            }
        }
        catch(Exception e)
        {
            // On failure, the monitors read so far are returned, not an empty map.
            e.printStackTrace();
            return toReturn;
        }
        finally
        {
            if(rs != null)
            {
                try
                {
                    rs.close();
                }
                catch(Exception e)
                {
                }
            }
             // Runs on every path so the pooled statement is handed back even after an error.
             NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
    * Method to get folders details from database
    */
    public Map showFolderMonitorsInSnapshot(long deviceID,String statTableName,String userName)
    {
        Map checkId = null;
        Map addMap = null;
        Map toReturn = new LinkedHashMap();
        String existVal=null;
        ArrayList stmtValues = new ArrayList();
        ArrayList stmtTypes = new ArrayList();
        String appendQuery = "";
        if(userName != null)
        {
            appendQuery = (String)(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.name", userName, stmtValues, stmtTypes));
        }
        // Folder status rows are also read from filemonitorstatus, joined on foldermonitorid.
        String queryToExecute = "select foldermonitorid,monitorname,folderpath,INSTANCE,VAL,status,state from (select fm.foldermonitorid as foldermonitorid,fm.monitorname as monitorname,fm.folderpath as folderpath,"+
           "t2.INSTANCE as INSTANCE ,t2.VAL as VAL, fms.status as status,mo.state as state from foldermonitors fm INNER JOIN filemonitorsvsmoid fmo on fm.foldermonitorid = fmo.filefoldermonitorid and fmo.DEVICEID=? INNER JOIN filemonitorstatus fms on fm.foldermonitorid = fms.filemonitorid left join "+
                "COMMONTHRESHOLDASSOCIATION CTA on CTA.COMMONPOLLID=fm.foldermonitorid left join COMMONTHRESHOLDVALUES CTV on CTV.COMMONTHRESHOLDID=CTA.COMMONASSOCIATIONID "+
                "LEFT JOIN (select st1.POLLID,st1.instance,st1.ttime,st1.val from "+statTableName+" st1 inner join "+
                "(select pollid,instance,max(TTIME) as ttime from "+statTableName+" where instance in ( 'FileContains','FileCount','FolderExist','FolderSize','FolderModified','FileAge') group by instance,pollid) as temp "+
                "on st1.pollid=temp.pollid and st1.instance=temp.instance and st1.ttime=temp.ttime) t2 on t2.POLLID=fm.foldermonitorid "+
                "INNER JOIN ManagedObject mo on fmo.deviceid = mo.moid"+appendQuery+")" +
                        " as Temp group by foldermonitorid,monitorname,folderpath,INSTANCE,VAL,status,state ORDER BY monitorname ASC";
        NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method showFolderMonitorsInSnapshot , SNAPSHOT QUERY FOR FOLDER : "+queryToExecute,4);
        prepareStmtForGettingFileDetailsId  = NmsUtil.relapi.getPreparedStatementID(queryToExecute);
        PreparedStatementWrapper ps =  NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGettingFileDetailsId);
        ResultSet rs = null;
        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setLong(1, deviceID);
            if(userName != null)
            {
                preparedStmt.setString(2, userName);
            }
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while(rs.next())
            {
                boolean checkFirstTime = false;
                String monitorId = String.valueOf(rs.getLong("foldermonitorid"));
                String monitorName = rs.getString("monitorname");
                String folderPath = rs.getString("folderpath");
                String instance = rs.getString("INSTANCE");
                int status = 0;
                checkId = (Map)toReturn.get(monitorId);
                if(checkId == null)
                {
                    addMap = new HashMap();
                    addMap.put("foldermonitorid",monitorId);
                    addMap.put("monitorname",monitorName);
                    addMap.put("folderpath",folderPath);
                    addMap.put("state", rs.getString("state"));
                    checkFirstTime = true;
                    if(rs.getString("status") != null)
                    {
                        status = Integer.parseInt(rs.getString("status"));
                        addMap.put("status",rs.getString("status"));
                        addMap.put("statusNum", status);
                        addMap.put("statusStr", SeverityInfo.getInstance().getName(status));
                        if(status == 5 ) // 5 is clear state of severityinfo.java
                        {
                            addMap.put("statusIcon","/webclient/devices/images/servicestatus5.gif");
                        }
                        else
                        {
                        addMap.put("statusIcon","/webclient/devices/images/servicestatus4.gif");
                        }
                    }
                }

                if(instance!=null)
                {
                    // FolderExist is treated as a flag in the same way as FileExist: VAL 1 shows
                    // "Yes", anything else shows "No".
                    if(instance.equals("FolderExist"))
                    {
                        existVal = ( (rs.getLong("VAL") == 1)?"Yes": "No");
                        addMap.put(instance,existVal);
                    }
                    else
                    {
                        String currVal =  FileMonitorUtil.getInstance().conversionForDisplayFormat(new Long(rs.getLong("VAL")).doubleValue(),instance); 
                        addMap.put(instance,currVal);
                    }
                }
                if(checkFirstTime == false)
                {
                    if(rs.getString("status") != null)
                    {
                        // The lower numeric status wins, as in the file snapshot. Only status and
                        // statusIcon are updated.
                        if((Integer.parseInt((String)addMap.get("status"))) > Integer.parseInt(rs.getString("status")))
                        {
                            addMap.put("status",rs.getString("status"));
                            addMap.put("statusIcon","/webclient/devices/images/servicestatus4.gif");
                        }
                    }
                }
                toReturn.put(monitorId,addMap);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return toReturn;
        }
        finally
        {
            if(rs != null)
            {
                try
                {
                    rs.close();
                }
                catch(Exception e)
                {
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
    * Method for getting monitors status and msg
    */
    public Properties displayNoOfMonitors(long deviceId,Map monitorsMap,String monitorType)
    {
        int clr = 0;
        int down = 0;
        Iterator itr = monitorsMap.keySet().iterator();
        while(itr.hasNext())
        {
            Map mapValues = (Map)monitorsMap.get(itr.next());
            int status = Integer.parseInt((String)mapValues.get("status"));
            // Only 5 counts as clear. Every other value counts as down.
            if(status == 5)         // SeverityInfo.CLEAR
                clr++;
            else
                down++;
        }

        Properties toReturn = new Properties();
        String monitorStatusIcon;
        String monitorStatusMsg;
        int total = down + clr;
        Object[] param = new Object[] {total};
        // Example: two clear monitors and one down give total 3, and downParam {3, 1} fills the
        // errstatus message.
        Object[] downParam = new Object[] {total,down};

        monitorStatusIcon = (down > 0)?"/webclient/devices/images/servicestatus4.gif":"/webclient/devices/images/servicestatus5.gif";
        // With no monitors, the message depends on monitorType. Only the exact value "File" picks
        // the file text; anything else picks the folder text.
        monitorStatusMsg = (total > 0) ? ((down > 0)? MessageFormat.format(NmsUtil.GetString("webclient.devices.snapshot.monitor.process.errstatus"),downParam) :  MessageFormat.format(NmsUtil.GetString("webclient.devices.snapshot.monitor.process.errstatus1"),param) ) :
                         ((monitorType.equals("File"))? NmsUtil.GetString("webclient.devices.snapshot.nofilemonitors")  :  NmsUtil.GetString("webclient.devices.snapshot.nofoldermonitors") );

        toReturn.setProperty("monitorStatusIcon",monitorStatusIcon);
        toReturn.setProperty("monitorStatusMsg",monitorStatusMsg);
        return toReturn;
    }

    /**
    * Method to display list of devices present in db qualifying for WMI Monitors
    */
    public Map displayDeviceList(String protocol) throws Exception
    {
        String wmiDevQry = new String("select MOID,DISPLAYNAME from ManagedObject join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME and VENDORID = (select VENDORID from VENDORDETAILS where NAME='Microsoft') "+
                                              "order by DISPLAYNAME");
        prepareStmtForWMIDevicesQueryID = NmsUtil.relapi.getPreparedStatementID(wmiDevQry);
        PreparedStatementWrapper ps =  NmsUtil.relapi.fetchPreparedStatement(prepareStmtForWMIDevicesQueryID);
        ResultSet rs = null;
        Map devicesMap = new LinkedHashMap();
        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while(rs.next())
            {
                // MOID is the key, so a repeated MOID keeps its last display name.
                devicesMap.put(rs.getString("MOID"),rs.getString("DISPLAYNAME"));
            }
        }catch(Exception e)
        {
            // Any failure is wrapped and rethrown, unlike the snapshot methods, which return
            // partial data.
            throw new Exception(e);
        }finally{
            if(rs != null)
            {
                try
                {
                    rs.close();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return devicesMap;
    }

    /**
    * This method generates query to fetch Available and Selected devices
    */
    public void generateQueryForDeviceList(HttpServletRequest request, long updatedId, String monitorType) throws Exception
    {
        String availDevQry = null;
        String selDevQry = null;
        // Only the exact value "FILE" selects the file tables. Any other value uses the folder
        // tables.
        String tableName = (monitorType.equals("FILE"))?"filemonitors":"foldermonitors";
        String fieldName = (monitorType.equals("FILE"))?"filemonitorid":"foldermonitorid";
        // A missing protocol parameter throws here. "wmi", in any case, matches TYPE starting with
        // Win; anything else matches TYPE starting with lin. Types starting with Hyper match in
        // both cases.
        String winOrLin = (request.getParameter("protocol").equalsIgnoreCase("wmi"))? "Win":"lin";
        StringBuffer sqlSelDevQry = new StringBuffer("select MOID,mo.DISPLAYNAME from ManagedObject mo where MOID in (select deviceid from filemonitorsvsmoid fmvsmoid left join ");
                sqlSelDevQry.append("filemonitorsvstemplateid fmvstempid on fmvsmoid.filefoldermonitorid=fmvstempid.monitorid ");
                sqlSelDevQry.append("left join filemonitortemplates fmtemp on fmvstempid.templateid=fmtemp.filefoldermonitorid left join ");
                sqlSelDevQry.append(tableName+" fm on fmtemp.filefoldermonitorid=fm."+fieldName);
                // The template ID is written into the SQL text, so each ID produces a distinct
                // statement.
                sqlSelDevQry.append(" where fmtemp.filefoldermonitorid="+updatedId);
                sqlSelDevQry.append(") order by mo.DISPLAYNAME");
        selDevQry = sqlSelDevQry.toString();
        System.out.println("Available Device Query :::"+selDevQry);
        NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method generateQueryForDeviceList , QUERY FOR AVAILABLE DEVICES : "+selDevQry,4);

        StringBuffer sqlAvailDevQry =  new StringBuffer("select MOID,DISPLAYNAME from ManagedObject join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME ");
                sqlAvailDevQry.append("and (TYPE like '"+winOrLin+"%' or TYPE like 'Hyper%') join CategoryDefinition on CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY left join ParentCategory on ");
                sqlAvailDevQry.append("CategoryDefinition.CATEGORYID = ParentCategory.CATEGORYID where (CategoryDefinition.CATEGORYNAME in ( 'Server','Desktop','DomainController') or ");
                // Devices count as eligible if their own category or their parent category is
                // Server, Desktop or DomainController.
                sqlAvailDevQry.append("ParentCategory.PARENTNAME in ('Server','Desktop','DomainController')) and MOID NOT IN ");
                sqlAvailDevQry.append("(select deviceid from filemonitorsvsmoid fmvsmoid left join ");
                sqlAvailDevQry.append("filemonitorsvstemplateid fmvstempid on fmvsmoid.filefoldermonitorid=fmvstempid.monitorid ");
                sqlAvailDevQry.append("left join filemonitortemplates fmtemp on fmvstempid.templateid=fmtemp.filefoldermonitorid left join ");
                sqlAvailDevQry.append(tableName+" fm on fmtemp.filefoldermonitorid=fm."+fieldName);
                sqlAvailDevQry.append(" where fmtemp.filefoldermonitorid="+updatedId);
                sqlAvailDevQry.append(") order by DISPLAYNAME");
        availDevQry =  sqlAvailDevQry.toString();
        System.out.println("Selected Device Query :::"+availDevQry);
        NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method generateQueryForDeviceList , QUERY FOR SELECTED DEVICES : "+availDevQry,4);

        // The available query comes first. Both maps come from the same helper, so both follow its
        // key and order rules.
        Map devicesMap = getSelectQryList(availDevQry);
        Map selectedDevMap = getSelectQryList(selDevQry);

        request.setAttribute("deviceList", devicesMap);
        request.setAttribute("selDevList", selectedDevMap);

    }

    /**
     * Returns the devices mapped to a template, keyed by MOID. Each value holds name, displayName
     * and moid. A HashMap is used, so the display name order from the query is not kept.
     */
    public Map getAssociatedDevices(long templateID)
    {
        // SELECT Query to get mapped devices
        StringBuffer sqlSelDevQry = new StringBuffer("select mo.NAME,DISPLAYNAME,mo.MOID from ManagedObject mo ");
                sqlSelDevQry.append("inner join filemonitorsvsmoid fmvsmoid on fmvsmoid.deviceid=mo.MOID inner join filemonitorsVsTemplateid fmvstid on fmvstid.monitorid = fmvsmoid.filefoldermonitorid ");
                sqlSelDevQry.append(" where fmvstid.templateid="+templateID);
                sqlSelDevQry.append(" order by mo.DISPLAYNAME");
        String selectDevQry = sqlSelDevQry.toString();
        NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method getAssociatedDevices , QUERY FOR DISPLAY ASSCOCITAE DEVICES : "+selectDevQry,4);
        prepareStmtForQueryID   = NmsUtil.relapi.getPreparedStatementID(selectDevQry);
        PreparedStatementWrapper ps =  NmsUtil.relapi.fetchPreparedStatement(prepareStmtForQueryID);
        ResultSet rs = null;
        Map ret = new HashMap();
        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while(rs.next())
            {
                Properties props = new Properties();
                // Column positions follow the select list: 1 is NAME, 2 is DISPLAYNAME and 3 is
                // MOID.
                props.setProperty("name",rs.getString(1));
                props.setProperty("displayName",rs.getString(2));
                props.setProperty("moid",rs.getString(3));
                ret.put(rs.getString(3),props);
            }
        }
        catch(Exception e)
        {
            // Devices read before the failure are still returned.
            e.printStackTrace();
            return ret;
        }
        finally
        {
            try
            {
                if(rs != null)
                {
                    rs.close();
                }
            }
            catch(Exception e)
            {

            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return ret;
    }

}
