/* Stand-in for OpenForecast's DataSet: the observations a model is fitted to, in the order added. */
package net.sourceforge.openforecast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<DataPoint> {

    private final List<DataPoint> points = new ArrayList<>();

    public boolean add(DataPoint point) {
        return points.add(point);
    }

    public int size() {
        return points.size();
    }

    public Iterator<DataPoint> iterator() {
        return points.iterator();
    }
}
