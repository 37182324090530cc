/* Stand-in for the ML library's Algorithm: the kind of model a ModelKey names. The one kind here is
 * "timeseriesforecast". */
package com.zlabs.ml.wrapper.api.algorithm;

public class Algorithm {

    private final String name;

    private Algorithm(String name) {
        this.name = name;
    }

    public static Algorithm getAlgorithm(String name) {
        if (!"timeseriesforecast".equalsIgnoreCase(name)) {
            throw new IllegalArgumentException("Unknown algorithm " + name);
        }
        return new Algorithm("timeseriesforecast");
    }

    public String toString() {
        return name;
    }
}
