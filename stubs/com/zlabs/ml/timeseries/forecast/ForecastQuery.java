/* Stand-in for the ML library's ForecastQuery: reads the model kept under the key's ID, moves its line
 * to the level of the data given (slope and hour-of-day profile kept) and forecasts the next hours. */
package com.zlabs.ml.timeseries.forecast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.exception.MLException;

public class ForecastQuery {

    public Forecast query(List<Long> timestamps, List<Double> values, ForecastParameters parameters, ModelKey key) throws MLException {
        File f = ForecastTrainer.modelFile(key);
        HourlyModel model;
        try {
            model = HourlyModel.fromJSON(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new MLException("Cannot read the model " + key.getModelId() + ": " + e.getMessage(), e);
        }
        model.refit(timestamps, values, parameters);
        return model.forecast(timestamps, parameters);
    }
}
