/* Stand-in for the host framework's ElementState: marks the program's handlers of element states. */
package com.adventnet.nms.topodb;

public interface ElementState
{
}
