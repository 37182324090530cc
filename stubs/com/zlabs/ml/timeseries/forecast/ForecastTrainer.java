/* Stand-in for the ML library's ForecastTrainer: fits the plain hourly model (see HourlyModel) to the
 * data, keeps it as a JSON file in the MLConf model folder under a new ID set on the ModelKey, and
 * returns its forecast. delete removes a kept model. */
package com.zlabs.ml.timeseries.forecast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.conf.MLConf;
import com.zlabs.ml.wrapper.exception.MLException;

public class ForecastTrainer {

    static File modelFile(ModelKey key) throws MLException {
        if (key == null || key.getModelId() == null || !key.getModelId().matches("[\\w-]+")) {
            throw new MLException("No valid model ID in the key");
        }
        return new File(MLConf.getModelDir(), key.getAlgorithm() + "_" + key.getModelId() + ".json");
    }

    public Forecast train(List<Long> timestamps, List<Double> values, ForecastParameters parameters, ModelKey key) throws MLException {
        HourlyModel model = HourlyModel.fit(timestamps, values, parameters);
        String id = UUID.randomUUID().toString();
        String previous = key.getModelId();
        key.setModelId(id);
        try {
            Files.write(modelFile(key).toPath(), model.toJSON().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            key.setModelId(previous);
            throw new MLException("Cannot store the model: " + e.getMessage(), e);
        }
        return model.forecast(timestamps, parameters);
    }

    public void delete(ModelKey key) throws MLException {
        File f = modelFile(key);
        if (f.exists() && !f.delete()) {
            throw new MLException("Cannot delete the model " + f);
        }
    }
}
