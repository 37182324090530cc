package test;

public class SwitchObject
{
}
