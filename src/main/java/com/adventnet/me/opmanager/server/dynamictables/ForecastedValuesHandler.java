/*
 * Registers the ForecastedValues_AT family of daily tables with DynamicTableHandler once, when
 * getInstance is first called, and then reports which table of that family is current.
 */
package com.adventnet.me.opmanager.server.dynamictables;

/**
 * The forecasted values of the adaptive thresholds (family ForecastedValues_AT) as dynamic
 * tables, one a day.
 */
public class ForecastedValuesHandler {

    public static final String FORECAST_LOOKUP = "ForecastedValues_AT";

    private static ForecastedValuesHandler handle = null;
    private final TableParams forecastParams;

    private ForecastedValuesHandler() {
        forecastParams = new TableParams(FORECAST_LOOKUP);
        forecastParams.swapTime = TableParams.END_OF_DAY;
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        forecastParams.period = 24 * 60 * 60 * 1000L;
        forecastParams.tableType = 3;
        DynamicTableHandler.getInstance().register(forecastParams);
    }

    public static synchronized ForecastedValuesHandler getInstance() {
        if (handle == null) {
            handle = new ForecastedValuesHandler();
        }
        return handle;
    }

    public String getCurrentForecastTable() {
        return forecastParams.currentTable;
    }
}
