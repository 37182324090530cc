/* Stand-in for the SNMP framework's DatabaseOperations: whether the SNMPv3 secrets kept in the database are stored encrypted (setting db.password.encryption, true when unset). */
package com.adventnet.utils;

import com.adventnet.mfw.FrameworkSettings;

public class DatabaseOperations {

    private boolean passwordEncryptionNeeded = Boolean.parseBoolean(FrameworkSettings.get("db.password.encryption", "true"));

    public boolean isPasswordEncryptionNeeded() {
        return passwordEncryptionNeeded;
    }

    public void setPasswordEncryptionNeeded(boolean needed) {
        this.passwordEncryptionNeeded = needed;
    }
}
