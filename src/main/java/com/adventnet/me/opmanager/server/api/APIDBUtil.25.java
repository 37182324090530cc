package com.adventnet.me.opmanager.server.api;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIDBUtil {
    
    public Map getLastCollectedValuesForInterface(long intfId, String[] monitors, String inSpeed, String outSpeed) throws Exception
    {
        ResultSet rs = null;
        Map toRet = null;
        PreparedStatement ps = null;
        try {
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            String statsDataTable = IntfDataTableHandler.getInstance().getIfHCRaw();
            // Reads only the newest sample of this interface. The subquery finds its latest
            // COLLECTIONTIME, and the outer ID filter drops other interfaces that share that
            // timestamp. Rates are bits per second: 1,500,000 octets over a DELTATIME of 60000
            // gives 1500000*8*1000/60000 = 200000. The last two columns are percent of speed:
            // 200000 on a speed of 1,000,000 gives about 20.00. The +0.01 keeps the divisor
            // non-zero when the speed is 0.
            String query = "Select table1.COLLECTIONTIME,round(((INOCTETS*8*1000.0)/DELTATIME),2),round(((OUTOCTETS*8*1000.0)/DELTATIME),2),INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS,round(((INOCTETS*8*1000*100)/(DELTATIME*(?+0.01))),2),round(((OUTOCTETS*8*1000*100)/(DELTATIME*(?+0.01))),2) from " + statsDataTable+ " inner join (Select MAX(COLLECTIONTIME) as COLLECTIONTIME from "+statsDataTable+" where ID=?) as table1 on table1.COLLECTIONTIME="+statsDataTable+".COLLECTIONTIME and ID=?";
            // Bind values must follow the order of the ? marks: inSpeed, outSpeed, then intfId
            // twice. A non-numeric speed throws NumberFormatException, which is rethrown wrapped.
            psStmtValues.add(Long.parseLong(inSpeed));
            psStmtValTypes.add(TopoDBUtil.LONG);
            psStmtValues.add(Long.parseLong(outSpeed));
            psStmtValTypes.add(TopoDBUtil.LONG);
            psStmtValues.add(intfId);
            psStmtValTypes.add(TopoDBUtil.LONG);
            psStmtValues.add(intfId);
            psStmtValTypes.add(TopoDBUtil.LONG);
            rs = TopoDBUtil.getInstance().getResultSet(ps,query, psStmtValues, psStmtValTypes);
            // If the interface has no samples, the map comes back empty without a collectionTime
            // entry.
            toRet = new HashMap();
            if(rs.next())
            {
                toRet.put("collectionTime", rs.getObject(1));
                // The monitors array is positional. monitors[i] gets column i+2 in query order: in
                // rate, out rate, in errors, out errors, in discards, out discards, in
                // utilization, out utilization. More than eight names runs past the last column.
                for(int i=0;i<monitors.length;i++){
                    toRet.put(monitors[i], rs.getObject(i+2));
                }
            }
        }catch (Exception e) {
            throw new Exception(e);
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }
    
    public long getInterfacePollingInterval(String deviceName, String interfaceName) throws Exception 
    {
        ResultSet rs = null;
        PreparedStatement ps = null;
        // This 900 is returned unchanged when no polling row matches.
        long toRet = 900L;
        try{
            String query = null;
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
            // In this mode the lookup uses only the interface name, and deviceName plays no part.
            if (NmsUtil.leeEnabled) {
                query = "Select POLLINTERVAL from ManagedObject where NAME= ? ";
                psStmtValues.add(interfaceName);
                psStmtValTypes.add(TopoDBUtil.STRING);
            }
            else {
                query = "Select PERIOD from PolledData where AGENT=? and PROTOCOL='INTF' and PARENTOBJ=?";
                psStmtValues.add(deviceName);
                psStmtValTypes.add(TopoDBUtil.STRING);
                psStmtValues.add(interfaceName);
                psStmtValTypes.add(TopoDBUtil.STRING);
            }
            rs = TopoDBUtil.getInstance().getResultSet(ps,query.toString(), psStmtValues, psStmtValTypes);
            if(rs.next())
            {
                toRet = rs.getLong(1);
            }
        }catch(Exception e){
            throw new Exception(e);
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
        
    }
    
         public List getEventLogRulesList() throws Exception{
        return getEventLogRulesList(null);
        
    }
    
     /**
      * A null deviceName returns every event log rule, and a non-null one returns only the rules
      * mapped to that device.
      */
     public List getEventLogRulesList(String deviceName) throws Exception{
        ResultSet rs = null;
        ResultSet rs1 = null;
        PreparedStatement ps = null;
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        HashMap<String, String> alarmCodeVSruleID = new HashMap<String, String>();
        String query1 = "select RULEID,ALARMCODE from CriteriaOptions where TASK = 'EVENTLOG'";
        List evtLogRules = new ArrayList();
        Properties prop=new Properties();
        prop.setProperty("application", NmsUtil.GetString("webclient.eventlog.application"));
        prop.setProperty("security",NmsUtil.GetString("webclient.eventlog.security"));
        prop.setProperty("system",NmsUtil.GetString("webclient.eventlog.system"));
        prop.setProperty("dns server",NmsUtil.GetString("webclient.eventlog.DNSserver"));
        prop.setProperty("file replication service",NmsUtil.GetString("webclient.eventlog.filereplication"));
        prop.setProperty("directory service",NmsUtil.GetString("webclient.eventlog.directoryservice"));
        String query = "select EventLogRule.ID as ID, EventLogRule.name as name, EventLogFile.ID as logFileID, EventLogFile.logFile as logFile from EventLogRule AS EventLogRule INNER JOIN EventLogFile AS EventLogFile ON EventLogRule.logFileID=EventLogFile.ID";
        try{
            ps1 = ConnectionPool.getInstance().getPreparedStatement(query1);
            rs1 = getResultSet(ps1);
            while(rs1.next()){
                String alarmCode = rs1.getString("ALARMCODE");
                String ruleID = rs1.getString("RULEID");
                alarmCodeVSruleID.put(alarmCode, ruleID);
            }
            if (deviceName != null){
                // Appending the join straight after the ON clause only works because the base
                // query has no WHERE clause.
                query += " INNER JOIN DeviceToEventLogRuleMap ON  EventLogRule.ID=DeviceToEventLogRuleMap.RULEID WHERE deviceName=?";
                ps = ConnectionPool.getInstance().getPreparedStatement(query);
                ps.setString(1, deviceName);
                rs = getResultSet(ps);
            }
            else{
                ps2 = ConnectionPool.getInstance().getPreparedStatement(query);
                rs = getResultSet(ps2);
            }
            while (rs.next()) {
                String name=rs.getString("name");
                String logFile=rs.getString("logFile");
                String orgRuleID=rs.getString("ID");
                String logFileID = rs.getString("logFileID");
                // CriteriaOptions.ALARMCODE is looked up with the EventLogRule ID. ruleId is null
                // for rules with no EVENTLOG criteria entry. If an ALARMCODE appears twice, the
                // RULEID read last wins.
                String ruleId=alarmCodeVSruleID.get(orgRuleID);
                // Each rule row triggers its own count lookup, so the cost grows with the number
                // of rules.
                String associatedDeviceCount = getEventLogAssociatedDeviceCount(rs.getInt("ID"));
                Map map=new HashMap();
                map.put("ruleId", ruleId);
                map.put("orgRuleID", orgRuleID);
                map.put("name",name);
                map.put("displayName", NmsUtil.GetString(name));
                // Log names found in prop are shown localized. The keys are lowercase and matched
                // exactly, and any other name is shown as stored.
                map.put("logFileName", prop.getProperty(logFile, logFile));
                map.put("logFileID", logFileID);
                map.put("logName", logFile);
                map.put("associatedDeviceCount", associatedDeviceCount);
                evtLogRules.add(map);
            }
        }
        catch (Exception e) {
            throw new Exception(e);
        }finally {
            try {
                if (ps != null) {
                    ps.close();
                }
                if (ps1 != null) {
                    ps1.close();
                }
                if (ps2 != null) {
                    ps2.close();
                }
                if (rs != null) {
                    rs.close();
                }
                if (rs1 != null) {
                    rs1.close();
                }
            }
            catch (Exception e) {
                throw new Exception(e);
            }
        }
        return evtLogRules;
    }
     
    
     public List getProcessTemplatesList() throws Exception{
        
        List procTemplates = new ArrayList();
        DataObject templateDO = ProcessMonitorDBUtil.getInstance().getProcessTemplatesDO();
          if (!templateDO.isEmpty()) {
              Iterator itr = templateDO.getRows("ProcessTemplates");
              while(itr.hasNext()) {
                  Row templateRow = (Row)itr.next();
                  // Properties rejects null values, so a template row with a null in any column
                  // copied here makes setProperty throw.
                  Properties prop = new Properties();
                  prop.setProperty("templateId", templateRow.get("TID").toString());
                  String associatedDeviceCount = getProcessTemplateAssociatedDeviceCount((Long)templateRow.get("TID"));
                  prop.setProperty("templateName", (String)templateRow.get("TEMPLATENAME"));
                  prop.setProperty("displayName", (String)templateRow.get("DISPLAYNAME"));
                  prop.setProperty("protocol", (String)templateRow.get("PROTOCOL"));
                  prop.setProperty("description", (String)templateRow.get("DESCRIPTION"));
                  prop.setProperty("associatedDeviceCount", associatedDeviceCount);
                  procTemplates.add(prop);
              }
          }
        return procTemplates;
    }
     
     /**
      * Returns only the templates whose PROTOCOL the device supports. Each one is flagged by
      * whether it is already associated with the device. An unknown device, or one with no usable
      * protocol, gives an empty list.
      */
     public List getProcessTemplatesList(String deviceName) throws Exception{
        if(deviceName == null){
            return getProcessTemplatesList();
        }
        List procTemplates = new ArrayList();
        OpManagerObject opmObj = APIUtil.getInstance().getMO(deviceName);
        if (opmObj == null) {
            return procTemplates;
        }
        long moid = opmObj.getMoID();
        List protocolList = new ArrayList();
        Properties moProps = opmObj.getProperties();
        String isSNMP = moProps.getProperty("isSNMP");
        // SNMP is offered when the device's isSNMP property is "true", in any case.
        if(isSNMP.equalsIgnoreCase("true")){
            protocolList.add("SNMP");
        }
        String type = moProps.getProperty("type");
        // Devices of type Unknown can only get SNMP templates. Otherwise one of WMI or CLI may be
        // added, depending on the protocol reported for the device.
        if(!type.equalsIgnoreCase("Unknown")){
            String protocol = APIUtil.getInstance().getProtocolForDevice(deviceName,moid, moProps.getProperty("type"));
            if(protocol.equalsIgnoreCase("WMI")){
                protocolList.add("WMI");
            }else if(protocol.equalsIgnoreCase("CLI")){
                protocolList.add("CLI");
            }
        }
        
        if(protocolList.size() == 0){
            return  procTemplates;
        }
        DataObject templateDO = ProcessMonitorDBUtil.getInstance().getProcessTemplatesDO();
        if (!templateDO.isEmpty()) {
          SelectQuery sqi = new SelectQueryImpl(new Table("ProcessTemplateAssociation"));
          sqi.addSelectColumn(new Column("ProcessDetails", "*"));
          sqi.addSelectColumn(new Column("ProcessTemplateAssociation", "*"));
          sqi.addJoin(new Join("ProcessTemplateAssociation", "ProcessDetails",new String[] { "ID" }, new String[] { "ID" }, 2));
          sqi.setCriteria(new Criteria(new Column("ProcessDetails", "DEVICEID"), Long.valueOf(moid), 0));
          DataObject procTempDO = DataAccess.get(sqi);
         
          List alreadyAssoTemp = null;
            if (!procTempDO.isEmpty()) {
                alreadyAssoTemp = new ArrayList();
                Iterator itr = procTempDO.getRows("ProcessTemplateAssociation");
                while (itr.hasNext()) {
                    Row templateRow = (Row)itr.next();
                    // TIDs are collected as strings so they can be compared with the string form
                    // of each template's TID below.
                    alreadyAssoTemp.add(templateRow.get("TID").toString());
                }
            }
          Iterator itr = templateDO.getRows("ProcessTemplates");
          while(itr.hasNext()) {
              Row templateRow = (Row)itr.next();
              Properties prop = new Properties();
              String protocol=(String) templateRow.get("PROTOCOL");
              // contains() is case-sensitive, so a template PROTOCOL must be exactly SNMP, WMI or
              // CLI to be listed.
              if(protocolList.contains(protocol)){
                  prop.setProperty("templateId", templateRow.get("TID").toString());
                  prop.setProperty("templateName", (String)templateRow.get("TEMPLATENAME"));
                  prop.setProperty("displayName", (String)templateRow.get("DISPLAYNAME"));
                  prop.setProperty("protocol", (String)templateRow.get("PROTOCOL"));
                  prop.setProperty("description", (String)templateRow.get("DESCRIPTION"));
                  prop.setProperty("path", (String)templateRow.get("EXECUTABLEPATH"));
                  prop.setProperty("args", (String)templateRow.get("ARGUMENTS")); 
                  if (alreadyAssoTemp != null && alreadyAssoTemp.contains(templateRow.get("TID").toString())) {
                      prop.setProperty("AlreadyAssociated", "true");
                  }
                  else {
                      prop.setProperty("AlreadyAssociated", "false");
                  }
                  procTemplates.add(prop);
                }
              
          }
      }
        return procTemplates;
    }
    
  /**
   * page is 1-based. The page, rows, sortByColumn and sortByType parameters are required. A
   * missing or non-numeric one throws before any query runs.
   */
  public HashMap getTrapProcessorsList(HttpServletRequest request) throws Exception {
        int page = Integer.parseInt(request.getParameter("page"));
        int rows = Integer.parseInt(request.getParameter("rows"));
        String sortCol=request.getParameter("sortByColumn");
        // Any value other than "desc" sorts ascending.
        boolean sortType = !request.getParameter("sortByType").equals("desc");
        boolean isSearch=Boolean.parseBoolean(request.getParameter("_search"));
        String[] reqParamsVal = request.getParameterValues("filters");
        HashMap toRet=new HashMap();
        List trapList = new ArrayList();
        SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("TrapParsers"));
        selectQuery.addSelectColumn(new Column("TrapParsers", "PARSERID","TRAPPARSERID"));
        selectQuery.addSelectColumn(new Column("TrapParsers", "NAME"));
        selectQuery.addSelectColumn(new Column("TrapParsers", "DESCRIPTION"));
        selectQuery.addSelectColumn(new Column("TrapParsers", "STATUS"));
        selectQuery.addSelectColumn(new Column("TrapParsers", "TYPE"));
        selectQuery.addSelectColumn(new Column("SnmpV2Traps", "PARSERID","SNMPV2PARSERID"));
        selectQuery.addSelectColumn(new Column("SnmpV2Traps", "TRAPOID"));
        selectQuery.addSelectColumn(new Column("SnmpV1Traps", "PARSERID","SNMPV1PARSERID"));
        selectQuery.addSelectColumn(new Column("SnmpV1Traps", "ENTERPRISE"));
        toRet.put("page", page);
        // Range start is 1-based: page 3 with 25 rows starts at row 51.
        selectQuery.setRange(new Range(((page - 1) * rows) + 1, rows));
        selectQuery.addJoin(new Join("TrapParsers", "SnmpV2Traps", new Criteria(new Column("TrapParsers", "PARSERID","TRAPPARSERID"), new Column("SnmpV2Traps", "PARSERID","SNMPV2PARSERID"), 0), 1));
        selectQuery.addJoin(new Join("TrapParsers", "SnmpV1Traps", new Criteria(new Column("TrapParsers", "PARSERID","TRAPPARSERID"), new Column("SnmpV1Traps", "PARSERID","SNMPV1PARSERID"), 0), 1));
        // A trap OID sort orders by the SNMPv2 OID first, then by the SNMPv1 enterprise.
        if(sortCol.equals("trapOID")){
            selectQuery.addSortColumn(new SortColumn("SnmpV2Traps", "TRAPOID", sortType));
            selectQuery.addSortColumn(new SortColumn("SnmpV1Traps", "ENTERPRISE", sortType));
        }
        else{
            selectQuery.addSortColumn(new SortColumn("TrapParsers", "NAME", sortType));
        }
        Criteria criteria = null;
        if(isSearch) {
            // The first rule seeds the criteria and later rules are ANDed on. A trapOID rule
            // matches either the v1 enterprise or the v2 OID. Any other field searches the parser
            // name. A rules array with no entries throws on get(0).
            if (reqParamsVal != null){
                JSONObject obj1 = new JSONObject(reqParamsVal[0]);
                JSONArray searchFilters = obj1.getJSONArray("rules");
                JSONObject obj = new JSONObject(String.valueOf(searchFilters.get(0)));
                if(obj.get("field").equals("trapOID")){
                    criteria = new Criteria(new Column("SnmpV1Traps", "ENTERPRISE"), "*"+obj.get("data")+"*", 2, false).or(new Criteria(new Column("SnmpV2Traps", "TRAPOID"), "*"+obj.get("data")+"*", 2, false));
                }
                else{
                    criteria = new Criteria(new Column("TrapParsers", "NAME"), "*"+obj.get("data")+"*", 2, false);
                }
                for(int i = 1; i < searchFilters.length(); i++){
                    obj = new JSONObject(String.valueOf(searchFilters.get(i)));
                    if(obj.get("field").equals("trapOID")){
                        criteria = criteria.and(new Criteria(new Column("SnmpV1Traps", "ENTERPRISE"), "*"+obj.get("data")+"*", 2, false).or(new Criteria(new Column("SnmpV2Traps", "TRAPOID"), "*"+obj.get("data")+"*", 2, false)));
                    }
                    else{
                        criteria = criteria.and(new Criteria(new Column("TrapParsers", "NAME"), "*"+obj.get("data")+"*", 2, false));
                    }
                }
                selectQuery.setCriteria(criteria);
            }
        }
        DataObject dataObject = DataAccess.get(selectQuery);
        Row valueRow = null;
        Iterator iterator = dataObject.getRows("TrapParsers");
        while (iterator.hasNext()) {
            Row curr = (Row) iterator.next();
            valueRow = dataObject.getRow("TrapParsers", curr);
            boolean status=(Boolean) valueRow.get("STATUS");
            Row snmpV2Row = dataObject.getRow("SnmpV2Traps", curr);
            Row snmpV1Row = dataObject.getRow("SnmpV1Traps", curr);
            // A v2 OID wins over a v1 enterprise. With neither present, "*" is shown.
            String trapOID = "*";
            if (snmpV2Row == null) {
                    if (snmpV1Row != null){
                        trapOID = (String) snmpV1Row.get("ENTERPRISE");
                    }  
            }
            else{
                    trapOID = (String) snmpV2Row.get("TRAPOID");
            } 
            String statusName = NmsUtil.GetString("webclient.admin.scheduledt.disabled");
            String statusImage="images/disabled.png";
            if(status){
                statusName = NmsUtil.GetString("webclient.admin.traps.active");
                statusImage="images/active.png";
            }
            HashMap hashMap = new HashMap();
            hashMap.put("trapName", (String) valueRow.get("NAME"));
            hashMap.put("parseId", (Long) valueRow.get("PARSERID"));
            hashMap.put("description", (String) valueRow.get("DESCRIPTION"));
            hashMap.put("statusName", statusName);
            hashMap.put("statusImage", statusImage);
            hashMap.put("status", status);
            hashMap.put("type", (Integer) valueRow.get("TYPE"));
            hashMap.put("trapOID", trapOID);
            trapList.add(hashMap);
        }
	RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn =null;
        DataSet ds=null;
        try{ 
            conn = relApi.getConnection();
            SelectQuery sq = new SelectQueryImpl(new Table("TrapParsers"));
            // These joins must match the page query, because the reused criteria refer to
            // SnmpV1Traps and SnmpV2Traps columns.
            sq.addJoin(new Join("TrapParsers", "SnmpV2Traps", new Criteria(new Column("TrapParsers", "PARSERID", "TRAPPARSERID"), new Column("SnmpV2Traps", "PARSERID", "SNMPV2PARSERID"), 0), 1));
            sq.addJoin(new Join("TrapParsers", "SnmpV1Traps", new Criteria(new Column("TrapParsers", "PARSERID", "TRAPPARSERID"), new Column("SnmpV1Traps", "PARSERID", "SNMPV1PARSERID"), 0), 1));
            if (criteria != null) {
                sq.setCriteria(criteria);
            }
            // The count ignores the page range and covers every match of the filter.
            sq.addSelectColumn(new Column("TrapParsers", "PARSERID", "TRAPPARSERID").count());
            ds = relApi.executeQuery(sq, conn);
            while (ds.next()) {
                int records=Integer.parseInt(ds.getValue(1).toString());
                // Page count as whole-number division plus one: 60 matches at 25 rows gives
                // 60/25+1 = 3.
                toRet.put("total", records / rows + 1);
            }
        }
        catch (Exception ex) {
            throw ex;
        } finally {
            if(ds!=null){
                try{
                    ds.close(); 	
                }catch(Exception e){}
            }
            if(conn!=null){
                try{
                    conn.close(); 	
                }catch(Exception e){}
            }
        }
        toRet.put("rows", trapList);
        // This is the number of rows on this page, not the total match count.
        toRet.put("records", trapList.size());
        return toRet;
    }
    
}
