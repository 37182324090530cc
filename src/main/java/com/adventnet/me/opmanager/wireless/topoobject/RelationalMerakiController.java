/*
 * Persists MerakiController objects. The base relational handler supplies the generic statements,
 * and this class adds a MerakiControllerDetails row keyed by MOID and NAME. Get appends a prepared
 * SELECT bound to the object name. Add, update and delete write the details row directly through
 * DataAccess while they build their statement lists. init must run before getStatementsForGet,
 * because it registers the prepared statement whose ID that method fetches; that ID and the
 * initialized flag are static and shared by every instance.
 */
package com.adventnet.me.opmanager.wireless.topoobject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.topodb.RelationalOpManagerObject;
import com.adventnet.nms.store.DBInterface;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

public class RelationalMerakiController extends RelationalOpManagerObject {

    /**
     * The flag is static, so the SELECT is registered only on the first init call and later calls,
     * even from other instances, reuse the first ID.
     */
    static boolean initialized = false;
    static int psIDForGet;

    @Override
    public void init(RelationalAPI relapi) {
        super.init(relapi);
        if (initialized) {
            return;
        }
        String prepareSqlStringForGet = "SELECT * FROM  MerakiControllerDetails WHERE (NAME = ?)";
        psIDForGet = relapi.getPreparedStatementID(prepareSqlStringForGet);
        initialized = true;
    }

    @Override
    public boolean fillProperties(DBInterface dbObj, Properties p) {
        MerakiController obj = (MerakiController) dbObj;
        // An object is filled only when the properties carry a name. Otherwise, including when p
        // is null, false is returned and obj is left unchanged.
        if (p != null && p.getProperty("name") != null) {
            obj.setName(p.getProperty("name"));
            obj.setProperties(p);
            return true;
        }
        return false;
    }

    @Override
    public Vector getCustomStatements(DBInterface dbObj, String[] args) {
        return super.getCustomStatements(dbObj, args);
    }

    @Override
    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, String sql) {
        super.fillCustomProperties(dbObj, rs, sql);
    }

    @Override
    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, PreparedStatement prstmt) {
        super.fillCustomProperties(dbObj, rs, prstmt);
    }

    @Override
    public void fillCustomProperties(DBInterface dbObj, ResultSet rs, int id) {
        super.fillCustomProperties(dbObj, rs, id);
    }

    @Override
    public Vector getStatementsForGet(String[] args) {
        Vector v = super.getStatementsForGet(args);
        // The wrapper is added only when it holds a statement and the name from args[0] binds. On
        // a bind failure the error is logged and only the base statements are returned.
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForGet);
        PreparedStatement preparedStatementForGet = ps.getPreparedStatement();
        if (preparedStatementForGet != null) {
            try {
                preparedStatementForGet.setString(1, args[0]);
                v.addElement(ps);
            } catch (SQLException sqle) {
                NmsLogMgr.TOPOERR.fail("Exception setting prepared statement for MerakiControllerDetails " + args[0] + ":",
                        sqle);
            }
        }
        return v;
    }

    @Override
    public Vector getStatementsForAdd(DBInterface dbObj) {
        MerakiController obj = (MerakiController) dbObj;
        // The details row is written straight through DataAccess while the statement list is
        // built, not through the returned vector. If the write fails it is printed and rethrown, so
        // the base statements are not returned.
        Vector v = super.getStatementsForAdd(dbObj);
        Properties p = obj.getProperties();
        try {
            DataObject dataObj = DataAccess.constructDataObject();
            Row row = new Row("MerakiControllerDetails");
            row.set("MOID", p.getProperty("moID"));
            row.set("NAME", p.getProperty("name"));
            row.set("CONTROLLERORGID", p.getProperty("controllerOrgID"));
            row.set("DASHBOARDURL", p.getProperty("dashboardUrl"));
            dataObj.addRow(row);
            DataAccess.add(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Exception adding MerakiController " + p.getProperty("name"), e);
        }
        return v;
    }

    @Override
    public Vector getStatementsForDelete(DBInterface dbObj) {
        MerakiController obj = (MerakiController) dbObj;
        Vector v = super.getStatementsForDelete(dbObj);
        try {
            // The row is located by MOID alone. If the lookup fails it returns null, the next call
            // throws, and the catch only prints it, so the base delete statements are still
            // returned.
            DataObject dataObj = getMerakiControllerDO(obj.getMoID() + "", null);
            Row row = dataObj.getRow("MerakiControllerDetails");
            dataObj.deleteRow(row);
            DataAccess.update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public Vector getStatementsForUpdate(DBInterface dbObj) {
        MerakiController obj = (MerakiController) dbObj;
        Vector v = super.getStatementsForUpdate(dbObj);
        Properties p = obj.getProperties();
        try {
            // When both moID and name are set, the row must match both. A null name falls back to
            // a lookup by MOID alone.
            DataObject dataObj = getMerakiControllerDO(p.getProperty("moID"), p.getProperty("name"));
            Row row = dataObj.getRow("MerakiControllerDetails");
            row.set("NAME", p.getProperty("name"));
            row.set("CONTROLLERORGID", p.getProperty("controllerOrgID"));
            row.set("DASHBOARDURL", p.getProperty("dashboardUrl"));
            dataObj.updateRow(row);
            DataAccess.update(dataObj);
        } catch (Exception e) {
            // Unlike add, errors while updating the details row are only printed, so the base
            // update statements are still returned.
            e.printStackTrace();
        }
        return v;

    }

    private DataObject getMerakiControllerDO(String moid, String name) {
        try {
            SelectQueryImpl selQuery = new SelectQueryImpl(new Table("MerakiControllerDetails"));
            selQuery.addSelectColumn(new Column("MerakiControllerDetails", "*"));
            Criteria crit = null;
            // The criteria follow which keys are non-null: both give MOID AND NAME, and one gives
            // that column alone. With both null, the RuntimeException below is caught by this
            // method's own catch, printed, and null is returned, as for any query failure.
            if (moid != null && name != null) {
                crit = new Criteria(new Column("MerakiControllerDetails", "MOID"), moid, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(new Column("MerakiControllerDetails", "NAME"), name, QueryConstants.EQUAL));
            } else if (moid != null && name == null) {
                crit = new Criteria(new Column("MerakiControllerDetails", "MOID"), moid, QueryConstants.EQUAL);
            } else if (moid == null && name != null) {
                crit = new Criteria(new Column("MerakiControllerDetails", "NAME"), name, QueryConstants.EQUAL);
            } else {
                throw new RuntimeException("MOID and MONAME is null");
            }
            selQuery.setCriteria(crit);

            return DataAccess.get(selQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
