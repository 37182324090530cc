package com.adventnet.me.opmanager.wireless.meraki.restapi;

/**
 * The failure of a Meraki dashboard API call, in place of its response: the HTTP status (-1 when
 * no answer came) and the error message.
 */
public class MerakiAPIErrorResponse {

    /**
     * -1 when the call threw before an HTTP status came back.
     */
    private final int responseCode;
    private final String errorMessage;

    public MerakiAPIErrorResponse(int responseCode, String errorMessage) {
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return responseCode + " : " + errorMessage;
    }
}
