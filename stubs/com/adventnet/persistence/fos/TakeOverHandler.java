/* Stand-in for the persistence framework's TakeOverHandler: called when a standby takes over (never,
 * on a single server). */
package com.adventnet.persistence.fos;

public interface TakeOverHandler
{
    void onTakeover() throws FOSException;
}
