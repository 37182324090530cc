package com.adventnet.me.opmanager.server.dynamictables;

/**
 * The audit entries (family OPMAudit) as dynamic tables: getCurrentAuditTable names the table
 * that new entries go to.
 */
public class AuditTableHandler {

    public static final String AUDIT_LOOKUP = "OPMAudit";

    private static AuditTableHandler handle = null;
    private final TableParams auditParams;

    private AuditTableHandler() {
        // Registration opens or reuses the family's open table; it only logs its failures, so
        // currentTable can still be null afterwards.
        auditParams = new TableParams(AUDIT_LOOKUP);
        DynamicTableHandler.getInstance().register(auditParams);
    }

    public static synchronized AuditTableHandler getInstance() {
        if (handle == null) {
            handle = new AuditTableHandler();
        }
        return handle;
    }

    public String getCurrentAuditTable() {
        // Read on every call because a swap replaces currentTable.
        return auditParams.currentTable;
    }
}
