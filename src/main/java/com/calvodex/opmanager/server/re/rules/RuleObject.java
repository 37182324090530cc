/*
 * Holds one rule as its handler tests it: the key, the operator and the value to compare with,
 * plus an id and extra properties that are set after construction. Key, operator and rule type are
 * fixed once the object is made; only the value, the id and the extra properties can change.
 */
package com.calvodex.opmanager.server.re.rules;

import java.util.Properties;

/**
 * One rule: the key it tests, the operator and the value to test against, of a rule type.
 */
public class RuleObject
{
    private Long ruleId;
    private final RuleKey ruleKey;
    /**
     * May be null when an OPERATORS id has no Operator (Operator.valueOf); Operator.apply returns
     * false for a null operator.
     */
    private final Operator operator;
    private String ruleValue;
    private final RuleTypes ruleType;
    private Properties extraProps;

    public RuleObject(RuleKey ruleKey, Operator operator, String ruleValue, RuleTypes ruleType) {
        this.ruleKey = ruleKey;
        this.operator = operator;
        this.ruleValue = ruleValue;
        this.ruleType = ruleType;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public RuleKey getRuleKey() {
        return ruleKey;
    }

    public Operator getOperator() {
        return operator;
    }

    public String getRuleValue() {
        return ruleValue;
    }

    /**
     * Reads the same field as getRuleValue, so setValue changes what both return.
     */
    public String getValue() {
        return ruleValue;
    }

    public void setValue(String value) {
        this.ruleValue = value;
    }

    public RuleTypes getRuleType() {
        return ruleType;
    }

    public Properties getExtraProps() {
        return extraProps;
    }

    public void setExtraProps(Properties extraProps) {
        this.extraProps = extraProps;
    }

    @Override
    public String toString() {
        // This text is what LogBuffer writes after "Rule": the key, the operator name and the
        // value joined by spaces, with a null value printed as null.
        return ruleKey + " " + operator + " " + ruleValue;
    }
}
