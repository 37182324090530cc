/* Stand-in for the host framework's TrapInput: the receiver of SNMP traps and its trap parsers.
   Started with the event module (EventMgr, a back-end process module of conf/NmsProcessesBE.conf),
   it receives SNMPv1 traps and SNMPv2c notifications through SNMP4J on the trap port of the
   settings (TrapUtil), on every address of this machine. Each trap passes the program's trap
   filters named in the settings (interface.trapFilters), in order; what they pass on is matched
   against the trap parsers in force (the active rows of TrapParsers, read by loadParsers, with
   their trap in SnmpV1Traps or SnmpV2Traps): the first that matches (v2: the trap OID; v1: the
   enterprise, "*" for any, and the generic and specific types) makes the trap an event of the
   parser's severity and message ($n: the value of the trap's n-th variable, counted from 0), on
   the device of the trap's agent address (else of the address it came from, else that address, of
   the category Unknown), with the alarm code "Trap-" and the parser's name, which the event module
   records and raises or updates the alarm of. A trap that no parser matches makes no event. */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.FaultMgr;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TableStore;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVar;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class TrapInput
{
    /** Loader of the trap parsers. */
    public final TrapInput cti = this;

    private static final Pattern VARIABLE = Pattern.compile("\\$(\\d+)");

    private Vector parsers = new Vector();
    private List<TrapFilter> filters = new ArrayList<TrapFilter>();
    private Snmp snmp;
    private ExecutorService worker;

    /** The active trap parsers of the TrapParsers table, in the order they were added. */
    public synchronized Vector loadParsers()
    {
        Vector v = new Vector();
        try {
            for (Properties row : TableStore.query("SELECT p.NAME, p.DESCRIPTION, p.TYPE, p.SEVERITY, p.MESSAGE, v1.ENTERPRISE, v1.GENERICTYPE, v1.SPECIFICTYPE, v2.TRAPOID"
                    + " FROM TrapParsers p LEFT JOIN SnmpV1Traps v1 ON v1.PARSERID=p.PARSERID LEFT JOIN SnmpV2Traps v2 ON v2.PARSERID=p.PARSERID"
                    + " WHERE p.STATUS=? ORDER BY p.PARSERID", Boolean.TRUE)) {
                TrapParser parser = new TrapParser();
                parser.setName(row.getProperty("name"));
                parser.setDescription(row.getProperty("description"));
                parser.setType(Integer.parseInt(row.getProperty("type", "0")));
                parser.setSeverity(Integer.parseInt(row.getProperty("severity", "0")));
                parser.setMessage(row.getProperty("message"));
                parser.setEnterprise(row.getProperty("enterprise"));
                parser.setGT(Integer.parseInt(row.getProperty("generictype", "-1")));
                parser.setST(Integer.parseInt(row.getProperty("specifictype", "-1")));
                parser.setTrapOID(row.getProperty("trapoid"));
                v.add(parser);
            }
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Reading the trap parsers", e);
        }
        return v;
    }

    public synchronized void setTrapParsers(Vector parsers)
    {
        this.parsers = parsers == null ? new Vector() : parsers;
    }

    /** Starts receiving on the trap port of the settings, with the parsers and filters in force. */
    public synchronized void start() throws IOException
    {
        if (snmp != null) {
            return;
        }
        setTrapParsers(loadParsers());
        List<TrapFilter> configured = new ArrayList<TrapFilter>();
        for (Object o : FaultMgr.configuredList("trapFilters")) {
            if (o instanceof TrapFilter) {
                configured.add((TrapFilter) o);
            }
        }
        filters = configured;
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        int port = TrapUtil.getInstance().getTrapPort();
        Snmp s = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName("0.0.0.0"), port)));
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "TRAP_INPUT");
            t.setDaemon(true);
            return t;
        });
        s.addCommandResponder(this::received);
        try {
            s.listen();
        } catch (IOException e) {
            worker.shutdownNow();
            s.close();
            throw e;
        }
        snmp = s;
        TableStore.LOG.info("Receiving SNMP traps on port " + port);
    }

    public synchronized boolean isStarted()
    {
        return snmp != null;
    }

    public synchronized void stop()
    {
        if (snmp != null) {
            try {
                snmp.close();
            } catch (IOException e) {
                // the socket is gone either way
            }
            snmp = null;
            worker.shutdownNow();
        }
    }

    private void received(CommandResponderEvent event)
    {
        PDU pdu = event.getPDU();
        if (pdu == null || (pdu.getType() != PDU.V1TRAP && pdu.getType() != PDU.TRAP)) {
            return;
        }
        event.setProcessed(true);
        SnmpPDU trap = new SnmpPDU(pdu, event.getMessageProcessingModel(), event.getPeerAddress());
        worker.execute(() -> process(trap));
    }

    private void process(SnmpPDU pdu)
    {
        String oid = trapOID(pdu);
        for (TrapFilter filter : filters) {
            if (!offered(filter, oid)) {
                continue;
            }
            Object result;
            try {
                result = filter.applyTrapFilter(pdu);
            } catch (Throwable t) {
                TableStore.LOG.log(Level.WARNING, "Trap filter " + filter, t);
                continue;
            }
            if (!(result instanceof SnmpPDU)) {
                return;
            }
            pdu = (SnmpPDU) result;
        }
        TrapParser parser = match(pdu);
        if (parser == null) {
            return;
        }
        try {
            EventMgr.emgr.addEvent(toEvent(parser, pdu));
        } catch (Exception e) {
            TableStore.LOG.log(Level.WARNING, "Event of trap parser " + parser.getName(), e);
        }
    }

    private static String trapOID(SnmpPDU pdu)
    {
        SnmpOID oid = pdu.getVersion() == 0 ? pdu.getEnterprise() : pdu.getTrapOID();
        return oid == null ? null : oid.toString();
    }

    private static boolean offered(TrapFilter filter, String oid)
    {
        List list = filter.getProcessedOidList();
        if (list == null) {
            return true;
        }
        for (Object o : list) {
            String entry = String.valueOf(o);
            if (entry.endsWith("*") ? oid != null && oid.startsWith(entry.substring(0, entry.length() - 1)) : entry.equals(oid)) {
                return true;
            }
        }
        return false;
    }

    private synchronized TrapParser match(SnmpPDU pdu)
    {
        String oid = trapOID(pdu);
        for (Object o : parsers) {
            TrapParser p = (TrapParser) o;
            if (pdu.getVersion() == 0) {
                if (p.getType() == 0 && p.getEnterprise() != null
                        && ("*".equals(p.getEnterprise().trim()) || sameOID(p.getEnterprise(), oid))
                        && p.getGT() == pdu.getTrapType() && p.getST() == pdu.getSpecificType()) {
                    return p;
                }
            } else if (p.getType() != 0 && p.getTrapOID() != null && sameOID(p.getTrapOID(), oid)) {
                return p;
            }
        }
        return null;
    }

    private static boolean sameOID(String a, String b)
    {
        return b != null && new SnmpOID(a.trim()).toString().equals(b);
    }

    private static Event toEvent(TrapParser parser, SnmpPDU pdu) throws Exception
    {
        String address = pdu.getAgentAddr() != null ? pdu.getAgentAddr() : pdu.getRemoteHost();
        TopoAPI topo = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        String node = address == null ? null : topo.getNodeNameByIP(address);
        ManagedObject mo = node == null ? null : topo.getByName(node);
        String source = node != null ? node : address;
        String alarmCode = "Trap-" + parser.getName();
        Event event = new Event();
        event.setSource(source);
        event.setEntity(source + "_" + alarmCode);
        event.setSeverity(parser.getSeverity());
        event.setText(message(parser.getMessage(), pdu));
        // an address that is no managed object has the category of an unknown device
        event.setCategory(mo != null ? mo.getProperties().getProperty("category") : "Unknown");
        event.setTime(System.currentTimeMillis());
        event.setUserProperty("ALARMCODE", alarmCode);
        event.setUserProperty("EVENTTYPE", "Trap");
        return event;
    }

    /** The parser's message with each $n replaced by the value of the trap's n-th variable. */
    private static String message(String message, SnmpPDU pdu)
    {
        if (message == null) {
            return "";
        }
        Matcher m = VARIABLE.matcher(message);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            SnmpVar var = pdu.getVariable(Integer.parseInt(m.group(1)));
            m.appendReplacement(sb, Matcher.quoteReplacement(var == null ? m.group() : var.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
