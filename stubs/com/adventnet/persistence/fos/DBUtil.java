/* Stand-in for the persistence framework's failover DBUtil: the failover nodes as kept in the table
 * FOSNodeDetails (IP, STATUS). On a single server there is no other node. */
package com.adventnet.persistence.fos;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.List;

public class DBUtil
{
    private static final String TABLE = "FOSNodeDetails";

    /** The address of the node whose status is "serving", or null. */
    public static String getServingNodeIP() throws DataAccessException
    {
        Row r = DataAccess.get(TABLE, new Criteria(new Column(TABLE, "STATUS"), "serving", 0)).getRow(TABLE);
        return r == null ? null : (String) r.get("IP");
    }

    /** Records the node's status (the node's row is made when it has none). */
    public static void updateStatus(String ip, String status) throws DataAccessException
    {
        DataObject d = DataAccess.get(TABLE, new Criteria(new Column(TABLE, "IP"), ip, 0));
        Row r = d.getRow(TABLE);
        if (r == null) {
            r = new Row(TABLE);
            r.set("IP", ip);
            r.set("STATUS", status);
            d.addRow(r);
        }
        else {
            r.set("STATUS", status);
            d.updateRow(r);
        }
        DataAccess.update(d);
    }

    /** The other node of the failover pair: a single server has none. */
    public static String getOtherNodeIP(boolean aliveNodesOnly) throws InterruptedException, DataAccessException, FOSException
    {
        return null;
    }

    /** The node rows that match; none when they cannot be read. */
    public static DataObject getFOSDO(Criteria criteria) throws InterruptedException
    {
        try {
            return DataAccess.get(TABLE, criteria);
        }
        catch (DataAccessException e) {
            e.printStackTrace();
            return new WritableDataObject();
        }
    }

    /** The status of the node as the first element (null when the node has no row). */
    public static List getHealthStatus(String ip) throws FOSException
    {
        List list = new ArrayList();
        try {
            Row r = DataAccess.get(TABLE, new Criteria(new Column(TABLE, "IP"), ip, 0)).getRow(TABLE);
            list.add(r == null ? null : r.get("STATUS"));
        }
        catch (DataAccessException e) {
            throw new FOSException(FOSErrorCode.ERROR_MISC, e.getMessage());
        }
        return list;
    }
}
