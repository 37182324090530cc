package net.sourceforge.openforecast;

public class Observation {
}
