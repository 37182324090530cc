package com.adventnet.netutils.spm.util;

public class SPMUtil {
}
