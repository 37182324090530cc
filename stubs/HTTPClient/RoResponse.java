/* Stand-in for the HTTPClient library's RoResponse: the response a cookie came with, as given to a
   CookiePolicyHandler. */
package HTTPClient;

public interface RoResponse
{
}
