/* Stand-in for the flow-analyser enterprise add-on's collector migration: the add-on is not installed, so there is no internal collector. */
package com.adventnet.nfaee.cs;

public class NFAEEMigration {
    private static final NFAEEMigration INSTANCE = new NFAEEMigration();

    public static NFAEEMigration getInstance() {
        return INSTANCE;
    }

    public boolean isInternalColl() {
        return false;
    }

    public boolean isReqToInterColl(String collectorOption) {
        return false;
    }
}
