/* Stand-in for the host framework's AnalyzeUser, the licence's device count check of the
   topology database. No licence is installed here: the count stays device based and re-reading
   the licence finds none. */
package com.adventnet.nms.topodb;

public class AnalyzeUser
{
    /** Licences are counted by devices; with no licence the limit is enforced by the caller. */
    public boolean isDeviceBased()
    {
        return true;
    }

    /** Re-reads the licence; none is installed, so nothing changes. */
    public void updateLicense()
    {
    }
}
