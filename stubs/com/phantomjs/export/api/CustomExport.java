/* Stand-in for the chart-export tool's job: the page, script, waits and output settings of one export, as set. */
package com.phantomjs.export.api;

public class CustomExport {
    private int viewPortWidth;
    private String fileName;
    private String url;
    private String jsSelector;
    private String jsFunction;
    private String outType;
    private String selector;
    private String waitFor;
    private int maxWaitingTimeForCondition;
    private int maxWaitForAllResourcesToLoad;
    private int quality;
    private PDFConfig pdfConfig;

    public void addViewPortWidth(int width) {
        this.viewPortWidth = width;
    }

    public void addFileName(String fileName) {
        this.fileName = fileName;
    }

    public void addURL(String url) {
        this.url = url;
    }

    /** The script to run in the page, on the elements the selector picks (all when null). */
    public void addJSExecution(String selector, String function) {
        this.jsSelector = selector;
        this.jsFunction = function;
    }

    public void addOutType(String outType) {
        this.outType = outType;
    }

    public void addSelector(String selector) {
        this.selector = selector;
    }

    public void addWaitFor(String condition) {
        this.waitFor = condition;
    }

    public void addMaxWaitingTimeForCondition(int millis) {
        this.maxWaitingTimeForCondition = millis;
    }

    public void addMaxWaitForAllResourcesToLoad(int millis) {
        this.maxWaitForAllResourcesToLoad = millis;
    }

    public void addQuality(int quality) {
        this.quality = quality;
    }

    public void addPdfParams(PDFConfig pdfConfig) {
        this.pdfConfig = pdfConfig;
    }

    public String getFileName() {
        return fileName;
    }

    public String getURL() {
        return url;
    }

    public String getOutType() {
        return outType;
    }
}
