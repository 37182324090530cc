/*
 * Holds process-wide real-time state: a synchronized request map and the image-rendering mode
 * flag.
 */
package com.adventnet.me.opmanager.server.realtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RealTimeHandler {

    public static Map requestMap = Collections.synchronizedMap(new HashMap());

    public static boolean isImageRenderingMode = false;

}
