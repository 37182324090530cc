package com.adventnet.nfaee.cs;

public class NFAEEMigration {

    private static final NFAEEMigration INSTANCE = new NFAEEMigration();

    public static NFAEEMigration getInstance() {
        return INSTANCE;
    }
}
