/*
 * Manages business views: their rows in BusinessViewDetails, their links to user logins in
 * USERTOBUSINESSVIEWMAPPINGS, and the map that draws each one, which is reached through MapAPI and
 * numbered RequestDispatcher requests. A static cache, businessViewVsShortcut, maps each view to
 * every view it reaches through shortcuts, followed transitively. loadBVShortcuts and
 * updateBVShortcuts fill that cache, and getShortcutGroups, pollBV and getShortcutsStatus read it.
 * importBV turns an XML document into shortcuts, devices and links and then creates the view,
 * while exportBV writes the view back to XML in the same tag layout. When NmsUtil.getServerRole()
 * returns 2, several queries append a fragment that leaves out views marked FROMCENTRAL.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.util.ConvertToAndFromXML;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.topodb.ManagedGroupObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * BusinessViewUtil Utility to handle Business Views
 */
@SuppressWarnings("unchecked")
public class BusinessViewUtil {

	// to store the relation b/w businessviews and its shortcutbusinessViews.
	public static Map<String, List> businessViewVsShortcut = new HashMap<String, List>();

	//store all businessview name and its group name as mapping.
	public static Map<String, String> businessViewNames = new HashMap<String, String>();

	/**
	 * Result codes of importBV: PARSING_ERROR when a populate step fails, ADDITION_FAILED when
	 * creation returns no result or anything throws, NO_ELEMENTS when no shortcut or device
	 * survives filtering, SUCCESS otherwise.
	 */
	public static final String PARSING_ERROR="parsing Error";
	public static final String ADDITION_FAILED="addition Failed";
	public static final String NO_ELEMENTS="no Elements";
	public static final String SUCCESS="success";
	private static BusinessViewUtil util  = null;
	private BusinessViewUtil(){}
	/**
	 * Lazily created singleton. The method is synchronized so that two threads calling it first at
	 * the same time still share one instance.
	 */
	public static synchronized BusinessViewUtil getInstance() {
		if (util == null) {
			util = new BusinessViewUtil();
		}
		return util;
	}

	/**
	 * This will be called while creating new BusinessView from UI
	 * 
	 * @param bvName
	 * @param groupName
	 * @throws DataAccessException
	 */
	public void addBusinessView(String bvName, String groupName) throws DataAccessException {
		// Delegates with isOldBV set to false, so a view created from the UI is never treated as
		// an old imported one by isOLDBV.
		addBusinessView (bvName, groupName, false);
	}

	/**
	 * This will be called while importing business view
	 * @param bvName
	 * @param groupName
	 * @param isOldBV
	 * @throws DataAccessException
	 */
	public void addBusinessView(String bvName, String groupName, boolean isOldBV) throws DataAccessException
	{
		// Builds one BusinessViewDetails row and persists it. FROMCENTRAL is left unset here,
		// unlike the four-argument overload.
		DataObject obj = DataAccess.constructDataObject();
		Row r = new Row("BusinessViewDetails");
		r.set("NAME", bvName);
		r.set("GROUPNAME", groupName);
		r.set("ISOLDBV", isOldBV);
		obj.addRow(r);
		DataAccess.add(obj);
	}
	
	/**
	 * This will be called while importing business view
	 * @param bvName
	 * @param groupName
	 * @param isOldBV
	 * @param isCentral
	 * @throws DataAccessException
	 */
	public long addBusinessView(String bvName, String groupName, boolean isOldBV, boolean isCentral) throws DataAccessException
	{
		DataObject obj = DataAccess.constructDataObject();
		Row r = new Row("BusinessViewDetails");
		r.set("NAME", bvName);
		r.set("GROUPNAME", groupName);
		r.set("ISOLDBV", isOldBV);
        r.set("FROMCENTRAL", isCentral);
		obj.addRow(r);
		DataAccess.add(obj);
		// The ID is read from the same Row after DataAccess.add has run, so it is the value the
		// add left in that row.
		return (Long) r.get("ID");
	}

	public boolean deleteBusinessView(String bvName){
		try{

			Criteria crit = new Criteria(new Column("BusinessViewDetails","NAME"),bvName,QueryConstants.EQUAL);
			// The ID has to be resolved before the delete, because once the row is gone the name
			// can no longer be looked up. Any exception from the lookup, the credential cleanup or
			// the delete is printed and the method returns false.
			long bvId = getBusinessViewId(bvName);
			OPMADCredentialHandler.getInstance().removeDeletedBV(bvId);
			DataAccess.delete(crit);			
			return true;
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	public boolean deleteBusinessView(Long bvId) {
		try {
			Criteria crit = new Criteria(new Column("BusinessViewDetails", "ID"), bvId, QueryConstants.EQUAL);
			// The credential handler is told about the removal before the row is deleted. If that
			// call throws, the row stays and the method returns false.
			OPMADCredentialHandler.getInstance().removeDeletedBV(bvId);
			DataAccess.delete(crit);
			return true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public void associateBVToUser(String bvName,String userName) throws DataAccessException
	{
		associateBVToUser(bvName, userName,null);
	}

	public void associateBVToUser(String bvName,String userName,String domainName) throws DataAccessException
	{
		// Resolves the login from the user and domain names, then continues through the chain:
		// names to IDs to mapping rows.
		Long loginId = MickeyLiteUtil.getLoginId(userName, domainName);
		associateBVToUser(bvName, loginId);
	}
	
	public void associateBVToUser(String bvName,Long loginId) throws DataAccessException
	{
		// The name string is split on commas, so "A,B" becomes ["A","B"]. Names with no matching
		// row add no mapping, because getBusinessViewId returns IDs only for rows it finds.
		Long bvIds[] = getBusinessViewId(bvName.split(","));
		associateBVToUser(bvIds, loginId);
	}
	
	public void associateBVToUser(Long[] bvIds, Long loginId) throws DataAccessException
	{
		// Adds one mapping row per view ID, all in a single DataObject, so they are written
		// together through MickeyLiteUtil.getPersistence().
		DataObject obj = DataAccess.constructDataObject();
		int len = bvIds.length;
		for(int i=0;i< len ;i++)
		{
			Row r = new Row("USERTOBUSINESSVIEWMAPPINGS");
			r.set("LOGIN_ID",loginId);
			r.set("BV_ID",bvIds[i]);
			obj.addRow(r);
		}
		MickeyLiteUtil.getPersistence().add(obj);
	}

	/**
	 * This method deletes all the BVs associated to a user
	 * @param userName
	 * @throws DataAccessException
	 */
	public void removeBVFromUser(String userName) throws DataAccessException
	{
		// A null view name makes the four-argument overload remove every mapping of the user.
		removeBVFromUser(null, userName,null);
	}

	/**
	 * This method deletes all the BVs associated to a user
	 * @param userName
	 * @param domainName
	 * @throws DataAccessException
	 */
	public void removeBVFromUser(String userName, String domainName) throws DataAccessException
	{
		removeBVFromUser(null, userName,domainName);
	}

	/**
	 * This method deletes the specific BVs if bvName is not null
	 * else deletes all the BVs associated to a user
	 * @param bvName
	 * @param userName
	 * @param domainName
	 * @throws DataAccessException
	 */
	public void removeBVFromUser(String bvName,String userName,String domainName) throws DataAccessException
	{
		Long loginId = MickeyLiteUtil.getLoginId(userName, domainName);
		removeBVFromUser(bvName,loginId);
	}
	
	public void removeBVFromUser(String bvName,Long loginId) throws DataAccessException
	{
		// The login criterion always applies. When names are given, an IN on their IDs narrows the
		// delete to those views.
		Criteria crit = new Criteria(new Column("USERTOBUSINESSVIEWMAPPINGS","LOGIN_ID"), loginId, QueryConstants.EQUAL);
		if(bvName != null)
		{
			Long bvIds[] = getBusinessViewId(bvName.split(","));
			Criteria crit1 = new Criteria(new Column("USERTOBUSINESSVIEWMAPPINGS","BV_ID"), bvIds, QueryConstants.IN);
			MickeyLiteUtil.getPersistence().delete(crit.and(crit1));
		}
		else
		{
			MickeyLiteUtil.getPersistence().delete(crit);
		}
	}

	/**
	 * Returns the IDs in the order the rows come back, not the order of the names. Unknown names
	 * are dropped, so the array can be shorter than the input, and it is null when no name matches
	 * at all.
	 */
	public Long[] getBusinessViewId(String bvName[]) throws DataAccessException{
		Long bvIds[] = null;
		Criteria crit = new Criteria(new Column("BusinessViewDetails","NAME"),bvName, QueryConstants.IN);
		DataObject obj = DataAccess.get("BusinessViewDetails", crit);
		if(!obj.isEmpty()){
			int count = obj.size("BusinessViewDetails");
			bvIds = new Long[count];
			int i = 0;
			for (Iterator itr = obj.getRows("BusinessViewDetails");itr.hasNext();) {
				Row r = (Row) itr.next();
				bvIds[i] = (Long) r.get("ID");
				i++;
			}
		}
		return bvIds;

	}
	
	/**
	 * Takes the first BusinessViewDetails row for the exact name and returns its ID. Name
	 * uniqueness is not checked here.
	 */
	public long getBusinessViewId(String bvName) throws DataAccessException{
		Long bvId = null;
		Criteria crit = new Criteria(new Column("BusinessViewDetails","NAME"),bvName, QueryConstants.EQUAL);
		DataObject obj = DataAccess.get("BusinessViewDetails", crit);
	    Row r = obj.getRow("BusinessViewDetails");
		bvId = (Long) r.get("ID");
		return bvId;
	}
	
	public List getAllBusinessView(String userName,String domainName)
	{
		Long loginId = MickeyLiteUtil.getLoginId(userName, domainName);
		return getAllBusinessView(loginId);
	}
	
	/**
	 * Collects the BV_ID of every mapping whose login exists in AaaLogin. Values are boxed to
	 * Long, which lets getAllBusinessView test them with contains on a boxed long. Errors are
	 * printed and whatever was read so far is returned.
	 */
	public List getBVIDForUser(long loginId){
		List bvList = new ArrayList();
		ResultSet rs = null;
		Statement stmt = null;
		Connection conn = null;
		try {
			// loginId is a primitive long, so the concatenation only ever inserts digits.
			String query = "Select BV_ID from USERTOBUSINESSVIEWMAPPINGS inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.LOGIN_ID="+loginId;
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			while (rs.next()) {
				bvList.add(rs.getLong("BV_ID"));
			}
		}  catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if(conn!= null){
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bvList;
	}
	/**
	 * This method returns the list business views associated to the users
	 * @param loginIds
	 * @return List of bv's ids for that user's
	 */
	public List<Long> getBVAssociatedToUsers(Long[] loginIds) {
		List<Long> associatedBVs = new ArrayList<Long>();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("USERTOBUSINESSVIEWMAPPINGS"));

			sq.addSelectColumn(new Column("USERTOBUSINESSVIEWMAPPINGS", "*"));
			sq.addSelectColumn(new Column("AaaLogin", "*"));

			sq.addJoin(new Join("USERTOBUSINESSVIEWMAPPINGS", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));

			sq.setCriteria(new Criteria(new Column("USERTOBUSINESSVIEWMAPPINGS", "LOGIN_ID"), loginIds, QueryConstants.IN));
			DataObject dObj = DataAccess.get(sq);
			if(dObj !=null)
			{
				for (Iterator itr = dObj.getRows("USERTOBUSINESSVIEWMAPPINGS"); itr.hasNext();) {

					Row r = (Row) itr.next();
					Long bv = (Long) r.get("BV_ID");
					// Several users can share a view, so the contains check keeps each ID once.
					// For example, logins 1 and 2 both mapped to view 7 yield [7].
					if (!associatedBVs.contains(bv)) {
						associatedBVs.add(bv);
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return associatedBVs;
	}

	/** 
	 * Returns the BV list for the user.
	 * @param loginId
	 * @return 
	 */
	public List getAllBusinessView(long loginId) {
		// Lists every view joined to its MapDB label and puts checked=true on those mapped to the
		// login. Views not mapped to the login have no checked key at all, rather than false.
		List bvList = new ArrayList();
		ResultSet rs = null;
		Statement stmt = null;
		Connection conn = null;
		try {
			List bvs = getBVIDForUser(loginId);
			String query = "SELECT BusinessViewDetails.ID,BusinessViewDetails.GROUPNAME as BVNAME,MapDB.LABEL FROM BusinessViewDetails inner join MapDB on MapDB.NAME=BusinessViewDetails.NAME";
			// The base query has no WHERE clause, so it uses the WHERE-form filter. On a server
			// whose role is 2 this hides FROMCENTRAL views; otherwise the suffix is empty.
			query = query + BusinessViewUtil.getInstance().getCentralBVSkipWhereClause();
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			while (rs.next()) {
				Properties prop = new Properties();
				prop.put("name", rs.getString("BVNAME"));
				prop.put("displayName", rs.getString("LABEL"));
				long id = rs.getLong("ID");
				// id is autoboxed to Long, so it matches the Longs that getBVIDForUser stored by
				// value.
				if(bvs.contains(id)){
					prop.put("checked", true);
				}
				bvList.add(prop);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				if(conn!= null){
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bvList;
	}

	/**
	 * Lists every view with its group name and map label. There is no user filter and no
	 * central-view filter here.
	 */
	public List listBusinessView()
	{
		List bvList = new ArrayList();
		ResultSet rs = null;
		Statement stmt = null;
		Connection conn = null;
		try {
			String query = "SELECT BusinessViewDetails.GROUPNAME,MapDB.LABEL FROM BusinessViewDetails inner join MapDB on MapDB.NAME=BusinessViewDetails.NAME ";
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			while (rs.next()) {
				Properties prop=new Properties();
				prop.put("name", rs.getString("GROUPNAME"));
				prop.put("label", rs.getString("LABEL"));
				bvList.add(prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
				try {
					if(conn != null) {
						conn.close();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
			}
		}
		return bvList;
	}

	/**
	 * Returns the distinct group member names across all views mapped to the user. The domain
	 * condition is added only for a non-null domain that is not the literal text "NULL".
	 */
	public Vector getAgents(String userName, String domainName)
	{
		Vector bvList = new Vector();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			String query = "SELECT distinct(GroupTable.MEMBERNAME) FROM BusinessViewDetails inner join GroupTable on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?";
			if(domainName != null && !("NULL".equals(domainName))){
				query = query + " and AaaLogin.DOMAINNAME=?";
			}
			
			NmsUtil.relapi.getConnectionPool();
			ConnectionPool cp = ConnectionPool.getInstance();
			ps = cp.getRestAPIConnection().prepareStatement(query);
			ps.setString(1,userName);
			// This is the same test as when the query was built, so the second placeholder is
			// bound exactly when it exists.
			if(domainName != null && !("NULL".equals(domainName))) {
				ps.setString(2,domainName);
			}
			
			APIDBUtil apiDBUtil= APIDBUtil.getInstance();
			rs = apiDBUtil.getResultSet(ps);
			
			while (rs.next()) {
				bvList.add(rs.getString(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
			}
		}
		return bvList;
	}
	/**
	 * This method checks the BV which is imported from old opmanager version
	 * @param bvName
	 * @return true/false
	 */
	public boolean isOLDBV(String bvName)
	{
		try{
			Criteria crit = new Criteria(new Column("BusinessViewDetails","ISOLDBV"),true,QueryConstants.EQUAL);
			if(bvName != null)
			{
				crit = crit.and(new Criteria(new Column("BusinessViewDetails","NAME"),bvName,QueryConstants.EQUAL));
			}
			DataObject obj = DataAccess.get("BusinessViewDetails",crit);
			if(obj.isEmpty())
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch (DataAccessException ex) {
			
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Default settings for a new view's map: grid layout, grid lines off, no background image,
	 * nothing selected. The name and the label are both the raw bvName.
	 */
	public Properties populateBVProps(String bvName) throws Exception {
		Properties toRet = new Properties();
		Properties mapProps = new Properties();
		mapProps.put("name", bvName);
		mapProps.put("label", bvName);
		mapProps.put("currentTopology", "grid");
		mapProps.put("grid", "false");
		mapProps.put("imageName", "/maps/[None]");
		toRet.put("mapProperties", mapProps);
		toRet.put("selectedDevices", new Vector());
		return toRet;
	}

	/**
	 * Loads the existing map "<bvName>_bview.netmap", overrides its display settings and sends the
	 * same property set as request 234 and then request 265. Only the second result is returned,
	 * and any exception returns an empty Properties.
	 */
	public Properties saveBV(List addedDevices, List addedLinks, String bvName)
	{
		Properties toRet = new Properties();
		try {
			MapAPI mapAPI = (MapAPI)NmsUtil.getAPI("MapAPI");
			Properties mapProperties = mapAPI.getMap(bvName + "_bview.netmap").getProperties();
			mapProperties.put("name", bvName + "_bview.netmap");
			mapProperties.put("label", bvName);
			mapProperties.put("currentTopology", "grid");
			mapProperties.put("grid", "false");
			mapProperties.put("updateLabel", "true");
			mapProperties.put("imageName", "/maps/[None]");
			mapProperties.put("fontSize", "12");
			mapProperties.put("bold", "false");
			mapProperties.put("italic", "false");
			mapProperties.put("font", "Open Sans");
			mapProperties.put("labelColor", "000000");
			mapProperties.put("bgColor", "ffffff");
			Properties mapProps = new Properties();
			mapProps.put("mapProperties", mapProperties);
			mapProps.put("addedDevices", addedDevices);
			mapProps.put("addedLinks", addedLinks);
			mapProps.put("groupMembers", new Vector());
			mapProps.put("selectedDevices", new Vector());
			RequestDispatcher.getInstance().getResultForRequest(mapProps, 234, 0);
			toRet = RequestDispatcher.getInstance().getResultForRequest(mapProps, 265, 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}

	public void updateBVStatus(String bvName) {
		try {
			// The regex strips a trailing "iew.netmap", so "Sales_bview.netmap" becomes
			// "Sales_bv"; its dot matches any character. The value is not used afterwards, because
			// the whole shortcut cache is rebuilt.
			bvName = bvName.replaceAll("iew.netmap$","");
			loadBVShortcuts();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void pollBV(String bvName) {
		try {
			// Polls the status of every view whose transitive shortcut list contains bvName.
			updateBVStatus(getShortcutGroups(bvName));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans the cache for views whose shortcut list contains bvName. The name must be in the same
	 * form the lists hold, or no group is found.
	 */
	public List getShortcutGroups(String bvName) {
		List<String> groupNames = new ArrayList<String>();
		try {
			for(Map.Entry<String, List> entry : businessViewVsShortcut.entrySet()) {
				List shortcuts = entry.getValue();
				if(shortcuts.contains(bvName)) {
					groupNames.add(entry.getKey());
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return groupNames;
	}
	
	public void updateBVStatus(List<String> groupNames) {
		try {
			for(String group : groupNames) {
				// Each group is looked up by name in the topology, and names with no object are
				// skipped. An exception stops the groups that remain.
				ManagedGroupObject mgo = ((ManagedGroupObject)NmsWrapperUtil.getTopoAPI().getByName(group));
				if(mgo != null) {
					mgo.pollStatus();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public String getShortcutsStatus(String bvName) {
		try {
			// On a cache miss, only this view's shortcut members are loaded and expanded. The
			// bound is the total number of views, which is enough for a chain through all of them.
			List shortcutBVs = businessViewVsShortcut.get(bvName);
			if(shortcutBVs == null) {
				Map allBVMap = BusinessViewDBUtil.getInstance().getAllBusinessView();
				List<String>allBVList = new ArrayList<String>(allBVMap.keySet());
				List tempList = new ArrayList();
				tempList.add(bvName);
				Map<String, String> shortCuts = BusinessViewDBUtil.getInstance().getBVShortcutMembers(tempList);
				for(Map.Entry<String, String> entry : shortCuts.entrySet()) {
					String[] strArr = entry.getValue().split(",");
					updateBVShortcuts(entry.getKey(), Arrays.asList(strArr), allBVList.size());
				}
				shortcutBVs = businessViewVsShortcut.get(bvName);
			}
			// shortcutBv list we are passing to get the status
			if(shortcutBVs == null) {
				return null;
			}
			return BusinessViewDBUtil.getInstance().getBVShortcutStatus(shortcutBVs);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void loadBVShortcuts() {
		try {
			// Replaces businessViewNames with a fresh map, then recomputes the cache entry of
			// every view that has shortcut members. Entries for views missing from that result are
			// left as they are.
			businessViewNames = BusinessViewDBUtil.getInstance().getAllBusinessView();
			List<String>allBVList = new ArrayList<String>(businessViewNames.keySet());

			Map<String, String> shortCuts = BusinessViewDBUtil.getInstance().getBVShortcutMembers(allBVList);
			for(Map.Entry<String, String> entry : shortCuts.entrySet()) {
				String[] strArr = entry.getValue().split(",");
				updateBVShortcuts(entry.getKey(), Arrays.asList(strArr), allBVList.size());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Breadth-first expansion of a view's shortcuts into all the views it reaches. Each pass
	 * fetches the shortcuts of the last level and keeps only names not yet seen. bvCount limits
	 * the number of passes, so cycles cannot loop forever.
	 */
	public void updateBVShortcuts(String bvName, List shortCuts, int bvCount) {
		boolean isShortcutExist = true;
		List tempList = new ArrayList();
		try {
			List shortCutList = getShortCuts(shortCuts);
			List allShortcutList = new ArrayList(shortCutList);
			// Normalizes the key the same way as updateBVStatus. The view itself is added to the
			// seen list so that a cycle leading back to it is not counted as a shortcut.
			bvName = bvName.replaceAll("iew.netmap$", "");
			allShortcutList.add(bvName);
			// Example: A links to B, B to C and C back to A. The seen list starts as [B,A]. Pass
			// one fetches [C], giving [B,A,C]. Pass two fetches [A], which is already seen, so the
			// next level is empty and tempList is cleared. Pass three therefore stops. After
			// removing A the result is [B,C].
			while(isShortcutExist && bvCount > 0 ) {
				bvCount--;
				// When the level is empty, tempList is not refetched and still has the size 0 it
				// was cleared to, so the else branch ends the loop.
				if(shortCutList.size() > 0) {
					tempList = BusinessViewDBUtil.getInstance().getShortcutList(shortCutList);
				}
				if(tempList.size() > 0) {
					shortCutList.clear();
					for(Object temp : tempList) { 
						if(!allShortcutList.contains(temp)) {
							allShortcutList.add(temp);
							shortCutList.add(temp);
						}
					}
					tempList.clear();
				}
				else {
					isShortcutExist = false;
				}
			}
			allShortcutList.remove(bvName);
			// A non-empty result is stored. An empty one removes any stale entry, so the cache
			// never holds empty lists.
			if(allShortcutList.size() > 0) {
				businessViewVsShortcut.put(bvName, allShortcutList);
			}
			else if(allShortcutList.size() == 0 && businessViewVsShortcut.containsKey(bvName)) {
				businessViewVsShortcut.remove(bvName);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts shortcut entries either as plain names or as Properties, taking objName from the
	 * latter when present. Any other element type throws on the cast, which is caught, and the
	 * names gathered so far are returned.
	 */
	private List getShortCuts(List shortCuts) {
		List toRet = new ArrayList();
		try {
			Properties props = null;
			if(shortCuts != null) {
				for(Iterator it = shortCuts.iterator(); it.hasNext();) {
					Object obj = it.next();
					if(obj instanceof String) {
						toRet.add(obj);
					}
					else {
						props = (Properties)obj;
						if(props.getProperty("objName") != null) {
							toRet.add(props.getProperty("objName"));
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}

	/**
	 * Null or blank arguments return false at once. Each comma-separated device is deleted from
	 * the map and then sent as request 259. An exception part-way leaves the earlier devices
	 * removed and returns false.
	 */
	public boolean removeBVElements(String bvName, String devices)
	{
		try{
			if(bvName == null || devices == null || (bvName.trim()).equals("") || (devices.trim()).equals(""))
			{
				return false;
			}
			MapAPI mapAPI = (MapAPI)NmsUtil.getAPI("MapAPI");
			String deviceArr[] = devices.split(",");
			for(String device : deviceArr)
			{
				mapAPI.deleteSymbol(bvName, device);
				Properties mapProps = new Properties();
				mapProps.put("mapName", bvName);
				mapProps.put("name", device);
				RequestDispatcher.getInstance().getResultForRequest(mapProps, 259, 0);
			}
			return true;

		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * To convert the node attribute list into property format.
	 * @param element
	 * @return
	 */
	public Properties getProperties(Element element) {
		Properties toRet = new Properties();
		try {
			NamedNodeMap attributes = element.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Attr attr = (Attr) attributes.item(i);
				String name = attr.getNodeName();
				String value = attr.getNodeValue();
				if (value != null && !"null".equalsIgnoreCase(value)) {
					toRet.put(name, value);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return toRet;
	}

	/**
	 * This method is used to import business views
	 * @param doc
	 * @param mapProperties
	 * @param mapNames
	 * @return
	 */
	public String importBV(Document doc, Properties mapProperties, Vector<String> mapNames) {
		Properties prop = new Properties();
		HashMap unAvailableMap = new HashMap();
		String bvName = null;
		try{
			Element rootElem = doc.getDocumentElement();
			//Populating MapProperties
			Properties toRet = new Properties();
			toRet.put("mapProperties", mapProperties);
			if(mapProperties.size() > 0){
				HashMap bvElementsMap = new HashMap();
				// The view's map name is its "name" property plus "_bview.netmap"; for example
				// "Sales" becomes "Sales_bview.netmap". The populate methods stamp it on every
				// element as mapName.
				bvName = (String)mapProperties.get("name")+ "_bview.netmap";
				/*
				 * Get ShortCut Elements which is in importing BusinessView -> parse&get shortCuts elements and add into DB.
				 */
				if(populateShortcutElements(rootElem,unAvailableMap,mapNames,bvElementsMap,bvName)){
					/*
					 * Get Map Symbol Elements which is in importing BusinessView -> parse&get mapSymbol elements and add into DB.
					 */
					if(populateMapSymbols(rootElem,unAvailableMap,bvElementsMap,bvName)){
						/*
						 * Get Map Links Elements which is in importing BusinessView -> parse&get mapLink elements and add into DB.
						 */
						if(populateMapLinks(rootElem,unAvailableMap,bvElementsMap,bvName)){
							// The casts hold because each populate step that returned true has
							// stored its list. Links alone do not count, so a file with only links
							// gives NO_ELEMENTS.
							if(!((ArrayList)bvElementsMap.get("addedShortcuts")).isEmpty() || !((ArrayList)bvElementsMap.get("addedDevices")).isEmpty() ){
								//Creating new business view.
								toRet.put("selectedDevices",new Vector());
								prop = RequestDispatcher.getInstance().getResultForRequest(toRet,233,0);
								// The elements are added only when the creation request returned a
								// "result" property. The outcome of the second request is not
								// inspected before SUCCESS is returned.
								if(prop.getProperty("result") != null){
									toRet.put("addedShortcuts", bvElementsMap.get("addedShortcuts"));
									toRet.put("addedDevices", bvElementsMap.get("addedDevices"));
									toRet.put("addedLinks", bvElementsMap.get("addedLinks"));
									prop = RequestDispatcher.getInstance().getResultForRequest(toRet, 265, 0);
									return SUCCESS;
								}else{
									return ADDITION_FAILED;
								}
							}
							else
							{
								return NO_ELEMENTS;
							}
						}else{
							return PARSING_ERROR;
						}
					}else{
						return PARSING_ERROR;
					}
				}else{
					return PARSING_ERROR;
				}
			}else{
				return SUCCESS;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// Any exception is reported as a failed addition.
			return ADDITION_FAILED;
		}
		finally{
			// Runs on every return path, including early ones, and logs the names that were
			// dropped because they were not found.
			if(!unAvailableMap.isEmpty()){
				OpManagerLogger.printLog(1," importBusinessView ::: Imported business view["+bvName+"] elements are not present in opmanager:::"+unAvailableMap);
			}
		}
	}

	/**
	 * This method is used to add shortcutElements as group members.
	 * @param rootElem
	 * @param unAvailableMap
	 * @param mapNames
	 * @param bvElementsMap
	 * @param bvName
	 * @return
	 */
	@SuppressWarnings("unused")
	private boolean populateShortcutElements(Element rootElem,HashMap unAvailableMap,Vector<String>mapNames,HashMap bvElementsMap,String bvName){
		try{
			ArrayList addedShortcuts = new ArrayList();
			NodeList sce = rootElem.getElementsByTagName("ShortCutElements");
			if(sce.getLength() > 0){
				Properties temp = new Properties();
				ArrayList nonMoBVList = new ArrayList();
				NodeList shortcuts = ((Element)sce.item(0)).getElementsByTagName("shortcuts");
				for (int i = 0; i < shortcuts.getLength(); i++) {
					temp = getProperties((Element)shortcuts.item(i));
					if(temp.get("drillDownTo") != null){
						// The drill-down target is copied under selectedTarget, the key the
						// created view reads.
						temp.put("selectedTarget", (String)temp.get("drillDownTo"));
					}
					if(bvName != null && !bvName.trim().equals("")){
						temp.put("mapName", bvName);
					}
					String moName = (String)temp.get("name");
					// The target view is taken as the text before "_bv", so "Sales_bview.netmap"
					// gives "Sales" and the rebuilt "Sales_bview.netmap". A shortcut with no name
					// attribute makes split throw, and the step then returns false.
					String bvNme = moName.split("_bv")[0];
					String bvNameObj = bvNme + "_bview.netmap";
					if(moName != null && !moName.trim().equals("") && "MOGroup".equals((String)temp.get("type"))){
						if(!mapNames.contains(bvNameObj)){
							nonMoBVList.add(bvNme);
						}else{
							addedShortcuts.add(temp);
						}
					}
				}
				unAvailableMap.put("ShortCuts", nonMoBVList);
			}
			bvElementsMap.put("addedShortcuts", addedShortcuts);
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * This method is used to add mapsymbol as devices in map properties.
	 * @param rootElem
	 * @param unAvailableMap
	 * @param bvElementsMap
	 * @param bvName
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean populateMapSymbols(Element rootElem,HashMap unAvailableMap,HashMap bvElementsMap,String bvName){
		try{

			NodeList mapSymbol = rootElem.getElementsByTagName("MapSymbol");
			HashMap moDeviceMap = new HashMap();
			if(mapSymbol.getLength() > 0){
				Properties temp = new Properties();
				ArrayList nonMoDevList = new ArrayList();
				NodeList allObjects = ((Element)mapSymbol.item(0)).getElementsByTagName("allMapObjects");
				for (int i = 0; i < allObjects.getLength(); i++) {
					temp = getProperties((Element)allObjects.item(i));
					if(bvName != null && !bvName.trim().equals("")){
						temp.put("mapName", bvName);
					}
					String moName = (String)temp.get("name");
					if(moName != null && !moName.trim().equals("")){
						nonMoDevList.add(moName);
						moDeviceMap.put(moName, temp);
					}
				}
				//Filter out the imported devices that are not present in opmanager.
				nonMoDevList = (ArrayList) MODBUtil.getInstance().getNonMoList(nonMoDevList);
				if(nonMoDevList != null && !nonMoDevList.isEmpty()){
					unAvailableMap.put("MapSymbol", nonMoDevList);
					for(Object deviceName : nonMoDevList){
						moDeviceMap.remove((String)deviceName);
					}
				}
			}
			// addedDevices is built from the map's values, so its order follows HashMap iteration,
			// not document order. With no MapSymbol element it is an empty list.
			bvElementsMap.put("addedDevices", new ArrayList(moDeviceMap.values()));
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * This method is used to add configured maplink as links in map properties.
	 * @param rootElem
	 * @param unAvailableMap
	 * @param bvElementsMap
	 * @param bvName
	 * @return
	 */
	private boolean populateMapLinks(Element rootElem,HashMap unAvailableMap,HashMap bvElementsMap,String bvName){
		try{
			ArrayList addedLinks = new ArrayList();
			NodeList mapLink = rootElem.getElementsByTagName("MapLink");
			HashMap moIntfMap = new HashMap();
			if(mapLink.getLength() > 0){
				Properties temp = null;
				NodeList allObjects = ((Element)mapLink.item(0)).getElementsByTagName("allMapObjects");
				ArrayList nonMoIntfList = new ArrayList();
				for (int i = 0; i < allObjects.getLength(); i++) {
					temp = new Properties();
					temp = getProperties((Element)allObjects.item(i));
					String source = (String)temp.get("source");
					String dest = (String)temp.get("dest");
					if(source != null && dest!=null){
						// Gives the link a Name built from its endpoints; for example, source "r1"
						// and dest "r2" give "r1~r2".
						temp.put("Name", source+"~"+dest);
					}
					if(temp.get("parentName") != null){
						temp.remove("parentName");
					}
					if(bvName != null && !bvName.trim().equals("")){
						temp.put("mapName", bvName);
					}
					String moName = (String)temp.get("objName");
					if(moName != null && !moName.trim().equals("") && ( moName.contains("IF-") || moName.contains("IpSla_") ) ){//For monitor objects
						ArrayList intfObj = new ArrayList();
						// The name list doubles as the seen list. The first link for an object
						// starts its group, and later links with the same objName join that group,
						// so every such link survives filtering together.
						if(!nonMoIntfList.contains(moName)){
							intfObj.add(temp);
							moIntfMap.put(moName,intfObj);
						}else{
							intfObj = (ArrayList)(moIntfMap.get(moName));
							intfObj.add(temp);
						}
						// Names are appended once per link, so the list sent to getNonMoList can
						// repeat a name.
						nonMoIntfList.add(moName);
					}else{
						addedLinks.add(temp);
					}
				}
				nonMoIntfList = (ArrayList) MODBUtil.getInstance().getNonMoList(nonMoIntfList);
				if(nonMoIntfList != null && !nonMoIntfList.isEmpty()){
					unAvailableMap.put("MapLinks", nonMoIntfList);
					for(Object unAvailInterfaceName : nonMoIntfList){
						moIntfMap.remove((String)unAvailInterfaceName);
					}
				}
				// Surviving monitor-object links are appended after all the plain links.
				ArrayList<ArrayList> intfValList = (new ArrayList(moIntfMap.values()));
				for(ArrayList availIntfObj : intfValList){
					for(Object intfObj : availIntfObj){
						addedLinks.add((Properties)intfObj);
					}
				}
			}
			bvElementsMap.put("addedLinks", addedLinks);
			return true;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * This method is used to export business View to xml file.
	 * @param requestProps
	 * @param request
	 * @param response
	 * @return
	 */
	public String exportBV(Properties requestProps,HttpServletRequest request, HttpServletResponse response) {
		JSONObject json = new JSONObject();
		try {
			Document doc = null;
			Element rootElement = null;
			Properties responseProps = RequestDispatcher.getInstance().getResultForRequest(requestProps, 119, 0);
			if(responseProps != null && !responseProps.isEmpty()){
				doc = XmlParseUtil.createNewDocument();
				rootElement = doc.createElement("BusinessView");

				//MapProperties
				Properties mapProperties = (Properties)responseProps.get("mapProperties");
				if(mapProperties == null || mapProperties.isEmpty()){
					// Returns null rather than JSON when the view has no map properties, and
					// nothing is written to the response in that case.
					return null;
				}
				Element mapProps = createMapProperties(mapProperties,doc);
				rootElement.appendChild(mapProps);
				Set<Object> keys = responseProps.keySet();
				for(Object key : keys){
					if("shortcuts".equalsIgnoreCase((String)key)){
						Element shortCuts = createShortcutElements((List)responseProps.get((String)key),doc,(String)key);
						rootElement.appendChild(shortCuts);
					}else if("allMapObjects".equalsIgnoreCase((String)key)){
						Element element = createAllMapObjects((List)responseProps.get((String)key),doc,(String)key);
						rootElement.appendChild(element);
					}
				}
				doc.appendChild(rootElement);

				response.setContentType("text/xml;charset=UTF-8");
				// requestProps must carry mapName. The map suffix is stripped, so
				// "Sales_bview.netmap" is downloaded as "Sales.xml", with the name encoded
				// according to the client's user-agent.
				String mapName = requestProps.getProperty("mapName").replace("_bview.netmap","");
				String fileName = APIUtil.getInstance().getEncodedFileName(request.getHeader("user-agent"),mapName+".xml");
				response.setHeader("Content-Disposition","attachment;filename=\""+fileName+"\"");
				ConvertToAndFromXML.getInstance().saveDocument(doc,response.getOutputStream(),"UTF-8");
				OpManagerLogger.printLog(3,"BusinessView ["+fileName+"] exported successfully");
				json.put("file", fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Writes every map property as an attribute of a single Props child. A value that is not a
	 * String throws on the cast, which is caught and leaves a partly filled element.
	 */
	private Element createMapProperties(Properties mapProperties, Document doc) {
		Element mapProps = doc.createElement("MapProperties");
		try {
			if (mapProperties != null) {
				Element props = doc.createElement("Props");
				Set<Object> keys = mapProperties.keySet();
				for (Object key : keys) {
					props.setAttribute((String) key, (String) mapProperties.get((String) key));
				}
				mapProps.appendChild(props);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapProps;
	}


	/**
	 * This method is used to create "shortcut" tag while exporting business View.
	 * @param shortcutsObj
	 * @param doc
	 * @param key
	 * @return
	 */
	private Element createShortcutElements(List shortcutsObj, Document doc, String key) {
		Element shortCuts = doc.createElement("ShortCutElements");
		try {
			for (Object obj : shortcutsObj) {
				Element shortCutElement = doc.createElement(key);
				Properties tempProp = (Properties) obj;
				Set<Object> tempKeys = tempProp.keySet();
				for (Object tempKey : tempKeys) {
					shortCutElement.setAttribute((String) tempKey, (String) tempProp.get((String) tempKey));
				}
				shortCuts.appendChild(shortCutElement);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return shortCuts;
	}

	/**
	 * This method is used to create all "MapSymbols","MapLinks" tags.
	 * @param allMapObjects
	 * @param doc
	 * @param key
	 * @return
	 */
	private Element createAllMapObjects(List allMapObjects, Document doc,String key) {
		Element element = doc.createElement("Elements");
		try {
			Element mapSymbol = doc.createElement("MapSymbol");
			Element mapLink = doc.createElement("MapLink");
			for(Object obj : allMapObjects){
				Element childElement = doc.createElement(key);
				Properties tempProp = (Properties)obj;
				String className = (String)tempProp.get("className");
				if(className != null){
					Set<Object> tempKeys = tempProp.keySet();
					for (Object tempKey : tempKeys){
						childElement.setAttribute((String) tempKey,(String) tempProp.get((String) tempKey));
					}
					if(className.endsWith("MapSymbol")){
						mapSymbol.appendChild(childElement);
					}else if(className.endsWith("MapLink")){
						mapLink.appendChild(childElement);
					}
				}
				// Appending a node that is already a child moves it rather than copying it, per
				// DOM. Repeating this every pass still leaves one MapSymbol and one MapLink, but
				// an empty list leaves Elements without them.
				element.appendChild(mapSymbol);
				element.appendChild(mapLink);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return element;
	}
	
	/**
	 * Returns the names of a group's members, leaving out MOGroup members such as nested views. A
	 * null name gives an empty set. The ORDER BY is lost because the result is a HashSet.
	 */
	public Set getAllDevicesFromBV(String bVName)
	{
		Set toRet=new HashSet();
		if(bVName==null)
		{
			return toRet;
		}
		PreparedStatement ps=null;
		ResultSet rs=null;
		try{
			NmsUtil.relapi.getConnectionPool();
			ConnectionPool cp = ConnectionPool.getInstance();
			String query="select mo.name, mo.type from ManagedObject mo inner join GroupTable gt on gt.membername = mo.name where gt.name =? order by displayname";
			ps = cp.getRestAPIConnection().prepareStatement(query);
			ps.setString(1, bVName);
			APIDBUtil apiDBUtil= APIDBUtil.getInstance();
			rs = apiDBUtil.getResultSet(ps);
			while(rs.next())
			{
				String type=rs.getString(2);
				String name=rs.getString(1);
				if(!type.equals("MOGroup"))
				{
					toRet.add(name);
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally
		{
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,ps);
		}
		return toRet;
	}
	
	/**
	 * Returns map entry names that stand for devices, skipping interfaces and IpSlaMonitor entries
	 * whose name contains "~", the source~dest form links use. Entries of other types are added
	 * even when their name is null.
	 */
	public List<String> fetchBVDevices(List<Properties> mapProps){
		List<String> devices = new ArrayList<String>();
		for(Properties props: mapProps){
			String type = props.getProperty("type");
			if("Interface".equals(type)){
				continue;
			}
			String devName = props.getProperty("name");
			if("IpSlaMonitor".equals(type) && devName != null && devName.contains("~")){
				continue;
			}
			devices.add(devName);
		}
		return devices;
	}
	
	/**
	 * This and the next three methods return SQL fragments that exclude FROMCENTRAL views when the
	 * server role is 2, and an empty string otherwise. Each fragment starts with a space so it can
	 * be appended directly. This form joins on columnName, for queries not built on
	 * BusinessViewDetails.
	 */
	public String getCentralBVSkipFilter(String columnName) {
		return (NmsUtil.getServerRole() == 2) ? " inner join (select GROUPNAME as CentralBVName from BusinessViewDetails where FROMCENTRAL = 'false') as SkipCentralBV on "+columnName+" = SkipCentralBV.CentralBVName" : "";
	}
	
	/**
	 * The AND form is for queries that already have a WHERE clause on BusinessViewDetails.
	 */
	public String getCentralBVSkipFilter() {
		return (NmsUtil.getServerRole() == 2) ? " AND BusinessViewDetails.FROMCENTRAL = 'false'" : "";
	}
	
	public String getCentralBVSkipWhereClause() {
		return getCentralBVSkipWhereClause("BusinessViewDetails");
	}
	
	/**
	 * The WHERE form is for queries with no WHERE clause yet. tableAlias must be the name or alias
	 * the query uses for BusinessViewDetails.
	 */
	public String getCentralBVSkipWhereClause(String tableAlias) {
		return (NmsUtil.getServerRole() == 2) ? " where "+tableAlias+".FROMCENTRAL = 'false'" : "";
	}
	
	public boolean isCentralUserBV(String bvName) {
		return isCentralUserBV(bvName, null);
	}
	
	/**
	 * Only evaluated when the server role is 2; otherwise it is false. It counts FROMCENTRAL views
	 * joined to the ManagedObject with this name, or with this MOID when the name is null, and is
	 * true only for a count of exactly 1.
	 */
	public boolean isCentralUserBV(String bvName, Long bvMOID) {
		boolean isCentralBV = false;
		if (NmsUtil.getServerRole() == 2) {
			Connection conn = null;
			DataSet bvDS = null;
			try {
			    SelectQuery bvSQ = new SelectQueryImpl(new Table("BusinessViewDetails"));
				Column bvCount = new Column("BusinessViewDetails","GROUPNAME").count();
				bvCount.setColumnAlias("BVCount");
				bvSQ.addSelectColumn(bvCount);
				bvSQ.addJoin(new Join("BusinessViewDetails","ManagedObject",new String[]{"GROUPNAME"},new String[]{"NAME"},Join.INNER_JOIN));
				Criteria bvCrit = new Criteria(new Column("BusinessViewDetails","FROMCENTRAL"),true,QueryConstants.EQUAL);
				if (bvName != null)
				    bvCrit = bvCrit.and(new Criteria(new Column("ManagedObject","NAME"), bvName,QueryConstants.EQUAL));
				else
				    bvCrit = bvCrit.and(new Criteria(new Column("ManagedObject","MOID"), bvMOID,QueryConstants.EQUAL));
				bvSQ.setCriteria(bvCrit);
				RelationalAPI relAPI = RelationalAPI.getInstance();
				conn = relAPI.getConnection();
				bvDS = relAPI.executeQuery(bvSQ, conn);
				if (bvDS.next()) {
					if (bvDS.getValue("BVCount") != null) {
						isCentralBV = (Integer) bvDS.getValue("BVCount") == 1 ? true : false;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				OpManagerDBUtil.getInstance().closeDataSetAndConn(bvDS, conn);
			}
		}
		return isCentralBV;
	}
	
	/**
	 * When the server role is 2, maps the MOID of each FROMCENTRAL view's group object to its
	 * group name. Otherwise, or on error, the map is empty or partly filled.
	 */
	public HashMap<Long, String>getCentralUserBVsInProbe() {
		HashMap<Long, String> centralBVs = new HashMap<Long, String>();
		if (NmsUtil.getServerRole() == 2) {
			Connection conn = null;
			DataSet bvDS = null;
			try {
				SelectQuery bvSQ = new SelectQueryImpl(new Table("BusinessViewDetails"));
				bvSQ.addSelectColumn(new Column("BusinessViewDetails", "*"));
				bvSQ.addSelectColumn(new Column("ManagedObject", "*"));

				bvSQ.addJoin(new Join("BusinessViewDetails", "ManagedObject", new String[] { "GROUPNAME" }, new String[] { "NAME" }, Join.INNER_JOIN));
				bvSQ.setCriteria(new Criteria(new Column("BusinessViewDetails", "FROMCENTRAL"), true, QueryConstants.EQUAL));
				
				RelationalAPI relAPI = RelationalAPI.getInstance();
				conn = relAPI.getConnection();
				bvDS = relAPI.executeQuery(bvSQ, conn);
				while (bvDS.next()) {
					centralBVs.put(bvDS.getAsLong("MOID"), bvDS.getAsString("GROUPNAME"));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				OpManagerDBUtil.getInstance().closeDataSetAndConn(bvDS, conn);
			}
		}
		return centralBVs;
	}
	
}
