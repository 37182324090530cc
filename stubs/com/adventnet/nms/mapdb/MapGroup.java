/* Stand-in for the host framework's MapGroup: a symbol that stands for a group of objects. */
package com.adventnet.nms.mapdb;

public class MapGroup extends MapContainer
{
    private static final long serialVersionUID = 1L;
}
