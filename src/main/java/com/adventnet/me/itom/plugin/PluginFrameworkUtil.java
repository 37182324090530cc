/*
 * Manages per-plugin communication keys: PluginIntegration gives each plugin name a PLUGIN_ID, and
 * PluginAuthKey holds the encrypted key for that ID. A lazily created singleton reads keys through
 * the persistence layer, decrypting them with ITOMSecurityUtil, and creates a random key when none
 * exists. getAuthKeyViaQuery takes a separate JDBC path: it first fetches the module's EAR key
 * from the EARKEY table with getEarKey, then decrypts the stored key with it. Errors are printed
 * and turned into default return values rather than thrown.
 */
package com.adventnet.me.itom.plugin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.start.opm.StartupHandlerUtil;

/**
 * In PluginIntegration inorder to store each communication key , use two table
 *  1- PluginIntegration entries for each plugin with its unique Id
 *  2- PluginAuthKey       communication key for each plugin with foreign key relation to 1st table
 */

  public class PluginFrameworkUtil {
     /**
      * Single shared instance, created on the first getInstance call; getInstance is synchronized
      * so concurrent first calls build only one instance.
      */
     private static PluginFrameworkUtil util=null;
     private ITOMSecurityUtil securityUtil=ITOMSecurityUtil.getInstance();

     private PluginFrameworkUtil(){
     }


     public static synchronized PluginFrameworkUtil getInstance(){
           if(util==null)
           {
                util=new PluginFrameworkUtil();
           }
           return util;
     }
     /**
      * To get Communication Key for Plugin(Module)
      * @param PLUGIN_NAME
      * @return COMMUNICATION_KEY or communication Key is added , if not exists
      */
     public String getCommunicationKey(String PLUGIN_NAME)
     {
       // Returns the decrypted key when the plugin has rows in both tables. Otherwise it generates
       // a random key, stores it encrypted and returns it in plain form. On an exception the value
       // reached so far is returned, which is empty if the query itself fails.
       String value = "";
       try
       {
         SelectQuery sq = new SelectQueryImpl(new Table("PluginIntegration"));
         sq.addSelectColumn(new Column("PluginIntegration", "*"));
         sq.addSelectColumn(new Column("PluginAuthKey", "*"));
         // Inner join: a plugin with no PluginAuthKey row yields an empty result and takes the
         // create branch.
         Join j = new Join("PluginIntegration", "PluginAuthKey", new String[]{"PLUGIN_ID"}, new String[]{"PLUGIN_ID"}, Join.INNER_JOIN);
         sq.addJoin(j);
         Criteria criteria = new Criteria(new Column("PluginIntegration", "PLUGIN_NAME"), PLUGIN_NAME, QueryConstants.EQUAL);
         sq.setCriteria(criteria);

         DataObject dObj = DataAccess.get(sq);
         if (!dObj.isEmpty())
         {
           Row r = dObj.getFirstRow("PluginAuthKey");
           value = (String) r.get("AUTH_KEY");
           value= securityUtil.decrypt(PLUGIN_NAME,value);

         }
         else
         {
           value =securityUtil.getSecureRandomKey();
           // The generated key is returned even when addCommunicationKey stores nothing, as during
           // data pre-population.
           addCommunicationKey(PLUGIN_NAME,value);
         }
       }
       catch (Exception e)
       {
         e.printStackTrace();
       }
       return value;
     }
     /**
      * Returns null when the module has no EAR key or no stored key. The stored key is decrypted
      * with the EAR key rather than with the plugin name as in getCommunicationKey.
      */
     public String  getAuthKeyViaQuery(String PLUGIN_NAME){
        String earKey=getEarKey(PLUGIN_NAME);
        if(earKey==null){
           return null;
        }
        java.sql.Connection con=null;
        java.sql.PreparedStatement ps=null;
        java.sql.ResultSet rs    =null;
        String authKey=null;
        try{
           con=RelationalAPI.getInstance().getConnection();
           ps =con.prepareStatement("SELECT AUTH_KEY FROM PluginAuthKey INNER JOIN PluginIntegration ON PluginIntegration.PLUGIN_ID=PluginAuthKey.PLUGIN_ID where PluginIntegration.PLUGIN_NAME=?");
           ps.setString(1,PLUGIN_NAME);
           rs =ps.executeQuery();
           if(rs.next()){
              authKey= rs.getString("AUTH_KEY");
              authKey=this.securityUtil.decryptWithKey(earKey,authKey);
           }

        }catch(Exception e){
           e.printStackTrace();
        }finally{
           try{
              // Closes the result set, statement and connection in the reverse order of opening.
              if(rs!=null){
               rs.close();
             }
             if(ps!=null){
               ps.close();
              }
             if(con!=null){
                con.close();
              }

           }catch(Exception e){
              e.printStackTrace();
           }
        }
        return authKey;
     }

    /**
     * Returns the PLUGIN_ID of the PluginIntegration row with this name, or -1 when no such row
     * exists or the lookup fails.
     */
    public int getPluginId(String PLUGIN_NAME){
        int value = -1;
        try
        {
          Criteria criteria = new Criteria(new Column("PluginIntegration","PLUGIN_NAME"),PLUGIN_NAME,QueryConstants.EQUAL);
          DataObject dObj = DataAccess.get("PluginIntegration",criteria);
          if(!dObj.isEmpty())
          {
            Row r = dObj.getFirstRow("PluginIntegration");
            value = (Integer)r.get("PLUGIN_ID");
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        return value;
     }

     /**
      * To check the exists of  Communication
      * @param PLUGIN_NAME
      * @return true if a communication key exists for the plugin
      */
     public boolean  isCommunicationKeyExists(String PLUGIN_NAME)
     {
        // Uses the same inner join as getCommunicationKey, so the result is true only if the
        // plugin exists in PluginIntegration and has at least one PluginAuthKey row.
        boolean isExists=false;
        try
        {
          SelectQuery sq = new SelectQueryImpl(new Table("PluginIntegration"));
          sq.addSelectColumn(new Column("PluginIntegration", "*"));
          sq.addSelectColumn(new Column("PluginAuthKey", "*"));
          Join j = new Join("PluginIntegration", "PluginAuthKey", new String[]{"PLUGIN_ID"}, new String[]{"PLUGIN_ID"}, Join.INNER_JOIN);
          sq.addJoin(j);
          Criteria criteria = new Criteria(new Column("PluginIntegration","PLUGIN_NAME"),PLUGIN_NAME,QueryConstants.EQUAL);
          sq.setCriteria(criteria);
          DataObject dObj = DataAccess.get(sq);
          if(! dObj.isEmpty())
          {
            isExists =true;
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        return isExists;
    }
    /**
      * To add security Key
      * @param PLUGIN_NAME
      * @return true if the key was added
     */
     public boolean  addCommunicationKey(String PLUGIN_NAME)
     {
       // Passing null makes the private overload generate a random key.
       return addCommunicationKey(PLUGIN_NAME,null);
     }

     private boolean  addCommunicationKey(String PLUGIN_NAME,String commKey)
     {
        // While the isDataPrePopulationStart system property is "true", nothing is written and
        // false is returned.
        if("true".equals(System.getProperty("isDataPrePopulationStart")))
        {
            return false;
        }
        boolean toRet = false;
        try
        {
          // Null or whitespace-only keys are replaced by a fresh random key.
          if(commKey==null || "".equals(commKey.trim()) ) {
               commKey=securityUtil.getSecureRandomKey();
          }
          // The plugin must already have a PluginIntegration row, because its ID links the new key
          // row.
          int pluginId=  getPluginId(PLUGIN_NAME);
          DataObject addDobj = DataAccess.constructDataObject();
          Row row = new Row("PluginAuthKey");
          row.set("PLUGIN_ID",Integer.valueOf(pluginId));
          // The key is stored encrypted with the plugin name, matching the decrypt call in
          // getCommunicationKey.
          String encryptedText= securityUtil.encrypt(PLUGIN_NAME,commKey);
          row.set("AUTH_KEY",encryptedText );
          addDobj.addRow(row);
          DataAccess.add(addDobj);
          toRet = true;
        }
        catch (DataAccessException dae)
        {
         dae.printStackTrace();
        }
        return toRet;
     }

   /**
    * Reads the decrypted EAR key for a module from EARKEY, or returns null when no row matches or
    * the query fails.
    */
   public  String getEarKey(String PLUGIN_NAME){
      java.sql.Connection con=null;
      java.sql.PreparedStatement ps=null;
      java.sql.ResultSet rs    =null;
      String earKey=null;
      try{
         // Typing the column as SCHAR lets the database adapter's SQL generator wrap it in the
         // database-specific decryption expression.
         ColumnDefinition cd =new ColumnDefinition();
         cd.setDataType("SCHAR");
         Column col  = new Column("EARKey", "KEY");
         col.setDefinition(cd);
         String value ;
         // KEY is a reserved word in SQL Server, so the column is bracketed there.
         if(StartupHandlerUtil.getInstance().isMssql()) {
            value = "EARkey.[KEY]";
         }
         else {
            value = "EARkey.KEY";
         }
         String query =RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getDBSpecificDecryptionString(col,value);
         query="SELECT "+query+" FROM EARKEY WHERE MODULENAME = ?";
         con   =RelationalAPI.getInstance().getConnection();
         ps    =con.prepareStatement(query);
         ps.setString(1,PLUGIN_NAME);
         rs=ps.executeQuery();
         if(rs.next()){
             earKey = rs.getString(1);
         }
      }catch(Exception e)
      {
          e.printStackTrace();
      }
      finally
      {
          try{
             if(rs!=null)
             {
                rs.close();
             }
             if(ps!=null)
             {
               ps.close();
             }
             if(con!=null)
             {
                 con.close();
              }
          }catch(Exception e){
              e.printStackTrace();
          }
      }
      return earKey;
   }

   
}
