package com.adventnet.me.opmanager.service.tpiservice.i18n;

/**
 * Looks up user-facing texts of the integration module in the hosting product's resources.
 */
public interface I18NUtil {

    /**
     * Returns the product's text for the given key.
     */
    String getString(Object key);
}
