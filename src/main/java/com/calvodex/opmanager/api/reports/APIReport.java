/*
 * Evaluates API-based conditions for dashboard widgets and keeps a static cache from association
 * id to condition text. The first instance calls init, which schedules APIReportCleaner and fills
 * the cache from APIREPORTCONDITION. createAssociationVsCondition writes a condition to the table
 * and the cache, falling back to an update when the insert fails. generateReportFromMap walks each
 * dashboard's widgetList and stores a "Y" or "N" result per widget by fetching its DATA_URL
 * through executeAndProcess.
 */
package com.calvodex.opmanager.api.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.ConcurrentHttpClient;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class APIReport {
    
    private static boolean isInitialised = false;
    private static ArrayList<HashMap<String,Object>> dashBoardList = null;
    private static Map<String,String> associationVsCondition = new HashMap<String,String>();
    private static Timer timer = null;
    
    /**
     * isInitialised is static, so only the first instance in the JVM starts the timer and loads
     * the cache.
     */
    public APIReport(){
        if(!isInitialised){
            init();
            isInitialised = true;
        }
    }
    
   public static void init(){
       timer = new Timer();
       TimerTask task = new APIReportCleaner();
       // First clean 60 seconds after start, then every 43200000 ms (12 hours).
       timer.scheduleAtFixedRate(task, new Date(System.currentTimeMillis()+60000), 43200000);
       populateAssociationVsCondition();
   }

   private static void populateAssociationVsCondition() {
       String getConditionQuery = "select * from APIREPORTCONDITION";
       ResultSet rs = null;
       try{
           rs = APIDBUtil.getInstance().getResultSet(getConditionQuery);
           while(rs.next()){
               // Keys are the association id as text, e.g. 42 becomes "42", matching how
               // createAssociationVsCondition keys the map.
               associationVsCondition.put(rs.getLong(1)+"",rs.getString(2));
           }
           
       }catch(Exception e){
           e.printStackTrace();
       }finally{
           APIDBUtil.getInstance().closeResultSet(rs);
       }             
}

public void createAssociationVsCondition(long association_id,String condition){
       try{
           DataObject dataObj = new WritableDataObject();
           Row row = new Row("APIREPORTCONDITION");
           row.set("ASSOCIATION_ID",association_id);
           row.set("CONDITION", condition);          
           dataObj.addRow(row);
           DataAccess.add(dataObj);
       }catch(Exception ex){
           // A failed insert, for example when the association already has a row, is retried as an
           // update. The cache below is updated in either case.
           updateAssociationVsCondition(association_id, condition);
           ex.printStackTrace();
       }
       associationVsCondition.put(association_id+"", condition);
}

public void updateAssociationVsCondition(long association_id,String condition){
       try{
           UpdateQuery updateQuery=new UpdateQueryImpl("APIREPORTCONDITION");
           updateQuery.setCriteria(new Criteria(Column.getColumn("APIREPORTCONDITION", "ASSOCIATION_ID"),association_id,QueryConstants.EQUAL));
           updateQuery.setUpdateColumn("CONDITION", condition);
           DataAccess.update(updateQuery);
       }catch(Exception ex){
            ex.printStackTrace();
       }
}

   private ArrayList<HashMap<String,Object>> getDashboardList() {
       return dashBoardList;
   }

   public ArrayList<HashMap<String,Object>> generateReportFromMap(){
       Long reportTime = System.currentTimeMillis();
       ArrayList<HashMap<String,Object>> dashList = getDashboardList();  
       for(Iterator<HashMap<String,Object>> iterator = dashList.iterator(); iterator.hasNext(); ) {
           HashMap<String,Object> dashList1 = iterator.next();
           ArrayList<HashMap<String,String>>  l =  (ArrayList<HashMap<String,String>>)dashList1.get("widgetList");
           // Each widget map is expected to carry DATA_URL and ASSOCIATION_ID strings. A widget
           // lacking either gets no RESULT entry.
           for(Iterator<HashMap<String,String>> iterator1=l.iterator();iterator1.hasNext();){
               HashMap<String,String> map = iterator1.next();
               String association_id = null;
               String url = null;
               for(Iterator<String> keys = map.keySet().iterator(); keys.hasNext(); ) {
                   String key = keys.next();
                   if(key.equals("DATA_URL")){
                       url = map.get(key);
                   }
                   if(key.equals("ASSOCIATION_ID")){
                       association_id = map.get("ASSOCIATION_ID");
                   }
                   // Checked on every key; once both values are known the request runs once and
                   // the key loop stops.
                   if(association_id!=null&&url!=null){
                       String result = executeAndProcess(url,association_id);
                       map.put("RESULT",result);
                       break;
                   }                   
               }               
           }
       }
       
       Long reportTime1 = System.currentTimeMillis();
       return dashList;
   }

    private String executeAndProcess(String url, String jsonKey) {
        String success = "Y";
        String theString = null;
        GetMethod method = null;      
        try {
            // The URL must already contain a query string because "&_=" is appended; the timestamp
            // makes each request URL distinct.
            method = new GetMethod(url.concat("&_="+System.currentTimeMillis()));
            int respCode = ConcurrentHttpClient.getHttpClient().executeMethod(method);
            // Only a 200 response can produce "N". Other codes and any exception, including a
            // missing jsonKey, leave the result "Y".
            if(respCode == 200) {
                StringWriter writer = new StringWriter();
                IOUtils.copy(method.getResponseBodyAsStream(), writer, "UTF-8");
                theString = writer.toString();
                JSONObject s = new JSONObject(theString);
                JSONObject childObj = s.getJSONObject(jsonKey);  // For validation convert it into JSONObject not a JSON Array
                // E.g. a body {"42":{}} with key "42" yields "N"; {"42":{"a":1}} yields "Y".
                if(childObj.length() == 0){
                    success = "N"; // API Condition not satisfied
                }
            }
        } catch (Exception e) {
            e.printStackTrace();          
        }finally {
            //Release the connection
             method.releaseConnection();
        } 
        
        return success;
   }

    public Map<Object, Object> getSnapshotReport() {
        return null;
    }

    public Map<Object, Object> getApiConditions() {
        Map<Object, Object> conditions = new HashMap<Object, Object>();
        ArrayList<String> s = new ArrayList<String>();
        String getConditionQuery = "select CONDITION from GLOBALAPICONDITIONS" ;
        ResultSet rs = null;
        try{
            rs = APIDBUtil.getInstance().getResultSet(getConditionQuery);
            while(rs.next()){
                s.add(rs.getString(1));
            }           
        }catch(Exception e){
            e.printStackTrace();
            // The finally block still runs after this return and adds the list to the same map, so
            // callers get "conditionList" even after a read failure.
            return conditions;
        }finally{
            APIDBUtil.getInstance().closeResultSet(rs);
            conditions.put("conditionList", s);
        }
        return conditions;
    }
}
