package com.adventnet.netutils.api.spm;

public class SPMAPIUtil {
}
