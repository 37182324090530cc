/*
 * Reads and writes a user's contact details (email, landline, mobile, SMS mail id, Twitter id)
 * keyed by the numeric user id, and checks whether a login name exists. The private constructor
 * registers relational-API prepared-statement ids into static fields, and getInstance is the only
 * way to get an instance, so those ids are always set before checkUserExistence or updateTwitterId
 * fetch a statement by id. Most writes go through DataAccess on the ContactDetails table: a user
 * name and domain are resolved to an id, then the single row for that id is added or updated.
 * modifyLoginDetails can also rename the user's login when the request allows it.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.itom.framework.usermgmnt.CurrentUserDetails;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.nms.authentication.UserConfigAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

public class UserContactInfoUtil{

	private UserContactInfoUtil(){
		initialize();
	}

	/**
	 * Each query is registered once and later calls fetch it from the pool by the returned id. On
	 * PostgreSQL the existence check uses ilike, so name and domain match regardless of case;
	 * other databases compare with plain equality.
	 */
	private void initialize(){
		String queryToCheckUserExistence = "select count(*) from AaaLogin where NAME=? AND DOMAINNAME=?";
		if( PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL") ){
			queryToCheckUserExistence = "select count(*) from AaaLogin where NAME ilike ? AND DOMAINNAME ilike ?";
		}
		preparedStmtToCheckUserExistenceID =  NmsUtil.relapi.getPreparedStatementID(queryToCheckUserExistence);
		String queryToInsertUserDetails = "insert into LoginContactDetails values(?,?,?,?,?,?)";
		preparedStmtToInsertDataID = NmsUtil.relapi.getPreparedStatementID(queryToInsertUserDetails);
		String queryToDeleteData = "delete from LoginContactDetails where USERID=?";
		preparedStmtToDeleteDataID = NmsUtil.relapi.getPreparedStatementID(queryToDeleteData);
		String queryToModifyData = "UPDATE LoginContactDetails set EMAILID=?, LANDLINE=?, MOBILE=?, SMSMAILID=?, TWITTERID=? WHERE USERID=?";
		preparedStmtToModifyDataID = NmsUtil.relapi.getPreparedStatementID(queryToModifyData);
		String queryToGetData = "select * from LoginContactDetails where USERID=?";
		preparedStmtToGetDataID = NmsUtil.relapi.getPreparedStatementID(queryToGetData);
		String queryToUpdateTwitterId = "UPDATE LoginContactDetails set TWITTERID=? WHERE USERID=?";
		preparedStmtToUpdateTwitterId = NmsUtil.relapi.getPreparedStatementID(queryToUpdateTwitterId);
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance and register the
	 * statements only once.
	 */
	public static synchronized UserContactInfoUtil getInstance() {
		if(contactInfoUtil == null) {
			contactInfoUtil = new UserContactInfoUtil();
		}
		return contactInfoUtil;
	}

	/**
	 * Returns 1 when at least one AaaLogin row matches the name and domain, and 0 otherwise; it
	 * also returns 0 when the lookup throws, because the exception is discarded.
	 */
	public int  checkUserExistence(String userName, String domainName){
		int count = 0;
		PreparedStatementWrapper ps = NmsUtil.relapi
										.fetchPreparedStatement(preparedStmtToCheckUserExistenceID);
		ResultSet rs =null;
		try{
			PreparedStatement preparedStmt= ps.getPreparedStatement();
			// The parameter order follows the query text: name first, then domain. A local user's
			// domain NULL is stored as "-".
			preparedStmt.setString(1,userName);
			preparedStmt.setString(2,"NULL".equals(domainName) ? "-" : domainName);
			if(preparedStmt!=null){
	  			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			}
			if(rs != null){
				rs.next();
				if(rs.getInt(1) == 0){
					count = 0;
				}
				else{
					count = 1;
				}
			}
		}catch(Exception e){}
		finally{
			if(rs!=null){
				try{
					rs.close();
				}catch(Exception e){
					System.err.println("Exception occured while trying to close the resultSet");
					e.printStackTrace();
				}
			}
			// The pooled statement is handed back on every path, so the same id can be fetched
			// again by later calls.
			NmsUtil.relapi.returnPreparedStatement(ps);
		}
		return count;
   }

	/**
	 * The statement ids stay 0 until initialize runs in the private constructor.
	 */
	private static UserContactInfoUtil contactInfoUtil = null;
	private static int preparedStmtToCheckUserExistenceID = 0;
	private static int  preparedStmtToInsertDataID = 0;
	private static int  preparedStmtToDeleteDataID = 0;
	private static int  preparedStmtToModifyDataID = 0;
	private static int preparedStmtToGetDataID = 0;
	private static int preparedStmtToUpdateTwitterId = 0;

	/**
	 * Input keys are emailId, landLine, mobileNo, smsId, userName, domainName and twitterId.
	 * Failures are printed and not reported to the caller.
	 */
	public void insertIntoContactDetails(Properties contactProps){

		try{
			DataObject obj = DataAccess.constructDataObject();
			String emailId = contactProps.getProperty("emailId");
			String phone = contactProps.getProperty("landLine");
			String mobileNo = contactProps.getProperty("mobileNo");
			String smsId = contactProps.getProperty("smsId");
			String userName = contactProps.getProperty("userName");
			String domainName = contactProps.getProperty("domainName");
			String twitterId = contactProps.getProperty("twitterId");

			// If the name and domain resolve to no user, nothing is written and no error is
			// raised.
			Long loginId = MickeyLiteUtil.getUserId(userName, domainName);
			if(loginId != null){
			   Row r = new Row("ContactDetails");
				r.set("USERID",loginId.longValue());
				// An absent property leaves its column unset in the new row, so only supplied
				// fields are stored.
				if(emailId != null){
					r.set("EMAILID",emailId);
				}
				if(phone != null){
					r.set("LANDLINE",phone);
				}
				if(mobileNo != null){
					r.set("MOBILE",mobileNo);

				}
				if(smsId != null){
					r.set("SMSMAILID",smsId);
				}
				if(twitterId != null){
					r.set("TWITTERID",twitterId);
				}

				obj.addRow(r);
				DataAccess.add(obj);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean removeFromContactDetails(long userId){
		return true;
	}

	/**
	 * A user that cannot be resolved makes userId null, and the longValue call then throws. The
	 * catch turns that into an empty Properties.
	 */
	public Properties getLoginContactDetails(String userName,String domainName){
		try{
				Long userId = MickeyLiteUtil.getUserId(userName, domainName);
				return getLoginContactDetails(userId.longValue());
		}catch(Exception ee){
			ee.printStackTrace();
			return (new Properties());
		}
	}

	/**
	 * Output keys differ from the input keys used by the write methods: USERID goes to uName,
	 * EMAILID to eId, LANDLINE to lLine, MOBILE to mobile, and SMSMAILID and TWITTERID to smsId
	 * and twitterId. Null columns are left out.
	 */
	public Properties getLoginContactDetails(long userId){
		Properties contactProps = new Properties();
		try{
			Criteria crit = new Criteria(new Column("ContactDetails","USERID"),userId,QueryConstants.EQUAL);
			DataObject obj = DataAccess.get("ContactDetails",crit);
			// No row for the id gives an empty Properties, which updateTwitterId reads as "no
			// contact row yet".
			if(obj.isEmpty()){
				return contactProps;
			}
			Row r = obj.getFirstRow("ContactDetails");

			if(r.get("USERID") != null){
				contactProps.setProperty("uName",r.get("USERID").toString());

			}
			if(r.get("EMAILID") != null){
				contactProps.setProperty("eId",r.get("EMAILID").toString());
			}
			if(r.get("LANDLINE") != null){
				contactProps.setProperty("lLine",r.get("LANDLINE").toString());
			}
			if(r.get("MOBILE") != null){
				contactProps.setProperty("mobile",r.get("MOBILE").toString());
			}
			if(r.get("SMSMAILID") != null){
				contactProps.setProperty("smsId",r.get("SMSMAILID").toString());
			}
			if(r.get("TWITTERID") != null){
				contactProps.setProperty("twitterId",r.get("TWITTERID").toString());
			}
		}catch(DataAccessException e){
			e.printStackTrace();
		}
		return contactProps;
	}

	/**
	 * Always returns true, even for an unknown user. Only DataAccessException is caught, so a
	 * non-numeric userId property makes Long.valueOf throw to the caller.
	 */
	public boolean modifyLoginDetails(String userName,String domainName,Properties contactProps){

		try{
			String userId = contactProps.getProperty("userId");
			Long loginId=null;
			// An explicit userId property takes priority over looking the user up by name and
			// domain.
			if( userId == null)
				loginId = MickeyLiteUtil.getUserId(userName,domainName);
			else
				loginId = Long.valueOf(userId);
			if(loginId == null){
				return true;
			}

			String emailId = contactProps.getProperty("emailId");
			String phone = contactProps.getProperty("landLine");
			String mobileNo = contactProps.getProperty("mobileNo");
			String smsId = contactProps.getProperty("smsId");
			String twitterId = contactProps.getProperty("twitterId");
			Criteria crit = new Criteria(new Column("ContactDetails","USERID"),loginId,QueryConstants.EQUAL);
			DataObject obj = DataAccess.get("ContactDetails",crit);
			// Works as an upsert: with no row it adds one with the supplied fields; otherwise it
			// overwrites only the fields that are present and keeps the others.
			if(obj.isEmpty()){
				Row r = new Row("ContactDetails");
				r.set("USERID",loginId.longValue());
				if(emailId != null){
					r.set("EMAILID",emailId);
				}
				if(phone != null){
					r.set("LANDLINE",phone);
				}
				if(mobileNo != null){
					r.set("MOBILE",mobileNo);
				}
				if(smsId != null){
					r.set("SMSMAILID",smsId);
				}
				if(twitterId != null){
					r.set("TWITTERID",twitterId);
				}
				obj.addRow(r);
				DataAccess.add(obj);
			}else{
			    Row r = obj.getFirstRow("ContactDetails");
				if(emailId != null){
					r.set("EMAILID",emailId);
				}
				if(phone != null){
					r.set("LANDLINE",phone);
				}
				if(mobileNo != null){
					r.set("MOBILE",mobileNo);
				}
				if(smsId != null){
					r.set("SMSMAILID",smsId);
				}
				if(twitterId != null){
					r.set("TWITTERID",twitterId);
				}
				obj.updateRow(r);
				DataAccess.update(obj);
			}

			// A rename needs a newUserName key, plus either reqFromCentral set to "true", or all
			// three of: App Manager not installed, the usermgmt.admin.rename.allowed system
			// property set to true, and a current user who is super admin.
			if((Boolean.valueOf(contactProps.getProperty("reqFromCentral","false")) ||
			(!AppManagerAuthUtil.isAppManagerInstalled() && Boolean.valueOf(System.getProperty("usermgmt.admin.rename.allowed","false")) && (ITOMAAAUtil.isSuperAdmin(CurrentUserDetails.getCurrentUser().getUserId())))) && contactProps.containsKey("newUserName")) {
				// The account is loaded by the old userName, so the rename sets AaaUser FIRST_NAME
				// and AaaLogin NAME to the new name in one persisted update.
				DataObject dobj = AuthDBUtil.getAccountDO(userName, "System");
				Row userRow = dobj.getRow("AaaUser");
				userRow.set("FIRST_NAME", contactProps.getProperty("newUserName"));
				dobj.updateRow(userRow);
				Row loginRow = dobj.getRow("AaaLogin");
				loginRow.set("NAME", contactProps.getProperty("newUserName"));
				dobj.updateRow(loginRow);
				// The UserArchive row is not read from dobj; it is built from the USER_ID and the
				// new name and passed to updateBlindly.
				Row userArchiveRow = new Row("UserArchive");
				userArchiveRow.set("USER_ID", userRow.get("USER_ID"));
				userArchiveRow.set("NAME", contactProps.getProperty("newUserName"));
				dobj.updateBlindly(userArchiveRow);
				MickeyLiteUtil.getPersistence().update(dobj);
				// superadminUserNameUpdated is called only for local requests, not when
				// reqFromCentral is true.
				if(!(Boolean.valueOf(contactProps.getProperty("reqFromCentral","false")))){
					ITOMAAAUtil.superadminUserNameUpdated();
				}
			}
		}catch(DataAccessException e){
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns false only when an exception occurs. The pooled statement is fetched before the try
	 * so the finally can return it on every path, including the early insert return.
	 */
	public boolean updateTwitterId(String userName,String domainName,String twitterId){
			PreparedStatementWrapper ps = NmsUtil.relapi
														.fetchPreparedStatement(preparedStmtToUpdateTwitterId);
			try{
				UserConfigAPI userConfig  = (UserConfigAPI)NmsUtil.getAPI("UserConfigAPI");
				long userId = userConfig.getUserIdForUserName(userName,domainName);
				Properties loginContactProps = getLoginContactDetails(userId);
				// With no contact row yet, it inserts one holding the Twitter id and empty strings
				// for the other fields. insertIntoContactDetails then resolves the user again by
				// name and domain.
				if(loginContactProps.size() == 0){
						Properties contactProps = new Properties();
						contactProps.setProperty("userName",userName);
						contactProps.setProperty("domainName",domainName);
						contactProps.setProperty("emailId","");
						contactProps.setProperty("landLine","");
						contactProps.setProperty("mobileNo","");
						contactProps.setProperty("smsId","");
						contactProps.setProperty("twitterId",twitterId);
						insertIntoContactDetails(contactProps);
						return true;
				}
				// Parameter order follows the UPDATE text: Twitter id first, then user id.
				PreparedStatement preparedStmt= ps.getPreparedStatement();
				preparedStmt.setString(1,twitterId);
				preparedStmt.setLong(2,userId);
				if(preparedStmt!=null){
					NmsUtil.relapi.executeUpdate(preparedStmt);
				}
			}
			catch(Exception e){
				e.printStackTrace();
				return false;
			}finally{
				NmsUtil.relapi.returnPreparedStatement(ps);
			}
			return true;
	 }

	/**
	 * Errors are printed and not reported to the caller.
	 */
	public void updateEmailId(long userId,String emailId){

		try
		{
			Criteria criteria = new Criteria(new Column("ContactDetails","USERID"),userId,QueryConstants.EQUAL);
			DataObject obj = DataAccess.get("ContactDetails",criteria);
			// A new row stores EMAILID only when emailId is non-null.
			if(obj.isEmpty())
			{
				Row r = new Row("ContactDetails");
				r.set("USERID",Long.valueOf(userId));
				if(emailId!=null)
				{
					r.set("EMAILID",emailId);
				}

				obj.addRow(r);
				DataAccess.add(obj);
			}
			else{
				// For an existing row, a null emailId leaves the stored value unchanged, and no
				// update is issued.
				if(emailId != null)
				{
					Row r = obj.getFirstRow("ContactDetails");
					r.set("EMAILID",emailId);
					obj.updateRow(r);
					DataAccess.update(obj);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
