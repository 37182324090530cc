/* Stand-in for the host framework's MapContainer: a symbol that opens onto a topology of its own,
   stored by MapAPI in the MapContainer table. */
package com.adventnet.nms.mapdb;

public class MapContainer extends MapSymbol
{
    private static final long serialVersionUID = 1L;

    public MapContainer()
    {
    }

    public MapContainer(String name)
    {
        super(name);
    }
}
