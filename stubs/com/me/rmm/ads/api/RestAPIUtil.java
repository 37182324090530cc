package com.me.rmm.ads.api;

public class RestAPIUtil {
}
