/* Stand-in for the persistence framework's Operation: arithmetic between a column and a value,
 * evaluated in the database (e.g. COUNT = COUNT + 1 in an UPDATE). */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Operation implements Serializable
{
    public enum operationType
    {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

        final String sign;

        operationType(String sign)
        {
            this.sign = sign;
        }
    }

    private final operationType type;
    private final Object lhs;
    private final Object rhs;

    public Operation(operationType type, Object lhs, Object rhs)
    {
        this.type = type;
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public operationType getOperationType()
    {
        return type;
    }

    public Object getLHSArgument()
    {
        return lhs;
    }

    public Object getRHSArgument()
    {
        return rhs;
    }

    public String toString()
    {
        return "(" + lhs + " " + type.sign + " " + rhs + ")";
    }
}
