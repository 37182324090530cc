package com.me.rmm.ads.util;

public class AdsCommonUtilExtn {
}
