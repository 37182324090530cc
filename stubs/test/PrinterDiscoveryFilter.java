package test;

public class PrinterDiscoveryFilter
{
}
