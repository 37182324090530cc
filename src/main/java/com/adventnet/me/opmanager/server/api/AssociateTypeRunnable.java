/*
 * Carries a device, its DOM element and an overwrite flag so applyDeviceType can run on another
 * thread. Any exception it throws is printed to standard error and goes no further.
 */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;

import org.w3c.dom.Element;

class AssociateTypeRunnable implements Runnable {
    final String device;
    final Element elem;
    final boolean overwrite;
    final ApplyDeviceType applyDeviceType;
    AssociateTypeRunnable(ApplyDeviceType applyDeviceType, String argDevice, Element argElem, boolean toReplace) {
        device = argDevice;
        elem = argElem;
        overwrite = toReplace;
        this.applyDeviceType = applyDeviceType;
    }
    @Override
    public void run() {
        try {
            applyDeviceType.applyDeviceType(device, elem, overwrite);
        }catch(Exception x) {
            x.printStackTrace();
        }
    }
}
