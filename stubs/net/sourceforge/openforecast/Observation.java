/* Stand-in for OpenForecast's Observation: a DataPoint held in memory. */
package net.sourceforge.openforecast;

import java.util.HashMap;
import java.util.Map;

public class Observation implements DataPoint {

    private double dependent;
    private final Map<String, Double> independent = new HashMap<>();

    public Observation(double dependentValue) {
        this.dependent = dependentValue;
    }

    public double getDependentValue() {
        return dependent;
    }

    public void setDependentValue(double value) {
        this.dependent = value;
    }

    /** The named independent value; NaN when it was not set. */
    public double getIndependentValue(String name) {
        Double v = independent.get(name);
        return v == null ? Double.NaN : v;
    }

    public void setIndependentValue(String name, double value) {
        independent.put(name, value);
    }

    public String toString() {
        return "Observation(" + dependent + ", " + independent + ")";
    }
}
