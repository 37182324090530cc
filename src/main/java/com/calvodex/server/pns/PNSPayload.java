/*
 * Extends the javapns OPM payload only to raise the reported maximum payload size to 2048.
 * complex() builds an empty payload and fromJSON(String) builds one from raw JSON, which may throw
 * JSONException.
 */
package com.calvodex.server.pns;

import javapns.notification.OPMPushNotificationPayload;

import org.json.JSONException;

public class PNSPayload extends OPMPushNotificationPayload {
    private static final int MAXIMUM_PAYLOAD_LENGTH = 2048;

        @Override
        public int getMaximumPayloadSize() {
                return MAXIMUM_PAYLOAD_LENGTH;
        }

       public static PNSPayload complex() {
                return new PNSPayload();
       }

       public static PNSPayload fromJSON(String rawJSON) throws JSONException {
               return new PNSPayload(rawJSON);
       }

	public PNSPayload() {
	}

      public PNSPayload(String rawJSON) throws JSONException {
                 super(rawJSON);
       }
}
