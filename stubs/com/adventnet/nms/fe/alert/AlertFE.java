/* Stand-in for the host framework's AlertFE: the front end's access to the alarms, which here are
 * read from the Alert table of the same process's database. */
package com.adventnet.nms.fe.alert;

public class AlertFE
{
    private static final AlertSessionBean session = new AlertSessionBean();

    public static AlertSessionBean getAlertSession()
    {
        return session;
    }
}
