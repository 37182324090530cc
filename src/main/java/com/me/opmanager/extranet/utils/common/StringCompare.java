package com.me.opmanager.extranet.utils.common;

/** Compares a value with an expected value under a named condition, as the test definitions name them. */
public class StringCompare {

	/**
	 * Conditions, in any case: equals (==), notequals (!=), contains, notcontains
	 * (doesnotcontain), startswith, endswith, and the numeric greaterthan (&gt;), lessthan (&lt;),
	 * greaterthanorequals (&gt;=), lessthanorequals (&lt;=). An unknown condition, or a numeric one
	 * on values that are not numbers, does not match.
	 */
	public static boolean stringCompare(String value, String condition, String expectedValue) {
		// A null value, condition or expected value never matches, even for notequals and
		// notcontains.
		if (value == null || condition == null || expectedValue == null) {
			return false;
		}
		String cond = condition.trim().toLowerCase();
		String val = value.trim();
		String exp = expectedValue.trim();
		switch (cond) {
			case "equals":
			case "==":
			case "=":
				// Both sides are trimmed and case is ignored, so " OK " equals "ok".
				return val.equalsIgnoreCase(exp);
			case "notequals":
			case "!=":
				return !val.equalsIgnoreCase(exp);
			case "contains":
				return val.toLowerCase().contains(exp.toLowerCase());
			case "notcontains":
			case "doesnotcontain":
				return !val.toLowerCase().contains(exp.toLowerCase());
			case "startswith":
				return val.toLowerCase().startsWith(exp.toLowerCase());
			case "endswith":
				return val.toLowerCase().endsWith(exp.toLowerCase());
			case "greaterthan":
			case ">":
				// compareNumbers gives Integer.MIN_VALUE for a value that is not a number, which
				// is never above zero, so no extra check is needed here or for >=.
				return compareNumbers(val, exp) > 0;
			case "lessthan":
			case "<":
				// The Integer.MIN_VALUE check is needed because the not-a-number result is itself
				// below zero.
				return compareNumbers(val, exp) < 0 && compareNumbers(val, exp) != Integer.MIN_VALUE;
			case "greaterthanorequals":
			case ">=":
				return compareNumbers(val, exp) >= 0;
			case "lessthanorequals":
			case "<=":
				int c = compareNumbers(val, exp);
				return c <= 0 && c != Integer.MIN_VALUE;
			default:
				return false;
		}
	}

	/** The comparison of two numbers; Integer.MIN_VALUE when either is not a number. */
	private static int compareNumbers(String a, String b) {
		try {
			// The comparison is numeric, not by text: "10" against "9.5" gives 1.
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}
}
