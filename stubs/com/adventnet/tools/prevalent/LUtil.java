/* Stand-in for the licence library's LUtil: the error of the last failed licence validation. */
package com.adventnet.tools.prevalent;

public class LUtil {

    private static String errorCode;
    private static String errorMessage;
    private static String detailedErrorMessage;
    private static boolean ismp;

    static synchronized void setError(String code, String message, String detail) {
        errorCode = code;
        errorMessage = message;
        detailedErrorMessage = detail;
    }

    public static synchronized String getErrorCode() {
        return errorCode;
    }

    public static synchronized String getErrorMessage() {
        return errorMessage;
    }

    public static synchronized String getDetailedErrorMessage() {
        return detailedErrorMessage;
    }

    /** Whether validation runs for an installer, without a user interface. */
    public static void setISMP(boolean value) {
        ismp = value;
    }

    public static boolean isISMP() {
        return ismp;
    }
}
