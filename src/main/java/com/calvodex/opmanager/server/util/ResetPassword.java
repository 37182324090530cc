/*
 * Command-line tool that starts the database on its own, loads the Authentication and OpManager
 * modules, asks on standard input for confirmation and then resets the super admin password and
 * flags it for change at next logon. main drives the sequence: startServer must finish before
 * changePassword runs. After that the database is stopped in main's finally block and the process
 * exits with status 0, even after a caught exception. The only other exit is status 1 from
 * startServer on a cold start.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.tools.prevalent.ConsoleOut;

import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResetPassword extends StandAlonePersistence
{

	public static Logger logger = Logger.getLogger(ResetPassword.class.getName());

	/**
	 * Only prints a notice; the database connection is opened later in startServer.
	 */
	public ResetPassword()
	{
		showMsgInConsoleAndLog("\n Initializing DB Connection. Please wait...");
	}

	/**
	 * Loads system properties first, because server.home is read from them and copied to
	 * server.dir before startDB. Modules load in the order Authentication, then OpManager, before
	 * the server status is populated. Exceptions are printed and rethrown so main's catch and
	 * finally still run.
	 */
	public void startServer() throws Exception
	{
		try
		{
			Starter.loadSystemProperties();
			serverHome = System.getProperty("server.home");
			System.setProperty("server.dir", System.getProperty("server.home"));
			System.setProperty("skipOpmPreProcessor", "true");
			startDB();
			// A cold start means the schema was just created, so there is no existing password to
			// reset. The database is stopped here because System.exit skips main's finally block.
			if(PersistenceInitializer.isColdStart())
			{
				ConsoleOut.println("\n----------------------------FAILED TO EXECUTE SCRIPT-------------------------------------------- ");
				showMsgInConsoleAndLog("Database has been corrupted as the script executed in FreshStart. Please reintialize database or re-install. FreshStart doesn't require password reset.");
				ConsoleOut.println("\n----------------------------------------------------------------------------------------------- ");
				stopDB();
				System.exit(1);
			}
			
			ConsoleOut.print("Loading module...\n");
			ConsoleOut.print("Authentication");
			loadModule("Authentication");
			ConsoleOut.print("OpManager");
			loadModule("OpManager");
			populateServerStatus();
		}
		catch(Exception e)                                                                                                                                                                                                                                                                              {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Sends the same text to the console and to the logger at INFO level.
	 */
	private static void showMsgInConsoleAndLog(String msg)
	{
		ConsoleOut.println(msg);
		logger.log(Level.INFO, msg);
	}

	public static void main(String[] args) throws Exception
	{
		ResetPassword resetPwd = new ResetPassword();
		try
		{
			resetPwd.startServer();
			String option = "y";
			ConsoleOut.println("\n------------------------------------------------------------------------ ");
			showMsgInConsoleAndLog("\n1. Are you sure to reset the password for Super admin user ? [y or n]");
			Scanner scanner = new Scanner(System.in);
			// next() reads only the first whitespace-separated token, so an answer such as "yes"
			// falls to the default branch and nothing is reset.
			option = scanner.next();
			logger.log(Level.INFO, "Option choosed :"+option);
			switch(option)
			{
				case "y":
				case "Y":
					resetPwd.changePassword();
					break;
				case "n":
				case "N":
					break;
	                default:
	                	showMsgInConsoleAndLog("\n Invalid Option!");
				}
		    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			StandAlonePersistence standalone = new StandAlonePersistence();
			standalone.stopDB();
		}
		ConsoleOut.println("\n------------------------------------------------------------------------ ");
		// Exits with 0 whether the reset ran, was declined or failed with a caught exception.
		System.exit(0);
	}

	/**
	 * Looks up the super admin name and resets the password through AuthUtil, then marks the
	 * default-password status for the same user's ID. A failure in AuthUtil propagates to main
	 * before the status row or the success message.
	 */
	private void changePassword() throws Exception
	{
		AuthUtil.changePassword(ITOMAAAUtil.getSuperAdminUserName(), "System", "admin");
		populateDefPWDStatus(ITOMAAAUtil.getSuperAdminUserId());
		showMsgInConsoleAndLog("\nPassword has been reset as 'admin'. Please change your password at first logon.");
	}

	/**
	 * The delete criteria match the property name only, so the IS_DEF_PWD_CHANGED row is removed
	 * for every user. The select that follows uses the same criteria, finds nothing, and a single
	 * row with value "reset" is added for userID. Exceptions are printed and swallowed, so
	 * changePassword still reports success.
	 */
	private void populateDefPWDStatus(long userID)
	{
		try
		{
			Criteria crit1 = new Criteria(Column.getColumn("AaaUserProperty", "PROP_NAME"), "IS_DEF_PWD_CHANGED", QueryConstants.EQUAL);
			DataAccess.delete(crit1);
			SelectQuery sq = new SelectQueryImpl(new Table("AaaUserProperty"));
			sq.addSelectColumn(Column.getColumn("AaaUserProperty", "*"));
			sq.setCriteria(crit1);
			DataObject obj = DataAccess.get(sq);
			if (obj.isEmpty())
			{
				Row r = new Row("AaaUserProperty");
				r.set("USER_ID", userID);
				r.set("PROP_NAME", "IS_DEF_PWD_CHANGED");
				r.set("PROP_VALUE", "reset");
				obj.addRow(r);
				DataAccess.add(obj);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
