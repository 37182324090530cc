package test;

public class PrinterMapFilter
{
}
