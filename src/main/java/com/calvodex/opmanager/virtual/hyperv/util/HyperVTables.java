/*
 * Lists the ten tables the Hyper-V code reads and writes, each constant holding the table name
 * exactly as stored; NAME() returns that string, which HyperVUtil passes into queries, criteria
 * and deletes instead of literal table names.
 */
package com.calvodex.opmanager.virtual.hyperv.util;

/**
 * The tables of the Hyper-V monitor; NAME() gives a table's name.
 */
public enum HyperVTables {

    HYPERVENTITYMOMAP("HyperVEntityMOMap"),
    HYPERVHOSTPROPS("HyperVHostProps"),
    HYPERVHOSTCPUINSTANCE("HyperVHostCPUInstance"),
    HYPERVHOSTDISKPROPS("HyperVHostDiskProps"),
    HYPERVHOSTNICPROPS("HyperVHostNICProps"),
    HYPERVVMPROPS("HyperVVMProps"),
    HYPERVVMCPUINSTANCE("HyperVVMCPUInstance"),
    HYPERVVMDISKSHARE("HyperVVMDiskShare"),
    HYPERVVMNICPROPS("HyperVVMNICProps"),
    HYPERVVMRESSHARING("HyperVVMResSharing");

    private final String tableName;

    HyperVTables(String tableName) {
        this.tableName = tableName;
    }

    public String NAME() {
        return tableName;
    }
}
