package com.calvodex.ads.fw.dbsync;

public class DBSynchronizer {
}
