/* Stand-in for the chart-export tool: the headless browser that renders a page to PDF or an image is not installed, so starting it and exporting fail. */
package com.phantomjs.export.api;

import java.io.IOException;

public class CustomExportUtil {
    public static void startCustomExport(String browserHome, String propertiesFile) throws IOException {
        throw new IOException("The headless-browser chart export is not installed");
    }

    /** Would give the exported File. */
    public static Object exportFromPhantomjs(CustomExport export) throws IOException {
        throw new IOException("The headless-browser chart export is not installed; " + export.getURL() + " not exported to " + export.getFileName());
    }
}
