/* Stand-in for the host framework's UserFilter: an event filter action made by a user, kept with
   its properties. */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.Alert;

public class UserFilter extends FilterAction
{
    private static final long serialVersionUID = 1L;

    public Alert runAction(Alert alert)
    {
        return alert;
    }
}
