package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class APIDBUtil {
	private static APIDBUtil dbUtil=null;
	private static int max_no_dial_in_snapshot_page;
	
	List<String> defaultDashboardsfromDB = null;
	String pollStr = NmsUtil.getParameter("PING_USING_IPADDRESS");
	private static int psIDforExchangeVersion;
	private static int psIDforADAlarm;
	private static int psIDforExchangeAlarm;
	private static int psIDforExchangeAlarmPgsql;
	private static List metrackFeatureList = new ArrayList();
	
	public APIDBUtil() {
		initialize();      
	}
	
	/**
	 * Lazily created singleton. The dial limit is read once, after the first construction.
	 */
	public static synchronized APIDBUtil getInstance() {
		if(dbUtil==null) {
			dbUtil=new APIDBUtil();
			max_no_dial_in_snapshot_page=getMaxDialInSnapShot();  
		}
		return dbUtil;  
	}  

	/**
	 * Registers the statements and stores their ids in static fields. Each new instance registers
	 * them again and overwrites the ids. The PostgreSQL variant uses ILIKE so the alarm code
	 * prefix matches regardless of case.
	 */
	private void initialize()
	{
		String exchangeVersionQry = new String("Select EXCHANGE from OpManagerObject where NAME=?");
		psIDforExchangeVersion = NmsUtil.relapi.getPreparedStatementID(exchangeVersionQry);
		String activeDirectoryAlarmQry = new String("Select ID,CATEGORY,SEVERITY,PREVIOUSSEVERITY,ENTITY,CREATETIME,MODTIME,MMESSAGE,SOURCE,WHO,ALARMCODE,DISPLAYNAME,EVENTTYPE,POLLID from Alert WHERE SOURCE=? AND SEVERITY !=5 AND ALARMCODE LIKE 'AD_%'");
		psIDforADAlarm = NmsUtil.relapi.getPreparedStatementID(activeDirectoryAlarmQry);
		String exchangeAlarmQry = new String("Select ID,CATEGORY,SEVERITY,PREVIOUSSEVERITY,ENTITY,CREATETIME,MODTIME,MMESSAGE,SOURCE,WHO,ALARMCODE,DISPLAYNAME,EVENTTYPE,POLLID from Alert WHERE SOURCE=? AND SEVERITY !=5 AND ALARMCODE LIKE 'Exchange_%'");
		psIDforExchangeAlarm = NmsUtil.relapi.getPreparedStatementID(exchangeAlarmQry);
		String exchangeAlarmPgsqlQry = new String("Select ID,CATEGORY,SEVERITY,PREVIOUSSEVERITY,ENTITY,CREATETIME,MODTIME,MMESSAGE,SOURCE,WHO,ALARMCODE,DISPLAYNAME,EVENTTYPE,POLLID from Alert WHERE SOURCE=? AND SEVERITY !=5 AND ALARMCODE ILIKE 'Exchange_%'");
		psIDforExchangeAlarmPgsql = NmsUtil.relapi.getPreparedStatementID(exchangeAlarmPgsqlQry);
	}
	
	public List gettabdetails(String userid){ 
		DataObject dObj=new WritableDataObject();
		List toRet = new ArrayList();		
		String[] dtabIds={"defaultTabID"};
		String[] tabIds={"tabID"};
		SelectQuery selQ=new SelectQueryImpl(new Table("TabDetails"));
		try{
			selQ.addSelectColumn(new Column("TabDetails", "*"));
			selQ.addSelectColumn(new Column("Tab_RoleDetails", "*"));
			selQ.addSelectColumn(new Column("Tab_ProductDetails", "*"));
			selQ.addSelectColumn(new Column("Tab_UserDetails", "*"));
			// The user's tabs are matched on tabID, but role and product rows are joined on
			// defaultTabID. A user's copy of a default tab is therefore judged by the default
			// tab's rules.
			selQ.addJoin(new Join("TabDetails","Tab_RoleDetails",dtabIds,tabIds,Join.LEFT_JOIN));
			selQ.addJoin(new Join("TabDetails","Tab_ProductDetails",dtabIds,tabIds,Join.LEFT_JOIN));
			selQ.addJoin(new Join("TabDetails","Tab_UserDetails",tabIds,tabIds,Join.LEFT_JOIN));
			Criteria criteria = new Criteria(new Column("Tab_UserDetails", "USERID"),
		               userid, QueryConstants.EQUAL);
			selQ.setCriteria(criteria);
			dObj=DataAccess.get(selQ);
			if(!dObj.isEmpty()){
				toRet=getAllTabs(dObj,userid);
			}
			else{
				HashMap toretms=new HashMap();
				DataObject dataObj=new WritableDataObject();
				SelectQuery selectQ=new SelectQueryImpl(new Table("TabDetails"));
				selectQ.addSelectColumn(new Column("TabDetails", "*"));
				selectQ.addSelectColumn(new Column("Tab_RoleDetails", "*"));
				selectQ.addSelectColumn(new Column("Tab_ProductDetails", "*"));
				selectQ.addJoin(new Join("TabDetails","Tab_RoleDetails",tabIds,tabIds,Join.INNER_JOIN));
				selectQ.addJoin(new Join("TabDetails","Tab_ProductDetails",tabIds,tabIds,Join.INNER_JOIN));
				dataObj=(DataAccess.get(selectQ));
				if(dataObj!=null){
					toRet=getAllTabs(dataObj,userid);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Any failure is printed and an empty or partial list is returned. Nothing is thrown to
		// the caller.
		return toRet;
	}
	
	
	
	private List getAllTabs(DataObject dataObj,String userid){
		Map tempList=new HashMap();
		Map allSubtabs=new HashMap();
		List toRet=new ArrayList();
		ResultSet rs=null;
		String pquery="select * from productdetails where product_id=?";
		int prepareStmtForPID=NmsUtil.relapi.getPreparedStatementID(pquery);
		PreparedStatementWrapper ps=NmsUtil.relapi.fetchPreparedStatement(prepareStmtForPID);
		PreparedStatement preparedStmtPID=ps.getPreparedStatement();
		String uquery="select * from aaaauthorizedrole where account_id=?";
		int prepareStmtForID=NmsUtil.relapi.getPreparedStatementID(uquery);
		PreparedStatementWrapper ps1=NmsUtil.relapi.fetchPreparedStatement(prepareStmtForID);
		PreparedStatement preparedStmt=ps1.getPreparedStatement();
		try{
			// A non-numeric userid throws here. The catch below then returns whatever was
			// collected, which is normally an empty list.
			preparedStmt.setLong(1,Long.parseLong(userid));
			Iterator iter=dataObj.getRows("TabDetails");
			while(iter.hasNext()){
				Row r=(Row)iter.next();
				String tabID=String.valueOf(r.get("tabID"));
				String parentTabID=String.valueOf(r.get("parentTabID"));
				String displayName=String.valueOf(r.get("displayName"));
				String link=String.valueOf(r.get("tab_link"));
				String linktype=String.valueOf(r.get("linktype"));
				String position=String.valueOf(r.get("tab_position"));
				String isVisible=String.valueOf(r.get("isVisible"));
				String defaultTabID=String.valueOf(r.get("defaultTabID"));
				String tabIdentifier=String.valueOf(r.get("tabIdentifier"));
				boolean visibilityCheck=Boolean.parseBoolean(isVisible);
				boolean roleCheck=false;
				boolean productAndcontextCheck=false;
				
				// A defaultTabID of "-1" marks a user-created tab. It skips the role and product
				// checks and is shown only if its stored isVisible is true. Every other tab counts
				// as visible here, and its stored isVisible is not consulted.
				if (defaultTabID.equalsIgnoreCase("-1")) 
				{
					roleCheck=true;
					productAndcontextCheck=true;
				}
				else{
					visibilityCheck=true;
				}
				Iterator r1 = dataObj.getRows("Tab_RoleDetails",r);
				List role_list=new ArrayList();
				if(!roleCheck){
					while(r1.hasNext()){
						Row  x=(Row)r1.next();
						int roleid=Integer.parseInt(String.valueOf(x.get("role_id")));
						role_list.add(roleid);
					}
					roleCheck=getRoleCheck(role_list,defaultTabID,preparedStmt);
				}
				
				Iterator r2 = dataObj.getRows("Tab_ProductDetails",r);	
				List productAndcontext_list=new ArrayList();
				// Product and context are checked only after the role check passes. The first
				// matching product row is enough. When productdetails has no row for the id,
				// product stays null.
				if(roleCheck&&!productAndcontextCheck){
					while(r2.hasNext()){
						Row x1=(Row)r2.next();
						String  product=null;
						String productid=String.valueOf(x1.get("product_id"));
						preparedStmtPID.setInt(1,Integer.parseInt(productid));
						rs=getResultSet(preparedStmtPID);
						if(rs.next())
						{
							product=rs.getString("PRODUCT_NAME");
						}
						String context=String.valueOf(x1.get("tab_Context"));
						productAndcontextCheck=getProductAndContextcheck(product,context);
						if(productAndcontextCheck)
							break;			
					}
				}
				if(visibilityCheck&&roleCheck&&productAndcontextCheck){
					// String.valueOf turns a null column into the text "null", so that text is
					// tested as well as null and empty.
					if((parentTabID!=null) && !(parentTabID.isEmpty())&&!(parentTabID.equalsIgnoreCase("null"))){
						// The parent already arrived as a top-level tab, so the subtab goes
						// straight into the parent's "subtabs" map, keyed by tabIdentifier. A
						// second subtab with the same identifier replaces the first.
						if(tempList.get(parentTabID)!=null){
							Map toaddsubtabs=(Map) tempList.get(parentTabID);
							Map subtabs=(Map) toaddsubtabs.get("subtabs");
							tempList.remove(parentTabID);
							Map tabs=new HashMap();
							tabs=setTabDetails(tabID,parentTabID,displayName,link,linktype,position,isVisible,defaultTabID,tabIdentifier);
							subtabs.put(tabIdentifier,tabs);
							toaddsubtabs.put("subtabs", subtabs);
							tempList.put(parentTabID,toaddsubtabs);
						}
						else if(allSubtabs.get(parentTabID)!=null){
							Map tabs=(Map) allSubtabs.get(parentTabID);
							allSubtabs.remove(parentTabID);
							Map subtab=new HashMap();
							subtab=setTabDetails(tabID,parentTabID,displayName,link,linktype,position,isVisible,defaultTabID,tabIdentifier);
							tabs.put(tabIdentifier,subtab);				
							allSubtabs.put(parentTabID,tabs);
						}
						else{
							Map tabs=new HashMap();
							Map subtab=new HashMap();
							subtab=setTabDetails(tabID,parentTabID,displayName,link,linktype,position,isVisible,defaultTabID,tabIdentifier);
							tabs.put(tabIdentifier,subtab);
							allSubtabs.put(parentTabID,tabs);
						}
					}
					else{
						// A top-level tab adopts any subtabs parked earlier under its tabID.
						if(allSubtabs.get(tabID)!=null){
							Map subtabs=new HashMap();
							subtabs=(Map) allSubtabs.get(tabID);
							Map tabs=new HashMap();
							tabs=setTabDetails(tabID,parentTabID,displayName,link,linktype,position,isVisible,defaultTabID,tabIdentifier);
							tabs.put("subtabs", subtabs);
							tempList.put(tabID,tabs);
						}
						else{
							Map tabs=new HashMap();
							Map subtabs=new HashMap();
							tabs=setTabDetails(tabID,parentTabID,displayName,link,linktype,position,isVisible,defaultTabID,tabIdentifier);
							tabs.put("subtabs", subtabs);
							tempList.put(tabID,tabs);
						}
					}
					// This is only non-null for top-level tabs, so subtab rows never enter toRet
					// directly.
					if(tempList.get(tabID)!=null){
						toRet.add(tempList.get(tabID));
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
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
	         catch (Exception ee)
	         {
	             ee.printStackTrace();
	         }
	     }
		return toRet;
	}
	
	/**
	 * Every value is stored as a string, including "null" for missing columns. Only displayName
	 * goes through NmsUtil.GetString.
	 */
	private Map setTabDetails(String tabID,String parentTabID,String displayName,String link,String linktype,String position,String isVisible,String defaultTabID,String tabIdentifier)
	{ 
		Map tabs=new HashMap();
		tabs.put("tabID", tabID);
		tabs.put("displayName", NmsUtil.GetString(displayName));
		tabs.put("parentTabID", parentTabID);
		tabs.put("tab_link", link);
		tabs.put("linktype", linktype);
		tabs.put("tab_position", position);
		tabs.put("isVisible", isVisible);
		tabs.put("defaultTabID", defaultTabID);
		tabs.put("tabIdentifier", tabIdentifier);
		return tabs;  
	}

 /**
  * Calls removeTabDetails for every tab id linked to this user in tab_userdetails.
  */
 public void restoreTabs(String userid){
	 	String query="select * from tab_userdetails where userid=?";
	 	int prepareStmtForUID=NmsUtil.relapi.getPreparedStatementID(query);
		PreparedStatementWrapper ps=NmsUtil.relapi.fetchPreparedStatement(prepareStmtForUID);
		PreparedStatement preparedStmtUID=ps.getPreparedStatement();
		ResultSet rs=null;
		try{
			preparedStmtUID.setLong(1,Long.parseLong(userid));
			rs=getResultSet(preparedStmtUID);
			while(rs.next()){
				String tabid=rs.getString("tabID");
				removeTabDetails(tabid);
			}
		}
		catch(Exception e){
			e.printStackTrace();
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
		       catch (Exception ee)
		       {
		           ee.printStackTrace();
		       }
		   }
	 }

 /**
  * Applies client edits to a user who already owns tab rows. Entries with a tabID must belong to
  * the user, otherwise they are skipped. Entries without one are created as new tabs with
  * defaultTabID "-1". Any exception stops the remaining entries, and changes already made stay in
  * place.
  */
 private void addtabDetails(String userid,JSONArray tabdetails,PreparedStatement preparedStmt){
	    try{
	    	for(int i=0; i<tabdetails.length(); i++)
	    	{
	    		JSONObject objects= tabdetails.getJSONObject(i);
	    		// isVisible must arrive as a JSON string. Both "true" and the single-letter "t"
	    		// count as visible.
	    		String isVisible=(String) objects.get("isVisible");
	    		if(objects.has("tabID")){
	    			String id=(String) objects.get("tabID");
	    			if(!isUserTab(userid,id)){
	    				continue;
	    			}
	    			String defaultid=(String) objects.get("defaultTabID");
	    			if(isVisible.equalsIgnoreCase("true")||isVisible.equalsIgnoreCase("t")){ 
	    				// A visible tab whose defaultTabID is "0" is left unedited, and so are its
	    				// subtabs.
	    				if(!defaultid.equalsIgnoreCase("0")){
	    					int tabid = Integer.valueOf(id);
	    					editTabdetails(tabid,objects,preparedStmt);
	    					if(objects.has("subtabs")){
	    					JSONObject subtabDetails=(JSONObject) objects.get("subtabs");
	    					if(subtabDetails.length()>0){
	    						Iterator itr=subtabDetails.keys();
	    						while(itr.hasNext()){
	    							JSONObject subTabobjects =subtabDetails.getJSONObject((String) itr.next());
	    							String svis=(String) subTabobjects.get("isVisible");
	    							if(subTabobjects.has("tabID")){
	    								if(!isUserTab(userid,(String) subTabobjects.get("tabID"))){
	    									continue;
	    								}
	    								String sdefaultid=(String) subTabobjects.get("defaultTabID");
	    	    						if((svis.equalsIgnoreCase("true")||svis.equalsIgnoreCase("t"))){
	    	    							if(!sdefaultid.equalsIgnoreCase("0")){
	    	    								int subTabId = Integer.valueOf((String) subTabobjects.get("tabID"));
	    	    								editTabdetails(subTabId,subTabobjects,preparedStmt);
	    	    							}
	    	    						}
	    	    						else{
	    	    							if(sdefaultid.equalsIgnoreCase("-1")||sdefaultid.trim().equals("-1")){
	    	    								removeTabDetails((String) subTabobjects.get("tabID"));
	    	    							}
	    	    							else{
	    	    								hideDefaultTab((String) subTabobjects.get("tabID"));
	    	    							}
	    	    						}
	    							}
	    							else{
	    								   // A subtab without a tabID is new and is created under
	    								   // the parent's tabID.
	    								   String defaultTabID="-1";
	    								   setNewSubTabdetails(userid, tabid, defaultTabID,(String) subTabobjects.get("tabIdentifier"),subTabobjects);
	    							}
	    						}
	    					}
	    				 }
	    				}
	    			}
	    			else{
	    				// When hidden, a user-created tab is removed, while a copy of a default
	    				// tab only has its isVisible set to false.
	    				if(defaultid.equalsIgnoreCase("-1")||defaultid.trim().equals("-1")){
	    					removeTabDetails(id);
	    				}
	    				else{
	    					hideDefaultTab(id);
	    				}
	    			}
	    		}
	    		else{
	    			String defaultTabID="-1";
	    			JSONObject subtabs=new JSONObject();
	    			if(objects.has("subtabs")){
	    				subtabs=objects.getJSONObject("subtabs");
	    			}
	    			setNewTabdetails(userid, (String) objects.get("displayName"), (String) objects.get("tab_link"), (String) objects.get("linktype"), subtabs, (String) objects.get("tab_position"), defaultTabID,(String) objects.get("tabIdentifier"),isVisible);
	    		}
	    	}
	    }
	    catch(Exception e){
	    	e.printStackTrace();
	    }	  
	}
 
 /**
  * Returns false on any error, including a non-numeric tabid, so such entries are skipped rather
  * than edited.
  */
 private boolean isUserTab(String userid,String tabid)
 {
		try
		{
			SelectQuery selQ=new SelectQueryImpl(new Table("Tab_UserDetails"));
			selQ.addSelectColumn(new Column("Tab_UserDetails", "*"));
			Criteria criteria = new Criteria(new Column("Tab_UserDetails","tabID"), Integer.valueOf(Integer.parseInt(tabid)), QueryConstants.EQUAL)
				.and(new Column("Tab_UserDetails", "USERID"),userid,QueryConstants.EQUAL);
			selQ.setCriteria(criteria);
			DataObject dObj=DataAccess.get(selQ);
			return dObj!=null && !dObj.isEmpty();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
 }
 
 private void hideDefaultTab(String id)
 {
		try
		{
		UpdateQuery hideQ = new UpdateQueryImpl("tabdetails");
		hideQ.setUpdateColumn("isVisible","false");
		Criteria updateCriteria = new Criteria(new Column("tabdetails","tabID"), Integer.valueOf(Integer.parseInt(id)), QueryConstants.EQUAL);
		hideQ.setCriteria(updateCriteria);
		DataAccess.update(hideQ);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
 
 /**
  * With no tab_userdetails rows yet, the default tabs are copied for the user first. The incoming
  * tabIDs are then treated as default tab ids and mapped to the user's copies.
  */
 public void updateTabdetails(String userid,JSONArray tabdetails){	
	 	String userQuery="select * from tab_userdetails where userid=?";
	 	int prepareStmtForUID=NmsUtil.relapi.getPreparedStatementID(userQuery);
		PreparedStatementWrapper ps=NmsUtil.relapi.fetchPreparedStatement(prepareStmtForUID);
		PreparedStatement preparedStmtUID=ps.getPreparedStatement();
		String query="Select * from Tabdetails where Tabid=?";
		int prepareStmtForID=NmsUtil.relapi.getPreparedStatementID(query);
		PreparedStatementWrapper ps1=NmsUtil.relapi.fetchPreparedStatement(prepareStmtForID);
		PreparedStatement preparedStmt=ps1.getPreparedStatement();
		ResultSet rs=null;
		try{
			preparedStmtUID.setLong(1,Long.parseLong(userid));
			rs=getResultSet(preparedStmtUID);
			if(rs.next()){
				addtabDetails(userid, tabdetails,preparedStmt);
			}
			else{
				setDefaultTabCopy(userid);
				for(int i=0; i<tabdetails.length(); i++){	
					JSONObject objects= tabdetails.getJSONObject(i);
					String isVisible=(String) objects.get("isVisible");
					if(objects.has("tabID")){
						String tabID=String.valueOf(objects.get("tabID"));
						DataObject dObj=getSelectQuery(tabID,userid);
						Iterator iter=dObj.getRows("TabDetails");
						// id stays 0 when no copy matches the given default tab. New subtabs below
						// are then created under parent 0.
						int id=0;
						if(iter.hasNext()){
							Row r=(Row) iter.next();
							String tabid=String.valueOf(r.get("tabID"));
							id=Integer.parseInt(tabid);
							editTabdetails(id,objects,preparedStmt);
						}
						if(objects.has("subtabs")){
						JSONObject subtabDetails=(JSONObject) objects.get("subtabs");
						if(subtabDetails.length()>0){
							Iterator itr=subtabDetails.keys();
							while(itr.hasNext()){
								JSONObject subTabobjects =subtabDetails.getJSONObject((String) itr.next());
								if(subTabobjects.has("tabID")){
									String stabID=String.valueOf(subTabobjects.get("tabID"));
									DataObject sdObj=getSelectQuery(stabID,userid);
									Iterator subTabiter=sdObj.getRows("TabDetails");
									while(subTabiter.hasNext()){
										Row r1=(Row) subTabiter.next();
										int sid=Integer.parseInt(String.valueOf(r1.get("tabID")));
										editTabdetails(sid,subTabobjects,preparedStmt);
									}
								}
								else{
									   String defaultsubTabID="-1";
									   setNewSubTabdetails(userid, id, defaultsubTabID,(String) subTabobjects.get("tabIdentifier"),subTabobjects);
								}	
							}
						}
					  }
					}
					else{
						String defaultTabID="-1";
						JSONObject subtabs=new JSONObject();
						if(objects.has("subtabs")){
							subtabs=objects.getJSONObject("subtabs");
						}
						setNewTabdetails(userid, (String) objects.get("displayName"), (String) objects.get("tab_link"), (String) objects.get("linktype"), subtabs, (String) objects.get("tab_position"), defaultTabID,(String) objects.get("tabIdentifier"),isVisible);
						}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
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
		       catch (Exception ee)
		       {
		           ee.printStackTrace();
		       }
		   }
	}
 
 /**
  * Finds the user's copy of a default tab: the TabDetails row whose defaultTabID equals tabid and
  * that is linked to userid. On error it returns an empty data object, so callers see no rows.
  */
 private DataObject getSelectQuery(String tabid,String userid){
	 String[] tabIds={"tabID"};
	 DataObject dObj=new WritableDataObject();
	 try{
		 SelectQuery selQ=new SelectQueryImpl(new Table("TabDetails"));
			selQ.addSelectColumn(new Column("TabDetails", "*"));
			selQ.addSelectColumn(new Column("Tab_UserDetails", "*"));
			selQ.addJoin(new Join("TabDetails","Tab_UserDetails",tabIds,tabIds,Join.INNER_JOIN));
			Criteria criteria = new Criteria(new Column("TabDetails", "defaultTabID"),tabid,QueryConstants.EQUAL)
		     .and(new Column("Tab_UserDetails", "USERID"),userid,QueryConstants.EQUAL);
			selQ.setCriteria(criteria);
			dObj=DataAccess.get(selQ);
	 }
	 catch(Exception e){
		 e.printStackTrace();
	 }
	 return dObj;
 }
}
