/* Stand-in for the ML library's TrendLineBestFit: fits each allowed trend-line shape by least squares
 * (commons-math3 SimpleRegression; the exponential one on ln y, so only for positive values) to the
 * values of "time,value" samples taken in time order, and keeps the shape with the smallest sum of
 * squared errors. */
package com.zlabs.ml.timeseries.trendline;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.regression.SimpleRegression;

import com.zlabs.ml.wrapper.exception.MLException;

public class TrendLineBestFit {

    public ModelSeries fitModel(List<String> samples, TrendLineParameters parameters) throws MLException {
        List<double[]> pts = new ArrayList<>();
        for (String s : samples) {
            String[] p = s.split(",");
            try {
                pts.add(new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[p.length - 1].trim())});
            } catch (RuntimeException e) {
                throw new MLException("Not a \"time,value\" sample: " + s);
            }
        }
        pts.sort((x, y) -> Double.compare(x[0], y[0]));
        int n = pts.size();
        if (n < 2) {
            throw new MLException("At least two samples are needed for a trend line");
        }
        ModelSeries best = null;
        double bestError = Double.POSITIVE_INFINITY;
        for (TrendLineParameters.TrendLineModel m : parameters.getTrendLineModels()) {
            ModelSeries fit = fit(m, pts);
            if (fit == null) {
                continue;
            }
            double err = 0;
            double[] est = fit.getEstimate();
            for (int i = 0; i < n; i++) {
                double d = pts.get(i)[1] - est[i];
                err += d * d;
            }
            if (!Double.isNaN(err) && err < bestError) {
                bestError = err;
                best = fit;
            }
        }
        return best;
    }

    private static ModelSeries fit(TrendLineParameters.TrendLineModel m, List<double[]> pts) {
        SimpleRegression reg = new SimpleRegression();
        for (int i = 0; i < pts.size(); i++) {
            double y = pts.get(i)[1];
            switch (m) {
                case LOGARITHMIC:
                    reg.addData(Math.log(i + 1), y);
                    break;
                case EXPONENTIAL:
                    if (y <= 0) {
                        return null;
                    }
                    reg.addData(i, Math.log(y));
                    break;
                default:
                    reg.addData(i, y);
            }
        }
        double a = reg.getIntercept(), b = reg.getSlope();
        if (Double.isNaN(a) || Double.isNaN(b)) {
            return null;
        }
        return new ModelSeries(m, m == TrendLineParameters.TrendLineModel.EXPONENTIAL ? Math.exp(a) : a, b, pts.size());
    }
}
