/*
 * Returns a translated message for a key by looking it up through NmsUtil.GetString. Every
 * "{{productName}}" placeholder is replaced with the rebranded product name, or with "OpManager"
 * when no rebranded name is set. Any failure is logged, and the key itself is returned.
 */
package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util;

import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.i18n.I18NUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.Properties;
import java.util.logging.Logger;

public class OPMI18NUtil implements I18NUtil{
    public String getString(Object key) {
        String translatedKey = null;
        try {
            translatedKey = NmsUtil.GetString((String)key);
            String productName = "OpManager";
            Properties rebrandProps = RebrandingUtil.getInstance().getRebrandProps();
            // The rebranded name is used only when the property exists and is non-empty. For
            // example, rebrandProps holding productName="NetMon" turns "Welcome to
            // {{productName}}" into "Welcome to NetMon".
            if (rebrandProps != null && !rebrandProps.isEmpty() && rebrandProps.getProperty("productName") != null && !rebrandProps.getProperty("productName").isEmpty()) {
                productName = rebrandProps.getProperty("productName");
            }
            if (productName != null && !productName.isEmpty()) {
                translatedKey = translatedKey.replace("{{productName}}", productName);
            }
            return translatedKey;
        }
        catch (Exception e) {
            // This also catches the NullPointerException that replace throws when translatedKey is
            // null.
            Logger.getLogger(TPIConstants.getCommonConfHandler().getErrorLogger()).info("Translation issue - "+e.getMessage());
            return (String)key;
        }
    }
}
