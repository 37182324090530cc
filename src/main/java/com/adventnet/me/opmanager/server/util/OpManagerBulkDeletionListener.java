package com.adventnet.me.opmanager.server.util;

/**
 * Told by OpManagerBulkDeletionHandler when devices are deleted, so that it drops what it keeps
 * of them. Each method returns false when the listener could not handle the deletion.
 */
public interface OpManagerBulkDeletionListener {

    boolean deleteNode(String nodeName);

    /**
     * The same as the array form, with the names given in one string.
     */
    boolean deleteNodes(String nodeList);

    boolean deleteNodes(String[] nodeList);
}
