/*
 * Opens one UDP socket per configured port, each served by its own daemon thread that reads
 * datagrams, forwards their raw bytes when forwarding is on, then parses the priority, looks up
 * the sender's managed device and hands the message to the rule matcher. The singleton's
 * constructor opens the ports stored in the database. checkForPortStatus can later add ports or,
 * with restart, close the ones no longer listed. The socket map and the received counter are
 * shared by the receiving threads and the callers, and getSysLogFlowRate reads the counter and
 * resets it to zero.
 */
package com.adventnet.me.opmanager.server.syslog;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Receives syslog messages on the configured UDP ports. Each message of a managed device is
 * matched against the rules (SysLogParser); when forwarding is on, every message is also sent on
 * to the forwarders. The flow rate is the number of messages a second since the last reading.
 */
public class SysLogListener {

    /**
     * Indexed by the severity part of the priority, PRI % 8, so index 0 is the most severe syslog
     * level and 7 the least.
     */
    private static final String[] SEVERITIES = {"EMERGENCY", "ALERT", "CRITICAL", "ERROR", "WARNING", "NOTICE", "INFORMATION", "DEBUG"};

    private static SysLogListener listener = null;

    /**
     * Holds a socket only for ports that opened. checkForPortStatus skips ports already present,
     * so listing a port twice, or again on a later call, never opens a second socket on it.
     */
    private final Map<Integer, DatagramSocket> sockets = new ConcurrentHashMap<Integer, DatagramSocket>();
    /**
     * Each receiving thread adds one per datagram before forwarding or parsing, so messages from
     * unmanaged senders count toward the rate too.
     */
    private final AtomicLong received = new AtomicLong(0);
    /**
     * Start of the current rate window in milliseconds; it is written only inside the synchronized
     * getSysLogFlowRate.
     */
    private long rateSince = System.currentTimeMillis();

    private SysLogListener() {
        // Runs under getInstance's lock, so only the first caller opens the stored ports. Ports
        // that fail are logged and the returned string is dropped.
        checkForPortStatus(SysLogDBUtil.getInstance().getSysLogPort(), false);
    }

    public static synchronized SysLogListener getInstance() {
        if (listener == null) {
            listener = new SysLogListener();
        }
        return listener;
    }

    /**
     * Listens on the given ports (and, with restart, on those only). Returns "success", or the
     * ports that could not be opened.
     */
    public synchronized String checkForPortStatus(String[] ports, boolean restart) {
        // Null and blank entries are skipped. A non-numeric entry throws NumberFormatException out
        // of the method before any socket is closed or opened.
        List<Integer> wanted = new ArrayList<Integer>();
        for (String p : ports) {
            if (p != null && !p.trim().isEmpty()) {
                wanted.add(Integer.valueOf(p.trim()));
            }
        }
        if (restart) {
            // Iterates over a copy of the key set so entries can be removed meanwhile. Closing a
            // socket makes its thread's blocked receive throw, and the loop there then ends.
            for (Integer port : new ArrayList<Integer>(sockets.keySet())) {
                if (!wanted.contains(port)) {
                    sockets.remove(port).close();
                }
            }
        }
        List<String> failed = new ArrayList<String>();
        for (Integer port : wanted) {
            // A port that is already open is neither reopened nor reported as failed.
            if (sockets.containsKey(port)) {
                continue;
            }
            try {
                final DatagramSocket socket = new DatagramSocket(port.intValue());
                // The socket goes into the map before its thread starts, so a later restart call
                // can find it and close it.
                sockets.put(port, socket);
                Thread t = new Thread("SysLogListener-" + port) {
                    public void run() {
                        receive(socket);
                    }
                };
                // As daemon threads, the listeners do not keep the JVM alive on their own.
                t.setDaemon(true);
                t.start();
            } catch (SocketException se) {
                OpManagerLogger.printLog(2, "SysLogListener: cannot listen on the port " + port + ": " + se.getMessage());
                failed.add(String.valueOf(port));
            }
        }
        // Example: ports "514" and "1514" where only 1514 cannot be bound give "1514"; if both
        // fail, "514,1514".
        return failed.isEmpty() ? "success" : String.join(",", failed);
    }

    private void receive(DatagramSocket socket) {
        // One buffer per thread, reused for every packet. A datagram longer than 8192 bytes is cut
        // to that size, and copyOf takes only getLength bytes, so no bytes left over from an
        // earlier, longer packet slip in.
        byte[] buf = new byte[8192];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                received.incrementAndGet();
                byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                // Forwarding happens before the device lookup, so every received message is
                // forwarded whether or not its sender is managed.
                forward(data);
                handle(packet.getAddress(), new String(data, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // After close, receive throws; this check keeps that expected exception out of the
                // log, and the while condition then ends the thread.
                if (!socket.isClosed()) {
                    OpManagerLogger.printLog(2, "SysLogListener: exception while receiving a syslog message: " + e.getMessage());
                }
            }
        }
    }

    private void forward(byte[] data) {
        // The status and the forwarder list are read again for each packet, so a settings change
        // applies from the next message on.
        if (!"true".equals(SysLogProcessUtil.getInstance().getSysLogForwardStatus())) {
            return;
        }
        Vector forwarders = SysLogProcessUtil.getInstance().getSysLogForwardDetails();
        if (forwarders == null) {
            return;
        }
        // A new unbound socket per packet, closed by try-with-resources. A failure for one
        // forwarder is logged and the remaining forwarders are still tried.
        try (DatagramSocket out = new DatagramSocket()) {
            for (Object o : forwarders) {
                Properties fwd = (Properties) o;
                try {
                    // Each forwarder entry needs destHost and destPort; a missing or non-numeric
                    // destPort throws, and only that forwarder is skipped.
                    out.send(new DatagramPacket(data, data.length, InetAddress.getByName(fwd.getProperty("destHost")), Integer.parseInt(fwd.getProperty("destPort"))));
                } catch (Exception e) {
                    OpManagerLogger.printLog(4, "SysLogListener: cannot forward to " + fwd + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(4, "SysLogListener: cannot forward: " + e.getMessage());
        }
    }

    /**
     * "&lt;PRI&gt;rest": the facility is PRI / 8 and the severity PRI % 8; a message without a
     * priority is taken as user.notice (13).
     */
    private void handle(InetAddress from, String raw) {
        // 13 = facility 1 (user) * 8 + severity 5 (notice).
        int pri = 13;
        String message = raw.trim();
        // Example "<34>su: failed": end is 3, pri 34, facility 34 / 8 = 4 and severity 34 % 8 = 2,
        // CRITICAL. "<>" or a non-numeric priority keeps pri 13 and leaves the "<...>" text in the
        // message.
        if (message.startsWith("<")) {
            int end = message.indexOf('>');
            if (end > 1) {
                try {
                    pri = Integer.parseInt(message.substring(1, end));
                    message = message.substring(end + 1);
                } catch (NumberFormatException nfe) {
                }
            }
        }
        // Senders with no managed device are dropped here, after they have been counted and
        // forwarded.
        Properties moProps = getDevice(from.getHostAddress());
        if (moProps == null) {
            return;
        }
        Properties msgProps = new Properties();
        msgProps.setProperty("Facility", String.valueOf(pri / 8));
        msgProps.setProperty("Severity", SEVERITIES[pri % 8]);
        msgProps.setProperty("Message", message);
        msgProps.setProperty("Source", from.getHostAddress());
        SysLogParser.getInstance().matchMessage(msgProps, moProps);
    }

    /**
     * The managed device with the address: name, moID and category; null when there is none.
     */
    private Properties getDevice(String ipAddress) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The LEFT JOIN keeps devices without a category row. If several rows share the
            // address, only the first is used.
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT mo.NAME, mo.MOID, oo.CATEGORY FROM ManagedObject mo JOIN TopoObject t ON mo.NAME=t.NAME LEFT JOIN OpManagerObject oo ON mo.NAME=oo.NAME WHERE t.IPADDRESS=?");
            ps.setString(1, ipAddress);
            rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Properties p = new Properties();
            p.setProperty("name", rs.getString(1));
            p.setProperty("moID", String.valueOf(rs.getLong(2)));
            // A null category leaves the key out instead of storing an empty value.
            if (rs.getString(3) != null) {
                p.setProperty("category", rs.getString(3));
            }
            return p;
        } catch (Exception e) {
            OpManagerLogger.printLog(4, "SysLogListener: cannot find the device of " + ipAddress + ": " + e.getMessage());
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Messages a second since the last reading, with two decimals.
     */
    public synchronized String getSysLogFlowRate() {
        long now = System.currentTimeMillis();
        // The window is floored at one second. Example: 50 messages read 0.2 s after the last call
        // give "50.00", while 300 messages over 60 s give "5.00". getAndSet resets the count in
        // the same step, so a message counted during this call falls into the next window.
        double seconds = Math.max(1, (now - rateSince) / 1000.0);
        double rate = received.getAndSet(0) / seconds;
        rateSince = now;
        return String.format("%.2f", rate);
    }
}
