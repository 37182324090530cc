package com.calvodex.opmanager.server.re.rules.handlers;

import com.calvodex.opmanager.server.re.LogBuffer;
import com.calvodex.opmanager.server.re.rules.RuleEvaluationTarget;
import com.calvodex.opmanager.server.re.rules.RuleKey;
import com.calvodex.opmanager.server.re.rules.RuleObject;

/**
 * Evaluates the rules of one rule type: init gathers the target's values once, evaluate then
 * tests one rule against them.
 */
public interface RuleHandler
{
    /**
     * Maps a stored key id to this handler's own key.
     */
    RuleKey getKeyAsEnum(Integer keyInteger);

    /**
     * Called once per rule type per RuleSetEvaluator, before the first evaluate of that type.
     */
    void init(RuleEvaluationTarget target);

    /**
     * dTId is the template of the rule set being evaluated.
     */
    boolean evaluate(RuleObject rule, LogBuffer logBuffer, Object dTId);
}
