package com.adventnet.me.opmanager.server.sms;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Names of the SMS gateway types (SMSGatewayTypes) and the gateway the modem SMS profiles send
 * through: the gateway configured in SMSGatewayDetails.
 */
public class SMSUtility {

    private static SMSUtility util = null;

    private SMSUtility() {
    }

    /**
     * Synchronized so that concurrent first calls make only one instance; the class keeps no other
     * state.
     */
    public static synchronized SMSUtility getInstance() {
        if (util == null) {
            util = new SMSUtility();
        }
        return util;
    }

    /**
     * The name of the gateway type; null when there is no such type.
     */
    public String getGatewayTypeName(int gatewayTypeID) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT " + SMSConstants.GATEWAYTYPE + " FROM " + SMSConstants.SMS_GATEWAY_TYPES_TABLE + " WHERE " + SMSConstants.GATEWAYTYPEID + "=?");
            ps.setInt(1, gatewayTypeID);
            rs = ps.executeQuery();
            // Only the first row is read, and an unknown ID gives null, the same result as a
            // failed query.
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "SMSUtility: cannot read the gateway type " + gatewayTypeID + ": " + e);
            return null;
        } finally {
            close(rs, ps);
        }
    }

    /**
     * The modem SMS profiles (by ID as text) with the name of the gateway type they send
     * through; empty when no gateway is configured.
     */
    public Map<String, String> getSMSProileIdVsGatewayType() {
        Map<String, String> map = new HashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // SMSGatewayDetails is joined to the type table but not to the profiles, so every
            // modem SMS profile is paired with each configured gateway. With no gateway row the
            // join yields nothing and the map stays empty.
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT np.PROFILEID, gt." + SMSConstants.GATEWAYTYPE + " FROM NotificationProfile np, "
                    + SMSConstants.SMS_GATEWAY_DETAILS_TABLE + " gd JOIN " + SMSConstants.SMS_GATEWAY_TYPES_TABLE + " gt ON gd." + SMSConstants.GATEWAYTYPEID + "=gt." + SMSConstants.GATEWAYTYPEID
                    + " WHERE np.ACTIONNAME=?");
            ps.setString(1, "Send Modem SMS");
            rs = ps.executeQuery();
            while (rs.next()) {
                // PROFILEID is read as a number and keyed as its decimal text, e.g. 12 as "12";
                // when several gateway rows exist, the last row read for a profile wins.
                map.put(String.valueOf(rs.getLong(1)), rs.getString(2));
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(2, "SMSUtility: cannot read the gateways of the SMS profiles: " + e);
        } finally {
            close(rs, ps);
        }
        return map;
    }

    /**
     * The result set is closed before its statement; close failures are ignored so that they never
     * replace the caller's result or logged error.
     */
    private static void close(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (Exception e) {
        }
    }
}
