package com.adventnet.nms.appln.hostresource.datacollection.common.model;

public class SearchObject
{
}
