/*
 * A one-shot thread that sends one XML document for a device to APM synchronisation, so the caller
 * does not block on the send.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.apminteg.OpManagerDeviceDetails;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import org.w3c.dom.Document;

class SendToApm extends Thread {
    OpManagerDeviceDetails dev = null;
    Document doc = null;

    public SendToApm(OpManagerDeviceDetails opmDev, Document toSend) {
        dev = opmDev;
        doc = toSend;
    }

    @Override
    public void run(){
       OpManagerLogger.printLog(4, "Thread started for APM synch");
       // If either constructor argument was null, the thread only logs its start and sends
       // nothing.
       if (dev != null && doc != null) {
           dev.sendDeviceXMLDoc(doc);
       }
    }
}
