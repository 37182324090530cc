package com.calvodex.opmanager.server.re.rules;

import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Map;

/**
 * Rule operators by their OPERATORS table id. The string operators compare without regard to
 * case; the numeric ones compare the values as numbers.
 */
public enum Operator
{
    /**
     * The ids are the OPERATORS table ids rules are stored with, so renumbering changes what saved
     * rules mean.
     */
    EQUALS(1), NOTEQUALS(2), CONTAINS(3), NOTCONTAINS(4), PREFIX(5), SUFFIX(6),
    EQ(7), NEQ(8), GT(9), LT(10), GE(11), LE(12);

    /**
     * Operators that a rule over several rows (services, processes, table columns) passes as soon
     * as one row matches; the others must hold for every row.
     */
    public static final EnumSet<Operator> MATCHFIRST = EnumSet.of(EQUALS, CONTAINS, PREFIX, SUFFIX, EQ, GT, LT, GE, LE);

    private static final Map<Integer, Operator> idVsObjMap = new Hashtable<Integer, Operator>();

    static {
        for (Operator op : values()) {
            idVsObjMap.put(op.getValue(), op);
        }
    }

    private final int operatorId;

    Operator(int operatorId) {
        this.operatorId = operatorId;
    }

    public int getValue() {
        return operatorId;
    }

    /**
     * Returns null when no operator has this id.
     */
    public static Operator valueOf(int operatorId) {
        return idVsObjMap.get(operatorId);
    }

    /**
     * Whether value satisfies the operator against the rule's value. A null value satisfies only
     * the negated string operators; a numeric operator over a value that is not a number fails.
     */
    public static boolean apply(String value, Operator operator, String ruleValue) {
        // A null rule value fails every operator, the negated ones included.
        if (operator == null || ruleValue == null) {
            return false;
        }
        if (value == null) {
            return operator == NOTEQUALS || operator == NOTCONTAINS || operator == NEQ;
        }
        // Case and surrounding spaces are ignored: " Running " EQUALS "running" is true.
        String val = value.trim().toLowerCase();
        String rv = ruleValue.trim().toLowerCase();
        switch (operator) {
            case EQUALS:
                return val.equals(rv);
            case NOTEQUALS:
                return !val.equals(rv);
            case CONTAINS:
                return val.contains(rv);
            case NOTCONTAINS:
                return !val.contains(rv);
            case PREFIX:
                return val.startsWith(rv);
            case SUFFIX:
                return val.endsWith(rv);
            // Numeric operators fall through to the number comparison below.
            default:
                break;
        }
        double left;
        double right;
        try {
            // Compared as numbers, "10" GT "9" is true, though as text "10" sorts before "9".
            left = Double.parseDouble(val);
            right = Double.parseDouble(rv);
        } catch (NumberFormatException e) {
            return false;
        }
        switch (operator) {
            case EQ:
                return left == right;
            case NEQ:
                return left != right;
            case GT:
                return left > right;
            case LT:
                return left < right;
            case GE:
                return left >= right;
            case LE:
                return left <= right;
            default:
                return false;
        }
    }
}
