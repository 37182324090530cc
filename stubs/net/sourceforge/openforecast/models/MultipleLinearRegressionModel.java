/* Stand-in for OpenForecast's MultipleLinearRegressionModel: ordinary least squares of the dependent
 * value on the named independent values, with an intercept, fitted by commons-math3's
 * OLSMultipleLinearRegression. When the data cannot give a fit (too few points, or all alike) the
 * forecast is NaN. */
package net.sourceforge.openforecast.models;

import java.util.Arrays;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

public class MultipleLinearRegressionModel {

    private final String[] names;
    private double[] coefficients;

    public MultipleLinearRegressionModel(String[] independentVariables) {
        this.names = independentVariables.clone();
    }

    /** Fits the model to the data set. */
    public void init(DataSet data) {
        double[] y = new double[data.size()];
        double[][] x = new double[data.size()][names.length];
        int i = 0;
        for (DataPoint p : data) {
            y[i] = p.getDependentValue();
            for (int j = 0; j < names.length; j++) {
                x[i][j] = p.getIndependentValue(names[j]);
            }
            i++;
        }
        try {
            OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
            ols.newSampleData(y, x);
            coefficients = ols.estimateRegressionParameters();
        } catch (RuntimeException e) {
            coefficients = null;
        }
    }

    /** The fitted value at the point's independent values; it is also set as the point's dependent
     *  value. NaN when the model could not be fitted. */
    public double forecast(DataPoint point) {
        double v;
        if (coefficients == null) {
            v = Double.NaN;
        } else {
            v = coefficients[0];
            for (int j = 0; j < names.length; j++) {
                v += coefficients[j + 1] * point.getIndependentValue(names[j]);
            }
        }
        point.setDependentValue(v);
        return v;
    }

    public String toString() {
        return "MultipleLinearRegressionModel" + Arrays.toString(names)
                + (coefficients == null ? "" : " coefficients " + Arrays.toString(coefficients));
    }
}
