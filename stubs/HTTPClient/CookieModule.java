/* Stand-in for the HTTPClient library's CookieModule: the cookies kept for all connections. The
   cookies the servers set (Set-Cookie) are kept and sent back with the later requests to their
   domain and path until they expire. */
package HTTPClient;

import java.net.HttpCookie;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Every parsed Set-Cookie is kept and every matching cookie sent, with no CookiePolicyHandler
 * asked. This is unlike the HTTPClient library, whose CookieModule asks the one set by
 * setCookiePolicyHandler.
 */
public class CookieModule
{
    private static final Set<Cookie> COOKIES = new LinkedHashSet<Cookie>();

    private CookieModule()
    {
    }

    /** Keeps the cookie, in the place of a kept one of the same name, domain and path. */
    public static void addCookie(Cookie cookie)
    {
        synchronized (COOKIES) {
            COOKIES.remove(cookie);
            if (!cookie.hasExpired()) {
                COOKIES.add(cookie);
            }
        }
    }

    public static void removeCookie(Cookie cookie)
    {
        synchronized (COOKIES) {
            COOKIES.remove(cookie);
        }
    }

    /** The value of the Cookie header for a request, or null when no cookie goes with it. */
    static String cookieHeader(String host, String path, boolean https)
    {
        StringBuilder header = new StringBuilder();
        synchronized (COOKIES) {
            for (Iterator<Cookie> it = COOKIES.iterator(); it.hasNext();) {
                Cookie c = it.next();
                if (c.hasExpired()) {
                    it.remove();
                } else if (c.sendWith(host, path, https)) {
                    header.append(header.length() == 0 ? "" : "; ").append(c.getName()).append('=').append(c.getValue());
                }
            }
        }
        return header.length() == 0 ? null : header.toString();
    }

    /** Keeps the cookies of the Set-Cookie headers of a response from the host, for the path asked. */
    static void received(List<String> setCookies, String host, String path)
    {
        if (setCookies == null) {
            return;
        }
        for (String setCookie : setCookies) {
            List<HttpCookie> parsed;
            try {
                parsed = HttpCookie.parse(setCookie);
            } catch (IllegalArgumentException e) {
                continue;
            }
            for (HttpCookie h : parsed) {
                String domain = h.getDomain() != null ? h.getDomain() : host;
                String cookiePath = h.getPath();
                if (cookiePath == null) {
                    cookiePath = path == null || path.lastIndexOf('/') <= 0 ? "/" : path.substring(0, path.lastIndexOf('/'));
                }
                long expires = h.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + h.getMaxAge() * 1000L;
                Cookie cookie = new Cookie(h.getName(), h.getValue(), domain, cookiePath, expires, h.getSecure());
                if (h.getMaxAge() == 0) {
                    removeCookie(cookie);
                } else {
                    addCookie(cookie);
                }
            }
        }
    }
}
