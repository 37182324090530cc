package com.calvodex.opmanager.server.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formatting shared by the license and monitor pages: a number is shown with at most two decimal
 * places, anything else as it is.
 */
public class OpManagerLicenseUtil {

    private static OpManagerLicenseUtil licenseUtil = null;

    public static synchronized OpManagerLicenseUtil getInstance() {
        if (licenseUtil == null) {
            licenseUtil = new OpManagerLicenseUtil();
        }
        return licenseUtil;
    }

    /**
     * Null gives "". A value that does not parse as a number is returned unchanged. Numbers are
     * rounded half up to two places, with trailing zeros dropped and no exponent: 3.14159 gives
     * "3.14", 2.005 gives "2.01", 2.50 gives "2.5" and 100 gives "100".
     */
    public Object formatValue(Object value) {
        if (value == null) {
            return "";
        }
        BigDecimal number = null;
        if (value instanceof Number) {
            try {
                number = new BigDecimal(value.toString());
            } catch (NumberFormatException ex) {
                return value;
            }
        } else {
            try {
                // Text is trimmed first, so " 7.500 " gives "7.5".
                number = new BigDecimal(value.toString().trim());
            } catch (NumberFormatException ex) {
                return value;
            }
        }
        return number.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
