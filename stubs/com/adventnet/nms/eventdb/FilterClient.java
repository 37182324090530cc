/* Stand-in for the host framework's FilterClient: sees each event before it is recorded and each
   alarm before it is kept, and may change or drop them (null drops). */
package com.adventnet.nms.eventdb;

import com.adventnet.nms.alertdb.Alert;

public interface FilterClient
{
    void init();

    Event filter(Event event);

    Alert filter(Alert alert);
}
