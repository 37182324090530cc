/* Stand-in for the flow-analyser add-on's behaviour-analysis engine: the add-on is not installed, so the engine does not run. */
package com.adventnet.netflow.flow.collector;

public class NbaServiceUtil {
    public static boolean isNbaEngineRunning() {
        return false;
    }
}
