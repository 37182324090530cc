/*
 * Value object for one network path, built through two static factories keyed by MOID or by path
 * name. Construction immediately loads the joined detail and ManagedObject rows through
 * NetworkPathDBUtils.getNetworkPathProps and parses them into fields, throwing a RuntimeException
 * when neither key is given or no row is found. The polled-data ID is looked up in PolledData on
 * the first getPollID call and cached. -1 marks an unset value for moID, pollID and probeID.
 */
package com.adventnet.me.opmanager.networkpath.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.nms.util.NmsUtil;

import java.sql.Connection;
import java.util.Properties;

public class NetworkPathDetails {

    public String source;
    public String destination;
    public int port;
    private String pathName;
    private String displayName;
    private int status;
    /**
     * Left at -1 by the name constructor, which makes getNetworkPathProps search by name.
     */
    private long moID = -1;
    private long pollID = -1;
    private long probeID = -1;

    public static NetworkPathDetails getNetworkPathDetails(long moID) {
        return new NetworkPathDetails(moID);
    }

    public static NetworkPathDetails getNetworkPathDetails(String pathName) {
        return new NetworkPathDetails(pathName);
    }

    private NetworkPathDetails(long moID) {
        this.moID = moID;
        initProperties();
    }

    private NetworkPathDetails(String pathName) {
        this.pathName = pathName;
        initProperties();
    }

    private void initProperties() {
        // Reached by the name factory with a null name, since moID is still -1.
        if (moID == -1 && pathName == null) {
            throw new RuntimeException("Network Path moID / pathName not avaialable");
        }
        NetworkPathDBUtils dbUtils = NetworkPathDBUtils.getInstance();
        Properties properties = dbUtils.getNetworkPathProps(pathName, moID);
        if (properties == null) {
            throw new RuntimeException("Not able to find Network Path Details");
        }
        setProperties(properties);
    }

    private void setProperties(Properties properties) {
        // Overwrites both lookup keys with the stored values, so an object built by name also gets
        // its MOID.
        moID = Long.parseLong(properties.getProperty("MOID"));
        pathName = properties.getProperty("PATHNAME");
        source = properties.getProperty("SOURCE");
        destination = properties.getProperty("DESTINATION");
        // Falls back to 80 only when PORT is absent; a non-numeric value throws out of the
        // constructor.
        port = Integer.parseInt(properties.getProperty("PORT", "80"));
        displayName = properties.getProperty("DISPLAYNAME");
        status = Integer.parseInt(properties.getProperty("STATUS"));
        // The probe ID is parsed only on role 2 servers; elsewhere getProbeID returns -1.
        if (NmsUtil.getServerRole() == 2) {
            probeID = Long.parseLong(properties.getProperty("PROBEID"));
        }
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public int getPort() {
        return port;
    }

    public long getMoID() {
        return moID;
    }

    public String getPathName() {
        return pathName;
    }

    public String getPathDisplayName() {
        return displayName;
    }

    public int getPathStatus() {
        return status;
    }

    /**
     * Finds the PolledData row whose AGENT is this path name and whose NAME is NetworkPath; if
     * none matches or the query fails, pollID stays -1 and the query runs again on the next call.
     */
    public long getPollID() {
        if (pollID == -1) {
            Connection conn = null;
            DataSet ds = null;
            try {
                RelationalAPI relAPI = RelationalAPI.getInstance();
                SelectQueryImpl sqi = new SelectQueryImpl(new Table("PolledData"));
                sqi.addSelectColumn(new Column("PolledData", "ID"));
                Criteria crit = new Criteria(new Column("PolledData", "AGENT"), pathName, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(new Column("PolledData", "NAME"), NetworkPathConstants.PD_NAME, QueryConstants.EQUAL));
                sqi.setCriteria(crit);
                conn = relAPI.getConnection();
                ds = relAPI.executeQuery(sqi, conn);
                if (ds.next()) {
                    // Only the first matching row is used.
                    pollID = Long.parseLong(ds.getAsString("ID"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (ds != null) {
                        ds.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return pollID;
    }
    
    public long getProbeID() {
        return this.probeID;
    }
}
