/*
 * Builds SelectQuery objects over CredentialManager inner-joined to NXCREDENTIALS, runs them
 * through DataAccess and turns the resulting rows into NutanixCredential beans or lists of names.
 * getCredentialQuery is the shared base query and toCredential the shared row mapper.
 * getNutanixServerMOCredential extends the base query with NXCREDENTIALMAP and ManagedObject joins
 * to go from a device name to its credential, which NutanixRestAPIHandler uses for authentication,
 * port and timeout. Apart from the lazily created singleton no state is kept, each method queries
 * the database anew, and DataAccessException is passed to the caller.
 */
package com.calvodex.opmanager.nutanix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the Nutanix credentials (CredentialManager rows of the Nutanix type with their
 * NXCREDENTIALS details) and their mapping to devices (NXCREDENTIALMAP).
 */
public class NutanixCredentialUtil {

    /**
     * Created on the first getInstance call; the method is synchronized so concurrent first calls
     * still share one instance.
     */
    private static NutanixCredentialUtil credUtil = null;

    public static synchronized NutanixCredentialUtil getInstance() {
        if (credUtil == null) {
            credUtil = new NutanixCredentialUtil();
        }
        return credUtil;
    }

    /**
     * Selects every column of both tables so toCredential can read the CredentialManager row and
     * its detail row from the same DataObject; the inner join leaves out credentials that have no
     * NXCREDENTIALS row.
     */
    private SelectQuery getCredentialQuery() {
        SelectQuery sq = new SelectQueryImpl(new Table("CredentialManager"));
        sq.addSelectColumn(new Column("CredentialManager", "*"));
        sq.addSelectColumn(new Column("NXCREDENTIALS", "*"));
        sq.addJoin(new Join("CredentialManager", "NXCREDENTIALS", new String[]{"CREDENTIALID"}, new String[]{"CRED_ID"}, Join.INNER_JOIN));
        return sq;
    }

    private NutanixCredential toCredential(DataObject credDO, Row credRow) throws DataAccessException {
        // Looks up, inside the already fetched DataObject, the NXCREDENTIALS row joined to this
        // CredentialManager row; when none is found, only id and name are set and the bean
        // defaults remain.
        Row nxRow = credDO.getRow("NXCREDENTIALS", credRow);
        NutanixCredential cred = new NutanixCredential();
        cred.setId((Long) credRow.get("CREDENTIALID"));
        cred.setCredentialName((String) credRow.get("CREDENTIALNAME"));
        if (nxRow != null) {
            cred.setUserName((String) nxRow.get("USERNAME"));
            cred.setPassword((String) nxRow.get("PASSWORD"));
            // Only non-null columns replace the defaults. PORT and TIMEOUT are read as Number so
            // any numeric column type works, for example a Long 9440 becomes the int 9440.
            if (nxRow.get("PROTOCOL") != null) {
                cred.setProtocol((String) nxRow.get("PROTOCOL"));
            }
            if (nxRow.get("PORT") != null) {
                cred.setPort(((Number) nxRow.get("PORT")).intValue());
            }
            if (nxRow.get("TIMEOUT") != null) {
                cred.setTimeout(((Number) nxRow.get("TIMEOUT")).intValue());
            }
        }
        return cred;
    }

    /**
     * The Nutanix credentials with the given names, in the order given; unknown names are left out.
     */
    public List<NutanixCredential> getNutanixCredentialList(String[] credNames) throws DataAccessException {
        List<NutanixCredential> credList = new ArrayList<>();
        // A null or empty array returns an empty list without touching the database.
        if (credNames == null || credNames.length == 0) {
            return credList;
        }
        SelectQuery sq = getCredentialQuery();
        // One IN query fetches all named credentials at once; the loop below then picks them out
        // of the DataObject in the caller's order.
        sq.setCriteria(new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credNames, QueryConstants.IN));
        DataObject credDO = DataAccess.get(sq);
        for (String credName : credNames) {
            // Filters the fetched rows per name. For example, ["a", "x", "b"] with "x" unknown
            // gives [a, b]; a name repeated in the input is added again, and only the first
            // matching row of a name is used.
            Iterator<Row> itr = credDO.getRows("CredentialManager", new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credName, QueryConstants.EQUAL));
            if (itr.hasNext()) {
                credList.add(toCredential(credDO, itr.next()));
            }
        }
        return credList;
    }

    /**
     * The credential mapped to the device, or null when none is.
     */
    public NutanixCredential getNutanixServerMOCredential(String moName) throws DataAccessException {
        // Path from device to credential: ManagedObject.NAME gives MOID, NXCREDENTIALMAP maps MOID
        // to CRED_ID, and CRED_ID joins CredentialManager. The inner joins drop unmapped devices,
        // so those yield null.
        SelectQuery sq = getCredentialQuery();
        sq.addSelectColumn(new Column("NXCREDENTIALMAP", "*"));
        sq.addJoin(new Join("CredentialManager", "NXCREDENTIALMAP", new String[]{"CREDENTIALID"}, new String[]{"CRED_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NXCREDENTIALMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("ManagedObject", "NAME"), moName, QueryConstants.EQUAL));
        DataObject credDO = DataAccess.get(sq);
        Iterator<Row> itr = credDO.getRows("CredentialManager");
        // When several credentials map to the device, only the first returned row is used.
        return itr.hasNext() ? toCredential(credDO, itr.next()) : null;
    }

    /**
     * Names of the devices that use the credential.
     */
    public List<String> getDevicesAssocForCred(Long credentialID) throws DataAccessException {
        List<String> devices = new ArrayList<>();
        // Starting from the mapping table means only devices that have an NXCREDENTIALMAP row for
        // this credential are listed; the list is empty when there are none.
        SelectQuery sq = new SelectQueryImpl(new Table("NXCREDENTIALMAP"));
        sq.addSelectColumn(new Column("NXCREDENTIALMAP", "*"));
        sq.addSelectColumn(new Column("ManagedObject", "MOID"));
        sq.addSelectColumn(new Column("ManagedObject", "NAME"));
        sq.addJoin(new Join("NXCREDENTIALMAP", "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("NXCREDENTIALMAP", "CRED_ID"), credentialID, QueryConstants.EQUAL));
        DataObject dObj = DataAccess.get(sq);
        Iterator<Row> itr = dObj.getRows("ManagedObject");
        while (itr.hasNext()) {
            devices.add((String) itr.next().get("NAME"));
        }
        return devices;
    }

    /**
     * Names of every credential that is not a Nutanix one, for discovering the hosts and virtual
     * machines of a cluster.
     */
    public static String[] getAllNonNutanixCredentials() throws DataAccessException {
        // Loads the CredentialManager rows whose TYPE differs from the Nutanix credential type and
        // returns their names, or an empty array when there are none.
        DataObject credDO = DataAccess.get("CredentialManager", new Criteria(new Column("CredentialManager", "TYPE"), NutanixConstants.nutanix_CRED_TYPE, QueryConstants.NOT_EQUAL));
        List<String> names = new ArrayList<>();
        Iterator<Row> itr = credDO.getRows("CredentialManager");
        while (itr.hasNext()) {
            names.add((String) itr.next().get("CREDENTIALNAME"));
        }
        return names.toArray(new String[0]);
    }
}
