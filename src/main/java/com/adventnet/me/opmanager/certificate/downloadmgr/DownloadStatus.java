package com.adventnet.me.opmanager.certificate.downloadmgr;

/**
 * How a download ended: the status (SUCCESS, or the kind of failure), and for a failure its
 * message and the key of the message's text.
 */
public class DownloadStatus {

    /**
     * Only SUCCESS is 0; callers compare getStatus() with these constants.
     */
    public static final int SUCCESS = 0;
    public static final int INVALID_LINK = 1;
    public static final int CONNECTION_FAILED = 2;
    public static final int HTTP_ERROR = 3;
    public static final int WRITE_FAILED = 4;

    private final int status;
    private final String errorMessage;
    private final String errorMessageKey;

    /**
     * Package-private, so statuses are made only inside this package.
     */
    DownloadStatus(int status, String errorMessage, String errorMessageKey) {
        this.status = status;
        this.errorMessage = errorMessage;
        this.errorMessageKey = errorMessageKey;
    }

    public int getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorMessageKey() {
        return errorMessageKey;
    }

    public String toString() {
        // A success carries no message, so none is read for it.
        return status == SUCCESS ? "Downloaded" : "Download failed (" + status + "): " + errorMessage;
    }
}
