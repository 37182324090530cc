/* Stand-in for the configuration-manager add-on's query API: the add-on is not installed or enabled, so it manages no device, user, request or report; the list parsers and the IN-clause builder do their plain work. */
package com.adventnet.ncm.api;

import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.topodb.OpManagerObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RESTApiQueryUtil {
    private static final RESTApiQueryUtil INSTANCE = new RESTApiQueryUtil();

    public static RESTApiQueryUtil getInstance() {
        return INSTANCE;
    }

    /** Adds one "?" per comma-separated value, the value to stmtValues and VARCHAR to stmtTypes. */
    public static String inQueryFormationStr(String values, ArrayList stmtValues, ArrayList<Integer> stmtTypes) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (String value : values.split(",")) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append("?");
                stmtValues.add(value.trim());
                stmtTypes.add(Types.VARCHAR);
            }
        }
        return sb.toString();
    }

    public List getAsLongList(String values) {
        ArrayList list = new ArrayList();
        for (String value : getAsStringList(values)) {
            list.add(Long.valueOf(value));
        }
        return list;
    }

    public List<String> getAsStringList(String values) {
        ArrayList<String> list = new ArrayList<String>();
        if (values != null) {
            for (String value : values.split(",")) {
                if (value.trim().length() > 0) {
                    list.add(value.trim());
                }
            }
        }
        return list;
    }

    public long[] getAslongArray(String values) {
        List<String> list = getAsStringList(values);
        long[] arr = new long[list.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = Long.parseLong(list.get(i));
        }
        return arr;
    }

    // --- state of the add-on: not installed, not enabled, no trial, nothing bought

    public boolean isNCMAddOnEnabled() {
        return false;
    }

    public boolean isAddOnTrialLicApplied(String addOn) {
        return false;
    }

    public boolean isAddOnDevicesBought(String addOn) {
        return false;
    }

    /** No promotional licence is applied, so no day remains. */
    public long getPromAddOnRemainingDays(String addOn) {
        return 0L;
    }

    public boolean isPromotionNeededNew(String module, boolean isModuleDevice, long resourceID) {
        return false;
    }

    public boolean isNCMSparkAuditEnabled() {
        return false;
    }

    public boolean isSCPPWDChangeNeed(boolean isAdmin) {
        return false;
    }

    public boolean isNcmAllowedCategory(String category) {
        return false;
    }

    // --- devices: the add-on manages none

    /** No device of the add-on has the address: -1. */
    public long getResourceFromIP(String ipAddress, long userID) {
        return -1L;
    }

    public boolean isIpManagedInNCM(String ipAddress) {
        return false;
    }

    public boolean isDeviceMangedinNcm(long resourceID) {
        return false;
    }

    public HashMap<String, Long> getIpMappedRsidFromIpArr(String[] ipAddresses) {
        return new HashMap<String, Long>();
    }

    public Long[] getRsIdArrFromIpArr(String[] ipAddresses) {
        return new Long[0];
    }

    public Long[] getRsidArrFromMoidList(List moidList) {
        return new Long[0];
    }

    /** The add-on is not there to take the device. */
    public Map addDevice(HashMap deviceProps, boolean handleLicenseCheck) {
        HashMap result = new HashMap();
        result.put("isSuccess", Boolean.FALSE);
        return result;
    }

    public void removeResources(Long[] resourceIds, String userName, String deviceName) {
    }

    public void setManagedInNCMForBulkIpList(List ipList, boolean managed) {
    }

    public void setManagedStateInNCMUsingMoid(List moidList, boolean managed) {
    }

    public void setManagedStateInNCMUsingMoid(long moid, boolean managed) {
    }

    public void dynamicIpUpdate(OpManagerObject opmObj) {
    }

    public String getCustomTerminalHost(Long loginID, String resourceID, String userName) {
        return null;
    }

    public HashMap getSGCredentialDetailsForResource(String userName, Long resourceID, String protocol, String deviceType) {
        return null;
    }

    // --- users, scopes and requests: none

    public void setUserName(String userName) {
    }

    public Long getLoginIDUsingSSOID(String httpHeaders) {
        return null;
    }

    public String getAllowedSourcesForAlarms(Long userID) {
        return "";
    }

    public boolean isAlarmAuthorised(String entity, Long userID) {
        return false;
    }

    public Map getNCMDevicesListforUserId(String loginID) {
        return null;
    }

    public HashMap getAllDeviceGroupsForUser(HashMap params) {
        return new HashMap();
    }

    public ArrayList getAssociatedConfigletsForUser(String userName) {
        return new ArrayList();
    }

    public ArrayList getUserResourcesForTerminal(Long userID) {
        return new ArrayList();
    }

    public void updateDevicesForUser(Long loginID, boolean isDeviceGroup, String deviceGroups, String devices, ArrayList privileges, String userName, String ipAddress) {
    }

    public void updateApprovalUser(Long loginID, Long[] authorityUsers) {
    }

    public List getPendingRequestForAdmin(Long loginID) {
        return new ArrayList();
    }

    public List getApprovedRequestForOperator(Long loginID) {
        return new ArrayList();
    }

    public void setApprovedRequestRead(Long loginID) {
    }

    // --- dashboards and reports: no data

    public List backupCount(Long loginID) {
        return new ArrayList();
    }

    public List eolCount(Long loginID) {
        return new ArrayList();
    }

    public List complianceCountforOPM(Long loginID) {
        return new ArrayList();
    }

    public List pciReviewStatusforOPM(Long loginID) {
        return new ArrayList();
    }

    public List baseRunningconfCount(Long loginID) {
        return new ArrayList();
    }

    public Map conflictsCountDetailsforOPM(Long loginID) {
        return new HashMap();
    }

    public Map getDevwithCredential(Long loginID) {
        return new HashMap();
    }

    /** "DeviceCount": no device's configuration is managed (the callers show their sample page for 0); no changes counted. */
    public Map getNCMDashBoardCountforOPM(Long loginID) {
        Map counts = new HashMap();
        counts.put("DeviceCount", 0);
        return counts;
    }

    public List topBandBackupChart(Long loginID) {
        return new ArrayList();
    }

    public List topBandConflictChart(Long loginID) {
        return new ArrayList();
    }

    public LinkedHashMap getV2ConfigChangeTrendMap(Criteria resCriteria, Criteria timeCriteria) {
        return new LinkedHashMap();
    }

    /** The add-on's report tables are not there, so there is no query. */
    public String getReportBuilderInventoryQuery(String resources) {
        return null;
    }

    public String getReportBuilderDeviceAuditQuery(String resources) {
        return null;
    }

    public String getReportBuilderPCIReviewQuery(String resources) {
        return null;
    }

    public String getReportBuilderComplianceQuery(String resources) {
        return null;
    }

    public String getReportBuilderBackupChangesQuery(String resources) {
        return null;
    }

    public String getEOLQuery(String resources) {
        return null;
    }
}
