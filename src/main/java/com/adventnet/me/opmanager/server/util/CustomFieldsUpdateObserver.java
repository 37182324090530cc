/*
 * Re-evaluates a device's logical-group membership after its custom field values change. update
 * unpacks a Vector holding a device name and its field Properties and hands them to
 * checkAndUpdateGroupByCFs. That method loads each group whose rule set has custom-field rules and
 * tests every rule against the new values. It folds the results with AND or OR according to the
 * group's representation, then folds in the result of any device-property rule set. For each
 * group, the resulting name-to-boolean map goes to checkAndAddUpdateDeviceToGroup, which inserts
 * or deletes the device's LOGICALGROUPTODEVICE row and refreshes the maintenance associations for
 * that group.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.server.re.group.LogicalGroupRuleEvaluator;
import com.calvodex.opmanager.server.re.rules.RuleEvaluationTarget;
import com.calvodex.opmanager.server.re.rules.RuleSetEvaluator;
import com.calvodex.opmanager.server.re.rules.RuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

public class CustomFieldsUpdateObserver implements Observer {

    @Override
    public void update(final Observable o, final Object arg) {
        // A String argument carries no device data and is ignored. Any other argument must be a
        // Vector with the device name at index 0 and the custom-field Properties at index 1, or
        // the casts below throw.
        if (arg instanceof String) {
            return;
        }
        final Vector obj = (Vector)arg;
        final String deviceName = (String) obj.elementAt(0);
        final Properties customFieldsProps = (Properties) obj.elementAt(1);
        this.checkAndUpdateGroupByCFs(deviceName, customFieldsProps);
    }

    /**
     * Each group gets its own fresh map, so each call to checkAndAddUpdateDeviceToGroup handles
     * exactly one group. An error while applying one group is printed and the loop moves on. An
     * error while querying or evaluating is caught by the outer handler, which prints it and skips
     * any remaining groups.
     */
    public void checkAndUpdateGroupByCFs(final String deviceName, final Properties customFieldsProps) {
        Map<String, Boolean> cfMap = null;
        final LogicalGroupRuleEvaluator logicalGroupRuleEvaluator = new LogicalGroupRuleEvaluator();
        // Maps custom-field alias names to their type; only the type Numeric takes the numeric
        // comparison branch below.
        final Map aliasVSType = logicalGroupRuleEvaluator.getCustomFieldType(1);
        try {
            final SelectQueryImpl selectGroupQry = new SelectQueryImpl(new Table("LOGICALGROUP"));
            selectGroupQry.addSelectColumn(new Column("LOGICALGROUP", "*"));
            selectGroupQry.addSelectColumn(new Column("RULESET", "*"));
            selectGroupQry.addSelectColumn(new Column("RULESETREPRESENTATION", "*"));
            selectGroupQry.addSelectColumn(new Column("RULESETVSCUSTOMFIELDS", "*"));
            selectGroupQry.addSelectColumn(new Column("CUSTOMFIELDRULEDEFINITION", "*"));
            selectGroupQry.addSelectColumn(new Column("CustomFieldsDefinition", "*"));
            selectGroupQry.addSelectColumn(new Column("RelationshipTable", "*"));
            selectGroupQry.addSelectColumn(new Column("FieldsMetaData", "*"));
            selectGroupQry.addSelectColumn(new Column("OPERATORS", "*"));

            selectGroupQry.addJoin(new Join("LOGICALGROUP", "RULESET", new String[] { "NAME" }, new String[] { "NAME" }, Join.LEFT_JOIN));
            selectGroupQry.addJoin(new Join("RULESET", "RULESETREPRESENTATION", new String[] { "SETID" }, new String[] { "SETID" }, Join.LEFT_JOIN));
            selectGroupQry.addJoin(new Join("RULESET", "RULESETVSCUSTOMFIELDS", new String[] { "SETID" }, new String[] { "SETID" }, Join.LEFT_JOIN));
            selectGroupQry.addJoin(new Join("RULESETVSCUSTOMFIELDS", "CUSTOMFIELDRULEDEFINITION", new String[] { "RULEID" }, new String[] { "RULEID" }, Join.LEFT_JOIN));
            selectGroupQry.addJoin(new Join("CUSTOMFIELDRULEDEFINITION", "CustomFieldsDefinition", new String[] { "RULEKEYID" }, new String[] { "CUSTOMFIELDID" }, Join.LEFT_JOIN));
            selectGroupQry.addJoin(new Join("CustomFieldsDefinition", "RelationshipTable", new String[] { "CUSTOMFIELDID" }, new String[] { "CUSTOMFIELDID" }, Join.LEFT_JOIN));
            selectGroupQry.addJoin(new Join("RelationshipTable", "FieldsMetaData", new String[] { "ID" }, new String[] { "ID" }, Join.LEFT_JOIN));
            selectGroupQry.addJoin(new Join("CUSTOMFIELDRULEDEFINITION", "OPERATORS", new String[] { "OPERATORID" }, new String[] { "OPERATORID" }, Join.LEFT_JOIN));

            // Keeps only rows whose field alias differs from the string NULL and whose rule
            // definition has RTID 1. Because of these criteria, a group is loaded only if it has
            // matching custom-field rule rows.
            final Criteria criteria = new Criteria(new Column("FieldsMetaData", "ALIASNAME"), (Object)"NULL", QueryConstants.NOT_EQUAL);
            final Criteria criteria2 = criteria.and(new Criteria(new Column("CUSTOMFIELDRULEDEFINITION", "RTID"), (Object) 1, QueryConstants.EQUAL));
            selectGroupQry.setCriteria(criteria2);
            
            final DataObject groupDObj = DataAccess.get(selectGroupQry);
            if (groupDObj != null) {
                final Iterator logicalGroupItr = groupDObj.getRows("LOGICALGROUP");
                while (logicalGroupItr.hasNext()) {
                    int operation = 0;
                    boolean isDevPropsPresent = false;
                    boolean isDevPropsPass = false;
	            // Reset for every group, so the map holds at most this group's entry when it is
	            // passed on.
	            cfMap = new HashMap<String, Boolean>();
                    final Row logicalGroupRow = (Row)logicalGroupItr.next();
                    final String groupName = logicalGroupRow.get("NAME").toString();

                    final Row ruleSetRow = groupDObj.getRow("RULESET", logicalGroupRow);
                    final Row ruleSetRepRow = groupDObj.getRow("RULESETREPRESENTATION", ruleSetRow);
                    // REPRESENTATION selects how rule results combine. With 1 they are ANDed, with
                    // 2 they are ORed, and with any other value only the first custom-field rule's
                    // result is kept.
                    operation = Integer.parseInt(ruleSetRepRow.get("REPRESENTATION").toString());
                    long ruleSetId = (long) ruleSetRow.get("SETID");
                    TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
                    OpManagerObject opmObj = (OpManagerObject) topoAPI.getByName(deviceName);
                    List ruleSet = new ArrayList();
                    // Fetches the group's device-property rule sets by id. When any exist, the
                    // device is evaluated against them using its credential object, and that
                    // result is merged after the custom-field rules.
                    ruleSet = RuleUtil.getInstance().getGroupDiscoveryRuleSetsList(new long[]{ruleSetId}, true);
                    if (!ruleSet.isEmpty()) {
                        isDevPropsPresent = true;
                        RuleEvaluationTarget target =  new RuleEvaluationTarget();
                        target.setOpManagerObject(opmObj);
                        target.setRuleSets(ruleSet);
                        target.setCredentialObject(OpManagerDBUtil.getInstance().getCredentialObject(target.getOpManagerObject()));
                        RuleSetEvaluator evaluator = new RuleSetEvaluator(target);
                        isDevPropsPass = evaluator.validateRule(ruleSetId);
                    }
                    // One iteration per custom-field rule of this group. Each rule is resolved
                    // through its definition, field metadata and operator rows to an alias name
                    // and an operator.
                    final Iterator RuleSetVSCFsItr = groupDObj.getRows("RULESETVSCUSTOMFIELDS", ruleSetRow);
                    while (RuleSetVSCFsItr.hasNext()) {
                        final Row RuleSetVSCFsRow = (Row) RuleSetVSCFsItr.next();
                        final Row CFRuleDefRow = groupDObj.getRow("CUSTOMFIELDRULEDEFINITION", RuleSetVSCFsRow);
                        final Row CFsDefRow = groupDObj.getRow("CustomFieldsDefinition", CFRuleDefRow);
                        final Row rsRow = groupDObj.getRow("RelationshipTable", CFsDefRow);
                        final Row fmDataRow = groupDObj.getRow("FieldsMetaData", rsRow);
                        final Row operRow = groupDObj.getRow("OPERATORS", CFRuleDefRow);
                        final String aliasName = fmDataRow.get("ALIASNAME").toString();
                        final String operator = operRow.get("OPERATOR").toString();
                        boolean add = false;
                        // A missing or empty value leaves add false, so the rule counts as failed
                        // rather than being skipped.
                        if (customFieldsProps.getProperty(aliasName) != null && !(customFieldsProps.getProperty(aliasName).equals(""))) {
                            // Numeric fields are compared as doubles; for example, a value of 7
                            // against a rule of > 5 sets add true. An operator outside the six
                            // listed leaves add false. A value that does not parse as a number
                            // throws, and that exception reaches the outer handler.
                            if (aliasVSType.get(aliasName).equals("Numeric")) {
                                final double ruleValue = Double.parseDouble(CFRuleDefRow.get("RULEVALUE").toString());
                                final double cfValue = Double.parseDouble(customFieldsProps.getProperty(aliasName).toString());
                                if (operator.equals("=")) {
                                    if (cfValue == ruleValue) {
                                        add = true;
                                    }
                                } else if (operator.equals(">")) {
                                    if (cfValue > ruleValue) {
                                        add = true;
                                    }
                                } else if (operator.equals("<")) {
                                    if (cfValue < ruleValue) {
                                        add = true;
                                    }
                                } else if (operator.equals("<=")) {
                                    if (cfValue <= ruleValue) {
                                        add = true;
                                    }
                                } else if (operator.equals(">=")) {
                                    if (cfValue >= ruleValue) {
                                        add = true;
                                    }
                                } else if (operator.equals("!=")) {
                                    if (cfValue != ruleValue) {
                                        add = true;
                                    }
                                }
                            } else {
                                // Text comparisons lower-case both sides, so they ignore case.
                                final String ruleValue = CFRuleDefRow.get("RULEVALUE").toString().toLowerCase();
                                final String cfValue = customFieldsProps.getProperty(aliasName).toLowerCase();
                                // The negated operators are tested before their positive forms,
                                // because a name ending in notequals also ends in equals, and one
                                // ending in notcontains also ends in contains. Reversing the order
                                // would send a negation into the positive branch.
                                if (operator.endsWith("notequals")) {
                                    if (!cfValue.equals(ruleValue)) {
                                        add = true;
                                    }
                                } else if (operator.endsWith("equals")) {
                                    if (cfValue.equals(ruleValue)) {
                                        add = true;
                                    }
                                } else if (operator.endsWith("notcontains")) {
                                    if (!cfValue.contains(ruleValue)) {
                                        add = true;
                                    }
                                } else if (operator.endsWith("contains")) {
                                    if (cfValue.contains(ruleValue)) {
                                        add = true;
                                    }
                                } else if (operator.endsWith("startswith")) {
                                    if (cfValue.startsWith(ruleValue)) {
                                        add = true;
                                    }
                                } else if (operator.endsWith("endswith")) {
                                    if (cfValue.endsWith(ruleValue)) {
                                        add = true;
                                    }
                                }
                            }
                        }
                        // The first rule seeds the group's entry, and later rules are ANDed (1) or
                        // ORed (2) into it. For example, with results true and then false,
                        // operation 1 gives false and operation 2 gives true.
                        if(cfMap.containsKey(groupName)) {
                            if (operation == 1) {
                                cfMap.put(groupName, cfMap.get(groupName) & add);
                            } else if (operation == 2) {
                                cfMap.put(groupName, (cfMap.get(groupName) | add));
                            }
                        } else {
                            cfMap.put(groupName, add);
                        }
                    }
                    // The device-property result joins the same fold. With operation 1, a failing
                    // device-property check turns the group false even when every custom-field
                    // rule passed.
                    if (isDevPropsPresent) {
                        if (operation == 1) {
                            cfMap.put(groupName, cfMap.get(groupName) & isDevPropsPass);
                        } else if (operation == 2) {
                            cfMap.put(groupName, (cfMap.get(groupName) | isDevPropsPass));
                        }
                    }
                    // Each group is applied on its own, so a failure while writing one group's
                    // membership does not stop the others.
                    try {
                        this.checkAndAddUpdateDeviceToGroup(deviceName, cfMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Synchronized on this observer, so calls through it run one at a time and the lookup and
     * insert for a device and group cannot interleave. A true entry ensures membership, and a
     * false entry removes it.
     */
    public synchronized void checkAndAddUpdateDeviceToGroup(final String deviceName, final Map<String, Boolean> cfMap) throws Exception {
        TopoAPI topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        final ManagedObject mObj = topoAPI.getByName(deviceName);
        final long MOID = mObj.getMoID();
        // These properties are passed to associateMaintenanceElements. The group name, group id
        // and removedElements are overwritten for each map entry.
        final Properties dtgrpProps = new Properties();
        dtgrpProps.setProperty("filterType", "GROUP");
        dtgrpProps.setProperty("isGroupUpdate", "true");
        dtgrpProps.setProperty("groupType", "device");
        dtgrpProps.setProperty("isCustomFieldUpdate", "true");
        // Single-element list with the device's MOID, reported as removed when the device leaves a
        // group.
        final List removedDevices = new ArrayList();
        removedDevices.add(MOID);
        for (final Map.Entry<String, Boolean> entry : cfMap.entrySet()) {
            final String groupName = entry.getKey();
            dtgrpProps.setProperty("selectedLogicalGroups", groupName);
            final long groupId = LogicalGroupUtil.getInstance().getGroupId(groupName);
            dtgrpProps.setProperty("logicalGroupID", String.valueOf(groupId));
            SelectQuery selectQry = null;
            selectQry = (SelectQuery) new SelectQueryImpl(new Table("LOGICALGROUPTODEVICE"));
            selectQry.addSelectColumn(new Column("LOGICALGROUPTODEVICE", "*"));
            // Finds the existing membership row, if any, for this device and group.
            Criteria crit = new Criteria(new Column("LOGICALGROUPTODEVICE", "MOID"), (Object)MOID, QueryConstants.EQUAL);
            Criteria crit2 = crit.and(new Criteria(new Column("LOGICALGROUPTODEVICE", "GROUPID"), (Object)groupId, QueryConstants.EQUAL));
            selectQry.setCriteria(crit2);
            final DataObject selectDO = DataAccess.get(selectQry);
            final Iterator itr = selectDO.getRows("LOGICALGROUPTODEVICE");
            // A passing group adds a row only when none exists, so repeating an update with the
            // same result writes nothing. removedElements is set to an empty list because the
            // device is being added.
            if (entry.getValue()) {
                if (!itr.hasNext()) {
                    DataObject addDO = (DataObject) new WritableDataObject();
                    Row addRow = new Row("LOGICALGROUPTODEVICE");
                    addRow.set("GROUPID", groupId);
                    addRow.set("MOID", MOID);
                    addDO.addRow(addRow);
                    DataAccess.add(addDO);
                    dtgrpProps.put("removedElements", new ArrayList());
                    APIUtil.getInstance().associateMaintenanceElements(dtgrpProps);
                }
            }
            else if (itr.hasNext() && selectDO.getRows("LOGICALGROUPTODEVICE") != null) {
                selectDO.deleteRows("LOGICALGROUPTODEVICE", crit2);
                DataAccess.update(selectDO);
                dtgrpProps.put("removedElements", removedDevices);
                APIUtil.getInstance().associateMaintenanceElements(dtgrpProps);
            }
        }
    }
}
