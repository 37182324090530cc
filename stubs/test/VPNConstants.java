package test;

public class VPNConstants
{
}
