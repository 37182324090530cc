/* Stand-in for the device-configuration library's bean base: a configuration to push to a device. */
package com.adventnet.wifi.mediation.beans;

public abstract class AbstractBean {
}
