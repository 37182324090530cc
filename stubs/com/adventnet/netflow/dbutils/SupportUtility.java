/* Stand-in for the flow-analyser add-on's support-file collector: the add-on is not installed, so it has nothing to collect. */
package com.adventnet.netflow.dbutils;

public class SupportUtility {
    public static void callMain() {
    }
}
