/*
 * Keeps logical groups in step with topology changes to their member objects. Status and manage
 * updates look up the changed object's name in the logical group cache to find its group IDs. Each
 * group's minimum member status is recomputed, and changed statuses are written to the topology
 * store and the cache, with an alert when configured. Added objects get group rule evaluation
 * scheduled, and property updates that touch "state" go to the state-update method for the
 * object's kind. The single instance registers itself with the topology API when the class is
 * initialized.
 */
package com.calvodex.opmanager.server.re.discovery;

import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupObject;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerLogicalGroupCache;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoNotificationEvent;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class LogicalGroupDiscoveryActionTopoListener implements TopoActionListener {

    /**
     * Eager singleton: building it runs the constructor, so registration with the topology API
     * happens once, at class initialization.
     */
    private static final LogicalGroupDiscoveryActionTopoListener INSTANCE = new LogicalGroupDiscoveryActionTopoListener();

    /**
     * Used to push recomputed group statuses. It stays null if registration or the lookup in the
     * constructor throws.
     */
    private TopoAPI tApi = null;

    public static LogicalGroupDiscoveryActionTopoListener getInstance() {
        return INSTANCE;
    }

    private LogicalGroupDiscoveryActionTopoListener() {
        // If register throws, tApi is never assigned, because the exception skips the next line.
        try {
            ((TopoAPI) NmsWrapperUtil.getAPI("TopoAPI")).register(this);
            tApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the event's update type. Any other type falls through with no effect.
     */
    public void update(final TopoNotificationEvent event) {
        try {
            final String type = event.getUpdateType();
            if (type.startsWith("Added") || type.equals("Status Update") || type.equals("Property Update") || type.equals("Manage Update")) {
                int newStatus = -1;
                int oldStatus = -1;
                final ManagedObject mo = event.getNewManagedObject();
                final Vector keysModified = event.getModifiedPropertyKeys();
                // Every branch below needs the new object, so an event without one is dropped.
                if (mo == null) {
                    return;
                }
                String moName = mo.getName();
                if (type.equalsIgnoreCase("Status Update") || type.equals("Manage Update")) {
                    ArrayList statusMoListForGroup = new ArrayList();
                    newStatus = mo.getStatus();
                    Properties prop = null;
                    // The same cache is keyed by object name, giving a Properties with
                    // "statusList" of group IDs, and by Long group ID, giving the group's own
                    // Properties.
                    prop = (Properties) OpmanagerLogicalGroupCache.getInstance().getObject(moName);
                    if (prop != null) {
                        // With no cache entry the list stays empty and the loop does nothing. A
                        // missing "statusList" makes it null, so the block below is skipped.
                        statusMoListForGroup = (ArrayList) prop.get("statusList");
                    }

                    if (statusMoListForGroup != null) {
                        boolean isManage = false;
                        if (type.equals("Manage Update")) {
                            isManage = true;
                        }
                        // The minimum status per group ID is computed once for all the object's
                        // groups, with isManage marking a manage change.
                        Map statusVsGroupIdMap = LogicalGroupUtil.getInstance().getMinStatusOfGroup(statusMoListForGroup, isManage);
                        Map alertProps = LogicalGroupUtil.getInstance().getAlertProps(statusMoListForGroup);
                        for (int i = 0; i < statusMoListForGroup.size(); i++) {
                            long groupID = ((Long) statusMoListForGroup.get(i)).longValue();
                            final Properties groupProp = (Properties) OpmanagerLogicalGroupCache.getInstance().getObject(new Long(groupID));
                            final String groupName = (String) groupProp.get("groupName");
                            // The stored status is unboxed from the Properties value.
                            oldStatus = (int) groupProp.get("status");

                            // A group absent from the map keeps its old status, so it is not
                            // updated. For example, with old status 3 and no map entry, minStatus
                            // is 3 and the change check fails.
                            int minStatus = oldStatus;
                            if (statusVsGroupIdMap.containsKey(groupID)) {
                                minStatus = ((Integer) statusVsGroupIdMap.get(groupID)).intValue();
                            }
                            // The message names the old and new severities and is only used by the
                            // alert below.
                            final String message = MessageFormat.format(NmsUtil.GetString("webclient.logicalgroup.severity.change"), new Object[]{NmsUtil.GetString(SeverityInfo.getInstance().getName(oldStatus)), NmsUtil.GetString(SeverityInfo.getInstance().getName(minStatus))});

                            if (oldStatus != minStatus) {
                                // Groups with alert properties have their severity handled by
                                // checkAndUpdateSeverity, using the changed device's category,
                                // when the changed object is a device.
                                if (LogicalGroupUtil.alertNotificationProfileEnabled && alertProps != null && alertProps.containsKey(groupID) && mo instanceof OpManagerObject) {
                                    final OpManagerObject modifiedMo = (OpManagerObject) mo;
                                    String moCategory = modifiedMo.getCategory();
                                    LogicalGroupUtil.getInstance().checkAndUpdateSeverity(moCategory, alertProps, minStatus, groupID, groupName);
                                } else {
                                    // The store is written first, then the cache, so a later event
                                    // reads minStatus as the group's old status.
                                    tApi.updateStatus(groupName, minStatus);
                                    OpmanagerLogicalGroupCache.getInstance().updateStatusInCache(groupID, minStatus);
                                    // The alert key is the group name plus "_STATUS", with type
                                    // "SEVERITY_CHANGE".
                                    if (LogicalGroupUtil.defaultAlertType.equalsIgnoreCase("STATUS")) {
                                        LogicalGroupUtil.getInstance().generateAlert(groupID, groupName, minStatus, (groupName + "_STATUS"), "SEVERITY_CHANGE", message);
                                    }
                                }
                            }
                        }
                    }
                } else if (type.startsWith("Added")) {
                    // Rules run only when group rule discovery is on. Interfaces are checked
                    // before the general OpManagerObject case.
                    if (DiscoveryUtil.groupRuleDiscovery) {
                        if (mo instanceof SnmpInterface) {
                            LogicalGroupUtil.getInstance().scheduleInterfaceRuleEvaluation((SnmpInterface) mo, DiscoveryUtil.ruleSets);
                        } else if (mo instanceof OpManagerObject) {
                            LogicalGroupUtil.getInstance().scheduleDeviceRuleEvaluation((OpManagerObject) mo, DiscoveryUtil.ruleSets);
                        }
                    }
                } else if (type.equalsIgnoreCase("Property Update") && keysModified!=null &&  keysModified.contains("state") && !keysModified.isEmpty()) {
                    // The object reaches here only when the modified keys include "state". The
                    // modified key list is passed on unchanged.
                    if (mo instanceof SnmpInterface) {
                        SnmpInterface intfMo = (SnmpInterface) mo;
                        LogicalGroupUtil.getInstance().updateInterfaceGroupStateDetails(intfMo, keysModified);
                    } else if (mo instanceof OpManagerObject) {
                        OpManagerObject opmObj = (OpManagerObject) mo;
                        LogicalGroupUtil.getInstance().updateDeviceGroupStateDetails(opmObj, keysModified);
                    } else if (mo instanceof LogicalGroupObject) {
                        LogicalGroupObject groupMo = (LogicalGroupObject) mo;
                        LogicalGroupUtil.getInstance().updateGroupStateDetails(groupMo, keysModified);
                    }
                }
            }
        } catch (final Exception e) {
            // Exceptions are printed and swallowed, so a failing event never reaches the caller.
            e.printStackTrace();
        }
    }
}
