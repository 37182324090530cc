package com.me.rmm.util;

public class ADSService {
}
