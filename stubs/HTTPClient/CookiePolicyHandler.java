/* Stand-in for the HTTPClient library's CookiePolicyHandler: decides whether a cookie received is
   kept and whether a cookie kept is sent. */
package HTTPClient;

public interface CookiePolicyHandler
{
    boolean acceptCookie(Cookie cookie, RoRequest req, RoResponse resp);

    boolean sendCookie(Cookie cookie, RoRequest req);
}
