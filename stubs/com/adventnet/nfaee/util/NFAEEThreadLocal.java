/* Stand-in for the flow-analyser enterprise add-on's per-thread values: a map per thread. */
package com.adventnet.nfaee.util;

import java.util.HashMap;

public class NFAEEThreadLocal {
    private static final ThreadLocal<HashMap<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static void setVal(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static Object getVal(String key) {
        return VALUES.get().get(key);
    }
}
