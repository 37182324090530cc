/* Stand-in for the security filter's JSONTemplateRule, in the names of the steps of a JSON exception trace. */
package com.adventnet.iam.security;

public class JSONTemplateRule {

    /** The keys of one step of a JSON exception trace. */
    public enum JSON_EXCEPTION_TRACE {
        TYPE, VALUE
    }

    /** What a step of the trace is: a key of an object or an index of an array. */
    public enum JSON_ELEMENT_TYPE_INDICATOR {
        KEY, INDEX
    }
}
