/* Stand-in for the ML library's TrendLineParameters: which trend-line shapes TrendLineBestFit may
 * choose from. */
package com.zlabs.ml.timeseries.trendline;

public class TrendLineParameters {

    public enum TrendLineModel { LINEAR, LOGARITHMIC, EXPONENTIAL }

    private TrendLineModel[] models = TrendLineModel.values();

    public TrendLineParameters setTrendLineModels(TrendLineModel[] models) {
        this.models = models.clone();
        return this;
    }

    public TrendLineModel[] getTrendLineModels() {
        return models.clone();
    }
}
