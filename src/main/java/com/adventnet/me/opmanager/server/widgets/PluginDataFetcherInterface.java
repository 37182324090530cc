package com.adventnet.me.opmanager.server.widgets;

/**
 * Fetches the data of a plugin widget. getProcessInstance is the object whose methods (named in
 * PLUGINWIDGET: GET, SET, EDIT) are called for the widget.
 */
public interface PluginDataFetcherInterface {

    /**
     * Returns the data of widget widgetId for these params.
     */
    public Object getOutputResponse(WidgetParams params, Long widgetId);

    public Object getProcessInstance();
}
