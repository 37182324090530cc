/* Stand-in for the HTTPClient library's HTTPConnection: requests (GET, form POST) to one server,
   handed on to java.net.HttpURLConnection. The connection's timeout, SSL socket factory (or the
   default one) and proxy (or the default proxy, left out for the hosts not to be proxied) are
   applied; the cookies of CookieModule go with the requests and those set by the server are kept;
   redirections are followed. */
package HTTPClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HTTPConnection
{
    private static String defaultProxyHost = null;
    private static int defaultProxyPort = -1;
    private static final Set<String> NO_PROXY_HOSTS = new LinkedHashSet<String>();
    private static SSLSocketFactory defaultSSLSocketFactory = null;

    private final String protocol;
    private final String host;
    private final int port;
    private int timeout = 0;
    private SSLSocketFactory sslSocketFactory = null;
    /** Whether this connection's proxy was set (setCurrentProxy), in the place of the default one. */
    private boolean currentProxySet = false;
    private String proxyHost = null;
    private int proxyPort = -1;

    public HTTPConnection(URI uri)
    {
        this(uri.getScheme(), uri.getHost(), uri.getPort());
    }

    public HTTPConnection(URL url)
    {
        this(url.getProtocol().toLowerCase(), url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    }

    /**
     * Private in this stub. The HTTPClient library's HTTPConnection has a public constructor
     * taking protocol, host and port.
     */
    private HTTPConnection(String protocol, String host, int port)
    {
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new IllegalArgumentException("Protocol not supported: " + protocol);
        }
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    // -- settings

    /** The time (milliseconds) to wait to connect and for the response; 0 waits without limit. */
    public void setTimeout(int timeout)
    {
        this.timeout = Math.max(0, timeout);
    }

    /** The SSL socket factory of this connection's https requests. */
    public void setSSLSocketFactory(SSLSocketFactory factory)
    {
        this.sslSocketFactory = factory;
    }

    /** The SSL socket factory of the https requests of the connections that set none. */
    public static void setDefaultSSLSocketFactory(SSLSocketFactory factory)
    {
        defaultSSLSocketFactory = factory;
    }

    /** The proxy of this connection; a null host sends its requests directly. */
    public synchronized void setCurrentProxy(String host, int port)
    {
        currentProxySet = true;
        proxyHost = host;
        proxyPort = port;
    }

    /** The proxy of the connections that set none; a null host sends their requests directly. */
    public static synchronized void setProxyServer(String host, int port)
    {
        defaultProxyHost = host;
        defaultProxyPort = port;
    }

    /** Hosts whose requests never go through the default proxy (names or addresses, without regard to case). */
    public static void dontProxyFor(String[] hosts)
    {
        // Kept as exact names only. The HTTPClient library's dontProxyFor also takes domains
        // (starting with ".") and address/mask subnets.
        synchronized (NO_PROXY_HOSTS) {
            for (String h : hosts) {
                if (h != null && h.trim().length() > 0) {
                    NO_PROXY_HOSTS.add(h.trim().toLowerCase());
                }
            }
        }
    }

    /** Sends the host's requests through the default proxy again; false when it was not left out. */
    public static boolean doProxyFor(String host)
    {
        synchronized (NO_PROXY_HOSTS) {
            return host != null && NO_PROXY_HOSTS.remove(host.trim().toLowerCase());
        }
    }

    // -- requests

    public HTTPResponse Get(String file) throws IOException
    {
        return Get(file, null, null);
    }

    /** GET of the file (a path, or a whole address) with the query given (as it is) and the headers. */
    public HTTPResponse Get(String file, String query, NVPair[] headers) throws IOException
    {
        String target = file;
        if (query != null && query.length() > 0) {
            target = target + (target.indexOf('?') == -1 ? "?" : "&") + query;
        }
        return request("GET", target, headers, null);
    }

    /**
     * POST of the form (its fields URL-encoded in UTF-8, as application/x-www-form-urlencoded unless
     * the headers give another Content-Type) to the file (a path, or a whole address).
     */
    public HTTPResponse Post(String file, NVPair[] form, NVPair[] headers) throws IOException
    {
        StringBuilder body = new StringBuilder();
        if (form != null) {
            for (NVPair field : form) {
                if (field == null) {
                    continue;
                }
                body.append(body.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(field.getName() == null ? "" : field.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
            }
        }
        return request("POST", file, headers, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private HTTPResponse request(String method, String file, NVPair[] headers, byte[] body) throws IOException
    {
        URL url = toURL(file);
        HttpURLConnection con = (HttpURLConnection) url.openConnection(getProxy());
        try {
            con.setRequestMethod(method);
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setInstanceFollowRedirects(true);
            con.setUseCaches(false);
            if (con instanceof HttpsURLConnection) {
                SSLSocketFactory factory = sslSocketFactory != null ? sslSocketFactory : defaultSSLSocketFactory;
                if (factory != null) {
                    ((HttpsURLConnection) con).setSSLSocketFactory(factory);
                }
            }
            boolean contentType = false;
            if (headers != null) {
                for (NVPair h : headers) {
                    if (h == null || h.getName() == null) {
                        continue;
                    }
                    contentType |= "Content-Type".equalsIgnoreCase(h.getName());
                    con.addRequestProperty(h.getName(), h.getValue() == null ? "" : h.getValue());
                }
            }
            String cookies = CookieModule.cookieHeader(url.getHost(), url.getPath(), "https".equals(url.getProtocol()));
            if (cookies != null) {
                con.addRequestProperty("Cookie", cookies);
            }
            if (body != null) {
                if (!contentType) {
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                con.setDoOutput(true);
                con.setFixedLengthStreamingMode(body.length);
                OutputStream out = con.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = con.getResponseCode();
            InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
            byte[] data = HTTPResponse.readAll(in);
            CookieModule.received(con.getHeaderFields().get("Set-Cookie"), con.getURL().getHost(), con.getURL().getPath());
            return new HTTPResponse(status, con.getHeaderField(0), con.getHeaderFields(), data);
        } finally {
            con.disconnect();
        }
    }

    /** The address of a file of this server; a whole address is taken as it is. */
    private URL toURL(String file) throws IOException
    {
        String f = file == null || file.length() == 0 ? "/" : file;
        String lower = f.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return new URL(f);
        }
        if (!f.startsWith("/")) {
            f = "/" + f;
        }
        return new URL(protocol, host, port, f);
    }

    private synchronized Proxy getProxy()
    {
        String pHost = proxyHost;
        int pPort = proxyPort;
        if (!currentProxySet) {
            synchronized (HTTPConnection.class) {
                pHost = defaultProxyHost;
                pPort = defaultProxyPort;
            }
            synchronized (NO_PROXY_HOSTS) {
                if (NO_PROXY_HOSTS.contains(host.toLowerCase())) {
                    pHost = null;
                }
            }
        }
        if (pHost == null || pHost.trim().length() == 0 || pPort <= 0) {
            return Proxy.NO_PROXY;
        }
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(pHost.trim(), pPort));
    }

    public String toString()
    {
        return protocol + "://" + host + ":" + port;
    }
}
