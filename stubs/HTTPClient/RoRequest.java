/* Stand-in for the HTTPClient library's RoRequest: the request a cookie is sent with or received
   for, as given to a CookiePolicyHandler. */
package HTTPClient;

public interface RoRequest
{
}
