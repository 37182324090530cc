package test;

public class Printer
{
}
