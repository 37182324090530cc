package com.zlabs.ml.timeseries.forecast;

public class ForecastQuery {
}
