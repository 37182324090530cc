package com.calvodex.opmanager.server.re.rules;

/**
 * A key that a rule of some rule type tests, by its RULEKEYS id.
 */
public interface RuleKey
{
    /**
     * The RULEKEYS id that stored rules use to refer to this key.
     */
    Integer getKeyId();

    /**
     * STRING or NUMERIC; this decides which operators a rule on this key can use.
     */
    RuleKeyType getKeyType();
}
