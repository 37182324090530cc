package com.adventnet.me.opmanager.server.widgets;

/**
 * The shared object on which the query plugin widgets call their methods (named in PLUGINWIDGET).
 */
public class PluginQueryFormatter {

    private static PluginQueryFormatter formatter = null;

    private PluginQueryFormatter() {
    }

    /**
     * Synchronized so that concurrent first calls all get the same shared instance.
     */
    public static synchronized PluginQueryFormatter getInstance() {
        if (formatter == null) {
            formatter = new PluginQueryFormatter();
        }
        return formatter;
    }
}
