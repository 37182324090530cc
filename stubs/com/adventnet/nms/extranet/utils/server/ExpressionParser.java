/* Stand-in for the host framework's ExpressionParser (extranet utilities): arithmetic expressions
 * over named values (+ - * / % and parentheses), turned into postfix form and evaluated. */
package com.adventnet.nms.extranet.utils.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Hashtable;
import java.util.List;

public class ExpressionParser
{
    private Hashtable variables = new Hashtable();

    /** The values of the names in the expression (numbers, as text or Number). */
    public void setVariablesHash(Hashtable variables)
    {
        this.variables = variables != null ? variables : new Hashtable();
    }

    /** The expression in postfix form, tokens separated by spaces; null when it is not well formed. */
    public String convertToPostFix(String infix)
    {
        if (infix == null)
        {
            return null;
        }
        List<String> out = new ArrayList<String>();
        Deque<String> ops = new ArrayDeque<String>();
        boolean expectOperand = true;
        int i = 0;
        while (i < infix.length())
        {
            char c = infix.charAt(i);
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '(')
            {
                ops.push("(");
                i++;
                expectOperand = true;
            }
            else if (c == ')')
            {
                while (!ops.isEmpty() && !ops.peek().equals("("))
                {
                    out.add(ops.pop());
                }
                if (ops.isEmpty())
                {
                    return null;
                }
                ops.pop();
                i++;
                expectOperand = false;
            }
            else if ("+-*/%".indexOf(c) >= 0 && !(expectOperand && c == '-'))
            {
                if (expectOperand)
                {
                    return null;
                }
                String op = String.valueOf(c);
                while (!ops.isEmpty() && !ops.peek().equals("(") && prec(ops.peek()) >= prec(op))
                {
                    out.add(ops.pop());
                }
                ops.push(op);
                i++;
                expectOperand = true;
            }
            else
            {
                int start = i;
                if (c == '-')
                {
                    i++;
                }
                while (i < infix.length() && !Character.isWhitespace(infix.charAt(i)) && "()+-*/%".indexOf(infix.charAt(i)) < 0)
                {
                    i++;
                }
                if (i == start || (c == '-' && i == start + 1))
                {
                    return null;
                }
                out.add(infix.substring(start, i));
                expectOperand = false;
            }
        }
        while (!ops.isEmpty())
        {
            String op = ops.pop();
            if (op.equals("("))
            {
                return null;
            }
            out.add(op);
        }
        return out.isEmpty() || expectOperand ? null : String.join(" ", out);
    }

    /** The value of an expression in postfix form; names take their values from the variables. */
    public double evaluateExpr(String postfix) throws Exception
    {
        if (postfix == null)
        {
            throw new Exception("No expression");
        }
        Deque<Double> stack = new ArrayDeque<Double>();
        for (String t : postfix.trim().split("\\s+"))
        {
            if (t.length() == 1 && "+-*/%".indexOf(t.charAt(0)) >= 0)
            {
                if (stack.size() < 2)
                {
                    throw new Exception("Malformed expression: " + postfix);
                }
                double b = stack.pop();
                double a = stack.pop();
                switch (t.charAt(0))
                {
                    case '+': stack.push(a + b); break;
                    case '-': stack.push(a - b); break;
                    case '*': stack.push(a * b); break;
                    case '/': stack.push(a / b); break;
                    default: stack.push(a % b); break;
                }
            }
            else
            {
                stack.push(valueOf(t));
            }
        }
        if (stack.size() != 1)
        {
            throw new Exception("Malformed expression: " + postfix);
        }
        return stack.pop();
    }

    private double valueOf(String token) throws Exception
    {
        Object v = variables.get(token);
        if (v == null && token.startsWith("-"))
        {
            Object n = variables.get(token.substring(1));
            if (n != null)
            {
                return -Double.parseDouble(n.toString().trim());
            }
        }
        if (v != null)
        {
            return Double.parseDouble(v.toString().trim());
        }
        try
        {
            return Double.parseDouble(token);
        }
        catch (NumberFormatException e)
        {
            throw new Exception("No value for " + token);
        }
    }

    private static int prec(String op)
    {
        return op.equals("+") || op.equals("-") ? 1 : 2;
    }
}
