package com.adventnet.me.opmanager.certificate;

import com.adventnet.nms.util.FileConstants;

/**
 * The names the server's certificates are kept under.
 */
public class CertificateConstants {

    /** The PKCS12 store of the self-signed certificate the server generates (conf/opmanager.pfx). */
    public static final String OPM_PFX_PATH = FileConstants.CONF_DIR + "opmanager.pfx";

    /**
     * Holds only static members and is not to be instantiated.
     */
    private CertificateConstants() {
    }

    /**
     * The alias of the server's own certificate in the keystores, by the server's role (0
     * standalone, 1 central, 2 probe).
     */
    public static String getCertAlias(int serverRole) {
        // Every role other than 1 or 2, unknown values included, gets the standalone alias.
        if (serverRole == 1) {
            return "opmanager-central";
        }
        if (serverRole == 2) {
            return "opmanager-probe";
        }
        return "opmanager";
    }
}
