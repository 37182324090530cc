package com.calvodex.opmanager.server.reportbuilder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.InterfaceReports;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.report.CustomReportUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class ReportBuilder {

    int unionQueryCount = 0;
    OpManagerUtil opmUtil = OpManagerUtil.getInstance();
    boolean needSpeedColumn = false;
    public ReportParams params;

    private String getAvgQuery(List<String> devicesList, List<String> monitorsList) {

        /*******************************/
        /* Gets the available statstable(s) !*/
        /*******************************/

        this.unionQueryCount = 0;
        List<String> statsTables = ReportUtil.getInstance().getStatsDataTable(monitorsList.toArray(new String[0]));
        boolean isAdvReports = false;
        if (params.parameterMap.containsKey("inventoryData")) {
            isAdvReports = Boolean.parseBoolean(params.parameterMap.get("inventoryData").toString());
        }

        String tableName = ReportUtil.getInstance().getStatsTable(
            params.time.startTime,
            params.time.endTime,
            params.time.timeWindow,
            isAdvReports);

        // The prefix of the chosen stats table decides the storage suffix; a table with neither
        // prefix leaves the list empty and the method returns "".
        boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
        boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");

        /***************************************/
        /* Gets the available Archive statstable(s) !*/
        /***************************************/

        List<String> tables = new ArrayList<String>();
        if (isDailyTable) {
            statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables,"_DAILY");
            tables = ReportUtil.getInstance().getArchiveTableList(statsTables,params.time.startTime,params.time.endTime);
        } else if (isHourlyTable) {
            statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables,"_HOURLY");
            tables = ReportUtil.getInstance().getArchiveTableList(statsTables,params.time.startTime,params.time.endTime);
        }

        /***************************************************************/
        /* Query for statstable(s)
        /*
        /**************************************************************/

        this.unionQueryCount = tables.size();
        // With no matching table the result is an empty string rather than a query, and callers
        // must treat that as no data.
        if (unionQueryCount == 0) {
            OpManagerLogger.printLog(1, "ReportBuilder:: ReportBuilder Average Query: No statsTable present for given time period, startTime: " + params.time.startTime + ", endTime: " + params.time.endTime);
            return "";
        }
        StringBuffer sb = new StringBuffer();
        boolean firstTable = true;
        // Each table contributes one SELECT joined by UNION ALL, so every block must keep the same
        // column list and order.
        for (String statsDataTableName : tables) {
            if (firstTable == true) {
                firstTable = false;
            } else {
                sb.append(" UNION ALL ");
            }
            sb.append("SELECT gd.DISPLAYNAME AS GRAPHDISPLAYNAME,PROTOCOL,YAXISTEXT,TTIME,AVG(VAL) AS VAL,NUMERICTYPE,POLICYNAME,PD.NAME as PDNAME,gt.GRAPHTYPENAME as GRAPHTYPENAME ");
            sb.append(" FROM POLLEDDATA pd INNER JOIN GRAPHDETAILS gd ON pd.POLICYNAME=gd.GRAPHNAME INNER JOIN GRAPHTYPE gt ON gt.GRAPHTYPEID=gd.GRAPHTYPEID ");
            sb.append(" INNER JOIN ManagedObject mo ON pd.AGENT=mo.NAME INNER JOIN ");
            sb.append(statsDataTableName);
            sb.append(" st ON pd.ID=st.POLLID WHERE ");
            // A null device list drops the AGENT filter entirely; the placeholders appended here
            // come before the POLICYNAME ones, which sets the order values must be bound in.
            if (devicesList != null) {
                sb.append("AGENT IN (");
                sb.append(getCriteria(devicesList));
                sb.append(")" + " AND ");
            }
            sb.append("POLICYNAME IN (");
            sb.append(getCriteria(monitorsList));
            sb.append(")");
            sb.append(" AND pd.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')");
            sb.append(" AND ");
            sb.append(ReportUtil.getTimeBlock(params));
            sb.append(" GROUP BY POLICYNAME,gd.DISPLAYNAME,PD.NAME,TTIME,PROTOCOL,YAXISTEXT,PROTOCOL,NUMERICTYPE,GRAPHTYPENAME");
            // The ORDER BY is appended inside every block, so it repeats after each UNION ALL
            // segment.
            sb.append(" ORDER BY GRAPHDISPLAYNAME,TTIME ");
        }
        OpManagerLogger.printLog(1, "ReportBuilder:: ReportBuilder Average Query : " + sb.toString());
        return sb.toString();
    }

    /**
     * Returns one "?" per element joined by commas, for example three items give "?,?,?"; an empty
     * collection gives an empty string, which would leave "IN ()" in the query.
     */
    private String getCriteria(Collection<? extends Object> criteriasList){
      StringBuilder sb=new StringBuilder();
      for(Object monitorName : criteriasList){
        sb.append("?").append(",");
      }
      return sb.toString().replaceAll(",$", "");
    }

    public Map getNCMReportData(String devices, List<String> reportTypesList) {
        Map toReturn = new HashMap();
        try {
            // One failing report type stops the loop, and the map returned holds only the types
            // gathered before it.
            for (String reportType : reportTypesList) {
                toReturn.putAll(getDataForReportType(reportType, devices));
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return toReturn;
    }

    public Map getDataForReportType(String reportType, String devices) {
        Map toReturn = new HashMap();
        String query = null;
        List<Properties> props = null;
        // Single quotes in the device string are doubled before quoting, so a name like O'Brien
        // becomes O''Brien in the SQL literal.
        String resources = NCMServerUtil.addColumnWithSingleQuotes(devices == null ? null : devices.replace("'", "''"));
        CustomReportUtil cutilref = CustomReportUtil.getInstance();
        try {
            if (reportType.equals("NCM Inventory Report")) {
                List<String> userGroupsList = new ArrayList();
                query = RESTApiQueryUtil.getInstance().getReportBuilderInventoryQuery(resources);
            } else if (reportType.equals("NCM Audit Report")) {
                query = RESTApiQueryUtil.getInstance().getReportBuilderDeviceAuditQuery(resources);
            } else if (reportType.equals("NCM PCI Review")) {
                query = RESTApiQueryUtil.getInstance().getReportBuilderPCIReviewQuery(resources);
            } else if (reportType.equals("NCM Compliance Report")) {
                query = RESTApiQueryUtil.getInstance().getReportBuilderComplianceQuery(resources);
            } else if (reportType.equals("NCM Backup Report")) {
                query = RESTApiQueryUtil.getInstance().getReportBuilderBackupChangesQuery(resources);
            } else if (reportType.equals("NCM EOL / EOS Report")) {
                query = RESTApiQueryUtil.getInstance().getEOLQuery(resources);
            }
            // An unrecognised report type leaves query null, which is still passed on here; any
            // failure is caught and the map comes back without that report type.
            props = NCMServerUtil.getListFromExecutedQuery(query);
            toReturn.put(reportType, props);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return toReturn;
    }

    public InterfaceReports.InterfaceReportParams constructInterfaceParams( InterfaceReports intfReports , String reportName) {
        InterfaceReports.InterfaceReportParams toRet = intfReports.new InterfaceReportParams();
        if (reportName.equals("Interfaces by Rx Discards")) {

            // Discard reports use fixed expressions; the *1000 with DELTATIME turns
            // per-millisecond counts into the per-second unit.
            toRet.minColumn = "INDISCARDS_TIME_MIN*1000";
            toRet.maxColumn = "INDISCARDS_TIME_MAX*1000";
            toRet.avgColumn = "INDISCARDS*1000/(DELTATIME)";
            toRet.unit = "packets per sec";

        } else if (reportName.equals("Interfaces by Tx Discards")) {
            toRet.minColumn = "OUTDISCARDS_TIME_MIN*1000";
            toRet.maxColumn = "OUTDISCARDS_TIME_MAX*1000";
            toRet.avgColumn = "OUTDISCARDS*1000/(DELTATIME)";
            toRet.unit = "packets per sec";
        } else{

            SelectQuery sqi = new SelectQueryImpl(new Table("ReportDefinition"));
            sqi.addSelectColumn(new Column("ReportDefinition", "*"));
            sqi.addSelectColumn(new Column("InterfaceReportColumns", "*"));
            sqi.addJoin(new Join("ReportDefinition", "InterfaceReportColumns", new String[] {
                        "ID"
                    }, new String[] {
                        "REPORTID"
                    }, 1));

            sqi.setCriteria(new Criteria(new Column("ReportDefinition", "NAME"), reportName, 0));
            try {
                // Availability reports have no column definitions
                if(reportName.equals("Interfaces Availability")){

                  }else{

                    DataObject reportDO = DataAccess.get(sqi);
                    // Only the first InterfaceReportColumns row is read, so the report name is
                    // expected to match one definition.
                    Row colRow = reportDO.getRow("InterfaceReportColumns");
                    toRet.minColumn = colRow.get("MINCOLUMN").toString();
                    toRet.maxColumn = colRow.get("MAXCOLUMN").toString();
                    toRet.avgColumn = colRow.get("AVGCOLUMN").toString();
                    toRet.unit = colRow.get("UNIT").toString();
                    }
            } catch (DataAccessException dae) {
                dae.printStackTrace();
            }
        }
        return toRet;
    }

    public String getInitialPart(InterfaceReports.InterfaceReportParams intfParams, String initBlock, long startTime, long endTime) {
        // The placeholders are replaced in a fixed order: avg, max, min, then start and end times
        // formatted as timestamps.
        return opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(initBlock, "\\$avgColumn", intfParams.avgColumn), "\\$maxColumn", intfParams.maxColumn),
                "\\$minColumn", intfParams.minColumn), "\\$startTime", new OpManagerTimeStamp(startTime).toString()), "\\$endTime", new OpManagerTimeStamp(endTime).toString());
    }

    /**
     * Builds the prepared statement that fetches the 95th percentile values of the given interfaces.
     *
     * @param selectedInterfacesList
     * @param startTime
     * @param endTime
     * @param colVal
     * @param tableNamesList
     * @return
     */
    public PreparedStatement get95hPercentileData(String selectedInterfacesList[] , long startTime,
                                      long endTime, String colVal , List tableNamesList){
         String tableName = "";
         StringBuffer intfQueryBuf = new StringBuffer();
         for(int i =0;i < selectedInterfacesList.length;i++ ){
             if(i < selectedInterfacesList.length - 1 ){
                 intfQueryBuf.append("?").append(",");
             }
             else{
             intfQueryBuf.append("?");
             }
         }
         // $tableName, $startTime and $endTime are template tokens replaced below; interface names
         // stay as placeholders bound later.
         String unionQuery = "SELECT ID,DISPLAYNAME,ROUND("+colVal + ",2) AS VAL FROM $tableName comm" //No I18N
                 +" JOIN ManagedObject mo ON comm.ID=mo.MOID AND MO.NAME IN (" + intfQueryBuf.toString()+")" + (needSpeedColumn ? " Join SnmpInterface sn ON sn.NAME=mo.NAME AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0":"") + " WHERE COLLECTIONTIME BETWEEN '$startTime' AND '$endTime'";
         unionQuery = opmUtil.findAndReplaceAll(opmUtil.findAndReplaceAll(unionQuery, "\\$startTime", new OpManagerTimeStamp(startTime).toString()), "\\$endTime", new OpManagerTimeStamp(endTime).toString());
         Iterator iter = tableNamesList.iterator();
         StringBuffer unionQueryBuf = new StringBuffer();
         unionQueryBuf.append("(");
         // The first table is taken without a hasNext check, so tableNamesList must hold at least
         // one entry.
         unionQueryBuf.append(opmUtil.findAndReplaceAll(unionQuery, "\\$tableName", tableName = iter.next().toString()));
         while (iter.hasNext()) {
            tableName = (String) iter.next();
            unionQueryBuf.append(") UNION ALL (").append(opmUtil.findAndReplaceAll(unionQuery, "\\$tableName", tableName));
         }
        unionQueryBuf.append(")");
        String finalQry = "";
        // Percentile syntax differs between MSSQL and PostgreSQL
        String dbType = PureServerUtils.getDatabaseName();
        // Any database other than these two leaves finalQry empty, and the statement is prepared
        // from that empty string.
        if(dbType.equals("MSSQL")){
            // The MSSQL form is a window function, so DISTINCT collapses the repeated per-row
            // results to one per interface.
            finalQry = "SELECT DISTINCT ID,temp.DISPLAYNAME,PERCENTILE_DISC(0.95) WITHIN GROUP (ORDER BY VAL) OVER (PARTITION BY ID,DISPLAYNAME) AS PERC_95 FROM (" + unionQueryBuf.toString() + ") temp order by temp.DISPLAYNAME";
        }else if(dbType.equals("POSTGRESQL")){
            // The PostgreSQL form selects only PERC_95, without ID or DISPLAYNAME columns.
            finalQry = "SELECT PERCENTILE_DISC(0.95) WITHIN GROUP (ORDER BY VAL ASC) AS PERC_95 FROM (" + unionQueryBuf.toString() + ") temp GROUP BY temp.ID,temp.DISPLAYNAME order by temp.DISPLAYNAME";
        }
         PreparedStatement ps=null;
        try {
           int index =1;
           Iterator tempIter = tableNamesList.iterator();
           NmsUtil.relapi.getConnectionPool();
           ps = ConnectionPool.getInstance().getRestAPIPreparedStatement(finalQry);
           // The interface names are bound once for each unioned table
           while(tempIter.hasNext() ){
                tempIter.next();
                for(String intfname:selectedInterfacesList){
                    ps.setString(index++,(intfname));
                }
           }
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"ReportBuilder.java :: get95hPercentileData : finalQry :"+finalQry);
        }catch (Exception e) {
           DefaultLogger.INTF_DEBUG.printErr(Level.INFO,"Exception",e);
        }
        return ps ;
    }

    public Map getintfTableData(String selectedInterfaces, String timePeriod, String startDate,
                                    String startHour, String endDate, String endHour,
                                    List monitorsList, String viewType) {
        // The shorter overload passes null as the final argument.
        return this.getintfTableData(selectedInterfaces, timePeriod, startDate, startHour, endDate, endHour, monitorsList, viewType,null);
    }

}
