/* Stand-in for the firewall-analyser add-on's text bundle: the add-on's texts are not installed, so there is no bundle. */
package com.adventnet.la.util;

import java.util.ResourceBundle;

public class ProductBundle {
    private static final ProductBundle INSTANCE = new ProductBundle();

    public static ProductBundle getInstance() {
        return INSTANCE;
    }

    public ResourceBundle getBundle() {
        return null;
    }
}
