package com.adventnet.netutils.fw.plugin;

public class PluginUtil {
}
