package net.sourceforge.openforecast;

public class DataSet {
}
