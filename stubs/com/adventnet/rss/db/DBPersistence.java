package com.adventnet.rss.db;

public class DBPersistence {
}
