package com.adventnet.me.opmanager.server.util;

public interface OpManagerBulkDeletionListener {
}
