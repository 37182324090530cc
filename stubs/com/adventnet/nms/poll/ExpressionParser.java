/* Stand-in for the host framework's ExpressionParser: arithmetic expressions over SNMP OIDs
   ("(.1.3.6.1.2.1.2.2.1.10 + .1.3.6.1.2.1.2.2.1.16) * 8"): the OIDs they name, their postfix form
   (tokens separated by commas), the operators, and the functions applied to their results. */
package com.adventnet.nms.poll;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Hashtable;
import java.util.List;

public class ExpressionParser
{
    private static final String OPERATORS = "+-*/%";

    /** Values of the variables ($NAME) of the expression. */
    private Hashtable variables = new Hashtable();

    public Hashtable getVariablesHash()
    {
        return variables;
    }

    public void setVariablesHash(Hashtable variables)
    {
        this.variables = variables == null ? new Hashtable() : variables;
    }

    /** Throws IllegalArgumentException when the expression is not well formed. */
    public void validateInfixSyntax(String exp)
    {
        if (exp == null || exp.trim().length() == 0 || convert_toPostFix(exp).length() == 0) {
            throw new IllegalArgumentException("Invalid expression: " + exp);
        }
    }

    /** The value of a postfix expression (tokens separated by commas); null when it cannot be worked out. */
    public Double evaluateExpression(String postfix)
    {
        if (postfix == null || postfix.length() == 0) {
            return null;
        }
        Deque<String> stack = new ArrayDeque<String>();
        for (String t : postfix.split(",")) {
            t = t.trim();
            if (snmpOper(t)) {
                if (stack.size() < 2) {
                    return null;
                }
                String b = stack.pop();
                String a = stack.pop();
                String r = snmpApplyArithOperator(a, b, t);
                if (r == null) {
                    return null;
                }
                stack.push(r);
            } else if (t.startsWith("$")) {
                Object v = variables.get(t);
                if (v == null) {
                    return null;
                }
                stack.push(String.valueOf(v));
            } else {
                stack.push(t);
            }
        }
        if (stack.size() != 1) {
            return null;
        }
        try {
            return Double.valueOf(stack.pop());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<String> tokens(String exp)
    {
        List<String> list = new ArrayList<String>();
        if (exp == null) {
            return list;
        }
        StringBuilder cur = new StringBuilder();
        for (char c : exp.toCharArray()) {
            if (OPERATORS.indexOf(c) >= 0 || c == '(' || c == ')') {
                if (cur.toString().trim().length() > 0) {
                    list.add(cur.toString().trim());
                }
                cur.setLength(0);
                list.add(String.valueOf(c));
            } else if (!Character.isWhitespace(c)) {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0) {
            list.add(cur.toString().trim());
        }
        return list;
    }

    private static boolean isNumber(String token)
    {
        try {
            Double.parseDouble(token);
            return !token.startsWith(".") || token.indexOf('.', 1) < 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static int precedence(String op)
    {
        return "+-".contains(op) ? 1 : 2;
    }

    /** The OIDs of the expression, in order. */
    public String[] getOIDsFromExpression(String exp)
    {
        List<String> oids = new ArrayList<String>();
        for (String t : tokens(exp)) {
            if (!snmpOper(t) && !"(".equals(t) && !")".equals(t) && !isNumber(t) && !oids.contains(t)) {
                oids.add(t);
            }
        }
        return oids.toArray(new String[0]);
    }

    /** The expression in postfix order, tokens separated by commas; "" when it is malformed. */
    public String convert_toPostFix(String exp)
    {
        StringBuilder out = new StringBuilder();
        Deque<String> ops = new ArrayDeque<String>();
        int operands = 0;
        for (String t : tokens(exp)) {
            if ("(".equals(t)) {
                ops.push(t);
            } else if (")".equals(t)) {
                while (!ops.isEmpty() && !"(".equals(ops.peek())) {
                    out.append(out.length() == 0 ? "" : ",").append(ops.pop());
                    operands--;
                }
                if (ops.isEmpty()) {
                    return "";
                }
                ops.pop();
            } else if (snmpOper(t)) {
                while (!ops.isEmpty() && !"(".equals(ops.peek()) && precedence(ops.peek()) >= precedence(t)) {
                    out.append(out.length() == 0 ? "" : ",").append(ops.pop());
                    operands--;
                }
                ops.push(t);
            } else {
                out.append(out.length() == 0 ? "" : ",").append(t);
                operands++;
            }
        }
        while (!ops.isEmpty()) {
            String op = ops.pop();
            if ("(".equals(op)) {
                return "";
            }
            out.append(out.length() == 0 ? "" : ",").append(op);
            operands--;
        }
        return operands == 1 ? out.toString() : "";
    }

    public boolean snmpOper(String token)
    {
        return token != null && token.length() == 1 && OPERATORS.contains(token);
    }

    /** operand1 op operand2 as text; null when an operand is not a number or a division is by zero. */
    public String snmpApplyArithOperator(String operand1, String operand2, String op)
    {
        try {
            double a = Double.parseDouble(operand1.trim());
            double b = Double.parseDouble(operand2.trim());
            double r;
            switch (op.charAt(0)) {
                case '+': r = a + b; break;
                case '-': r = a - b; break;
                case '*': r = a * b; break;
                case '/': if (b == 0) { return null; } r = a / b; break;
                case '%': if (b == 0) { return null; } r = a % b; break;
                default: return null;
            }
            return String.valueOf(r);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A function of one value (Abs, Sqrt, Log, Log10, Ceil, Floor, Round, Exp). */
    public double applyFunction(String function, double value)
    {
        String f = function == null ? "" : function.trim().toLowerCase();
        switch (f) {
            case "abs": case "absolute": return Math.abs(value);
            case "sqrt": case "squareroot": return Math.sqrt(value);
            case "log": return Math.log(value);
            case "log10": return Math.log10(value);
            case "ceil": return Math.ceil(value);
            case "floor": return Math.floor(value);
            case "round": return Math.round(value);
            case "exp": return Math.exp(value);
            default: throw new NumberFormatException("Unknown function " + function);
        }
    }

    /** A function of a column of values (SumOfColumnValues, AverageOfColumnValues, ColumnMin, ColumnMax, RowCount). */
    public double applyFunction(String function, Double[] values)
    {
        double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        int n = 0;
        for (Double v : values == null ? new Double[0] : values) {
            if (v == null) {
                continue;
            }
            sum += v.doubleValue();
            min = Math.min(min, v.doubleValue());
            max = Math.max(max, v.doubleValue());
            n++;
        }
        String f = function == null ? "" : function.trim();
        if ("SumOfColumnValues".equalsIgnoreCase(f)) {
            return sum;
        } else if ("AverageOfColumnValues".equalsIgnoreCase(f)) {
            return n == 0 ? 0 : sum / n;
        } else if ("ColumnMin".equalsIgnoreCase(f)) {
            return n == 0 ? 0 : min;
        } else if ("ColumnMax".equalsIgnoreCase(f)) {
            return n == 0 ? 0 : max;
        } else if ("RowCount".equalsIgnoreCase(f)) {
            return n;
        }
        throw new NumberFormatException("Unknown function " + function);
    }
}
