package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Database helpers that build and run queries for managed objects, API keys, notification profiles,
// REST operations and credentials, and that read credential mappings for monitored devices.
public class APIDBUtil {

    /**
     * Looks up devices whose name, display name, IP address or DNS name appears in deviceNameArr,
     * returning the ManagedObject, TopoObject and Node rows together. Each of the four columns is
     * tested against the same array and the tests are combined with or, so a caller can identify a
     * device by any of these values.
     */
    public DataObject opmObjectDO(String[] deviceNameArr, String probeName) throws DataAccessException {

        SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));
        sq.addSelectColumn(new Column("TopoObject", "*"));
        sq.addSelectColumn(new Column("Node", "*"));
        sq.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 2));
        sq.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 2));

        Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), deviceNameArr, 8);
        crit = crit.or(new Column("ManagedObject", "DISPLAYNAME"), deviceNameArr, 8);
        crit = crit.or(new Column("TopoObject", "IPADDRESS"), deviceNameArr, 8);
        crit = crit.or(new Column("Node", "DNSNAME"), deviceNameArr, 8);

        if(NmsUtil.getServerRole() == 1) {
            // The probe restriction is and-ed onto the whole or-chain, so with server role 1 every
            // match must also belong to the named probe. If no Region object has that name,
            // getProbeId gives 0 and the filter becomes PROBEID equal to 0.
            crit = crit.and(new Column("ManagedObject", "PROBEID"), getProbeId(probeName), 0);
        }
        sq.setCriteria(crit);

        return DataAccess.get(sq);
    }

    /**
     * Same lookup as opmObjectDO. The only difference is the join type passed to both joins, 1
     * here and 2 there, so the two methods can return different rows for the same input.
     */
    public DataObject getMoValuesDO(String[] deviceNameArr, String probeName) throws DataAccessException {

        SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));
        sq.addSelectColumn(new Column("TopoObject", "*"));
        sq.addSelectColumn(new Column("Node", "*"));

        sq.addJoin(new Join("ManagedObject", "Node", new String[]{"NAME"}, new String[]{"NAME"}, 1));
        sq.addJoin(new Join("ManagedObject", "TopoObject", new String[]{"NAME"}, new String[]{"NAME"}, 1));

        Criteria crit = new Criteria(new Column("ManagedObject", "NAME"), deviceNameArr, 8);

        crit = crit.or(new Column("ManagedObject", "DISPLAYNAME"), deviceNameArr, 8);
        crit = crit.or(new Column("TopoObject", "IPADDRESS"), deviceNameArr, 8);
        crit = crit.or(new Column("Node", "DNSNAME"), deviceNameArr, 8);

        if(NmsUtil.getServerRole() == 1) {
            crit = crit.and(new Column("ManagedObject", "PROBEID"), getProbeId(probeName), 0);
        }

        sq.setCriteria(crit);
        return DataAccess.get(sq);
    }

    /**
     * Gets the probe id from the ManagedObject row of TYPE "Region" whose NAME is probeName.
     * Returns 0 when no such row exists. If several rows match, getRow supplies the one whose
     * PROBEID is read.
     */
    public Long getProbeId(String probeName) throws DataAccessException {

        SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));

        Criteria crit = new Criteria(new Column("ManagedObject", "TYPE"), "Region", 0);
        crit = crit.and(new Column("ManagedObject", "NAME"), probeName, 0);
        sq.setCriteria(crit);
        DataObject dObj = DataAccess.get(sq);

        if (!dObj.isEmpty()) {
            Row row = dObj.getRow("ManagedObject");
            return (Long) row.getOriginalValue("PROBEID");
        }
        return 0L;
    }

    public DataObject getAPIKeyDO(Long userId) throws DataAccessException {

        SelectQuery sq = new SelectQueryImpl(new Table("ApiKey"));
        sq.addSelectColumn(new Column("ApiKey", "*"));
        sq.addSelectColumn(new Column("ApiKeyToUserMap", "*"));

        sq.addJoin(new Join("ApiKey", "ApiKeyToUserMap", new String[]{"APIKEYID"}, new String[]{"APIKEYID"}, 2));
        sq.setCriteria(new Criteria(new Column("ApiKeyToUserMap", "USERID"), userId, 0));

        return DataAccess.get(sq);
    }

    /**
     * Gets a notification profile by name, with its association and criteria rows. The ACTIONNAME
     * condition uses comparator 1, not the 0 used for the PROFILENAME match.
     */
    public DataObject getProfileDO(String profileName) throws DataAccessException {

        SelectQuery sq = new SelectQueryImpl(new Table("NotificationProfile"));
        sq.addSelectColumn(new Column("NotificationProfile", "*"));
        sq.addSelectColumn(new Column("ProfileAssociation", "*"));
        sq.addSelectColumn(new Column("ProfileCriteria", "*"));

        sq.addJoin(new Join("NotificationProfile", "ProfileAssociation", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, 1));
        sq.addJoin(new Join("ProfileAssociation", "ProfileCriteria", new String[]{"CRITERIAID"}, new String[]{"CRITERIAID"}, 1));

        sq.setCriteria(new Criteria(new Column("NotificationProfile", "ACTIONNAME"), "Run Book", 1)
                .and(new Column("NotificationProfile", "PROFILENAME"), profileName, 0));

        return DataAccess.get(sq);
    }

    /**
     * Any failure, including an unknown key, is printed and swallowed. The caller then gets an
     * empty WritableDataObject rather than an exception, so it has to check for emptiness.
     */
    public DataObject getAPIKeyDOForKey(String apiKey) throws DataAccessException {
        DataObject dataObj = new WritableDataObject();
        try {
            long userId = APIUtil.getInstance().getUserID(apiKey);
            dataObj = getAPIKeyDO(userId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Finds one REST operation by module path and operation name. RestApiDataSource is joined only
     * to limit which rows qualify. None of its columns are selected.
     */
    public DataObject getOperationDO(String modulePath, String operName) throws DataAccessException {

        SelectQuery sq = new SelectQueryImpl(new Table("RestApiConfig"));
        sq.addSelectColumn(new Column("RestApiConfig", "*"));
        sq.addSelectColumn(new Column("RestApiOperation", "*"));

        sq.addJoin(new Join("RestApiConfig", "RestApiOperation", new String[]{"PATHID"}, new String[]{"PATHID"}, 2));
        sq.addJoin(new Join("RestApiConfig", "RestApiDataSource", new String[]{"HANDLERID"}, new String[]{"HANDLERID"}, 2));

        Criteria crit = new Criteria(new Column("RestApiConfig", "MODULEPATH"), modulePath, 0);
        crit = crit.and(new Column("RestApiOperation", "NAME"), operName, 0);

        sq.setCriteria(crit);
        return DataAccess.get(sq);
    }

    /**
     * Loads every REST API definition in one query. The first five joins use type 2 and the last
     * three use type 1, so the permission, scope and property joins follow a different join rule
     * from the module, data source and product joins.
     */
    public DataObject getAllOperationsDO() throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("RestApiConfig"));
        sq.addSelectColumn(new Column("RestApiConfig", "*"));
        sq.addSelectColumn(new Column("RestApiModuleMapping", "*"));
        sq.addSelectColumn(new Column("RestApiOperation", "*"));
        sq.addSelectColumn(new Column("ApiModuleToProduct", "*"));
        sq.addSelectColumn(new Column("RestApiPermission", "*"));
        sq.addSelectColumn(new Column("ParamScopeInfo", "*"));
        sq.addSelectColumn(new Column("RestApiProductContext", "*"));
        sq.addSelectColumn(new Column("RestApiProperty", "*"));

        sq.addJoin(new Join("RestApiConfig", "RestApiModuleMapping", new String[]{"PATHID"}, new String[]{"PATHID"}, 2));
        sq.addJoin(new Join("RestApiModuleMapping", "RestApiOperation", new String[]{"PATHID"}, new String[]{"PATHID"}, 2));
        sq.addJoin(new Join("RestApiModuleMapping", "RestApiDataSource", new String[]{"HANDLERID"}, new String[]{"HANDLERID"}, 2));
        sq.addJoin(new Join("RestApiConfig", "ApiModuleToProduct", new String[]{"PATHID"}, new String[]{"PATHID"}, 2));
        sq.addJoin(new Join("ApiModuleToProduct", "RestApiProductContext", new String[]{"ID"}, new String[]{"PATHTOMODULEID"}, 2));
        sq.addJoin(new Join("RestApiOperation", "RestApiPermission", new String[]{"ID"}, new String[]{"OPERATION_ID"}, 1));
        sq.addJoin(new Join("RestApiOperation", "ParamScopeInfo", new String[]{"ID"}, new String[]{"OPERATION_ID"}, 1));
        sq.addJoin(new Join("RestApiOperation", "RestApiProperty", new String[]{"ID"}, new String[]{"OPERATION_ID"}, 1));

        return DataAccess.get(sq);
    }

    /**
     * Returns the names of all credentials of one kind as a comma-separated string, or "" when
     * none match. A null type throws a NullPointerException at the first comparison.
     */
    public String getCredentials(String type) throws DataAccessException {
        String credentials = "";

        SelectQuery credQuery = new SelectQueryImpl(new Table("CredentialManager"));
        credQuery.addSelectColumn(new Column("CredentialManager", "*"));

        // The first six kinds are compared case-insensitively through toLowerCase. From "SMI"
        // onward the comparisons are exact and case-sensitive.
        if (type.toLowerCase().equals("snmp")) {//NO I18N
            Criteria credCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "SNMP v1/v2", 0, false);//NO I18N
            credCriteria = credCriteria.or(new Column("CredentialManager", "TYPE"), "SNMP v3", 0, false);//NO I18N
            credQuery.setCriteria(credCriteria);
        }

        else if (type.toLowerCase().equals("windows")) {//NO I18N
            Criteria credCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "Windows", 0, false);//NO I18N
            credQuery.setCriteria(credCriteria);
        }

        else if (type.toLowerCase().equals("linux")) {//NO I18N
            Criteria credCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "Linux", 0, false);//NO I18N
            credQuery.setCriteria(credCriteria);
        }

        else if (type.toLowerCase().equals("vmware")) {//NO I18N
            Criteria credCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "VMware", 0, false);//NO I18N
            credQuery.setCriteria(credCriteria);
        }
        else if (type.toLowerCase().equals("citrix")) {//NO I18N
            Criteria credCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "Citrix", 0, false);//NO I18N
            credQuery.setCriteria(credCriteria);
        }
        else if (type.toLowerCase().equals("ucs system")) {//NO I18N
            Criteria credCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "UCS", 0, false);//NO I18N
            credQuery.setCriteria(credCriteria);
        }
        else if (type.equals("SMI") || type.equals("NetAppAPI") || type.equals("CLI") || type.equals("StorageAPI")) {//NO I18N
            Criteria credCriteria = new Criteria(new Column("CredentialManager", "TYPE"), type, 0, false);//NO I18N
            credQuery.setCriteria(credCriteria);
        }
        else if(type.equals(NutanixConstants.nutanix_CRED_TYPE)) {
            Criteria credCriteria = new Criteria(new Column("CredentialManager", "TYPE"), NutanixConstants.nutanix_CRED_TYPE, 0, false);//NO I18N
            credQuery.setCriteria(credCriteria);
        }
        else if(type.equals("ACI") || type.equals("IPMI")) {
            // ACI and IPMI are stored with TYPE "RESTAPI", so they are told apart by the MODEL
            // column of the joined RESTAPICREDENTIAL row.
            credQuery.addJoin(new Join("CredentialManager", "RESTAPICREDENTIAL", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, 2));
            Criteria credCriteria = new Criteria(new Column("CredentialManager", "TYPE"), "RESTAPI", 0, false);//NO I18N
            credCriteria = credCriteria.and(new Column("RESTAPICREDENTIAL", "MODEL"), type, 0, false);
            credQuery.setCriteria(credCriteria);
        }

        // If type matched none of the branches, no criteria were set and this reads every
        // CredentialManager row.
        DataObject credDO = DataAccess.get(credQuery);
        Iterator ite = credDO.getRows("CredentialManager");//NO I18N
        while (ite.hasNext()) {
            Row credRow = (Row) ite.next();
            String temp = credRow.getOriginalValue("CREDENTIALNAME").toString();//NO I18N
            // Each name is prepended, so the list comes out in reverse of row order. For rows A, B
            // and C this builds "C,B,A,", and the trailing comma is removed below to give "C,B,A".
            credentials = temp + "," + credentials;
        }

        if (credentials.endsWith(",")) {//NO I18N
            credentials = credentials.substring(0, credentials.length() - 1);
        }
        return credentials;
    }

    /**
     * credentialMapTable must name the table whose rows getSnmpCredMapDO returns, since its
     * CREDENTIALID is read from that DataObject. A mapping row for moid is expected to exist.
     */
    public String getSnmpCredentialName(long moid, String credentialMapTable) throws DataAccessException {

        DataObject snmpCredDO = CredentialsUtil.getInstance().getSnmpCredMapDO(moid);
        long credentialID = new Long(snmpCredDO.getFirstValue(credentialMapTable, "CREDENTIALID").toString());//NO I18N

        SelectQuery credManagerquery = new SelectQueryImpl(new Table("CredentialManager"));//NO I18N
        credManagerquery.addSelectColumn(new Column("CredentialManager", "*"));//NO I18N
        Criteria credManCriteria = new Criteria(new Column("CredentialManager", "CREDENTIALID"), new Long(credentialID), 0);//NO I18N
        credManagerquery.setCriteria(credManCriteria);
        DataObject credManagerDO = DataAccess.get(credManagerquery);
        String credentialName = credManagerDO.getFirstValue("CredentialManager", "CREDENTIALNAME").toString();//NO I18N

        return credentialName;
    }

    /**
     * Any hrType other than "cli" (ignoring case) reads the WMI credential map.
     */
    public String getNonSnmpCredentialName(long moid, String hrType) throws DataAccessException {

        if (hrType.toLowerCase().equals("cli")) {//NO I18N
            DataObject cliCredMapDO = CredentialsUtil.getInstance().getnonSnmpCredMapDO("CLICredentialMap", moid);
            long credentialID = new Long(cliCredMapDO.getFirstValue("CLICredentialMap", "CREDENTIALID").toString());//NO I18N
            String credentialName = new FillCredentialDetails().getCredentialName(credentialID);
            return credentialName;

        } else {
            DataObject wmiCredMapDO = CredentialsUtil.getInstance().getnonSnmpCredMapDO("WMICredentialMap", moid);
            long credentialID = new Long(wmiCredMapDO.getFirstValue("WMICredentialMap", "CREDENTIALID").toString());//NO I18N
            String credentialName = new FillCredentialDetails().getCredentialName(credentialID);
            return credentialName;
        }
    }

    public String getUCSCredentialName(long moid) throws DataAccessException {

        // The UCS map keeps the credential id in CRED_ID, not CREDENTIALID.
        DataObject ucsCredMapDO = CredentialsUtil.getInstance().getnonSnmpCredMapDO("UCSCredentialMap", moid);//NO I18N
        long credentialID = new Long(ucsCredMapDO.getFirstValue("UCSCredentialMap", "CRED_ID").toString());//NO I18N
        String credentialName = new FillCredentialDetails().getCredentialName(credentialID);
        return credentialName;
    }

    public String getSMICredentialName(long moid) throws DataAccessException {

        DataObject smiCredMapDO = CredentialsUtil.getInstance().getOpStorSMICredentialDO(moid);
        String credentialName = (String) smiCredMapDO.getFirstValue("CredentialManager", "CREDENTIALNAME");//NO I18N

        return credentialName;
    }

    public String getNetAppAPICredentialName(long moid) throws DataAccessException {

        DataObject netAppCredMapDO = CredentialsUtil.getInstance().getOpStorNetAppCredentialDO(moid);
        String credentialName = (String) netAppCredMapDO.getFirstValue("CredentialManager", "CREDENTIALNAME");//NO I18N

        return credentialName;
    }

    public String getStorageCLICredentialName(long moid) throws DataAccessException {

        DataObject netAppCredMapDO = CredentialsUtil.getInstance().getOpStorCLICredentialDO(moid);
        String credentialName = (String) netAppCredMapDO.getFirstValue("CredentialManager", "CREDENTIALNAME");//NO I18N

        return credentialName;
    }

    public String getStorageAPICredentialName(long moid) throws DataAccessException {

        DataObject storageAPICredMapDO = CredentialsUtil.getInstance().getOpStorStorageAPICredentialDO(moid);
        String credentialName = (String) storageAPICredMapDO.getFirstValue("CredentialManager", "CREDENTIALNAME");//NO I18N

        return credentialName;
    }

    /**
     * Reports whether moid has a row in the CLI map (for "cli", ignoring case) or otherwise in the
     * WMI map. It only checks that a mapping exists.
     */
    public boolean isNonSnmpGlobal(long moid, String hrType) throws DataAccessException {

        if (hrType.toLowerCase().equals("cli")) {//NO I18N
            DataObject clicredmapDO = CredentialsUtil.getInstance().getnonSnmpCredMapDO("CLICredentialMap", moid);
            if (clicredmapDO.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } else {
            DataObject wmicredmapDO = CredentialsUtil.getInstance().getnonSnmpCredMapDO("WMICredentialMap", moid);
            if (wmicredmapDO.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Points the CLI or WMI credential map of moid at the first credential in credManagerDO. It
     * inserts a row when moid has none and otherwise updates CREDENTIALID on every row with that
     * MOID. credManagerDO must hold at least one CredentialManager row.
     */
    public void doNonSNMPGlobalRelatedChanges(DataObject credManagerDO, long moid, boolean cli) throws DataAccessException {

        if (cli) {
            SelectQuery clicredmapquery = new SelectQueryImpl(new Table("CLICredentialMap"));//NO I18N
            clicredmapquery.addSelectColumn(new Column("CLICredentialMap", "*"));//NO I18N
            Criteria clicredCriteria = new Criteria(new Column("CLICredentialMap", "MOID"), new Long(moid), 0);//NO I18N

            clicredmapquery.setCriteria(clicredCriteria);
            DataObject clicredmapDO = DataAccess.get(clicredmapquery);

            long credentialID = new Long(credManagerDO.getFirstValue("CredentialManager", "CREDENTIALID").toString());//NO I18N
            if (clicredmapDO.isEmpty()) {
                DataObject addcliCredMapDO = DataAccess.constructDataObject();
                Row addCliCredMapRow = new Row("CLICredentialMap");//NO I18N
                addCliCredMapRow.set("MOID", new Long(moid));//NO I18N
                addCliCredMapRow.set("CREDENTIALID", new Long(credentialID));//NO I18N
                addcliCredMapDO.addRow(addCliCredMapRow);
                DataAccess.add(addcliCredMapDO);
            } else {
                UpdateQuery clicredmapUpdate = new UpdateQueryImpl("CLICredentialMap");//NO I18N
                clicredmapUpdate.setUpdateColumn("CREDENTIALID", new Long(credentialID));//NO I18N
                // The update is keyed on MOID alone, so all existing rows for this device receive
                // the new credential.
                Criteria updateCriteria = new Criteria(new Column("CLICredentialMap", "MOID"), new Long(moid), 0);//NO I18N
                clicredmapUpdate.setCriteria(updateCriteria);
                DataAccess.update(clicredmapUpdate);
            }

        } else {
            SelectQuery wmicredmapquery = new SelectQueryImpl(new Table("WMICredentialMap"));//NO I18N
            wmicredmapquery.addSelectColumn(new Column("WMICredentialMap", "*"));//NO I18N
            Criteria wmicredCriteria = new Criteria(new Column("WMICredentialMap", "MOID"), new Long(moid), 0);//NO I18N

            wmicredmapquery.setCriteria(wmicredCriteria);
            DataObject wmicredmapDO = DataAccess.get(wmicredmapquery);

            long credentialID = new Long(credManagerDO.getFirstValue("CredentialManager", "CREDENTIALID").toString());//NO I18N
            if (wmicredmapDO.isEmpty()) {
                DataObject addwmiCredMapDO = DataAccess.constructDataObject();
                Row addwmiCredMapRow = new Row("WMICredentialMap");//NO I18N
                addwmiCredMapRow.set("MOID", new Long(moid));//NO I18N
                addwmiCredMapRow.set("CREDENTIALID", new Long(credentialID));//NO I18N
                addwmiCredMapDO.addRow(addwmiCredMapRow);
                DataAccess.add(addwmiCredMapDO);
            } else {
                UpdateQuery wmicredmapUpdate = new UpdateQueryImpl("WMICredentialMap");//NO I18N
                wmicredmapUpdate.setUpdateColumn("CREDENTIALID", new Long(credentialID));//NO I18N
                Criteria updateCriteria = new Criteria(new Column("WMICredentialMap", "MOID"), new Long(moid), 0);//NO I18N
                wmicredmapUpdate.setCriteria(updateCriteria);
                DataAccess.update(wmicredmapUpdate);
            }
        }
    }

    public DataObject getLinuxPromptDO(long credID) throws DataAccessException {

        SelectQuery linuxpromptQuery = new SelectQueryImpl(new Table("LinuxPromptDetails"));//NO I18N
        linuxpromptQuery.addSelectColumn(new Column("LinuxPromptDetails", "*"));//NO I18N
        Criteria linuxCriteria = new Criteria(new Column("LinuxPromptDetails", "CREDENTIALID"), new Long(credID), 0);//NO I18N
        linuxpromptQuery.setCriteria(linuxCriteria);
        DataObject linuxDO = DataAccess.get(linuxpromptQuery);

        return linuxDO;
    }

    /**
     * Deletes every row of tableName whose MOID equals moID. Ids of 0 or less are ignored, and any
     * failure is printed and not passed on.
     */
    public void deleteCredMapTable(String tableName, long moID) {
        try {
            if (moID > 0L) {
                Criteria delCriteria = new Criteria(new Column(tableName, "MOID"), new Long(moID), 0);
                DataAccess.delete(delCriteria);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns details of the device with the given IP address, or an empty map when there is none
     * or the query fails. The SQL uses inner joins, so a device without rows in all five tables is
     * not found.
     */
    public Map getOPMDetails(String ip) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Map toRet = new HashMap();
        try {
            String query = "SELECT MO.MOID,MO.NAME,MO.TYPE,MO.POLLINTERVAL,MO.MANAGED,T.IPADDRESS,N.DNSNAME,OO.DEPENDENT,OO.CATEGORY,SN.SYSDESCR FROM ManagedObject AS MO INNER JOIN TopoObject AS T ON MO.NAME=T.NAME INNER JOIN Node AS N ON T.NAME=N.NAME INNER JOIN OpManagerObject AS OO ON N.NAME=OO.NAME INNER JOIN SnmpNode AS SN ON OO.NAME=SN.NAME  WHERE T.IPADDRESS=?";
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList();
            psStmtValues.add(ip);
            psStmtValTypes.add(TopoDBUtil.STRING);
            rs = TopoDBUtil.getInstance().getResultSet(ps, query, psStmtValues, psStmtValTypes);
            // If several devices share the IP, each row overwrites the same keys and the last row
            // read wins.
            while (rs.next()) {
                // MOID is kept as the driver's object type. All other values are stored as
                // strings.
                toRet.put("Moid", rs.getObject("MOID"));//NO I18N
                toRet.put("Type", rs.getString("TYPE"));//NO I18N
                toRet.put("PollInterval", rs.getString("POLLINTERVAL"));//NO I18N
                toRet.put("Monitoring", rs.getString("MANAGED"));//NO I18N
                toRet.put("IPAddress", rs.getString("IPADDRESS"));//NO I18N
                toRet.put("DNSName", rs.getString("DNSNAME"));//NO I18N
                toRet.put("UpLinkDependency", rs.getString("DEPENDENT"));//NO I18N
                toRet.put("Category", rs.getString("CATEGORY"));//NO I18N
                toRet.put("SysDescription", rs.getString("SYSDESCR"));//NO I18N
                toRet.put("Name", rs.getString("NAME"));//NO I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still closes the result set before this return completes.
            return toRet;
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }

        return toRet;
    }

}
