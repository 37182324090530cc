/* Stand-in for the host framework's ElementStateIfc: works out an object's state (the class is
   named by the "elementState" entry of the interfaces list). */
package com.adventnet.nms.topodb;

public interface ElementStateIfc
{
    void changeState(ManagedObject obj);
}
