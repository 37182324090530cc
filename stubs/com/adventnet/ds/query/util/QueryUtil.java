/* Stand-in for the persistence framework's QueryUtil: select queries kept in the database by id, and
 * the filling in of "${NAME}" place-holders in a criteria's values. */
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;

import java.util.Map;
import java.util.regex.Pattern;

public class QueryUtil
{
    /**
     * The select query stored under this id. This stand-in keeps no stored query definitions, so
     * there is none to give.
     */
    public static SelectQuery getSelectQuery(Long queryID) throws DataAccessException
    {
        throw new DataAccessException("No stored select query with id " + queryID);
    }

    /** A copy of the criteria with "${KEY}" in its text values replaced by the map's values. */
    public static Criteria getTemplateReplacedCriteria(Criteria criteria, Map replaceProps)
    {
        if (criteria == null) {
            return null;
        }
        if (criteria.isComposite()) {
            Criteria l = getTemplateReplacedCriteria(criteria.getLeftCriteria(), replaceProps);
            Criteria r = getTemplateReplacedCriteria(criteria.getRightCriteria(), replaceProps);
            Criteria c = criteria.isAnd() ? l.and(r) : l.or(r);
            return criteria.isNegated() ? c.negate() : c;
        }
        Criteria c = (Criteria) criteria.clone();
        if (c.getValue() instanceof String) {
            String v = (String) c.getValue();
            for (Object k : replaceProps.keySet()) {
                v = v.replaceAll(Pattern.quote("${" + k + "}"), String.valueOf(replaceProps.get(k)));
            }
            c.setValue(v);
        }
        return c;
    }
}
