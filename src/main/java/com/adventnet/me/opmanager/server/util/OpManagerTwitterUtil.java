/*
 * Keeps the Twitter account used for alarm control in the OpManagerTwitterProfile table and turns
 * incoming direct messages into alarm actions. generateXml parses a direct-message XML feed, hands
 * each message's text and sender to handleAlarm, and returns the id of the first message.
 * handleAlarm reads an alarm id and a command word from the text, maps the sender to an OpManager
 * user through getUserNameForTwitterId, and then clears, deletes or updates the alarm. The profile
 * row also holds the last read message id (DMID), which getTwittterAccountDeatails returns as
 * since_id and updateDirectMessageId writes from static fields of ReadDirectMessageThread.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.ReadDirectMessageThread;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.extranet.utils.server.SAXErrorHandler;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpManagerTwitterUtil {

	/**
	 * Created lazily by getInstance, which is synchronized so that concurrent first calls build
	 * only one instance.
	 */
	private static OpManagerTwitterUtil handle=null;
	
	public static synchronized OpManagerTwitterUtil getInstance(){
		if(handle==null)
		{
			handle = new OpManagerTwitterUtil();
		}
		return handle;
	}
	
	/**
	 * Private so that callers go through getInstance.
	 */
	private OpManagerTwitterUtil(){}
	
	/**
	 * Only the first row is read, so the result reflects one profile. It is an empty Properties
	 * when the table has no rows, and null on any exception. A null USERNAME or PASSWORD makes
	 * Properties.put throw, so that case also ends in null.
	 */
	public Properties getTwittterAccountDeatails(){
		
		try
		{
			Row rulerow=null;
			SelectQuery sq = new SelectQueryImpl(new Table("OpManagerTwitterProfile"));
			sq.addSelectColumn(new Column("OpManagerTwitterProfile","*"));
			DataObject dobj = DataAccess.get(sq);
			Iterator itr = dobj.getRows("OpManagerTwitterProfile");
			Properties twitterProps = new Properties();
			if(itr.hasNext())
			{
				rulerow=(Row)itr.next();
				twitterProps.put("twitterId", rulerow.get("USERNAME"));
				twitterProps.put("twitterPwd", rulerow.get("PASSWORD"));
				Long id = (Long)rulerow.get("DMID");
				// since_id is set only when DMID holds a value; callers must allow for it being
				// absent.
				if (id != null) {
					twitterProps.setProperty("since_id", id.toString());
				}
			}
			return twitterProps;
		}
		catch(Exception e) {
			System.err.println("Exception while getting Twittter Account Deatails from DB :"+e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns true both after writing and when since_id is null or empty and nothing is written.
	 * It returns false only on an exception, for example when since_id is not a number and new
	 * Long throws NumberFormatException.
	 */
	public boolean updateDirectMessageId(){
		
		try {
			
			String since_id = ReadDirectMessageThread.since_id;
			if(since_id != null && !since_id.equals("") )
			{
				UpdateQueryImpl uimpl = new UpdateQueryImpl("OpManagerTwitterProfile");
				Long id = new Long(ReadDirectMessageThread.since_id);
				// The row is matched on the user name held by ReadDirectMessageThread; if no row
				// matches, nothing changes but true is still returned.
				Criteria updateCrit = new Criteria(new Column("OpManagerTwitterProfile", "USERNAME"), ReadDirectMessageThread.twitterUserName,QueryConstants.EQUAL);
				uimpl.setCriteria(updateCrit);
				uimpl.setUpdateColumn("DMID", id );
				DataAccess.update(uimpl);
			}
			return true;	
		}
		catch(Exception e) {
			System.err.println("Exception while updating Direct Message Id in to DB :"+e.getMessage());
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * This method gets the twitter ids, separated by comma, configured for the given user id
	 * @return the twitter ids, or null if none are found
	 */
	public String getTwitterIdsForUserName(long userId)
	{
		ResultSet rs=null;
		Statement stmt=null;
		String twitterIdString=null;
		try
		{
			Connection conn=ConnectionPool.getInstance().getConnection();
			stmt=conn.createStatement();
			// Only the first matching row is read; the result is null when there is no row or the
			// query fails.
			String query="select TWITTERID from LoginContactDetails where USERID="+userId;
			rs=stmt.executeQuery(query);
			boolean breakLoop=false;
			if(rs.next())
			{
				twitterIdString=rs.getString("TWITTERID");
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		finally
		{
			try
			{
				if(stmt!=null)
				{
					stmt.close();
				}
				if(rs!=null)
				{
					rs.close();
				}
			}
			catch(Exception e)
			{}
		}

		return twitterIdString;
	}

	/**
	 * This method gets the OpManager user name that has the given twitter id among its twitter ids
	 * @return the user name, or null if none is found
	 */
	public String getUserNameForTwitterId(String twitterId)
	{
		ResultSet rs=null;
		PreparedStatement stmt=null;
		String user=null;
		String twitterIdString=null;
		String userId=null;
		try
		{
			Connection conn=ConnectionPool.getInstance().getConnection();
			String query="select USERID,TWITTERID from LoginContactDetails where TWITTERID like ?";
			stmt=conn.prepareStatement(query);
			// LIKE with wildcards is only a coarse filter, since "min" would also match a row
			// holding "admin". The split and trim below keep exact matches only. For example, a
			// row "ops, admin" searched for "admin" splits into "ops" and " admin", and the
			// trimmed second entry matches.
			stmt.setString(1, "%"+twitterId+"%");
			rs=stmt.executeQuery();
			boolean breakLoop=false;
			while(rs.next())
			{
				twitterIdString=rs.getString("TWITTERID");
				String ids[] = twitterIdString.split(",");
				for(int i=0;i<ids.length;i++)
				{
					if(twitterId.equals(ids[i].trim()))
					{
						breakLoop=true;
						break;
					}

				}

				// The first row with an exact match wins. Its USERID is turned into a string for
				// the UserConfigAPI lookup, whose USERNAME property becomes the result.
				if(breakLoop)
				{
					userId=rs.getLong("USERID")+"";
					UserConfigAPI userConfigAPI = (UserConfigAPI)NmsUtil.getAPI("UserConfigAPI");
					Properties userProps = userConfigAPI.getUserDetailsForUserId(userId);
					user=userProps.getProperty("USERNAME");
					break;
				}
			}


		}
		catch(Exception e)
		{
			System.err.println("Exception while getting the OpManager user name for twitter Id from DB :"+e.getMessage());
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(stmt!=null)
				{
					stmt.close();
				}
				if(rs!=null)
				{
					rs.close();
				}
			}
			catch(Exception e)
			{}
		}
		return user;
	}

	public String generateXml(byte[] bytes)
	{
		Document doc =null;
		String actionString = null;
		String twitterUser = null;
		String since_id = null;

		try 
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities are switched off before the builder is created so that the parse
			// reads only the given bytes.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(new SAXErrorHandler());
			doc = db.parse(new ByteArrayInputStream(bytes));
			Element element = doc.getDocumentElement();
			NodeList dmList=  element.getElementsByTagName("direct_message");
			// The index k in the loop below chooses the target by position in this array: 0 is the
			// id, 1 the text and 2 the sender.
			String[] tempArr = {"id","text","sender_screen_name"};
			if(dmList!=null)
			{
				for(int i=0;i<dmList.getLength();i++)
				{
					if(dmList.item(i) instanceof Element)
					{
						Element e = (Element)dmList.item(i);
						for(int k=0;k<tempArr.length;k++)
						{
							NodeList myNodeList = e.getElementsByTagName(tempArr[k]);
							if(myNodeList.getLength()>0)
							{
								Node elem = myNodeList.item(0);
								if(elem.hasChildNodes())
								{
									Node childNode=elem.getFirstChild();
									while (childNode != null) 
									{
										// If an element has several text children, each one
										// overwrites the previous value, so the last one is kept.
										if(childNode.getNodeType() == Node.TEXT_NODE)
										{
											// Only the id of the message at index 0 is kept and
											// returned; it stays null if the parse fails or no
											// direct_message exists.
											if(k==0 && i==0){
												since_id = childNode.getNodeValue();
											}
											if(k==1){
												actionString = childNode.getNodeValue();		
				
											}
											if(k==2){
												twitterUser = childNode.getNodeValue();
											}
										}
										childNode = childNode.getNextSibling();
									}
								}	
							}
						}	
						// Called for every message element even when text or sender is missing;
						// handleAlarm returns early on null.
						handleAlarm(actionString, twitterUser);
					}
					// Reset so that a message lacking text or sender cannot reuse the values of
					// the previous one.
					actionString = null;
					twitterUser = null;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return since_id;
	}

	/**
	 * Expects text of the form "<alarm id> <command>", for example "1234 ack" acknowledges alarm
	 * 1234 on behalf of the user mapped to the sender. If the first word is not a number, nothing
	 * happens.
	 */
	public void handleAlarm(String actionMsg, String teitterId){

		if(actionMsg == null || actionMsg.equals("") || teitterId == null || teitterId.equals("")){
			return;
		}

		String temp[] = actionMsg.split(" ");
		Long id = null;
		try{
			id = new Long(temp[0]);
		}
		catch(Exception e){
			return;
		}
		ResultSet alertResultSet=null;
		ResultSet eventResultSet=null;
		Statement stmt=null;
		String selectQuery=null;
		String source=null;
		String entity=null;
		String userName=getUserNameForTwitterId(teitterId.trim());
		try{
			Connection conn=ConnectionPool.getInstance().getConnection();
			stmt=conn.createStatement();
			// The id is looked up in Alert first and only falls back to Event when no alert row
			// exists.
			selectQuery="select SOURCE,ENTITY from Alert where ID="+id.longValue();
			alertResultSet=stmt.executeQuery(selectQuery);
			if(alertResultSet.next())
			{
				source=alertResultSet.getString(1);
				entity=alertResultSet.getString(2);
			}
			else
			{
				selectQuery="select SOURCE,ENTITY from Event where ID="+id.longValue();
				eventResultSet=stmt.executeQuery(selectQuery);
				if(eventResultSet.next())
				{
					source=eventResultSet.getString(1);
					entity=eventResultSet.getString(2);
				}
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(stmt!=null)
				{
					stmt.close();
				}
				if(alertResultSet!=null)
				{
					alertResultSet.close();
				}
				if(eventResultSet!=null)
				{
					eventResultSet.close();
				}
			}
			catch(Exception e)
			{}
		}
		Properties  properties= new Properties();
		
		// Both the entity and a mapped user name are needed to act; an unknown sender or id ends
		// here without any change.
		if(entity == null || entity.equals("") || userName == null || userName.equals(""))
		{
			return;
		}
		properties.put("entity",entity);
		
		properties.put("who",userName);
		// The text is split on single spaces, so "1234  ack" with two spaces yields an empty
		// command. Commands match by prefix, so "acknowledge" counts as "ack", while "unack" does
		// not start with "ack".
		String str = temp.length > 1 ? temp[1] : "";
		if(str.startsWith("ack")){
			properties.put("Acknowledge","true");
		}
		if(str.startsWith("unack")){
			properties.put("Acknowledge","false");
		}
		OpManagerServerUtil serverUtil = new OpManagerServerUtil();
		// Delete and clear go through actionForClearOrDeleteAlarm and return before updateAlertDB.
		// Any other word, or none, updates the alert with only entity and who set.
		if(str.startsWith("delete")){
			serverUtil.actionForClearOrDeleteAlarm(source, entity, "Delete", userName);
			return;
		}
		if(str.startsWith("clear")){
			serverUtil.actionForClearOrDeleteAlarm(source, entity, "Clear", userName);
			return;
		}
		OpManagerServerUtil.updateAlertDB(properties);
	}
	
	/**
	 * This method add admin Twitter Profile details  to DB
	 * @param userprops the twitter id and password
	 * @return true if the profile was added
	 */

	public boolean addTwittterAccountDeatails(Properties userprops){
		try
		{
			Row addRow= new Row("OpManagerTwitterProfile");
			addRow.set("USERNAME", userprops.getProperty("twitterId"));
			addRow.set("PASSWORD", userprops.getProperty("twitterPwd"));
			// DMID starts at 0, so since_id reads "0" until a message id is stored.
			addRow.set("DMID",new Long(0));
			DataObject dao= DataAccess.constructDataObject();
			dao.addRow(addRow);
			DataAccess.add(dao);
			return true;
		}
		catch(Exception e) {
			System.err.println("Exception while adding OpManager admin Twitter Profile"+e.getMessage());
			e.printStackTrace();
		}
		return false;
	}	
	
	/**
	 * This method updates admin Twitter Profile details  to DB
	 * @param userprops the new twitter id and password
	 * @return true if the profile was updated
	 */

	public boolean updateTwittterAccountDeatails(Properties userprops,String oldUser){
		try
		{
			UpdateQueryImpl uimpl = new UpdateQueryImpl("OpManagerTwitterProfile");
			Criteria updateCrit = new Criteria(new Column("OpManagerTwitterProfile", "USERNAME"), oldUser,QueryConstants.EQUAL);
			uimpl.setCriteria(updateCrit);
			uimpl.setUpdateColumn("USERNAME", userprops.get("twitterId"));
			uimpl.setUpdateColumn("PASSWORD", userprops.get("twitterPwd"));
			// reset the last read direct message id when the twitter id changes
			if(!oldUser.equals(userprops.get("twitterId")))
			{
				uimpl.setUpdateColumn("DMID", new Long(0));
			}
			DataAccess.update(uimpl);
			return true;
		}
		catch(Exception e) {
			System.err.println("Exception while updating OpManager admin Twitter Profile"+e.getMessage());
			e.printStackTrace();
		}
		return false;
	}

}
