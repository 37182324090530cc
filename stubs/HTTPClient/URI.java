/* Stand-in for the HTTPClient library's URI: an absolute http or https address, read with
   java.net.URI; the port is the scheme's default when none is given. */
package HTTPClient;

import java.net.URISyntaxException;

public class URI
{
    private final java.net.URI uri;

    public URI(String uri) throws URISyntaxException
    {
        this.uri = new java.net.URI(uri.trim());
        if (this.uri.getScheme() == null || this.uri.getHost() == null) {
            throw new URISyntaxException(uri, "Not an absolute address with a host");
        }
    }

    String getScheme()
    {
        return uri.getScheme().toLowerCase();
    }

    String getHost()
    {
        return uri.getHost();
    }

    int getPort()
    {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equals(getScheme()) ? 443 : 80;
    }

    public String toString()
    {
        return uri.toString();
    }
}
