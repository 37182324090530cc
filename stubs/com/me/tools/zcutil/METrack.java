package com.me.tools.zcutil;

public class METrack {
}
