package com.adventnet.me.opmanager.server.widgets;

import java.lang.reflect.Method;

/**
 * A loaded plugin widget: its fetcher and the methods that get its data, save its settings and
 * edit its filter.
 */
class PluginDataObject {

    Long widgetID;

    PluginDataFetcherInterface pDataFetcher;

    /**
     * Called on getProcessInstance(), not on pDataFetcher itself.
     */
    Method getData;

    Method setData;

    Method filterData;
}
