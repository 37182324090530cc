/* Stand-in for the flow-analyser add-on's database report for support files: the add-on is not installed, so it has no database to report. */
package com.adventnet.netflow.dbutils;

public class DBInfo {
    public static void callMain() {
    }
}
