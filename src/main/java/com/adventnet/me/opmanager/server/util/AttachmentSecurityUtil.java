package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The passwords that protect the files the server sends (report attachments and other modules):
 * per module whether protection is on and its password, kept encrypted in PasswordInfo.
 */
public class AttachmentSecurityUtil {

    private static AttachmentSecurityUtil instance = null;

    private static final String ATTACHMENT = "Attachment";

    /** Whether the report attachments are protected by a password. */
    public static boolean isEnabled = false;

    static {
        // Read once when the class loads. Afterwards only updatePasswordInfo for the Attachment
        // module changes it.
        isEnabled = isModuleEnabled(ATTACHMENT);
    }

    public static synchronized AttachmentSecurityUtil getInstance() {
        if (instance == null) {
            instance = new AttachmentSecurityUtil();
        }
        return instance;
    }

    private static boolean isModuleEnabled(String module) {
        Object enabled = OpManagerDBUtil.selectValue("select ENABLED from PasswordInfo where MODULE=?", module);
        // A missing row or any value other than "true" (ignoring case) counts as off.
        return enabled != null && Boolean.parseBoolean(String.valueOf(enabled));
    }

    /** The password of a module, null when none is set. */
    public String getPassword(String module) {
        Object enc = OpManagerDBUtil.selectValue("select PASSWORD from PasswordInfo where MODULE=?", module);
        if (enc == null) {
            return null;
        }
        try {
            // Must use the same arguments that updatePasswordInfo encrypts with.
            return CryptoUtil.decrypt(String.valueOf(enc), 2, module);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "AttachmentSecurityUtil :: Unable to read the password of " + module, e);
            return null;
        }
    }

    /**
     * Sets the password of a module (kept when none is given) and whether it is used: 7001 when
     * saved, 7002 when it could not be.
     */
    public int updatePasswordInfo(String password, boolean enabled, String module) {
        try {
            // A null or empty password keeps the stored one; only ENABLED is updated.
            String enc = password == null || password.isEmpty() ? null : CryptoUtil.encrypt(password, 2, module);
            int updated = enc == null
                    ? OpManagerDBUtil.updateRows("update PasswordInfo set ENABLED=? where MODULE=?", enabled, module)
                    : OpManagerDBUtil.updateRows("update PasswordInfo set ENABLED=?, PASSWORD=? where MODULE=?", enabled, enc, module);
            // No row exists for the module yet. Enabling without any password cannot be saved.
            // Otherwise a row is inserted, with a null password when none was given.
            if (updated == 0) {
                if (enc == null && enabled) {
                    return 7002;
                }
                updated = OpManagerDBUtil.updateRows("insert into PasswordInfo (MODULE, PASSWORD, ENABLED) values (?,?,?)", module, enc, enabled);
            }
            // A negative count from updateRows is taken as a failed write.
            if (updated < 0) {
                return 7002;
            }
            // Keeps the static flag in step with the table.
            if (ATTACHMENT.equals(module)) {
                isEnabled = enabled;
            }
            return 7001;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "AttachmentSecurityUtil :: Unable to save the password of " + module, e);
            return 7002;
        }
    }

    /** Whether a module's password is set ("isPasswordSet") and used ("isEnabled"). */
    public static Map isPasswordInfoEnabled(String module) {
        Map info = new HashMap();
        List<Object[]> rows = OpManagerDBUtil.selectRows("select ENABLED, PASSWORD from PasswordInfo where MODULE=?", module);
        // A module with no row is neither enabled nor set.
        info.put("isEnabled", !rows.isEmpty() && Boolean.parseBoolean(String.valueOf(rows.get(0)[0])));
        info.put("isPasswordSet", !rows.isEmpty() && rows.get(0)[1] != null);
        return info;
    }
}
