/* Stand-in for the host framework's OpManagerPing: reachability through the system's ping command
 * (and traceroute and nslookup), answering the command, its output and whether it succeeded, with
 * the response time and packet loss read from the output. Where the machine has no ping command,
 * the JDK's reachability test answers instead. */
package com.adventnet.nms.util;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpManagerPing
{
    private static final boolean WINDOWS = System.getProperty("os.name", "").startsWith("Windows");
    private static final String NOT_STARTED = "not started";

    /** Folder of the Windows ping command, when it is not on the path. */
    public static String windows_DEFAULTPATH = "";
    /** The ping command. */
    public static String ping_CMD = "ping";

    /** Read from the output with its white space removed. */
    public static Pattern windows_ResponseTimePattern = Pattern.compile("Average=(\\d+)ms");
    public static Pattern windows_PacketLossPattern = Pattern.compile("\\((\\d+)%loss\\)");
    public static Pattern unix_ResponseTimePattern = Pattern.compile("=[0-9.]+/([0-9.]+)/[0-9.]+(?:/[0-9.]+)?(ms|msec|usec)");
    public static Pattern unix_PacketLossPattern = Pattern.compile("(\\d+)(?:\\.\\d+)?%packetloss");

    public static boolean ping(String host)
    {
        return ping(host, 1);
    }

    /** Whether the host answers ping, trying up to retries + 1 times. */
    public static boolean ping(String host, int retries)
    {
        for (int i = 0; i <= Math.max(0, retries); i++)
        {
            if (Boolean.parseBoolean(getPingResult(host, null, isIpv6(host)).getProperty("result")))
            {
                return true;
            }
        }
        return false;
    }

    /** Pings the object's address; props may give "count", "timeout" (seconds) and "size". */
    public static Properties getPingResult(ManagedObject mo, Properties props, boolean withOutput)
    {
        String host = addressOf(mo);
        return getPingResult(host, props, isIpv6(host));
    }

    /** Pings the address: result, command, output, responseTime (ms, -1 unknown) and packetLoss (%, -1 unknown). */
    public static Properties getPingResult(String host, Properties props, boolean ipv6)
    {
        Properties p = new Properties();
        if (host == null || host.trim().length() == 0)
        {
            p.setProperty("result", "false");
            return p;
        }
        int count = intProp(props, "count", 1);
        int timeout = intProp(props, "timeout", 1);
        int size = intProp(props, "size", 32);
        List<String> cmd = new ArrayList<String>();
        cmd.add(ping_CMD);
        if (WINDOWS)
        {
            add(cmd, "-n", String.valueOf(count), "-w", String.valueOf(timeout * 1000), "-l", String.valueOf(size));
            if (ipv6)
            {
                cmd.add("-6");
            }
        }
        else
        {
            add(cmd, "-c", String.valueOf(count), "-W", String.valueOf(timeout), "-s", String.valueOf(size));
            if (ipv6)
            {
                cmd.add("-6");
            }
        }
        cmd.add(host.trim());
        String[] run = run(cmd, (count + 1) * (timeout + 1) + 5);
        p.setProperty("command", String.join(" ", cmd));
        if (NOT_STARTED.equals(run[0]))
        {
            // no ping command on this machine: the JDK's reachability test stands in for it
            long start = System.currentTimeMillis();
            boolean ok = Ping.ping(host, count - 1);
            p.setProperty("result", String.valueOf(ok));
            p.setProperty("responseTime", String.valueOf(ok ? System.currentTimeMillis() - start : -1));
            p.setProperty("packetLoss", ok ? "0" : "100");
            return p;
        }
        p.setProperty("output", run[1]);
        boolean ok = "0".equals(run[0]);
        p.setProperty("result", String.valueOf(ok));
        String flat = run[1].replaceAll("\\s+", "");
        p.setProperty("responseTime", String.valueOf(ok ? responseTime(flat) : -1));
        p.setProperty("packetLoss", String.valueOf(find(flat, WINDOWS ? windows_PacketLossPattern : unix_PacketLossPattern)));
        return p;
    }

    /** Pings the address once: as getPingResult. */
    public static Properties getExecPingProps(String host)
    {
        return getPingResult(host, null, isIpv6(host));
    }

    /** The output of pinging the device, as the snapshot page shows it. */
    public static String getPingResultFromSnapShotPage(String host)
    {
        Properties props = new Properties();
        props.setProperty("count", "4");
        return getPingResult(host, props, isIpv6(host)).getProperty("output", "");
    }

    public static Properties traceRoute(ManagedObject mo, String maxHops, String timeout)
    {
        return traceRoute(addressOf(mo), maxHops, timeout);
    }

    /** Traces the route to the host: command and output. */
    public static Properties traceRoute(String host, String maxHops, String timeout)
    {
        int hops = intValue(maxHops, 30);
        int wait = intValue(timeout, 3);
        List<String> cmd = new ArrayList<String>();
        if (WINDOWS)
        {
            add(cmd, "tracert", "-h", String.valueOf(hops), "-w", String.valueOf(wait * 1000));
        }
        else
        {
            add(cmd, "traceroute", "-m", String.valueOf(hops), "-w", String.valueOf(wait));
        }
        cmd.add(host == null ? "" : host.trim());
        String[] run = run(cmd, hops * (wait * 3 + 1) + 5);
        Properties p = new Properties();
        p.setProperty("command", String.join(" ", cmd));
        p.setProperty("output", run[1]);
        p.setProperty("result", String.valueOf("0".equals(run[0])));
        return p;
    }

    /** Looks the device's name up in DNS: command and output. */
    public static Properties resolveDNS(ManagedObject mo)
    {
        List<String> cmd = new ArrayList<String>();
        cmd.add("nslookup");
        cmd.add(mo == null ? "" : mo.getName());
        String[] run = run(cmd, 30);
        Properties p = new Properties();
        p.setProperty("command", String.join(" ", cmd));
        p.setProperty("output", run[1]);
        p.setProperty("result", String.valueOf("0".equals(run[0])));
        return p;
    }

    private static String addressOf(ManagedObject mo)
    {
        if (mo == null)
        {
            return null;
        }
        if (mo instanceof TopoObject)
        {
            String ip = ((TopoObject) mo).getIpAddress();
            if (ip != null && ip.trim().length() > 0)
            {
                return ip;
            }
        }
        return mo.getName();
    }

    private static boolean isIpv6(String host)
    {
        return host != null && host.indexOf(':') >= 0;
    }

    private static int responseTime(String flat)
    {
        if (WINDOWS)
        {
            return find(flat, windows_ResponseTimePattern);
        }
        Matcher m = unix_ResponseTimePattern.matcher(flat);
        if (!m.find())
        {
            return -1;
        }
        float f = Float.parseFloat(m.group(1));
        return Math.round("usec".equals(m.group(2)) ? f / 1000 : f);
    }

    private static int find(String flat, Pattern pattern)
    {
        Matcher m = pattern.matcher(flat);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    private static int intProp(Properties props, String key, int def)
    {
        return props == null ? def : intValue(props.getProperty(key), def);
    }

    private static int intValue(String v, int def)
    {
        try
        {
            return v == null ? def : Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    private static void add(List<String> cmd, String... parts)
    {
        for (String s : parts)
        {
            cmd.add(s);
        }
    }

    /** Runs the command: its exit status ("-1" when it timed out, NOT_STARTED when it could not run) and its output. */
    private static String[] run(List<String> cmd, int timeoutSeconds)
    {
        Process started;
        try
        {
            started = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        }
        catch (Exception e)
        {
            return new String[] { NOT_STARTED, String.valueOf(e.getMessage()) };
        }
        final Process proc = started;
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> {
                try (InputStream in = proc.getInputStream())
                {
                    in.transferTo(out);
                }
                catch (Exception e)
                {
                    // the process went away
                }
            });
            reader.start();
            if (!proc.waitFor(timeoutSeconds, TimeUnit.SECONDS))
            {
                proc.destroyForcibly();
                reader.join(1000);
                return new String[] { "-1", out.toString(Charset.defaultCharset()) };
            }
            reader.join(1000);
            return new String[] { String.valueOf(proc.exitValue()), out.toString(Charset.defaultCharset()) };
        }
        catch (Exception e)
        {
            return new String[] { "-1", String.valueOf(e.getMessage()) };
        }
    }
}
