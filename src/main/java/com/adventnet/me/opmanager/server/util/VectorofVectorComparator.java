package com.adventnet.me.opmanager.server.util;

import java.util.Comparator;
import java.util.Vector;

/**
 * Orders rows (Vectors) of process samples by their usage value, the third column, highest first.
 * A value that is not a number counts as 0.
 */
public class VectorofVectorComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        // The arguments are swapped so the highest usage comes first.
        return Double.compare(usage(o2), usage(o1));
    }

    private double usage(Object row) {
        try {
            // A row that is not a Vector, is too short, or holds non-numeric text counts as 0.
            return Double.parseDouble(String.valueOf(((Vector) row).get(2)).trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
