package net.sourceforge.openforecast;

public class DataPoint {
}
