/* Stand-in for the host framework's CommonModuleAPI: what every module API handed out by
 * NmsUtil.getAPI is. */
package com.adventnet.nms.util;

public interface CommonModuleAPI
{
}
