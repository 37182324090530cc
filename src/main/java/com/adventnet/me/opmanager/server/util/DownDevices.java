/*
 * Tracks in memory two sets of device names: devices that are down, and devices unavailable
 * through a down dependency. Callers add and remove names; isDown checks only the first set. The
 * single instance registers for bulk deletion notices when first created, so a deleted node leaves
 * both sets.
 */
package com.adventnet.me.opmanager.server.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The devices that are down now, and those that are unavailable because a device they depend on
 * is down. The pollers keep both sets; a deleted device leaves both.
 */
public class DownDevices implements OpManagerBulkDeletionListener {

    private static DownDevices instance = null;

    /**
     * Synchronized sets let concurrent callers add, remove and check names without extra locking;
     * adding a name twice keeps one entry.
     */
    private final Set<String> downDevices = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> dependentUnavailable = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized DownDevices getInstance() {
        if (instance == null) {
            instance = new DownDevices();
            // Runs once, with the first getInstance call, so this instance receives deletion
            // notices.
            OpManagerBulkDeletionHandler.getInstance().registerForNotification(instance);
        }
        return instance;
    }

    public void addDown(String device) {
        downDevices.add(device);
    }

    public void removeDown(String device) {
        downDevices.remove(device);
    }

    public boolean isDown(String device) {
        return downDevices.contains(device);
    }

    public void addDependentUnavailable(String device) {
        dependentUnavailable.add(device);
    }

    public void removeDependentUnavailable(String device) {
        dependentUnavailable.remove(device);
    }

    @Override
    public boolean deleteNode(String nodeName) {
        removeDown(nodeName);
        removeDependentUnavailable(nodeName);
        return true;
    }

    @Override
    public boolean deleteNodes(String nodeList) {
        // For example, "r1, r2" splits into "r1" and " r2", which deleteNodes(String[]) trims to
        // "r2".
        return deleteNodes(nodeList.split(","));
    }

    @Override
    public boolean deleteNodes(String[] nodeList) {
        for (String node : nodeList) {
            deleteNode(node.trim());
        }
        return true;
    }
}
