package com.adventnet.me.opmanager.server.api;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dynamictables.EventTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class APIDBUtil
{

    /**
     * Returns one Properties per managed object with its count of Alert rows of the given event
     * type, keyed by the lower-cased column aliases. The event type is the only bind parameter.
     */
    public List getTopAlarmsCount(String eventType, Map filters) throws Exception{
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        // The event type is bound at the single placeholder. The business-view user filter is
        // appended right after the join so the site and probe conditions can follow it.
        String query = "SELECT ManagedObject.NAME as MONAME, ManagedObject.DISPLAYNAME as DEVICENAME, CategoryDefinition.MAPNAME as MAPNAME, OpmanagerObject.Category as CATEGORY, TopoObject.IPADDRESS as IPADDRESS, ManagedObject.STATUS as STATUS, ManagedObject.TYPE as TYPE,count(source) as AlarmCount from OpManagerObject inner join ManagedObject on OpManagerObject.NAME=ManagedObject.NAME inner join TopoObject on TopoObject.NAME=OpManagerObject.NAME left join CategoryDefinition on CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY inner join Alert evt on evt.source=ManagedObject.NAME and evt.eventtype=? "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",APIUtil.getInstance().getUserName());
        String customerJoin = "";String probeIDJoin = "";
        if(NmsUtil.isMSPCentral && filters != null) {
            // A missing key becomes an empty string, which then has to pass the same checks as a
            // supplied value.
            String siteID = filters.containsKey("siteID") ? (String)filters.get("siteID"): "";
            String probeID = filters.containsKey("probeID") ? (String)filters.get("probeID"): ""; 
            // "-1" means no site filter. The value is concatenated into the SQL, so it is added
            // only after the isNumber check.
            if(!"-1".equals(siteID) && APIUtil.getInstance().isNumber(siteID)) {
                customerJoin = " And ManagedObject.SiteID = " + siteID ;
            }
            if(!"-1".equals(probeID) && APIUtil.getInstance().isNumber(probeID)) {
                probeIDJoin = " And ManagedObject.ProbeID = " + probeID ;
            }
        }
        // PROBEID is grouped but not selected, so each row stays one managed object.
        String groupBy = " group by ManagedObject.NAME, ManagedObject.DISPLAYNAME, CategoryDefinition.MAPNAME, OpmanagerObject.Category, TopoObject.IPADDRESS, ManagedObject.STATUS, ManagedObject.TYPE, ManagedObject.PROBEID";
        query = query + customerJoin + probeIDJoin + groupBy;
        
        ResultSetMetaData rsmd = null;
        
        List toRet = new ArrayList();
        
        try{
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, eventType);
            rs = ps.executeQuery();
            rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            while(rs.next())
            {
                Properties prop = new Properties();
                for(int i=1; i<=columnCount; i++)
                {
                    if(rs.getObject(i) != null){
                        // Column names are lower-cased so callers can read keys such as "moname"
                        // and "alarmcount" whatever case the database reports.
                        prop.put(rsmd.getColumnName(i).toLowerCase(), rs.getObject(i));
                    }
                    else{
                        // Properties is a Hashtable and rejects null values, so SQL NULLs are
                        // stored as "NA".
                        prop.put(rsmd.getColumnName(i).toLowerCase(), "NA");
                    }
                }
                toRet.add(prop);
            }
        }
        catch(Exception e){
                    
            throw new Exception(e);
        }
        finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }    
        return toRet;
    }
    
    public List getTopEventsCount(String eventType) throws Exception{
        
        return getTopEventsCount(eventType, null);
        
    }
    
    /**
     * Same result shape as getTopAlarmsCount, but the counts come from every event table instead
     * of Alert.
     */
    public List getTopEventsCount(String eventType, Map filters) throws Exception{
        
        boolean isFirst = true;
        // Each table adds a subquery with one placeholder, so stmtValues and stmtTypes get one
        // eventType entry per table, in placeholder order.
        List eventTables = ReportUtil.getEventTableList(EventTableHandler.TABLE_COUNT_SNAPSHOT_PAGE);
        StringBuilder sb = new StringBuilder("(");
        String query = null;

        ArrayList stmtValues = new ArrayList();
        ArrayList<Integer> stmtTypes = new ArrayList<Integer>();

        try {
            // Per-source event counts of all event tables, joined with UNION ALL
            for(Iterator it = eventTables.iterator() ; it.hasNext();){
                String tableName = (String)it.next();
                // Only the first subquery has no UNION ALL prefix. With tables T1 and T2 the
                // result is "((Select .. from T1 ..)UNION ALL(Select .. from T2 ..)) as
                // eventTable".
                if(isFirst){
                    sb.append("(Select count(ID) as AlarmCount,source from ").append(tableName).append(" where eventtype=? group by source)");

                    stmtValues.add(eventType);
                    stmtTypes.add(ReportUtil.STRING);
                    isFirst = false;
                }
                else{
                    // UNION ALL keeps one row per table and source, so a device present in two
                    // tables comes back as two rows, each with its own count.
                    sb.append("UNION ALL(Select count(ID) as AlarmCount,source from ").append(tableName).append(" where eventtype=? group by source)");

                    stmtValues.add(eventType);
                    stmtTypes.add(ReportUtil.STRING);
                }
            }
            sb.append(") as eventTable");
            query = "SELECT ManagedObject.NAME as MONAME, ManagedObject.DISPLAYNAME as DEVICENAME, OpmanagerObject.Category as CATEGORY, TopoObject.IPADDRESS as IPADDRESS, ManagedObject.STATUS as STATUS, ManagedObject.TYPE as TYPE,eventTable.AlarmCount as AlarmCount from OpManagerObject inner join ManagedObject on OpManagerObject.NAME=ManagedObject.NAME inner join TopoObject on TopoObject.NAME=OpManagerObject.NAME inner join "+sb.toString()+" on eventTable.source=ManagedObject.NAME "+OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",APIUtil.getInstance().getUserName());
            
            String customerJoin = "";String probeIDJoin = "";
            if(NmsUtil.isMSPCentral && filters != null) {
                String siteID = filters.containsKey("siteID") ? (String)filters.get("siteID"): "";
                String probeID = filters.containsKey("probeID") ? (String)filters.get("probeID"): ""; 
                if(!"-1".equals(siteID) && APIUtil.getInstance().isNumber(siteID)) {
                    customerJoin = " And ManagedObject.SiteID = " + siteID ;
                }
                if(!"-1".equals(probeID) && APIUtil.getInstance().isNumber(probeID)) {
                    probeIDJoin = " And ManagedObject.ProbeID = " + probeID ;
                }
            }
            query = query + customerJoin + probeIDJoin;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

        return executePreparedStatement(query, stmtValues, stmtTypes);

    }
    
    /**
     * stmtValues and stmtTypes are parallel lists bound to placeholders 1..n in order. Result rows
     * use the same lower-cased keys and "NA" for NULL as getTopAlarmsCount.
     */
    public List executePreparedStatement (String query,ArrayList stmtValues,ArrayList<Integer> stmtTypes) throws Exception
    {
        ResultSet rs = null;
        PreparedStatement ps = null;
        ResultSetMetaData rsmd = null;
        
        List toRet = new ArrayList();
        
        try{
            try{
                ps =  NmsUtil.relapi.getConnection().prepareStatement(query);
                ReportUtil.addPreparedStatementValues(ps, stmtValues, stmtTypes);
                rs = ps.executeQuery();
            
                rsmd = rs.getMetaData();
                int columnCount = rsmd.getColumnCount();
                while(rs.next())
                {
                    Properties prop = new Properties();
                    for(int i=1; i<=columnCount; i++)
                    {
                        if(rs.getObject(i) != null){
                            prop.put(rsmd.getColumnName(i).toLowerCase(), rs.getObject(i));
                        }
                        else{
                            prop.put(rsmd.getColumnName(i).toLowerCase(), "NA");
                        }
                    }
                    toRet.add(prop);
                }
            }
            catch(Exception e) {
                throw new Exception(e);
            }
        }
        finally {
            try {
                if(rs != null)
                    rs.close();
                if(ps != null)
                    ps.close();
            }
            catch(Exception ee) {
                throw new Exception(ee);
            }
        }
        return toRet;
    }
    /**
     * Maps each "udf"-prefixed column of the table to its lower-cased data type on PostgreSQL, or
     * to "" on other databases. On failure it returns the entries read so far.
     */
    public Map getCustomFieldsMap(String tableName) {
        ResultSet rs = null;
        Map toRet = new HashMap();
        try {
            Boolean pgres = (PureServerUtils.getDatabaseName()).equalsIgnoreCase("POSTGRESQL"); 
            // On PostgreSQL, ilike makes the prefix match ignore case.
            String likeStr = (pgres ? "ilike" : "like");
            // Single quotes in the table name are doubled, so the name stays inside the string
            // literal.
            String sqlt = "select COLUMN_NAME"+(pgres ? ",DATA_TYPE" : "")+" from information_schema.columns where table_name = '"+String.valueOf(tableName).replace("'", "''")+"' and COLUMN_NAME "+likeStr+" 'udf%'";
            rs = getResultSet(sqlt);
            while(rs.next()){
                if(pgres){
                    String datatype = rs.getString(2);
                    datatype = datatype != null ? datatype.toLowerCase() : "";
                    toRet.put(rs.getString(1), datatype);
                }
                else
                    toRet.put(rs.getString(1), "");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                // The statement behind the result set is closed explicitly because only the result
                // set is held here.
                if(rs!=null && rs.getStatement()!=null)
                    rs.getStatement().close();
                if(rs!=null)
                    rs.close();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return toRet;
    }
    /**
     * Returns {OR-joined condition without "where", placeholder count}. The caller binds the
     * search string that many times. For udf1 varchar and udf2 double precision on PostgreSQL the
     * result is {"udf1 ilike ? or CAST(udf2 as TEXT) ilike ?", "2"}. An empty map gives {"", "0"}.
     */
    public String[] getCustomFieldsSrchQuery(String sTableName, String searchString, Map customFieldsMap) {

        String sQry = "";
        String[] whereClauseArray = new String[2];
        int count = 0;
        try {
            Boolean pgres = (PureServerUtils.getDatabaseName()).equalsIgnoreCase("POSTGRESQL"); 
            String likeStr = (pgres ? "ilike" : "like");
            for (Iterator itr = customFieldsMap.keySet().iterator(); itr.hasNext();) {
                String key = (String)itr.next();
                
                if(pgres){
                    String datatype = (String)customFieldsMap.get(key);
                    datatype = datatype != null ? datatype.toLowerCase() : "";
                    // Double columns are cast to TEXT so the LIKE pattern can be applied to them
                    // on PostgreSQL.
                    if(datatype.contains("double")){
                        sQry = sQry + "CAST("+key+" as TEXT) "+likeStr+" ? or ";
                        count ++;
                        continue;
                    }
                }
                
                sQry = sQry + key +" "+likeStr+" ? or ";
                count ++;
            }
            // The trailing " or " (4 characters) left by the loop is removed.
            if (sQry.endsWith(" or "))
                sQry = sQry.substring(0, sQry.length() - 4);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        whereClauseArray[0] = sQry; 
        whereClauseArray[1] = Integer.toString(count);
        return whereClauseArray; 
    }
    /**
     * Maps each DEVICENAME whose custom fields contain the search string to a comma-joined list of
     * the field aliases that matched.
     */
    private HashMap getCustomFieldsAssocMap(String sTableName, String searchString, Map customFieldsMap) throws Exception {

        ResultSet rset       = null;
        ResultSet rset2      = null;
        Connection con       = null;
        PreparedStatement stmt  = null;
        int wherStringCount  = 0;
        String sqlt          = null;
        HashMap<String, String> hm  = new HashMap<String, String>();
        HashMap<String, String> hm2 = new HashMap<String, String>();
        String colString     = "";
        String whereString   = "";
        try {
            con = RelationalAPI.getInstance().getConnection();

            // Tables whose name contains "interfaces" use custom field object type 2. All other
            // tables use 1.
            int CustFieldsDefObjType = ((sTableName.toLowerCase().contains("interfaces")) ? 2 : 1);

            sqlt = "select ALIASNAME,FIELDNAME from FieldsMetaData fm inner join RelationshipTable rt on fm.ID = rt.ID inner join CustomFieldsDefinition cfd on rt.CUSTOMFIELDID = cfd.CUSTOMFIELDID where cfd.OBJECTTYPE = " + CustFieldsDefObjType;        
            rset = getResultSet(sqlt);
            while (rset.next()) {
                // Keys are upper-cased so the result-set column names can be looked up regardless
                // of case.
                hm2.put(rset.getString(1).toUpperCase(), rset.getString(2));
            }
            Boolean pgres = (PureServerUtils.getDatabaseName()).equalsIgnoreCase("POSTGRESQL"); 
            String likeStr = (pgres ? "ilike" : "like");
            
            for (Iterator itr = customFieldsMap.keySet().iterator(); itr.hasNext();) {

                String key = (String)itr.next();
                colString = colString + "," + key;
                
                Boolean toCast = false;
                if(pgres){
                    String datatype = (String)customFieldsMap.get(key);
                    datatype = datatype != null ? datatype.toLowerCase() : "";
                    if(datatype.contains("double")){
                        whereString = whereString + " CAST("+key+" as TEXT) "+likeStr+" ? or ";
                        wherStringCount++;
                        toCast = true;
                    }
                }
                if(!toCast){
                    whereString = whereString + " " + key +" "+likeStr+" ? or ";
                    wherStringCount++;
                }
            }
            // "where" is added only when at least one custom column exists. With an empty map
            // every row of the table is read.
            if(!"".equals(whereString))
                whereString = " where " + whereString;
            
            if (whereString.endsWith(" or "))
                whereString = whereString.substring(0, whereString.length() - 4);

            // DEVICENAME comes first, so columns from index 2 on are exactly the custom fields in
            // colString order.
            sqlt = "Select DEVICENAME" + colString + " from " + sTableName + whereString;
            try {
                stmt = con.prepareStatement(sqlt);
                // Every placeholder receives the same search string.
                for(int i=0; i < wherStringCount; i++)
                    stmt.setString(i+1, searchString);
                rset2 = stmt.executeQuery();
            }
            catch (SQLException exp) {
                exp.printStackTrace();
            }

            String dev_name;
            String col_name;
            int colCount = rset2.getMetaData().getColumnCount();

            while (rset2.next()) {
                dev_name = rset2.getString(1);

                for (int i=2; i<=colCount; i++) {
                
                    if ((rset2.getObject(i) != null) && (String.valueOf(rset2.getObject(i)).contains(searchString))) {                   
                        col_name = rset2.getMetaData().getColumnName(i);

                        if (hm.containsKey(dev_name)) {
                            // Column names are upper-cased to match the hm2 keys. A device that
                            // matches in several fields accumulates the aliases, for example
                            // "Owner,Location".
                            hm.put(dev_name, hm.get(dev_name) + "," + hm2.get(col_name.toUpperCase()));
                        }
                        else {
                            hm.put(dev_name, hm2.get(col_name.toUpperCase()));
                        }
                    }
                }
            }

            // Interface tables are also searched by circuit ID, and those matches are labelled
            // "Circuit ID".
            if(sTableName.toLowerCase().contains("interfaces")){
                sqlt ="select NAME from SnmpInterface where SnmpInterface.IFCIRCUITID "+likeStr+" ?";
                try {
                    stmt = con.prepareStatement(sqlt);
                    stmt.setString(1, searchString);
                    rset     = stmt.executeQuery();
                }
                catch (SQLException exp) {
                    exp.printStackTrace();
                }
                while (rset.next()){
                    dev_name = rset.getString(1);
                    if (hm.containsKey(dev_name)) {
                        hm.put(dev_name, hm.get(dev_name) + "," +"Circuit ID");
                    }
                    else {
                        hm.put(dev_name, "Circuit ID");
                    }
                }
            }
        }
        catch(Exception ex) {
            throw new Exception(ex);
        }
        finally{
       
            // Result sets and their statements are closed before the connection.
            try{
                if(rset != null && rset.getStatement() != null)
                    rset.getStatement().close();
                if(rset != null)
                    rset.close();
            }
            catch(Exception ee){
                throw new Exception(ee);
            }
            try{
                if(rset2 != null && rset2.getStatement() != null)
                    rset2.getStatement().close();
                if(rset2 != null)
                    rset2.close();
            }
            catch(Exception ee){
                throw new Exception(ee);
            }
            try{
                if(stmt != null)
                    stmt.close();
                if(con != null)
                    con.close();
            }
            catch(Exception ee){
                throw new Exception(ee);                
            }
            
        }
        
        return hm;
            
        
        
    }
    
}
