/* Stand-in for the host framework's FilterCommand: the filter action that runs a command (the
   "command" property) on this machine for an alarm, through the shell, with the alarm's variables
   replaced as the program's own actions do (OpmVariables), each value quoted for the shell where it
   stands (in single quotes, in double quotes or bare). */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.topodb.TableStore;
import com.me.opmanager.server.util.OpmVariables;

import java.util.logging.Level;
import java.util.regex.Matcher;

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
            Process p = new ProcessBuilder("sh", "-c", withVariables(command, alert)).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            p.waitFor();
        } catch (Exception e) {
            isErrorLogged = true;
            TableStore.LOG.log(Level.WARNING, "Running " + command, e);
        }
        return alert;
    }

    /** The command with the value of each of the alarm's variables, quoted for the shell where it stands. */
    private static String withVariables(String command, Alert alert)
    {
        OpmVariables variables = new OpmVariables(alert == null ? null : alert.getProperties());
        Matcher m = OpmVariables.VARIABLE.matcher(command);
        StringBuffer sb = new StringBuffer();
        char quote = 0;
        int i = 0;
        while (m.find()) {
            // the quote open where the variable stands
            for (; i < m.start(); i++) {
                char c = command.charAt(i);
                if (c == '\\' && quote != '\'') {
                    i++;
                } else if (quote == 0 && (c == '\'' || c == '"')) {
                    quote = c;
                } else if (c == quote) {
                    quote = 0;
                }
            }
            String value = variables.replaceOpmVariables(m.group());
            if (i > m.start() || value.equals(m.group())) {
                // an escaped $, or a variable of no value, is left to the shell
                value = m.group();
            } else if (quote == '\'') {
                value = value.replace("'", "'\\''");
            } else if (quote == '"') {
                value = value.replaceAll("([\"\\\\$`])", "\\\\$1");
            } else {
                value = "'" + value.replace("'", "'\\''") + "'";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
            i = m.end();
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
