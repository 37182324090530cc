package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The password policy of the local user accounts (minLength, maxLength, and the like), kept as
 * name and value pairs in PasswordPolicy: whole numbers are read as Integer, true and false as
 * Boolean, anything else as text. Without rows the policy is empty and the callers use their
 * defaults.
 */
public class PasswordPolicyUtil {

    /**
     * Created on first call under the class lock and then kept for the life of the process.
     */
    private static PasswordPolicyUtil instance = null;

    public static synchronized PasswordPolicyUtil getInstance() {
        if (instance == null) {
            instance = new PasswordPolicyUtil();
        }
        return instance;
    }

    public Map getPasswordPolicy() {
        Map policy = new HashMap();
        for (Object[] row : OpManagerDBUtil.selectRows("select PROPNAME, PROPVALUE from PasswordPolicy")) {
            // A null value stays null. Others are trimmed first, so " 8 " becomes Integer 8.
            String value = row[1] == null ? null : String.valueOf(row[1]).trim();
            Object typed = value;
            // At most nine digits, so Integer.valueOf cannot overflow. "1234567890" stays text,
            // and so does "8.5".
            if (value != null && value.matches("-?\\d{1,9}")) {
                typed = Integer.valueOf(value);
            } else if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                typed = Boolean.valueOf(value);
            }
            // If two rows share a name, the last row read wins.
            policy.put(String.valueOf(row[0]), typed);
        }
        return policy;
    }
}
