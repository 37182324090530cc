/*
 * Creates, edits, reads and evaluates discovery rule engines stored in persistence tables. A
 * template row (DISCOVERYRULESTEMPLATE) is linked through DISCOVERYRULESMAPPING to a rule set
 * (RULESET) that owns rule definitions, a representation row and optional extra props, and action
 * definitions are mapped to the template. Creation puts every new row into one WritableDataObject,
 * reading each new row's id before storing it so mapping rows can refer to it, then writes them
 * with a single DataAccess.add. Editing loads the existing rows, changes them in that DataObject
 * by comparing the new JSON with the old JSON, and writes with DataAccess.update. Read paths join
 * the tables into RuleSet and RuleObject lists, and the evaluation methods apply one rule's
 * operator across table, CLI, SNMP or single values.
 */
package com.calvodex.opmanager.server.re.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.opmanager.server.re.actions.ActionTypes;
import com.calvodex.opmanager.server.re.actions.handlers.ActionHandler;

import java.net.URLDecoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.table.DefaultTableModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless helper reached through getInstance; its only field is the shared instance, so callers
 * on any thread use the same object.
 */
public class RuleUtil {
    private static final RuleUtil RULEUTIL = new RuleUtil();

    /**
     * Private so that getInstance is the only way to obtain the helper.
     */
    private RuleUtil() {
    }

    public static RuleUtil getInstance() {
        return RULEUTIL;
    }

    /**
     * Expects templateName, templateDesc, ruleSet (with rules keyed by RuleTypes name and an int
     * logicalForm) and actions keyed by ActionTypes name whose arrays hold URL-encoded property
     * strings. The template and rule set rows are created first because their ids are needed by
     * every mapping row added after them. Nothing reaches the database until DataAccess.add, so a
     * JSON error part-way through stores nothing. Returns true whenever it returns; failures
     * surface as exceptions.
     */
    public boolean addRuleEngine(final JSONObject ruleAction) throws Exception {
        final DataObject ruleActionDO = (DataObject) new WritableDataObject();
        final JSONObject rsObj = ruleAction.getJSONObject("ruleSet");
        final Object discTemplateID = this.addDiscRuleTemplate(ruleActionDO, ruleAction);
        final Object rsId = this.addRuleSetID(ruleActionDO, ruleAction);
        this.populateRuleTables(ruleActionDO, rsObj.getJSONObject("rules"), rsId);
        ruleActionDO.addRow(this.populateRuleSetRepresentation(rsObj, rsId));
        ruleActionDO.addRow(this.populateDiscRulesMapping(discTemplateID, rsId));
        this.populateActionDefinitionAndMapping(ruleAction.getJSONObject("actions"), discTemplateID, ruleActionDO);
        DataAccess.add(ruleActionDO);
        return true;
    }

    /**
     * Only the action types that are keys of oldActions drive the loop. For each type, the old
     * entries missing from the new array are deleted and the new entries missing from the old
     * array are added. Comparison is done on the still-encoded strings, while deletes and inserts
     * use the decoded text. Every change is made in updateDO and is written later by
     * editRuleEngine.
     */
    private void editActions(final DataObject updateDO, final JSONObject actions, final JSONObject oldActions) throws Exception {
        // Takes the template id from the first mapping row loaded for this set, so the set is
        // assumed to map to one template.
        final Object discTemplateID = ((Row) updateDO.getRows("DISCOVERYRULESMAPPING").next()).get("DTID");
        final Iterator it = oldActions.keys();
        while (it.hasNext()) {
            final String typeId = (String) it.next();
            final Integer actionType = ActionTypes.valueOf(typeId).getValue();
            final JSONArray actionsArray = actions.optJSONArray(typeId);
            JSONObject actionsObj = null;
            // A fresh handler is built for the type, and each entry it returns is decoded and its
            // definition removed from updateDO before the old and new lists are compared.
            final List unavailableTemplates = ActionTypes.getNewActionHandler(actionType).removeandReturnUnavailableTemplates(null, discTemplateID);
            if (unavailableTemplates != null) {
                for (final Object obj : unavailableTemplates) {
                    this.deleteActionDefinition(updateDO, actionType, URLDecoder.decode(obj.toString()));
                }
            }
            if (actionsArray != null) {
                // org.json pairs the names array with this array, so each action string becomes
                // both key and value, for example ["b","c"] becomes {b:b, c:c}. An empty new array
                // gives null, which deletes every old entry of this type.
                actionsObj = actionsArray.toJSONObject(actionsArray);
            }
            final JSONArray oldActionsArray = oldActions.optJSONArray(typeId);
            for (int i = 0; i < oldActionsArray.length(); ++i) {
                // remove returns null when the old entry is not in the new set, and that triggers
                // a delete; when it is present it is removed from actionsObj. Example: old
                // ["a","b"] and new ["b","c"] delete "a", drop "b" from actionsObj, and leave only
                // "c" to be added.
                if (actionsObj == null || (actionsObj != null && actionsObj.remove(oldActionsArray.get(i).toString()) == null)) {
                    this.deleteActionDefinition(updateDO, actionType, URLDecoder.decode(oldActionsArray.get(i).toString()));
                }
            }
            // whatever is left in actionsObj are newly added actions
            if (actionsObj != null) {
                // The loop body is empty: the update clause adds one definition and mapping for
                // each key left in actionsObj.
                for (final Iterator itr = actionsObj.keys(); itr.hasNext(); this.populateActionDefinition(actionType, discTemplateID, URLDecoder.decode(itr.next().toString()), updateDO)) {
                }
            }
        }
    }

    /**
     * Both the properties text and the action type must match, so identical properties under
     * another action type are kept; only rows held in updateDO are affected.
     */
    private void deleteActionDefinition(final DataObject updateDO, final Integer actionType, final String properties) throws Exception {
        updateDO.deleteRows("ACTIONDEFINITION", new Criteria(new Column("ACTIONDEFINITION", "PROPERTIES"), (Object) properties, QueryConstants.EQUAL).and(new Column("ACTIONDEFINITION", "ACTIONTYPEID"), (Object) actionType, QueryConstants.EQUAL));
    }

    /**
     * Rules with a blank or missing id are treated as new and added. Every other rule id is
     * collected, and an old rule is deleted when its id is absent from that collection. Rules that
     * keep their id are neither re-added nor modified here. An id shorter than six characters or
     * with a non-numeric remainder throws during parsing.
     */
    private void editRules(final DataObject updateDO, final Object rsId, final JSONObject rules, final JSONObject oldRules) throws Exception {
        // Holds the Long ids of the rules that remain; each old rule that matches removes its id
        // here.
        final Set set = new TreeSet();
        final Iterator it = rules.keys();
        while (it.hasNext()) {
            final String typeId = (String) it.next();
            final Integer ruleType = RuleTypes.valueOf(typeId).getValue();
            final JSONArray rulesArray = rules.optJSONArray(typeId);
            for (int i = 0; i < rulesArray.length(); ++i) {
                final JSONObject ruleObj = rulesArray.getJSONObject(i);
                if (ruleObj.optString("id").trim().equals("")) {
                    // The new RULEDEFINITION row and its RULESETVSRULES row are attached to the
                    // existing rsId, which addRuleSetVsRuleMapping turns into a Long.
                    this.populateRuleDefinition(updateDO, ruleType, ruleObj, rsId);
                } else {
                    // the numeric rule id follows a 6-character prefix
                    set.add(Long.parseLong(ruleObj.optString("id").substring(6)));
                }
            }
        }
        final Iterator it2 = oldRules.keys();
        while (it2.hasNext()) {
            final String typeId = (String) it2.next();
            final JSONArray oldRulesArray = oldRules.optJSONArray(typeId);
            for (int i = 0; i < oldRulesArray.length(); ++i) {
                final JSONObject oldRuleObj = oldRulesArray.getJSONObject(i);
                // Old rules must all carry prefixed numeric ids, because they are parsed with no
                // blank check. For example, a six-character prefix followed by 42 gives 42.
                final Long id = Long.parseLong(oldRuleObj.optString("id").substring(6));
                if (set != null && !set.remove(id)) {
                    this.deleteRuleDefinition(updateDO, id);
                }
            }
        }
    }

    /**
     * Removes only the RULEDEFINITION rows held in updateDO; the removal is applied when
     * DataAccess.update runs.
     */
    private void deleteRuleDefinition(final DataObject updateDO, final long id) throws Exception {
        updateDO.deleteRows("RULEDEFINITION", new Criteria(new Column("RULEDEFINITION", "RULEID"), (Object) id, QueryConstants.EQUAL));
    }

    /**
     * Loads, for one set id, the set, its rules, representation, template, mapping, action
     * mappings and action definitions into one DataObject for editing. The query starts from
     * RULESETVSRULES, so a set with no rules returns no rows, and editRuleEngine then finds no
     * RULESET row to read. The inner join to RULESET also drops rows whose set has no template
     * mapping.
     */
    private DataObject getOldRuleEngine(final Object rsId) throws Exception {
        final String[] ruleIds = { "RULEID" };
        final String[] setIds = { "SETID" };
        final String[] dTIds = { "DTID" };
        final String[] actionIds = { "ACTIONID" };
        final SelectQuery selQ = (SelectQuery) new SelectQueryImpl(new Table("RULESETVSRULES"));
        selQ.addSelectColumn(new Column("RULESETVSRULES", "*"));
        selQ.addSelectColumn(new Column("RULESET", "*"));
        selQ.addSelectColumn(new Column("RULEDEFINITION", "*"));
        selQ.addSelectColumn(new Column("DISCOVERYRULESMAPPING", "*"));
        selQ.addSelectColumn(new Column("RULESETREPRESENTATION", "*"));
        selQ.addSelectColumn(new Column("DISCOVERYRULESTEMPLATE", "*"));
        selQ.addSelectColumn(new Column("DISCOVERYRULESACTIONMAPPING", "*"));
        selQ.addSelectColumn(new Column("ACTIONDEFINITION", "*"));
        selQ.addJoin(new Join("RULESETVSRULES", "RULEDEFINITION", ruleIds, ruleIds, Join.LEFT_JOIN));
        selQ.addJoin(new Join("RULESETVSRULES", "DISCOVERYRULESMAPPING", setIds, setIds, Join.LEFT_JOIN));
        selQ.addJoin(new Join("DISCOVERYRULESMAPPING", "RULESET", setIds, setIds, Join.INNER_JOIN));
        selQ.addJoin(new Join("RULESETVSRULES", "RULESETREPRESENTATION", setIds, setIds, Join.LEFT_JOIN));
        selQ.addJoin(new Join("DISCOVERYRULESMAPPING", "DISCOVERYRULESTEMPLATE", dTIds, dTIds, Join.LEFT_JOIN));
        selQ.addJoin(new Join("DISCOVERYRULESMAPPING", "DISCOVERYRULESACTIONMAPPING", dTIds, dTIds, Join.LEFT_JOIN));
        selQ.addJoin(new Join("DISCOVERYRULESACTIONMAPPING", "ACTIONDEFINITION", actionIds, actionIds, Join.LEFT_JOIN));
        selQ.setCriteria(new Criteria(new Column("RULESETVSRULES", "SETID"), rsId, QueryConstants.EQUAL));
        return DataAccess.get(selQ);
    }

    /**
     * rsId is the set id. ruleEngine has the same shape as in addRuleEngine, with id values on
     * rules that already exist, and oldRuleEngine is the previously stored JSON used for the
     * comparison. The set name, the template name and description, and the representation are
     * overwritten in place. Rules and actions are then edited in the same DataObject, and
     * everything is written in one update.
     */
    public boolean editRuleEngine(final Object rsId, final JSONObject ruleEngine, final JSONObject oldRuleEngine) throws Exception {
        final DataObject updateDO = this.getOldRuleEngine(rsId);
        Row row;
        row = (Row) updateDO.getRows("RULESET").next();
        row.set("NAME", (Object) ruleEngine.getString("templateName"));
        updateDO.updateRow(row);
        row = (Row) updateDO.getRows("DISCOVERYRULESTEMPLATE").next();
        row.set("NAME", (Object) ruleEngine.getString("templateName"));
        row.set("DESCRIPTION", (Object) ruleEngine.getString("templateDesc"));
        updateDO.updateRow(row);
        row = (Row) updateDO.getRows("RULESETREPRESENTATION").next();
        row.set("REPRESENTATION", (Object) ruleEngine.getJSONObject("ruleSet").getInt("logicalForm"));
        updateDO.updateRow(row);
        this.editRules(updateDO, rsId, ruleEngine.getJSONObject("ruleSet").getJSONObject("rules"), oldRuleEngine.getJSONObject("ruleSet").getJSONObject("rules"));
        this.editActions(updateDO, ruleEngine.getJSONObject("actions"), oldRuleEngine.getJSONObject("actions"));
        DataAccess.update(updateDO);
        return true;
    }

    /**
     * Each key must be an ActionTypes constant name, or valueOf throws. Each string in its array
     * is URL-decoded, so "+" becomes a space and %XX sequences become characters, before it is
     * stored as PROPERTIES.
     */
    private void populateActionDefinitionAndMapping(final JSONObject actions, final Object discTemplateID, final DataObject ruleActionDO) throws Exception {
        final Iterator it = actions.keys();
        while (it.hasNext()) {
            final String typeId = (String) it.next();
            final int actionType = ActionTypes.valueOf(typeId).getValue();
            final JSONArray actionArray = actions.optJSONArray(typeId);
            for (int i = 0; i < actionArray.length(); ++i) {
                final String properties = URLDecoder.decode(actionArray.getString(i));
                this.populateActionDefinition(actionType, discTemplateID, properties, ruleActionDO);
            }
        }
    }

    /**
     * The ACTIONID is read from the new row before it is added so that the mapping row built next
     * refers to the same action. Both rows go into the caller's DataObject and are stored
     * together.
     */
    private void populateActionDefinition(final int actionType, final Object discTemplateID, final String properties, final DataObject ruleActionDO) throws Exception {
        final Row actionDefnRow = new Row("ACTIONDEFINITION");
        final Object actionID = actionDefnRow.get("ACTIONID");
        actionDefnRow.set("ACTIONTYPEID", (Object) actionType);
        actionDefnRow.set("PROPERTIES", (Object) properties);
        ruleActionDO.addRow(actionDefnRow);
        ruleActionDO.addRow(this.discRulesVsActionMapping(discTemplateID, actionID));
    }

    /**
     * Links a template id to an action id; the caller adds the returned row.
     */
    private Row discRulesVsActionMapping(final Object discTemplateID, final Object actionID) {
        final Row mappingRow = new Row("DISCOVERYRULESACTIONMAPPING");
        mappingRow.set("DTID", discTemplateID);
        mappingRow.set("ACTIONID", actionID);
        return mappingRow;
    }

    /**
     * Links the template to its rule set, which is the join later used to find a template's rules.
     */
    private Row populateDiscRulesMapping(final Object discTemplateID, final Object rsId) {
        final Row mappingRow = new Row("DISCOVERYRULESMAPPING");
        mappingRow.set("DTID", discTemplateID);
        mappingRow.set("SETID", rsId);
        return mappingRow;
    }

    /**
     * New templates always start with the ordinal of ENABLED as their STATUS. The returned DTID is
     * read from the row before storage and is reused by the mapping and action rows.
     */
    private Object addDiscRuleTemplate(final DataObject ruleActionDO, final JSONObject ruleAction) throws Exception {
        final Row discRuleTemplateRow = new Row("DISCOVERYRULESTEMPLATE");
        discRuleTemplateRow.set("NAME", (Object) ruleAction.getString("templateName"));
        discRuleTemplateRow.set("DESCRIPTION", (Object) ruleAction.getString("templateDesc"));
        discRuleTemplateRow.set("STATUS", (Object) RuleAPI.STATUS.ENABLED.ordinal());
        ruleActionDO.addRow(discRuleTemplateRow);
        return discRuleTemplateRow.get("DTID");
    }

    /**
     * The set uses the template name as its own name, so editRuleEngine renames both together.
     */
    private Object addRuleSetID(final DataObject rsDO, final JSONObject ruleAction) throws Exception {
        final Row rsRow = new Row("RULESET");
        rsRow.set("NAME", (Object) ruleAction.getString("templateName"));
        rsDO.addRow(rsRow);
        return rsRow.get("SETID");
    }

    /**
     * Each key must be a RuleTypes constant name, and each array element is a rule object passed
     * to populateRuleDefinition.
     */
    public void populateRuleTables(final DataObject rsDO, final JSONObject ruleObject, final Object rsId) throws Exception {
        final Iterator it = ruleObject.keys();
        while (it.hasNext()) {
            final String typeId = (String) it.next();
            final Integer ruleType = RuleTypes.valueOf(typeId).getValue();
            final JSONArray rules = ruleObject.optJSONArray(typeId);
            for (int i = 0; i < rules.length(); ++i) {
                final JSONObject ruleObj = rules.getJSONObject(i);
                this.populateRuleDefinition(rsDO, ruleType, ruleObj, rsId);
            }
        }
    }

    /**
     * Requires int fields key and operator and a string value, otherwise JSONException is thrown.
     * The optional extraProps is a single {key, value} object, so at most one RULEADDITIONALPROPS
     * row is created per rule on this path. The RULEID read from the new row ties the extra props
     * and the set mapping to the rule.
     */
    public void populateRuleDefinition(final DataObject rsDO, final Integer ruleType, final JSONObject ruleObj, final Object rsId) throws Exception {
        final Row ruleRow = new Row("RULEDEFINITION");
        ruleRow.set("RTID", (Object) ruleType);
        ruleRow.set("RULEKEYID", (Object) ruleObj.getInt("key"));
        ruleRow.set("OPERATORID", (Object) ruleObj.getInt("operator"));
        ruleRow.set("RULEVALUE", (Object) ruleObj.getString("value"));
        rsDO.addRow(ruleRow);
        final JSONObject extraProps = ruleObj.optJSONObject("extraProps");
        if (extraProps != null) {
            rsDO.addRow(this.addExtraProps(extraProps, ruleRow.get("RULEID")));
        }
        rsDO.addRow(this.addRuleSetVsRuleMapping(rsId, ruleRow.get("RULEID")));
    }

    private Row addExtraProps(final JSONObject extraProps, final Object ruleId) throws JSONException {
        final Row xtraRow = new Row("RULEADDITIONALPROPS");
        xtraRow.set("RULEID", ruleId);
        xtraRow.set("PROPNAME", (Object) extraProps.getString("key"));
        xtraRow.set("PROPVALUE", (Object) extraProps.getString("value"));
        return xtraRow;
    }

    /**
     * A UniqueValueHolder, meaning an id not yet generated for a new set, is stored as is. Any
     * other value, such as the rsId passed during an edit, is converted through its text, so "15"
     * becomes 15L, and a non-numeric value throws NumberFormatException.
     */
    private Row addRuleSetVsRuleMapping(final Object setId, final Object ruleId) {
        final Row mappingRow = new Row("RULESETVSRULES");
        if (setId instanceof UniqueValueHolder) {
            mappingRow.set("SETID", setId);
        } else {
            mappingRow.set("SETID", (Object) new Long(setId.toString()));
        }
        mappingRow.set("RULEID", ruleId);
        return mappingRow;
    }

    /**
     * logicalForm must be an int in rsObj; it is later read back through RuleLogic.valueOf.
     */
    public Row populateRuleSetRepresentation(final JSONObject rsObj, final Object setId) throws JSONException {
        final Row mappingRow = new Row("RULESETREPRESENTATION");
        mappingRow.set("SETID", setId);
        mappingRow.set("REPRESENTATION", (Object) rsObj.getInt("logicalForm"));
        return mappingRow;
    }

    /**
     * reIDArr holds template DTIDs; when it is null, every template whose STATUS equals the
     * ENABLED ordinal is selected instead. The inner joins drop any set without rules,
     * representation, or matching RULEKEYS and RULEKEYTYPES rows, while extra props are
     * left-joined because they are optional. Results are sorted by set name in ascending order.
     */
    public DataObject getDiscoveryRuleSetsDO(final long[] reIDArr) throws Exception {
        final String[] setIds = { "SETID" };
        final String[] ruleId = { "RULEID" };
        final String[] dTIds = { "DTID" };
        final SelectQuery selQ = (SelectQuery)new SelectQueryImpl(new Table("DISCOVERYRULESMAPPING"));
        selQ.addSelectColumn(new Column("DISCOVERYRULESMAPPING" ,"*"));
        selQ.addSelectColumn(new Column("RULESET" ,"*"));
        selQ.addSelectColumn(new Column("RULESETVSRULES" ,"*"));
        selQ.addSelectColumn(new Column("RULEDEFINITION" ,"*"));
        selQ.addSelectColumn(new Column("RULESETREPRESENTATION" ,"*"));
        selQ.addSelectColumn(new Column("DISCOVERYRULESTEMPLATE" ,"*"));
        selQ.addJoin(new Join("DISCOVERYRULESMAPPING" ,"RULESET" ,setIds, setIds ,Join.INNER_JOIN));
        selQ.addJoin(new Join("DISCOVERYRULESMAPPING" ,"DISCOVERYRULESTEMPLATE" ,dTIds, dTIds ,Join.INNER_JOIN));
        selQ.addJoin(new Join("DISCOVERYRULESMAPPING" ,"RULESETVSRULES" ,setIds, setIds ,Join.INNER_JOIN));
        selQ.addJoin(new Join("RULESETVSRULES" ,"RULEDEFINITION" ,ruleId, ruleId ,Join.INNER_JOIN));
        selQ.addJoin(new Join("RULEDEFINITION" ,"RULEKEYS" ,new String[] { "RULEKEYID" }, new String[] { "RULEKEYID" } ,Join.INNER_JOIN));
        selQ.addJoin(new Join("RULEKEYS" ,"RULEKEYTYPES" ,new String[] { "RULEKEYTYPEID" }, new String[] { "RULEKEYTYPEID" } ,Join.INNER_JOIN));
        selQ.addJoin(new Join("DISCOVERYRULESMAPPING" ,"RULESETREPRESENTATION" ,setIds, setIds ,Join.INNER_JOIN));
        selQ.addJoin(new Join("RULEDEFINITION" ,"RULEADDITIONALPROPS" ,ruleId, ruleId ,Join.LEFT_JOIN));
        Criteria crit = null;
        if (reIDArr != null) {
            crit = new Criteria(new Column("DISCOVERYRULESTEMPLATE" ,"DTID"), (Object)reIDArr,QueryConstants.IN);
        }
        else {
            crit = new Criteria(new Column("DISCOVERYRULESTEMPLATE" ,"STATUS"),RuleAPI.STATUS.ENABLED.ordinal(),QueryConstants.EQUAL);
        }
        // When either central flag is set, the template whose NAME equals this exact string is
        // left out of the results.
        if (NmsUtil.isOPMCentral || NmsUtil.isMSPCentral) {
            crit = crit.and(new Criteria(new Column("DISCOVERYRULESTEMPLATE" ,"NAME"),(Object)"webclient.admin.ruleengine.addmssqlrule",QueryConstants.NOT_EQUAL));
        }
        selQ.setCriteria(crit);
        selQ.addSortColumn(new SortColumn("RULESET" ,"NAME" ,true));
        return DataAccess.get(selQ);
    }

    /**
     * Builds one RuleSet per RULESET row, filling its logical form and template id from the
     * related representation and mapping rows, and then its rules.
     */
    public List<RuleSet> getDiscoveryRuleSetsList(final long[] reIDArr) throws Exception {
        final DataObject dObj = this.getDiscoveryRuleSetsDO(reIDArr);
        final LinkedList<RuleSet> rsList = new LinkedList<RuleSet>();
        final Iterator rsIt = dObj.getRows("RULESET");
        while (rsIt.hasNext()) {
            final Row rsRow = (Row)rsIt.next();
            final Long rsId = (Long)rsRow.get("SETID");
            final RuleSet rs = new RuleSet();
            rs.setRuleSetId(rsId);
            rs.setRuleSetName(rsRow.get("NAME").toString());
            // The stored REPRESENTATION is cast to int and mapped through RuleLogic.valueOf.
            rs.setLogicalForm(RuleLogic.valueOf((int)dObj.getRow("RULESETREPRESENTATION", rsRow).get("REPRESENTATION")));
            rs.setDTId(dObj.getRow("DISCOVERYRULESMAPPING", rsRow).get("DTID"));
            rsList.add(rs);
            this.populateRuleDefinitions(rs, dObj);
        }
        return rsList;
    }

    public List<RuleSet> getGroupDiscoveryRuleSetsList(final long[] reIDArr) throws Exception {
        return this.getGroupDiscoveryRuleSetsList(reIDArr, false);
    }

    /**
     * Rule sets here are tied to logical groups by name rather than to a template, so the DTId
     * field is filled with the group id looked up by the set name. isDevPropsDO chooses which
     * query getGroupDiscoveryRuleSetsDO runs.
     */
    public List<RuleSet> getGroupDiscoveryRuleSetsList(final long[] reIDArr, final boolean isDevPropsDO) throws Exception {
        DataObject dObj = null;
        if (!isDevPropsDO) {
            dObj = this.getGroupDiscoveryRuleSetsDO(reIDArr);
        }
        else {
            dObj = this.getGroupDiscoveryRuleSetsDO(reIDArr, true);
        }
        final LinkedList<RuleSet> rsList = new LinkedList<RuleSet>();
        final Iterator rsIt = dObj.getRows("RULESET");
        while (rsIt.hasNext()) {
            final Row rsRow = (Row)rsIt.next();
            final Long rsId = (Long)rsRow.get("SETID");
            final RuleSet rs = new RuleSet();
            rs.setRuleSetId(rsId);
            rs.setRuleSetName(rsRow.get("NAME").toString());
            rs.setLogicalForm(RuleLogic.valueOf((int)dObj.getRow("RULESETREPRESENTATION", rsRow).get("REPRESENTATION")));
            rs.setDTId(LogicalGroupUtil.getInstance().getGroupId(rsRow.get("NAME").toString()));
            rsList.add(rs);
            if (rs != null) {
                this.populateRuleDefinitions(rs, dObj);
            }
        }
        return rsList;
    }

    public DataObject getGroupDiscoveryRuleSetsDO(final long[] reIDArr) throws Exception {
        return this.getGroupDiscoveryRuleSetsDO(reIDArr, false);
    }

    /**
     * LOGICALGROUP and RULESET are joined on NAME, so a set is included only when a group has the
     * same name. Without isDevPropsDO, rules with RTID 6 are excluded and reIDArr is ignored. With
     * it, only RTID 1 rules are kept, and reIDArr is read as SETIDs in an IN filter, unlike the
     * DTIDs used by getDiscoveryRuleSetsDO.
     */
    public DataObject getGroupDiscoveryRuleSetsDO(final long[] reIDArr, final boolean isDevPropsDO) throws Exception {
        final String[] setIds = { "SETID" };
        final String[] ruleId = { "RULEID" };
        final String[] dTIds = { "DTID" };
        final String[] setNames = { "NAME" };
        final SelectQuery selQ = (SelectQuery)new SelectQueryImpl(new Table("LOGICALGROUP"));
        selQ.addSelectColumn(new Column("LOGICALGROUP" ,"*"));
        selQ.addSelectColumn(new Column("RULESET" ,"*"));
        selQ.addSelectColumn(new Column("RULESETVSRULES" ,"*"));
        selQ.addSelectColumn(new Column("RULEDEFINITION" ,"*"));
        selQ.addSelectColumn(new Column("RULESETREPRESENTATION" ,"*"));
        selQ.addJoin(new Join("LOGICALGROUP" ,"RULESET" ,setNames, setNames ,Join.INNER_JOIN));
        selQ.addJoin(new Join("RULESET" ,"RULESETVSRULES" ,setIds, setIds ,Join.INNER_JOIN));
        selQ.addJoin(new Join("RULESETVSRULES" ,"RULEDEFINITION" ,ruleId, ruleId ,Join.INNER_JOIN));
        selQ.addJoin(new Join("RULEDEFINITION" ,"RULEKEYS" ,new String[] { "RULEKEYID" }, new String[] { "RULEKEYID" } ,Join.INNER_JOIN));
        selQ.addJoin(new Join("RULEKEYS" ,"RULEKEYTYPES" ,new String[] { "RULEKEYTYPEID" }, new String[] { "RULEKEYTYPEID" } ,Join.INNER_JOIN));
        selQ.addJoin(new Join("RULESET" ,"RULESETREPRESENTATION" ,setIds, setIds ,Join.INNER_JOIN));
        selQ.addJoin(new Join("RULEDEFINITION" ,"RULEADDITIONALPROPS" ,ruleId, ruleId ,Join.LEFT_JOIN));
        if (!isDevPropsDO) {
            selQ.setCriteria(new Criteria(new Column("RULEDEFINITION" ,"RTID"), (Object)6,QueryConstants.NOT_EQUAL));
        }
        else {
            selQ.setCriteria(new Criteria(new Column("RULEDEFINITION" ,"RTID"), (Object)1,QueryConstants.EQUAL).and(new Criteria(new Column("RULESET" ,"SETID"),(Object)reIDArr,QueryConstants.IN)));
        }
        selQ.addSortColumn(new SortColumn("RULESET" ,"NAME" ,true));
        return DataAccess.get(selQ);
    }

    /**
     * Filters the rule rows already loaded in dObj, without another query, down to those mapped to
     * this set. The rules are grouped into one LinkedList per RuleTypes value in the set's rules
     * map. The RTID chooses both the type and the handler that turns RULEKEYID into a RuleKey.
     */
    private void populateRuleDefinitions(final RuleSet rs, final DataObject dObj) throws Exception {
        final Criteria crit = new Criteria(new Column("RULESETVSRULES" ,"SETID"), (Object)rs.getRuleSetId(), QueryConstants.EQUAL);
        final Iterator rulesIt = dObj.getRows("RULEDEFINITION", crit, new Join("RULEDEFINITION" ,"RULESETVSRULES" ,new String[] { "RULEID" }, new String[] { "RULEID" } ,Join.INNER_JOIN));
        while (rulesIt.hasNext()) {
            final Row ruleDefn = (Row)rulesIt.next();
            final Operator operator = Operator.valueOf((int)ruleDefn.get("OPERATORID"));
            final Integer rtid = (Integer)ruleDefn.get("RTID");
            final RuleTypes ruleType = RuleTypes.valueOf(rtid);
            final RuleKey ruleKey = RuleTypes.getHandler(rtid).getKeyAsEnum((Integer)ruleDefn.get("RULEKEYID"));
            LinkedList<RuleObject> rulesList;
            // A list is created and registered the first time a rule type is seen; later rules of
            // the same type are appended to it.
            if ((rulesList = (LinkedList<RuleObject>)rs.getRulesMap().get(ruleType)) == null) {
                rs.setRulesMap(ruleType, rulesList = new LinkedList<RuleObject>());
            }
            final RuleObject rule = new RuleObject(ruleKey, operator, (String)ruleDefn.get("RULEVALUE"), ruleType);
            rule.setRuleId((Long)ruleDefn.get("RULEID"));
            rule.setExtraProps(this.populateExtraProps(dObj.getRows("RULEADDITIONALPROPS", ruleDefn)));
            rulesList.add(rule);
        }
    }

    /**
     * Returns null rather than empty Properties when the rule has no extra rows. If two rows share
     * a PROPNAME, the later one overwrites the earlier.
     */
    private Properties populateExtraProps(final Iterator it) {
        final Properties props = (!it.hasNext()) ? null : new Properties();
        while (it.hasNext()) {
            final Row extraRow = (Row)it.next();
            props.setProperty(extraRow.get("PROPNAME").toString(), extraRow.get("PROPVALUE").toString());
        }
        return props;
    }

    /**
     * Joins the elements with commas and no spaces, in the set's iteration order, so {"a","b"}
     * gives "a,b" and an empty set gives "". The size passed to StringBuilder is only its starting
     * capacity.
     */
    public String getSetAsCSV(final Set<String> set) {
        final Iterator it = set.iterator();
        final StringBuilder sb = new StringBuilder(set.size());
        if (it.hasNext()) {
            sb.append(it.next());
        }
        while (it.hasNext()) {
            sb.append(",").append((String)it.next());
        }
        return sb.toString();
    }

    /**
     * Operators in MATCHFIRST succeed on the first row whose value in matchingColumn matches. All
     * other operators require every row to match and stop at the first miss. Example with rows "x"
     * and "y" and value "y": a MATCHFIRST operator fails on row 0, matches on row 1 and returns
     * true, while a match-all operator fails on row 0 and returns false.
     */
    public boolean splWMIEvaluation(final int matchingColumn, final RuleObject rule, final DefaultTableModel defaultTableModel) {
        final int rowCount = defaultTableModel.getRowCount();
        final Operator operator = rule.getOperator();
        for (int i = 0; i < rowCount; ++i) {
            final String value = (String)defaultTableModel.getValueAt(i, matchingColumn);
            if (Operator.MATCHFIRST.contains(operator)) {
                if (Operator.apply(value, operator, rule.getRuleValue())) {
                    return true;
                }
                continue;
            }
            else {
                if (!Operator.apply(value, operator, rule.getRuleValue())) {
                    return false;
                }
                continue;
            }
        }
        // Reached only when no row ended the loop, including an empty table: false for MATCHFIRST
        // (nothing matched) and true otherwise (nothing failed).
        return !Operator.MATCHFIRST.contains(operator);
    }

    /**
     * Uses the same any/all rule as splWMIEvaluation over CLI rows; each row must have an index
     * matchingColumn, or an ArrayIndexOutOfBoundsException is thrown. An empty list gives false
     * for MATCHFIRST operators and true otherwise.
     */
    public boolean cliEvaluation(final int matchingColumn, final RuleObject rule, final List<String[]> cliData) {
        for (int i = 0; i < cliData.size(); ++i) {
            final String[] data = cliData.get(i);
            final String value = data[matchingColumn];
            if (Operator.MATCHFIRST.contains(rule.getOperator())) {
                if (Operator.apply(value, rule.getOperator(), rule.getRuleValue())) {
                    return true;
                }
                continue;
            }
            else {
                if (!Operator.apply(value, rule.getOperator(), rule.getRuleValue())) {
                    return false;
                }
                continue;
            }
        }
        return !Operator.MATCHFIRST.contains(rule.getOperator());
    }

    /**
     * Uses the same any/all rule over SNMP rows, taking the value at index matchingColumn in each
     * row.
     */
    public boolean snmpEvaluation(final int matchingColumn, final RuleObject rule, final String[][] snmpData) {
        for (int length = snmpData.length, i = 0; i < length; ++i) {
            final String[] data = snmpData[i];
            final String value = data[matchingColumn];
            if (Operator.MATCHFIRST.contains(rule.getOperator()) == true) {
                if (Operator.apply(value, rule.getOperator(), rule.getRuleValue())) {
                    return true;
                }
                continue;
            }
            else {
                if (!Operator.apply(value, rule.getOperator(), rule.getRuleValue())) {
                    return false;
                }
                continue;
            }
        }
        return !Operator.MATCHFIRST.contains(rule.getOperator());
    }

    /**
     * With one value, both branches reduce to the result of Operator.apply. A MATCHFIRST miss
     * falls through to return false, and a match-all hit falls through to return true.
     */
    public boolean defaultEvaluation(final RuleObject rule, final String value) {
        if (Operator.MATCHFIRST.contains(rule.getOperator())) {
            if (Operator.apply(value, rule.getOperator(), rule.getRuleValue())) {
                return true;
            }
        }
        else if (!Operator.apply(value, rule.getOperator(), rule.getRuleValue())) {
            return false;
        }
        return !Operator.MATCHFIRST.contains(rule.getOperator());
    }

    /**
     * Returns the mapping and definition rows of every action attached to the template; the inner
     * join drops mappings that have no definition.
     */
    public DataObject getActionsAssociatedWithDiscTemplate(final Object dTId) throws Exception {
        final String[] actionIds = { "ACTIONID" };
        final SelectQuery selQ = (SelectQuery)new SelectQueryImpl(new Table("DISCOVERYRULESACTIONMAPPING"));
        selQ.addSelectColumn(new Column("DISCOVERYRULESACTIONMAPPING" ,"*"));
        selQ.addSelectColumn(new Column("ACTIONDEFINITION" ,"*"));
        selQ.addJoin(new Join("DISCOVERYRULESACTIONMAPPING" ,"ACTIONDEFINITION" ,actionIds, actionIds ,Join.INNER_JOIN));
        selQ.setCriteria(new Criteria(new Column("DISCOVERYRULESACTIONMAPPING" ,"DTID"),dTId,QueryConstants.EQUAL));
        return DataAccess.get(selQ);
    }

    /**
     * Each ActionTypes constant gets a fresh handler, which receives only the definitions of its
     * own type. All handlers fill the same TreeMap, so their keys are kept in natural order and
     * must be comparable with each other.
     */
    public Map getActionsMap(final Object dTId) throws Exception {
        final DataObject actionsDO = this.getActionsAssociatedWithDiscTemplate(dTId);
        final Map actionsMap = new TreeMap();
        for (final ActionTypes at : ActionTypes.values()) {
            final ActionHandler handler = ActionTypes.getNewActionHandler(at.getValue());
            final Criteria criteria = new Criteria(new Column("ACTIONDEFINITION" ,"ACTIONTYPEID"),at.getValue(),QueryConstants.EQUAL);
            handler.getActionsMap(actionsMap, actionsDO.getRows("ACTIONDEFINITION", criteria), dTId);
        }
        return actionsMap;
    }

    /**
     * The inner joins return the template only when it has a mapped set with a representation row.
     */
    public DataObject getREDetails(final Object dTId) throws Exception {
        final String[] dTIds = { "DTID" };
        final String[] setIds = { "SETID" };
        final SelectQuery selQ = (SelectQuery)new SelectQueryImpl(new Table("DISCOVERYRULESTEMPLATE"));
        selQ.addSelectColumn(new Column("DISCOVERYRULESTEMPLATE" ,"*"));
        selQ.addSelectColumn(new Column("DISCOVERYRULESMAPPING" ,"*"));
        selQ.addSelectColumn(new Column("RULESETREPRESENTATION" ,"*"));
        selQ.addJoin(new Join("DISCOVERYRULESTEMPLATE" ,"DISCOVERYRULESMAPPING" ,dTIds, dTIds ,Join.INNER_JOIN));
        selQ.addJoin(new Join("DISCOVERYRULESMAPPING" ,"RULESETREPRESENTATION" ,setIds, setIds ,Join.INNER_JOIN));
        selQ.setCriteria(new Criteria(new Column("DISCOVERYRULESTEMPLATE" ,"DTID"),dTId,QueryConstants.EQUAL));
        return DataAccess.get(selQ);
    }

    /**
     * Although every join is a left join, the criteria on DISCOVERYRULESMAPPING.DTID keep only
     * rules that reach this template through their set.
     */
    public DataObject getRulesDO(final Object dTId) throws Exception {
        final String[] setIds = { "SETID" };
        final String[] ruleIds = { "RULEID" };
        final String[] operatorIds = { "OPERATORID" };
        final String[] ruleKeyIds = { "RULEKEYID" };
        final SelectQuery selQ = (SelectQuery)new SelectQueryImpl(new Table("RULEDEFINITION"));
        selQ.addSelectColumn(new Column("RULEDEFINITION" ,"*"));
        selQ.addSelectColumn(new Column("RULESETVSRULES" ,"*"));
        selQ.addSelectColumn(new Column("DISCOVERYRULESMAPPING" ,"*"));
        selQ.addSelectColumn(new Column("OPERATORS" ,"*"));
        selQ.addSelectColumn(new Column("RULEKEYS" ,"*"));
        selQ.addJoin(new Join("RULEDEFINITION" ,"RULESETVSRULES" ,ruleIds, ruleIds,Join.LEFT_JOIN));
        selQ.addJoin(new Join("RULESETVSRULES" ,"DISCOVERYRULESMAPPING" ,setIds, setIds,Join.LEFT_JOIN));
        selQ.addJoin(new Join("RULEDEFINITION" ,"OPERATORS" ,operatorIds, operatorIds ,Join.LEFT_JOIN));
        selQ.addJoin(new Join("RULEDEFINITION" ,"RULEKEYS" ,ruleKeyIds, ruleKeyIds, Join.LEFT_JOIN));
        selQ.setCriteria(new Criteria(new Column("DISCOVERYRULESMAPPING" ,"DTID"),dTId,QueryConstants.EQUAL));
        return DataAccess.get(selQ);
    }

    /**
     * Passing null criteria returns every template row.
     */
    public DataObject getDiscoveryRuleSets() throws Exception {
        return this.getDiscoveryRuleSets(null);
    }

    /**
     * A null criteria leaves the query unfiltered, so every template is read.
     */
    public DataObject getDiscoveryRuleSets(final Criteria criteria) throws Exception {
        final SelectQuery selQ = (SelectQuery)new SelectQueryImpl(new Table("DISCOVERYRULESTEMPLATE"));
        selQ.addSelectColumn(new Column("DISCOVERYRULESTEMPLATE" ,"*"));
        if (criteria != null) {
            selQ.setCriteria(criteria);
        }
        return DataAccess.get(selQ);
    }

    public JSONArray getActionArray(final Integer actionType) throws Exception {
        final ActionHandler handler = ActionTypes.getNewActionHandler(actionType);
        return handler.getDispArray4Property();
    }

    /**
     * The row is built with only the DTID set, which identifies the template for
     * DataAccess.delete.
     */
    public void deleteRuleEngine(final Object dTId) throws Exception {
        final Row row = new Row("DISCOVERYRULESTEMPLATE");
        row.set("DTID", dTId);
        DataAccess.delete(row);
    }

    /**
     * status is the current value and the stored value is that number XOR 1, so "0" stores 1 and
     * "1" stores 0; a non-numeric status throws NumberFormatException.
     */
    public void changeStatusRuleEngine(final Object dTId, final Object status) throws Exception {
        final UpdateQuery query = (UpdateQuery)new UpdateQueryImpl("DISCOVERYRULESTEMPLATE");
        query.setCriteria(new Criteria(new Column("DISCOVERYRULESTEMPLATE" ,"DTID"),dTId,QueryConstants.EQUAL));
        // toggles the given status between 0 and 1
        query.setUpdateColumn("STATUS", Integer.parseInt(status.toString()) ^ 0x1);
        DataAccess.update(query);
    }

    /**
     * True when at least one template row matches the given name under the criteria built here.
     */
    public boolean isRuleEngineExists(final String reName) throws Exception {
        return !this.getDiscoveryRuleSets(new Criteria(new Column("DISCOVERYRULESTEMPLATE" ,"NAME"),reName,QueryConstants.EQUAL,false)).isEmpty();
    }

    /**
     * Returns the matching template rows rather than a boolean; callers check the DataObject
     * themselves, and an empty one means no id matched.
     */
    public DataObject isRuleEngineIdExists(final String[] dTId) throws Exception {
        final SelectQuery selQ = (SelectQuery)new SelectQueryImpl(new Table("DISCOVERYRULESTEMPLATE"));
        selQ.addSelectColumn(new Column("DISCOVERYRULESTEMPLATE" ,"*"));
        selQ.setCriteria(new Criteria(new Column("DISCOVERYRULESTEMPLATE" ,"DTID"),(Object)dTId,QueryConstants.IN));
        return DataAccess.get(selQ);
    }

    /**
     * subQuery, actionType and dTId are placed into the SQL as text, so subQuery must be something
     * valid inside NOT IN (...). The query returns the PROPERTIES of this type's definitions
     * mapped to dTId that the subquery does not list. On any exception the stack trace is printed
     * and the rows read so far are returned, possibly none.
     */
    public List getDeletedTemplates(final String subQuery, final int actionType, final Object dTId) {
        final List templates = new ArrayList();
        final String query = "select PROPERTIES from ACTIONDEFINITION ad left join DISCOVERYRULESACTIONMAPPING dram on ad.ACTIONID=dram.ACTIONID where ad.PROPERTIES not in (" + subQuery + ") and ad.ACTIONTYPEID=" + actionType + " and dram.DTID=" + dTId;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(query);
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                templates.add(rs.getString("PROPERTIES"));
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            // The finally block still runs after this return, so the result set and statement are
            // closed.
            return templates;
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return templates;
    }

    /**
     * Returns the PROPERTIES text of every definition of this type mapped to the template, binding
     * both values as parameters. A null dTId fails when it is unboxed for setLong, and that
     * exception is caught, so an empty list is returned.
     */
    public List getTemplatesFromDB(final int actionType, final Long dTId) {
        final List templates = new ArrayList();
        final String query = "select PROPERTIES from ACTIONDEFINITION ad inner join DISCOVERYRULESACTIONMAPPING dram on ad.ACTIONID=dram.ACTIONID and ad.ACTIONTYPEID= ? and dram.DTID= ?";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setInt(1, actionType);
            ps.setLong(2, dTId);
            rs = NmsUtil.relapi.executeQuery(ps);
            while (rs.next()) {
                templates.add(rs.getString("PROPERTIES"));
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            return templates;
        }
        finally {
            // Closes the result set and the prepared statement on every path, including after the
            // early return in the catch block.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return templates;
    }
}
