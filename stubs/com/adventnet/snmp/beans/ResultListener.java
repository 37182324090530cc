/* Stand-in for the SNMP library's ResultListener: told of each answer (or time-out) to a request sent
 * by an SnmpRequestServer. */
package com.adventnet.snmp.beans;

public interface ResultListener {

    void setResult(ResultEvent event);
}
