/* Stand-in for the host framework's message filter: a subscriber's filter that implements it is asked before each delivery. */
package com.adventnet.mfw.message;

public interface MessageFilter {

    boolean accept(Object message);
}
