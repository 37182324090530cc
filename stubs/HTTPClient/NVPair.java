/* Stand-in for the HTTPClient library's NVPair: a name and a value, used for request headers and
   form fields. */
package HTTPClient;

public final class NVPair
{
    private final String name;
    private final String value;

    public NVPair(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public String toString()
    {
        return name + ": " + value;
    }
}
