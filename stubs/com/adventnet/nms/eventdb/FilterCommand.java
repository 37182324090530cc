/* Stand-in for the host framework's FilterCommand: the filter action that runs a command (the
   "command" property) on this machine for an alarm. */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.topodb.TableStore;

import java.util.logging.Level;

public class FilterCommand extends FilterAction
{
    private static final long serialVersionUID = 1L;

    public Alert runAction(Alert alert)
    {
        String command = props.getProperty("command");
        if (command == null || command.trim().length() == 0) {
            return alert;
        }
        try {
            Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            p.waitFor();
        } catch (Exception e) {
            isErrorLogged = true;
            TableStore.LOG.log(Level.WARNING, "Running " + command, e);
        }
        return alert;
    }
}
