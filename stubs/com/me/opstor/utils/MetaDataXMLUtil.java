package com.me.opstor.utils;

public class MetaDataXMLUtil {
}
