/* Stand-in for the persistence framework's QueryUtil: select queries kept in the database by id
 * (SelectQueryTable, SelectQueryCriteria), and the filling in of "${NAME}" place-holders in a
 * criteria's values. */
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class QueryUtil
{
    /**
     * The select query stored under this id: its tables (SelectQueryTable; the one that references
     * none is the base table, each other is joined to the table it references on its column), all
     * their columns, and the and of its conditions (SelectQueryCriteria).
     */
    public static SelectQuery getSelectQuery(Long queryID) throws DataAccessException
    {
        DataObject tables = DataAccess.get("SelectQueryTable", new Criteria(new Column("SelectQueryTable", "QUERYID"), queryID, 0));
        Row base = tables.getRow("SelectQueryTable", new Criteria(new Column("SelectQueryTable", "REFERENCEDALIAS"), null, 0));
        if (base == null) {
            throw new DataAccessException("No stored select query with id " + queryID);
        }
        SelectQuery sq = new SelectQueryImpl(new Table((String) base.get("TABLENAME"), (String) base.get("TABLEALIAS")));
        for (Iterator<Row> it = tables.getRows("SelectQueryTable"); it.hasNext();) {
            Row t = it.next();
            sq.addSelectColumn(new Column((String) t.get("TABLEALIAS"), "*"));
            if (t != base) {
                Row ref = tables.getRow("SelectQueryTable", new Criteria(new Column("SelectQueryTable", "TABLEALIAS"), t.get("REFERENCEDALIAS"), 0));
                sq.addJoin(new Join((String) ref.get("TABLENAME"), (String) t.get("TABLENAME"), new String[] {(String) t.get("REFERENCEDCOLUMNNAME")},
                    new String[] {(String) t.get("COLUMNNAME")}, (String) ref.get("TABLEALIAS"), (String) t.get("TABLEALIAS"), Join.INNER_JOIN));
            }
        }
        Criteria criteria = null;
        for (Iterator<Row> it = DataAccess.get("SelectQueryCriteria", new Criteria(new Column("SelectQueryCriteria", "QUERYID"), queryID, 0)).getRows("SelectQueryCriteria"); it.hasNext();) {
            Row c = it.next();
            Criteria one = new Criteria(new Column((String) c.get("TABLEALIAS"), (String) c.get("COLUMNNAME")), c.get("VALUE"), ((Number) c.get("COMPARATOR")).intValue());
            criteria = criteria == null ? one : criteria.and(one);
        }
        sq.setCriteria(criteria);
        return sq;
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
