package com.adventnet.me.opmanager.server.filefolder;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class FileMonitorDBUtil{

    private static int prepareStmtForCountNoOfDevices;
    private static int prepareStmtForQueryID;
    private static int prepareStmtCriteriaAction;
    static FileMonitorPollOperation fileMonPollOper   =  FileMonitorPollOperation.getInstance();

    public Vector getAssocDevAndCat(String monitorType, String protocol, long templateId){
        // Any monitorType other than "FILE" picks the folder table and key column.
        String tableName = (monitorType.equals("FILE") ? "filemonitors" : "foldermonitors");
        String fieldName = (monitorType.equals("FILE") ? "filemonitorid" : "foldermonitorid");
        StringBuffer sqlSelDevQry = new StringBuffer("select mo.NAME,DISPLAYNAME,CATEGORY from ManagedObject mo,OpManagerObject opm " +
                                "where mo.NAME=opm.NAME and ");
        sqlSelDevQry.append("MOID in (select deviceid from filemonitorsvsmoid fmvsmoid left join ");
        sqlSelDevQry.append("filemonitorsvstemplateid fmvstempid on fmvsmoid.filefoldermonitorid=fmvstempid.monitorid ");
        sqlSelDevQry.append("left join filemonitortemplates fmtemp on fmvstempid.templateid=fmtemp.filefoldermonitorid left join ");
        sqlSelDevQry.append(tableName+" fm on fmtemp.filefoldermonitorid=fm."+fieldName);
        // templateId is concatenated directly, and results are ordered by display name. protocol
        // is not used.
        sqlSelDevQry.append(" where fmtemp.filefoldermonitorid="+templateId);
        sqlSelDevQry.append(") order by mo.DISPLAYNAME");
        String selectDevQry = sqlSelDevQry.toString();
        NmsLogMgr.OPMMISC.log("Inside FileMonitorDBUtil - method getAssocDevAndCat , QUERY FOR DISPLAY ASSCOCITAE DEVICES Vs CATEGORY : "+selectDevQry, 4);
        ResultSet rs = null;
        Vector ret = new Vector();
        try{
            rs = NmsUtil.relapi.query(selectDevQry);
            while(rs.next()){
                try{
                    Properties props = new Properties();
                    props.setProperty("Name", rs.getString(1));
                    props.setProperty("DisplayName", rs.getString(2));
                    props.setProperty("Category", rs.getString(3));
                    ret.add(props);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(rs != null){rs.close();}
            }catch(Exception e){}
        }
        return ret;
    }

    /**
     * Gets the devices associated with particular file or folder
     * template.
     * @param String Select query
     * @return java.util.Map devices associated with a template
     * @throws Exception
     */
    public Map getSelectQryList(String deviceQry)throws Exception{
        // The statement ID is stored in a static field shared by every caller.
        prepareStmtForQueryID = NmsUtil.relapi.getPreparedStatementID(deviceQry);
        PreparedStatementWrapper ps   =  NmsUtil.relapi.fetchPreparedStatement(prepareStmtForQueryID);
        ResultSet rs                  =  null;
        Map devicesMap                =  new LinkedHashMap();
        try{
            PreparedStatement preparedStmt  =  ps.getPreparedStatement();
            rs                              =  NmsUtil.relapi.executeQuery(preparedStmt);
            while(rs.next()){
                // LinkedHashMap keeps query order. A repeated MOID overwrites the earlier display
                // name.
                devicesMap.put(rs.getString("MOID"),rs.getString("DISPLAYNAME"));
            }
        }catch(Exception e){
                        throw new Exception(e);
        }finally{
            if(rs!=null){
                try{
                    rs.close();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            // The wrapper is handed back in finally, so the pool gets it even when the query
            // fails.
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return devicesMap;
   }

   public DataObject getTemplateDetails(Map templateMap) throws Exception{
          DataObject dObj               = null;
          String tableName              = null;
          String fieldName              = null;
          SelectQuery sqi               = new SelectQueryImpl(new Table("filemonitortemplates"));
          sqi.addSelectColumn(new Column("filemonitortemplates","*"));
          // The monitor table is joined only when monitorType is given. Otherwise only template
          // columns are selected.
          if((String)templateMap.get("monitorType")!=null){
              tableName = ((String)templateMap.get("monitorType") ).equals("FILE") ? "filemonitors" : "foldermonitors";
              fieldName = ((String)templateMap.get("monitorType") ).equals("FILE") ? "filemonitorid" : "foldermonitorid";
              sqi.addSelectColumn(new Column(tableName,"*"));
              sqi.addJoin(new Join("filemonitortemplates", tableName,new String[]{"filefoldermonitorid"},new String[]{fieldName},2));
          }

          if(templateMap.get("templateId")!=null ) {
                sqi.setCriteria(new Criteria(new Column("filemonitortemplates","filefoldermonitorid"),templateMap.get("templateId"),0));
          }
          if(templateMap.get("protocol")!=null ) {
                // Only "wmi" maps to protocol 3. Every other value maps to 2.
                long protocolId = ((String)templateMap.get("protocol")).equals("wmi") ? 3 : 2;
                // setCriteria replaces the templateId criteria set just above, so when both keys
                // are present only the protocol filter applies. Without monitorType, tableName is
                // null here.
                sqi.setCriteria(new Criteria(new Column(tableName,"protocolid"),new Long(protocolId),0));
          }

          try{
              dObj              = DataAccess.get(sqi);
              return dObj;
          }catch(Exception e){
              throw new Exception(e);
          }
    }

    /**
     * get all the monitors for a particular category using a
     * metadata table
     * @param String    monitor type
     * @return java.util.List of monitors
     */
     public List getTemplateMonitors(String monType){
          List list           = new ArrayList();
          // Any monType other than "FILE" selects the folder tables.
          String tableName    = monType.equals("FILE") ? "filemonitors" : "foldermonitors";
          String colName      = monType.equals("FILE") ? "filemonitorid" : "foldermonitorid";
          StringBuffer sqlString  = new StringBuffer("select * from filemonitortemplates where filefoldermonitorid in (");
          sqlString.append("select "+colName+" from "+tableName+")");
          String queryToExecute = sqlString.toString();
          prepareStmtCriteriaAction = NmsUtil.relapi.getPreparedStatementID(queryToExecute);
          PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtCriteriaAction);
          ResultSet rs    = null;
          try{
              PreparedStatement preparedStmt    =  ps.getPreparedStatement();
              rs                                =  NmsUtil.relapi.executeQuery(preparedStmt);
              Map map                           =  null;
              while(rs.next()){
                  map  = new HashMap();
                  // Columns are read by position, so the column order of filemonitortemplates must
                  // stay id, name, description. The key "fileFolderMonitiorID" is spelled as
                  // callers expect.
                  map.put("fileFolderMonitiorID", rs.getObject(1));
                  map.put("templateName",rs.getObject(2));
                  map.put("description", rs.getObject(3));
                  list.add(map);
              }
          }catch(Exception e){
              // Errors are only printed. A partly filled list is returned instead of throwing.
              e.printStackTrace();
          }finally{
              try{
                  if(rs!=null){rs.close();}
              }catch(Exception e){}
              NmsUtil.relapi.returnPreparedStatement(ps);
          }
          return list;
     }

    public DataObject getTemplates(Object templateIds) throws Exception{
        SelectQuery selQ = new SelectQueryImpl(new Table("filemonitortemplates"));
        selQ.addSelectColumn(new Column("filemonitortemplates", "*"));
        // Criteria comparator 8 is applied to templateIds, which may be a single value or a
        // collection of IDs.
        selQ.setCriteria(new Criteria(new Column("filemonitortemplates", "filefoldermonitorid"), templateIds, 8));
        return DataAccess.get(selQ);
    }  

    /**
     * The name is self explanatory i.e gets the number of devices
     * for a particular template
     * @param Long templateId
     * @return String number of devices for a particular template
     * @throws Exception
     */
    public String deviceCountForTemplate(Long templateId) throws Exception{
        StringBuffer sqlStringForGlobalCredential  = new StringBuffer("select count(deviceid) as CNTDEVICEID from filemonitorsvsmoid ");
        sqlStringForGlobalCredential.append("left join filemonitorsvstemplateid on filemonitorsvstemplateid.monitorid=filemonitorsvsmoid.filefoldermonitorid ");
        sqlStringForGlobalCredential.append("left join filemonitortemplates on filemonitortemplates.filefoldermonitorid=filemonitorsvstemplateid.templateid ");
        // templateId is concatenated into the SQL text. A null Long becomes the literal "null",
        // which matches no row.
        sqlStringForGlobalCredential.append("where filemonitortemplates.filefoldermonitorid="+templateId);
        String queryToExecute = sqlStringForGlobalCredential.toString();
        // The statement ID is kept in a static field shared by all instances and callers.
        prepareStmtForCountNoOfDevices = NmsUtil.relapi.getPreparedStatementID(queryToExecute);
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForCountNoOfDevices);
        ResultSet rs            =  null;
        String resCount         =  null;
        try{
            PreparedStatement preparedStmt    =  ps.getPreparedStatement();
            rs                                =  NmsUtil.relapi.executeQuery(preparedStmt);

            while(rs.next()){
                // The count query yields one row, so the last value read is the result. resCount
                // stays null only when no row comes back.
                resCount            =   Integer.toString(rs.getInt("CNTDEVICEID"));
            }
        }catch(Exception e){
            throw new Exception(e);
        }finally{
            if(rs!=null){
                try{
                    rs.close();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return resCount;
    }

    /**
     * Newly associate a template with devices. Which in turn
     * adds monitors for metadata provided by template.
     *
     * @param String[] Array of devices Strings consting of the details
     *                 of devices selected by user
     * @param HttpServletRequest
     * @throws Exception
     * @throws DataAccessException
     */
    public void newlyAssociateTemplate(String[] deviceStrArray,HttpServletRequest request) throws Exception,DataAccessException{
        // The array is copied into a modifiable list, so later changes to the list leave the
        // caller's array untouched.
        List deviceList = new ArrayList(Arrays.asList(deviceStrArray));
        // Throws NumberFormatException when the templateId parameter is missing or not numeric,
        // before any association is made.
        Long templateId = Long.valueOf(request.getParameter("templateId"));
        assoToAddNewDevices(templateId,deviceList,request.getParameter("monitorType") );
        List updateDevLst = new ArrayList();
        // updateDevLst starts empty, and the raw device array is passed on separately to
        // setDeviceInfo.
        setDeviceInfo(deviceStrArray,updateDevLst,request);
    }

    /**
     * Adds monitors for newly associated devices using template
     * as metadata
     *
     * @param Long      template Id
     * @param List      list of devices
     * @throws Exception
     * @throws DataAccessException
     */
    private void assoToAddNewDevices(Long templateId,List deviceList,String monitorType) throws Exception,DataAccessException{
        assoToAddNewDevices(templateId,deviceList,monitorType,false,0);
    }

    /**
     * Adds monitors for newly associated devices using template
     * as metadata
     *
     * @param Long      template Id
     * @param List      list of devices
     * @param isMonitorProfile boolean indicating whether added from monitor profile or not
     * @param monitorGroupId
     * @throws Exception
     * @throws DataAccessException
     */
    private void assoToAddNewDevices(Long templateId,List deviceList,String monitorType,boolean isMonitorProfile,long monitorGroupID) throws Exception,DataAccessException{
        // addDO collects the new rows for every device. dObj holds the template details that each
        // monitor is copied from.
        DataObject addDO    = new WritableDataObject();
        DataObject dObj     = null;
        if(isMonitorProfile){
            dObj   = getMonitorDetailsDO(monitorType, templateId, monitorGroupID);
        }else{
            dObj   = getMonitorDetailsDO(monitorType, templateId);
        }
        if(deviceList.size() >0 ){
            for(int i=0;i<deviceList.size();i++){
                String deviceId            =   (String)deviceList.get(i);
                // Each list entry must be a numeric MOID string. Otherwise parseLong throws and
                // nothing already built in addDO is added.
                Properties moProps          = AgentDetailsUtil.getInstance().getDevicePropsFromMoid(Long.parseLong(deviceId));
                // Devices whose properties carry no deviceName are skipped without an error.
                if(moProps.getProperty("deviceName") != null){
                    HRDetails hrDetails = null;
                    // Only FILE monitors check for agent monitoring. For FOLDER monitors isAgent
                    // stays false, so host-resource details are always looked up.
                    boolean isAgent = Boolean.FALSE;
                    if(monitorType.equals("FILE")){
                        isAgent = APIUtil.getInstance().isAgentMonitoredDevice(moProps.getProperty("deviceName"));
                    }
                    if(!isAgent){
                        hrDetails = HostResourceAPI.getInstance().getHRDetails(moProps.getProperty("deviceName"));
                    }

                    // Only Windows hosts, or devices with no host-resource details, are
                    // considered. A monitor is added only when host-resource details exist or the
                    // device is agent monitored, so a device with neither is skipped silently.
                    if(hrDetails == null || hrDetails.getType().contains("Windows")){
                        if(hrDetails != null || isAgent){
                            addMonitorForEachDevice(templateId ,Long.parseLong(deviceId), monitorType, dObj, addDO,isMonitorProfile);
                        }
                        if(isAgent){
                            AgentUtil.sendRequest(deviceId);
                        }
                        // The reference is cleared so no details carry over to the next device in
                        // the loop.
                        hrDetails = null;
                    }
                }
            }// end of for
        }
        // All monitors built in the loop are written in one add. When the device list is empty, an
        // empty DataObject is still added, sent and polled.
        DataAccess.add(addDO);
        // The DataObject is sent only after it has been stored, so the pushed rows match what was
        // just persisted.
        MonitorNotifier.sendData(addDO,335);
        // Polling is chosen by monitor type. Any value other than "FILE" is treated as a folder.
        if(monitorType.equals("FILE")){
            fileMonPollOper.pollFileProperties(addDO);
        }else{
            fileMonPollOper.pollFolderProperties(addDO);
        }
    }
    private void addMonitorForEachDevice(Long templateId,long deviceId,String monitorType,DataObject dObj,DataObject addDO) throws DataAccessException{
        addMonitorForEachDevice(templateId,deviceId,monitorType,dObj,addDO,false);
    }

}//End of class
