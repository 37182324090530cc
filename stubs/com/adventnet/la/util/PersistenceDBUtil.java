package com.adventnet.la.util;

public class PersistenceDBUtil {
}
