package com.adventnet.me.opmanager.server;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;

/**
 * The installation's super admin, shipped with the module's data (conf/OpManager/signin-conf.xml),
 * which the tests load (DBConfPopulator).
 */
public final class SuperAdmin {

    private SuperAdmin() {
    }

    /** The super admin's name. */
    public static String ensure() throws Exception {
        ITOMAAAUtil.loadRolesAndPermissions();
        return ITOMAAAUtil.getSuperAdminUserName();
    }
}
