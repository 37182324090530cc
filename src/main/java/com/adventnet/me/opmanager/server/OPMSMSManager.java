package com.adventnet.me.opmanager.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * SMS settings: the gateway that SMS actions go through is the one configured in
 * SMSGatewayDetails, named by its type in SMSGatewayTypes.
 */
public class OPMSMSManager {

    private static OPMSMSManager instance = null;

    public static synchronized OPMSMSManager getInstance() {
        if (instance == null) {
            instance = new OPMSMSManager();
        }
        return instance;
    }

    /**
     * Returns the type name of the configured SMS gateway, or "" when no gateway is configured.
     */
    public String getDefaultGateway() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // With several gateways configured, the one with the lowest GATEWAYTYPEID wins. The
            // inner join drops details whose type is missing from SMSGatewayTypes.
            ps = ConnectionPool.getInstance().getPreparedStatement("select SMSGatewayTypes.GATEWAYTYPE from SMSGatewayDetails inner join SMSGatewayTypes on SMSGatewayDetails.GATEWAYTYPEID=SMSGatewayTypes.GATEWAYTYPEID order by SMSGatewayDetails.GATEWAYTYPEID");
            rs = ps.executeQuery();
            if (rs.next() && rs.getString(1) != null) {
                return rs.getString(1);
            }
        } catch (Exception e) {
            // A database failure is treated like no gateway: it is logged and the caller gets "".
            OpManagerLogger.printErr(1, "OPMSMSManager :: Exception while getting the default SMS gateway", e);
        } finally {
            OpManagerDBUtil.closeResultSetAndPreparedStmt(rs, ps);
        }
        return "";
    }
}
