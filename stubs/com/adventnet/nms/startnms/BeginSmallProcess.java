/* Stand-in for the host framework's BeginSmallProcess: the process files the host starts when a
 * standby server takes over. */
package com.adventnet.nms.startnms;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class BeginSmallProcess
{
    public static final Set<String> failoverProcessSet = Collections.synchronizedSet(new LinkedHashSet<String>());
}
