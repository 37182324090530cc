/* Stand-in for the host framework's MessageListener: what the in-process Messenger delivers a topic's messages to. */
package com.adventnet.mfw.message;

public interface MessageListener {

    void onMessage(Object message);
}
