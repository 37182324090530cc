package com.adventnet.rss.db;

public class DBAdaptor {
}
