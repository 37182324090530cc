/* Stand-in for the host framework's TopoListener: asked to carry out a bulk deletion described by
   an XML node (a PROPS child with the criteria). */
package com.adventnet.nms.topodb;

import com.adventnet.nms.util.XMLNode;

public interface TopoListener
{
    boolean deleteObject(XMLNode node);
}
