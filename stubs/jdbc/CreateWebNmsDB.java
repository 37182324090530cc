/*
 * Stand-in for the database tools' CreateWebNmsDB, in its start and stop of the database server.
 * main takes NMS_HOME, URL, CREATE_DB and EXIT pairs. The server counts as started when its port
 * (from the URL) answers; when it does not, the command of the db.start.command setting is run and
 * the port is waited for. stopPgsqld runs the db.stop.command setting. Without these commands the
 * database server is left to whoever runs it.
 */
package jdbc;

import com.adventnet.mfw.FrameworkSettings;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateWebNmsDB {

    private static final Logger LOGGER = Logger.getLogger(CreateWebNmsDB.class.getName());
    private static final Pattern HOST_PORT = Pattern.compile("jdbc:[^:]+://([^:/;?]+)(?::(\\d+))?.*");

    /** Whether the database server answered after the last main. */
    public static volatile boolean isDemonstarted = false;

    public static void main(String[] args) throws Exception {
        String url = null;
        String home = System.getProperty("server.home", ".");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("URL".equals(args[i])) {
                url = args[i + 1];
            } else if ("NMS_HOME".equals(args[i])) {
                home = args[i + 1];
            }
        }
        isDemonstarted = false;
        if (url == null) {
            throw new IllegalArgumentException("No database URL given");
        }
        Matcher m = HOST_PORT.matcher(url);
        if (!m.matches()) {
            throw new IllegalArgumentException("Cannot read host and port from " + url);
        }
        String host = m.group(1);
        int port = m.group(2) == null ? 5432 : Integer.parseInt(m.group(2));
        if (answers(host, port)) {
            isDemonstarted = true;
            return;
        }
        String command = FrameworkSettings.get("db.start.command", null);
        if (command == null) {
            LOGGER.warning("The database server at " + host + ":" + port + " does not answer and no db.start.command is set");
            return;
        }
        run(command, home);
        for (int i = 0; i < 60 && !isDemonstarted; i++) {
            if (answers(host, port)) {
                isDemonstarted = true;
            } else {
                Thread.sleep(1000);
            }
        }
    }

    public static void stopPgsqld() throws Exception {
        String command = FrameworkSettings.get("db.stop.command", null);
        if (command == null) {
            LOGGER.info("No db.stop.command is set; the database server is left running");
            return;
        }
        run(command, System.getProperty("server.home", "."));
        isDemonstarted = false;
    }

    private static void run(String command, String home) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", command).directory(new File(home)).inheritIO().start();
        int exit = p.waitFor();
        if (exit != 0) {
            throw new Exception("'" + command + "' ended with exit code " + exit);
        }
    }

    private static boolean answers(String host, int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
