/* Stand-in for the host framework's DBServer: holds the topology database (TopoDB) and the
   discovery filter list that the program reaches through its static fields. */
package com.adventnet.nms.topodb;

public class DBServer
{
    public static final TopoDB topodb = new TopoDB();
    public static final TopoDB comapi = topodb;
    public static final FoundFilterList filterList = new FoundFilterList();
}
