/*
 * Declares the string keys for notification-profile operations: add, update, delete, bulk delete,
 * status update, and association and deassociation (including QCW variants and deassociation on
 * device delete). Each value is the same text as its constant's name.
 */
package com.adventnet.me.opmanager.server.util;

public interface NotificationConstants {
    public static final String NP_ADD = "NP_ADD";
    public static final String NP_UPDATE = "NP_UPDATE";
    public static final String NP_DELETE = "NP_DELETE";
    public static final String NP_BULKDELETE = "NP_BULKDELETE";
    public static final String NP_ASSOCIATE = "NP_ASSOCIATE";
    public static final String NP_DEASSOCIATE = "NP_DEASSOCIATE";
    public static final String NP_QCWASSOCIATE = "NP_QCWASSOCIATE";
    public static final String NP_QCWDEASSOCIATE = "NP_QCWDEASSOCIATE";
    public static final String NP_STATUSUPDATE = "NP_STATUSUPDATE";
    public static final String NP_DEASSOCIATE_DEVICEDELETE = "NP_DEASSOCIATE_DEVICEDELETE";
}
