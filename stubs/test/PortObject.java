package test;

public class PortObject
{
}
