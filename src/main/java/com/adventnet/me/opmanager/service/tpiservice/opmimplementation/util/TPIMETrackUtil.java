package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util;

import com.adventnet.me.opmanager.server.api.APIDBUtil;

/**
 * Records the first configuration of each integration in the product's feature usage table.
 */
public class TPIMETrackUtil {

    private static TPIMETrackUtil handle = null;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized TPIMETrackUtil getInstance() {
        if (handle == null) {
            handle = new TPIMETrackUtil();
        }
        return handle;
    }

    /**
     * The feature is named "TPI_" and the product name; a feature already recorded is skipped.
     */
    public void addMETrackEntry(String productName) {
        // A null or empty name records nothing. For example, "SDPOD" records "TPI_SDPOD".
        if (productName != null && !productName.isEmpty()) {
            APIDBUtil.getInstance().updateMETrackFeatureDetails("TPI_" + productName);
        }
    }
}
