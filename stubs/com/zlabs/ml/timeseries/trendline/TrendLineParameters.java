package com.zlabs.ml.timeseries.trendline;

public class TrendLineParameters {
}
