package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.api.WLCAPIUtil;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.license.LicenseFrameWorkAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Licence rules of wireless monitoring: the lite and free editions do not monitor wireless
 * controllers, and the access points under advanced monitoring count against the wireless module
 * (module 16) of the licence.
 */
public class WLCLicenseUtil {

    /** The licence module of wireless access points. */
    private static final int WLC_MODULE = 16;

    private static WLCLicenseUtil licenseUtil = null;

    public static synchronized WLCLicenseUtil getInstance() {
        if (licenseUtil == null) {
            licenseUtil = new WLCLicenseUtil();
        }
        return licenseUtil;
    }

    private WLCLicenseUtil() {
    }

    /**
     * 0 when the edition allows the action on the wireless object; else the API error code: 5800 in
     * the lite edition, 5900 in the free edition.
     */
    public int isActionAllowed(String action, String objectType) {
        // Lite is checked first, so an edition that is both gets 5800.
        if (NmsUtil.isOPMLiteEdition) {
            OpManagerLogger.WIRELESS_OUT.log("WLCLicenseUtil.isActionAllowed :: " + action + " on " + objectType + " not allowed in lite edition", 1);
            return 5800;
        }
        if (NmsUtil.IsFreeEdition()) {
            OpManagerLogger.WIRELESS_OUT.log("WLCLicenseUtil.isActionAllowed :: " + action + " on " + objectType + " not allowed in free edition", 1);
            return 5900;
        }
        return 0;
    }

    /** Whether any of the named objects is a wireless controller or access point. */
    public boolean isWLCExist(List moList) {
        if (moList == null) {
            return false;
        }
        WLCTopoUtil topoUtil = WLCTopoUtil.getInstance();
        for (Object mo : moList) {
            // String.valueOf turns a null element into "null" instead of throwing.
            String name = String.valueOf(mo);
            if (topoUtil.isWLCExist(name) || topoUtil.isAPExist(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The free edition does not monitor wireless controllers: the managed ones are unmanaged.
     */
    public void updateWLCDevices() {
        if (!NmsUtil.IsFreeEdition()) {
            return;
        }
        try {
            TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            ArrayList<String> wlcs = WLCAPIUtil.getInstance().getAllManagedWLCs();
            for (String wlc : wlcs) {
                // An exception stops the loop and is only logged, leaving the WLCs after it
                // managed.
                topoAPI.setManaged(wlc, false);
            }
            OpManagerLogger.WIRELESS_OUT.log("WLCLicenseUtil.updateWLCDevices :: unmanaged in free edition :: " + wlcs, 1);
        } catch (Exception e) {
            OpManagerLogger.WIRELESS_ERR.fail("WLCLicenseUtil.updateWLCDevices :: Exception", e);
        }
    }

    /**
     * The managed access points under advanced monitoring, of the customer (site) and probe given
     * (-1 for any).
     */
    public int getAvailableAPsCount(Long customerID, Long probeID) {
        StringBuilder query = new StringBuilder("SELECT COUNT(APDetails.NAME) FROM APDetails INNER JOIN ManagedObject ON APDetails.NAME=ManagedObject.NAME"
                + " WHERE ManagedObject.MANAGED='true' AND APDetails.ADVANCEMONITORING='true'");
        List<Long> params = new ArrayList<Long>();
        // Null and -1 both mean no filter. Parameters are bound in the order their clauses were
        // appended.
        if (customerID != null && customerID.longValue() != -1L) {
            query.append(" AND ManagedObject.SITEID=?");
            params.add(customerID);
        }
        if (probeID != null && probeID.longValue() != -1L) {
            query.append(" AND ManagedObject.PROBEID=?");
            params.add(probeID);
        }
        int count = 0;
        // The connection, statement and result set are closed on every path. On any failure the
        // count stays 0.
        try (Connection con = NmsUtil.relapi.getConnection(); PreparedStatement ps = con.prepareStatement(query.toString())) {
            for (int i = 0; i < params.size(); i++) {
                ps.setLong(i + 1, params.get(i).longValue());
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    count = rs.getInt(1);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.WIRELESS_ERR.fail("WLCLicenseUtil.getAvailableAPsCount :: Exception", e);
        }
        return count;
    }

    /**
     * Whether the access points under advanced monitoring, less those about to be deleted, are more
     * than the licence allows.
     */
    public boolean isWLCAccessPointsExceeded(int deleteDeviceCount) {
        int allowed = LicenseFrameWorkAPI.getInstance().getAllowedModuleCount(WLC_MODULE);
        // A failed count reads as 0, so it shows as not exceeded whenever allowed is 0 or more.
        // Example: 52 counted, 2 being deleted and 50 allowed gives 50, which is not exceeded; 51
        // would be.
        int managed = getAvailableAPsCount(-1L, -1L) - deleteDeviceCount;
        return managed > allowed;
    }
}
