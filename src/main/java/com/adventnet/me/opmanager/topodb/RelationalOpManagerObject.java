/*
 * Adds the OpManagerObject table's row to the statements the base class builds for reading,
 * adding, updating and deleting a device, binding each to the device's name or properties. init
 * must run before any getStatements method, because it registers the statement ids those methods
 * fetch. Only the first init registers them. Insert and update bind values by position from PROPS,
 * so PROPS and COLUMNS must keep the same length and order.
 */
package com.adventnet.me.opmanager.topodb;

import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.store.DBInterface;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.store.relational.RelationalManagedObject;
import com.adventnet.nms.util.NmsLogMgr;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * Stores OpManagerObject devices in the OpManagerObject table alongside the rows the base class
 * handles. Subclasses add the statements of their own tables to the Vectors returned here.
 */
public class RelationalOpManagerObject extends RelationalManagedObject {

    /** Property names, in the order of COLUMNS. */
    private static final String[] PROPS = {"category", "vendorID", "agentType", "virtualType", "POLLUSINGIPADDRESS",
        "portNumber", "debounceCount", "dependent", "upDependency", "ramSize", "hardDiskSize", "exchangeVersion"};
    /**
     * Column i stores property PROPS[i], and init builds its SQL from this array: twelve columns
     * give an insert with thirteen parameters (NAME first) and an update whose WHERE NAME is
     * parameter thirteen.
     */
    private static final String[] COLUMNS = {"CATEGORY", "VENDORID", "AGENTTYPE", "VIRTUALTYPE", "POLLUSINGIPADDRESS",
        "PORTNUMBER", "DEBOUNCECOUNT", "DEPENDENT", "UPDEPENDENCY", "RAMSIZE", "HARDDISKSIZE", "EXCHANGE"};

    /**
     * Shared by every instance, so the statements are registered once, with the RelationalAPI
     * passed to the first init call.
     */
    static boolean initialized = false;
    /**
     * Ids handed back by relapi, later turned into statements with fetchPreparedStatement.
     */
    static int psIDForGet;
    static int psIDForAdd;
    static int psIDForUpdate;
    static int psIDForDelete;

    @Override
    public void init(RelationalAPI relapi) {
        super.init(relapi);
        // Later calls still run super.init but do not register the statements again.
        if (initialized) {
            return;
        }
        StringBuilder insert = new StringBuilder("INSERT INTO OpManagerObject (NAME");
        StringBuilder marks = new StringBuilder("?");
        StringBuilder update = new StringBuilder("UPDATE OpManagerObject SET ");
        // With the first two columns this builds "INSERT INTO OpManagerObject
        // (NAME,CATEGORY,VENDORID", the marks "?,?,?" and "UPDATE OpManagerObject SET
        // CATEGORY=?,VENDORID=?".
        for (int i = 0; i < COLUMNS.length; i++) {
            insert.append(",").append(COLUMNS[i]);
            marks.append(",?");
            update.append(i > 0 ? "," : "").append(COLUMNS[i]).append("=?");
        }
        insert.append(") VALUES (").append(marks).append(")");
        update.append(" WHERE NAME=?");
        psIDForGet = relapi.getPreparedStatementID("SELECT * FROM OpManagerObject WHERE (NAME=?)");
        psIDForAdd = relapi.getPreparedStatementID(insert.toString());
        psIDForUpdate = relapi.getPreparedStatementID(update.toString());
        psIDForDelete = relapi.getPreparedStatementID("DELETE FROM OpManagerObject WHERE NAME=?");
        initialized = true;
    }

    @Override
    public Vector getStatementsForGet(String[] args) {
        Vector v = super.getStatementsForGet(args);
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForGet);
        PreparedStatement preparedStatementForGet = ps.getPreparedStatement();
        // When the wrapper holds no statement, only the base class's statements are returned and
        // this table is left out.
        if (preparedStatementForGet != null) {
            try {
                preparedStatementForGet.setString(1, args[0]);
                v.addElement(ps);
            } catch (SQLException sqle) {
                NmsLogMgr.TOPOERR.fail("Exception setting prepared statement for OpManagerObject " + args[0] + ":", sqle);
            }
        }
        return v;
    }

    @Override
    public Vector getStatementsForAdd(DBInterface dbObj) {
        Vector v = super.getStatementsForAdd(dbObj);
        Properties p = dbObj.getProperties();
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForAdd);
        PreparedStatement prstmt = ps.getPreparedStatement();
        if (prstmt != null) {
            try {
                prstmt.setString(1, db2str(dbObj.getKey()));
                // NAME takes parameter 1, so the twelve property values take parameters 2 to 13.
                setValues(prstmt, p, 2);
                v.addElement(ps);
            } catch (SQLException sqle) {
                NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for " + dbObj.getKey() + " :", sqle);
            }
        }
        return v;
    }

    @Override
    public Vector getStatementsForUpdate(DBInterface dbObj) {
        Vector v = super.getStatementsForUpdate(dbObj);
        Properties p = dbObj.getProperties();
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForUpdate);
        PreparedStatement prstmt = ps.getPreparedStatement();
        if (prstmt != null) {
            try {
                // Here the values take parameters 1 to 12, and the key is bound after them, at the
                // WHERE clause.
                setValues(prstmt, p, 1);
                prstmt.setString(COLUMNS.length + 1, db2str(dbObj.getKey()));
                v.addElement(ps);
            } catch (SQLException sqle) {
                NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for " + dbObj.getKey() + " :", sqle);
            }
        }
        return v;
    }

    @Override
    public Vector getStatementsForDelete(DBInterface dbObj) {
        Vector v = super.getStatementsForDelete(dbObj);
        PreparedStatementWrapper ps = relapi.fetchPreparedStatement(psIDForDelete);
        PreparedStatement prstmt = ps.getPreparedStatement();
        if (prstmt != null) {
            try {
                prstmt.setString(1, db2str(dbObj.getKey()));
                v.addElement(ps);
            } catch (SQLException sqle) {
                NmsLogMgr.TOPOERR.fail("Exception setting preparedStatement for " + dbObj.getKey() + " :", sqle);
            }
        }
        return v;
    }

    /** Binds the column values from p, starting at parameter index first; absent ones as null. */
    private void setValues(PreparedStatement prstmt, Properties p, int first) throws SQLException {
        for (int i = 0; i < PROPS.length; i++) {
            // A property missing from p yields null, which is bound as a null value, so an update
            // clears that column.
            String value = p.getProperty(PROPS[i]);
            prstmt.setObject(first + i, value, java.sql.Types.OTHER);
        }
    }
}
