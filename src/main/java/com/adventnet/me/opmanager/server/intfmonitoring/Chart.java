/*
 * Holds a chart's display settings (id, title, size, y-axis label, background colour, maximum
 * value) and a list of ChartInfo entries, and converts those settings to and from
 * java.util.Properties. setProperties reads one set of keys and getAttributes writes a partly
 * different set, so passing one's output to the other does not restore the chart.
 */
package com.adventnet.me.opmanager.server.intfmonitoring;

import java.util.ArrayList;
import java.util.Properties;

public class Chart
  {
  String id;
  String title ;
  int width;
  int height;
  String yAxisText;
  String bgColor;
  String maxValue;
  /**
   * Starts empty so addChartInfo works without a prior setChartInfo; setChartInfo swaps in the
   * caller's list object itself.
   */
  ArrayList chartInfo = new ArrayList();

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getWidth() {
    return width;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getHeight() {
    return height;
  }

  public void setYAxisText(String yAxisText) {
    this.yAxisText = yAxisText;
  }

  public String getYAxisText() {
    return yAxisText;
  }

  public void setBgColor(String bgColor) {
    this.bgColor = bgColor;
  }

  public String getBgColor() {
    return bgColor;
  }

  public void setMaxValue(String maxValue) {
    this.maxValue = maxValue;
  }

  public String getMaxValue() {
    return maxValue;
  }

  public void setChartInfo(ArrayList chartInfo) {
    this.chartInfo = chartInfo;
  }

  public void addChartInfo(ChartInfo cInfo) {
    this.chartInfo.add(cInfo);
  }

  public ArrayList getChartInfo() { return this.chartInfo; }

  public void setProperties(Properties p){

    this.id = p.getProperty("id");
    this.title = p.getProperty("title");
    // width and height must be present and numeric. A missing key gives null, and parseInt then
    // throws NumberFormatException after id and title are already set, leaving the later fields
    // unchanged.
    this.width = Integer.parseInt((p.getProperty("width")));
    this.height = Integer.parseInt((p.getProperty("height")));
    this.bgColor = p.getProperty("bgColor");
    this.yAxisText = p.getProperty("yAxisText");
    this.maxValue = p.getProperty("maxValue");
  }

  public Properties getAttributes(){
    Properties chartProps = new Properties();
    // Keys here are chartid and chartTitle, not the id and title that setProperties reads. Numbers
    // go out as decimal text, so width 300 becomes "300". Properties rejects null values, so every
    // String field must be set first.
    chartProps.setProperty("chartid",id);
    chartProps.setProperty("chartTitle",title);
    chartProps.setProperty("width",width+"");
    chartProps.setProperty("height",height+"");
    chartProps.setProperty("yAxisText",yAxisText);
    chartProps.setProperty("bgColor",bgColor);
    chartProps.setProperty("maxValue",maxValue);
    return chartProps;
  }
}
