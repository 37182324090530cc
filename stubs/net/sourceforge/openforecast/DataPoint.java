/* Stand-in for OpenForecast's DataPoint: one observation, a dependent value with named independent
 * values. */
package net.sourceforge.openforecast;

public interface DataPoint {

    double getDependentValue();

    void setDependentValue(double value);

    double getIndependentValue(String name);

    void setIndependentValue(String name, double value);
}
