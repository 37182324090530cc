/* Stand-in for the SNMP library's ResultEvent: the outcome of one request of an SnmpRequestServer:
 * its request ID, the answer PDU (an SnmpPDU) when one came, and the error text otherwise. */
package com.adventnet.snmp.beans;

import java.util.EventObject;

import com.adventnet.snmp.snmp2.SnmpPDU;

public class ResultEvent extends EventObject {

    private final int requestID;
    private final SnmpPDU response;
    private final boolean success;
    private final String errorString;

    public ResultEvent(Object source, int requestID, SnmpPDU response, boolean success, String errorString) {
        super(source);
        this.requestID = requestID;
        this.response = response;
        this.success = success;
        this.errorString = errorString;
    }

    public int getRequestID() {
        return requestID;
    }

    /** The answer, an SnmpPDU; null when none came. */
    public Object getResponse() {
        return response;
    }

    /** True when an answer came (whatever its error status). */
    public boolean isSuccess() {
        return success;
    }

    public String getErrorString() {
        return errorString;
    }
}
