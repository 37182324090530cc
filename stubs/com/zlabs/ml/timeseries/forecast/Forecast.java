/* Stand-in for the ML library's Forecast: forecast values keyed by the epoch milliseconds (as text) of
 * the start of each forecast hour. */
package com.zlabs.ml.timeseries.forecast;

import org.json.JSONObject;

public class Forecast {

    private final JSONObject values;

    Forecast(JSONObject values) {
        this.values = values;
    }

    public JSONObject getForecast() {
        return values;
    }
}
