/* Stand-in for the ML library's ForecastHandler: fits the plain hourly model (least-squares line plus
 * hour-of-day profile, see HourlyModel) to the data given and forecasts the next hours, keeping no
 * model. */
package com.zlabs.ml.timeseries.forecast;

import java.util.List;

import com.zlabs.ml.wrapper.exception.MLException;

public class ForecastHandler {

    public Forecast forecast(List<Long> timestamps, List<Double> values, ForecastParameters parameters) throws MLException {
        return HourlyModel.fit(timestamps, values, parameters).forecast(timestamps, parameters);
    }
}
