/*
 * Groups the rules of one rule set by rule type; RuleSetEvaluator walks the types in the order
 * they were added, initialising each type's handler before its first rule. dTId is the template
 * the result is reported for, passed on in the ActionObject and in every log line.
 */
package com.calvodex.opmanager.server.re.rules;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A set of rules by rule type, their logical form, and the template (discovery rule template or
 * group) they belong to.
 */
public class RuleSet
{
    private Long ruleSetId;
    private String ruleSetName;
    /**
     * Defaults to AND when not set. Under either form a rule set with no rules, or whose types
     * have no handler, evaluates to false.
     */
    private RuleLogic logicalForm = RuleLogic.AND;
    private Object dTId;
    private final Map<RuleTypes, LinkedList<RuleObject>> rulesMap = new LinkedHashMap<RuleTypes, LinkedList<RuleObject>>();

    public Long getRuleSetId() {
        return ruleSetId;
    }

    public void setRuleSetId(Long ruleSetId) {
        this.ruleSetId = ruleSetId;
    }

    public String getRuleSetName() {
        return ruleSetName;
    }

    public void setRuleSetName(String ruleSetName) {
        this.ruleSetName = ruleSetName;
    }

    public RuleLogic getLogicalForm() {
        return logicalForm;
    }

    public void setLogicalForm(RuleLogic logicalForm) {
        this.logicalForm = logicalForm;
    }

    public Object getDTId() {
        return dTId;
    }

    public void setDTId(Object dTId) {
        this.dTId = dTId;
    }

    public Map<RuleTypes, LinkedList<RuleObject>> getRulesMap() {
        return rulesMap;
    }

    /**
     * Replaces any earlier list for the same type; the type keeps its first place in the iteration
     * order.
     */
    public void setRulesMap(RuleTypes ruleType, LinkedList<RuleObject> rules) {
        rulesMap.put(ruleType, rules);
    }
}
