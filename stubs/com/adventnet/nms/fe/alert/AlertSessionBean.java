/* Stand-in for the host framework's AlertSessionBean: counts of the alarms by category and severity,
 * from the Alert table. */
package com.adventnet.nms.fe.alert;

import com.adventnet.nms.util.NmsUtil;

import java.sql.ResultSet;

public class AlertSessionBean
{
    /** The alarm counts by category and severity (of all alarms; the user is not a filter here). */
    public AlertCountData getAlertCountData(String userName) throws Exception
    {
        AlertCountData data = new AlertCountData();
        try (ResultSet rs = NmsUtil.relapi.query("select CATEGORY, SEVERITY, count(*) from Alert group by CATEGORY, SEVERITY"))
        {
            while (rs.next())
            {
                data.setAlertCount(rs.getString(1), rs.getInt(2), rs.getInt(3));
            }
        }
        return data;
    }
}
