package com.adventnet.me.itom.framework;

import com.adventnet.nms.util.NmsUtil;

/**
 * Product and deployment facts shared by the ITOM framework classes.
 * <p>
 * Product ids: 1 OPM, 2 NFA, 3 FWA, 4 NCM, 5 OPUTILS, 6 OPMPLUS, 7 RMM (the product flags of
 * NmsUtil). Their names are the context columns of the REST API tables.
 * <p>
 * Product context (the position read in an API context string): 0 standalone, 1 central,
 * 2 probe, 5 RMM central, 6 RMM probe.
 */
public class FrameworkUtil {

	/**
	 * These are copied once when the class loads, so later changes to the NmsUtil flags are not
	 * seen here. getProductId and getProductContext read NmsUtil on every call.
	 */
	public static boolean isOPM = NmsUtil.isOPM;
	public static boolean isOPMPLUS = NmsUtil.isOPMPLUS;
	public static boolean isNetFlow = NmsUtil.isNetFlow;
	public static boolean isNetFlowDE = NmsUtil.isNetFlowDE;
	public static boolean isNCM = NmsUtil.isNCM;
	public static boolean isNCMEE = NmsUtil.isNCMEE;
	public static boolean isFWADistributed = NmsUtil.isFWADistributed;
	public static boolean isOpUtils = NmsUtil.isOpUtils;
	public static boolean isRMM = NmsUtil.isRMMEdition;

	/**
	 * Indexed by product id, so position 0 is GENERAL, the name returned for id 0 (no product flag
	 * set).
	 */
	private static final String[] PRODUCT_NAMES = {"GENERAL", "OPM", "NFA", "FWA", "NCM", "OPUTILS", "OPMPLUS", "RMM"};

	/**
	 * The id of the product this server runs as; the plus edition and RMM are checked before the
	 * products they are built on.
	 */
	public static int getProductId() {
		// Order matters: a server with both the RMM and OPM flags reports 7, not 1.
		if (NmsUtil.isRMMEdition) {
			return 7;
		}
		if (NmsUtil.isOPMPLUS) {
			return 6;
		}
		if (NmsUtil.isOPM) {
			return 1;
		}
		if (NmsUtil.isNetFlow || NmsUtil.isNetFlowDE) {
			return 2;
		}
		if (NmsUtil.isFWA || NmsUtil.isFWADistributed) {
			return 3;
		}
		if (NmsUtil.isNCM || NmsUtil.isNCMEE) {
			return 4;
		}
		if (NmsUtil.isOpUtils) {
			return 5;
		}
		return 0;
	}

	/**
	 * The role of this server in its deployment, taken from the deployment flags and the server
	 * role: 0 for a single server.
	 */
	public static int getProductContext() {
		// The RMM flags are checked first, so an RMM central reports 5 even when isCentral is also
		// set.
		if (NmsUtil.isRMMCentral) {
			return 5;
		}
		if (NmsUtil.isRMMProbe) {
			return 6;
		}
		// Either the deployment flag or server role 1 makes a central.
		if (NmsUtil.isCentral || NmsUtil.getServerRole() == 1) {
			return 1;
		}
		if (NmsUtil.isProbe || NmsUtil.getServerRole() == 2) {
			return 2;
		}
		return 0;
	}

	/** The name of a product id; null for an id that names no product. */
	public static String getProductName(int productId) {
		// The bounds check turns an id such as 8 or -1 into null instead of an
		// ArrayIndexOutOfBoundsException.
		if (productId < 0 || productId >= PRODUCT_NAMES.length) {
			return null;
		}
		return PRODUCT_NAMES[productId];
	}
}
