/*
 * Reads and writes per-user tab layouts stored in the TabItems, TABITEMSLEVEL and
 * TabUserDefinition tables. Each user maps through TabUserDefinition to a tab definition ID, and
 * TABITEMSLEVEL places TabItems rows in that definition by level, position and parent. getTabProps
 * builds a SQL query filtered by user role and server role, and getProps turns the resulting rows
 * into a position-ordered map of top tabs and their subtabs. When a layout is edited,
 * convertXmltoDoValues calls processTabType, which adds or replaces TabItems rows, and then
 * updateEditedValues, which adds the level row; all of these changes go into a DataObject the
 * caller supplies. Most methods print exceptions and return an empty or null result instead of
 * throwing.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.w3c.dom.Element;

public class TabUtil {
	private static TabUtil tu = null;
    /**
     * Tab names whose subtab rows getProps drops. The list is filled only in getInstance, so
     * getInstance must have run before getProps is called.
     */
    private static List virtualSubTabsList;
	
	/**
	 * Synchronized so that two first callers cannot both create the instance and the skip list.
	 */
	public static synchronized TabUtil getInstance(){
		if(tu == null){
    	tu = new TabUtil();
		virtualSubTabsList = new ArrayList(6);
		virtualSubTabsList.add("webclient.vimonitor.home.topVMs");
		virtualSubTabsList.add("webclient.vimonitor.home.topVHosts");
		virtualSubTabsList.add("webclient.vimonitor.common.home.overview.Alarms");
		virtualSubTabsList.add("webclient.vmware.add.host");
		virtualSubTabsList.add("webclient.hyperv.add.heading");
		}
		return tu;
	}
	
	public TreeMap getTabProps(String username,String domainName,long userId)
	{
			// The returned role string picks the filter: Admin sees every item, CustomAdmin and
			// CustomReadOnly see only items with CUSTOMER='1', and anyone else sees only items
			// with OPERATOR='1'.
			String usertype=OpmCommonUtil.getInstance().isAdminUser(username, domainName);
			String query=null;
			TreeMap map = new TreeMap();
			String dbType =  PureServerUtils.getDatabaseName();
			// The context fragment carries its own leading and trailing spaces because it is
			// concatenated directly between the AND keywords.
			String context = getContext(dbType);
			// The subquery skips the system user's row and must yield a single definition ID. A
			// level 1 item is stored as its own parent, so ordering by PARENTID, LEVEL, POSITION
			// puts each top tab directly before its subtabs, and getProps relies on that order.
			if (usertype.equals("Admin"))
				query = "select NAME,URL,NEWWINDOW,ISMENU,POSITION,LEVEL,ID,DEFAULTVALUE from TabItems, TABITEMSLEVEL where ITEMID"
			        + "=ID AND" +context+" AND TABDEFINITIONID=(select TABDEFINITIONID from "
			        + "TabUserDefinition where USERID='"+userId+"' and USERNAME != 'system') order by PARENTID,LEVEL,POSITION";
			
			else if(usertype.equals("CustomAdmin") || usertype.equals("CustomReadOnly"))
				query = "select NAME,URL,NEWWINDOW,ISMENU,POSITION,LEVEL,ID,DEFAULTVALUE from TabItems, TABITEMSLEVEL where ITEMID"
						+ "=ID and CUSTOMER='1' AND" +context+" AND TABDEFINITIONID=(select TABDEFINITIONID from "
						+ "TabUserDefinition where USERID='"+userId+"' and USERNAME != 'system') order by PARENTID,LEVEL,POSITION";
			
			else
				query = "select NAME,URL,NEWWINDOW,ISMENU,POSITION,LEVEL,ID,DEFAULTVALUE from TabItems, TABITEMSLEVEL where ITEMID"
						+ "=ID and OPERATOR='1' AND" +context+" AND TABDEFINITIONID=(select TABDEFINITIONID from "
						+ "TabUserDefinition where USERID='"+userId+"' and USERNAME != 'system') order by PARENTID,LEVEL,POSITION";
			
		
				map = getProps(query,userId, dbType);				 
					
		return map;
	}
		
	/* Builds a map of tab position to the tab's details and its subtabs
	 * */
	 
	public TreeMap getProps(String query,long userId, String dbType)
			{
				ResultSet  rs = null;
				PreparedStatement ps = null;
				LinkedHashMap tabmap = new LinkedHashMap();
				try
				{
					NmsUtil.relapi.getConnectionPool();
					Connection con=null;
					con = ConnectionPool.getInstance().getConnection();
					ps = con.prepareStatement(query);
					rs = ps.executeQuery();
					String tabname = null;
					// Starting values, used only if the first row is not a level 1 row.
					String id="1",URL=null;
					int newwindow=0,defaulttab=1;
					Vector v = new Vector();
					TreeMap posmap = new TreeMap();
					int position=0;
					boolean include;
					// Each level 1 row (column 6 is LEVEL) opens a new tab, and the rows that
					// follow it become that tab's subtabs.
					while(rs.next()){
						include = true;
						LinkedHashMap innmap = new LinkedHashMap();
						LinkedHashMap map = new LinkedHashMap();
						if(rs.getInt(6) == 1){
							position = rs.getInt(5);
							tabname = rs.getString(1);
							id = rs.getString(7);
							URL = rs.getString(2);
						    newwindow = rs.getInt(3);
						    // PostgreSQL returns DEFAULTVALUE as a boolean, so it is mapped to 1
						    // or 0; other databases return it as an integer.
						    defaulttab = "postgresql".equalsIgnoreCase(dbType)?(rs.getBoolean(8)?1:0):rs.getInt(8);
						    
						    // A tab with no URL of its own takes the URL and window type of its
						    // subtab at level 2, position 1, if one exists.
						    if(URL==null || URL.equals("")){
							    Properties prop = getSubTabdetails(id,userId);
								if(prop.getProperty("url")!=null)
							     URL = prop.getProperty("url").toString();
								
								 if(prop.getProperty("newWind")!=null)
									 newwindow = Integer.parseInt(prop.getProperty("newWind"));
								 }
							// A fresh map, vector and tabmap are created for each tab, so the
							// subtab rows that follow are added to this tab and not to the
							// previous one.
							map = new LinkedHashMap(); 
							v = new Vector();
							map.put(URL, v);
						    tabmap = new LinkedHashMap();    
						}
						else{
							String chkTabName = rs.getString(1);
							// Subtabs named in virtualSubTabsList are left out, and include
							// becomes false so that the tab entry is not written for those rows.
							if(!virtualSubTabsList.contains(chkTabName)){
								innmap.put("Name", NmsUtil.GetString(chkTabName));
								innmap.put("URL",rs.getString(2));
								innmap.put("NEWWINDOW", rs.getString(3));
								// ISMENU is mapped from boolean to 1 or 0 on PostgreSQL, the same
								// way DEFAULTVALUE is above.
								innmap.put("ISMENU", ("postgresql".equalsIgnoreCase(dbType)?(rs.getBoolean(4)?1:0):rs.getString(4)));
								innmap.put("POSITION",rs.getString(5));
								innmap.put("ID",rs.getString(7));
								innmap.put("DEFAULTVALUE",rs.getString(8));
								v.add(innmap);
								// URL here is still the parent tab's URL from the level 1 branch,
								// so the shared vector stays filed under that key.
								map .put(URL, v);
							}else{
								include = false;
							}								
						}
						// The same tabmap object is put under its position on every included row,
						// so posmap ends with one entry per top-tab position. If two tabs have the
						// same POSITION, only the later one is kept.
						if(include){
							tabmap.put("ID",id);
							tabmap.put("NEWWINDOW",newwindow);
							tabmap.put("DEFAULTVALUE",defaulttab);
							tabmap.put("tabname", NmsUtil.GetString(tabname));
							tabmap.put("tabvalues",map);
							posmap.put(position, tabmap);
						}
					} 				
					return posmap;
				}
				catch(Exception ee)
				{
					ee.printStackTrace();
					// Failure is signalled with null, not an empty map.
					return null;
				}
				finally{
					try{
						if(rs!=null)
							rs.close();
					}
					catch(Exception e){}
					try{
						if(ps!=null)
							ps.close();
					}
					catch(Exception e){}
				}
			}

	/**
	 * Picks which decimal digit of CONTEXT must be 1 for the current server role: the ones digit
	 * for role 0 and for any unknown role, the hundreds digit for role 1, and the tens digit for
	 * role 2. For CONTEXT 1101, role 0 gives 1101 % 10 = 1 and role 1 gives 101 / 100 = 1, so both
	 * match, but role 2 gives 1 / 10 = 0, so it does not. MySQL needs div because its / operator
	 * returns a decimal.
	 */
	public String getContext(String dbType) {
		String context = null;
		switch (NmsUtil.getServerRole()) {
		case 0:
			context = " CONTEXT % 10 = 1 ";
			break;
		case 1:
			if (dbType.equals("MYSQL"))
				context = " CONTEXT % 1000 div 100 = 1 ";
			else
				context = " CONTEXT % 1000 / 100 = 1 ";
			break;
		case 2:
			if (dbType.equals("MYSQL"))
				context = " CONTEXT % 100 div 10 = 1 ";
			else
				context = " CONTEXT % 100 / 10 = 1 ";
			break;
		default:
			context = " CONTEXT % 10 = 1 ";
			break;
		}

		return context;
	}

	/**
	 * Turns one XML tab element into DataObject rows and returns the item ID to use, which is
	 * either the existing ID or a newly added one. A level 1 item is stored as its own parent,
	 * which getdefaultTabID relies on. If an exception occurs, parentID is returned instead.
	 */
	public Object convertXmltoDoValues(DataObject dobj, Element rootNode,
			Object parentID, String level, String tabdefID) {
		try {
			Object tabID = rootNode.getAttribute("id");
			String position = rootNode.getAttribute("position");
			// tabname and url are URL-decoded here and decoded again inside processTabType.
			String tabname = URLDecoder.decode(
					rootNode.getAttribute("tabname"), "UTF-8");
			String tabtype = rootNode.getAttribute("tabtype");
			String defaultvalue = rootNode.getAttribute("default");
			String url = URLDecoder.decode(rootNode.getAttribute("url"),
					"UTF-8");
			String newWindow = rootNode.getAttribute("urltype");
			String edited = rootNode.getAttribute("edited");
			tabID = processTabType(dobj, tabtype, edited, newWindow, tabname,
					tabID, url, defaultvalue);
			if (level.equals("1")) {
				updateEditedValues(dobj, tabID, tabID, position, level,
						tabdefID);
			} else {
				updateEditedValues(dobj, tabID, parentID, position, level,
						tabdefID);
			}
			return tabID;
		} catch (Exception e) {
			e.printStackTrace();
			return parentID;
		}

	}

	/**
	 * Adds a TabItems row and returns its ID. Before the DataObject is saved, this ID may be a
	 * UniqueValueHolder, and updateEditedValues accepts either form. CONTEXT 1111 has a 1 in the
	 * ones, tens and hundreds digits, so getContext lets the item through for every server role.
	 */
	public Object addTabdetailstoDO(DataObject dobj, String name, String url,
			String newWindow1, String defaultvalue) {
		try {
			Row dtRow = new Row("TabItems");
			dtRow.set("NAME", name);
			dtRow.set("URL", url);
			// A non-numeric window type throws here, so null is returned and no row is added.
			dtRow.set("NEWWINDOW", new Integer(newWindow1));
			dtRow.set("CONTEXT", Integer.valueOf(1111));
			// DEFAULTVALUE is true only for the string "0", and processTabType always passes "0"
			// for new tabs.
			dtRow.set("DEFAULTVALUE", "0".equals(defaultvalue) ? true : false);
			dobj.addRow(dtRow);
			Object id = dtRow.get("ID");
			return id;
		} catch (Exception ee) {
			ee.printStackTrace();
			return null;
		}
	}

	/**
	 * Points the user's TabUserDefinition row at tabdefID and saves the change immediately. Any
	 * failure is only printed.
	 */
	public void UpdateEditedTab(long userId, String tabdefID) {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TabUserDefinition"));
			sq.addSelectColumn(new Column("TabUserDefinition", "*"));
			Criteria selCrit = new Criteria(new Column("TabUserDefinition",
					"USERID"), userId, QueryConstants.EQUAL);
			sq.setCriteria(selCrit);
			DataObject dobj = DataAccess.get(sq);
			Row dtRow = dobj.getRow("TabUserDefinition");
			dtRow.set("TABDEFINITIONID", new Long(tabdefID));
			dobj.updateRow(dtRow);
			DataAccess.update(dobj);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Loads the TabItems row with this ID into its own DataObject, marks it deleted, and merges
	 * that into dobj so the delete is saved along with dobj's other changes. Only id is used for
	 * the lookup.
	 */
	public void deleteTabValues(DataObject dobj, Object id, String tabname,
			String url, String newWindow, String defaultvalue) {
		try {
			Criteria updCrit = new Criteria(
					new Column("TabItems", "ID"), id,
					QueryConstants.EQUAL);
			DataObject dobj1 = DataAccess.get("TabItems", updCrit);
			Row dtRow = dobj1.getRow("TabItems");
			if (dtRow != null) {
				dobj1.deleteRow(dtRow);
				dobj.merge(dobj1);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Adds the TABITEMSLEVEL row that places an item in a definition. A UniqueValueHolder ID is
	 * stored as is; any other ID must have a toString that parses as a long. position and level
	 * must be numeric, otherwise the exception is printed and no row is added.
	 */
	public void updateEditedValues(DataObject dobj, Object id,
			Object parentid, String position, String level, String tabdefID) {
		try {
			Row dtRow = new Row("TABITEMSLEVEL");
			if (id instanceof UniqueValueHolder)
				dtRow.set("ITEMID", id);
			else
				dtRow.set("ITEMID", new Long(id.toString()));

			if (parentid instanceof UniqueValueHolder)
				dtRow.set("PARENTID", parentid);
			else
				dtRow.set("PARENTID", new Long(parentid.toString()));

			dtRow.set("POSITION", new Integer(position));
			dtRow.set("LEVEL", new Integer(level));
			dtRow.set("TABDEFINITIONID", new Long(tabdefID));
			dobj.addRow(dtRow);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * A "new" tab gets a TabItems row unless its urltype is "undefined". An edited tab gets a new
	 * row, and its old row is deleted first only when defaultvalue is "0". In every other case,
	 * including an exception, id is returned unchanged.
	 */
	public Object processTabType(DataObject dobj, String tabtype, String edited,String newWindow,
			String tabname,Object id,String url, String defaultvalue) {
		try {
			if (tabtype.equals("new")) {
				if(newWindow.equals("undefined")){
					return id;
				}
				else {
					// Running checkIllegalChar and then decode turns percent escapes into
					// characters but keeps a literal plus sign: for a+b%20c, checkIllegalChar
					// gives a%2Bb%20c, and decode then gives a+b c.
					id = addTabdetailstoDO(dobj, URLDecoder.decode(checkIllegalChar(tabname), "UTF-8"),
							getAbsoluteUrl(URLDecoder.decode(checkIllegalChar(url), "UTF-8"), newWindow), newWindow, "0");
				}
			} else if (edited.equals("yes")) {
				if(newWindow.equals("undefined")){
					return id;
				}
				if (defaultvalue.equals("0")) {
					deleteTabValues(dobj,id ,URLDecoder.decode(checkIllegalChar(tabname), "UTF-8"),getAbsoluteUrl(URLDecoder.decode(checkIllegalChar(url), "UTF-8"), newWindow),newWindow,defaultvalue);
				}
				id = addTabdetailstoDO(dobj, URLDecoder.decode(checkIllegalChar(tabname), "UTF-8"),getAbsoluteUrl(URLDecoder.decode(checkIllegalChar(url), "UTF-8"), newWindow), newWindow,	defaultvalue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id;
	}

	public  String getAbsoluteUrl(String url,String newWindow) throws MalformedURLException {

		if (url == null || url.equals("") || url.startsWith("/")) {

			return url;
		}
		if(newWindow.equals("3")){
			return url;
		}
		try {
			URL urlobj = new URL(url);
			return urlobj.toString();
		} catch (MalformedURLException ee) {
			url = "http://" + url;
			if (url.charAt(url.length() - 1) == '/') {
				url = url.substring(0, (url.length() - 1));
			}
			return url;
		}
	}

	public Properties getTabdefProp(long userId){
		return getTabdefProp(userId, null);
		}
	
	/**
	 * When sysUser is "system", the row is found by USERNAME and userId is ignored; otherwise it
	 * is found by USERID. defID and tabID are set only when a row exists, so the result is an
	 * empty Properties when there is no row or an error occurs.
	 */
	public Properties getTabdefProp(long userId,String sysUser) {
		Properties prop = new Properties();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TabUserDefinition"));
			sq.addSelectColumn(new Column("TabUserDefinition", "*"));
            Criteria selCrit=null;
		    if(("system").equals(sysUser))
			{
			    selCrit = new Criteria(new Column("TabUserDefinition",
					"USERNAME"), sysUser , QueryConstants.EQUAL);
			
			}
			else {
				selCrit = new Criteria(new Column("TabUserDefinition","USERID"), userId, QueryConstants.EQUAL);
			 }
              sq.setCriteria(selCrit);
			DataObject dobj = DataAccess.get(sq);
			Row dtRow = dobj.getRow("TabUserDefinition");
			if (dtRow != null) {
				prop.setProperty("defID", dtRow.getOriginalValue(
						"TABDEFINITIONID").toString());
				prop.setProperty("tabID", dtRow.getOriginalValue("ID")
						.toString());
			}
			return prop;
		} catch (Exception ee) {
			ee.printStackTrace();
			return prop;
		}
	}

	/**
	 * Gives the user a new TabUserDefinition row that shares the system user's tab definition ID.
	 * If the system row is missing, Long.parseLong of the null defID throws and nothing is
	 * inserted.
	 */
	public void updateUserInfoinDB(String userName, String domainName) {
		try {
			long userId = MickeyLiteUtil.getUserId(userName,domainName);
			DataObject dobj = new WritableDataObject();
			Row dtRow = new Row("TabUserDefinition");
			dtRow.set("USERNAME", userName);
			dtRow.set("TABDEFINITIONID", Long.parseLong(getTabdefProp(userId,"system").getProperty("defID")));
			dtRow.set("USERID", userId);
			dobj.addRow(dtRow);
			DataAccess.update(dobj);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Returns "" on any exception.
	 */
	public String getURL(String id) {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TabItems"));
			sq.addSelectColumn(new Column("TabItems", "*"));
			Criteria selCrit = new Criteria(new Column("TabItems", "ID"), id, QueryConstants.EQUAL);
			sq.setCriteria(selCrit);
			DataObject dobj = DataAccess.get(sq);
			Row dtRow = dobj.getRow("TabItems");
			String url = dtRow.getOriginalValue("URL").toString();
			return url;
		} catch (Exception ee) {
			ee.printStackTrace();
			return "";
		}
	}

	/**
	 * Finds the subtab at level 2, position 1 under parent id in the user's own definition;
	 * getProps uses its url and newWind for a top tab that has no URL. An empty Properties means
	 * no such subtab was found.
	 */
	public Properties getSubTabdetails(String id, long userId) {
		Properties prop = new Properties();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TabItems"));
			sq.addSelectColumn(new Column("TabItems", "*"));
			sq.addJoin(new Join("TabItems", "TABITEMSLEVEL", new String[] { "ID" },new String[] { "ITEMID" }, Join.INNER_JOIN));
			sq.addJoin(new Join("TABITEMSLEVEL", "TabUserDefinition",new String[] { "TABDEFINITIONID" },new String[] { "TABDEFINITIONID" },Join.INNER_JOIN));
			Criteria selCrit = new Criteria(new Column("TABITEMSLEVEL","POSITION"), "1", QueryConstants.EQUAL).and(new Column("TABITEMSLEVEL", "LEVEL"), "2", QueryConstants.EQUAL).and(new Column("TABITEMSLEVEL","PARENTID"), id, QueryConstants.EQUAL).and(new Column("TabUserDefinition", "USERID"), userId,QueryConstants.EQUAL);
			sq.setCriteria(selCrit);
			DataObject dobj = DataAccess.get(sq);
			Row dtRow = dobj.getRow("TabItems");
			if (dtRow != null) {
				prop.setProperty("id", dtRow.getOriginalValue("ID").toString());
				prop.setProperty("name", dtRow.getOriginalValue("NAME").toString());
				prop.setProperty("url", dtRow.getOriginalValue("URL").toString());
				prop.setProperty("newWind", dtRow.getOriginalValue("NEWWINDOW").toString());
			}
			return prop;
		} catch (Exception ee) {
			ee.printStackTrace();
			return prop;
		}
	}

	/**
	 * Returns every TABITEMSLEVEL row of one definition, or null on error.
	 */
	public DataObject getBackTabValues(String tabDefID) {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TABITEMSLEVEL"));
			sq.addSelectColumn(new Column("TABITEMSLEVEL", "*"));
			Criteria selCrit = new Criteria(new Column("TABITEMSLEVEL",
					"TABDEFINITIONID"), tabDefID, QueryConstants.EQUAL);
			sq.setCriteria(selCrit);
			return DataAccess.get(sq);
		} catch (Exception ee) {
			ee.printStackTrace();
			return null;
		}
	}

	/**
	 * Removes the user's layout rows only when the user's definition differs from the system one,
	 * because updateUserInfoinDB makes users share the system definition. The user's
	 * TabUserDefinition row is then deleted in both cases.
	 */
	public void deleteTabdefID(long userId) {
		try {
			String tabdefid = getTabdefProp(userId).getProperty("defID");
			if(!tabdefid.equals(getTabdefProp(userId,"system").getProperty("defID")))
			deleteTabdetails( tabdefid);
			Criteria updCrit = new Criteria(new Column("TabUserDefinition",
					"USERID"), userId, QueryConstants.EQUAL);
			DataAccess.delete("TabUserDefinition", updCrit);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	public void deleteTabdetails(String tabdefid) {
		try {
			Criteria updCrit = new Criteria(new Column("TABITEMSLEVEL",
					"TABDEFINITIONID"), Long.valueOf(tabdefid),
					QueryConstants.EQUAL);
			DataAccess.delete("TABITEMSLEVEL", updCrit);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Returns the PARENTID of the level 1, position 1 item in a definition. Because level 1 items
	 * are their own parent, this is the first tab's item ID. Returns null when there is no such
	 * row or on error.
	 */
	public String getdefaultTabID(String id) {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TABITEMSLEVEL"));
			sq.addSelectColumn(new Column("TABITEMSLEVEL", "*"));
			Criteria selCrit = new Criteria(new Column("TABITEMSLEVEL",
					"TABDEFINITIONID"), id, QueryConstants.EQUAL).and(
					new Column("TABITEMSLEVEL", "LEVEL"), "1",
					QueryConstants.EQUAL).and(
					new Column("TABITEMSLEVEL", "POSITION"), "1",
					QueryConstants.EQUAL);
			sq.setCriteria(selCrit);
			DataObject dobj = DataAccess.get(sq);
			Row dtRow = dobj.getRow("TABITEMSLEVEL");
			if (dtRow == null)
				return null;
			return dtRow.getOriginalValue("PARENTID").toString();
		} catch (Exception ee) {
			ee.printStackTrace();
			return null;
		}
	}

	/**
	 * Escapes + and % before decoding, so the decode undoes only that escaping. A + comes back as
	 * %2B, and every other character, including existing % escapes, is unchanged; for example, a+b
	 * returns a%2Bb.
	 */
	public String checkIllegalChar(String todecode){
		try{
			todecode=todecode.replaceAll("[+]","%2B");
			todecode=todecode.replaceAll("[%]","%25");		
			return URLDecoder.decode(todecode,"UTF-8");	
		}
		catch(Exception ex){
			OpManagerLogger.printErr(2, "Exception while decoding:::::::::", ex);
			return todecode;
		}
	}

	/**
	 * Escapes only ampersands, so a&b becomes a&amp;b, while <, > and quotes pass through
	 * unchanged.
	 */
	public String escapexml( String aText ){
		final StringBuilder result = new StringBuilder();
		final StringCharacterIterator iterator =new StringCharacterIterator( aText );
		char character =  iterator.current();
		while (character != StringCharacterIterator.DONE ){
			if(character == '&')
				result.append("&amp;");
			else result.append( character );
			character = iterator.next();
			}
		return result.toString();
	}
	
	/**
	 * Returns the ID of the TabItems row with this NAME, or null on error.
	 */
	public String getTabId(String tabName){
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TabItems"));
			sq.addSelectColumn(new Column("TabItems", "*"));
			Criteria selCrit = new Criteria(new Column("TabItems", "NAME"), tabName, QueryConstants.EQUAL);
			sq.setCriteria(selCrit);
			DataObject dobj = DataAccess.get(sq);
			Row dtRow = dobj.getRow("TabItems");
			String id = dtRow.getOriginalValue("ID").toString();
			return id;
		} catch (Exception ee) {
			ee.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the tab's NEWWINDOW value, which is the window type that getAbsoluteUrl and
	 * processTabType compare against, or "" on error.
	 */
	public String getType(String id) {
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("TabItems"));
			sq.addSelectColumn(new Column("TabItems", "*"));
			Criteria selCrit = new Criteria(new Column("TabItems", "ID"), id, QueryConstants.EQUAL);
			sq.setCriteria(selCrit);
			DataObject dobj = DataAccess.get(sq);
			Row dtRow = dobj.getRow("TabItems");
			String type = dtRow.getOriginalValue("NEWWINDOW").toString();
			return type;
		} catch (Exception ee) {
			ee.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Maps each dashboard name to the link for its custom dashboard page. The TreeMap keeps
	 * entries ordered by name, and a repeated name keeps only the later dashboard's link.
	 */
	public TreeMap getDashlist(String userName,String domainName,long userID){
		TreeMap dashMap=new TreeMap();
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("Dashboard"));
			sq.addSelectColumn(new Column("Dashboard","*"));
			sq.addSortColumn(new SortColumn(new Column("Dashboard","DASHBOARDNAME"),true));
			DataObject dashboardNamesDO=DataAccess.get(sq);
			Iterator it = dashboardNamesDO.getRows("Dashboard");
			int i=0;
			while(it.hasNext()){
				Row tempRow;
					tempRow = (Row) it.next();
					dashMap.put(tempRow.get("DASHBOARDNAME").toString(),"/customDashboard.do?selectedTab=Home&methodCall=showCustomDashboard&dashboardID="+tempRow.get("DASHBOARDID").toString());
				i++;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return dashMap;
	}
	
}
