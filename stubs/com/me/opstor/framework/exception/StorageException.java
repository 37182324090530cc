/* Stand-in for the storage add-on's error holder: messages by severity and code, filled by the operation that failed. */
package com.me.opstor.framework.exception;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageException extends Exception {
    public enum Type {
        Critical("Critical");

        public final String key;

        Type(String key) {
            this.key = key;
        }
    }

    private final Map<String, Map<Integer, List<String>>> exceptionMap = new HashMap<String, Map<Integer, List<String>>>();

    public Map<String, Map<Integer, List<String>>> getExceptionMap() {
        return exceptionMap;
    }

    public void addException(Type type, int code, String message) {
        exceptionMap.computeIfAbsent(type.key, k -> new HashMap<Integer, List<String>>()).computeIfAbsent(code, c -> new ArrayList<String>()).add(message);
    }
}
