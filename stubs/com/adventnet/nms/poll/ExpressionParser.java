package com.adventnet.nms.poll;

public class ExpressionParser
{
}
