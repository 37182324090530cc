/* Stand-in for the flow-analyser add-on's database settings: the add-on is not installed, so no password of its database is known. */
package com.adventnet.netflow.dbutils;

public class NFADBDetails {
    public static String dbPassword = null;
}
