/* Stand-in for the host framework's PureServerUtilsBE: whether the back end binds its APIs in an RMI registry. */
package com.adventnet.nms.util;

public class PureServerUtilsBE
{
    /** Cleared by the program when no RMI registry is reachable. */
    public static boolean rmiBind = true;
}
