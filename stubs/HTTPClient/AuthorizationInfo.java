/* Stand-in for the HTTPClient library's AuthorizationInfo: an authorization challenge, the host
   and port that sent it, its scheme (Basic...) and realm. */
package HTTPClient;

public class AuthorizationInfo
{
    private final String host;
    private final int port;
    private final String scheme;
    private final String realm;

    AuthorizationInfo(String host, int port, String scheme, String realm)
    {
        this.host = host;
        this.port = port;
        this.scheme = scheme;
        this.realm = realm;
    }

    public final String getHost()
    {
        return host;
    }

    public final int getPort()
    {
        return port;
    }

    public final String getScheme()
    {
        return scheme;
    }

    public final String getRealm()
    {
        return realm;
    }

    public String toString()
    {
        return scheme + " realm=\"" + realm + "\" at " + host + ":" + port;
    }
}
