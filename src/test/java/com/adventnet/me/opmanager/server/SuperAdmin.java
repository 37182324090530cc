package com.adventnet.me.opmanager.server;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.persistence.DataAccessException;

import java.util.Collections;
import java.util.Properties;

/**
 * The program takes a super admin account as given (the API key cache, the reset tool); a new
 * database has none, so tests that need one add it through the program's user listener.
 */
public final class SuperAdmin {

    private SuperAdmin() {
    }

    /** The super admin's name, after adding one when there is none. */
    public static String ensure() throws Exception {
        ITOMAAAUtil.loadRolesAndPermissions();
        try {
            return ITOMAAAUtil.getSuperAdminUserName();
        } catch (DataAccessException none) {
            Properties admin = new Properties();
            admin.setProperty("userName", "admin" + System.nanoTime());
            admin.setProperty("password", "pw-" + System.nanoTime());
            admin.setProperty("group", "Administrator");
            admin.put("restrictionPrivileges", Collections.singletonList(ITOMAAAUtil.SUPERADMIN_PERMISSION));
            new OPMUserConfigListener().update(admin, 1);
            return ITOMAAAUtil.getSuperAdminUserName();
        }
    }
}
