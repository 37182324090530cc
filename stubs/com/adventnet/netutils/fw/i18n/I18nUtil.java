/* Stand-in for the IP-address and switch-port add-on's texts: the host framework's texts, formatted with the arguments; the add-on keeps no user locale of its own. */
package com.adventnet.netutils.fw.i18n;

import com.adventnet.nms.util.NmsUtil;

import java.text.MessageFormat;

public class I18nUtil {
    public static String getMsg(String key) {
        return NmsUtil.GetString(key);
    }

    public static String getMsg(String key, Object[] args) {
        return MessageFormat.format(NmsUtil.GetString(key), args);
    }

    public static String getGenPropI18nValue(String key) {
        return NmsUtil.GetString(key);
    }

    public static void setUserLocaleInDB(long userID, String locale) {
    }
}
