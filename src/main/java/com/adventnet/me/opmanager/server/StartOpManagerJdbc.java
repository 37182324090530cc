package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RunProcessInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Brings up the server side once the service has collected its settings.
 * The arguments are name/value pairs (even index the name, odd index the value); each pair with
 * both parts set becomes a system property. Then the back-end process modules listed in
 * conf/NmsProcessesBE.conf (one per line: the class, then its arguments; '#' starts a comment)
 * are created and started in order, registered with the framework, and the modules are marked
 * as started.
 */
public class StartOpManagerJdbc {

    private static final Properties serverParams = new Properties();

    public static void main(String[] args) {
        if (args != null) {
            // Stops at the last complete pair, so a trailing name without a value is ignored. For
            // example, with 5 arguments the pairs are 0/1 and 2/3, and argument 4 is dropped.
            for (int i = 0; i + 1 < args.length; i += 2) {
                if (args[i] != null && args[i + 1] != null) {
                    serverParams.setProperty(args[i], args[i + 1]);
                    // Also set as a system property, so code that reads system properties sees the
                    // same values as getServerParam.
                    System.setProperty(args[i], args[i + 1]);
                }
            }
        }
        OpManagerLogger.printLog(1, "StartOpManagerJdbc :: Starting the server with " + serverParams);
        // A ROOT_DIR pair among the arguments overrides the default root.
        String rootDir = serverParams.getProperty("ROOT_DIR", PureUtils.rootDir);
        File processConf = new File(rootDir, "conf" + File.separator + "NmsProcessesBE.conf");
        // Modules start in file order. A module that fails is logged and skipped, and the modules
        // after it still start.
        for (String[] process : readProcesses(processConf)) {
            startProcess(process);
        }
        // Set even when the file is missing or some modules failed to start.
        NmsUtil.webNMSModulesStarted = true;
        OpManagerLogger.printLog(1, "StartOpManagerJdbc :: Server modules started");
    }

    public static String getServerParam(String name) {
        return serverParams.getProperty(name);
    }

    private static List<String[]> readProcesses(File processConf) {
        List<String[]> processes = new ArrayList<String[]>();
        if (!processConf.exists()) {
            OpManagerLogger.printLog(1, "StartOpManagerJdbc :: " + processConf + " not found, no back-end process modules to start");
            return processes;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(processConf))) {
            String line;
            while ((line = in.readLine()) != null) {
                // A '#' anywhere cuts off the rest of the line, so neither a class name nor an
                // argument can contain '#'.
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                line = line.trim();
                if (line.length() > 0) {
                    // Splits on any run of whitespace. For example, "a.B x y" becomes the class
                    // a.B with the arguments [x, y].
                    processes.add(line.split("\\s+"));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "StartOpManagerJdbc :: Unable to read " + processConf, e);
        }
        return processes;
    }

    private static void startProcess(String[] process) {
        String className = process[0];
        String[] processArgs = new String[process.length - 1];
        System.arraycopy(process, 1, processArgs, 0, processArgs.length);
        try {
            // The class needs a no-argument constructor and must implement RunProcessInterface.
            // Otherwise the failure is caught below and the module is not started.
            RunProcessInterface rpi = (RunProcessInterface) Class.forName(className).getDeclaredConstructor().newInstance();
            rpi.callMain(processArgs);
            // Registered only after callMain returns without throwing.
            NmsUtil.runProcessModules.addElement(rpi);
            OpManagerLogger.printLog(1, "StartOpManagerJdbc :: Started " + className);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "StartOpManagerJdbc :: Unable to start the process module " + className, e);
        }
    }
}
