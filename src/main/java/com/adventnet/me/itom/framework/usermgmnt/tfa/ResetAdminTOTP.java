/*
 * A console tool that regenerates the super admin's TOTP secret outside the running server.
 * startServer loads system properties, starts the database, stops with exit status 1 on a cold
 * start, then loads the Authentication and OpManager modules. main then asks for y or n, and
 * resetAdminUserTOTP acts only when TFA is enabled with TOTP_AUTHENTICATOR as its type. The
 * database is stopped in a finally block and the process ends with exit status 0.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.tools.prevalent.ConsoleOut;

import java.util.Scanner;

public class ResetAdminTOTP extends StandAlonePersistence {
	
	public ResetAdminTOTP() {
        // The constructor only prints a notice; the database is started later by startServer.
        showMsgInConsoleAndLog("\n Initializing DB Connection. Please wait...");
    }

    public void startServer() throws Exception {
        try {
            // System properties are loaded first so that server.home can be read and copied into
            // server.dir.
            Starter.loadSystemProperties();
            serverHome = System.getProperty("server.home");
            System.setProperty("server.dir", System.getProperty("server.home"));
            System.setProperty("skipOpmPreProcessor", "true");
            startDB();
            // On a cold start the database was just created, so nothing is reset: the tool prints
            // an error, stops the database and exits with status 1.
            if (PersistenceInitializer.isColdStart()) {
                ConsoleOut.println("\n----------------------------FAILED TO EXECUTE SCRIPT-------------------------------------------- ");
                showMsgInConsoleAndLog("Database has been corrupted as the script executed in FreshStart. Please reintialize database or re-install. FreshStart doesn't require totp reset.");
                ConsoleOut.println("\n----------------------------------------------------------------------------------------------- ");
                stopDB();
                System.exit(1);
            }
            ConsoleOut.print("Loading module...\n");
            ConsoleOut.print("Authentication");
            // Both modules are loaded before any TFA lookup is made in resetAdminUserTOTP.
            loadModule("Authentication");
            ConsoleOut.print("OpManager");
            loadModule("OpManager");
            populateServerStatus();
        }catch(Exception e){
            OpManagerLogger.printErr(1, "Exception occured while starting modules for reset super admin TOTP",e);
            // The exception is rethrown so that main's catch reports it and its finally block
            // stops the database.
            throw e;
        }
    }
    
    private static void showMsgInConsoleAndLog(String msg) {
        ConsoleOut.println(msg);
        OpManagerLogger.printLog(1, msg);
    }

    public static void main(String[] args) throws Exception {
        ResetAdminTOTP resetTOTP = new ResetAdminTOTP();
        try {
        	resetTOTP.startServer();
        	String option = "n";
        	ConsoleOut.println("\n------------------------------------------------------------------------ ");
            showMsgInConsoleAndLog("\n1. Are you sure to reset the TOTP for Super admin user ? [y or n]");
            Scanner scanner = new Scanner(System.in);
            // next() blocks until input arrives and reads only the first whitespace-delimited
            // token, replacing the default n.
            option = scanner.next();
            OpManagerLogger.printLog(1, "Option choosed :" + option);
            // The match is case-sensitive on the whole token, so only y, Y, n or N is accepted;
            // anything else prints Invalid Option.
            switch(option) {
                case "y" :
                case "Y" :
                	resetTOTP.resetAdminUserTOTP();
                    break;
                case "n" :
                case "N" :
                    break;
                default:
                    showMsgInConsoleAndLog("\n Invalid Option!");
                    break;
            }
        } catch (Exception e) {
            ConsoleOut.println("\nError while processing the request. Please refer logs for further details.");
            OpManagerLogger.printErr(1, "Exception while reset TOTP for super admin",e);
        } finally {
            // Runs on both the success and error paths, using a fresh StandAlonePersistence to
            // stop the database.
            new StandAlonePersistence().stopDB();
        }
        ConsoleOut.println("\n------------------------------------------------------------------------ ");
        // The exit status is 0 even after an error caught above; only the cold-start path exits
        // with 1.
        System.exit(0);
    }
    
    public void  resetAdminUserTOTP() {
    	try {
			// An absent enabled key counts as false.
			boolean isTFAEnabled=(Boolean) TFAUtil.getTFAConfig().getOrDefault("enabled", false);
	    	// Both conditions must hold; otherwise only the explanatory message is printed.
	    	if (isTFAEnabled && "TOTP_AUTHENTICATOR".equals(TFAUtil.getTFAConfig().get("tfaType"))) {
	    		long superAdminUserID = ITOMAAAUtil.getSuperAdminUserId();
	    		TFAUtil.regenerateTOTPSecret(superAdminUserID);
	    		ConsoleOut.println("\n------------------------------------------------------------------------ ");
	    		showMsgInConsoleAndLog("\nTOTP has been reset for super admin. Please configure TOTP upon your next login.");
	    		ConsoleOut.println("\n------------------------------------------------------------------------ ");
	    	} else {
	    		showMsgInConsoleAndLog("\nTFA not enabled or TOTP is not selected as authenticator mode. TOTP can't be reset for super admin user.");
	    	}
		} catch (Exception e) {
			ConsoleOut.println("\nError while processing the request. Please refer logs for further details.");
            OpManagerLogger.printErr(1, "Exception while reset TOTP for super admin",e);
		}
    }

}
