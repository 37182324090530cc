/* Stand-in for the chart-export tool's PDF page settings: size, margins and footer as set (inches). */
package com.phantomjs.export.api;

public class PDFConfig {
    private final double width;
    private final double height;
    private double[] margins = new double[4];
    private double footerHeight;
    private String footerFunction;

    public PDFConfig(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public void addMargin(double margin) {
        addMargin(margin, margin, margin, margin);
    }

    public void addMargin(double top, double right, double bottom, double left) {
        margins = new double[] {top, right, bottom, left};
    }

    public void addFooter(double height, String function) {
        this.footerHeight = height;
        this.footerFunction = function;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double[] getMargins() {
        return margins;
    }

    public double getFooterHeight() {
        return footerHeight;
    }

    public String getFooterFunction() {
        return footerFunction;
    }
}
