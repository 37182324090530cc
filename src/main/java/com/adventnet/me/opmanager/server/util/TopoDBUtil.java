/*
 * Runs SQL through prepared statements taken from the REST API connection of ConnectionPool,
 * binding parameters from two parallel lists, one of values and one of type codes (INT, LONG,
 * STRING, TIMESTAMP). Callers build those lists with addPsValueTypeForList and a matching
 * placeholder string with getQuesCommasforPS. They then call one of the instance helpers, which go
 * through getResultSet and setPSValues and reduce the result to a string, an int or a list of
 * Properties rows. execute binds the same way for statements that return no rows, and the instance
 * helpers are reached through the singleton from getInstance.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TopoDBUtil
{
    /**
     * Type codes placed in the type list next to each value; setPSValues compares entries against
     * these exact objects, while addPsValueTypeForList compares the int held in them.
     */
    public static final Integer  INT    = new Integer(1); 
    public static final Integer  LONG   = new Integer(2);
    public static final Integer  STRING = new Integer(3);
    public static final Integer  TIMESTAMP = new Integer(4);

    private static TopoDBUtil topoDBUtil = null;	

        /**
         * Synchronized so that concurrent first calls still create a single instance.
         */
        public static synchronized TopoDBUtil getInstance()
    {
        if (topoDBUtil == null)
        {
            topoDBUtil = new TopoDBUtil();
        }
        return topoDBUtil;
    }

    private TopoDBUtil()
    {

    }

     /**
      * Returns an open result set; the statement behind it is not handed back, so it is closed
      * when the result set is closed.
      */
     public static ResultSet getResultSet(PreparedStatement ps,String query,ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) throws Exception
    {
        OpManagerLogger.printLog(4,"********************** Query Execution Started *********************");
        // The time logged below covers preparing, binding and running the query, but not reading
        // its rows.
        long startTime=System.currentTimeMillis();

            NmsUtil.relapi.getConnectionPool();
            ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            ps.closeOnCompletion();
            // When either list is null the query runs with nothing bound, so it must then contain
            // no placeholders.
            if(psStmtValues!=null&&psStmtValTypes!=null){
                setPSValues(ps,psStmtValues,psStmtValTypes);
            }
            ResultSet rs = ps.executeQuery();
        OpManagerLogger.printLog(4,"Time Taken for executing the Query [" + query + "] is " + (System.currentTimeMillis() - startTime) + " milliseconds");

        OpManagerLogger.printLog(4,"********************** Query Execution Ended *********************");

        return rs;
    }

    // This should be called in all the method where the query executed with value


     public static void setPSValues (PreparedStatement ps,ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes)
    {
        try
        {
            // Values are bound only when both lists have the same nonzero length; otherwise
            // nothing is bound and no error is raised here.
            if(psStmtValues.size()!=0 && psStmtValues.size()==psStmtValTypes.size()){
            int i = 0;
             // Position i in both lists maps to JDBC parameter i+1, and each value is turned back
             // into text and parsed for its type, so a Long 42 first in the list becomes "42" and
             // then setLong(1, 42).
             for(Object obj : psStmtValues){
                   // Types are matched by reference against the constants, so an entry must be the
                   // INT, LONG or TIMESTAMP object itself; any other entry, STRING included, binds
                   // as a string.
                   if(psStmtValTypes.get(i) == INT){
                      ps.setInt(i+1,Integer.parseInt(psStmtValues.get(i).toString())); 
                   }
                   else if(psStmtValTypes.get(i) == LONG)
                   {
                    ps.setLong(i+1,Long.parseLong(psStmtValues.get(i).toString()));
                   }
                   else if(psStmtValTypes.get(i) == TIMESTAMP){
                   // The value's text must be in the yyyy-[m]m-[d]d hh:mm:ss[.f...] form that
                   // Timestamp.valueOf accepts.
                   ps.setTimestamp(i+1,new OpManagerTimeStamp(Timestamp.valueOf(psStmtValues.get(i).toString())));
                   }
                   else{
                    ps.setString(i+1,psStmtValues.get(i).toString());

                   }
                i++;
            }
           }
        }
        catch(Exception ex){
            // A parse or bind failure is printed and swallowed, so the remaining positions stay
            // unbound and the caller gets no exception from here.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first column of the first row as text, and null both when no row matches and
     * when the query fails, so the two cases can't be told apart.
     */
    public String getDataAsString(final String query, ArrayList psStmtValues,ArrayList<Integer> psStmtVal)
  {
      PreparedStatement ps=null;
    ResultSet rs=null;
    try
    {
      // ps is still null after this call; closing the result set in the finally block closes
      // its statement.
      rs = TopoDBUtil.getResultSet(ps,query,psStmtValues,psStmtVal);
      if (rs.next())
      {
        return rs.getString(1);
      }
      return null;
    }
    catch (final Exception e)
    {
      e.printStackTrace();
    }
    finally{
        OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
    }
    return null;
  }


  /**
   * Same pattern as getDataAsString but reads the first column as an int; 0 stands for no row, a
   * failed query and a real zero alike.
   */
  public int getDataAsInt(final String query, ArrayList psStmtValues,ArrayList<Integer> psStmtVal)
  {
      PreparedStatement ps=null;
    ResultSet rs=null;
    try
    {
      rs = TopoDBUtil.getResultSet(ps,query,psStmtValues,psStmtVal);
      if (rs.next())
      {
        return rs.getInt(1);
      }
      return 0;
    }
    catch (final Exception e)
    {
      e.printStackTrace();
    }
    finally{
        OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
    }
    return 0;
  }

  /**
   * Splits a comma-separated list and appends each piece to psStmtValues with the matching code in
   * psStmtValTypes, keeping the two lists aligned. For "5,7" with type 2 it adds 5L and 7L, each
   * paired with LONG. Pieces aren't trimmed, so " 7" makes Long.parseLong throw a
   * NumberFormatException that reaches the caller; a type other than 1, 2 or 3 adds nothing.
   */
  public void addPsValueTypeForList(String queryString,ArrayList psStmtValues,ArrayList<Integer> psStmtValTypes,int type){
      if(queryString!=null && psStmtValues!=null && psStmtValTypes!=null){
        String arrObj[]=queryString.split(",");

        if(type==LONG.intValue()){
            for(String obj:arrObj){
                psStmtValues.add(Long.parseLong(obj));
                psStmtValTypes.add(LONG);
            }
        }
        else if(type==STRING.intValue()){
             for(String obj:arrObj){
                psStmtValues.add(obj.toString());
                psStmtValTypes.add(STRING);
            }
        }
        else if(type==INT.intValue()){
             for(String obj:arrObj){
                psStmtValues.add(Integer.parseInt(obj));
                psStmtValTypes.add(INT);
            }
        }
        
      }
  }

  /**
   * Builds one placeholder per comma-separated piece, so "5,7" gives "?,?", to go in an IN clause
   * alongside the values from addPsValueTypeForList; a null input gives an empty string.
   */
  public String getQuesCommasforPS(String queryString)
  {
      StringBuffer commaObj= new StringBuffer("");

      if(queryString!=null){
            String str[]=queryString.split(",");
            // Guards the trim below: split drops trailing empty pieces, so "," yields no pieces,
            // and without this check setLength(-1) would throw.
            if(str.length>0)
            {

              for(Object obj:str){
                commaObj.append("?,");
              }
              commaObj.setLength(commaObj.length()-1);

           }
        }
   return commaObj.toString();
  }

  /**
   * Reads the first column of the first row as an int, for count queries; the result stays 0 when
   * there is no row or the query fails.
   */
  public int execAndReturnCount(final String query, ArrayList psStmtValues,ArrayList<Integer> psStmtVal)
  {
    ResultSet rs = null;
    PreparedStatement ps=null;
    int count = 0;
    try
    {
      rs = TopoDBUtil.getResultSet(ps,query,psStmtValues,psStmtVal);
      if (rs.next())
      {
        count = rs.getInt(1);
      }
    }
    catch (final Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
        OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
    }
    return count;
  }

  /**
   * Turns every row into a Properties keyed by lower-cased column name, in result order; unlike
   * the other helpers it wraps and rethrows any failure.
   */
  public List execAndGetDBProps(final String query, ArrayList psStmtValues,ArrayList<Integer> psStmtVal) throws Exception                                
  {
    ResultSet rs = null;
    PreparedStatement ps=null;
    ResultSetMetaData rsmd = null;
        final List toRet = new ArrayList();
    try {
      rs = TopoDBUtil.getResultSet(ps,query,psStmtValues,psStmtVal);
      rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
      while (rs.next()){
         final Properties prop = new Properties();
                 for(int i = 1; i <= columnCount; i++) {
                     if(rs.getObject(i) != null){
                         // Columns whose names differ only in case collapse into one key, with the
                         // later column winning.
                         prop.put(rsmd.getColumnName(i).toLowerCase(),rs.getObject(i));
                     }
                     else {
                         // Properties rejects null values, so SQL NULLs are stored as the string
                         // "NA".
                         prop.put(rsmd.getColumnName(i).toLowerCase(), "NA");
                     }
                 }
                 toRet.add(prop);
        }
    }
    catch (final Exception e)
    {
            throw new Exception(e);
    }
    finally
    {
        OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
    }
    return toRet;
  }

   /**
    * Like getResultSet, the statement created here is not returned to the caller, so it is
    * closed here.
    */
   public static void execute(PreparedStatement ps,String query,ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) throws Exception
    {
        OpManagerLogger.printLog(4,"********************** Query Execution Started *********************");
        long startTime=System.currentTimeMillis();

                NmsUtil.relapi.getConnectionPool();
                ps = com.adventnet.management.transaction.ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
                try {
                    if(psStmtValues!=null&&psStmtValTypes!=null){
                        setPSValues(ps,psStmtValues,psStmtValTypes);
                    }
                    ps.execute();
                } finally {
                    // Closing in finally releases the statement even when binding or execution
                    // throws; in that case the timing log below is skipped.
                    ps.close();
                }
        OpManagerLogger.printLog(4,"Time Taken for executing the Query [" + query + "] is " + (System.currentTimeMillis() - startTime) + " milliseconds");
        OpManagerLogger.printLog(4,"********************** Query Execution Ended *********************");
      }
}
