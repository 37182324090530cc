/*
 * Adds nothing to PushNotificationPayload; its two constructors only pass their arguments to the
 * parent constructors.
 */
package javapns.notification;

import org.json.JSONException;

public class OPMPushNotificationPayload extends PushNotificationPayload
{
    public OPMPushNotificationPayload()
    {
        super();
    }

    public OPMPushNotificationPayload(String rawJSON) throws JSONException
    {
        super(rawJSON);
    }
}
