package com.calvodex.opmanager.server.re;

import com.calvodex.opmanager.server.re.discovery.DiscoveryActionTopoListener;
import com.calvodex.opmanager.server.re.rules.RuleObject;

/**
 * Records, for one evaluation target, what each rule evaluated to and what each action did, by
 * template id. When the actions are over (addActionsExecuteTime), the record is handed to
 * DiscoveryActionTopoListener, whose result a rerun of the rule engine shows.
 */
public class LogBuffer
{
    /**
     * Every method is synchronized, so lines written from several threads never interleave within
     * a line.
     */
    private final StringBuffer buffer = new StringBuffer();

    public synchronized void add2RuleBuffer(RuleObject rule, boolean result, Object dTId) {
        buffer.append("[").append(dTId).append("] Rule ").append(rule).append(" : ").append(result).append("\n");
    }

    public synchronized void add2RuleBuffer(RuleObject rule, boolean result, String actualValue, Object dTId) {
        buffer.append("[").append(dTId).append("] Rule ").append(rule).append(" (value ").append(actualValue).append(") : ").append(result).append("\n");
    }

    public synchronized void add2ActionBuffer(Object details, String message, Object dTId) {
        buffer.append("[").append(dTId).append("] ").append(message);
        if (details != null) {
            buffer.append(" : ").append(details);
        }
        buffer.append("\n");
    }

    public synchronized void addActionsExecuteTime(Object dTId, long timeTaken) {
        buffer.append("[").append(dTId).append("] Actions executed in ").append(timeTaken).append(" ms\n");
        // A copy is handed over, so clearing afterwards leaves the listener's record intact. The
        // next target then starts with an empty buffer.
        DiscoveryActionTopoListener.getInstance().appendResultSetObject(new StringBuffer(buffer));
        buffer.setLength(0);
    }

    @Override
    public synchronized String toString() {
        // Shows only what was added since the last addActionsExecuteTime.
        return buffer.toString();
    }
}
