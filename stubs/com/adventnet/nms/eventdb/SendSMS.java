/* Stand-in for the host framework's SendSMS: the filter action that sends a text message through an
   SMS gateway (modem) attached to the host. No gateway is attached here, so nothing can be sent and
   sending reports failure. */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.Alert;

public class SendSMS extends FilterAction
{
    private static final long serialVersionUID = 1L;

    public Alert runAction(Alert alert)
    {
        isErrorLogged = true;
        return alert;
    }

    /** Sends through the gateway of the kind named for the notification profile; none is attached. */
    public Alert runAction(Alert alert, String gatewayTypeName, String profileId)
    {
        return runAction(alert);
    }

    /** False: no SMS gateway is attached. */
    public boolean sendsmsNotify(String toNumber, String message, String gateway, Object extra)
    {
        return false;
    }
}
