/*
 * Command-line tool that starts the persistence layer on its own, asks the operator on the console
 * for confirmation, and then turns two-factor authentication off through TFAUtil. main builds the
 * instance (the constructor only prints a notice) and calls startServer, which loads system
 * properties, starts the database, refuses to continue on a cold start and loads the two named
 * modules. main then reads one answer from standard input, and only "y" or "Y" leads to
 * disableTFA. In every outcome the database is stopped in the finally block and the JVM exits with
 * status 0, even when startup threw.
 */
package com.adventnet.me.itom.framework.usermgmnt.tfa;

import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.tools.prevalent.ConsoleOut;

import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DisableTFA extends StandAlonePersistence {

    public static Logger logger = Logger.getLogger(DisableTFA.class.getName());

    public DisableTFA() {
        showMsgInConsoleAndLog("\n Initializing DB Connection. Please wait...");
    }

    public void startServer() throws Exception {
        try {
            Starter.loadSystemProperties();
            serverHome = System.getProperty("server.home");
            // server.dir is given the same value as server.home, and skipOpmPreProcessor is set,
            // before startDB so both are in place when the database starts.
            System.setProperty("server.dir", System.getProperty("server.home"));
            System.setProperty("skipOpmPreProcessor","true");
            startDB();
            // On a cold start the script does not go on: the database is stopped and the JVM exits
            // with status 1, so no module is loaded and the prompt is never shown.
            if(PersistenceInitializer.isColdStart()) {
                ConsoleOut.println("\n----------------------------FAILED TO EXECUTE SCRIPT-------------------------------------------- ");
                showMsgInConsoleAndLog("Database has been corrupted as the script executed in FreshStart. Please reintialize database or re-install. Two-Factor Authentication is not enabled in fresh start.");
                ConsoleOut.println("\n----------------------------------------------------------------------------------------------- ");
                this.stopDB();
                System.exit(1);
            }
            ConsoleOut.print("Loading module...\n");
            ConsoleOut.print("Authentication");
            loadModule("Authentication");
            loadModule("OpManager");
            populateServerStatus();
        } catch (Exception ex) {
            // The trace is printed and the exception rethrown; main catches it, skips the prompt,
            // and its finally block still stops the database.
            ex.printStackTrace();
            throw ex;
        }
    }

    private static void showMsgInConsoleAndLog(String msg) {
        ConsoleOut.println(msg);
        logger.log(Level.INFO, msg);
    }

    public static void main(String[] args) throws Exception {
        DisableTFA obj = new DisableTFA();
        try {
            obj.startServer();
            String option = "n";
            ConsoleOut.println("\n------------------------------------------------------------------------ ");
            showMsgInConsoleAndLog("\n1. Are you sure you want to disable Two-Factor Authentication? [y or n]");
            // try-with-resources also closes System.in when the Scanner closes. next() reads only
            // the first whitespace-separated token, so "yes" falls to the default branch and
            // nothing is disabled.
            try (Scanner s = new Scanner(System.in)) {
                option = s.next();
                logger.log(Level.INFO, "Option chosen:"+option);
                switch(option){
                    case "y":
                    case "Y":
                        obj.disableTFA();
                        break;
                    case "n":
                    case "N":
                        break;
                    default:
                        showMsgInConsoleAndLog("\n Invalid Option!");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Stops the database through a new StandAlonePersistence, whether startup failed or
            // the answer was yes, no or invalid.
            new StandAlonePersistence().stopDB();
        }
        ConsoleOut.println("\n------------------------------------------------------------------------ ");
        // The exit status is 0 even when an exception was caught above.
        System.exit(0);
    }

    private void disableTFA() throws Exception {
        TFAUtil.disableTFA();
        showMsgInConsoleAndLog("\nTFA has been disabled. Please login and enable TFA at the earliest for enhanced security.");
    }
}
