/* Stand-in for the ML library's ModelSeries: a fitted trend line over the point positions 0..n-1 of
 * the training series: y = a + b x, a + b ln(x + 1) or a e^(b x). */
package com.zlabs.ml.timeseries.trendline;

public class ModelSeries {

    private final TrendLineParameters.TrendLineModel model;
    private final double a;
    private final double b;
    private final double[] estimate;

    ModelSeries(TrendLineParameters.TrendLineModel model, double a, double b, int n) {
        this.model = model;
        this.a = a;
        this.b = b;
        this.estimate = new double[n];
        for (int i = 0; i < n; i++) {
            estimate[i] = predict(i);
        }
    }

    public TrendLineParameters.TrendLineModel getModel() {
        return model;
    }

    /** The fitted values at the training positions. */
    public double[] getEstimate() {
        return estimate.clone();
    }

    /** The value of the line at position x (the training points are at 0..n-1). */
    public double predict(double x) {
        switch (model) {
            case LOGARITHMIC:
                return a + b * Math.log(x + 1);
            case EXPONENTIAL:
                return a * Math.exp(b * x);
            default:
                return a + b * x;
        }
    }
}
