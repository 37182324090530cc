/* Stand-in for the host framework's OpmSnmpRequestServer: a pool of SNMP request servers whose
   answers (and time-outs) are handed to the handler registered under the request's id. */
package com.adventnet.nms.poll;

import com.adventnet.snmp.beans.ResultEvent;
import com.adventnet.snmp.beans.ResultListener;
import com.adventnet.snmp.beans.SnmpRequestServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OpmSnmpRequestServer implements ResultListener
{
    private static OpmSnmpRequestServer instance;

    private final ConcurrentLinkedQueue<SnmpRequestServer> pool = new ConcurrentLinkedQueue<SnmpRequestServer>();
    private final Map<Integer, AbstractOpmSnmpRespHandler> handlers = new ConcurrentHashMap<Integer, AbstractOpmSnmpRespHandler>();

    public static synchronized OpmSnmpRequestServer getInstance()
    {
        if (instance == null) {
            instance = new OpmSnmpRequestServer();
        }
        return instance;
    }

    public SnmpRequestServer get()
    {
        SnmpRequestServer server = pool.poll();
        if (server == null) {
            server = new SnmpRequestServer();
            server.setSendTimeoutEvents(true);
            server.addResultListener(this);
        }
        return server;
    }

    public void returnRequestServer(SnmpRequestServer server)
    {
        if (server != null) {
            pool.offer(server);
        }
    }

    public void put(int requestID, AbstractOpmSnmpRespHandler handler)
    {
        if (handler != null) {
            handlers.put(Integer.valueOf(requestID), handler);
        }
    }

    public void setResult(ResultEvent event)
    {
        AbstractOpmSnmpRespHandler handler = handlers.remove(Integer.valueOf(event.getRequestID()));
        if (handler != null) {
            handler.processResponse(event);
        }
    }
}
