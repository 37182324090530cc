/* Stand-in for the RADIUS client library's attribute dictionary: the standard attributes, which TinyRadius's own default dictionary already holds. */
package com.theorem.radius3.dictionary;

public class DefaultDictionary {
}
