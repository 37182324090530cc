/* Stand-in for the ML library's ModelKey: names one stored model (its algorithm and ID). */
package com.zlabs.ml.wrapper.api;

import com.zlabs.ml.wrapper.api.algorithm.Algorithm;

public class ModelKey {

    private final Algorithm algorithm;
    private String modelId;

    public ModelKey(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }
}
