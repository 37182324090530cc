/* Stand-in for the host framework's Collector: holds the polling module's manager and, started as a
   back-end process module (conf/NmsProcessesBE.conf), runs the data polls. Each active poll of the
   PolledData table is collected once every period of its own while polling is started (PollAPI):
   an SNMP poll (protocol SNMP, SNMP_BULK or none) by an SNMP get of its OID (a walk of it for a
   poll of several instances) through SnmpTarget, its values stored by StoreData, which checks
   their thresholds, the poll counted and its failure logged by the program's DataCollectionAudit;
   each poll goes on with the time of this collection (timeVal); a poll of another protocol is
   handed, with the other due polls of its protocol
   and agent, to the ProtocolProvider that conf/polling.conf names for the protocol, which collects
   and stores it; the interface traffic polls (INTF) to the host's interface poller, StartIntfPoll.
   The status polls ("stat") are left to the status poller of DBServer. Arguments:
   POLL_TO_FAULT <class>, the PollToFaultIfc that the events of crossed thresholds go to. */
package com.adventnet.nms.poll;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.nms.topodb.TableStore;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.nms.util.XMLDataReader;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class Collector implements RunProcessInterface
{
    public static PollMgr pollmgr = new PollMgr();

    /** Where the events of crossed thresholds go; none until the module is started with one. */
    static volatile PollToFaultIfc pollToFault;

    /** How often (seconds) the polls that are due are looked for. */
    private static final long TICK_SECONDS = 2;

    private final Map<Long, Long> lastPolled = new ConcurrentHashMap<Long, Long>();
    private final Set<Long> running = ConcurrentHashMap.newKeySet();
    private static final Map<String, Double> lastCounters = new ConcurrentHashMap<String, Double>();
    private Map<String, String> providerClasses;
    private final Map<String, ProtocolProvider> providers = new ConcurrentHashMap<String, ProtocolProvider>();
    private final Set<String> missing = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService scheduler;
    private ExecutorService workers;
    private volatile boolean initialized;

    public void callMain(String[] args)
    {
        for (int i = 0; args != null && i + 1 < args.length; i += 2) {
            if ("POLL_TO_FAULT".equalsIgnoreCase(args[i])) {
                try {
                    pollToFault = (PollToFaultIfc) Class.forName(args[i + 1]).getDeclaredConstructor().newInstance();
                } catch (Throwable t) {
                    TableStore.LOG.log(Level.WARNING, "Threshold events class " + args[i + 1], t);
                }
            }
        }
        providerClasses = readProviders();
        providers.put("INTF", new StartIntfPoll());
        workers = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "DATA_POLL");
            t.setDaemon(true);
            return t;
        });
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DATA_POLLER");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleWithFixedDelay(this::pollDue, 0, TICK_SECONDS, TimeUnit.SECONDS);
        initialized = true;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void shutDown()
    {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        if (workers != null) {
            workers.shutdownNow();
            // the polls in progress end before the module is stopped: none stores or raises after it
            try {
                workers.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        initialized = false;
    }

    /** protocol -> provider class, from the PROVIDER element of polling.conf. */
    private static Map<String, String> readProviders()
    {
        Map<String, String> map = new ConcurrentHashMap<String, String>();
        for (Object o : new XMLDataReader(FileConstants.POLLING_CONF, false).getRootChildNodes()) {
            XMLNode node = (XMLNode) o;
            if (node.getNodeType() != 1 || !"PROVIDER".equals(node.getNodeName())) {
                continue;
            }
            for (Object c : node.getChildNodes()) {
                XMLNode child = (XMLNode) c;
                if (child.getNodeType() != 1) {
                    continue;
                }
                Hashtable attrs = child.getAttributeList();
                for (Object k : attrs.keySet()) {
                    map.put(String.valueOf(k), String.valueOf(attrs.get(k)));
                }
            }
        }
        return map;
    }

    /** The provider of the protocol, made on first use; null (reported once) when there is none. */
    private ProtocolProvider provider(String protocol)
    {
        ProtocolProvider provider = providers.get(protocol);
        if (provider == null && !missing.contains(protocol)) {
            String cls = providerClasses.get(protocol);
            try {
                if (cls == null) {
                    throw new ClassNotFoundException("no provider in " + FileConstants.POLLING_CONF);
                }
                provider = (ProtocolProvider) Class.forName(cls).getDeclaredConstructor().newInstance();
                providers.put(protocol, provider);
            } catch (Throwable t) {
                missing.add(protocol);
                TableStore.LOG.log(Level.WARNING, "Poll provider for the protocol " + protocol, t);
            }
        }
        return provider;
    }

    /** Collects each active poll whose period has passed since its last collection. */
    private void pollDue()
    {
        try {
            Object api = NmsUtil.getAPI("PollAPI");
            if (api instanceof PollAPI && !((PollAPI) api).isDataPollStarted()) {
                return;
            }
            long now = System.currentTimeMillis();
            Map<String, Vector> batches = new LinkedHashMap<String, Vector>();
            for (Properties row : TableStore.query("SELECT * FROM PolledData WHERE ACTIVE='true' AND NAME<>'stat' ORDER BY ID")) {
                PolledData pd = PollAPI.fromRow(row);
                Long id = Long.valueOf(pd.getId());
                Long last = lastPolled.get(id);
                if (running.contains(id) || (last != null && now - last < Math.max(1, pd.getPeriod()) * 1000L)) {
                    continue;
                }
                lastPolled.put(id, Long.valueOf(now));
                pd.setTimeVal(now);
                String protocol = pd.getProtocol() == null || pd.getProtocol().length() == 0 || "SNMP_BULK".equals(pd.getProtocol()) ? "SNMP" : pd.getProtocol();
                String batch = protocol + "\t" + ("SNMP".equals(protocol) ? pd.getId() : pd.getAgent());
                Vector v = batches.get(batch);
                if (v == null) {
                    v = new Vector();
                    batches.put(batch, v);
                }
                v.add(pd);
            }
            for (Map.Entry<String, Vector> e : batches.entrySet()) {
                String protocol = e.getKey().substring(0, e.getKey().indexOf('\t'));
                Vector polls = e.getValue();
                ProtocolProvider provider = "SNMP".equals(protocol) ? null : provider(protocol);
                if (provider == null && !"SNMP".equals(protocol)) {
                    continue;
                }
                List<Long> ids = new ArrayList<Long>();
                for (Object p : polls) {
                    ids.add(Long.valueOf(((PolledData) p).getId()));
                }
                running.addAll(ids);
                workers.execute(() -> {
                    try {
                        if (provider != null) {
                            provider.collectData(polls);
                        } else {
                            PolledData pd = (PolledData) polls.get(0);
                            CollectedInfo info = new CollectedInfo();
                            info.setAgent(pd.getAgent());
                            info.setTime(System.currentTimeMillis());
                            DataCollectionAudit.getInstance().incrementSnmpPollCount();
                            collectSnmp(pd, info);
                            pollmgr.saveData(info);
                            DataCollectionAudit.getInstance().logFailure(info);
                        }
                    } catch (Throwable t) {
                        TableStore.LOG.log(Level.WARNING, "Data poll " + polls, t);
                    } finally {
                        running.removeAll(ids);
                    }
                });
            }
        } catch (Throwable t) {
            TableStore.LOG.log(Level.WARNING, "Data poll", t);
        }
    }

    /** A target of the poll's agent (its DNS name when it has one), port, community, version, timeout and retries. */
    static SnmpTarget target(PolledData pd)
    {
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost(pd.getDnsName() != null && pd.getDnsName().length() > 0 ? pd.getDnsName() : pd.getAgent());
        target.setTargetPort(pd.getPort());
        if (pd.getCommunity() != null) {
            target.setCommunity(pd.getCommunity());
        }
        if ("v3".equals(pd.getSnmpVersion())) {
            target.setSnmpVersion(3);
            target.setPrincipal(pd.getUserName());
            target.setContextName(pd.getContextName());
        } else if ("v2".equals(pd.getSnmpVersion())) {
            target.setSnmpVersion(1);
        } else {
            target.setSnmpVersion(0);
        }
        if (pd.getSnmpTimeout() > 0) {
            target.setTimeout(pd.getSnmpTimeout());
        }
        target.setRetries(pd.getSnmpRetries());
        return target;
    }

    /**
     * Gets the poll's OID from its agent (walks it for a poll of several instances, each instance
     * being the part of the answered OID past the poll's) into the collected values. An OID that
     * is an expression over OIDs ("(.1.3.6.1.4.1.2021.4.6.0 / .1.3.6.1.4.1.2021.4.5.0) * 100")
     * gets its OIDs and takes the expression's value. A poll that gets no answer gets its error and
     * no value (an answer that gives no value, as a counter's first, is no error).
     */
    static void collectSnmp(PolledData pd, CollectedInfo info)
    {
        SnmpTarget target = target(pd);
        String[] oids = new ExpressionParser().getOIDsFromExpression(pd.getOid());
        if (oids.length == 0) {
            oids = new String[] {pd.getOid()};
        }
        target.setObjectIDList(oids);
        info.addPolledData(pd);
        if (pd.getIsMultiplePolledData()) {
            String prefix = new SnmpOID(oids[0]).toString();
            SnmpVarBind[][] rows = target.snmpGetAllVariableBindings();
            if (rows != null) {
                for (SnmpVarBind[] row : rows) {
                    String oid = row[0].getObjectID().toString();
                    setValue(info, pd, oid.length() > prefix.length() + 1 ? oid.substring(prefix.length() + 1) : oid, oids, row);
                }
            }
        } else {
            SnmpVarBind[] row = target.snmpGetVariableBindings();
            if (row != null) {
                setValue(info, pd, "-1", oids, row);
            }
        }
        if (!info.isDataCollected(pd.getKey()) && target.getErrorCode() != 0) {
            info.setErrorMessage(pd, target.getErrorString());
        }
    }

    /** The value of the poll's OID (the answer of its one OID, or its expression over the answers). */
    private static void setValue(CollectedInfo info, PolledData pd, String instance, String[] oids, SnmpVarBind[] row)
    {
        if (oids.length == 1 && oids[0].equals(pd.getOid().trim())) {
            Object value = value(pd, instance, oids[0], row[0].getVariable());
            if (value instanceof String) {
                info.setValue(pd, (String) value, instance);
            } else if (value instanceof Long) {
                info.setValue(pd, ((Long) value).longValue(), instance);
            } else if (value instanceof Double) {
                info.setValue(pd, ((Double) value).doubleValue(), instance);
            }
            return;
        }
        ExpressionParser parser = new ExpressionParser();
        StringBuilder postfix = new StringBuilder();
        for (String token : parser.convert_toPostFix(pd.getOid()).split(",")) {
            for (int i = 0; i < oids.length && i < row.length; i++) {
                if (token.trim().equals(oids[i])) {
                    Object v = value(pd, instance, oids[i], row[i].getVariable());
                    if (!(v instanceof Number)) {
                        return;
                    }
                    token = String.valueOf(((Number) v).doubleValue());
                    break;
                }
            }
            postfix.append(postfix.length() == 0 ? "" : ",").append(token);
        }
        Double result = parser.evaluateExpression(postfix.toString());
        if (result != null && !result.isNaN() && !result.isInfinite()) {
            info.setValue(pd, result.doubleValue(), instance);
        }
    }

    /**
     * The value of an answer: text for a poll of text values (numeric type 2), else its number
     * (Long or Double); a counter's increase since the last poll unless the poll saves absolute
     * values (none on the first poll or when the counter went back); null when there is none.
     */
    private static Object value(PolledData pd, String instance, String oid, SnmpVar var)
    {
        Object value = var == null ? null : var.toValue();
        if (value == null) {
            return null;
        }
        if (pd.getNumericType() == 2) {
            return String.valueOf(value);
        }
        double number;
        try {
            number = Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
        int type = var.getType() & 0xFF;
        if ((type == 65 || type == 70) && !pd.getSaveAbsolutes()) {
            Double last = lastCounters.put(pd.getId() + "\t" + instance + "\t" + oid, Double.valueOf(number));
            if (last == null || number < last.doubleValue()) {
                return null;
            }
            number -= last.doubleValue();
        }
        if (number == Math.rint(number) && Math.abs(number) < Long.MAX_VALUE) {
            return Long.valueOf((long) number);
        }
        return Double.valueOf(number);
    }
}
