/* Stand-in for the HTTPClient library's AuthorizationPrompter: gives the user name and password
   (as an NVPair) for an authorization challenge of a server or of a proxy. */
package HTTPClient;

public interface AuthorizationPrompter
{
    NVPair getUsernamePassword(AuthorizationInfo challenge, boolean forProxy);
}
