/* Stand-in for the ML library's ForecastParameters: how many hourly points to forecast, how many of
 * the latest points to learn from, and whether to keep the forecast at or above 0 (and, for
 * percentages, at or below 100). */
package com.zlabs.ml.timeseries.forecast;

public class ForecastParameters {

    private int forecast = 24;
    private int window = Integer.MAX_VALUE;
    private boolean suppressNegatives;
    private boolean asPercentage;

    public ForecastParameters setForecast(int points) {
        this.forecast = points;
        return this;
    }

    public ForecastParameters setWindow(int points) {
        this.window = points;
        return this;
    }

    public ForecastParameters setSuppressNegatives(boolean suppress) {
        this.suppressNegatives = suppress;
        return this;
    }

    public ForecastParameters setAsPercentage(boolean percentage) {
        this.asPercentage = percentage;
        return this;
    }

    public int getForecast() {
        return forecast;
    }

    public int getWindow() {
        return window;
    }

    public boolean isSuppressNegatives() {
        return suppressNegatives;
    }

    public boolean isAsPercentage() {
        return asPercentage;
    }
}
