/* Stand-in for the HTTPClient library's Cookie: a cookie set by a server (name, value, the domain
   and path it is sent to, when it expires, whether only over https). */
package HTTPClient;

import java.io.Serializable;

public class Cookie implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;
    private final String domain;
    private final String path;
    /** When the cookie expires (milliseconds), or -1 for a cookie of the session. */
    private final long expires;
    private final boolean secure;

    Cookie(String name, String value, String domain, String path, long expires, boolean secure)
    {
        this.name = name;
        this.value = value;
        this.domain = domain.toLowerCase();
        this.path = path == null || path.length() == 0 ? "/" : path;
        this.expires = expires;
        this.secure = secure;
    }

    String getName()
    {
        return name;
    }

    String getValue()
    {
        return value;
    }

    boolean hasExpired()
    {
        return expires != -1 && expires <= System.currentTimeMillis();
    }

    /** Whether the cookie goes with a request to the host and path, over https or not. */
    boolean sendWith(String host, String requestPath, boolean https)
    {
        String h = host.toLowerCase();
        boolean domainMatch = h.equals(domain) || (domain.startsWith(".") ? h.endsWith(domain) : h.endsWith("." + domain));
        return domainMatch && (requestPath == null ? "/" : requestPath).startsWith(path) && (https || !secure) && !hasExpired();
    }

    /** The same cookie: the same name, domain and path. */
    public boolean equals(Object other)
    {
        if (!(other instanceof Cookie)) {
            return false;
        }
        Cookie c = (Cookie) other;
        return name.equals(c.name) && domain.equals(c.domain) && path.equals(c.path);
    }

    public int hashCode()
    {
        return (name + "\t" + domain + "\t" + path).hashCode();
    }

    public String toString()
    {
        return name + "=" + value;
    }
}
