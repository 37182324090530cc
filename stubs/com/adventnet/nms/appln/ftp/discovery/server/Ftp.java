package com.adventnet.nms.appln.ftp.discovery.server;

public class Ftp
{
}
