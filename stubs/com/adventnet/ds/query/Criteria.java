/* Stand-in for the persistence framework's Criteria: a condition on a column (comparator codes of
 * QueryConstants; the value may be a Column, an array or collection for IN, a pattern with '*' for
 * LIKE, null for IS NULL), or an AND/OR of two criteria, optionally negated; an empty criteria
 * (no column) has no condition and holds for every row. A generated key not yet generated (a
 * UniqueValueHolder without value) equals only itself. Turned into SQL with
 * its values as parameters (SQLBuilder), and also evaluated in memory on the rows of a DataObject. */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class Criteria implements Serializable, Cloneable
{
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;

    private Criteria left;
    private Criteria right;
    private boolean isAnd;
    private boolean negated;

    /** A criteria with no condition yet: and-ing or or-ing it with another gives the other. */
    public Criteria()
    {
    }

    public Criteria(Column column, Object value, int comparator)
    {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
    {
        this(column, value, comparator);
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, Criteria right, boolean isAnd)
    {
        this.left = left;
        this.right = right;
        this.isAnd = isAnd;
    }

    public Criteria and(Criteria other)
    {
        if (isEmpty()) {
            return other == null ? this : other;
        }
        return other == null ? this : new Criteria(this, other, true);
    }

    public Criteria and(Column column, Object value, int comparator)
    {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive)
    {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Criteria other)
    {
        if (isEmpty()) {
            return other == null ? this : other;
        }
        return other == null ? this : new Criteria(this, other, false);
    }

    public Criteria or(Column column, Object value, int comparator)
    {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator, boolean caseSensitive)
    {
        return or(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria negate()
    {
        Criteria c = (Criteria) clone();
        c.negated = !negated;
        return c;
    }

    /** Whether this criteria has no condition. */
    boolean isEmpty()
    {
        return left == null && column == null;
    }

    public boolean isComposite()
    {
        return left != null;
    }

    public boolean isAnd()
    {
        return isAnd;
    }

    public boolean isNegated()
    {
        return negated;
    }

    public Criteria getLeftCriteria()
    {
        return left;
    }

    public Criteria getRightCriteria()
    {
        return right;
    }

    public Column getColumn()
    {
        return column;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public int getComparator()
    {
        return comparator;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    public Object clone()
    {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The values of an IN / NOT IN / BETWEEN criteria: array, collection or comma separated text. */
    public static List<Object> valuesOf(Object value)
    {
        List<Object> list = new ArrayList<Object>();
        if (value == null) {
            return list;
        }
        if (value.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                list.add(Array.get(value, i));
            }
        }
        else if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        }
        else if (value instanceof String && ((String) value).indexOf(',') >= 0) {
            for (String s : ((String) value).split(",")) {
                list.add(s.trim());
            }
        }
        else {
            list.add(value);
        }
        return list;
    }

    /** Evaluates this criteria on a row in memory, by column name. */
    public boolean matches(Row row)
    {
        return matches(row, row);
    }

    /** Evaluates this criteria on two joined rows: a column is read from the second row when it is of that row's table, else from the first. */
    public boolean matches(Row a, Row b)
    {
        boolean result;
        if (left != null) {
            result = isAnd ? left.matches(a, b) && right.matches(a, b) : left.matches(a, b) || right.matches(a, b);
        }
        else if (column == null) {
            result = true;
        }
        else {
            Object actual = of(column, a, b).get(column.getColumnName());
            Object expected = value instanceof Column ? of((Column) value, a, b).get(((Column) value).getColumnName()) : value;
            result = test(actual, expected);
        }
        return negated != result;
    }

    private static Row of(Column c, Row a, Row b)
    {
        return b.getTableName().equalsIgnoreCase(c.getTableAlias()) ? b : a;
    }

    private boolean test(Object actual, Object expected)
    {
        switch (comparator) {
            case QueryConstants.EQUAL:
                return expected == null ? actual == null : compare(actual, expected) == 0;
            case QueryConstants.NOT_EQUAL:
                return expected == null ? actual != null : actual != null && compare(actual, expected) != 0;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                boolean found = false;
                for (Object v : valuesOf(expected)) {
                    if (v == null ? actual == null : actual != null && compare(actual, v) == 0) {
                        found = true;
                        break;
                    }
                }
                return comparator == QueryConstants.IN ? found : actual != null && !found;
            case QueryConstants.GREATER_EQUAL:
                return actual != null && expected != null && compare(actual, expected) >= 0;
            case QueryConstants.GREATER_THAN:
                return actual != null && expected != null && compare(actual, expected) > 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && expected != null && compare(actual, expected) <= 0;
            case QueryConstants.LESS_THAN:
                return actual != null && expected != null && compare(actual, expected) < 0;
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN:
                List<Object> bounds = valuesOf(expected);
                if (actual == null || bounds.size() != 2) {
                    return false;
                }
                boolean in = compare(actual, bounds.get(0)) >= 0 && compare(actual, bounds.get(1)) <= 0;
                return comparator == QueryConstants.BETWEEN ? in : !in;
            default:
                if (actual == null || expected == null) {
                    return false;
                }
                String regex = patternRegex(String.valueOf(expected), comparator);
                int flags = caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
                boolean m = Pattern.compile(regex, flags).matcher(String.valueOf(actual)).matches();
                boolean positive = comparator == QueryConstants.LIKE || comparator == QueryConstants.CONTAINS
                        || comparator == QueryConstants.STARTS_WITH || comparator == QueryConstants.ENDS_WITH;
                return positive == m;
        }
    }

    /** A pattern comparator as a Java regular expression; '*' in LIKE patterns matches any text. */
    private static String patternRegex(String text, int comparator)
    {
        switch (comparator) {
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
                return ".*" + Pattern.quote(text) + ".*";
            case QueryConstants.STARTS_WITH:
                return Pattern.quote(text) + ".*";
            case QueryConstants.ENDS_WITH:
                return ".*" + Pattern.quote(text);
            default:
                StringBuilder sb = new StringBuilder();
                StringBuilder literal = new StringBuilder();
                for (char ch : text.toCharArray()) {
                    if (ch == '*') {
                        if (literal.length() > 0) {
                            sb.append(Pattern.quote(literal.toString()));
                            literal.setLength(0);
                        }
                        sb.append(".*");
                    }
                    else {
                        literal.append(ch);
                    }
                }
                if (literal.length() > 0) {
                    sb.append(Pattern.quote(literal.toString()));
                }
                return sb.toString();
        }
    }

    private int compare(Object a, Object b)
    {
        if (a instanceof UniqueValueHolder && ((UniqueValueHolder) a).getValue() == null || b instanceof UniqueValueHolder && ((UniqueValueHolder) b).getValue() == null) {
            return a == b ? 0 : 1;
        }
        Object x = comparable(a);
        Object y = comparable(b);
        if (x instanceof BigDecimal && !(y instanceof BigDecimal)) {
            y = number(y);
        }
        else if (y instanceof BigDecimal && !(x instanceof BigDecimal)) {
            x = number(x);
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y);
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return String.valueOf(x).equalsIgnoreCase(String.valueOf(y)) ? 0 : 1;
        }
        String s = String.valueOf(x);
        String t = String.valueOf(y);
        return caseSensitive ? s.compareTo(t) : s.compareToIgnoreCase(t);
    }

    private static Object comparable(Object o)
    {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof Date) {
            return BigDecimal.valueOf(((Date) o).getTime());
        }
        if (o instanceof Character) {
            return o.toString();
        }
        return o;
    }

    private static Object number(Object o)
    {
        try {
            return new BigDecimal(String.valueOf(o).trim());
        }
        catch (NumberFormatException e) {
            return o;
        }
    }

    public String toString()
    {
        return SQLBuilder.describe(this);
    }
}
