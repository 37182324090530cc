/* Stand-in for the host framework's TopoListener: told of a deletion before it is carried out, by
   an XML node (a PROPS child with the criteria: parentkey, the object deleted with its children). */
package com.adventnet.nms.topodb;

import com.adventnet.nms.util.XMLNode;

public interface TopoListener
{
    boolean deleteObject(XMLNode node);
}
