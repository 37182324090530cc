/* Stand-in for the host framework's TrapInput: the receiver of SNMP traps and its trap parsers.
   Receiving traps is the host's listener and is not rebuilt here; the parsers set are held, and
   loading them anew gives those held. */
package com.adventnet.nms.eventdb;

import java.util.Vector;

public class TrapInput
{
    /** Loader of the trap parsers. */
    public final TrapInput cti = this;

    private Vector parsers = new Vector();

    public synchronized Vector loadParsers()
    {
        return new Vector(parsers);
    }

    public synchronized void setTrapParsers(Vector parsers)
    {
        this.parsers = parsers == null ? new Vector() : parsers;
    }
}
