package com.adventnet.me.opmanager.server;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIKeyGenerator;
import com.adventnet.me.opmanager.server.util.UserCacheUtil;

/**
 * The installation's super admin, shipped with the module's data (conf/OpManager/signin-conf.xml),
 * which the tests load (DBConfPopulator).
 */
public final class SuperAdmin {

    private SuperAdmin() {
    }

    /** The super admin's name. */
    public static String ensure() throws Exception {
        // Roles and permissions are loaded before the super admin is looked up.
        ITOMAAAUtil.loadRolesAndPermissions();
        return ITOMAAAUtil.getSuperAdminUserName();
    }

    /** The super admin's API key, taken and loaded with the users' API keys as the start loads them. */
    public static String key() throws Exception {
        ensure();
        String key = new APIKeyGenerator().checkAndGenerateApiKey(ITOMAAAUtil.getSuperAdminUserId(), -1L);
        // The cache is reloaded after the key is taken, so that it holds the key.
        UserCacheUtil.getInstance().loadOpManagerAPICache();
        return key;
    }
}
