package com.adventnet.nms.poll;

public abstract class AbstractOpmSnmpRespHandler
{
}
