/*
 * Stand-in for the host framework's AdventNetResourceBundle: loads and keeps the text bundle of a
 * locale ("en_US" form). The bundle's base name is the i18n.bundle setting of framework.properties;
 * without one, or when no bundle is found, nothing is loaded and null is returned.
 */
package com.adventnet.management.i18n;

import com.adventnet.mfw.FrameworkSettings;

import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class AdventNetResourceBundle {

    private static final AdventNetResourceBundle INSTANCE = new AdventNetResourceBundle();

    private final Map<String, ResourceBundle> bundles = new ConcurrentHashMap<>();

    public static AdventNetResourceBundle getInstance() {
        return INSTANCE;
    }

    public ResourceBundle loadBundleForLocale(String locale) {
        String baseName = FrameworkSettings.get("i18n.bundle", null);
        if (baseName == null || locale == null) {
            return null;
        }
        ResourceBundle bundle = bundles.get(locale);
        if (bundle == null) {
            String[] parts = locale.split("_");
            Locale loc = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
            try {
                bundle = ResourceBundle.getBundle(baseName, loc);
                bundles.put(locale, bundle);
            } catch (MissingResourceException e) {
                return null;
            }
        }
        return bundle;
    }
}
