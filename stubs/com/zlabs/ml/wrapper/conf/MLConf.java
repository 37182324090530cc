/* Stand-in for the ML library's MLConf: the folder trained models are kept in. */
package com.zlabs.ml.wrapper.conf;

import java.io.File;

import com.zlabs.ml.wrapper.exception.MLException;

public class MLConf {

    private static File modelDir;

    /**
     * @param modelDirectory folder the models are written to
     * @param remote         whether models live on a remote store; none is set up here, so they are
     *                       kept in the folder
     * @param workDirectory  working folder, created as well
     */
    public static synchronized void init(String modelDirectory, boolean remote, String workDirectory) throws MLException {
        File dir = new File(modelDirectory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new MLException("Cannot create the model folder " + dir);
        }
        File work = new File(workDirectory);
        if (!work.isDirectory() && !work.mkdirs()) {
            throw new MLException("Cannot create the work folder " + work);
        }
        modelDir = dir;
    }

    /** The model folder; MLException when init was not called. */
    public static synchronized File getModelDir() throws MLException {
        if (modelDir == null) {
            throw new MLException("MLConf.init has not been called");
        }
        return modelDir;
    }
}
