package com.adventnet.netutils.fw;

public class OpUtilsLicenseManager {
}
