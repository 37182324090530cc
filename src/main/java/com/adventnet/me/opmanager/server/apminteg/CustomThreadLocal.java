/*
 * Holds two static per-thread slots: customTLObj, a Properties value seen only by the thread that
 * sets it, and custname, whose value child threads inherit from their parent.
 */
package com.adventnet.me.opmanager.server.apminteg;

import java.util.Properties;

/**
 * Thread-local context holding the customer site properties.
 */
 
public class CustomThreadLocal extends InheritableThreadLocal {
    
    public static ThreadLocal<Properties> customTLObj = new ThreadLocal<Properties>();
    public static InheritableThreadLocal custname = new InheritableThreadLocal();
    
    
}
