/* Stand-in for the flow-analyser add-on's character buffer: commons-lang's StrBuilder, with its backing array and length open to the writer. */
package com.adventnet.netflow.utils;

import org.apache.commons.lang3.text.StrBuilder;

public class CustomStrBuilder extends StrBuilder {
    public CustomStrBuilder(int initialCapacity) {
        super(initialCapacity);
    }

    /** The backing array itself; only the first getCharCount() chars are in use. */
    public char[] getCharArrRef() {
        return buffer;
    }

    public int getCharCount() {
        return size;
    }
}
