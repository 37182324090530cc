package net.sourceforge.openforecast.models;

public class MultipleLinearRegressionModel {
}
